/*
 * Burning runs in this order: setFolderToBurn (and optionally setVolumeID), init, makeIsoImage,
 * burnImageToCD, then cleanUp. m_IsoFile carries the image from the image step to the burn step.
 * Results use codes: 1 made, 5 image failed, 6 file not writable.
 */
package belsatec.tools;

import java.io.File;
import java.io.FileOutputStream;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

/**
 * Writes a folder to an ISO 9660 image (with the genisoimage or xorriso program) and burns the
 * image to a CD/DVD through DiscBurner.
 */
public class RxBurner {
	/**
	 * Tried in order; xorriso runs in its mkisofs emulation, so both programs take the same
	 * options.
	 */
	private static final String[][] ISO_COMMANDS = { { "genisoimage" }, { "xorriso", "-as", "mkisofs" } };

	private String m_Folder;
	private String m_VolumeID = "CDROM";
	private File m_IsoFile;
	/**
	 * Tells cleanUp whether the image is a temporary file it may delete; an image written to a
	 * caller's path is kept.
	 */
	private boolean m_TempIso;

	private RxBurner() {
	}

	public static RxBurner getInstance(IBaseProxy proxy) {
		return new RxBurner();
	}

	public static boolean isBurnerAvailable() {
		return DiscBurner.isAvailable();
	}

	public void setFolderToBurn(String folder) {
		m_Folder = folder;
	}

	public void setVolumeID(String volumeID) {
		m_VolumeID = volumeID;
	}

	/** True when the folder to burn exists. */
	public boolean init() {
		return m_Folder != null && new File(m_Folder).isDirectory();
	}

	/** As DiscBurner.checkDisk. */
	public int checkDisk() {
		return DiscBurner.checkDisk();
	}

	/** An ISO image of the folder in a temporary file, for burnImageToCD. */
	public int makeIsoImage() {
		try {
			m_IsoFile = File.createTempFile("burn", ".iso");
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RxBurner: no temporary ISO file", e);
			return 6;
		}
		m_TempIso = true;
		return writeIso(m_IsoFile);
	}

	/**
	 * Writes the ISO image of the folder to path. 1 when written, 6 when path can't be written,
	 * 5 when the image can't be made.
	 */
	public int makeIsoImage(String path) {
		m_IsoFile = new File(path);
		m_TempIso = false;
		try {
			// Opening and closing the stream creates or empties the file, so an unwritable path is
			// reported as 6 before any program runs.
			new FileOutputStream(m_IsoFile).close();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RxBurner: can't write " + path, e);
			return 6;
		}
		return writeIso(m_IsoFile);
	}

	private int writeIso(File iso) {
		for (String[] cmd : ISO_COMMANDS) {
			String[] args = { "-quiet", "-J", "-R", "-V", m_VolumeID, "-o", iso.getAbsolutePath(), m_Folder };
			String[] all = new String[cmd.length + args.length];
			System.arraycopy(cmd, 0, all, 0, cmd.length);
			System.arraycopy(args, 0, all, cmd.length, args.length);
			try {
				// Output is merged and discarded, so the child can't stall on a full pipe while
				// waitFor waits.
				Process p = new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				// A program that starts but exits non-zero gives 5 at once; the next program is
				// tried only when this one can't be started.
				return p.waitFor() == 0 ? 1 : 5;
			} catch (java.io.IOException e) {
				// program not installed: try the next one
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return 5;
			}
		}
		RxLogWriter.writeLogMsg("RxBurner: no ISO image program (genisoimage, xorriso) found");
		return 5;
	}

	public boolean burnImageToCD(boolean eject) {
		return m_IsoFile != null && DiscBurner.burn(m_IsoFile, m_VolumeID, eject);
	}

	/** Deletes a temporary ISO image. */
	public void cleanUp() {
		if (m_TempIso && m_IsoFile != null) {
			m_IsoFile.delete();
		}
		// Cleared even for a kept image, so burnImageToCD returns false until a new image is made.
		m_IsoFile = null;
	}
}
