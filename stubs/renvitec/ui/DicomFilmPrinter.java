/*
 * Stand-in for a DICOM film printer and the print management service user that talks to it: no
 * such printer, and no print service user in the served libraries, can be had here. Every job is
 * refused.
 */
package renvitec.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;

import romexis_lib_imaging.types.CDicomAe;

public class DicomFilmPrinter {

	public static void print(CDicomAe printer, BufferedImage page) throws IOException {
		throw new IOException("DICOM printer not reachable");
	}
}
