/*
 * Takes the length tool but caps it at three control points, with the middle point as the vertex.
 * Adding the third point creates a single angle label anchored at that vertex. The value is the
 * unsigned angle between the two arms, formatted with one decimal, and the label text appends the
 * degree sign.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Point;
import java.awt.Stroke;
import java.text.DecimalFormat;

import romexis_lib_imaging.tools.PointProjection;

/**
 * Angle measurement through three points; the angle is at the middle point, in degrees.
 */
public class Angle2D extends Length2D
{
	public Angle2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey)
	{
		super(stroke, color, limitCheck, pixelSize, moduleKey);
		m_Format = new DecimalFormat("0.0");
	}

	public int getType()
	{
		return 4;
	}

	public boolean done()
	{
		return m_CtrlPoints.size() == 3;
	}

	public boolean finish()
	{
		m_Done = true;
		// Returns true when fewer than three points exist, that is, when the angle is incomplete.
		return m_CtrlPoints.size() < 3;
	}

	public void addPoint(double x, double y, Label2D lp)
	{
		if (m_CtrlPoints.size() < 3)
		{
			super.addPoint(x, y, lp);
		}
	}

	public void replaceLastPnt(Point pnt)
	{
		// With fewer than two points the moving point is appended rather than replacing the last
		// one.
		if (m_CtrlPoints.size() < 2)
		{
			addPoint(pnt);
		}
		else
		{
			super.replaceLastPnt(pnt);
		}
	}

	/** The label comes with the third point, at the vertex. */
	protected void pointAdded(PointProjection pp)
	{
		if (m_CtrlPoints.size() == 3)
		{
			Label2D label = nextLabel(Label2D.ANGLE, 1);
			label.setPoint1(m_CtrlPoints.get(1));
			m_Labels.add(label);
		}
	}

	protected void updateValue()
	{
		if (m_CtrlPoints.size() == 3)
		{
			PointProjection a = m_CtrlPoints.get(0);
			PointProjection v = m_CtrlPoints.get(1);
			PointProjection b = m_CtrlPoints.get(2);
			// The difference of the two arm directions is folded into 0..pi. Arms at 170° and
			// -170° differ by 340°, which folds to 20°.
			double ang = Math.abs(Math.atan2(a.m_Y - v.m_Y, a.m_X - v.m_X) - Math.atan2(b.m_Y - v.m_Y, b.m_X - v.m_X));
			if (ang > Math.PI)
			{
				ang = 2 * Math.PI - ang;
			}
			m_Value = m_Format.format(Math.toDegrees(ang));
		}
	}

	/** A restored angle's value comes from its name, which carries the sign that the label adds. */
	public void setValue(String value)
	{
		// The degree sign is stripped, so the stored value has none and getLabelText adds exactly
		// one.
		super.setValue(value.replace("\u00b0", ""));
	}

	protected String getLabelText(Label2D label)
	{
		return m_Value + "\u00b0";
	}
}
