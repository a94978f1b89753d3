/*
 * Builds 8-bit lookup tables for each channel from a white reference sample and uses them to scale
 * the red and blue channels toward the green level. The constructors gather black and white
 * samples from a map of MAT objects or from arrays. init turns the white sample into gains and
 * fills the three tables through calcLut8. getWhiteBalancedImage then maps every pixel through the
 * tables into a new image. A second calcLut8 overload builds a windowed gamma table.
 */
package obrevex;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.Map;

import matlabkit.MAT;

public class WhiteBalancer {

    /**
     * Ordinals give BGR order (0, 1, 2) and index the gain array, while the sample arrays use R,
     * G, B order.
     */
    private enum COLOR {
        BLUE,
        GREEN,
        RED
    };
    ;

    /**
     * One table per channel, 256 entries each, mapping an input byte value to its output value.
     */
    private byte[] m_LUT_R;
    private byte[] m_LUT_G;
    private byte[] m_LUT_B;
    private static final int MAX_8BIT = 0xFF;

    private double m_Gamma = 1;

    public WhiteBalancer(Map<String, MAT> cal) {
        double redGain = 1.0;
        init(cal, redGain);
    }

    public WhiteBalancer(Map<String, MAT> cal, double redGain) {
        init(cal, redGain);
    }

    protected void init(Map<String, MAT> cal, double redGain) {

        int[] blackSample = {0, 0, 0};
        int[] whiteSample = {
            MAX_8BIT, MAX_8BIT, MAX_8BIT
        };

        // A missing key keeps the default sample of 0 (black) and 255 (white) per channel; with
        // the default white sample every gain is 1 and the tables are identity.
        MAT bsMat = cal.get("blackSample");
        MAT wsMat = cal.get("whiteSample");

        if (bsMat != null) {
            blackSample[0] = (int) bsMat.gets(1, 1);
            blackSample[1] = (int) bsMat.gets(2, 1);
            blackSample[2] = (int) bsMat.gets(3, 1);
        }
        if (wsMat != null) {
            whiteSample[0] = (int) wsMat.gets(1, 1);
            whiteSample[1] = (int) wsMat.gets(2, 1);
            whiteSample[2] = (int) wsMat.gets(3, 1);
        }
        init(blackSample, whiteSample, redGain);
    }

    public WhiteBalancer(int[] blackSample, int[] whiteSample) {
        init(blackSample, whiteSample, 1.0);
    }

    protected void init(int[] blackSample, int[] whiteSample, double redGain) {
        // generate LUTs
        m_LUT_R = new byte[MAX_8BIT + 1];
        m_LUT_G = new byte[MAX_8BIT + 1];
        m_LUT_B = new byte[MAX_8BIT + 1];

        // -- initial calculations - init gains.
        // normalise to green channel (sample index 1); blue sample is index 2, red sample index 0
        double dGain[] = new double[3];

        // Worked example: white sample {200, 220, 180} gives blue gain 220/180 ≈ 1.22, green 1 and
        // red 220/200 = 1.1 before redGain, so a blue value of 180 maps to 220, the green level.
        dGain[COLOR.BLUE.ordinal()] = (double) whiteSample[COLOR.GREEN.ordinal()] / whiteSample[2];
        dGain[COLOR.GREEN.ordinal()] = (double) whiteSample[COLOR.GREEN.ordinal()] / whiteSample[COLOR.GREEN.ordinal()];
        dGain[COLOR.RED.ordinal()] = (double) whiteSample[COLOR.GREEN.ordinal()] / whiteSample[0];
        // redGain scales red on top of the normalised gain; 1.0 leaves it unchanged.
        dGain[COLOR.RED.ordinal()] = dGain[COLOR.RED.ordinal()] * redGain;
        // The green white level also decides how strongly calcLut8 damps the gains.
        int balanceLevel = whiteSample[COLOR.GREEN.ordinal()];
        calcLut8(m_LUT_B, dGain[COLOR.BLUE.ordinal()], balanceLevel);
        calcLut8(m_LUT_G, dGain[COLOR.GREEN.ordinal()], balanceLevel);
        calcLut8(m_LUT_R, dGain[COLOR.RED.ordinal()], balanceLevel);

    }

    public BufferedImage getWhiteBalancedImage(BufferedImage srcImage) {
        // Fast path: raw bytes are read three per pixel in B, G, R order and written in the same
        // order into a new BGR image.
        if (srcImage.getType() == BufferedImage.TYPE_3BYTE_BGR) {
            BufferedImage dstImage = new BufferedImage(srcImage.getWidth(),
                    srcImage.getHeight(),
                    BufferedImage.TYPE_3BYTE_BGR);
            byte[] srcp = ((DataBufferByte) srcImage.getRaster().getDataBuffer()).getData();
            byte[] dstp = ((DataBufferByte) dstImage.getRaster().getDataBuffer()).getData();
            System.out.println("img size " + String.valueOf(srcImage.getWidth() * srcImage.getHeight() * 3));
            System.out.println("img length: " + String.valueOf(srcp.length));
            for (int i = 0; i < srcp.length / 3; i++) {
                // & 0xff turns the signed byte into an index from 0 to 255.
                dstp[3 * i + 0] = m_LUT_B[srcp[3 * i + 0] & 0xff];
                dstp[3 * i + 1] = m_LUT_G[srcp[3 * i + 1] & 0xff];
                dstp[3 * i + 2] = m_LUT_R[srcp[3 * i + 2] & 0xff];
            }

            return dstImage;
        } else {
            // Other types are read through getRGB as packed pixels and written to a TYPE_INT_RGB
            // image, so any alpha is dropped.
            BufferedImage dstImage = new BufferedImage(srcImage.getWidth(),
                    srcImage.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            int[] srcp = srcImage.getRGB(0, 0, srcImage.getWidth(), srcImage.getHeight(), null, 0, srcImage.getWidth());
            int[] dstp = ((DataBufferInt) dstImage.getRaster().getDataBuffer()).getData();
            for (int i = 0; i < srcp.length; i++) {
                int val = srcp[i];
                // Each 8-bit channel is looked up, masked back to unsigned and repacked as
                // 0xRRGGBB.
                dstp[i] = (((m_LUT_R[(val >> 16) & 0xff] & 0xff) << 16)
                        | ((m_LUT_G[(val >> 8) & 0xff] & 0xff) << 8)
                        | (m_LUT_B[val & 0xff] & 0xff));
            }
            return dstImage;

        }

    }

    /**
     * Fills lut with n times the gain, rounded and capped at 255; lut needs 256 entries. A darker
     * reference takes the square root of the gain once for balanceLevel below 192, twice below 96
     * and three times below 64: gain 1.44 at balanceLevel 80 becomes 1.2, then about 1.095, so n =
     * 200 maps to 219.
     */
    public static void calcLut8(byte[] lut, double gainIn, int balanceLevel) {

        int n = 0;
        int nMaxGray = MAX_8BIT;

        double gain = gainIn;
        if (balanceLevel < 192) {
            gain = Math.sqrt(gain);
        }
        if (balanceLevel < 96) {
            gain = Math.sqrt(gain);
        }
        if (balanceLevel < 64) {
            gain = Math.sqrt(gain);
        }

        for (n = 0; n <= nMaxGray; n++) {
            double scaledGain = gain;

            double val = (int) Math.round(n * scaledGain);
            if (val > nMaxGray) {
                val = nMaxGray;
            }
            // Values above 127 are stored as negative bytes; readers mask them with 0xff.
            lut[n] = (byte) (int) val;
        }
    }

    /**
     * Maps the window nMinVal..nMaxVal through a power curve with exponent 1/dGammaFactor; inputs
     * below the window give 0 and inputs above it give nMaxGray. lut needs nMaxGray + 1 entries.
     */
    public static void calcLut8(byte[] lut, boolean bStretch,
            int nMinVal, int nMaxVal, double dGammaFactor, int nMaxGray) {

        // -- 1st step. check bounds
        int n = 0;
        if (nMaxVal > nMaxGray) {
            nMaxVal = nMaxGray;
        }
        // Keeps the window at least one value wide, so the range and the scale divisor stay
        // positive.
        if (nMinVal >= nMaxVal) {
            nMinVal = nMaxVal - 1;
        }
        if (dGammaFactor < 0.0001) {
            dGammaFactor = 1.0;
        }
        dGammaFactor = 1.0 / dGammaFactor;

        // try to do some scrounging
        double dTempMax = nMaxVal - nMinVal;
        double dMin = nMinVal;
        double dMax = dTempMax;

        // Option 1: to Min/Max (dynamic)
        if (bStretch) {
            // With stretch the window is spread over 0..nMaxGray; without it the output keeps the
            // window's width and is offset by nMinVal.
            dMin = 0;
            dMax = nMaxGray;
        }

        //--- 2nd step: do actual calculations --------------
        // normalised 0 to 1 ;scale to specified range.
        double dScale = (dMax) / Math.pow(dTempMax, dGammaFactor);

        // Worked example with gamma 1, window 16..235 and nMaxGray 255: with stretch dScale is
        // 255/219, so 16 maps to 0, 125 to 127 and 235 to 255; without stretch dScale is 1 and
        // each n in the window maps to itself.
        for (n = 0; n <= nMaxGray; n++) {
            if (n < nMinVal) {
                lut[n] = 0;
            } else if (n > nMaxVal) {
                lut[n] = (byte) nMaxGray;
            } else {
                // translate to Min/Max window;1st ensure from 0.
                double val = n - nMinVal;
                // scale 0..1 ;gamma ;scroung; 0..nMaxGray; rounding
                val = Math.pow(val, dGammaFactor) * dScale + 0.5;
                // to min
                val = val + dMin;
                // <0;>nMaxGray checking
                if (val < 0) {
                    val = 0;
                } else if (val > nMaxGray) {
                    val = nMaxGray;
                }
                // The 0.5 added above makes this truncation round to the nearest value for
                // non-negative results.
                lut[n] = (byte) (int) val;
            }
        }
    }
}
