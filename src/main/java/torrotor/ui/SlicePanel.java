/*
 * Provides the common machinery of the slice views. Subclasses supply generate, getImage, scaling
 * and mouse behaviour. This class builds slice pixels from the cube along m_Dir, averages a slab
 * of the set thickness, sharpens it, and paints annotations, overlays, rulers and orientation
 * labels. Mouse events go to overridable handlers, and the right-button popup is suppressed after
 * a drag. Annotation reloads wait while m_GenerationState is off and are replayed on event 9.
 * Plane geometry is always the orientation's centre, offset by half the width, height and depth
 * and moved m_Slice steps along the base vector.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvitec.res.ImagingLabels;

import romexis_lib_imaging.tools.PointProjection;

import romexis_lib_imaging.typesg.Overlay;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.Text2D;
import torrotor.res.ResImg3D;

/**
 * Base of the panels that show one slice of the voxel cube across a direction: the view state
 * (scale, offsets, slice, thickness), the annotations of the slice, the mouse wiring, and the
 * shared drawing helpers (rulers, orientation labels, sharpening).
 */
public abstract class SlicePanel extends JPanel implements ActionModeChangeListener, AnnotationChangeListener {

	/** shared zero buffers that the panels copy to clear their own; replaced under synchObj. */
	public static short[] m_ClearBuffer;
	public static int[] m_ClearBufferInt;
	public static final Object synchObj = new Object();
	/**
	 * The label sizes and print scale are static, so a change applies to every slice panel at
	 * once.
	 */
	public static float m_MeasurementLabelSize = 12f;
	public static float m_OrientationLabelSize = 14f;
	public static double m_PrintScale = 1.0;
	/** bit set of overlay kinds to draw, 0 for none. */
	public static int m_OverlaysToDraw = 0;

	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Loaded once per class; the Point is the cursor's hot spot.
	 */
	public static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(12, 8));
	public static final Cursor rotateCursor = ResImg3D.getCursor("rotate.gif", new Point(8, 8));

	protected int BORDER = 1;
	protected VoxelCube m_Cube;
	protected CubeOrientation m_Orientation;
	protected Object m_Dir;
	protected AbstractUI m_CubeContainer;
	protected ActionController m_Controller;
	protected Color m_Color;
	protected String m_Title;
	protected String m_ModuleKey;
	/**
	 * Index within a panel group: position 0 gives getDistance 0 and is the only panel that reacts
	 * to full range printing (event 58).
	 */
	protected int m_Position;

	protected BufferedImage m_Image;
	protected BufferedImage m_PlanImage;
	protected BufferedImage m_ScaleCopy;
	protected BufferedImage m_LastView;
	protected boolean m_ResetScaleCopy = true;

	protected int m_Width;
	protected int m_Height;
	protected int m_Depth;
	/**
	 * The current slice stays in 0..m_Depth-1 through setSlice; m_FocusSlice is the group's
	 * reference slice for getDistance.
	 */
	protected int m_Slice;
	protected int m_FocusSlice;
	protected int m_Focus = 2;
	protected int m_VisibleCnt = 1;
	protected double m_Thickness;
	protected double m_PixelSize_mm;
	/**
	 * m_ScaleFactor scales annotations on screen; the wheel zoom keeps m_ZoomFactor at 1.0 or
	 * above.
	 */
	protected double m_ScaleFactor = 1;
	protected double m_ZoomFactor = 1.0;
	protected int m_Xoffset;
	protected int m_Yoffset;
	/**
	 * These multiply the width and height vectors, so -1 mirrors that axis of the slice and of its
	 * orientation labels.
	 */
	protected int m_WDir = 1;
	protected int m_HDir = 1;
	protected int m_HU;
	protected int m_FullRangePosition;
	protected boolean m_FullRangePrint;

	protected boolean m_GenerationState;
	protected boolean m_SliceGenerationNeeded;
	protected boolean m_AnnoGenerationNeeded;
	protected int m_CurrentActionMode;
	protected boolean m_MeasuringOn;
	protected boolean m_PolyLength;
	protected boolean m_Quickshot;
	protected boolean m_ClearView;
	protected boolean m_ShowRulers = true;
	protected boolean m_ShowNumbers = true;
	protected boolean m_ShowAnnotations = true;
	protected boolean m_MouseOn;
	/**
	 * Any drag sets m_DontPop and release clears it, so a right-button drag never opens the popup;
	 * event 63 switches m_AllowToolPop.
	 */
	protected boolean m_AllowToolPop = true;
	protected boolean m_DontPop;
	protected boolean m_Drag;
	protected boolean m_Selected;
	protected Point m_LastMousePoint;
	protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

	protected MouseWheelListener m_MouseWheelListener;
	protected MouseWheelListener m_LayerMouseWheelListener;
	protected MouseWheelListener m_ZoomMouseWheelListener;

	protected boolean m_Attached;
	protected Model2D m_AttachedObject;
	protected PointProjection m_AttachedPoint;
	protected Length2D m_CurrentLength;
	protected Angle2D m_CurrentAngle;
	protected Text2D m_CurrentText;
	protected ROI2D m_Current2DROI;
	protected Vector<Length2D> m_Lengths = new Vector<Length2D>();
	protected Vector<Angle2D> m_Angles = new Vector<Angle2D>();
	protected Vector<Text2D> m_Texts = new Vector<Text2D>();
	protected Vector<ROI2D> m_2DROIs = new Vector<ROI2D>();
	protected boolean[] m_coords_checked;

	public SlicePanel(VoxelCube cube, CubeOrientation orient, AbstractUI container, ActionController controller,
			int position, String moduleKey, String title, Object dir, Color color) {
		m_Cube = cube;
		m_Orientation = orient;
		m_CubeContainer = container;
		m_Controller = controller;
		m_Position = position;
		m_ModuleKey = moduleKey;
		m_Title = title;
		m_Dir = dir;
		m_Color = color;
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// The tool handler gets the press first, and only a press it does not consume goes
				// to handleModelessPress.
				if (!handleMousePress(e)) {
					handleModelessPress(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				handleMouseRelease(e);
				// The popup opens on release, after the release handler has run.
				if (SwingUtilities.isRightMouseButton(e) && !m_DontPop && m_AllowToolPop) {
					handlePopUp(e);
				}
				m_DontPop = false;
			}

			public void mouseEntered(MouseEvent e) {
				m_MouseOn = true;
				handleMouseEntering();
			}

			public void mouseExited(MouseEvent e) {
				m_MouseOn = false;
				handleMouseExiting();
			}
		});
		addMouseMotionListener(new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				handleMouseMove(e);
			}

			public void mouseDragged(MouseEvent e) {
				m_DontPop = true;
				handleMouseDrag(e);
			}
		});
	}

	//----- what the views fill in

	/** takes the view state from the slice controller source and regenerates when regen. */
	protected abstract void generate(Object source, boolean regen);

	public abstract BufferedImage getImage();

	public abstract BufferedImage scaleImage(BufferedImage bi, boolean interpolate, boolean crop);

	public abstract boolean setScale();

	public abstract void setDefaultSize();

	/** the mouse wheel moves through the slices. */
	public abstract void setLayerAdjMode();

	/** the length annotation at pnt (null: none), attached when activate. */
	public abstract Length2D activateObject(Point pnt, boolean activate);

	/** a press outside the tool modes; true when it was used. */
	public abstract boolean handleModelessPress(MouseEvent e);

	public void handleMouseMove(MouseEvent e) {
	}

	public boolean handleMousePress(MouseEvent e) {
		return false;
	}

	public void handleMouseDrag(MouseEvent e) {
	}

	public void handleMouseRelease(MouseEvent e) {
	}

	public void handleMouseEntering() {
	}

	public void handleMouseExiting() {
	}

	public void handlePopUp(MouseEvent e) {
	}

	//----- image

	public void setSlice(int s) {
		// Clamps into the cube depth: with depth 100, 120 becomes 99 and -3 becomes 0.
		m_Slice = Math.max(0, Math.min(s, m_Depth - 1));
	}

	/**
	 * the data values of slice m_Slice across m_Dir, w x h (d: the depth): a slab of the
	 * thickness averaged and sharpened as the controller says; null without data.
	 */
	protected int[] getSliceValues(int w, int h, int d) {
		if (m_Cube == null || !m_Cube.dataAvailable() || w <= 0 || h <= 0) {
			return null;
		}
		Vec3 uw = m_Orientation.getWidthVec(m_Dir).scale(m_WDir);
		Vec3 uh = m_Orientation.getHeightVec(m_Dir).scale(m_HDir);
		Vec3 ud = m_Orientation.getBaseVec(m_Dir);
		// The top-left point of the plane is the centre minus half the extent along each axis,
		// then moved m_Slice steps along the base vector.
		Vec3 corner = m_Orientation.getCenter().sub(uw.scale(w / 2.0)).sub(uh.scale(h / 2.0))
				.sub(ud.scale(d / 2.0)).add(ud.scale(m_Slice));
		// The slab has about thickness/pixel layers, rounded: 1.0 mm at 0.2 mm pixels gives 5
		// layers at offsets -2..+2 around the slice. Without a pixel size it is one layer.
		int layers = (m_PixelSize_mm > 0) ? Math.max(1, (int) (m_Thickness / m_PixelSize_mm + .5)) : 1;
		int[] sum = new int[w * h];
		for (int l = 0; l < layers; l++) {
			m_Cube.getSlicePixels(sum, w, h, corner.add(ud.scale(l - (layers - 1) / 2.0)), uw, uh, true, true);
		}
		// The layers are summed into sum and divided here to give the mean.
		for (int i = 0; i < sum.length; i++) {
			sum[i] /= layers;
		}
		int sharpen = m_CubeContainer.m_ImageController.getSharpen();
		if (sharpen != 0) {
			// Sharpening reads neighbours, so it works from a copy; writing in place would mix
			// already sharpened values into later pixels.
			int[] src = sum.clone();
			sharpenSlice(sharpen, src, sum, w, h);
		}
		return sum;
	}

	/** the slice (see getSliceValues) through the cube's lookup table as an RGB image. */
	public BufferedImage getImage(int w, int h, int d) {
		int[] sum = getSliceValues(w, h, d);
		if (sum == null) {
			return null;
		}
		int[] lut = m_Cube.getRGBLookupTable();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] px = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < px.length; i++) {
			// Values are clamped to the table's range before the lookup.
			px[i] = lut[Math.max(0, Math.min(lut.length - 1, sum[i]))];
		}
		return bi;
	}

	/** the slice values as a 12-bit gray image, for printing. */
	public BufferedImage getImage16() {
		// Uses the orientation's full sizes rather than the panel's display size.
		int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
		int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
		int[] v = getSliceValues(w, h, m_Orientation.getSize(m_Dir));
		if (v == null) {
			return null;
		}
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		bi.getRaster().setPixels(0, 0, w, h, v);
		return bi;
	}

	/** mm between the slices of the panel group: this slice's offset from the focus per position. */
	public double getDistance() {
		// Example: slice 30, focus 20, position 2 and 0.25 mm pixels give 10 / 2 × 0.25 = 1.25 mm.
		// Position 0 returns 0 instead of dividing by zero.
		return (m_Position == 0) ? 0 : Math.abs(m_Slice - m_FocusSlice) / (double) Math.abs(m_Position) * m_PixelSize_mm;
	}

	public double getThickness() {
		return m_Thickness;
	}

	public double getFullRangeInMM() {
		// Example: 200 slices of 0.3 mm give 60 mm.
		return m_Depth * m_PixelSize_mm;
	}

	public void setFullRangePrintPosition(int p) {
		m_FullRangePosition = p;
	}

	public double getPositionInMM() {
		return m_Slice * m_PixelSize_mm;
	}

	public double getFocusInMM() {
		return m_FocusSlice * m_PixelSize_mm;
	}

	/** rebuilds the shown image. */
	public void regenerate(boolean interp) {
		BufferedImage bi = getImage();
		// The image is scaled with crop on, and m_ResetScaleCopy marks the cached scaled copy as
		// stale.
		m_Image = (bi != null) ? scaleImage(bi, interp, true) : null;
		m_ResetScaleCopy = true;
		repaint();
	}

	public void resetImage() {
		// Drops all cached images, so painting has no image until the next regenerate.
		m_Image = null;
		m_ScaleCopy = null;
		m_LastView = null;
		repaint();
	}

	/**
	 * sharpens (level 1..10) or smooths (level -1..-10, -10 being the 3x3 mean) src into dst.
	 */
	public static void sharpenSlice(int level, int[] src, int[] dst, int w, int h) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int s = 0, n = 0;
				// Edge pixels average only the neighbours inside the image: a corner uses 4 values
				// and an edge pixel 6.
				for (int j = Math.max(0, y - 1); j <= Math.min(h - 1, y + 1); j++) {
					for (int i = Math.max(0, x - 1); i <= Math.min(w - 1, x + 1); i++) {
						s += src[j * w + i];
						n++;
					}
				}
				int v = src[y * w + x];
				// k is level/5 when sharpening, so level 5 gives 1, and level/10 when smoothing,
				// so -10 gives v - (v - mean) = mean; level 0 copies src.
				double k = (level > 0) ? level / 5.0 : level / 10.0;
				// The result is clamped to 0..VoxelCube.MAX_VAL.
				dst[y * w + x] = Math.max(0, Math.min(VoxelCube.MAX_VAL, (int) (v + k * (v - s / (double) n))));
			}
		}
	}

	public static void sharpenSlice(int level, short[] src, short[] dst, int w, int h) {
		// Widens to int, runs the int version and narrows the result back to short.
		int[] s = new int[w * h];
		int[] d = new int[w * h];
		for (int i = 0; i < s.length; i++) {
			s[i] = src[i];
		}
		sharpenSlice(level, s, d, w, h);
		for (int i = 0; i < d.length; i++) {
			dst[i] = (short) d[i];
		}
	}

	//----- annotations and modes

	/** HU mean, deviation, min and max of a rectangular (7) or elliptical (8) ROI of the slice. */
	protected void calculate2DHUStatistics(ROI2D roi) {
		Vec3 uw = m_Orientation.getWidthVec(m_Dir).scale(m_WDir);
		Vec3 uh = m_Orientation.getHeightVec(m_Dir).scale(m_HDir);
		Vec3 ud = m_Orientation.getBaseVec(m_Dir);
		// Uses the same plane corner as getSliceValues, moved to the ROI's top-left by its x and y
		// along the width and height vectors.
		Vec3 corner = m_Orientation.getCenter().sub(uw.scale(m_Width / 2.0)).sub(uh.scale(m_Height / 2.0))
				.sub(ud.scale(m_Depth / 2.0)).add(ud.scale(m_Slice)).add(uw.scale(roi.getX())).add(uh.scale(roi.getY()));
		boolean ellipse = roi.getType() == 8;
		double[] res = ellipse ? m_Cube.getEllipticalHU(corner, uw, uh, roi.getWidth(), roi.getHeight())
				: m_Cube.getRectangularHU(corner, uw, uh, roi.getWidth(), roi.getHeight());
		// The deviation pass takes the mean from the first pass, so that pass has to run first.
		double std = ellipse ? m_Cube.getEllipticalHUStd(corner, uw, uh, roi.getWidth(), roi.getHeight(), res[0])
				: m_Cube.getRectangularHUStd(corner, uw, uh, roi.getWidth(), roi.getHeight(), res[0]);
		roi.setStatistics(res[0], std, (int) res[1], (int) res[2]);
	}

	/** the angle of p around the panel centre, screen y down. */
	protected double getAngle(Point p) {
		// The angle is measured from the panel centre, using integer halves, in radians from -π to
		// π; positive angles point down the screen.
		return Math.atan2(p.y - getHeight() / 2, p.x - getWidth() / 2);
	}

	/** edits the text of the attached text annotation (types 5 and 6). */
	public void openDialog(boolean right) {
		if (m_AttachedObject == null) {
			return;
		}
		int type = m_AttachedObject.getType();
		if (type == 5 || type == 6) {
			Text2D text = (Text2D) m_AttachedObject;
			// The dialog is prefilled with the current text; a cancelled dialog returns null and
			// leaves the text as it was.
			String input = (String) JOptionPane.showInputDialog(this, null, ImagingLabels.L_AnnotationText,
					JOptionPane.INFORMATION_MESSAGE, null, null, text.getValue());
			if (input != null) {
				text.setValue(input);
				m_Controller.moveText(text);
			}
		}
	}

	/**
	 * reloads the annotations of the slice when those of this panel changed (or, id 9, when
	 * reloads were put off while not generating).
	 */
	public void annotationChangePerformed(AnnotationChangeEvent event) {
		int id = event.getID();
		// Event 9 skips the module key check; every other event is ignored unless it carries this
		// panel's module key.
		if (id != 9 && !m_ModuleKey.equals(event.getModuleKey())) {
			return;
		}
		if (!m_GenerationState) {
			// While the panel is not generating, only the need to reload is noted; the next event
			// 9 with generation on does the reload.
			m_AnnoGenerationNeeded = true;
			return;
		}
		// Event 9 reloads only when a reload was put off.
		if (id == 9 && !m_AnnoGenerationNeeded) {
			return;
		}
		AnnotationController c = (AnnotationController) event.getSource();
		// The lists for the current slice replace the old ones entirely.
		m_Lengths = c.getLengths(m_ModuleKey, m_Slice);
		m_Angles = c.getAngles(m_ModuleKey, m_Slice);
		m_Texts = c.getTexts(m_ModuleKey, m_Slice);
		m_2DROIs = c.getROIs(m_ModuleKey, m_Slice);
		m_AnnoGenerationNeeded = false;
		repaint();
	}

	/** the tool modes the slice views share. */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		int mode = -1;
		switch (id) {
		// Events 24, 23, 61, 62, 64 and 65 map to modes 3, 2, 4, 5, 6 and 7; event 24 also stores
		// event.mode() in m_PolyLength.
		case 24:
			mode = 3;
			m_PolyLength = event.mode();
			break;
		case 23:
			mode = 2;
			break;
		case 61:
			mode = 4;
			break;
		case 62:
			mode = 5;
			break;
		case 64:
			mode = 6;
			break;
		case 65:
			mode = 7;
			break;
		case 27:
			m_CurrentActionMode = on ? 1 : 0;
			break;
		case 32:
			// Clears the mode and detaches the current annotation.
			m_CurrentActionMode = 0;
			m_AttachedObject = null;
			setCursor(DEFAULT_CURSOR);
			break;
		case 9:
			m_ShowRulers = on;
			break;
		case 17:
			m_ShowNumbers = on;
			break;
		case 26:
			if (on) {
				setZoomMode();
			}
			else {
				setLayerAdjMode();
			}
			break;
		case 31:
			// generation follows the event only in the selected panel
			if (m_Selected) {
				m_GenerationState = on;
			}
			break;
		case 58:
			// full range printing is driven by the panel at position 0
			if (m_Position == 0) {
				if (on) {
					m_GenerationState = true;
				}
				else {
					m_FullRangePosition = 0;
				}
				m_FullRangePrint = on;
			}
			break;
		case 60:
			if (m_Selected && m_ModuleKey.equals(event.getModuleKey())) {
				m_Quickshot = on;
			}
			break;
		case 63:
			m_AllowToolPop = on;
			break;
		}
		if (mode >= 0) {
			// Turning a mode off returns to mode 0 and the default cursor; the pencil cursor's hot
			// spot is at (1, 30).
			m_CurrentActionMode = on ? mode : 0;
			setCursor(on ? ResImg3D.getCursor("pencil.png", new Point(1, 30)) : DEFAULT_CURSOR);
			// Modes from events 24 and 23 leave m_MeasuringOn as it is, and every other mode
			// clears it.
			if (id != 24 && id != 23) {
				m_MeasuringOn = false;
			}
		}
		repaint();
	}

	public void setSelected(boolean selected, boolean generationState) {
		m_Selected = selected;
		// Event 31 changes generation only in selected panels, so a deselected panel keeps the
		// generation state given here.
		m_GenerationState = generationState;
	}

	/** the mouse wheel zooms around the pointer. */
	public void setZoomMode() {
		// Removes every wheel listener, the layer one included, so the wheel has one meaning at a
		// time.
		for (MouseWheelListener l : getMouseWheelListeners()) {
			removeMouseWheelListener(l);
		}
		// The listener is created once and reused on later switches.
		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					// Wheel up multiplies by 1.1 and wheel down divides by it, never below 1.0:
					// from 1.0, two steps up give 1.21 and a step down stays at 1.0.
					m_ZoomFactor = Math.max(1.0, m_ZoomFactor * (e.getWheelRotation() < 0 ? 1.1 : 1 / 1.1));
					regenerate(true);
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	public Color getColor() {
		return m_Color;
	}

	public String getModuleKey() {
		return m_ModuleKey;
	}

	//----- painting

	/** the annotations of the slice at the image position (xPos, yPos). */
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
		// A clear view hides the annotations except in modes 2 and 3.
		if (m_ClearView && m_CurrentActionMode != 2 && m_CurrentActionMode != 3) {
			return;
		}
		// Printing draws at scale 1; on screen the panel's scale factor applies.
		double scale = print ? 1 : m_ScaleFactor;
		// A copy of the graphics keeps the translation out of the caller's context.
		Graphics2D g = (Graphics2D) g2.create();
		g.translate(xPos, yPos);
		for (Length2D m : m_Lengths) {
			m.drawOnImage(g, print, scale, color, false);
		}
		for (Angle2D m : m_Angles) {
			m.drawOnImage(g, print, scale, color, false);
		}
		for (Text2D m : m_Texts) {
			m.drawOnImage(g, print, scale, color, false);
		}
		for (ROI2D m : m_2DROIs) {
			m.drawOnImage(g, print, scale, color, false);
		}
		g.dispose();
	}

	/** the threshold surface overlays cut by this slice (see the static form). */
	public void paintOverlays(Graphics2D g2, int xPos, int yPos, AbstractUI container, CubeOrientation o, double scale,
			double pixelSize, Object dir, int slice, int depth, int wDir, int hDir, boolean[] checked) {
		// Uses the orientation's full sizes, so the plane matches getImage16's and not the panel's
		// display size.
		int w = o.getSize(o.getWidthDir(dir)), h = o.getSize(o.getHeightDir(dir));
		Vec3 uw = o.getWidthVec(dir).scale(wDir);
		Vec3 uh = o.getHeightVec(dir).scale(hDir);
		Vec3 ud = o.getBaseVec(dir);
		Vec3 corner = o.getCenter().sub(uw.scale(w / 2.0)).sub(uh.scale(h / 2.0)).sub(ud.scale(depth / 2.0))
				.add(ud.scale(slice));
		paintOverlays(g2, xPos, yPos, container, scale, pixelSize, uw, uh, ud, corner, w, h, depth, checked);
	}

	/**
	 * outlines, in their colors, the enabled threshold surface overlays (type 0) where the plane
	 * corner + i * uw + j * uh (w x h pixels) cuts them: the pixels at or above the threshold
	 * next to one below it.
	 */
	public static void paintOverlays(Graphics2D g2, int xPos, int yPos, AbstractUI container, double scale, double pixelSize,
			Vec3 uw, Vec3 uh, Vec3 normal, Vec3 corner, int w, int h, int sizeZ, boolean[] checked) {
		java.util.LinkedList<Overlay> overlays = container.m_ImageController.getOverlays(container.getOrientation());
		VoxelCube cube = container.m_VoxelCube;
		if (overlays == null || cube == null || !cube.dataAvailable()) {
			return;
		}
		// Each outlined voxel is drawn as a square of at least one pixel: scale 2.5 gives 3×3.
		int px = Math.max(1, (int) Math.ceil(scale));
		for (Overlay ov : overlays) {
			if (ov.getType() != 0 || ov.getEnabled() == 0) {
				continue;
			}
			g2.setColor(new Color(ov.getColor()));
			int t = ov.getThreshold();
			// Three rolling row buffers; prev starts zeroed but is never read for j = 0.
			int[] row = new int[w], next = new int[w], prev = new int[w];
			// Only the first row is read here, and each later row is read one step ahead as next.
			cube.getSlicePixels(row, w, 1, corner, uw, uh, false, false);
			for (int j = 0; j < h; j++) {
				// On the last row next is not refreshed, and the j + 1 < h test keeps it from
				// being read.
				if (j + 1 < h) {
					cube.getSlicePixels(next, w, 1, corner.add(uh.scale(j + 1)), uw, uh, false, false);
				}
				for (int i = 0; i < w; i++) {
					boolean in = row[i] >= t;
					// A voxel is outlined when it is at or above the threshold and a 4-neighbour
					// inside the plane is below it; voxels at the plane edge count only their
					// inner neighbours.
					if (in && ((i + 1 < w && row[i + 1] < t) || (i > 0 && row[i - 1] < t) || (j + 1 < h && next[i] < t)
							|| (j > 0 && prev[i] < t))) {
						g2.fillRect(xPos + (int) (i * scale), yPos + (int) (j * scale), px, px);
					}
				}
				// Rotates the buffers without copying; the old prev array is reused for the next
				// read.
				int[] tmp = prev;
				prev = row;
				row = next;
				next = tmp;
			}
		}
	}

	/** a horizontal ruler in the panel color (or white), unless the view is clear or rulers are off. */
	public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
			double mmUnit, boolean print) {
		if (!m_ClearView && m_ShowRulers) {
			// Rulers take the panel color when color is true and white otherwise.
			paintScaleX(g, valuePos, xPos, yPos, length, mmUnit, color ? getColor() : Color.WHITE);
		}
	}

	public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
			double mmUnit, boolean print) {
		if (!m_ClearView && m_ShowRulers) {
			paintScaleY(g, valuePos, xPos, yPos, length, mmUnit, color ? getColor() : Color.WHITE);
		}
	}

	/** the patient direction labels at the left and right edges. */
	public void paintOrientationLabels(Graphics2D g2, int width, int height) {
		if (m_ClearView) {
			return;
		}
		// labels index 0 top, 1 right, 2 bottom and 3 left, matching where they are drawn below.
		String[] labels = m_Orientation.getLabels(m_Dir, m_WDir, m_HDir);
		Font f = g2.getFont();
		g2.setFont(f.deriveFont(Font.BOLD, m_OrientationLabelSize));
		int my = height / 2;
		drawShadowed(g2, labels[3], 14, my);
		drawShadowed(g2, labels[1], width - 15, my);
		drawShadowed(g2, labels[0], width / 2, 20);
		drawShadowed(g2, labels[2], width / 2, height - 10);
		// The caller's font is restored afterwards.
		g2.setFont(f);
	}

	private static void drawShadowed(Graphics2D g2, String s, int x, int y) {
		if (s == null) {
			return;
		}
		g2.setColor(Color.BLACK);
		// A black copy offset by one pixel keeps the white text readable on bright parts of the
		// image.
		g2.drawString(s, x + 1, y + 1);
		g2.setColor(Color.WHITE);
		g2.drawString(s, x, y);
	}

	/**
	 * a horizontal mm ruler from xPos: a tick each mmUnit pixels, longer each 5, labelled (cm)
	 * each 10; valuePos is the first tick's value.
	 */
	public static void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double mmUnit, Color c) {
		g.setColor(c);
		g.drawLine(xPos, yPos, xPos + length, yPos);
		// Without a positive unit the loop would never advance, so only the axis line is drawn.
		if (mmUnit <= 0) {
			return;
		}
		int cnt = valuePos;
		// Example: valuePos 0, mmUnit 4 and length 100 draw ticks at x 0..100 for values 0..25,
		// with "1" at x 40 and "2" at x 80; value 0 gets no label.
		for (double x = 0; x < length + 1; x += mmUnit, cnt++) {
			int v = (int) x + xPos;
			// Ticks are 10 px at each cm, 7 at each 5 mm and 5 otherwise, drawn upward from yPos.
			g.drawLine(v, yPos, v, yPos - (cnt % 10 == 0 ? 10 : cnt % 5 == 0 ? 7 : 5));
			if (cnt % 10 == 0 && cnt != 0) {
				g.drawString(cnt / 10 + "", v - 3, yPos - 13);
			}
		}
	}

	/** the vertical counterpart of paintScaleX, from yPos down at xPos. */
	public static void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double mmUnit, Color c) {
		g.setColor(c);
		g.drawLine(xPos, yPos, xPos, yPos + length);
		if (mmUnit <= 0) {
			return;
		}
		int cnt = valuePos;
		for (double y = 0; y < length + 1; y += mmUnit, cnt++) {
			int v = (int) y + yPos;
			// Same tick lengths as paintScaleX, drawn to the right of xPos.
			g.drawLine(xPos, v, xPos + (cnt % 10 == 0 ? 10 : cnt % 5 == 0 ? 7 : 5), v);
			if (cnt % 10 == 0 && cnt != 0) {
				// Labels sit right of the long tick, 4 px below its line.
				g.drawString(cnt / 10 + "", xPos + 13, v + 4);
			}
		}
	}
}
