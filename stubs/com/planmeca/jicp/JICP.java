/*
 * Stand-in for the outside point-set fitting library (can't be had here): iterative closest
 * point. Each iteration pairs every moved point of P with its nearest point of X, keeps the
 * nearest share of the pairs, finds their best rigid transform (Horn's quaternion method) and
 * adds it to the current one, until the iteration count, the tolerance or a cancel ends it.
 */
package com.planmeca.jicp;

import java.util.Arrays;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import edu.wlu.cs.levy.CG.KDTree;

public class JICP {

    private final int m_MaxIterations;
    private final double m_Tolerance;
    private final double m_MinError;
    private final IFittingReporter m_Reporter;
    private volatile boolean m_Cancel;
    private double m_MSE = -1;
    private String m_EndReason = "not run";

    /**
     * @param maxIterations the most iterations run
     * @param tolerance stop once the mean squared error falls by less than this share of itself
     * @param minError stop once the mean squared error is below this
     * @param reporter told of each iteration and of the end; may be null
     */
    public JICP(int maxIterations, double tolerance, double minError, IFittingReporter reporter) {
        m_MaxIterations = maxIterations;
        m_Tolerance = tolerance;
        m_MinError = minError;
        m_Reporter = reporter;
    }

    /**
     * Fits P, first moved by init, onto X. result gets the transform that moves P onto X.
     * overlap: the percentage of P's pairs, nearest first, that each iteration fits.
     */
    public void doICP(Point3d[] p, Point3d[] x, Matrix4d init, Matrix4d result, double overlap) {
        m_Cancel = false;
        KDTree<Integer> tree = new KDTree<Integer>(3);
        for (int i = 0; i < x.length; i++) {
            tree.insert(new double[] { x[i].x, x[i].y, x[i].z }, i);
        }
        int kept = Math.max(Math.min(3, p.length), Math.min(p.length, (int) Math.round(p.length * overlap / 100.0)));
        Matrix4d current = new Matrix4d(init);
        Point3d[] moved = new Point3d[p.length];
        Point3d[] pair = new Point3d[p.length];
        Integer[] order = new Integer[p.length];
        double[] dist = new double[p.length];
        double prev = Double.MAX_VALUE;
        int iter = 0;
        m_EndReason = "maximum iterations";
        while (iter < m_MaxIterations) {
            if (m_Cancel) {
                m_EndReason = "cancelled";
                break;
            }
            iter++;
            for (int i = 0; i < p.length; i++) {
                moved[i] = new Point3d(p[i]);
                current.transform(moved[i]);
                pair[i] = x[tree.nearest(new double[] { moved[i].x, moved[i].y, moved[i].z })];
                dist[i] = moved[i].distanceSquared(pair[i]);
                order[i] = i;
            }
            Arrays.sort(order, (a, b) -> Double.compare(dist[a], dist[b]));
            Matrix4d step = rigidTransform(moved, pair, order, kept);
            current.mul(step, current);
            double sum = 0;
            for (int k = 0; k < kept; k++) {
                Point3d q = new Point3d(moved[order[k]]);
                step.transform(q);
                sum += q.distanceSquared(pair[order[k]]);
            }
            m_MSE = sum / kept;
            if (m_Reporter != null) {
                m_Reporter.reportIntermediateResult(iter, m_MSE, new Matrix4d(current));
            }
            if (m_MSE < m_MinError) {
                m_EndReason = "minimum error";
                break;
            }
            if (prev - m_MSE < m_Tolerance * prev) {
                m_EndReason = "tolerance";
                break;
            }
            prev = m_MSE;
        }
        result.set(current);
        if (!m_Cancel && m_Reporter != null) {
            m_Reporter.reportFinalResult(iter, m_MSE, new Matrix4d(current));
        }
    }

    /** The rigid transform that best moves the first n ordered points of a onto those of b. */
    private static Matrix4d rigidTransform(Point3d[] a, Point3d[] b, Integer[] order, int n) {
        Point3d ca = new Point3d(), cb = new Point3d();
        for (int k = 0; k < n; k++) {
            ca.add(a[order[k]]);
            cb.add(b[order[k]]);
        }
        ca.scale(1.0 / n);
        cb.scale(1.0 / n);
        double[][] s = new double[3][3];
        for (int k = 0; k < n; k++) {
            Point3d pa = a[order[k]], pb = b[order[k]];
            double[] u = { pa.x - ca.x, pa.y - ca.y, pa.z - ca.z };
            double[] v = { pb.x - cb.x, pb.y - cb.y, pb.z - cb.z };
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    s[i][j] += u[i] * v[j];
                }
            }
        }
        double[][] m = {
            { s[0][0] + s[1][1] + s[2][2], s[1][2] - s[2][1], s[2][0] - s[0][2], s[0][1] - s[1][0] },
            { s[1][2] - s[2][1], s[0][0] - s[1][1] - s[2][2], s[0][1] + s[1][0], s[2][0] + s[0][2] },
            { s[2][0] - s[0][2], s[0][1] + s[1][0], -s[0][0] + s[1][1] - s[2][2], s[1][2] + s[2][1] },
            { s[0][1] - s[1][0], s[2][0] + s[0][2], s[1][2] + s[2][1], -s[0][0] - s[1][1] + s[2][2] } };
        double[] q = largestEigenvector(m);
        Matrix3d r = new Matrix3d();
        r.set(new Quat4d(q[1], q[2], q[3], q[0]));
        Vector3d t = new Vector3d(ca);
        r.transform(t);
        t.sub(cb, t);
        return new Matrix4d(r, t, 1.0);
    }

    /** Jacobi rotations on a symmetric 4x4 matrix; the eigenvector of its largest eigenvalue. */
    private static double[] largestEigenvector(double[][] a) {
        double[][] v = new double[4][4];
        for (int i = 0; i < 4; i++) {
            v[i][i] = 1;
        }
        for (int sweep = 0; sweep < 50; sweep++) {
            double off = 0;
            for (int i = 0; i < 3; i++) {
                for (int j = i + 1; j < 4; j++) {
                    off += a[i][j] * a[i][j];
                }
            }
            if (off < 1e-30) {
                break;
            }
            for (int p = 0; p < 3; p++) {
                for (int q = p + 1; q < 4; q++) {
                    if (a[p][q] == 0) {
                        continue;
                    }
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0) {
                        t = 1;
                    }
                    double c = 1 / Math.sqrt(t * t + 1), s = t * c;
                    for (int k = 0; k < 4; k++) {
                        double akp = a[k][p], akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < 4; k++) {
                        double apk = a[p][k], aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                    for (int k = 0; k < 4; k++) {
                        double vkp = v[k][p], vkq = v[k][q];
                        v[k][p] = c * vkp - s * vkq;
                        v[k][q] = s * vkp + c * vkq;
                    }
                }
            }
        }
        int best = 0;
        for (int i = 1; i < 4; i++) {
            if (a[i][i] > a[best][best]) {
                best = i;
            }
        }
        return new double[] { v[0][best], v[1][best], v[2][best], v[3][best] };
    }

    public void cancel() {
        m_Cancel = true;
    }

    public double getMSEError() {
        return m_MSE;
    }

    public String getEndReason() {
        return m_EndReason;
    }
}
