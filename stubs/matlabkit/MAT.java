package matlabkit;

/**
 * Stand-in for the outside MATLAB-matrix library (not to be had here): a matrix of doubles read
 * with 1-based row and column indices, as WhiteBalancer reads its calibration samples.
 */
public class MAT {
    private final double[][] data;

    public MAT(double[][] data) {
        this.data = data;
    }

    public double gets(int row, int col) {
        return data[row - 1][col - 1];
    }
}
