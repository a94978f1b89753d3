/*
 * Holds the caller's point itself as the value but a private copy as the initial one, so edits
 * made through getValue never change what reset restores.
 */
package torrotor.renderer.attributes;

import javax.vecmath.Point3d;

/**
 * A Point3d rendering attribute.
 */
public class CoordAttr extends Attr {

	private final Point3d m_Initial;
	private Point3d m_Value;

	public CoordAttr(String name, Point3d value) {
		super(name);
		m_Initial = new Point3d(value);
		m_Value = value;
	}

	public Point3d getValue() {
		return m_Value;
	}

	public void set(Point3d value) {
		m_Value = value;
	}

	public void set(String s) {
		m_Value = parse(s);
	}

	/** "x y z" */
	private static Point3d parse(String s) {
		// Splits on spaces or commas, so "1, 2 3" works; fewer than three numbers throws, and
		// extra ones are ignored.
		String[] v = s.trim().split("[\\s,]+");
		return new Point3d(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
	}

	public void reset() {
		m_Value = new Point3d(m_Initial);
	}

	public void initialize() {
	}
}
