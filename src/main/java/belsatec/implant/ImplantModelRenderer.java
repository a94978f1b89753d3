/*
 * Shows one library entry in a panel with a black background. updateImplant() asks the
 * DatabaseController for the entry's model file and, when the name ends in ".stl", loads its
 * triangle corners. paintComponent() then builds a single Path2D, either from those triangles
 * projected onto a side plane or from a profile made from the entry's dimensions. It fills that
 * path centred in the panel, scaled to 80% of the panel's smaller fitting ratio.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import belsatec.tools.DatabaseController;

import torrotor.renderer.STLObjectJ3D;

import romexis_lib_imaging.types.CImplantLib;

/**
 * Preview of a library implant, seen from the side: its model's triangles when the entry's model
 * file is a plain STL file on this machine, else its outline from the collar, the occlusal and
 * apical diameters and the length. Drawn in the implant's colour, scaled to fit.
 */
public class ImplantModelRenderer extends JPanel
{
    private final DatabaseController m_DatabaseController;
    private CImplantLib m_Implant;
    /** The model's triangle corners, three a triangle; null without a model */
    private Point3d[] m_Model;

    public ImplantModelRenderer(DatabaseController dbController)
    {
        m_DatabaseController = dbController;
        setPreferredSize(new Dimension(180, 450));
    }

    public void init()
    {
        // The black background is set only once init() has been called, not by the constructor.
        setBackground(Color.BLACK);
    }

    /** Shows the entry; null clears the preview. */
    public void updateImplant(CImplantLib implant)
    {
        m_Implant = implant;
        m_Model = null;
        // With no implant or no controller there is no model lookup; the extension check ignores
        // case.
        String file = implant == null || m_DatabaseController == null ? null
                : m_DatabaseController.getStlFile(implant.getSourceFile());
        if (file != null && file.toLowerCase().endsWith(".stl")) {
            // The colour goes only to the loader; painting uses m_Implant.getColor().
            m_Model = new STLObjectJ3D(file, new Color3f(implant.getColor())).getVertices();
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (m_Implant == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(m_Implant.getColor());
        Path2D.Double shape = new Path2D.Double();
        // With fewer than three corners, the profile from the dimensions is drawn instead.
        if (m_Model != null && m_Model.length >= 3) {
            // the longest extent of the model is drawn upright
            double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
            double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (Point3d p : m_Model) {
                double[] c = {p.x, p.y, p.z};
                for (int i = 0; i < 3; i++) {
                    lo[i] = Math.min(lo[i], c[i]);
                    hi[i] = Math.max(hi[i], c[i]);
                }
            }
            // up is the axis with the largest extent, and a tie keeps the lower axis: extents x 4,
            // y 4 and z 12 give up = 2 (z) and across = 0 (x); the third axis is dropped.
            int up = 0;
            for (int i = 1; i < 3; i++) {
                if (hi[i] - lo[i] > hi[up] - lo[up]) {
                    up = i;
                }
            }
            int across = (up + 1) % 3;
            for (int t = 0; t + 2 < m_Model.length; t += 3) {
                double[] x = new double[3], y = new double[3];
                for (int k = 0; k < 3; k++) {
                    Point3d p = m_Model[t + k];
                    double[] c = {p.x, p.y, p.z};
                    x[k] = c[across];
                    // Subtracting from hi[up] puts the model's top at y = 0 and grows y downward,
                    // as screen y does.
                    y[k] = hi[up] - c[up];
                }
                // every triangle is wound the same way so that overlapping ones add up under the fill rule
                boolean flip = (x[1] - x[0]) * (y[2] - y[0]) - (y[1] - y[0]) * (x[2] - x[0]) < 0;
                shape.moveTo(x[0], y[0]);
                shape.lineTo(x[flip ? 2 : 1], y[flip ? 2 : 1]);
                shape.lineTo(x[flip ? 1 : 2], y[flip ? 1 : 2]);
                shape.closePath();
            }
        } else {
            // Profile: a band 2d wide from y = 0 to the collar, then a taper from occlusal to
            // apical half-width down to the length. With display 5, occlusal 4, apical 3, collar 1
            // and length 10, that is a 5-wide band over 0..1, then 4 narrowing to 3 by y = 10.
            double l = m_Implant.getLength(), collar = m_Implant.getCollarLength();
            double o = m_Implant.getOcclusalDiameter() / 2, a = m_Implant.getApicalDiameter() / 2;
            // d is at least both end half-widths, so the band is never narrower than the body
            // below it.
            double d = Math.max(m_Implant.getDisplayDiameter() / 2, Math.max(o, a));
            shape.moveTo(-d, 0);
            shape.lineTo(d, 0);
            shape.lineTo(d, collar);
            shape.lineTo(o, collar);
            shape.lineTo(a, l);
            shape.lineTo(-a, l);
            shape.lineTo(-o, collar);
            shape.lineTo(-d, collar);
            shape.closePath();
        }
        java.awt.geom.Rectangle2D b = shape.getBounds2D();
        // Nothing is drawn only when both extents are zero; a single zero extent is kept from
        // dividing by zero by the 1e-9 floor.
        if (b.getWidth() <= 0 && b.getHeight() <= 0) {
            return;
        }
        // Example: a 180 × 450 panel and 5 × 10 bounds give min(36, 45) × 0.8 = 28.8.
        double scale = 0.8 * Math.min(getWidth() / Math.max(b.getWidth(), 1e-9), getHeight() / Math.max(b.getHeight(), 1e-9));
        // The transforms apply to points in reverse order: the bounds' centre moves to the origin,
        // is scaled, then moves to the panel centre.
        g2.translate(getWidth() / 2.0, getHeight() / 2.0);
        g2.scale(scale, scale);
        g2.translate(-b.getCenterX(), -b.getCenterY());
        g2.fill(shape);
    }
}
