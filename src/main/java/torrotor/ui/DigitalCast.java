/*
 * Converts the loaded volume in place when the user presses OK. onOK picks either the cube's own
 * image or a rotated copy of it. It masks every slice to one shared 2D footprint and inverts the
 * 12-bit values inside it. It then grows a 3D region from a seed near the middle slice, keeps only
 * voxels near that region, and writes the result back into the cube's image. The view is then
 * reset and re-thresholded on the Swing event thread. The constructor only builds a panel of three
 * icons, the help text and the OK/Cancel buttons.
 */
package torrotor.ui;

import java.awt.Cursor;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.panoramic.ActionController;
import torrotor.renderer.RayTracingPanel;
import torrotor.res.ResImg3D;

import romexis_lib_imaging.types.CImage;

/**
 * The cube, orientation and UI are only read or changed inside onOK, which overwrites the cube's
 * image data in place.
 */
@SuppressWarnings("serial")
public class DigitalCast extends RxDialog {
	private VoxelCube m_VoxelCube;
	private ActionController m_Controller;
	private CubeOrientation m_Orientation;
	/**
	 * Used after conversion to reset the view, set a new threshold and refresh the renderer.
	 */
	private AbstractUI m_UI;

	public DigitalCast(Frame owner, VoxelCube vc, ActionController controller, CubeOrientation o,
			AbstractUI UI) {
		super(owner, "Digital Cast Conversion", false, true);

		m_VoxelCube = vc;
		m_Controller = controller;
		m_Orientation = o;
		m_UI = UI;

		JPanel p = PanelFactory.createEmptyPanel(0);
		JLabel l = new JLabel(ResImg3D.loadIcon("i_digital_cast_a.png"));
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		p.add(l);

		l = new JLabel(ResImg3D.loadIcon("i_digital_cast_c.png"));
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		p.add(l);

		l = new JLabel(ResImg3D.loadIcon("i_digital_cast_s.png"));
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		p.add(l);

		add(p);

		setHelpText(
				"<html>" +
				"Only apply to ProMax 3D Impression Scans.<br><br>" +
				"Converts an Impression scan to a Digital Cast Model.<br><br>" +
				"Before applying please adjust the volume orientation " +
				"so that the impression is level and centered.<br>" +
				"&nbsp");

		// pack comes last so the dialog is sized to every component added above.
		addOkCancelPanel();

		pack();
	} // DigitalCast

	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onOK() {
		try {
			// The wait cursor is restored in the finally block whether conversion succeeds or
			// throws.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			boolean usecurrent = false;
			int sizex = m_VoxelCube.getSizeX();
			int sizey = m_VoxelCube.getSizeY();
			int sizez = m_VoxelCube.getSizeZ();
			Vec3 center = new Vec3(sizex / 2, sizey / 2, sizez / 2);
			System.out.println("CENTER LEN:" + m_Orientation.getCenter().sub(center).len());
			System.out.println("X-BASE LEN:"
					+ m_Orientation.getBaseVec(m_Orientation.DIR_X).angle(new Vec3(1, 0, 0)));
			System.out.println("Y-BASE LEN:"
					+ m_Orientation.getBaseVec(m_Orientation.DIR_Y).angle(new Vec3(0, 1, 0)));
			System.out.println("Z-BASE LEN:"
					+ m_Orientation.getBaseVec(m_Orientation.DIR_Z).angle(new Vec3(0, 0, 1)));

			// The cube is used as-is only when the orientation centre lies within 10 voxels of the
			// geometric centre and each base vector is within 0.1 of its axis, in Vec3.angle's
			// units. For a 512x512x400 cube the centre is (256,256,200). Otherwise a rotated
			// instance is processed and copied back at the end.
			if (m_Orientation.getCenter().sub(center).len() < 10) {
				if (m_Orientation.getBaseVec(m_Orientation.DIR_X).angle(new Vec3(1, 0, 0)) < 0.1) {
					if (m_Orientation.getBaseVec(m_Orientation.DIR_Y).angle(new Vec3(0, 1, 0)) < 0.1) {
						if (m_Orientation.getBaseVec(m_Orientation.DIR_Z).angle(new Vec3(0, 0, 1)) < 0.1) {
							usecurrent = true;
						}
					}
				}
			}
			if (usecurrent == false) {
				System.out.println("DigitalCast:onOK:getting rotated cube instance");
			}
			CImage ci = (usecurrent) ? m_VoxelCube.getCImage() : m_VoxelCube.getRotatedInstance(m_Orientation);
			short[][] data = ci.getRawImage().getData16();
			// Dimensions come from the chosen image, because every loop below indexes data, not
			// the cube.
			int xs = ci.getRawImage().getWidth();
			int ys = ci.getRawImage().getHeight();
			int zs = ci.getRawImage().getNumFrames();
			// miny, minx, maxy and maxx never change, so they bound region growth to the full
			// slice.
			int minz = 0, maxz = zs, miny = 0, maxy = ys, minx = 0, maxx = xs;
			// One footprint mask shared by all slices, indexed y*xs+x like each slice array.
			int[] xymarking = new int[xs * ys];
			{
				int x, y, z;
				System.out.println("DigitalCast:onOK:finding limits");
				// For every row of every slice, this marks the first voxel from the left and the
				// first from the right whose value is strictly between 800 and 3000. minz records
				// a slice whose left scan hit, but only while minz is still 0. maxz records the
				// first later slice with no hit and stays zs if none occurs.
				for (z = 0; z < zs; z++) {
					boolean foundz = false;
					for (y = 0; y < ys; y++) {
						for (x = 0; x < xs; x++) {
							short v = data[z][(y * xs) + x];
							if (v > 800 && v < 3000) {
								foundz = true;
								xymarking[(y * xs) + x] = 1;
								break;
							}
						}
						for (x = xs - 1; x > 0; x--) {
							short v = data[z][(y * xs) + x];
							if (v > 800 && v < 3000) {
								xymarking[(y * xs) + x] = 1;
								break;
							}
						}
					}
					if (foundz == true && minz == 0) {
						minz = z;
					} else if (foundz == false && minz != 0 && maxz == zs) {
						maxz = z;
					}
				}
				// This fills each row between its leftmost and rightmost mark, making the
				// footprint solid. A row with no marks keeps startx = stopx = 0 and stays empty.
				for (y = 0; y < ys; y++) {
					int startx = 0, stopx = 0;
					for (x = 0; x < xs; x++) {
						int v = xymarking[(y * xs) + x];
						if (v > 0) {
							startx = x;
							break;
						}
					}
					for (x = xs - 1; x > 0; x--) {
						int v = xymarking[(y * xs) + x];
						if (v > 0) {
							stopx = x;
							break;
						}
					}
					for (x = startx; x < stopx; x++) {
						xymarking[(y * xs) + x] = 1;
					}
				}
			}
			{
				int i, x, y, ys2 = ys - 1;
				System.out.println("DigitalCast:onOK:erode limits");
				// Ten erosion passes run. A pixel survives only if every in-bounds pixel of its
				// 3x3 neighbourhood is marked, so each pass trims about one pixel from the
				// footprint's edge. A fresh array per pass makes every read use the previous pass.
				for (i = 0; i < 10; i++) {
					int[] cleaned = new int[xymarking.length];
					for (x = 0; x < xs; x++) {
						for (y = 0; y < ys; y++) {
							int count = 0;
							for (int yy = y - 1; yy <= y + 1; yy++) {
								if (yy >= 0 && yy < ys) {
									for (int xx = x - 1; xx <= x + 1; xx++) {
										if (xx >= 0 && xx < xs) {
											int v = xymarking[(yy * xs) + xx];
											if (v == 0) {
												count++;
											}
										}
									}
								}
							}
							if (count == 0) {
								cleaned[(y * xs) + x] = 1;
							}
						}
					}
					xymarking = cleaned;
				}
				int ty_min = 0, ty_max = 0;
				// This finds the first and last rows that still hold a mark, then clears 10 more
				// rows at each end. Marks on rows 40..300 leave rows 50..290. With no marks, both
				// stay 0 and every row is cleared.
				outer: for (y = 0; y < ys; y++) {
					for (x = 0; x < xs; x++) {
						if (xymarking[(y * xs) + x] == 1) {
							ty_min = y;
							break outer;
						}
					}
				}
				outer: for (y = ys2; y > 0; y--) {
					for (x = 0; x < xs; x++) {
						if (xymarking[(y * xs) + x] == 1) {
							ty_max = y;
							break outer;
						}
					}
				}
				System.out.println("MINY:" + ty_min + ":MAXY:" + ty_max);
				ty_min += 10;
				ty_max -= 10;
				for (y = 0; y < ys; y++) {
					if (y < ty_min || y > ty_max) {
						for (x = 0; x < xs; x++) {
							xymarking[(y * xs) + x] = 0;
						}
					}
				}
			}
			System.out.println("MINZ:" + minz + ":MAXZ:" + maxz);
			{
				int z, y, x;
				// Slices minz through maxz-20 keep only footprint voxels. Each kept voxel is
				// clamped to 0x0FFF (4095) and inverted, so 1000 becomes 3095. Every other slice
				// is zeroed, which leaves all values within 0..0x0FFF and the top four bits free
				// for flags.
				for (z = 0; z < zs; z++) {
					if (z >= minz && z <= maxz - 20) {
						for (y = 0; y < ys; y++) {
							for (x = 0; x < xs; x++) {
								int m = xymarking[(y * xs) + x];
								if (m == 0) {
									data[z][(y * xs) + x] = 0;
								} else {
									short v = data[z][(y * xs) + x];
									if (v > 0x0FFF) {
										v = 0x0FFF;
									}
									v = (short) (0x0FFF - v);
									if (v < 0) {
										v = 0;
									}
									if (v > 0x0FFF) {
										v = 0x0FFF;
									}
									data[z][(y * xs) + x] = v;
								}
							}
						}
					} else {
						Arrays.fill(data[z], (short) 0);
					}
				}
			}
			//
			// растим фигуру
			//
			int z = (maxz + minz) / 2;
			int y = ys / 2;
			int x = xs / 2;
			{
				// The seed x is the first voxel along the middle row of the middle slice where it
				// and its six face neighbours all exceed 3500. If none qualifies, x stays at xs/2.
				for (int xi = 0; xi < xs; xi++) {
					boolean found = false;
					short v = data[z][(y * xs) + xi];
					if (v > 3500) {
						v = data[z - 1][(y * xs) + xi];
						if (v > 3500) {
							v = data[z + 1][(y * xs) + xi];
							if (v > 3500) {
								v = data[z][((y - 1) * xs) + xi];
								if (v > 3500) {
									v = data[z][((y + 1) * xs) + xi];
									if (v > 3500) {
										v = data[z][(y * xs) + xi - 1];
										if (v > 3500) {
											v = data[z][(y * xs) + xi + 1];
											if (v > 3500) {
												found = true;
											}
										}
									}
								}
							}
						}
					}
					if (found) {
						x = xi;
						break;
					}
				}
			}
			// An explicit int stack of (z,y,x) triples drives a flood fill, and zxysize caps the
			// loop at one iteration per voxel. Capacity is 4*20*1024*1024 ints. Growth stops 64
			// ints early, because one pop can push six triples, or 18 ints.
			int zxysize = zs * ys * xs;
			int vxsize = xs;
			int stack_size = 4 * 20 * 1024 * 1024;
			int stack_size_max = stack_size - 64;
			int[] search_stack = new int[stack_size];
			int stack_ptr = 0;
			int maxiest_ptr = 0;
			int marked = 0;
			{
				System.nanoTime();
				// The seed value is the mean of the seed voxel and its six face neighbours.
				int seed_val = (data[z][(y * vxsize) + x] + // °
						data[z][(y * vxsize) + x - 1] + // <<
						data[z][(y * vxsize) + x + 1] + // >>
						data[z][((y - 1) * vxsize) + x] + // ^
						data[z][((y + 1) * vxsize) + x] + // v
						data[z - 1][(y * vxsize) + x] + // x
						data[z + 1][(y * vxsize) + x] // xx
				) / 7;
				System.out.println("INIT SEED VAL:" + seed_val + ":X:" + x + ":Y:" + y + ":Z:" + z);
				// Triples are pushed as z,y,x, so they are popped in reverse as x,y,z.
				search_stack[stack_ptr++] = z;
				search_stack[stack_ptr++] = y;
				search_stack[stack_ptr++] = x;
				maxiest_ptr = stack_ptr;
				int cx, cy, cz, d, cur_val;
				int m_GlobalThreshold = 0x012C;
				boolean lower, pass;
				if (x >= 0 && x < xs && // x
						y >= 0 && y < ys && // y
						z >= 0 && z < zs // z
				) {
					int c = 0;
					do {
						cx = search_stack[--stack_ptr];
						cy = search_stack[--stack_ptr];
						cz = search_stack[--stack_ptr];
						// Masking with 0x0FFF drops flag bits before comparing. A voxel passes if
						// it is at or above seed_val, or below it by less than 0x012C (300). With
						// seed_val 3800, a voxel at 3600 passes (d=200), while one at 3400 fails
						// (d=400) and gets 0x2000.
						cur_val = data[cz][(cy * vxsize) + cx] & 0x0FFF;
						lower = false;
						pass = false;
						d = cur_val - seed_val;
						if (d < 0) {
							d = -d;
							if (d < m_GlobalThreshold) {
								pass = true;
							}
						} else {
							pass = true;
						}
						if (pass == true) {
							data[cz][(cy * vxsize) + cx] = (short) (cur_val | 0x4000); // SET FLAG
							// 0x4000 marks region members. A neighbour is queued only if none of
							// its top four bits is set, and it gets 0x1000 when queued, so no
							// voxel is pushed twice. Bounds are strict: cz-1 > minz means slice
							// minz is never entered, and row and column 0 likewise.
							marked++;
							{
								// grow 6
								if (cz + 1 < maxz && (data[cz + 1][(cy * vxsize) + cx] & 0xF000) == 0) {
									data[cz + 1][(cy * vxsize) + cx] |= 0x1000;
									search_stack[stack_ptr++] = cz + 1;
									search_stack[stack_ptr++] = cy;
									search_stack[stack_ptr++] = cx;
								}
								if (cz - 1 > minz && (data[cz - 1][(cy * vxsize) + cx] & 0xF000) == 0) {
									data[cz - 1][(cy * vxsize) + cx] |= 0x1000;
									search_stack[stack_ptr++] = cz - 1;
									search_stack[stack_ptr++] = cy;
									search_stack[stack_ptr++] = cx;
								}
								if (cy + 1 < maxy && (data[cz][((cy + 1) * vxsize) + cx] & 0xF000) == 0) {
									data[cz][((cy + 1) * vxsize) + cx] |= 0x1000;
									search_stack[stack_ptr++] = cz;
									search_stack[stack_ptr++] = cy + 1;
									search_stack[stack_ptr++] = cx;
								}
								if (cy - 1 > miny && (data[cz][((cy - 1) * vxsize) + cx] & 0xF000) == 0) {
									data[cz][((cy - 1) * vxsize) + cx] |= 0x1000;
									search_stack[stack_ptr++] = cz;
									search_stack[stack_ptr++] = cy - 1;
									search_stack[stack_ptr++] = cx;
								}
								if (cx + 1 < maxx && (data[cz][(cy * vxsize) + cx + 1] & 0xF000) == 0) {
									data[cz][(cy * vxsize) + cx + 1] |= 0x1000;
									search_stack[stack_ptr++] = cz;
									search_stack[stack_ptr++] = cy;
									search_stack[stack_ptr++] = cx + 1;
								}
								if (cx - 1 > minx && (data[cz][(cy * vxsize) + cx - 1] & 0xF000) == 0) {
									data[cz][(cy * vxsize) + cx - 1] |= 0x1000;
									search_stack[stack_ptr++] = cz;
									search_stack[stack_ptr++] = cy;
									search_stack[stack_ptr++] = cx - 1;
								}
								// grow 6 end
							}
							if (stack_ptr > maxiest_ptr) {
								maxiest_ptr = stack_ptr;
							}
							// On overflow the fill stops, and voxels still queued keep only their
							// 0x1000 flag.
							if (stack_ptr > stack_size_max) {
								System.out.println("RegionGrow:stack overflow");
								break;
							}
						} else {
							data[cz][(cy * vxsize) + cx] |= 0x2000; // mark discarded
						}
						c++;
					} while (stack_ptr > 0 && c < zxysize);
					if (c == zxysize) {
						System.out.println("RegionGrow:grew all voxels?");
					}
				}
				System.out.println("RegionGrow:maxiest stack:" + maxiest_ptr + ":marked:" + marked);
			}
			//
			// обрезаем хитрым методом
			//
			{
				// The region is then dilated. For each slice in [minz-3, maxz+3) and each row,
				// slabsums is a ring of nine column counts. Each count holds the 0x4000 voxels in
				// a 9x9 block of slices and rows at one x. For xx of 3 or more, the ring covers
				// columns xx-3..xx+5, and columns past xs count 0. Any member in that window sets
				// 0x8000 on the voxel.
				marked = 0;
				int width = 4;
				int minzz = minz - 3;
				if (minzz < 0) {
					minzz = 0;
				}
				int maxzz = maxz + 3;
				if (maxzz > zs) {
					maxzz = zs;
				}
				int nbs = width;
				int nbss = (nbs * 2) + 1;
				int[] slabsums = new int[nbss];
				int slabsumpos = 0;
				for (z = minzz; z < maxzz; z++) {
					int xx, zz, yy, zzlow = z - nbs, zzhig = z + nbs, yylow, yyhig;
					for (y = 0; y < ys; y++) {
						int yoffs = y * xs;
						yylow = y - nbs;
						yyhig = y + nbs;
						for (int i = 0; i < nbss; i++) {
							slabsums[i] = 0;
						}
						slabsumpos = 0;
						for (xx = 0; xx <= width; xx++) {
							int slabsum = 0;
							for (zz = zzlow; zz <= zzhig; zz++) {
								if (zz >= 0 && zz < zs) {
									for (yy = yylow; yy <= yyhig; yy++) {
										if (yy >= 0 && yy < ys) {
											if ((data[zz][(yy * xs) + xx] & 0x4000) != 0) {
												slabsum++;
											}
										}
									}
								}
							}
							slabsums[slabsumpos] = slabsum;
							slabsumpos++;
						}
						for (xx = 0; xx < xs; xx++) {
							int slabsum = 0, ix = xx + width + 1;
							if (ix < xs) {
								for (zz = zzlow; zz <= zzhig; zz++) {
									if (zz >= 0 && zz < zs) {
										for (yy = yylow; yy <= yyhig; yy++) {
											if (yy >= 0 && yy < ys) {
												if ((data[zz][(yy * xs) + ix] & 0x4000) != 0) {
													slabsum++;
												}
											}
										}
									}
								}
							}
							slabsums[slabsumpos] = slabsum;
							slabsumpos++;
							if (slabsumpos >= nbss) {
								slabsumpos = 0;
							}
							slabsum = 0;
							for (int i = 0; i < nbss; i++) {
								slabsum += slabsums[i];
							}
							if (slabsum > 0) {
								short v = data[z][yoffs + xx];
								data[z][yoffs + xx] = (short) (v | 0x8000);
							}
						}
					}
					// A dot is printed every second slice as console progress.
					if (z % 2 == 0) {
						System.out.print(".");
					}
				}
				System.out.println("!");
				// A second pass is needed because rewriting in the first pass would wipe 0x4000
				// flags that neighbours still had to read. Flagged voxels keep their 12-bit value
				// minus 2000, floored at 0, so 3095 becomes 1095 and 1500 becomes 0. All other
				// voxels in these slices are zeroed.
				for (z = minzz; z < maxzz; z++) {
					for (y = 0; y < ys; y++) {
						int yoffs = y * xs;
						for (x = 0; x < xs; x++) {
							short v = data[z][yoffs + x];
							if ((v & 0x8000) != 0) {
								int iv = (v & 0x0FFF) - 2000;
								if (iv < 0) {
									iv = 0;
								}
								data[z][yoffs + x] = (short) iv;
							} else {
								data[z][yoffs + x] = 0;
							}
						}
					}
				}
			}
			// For a rotated copy, each processed slice is copied over the matching slice of the
			// cube's own image, so its arrays hold the result.
			if (usecurrent == false) {
				short[][] odata = m_VoxelCube.getCImage().getRawImage().getData16();
				for (int i = 0; i < odata.length; i++) {
					System.arraycopy(data[i], 0, odata[i], 0, data[i].length);
				}
			}
			m_UI.resetView();
			// The renderer flag, threshold (0x3E8) and image refresh run later on the event
			// thread, after resetView.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					RayTracingPanel.m_ThresholdMarked = false;
					m_UI.setThreshold(0x3E8, true);
					m_UI.m_RendererPanel.updateImage();
				}
			});
		} catch (Exception ex) {
			// Any exception is printed and shown in an error dialog. The cursor is still restored,
			// and the dialog is disposed in both outcomes.
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(DigitalCast.this, ex.getMessage(), "Error Generating Digital Cast",
					JOptionPane.ERROR_MESSAGE);
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		dispose();
	} // onOK
}
