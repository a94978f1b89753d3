/*
 * Opens a DICOM storage dialog for a 3D image set by passing every argument to the DicomStorageDlg
 * constructor and supplying null as that constructor's last argument. The class adds no behaviour
 * of its own.
 */
package torrotor.dicom;

import java.awt.Component;
import java.util.LinkedList;

import belsatec.imodule.IRxApplication;

import renvitec.dicom.DicomStorageDlg;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CStudy;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public class DicomStorage3DDlg extends DicomStorageDlg{

    public DicomStorage3DDlg(IRxApplication application, Component parent,
            IImagingProxy imaging_proxy, CPatient patient, CUser logged_in_user,
            CDicomAe server_ae, String client_ae,
            LinkedList<CDecodedImage> imgs, CStudy curr_study, boolean phone_home){
                // The parameter order differs from the superclass call: parent comes before
                // imaging_proxy here, and the two are swapped when forwarded.
                super( application, imaging_proxy, parent, patient, logged_in_user, server_ae, client_ae,
            imgs, curr_study, phone_home, null);
    }

    private void add3DControls(){
      //nothing
    }
}
