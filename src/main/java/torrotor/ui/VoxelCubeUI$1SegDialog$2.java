/*
 * Preview panel that draws the selected frame of the voxel cube, stretched bilinearly to the panel
 * size. It draws the filtered slice when one exists, otherwise a raw slice rebuilt from the frame
 * the scroll bar selects.
 */
package torrotor.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

class VoxelCubeUI$1SegDialog$2 extends JPanel {
    final SegDialog dialog;
    final JScrollBar scrollBar;
    final VoxelCubeUI voxelCubeUI;
    final int xs;
    final int ys;

    VoxelCubeUI$1SegDialog$2(SegDialog dialog, VoxelCubeUI ui, JScrollBar bar, int xs, int ys) {
        super();
        this.dialog = dialog;
        voxelCubeUI = ui;
        scrollBar = bar;
        this.xs = xs;
        this.ys = ys;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        int fr = scrollBar.getValue();
        // Scroll values outside the cube's frame range leave only the default background painted.
        if (fr < 0 || fr >= dialog.this$0.m_VoxelCube.getData().length)
            return;
        if (dialog.fslice != null) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(dialog.fslice, 0, 0, getWidth(), getHeight(), null);
        } else {
            // The rebuilt raw slice is kept in the dialog so the scroll listener can reuse it at
            // strength 0. The frame must hold at least xs * ys values.
            dialog.slice = new BufferedImage(xs, ys, BufferedImage.TYPE_USHORT_GRAY);
            short data[] = ((DataBufferUShort) dialog.slice.getRaster().getDataBuffer()).getData();
            short lut[] = dialog.this$0.m_VoxelCube.getLookupTable();
            for (int i = 0; i < data.length; i++) {
                int v = lut[dialog.this$0.m_VoxelCube.getData()[fr][i]] & 0xffff;
                // Each voxel is scaled by 16 into the 16-bit gray pixel, so a value of 100 is
                // drawn as 1600.
                v = dialog.this$0.m_VoxelCube.getData()[fr][i] * 16;
                data[i] = (short) v;
            }

            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(dialog.slice, 0, 0, getWidth(), getHeight(), null);
        }
    }
}
