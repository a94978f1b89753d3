/*
 * Contract a slice view uses to pick and drag annotations. contains takes a view point, scale and
 * first row and records what was hit. move then shifts that part, and moved, getMovement and
 * getTranslation report the result once the drag ends.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.Vector;

import romexis_lib_imaging.tools.PointProjection;
import romexis_lib_imaging.tools.RxPoint2f;

/**
 * A 2D object drawn on a slice view that can be picked, activated and dragged.
 */
public interface Model2D
{
	public int getType();

	public int getId();

	public boolean viewType();

	public int getAnnotationNumber();

	public void setActivated(boolean mode);

	public void setAttached(boolean mode);

	public boolean ctrlPntsSet();

	public void setCtrlPoints(Vector<PointProjection> ctrlPnts);

	public boolean moved();

	public int getMovement();

	public PointProjection getAttachedPoint();

	public RxPoint2f getTranslation();

	public boolean contains(Point pnt, double scale, int minY);

	public int getMinFrameDistance();

	public void move(Point currPnt);
}
