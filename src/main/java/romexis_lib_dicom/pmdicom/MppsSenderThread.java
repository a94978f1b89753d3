/*
 * Runs one MPPS send on a background thread. The constructor fixes every argument, startThread
 * launches run, and getCreateOK joins that thread and reports whether an N-CREATE was accepted.
 * run logs a refused status or any throwable, including one from a null cae, instead of passing it
 * on.
 */
package romexis_lib_dicom.pmdicom;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import romexis_lib_dicom.service.DcmMppsScu;
import romexis_lib_dicom.types.CSeries;
import romexis_lib_dicom.types.CWorklistEntry;
import romexis_lib_dicom.types.PerformedProcedureStep;

import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CStudy;

import romexis_lib_resource.types.CPatient;

/**
 * Sends one MPPS message (N-CREATE or N-SET) to the MPPS node on its own thread.
 */
public class MppsSenderThread implements Runnable {
	private final int m_Command;
	private final String m_DiscontinuationCode;
	private final PerformedProcedureStep m_Pps;
	private final CPatient m_CPatient;
	private final CWorklistEntry m_WorklistEntry;
	private final CSeries m_CSeries;
	private final String m_CallingAe;
	private final CDicomAe m_CAe;
	private Thread m_Thread;
	/**
	 * The field is volatile because run writes it on the sender thread while getCreateOK reads it
	 * on the caller's thread.
	 */
	private volatile boolean m_CreateOK = false;

	/** cae may be null: the message then fails. */
	public MppsSenderThread(int command, String discontinuationCode, PerformedProcedureStep pps, CPatient cpatient,
			CWorklistEntry worklistEntry, CStudy cstudy, CSeries cseries, int clientWsID, CDicomAe cae,
			CLocalSettings localSettings) {
		m_Command = command;
		m_DiscontinuationCode = discontinuationCode;
		m_Pps = pps;
		m_CPatient = cpatient;
		m_WorklistEntry = worklistEntry;
		m_CSeries = cseries;
		m_CAe = cae;
		// The calling AE title is read here, when the object is built, from the local settings for
		// the workstation id, not at send time.
		m_CallingAe = localSettings.getDefaultClientAeTitle(clientWsID);
	}

	public void startThread() {
		m_Thread = new Thread(this, "MPPS sender");
		m_Thread.start();
	}

	public void interruptThread() {
		if (m_Thread != null)
			m_Thread.interrupt();
	}

	/** Whether the N-CREATE was accepted; waits for the thread to end. */
	public boolean getCreateOK() {
		try {
			// Before startThread, m_Thread is null and the result is false at once. An interrupted
			// join returns whatever run has set so far.
			if (m_Thread != null)
				m_Thread.join();
		}
		catch (InterruptedException ex) {
		}
		return m_CreateOK;
	}

	public void run() {
		try {
			int status = DcmMppsScu.send(m_Command, m_DiscontinuationCode, m_Pps, m_CPatient, m_WorklistEntry, m_CSeries,
					m_CallingAe, m_CAe.getDicomAe());
			// Only an N-CREATE with status 0 gives true; an N-SET never does.
			m_CreateOK = m_Command == DcmMppsScu.N_CREATE && status == 0;
			if (status != 0)
				RxLogWriter.writeLogMsg("MPPS message refused, status " + status);
		}
		catch (Throwable e) {
			RxLogWriter.writeLogMsg("MPPS message failed", e);
		}
	}
}
