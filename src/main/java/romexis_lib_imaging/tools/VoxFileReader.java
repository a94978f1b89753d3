/*
 * Parses voxel bytes into sizes, offsets, scale, resolution and a packed bit array, kept on the
 * reader for the getters. Each successful load replaces everything a previous load held.
 */
package romexis_lib_imaging.tools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an implant's voxel file: sizes X, Y, Z (int), the voxelizing offsets X, Y, Z, the
 * voxeling scale and the voxelizing resolution (double), then one bit per voxel, eight voxels a
 * byte, lowest bit first, voxel (x, y, z) at index (x * sizeZ + z) * sizeY + y.
 * Null or short data throws, and the reader keeps what it held before.
 */
public class VoxFileReader {

	private int m_SizeX, m_SizeY, m_SizeZ;
	private double m_OffsetX, m_OffsetY, m_OffsetZ;
	/**
	 * Scale and resolution are 1 until a file has been loaded.
	 */
	private double m_Scale = 1, m_Res = 1;
	private byte[] m_Data;

	public byte[] load3DData(byte[] voxBytes) {
		try {
			// DataInputStream reads ints and doubles in big-endian order.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(voxBytes));
			int x = in.readInt(), y = in.readInt(), z = in.readInt();
			double ox = in.readDouble(), oy = in.readDouble(), oz = in.readDouble();
			double scale = in.readDouble(), res = in.readDouble();
			// Voxels are rounded up to whole bytes: 10 x 10 x 10 = 1000 voxels needs 125 bytes,
			// and 3 x 3 x 3 = 27 needs 4. The long product keeps large sizes from overflowing int.
			byte[] data = new byte[(int) (((long) x * y * z + 7) / 8)];
			// readFully throws EOFException when fewer bytes remain, and the catch below turns it
			// into IllegalArgumentException.
			in.readFully(data);
			m_SizeX = x; m_SizeY = y; m_SizeZ = z;
			m_OffsetX = ox; m_OffsetY = oy; m_OffsetZ = oz;
			m_Scale = scale; m_Res = res;
			m_Data = data;
			// Returns the same array the reader keeps, not a copy.
			return data;
		} catch (IOException e) {
			throw new IllegalArgumentException("Not a voxel file", e);
		}
	}

	public byte[] getVoxelData() { return m_Data; }
	public int getSizeX() { return m_SizeX; }
	public int getSizeY() { return m_SizeY; }
	public int getSizeZ() { return m_SizeZ; }
	public double getVoxelizingOffsetX() { return m_OffsetX; }
	public double getVoxelizingOffsetY() { return m_OffsetY; }
	public double getVoxelizingOffsetZ() { return m_OffsetZ; }
	public double getVoxelingScale() { return m_Scale; }
	public double getVoxelizingRes() { return m_Res; }
}
