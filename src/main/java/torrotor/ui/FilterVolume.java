/*
 * Filters the cube's frames in place, one z frame at a time, under a progress monitor, and then
 * notifies the image controller through lookupTableChanged. filterFrame reads from a copy of the
 * frame, so neighbour averages use unfiltered values. It chooses the action for each voxel by
 * comparing the voxel's unsigned value with two bounds offset by VoxelCube.HU_OFFSET.
 */
package torrotor.ui;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

import torrotor.res.ResImg3D;

/**
 * Noise removal on the volume, frame by frame, by HU range: air is below -500 HU, soft tissue
 * from -500 to 300 HU, bone above.
 */
public class FilterVolume {

	static final int AIR_MAX = VoxelCube.HU_OFFSET - 500;
	static final int SOFT_MAX = VoxelCube.HU_OFFSET + 300;

	private final AbstractUI m_UI;
	private final VoxelCube m_Cube;
	private final JFrame m_Owner;

	public FilterVolume(AbstractUI ui, VoxelCube cube, JFrame owner) {
		m_UI = ui;
		m_Cube = cube;
		m_Owner = owner;
	}

	/**
	 * 0: air voxels to 0; 1: air voxels halved; 2: soft tissue smoothed (3x3 mean within the
	 * range); 3: both air to 0 and soft tissue smoothed; 4: air and soft tissue to 0.
	 */
	public void segmentThread(int selection) {
		short[][] data = m_Cube.getData();
		int xs = m_Cube.getSizeX(), ys = m_Cube.getSizeY();
		ProgressMonitor pm = new ProgressMonitor(m_Owner, ResImg3D.MSG_FILTERING_SOURCE, "", 0, data.length);
		for (int z = 0; z < data.length; z++) {
			filterFrame(data[z], xs, ys, selection);
			pm.setProgress(z + 1);
		}
		pm.close();
		m_UI.m_ImageController.lookupTableChanged();
	}

	static void filterFrame(short[] f, int xs, int ys, int selection) {
		short[] src = f.clone();
		for (int y = 0; y < ys; y++) {
			for (int x = 0; x < xs; x++) {
				int i = y * xs + x;
				// The value is read as unsigned 16-bit.
				int v = src[i] & 0xffff;
				if (v < AIR_MAX) {
					if (selection == 0 || selection == 3 || selection == 4) {
						f[i] = 0;
					}
					else if (selection == 1) {
						f[i] = (short) (v / 2);
					}
				}
				else if (v < SOFT_MAX) {
					if (selection == 4) {
						f[i] = 0;
					}
					else if (selection == 2 || selection == 3) {
						int s = 0, n = 0;
						for (int j = Math.max(0, y - 1); j <= Math.min(ys - 1, y + 1); j++) {
							for (int k = Math.max(0, x - 1); k <= Math.min(xs - 1, x + 1); k++) {
								int w = src[j * xs + k] & 0xffff;
								if (w >= AIR_MAX && w < SOFT_MAX) {
									s += w;
									n++;
								}
							}
						}
						// n is at least 1 because the centre voxel is itself in the soft range;
						// only in-range neighbours count, so a corner voxel averages at most 4
						// values.
						f[i] = (short) (s / n);
					}
				}
			}
		}
	}
}
