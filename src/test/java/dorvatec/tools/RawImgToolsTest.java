/*
 * Checks the raw 16-bit file round trip of RawImgTools and its shift, rotate, crop and scale
 * helpers on a 3x2 image, where only the width is passed and the height follows from the array
 * length.
 */
package dorvatec.tools;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class RawImgToolsTest {

    // 3x2 image: row 0 = 1 2 3, row 1 = 4 5 6
    private static final short[] IMG = {1, 2, 3, 4, 5, 6};

    @Test
    public void rawFileRoundTripThenShiftRotateCrop() throws Exception {
        File f = File.createTempFile("raw", ".raw");
        f.deleteOnExit();
        RawImgTools.writeShortToFile(IMG, f.getPath());
        // Six shorts at two bytes each.
        assertEquals(12, f.length());
        short[] read = RawImgTools.readFileToShortArray(f.getPath());
        assertArrayEquals(IMG, read);

        // A positive column shift moves values right and fills with 0, a negative one moves them
        // left; shiftRows by -1 moves rows up.
        assertArrayEquals(new short[] {0, 1, 2, 0, 4, 5}, RawImgTools.shiftCols(read, 3, 1));
        assertArrayEquals(new short[] {2, 3, 0, 5, 6, 0}, RawImgTools.shiftCols(read, 3, -1));
        assertArrayEquals(new short[] {4, 5, 6, 0, 0, 0}, RawImgTools.shiftRows(read, 3, -1));
        // Rotating right makes a 2x3 image: the old left column, read bottom to top, becomes the
        // first row, 4 1.
        assertArrayEquals(new short[] {4, 1, 5, 2, 6, 3}, RawImgTools.rotateToRight(read, 3));
        assertArrayEquals(new short[] {3, 6, 2, 5, 1, 4}, RawImgTools.rotateToLeft(read, 3));
        // The crop yields 5 6, row 1 from column 1 on.
        assertArrayEquals(new short[] {5, 6}, RawImgTools.cropImage16(read, 3, 2, 2, 1, 1, 1));
        assertArrayEquals(new short[] {1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6}, RawImgTools.scaleWidth(read, 3, 6));
    }

    @Test(expected = Exception.class)
    public void cropOutsideImageIsRefused() throws Exception {
        // A window that does not fit in the 3x2 image is refused with an exception.
        RawImgTools.cropImage16(IMG, 3, 2, 3, 2, 1, 0);
    }

    @Test
    public void emptyFileReadsAsNull() throws Exception {
        File f = File.createTempFile("empty", ".raw");
        f.deleteOnExit();
        // An empty file gives null, not an empty array.
        assertNull(RawImgTools.readFileToShortArray(f.getPath()));
    }
}
