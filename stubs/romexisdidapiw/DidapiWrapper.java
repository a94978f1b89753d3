/*
 * Stand-in for the X-ray sensor driver wrapper: the driver and its native library can't be had
 * here. It acts as one sensor that is always found: after initExposure, its status goes from
 * waiting for ready (7) through the exposure (8, the scan growing) to an image ready (1); the image
 * is the file named by the system property didapi.image, else a drawn 16-bit test image.
 */
package romexisdidapiw;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Talks to no sensor driver. Most calls return 1 whatever their arguments, and setResolution's
 * mode and GetImage's bits are ignored. After initExposure the status follows a fixed count of
 * polls, and the image is the didapi.image file or a drawn 16-bit gray gradient rather than an
 * exposure.
 */
public class DidapiWrapper {
	private static final int WIDTH = 640, HEIGHT = 480;

	private final HashMap<Integer, Double> m_Params = new HashMap<Integer, Double>();
	private int m_Polls = -1;
	private BufferedImage m_Image;

	public short Initialize(short[] versnr) {
		versnr[0] = 1;
		return 1;
	}

	public void Exit() {
	}

	public short findAndSelectDevice(short deviceType) {
		// Parameter 1000 comes from the device type alone rather than from a found device: type 1
		// gives 1, type 2 gives 3000 and any other type gives 2000.
		m_Params.put(1000, (double) (deviceType == 1 ? 1 : deviceType == 2 ? 3000 : 2000));
		return 1;
	}

	public short unselectDevice() {
		return 1;
	}

	public short setResolution(short mode) {
		return 1;
	}

	public short SetDParam(int number, double value) {
		m_Params.put(number, value);
		return 1;
	}

	/** Unknown parameters read 0. */
	public short GetDParam(int number, double[] value) {
		Double v = m_Params.get(number);
		value[0] = number == 703 || v == null ? 0 : v;
		return 1;
	}

	public short initExposure() {
		m_Polls = 0;
		m_Image = null;
		return 1;
	}

	/** 7 for two polls, 8 for four polls (scan length 100, 200, ...), then 1 until finished. */
	public short GetDeviceStatus(short[] scanLen) {
		if (m_Polls < 0)
			return 7;
		m_Polls++;
		if (m_Polls <= 2)
			return 7;
		if (m_Polls <= 6) {
			scanLen[0] = (short) ((m_Polls - 2) * 100);
			return 8;
		}
		return 1;
	}

	public short finishExposure() {
		if (m_Polls > 6)
			m_Image = image();
		m_Polls = -1;
		return 1;
	}

	public short ExposureDone(short[] done) {
		done[0] = (short) (m_Image != null ? 1 : 0);
		return 1;
	}

	public short inquireImage(short[] width, short[] height, short[] pixelSizeH, short[] pixelSizeV, short[] depth) {
		width[0] = WIDTH;
		height[0] = HEIGHT;
		pixelSizeH[0] = pixelSizeV[0] = 100;
		depth[0] = 16;
		return 1;
	}

	/** The scanned part of the image (8 bits a pixel), every skip-th pixel. */
	public short GetImage(byte[] buf, short bits, short skip, short x, short y, short w, short h) {
		BufferedImage image = image();
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				buf[j * w + i] = (byte) (image.getRaster().getSample((x + i) * skip, (y + j) * skip, 0) >> 8);
		return 1;
	}

	/** Formats 3 and 4: tif (8 and 16 bits), 7 and 8: jpg. */
	public short SaveImage(String fileName, short format) {
		if (m_Image == null)
			return 4;
		return write(m_Image, fileName, format);
	}

	public short ReprocessImage(String rawFile, String processedFile, short format) {
		try {
			BufferedImage image = ImageIO.read(new File(rawFile));
			return image == null ? 4 : write(image, processedFile, format);
		}
		catch (Exception ex) {
			return 4;
		}
	}

	// no SmartPan on this sensor (parameter 703 reads 0)
	public short smartPan_min_max_layers(int[] min, int[] max) {
		min[0] = max[0] = 0;
		return 1;
	}

	public short smartPan_layer(int layer) {
		return 2;
	}

	public short smartPan_getAFStatus(int[] status) {
		status[0] = 2;
		return 1;
	}

	public short smartPan_getAFImage() {
		return 2;
	}

	public short smartPan_save_image_slice(String fileName, short[] oserror, short format, int slice, int[] sliceCount) {
		sliceCount[0] = 1;
		return SaveImage(fileName, format);
	}

	private static short write(BufferedImage image, String fileName, short format) {
		try {
			String type = format == 7 || format == 8 ? "jpg" : "tif";
			if (format != 4 && image.getType() == BufferedImage.TYPE_USHORT_GRAY) {
				BufferedImage b = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
				b.getGraphics().drawImage(image, 0, 0, null);
				image = b;
			}
			return (short) (ImageIO.write(image, type, new File(fileName)) ? 1 : 4);
		}
		catch (Exception ex) {
			return 4;
		}
	}

	private BufferedImage image() {
		String name = System.getProperty("didapi.image");
		try {
			if (name != null)
				return ImageIO.read(new File(name));
		}
		catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster r = image.getRaster();
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++) {
				double dx = (x - WIDTH / 2.0) / WIDTH, dy = (y - HEIGHT / 2.0) / HEIGHT;
				r.setSample(x, y, 0, (int) (60000 * Math.exp(-8 * (dx * dx + dy * dy))));
			}
		return image;
	}
}
