/*
 * Turns a polyline of 3D control points into a denser Catmull-Rom curve with uniform parameter
 * steps; with fewer than two points, or parts under one, the input comes back as a copy.
 */
package romexis_lib_imaging.spline;

/**
 * Creates spline curves through control points.
 */
public class SplineFactory
{
	/**
	 * Catmull-Rom spline through all control points; the end points are doubled so the curve
	 * starts and ends at them.
	 *
	 * @param ctrlPnts control points as x, y, z triplets
	 * @param parts number of steps between two neighbouring control points
	 * @return curve points as x, y, z triplets: parts per segment plus the last control point
	 */
	public static double[] createCatmullRom(double[] ctrlPnts, int parts)
	{
		int n = ctrlPnts.length / 3;
		if (n < 2 || parts < 1)
		{
			return ctrlPnts.clone();
		}
		// For n = 3 and parts = 4 the curve has 2 * 4 + 1 = 9 points, which is 27 doubles.
		double[] spline = new double[((n - 1) * parts + 1) * 3];
		int k = 0;
		for (int i = 0; i < n - 1; i++)
		{
			// Clamping the outer neighbours to the array ends repeats the first and last points,
			// which is how the end points are doubled.
			int i0 = Math.max(i - 1, 0);
			int i3 = Math.min(i + 2, n - 1);
			for (int j = 0; j < parts; j++)
			{
				// At t = 0 the formula gives p1, so each segment starts on its control point.
				// Because t never reaches 1, the last point is copied in after the loop.
				double t = (double)j / parts;
				double t2 = t * t;
				double t3 = t2 * t;
				for (int c = 0; c < 3; c++)
				{
					double p0 = ctrlPnts[i0 * 3 + c];
					double p1 = ctrlPnts[i * 3 + c];
					double p2 = ctrlPnts[(i + 1) * 3 + c];
					double p3 = ctrlPnts[i3 * 3 + c];
					spline[k++] = 0.5 * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
						+ (3 * p1 - p0 - 3 * p2 + p3) * t3);
				}
			}
		}
		System.arraycopy(ctrlPnts, (n - 1) * 3, spline, k, 3);
		return spline;
	}
}
