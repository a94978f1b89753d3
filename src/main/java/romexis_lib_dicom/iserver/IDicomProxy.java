/*
 * Remote interface to the server's DICOM services, where every call goes over RMI and can throw
 * RemoteException. It returns the worklist, searches the archive's patients and retrieves one
 * patient with its images.
 */
package romexis_lib_dicom.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/**
 * The server's DICOM services: the modality worklist, and query/retrieve of an archive.
 */
public interface IDicomProxy extends Remote {
	public LinkedList<CWorklistEntry> getWorklist() throws RemoteException;
	/** The archive's patients that match the query (% wildcards). */
	public ArrayList<CPatient> queryPatients(Person query) throws RemoteException;
	/** Retrieves the patient and its images from the archive; the patient as stored here. */
	public CPatient retrievePatient(CPatient cpatient) throws RemoteException;
}
