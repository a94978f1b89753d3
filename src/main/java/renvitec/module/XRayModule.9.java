package renvitec.module;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.AbstractList;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import romexis_lib_imaging.iclient.IImagingServices;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener {
	private IResourceProxy m_ResourceProxy;
	protected Frame m_MainFrame;
	public CLocalSettings m_CLocalSettings;
	protected CPatient m_CPatient;
	Process m_TWAINProcess;
	JDialog m_ScannerDialog;
	boolean m_TWAINScanning;
	boolean m_bTwainProcess;
	boolean m_bCalledByPmBridge;
	Thread m_scannerThread;

	public void onTwainAcquire(boolean bCalledByPmBridge) {
		CUser au = authorizedForTWAIN();
		if (au == null)
			return;
		m_bCalledByPmBridge = bCalledByPmBridge;
		m_TWAINProcess = null;
		boolean showLaunchDialog = CLocalSettings.getIntVal(85, 1) != 0;
		final boolean autoImport = CLocalSettings.getIntVal(80, 0) != 0;
		final boolean waitForClose = CLocalSettings.getIntVal(83, 0) != 0;
		final boolean preferMemxfer = CLocalSettings.getIntVal(84, 0) != 0;
		final String td = System.getProperty("java.io.tmpdir");
		String fileNames = null;
		if (!getTwaintempFiles(td,autoImport)) return;

		m_scannerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String fileNames = null;
					String lpo = System.getProperty("java.library.path");
					String classpath = System.getProperty("java.class.path");
					StringBuffer sb = new StringBuffer(lpo.length());
					for (int i = 0; i < lpo.length(); i++) {
						if (lpo.charAt(i) != '"')
							sb.append(lpo.charAt(i));
					}
					lpo = sb.toString();
					File f = new File(td + "twainfiles.txt");
					f.delete();
					String filename = "TwainLoader.jar";
					URL location = this.getClass().getProtectionDomain().getCodeSource().getLocation();

					String urlstring = location.toString();
					boolean webstart = false;
					if (urlstring.toLowerCase().startsWith("http")) {
						System.out.println("XRayModule:onTwainAqcuire:WebStart detected, check for TwainLoader.jar");
						urlstring = urlstring.replaceFirst("Romexis.jar", "TwainLoader.jar");

						File local = new File(System.getProperty("java.io.tmpdir") + "TwainLoader.jar");
						File local2 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
						File local3 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
						filename = local.getAbsolutePath();
						if (!local.exists() || !local2.exists() || !local3.exists()) {
							System.out.println("XRayModule:onTwainAqcuire:downloading TwainLoader.jar to temp from:" + urlstring);
							FileTransfer tf = new FileTransfer();
							tf.download(new URL(urlstring), local);
							local = new File(System.getProperty("java.io.tmpdir") + "PmTwainJ.dll");
							urlstring = urlstring.replaceFirst("TwainLoader.jar", "PmTwainJ.dll");
							tf.download(new URL(urlstring), local);
							local = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
							urlstring = urlstring.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
							tf.download(new URL(urlstring), local);
							local = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
							urlstring = urlstring.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
							tf.download(new URL(urlstring), local);
						}
						webstart = true;
					}
					String tempdir = System.getProperty("java.io.tmpdir");
					String jvmCmd = RxClientTools.get32bitJavaCmd();
					if (jvmCmd == null)
						jvmCmd = "java";
					String execs;
					int nPersonID = m_CPatient.getPersonID();
					if (webstart) {
						execs = "cmd /C cd " + tempdir + " & ";
						execs += jvmCmd + " -Xss10m -Xmx300m -jar TwainLoader.jar " + "waitforclose=" + waitForClose + " " + "prefermemxfer=" + preferMemxfer + " patid=" + nPersonID;
					} else {
						execs = jvmCmd + " -Xss10m -Xmx300m -classpath \"" + classpath + ";" + filename
								+ "\"  renvitec.ui.twainloader.TwainLoader " + "waitforclose=" + waitForClose + " " + "prefermemxfer=" + preferMemxfer + " patid=" + nPersonID;
					}
					m_TWAINProcess = Runtime.getRuntime().exec(execs);
					System.out.println("XRayModule:onTwainAcquire:starting scanner process");
					System.out.println(execs);
					m_TWAINProcess.waitFor();
					System.out.println("XRayModule:onTwainAcquire:scanner process ended");
					int blen = m_TWAINProcess.getInputStream().available();
					if (blen > 0) {
						byte[] buf = new byte[blen];
						m_TWAINProcess.getInputStream().read(buf);
						System.out.write(buf);
					}
					blen = m_TWAINProcess.getErrorStream().available();
					if (blen > 0) {
						byte[] buf = new byte[blen];
						m_TWAINProcess.getErrorStream().read(buf);
						System.out.write(buf);
					}
					f = new File(td + "twainfiles.txt");
					if (f.exists() && (f.length() > 0L)) {
						FileReader fr = new FileReader(f);
						BufferedReader br = new BufferedReader(fr);
						fileNames = br.readLine();
						System.out.println("XRayModule:onTwainAcquire:fileNames:" + fileNames);
						try {
							br.close();
							fr.close();
						} catch (Exception ee) {
						}
						f.delete();
					} else {
						System.out.println("XRayModule:onTwainAcquire:no file list from scanner process");
					}
					if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
					}
					fetchTWAINFiles(fileNames, autoImport);
				} catch (Throwable e) {
					RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", e);
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				} finally {
					if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
						m_TWAINScanning = false;
					}
				}
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println("Fetchprocess started...\r\n");
				File folder = new File(td);
				String strBegin = "twainfiles_";
				LinkedList<File> tempFiles;
				boolean bSecondCheck = true;
				while (m_bTwainProcess && bSecondCheck) {
					String fileNames = null;
					Integer ret;
					ret = null;

					try {
						tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
						if ((tempFiles != null) && (tempFiles.size() > 0)) {
							fileNames = null;
							for (int i = 0; i < tempFiles.size(); i++) {
								File f = tempFiles.get(i);
								if (f.exists() && (f.length() > 0L)) {
									FileReader fr = new FileReader(f);
									BufferedReader br = new BufferedReader(fr);
									fileNames = br.readLine();
									System.out.println("XRayModule:onTwainAcquire(fetch):fileNames:" + fileNames);
									try {
										br.close();
										fr.close();
									} catch (Exception ee) {
									}
									f.delete();
									Thread.yield();
									fetchTWAINFiles(fileNames, autoImport);
								}
							}
						}
					} catch (Exception ex) {
					}
					try {
						Thread.yield();
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
					if (!m_bTwainProcess)
						bSecondCheck = false;
					if (m_TWAINProcess != null) {
						try {
							ret = m_TWAINProcess.exitValue();
						} catch (Exception xx) {
						}
						if (ret != null)
							m_bTwainProcess = false;
					}
				}
				if (m_bCalledByPmBridge)
					try {
						m_scannerThread.join();
					} catch (InterruptedException ex) {
					}
				System.out.println("Fetchprocess ended\r\n");
			} // run
		});
		// create a JOptionPane to display the scanner progress
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// we create a JDialog from JOptionPane
		JOptionPane m_ScannerOption = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED, JOptionPane.INFORMATION_MESSAGE);
		m_ScannerDialog = m_ScannerOption.createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
		m_ScannerDialog.setModal(true);
		hideButtons(m_ScannerDialog.getContentPane());
		m_TWAINScanning = true;
		m_bTwainProcess = true;

		if (showLaunchDialog) {
			m_scannerThread.start();
			m_ScannerDialog.setVisible(true);
		} else {
			m_scannerThread.start();
		}
		// the scanner thread has already ended without starting a scanner process
		if (!m_scannerThread.isAlive() && (m_TWAINProcess == null)) {
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_bTwainProcess = false;
			return;
		}
		// wait for the scanner to finish or the modal dialog to be closed
		if (!showLaunchDialog) {
			while (true) {
				Integer ret = null;
				try {
					ret = m_TWAINProcess.exitValue();
				} catch (Exception xx) {
				}
				if (ret != null) {
					// wait for finishing the thread
					if (m_bCalledByPmBridge)
						try {
							m_scannerThread.join();
						} catch (InterruptedException ex) {
						}
					m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					break;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
				}
			}
		} else {
			Integer ret = null;
			try {
				ret = m_TWAINProcess.exitValue();
			} catch (Exception xx) {
			}
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			if (ret == null) {
				System.out.println("XRayModule:onTwainAcquire:Scanner Process still running");
				int i = JOptionPane.showConfirmDialog(m_MainFrame, ResImg.MSG_TWAIN_CONFIRM_ABORT, ResImg.MSG_TWAIN_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (i == JOptionPane.OK_OPTION) {
					System.out.println("XRayModule:onTwainAcquire:Killing scanner process");
					final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_TWAIN_TRYING_ABORT, null, 0, 100);
					m_Monitor.setMillisToDecideToPopup(0);
					m_Monitor.setMillisToPopup(0);
					m_Monitor.setProgress(1);
					Thread destroyThread = new Thread(new Runnable() {
						public void run() {
							int i = 1;
							Integer ret;
							ret = null;
							do {
								m_TWAINProcess.destroy();
								ret = null;
								try {
									ret = m_TWAINProcess.exitValue();
									System.out.println("XRayModule:onTwainAcquire:TWAIN Process exit value:" + ret);
								} catch (Exception xx) {
								}
								i += 5;
								m_Monitor.setProgress(i);
								if (ret == null) {
									try {
										Thread.sleep(500);
									} catch (InterruptedException ex) {
									}
								}
							} while ((i < 100) && (ret == null));
							m_Monitor.close();
						}
					});
					destroyThread.run();
				}
			}
			// wait for finishing the thread
			if (m_bCalledByPmBridge)
				try {
					m_scannerThread.join();
				} catch (InterruptedException ex) {
				}
			m_bTwainProcess = false;
		}
		m_TWAINScanning = false;
	}

	public boolean getTwaintempFiles(String td,boolean autoImport) {
		String fileNames = null;
		File folder = new File(td);
		String strBegin = "_pm_twain_";
		LinkedList<Integer> llOtherIDs = new LinkedList<Integer>();
		LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
		if ((tempFiles != null) && (tempFiles.size() > 0)) {
			boolean bCurPat = false;
			boolean bCurPatFound = false;
			int nID = m_CPatient.getPersonID();
			strBegin += Integer.toString(nID);
			int nFilesOther = 0;
			int nFilesCur = 0;
			for (int i = 0; i < tempFiles.size(); i++) {
				bCurPat = false;
				File file = tempFiles.get(i);
				String strName = file.getName();
				if (!strName.endsWith(".txt")) { // text files are ignored
					if (strName.contains(strBegin)) {
						bCurPatFound = true;
						nFilesCur++;
						bCurPat = true;
					} else {
						nFilesOther++;
						String strTemp = "";
						int nFound = strName.indexOf("_", 10);
						if (nFound > 0) {
							strTemp = strName.substring(10, nFound);
							try {
								int nIDOther = Integer.decode(strTemp).intValue();
								Integer iE = new Integer(nIDOther);
								llOtherIDs.add(iE);
							} catch (NumberFormatException ex) {
							}
						}
					}
					if (bCurPat && nFilesCur == 1) {
						fileNames = td + ";" + strName;
					} else if (bCurPat) {
						fileNames += strName;
					}
					if (bCurPat) {
						fileNames += ";";
					}
				}
			}
			String strMessage = new String();
			int iOption = 0;
			if (bCurPatFound && (nFilesCur > 0)) {
				Object[] options = {RxText.L_OK};
				try {
					strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING1, nFilesCur);
				} catch (IllegalFormatException ex) {
					strMessage = "Previously scanned image(s) that have not been imported to Romexis found for this patient.\nImages are imported now. After that please start TWAIN scanning again!";
				}
				iOption = JOptionPane.showOptionDialog(null, strMessage, ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
				System.out.println("XRayModule:onTwainAqcuire: Import unsaved TWAIN images");
				try {
					fetchTWAINFiles(fileNames, autoImport);
				} catch (Throwable e) {
					RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", e);
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				}
				return false;
			} else if (nFilesOther > 0) {
				Object[] options = {RxText.L_OK, RxText.L_CANCEL};
				AbstractList<CPatient> m_PatientList = null;
				boolean caseSensitive = false;
				final Person m_Patient = new Person();
				int lenOtherIDs = llOtherIDs.size();
				String strOtherExtIDs = "";
				int nPrevIDO = -1;
				for (int i = 0; i < lenOtherIDs; i++) {
					Integer intID = llOtherIDs.get(i);
					int nIDO = intID.intValue();
					if (nIDO != nPrevIDO) {
						nPrevIDO = nIDO;
						m_Patient.setPersonID(nIDO);
						try {
							m_PatientList = m_ResourceProxy.selectCPatient(m_Patient, caseSensitive, null);
						} catch (Exception exx) {
							System.out.println("Could not initialize patientlist\r\n");
							return true;
						}
						// collect the external IDs of the found patients
						int nPat = m_PatientList.size();
						CPatient cpatient = null;
						String strExtID = "";
						if ((nPat >= 0) && (m_PatientList != null)) {
							for (int j = 0; j < nPat; j++) {
								cpatient = m_PatientList.get(j);
								strExtID = cpatient.getExternalID();
								strOtherExtIDs += "\"" + strExtID + "\" ";
							}
						}
					}
				}
				try {
					strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs);
				} catch (IllegalFormatException ex) {
					strMessage = "Previously scanned image(s) that have not been imported to Romexis found for other patient(s)\nhaving following external ID:\nYou may continue with this patient!";
				}
				if (lenOtherIDs > 0) {
					new JOptionPane();
					iOption = JOptionPane.showOptionDialog(null, strMessage, ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
					if (iOption == 1) // Cancel
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Hides all the buttons in the container and its sub-containers
	 */
	private void hideButtons(Container container) {
		int c = container.getComponentCount();
		for (int i = 0; i < c; i++) {
			Component com = container.getComponent(i);
			if (com instanceof JButton)
				com.setVisible(false);
			if (com instanceof Container)
				hideButtons((Container) com);
		}
	}
}
