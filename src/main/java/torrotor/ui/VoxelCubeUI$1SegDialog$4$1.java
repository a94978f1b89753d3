/*
 * Worker that filters frame base + fj along the dialog's current axis into its own slot of the
 * shared array, so parallel workers never write the same slot.
 */
package torrotor.ui;

import java.awt.image.BufferedImage;

class VoxelCubeUI$1SegDialog$4$1 implements Runnable {
    final VoxelCubeUI$1SegDialog$4 task;
    final int base;
    final int fj;
    final BufferedImage slices[];

    VoxelCubeUI$1SegDialog$4$1(VoxelCubeUI$1SegDialog$4 task, BufferedImage images[], int fj, int base) {
        this.task = task;
        slices = images;
        this.fj = fj;
        this.base = base;
    }

    public void run() {
        slices[fj] = task.dialog.filterSlice(base + fj, task.dialog.axis);
    }
}
