/*
 * Ftp4j transfer listener that writes upload progress and outcome into the owning GuideOrder.
 * started sets status 1, and completed, aborted and failed set -1, -2 and -3, which
 * GuideOrder.send polls to leave its wait loop.
 */
package torrotor.ui;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import torrotor.res.ResImg3D;

class FTPDataXferListener implements FTPDataTransferListener
{
	
	final GuideOrder guideOrder;
	
	FTPDataXferListener(GuideOrder order) {
		
		guideOrder = order;
		
	}
	

	public void started()
	{

		guideOrder.m_FTPTransferStatus = 1;
	}

	public void transferred(int length)
	{

		guideOrder.m_FTPSent += length;

		// With 512000 of 1024000 bytes sent this gives 50.0, and the note reads "(500/1000 kB)
		// 50%".
		double progress = (guideOrder.m_FTPSent / (double) guideOrder.m_FTPSize) *
				100.0;

		guideOrder.m_ProgressMonitor.setProgress((int) progress);

		guideOrder.m_ProgressMonitor.setNote(ResImg3D.MSG_PROMODEL_SENDING_DATA +
				" (" + (guideOrder.m_FTPSent / 1024) + "/" + (guideOrder.m_FTPSize / 1024) + " kB)" + " " +
				(int) progress + "%");

	}

	public void completed()
	{

		guideOrder.m_FTPTransferStatus = -1;
	}

	public void aborted()
	{

		guideOrder.m_FTPTransferStatus = -2;
	}

	public void failed()
	{

		guideOrder.m_FTPTransferStatus = -3;
	}
}
