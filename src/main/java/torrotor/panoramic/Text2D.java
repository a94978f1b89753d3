/*
 * Text annotation that takes a single control point: addPoint accepts only the first point,
 * pointAdded builds one text label tied to it, and getLabelText gives every label m_Value as its
 * text. A type 5 label is placed on the point itself. Type 6 keeps the label apart and has
 * drawOnImage draw an arrow from the label to the point on top of the base drawing.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

import romexis_lib_imaging.tools.PointProjection;
import torrotor.ui.SlicePanel;

/**
 * Text annotation at one point: type 5 shows the text at the point, type 6 draws an arrow from
 * the text to the point.
 */
public class Text2D extends Length2D
{
	private int m_Type;

	public Text2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey, int type)
	{
		super(stroke, color, limitCheck, pixelSize, moduleKey);
		m_Type = type;
	}

	public int getType()
	{
		return m_Type;
	}

	public boolean done()
	{
		return m_CtrlPoints.size() == 1;
	}

	public void addPoint(double x, double y, Label2D lp)
	{
		// Only the first point is taken and later calls do nothing, so done() turns true after one
		// point and stays true.
		if (m_CtrlPoints.isEmpty())
		{
			super.addPoint(x, y, lp);
		}
	}

	protected void pointAdded(PointProjection pp)
	{
		// When labels are pending, the label from nextLabel keeps its position. Only a new type 5
		// label is moved onto the point.
		boolean restored = !m_PendingLabels.isEmpty();
		Label2D label = nextLabel(Label2D.TEXT, 1);
		label.setPoint1(pp);
		if (m_Type == 5 && !restored)
		{
			label.set(pp.m_X, pp.m_Y);
		}
		m_Labels.add(label);
	}

	/** The value is the text itself. */
	protected void updateValue()
	{
	}

	protected String getLabelText(Label2D label)
	{
		return m_Value;
	}

	public void drawOnImage(Graphics2D g2d, int wDir, int hDir, boolean print, double scale, boolean color, boolean mirrored)
	{
		super.drawOnImage(g2d, wDir, hDir, print, scale, color, mirrored);

		if (m_Type == 6 && !m_CtrlPoints.isEmpty())
		{
			if (print)
			{
				scale = SlicePanel.m_PrintScale;
			}
			Point p = convertPnt(wDir, hDir, scale, m_CtrlPoints.get(0));
			Point l = convertPnt(wDir, hDir, scale, m_Labels.get(0), 0, 0);
			// ang points from the label to the point. Each head stroke runs 10 pixels back from
			// the tip at ang ± 0.4 rad; with ang 0 the strokes end at (p.x − 9.2, p.y ∓ 3.9).
			double ang = Math.atan2(p.y - l.y, p.x - l.x);
			g2d.setColor(!color ? Color.WHITE : (m_Activated ? m_EditColor : m_Color));
			g2d.setStroke(new BasicStroke(1.5f));
			g2d.drawLine(l.x, l.y, p.x, p.y);
			for (double side : new double[] {-0.4, 0.4})
			{
				g2d.drawLine(p.x, p.y, (int)(p.x - 10 * Math.cos(ang + side)), (int)(p.y - 10 * Math.sin(ang + side)));
			}
		}
	}
}
