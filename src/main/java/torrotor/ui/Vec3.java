/*
 * Plain 3D vector math for points, directions and rotations; set() is the only method that changes
 * a vector in place.
 */
package torrotor.ui;

/**
 * A 3D vector of doubles. The arithmetic methods return new vectors and leave this one as it is.
 */
public class Vec3 {

	public double x;
	public double y;
	public double z;

	public Vec3() {
	}

	public Vec3(double x, double y, double z) {
		set(x, y, z);
	}

	public Vec3(Vec3 v) {
		set(v.x, v.y, v.z);
	}

	public void set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3 add(Vec3 v) {
		return new Vec3(x + v.x, y + v.y, z + v.z);
	}

	public Vec3 sub(Vec3 v) {
		return new Vec3(x - v.x, y - v.y, z - v.z);
	}

	public Vec3 scale(double s) {
		return new Vec3(x * s, y * s, z * s);
	}

	public double dot(Vec3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public double len() {
		return Math.sqrt(dot(this));
	}

	/** the angle to v in radians, 0..PI. */
	public double angle(Vec3 v) {
		// The cosine is clamped to -1..1 so that rounding just past the range does not make acos
		// return NaN.
		double c = dot(v) / (len() * v.len());
		return Math.acos(Math.max(-1, Math.min(1, c)));
	}

	public static Vec3 crossProduct(Vec3 a, Vec3 b) {
		return new Vec3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	/** v turned by angle a (radians, right hand) about this vector as the axis. */
	public Vec3 transform(Vec3 v, double a) {
		// Rodrigues' rotation formula, with the axis normalized first so that this vector's length
		// does not matter.
		Vec3 k = scale(1 / len());
		double c = Math.cos(a);
		return v.scale(c).add(crossProduct(k, v).scale(Math.sin(a))).add(k.scale(k.dot(v) * (1 - c)));
	}
}
