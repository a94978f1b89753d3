package torrotor.renderer.attributes;

import java.awt.Color;

import torrotor.ui.Vec3;

public class PlanarShapeAttr extends Attr {

    /**
     * (0,0) corner in 3D space
     */
    Vec3 m_InitCorner;
    /**
     * (0,N) corner vector
     */
    Vec3 m_InitUnitHeight;
    /**
     * (M,0) corner vector
     */
    Vec3 m_InitUnitWidth;

    /**
     * (0,0) corner in 3D space
     */
    Vec3 cornerValue;
    /**
     * (0,N) corner vector
     */
    Vec3 unitHeightValue;
    /**
     * (M,0) corner vector
     */
    Vec3 unitWidthValue;
    /**
     * Init color of the shape
     */
    Color m_InitColor;
    /**
     * Current color of the shape
     */
    Color colorValue;

    /**
     * Pixel size
     */
    double m_PixelSize = 0.0;
    /**
     * Current data dimension
     */
    double m_DataDim = 0.0;

    /**
     * The z components of the caller's unitHeight and unitWidth are negated in place, so the
     * caller sees them flipped; corner is left as given.
     */
    public PlanarShapeAttr(String label, Color color, Vec3 corner, Vec3 unitHeight, Vec3 unitWidth) {
        super(label);

        // Mirror the z components of the vectors
        unitHeight.z = -1.0 * unitHeight.z;
        unitWidth.z = -1.0 * unitWidth.z;

        colorValue = color;
        m_InitColor = color;
        cornerValue = corner;
        // Initial and current fields share the same objects, so mutating a returned vector also
        // changes what reset() restores.
        m_InitCorner = corner;
        unitHeightValue = unitHeight;
        m_InitUnitHeight = unitHeight;
        unitWidthValue = unitWidth;
        m_InitUnitWidth = unitWidth;
    }

    /**
     * Set the pixel size and data dimension
     *
     * @param pixelSize Size of one pixel
     * @param dataDim Current data dimension
     */
    public void setCubeValues(double pixelSize, double dataDim) {
        m_PixelSize = pixelSize;
        m_DataDim = dataDim;
    }

    public double getPixelSize() {
        return m_PixelSize;
    }

    public double getDataDim() {
        return m_DataDim;
    }

    @Override
    public void initialize() {

        // Makes the current geometry the new reset baseline by reference; colour is not part of it
        // and reset() never restores it.
        m_InitCorner = cornerValue;
        m_InitUnitHeight = unitHeightValue;
        m_InitUnitWidth = unitWidthValue;
    }

    @Override
    public void reset() {

        cornerValue = m_InitCorner;
        unitHeightValue = m_InitUnitHeight;
        unitWidthValue = m_InitUnitWidth;
    }

    @Override
    public void set(String s) {
    }

    public void set(Vec3 corner, Vec3 unitHeight, Vec3 unitWidth) {
        // Mirror the z components of the vectors
        unitHeight.z = -1.0 * unitHeight.z;
        unitWidth.z = -1.0 * unitWidth.z;

        cornerValue = corner;
        unitHeightValue = unitHeight;
        unitWidthValue = unitWidth;
    }

    public void setColor(Color color) {
        colorValue = color;
    }

    public Vec3 getCorner() {
        return cornerValue;
    }

    public Vec3 getUnitHeight() {
        return unitHeightValue;
    }

    public Vec3 getUnitWidth() {
        return unitWidthValue;
    }

    public Color getColor() {
        return colorValue;
    }
}
