/*
 * Builds a small binary scan record with DataOutputStream, writing the fields in the order the
 * reader expects. It then parses the record through ProFaceImageReader and checks the header, grid
 * points, disabled-triangle flags and trailing doubles. A second test round-trips triangle flags
 * through the static pack and unpack helpers and checks that both return null on wrongly sized
 * input.
 */
package torrotor.surfacescan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ProFaceImageReaderTest {

	@Test
	public void readsAGridScan() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header is an int, the date, the time and the serial string, followed by a grid width
		// of 3 and a height of 2.
		out.writeInt(3);
		out.writeInt(20240131);
		out.writeInt(101500);
		out.writeUTF("PF-1");
		out.writeInt(3);
		out.writeInt(2);
		// Each of the six grid points is a presence byte, followed by three floats only when the
		// point is present. Point 4 is written absent, so coordinate 4 reads back null, and point
		// 1 is (1, 2, -1), so its y is 2.0.
		for (int i = 0; i < 6; i++) {
			out.writeByte(i == 4 ? 0 : 1);
			if (i != 4) {
				out.writeFloat(i);
				out.writeFloat(2 * i);
				out.writeFloat(-i);
			}
		}
		// A 3 x 2 grid has 2 x 1 cells of two triangles, so 4 triangles. Bits 0 to 3 of 0x05 read
		// true, false, true, false.
		out.writeInt(1);
		out.writeByte(0x05); // triangles 0 and 2 disabled
		// These are six doubles from 0.5 to 5.5, and the last one, 5.5, is read back as the X-ray
		// target z.
		for (int i = 0; i < 6; i++) {
			out.writeDouble(i + 0.5);
		}
		// This is a 4 x 4 matrix in row order. Indices 0, 5, 10 and 15 form the identity diagonal,
		// and index 3 is row 0, column 3, which is read back as m03 = 7.0.
		for (int i = 0; i < 16; i++) {
			out.writeDouble(i % 5 == 0 ? 1.0 : (i == 3 ? 7.0 : 0.0));
		}
		out.writeInt(0);
		out.writeInt(0);

		ProFaceImage pfi = new ProFaceImageReader(bytes.toByteArray()).getProFaceImage();

		assertEquals("PF-1", pfi.getSerialNumber());
		assertEquals(3, pfi.getGridWidth());
		assertEquals(2, pfi.getGridHeight());
		assertEquals(20240131, pfi.getDate());
		assertEquals(2.0, pfi.getCoordinates()[1].y, 0.0);
		assertNull(pfi.getCoordinates()[4]);
		assertArrayEquals(new boolean[] { true, false, true, false }, pfi.getDisabledTriangleArray());
		assertEquals(5.5, pfi.getXRayTargetZ(), 0.0);
		assertEquals(7.0, pfi.getOffset().m03, 0.0);
	}

	@Test
	public void triangleFlagsSurvivePacking() {
		// A 5 x 4 grid has 4 x 3 cells with two triangles each, giving 24 flags, which pack 8 to a
		// byte into 3 bytes.
		boolean[] flags = new boolean[2 * 4 * 3];
		flags[0] = flags[9] = flags[23] = true;
		byte[] bits = ProFaceImageReader.getDisabledTriangleBitArray(5, 4, flags);
		assertEquals(3, bits.length);
		assertArrayEquals(flags, ProFaceImageReader.getDisabledTriangleArray(5, 4, bits));
		// A 2-byte array and a 3-flag array both fail to match the grid's 24 triangles, so each
		// helper returns null.
		assertNull(ProFaceImageReader.getDisabledTriangleArray(5, 4, new byte[2]));
		assertTrue(ProFaceImageReader.getDisabledTriangleBitArray(5, 4, new boolean[3]) == null);
	}
}
