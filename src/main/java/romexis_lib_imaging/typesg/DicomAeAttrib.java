/*
 * A serializable row type with no fields; both constructors build an empty object.
 */
package romexis_lib_imaging.typesg;

import java.io.Serializable;

/**
 * Row of the DICOM application entity attribute table.
 */
public class DicomAeAttrib implements Serializable {

	public DicomAeAttrib() {
	}

	public DicomAeAttrib(DicomAeAttrib o) {
	}

}
