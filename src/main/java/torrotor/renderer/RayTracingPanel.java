package torrotor.renderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.surfacescan.ProFaceImage;
import torrotor.ui.STLImportDialog;

import romexis_lib_imaging.tools.Lut;

/**
 * Software ray tracer of the volume. Rays go through the crop box (parallel, or from an eye 600 mm
 * in front of the centre), sampling the 12-bit data every voxel (half voxel at quality 2 and up).
 * Modes: 0 none, 1 X-ray (the mean along the ray of the values at or above the threshold),
 * 3 maximum intensity, the others the shaded threshold surface in pseudo colors; mode 5 and a
 * voxel trace count of 0 draw it opaque, otherwise that many voxels behind the surface blend in.
 * A second threshold (m_Threshold2) draws an overlay surface in its own color. Rows are traced by
 * one worker per processor.
 */
public class RayTracingPanel extends JPanel {

	/** image divisor while previewing (moving); 1 traces at full size. */
	public static int m_Divisor = 2;
	/** rendering quality 0..3: 0 no preview, 2 and up half-voxel steps. */
	public static int m_RendQual = 2;
	/** voxels behind the surface that blend in (the transparency), 0 for opaque. */
	public static int m_VoxelTraceCount = 0;
	/** mm per traced pixel of the last frame. */
	public static double m_TraceStepLen = 1;
	public static boolean m_ThresholdMarked;

	static final double EYE_DIST = 600;

	public short[][] m_Data;
	public short[][] m_SmallData;
	public short[][] m_SSmallData;
	public int m_RendMode = 2;
	public int m_Threshold = 1300;
	public int m_Threshold2;
	public int m_ThresholdColor = 0xffffff;
	public double m_ThresholdTransparency;
	public boolean m_ThresholdFaint;
	public int m_Smoothing;
	/** display table of the X-ray and MIP gray (12 bit to 12 bit). */
	public short[] m_LUT;
	/** gray RGB of the data values. */
	public int[] m_SliceLUT;
	/** surface colors, 256 steps over the data range. */
	public int[] m_PseudoLUT = new int[256];
	public int m_LightMode = 1;
	public boolean m_ParallelProjection = true;
	public boolean m_DoPreview = true;
	public boolean m_FastRendering;
	public boolean m_NeedToTrace = true;
	public boolean m_NeedToDrawSurface;
	public boolean m_NeedToUpdateGeometry;
	public boolean m_NeedToUpdateJava3D;
	public boolean m_UseJ3DRendering = true;
	public int m_ForcedWidth, m_ForcedHeight;
	/** the traced gray (before the display table) of the last frame. */
	public short[] m_GrayBuffer;
	public BufferedImage m_BufImgDbl;
	public int[] m_RenderedHistogram = new int[4096];
	public Runnable[] workers;
	public Thread[] workerThreads;
	public MouseAdapter m_PanelMouseListener;
	public KeyAdapter m_PanelKeyListener;
	/** picked surface points (voxels) when creating balls. */
	public LinkedList<int[]> m_BallBackupsCoords = new LinkedList<int[]>();
	public boolean m_CreateBalls;
	public int m_BallMode;
	public STLImportDialog m_STLImportDialog;

	private final Img3DModule m_Module;
	private final ImageController m_Controller;
	private final CubeRenderer m_CubeRenderer;
	private int m_XS, m_YS, m_ZS;
	/** voxel size in mm. */
	private double m_VS = 1;
	private int[] m_Crop = new int[6];
	private double m_Pan, m_Tilt, m_Zoom = 1, m_Cut = Double.NaN;
	private Vector3d m_COI = new Vector3d();
	private boolean m_ShowVBox, m_AllowControlling = true, m_Quickshot;
	/** 0 swing, 1 object, 2 world: drags turn; 3 camera: drags move the centre. */
	private int m_ControlMode;
	/** per pixel of the last frame: the surface voxel hit, or -1. */
	private int[] m_HitX, m_HitY, m_HitZ;
	private int m_W, m_H;
	private java.awt.Point m_DragStart;

	public RayTracingPanel(Img3DModule module, ImageController controller, CubeRenderer renderer) {
		m_Module = module;
		m_Controller = controller;
		m_CubeRenderer = renderer;
		setBackground(Color.BLACK);
		m_PanelMouseListener = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				m_DragStart = e.getPoint();
				if (m_CreateBalls && e.getClickCount() == 1) {
					pickBall(e.getX(), e.getY());
				}
			}

			public void mouseDragged(MouseEvent e) {
				if (!m_AllowControlling || m_DragStart == null) {
					return;
				}
				int dx = e.getX() - m_DragStart.x, dy = e.getY() - m_DragStart.y;
				m_DragStart = e.getPoint();
				if (m_ControlMode == 3) {
					m_COI.x -= dx * m_TraceStepLen;
					m_COI.z += dy * m_TraceStepLen;
				}
				else {
					m_Pan += dx * 0.01;
					m_Tilt += dy * 0.01;
				}
				m_FastRendering = m_DoPreview;
				m_NeedToTrace = true;
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				if (m_FastRendering) {
					m_FastRendering = false;
					m_NeedToTrace = true;
					repaint();
				}
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				if (m_AllowControlling) {
					setZoom(m_Zoom * (e.getWheelRotation() < 0 ? 1.1 : 1 / 1.1));
					repaint();
				}
			}
		};
		m_PanelKeyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int c = e.getKeyCode();
				m_Pan += (c == KeyEvent.VK_LEFT ? -0.1 : c == KeyEvent.VK_RIGHT ? 0.1 : 0);
				m_Tilt += (c == KeyEvent.VK_UP ? -0.1 : c == KeyEvent.VK_DOWN ? 0.1 : 0);
				m_NeedToTrace = true;
				repaint();
			}
		};
		addMouseListener(m_PanelMouseListener);
		addMouseMotionListener(m_PanelMouseListener);
		addMouseWheelListener(m_PanelMouseListener);
		addKeyListener(m_PanelKeyListener);
	}

	/** the volume (w x h x d voxels, sx x sy x sz mm) and its surface colors. */
	public void init(short[][] data, int w, int h, int d, double sx, double sy, double sz, Point2D[] pseudoPoints,
			Color[] pseudoColors) {
		m_Data = data;
		m_SmallData = null;
		m_SSmallData = null;
		m_XS = w;
		m_YS = h;
		m_ZS = d;
		m_VS = (w > 0 && sx > 0) ? sx / w : 1;
		m_Crop = new int[] {0, w, 0, h, 0, d};
		Lut.calculatePseudoLUT(m_PseudoLUT, pseudoPoints, pseudoColors);
		m_NeedToTrace = true;
	}

	public void clearBuffers() {
		m_GrayBuffer = null;
		m_BufImgDbl = null;
		m_HitX = m_HitY = m_HitZ = null;
		m_SmallData = null;
		m_SSmallData = null;
	}

	public void setCrop(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
		m_Crop = (minX < 0) ? new int[] {0, m_XS, 0, m_YS, 0, m_ZS} : new int[] {minX, maxX, minY, maxY, minZ, maxZ};
		m_NeedToTrace = true;
	}

	public void setPan(double pan) {
		m_Pan = pan;
		m_NeedToTrace = true;
	}

	public void setTilt(double tilt) {
		m_Tilt = tilt;
		m_NeedToTrace = true;
	}

	/** tilt in degrees. */
	public void setTilt(int degrees) {
		m_Tilt = Math.toRadians(degrees);
		m_NeedToTrace = true;
	}

	public void setZoom(double zoom) {
		m_Zoom = Math.max(0.05, zoom);
		m_NeedToTrace = true;
	}

	/** the centre of interest, mm from the volume centre. */
	public void setCOI(Vector3d coi) {
		m_COI = new Vector3d(coi);
		m_NeedToTrace = true;
	}

	/** the cutting plane: everything nearer to the eye than cut + 600 mm before the centre is cut off. */
	public void setCutterPlaneDist(double cut) {
		m_Cut = cut;
		m_NeedToTrace = true;
	}

	public void showPerspective(boolean on) {
		m_ParallelProjection = !on;
		m_NeedToTrace = true;
	}

	public void setShowVBox(boolean on) {
		m_ShowVBox = on;
		repaint();
	}

	/** 2: the light turns with the view; otherwise it stays at the eye. */
	public void setLightMode(boolean rotate) {
		m_LightMode = rotate ? 2 : 1;
		m_NeedToTrace = true;
	}

	public void setAllowControlling(boolean on) {
		m_AllowControlling = on;
	}

	public void setSwingControlMode() {
		m_ControlMode = 0;
	}

	public void setObjectControlMode() {
		m_ControlMode = 1;
	}

	public void setWorldControlMode() {
		m_ControlMode = 2;
	}

	public void setCameraControlMode() {
		m_ControlMode = 3;
	}

	public void onQuickshot(boolean on) {
		m_Quickshot = on;
		repaint();
	}

	public void updateThreshold(int t, boolean isAdjusting) {
		m_Threshold = t;
		m_FastRendering = isAdjusting && m_DoPreview;
		m_NeedToTrace = true;
		repaint();
	}

	public void updateThreshold2(int t) {
		m_Threshold2 = t;
		m_NeedToTrace = true;
		repaint();
	}

	/** drops the last picked ball. */
	public void revertBall() {
		if (!m_BallBackupsCoords.isEmpty()) {
			m_BallBackupsCoords.removeLast();
		}
		repaint();
	}

	/** picks a surface point; in the STL import, at the dialog's volume steps (1, 3, 5), and moves the dialog on. */
	private void pickBall(int x, int y) {
		if (m_HitX == null || getWidth() == 0 || (m_STLImportDialog != null && m_STLImportDialog.getStep() % 2 == 0)) {
			return;
		}
		int px = x * m_W / getWidth(), py = y * m_H / getHeight();
		int i = py * m_W + px;
		if (px >= 0 && py >= 0 && px < m_W && py < m_H && m_HitX[i] >= 0) {
			m_BallBackupsCoords.add(new int[] {m_HitX[i], m_HitY[i], m_HitZ[i]});
			repaint();
			if (m_STLImportDialog != null) {
				m_STLImportDialog.nextStep();
			}
		}
	}

	//----- tracing

	/**
	 * view frame: [0] right, [1] up, [2] forward (towards the volume), in voxels. The view's z (and
	 * m_COI's) runs against the voxels' z, so frame 0 is on top as in the slices.
	 */
	private Vector3d[] frame() {
		double cp = Math.cos(m_Pan), sp = Math.sin(m_Pan), ct = Math.cos(m_Tilt), st = Math.sin(m_Tilt);
		Vector3d f = new Vector3d(sp * ct, cp * ct, st);
		Vector3d r = new Vector3d(cp, -sp, 0);
		Vector3d u = new Vector3d();
		u.cross(r, f);
		f.z = -f.z;
		u.z = -u.z;
		return new Vector3d[] {r, u, f};
	}

	private int value(short[][] d, int x, int y, int z) {
		return Math.min(d[z][y * m_XS + x] & 0xffff, 4095);
	}

	/** the value at a point in voxels, trilinear when smoothing; -1 outside the crop box. */
	private int sample(double x, double y, double z) {
		if (x < m_Crop[0] || y < m_Crop[2] || z < m_Crop[4] || x > m_Crop[1] - 1 || y > m_Crop[3] - 1
				|| z > m_Crop[5] - 1) {
			return -1;
		}
		if (m_Smoothing == 0) {
			return value(m_Data, (int) (x + .5), (int) (y + .5), (int) (z + .5));
		}
		int x0 = (int) x, y0 = (int) y, z0 = (int) z;
		int x1 = Math.min(x0 + 1, m_XS - 1), y1 = Math.min(y0 + 1, m_YS - 1), z1 = Math.min(z0 + 1, m_ZS - 1);
		double fx = x - x0, fy = y - y0, fz = z - z0;
		double a = value(m_Data, x0, y0, z0) * (1 - fx) + value(m_Data, x1, y0, z0) * fx;
		double b = value(m_Data, x0, y1, z0) * (1 - fx) + value(m_Data, x1, y1, z0) * fx;
		double c = value(m_Data, x0, y0, z1) * (1 - fx) + value(m_Data, x1, y0, z1) * fx;
		double e = value(m_Data, x0, y1, z1) * (1 - fx) + value(m_Data, x1, y1, z1) * fx;
		return (int) ((a * (1 - fy) + b * fy) * (1 - fz) + (c * (1 - fy) + e * fy) * fz);
	}

	/** lambert shading 0.2..1 of the surface at p, lit from the direction l. */
	private double shade(double x, double y, double z, Vector3d l) {
		double gx = sample(x + 1, y, z) - sample(x - 1, y, z);
		double gy = sample(x, y + 1, z) - sample(x, y - 1, z);
		double gz = sample(x, y, z + 1) - sample(x, y, z - 1);
		double n = Math.sqrt(gx * gx + gy * gy + gz * gz);
		if (n == 0) {
			return 1;
		}
		return 0.2 + 0.8 * Math.abs((gx * l.x + gy * l.y + gz * l.z) / n);
	}

	/** traces the rows from y0 to y1 (step 1) of a w x h frame into rgb and gray. */
	private void traceRows(int y0, int y1, int w, int h, int[] rgb, short[] gray) {
		Vector3d[] fr = frame();
		Vector3d r = fr[0], u = fr[1], f = fr[2];
		Vector3d light = (m_LightMode == 2) ? new Vector3d(0.3, 0.3, 0.9) : f;
		light.normalize();
		double diag = Math.sqrt((double) m_XS * m_XS + (double) m_YS * m_YS + (double) m_ZS * m_ZS);
		double pix = diag / m_Zoom / Math.max(w, h);
		Point3d c = new Point3d(m_XS / 2.0 + m_COI.x / m_VS, m_YS / 2.0 + m_COI.y / m_VS, m_ZS / 2.0 - m_COI.z / m_VS);
		double step = (m_RendQual >= 2) ? 0.5 : 1;
		double near = Double.isNaN(m_Cut) ? diag : (m_Cut + EYE_DIST) / m_VS;
		double eye = EYE_DIST / m_VS;
		for (int py = y0; py < y1; py++) {
			for (int px = 0; px < w; px++) {
				double a = (px - w / 2.0) * pix, b = (h / 2.0 - py) * pix;
				Point3d p0 = new Point3d(c.x + r.x * a + u.x * b, c.y + r.y * a + u.y * b, c.z + r.z * a + u.z * b);
				Vector3d d = new Vector3d(f);
				Point3d o;
				if (m_ParallelProjection) {
					o = new Point3d(p0.x - f.x * diag, p0.y - f.y * diag, p0.z - f.z * diag);
				}
				else {
					o = new Point3d(c.x - f.x * eye, c.y - f.y * eye, c.z - f.z * eye);
					d.sub(p0, o);
					d.normalize();
				}
				int i = py * w + px;
				rgb[i] = traceRay(o, d, c, f, near, step, light, gray, i);
			}
		}
	}

	/** one ray from o along d; returns RGB and stores the gray and the hit. */
	private int traceRay(Point3d o, Vector3d d, Point3d c, Vector3d f, double near, double step, Vector3d light,
			short[] gray, int i) {
		double diag = 2 * Math.sqrt((double) m_XS * m_XS + (double) m_YS * m_YS + (double) m_ZS * m_ZS)
				+ (m_ParallelProjection ? 0 : EYE_DIST / m_VS);
		double sum = 0, max = 0, alpha = 0, red = 0, green = 0, blue = 0;
		int n = 0, behind = 0;
		boolean hit = false;
		m_HitX[i] = -1;
		for (double t = 0; t < diag && alpha < 0.99; t += step) {
			double x = o.x + d.x * t, y = o.y + d.y * t, z = o.z + d.z * t;
			if ((x - c.x) * f.x + (y - c.y) * f.y + (z - c.z) * f.z < -near) {
				continue;
			}
			int v = sample(x, y, z);
			if (v < 0) {
				continue;
			}
			n++;
			if (m_RendMode == 1) {
				sum += (v >= m_Threshold) ? v : 0;
				continue;
			}
			if (m_RendMode == 3) {
				max = Math.max(max, v);
				continue;
			}
			boolean second = m_Threshold2 > 0 && v >= m_Threshold2;
			if (v >= m_Threshold || second || hit) {
				if (!hit) {
					hit = true;
					m_HitX[i] = (int) x;
					m_HitY[i] = (int) y;
					m_HitZ[i] = (int) z;
					gray[i] = (short) v;
				}
				int col = second ? m_ThresholdColor : m_PseudoLUT[v * (m_PseudoLUT.length - 1) / 4095];
				double s = shade(x, y, z, light);
				double opaque = (m_RendMode == 5 || m_VoxelTraceCount == 0) ? 1 : 1.0 / m_VoxelTraceCount;
				if (second) {
					opaque *= 1 - m_ThresholdTransparency;
				}
				else if (m_ThresholdFaint) {
					opaque *= 0.5;
				}
				double k = (1 - alpha) * opaque * s;
				red += k * ((col >> 16) & 255);
				green += k * ((col >> 8) & 255);
				blue += k * (col & 255);
				alpha += (1 - alpha) * opaque;
				if (++behind > Math.max(1, m_VoxelTraceCount)) {
					break;
				}
			}
		}
		if (m_RendMode == 1 || m_RendMode == 3) {
			int g = (int) Math.min(4095, m_RendMode == 1 ? (n > 0 ? sum / n : 0) : max);
			gray[i] = (short) g;
			int dsp = (m_LUT != null) ? m_LUT[g] : g;
			dsp = Math.max(0, Math.min(255, dsp >> 4));
			return (dsp << 16) | (dsp << 8) | dsp;
		}
		return ((int) Math.min(255, red) << 16) | ((int) Math.min(255, green) << 8) | (int) Math.min(255, blue);
	}

	/** traces a w x h frame into m_BufImgDbl, m_GrayBuffer and the histogram. */
	void trace(int w, int h) {
		m_W = w;
		m_H = h;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		final int[] rgb = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
		final short[] gray = new short[w * h];
		m_HitX = new int[w * h];
		m_HitY = new int[w * h];
		m_HitZ = new int[w * h];
		double diag = Math.sqrt((double) m_XS * m_XS + (double) m_YS * m_YS + (double) m_ZS * m_ZS);
		m_TraceStepLen = diag / m_Zoom / Math.max(w, h) * m_VS;
		int nt = Math.max(1, Runtime.getRuntime().availableProcessors());
		workers = new Runnable[nt];
		workerThreads = new Thread[nt];
		for (int k = 0; k < nt; k++) {
			final int y0 = h * k / nt, y1 = h * (k + 1) / nt;
			workers[k] = () -> traceRows(y0, y1, w, h, rgb, gray);
			workerThreads[k] = new Thread(workers[k], "RayTracer " + k);
			workerThreads[k].start();
		}
		for (Thread t : workerThreads) {
			try {
				t.join();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		java.util.Arrays.fill(m_RenderedHistogram, 0);
		for (short g : gray) {
			m_RenderedHistogram[Math.min(4095, g & 0xffff)]++;
		}
		m_GrayBuffer = gray;
		m_BufImgDbl = bi;
	}

	public void paint(Graphics g) {
		super.paint(g);
		int w = (m_ForcedWidth > 0) ? m_ForcedWidth : getWidth();
		int h = (m_ForcedHeight > 0) ? m_ForcedHeight : getHeight();
		if (m_Data == null || m_RendMode == 0 || w <= 0 || h <= 0) {
			return;
		}
		int div = (m_FastRendering && m_DoPreview) ? m_Divisor : 1;
		if (m_NeedToTrace || m_BufImgDbl == null || (m_ForcedWidth == 0 && div == 1 && m_BufImgDbl.getWidth() != w)) {
			trace(Math.max(1, w / div), Math.max(1, h / div));
			m_NeedToTrace = false;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(m_BufImgDbl, 0, 0, w, h, null);
		if (m_Quickshot) {
			g2.setXORMode(Color.WHITE);
			g2.fillRect(0, 0, w, h);
			g2.setPaintMode();
		}
		g2.setColor(Color.YELLOW);
		for (int[] b : m_BallBackupsCoords) {
			java.awt.Point p = project(b);
			g2.drawOval(p.x * w / m_W - 4, p.y * h / m_H - 4, 8, 8);
		}
		if (m_ShowVBox) {
			g2.setColor(Color.GRAY);
			g2.drawRect(0, 0, w - 1, h - 1);
		}
	}

	/** the traced pixel of a voxel (parallel view). */
	private java.awt.Point project(int[] v) {
		Vector3d[] fr = frame();
		double diag = Math.sqrt((double) m_XS * m_XS + (double) m_YS * m_YS + (double) m_ZS * m_ZS);
		double pix = diag / m_Zoom / Math.max(m_W, m_H);
		Vector3d p = new Vector3d(v[0] - m_XS / 2.0 - m_COI.x / m_VS, v[1] - m_YS / 2.0 - m_COI.y / m_VS,
				v[2] - m_ZS / 2.0 + m_COI.z / m_VS);
		return new java.awt.Point((int) (m_W / 2.0 + p.dot(fr[0]) / pix), (int) (m_H / 2.0 - p.dot(fr[1]) / pix));
	}

	/**
	 * the surface of the last frame as a mesh (mm, one node per traced pixel, two triangles per
	 * cell whose corners all hit), textured with the frame.
	 */
	public ProFaceImage getRenderingSnapshot() {
		if (m_HitX == null || m_BufImgDbl == null) {
			return null;
		}
		Point3d[] mesh = new Point3d[m_W * m_H];
		LinkedList<Integer> idx = new LinkedList<Integer>();
		for (int i = 0; i < mesh.length; i++) {
			mesh[i] = (m_HitX[i] < 0) ? new Point3d() : new Point3d(m_HitX[i] * m_VS, m_HitY[i] * m_VS, m_HitZ[i] * m_VS);
		}
		for (int y = 0; y + 1 < m_H; y++) {
			for (int x = 0; x + 1 < m_W; x++) {
				int a = y * m_W + x, b = a + 1, c = a + m_W, d = c + 1;
				if (m_HitX[a] >= 0 && m_HitX[b] >= 0 && m_HitX[c] >= 0 && m_HitX[d] >= 0) {
					idx.add(a);
					idx.add(c);
					idx.add(b);
					idx.add(b);
					idx.add(c);
					idx.add(d);
				}
			}
		}
		int[] indices = new int[idx.size()];
		int k = 0;
		for (int v : idx) {
			indices[k++] = v;
		}
		return new ProFaceImage(1, 0, 0, "", m_W, m_H, mesh, indices, new boolean[indices.length / 3], m_BufImgDbl,
				m_BufImgDbl, null);
	}
}
