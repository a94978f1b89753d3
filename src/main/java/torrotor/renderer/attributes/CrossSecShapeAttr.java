/*
 * Stores a cross-section shape's settings: a color fixed at construction, spline points, a width,
 * an integer min/max pair and a data dimension. The constructor or the five-argument set fills
 * them, and the getters return the stored references. set(String), initialize and reset are empty,
 * so reset restores nothing.
 */
package torrotor.renderer.attributes;

import java.awt.Color;

import torrotor.ui.Vec3;

public class CrossSecShapeAttr extends Attr {

    //members
    private Color m_Color;
    private Vec3[] m_SplinePnt;
    private double m_Width;
    private int m_Min;
    private int m_Max;
    private double m_DataDim;

    //constructor
    public CrossSecShapeAttr(String label, Color color, Vec3[] splinePnt, double width, int min, int max, double data_dim) {

        super(label);
        m_Color = color;
        // A null array is replaced by three default Vec3 points. The five-argument set has no such
        // check, so a null passed there is stored.
        if (splinePnt == null) {
            m_SplinePnt = new Vec3[3];
            for (int i = 0; i < 3; i++) {
                m_SplinePnt[i] = new Vec3();
            }
        } else {
            // The caller's array is kept by reference, not copied, so later changes to it show
            // through getSplinePoint.
            m_SplinePnt = splinePnt;
        }
        m_Width = width;
        m_Min = min;
        m_Max = max;
        m_DataDim = data_dim;
    }

    //set
    public void set(Vec3[] spline_pnt, double width, int min, int max, double data_dim) {
        m_SplinePnt = spline_pnt;
        m_Min = min;
        m_Max = max;
        m_DataDim = data_dim;
        m_Width = width;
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

    public Vec3[] getSplinePoint() {
        return m_SplinePnt;
    }

    public double getWidth() {
        return m_Width;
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
