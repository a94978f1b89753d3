/*
 * Builds one performed procedure step message per call and sends it to a remote DICOM node over a
 * new association. send fills a data set in either create or set form and builds the matching
 * command set. encode writes both in implicit VR little endian, and send then waits for the node's
 * status. The PerformedProcedureStep object carries the state between the two calls: the create
 * stores a new instance UID in it, and the set must get the same object so it names that step.
 */
package romexis_lib_dicom.service;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.MessageServiceElementCommand;
import com.pixelmed.network.PresentationContext;

import ralradex.tools.RxTimeTools;

import romexis_lib_dicom.types.CSeries;
import romexis_lib_dicom.types.CWorklistEntry;
import romexis_lib_dicom.types.PerformedProcedureStep;

import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.typesg.DicomAe;

import romexis_lib_resource.types.CPatient;

/**
 * Modality performed procedure step user: N-CREATE starts a step (IN PROGRESS), N-SET ends it
 * (COMPLETED, or DISCONTINUED with a reason code) listing the series made.
 */
public class DcmMppsScu {
	/**
	 * Values for send's command argument; send tests only for N_CREATE, so N_SET or any other
	 * value builds the set message.
	 */
	public static final int N_CREATE = 1;
	public static final int N_SET = 2;

	/**
	 * The same class UID goes into the command and into the one presentation context proposed, and
	 * is used again to pick the accepted context before sending.
	 */
	private static final String MPPS_CLASS = "1.2.840.10008.3.1.2.3.3";
	private static final AttributeTag START_DATE = new AttributeTag(0x0040, 0x0244);
	private static final AttributeTag START_TIME = new AttributeTag(0x0040, 0x0245);
	private static final AttributeTag END_DATE = new AttributeTag(0x0040, 0x0250);
	private static final AttributeTag END_TIME = new AttributeTag(0x0040, 0x0251);
	private static final AttributeTag STATION_AE = new AttributeTag(0x0040, 0x0241);
	private static final AttributeTag STATUS = new AttributeTag(0x0040, 0x0252);
	private static final AttributeTag SCHEDULED_STEP = new AttributeTag(0x0040, 0x0270);
	private static final AttributeTag PERFORMED_SERIES = new AttributeTag(0x0040, 0x0340);
	private static final AttributeTag DISCONTINUATION_REASON = new AttributeTag(0x0040, 0x0281);

	/** Sends the message to the node; returns the DICOM status (0 is success). */
	public static int send(int command, String discontinuationCode, PerformedProcedureStep pps, CPatient cpatient,
			CWorklistEntry worklistEntry, CSeries cseries, String callingAe, DicomAe ae) throws Exception {
		AttributeList data = new AttributeList();
		// Create and set both stamp the time of the call; the time is zero-padded to six digits,
		// so 93005 becomes "093005".
		String date = Integer.toString(RxTimeTools.getDateInt());
		String time = String.format("%06d", RxTimeTools.getTimeInt());
		if (command == N_CREATE) {
			// Runs before the command is built, because the command reads this UID back from pps
			// as the affected instance; the later set call needs this same pps.
			pps.setInstanceUID(DicomTools.generateUID(cpatient.getPersonID()));
			// A null first name becomes the text null through string concatenation.
			put(data, TagFromName.PatientName, cpatient.getLastName() + "^" + cpatient.getFirstName());
			put(data, TagFromName.PatientID, cpatient.getExternalID());
			put(data, START_DATE, date);
			put(data, START_TIME, time);
			put(data, STATION_AE, callingAe);
			put(data, TagFromName.Modality, cseries.getSeries().getModality());
			// One scheduled step item ties the performed step to the worklist study and its
			// accession number.
			AttributeList step = new AttributeList();
			put(step, TagFromName.StudyInstanceUID, worklistEntry.getStudyInstanceUID());
			put(step, TagFromName.AccessionNumber, worklistEntry.getAccessionNumber());
			SequenceAttribute seq = new SequenceAttribute(SCHEDULED_STEP);
			seq.addItem(step);
			data.put(seq);
			put(data, STATUS, "IN PROGRESS");
		}
		else {
			// Any non-null code marks the step discontinued and goes out as the code value of a
			// one-item reason sequence; null completes it.
			boolean discontinued = discontinuationCode != null;
			put(data, STATUS, discontinued ? "DISCONTINUED" : "COMPLETED");
			if (discontinued) {
				AttributeList reason = new AttributeList();
				put(reason, TagFromName.CodeValue, discontinuationCode);
				SequenceAttribute reasonSeq = new SequenceAttribute(DISCONTINUATION_REASON);
				reasonSeq.addItem(reason);
				data.put(reasonSeq);
			}
			put(data, END_DATE, date);
			put(data, END_TIME, time);
			// Lists only the one series of cseries; its images are not referenced.
			AttributeList series = new AttributeList();
			put(series, TagFromName.SeriesInstanceUID, cseries.getSeries().getSeriesInstanceUID());
			put(series, TagFromName.Modality, cseries.getSeries().getModality());
			SequenceAttribute seq = new SequenceAttribute(PERFORMED_SERIES);
			seq.addItem(series);
			data.put(seq);
		}

		AttributeList cmd = new AttributeList();
		boolean create = command == N_CREATE;
		// The create names class and instance as affected and the set names them as requested;
		// both use the step UID held in pps.
		UniqueIdentifierAttribute cls = new UniqueIdentifierAttribute(create ? TagFromName.AffectedSOPClassUID : TagFromName.RequestedSOPClassUID);
		cls.addValue(MPPS_CLASS);
		cmd.put(cls);
		UniqueIdentifierAttribute inst = new UniqueIdentifierAttribute(create ? TagFromName.AffectedSOPInstanceUID : TagFromName.RequestedSOPInstanceUID);
		inst.addValue(pps.getInstanceUID());
		cmd.put(inst);
		putUS(cmd, TagFromName.CommandField, create ? MessageServiceElementCommand.N_CREATE_RQ : MessageServiceElementCommand.N_SET_RQ);
		// Each call opens its own association and sends one message, so the message ID is always
		// 1.
		putUS(cmd, TagFromName.MessageID, 1);
		putUS(cmd, TagFromName.CommandDataSetType, 0x0102);

		LinkedList<PresentationContext> contexts = new LinkedList<PresentationContext>();
		// Only context ID 1 is proposed, in implicit VR little endian, which is the syntax encode
		// writes both parts in.
		contexts.add(new PresentationContext((byte) 1, MPPS_CLASS, TransferSyntax.ImplicitVRLittleEndian));
		Association association = AssociationFactory.createNewAssociation(ae.getHostName(), ae.getPortNumber(),
				ae.getAeTitle(), callingAe, contexts, null, false);
		try {
			CompositeResponseHandler handler = new CompositeResponseHandler() {
				// A response without Status reads as 0xffff, which is not 0 and so counts as
				// failure.
				protected void evaluateStatusAndSetSuccess(AttributeList list) {
					status = com.pixelmed.dicom.Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff);
					success = status == 0;
				}
			};
			association.setReceivedDataHandler(handler);
			byte pcid = association.getSuitablePresentationContextID(MPPS_CLASS);
			// Command and data go out together; the wait blocks until the response command has
			// arrived, so the status read next is the node's answer.
			association.send(pcid, encode(cmd, true), encode(data, false));
			association.waitForCommandPDataPDUs();
			return handler.getStatus();
		}
		finally {
			// Released on every path, including when sending or waiting throws.
			association.release();
		}
	}

	/**
	 * The tag alone picks the attribute type from the library's dictionary; a null value leaves
	 * the attribute in the list but empty, so a missing accession number is sent empty rather than
	 * left out.
	 */
	private static void put(AttributeList list, AttributeTag tag, String value) throws Exception {
		com.pixelmed.dicom.Attribute a = com.pixelmed.dicom.AttributeFactory.newAttribute(tag);
		if (value != null)
			a.addValue(value);
		list.put(a);
	}

	private static void putUS(AttributeList list, AttributeTag tag, int value) throws Exception {
		UnsignedShortAttribute a = new UnsignedShortAttribute(tag);
		a.addValue(value);
		list.put(a);
	}

	/** Implicit VR little endian; a command gets its group length first. */
	private static byte[] encode(AttributeList list, boolean command) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		list.write(new DicomOutputStream(bytes, null, TransferSyntax.ImplicitVRLittleEndian));
		if (!command)
			return bytes.toByteArray();
		// Measured before this element exists, the size counts exactly the bytes that follow it,
		// as a group length must. The second pass writes the element first, because tag 0000,0000
		// sorts before all others. The list keeps the element, so a command list is encoded only
		// once.
		UnsignedLongAttribute length = new UnsignedLongAttribute(new AttributeTag(0x0000, 0x0000));
		length.addValue(bytes.size());
		list.put(length);
		bytes.reset();
		list.write(new DicomOutputStream(bytes, null, TransferSyntax.ImplicitVRLittleEndian));
		return bytes.toByteArray();
	}
}
