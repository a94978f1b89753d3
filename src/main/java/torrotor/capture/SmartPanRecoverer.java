package torrotor.capture;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import norrevia.NorreVia;

import ralradex.tools.FileTools;

import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_resource.types.CPatient;

import torrotor.module.Img3DModule;

/**
 * Fetches the SMART pan images of a dataset from the reconstruction PC into a folder of the
 * temporary directory named after the dataset, on a thread of its own, and tells the user how
 * many came.
 */
public class SmartPanRecoverer {

	private final NorreVia m_NorreVia;
	private final Img3DModule m_Module;
	private final String m_Host;
	private final int m_Port;

	public SmartPanRecoverer(NorreVia norreVia, IImagingServices services, IImagingProxy proxy, Img3DModule module,
			String host, int port, int deviceID) {
		m_NorreVia = norreVia;
		m_Module = module;
		m_Host = host;
		m_Port = port;
	}

	public void startRecovery(final String id, int personID, CPatient cpatient, boolean pregnant) {
		new Thread("SmartPanRecovery " + id) {
			public void run() {
				ArrayList<String> files = m_NorreVia.parseSmartPanImagesFromFileList(
						m_NorreVia.getFileListForFrameSet(m_Host, m_Port, id));
				File dir = new File(FileTools.getTempDir(), id);
				dir.mkdirs();
				int n = 0;
				if (files != null) {
					for (String f : files) {
						if (m_NorreVia.fetchSmartPanFile(m_Host, m_Port, f, id, new File(dir, f).getPath())) {
							n++;
						}
					}
				}
				JOptionPane.showMessageDialog(m_Module, n + " \u2192 " + dir.getPath());
			}
		}.start();
	}
}
