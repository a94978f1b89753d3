/*
 * Keeps the 2D length, angle, text and ROI models of the panoramic, cross-section, axial and
 * sagittal panels in step with the 3D annotations stored on the image; the last letter of a module
 * key (P, C, A or S) picks the panel kind. Loading runs one way: the update*Models methods clear
 * one panel kind's storage, pick the stored views whose name, axes and attributes fit the current
 * orientation, panoramic curve and section spacing, and hand each to convertTo2D, which projects
 * the vertices into panel coordinates. Saving runs the other way: the store, move and update
 * methods pass panel points through convertTo3D, write a CAnnotation to the image, and add or
 * rename a view whose colon-separated name carries the number, module key and value that the
 * loaders parse back. Slice and action-mode events trigger the rebuilds, but while generation is
 * off they only set a pending flag, which is drained when generation is switched back on.
 */
package torrotor.panoramic;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.tools.RxPoint2d;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

public class AnnotationControllerPan extends AnnotationController implements SliceChangeListener,
    ActionModeChangeListener
{

	/**
	 * The same controller given to the superclass, kept under its panoramic type so spline points,
	 * sections, panoramic ids and panel grids can be queried; setAnnotations and the event
	 * handlers check it for null before the panoramic and section rebuilds.
	 */
	private SliceControllerPan m_SliceController;
	/**
	 * While true, slice and action-mode events rebuild models at once; while false they only set
	 * m_GenerationNeeded. It starts true, so rebuilds are immediate until an action-mode event
	 * turns generation off.
	 */
	private boolean m_GenerationState = true;
	/**
	 * Set when a rebuild was skipped because generation was off; only actionModeChangePerformed
	 * clears it, after it has run the deferred rebuild.
	 */
	private boolean m_GenerationNeeded = false;
	/**
	 * Set by action-mode event 57 and written into each new or moved cross-section view as
	 * attribute 25, as 1 for on and 0 for off.
	 */
	private boolean m_FullArcMode = false;

	public AnnotationControllerPan(ImageController imageController,
			VoxelCube voxelCube, CubeOrientation orient,
			SliceControllerPan sliceController, String uiKey)
	{
		super(imageController, voxelCube, orient, sliceController, uiKey);
		// Keeps a typed reference to the object the superclass also receives, so the
		// panoramic-only calls need no cast.
		m_SliceController = sliceController;
	}

	/**
	 * Turns stored vertices, which are integer thousandths, into points in volume units; for
	 * example a vertex (12345, 500, -2000) becomes (12.345, 0.5, -2.0). The result keeps the input
	 * order and is empty for an empty list. No rotation is undone here; convertPanoramicPoint does
	 * that.
	 */
	private Vector<RxPoint3d> convertVertices(LinkedList<AnnotationVertex> verts)
	{
		Vector<RxPoint3d> vertices = new Vector<RxPoint3d>();
		for (AnnotationVertex vert : verts)
		{
			RxPoint3d pnt = new RxPoint3d();
			pnt.set(vert.getX() / 1000d, vert.getY() / 1000d, vert.getZ() / 1000d);
			vertices.add(pnt);
		}
		return vertices;
	}

	// Maps a 3D point to panoramic coordinates: x is the index of the nearest
	// spline point (closer than 0.1), y is the point's z; null if none is near.
	private RxPoint2d convertPanoramicPoint(RxPoint3d pnt, ArrayList<RxPoint2d> panPoints)
	{
		// Stored points are in the rotated frame. Unrotating them first puts them in the frame of
		// the spline points, which convertTo3D rotates back when saving.
		if (m_Orientation.rotationSet())
		{
			pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
		}
		double rx, ry;
		int currX = -1;
		// Only spline points closer than this in the XY plane count; z takes no part in the match
		// and becomes the returned y. Example: spline points (0,0), (1,0), (2,0) and the point
		// (1.05, 0, 7) give distances 1.05, 0.05 and 0.95, so index 1 wins and (1, 7) is returned.
		double mindist = 0.1;
		double dist;
		double sx, sy;
		RxPoint2d splinePnt;
		rx = pnt.m_X;
		ry = pnt.m_Y;
		for (int i = 0; i < panPoints.size(); i++)
		{
			splinePnt = panPoints.get(i);
			sx = splinePnt.m_X;
			sy = splinePnt.m_Y;
			dist = distance(sx, sy, rx, ry);
			// An exact hit stops the search at once. Otherwise every point is scanned and the
			// strictly closest is kept, so on a tie the earlier index wins.
			if (dist == 0)
			{
				currX = i;
				break;
			}
			else if (dist < mindist)
			{
				mindist = dist;
				currX = i;
			}
		}
		RxPoint2d returnPnt = null;
		// currX stays -1 when nothing was within range, and callers treat the resulting null as a
		// point that is no longer on the current curve.
		if (currX != -1)
		{
			returnPnt = new RxPoint2d(currX, pnt.m_Z);
		}
		return returnPnt;
	}

	/**
	 * Euclidean distance in the XY plane between the spline point (sx, sy) and the point (rx, ry).
	 */
	private double distance(double sx, double sy, double rx, double ry)
	{
		double diff_X = sx - rx;
		double diff_Y = sy - ry;
		return Math.sqrt(diff_X * diff_X + diff_Y * diff_Y);
	}

	/**
	 * Builds one 2D model for annotation canno on panel moduleKey at the given slice and adds it
	 * to the matching storage. Type 20 becomes a Length2D, 21 an Angle2D, 11 or 2 a Text2D, and 16
	 * or 15 an ROI2D; other types add nothing. The method returns true only when a panoramic
	 * length or angle has a vertex that no longer meets the current spline, and that model is then
	 * not stored. value is the text for texts and the four ROI statistics for ROIs.
	 */
	@Override
	protected boolean convertTo2D(String moduleKey, double slice, CAnnotation canno, String value)
	{
		boolean depricatedData = false;
		int type = canno.getAnnotation().getAnnotationType();
		int number = canno.getAnnotationNumber();
		LinkedList<AnnotationVertex> verts = canno.getVertices();
		RxPoint3d pnt = null;
		int width = 0;
		int height = 0;
		// Panel width and height come from the cube orientation. Sagittal panels use the width and
		// height directions seen along DIR_X and axial panels those seen along DIR_Z; the
		// panoramic and section branches set their own sizes below.
		if (moduleKey.endsWith("S"))
		{
			width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_X));
			height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_X));
		}
		else if (moduleKey.endsWith("A"))
		{
			width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_Z));
			height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
		}
		// This starts a new chain, so an A or S key goes through the sizing above and then through
		// the last branch of this chain.
		if (moduleKey.endsWith("P"))
		{
			// The slice is rounded to the nearest spline index, e.g. 12.6 gives 13 and 12.4 gives
			// 12. With an empty spline the panel is skipped and the method returns false.
			ArrayList<RxPoint2d> panPoints = m_SliceController.getSplinePoints((int) (slice + 0.5));
			if (panPoints.size() > 0)
			{
				height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
				// A panoramic image has one column per spline point, so its width is the point
				// count and x coordinates in this branch are spline indices.
				width = panPoints.size();
				if (type == 20)
				{

					// Length: each vertex and its matching label are mapped through the spline. A
					// vertex that misses the spline sets the flag and is left out, and the length
					// is then not stored at all.
					Length2D len = new Length2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
							moduleKey);
					len.setDataDimensions(width, height, -1);
					len.setSlice(slice);

					len.setAnnotationNumber(number);
					len.setEditColor(m_EditColor);

					// Label points come from the inherited convertLabels and may be null or
					// shorter than the vertex list; both cases are checked below.
					Vector<RxPoint3d> labelPnts = convertLabels(canno);
					Vector<RxPoint3d> vertices = convertVertices(verts);
					RxPoint2d vert;
					Label2D label = null;
					RxPoint2d labelPos;
					for (int i = 0; i < vertices.size(); i++)
					{
						vert = convertPanoramicPoint(vertices.get(i), panPoints);
						if (vert == null)
						{
							depricatedData = true;
						}
						else
						{
							// Label i is read for vertex i only while such a label exists. A
							// vertex past the end of labelPnts gets the label variable as the
							// previous vertex left it.
							if (labelPnts != null && labelPnts.size() > i)
							{
								labelPos = convertPanoramicPoint(labelPnts.get(i), panPoints);
								if (labelPos != null)
								{
									label = new Label2D(Label2D.LENGTH, i, moduleKey);
									// A label that misses the spline is set to null, and its
									// vertex is still added without a label.
									label.set(labelPos.m_X, labelPos.m_Y);
								}
								else
								{
									label = null;
								}
							}
							len.addPoint(vert.m_X, vert.m_Y, label);
						}
					}

					// finish() runs only after all points and labels are in place. The storage for
					// moduleKey must already exist, because get() is used without a check.
					if (!depricatedData)
					{
						len.updateLabelPositions();
						len.finish();
						m_LengthStorage.get(moduleKey).add(len);
					}
				}
				else if (type == 21)
				{

					// Angle: one label, taken from the first stored label point, is shared by
					// every vertex added below. It stays null when there are no labels or the
					// label misses the spline.
					Vector<RxPoint3d> labelPnts = convertLabels(canno);
					RxPoint3d lpnt;
					RxPoint2d labelPos;
					Label2D label = null;
					if (labelPnts != null && labelPnts.size() != 0)
					{
						lpnt = labelPnts.get(0);
						labelPos = convertPanoramicPoint(lpnt, panPoints);
						if (labelPos != null)
						{
							label = new Label2D(Label2D.ANGLE, 1, moduleKey);
							label.set(labelPos.m_X, labelPos.m_Y);
						}
					}
					Angle2D ang = new Angle2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
							moduleKey);
					ang.setDataDimensions(width, height, -1);
					ang.setSlice(slice);

					ang.setAnnotationNumber(number);
					ang.setEditColor(m_EditColor);

					Vector<RxPoint3d> vertices = convertVertices(verts);
					RxPoint2d vert;
					for (int i = 0; i < vertices.size(); i++)
					{

						vert = convertPanoramicPoint(vertices.get(i), panPoints);
						if (vert == null)
						{
							depricatedData = true;
						}
						else
						{
							ang.addPoint(vert.m_X, vert.m_Y, label);
						}
					}
					// As with lengths, a single unmatched vertex keeps the whole angle out of
					// storage and makes the method report stale data.
					if (!depricatedData)
					{
						ang.updateLabelPositions();
						m_AngleStorage.get(moduleKey).add(ang);
					}
				}
				else if (type == 11 || type == 2)
				{

					// Text: uses label index 1 and creates a Text2D of kind 5 for type 11 and kind
					// 6 for type 2, which is the reverse of the mapping storeText uses when
					// saving.
					Vector<RxPoint3d> labelPnts = convertLabels(canno);
					RxPoint3d lpnt;
					Label2D label = null;
					RxPoint2d labelPos;
					if (labelPnts != null && labelPnts.size() != 0)
					{
						lpnt = labelPnts.get(0);
						labelPos = convertPanoramicPoint(lpnt, panPoints);
						if (labelPos != null)
						{
							label = new Label2D(Label2D.TEXT, 1, moduleKey);
							label.set(labelPos.m_X, labelPos.m_Y);
						}
					}
					Text2D text = new Text2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
							moduleKey, type == 11 ? 5 : 6);
					text.setDataDimensions(width, height, -1);
					text.setSlice(slice);

					text.setAnnotationNumber(number);
					text.setEditColor(m_EditColor);
					text.setValue(value);

					// A text has one anchor, stored as point 1 of the annotation in thousandths.
					// If the anchor misses the spline the text is skipped and false is returned,
					// unlike lengths and angles.
					pnt = new RxPoint3d(canno.getX1(1) / 1000d, canno.getY1(1) / 1000d, canno.getZ1(1) / 1000d);
					RxPoint2d vert = convertPanoramicPoint(pnt, panPoints);
					if (vert != null)
					{
						text.addPoint(vert.m_X, vert.m_Y, label);
						text.updateLabelPositions();
						m_TextStorage.get(moduleKey).add(text);
					}
				}
				else if (type == 16 || type == 15)
				{

					// ROI: label index 0, kind 7 for type 16 and kind 8 for type 15, the reverse
					// of storeROI's mapping.
					Vector<RxPoint3d> labelPnts = convertLabels(canno);
					RxPoint3d lpnt;
					Label2D label = null;
					RxPoint2d labelPos;
					if (labelPnts != null && labelPnts.size() != 0)
					{
						lpnt = labelPnts.get(0);
						labelPos = convertPanoramicPoint(lpnt, panPoints);
						if (labelPos != null)
						{
							label = new Label2D(Label2D.TEXT, 0, moduleKey);
							label.set(labelPos.m_X, labelPos.m_Y);
						}
					}
					ROI2D roi = new ROI2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
							moduleKey, type == 16 ? 7 : 8);

					roi.setDataDimensions(width, height, -1);
					roi.setSlice(slice);

					roi.setAnnotationNumber(number);
					roi.setEditColor(m_EditColor);

					Vector<RxPoint3d> vertices = convertVertices(verts);

					RxPoint2d vert;
					// Only even-indexed vertices (0, 2, 4, ...) become ROI points, and only the
					// first one carries the label. An unmatched vertex ends the method with false
					// before the ROI is stored, so the ROI is left off the panel without being
					// reported as stale.
					for (int i = 0; i < verts.size(); i += 2)
					{
						vert = convertPanoramicPoint(vertices.get(i), panPoints);
						if (vert == null)
							return false;
						roi.addPoint(vert.m_X, vert.m_Y, (i == 0 ? label : null));
					}
					roi.updateLabelPositions();
					// value holds four numbers separated by a space or tab, in the order mean,
					// std, min, max that storeROI writes into the view name. min and max must be
					// integer text; fewer than four tokens throws ArrayIndexOutOfBoundsException,
					// and non-numeric text throws NumberFormatException.
					String[] sp = value.split("[\t ]");
					roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]),
							Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
					m_2DROIStorage.get(moduleKey).add(roi);
				}
			}
		}
		else if (moduleKey.endsWith("C"))
		{

			// Cross-section branch: section holds three 3D points. The first is the corner, and
			// the other two, minus the corner, give the width and height directions. Each point is
			// placed by its in-plane distance from the corner.
			Vec3[] section = m_SliceController.getSection((int) (slice + 0.5));
			height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
			// Section width in pixels; for example a width of 20 with pixel size 0.25 gives dWidth
			// 80 and iWidth 80. x coordinates below are clamped to at most iWidth - 1.
			double dWidth = m_SliceController.getSectionWidth()
					/ m_SliceController.getPixelSize();
			int iWidth = (int) (dWidth + 0.5);

			Vec3 corner = section[0];
			Vec3 unitW = section[1];
			Vec3 unitH = section[2];
			Vec3 vecPnt;

			// Normalize the section axes and shift the corner to the section's left edge
			unitW = unitW.sub(corner);
			unitW = unitW.scale(1d / unitW.len());
			unitH = unitH.sub(corner);
			unitH = unitH.scale(1d / unitH.len());
			// With dWidth 80 the corner moves 40 units back along unitW, so a point at the first
			// section point gets x of about 40.
			corner = corner.add(unitW.scale(-0.5d * dWidth));
			if (type == 20)
			{
				Vector<RxPoint3d> labelPnts = convertLabels(canno);
				Length2D len = new Length2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
						moduleKey);
				// The panel width is the rounded pixel width of the section, e.g. dWidth 80.4
				// gives 80.
				len.setDataDimensions((int) (dWidth + 0.5), height, -1);
				AnnotationVertex vert;
				RxPoint3d lpnt;
				Label2D label = null;
				int x;
				for (int i = 0; i < verts.size(); i++)
				{
					vert = verts.get(i);
					// Vertices are unrotated one at a time here because this branch does not go
					// through convertPanoramicPoint.
					pnt = new RxPoint3d(vert.getX() / 1000d, vert.getY() / 1000d,
							vert.getZ() / 1000d);
					if (m_Orientation.rotationSet())
						pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);

					if (labelPnts != null && labelPnts.size() > i)
					{
						lpnt = labelPnts.get(i);
						if (m_Orientation.rotationSet())
							lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
						label = new Label2D(Label2D.LENGTH, i, moduleKey);
						// Only x and y set the horizontal position; the point's own z becomes the
						// panel's y unchanged.
						vecPnt = new Vec3(lpnt.m_X, lpnt.m_Y, 0);
						vecPnt = vecPnt.sub(corner);
						// Points on the far side of the corner get a negative position
						if (unitW.angle(vecPnt) > 1)
						{
							// Negative positions are rounded away from zero: a distance of 2.7
							// behind the corner gives -3, and 2.7 in front gives 3.
							x = (int) (-1d * vecPnt.len() - 0.5);
						}
						else
						{
							x = (int) (vecPnt.len() + 0.5);
						}
						// Only the upper end is clamped. With iWidth 80, a distance of 85.3 rounds
						// to 85 and becomes 79, while negative x values pass through unchanged.
						if (x >= iWidth - 1)
							x = iWidth - 1;
						label.set(x, lpnt.m_Z);
					}
					vecPnt = new Vec3(pnt.m_X, pnt.m_Y, 0);
					vecPnt = vecPnt.sub(corner);
					if (unitW.angle(vecPnt) > 1)
					{
						x = (int) (-1d * vecPnt.len() - 0.5);
					}
					else
					{
						x = (int) (vecPnt.len() + 0.5);
					}
					if (x >= iWidth - 1)
						x = iWidth - 1;
					len.addPoint(x, pnt.m_Z, label);
				}
				// Unlike the panoramic branch, section lengths are always stored and never
				// reported as stale. Here slice, number and edit colour are set after the points.
				len.updateLabelPositions();
				len.setSlice(slice);

				len.setAnnotationNumber(number);
				len.setEditColor(m_EditColor);

				len.finish();
				m_LengthStorage.get(moduleKey).add(len);
			}
			else if (type == 21)
			{
				// Section angle: the same corner-distance mapping is applied to the single shared
				// label and to each vertex.
				Vector<RxPoint3d> labelPnts = convertLabels(canno);
				RxPoint3d lpnt;
				Label2D label = null;
				if (labelPnts != null && labelPnts.size() != 0)
				{
					lpnt = labelPnts.get(0);
					if (m_Orientation.rotationSet())
						lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
					label = new Label2D(Label2D.ANGLE, 1, moduleKey);
					vecPnt = new Vec3(lpnt.m_X, lpnt.m_Y, 0);
					vecPnt = vecPnt.sub(corner);
					int x;
					if (unitW.angle(vecPnt) > 1)
					{
						x = (int) (-1d * vecPnt.len() - 0.5);
					}
					else
					{
						x = (int) (vecPnt.len() + 0.5);
					}
					if (x >= iWidth - 1)
						x = iWidth - 1;
					label.set(x, lpnt.m_Z);
				}
				Angle2D ang = new Angle2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
						moduleKey);
				ang.setDataDimensions((int) (dWidth + 0.5), height, -1);
				AnnotationVertex vert;
				for (int i = 0; i < verts.size(); i++)
				{
					vert = verts.get(i);
					pnt = new RxPoint3d(vert.getX() / 1000d, vert.getY() / 1000d, vert.getZ() / 1000d);
					if (m_Orientation.rotationSet())
						pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
					vecPnt = new Vec3(pnt.m_X, pnt.m_Y, 0);
					vecPnt = vecPnt.sub(corner);
					int x;
					if (unitW.angle(vecPnt) > 1)
					{
						x = (int) (-1d * vecPnt.len() - 0.5);
					}
					else
					{
						x = (int) (vecPnt.len() + 0.5);
					}
					if (x >= iWidth - 1)
						x = iWidth - 1;

					ang.addPoint(x, pnt.m_Z, label);
				}
				ang.updateLabelPositions();
				ang.setSlice(slice);

				ang.setAnnotationNumber(number);
				ang.setEditColor(m_EditColor);

				m_AngleStorage.get(moduleKey).add(ang);
			}
			else if (type == 11 || type == 2)
			{
				Vector<RxPoint3d> labelPnts = convertLabels(canno);
				RxPoint3d lpnt;
				Label2D label = null;
				if (labelPnts != null && labelPnts.size() != 0)
				{
					lpnt = labelPnts.get(0);
					if (m_Orientation.rotationSet())
						lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
					label = new Label2D(Label2D.TEXT, 1, moduleKey);
					vecPnt = new Vec3(lpnt.m_X, lpnt.m_Y, 0);
					vecPnt = vecPnt.sub(corner);
					int x;
					if (unitW.angle(vecPnt) > 1)
					{
						x = (int) (-1d * vecPnt.len() - 0.5);
					}
					else
					{
						x = (int) (vecPnt.len() + 0.5);
					}
					if (x >= iWidth - 1)
						x = iWidth - 1;
					label.set(x, lpnt.m_Z);
				}
				Text2D text = new Text2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
						moduleKey, type == 11 ? 5 : 6);
				text.setDataDimensions((int) (dWidth + 0.5), height, -1);				

				// The text anchor is point 1, scaled from thousandths and unrotated before it is
				// mapped.
				pnt = new RxPoint3d(canno.getX1(1) / 1000d, canno.getY1(1) / 1000d, canno.getZ1(1) / 1000d);
				if (m_Orientation.rotationSet())
					pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
				vecPnt = new Vec3(pnt.m_X, pnt.m_Y, 0);
				vecPnt = vecPnt.sub(corner);
				int x;
				if (unitW.angle(vecPnt) > 1)
				{
					x = (int) (-1d * vecPnt.len() - 0.5);
				}
				else
				{
					x = (int) (vecPnt.len() + 0.5);
				}
				if (x >= iWidth - 1)
					x = iWidth - 1;
				text.addPoint(x, pnt.m_Z, label);
				text.updateLabelPositions();
				text.setSlice(slice);

				text.setAnnotationNumber(number);
				text.setEditColor(m_EditColor);
				text.setValue(value);

				m_TextStorage.get(moduleKey).add(text);
			}
			else if (type == 16 || type == 15)
			{
				Vector<RxPoint3d> labelPnts = convertLabels(canno);
				RxPoint3d lpnt;
				Label2D label = null;
				if (labelPnts != null && labelPnts.size() != 0)
				{
					lpnt = labelPnts.get(0);
					if (m_Orientation.rotationSet())
						lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
					label = new Label2D(Label2D.TEXT, 0, moduleKey);
					vecPnt = new Vec3(lpnt.m_X, lpnt.m_Y, 0);
					vecPnt = vecPnt.sub(corner);
					int x;
					if (unitW.angle(vecPnt) > 1)
					{
						x = (int) (-1d * vecPnt.len() - 0.5);
					}
					else
					{
						x = (int) (vecPnt.len() + 0.5);
					}
					if (x >= iWidth - 1)
						x = iWidth - 1;
					label.set(x, lpnt.m_Z);
				}
				ROI2D roi = new ROI2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
						moduleKey, type == 16 ? 7 : 8);
				roi.setDataDimensions((int) (dWidth + 0.5), height, -1);
				AnnotationVertex vert;
				// As in the panoramic branch, every second vertex is used and only the first gets
				// the label.
				for (int i = 0; i < verts.size(); i += 2)
				{
					vert = verts.get(i);
					pnt = new RxPoint3d(vert.getX() / 1000d, vert.getY() / 1000d, vert.getZ() / 1000d);
					if (m_Orientation.rotationSet())
						pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
					vecPnt = new Vec3(pnt.m_X, pnt.m_Y, 0);
					vecPnt = vecPnt.sub(corner);
					int x;
					if (unitW.angle(vecPnt) > 1)
					{
						x = (int) (-1d * vecPnt.len() - 0.5);
					}
					else
					{
						x = (int) (vecPnt.len() + 0.5);
					}
					if (x >= iWidth - 1)
						x = iWidth - 1;

					roi.addPoint(x, pnt.m_Z, (i == 0 ? label : null));
				}
				roi.updateLabelPositions();
				roi.setSlice(slice);

				roi.setAnnotationNumber(number);
				roi.setEditColor(m_EditColor);
				// Same four-number statistics parse as in the panoramic ROI branch, with the same
				// need for four tokens.
				String[] sp = value.split("[\t ]");
				roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]),
						Integer.valueOf(sp[3]));

				m_2DROIStorage.get(moduleKey).add(roi);
			}
		}
		else if (moduleKey.endsWith("A") || moduleKey.endsWith("S"))
		{

			// Axial and sagittal: after unrotating, axial panels use the point's (x, y) and
			// sagittal panels its (y, z). The A and S branches of convertTo3D put these back, with
			// the slice as the missing coordinate.
			if (type == 20)
			{
				Vector<RxPoint3d> labelPnts = convertLabels(canno);
				Length2D len = new Length2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
						moduleKey);
				len.setDataDimensions(width, height, -1);
				AnnotationVertex vert;
				RxPoint3d lpnt;
				Label2D label = null;
				for (int i = 0; i < verts.size(); i++)
				{
					vert = verts.get(i);
					pnt = new RxPoint3d(vert.getX() / 1000d, vert.getY() / 1000d,
							vert.getZ() / 1000d);
					if (m_Orientation.rotationSet())
						pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);

					if (labelPnts != null && labelPnts.size() > i)
					{
						lpnt = labelPnts.get(i);
						if (m_Orientation.rotationSet())
							lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
						label = new Label2D(Label2D.LENGTH, i, moduleKey);
						if (moduleKey.endsWith("S"))
							label.set(lpnt.m_Y, lpnt.m_Z);
						else if (moduleKey.endsWith("A"))
							label.set(lpnt.m_X, lpnt.m_Y);
					}
					if (moduleKey.endsWith("S"))
						len.addPoint(pnt.m_Y, pnt.m_Z, label);
					else if (moduleKey.endsWith("A"))
						len.addPoint(pnt.m_X, pnt.m_Y, label);
				}
				len.updateLabelPositions();
				len.setSlice(slice);
				len.setAnnotationNumber(number);
				len.setEditColor(m_EditColor);
				len.finish();
				m_LengthStorage.get(moduleKey).add(len);
			}
			else if (type == 21)
			{
				Vector<RxPoint3d> labelPnts = convertLabels(canno);
				RxPoint3d lpnt;
				Label2D label = null;
				if (labelPnts != null && labelPnts.size() != 0)
				{
					lpnt = labelPnts.get(0);
					if (m_Orientation.rotationSet())
						lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
					label = new Label2D(Label2D.ANGLE, 1, moduleKey);
					if (moduleKey.endsWith("S"))
						label.set(lpnt.m_Y, lpnt.m_Z);
					else if (moduleKey.endsWith("A"))
						label.set(lpnt.m_X, lpnt.m_Y);
				}
				Angle2D ang = new Angle2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
						moduleKey);
				ang.setDataDimensions(width, height, -1);
				AnnotationVertex vert;
				for (int i = 0; i < verts.size(); i++)
				{
					vert = verts.get(i);
					pnt = new RxPoint3d(vert.getX() / 1000d, vert.getY() / 1000d, vert.getZ() / 1000d);
					if (m_Orientation.rotationSet())
						pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
					if (moduleKey.endsWith("S"))
						ang.addPoint(pnt.m_Y, pnt.m_Z, label);
					else if (moduleKey.endsWith("A"))
						ang.addPoint(pnt.m_X, pnt.m_Y, label);
				}
				ang.updateLabelPositions();
				ang.setSlice(slice);
				ang.setAnnotationNumber(number);
				ang.setEditColor(m_EditColor);

				m_AngleStorage.get(moduleKey).add(ang);
			}
			else if (type == 11 || type == 2)
			{
				Vector<RxPoint3d> labelPnts = convertLabels(canno);
				RxPoint3d lpnt;
				Label2D label = null;
				if (labelPnts != null && labelPnts.size() != 0)
				{
					lpnt = labelPnts.get(0);
					if (m_Orientation.rotationSet())
						lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
					label = new Label2D(Label2D.TEXT, 1, moduleKey);
					if (moduleKey.endsWith("S"))
						label.set(lpnt.m_Y, lpnt.m_Z);
					else if (moduleKey.endsWith("A"))
						label.set(lpnt.m_X, lpnt.m_Y);
				}
				Text2D text = new Text2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
						moduleKey, type == 11 ? 5 : 6);
				text.setDataDimensions(width, height, -1);
				

				pnt = new RxPoint3d(canno.getX1(1) / 1000d, canno.getY1(1) / 1000d, canno.getZ1(1) / 1000d);
				if (m_Orientation.rotationSet())
					pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
				if (moduleKey.endsWith("S"))
					text.addPoint(pnt.m_Y, pnt.m_Z, label);
				else if (moduleKey.endsWith("A"))
					text.addPoint(pnt.m_X, pnt.m_Y, label);
				text.updateLabelPositions();
				text.setSlice(slice);
				text.setAnnotationNumber(number);
				text.setEditColor(m_EditColor);
				text.setValue(value);

				m_TextStorage.get(moduleKey).add(text);
			}
			else if (type == 16 || type == 15)
			{
				Vector<RxPoint3d> labelPnts = convertLabels(canno);
				RxPoint3d lpnt;
				Label2D label = null;
				if (labelPnts != null && labelPnts.size() != 0)
				{
					lpnt = labelPnts.get(0);
					if (m_Orientation.rotationSet())
						lpnt = m_Orientation.getRotationMatrix().unrotatePnt(lpnt);
					label = new Label2D(Label2D.TEXT, 0, moduleKey);
					if (moduleKey.endsWith("S"))
						label.set(lpnt.m_Y, lpnt.m_Z);
					else if (moduleKey.endsWith("A"))
						label.set(lpnt.m_X, lpnt.m_Y);
				}
				ROI2D roi = new ROI2D(m_Stroke, m_DoneColor, true, m_VoxelCube.getPixelSizeMM(),
						moduleKey, type == 16 ? 7 : 8);
				roi.setDataDimensions(width, height, -1);
				AnnotationVertex vert;
				for (int i = 0; i < verts.size(); i += 2)
				{
					vert = verts.get(i);
					pnt = new RxPoint3d(vert.getX() / 1000d, vert.getY() / 1000d, vert.getZ() / 1000d);
					if (m_Orientation.rotationSet())
						pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
					if (moduleKey.endsWith("S"))
						roi.addPoint(pnt.m_Y, pnt.m_Z, ((i == 0 ? label : null)));
					else if (moduleKey.endsWith("A"))
						roi.addPoint(pnt.m_X, pnt.m_Y, ((i == 0 ? label : null)));

				}
				roi.updateLabelPositions();
				roi.setSlice(slice);

				roi.setAnnotationNumber(number);
				roi.setEditColor(m_EditColor);
				String[] sp = value.split("[\t ]");
				roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]),
						Integer.valueOf(sp[3]));

				m_2DROIStorage.get(moduleKey).add(roi);
			}
		}
		// True only from the panoramic length and angle branches; every other path returns false.
		return depricatedData;
	}

	/**
	 * Inverse of convertTo2D for one list of panel points. It returns one 3D point per input, in
	 * order, rotated into the cube's frame when a rotation is set. Entries stay null when the key
	 * has no known suffix or the panoramic spline is empty. The slice selects the spline or
	 * section for P and C keys and is the fixed coordinate for A and S keys.
	 */
	@Override
	protected RxPoint3d[] convertTo3D(Vector<RxPoint3d> ctrlPnts, String moduleKey, double slice)
	{

		RxPoint3d pnt;
		RxPoint3d[] points = new RxPoint3d[ctrlPnts.size()];
		RxPoint3d pp;

		int pos;
		RxPoint2d splinePnt;
		if (moduleKey.endsWith("P"))
		{
			ArrayList<RxPoint2d> panPoints = m_SliceController.getSplinePoints((int) (slice + 0.5));
			if (panPoints.size() > 0)
			{
				for (int i = 0; i < ctrlPnts.size(); i++)
				{
					pp = ctrlPnts.get(i);
					// x is rounded to the nearest spline index and clamped to the last one: with 5
					// spline points, x 3.6 gives index 4 and x 7.2 also gives 4. The point becomes
					// (spline x, spline y, panel y).
					pos = (int) (pp.m_X + 0.5);
					if (pos > panPoints.size() - 1)
					{
						pos = panPoints.size() - 1;
					}
					splinePnt = panPoints.get(pos);
					pnt = new RxPoint3d();
					pnt.set(splinePnt.m_X, splinePnt.m_Y, pp.m_Y);
					if (m_Orientation.rotationSet())
					{
						pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
					}
					points[i] = pnt;
				}
			}
		}
		else if (moduleKey.endsWith("C"))
		{
			Vec3[] section = m_SliceController.getSection((int) (slice + 0.5));
			m_SliceController.getDataRangeMin();
			double width = m_SliceController.getSectionWidth()
					/ m_SliceController.getPixelSize();

			Vec3 corner = section[0];
			Vec3 unitW = section[1];
			Vec3 unitH = section[2];
			Vec3 vecPnt;

			// Rebuilds the same unit axes and shifted corner as convertTo2D, so the two mappings
			// agree.
			unitW = unitW.sub(corner);
			unitW = unitW.scale(1d / unitW.len());
			unitH = unitH.sub(corner);
			unitH = unitH.scale(1d / unitH.len());
			corner = corner.add(unitW.scale(-0.5d * width));

			for (int i = 0; i < ctrlPnts.size(); i++)
			{
				pp = ctrlPnts.get(i);
				// Walks pp.m_X units from the shifted corner along the width axis, the reverse of
				// taking the distance in convertTo2D. With dWidth 80 and x 40 the point lands back
				// on the first section point.
				vecPnt = corner.add(unitW.scale(pp.m_X));

				pnt = new RxPoint3d(vecPnt.x, vecPnt.y, pp.m_Y);
				if (m_Orientation.rotationSet())
					pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
				points[i] = pnt;
			}
		}
		else if (moduleKey.endsWith("A"))
		{
			for (int i = 0; i < ctrlPnts.size(); i++)
			{
				pp = ctrlPnts.get(i);

				// Axial: the panel point gives x and y, and the slice becomes z.
				pnt = new RxPoint3d(pp.m_X, pp.m_Y, slice);
				if (m_Orientation.rotationSet())
				{
					pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
				}
				points[i] = pnt;
			}
		}
		else if (moduleKey.endsWith("S"))
		{
			for (int i = 0; i < ctrlPnts.size(); i++)
			{
				pp = ctrlPnts.get(i);

				// Sagittal: the slice becomes x, and the panel's x and y become y and z.
				pnt = new RxPoint3d(slice, pp.m_X, pp.m_Y);
				if (m_Orientation.rotationSet())
				{
					pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
				}
				points[i] = pnt;
			}
		}
		return points;
	}

	@Override
	public void viewPointChanged()
	{
		// Refreshes every registered module key in turn through the single-key version.
		for (int i = 0; i < m_ModuleKeys.size(); i++)
		{
			viewPointChanged(m_ModuleKeys.get(i));
		}
	}

	/**
	 * Rebuilds the planar models, and for a panoramic key also the panoramic and section models,
	 * then notifies listeners with event type 8 for that key.
	 */
	@Override
	public void viewPointChanged(String moduleKey)
	{
		updatePlanarModels();
		if (moduleKey.endsWith("P"))
		{
			updatePanoramicModels();
			updateSectionModels();
		}
		fireAnnotationChangeEvent(8, moduleKey);
	}

	/**
	 * Replaces the whole annotation table, rebuilds all panel kinds and sends event type 5 to
	 * listeners once per module key. The panoramic and section rebuilds are skipped while
	 * m_SliceController is null.
	 */
	@Override
	public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations)
	{
		m_Annotations = annotations;
		updatePlanarModels();

		if (m_SliceController != null)
		{
			updatePanoramicModels();
			updateSectionModels();
		}

		for (int i = 0; i < m_ModuleKeys.size(); i++)
		{
			fireAnnotationChangeEvent(5, m_ModuleKeys.get(i));
		}

	}

	/**
	 * Clears and refills the axial and sagittal storages from m_Annotations and leaves keys ending
	 * in P or C alone. Each view name has the form number:moduleKey:rest and is split on colons. A
	 * non-ROI axial annotation is converted when its z axis passes the parallel check against the
	 * cube's z axis and sameLevel accepts its centre; sagittal does the same with x. In both cases
	 * the slice comes from view attribute 8.
	 */
	@Override
	protected void updatePlanarModels()
	{
		String moduleKey;
		for (Enumeration<String> e = m_AngleStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			// put replaces the stored vector with a new empty one; the previous vector object is
			// not modified.
			if (!(moduleKey.endsWith("P") || moduleKey.endsWith("C")))
				m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
		}
		for (Enumeration<String> e = m_LengthStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			if (!(moduleKey.endsWith("P") || moduleKey.endsWith("C")))
				m_LengthStorage.put(moduleKey, new Vector<Length2D>());
		}
		for (Enumeration<String> e = m_TextStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			if (!(moduleKey.endsWith("P") || moduleKey.endsWith("C")))
				m_TextStorage.put(moduleKey, new Vector<Text2D>());
		}
		for (Enumeration<String> e = m_2DROIStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			if (!(moduleKey.endsWith("P") || moduleKey.endsWith("C")))
				m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
		}
		Vec3 baseX = m_Orientation.m_BaseX;
		Vec3 baseY = m_Orientation.m_BaseY;
		Vec3 baseZ = m_Orientation.m_BaseZ;
		Vec3 center = m_Orientation.m_Center;
		CView3d cview;
		Vec3 viewCenter;
		CAnnotation annotation;
		Vec3 ax = new Vec3();
		Vec3 ay = new Vec3();
		Vec3 az = new Vec3();
		View3d view;
		int slice;
		String value = null;
		for (Enumeration<CView3d> e = m_Annotations.keys(); e.hasMoreElements();)
		{
			cview = e.nextElement();
			// Views without attributes are skipped before the name is split. sp[1] must exist, so
			// the name needs at least one colon.
			if (cview.getViewAttributes().size() > 0)
			{
				view = cview.getView3d();
				viewCenter = new Vec3(view.getCenterX(), view.getCenterY(), view.getCenterZ());
				String[] sp = view.getViewName().split(":");
				moduleKey = sp[1];
				if (moduleKey.endsWith("A"))
				{

					annotation = m_Annotations.get(cview);
					az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
					boolean carryOn = false;
					// ROIs need the full orientation to match and carry their statistics in the view name
					if (annotation.getType() == 15
							|| annotation.getType() == 16)
					{
						ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
						ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
						if (parallel(Vec3.crossProduct(az, baseZ))
								&& parallel(Vec3.crossProduct(ay, baseY)) && parallel(Vec3.crossProduct(ax, baseX)))
						{

							// ROI names come from storeROI as number:key:label
							// value:mean:std:min:max, so sp[3] to sp[6] are the four statistics; a
							// name ending in :100.2:15.3:-20:300 gives the value 100.2 15.3 -20
							// 300, which convertTo2D splits again.
							value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
							carryOn = true;
						}
					}
					else if (parallel(Vec3.crossProduct(az, baseZ)) && sameLevel(baseZ, viewCenter, center))
					{
						// For the other types, everything after the second colon is the label
						// with its measured value, or the text itself.
						value = view.getViewName().split(":", 3)[2];
						carryOn = true;
					}
					if (carryOn)
					{
						// The slice stored as view attribute 8 for this key picks where the model
						// is drawn.
						ViewAttrib attrib = cview.getViewAttribute(8,
								moduleKey);
						slice = attrib.getIntValue();
						convertTo2D(moduleKey, slice, annotation, value);
					}
				}
				else if (moduleKey.endsWith("S"))
				{

					annotation = m_Annotations.get(cview);
					// The sagittal check mirrors the axial one, but the non-ROI test uses the x
					// axis, baseX and sameLevel along baseX.
					ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
					boolean carryOn = false;
					if (annotation.getType() == 15
							|| annotation.getType() == 16)
					{
						ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
						az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
						if (parallel(Vec3.crossProduct(az, baseZ))
								&& parallel(Vec3.crossProduct(ay, baseY)) && parallel(Vec3.crossProduct(ax, baseX)))
						{

							value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
							carryOn = true;
						}
					}
					else if (parallel(Vec3.crossProduct(ax, baseX)) && sameLevel(baseX, viewCenter, center))
					{
						value = view.getViewName().split(":", 3)[2];
						carryOn = true;
					}
					if (carryOn)
					{
						ViewAttrib attrib = cview.getViewAttribute(8,
								moduleKey);
						slice = attrib.getIntValue();

						convertTo2D(moduleKey, slice, annotation, value);
					}
				}
			}
		}
	}

	/**
	 * Clears and refills the panoramic storages. A panoramic annotation is converted only when its
	 * attribute 1 equals the current panoramic id and the cross products of its x, y and z axes
	 * and its centre with the cube's axes and centre all pass parallel(). When convertTo2D reports
	 * a vertex off the current spline, the view is removed from the image controller by its name.
	 */
	private void updatePanoramicModels()
	{
		boolean depricatedData = false;

		String module = null;
		String moduleKey;
		for (Enumeration<String> e = m_AngleStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			// Only panoramic storages are reset here; planar and section storages keep their
			// models.
			if (moduleKey.endsWith("P"))
				m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
		}

		for (Enumeration<String> e = m_LengthStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			if (moduleKey.endsWith("P"))
				m_LengthStorage.put(moduleKey, new Vector<Length2D>());
		}

		for (Enumeration<String> e = m_TextStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			if (moduleKey.endsWith("P"))
				m_TextStorage.put(moduleKey, new Vector<Text2D>());
		}

		for (Enumeration<String> e = m_2DROIStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			if (moduleKey.endsWith("P"))
				m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
		}

		// Panoramic annotations belong to one panoramic curve, and the id that
		// createPanoramaViewAttribs wrote as attribute 1 must match this one.
		String currentPanId = m_SliceController.getCurrentPanoramicId();

		Vec3 baseX = m_Orientation.m_BaseX;
		Vec3 baseY = m_Orientation.m_BaseY;
		Vec3 baseZ = m_Orientation.m_BaseZ;
		Vec3 center = m_Orientation.m_Center;

		CView3d cview;
		View3d view;
		CAnnotation annotation;
		Vec3 ac = new Vec3();
		Vec3 ax = new Vec3();
		Vec3 ay = new Vec3();
		Vec3 az = new Vec3();
		ViewAttrib attrib;
		int slice;
		String value = null;
		for (Enumeration<CView3d> e = m_Annotations.keys(); e.hasMoreElements();)
		{
			cview = e.nextElement();
			if (cview.getViewAttributes().size() > 0)
			{
				view = cview.getView3d();
				String[] sp = view.getViewName().split(":");
				moduleKey = sp[1];
				if (moduleKey.endsWith("P"))
				{

					// Views without attribute 1 are skipped.
					attrib = cview.getViewAttribute(1);
					if (attrib != null && currentPanId.equals(attrib.getStringValue()))
					{

						annotation = m_Annotations.get(cview);
						ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
						ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
						az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
						ac.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
						// Annotations are only converted while the orientation they were saved
						// with still passes these checks against the cube's current axes and
						// centre.
						if (parallel(Vec3.crossProduct(ax, baseX)) && parallel(Vec3.crossProduct(ay, baseY))
								&& parallel(Vec3.crossProduct(az, baseZ)) && parallel(Vec3.crossProduct(ac, center)))
						{
							attrib = cview.getViewAttribute(8,
									moduleKey);
							// Attribute 8 is the rounded slice index that
							// createPanoramaViewAttribs stored.
							slice = attrib.getIntValue();

							if (annotation.getType() == 15
									|| annotation.getType() == 16)
							{
								value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
							}
							else
							{
								// For non-ROI names, everything after the second colon is passed
								// on, including the trailing fields that panoramic lengths and
								// angles carry; only texts use it.
								value = view.getViewName().split(":", 3)[2];
							}
							// Annotations that no longer fit the current panoramic curve are removed
							if (convertTo2D(moduleKey, slice, annotation, value))
							{
								depricatedData = true;
								module = moduleKey;
								m_ImageController.removeVoxelCubeView(m_VoxelCube, 1, view.getViewName());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Clears and refills the section storages. A section annotation is converted only when it
	 * carries the current panoramic id, was saved at the current panoramic slice, lies inside the
	 * data range, and its position fits the current section spacing; the same axis and centre
	 * checks as the panoramic rebuild then apply.
	 */
	private void updateSectionModels()
	{
		String moduleKey;
		for (Enumeration<String> e = m_AngleStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			// Only section storages are reset here.
			if (moduleKey.endsWith("C"))
				m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
		}

		for (Enumeration<String> e = m_LengthStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			if (moduleKey.endsWith("C"))
				m_LengthStorage.put(moduleKey, new Vector<Length2D>());
		}

		for (Enumeration<String> e = m_TextStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			if (moduleKey.endsWith("C"))
				m_TextStorage.put(moduleKey, new Vector<Text2D>());
		}

		for (Enumeration<String> e = m_2DROIStorage.keys(); e.hasMoreElements();)
		{
			moduleKey = e.nextElement();
			if (moduleKey.endsWith("C"))
				m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
		}

		String currentPanId = m_SliceController.getCurrentPanoramicId();
		double pixelSize = m_SliceController.getPixelSize();
		int currentPanSlice = m_SliceController.getCurrentPanoramic();

		Vec3 baseX = m_Orientation.m_BaseX;
		Vec3 baseY = m_Orientation.m_BaseY;
		Vec3 baseZ = m_Orientation.m_BaseZ;
		Vec3 center = m_Orientation.m_Center;

		CView3d cview;
		View3d view;
		CAnnotation annotation;
		Vec3 ac = new Vec3();
		Vec3 ax = new Vec3();
		Vec3 ay = new Vec3();
		Vec3 az = new Vec3();
		ViewAttrib attrib;

		int panSlice;
		for (Enumeration<CView3d> e = m_Annotations.keys(); e.hasMoreElements();)
		{
			cview = e.nextElement();
			if (cview.getViewAttributes().size() > 0)
			{
				view = cview.getView3d();
				String[] sp = view.getViewName().split(":");
				moduleKey = sp[1];
				if (moduleKey.endsWith("C"))
				{

					attrib = cview.getViewAttribute(1);
					// The view's y slice was recorded from the slice controller when the
					// annotation was saved. It must equal the current panoramic slice, so section
					// annotations appear only with the panoramic slice they were made on.
					panSlice = view.getSliceY();
					if (attrib != null && currentPanId.equals(attrib.getStringValue())
							&& panSlice == currentPanSlice)
					{

						// Current section spacing in pixels, rounded. The modulo below needs it
						// non-zero, so a spacing under half a pixel makes it throw
						// ArithmeticException.
						int currentDist = (int) (m_SliceController.getSectionDistance()
								/ pixelSize + 0.5);

						double slice = 0;
						// Attribute 23 carries the exact double slice written by
						// createCrossSectionViewAttribs. Attribute 8 is read as a whole-number
						// fallback when 23 is absent.
						attrib = cview.getViewAttribute(23, moduleKey);
						if (attrib != null)
						{
							slice = attrib.getDoubleValue();
						}
						else
						{
							attrib = cview.getViewAttribute(8,
									moduleKey);
							slice = attrib.getIntValue();
						}
						int islice = (int) (slice + 0.5);
						// Sections at or beyond the data range for this key are not shown.
						int maxSec = (int) m_SliceController.getDataRange(moduleKey);

						if (islice < maxSec)
						{
							attrib = cview.getViewAttribute(5,
									moduleKey);
							// Section spacing in pixels that was in effect when the annotation was
							// saved, taken from attribute 5.
							int annoSecDist = (int) (attrib.getDoubleValue() / pixelSize + 0.5);

							// Only show annotations whose section lies on the current section spacing
							int remainder = (islice * annoSecDist) % currentDist;

							// Example: a saved spacing of 1.0 with pixel size 0.25 gives
							// annoSecDist 4, and a current spacing of 2.0 gives currentDist 8.
							// Saved section 6 lies at 24 pixels and 24 % 8 = 0, so it is shown;
							// section 5 lies at 20, remainder 4, so it is hidden.
							if (remainder == 0)
							{
								annotation = m_Annotations.get(cview);
								ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
								ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
								az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
								ac.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
								if (parallel(Vec3.crossProduct(ax, baseX)) && parallel(Vec3.crossProduct(ay, baseY))
										&& parallel(Vec3.crossProduct(az, baseZ)) && parallel(Vec3.crossProduct(ac, center)))
								{
									String value;
									if (annotation.getType() == 15
											|| annotation.getType() == 16)
									{
										value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
									}
									else
									{
										value = view.getViewName().split(":", 3)[2];
									}

									// The unrounded slice is passed so the section model keeps its
									// exact position.
									convertTo2D(moduleKey, slice, annotation, value);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Saves the length being drawn as a new annotation, only once: nothing happens when it is
	 * already stored or when its finish() returns true. Its points and labels go through
	 * convertTo3D, and a type 20 CAnnotation is added to the image. The number then read from it
	 * is copied onto the 2D model, so moveLength can later find the view. A view named
	 * number:moduleKey:label value mm is added with panel-specific attributes, and listeners get
	 * event type 2.
	 */
	@Override
	public void storeLength()
	{
		if (!m_CurrentLength.stored())
		{
			if (m_CurrentLength.finish())
			{
				return;
			}
			RxPoint3d[] pnts = convertTo3D(m_CurrentLength.getCtrlPnts(), m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
			RxPoint3d[] labelPos = convertTo3D(m_CurrentLength.getLabelPositions(), m_CurrentLength.getModuleKey(), m_CurrentLength.getSlice());
			// Type 20 is the code that convertTo2D turns back into a Length2D.
			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 20);
			canno.setColor(m_CurrentLength.m_Color);
			addPoints(canno, pnts);
			addLabels(canno, labelPos);

			// The annotation is added before its number is read, because the view name and the 2D
			// model both use the number it holds afterwards.
			m_VoxelCube.getCImage().addAnnotation(canno);
			m_CurrentLength.setAnnotationNumber(canno.getAnnotationNumber());

			String moduleKey = m_CurrentLength.getModuleKey();
			m_SliceController.getPanelGrid(moduleKey);
			String name = null;
			LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
			if (moduleKey.endsWith("P"))
			{
				// Panoramic names get two extra colon-separated fields after the value, and the
				// loaders pass them along inside the value text.
				name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " "
						+ m_CurrentLength.getValue() + " mm" + ": " + ":";
				// viewId 0 is passed for a view that does not exist yet; the move methods pass the
				// existing view id instead.
				attributes = createPanoramaViewAttribs(0, moduleKey, (int) (m_CurrentLength.getSlice() + 0.5));
			}
			else if (moduleKey.endsWith("C"))
			{
				name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " "
						+ m_CurrentLength.getValue() + " mm";
				attributes = createCrossSectionViewAttribs(0, moduleKey, m_CurrentLength.getSlice());
			}
			else if (moduleKey.endsWith("A"))
			{
				name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " "
						+ m_CurrentLength.getValue() + " mm";
				attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentLength.getSlice() + 0.5));
			}
			else if (moduleKey.endsWith("S"))
			{
				name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " "
						+ m_CurrentLength.getValue() + " mm";
				attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentLength.getSlice() + 0.5));
			}
			// The view copies the current orientation and records the three slice positions;
			// updateSectionModels later compares the y slice with the current panoramic slice.
			CView3d view = new CView3d(m_Orientation.getView(null));

			view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X, moduleKey));
			view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y, moduleKey));
			view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z, moduleKey));
			view.setViewName(name);
			view.setViewType(ImageController.VIEW_ANNOTATION);
			view.setViewAttributes(attributes);

			m_ImageController.addVoxelCubeView(view, ImageController.VIEW_ANNOTATION);

			fireAnnotationChangeEvent(2, moduleKey);
		}
	}

	/**
	 * Writes an edited length back under its existing annotation number. The view is found by
	 * scanning m_Annotations for that number; if none matches, oldName stays null and viewId stays
	 * 0. The annotation is rebuilt from the model's points and labels and passed to
	 * updateAnnotation, then the view gets the new name and its attributes are rewritten.
	 */
	@Override
	public void moveLength(Length2D len)
	{
		int annoNum = len.getAnnotationNumber();
		String oldName = null;
		CAnnotation oldanno;
		CView3d cview;
		int viewId = 0;
		for (Enumeration<CView3d> e = m_Annotations.keys(); e.hasMoreElements();)
		{
			cview = e.nextElement();
			oldanno = m_Annotations.get(cview);
			if (oldanno.getAnnotationNumber() == annoNum)
			{
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		String moduleKey = len.getModuleKey();
		m_SliceController.getPanelGrid(moduleKey);
		RxPoint3d[] pnts = convertTo3D(len.getCtrlPnts(), len.getModuleKey(), len.getSlice());
		RxPoint3d[] labelPos = convertTo3D(len.getLabelPositions(), len.getModuleKey(), len.getSlice());
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 20);
		canno.setColor(len.m_Color);
		// Keeping the old number ties the rebuilt annotation to the same image entry and view.
		canno.setAnnotationNumber(annoNum);
		addPoints(canno, pnts);
		addLabels(canno, labelPos);
		m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);

		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
		String name = null;
		if (moduleKey.endsWith("P"))
		{
			name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " "
					+ len.getValue() + " mm" + ": " + ":";
			attributes = createPanoramaViewAttribs(viewId, moduleKey, (int) (len.getSlice() + 0.5));
		}
		else if (moduleKey.endsWith("C"))
		{
			name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " "
					+ len.getValue() + " mm";
			attributes = createCrossSectionViewAttribs(viewId, moduleKey, len.getSlice());
		}
		else if (moduleKey.endsWith("A"))
		{
			name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " "
					+ len.getValue() + " mm";
			attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (len.getSlice() + 0.5));
		}
		else if (moduleKey.endsWith("S"))
		{
			name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " "
					+ len.getValue() + " mm";
			attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (len.getSlice() + 0.5));
		}
		m_ImageController.updateView(m_VoxelCube, ImageController.VIEW_ANNOTATION, oldName, name, attributes);
	}

	/**
	 * Same flow as moveLength for a type 21 angle, with the value followed by a degree sign in the
	 * view name.
	 */
	@Override
	public void moveAngle(Angle2D ang)
	{
		int annoNum = ang.getAnnotationNumber();
		String oldName = null;
		CAnnotation oldanno;
		CView3d cview;
		int viewId = 0;
		for (Enumeration<CView3d> e = m_Annotations.keys(); e.hasMoreElements();)
		{
			cview = e.nextElement();
			oldanno = m_Annotations.get(cview);
			if (oldanno.getAnnotationNumber() == annoNum)
			{
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		String moduleKey = ang.getModuleKey();
		m_SliceController.getPanelGrid(moduleKey);
		RxPoint3d[] pnts = convertTo3D(ang.getCtrlPnts(), ang.getModuleKey(), ang.getSlice());
		RxPoint3d[] labelPos = convertTo3D(ang.getLabelPositions(), ang.getModuleKey(), ang.getSlice());
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 21);
		canno.setColor(ang.m_Color);
		canno.setAnnotationNumber(annoNum);
		addPoints(canno, pnts);
		addLabels(canno, labelPos);
		m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);

		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
		String name = null;
		if (moduleKey.endsWith("P"))
		{
			name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " "
					+ ang.getValue() + "\u00b0" + ": " + ":";
			attributes = createPanoramaViewAttribs(viewId, moduleKey, (int) (ang.getSlice() + 0.5));
		}
		else if (moduleKey.endsWith("C"))
		{
			name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " "
					+ ang.getValue() + "\u00b0";
			attributes = createCrossSectionViewAttribs(viewId, moduleKey, ang.getSlice());
		}
		else if (moduleKey.endsWith("A"))
		{
			name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00b0";
			attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (ang.getSlice() + 0.5));
		}
		else if (moduleKey.endsWith("S"))
		{
			name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "\u00b0";
			attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (ang.getSlice() + 0.5));
		}
		m_ImageController.updateView(m_VoxelCube, ImageController.VIEW_ANNOTATION, oldName, name, attributes);
	}

	/**
	 * Same flow as storeLength for an angle: skipped if already stored or if finish() returns
	 * true, saved as type 21, and announced with event type 2.
	 */
	@Override
	public void storeAngle()
	{
		if (!m_CurrentAngle.stored())
		{
			if (m_CurrentAngle.finish())
			{
				return;
			}
			RxPoint3d[] pnts = convertTo3D(m_CurrentAngle.getCtrlPnts(), m_CurrentAngle.getModuleKey(), m_CurrentAngle.getSlice());
			RxPoint3d[] labelPos = convertTo3D(m_CurrentAngle.getLabelPositions(), m_CurrentAngle.getModuleKey(), m_CurrentAngle.getSlice());
			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), 21);
			canno.setColor(m_CurrentAngle.m_Color);
			addPoints(canno, pnts);
			addLabels(canno, labelPos);

			m_VoxelCube.getCImage().addAnnotation(canno);
			int annoNum = canno.getAnnotationNumber();
			m_CurrentAngle.setAnnotationNumber(annoNum);
			String moduleKey = m_CurrentAngle.getModuleKey();
			m_SliceController.getPanelGrid(moduleKey);
			String name = null;
			LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();

			if (moduleKey.endsWith("P"))
			{
				name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0"
						+ ": " + ":";
				attributes = createPanoramaViewAttribs(0, moduleKey, (int) (m_CurrentAngle.getSlice() + 0.5));
			}
			else if (moduleKey.endsWith("C"))
			{
				name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
				attributes = createCrossSectionViewAttribs(0, moduleKey, m_CurrentAngle.getSlice());
			}
			else if (moduleKey.endsWith("A"))
			{
				name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
				attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentAngle.getSlice() + 0.5));
			}
			else if (moduleKey.endsWith("S"))
			{
				name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "\u00b0";
				attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentAngle.getSlice() + 0.5));
			}
			CView3d view = new CView3d(m_Orientation.getView(null));
			view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X, moduleKey));
			view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y, moduleKey));
			view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z, moduleKey));
			view.setViewName(name);
			view.setViewType(ImageController.VIEW_ANNOTATION);
			view.setViewAttributes(attributes);

			m_ImageController.addVoxelCubeView(view, ImageController.VIEW_ANNOTATION);

			fireAnnotationChangeEvent(2, moduleKey);
		}
	}

	/**
	 * Saves the current text as type 11 when its kind is 5 and as type 2 otherwise. Only the first
	 * converted control point is kept, as point 1 in rounded thousandths, so x 12.3456 becomes
	 * 12346. The view name is number:moduleKey:text, and the loaders split it with a limit of 3,
	 * so colons inside the text survive. Listeners get event type 3. Unlike lengths and angles,
	 * there is no finish() check.
	 */
	@Override
	public void storeText()
	{
		if (!m_CurrentText.stored())
		{
			RxPoint3d[] pnts = convertTo3D(m_CurrentText.getCtrlPnts(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
			RxPoint3d[] labelPos = convertTo3D(m_CurrentText.getLabelPositions(), m_CurrentText.getModuleKey(), m_CurrentText.getSlice());
			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), (m_CurrentText.getType() == 5 ? 11 : 2));
			canno.setColor(m_CurrentText.m_Color);
			RxPoint3d pnt;
			// At least one control point is needed; with none, pnts[0] throws
			// ArrayIndexOutOfBoundsException.
			pnt = pnts[0];
			canno.setPoint1((int) (pnt.m_X * 1000d + 0.5), (int) (pnt.m_Y * 1000d + 0.5), (int) (pnt.m_Z * 1000d + 0.5));
			addLabels(canno, labelPos);

			m_VoxelCube.getCImage().addAnnotation(canno);
			m_CurrentText.setAnnotationNumber(canno.getAnnotationNumber());

			String moduleKey = m_CurrentText.getModuleKey();
			String name = null;
			LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();

			if (moduleKey.endsWith("P"))
			{
				name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
				attributes = createPanoramaViewAttribs(0, moduleKey, (int) (m_CurrentText.getSlice() + 0.5));
			}
			else if (moduleKey.endsWith("C"))
			{
				name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
				attributes = createCrossSectionViewAttribs(0, moduleKey, m_CurrentText.getSlice());
			}
			else if (moduleKey.endsWith("A"))
			{
				name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
				attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentText.getSlice() + 0.5));
			}
			else if (moduleKey.endsWith("S"))
			{
				name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
				attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_CurrentText.getSlice() + 0.5));
			}
			CView3d view = new CView3d(m_Orientation.getView(null));
			view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X, moduleKey));
			view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y, moduleKey));
			view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z, moduleKey));
			view.setViewName(name);
			view.setViewType(ImageController.VIEW_ANNOTATION);
			view.setViewAttributes(attributes);
			m_ImageController.addVoxelCubeView(view, ImageController.VIEW_ANNOTATION);

			fireAnnotationChangeEvent(3, moduleKey);
		}
	}

	/**
	 * Same flow as moveLength for a text, keeping the single anchor point and renaming the view
	 * with the new text.
	 */
	@Override
	public void updateText(Text2D text)
	{
		int annoNum = text.getAnnotationNumber();
		String oldName = null;
		CAnnotation oldanno;
		CView3d cview;
		int viewId = 0;
		for (Enumeration<CView3d> e = m_Annotations.keys(); e.hasMoreElements();)
		{
			cview = e.nextElement();
			oldanno = m_Annotations.get(cview);
			if (oldanno.getAnnotationNumber() == annoNum)
			{
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		String moduleKey = text.getModuleKey();

		RxPoint3d[] pnts = convertTo3D(text.getCtrlPnts(), text.getModuleKey(), text.getSlice());
		RxPoint3d[] labelPos = convertTo3D(text.getLabelPositions(), text.getModuleKey(), text.getSlice());
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), (text.getType() == 5 ? 11 : 2));
		canno.setColor(text.m_Color);
		canno.setAnnotationNumber(annoNum);
		RxPoint3d pnt;
		pnt = pnts[0];
		canno.setPoint1((int) (pnt.m_X * 1000d + 0.5), (int) (pnt.m_Y * 1000d + 0.5), (int) (pnt.m_Z * 1000d + 0.5));
		addLabels(canno, labelPos);

		m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);

		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
		String name = null;
		if (moduleKey.endsWith("P"))
		{
			name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
			attributes = createPanoramaViewAttribs(viewId, moduleKey, (int) (text.getSlice() + 0.5));
		}
		else if (moduleKey.endsWith("C"))
		{
			name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
			attributes = createCrossSectionViewAttribs(viewId, moduleKey, text.getSlice());
		}
		else if (moduleKey.endsWith("A"))
		{
			name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
			attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (text.getSlice() + 0.5));
		}
		else if (moduleKey.endsWith("S"))
		{
			name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
			attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (text.getSlice() + 0.5));
		}
		m_ImageController.updateView(m_VoxelCube, ImageController.VIEW_ANNOTATION, oldName, name, attributes);
	}

	/**
	 * Saves the current ROI as type 16 for kind 7 and as 15 otherwise. The view name appends mean,
	 * std, min and max as colon fields after the label and value, and the loaders rebuild the
	 * statistics from these fields. Listeners get event type 4.
	 */
	@Override
	public void storeROI()
	{
		if (!m_Current2DROI.stored())
		{
			RxPoint3d[] pnts = convertTo3D(m_Current2DROI.getCtrlPnts(), m_Current2DROI.getModuleKey(), m_Current2DROI.getSlice());
			RxPoint3d[] labelPos = convertTo3D(m_Current2DROI.getLabelPositions(), m_Current2DROI.getModuleKey(), m_Current2DROI.getSlice());
			CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), (m_Current2DROI.getType() == 7 ? 16 : 15));
			canno.setColor(m_Current2DROI.m_Color);
			addPoints(canno, pnts);
			addLabels(canno, labelPos);

			m_VoxelCube.getCImage().addAnnotation(canno);
			m_Current2DROI.setAnnotationNumber(canno.getAnnotationNumber());

			String moduleKey = m_Current2DROI.getModuleKey();

			LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
			// The name format is the same for all four panel kinds; only the attributes chosen
			// below differ.
			String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " "
					+ m_Current2DROI.getValue() + ":" + m_Current2DROI.getMean() + ":" + m_Current2DROI.getStd() + ":" + m_Current2DROI.getMin() + ":" + m_Current2DROI.getMax();
			if (moduleKey.endsWith("P"))
			{
				attributes = createPanoramaViewAttribs(0, moduleKey, (int) (m_Current2DROI.getSlice() + 0.5));
			}
			else if (moduleKey.endsWith("C"))
			{
				attributes = createCrossSectionViewAttribs(0, moduleKey, m_Current2DROI.getSlice());
			}
			else if (moduleKey.endsWith("A"))
			{
				attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_Current2DROI.getSlice() + 0.5));
			}
			else if (moduleKey.endsWith("S"))
			{
				attributes = createPlanarViewAttribs(0, moduleKey, (int) (m_Current2DROI.getSlice() + 0.5));
			}
			CView3d view = new CView3d(m_Orientation.getView(null));
			view.setSliceX(m_SliceController.getSlice(CubeOrientation.DIR_X, moduleKey));
			view.setSliceY(m_SliceController.getSlice(CubeOrientation.DIR_Y, moduleKey));
			view.setSliceZ(m_SliceController.getSlice(CubeOrientation.DIR_Z, moduleKey));
			view.setViewName(name);
			view.setViewType(ImageController.VIEW_ANNOTATION);
			view.setViewAttributes(attributes);
			m_ImageController.addVoxelCubeView(view, ImageController.VIEW_ANNOTATION);

			fireAnnotationChangeEvent(4, moduleKey);
		}
	}

	/**
	 * Same flow as moveLength for an ROI; the statistics in the view name are refreshed from the
	 * model.
	 */
	@Override
	public void updateROI(ROI2D roi)
	{
		int annoNum = roi.getAnnotationNumber();
		String oldName = null;
		CAnnotation oldanno;
		CView3d cview;
		int viewId = 0;
		for (Enumeration<CView3d> e = m_Annotations.keys(); e.hasMoreElements();)
		{
			cview = e.nextElement();
			oldanno = m_Annotations.get(cview);
			if (oldanno.getAnnotationNumber() == annoNum)
			{
				oldName = cview.getViewName();
				viewId = cview.getViewID();
				break;
			}
		}
		String moduleKey = roi.getModuleKey();
		RxPoint3d[] pnts = convertTo3D(roi.getCtrlPnts(), roi.getModuleKey(), roi.getSlice());
		RxPoint3d[] labelPos = convertTo3D(roi.getLabelPositions(), roi.getModuleKey(), roi.getSlice());
		CAnnotation canno = new CAnnotation(m_VoxelCube.getCImage().getImageID(), (roi.getType() == 7 ? 16 : 15));
		canno.setColor(roi.m_Color);
		canno.setAnnotationNumber(annoNum);
		addLabels(canno, labelPos);
		addPoints(canno, pnts);
		m_VoxelCube.getCImage().updateAnnotation(canno, annoNum);

		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();

		String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " "
				+ roi.getValue() + ":" + roi.getMean() + ":" + roi.getStd() + ":" + roi.getMin() + ":" + roi.getMax();
		if (moduleKey.endsWith("P"))
		{
			attributes = createPanoramaViewAttribs(viewId, moduleKey, (int) (roi.getSlice() + 0.5));
		}
		else if (moduleKey.endsWith("C"))
		{
			attributes = createCrossSectionViewAttribs(viewId, moduleKey, roi.getSlice());
		}
		else if (moduleKey.endsWith("A"))
		{
			attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (roi.getSlice() + 0.5));
		}
		else if (moduleKey.endsWith("S"))
		{
			attributes = createPlanarViewAttribs(viewId, moduleKey, (int) (roi.getSlice() + 0.5));
		}
		m_ImageController.updateView(m_VoxelCube, ImageController.VIEW_ANNOTATION, oldName, name, attributes);
	}

	/**
	 * Event 31 switches generation on or off and, when it switches it on with a rebuild pending,
	 * rebuilds all panel kinds and refreshes every key. Event 58 switches generation the same way
	 * but runs no pending rebuild, so the flag stays set until a later event 31 turns generation
	 * on. Event 57 sets the full-arc flag, and other ids are ignored.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		int id = event.getID();
		boolean on = event.on();
		if (id == 31)
		{
			m_GenerationState = on;
			// Catch up on model updates that were deferred while generation was off
			if (m_GenerationState && m_GenerationNeeded)
			{
				updatePlanarModels();
				if (m_SliceController != null)
				{
					updatePanoramicModels();
					updateSectionModels();
				}
				viewPointChanged();
				m_GenerationNeeded = false;
			}
		}
		else if (id == 58)
		{
			m_GenerationState = on;
		}
		else if (id == 57)
		{
			m_FullArcMode = on;
		}
	}

	/**
	 * Maps slice events to rebuilds of the panel kinds they affect. Ids 0 to 4 act only when the
	 * event's change state is false, while ids 5, 19 and 27 act regardless. Ids 17 and 20 ignore
	 * m_GenerationState; the others only set m_GenerationNeeded while generation is off.
	 */
	@Override
	public void sliceChangePerformed(SliceChangeEvent event)
	{
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		// Id 4 rebuilds the section models.
		if (id == 4)
		{
			if (!changeOn)
			{
				if (m_GenerationState)
				{
					updateSectionModels();
					// viewPointChanged then rebuilds again for each key and sends event type 8 to
					// listeners.
					viewPointChanged();
				}
				else
				{
					m_GenerationNeeded = true;
				}
			}
		}
		else if (id == 5)
		{
			// Id 5 rebuilds the panoramic models.
			if (m_GenerationState)
			{
				updatePanoramicModels();
				viewPointChanged();
			}
			else
			{
				m_GenerationNeeded = true;
			}
		}
		else if (id == 2)
		{
			// Ids 2 and 3 rebuild the planar models, id 1 the section models, and id 0 both the
			// panoramic and section models.
			if (!changeOn)
			{
				if (m_GenerationState)
				{
					updatePlanarModels();
					viewPointChanged();
				}
				else
				{
					m_GenerationNeeded = true;
				}
			}
		}
		else if (id == 1)
		{
			if (!changeOn)
			{
				if (m_GenerationState)
				{
					updateSectionModels();
					viewPointChanged();
				}
				else
				{
					m_GenerationNeeded = true;
				}
			}
		}
		else if (id == 3)
		{
			if (!changeOn)
			{
				if (m_GenerationState)
				{
					updatePlanarModels();
					viewPointChanged();
				}
				else
				{
					m_GenerationNeeded = true;
				}
			}
		}
		else if (id == 0)
		{
			if (!changeOn)
			{
				if (m_GenerationState)
				{
					updatePanoramicModels();
					updateSectionModels();
					viewPointChanged();
				}
				else
				{
					m_GenerationNeeded = true;
				}
			}
		}
		else if (id == 17)
		{
			String moduleKey;
			// Id 17 refreshes only the axial keys, each through viewPointChanged, without checking
			// m_GenerationState.
			for (int i = 0; i < m_ModuleKeys.size(); i++)
			{
				moduleKey = m_ModuleKeys.get(i);
				if (moduleKey.endsWith("A"))
					viewPointChanged(moduleKey);
			}
		}
		else if (id == 19 || id == 27)
		{
			if (m_GenerationState)
			{
				// Ids 19 and 27 rebuild every panel kind; when m_SliceController is null, neither
				// the panoramic rebuild nor viewPointChanged runs.
				updatePlanarModels();
				if (m_SliceController != null)
				{
					updatePanoramicModels();
					updateSectionModels();
					viewPointChanged();
				}
			}
			else
			{
				m_GenerationNeeded = true;
			}
		}
		else if (id == 20)
		{
			// Id 20 drops every annotation by installing a new empty table; the storages and
			// listeners are untouched until the next rebuild.
			m_Annotations = new Hashtable<CView3d, CAnnotation>();
		}
	}

	/**
	 * Builds one event and delivers it to each registered AnnotationChangeListener. The listener
	 * array holds class and listener in pairs, so the loop steps by two from the last pair and
	 * checks the class entry before casting the entry after it.
	 */
	@Override
	protected void fireAnnotationChangeEvent(int type, String moduleKey)
	{
		AnnotationChangeEvent changeEvent = new AnnotationChangeEvent(this, type, moduleKey);
		Object[] listeners = m_EventListeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == AnnotationChangeListener.class)
			{
				((AnnotationChangeListener) listeners[i + 1])
						.annotationChangePerformed(changeEvent);
			}
		}
	}

	/**
	 * Builds the attributes for a panoramic view: 1 the current panoramic id, 4 the panoramic
	 * thickness, 2 and 3 the data range bounds, 8 the rounded slice, 5 the panoramic distance, and
	 * 6 and 7 the panel grid's panel and row counts. updatePanoramicModels reads 1 and 8 back.
	 */
	protected LinkedList<ViewAttrib> createPanoramaViewAttribs(int viewId, String moduleKey, int slice)
	{
		SliceController.Grid grid = m_SliceController.getPanelGrid(moduleKey);
		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();

		attributes.add(createViewAttrib(viewId, 1, moduleKey, m_SliceController.getCurrentPanoramicId()));
		// Thickness and distance go through m_DecimalFormat and back through Double.valueOf, which
		// keeps only the format's precision and needs the formatted text to parse as a Java
		// double.
		attributes.add(createViewAttrib(viewId, 4, moduleKey, Double.valueOf(
				m_DecimalFormat.format(m_SliceController.getPanoramicThickness())).doubleValue()));
		attributes.add(createViewAttrib(viewId, 2, moduleKey, m_SliceController.getDataRangeMin()));
		attributes.add(createViewAttrib(viewId, 3, moduleKey, m_SliceController.getDataRangeMax()));
		attributes.add(createViewAttrib(viewId, 8, moduleKey, slice));
		attributes.add(createViewAttrib(viewId, 5, moduleKey, Double.valueOf(
				m_DecimalFormat.format(m_SliceController.getPanoramicDistance())).doubleValue()));
		attributes.add(createViewAttrib(viewId, 6, moduleKey, grid.getPanelCnt()));
		attributes.add(createViewAttrib(viewId, 7, moduleKey, grid.getRowCnt()));

		return attributes;
	}

	/**
	 * Builds the attributes for a cross-section view: 1 the panoramic id, 23 the exact slice, 4
	 * the section thickness, 5 the section distance, 9 the section width, 2 and 3 the data range,
	 * 6 and 7 the grid counts, 24 the current section and 25 the full-arc flag as 1 or 0.
	 * updateSectionModels reads 1, 23 and 5 to decide which sections show the annotation.
	 */
	protected LinkedList<ViewAttrib> createCrossSectionViewAttribs(int viewId, String moduleKey, double slice)
	{
		SliceController.Grid grid = m_SliceController.getPanelGrid(moduleKey);
		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();

		attributes.add(createViewAttrib(viewId, 1, moduleKey, m_SliceController.getCurrentPanoramicId()));
		attributes.add(createViewAttrib(viewId, 23, moduleKey, slice));
		attributes.add(createViewAttrib(viewId, 4, moduleKey, Double.valueOf(
				m_DecimalFormat.format(m_SliceController.getSectionThickness())).doubleValue()));
		attributes.add(createViewAttrib(viewId, 5, moduleKey, Double.valueOf(
				m_DecimalFormat.format(m_SliceController.getSectionDistance())).doubleValue()));
		attributes.add(createViewAttrib(viewId, 9, moduleKey, Double.valueOf(m_DecimalFormat.format(
				m_SliceController.getSectionWidth())).doubleValue()));
		attributes.add(createViewAttrib(viewId, 2, moduleKey, m_SliceController.getDataRangeMin()));
		attributes.add(createViewAttrib(viewId, 3, moduleKey, m_SliceController.getDataRangeMax()));
		attributes.add(createViewAttrib(viewId, 6, moduleKey, grid.getPanelCnt()));
		attributes.add(createViewAttrib(viewId, 7, moduleKey, grid.getRowCnt()));
		attributes.add(createViewAttrib(viewId, 24, moduleKey, m_SliceController.getCurrentSection()));
		attributes.add(createViewAttrib(viewId, 25, moduleKey, m_FullArcMode ? 1 : 0));
		return attributes;
	}
}
