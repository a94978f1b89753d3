/*
 * Stores a panoramic shape's settings: a color fixed at construction, a list of spline-point
 * arrays, an integer min/max pair and a data dimension. Unlike the cross-section attribute, it has
 * no width. The constructor or the four-argument set fills them, and the getters return the same
 * references. set(String), initialize and reset are empty.
 */
package torrotor.renderer.attributes;

import java.awt.Color;
import java.util.ArrayList;

import torrotor.ui.Vec3;

public class PanoramicShapeAttr extends Attr {

    //members
    private Color m_Color;
    private ArrayList<Vec3[]> m_SplinePnts;
    private int m_Min;
    private int m_Max;
    private double m_DataDim;

    //constructor
    public PanoramicShapeAttr(String label, Color color, ArrayList<Vec3[]> splinePnts, int min, int max, double data_dim) {

        super(label);
        m_Color = color;
        // The list is stored by reference with no null check, so getSplinePoints returns whatever
        // was passed, null included.
        m_SplinePnts = splinePnts;
        m_Min = min;
        m_Max = max;
        m_DataDim = data_dim;
    }

    //set
    public void set(ArrayList<Vec3[]> spline_pnts, int min, int max, double data_dim) {
        m_SplinePnts = spline_pnts;
        m_Min = min;
        m_Max = max;
        m_DataDim = data_dim;
    }

    @Override
    public void set(String s) {
    }

    @Override
    public void initialize() {
    }

    @Override
    public void reset() {
    }

    //get
    public Color getColor() {
        return m_Color;
    }

    public ArrayList<Vec3[]> getSplinePoints() {
        return m_SplinePnts;
    }

    public int getMin() {
        return m_Min;
    }

    public int getMax() {
        return m_Max;
    }

    public double getDataDimension() {
        return m_DataDim;
    }
}
