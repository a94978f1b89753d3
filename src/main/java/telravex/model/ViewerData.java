/*
 * Keeps two pieces of import state: a list of patients for the current round, which nextPatient
 * empties, and a map from image id to 3D file path that only grows or gets overwritten.
 */
package telravex.model;

import java.util.Hashtable;
import java.util.LinkedList;

import romexis_lib_resource.types.CPatient;

/**
 * What the viewer imported: the patients inserted in the current import round, and the files of
 * the 3D images by image id (they are read from disk when opened).
 */
public class ViewerData {
	private final LinkedList<CPatient> m_InsertedPatients = new LinkedList<CPatient>();
	private final Hashtable<Integer, String> m_3dFilePaths = new Hashtable<Integer, String>();

	/** Starts a new import round. */
	public void nextPatient() {
		m_InsertedPatients.clear();
	}

	/**
	 * Returns the live list, so a later nextPatient also empties the list a caller is holding.
	 */
	public LinkedList<CPatient> getLastInsertedPatients() {
		return m_InsertedPatients;
	}

	/** The patient inserted last in this round, null when none. */
	public CPatient getLastImportedPatient() {
		return m_InsertedPatients.isEmpty() ? null : m_InsertedPatients.getLast();
	}

	public void update3dFilePaths(Hashtable<Integer, String> paths) {
		// Adds new ids and overwrites the path of any id already present, but never removes one.
		// Hashtable rejects null keys and null values.
		m_3dFilePaths.putAll(paths);
	}
}
