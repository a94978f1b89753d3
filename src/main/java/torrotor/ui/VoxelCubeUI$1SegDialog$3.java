/*
 * Applies the strength slider to the segmentation dialog. The label updates live, and once the
 * slider is released the current frame is filtered again.
 */
package torrotor.ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VoxelCubeUI$1SegDialog$3 implements ChangeListener {
    final SegDialog dialog;
    final JScrollBar scrollBar;
    final JSlider strengthSlider;
    final JLabel strengthLabel;
    final VoxelCubeUI voxelCubeUI;

    VoxelCubeUI$1SegDialog$3(SegDialog dialog, VoxelCubeUI ui, JSlider slider, JLabel label, JScrollBar bar) {
        this.dialog = dialog;
        voxelCubeUI = ui;
        strengthSlider = slider;
        strengthLabel = label;
        scrollBar = bar;
    }

    public void stateChanged(ChangeEvent changeevent) {
        // The slider value counts in tens, so position 7 gives strength 70, shown as "70 %".
        dialog.strength = strengthSlider.getValue() * 10;
        strengthLabel.setText((new StringBuilder()).append("").append(dialog.strength).append(" %").toString());
        JSlider slider = (JSlider) changeevent.getSource();
        if (slider.getValueIsAdjusting())
            return;
        // re-run the scroll bar listeners so the slice is filtered again
        int fr = scrollBar.getValue();
        AdjustmentListener listeners[];
        int count = (listeners = scrollBar.getAdjustmentListeners()).length;
        for (int k = 0; k < count; k++) {
            AdjustmentListener listener = listeners[k];
            listener.adjustmentValueChanged(new AdjustmentEvent(scrollBar, 1, 5, fr, false));
        }

    }
}
