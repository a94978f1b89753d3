/*
 * Stand-in for the TWAIN loader process, the host of a scanner's TWAIN source: no scanner can be
 * had here. It "scans" one page (the file named by the system property twain.image, else a drawn
 * gray image) into the temp folder as _pm_twain_PATID_1.png with its parameter file, and lists it
 * in twainfiles.txt ("folder;name;") as the real loader does.
 * Arguments: waitforclose=BOOL prefermemxfer=BOOL patid=N
 */
package renvitec.ui.twainloader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Opens no TWAIN source: the page is the twain.image file or a drawn gray box, and patid is the
 * only argument read.
 */
public class TwainLoader {
	public static void main(String[] args) throws Exception {
		String patid = "0";
		for (String arg : args)
			if (arg.startsWith("patid="))
				patid = arg.substring(6);
		String tmp = System.getProperty("java.io.tmpdir");
		String name = "_pm_twain_" + patid + "_1.png";
		BufferedImage page;
		String source = System.getProperty("twain.image");
		if (source != null)
			page = ImageIO.read(new File(source));
		else {
			page = new BufferedImage(600, 400, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = page.createGraphics();
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(100, 100, 400, 200);
			g.dispose();
		}
		ImageIO.write(page, "png", new File(tmp, name));
		// Imagetype 1: intraoral (see XRayModule.fetchTWAINFiles)
		Files.writeString(new File(tmp, name + ".txt").toPath(), "Device=Test scanner\nResolution=300\nImagetype=1\n");
		// the list where the module reads it: the temp folder name and the file name joined
		Files.writeString(new File(tmp + "twainfiles.txt").toPath(), tmp + ";" + name + ";\n");
	}
}
