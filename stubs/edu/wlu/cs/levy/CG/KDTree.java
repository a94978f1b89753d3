/*
 * Stand-in for an outside k-d tree library that no package registry serves: a plain k-d tree
 * with insert and exact nearest-neighbour search.
 */
package edu.wlu.cs.levy.CG;

public class KDTree<T> {

    private final int m_K;
    private Node<T> m_Root;

    private static class Node<T> {
        final double[] key;
        final T value;
        Node<T> left, right;

        Node(double[] key, T value) {
            this.key = key;
            this.value = value;
        }
    }

    public KDTree(int k) {
        m_K = k;
    }

    /** Throws IllegalArgumentException for a key of the wrong size or a key already held. */
    public void insert(double[] key, T value) {
        checkKey(key);
        double[] k = key.clone();
        if (m_Root == null) {
            m_Root = new Node<T>(k, value);
            return;
        }
        Node<T> n = m_Root;
        for (int d = 0; ; d = (d + 1) % m_K) {
            if (java.util.Arrays.equals(n.key, k)) {
                throw new IllegalArgumentException("Key already in tree");
            }
            if (k[d] < n.key[d]) {
                if (n.left == null) { n.left = new Node<T>(k, value); return; }
                n = n.left;
            } else {
                if (n.right == null) { n.right = new Node<T>(k, value); return; }
                n = n.right;
            }
        }
    }

    /** The value of the key nearest (Euclidean) to the given one; null for an empty tree. */
    public T nearest(double[] key) {
        checkKey(key);
        Object[] best = new Object[1];
        double[] bestDist = { Double.POSITIVE_INFINITY };
        nearest(m_Root, key, 0, best, bestDist);
        return best[0] == null ? null : ((Node<T>) best[0]).value;
    }

    private void nearest(Node<T> n, double[] key, int d, Object[] best, double[] bestDist) {
        if (n == null) {
            return;
        }
        double dist = 0;
        for (int i = 0; i < m_K; i++) {
            double t = n.key[i] - key[i];
            dist += t * t;
        }
        if (dist < bestDist[0]) {
            bestDist[0] = dist;
            best[0] = n;
        }
        double diff = key[d] - n.key[d];
        Node<T> near = diff < 0 ? n.left : n.right;
        Node<T> far = diff < 0 ? n.right : n.left;
        int next = (d + 1) % m_K;
        nearest(near, key, next, best, bestDist);
        // the other side can hold a nearer key only if the splitting plane is nearer than the best
        if (diff * diff < bestDist[0]) {
            nearest(far, key, next, best, bestDist);
        }
    }

    private void checkKey(double[] key) {
        if (key.length != m_K) {
            throw new IllegalArgumentException("Key size " + key.length + ", tree dimension " + m_K);
        }
    }
}
