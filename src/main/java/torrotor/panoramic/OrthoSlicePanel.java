/*
 * Orthogonal slice of the cube along m_Dir, drawn with its 2D measurements, 2D ROIs and the 3D
 * ROIs that cross it. Slice change events call generate, which reads pixel size, focus, slice
 * offset and thickness and rescales. While m_GenerationState is false, generation is postponed
 * through m_SliceGenerationNeeded. Mouse handlers turn screen points into slice data coordinates
 * using m_Xoffset, m_Yoffset and m_ScaleFactor, then branch on m_CurrentActionMode: turn or move
 * the cube, draw measurements or ROIs, seed region growing, or edit the crop box. Annotations are
 * drawn on a fresh transparent overlay at the current scale on every paint.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import renvitec.res.ImagingLabels;
import romexis_lib_imaging.tools.ImageTools;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.VoxelCube;

/**
 * Slice across one cube direction (X, Y or Z) in the explorer view, m_Position slice distances
 * from the current slice, with its 2D annotations.
 */
public class OrthoSlicePanel extends SlicePanel implements SliceChangeListener, IPrintablePanel, IScrollablePanel
{
	/** the 3D ROI being drawn and the stored ones */
	private ROI3D m_Current3DROI;
	/**
	 * Replaced by the controller's vector on each annotation change.
	 */
	private java.util.Vector<ROI3D> m_3DROIs = new java.util.Vector<ROI3D>();

	public OrthoSlicePanel(VoxelCube cube, CubeOrientation orient, AbstractUI container, ActionController controller,
			int position, String moduleKey, String title, Object dir, Color color)
	{
		super(cube, orient, container, controller, position, moduleKey, title, dir, color);
	}

	public void setDefaultSize()
	{
		// Width and height come from the two in-plane directions and depth from m_Dir; the slice
		// starts in the middle.
		m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
		m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
		m_Depth = m_Orientation.getSize(m_Dir);
		m_Slice = m_Depth / 2;
		m_ZoomFactor = 1.0;
		setScale();
	}

	/** Fits the slice in the panel and centres it; true when the scale changed. */
	public boolean setScale()
	{
		Dimension size = getSize();
		// The smaller of the two ratios makes the whole slice fit inside the border. A zoom factor
		// above 1 enlarges it past the panel.
		double scale = Math.min((size.width * m_ZoomFactor - 2 * BORDER) / m_Width,
			(size.height * m_ZoomFactor - 2 * BORDER) / m_Height);
		boolean changed = scale != m_ScaleFactor;
		m_ScaleFactor = scale;
		// Centres the slice. The offsets turn negative once the zoomed slice is larger than the
		// panel.
		m_Xoffset = (int)(size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
		m_Yoffset = (int)(size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
		return changed;
	}

	protected void generate(Object source, boolean regen)
	{
		SliceController sc = (SliceController)source;
		m_PixelSize_mm = sc.getPixelSize();
		SliceController.Grid g = sc.getPanelGrid(m_ModuleKey);
		m_Focus = g.getFocus();
		m_VisibleCnt = g.getPanelCnt();
		m_FocusSlice = sc.getSlice(m_Dir);
		// neighbours lie m_Position slice distances, rounded to whole voxels, from the focus
		m_Slice = sc.getSlice(m_Dir) + m_Position * (int)(sc.getDistance(m_Dir) / m_PixelSize_mm + 0.5);
		m_Thickness = sc.getThickness(m_ModuleKey);
		// the slice size, unset until the first cube change event, for the scale
		m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
		m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
		setScale();
		// The image is rebuilt only when asked; the other fields are refreshed either way.
		if (regen)
			regenerate(true);
		m_SliceGenerationNeeded = false;
	}

	public BufferedImage getImage()
	{
		return getImage(m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir)),
			m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir)), m_Orientation.getSize(m_Dir));
	}

	public BufferedImage scaleImage(BufferedImage bi, boolean interpolate, boolean crop)
	{
		// Before the first scale is set, the image is returned unscaled.
		if (m_ScaleFactor <= 0)
			return bi;
		if (crop && (m_Xoffset < 0 || m_Yoffset < 0))
		{
			// a zoomed image larger than the panel loses equal margins on both sides
			int xoff = m_Xoffset < 0 ? (int)((-m_Xoffset - BORDER) / m_ScaleFactor) : 0;
			int yoff = m_Yoffset < 0 ? (int)((-m_Yoffset - BORDER) / m_ScaleFactor) : 0;
			// xoff is cut from both the left and the right, and yoff from both the top and the
			// bottom.
			bi = bi.getSubimage(xoff, yoff, bi.getWidth() - 2 * xoff, bi.getHeight() - 2 * yoff);
		}
		return ImageTools.scaleImage(bi, m_ScaleFactor, interpolate ? 2 : 1);
	}

	public void setMirrored(boolean mirrored)
	{
		// Mirroring flips only the width direction.
		m_WDir = mirrored ? -1 : 1;
		regenerate(true);
	}

	public void paint(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, getWidth(), getHeight());
		// The panel stays black until an image has been generated.
		if (m_Image == null || !m_GenerationState)
			return;
		// With a negative offset the image starts at the border, matching the crop in scaleImage.
		int x = m_Xoffset >= 0 ? m_Xoffset : BORDER;
		int y = m_Yoffset >= 0 ? m_Yoffset : BORDER;
		g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image) : m_Image, x, y, null);
		// A new transparent overlay the size of the scaled slice is created on each paint.
		m_PlanImage = scaleImage(new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB), true, false);
		paintAnnotations(false, true);
		g2.drawImage(m_PlanImage, m_Xoffset, m_Yoffset, null);
		paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
		if (m_CurrentActionMode == 11)
		{
			// the crop box, in screen units from the slice's corner
			SliceController sc = m_Controller.getSliceController();
			double cx = sc.getScreenCropOriginX(m_Dir), cy = sc.getScreenCropOriginY(m_Dir), w = sc.getScreenCropWidth(m_Dir), h = sc.getScreenCropHeight(m_Dir);
			g2.setColor(m_Color);
			// min and abs normalise a box dragged up or to the left, whose width or height is
			// negative.
			g2.drawRect(m_Xoffset + (int)Math.min(cx, cx + w), m_Yoffset + (int)Math.min(cy, cy + h), (int)Math.abs(w), (int)Math.abs(h));
		}
		paintOrientationLabels(g2, getWidth(), getHeight());
	}

	public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList)
	{
		paintAccessories(g, xOffset, yOffset, print, color);
	}

	/** Draws the annotations of the slice into m_PlanImage at the current scale. */
	protected void paintAnnotations(boolean print, boolean color)
	{
		if (!m_ShowAnnotations)
			return;
		// Lengths and angles are drawn unmirrored; texts and ROIs follow the view's mirroring.
		for (Length2D m : m_Lengths)
			m.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
		for (Angle2D m : m_Angles)
			m.drawOnImage(m_PlanImage, print, m_ScaleFactor, color, false);
		for (Text2D m : m_Texts)
			m.drawOnImage(m_PlanImage, m_WDir, m_HDir, print, m_ScaleFactor, color, false);
		for (ROI2D m : m_2DROIs)
			m.drawOnImage(m_PlanImage, m_WDir, m_HDir, print, m_ScaleFactor, color, false);
		Graphics2D g = m_PlanImage.createGraphics();
		// Only 3D ROIs that cross this slice are drawn.
		for (ROI3D m : rois3D())
			if (m.visible(orient(), m_Slice))
				m.drawOnImage(g, m_WDir, m_HDir, print, m_ScaleFactor, color, orient(), m_Slice);
	}

	/** the stored 3D ROIs and the one being drawn */
	private java.util.Vector<ROI3D> rois3D()
	{
		java.util.Vector<ROI3D> all = new java.util.Vector<ROI3D>(m_3DROIs);
		// The ROI being drawn is added only until it is stored, so it is never drawn twice.
		if (m_Current3DROI != null && !m_Current3DROI.stored())
			all.add(m_Current3DROI);
		return all;
	}

	/** the ROI3D orientation of this slice */
	private int orient()
	{
		// X maps to sagittal, Y to coronal, and Z to axial.
		return m_Dir == CubeOrientation.DIR_X ? ROI3D.SAGITTAL : m_Dir == CubeOrientation.DIR_Y ? ROI3D.CORONAL : ROI3D.AXIAL;
	}

	/** cube (66) and sphere (67) ROI drawing are modes 8 and 9, region grow seeding (69) mode 10, crop (25) mode 11 */
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		super.actionModeChangePerformed(event);
		int id = event.getID();
		if (id == 66 || id == 67 || id == 69 || id == 25)
			m_CurrentActionMode = event.on() ? (id == 69 ? 10 : id == 25 ? 11 : id - 58) : 0;
	}

	public void annotationChangePerformed(AnnotationChangeEvent event)
	{
		AnnotationController c = (AnnotationController)event.getSource();
		// The 3D ROIs are taken from the controller before the superclass handles the event.
		m_Current3DROI = c.getCurrent3DROI();
		m_3DROIs = c.get3DROIs();
		super.annotationChangePerformed(event);
	}

	public void sliceChangePerformed(SliceChangeEvent event)
	{
		int id = event.getID();
		// Event 20 clears the image and stops generation; later events only mark it as pending.
		if (id == 20)
		{
			resetImage();
			m_GenerationState = false;
			return;
		}
		if (id == 18 || id == 27)
		{
			// Events 18 and 27 reset mirroring and size, then fall through to regenerate.
			m_WDir = 1;
			m_HDir = 1;
			setDefaultSize();
		}
		else if (id == 38)
		{
			// Event 38 generates only when a change is still pending.
			if (!m_SliceGenerationNeeded)
				return;
		}
		else if (id == 29 && !m_ModuleKey.equals(event.getKey()))
		{
			return;
		}
		else if (id == 26)
		{
			// Event 26 only repaints.
			repaint();
			return;
		}
		// slice, thickness, distance, lookup table, turn and size changes all rebuild the slice
		else if (id != 7 && id != 8 && id != 9 && id != 11 && id != 12 && id != 19 && id != 21 && id != 22
			&& id != 23 + sliceEventOffset() && id != 28 && id != 29)
		{
			return;
		}
		// Generate now, or remember that generation is needed.
		if (m_GenerationState)
			generate(event.getSource(), true);
		else
			m_SliceGenerationNeeded = true;
	}

	/** 0, 1 or 2: slice change event 23, 24 or 25 belongs to X, Y or Z */
	private int sliceEventOffset()
	{
		return m_Dir == CubeOrientation.DIR_X ? 0 : m_Dir == CubeOrientation.DIR_Y ? 1 : 2;
	}

	/** the point of the turned cube (the slices' frame) under data position (x, y) of this slice */
	private RxPoint3d toSlice(int x, int y)
	{
		// The data x and y fill the two in-plane axes and m_Slice the depth; for X this gives
		// (slice, x, y).
		return m_Dir == CubeOrientation.DIR_X ? new RxPoint3d(m_Slice, x, y)
			: m_Dir == CubeOrientation.DIR_Y ? new RxPoint3d(x, m_Slice, y) : new RxPoint3d(x, y, m_Slice);
	}

	/** the cube point under data position (x, y) of this slice */
	private RxPoint3d toCube(int x, int y)
	{
		// rotatePoint carries the turned-frame point into cube coordinates.
		return m_Controller.rotatePoint(toSlice(x, y));
	}

	/** data position p of this slice as a corner of the 3D ROI being drawn; shift makes it symmetric */
	private void add3DPoint(Point p, boolean symmetric)
	{
		RxPoint3d q = toSlice(p.x, p.y);
		if (m_Dir == CubeOrientation.DIR_X)
			m_Current3DROI.addSagittalPoint((int)q.m_X, (int)q.m_Y, (int)q.m_Z, m_WDir, m_HDir, symmetric);
		else if (m_Dir == CubeOrientation.DIR_Y)
			m_Current3DROI.addCoronalPoint((int)q.m_X, (int)q.m_Y, (int)q.m_Z, m_WDir, m_HDir, symmetric);
		else
			m_Current3DROI.addAxialPoint((int)q.m_X, (int)q.m_Y, (int)q.m_Z, m_WDir, m_HDir, symmetric);
	}

	/**
	 * HU mean, deviation, min and max of the voxels in the ROI's box (edges 0-1, 0-3, 0-5, as
	 * RegionModel takes them), or in its inscribed ellipsoid for a sphere (type 10).
	 */
	private void calculate3DHUStatistics(ROI3D roi)
	{
		RxPoint3d[] c = roi.getCtrlPoints();
		double[] lo = {c[0].m_X, c[0].m_Y, c[0].m_Z};
		// Half-extents taken from the corner points 1, 3 and 5. For example, c[0].x 10 and c[1].x
		// 20 give r 5.
		double[] r = {(c[1].m_X - lo[0]) / 2, (c[3].m_Y - lo[1]) / 2, (c[5].m_Z - lo[2]) / 2};
		int n = 0, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		double sum = 0, sq = 0;
		// Whole voxels from the ceiling of the low corner up to lo + 2r inclusive.
		for (int z = (int)Math.ceil(lo[2]); z <= lo[2] + 2 * r[2]; z++)
			for (int y = (int)Math.ceil(lo[1]); y <= lo[1] + 2 * r[1]; y++)
				for (int x = (int)Math.ceil(lo[0]); x <= lo[0] + 2 * r[0]; x++)
				{
					// Offsets from the centre, normalised to -1..1 inside the box; the sphere
					// keeps voxels where the sum of squares is 1 or less.
					double dx = (x - lo[0]) / r[0] - 1, dy = (y - lo[1]) / r[1] - 1, dz = (z - lo[2]) / r[2] - 1;
					if (roi.getType() == 10 && dx * dx + dy * dy + dz * dz > 1)
						continue;
					// The voxel is in the turned frame, so it is rotated into the cube and rounded
					// to the nearest voxel.
					RxPoint3d p = m_Controller.rotatePoint(new RxPoint3d(x, y, z));
					int hu = m_Cube.getHU((int)(p.m_X + .5), (int)(p.m_Y + .5), (int)(p.m_Z + .5));
					n++;
					sum += hu;
					sq += (double)hu * hu;
					min = Math.min(min, hu);
					max = Math.max(max, hu);
				}
		double mean = n > 0 ? sum / n : 0;
		// Sample deviation sqrt((Σhu² - Σhu·mean)/(n-1)), floored at 0. For HU 10, 20 and 30: mean
		// 20 and (1400 - 1200)/2 = 100, so the deviation is 10. With no voxels, all values are 0.
		roi.setStatistics(mean, n > 1 ? Math.sqrt(Math.max(0, (sq - sum * mean) / (n - 1))) : 0, n > 0 ? min : 0, n > 0 ? max : 0);
	}

	/** grows the region of the current 3D ROI from the seed under data position p */
	private void growRegion(Point p)
	{
		Model2D m = m_CubeContainer.getCurrentModel2D();
		RxPoint3d seed = toSlice(p.x, p.y);
		// Nothing happens unless the seed lies inside the selected 3D ROI.
		if (m instanceof ROI3D && ((ROI3D)m).contains((int)seed.m_X, (int)seed.m_Y, (int)seed.m_Z))
		{
			// selecting it hands the region grow dialog's settings to the ROI
			m_CubeContainer.setCurrentModel2D(m);
			((ROI3D)m).setSeedPoint(seed);
			m_Controller.growRegion((ROI3D)m);
			m_CubeContainer.setCurrentModel2D(m);
		}
	}

	private Point toData(Point screen)
	{
		// Example: screen (110, 60), offsets (10, 20) and scale 2 give (50, 20).
		return new Point((int)((screen.x - m_Xoffset) / m_ScaleFactor), (int)((screen.y - m_Yoffset) / m_ScaleFactor));
	}

	public void handleMouseMove(MouseEvent e)
	{
		Point pnt = toData(e.getPoint());
		// HU at the cube point under the pointer, using a 3x3 neighbourhood.
		m_HU = m_Cube.getHU3x3(toCube(pnt.x, pnt.y), m_Dir);
		repaint();
	}

	public boolean handleMousePress(MouseEvent e)
	{
		m_LastMousePoint = e.getPoint();
		Point pnt = toData(e.getPoint());
		if (m_CurrentActionMode == 1)
		{
			// Only sets the cursor; false leaves the press to other handlers.
			setCursor(SwingUtilities.isRightMouseButton(e) ? rotateCursor : handCursor);
			return false;
		}
		else if (m_CurrentActionMode == 3)
		{
			// A right click or a double click ends a polyline length.
			if (m_MeasuringOn && (SwingUtilities.isRightMouseButton(e) || e.getClickCount() > 1))
			{
				m_Controller.storeLength();
				m_MeasuringOn = false;
			}
			else if (m_MeasuringOn)
			{
				m_CurrentLength.addPoint(pnt);
			}
			else
			{
				m_CurrentLength = m_Controller.newLength(m_ModuleKey, m_Slice);
				// -1 starts the y limits at 0.
				m_CurrentLength.setDataDimensions(m_Width, m_Height, -1);
				m_CurrentLength.addPoint(pnt);
				m_Lengths.add(m_CurrentLength);
				m_MeasuringOn = true;
			}
		}
		else if (m_CurrentActionMode == 2)
		{
			if (!m_MeasuringOn)
			{
				m_CurrentAngle = m_Controller.newAngle(m_ModuleKey, m_Slice);
				m_CurrentAngle.setDataDimensions(m_Width, m_Height, -1);
				m_Angles.add(m_CurrentAngle);
				m_MeasuringOn = true;
			}
			m_CurrentAngle.addPoint(pnt);
		}
		else if (m_CurrentActionMode == 4 || m_CurrentActionMode == 5)
		{
			// Text is placed only inside the slice.
			if (pnt.x >= 0 && pnt.x < m_Width && pnt.y >= 0 && pnt.y < m_Height)
			{
				String input = (String)JOptionPane.showInputDialog(this, null, ImagingLabels.L_AnnotationText,
					JOptionPane.INFORMATION_MESSAGE, null, null, "");
				if (input != null && !input.trim().equals(""))
				{
					// Mode 4 creates text type 5 and mode 5 creates type 6.
					m_CurrentText = m_Controller.newText(m_ModuleKey, m_Slice, m_CurrentActionMode == 4 ? 5 : 6);
					m_CurrentText.setValue(input);
					m_CurrentText.setDataDimensions(m_Width, m_Height, -1);
					m_CurrentText.addPoint(pnt);
					m_Controller.storeText(m_CurrentActionMode == 4);
				}
			}
		}
		else if (m_CurrentActionMode == 6 || m_CurrentActionMode == 7)
		{
			if (!m_MeasuringOn)
			{
				// Mode 6 creates ROI type 7 and mode 7 creates type 8.
				m_Current2DROI = m_Controller.new2DROI(m_ModuleKey, m_Slice, m_CurrentActionMode == 6 ? 7 : 8);
				m_Current2DROI.setDataDimensions(m_Width, m_Height, -1);
				m_2DROIs.add(m_Current2DROI);
				m_MeasuringOn = true;
			}
			m_Current2DROI.addPoint(pnt, m_WDir, m_HDir);
		}
		else if ((m_CurrentActionMode == 8 || m_CurrentActionMode == 9) && m_Current3DROI != null)
			add3DPoint(pnt, e.isShiftDown());
		else if (m_CurrentActionMode == 10)
			growRegion(pnt);
		else if (m_CurrentActionMode == 11)
			m_Controller.setCropInit(m_Dir, pnt.x, pnt.y, e.getX() - m_Xoffset, e.getY() - m_Yoffset, 1 / m_ScaleFactor);
		else
		{
			// Returning false lets handleModelessPress pick an annotation.
			return false;
		}
		repaint();
		return true;
	}

	public void handleMouseDrag(MouseEvent e)
	{
		Point pnt = toData(e.getPoint());
		if (m_CurrentActionMode == 1)
		{
			// annotations are hidden while the cube is turned or moved
			m_ShowAnnotations = false;
			if (SwingUtilities.isRightMouseButton(e))
			{
				double da = getAngle(e.getPoint()) - getAngle(m_LastMousePoint);
				// Wraps the angle difference into -π..π so that crossing ±π does not spin the
				// cube; the Y direction turns the opposite way.
				da = Math.IEEEremainder(da, 2 * Math.PI);
				m_Orientation.rotate(m_Dir, m_Dir == CubeOrientation.DIR_Y ? -da : da);
			}
			else if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
			{
				// Moves by screen pixels, with the sign flipped by mirroring.
				m_Orientation.translate(m_Dir, (e.getX() - m_LastMousePoint.x) * m_WDir, (e.getY() - m_LastMousePoint.y) * m_HDir);
			}
			m_Orientation.cubeExplored();
			m_LastMousePoint = e.getPoint();
		}
		else if (m_CurrentActionMode == 3)
			m_CurrentLength.replaceLastPnt(pnt);
		else if (m_CurrentActionMode == 2)
			m_CurrentAngle.replaceLastPnt(pnt);
		else if (m_CurrentActionMode == 6 || m_CurrentActionMode == 7)
			m_Current2DROI.replaceLastPnt(pnt, m_WDir, m_HDir);
		else if ((m_CurrentActionMode == 8 || m_CurrentActionMode == 9) && m_Current3DROI != null)
			add3DPoint(pnt, e.isShiftDown());
		else if (m_CurrentActionMode == 11)
		{
			// m_LastMousePoint is not updated in this mode, so both differences are measured from
			// the press point.
			Point p0 = toData(m_LastMousePoint);
			m_Controller.setCropDx(m_Dir, pnt.x - p0.x, pnt.y - p0.y, e.getX() - m_LastMousePoint.x, e.getY() - m_LastMousePoint.y);
		}
		else if (m_Attached)
		{
			m_Drag = true;
			m_AttachedObject.move(pnt);
		}
		repaint();
	}

	public void handleMouseRelease(MouseEvent e)
	{
		// Annotations hidden during a cube turn reappear on any release.
		m_ShowAnnotations = true;
		if (m_CurrentActionMode == 1)
		{
			m_Orientation.cubeTurned();
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		else if (m_CurrentActionMode == 2 && m_CurrentAngle != null && m_CurrentAngle.done())
		{
			m_Controller.storeAngle();
			m_MeasuringOn = false;
		}
		else if (m_CurrentActionMode == 3 && !m_PolyLength && m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2)
		{
			m_Controller.storeLength();
			m_MeasuringOn = false;
		}
		else if ((m_CurrentActionMode == 6 || m_CurrentActionMode == 7) && m_Current2DROI != null && m_Current2DROI.done())
		{
			calculate2DHUStatistics(m_Current2DROI);
			m_Controller.storeROI(m_CurrentActionMode == 6);
			m_MeasuringOn = false;
		}
		else if ((m_CurrentActionMode == 8 || m_CurrentActionMode == 9) && m_Current3DROI != null && m_Current3DROI.done())
		{
			ROI3D roi = m_Current3DROI;
			calculate3DHUStatistics(roi);
			m_Controller.store3DROI(m_CurrentActionMode == 8);
			// The stored 3D ROI becomes the current selection.
			m_CubeContainer.setCurrentModel2D(roi);
		}
		else if (m_CurrentActionMode == 11)
			m_Controller.cropAreaChanged(true);
		else if (m_Attached)
		{
			if (m_AttachedObject.moved())
			{
				int type = m_AttachedObject.getType();
				if (type == 3)
					m_Controller.moveLength((Length2D)m_AttachedObject);
				else if (type == 4)
					m_Controller.moveAngle((Angle2D)m_AttachedObject);
				else if (type == 5 || type == 6)
					m_Controller.moveText((Text2D)m_AttachedObject);
				else if (type == 7 || type == 8)
				{
					// A label-only move (movement 2) keeps the existing statistics.
					if (m_AttachedObject.getMovement() != 2)
						calculate2DHUStatistics((ROI2D)m_AttachedObject);
					m_Controller.moveROI((ROI2D)m_AttachedObject);
				}
			}
			m_AttachedObject.setAttached(false);
			setCursor(DEFAULT_CURSOR);
		}
		m_Attached = false;
		m_Drag = false;
		repaint();
	}

	/**
	 * Picks an annotation under the pointer when no drawing mode takes the press; a double click on
	 * the attached one opens its dialog.
	 */
	public boolean handleModelessPress(MouseEvent e)
	{
		if (m_CurrentActionMode == 1)
			return false;
		// The point is in view units from the slice's corner, so the first row passed is 0.
		Point pnt = new Point(e.getX() - m_Xoffset, e.getY() - m_Yoffset);
		// A double click on the annotation that is already attached opens its dialog, with the
		// right-button state passed on.
		if (m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, 0) && e.getClickCount() > 1)
		{
			m_AttachedObject.setAttached(false);
			openDialog(SwingUtilities.isRightMouseButton(e));
			return true;
		}
		activateObject(pnt, true);
		if (m_Attached)
			setCursor(handCursor);
		return m_Attached;
	}

	/**
	 * Activates the annotations that contain pnt (the last hit is attached) and deactivates the
	 * others; a null point deactivates all.
	 */
	public Length2D activateObject(Point pnt, boolean activate)
	{
		Length2D target = null;
		// Angles and texts are handled as Length2D. Later entries, and then ROIs, win when shapes
		// overlap.
		java.util.Vector<Length2D> all = new java.util.Vector<Length2D>(m_Lengths);
		all.addAll(m_Angles);
		all.addAll(m_Texts);
		for (Length2D m : all)
		{
			boolean hit = pnt != null && m.contains(pnt, m_ScaleFactor, 0);
			m.setActivated(hit);
			if (hit)
				target = m;
		}
		for (ROI2D m : m_2DROIs)
		{
			boolean hit = pnt != null && m.contains(pnt, m_ScaleFactor, 0, m_WDir, m_HDir);
			m.setActivated(hit);
			if (hit)
				target = m;
		}
		// a 3D ROI is picked, not dragged
		Length2D roi3D = null;
		for (ROI3D m : m_3DROIs)
		{
			boolean hit = pnt != null && m.visible(orient(), m_Slice) && (orient() == ROI3D.AXIAL
				? m.axialContains(pnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice, false) : orient() == ROI3D.SAGITTAL
				? m.sagittalContains(pnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice, false)
				: m.coronalContains(pnt, m_ScaleFactor, m_WDir, m_HDir, m_Slice, false));
			m.setActivated(hit);
			if (hit)
				roi3D = m;
		}
		if (target != null)
		{
			m_AttachedObject = target;
			m_Attached = true;
		}
		// The container receives the draggable hit, otherwise a 3D ROI, otherwise null.
		m_CubeContainer.setCurrentModel2D(target != null ? target : roi3D);
		repaint();
		return target;
	}

	/** The mouse wheel steps the focus slice by 4 voxels. */
	public void setLayerAdjMode()
	{
		// Removes every wheel listener, so only the layer listener acts.
		for (MouseWheelListener l : getMouseWheelListeners())
			removeMouseWheelListener(l);
		if (m_LayerMouseWheelListener == null)
			m_LayerMouseWheelListener = e -> m_Controller.sliceChange(m_FocusSlice + (e.getWheelRotation() > 0 ? -4 : 4), m_ModuleKey, false);
		m_MouseWheelListener = m_LayerMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}
}
