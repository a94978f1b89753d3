/*
 * Checks WhiteBalancer's per-channel gains, taken from a white calibration sample with green as
 * the reference. Also checks calcLut8's table, whose gain is damped at a low dark balance level
 * and whose entries clamp at 255.
 */
package obrevex;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Map;
import matlabkit.MAT;
import org.junit.Test;

public class WhiteBalancerTest {

    @Test
    public void calibrationSamplesBalanceEachChannel() {
        MAT white = new MAT(new double[][] {{200}, {220}, {176}}); // red, green, blue
        WhiteBalancer wb = new WhiteBalancer(Map.of("whiteSample", white));
        BufferedImage src = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
        // Each channel is 0x64, that is 100, so red becomes 100 x 1.1 = 110 and blue 100 x 1.25 =
        // 125.
        src.setRGB(0, 0, 0x646464);
        // The mask drops the alpha byte, leaving red, green and blue in the low 24 bits.
        int rgb = wb.getWhiteBalancedImage(src).getRGB(0, 0) & 0xffffff;
        assertEquals(110, rgb >> 16);          // red gain 220/200
        assertEquals(100, (rgb >> 8) & 0xff);   // green is the reference
        assertEquals(125, rgb & 0xff);          // blue gain 220/176
    }

    @Test
    public void darkBalanceLevelDampsGainAndTableClamps() {
        byte[] lut = new byte[256];
        WhiteBalancer.calcLut8(lut, 1.21, 80); // two square roots below 96
        // 1.21 square-rooted twice is about 1.0488, so entry 100 becomes 104.88 and rounds to 105,
        // which equals round(100 x sqrt(1.1)); the & 0xff undoes Java's signed bytes.
        assertEquals(Math.round(100 * Math.sqrt(1.1)), lut[100] & 0xff);
        WhiteBalancer.calcLut8(lut, 1.25, 220);
        // At level 220 the entries fit the full gain: 204 x 1.25 = 255 exactly, and 255 x 1.25 =
        // 318.75 is clamped to 255.
        assertEquals(255, lut[204] & 0xff);
        assertEquals(255, lut[255] & 0xff);
    }
}
