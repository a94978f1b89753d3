/*
 * Stand-in for an outside k-d tree library that no package registry serves: keys are collected
 * by insert, and the first nearest() after an insert builds a balanced k-d tree (median splits)
 * that it searches exactly.
 */
package edu.wlu.cs.levy.CG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class KDTree<T> {

    private final int m_K;
    private final ArrayList<double[]> m_Keys = new ArrayList<double[]>();
    private final ArrayList<T> m_Values = new ArrayList<T>();
    /** m_Tree[i]: index of the key at node i of the balanced tree laid out in sorted ranges */
    private int[] m_Tree;

    public KDTree(int k) {
        m_K = k;
    }

    /** Throws IllegalArgumentException for a key of the wrong size. */
    public void insert(double[] key, T value) {
        // Levy's library throws its checked KeySizeException for a key of the wrong size and
        // KeyDuplicateException for a key already inserted; this stub throws
        // IllegalArgumentException for the first and keeps duplicates.
        checkKey(key);
        m_Keys.add(key.clone());
        m_Values.add(value);
        m_Tree = null;
    }

    /** The value of the key nearest (Euclidean) to the given one; null for an empty tree. */
    public T nearest(double[] key) {
        checkKey(key);
        if (m_Tree == null) {
            m_Tree = new int[m_Keys.size()];
            for (int i = 0; i < m_Tree.length; i++) {
                m_Tree[i] = i;
            }
            build(0, m_Tree.length, 0);
        }
        int[] best = { -1 };
        double[] bestDist = { Double.POSITIVE_INFINITY };
        search(0, m_Tree.length, 0, key, best, bestDist);
        return best[0] < 0 ? null : m_Values.get(best[0]);
    }

    /** Sorts the range by dimension d; its middle is the node, the halves its subtrees. */
    private void build(int from, int to, int d) {
        if (to - from < 2) {
            return;
        }
        Integer[] r = new Integer[to - from];
        for (int i = from; i < to; i++) {
            r[i - from] = m_Tree[i];
        }
        Arrays.sort(r, Comparator.comparingDouble(i -> m_Keys.get(i)[d]));
        for (int i = from; i < to; i++) {
            m_Tree[i] = r[i - from];
        }
        int mid = (from + to) >>> 1;
        build(from, mid, (d + 1) % m_K);
        build(mid + 1, to, (d + 1) % m_K);
    }

    private void search(int from, int to, int d, double[] key, int[] best, double[] bestDist) {
        if (from >= to) {
            return;
        }
        int mid = (from + to) >>> 1;
        double[] k = m_Keys.get(m_Tree[mid]);
        double dist = 0;
        for (int i = 0; i < m_K; i++) {
            double t = k[i] - key[i];
            dist += t * t;
        }
        if (dist < bestDist[0]) {
            bestDist[0] = dist;
            best[0] = m_Tree[mid];
        }
        double diff = key[d] - k[d];
        int next = (d + 1) % m_K;
        if (diff < 0) {
            search(from, mid, next, key, best, bestDist);
        } else {
            search(mid + 1, to, next, key, best, bestDist);
        }
        // the other half can hold a nearer key only if the splitting plane is nearer than the best
        if (diff * diff < bestDist[0]) {
            if (diff < 0) {
                search(mid + 1, to, next, key, best, bestDist);
            } else {
                search(from, mid, next, key, best, bestDist);
            }
        }
    }

    private void checkKey(double[] key) {
        if (key.length != m_K) {
            throw new IllegalArgumentException("Key size " + key.length + ", tree dimension " + m_K);
        }
    }
}
