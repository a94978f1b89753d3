/*
 * Refilters the segmentation dialog's preview slice once the frame scroll bar settles, then scales
 * the result for display. While the bar is being dragged it clears the filtered slice, so the
 * panel repaints the raw frame instead.
 */
package torrotor.ui;

import java.awt.Cursor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.image.DataBufferUShort;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

class VoxelCubeUI$1SegDialog$1 implements AdjustmentListener {
    final SegDialog dialog;
    final JScrollBar scrollBar;
    final JPanel slicer;
    final VoxelCubeUI voxelCubeUI;

    VoxelCubeUI$1SegDialog$1(SegDialog dialog, VoxelCubeUI ui, JPanel panel, JScrollBar bar) {
        this.dialog = dialog;
        voxelCubeUI = ui;
        slicer = panel;
        scrollBar = bar;
    }

    public void adjustmentValueChanged(AdjustmentEvent adjustmentevent) {
        if (!adjustmentevent.getValueIsAdjusting()) {
            System.out.println((new StringBuilder()).append("not adjusting:").toString());
            // At strength 0 the raw slice the preview panel last built is shown as the filtered
            // one, and no filtering runs.
            if (dialog.strength == 0) {
                dialog.fslice = dialog.slice;
                slicer.repaint();
                return;
            }
            // The wait cursor covers the filter call, which runs synchronously on the event
            // thread.
            dialog.setCursor(Cursor.getPredefinedCursor(3));
            dialog.fslice = dialog.filterSlice(scrollBar.getValue(), dialog.axis);
            if (dialog.fslice != null) {
                // scale the filtered values up and clamp them
                short data[] = ((DataBufferUShort) dialog.fslice.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < data.length; i++) {
                    int v = data[i];
                    // Values are multiplied by 16 and clamped: 4000 becomes 64000, while 5000
                    // would give 80000 and is capped at 0xffff.
                    v *= 16;
                    if (v > 0xffff) {
                        v = 0xffff;
                    }
                    data[i] = (short) v;
                }

            }
            dialog.setCursor(Cursor.getPredefinedCursor(0));
        } else {
            dialog.fslice = null;
        }
        slicer.repaint();
    }
}
