/*
 * Stand-in for a DICOM film printer and the print management service user that talks to it: no
 * such printer, and no print service user in the served libraries, can be had here. A film is
 * written as a PNG image (TITLE_TIME.png, TITLE the printer's AE title) into the folder the system
 * property film.dir names; a job fails when there is no such folder or it can't be written.
 */
package renvitec.ui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import romexis_lib_imaging.types.CDicomAe;

/**
 * Writes the page as a PNG file under film.dir instead of sending a DICOM print job to the
 * printer's node.
 */
public class DicomFilmPrinter {

	public static void print(CDicomAe printer, BufferedImage page) throws IOException {
		String dir = System.getProperty("film.dir");
		if (dir == null)
			throw new IOException("DICOM printer not reachable");
		if (!ImageIO.write(page, "png", new File(dir, printer.getDicomAe().getAeTitle() + "_" + System.currentTimeMillis() + ".png")))
			throw new IOException("No PNG writer for the film");
	}
}
