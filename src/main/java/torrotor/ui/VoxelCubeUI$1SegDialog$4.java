/*
 * Background thread that filters the whole voxel cube along two axes and replaces the cube's data
 * with the result. For each axis it filters one frame per CPU per batch, waits for all workers,
 * then adds half of every filtered value into the dialog's accumulation array. Progress is
 * reported through the monitor. After both axes, the accumulated rows replace the cube's frames
 * and the controller is notified.
 */
package torrotor.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

import javax.swing.ProgressMonitor;

class VoxelCubeUI$1SegDialog$4 extends Thread {
    final SegDialog dialog;
    final ProgressMonitor progressMonitor;

    VoxelCubeUI$1SegDialog$4(SegDialog dialog, String name, ProgressMonitor monitor) {
        super(name);
        this.dialog = dialog;
        progressMonitor = monitor;
    }

    @Override
    public void run() {
        // At least two workers run per batch, or more when the machine reports more processors.
        int CPUcount = 2;
        if (Runtime.getRuntime().availableProcessors() > CPUcount)
            CPUcount = Runtime.getRuntime().availableProcessors();
        final BufferedImage slices[] = new BufferedImage[CPUcount];
        Thread threads[] = new Thread[CPUcount];
        // dialog.axis, which the workers read in filterSlice, advances only after the last batch's
        // workers have joined.
        for (dialog.axis = 0; dialog.axis <= 1; dialog.axis++) {
            for (int f = 0; f < dialog.this$0.m_VoxelCube.getSizeZ(); f += CPUcount) {
                String note = (new StringBuilder()).append("Frame ").append(f + 1).append("/").append(dialog.this$0.m_VoxelCube.getSizeZ()).toString();
                // Progress is clamped to at least 1: with 300 frames the first batch gives 100 /
                // 300 = 0.
                int progress = ((f + 1) * 100) / dialog.this$0.m_VoxelCube.getSizeZ();
                if (progress < 1)
                    progress = 1;
                System.out.println((new StringBuilder()).append(note).append(":").append(progress).toString());
                progressMonitor.setProgress(progress);
                progressMonitor.setNote(note);
                int base = f;
                // filter one frame per CPU in parallel
                for (int j = 0; j < CPUcount; j++) {
                    int fj = j;
                    slices[fj] = null;
                    if (base + fj < dialog.this$0.m_VoxelCube.getSizeZ()) {
                        threads[j] = new Thread(new VoxelCubeUI$1SegDialog$4$1(this, slices, fj, base));
                        threads[j].start();
                    } else {
                        threads[j] = null;
                    }
                }

                // Joining every started worker makes its slice visible here before it is read.
                for (int j = 0; j < CPUcount; j++) {
                    try {
                        if (threads[j] != null)
                            threads[j].join();
                    } catch (InterruptedException ex) {
                    }
                }

                for (int j = 0; j < CPUcount; j++) {
                    if (slices[j] != null) {
                        short data[] = ((DataBufferUShort) slices[j].getRaster().getDataBuffer()).getData();
                        int xs = dialog.this$0.m_VoxelCube.getSizeX();
                        int ys = dialog.this$0.m_VoxelCube.getSizeY();
                        int zs = dialog.this$0.m_VoxelCube.getSizeZ();
                        // Axis 0 slices fill whole frames; axis 1 slices hold zs rows of xs
                        // values, written into row (f + j) of every frame. Halving each pass means
                        // passes of 1000 and 1200 add 500 and 600.
                        if (dialog.axis == 0) {
                            for (int y = 0; y < data.length; y++)
                                dialog.newdata[f + j][y] += data[y] / 2;

                        } else {
                            for (int y = 0; y < zs; y++) {
                                for (int x = 0; x < xs; x++)
                                    dialog.newdata[y][(f + j) * xs + x] += data[y * xs + x] / 2;

                            }

                        }
                    }
                }

            }

        }

        for (int i = 0; i < dialog.this$0.m_VoxelCube.getData().length; i++)
            dialog.this$0.m_VoxelCube.getData()[i] = dialog.newdata[i];

        dialog.newdata = (short[][]) null;
        dialog.this$0.m_Controller.lookupTableChanged();
        progressMonitor.close();
    }
}
