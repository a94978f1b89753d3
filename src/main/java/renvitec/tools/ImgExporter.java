/*
 * Exports a patient's images to disk, to an ISO or disc image that also carries a viewer, or as
 * e-mail attachments, and can write a text info file next to each exported image. Each public
 * entry point shows an ExportDlg and returns if the dialog's return value is non-zero. Otherwise
 * it reads the folder, file name, export type and options, and exports the images one by one
 * through exportDicomImage or exportImage. Viewer exports are staged in a cleared temporary viewer
 * folder and handed to ExportTools on a background thread; e-mail sending also runs on its own
 * thread. Each successful image export adds a case history note when that service exists. Every
 * run that gets past the dialog ends by calling updateSettings on it.
 */
package renvitec.tools;

import com.pixelmed.dicom.DicomException;

import didapiconfigj.datamodel.CEmail;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.STLSplitter;

import romexis_client_dr.radiology.RadiologyController;

import renvitec.ui.ExportDlg;
import renvitec.ui.MainImageFrame;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import romexis_lib_dicom.service.DcmImage;

import romexis_lib_dr.iclient.IDentalRecordServices;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.ImageView;
import romexis_lib_imaging.tools.ImplantShape2D;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.Implant;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

public class ImgExporter {
    /**
     * Public constant holding the extension of the text info files; the methods below spell the
     * same extension as local ".txt" literals.
     */
    public static final String INFO_FILE_SUFFIX = ".txt";

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private ImgExporter() {
    }

    /**
     * Exports every image viewed in mainImgFrame as a DICOM file. With no images it warns and
     * returns; otherwise it shows the export dialog and returns when its return value is non-zero.
     * Each image goes through exportDicomImage with a 1-based index n, and only images that export
     * successfully get a case history note. For ISO or disc output the files go to the temporary
     * viewer folder, and a background thread builds the result; this method does not wait for that
     * thread.
     */
    public static void exportDicomImages(
            Component source,
            CPatient patient,
            CLocalSettings clocalSettings,
            CUser auser,
            IRxApplication app,
            MainImageFrame mainImgFrame
    ) {
        // An empty frame gives only a warning; no dialog, files or settings update follow.
        if (mainImgFrame.getImageCount() == 0) {
            JOptionPane.showMessageDialog(
                    source,
                    ResImg.T_OPEN_IMAGE_FOR_EXPORT,
                    ResImg.L_EXPORT,
                    JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        // The application supplies every proxy and service used below; the workstation's device ID
        // is needed for the AE title and for the settings update at the end.
        JFrame frameOwner = app.getMainFrame();
        IResourceProxy resourceProxy = app.getResourceProxy();
        IBaseProxy baseProxy = app.getBaseProxy();
        IImagingProxy imgProxy = app.getImagingProxy();
        // May be null; the case history notes are then skipped for every image.
        IDentalRecordServices dentalRecordServices = (IDentalRecordServices) app.getServiceProvider(IDentalRecordServices.class);
        Device clientWorkstation = app.getClientWorkstation();

        // Passed to getViewedImages and cleared once all images have been exported.
        LinkedList openImages = new LinkedList();
        LinkedList<CDecodedImage> images = mainImgFrame.getViewedImages(openImages);

        // Built with the number of viewed images; every export option read below comes from this
        // dialog.
        ExportDlg exportDlg = new ExportDlg(
                frameOwner,
                source,
                patient,
                clocalSettings,
                images.size(),
                true
        );

        exportDlg.setVisible(true);

        // Any non-zero return value cancels the whole export before any folder is touched.
        if (exportDlg.getReturnValue() != 0) {
            return;
        }

        boolean exportToISO = exportDlg.isExportToISOSelected();
        boolean writeToCD = exportDlg.isBurnToCDSelected();
        String folder = exportDlg.getFolder();

        // Viewer-based output never writes into the chosen folder directly. Files are staged under
        // the temp directory's viewer folder, which is emptied first so that only files from this
        // run get packed.
        if (exportToISO || writeToCD) {
            folder = FileTools.getTempDir() + "viewer";

            File fViewerFolder = new File(folder);
            if (fViewerFolder.exists()) {
                FileTools.deleteAllFiles(fViewerFolder);
            }
            fViewerFolder.mkdirs();
        }

        // For ISO and disc output this name later becomes the ISO file name; otherwise it is the
        // base name of each DICOM file.
        String fileName = exportDlg.getFileName();

        // Export type 0 selects the processed image with drawAnnotations set. Any other value lets
        // exportDicomImage copy the stored DICOM bytes when the source is already DICOM and
        // headers are not regenerated.
        int exportType = exportDlg.getExportType();
        boolean askForOverwrite = true;

        boolean useProcImage = false;
        boolean anonymizeDICOMFile = exportDlg.isAnonymizeDICOMSelected();
        // Info files are forced on for ISO and disc output, even when the dialog option is off.
        boolean writeInfoFile = exportDlg.isWriteInfoFileSelected() || exportToISO || writeToCD;

        // Regenerating headers forces the saveImage path even for images stored as DCM.
        boolean regenerateDICOMHeaders = exportDlg.isRegenerateDICOMHeadersSelected();

        if (exportType == 0) {
            useProcImage = true;
        }

        // 1-based index that numbers the files. It ends at numImages + 1 and is then passed to the
        // ISO thread as the start count.
        int n = 1;
        int numImages = images.size();

        ProgressMonitor progressMonitor = null;

        // Each image adds 10 to the progress range, and a disc burn reserves 50 more. For example,
        // 3 images burned to disc give a range of 0..80, and the loop leaves progress at 30.
        int STEP_SIZE = 10;
        int progressMax = STEP_SIZE * numImages;

        // A single image exported to a folder or ISO gets no monitor, so progressMonitor stays
        // null and the ISO thread receives null.
        if (numImages > 1 || writeToCD) {
            if (writeToCD) {
                progressMax += 50;
            }

            progressMonitor =
                    new ProgressMonitor(
                            exportDlg,
                            ResImg.T_LOADING_IMAGES,
                            ResImg.T_PLEASE_WAIT,
                            0,
                            progressMax
                    );
            // Zero delays make the monitor pop up at once instead of after the default wait.
            progressMonitor.setMillisToDecideToPopup(0);
            progressMonitor.setMillisToPopup(0);
            progressMonitor.setProgress(0);
        }

        // Images are exported one after another on the calling thread. A declined or failed image
        // is skipped and the loop continues with the next one.
        for (CDecodedImage cdimage : images) {
            ImageInfo info = cdimage.getImageInfo();
            CPerson operator = ExportTools.getOperatorForImage(resourceProxy, info);

            String imgFolder = folder;

            if (exportToISO || writeToCD) {
                // Inside the staging folder, images live in an images subfolder. mkdirs runs for
                // every image and does nothing once the folder exists.
                imgFolder = folder + FileTools.getFileSeparator() + "images";
                File f = new File(imgFolder);
                f.mkdirs();
            }

            // A true result means the file was written; only then is the export recorded.
            if (exportDicomImage(
                    source,
                    cdimage,
                    imgFolder,
                    fileName,
                    useProcImage,
                    numImages,
                    n,
                    regenerateDICOMHeaders,
                    anonymizeDICOMFile,
                    writeInfoFile,
                    patient,
                    operator,
                    clocalSettings,
                    clientWorkstation,
                    imgProxy
            )) {
                //Add case history notes
                if (dentalRecordServices != null) {
                    dentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(), auser);
                }
            }

            if (progressMonitor != null) {
                // Progress reaches n * 10 after image n, e.g. 20 after the second image.
                progressMonitor.setProgress(n * STEP_SIZE);
            }
            n++;
        }

        // The suffix check ignores case: "case" becomes "case.iso", while "case.ISO" is kept as
        // is. The ISO goes to the folder chosen in the dialog, not to the staging folder.
        if (exportToISO || writeToCD) {
            String suffix = ".iso";
            if (!fileName.toLowerCase().endsWith(suffix)) {
                fileName = fileName + suffix;
            }
            final String isoFilename =
                    exportDlg.getFolder() + FileTools.getFileSeparator() + fileName;
            // Locals are copied into finals so the anonymous Runnable can capture them.
            final String fFolder = folder;
            final ProgressMonitor fMonitor = progressMonitor;
            final int startCount = n;
            final int stopCount = progressMax;

            // ISO creation or burning runs on a new thread that is never joined, so the method may
            // return while the viewer export is still running.
            Thread t = new Thread(
                    new Runnable() {
                        public void run() {
                            // exportToISO takes precedence when both flags are set; only the ISO
                            // branch receives the target file name.
                            if (exportToISO) {
                                ExportTools.exportWithViewerToISO(
                                        source,
                                        isoFilename,
                                        fFolder,
                                        app,
                                        fMonitor,
                                        startCount,
                                        stopCount
                                );
                            } else if (writeToCD) {
                                ExportTools.exportWithViewerAndBurn(
                                        source,
                                        fFolder,
                                        app,
                                        fMonitor,
                                        startCount,
                                        stopCount
                                );
                            }

                        }

                    }
            );

            t.start();
        }

        // Cleared only after the whole image loop has run.
        openImages.clear();
        openImages = null;

        // Runs after every export that passed the dialog, even when single images failed. A
        // failure here is only logged and shown in an error dialog.
        try {
            exportDlg.updateSettings(baseProxy, clientWorkstation.getDeviceID());
        } catch (Throwable e) {
            String msg = e.getMessage();
            RxLogWriter.writeLogMsg(msg, true);

            JOptionPane.showMessageDialog(
                    source,
                    msg,
                    ResImg.L_EXPORT,
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Writes one image as a DICOM file. Returns true on success, and false when the user declines
     * to overwrite or any step fails. An image stored as DCM is copied byte for byte from the
     * server when the original is wanted and headers are not regenerated. Every other case goes
     * through DcmImage.saveImage. The info file, if requested, is written only after the image
     * file.
     */
    private static boolean exportDicomImage(
            Component source,
            CDecodedImage cdimage,
            String folder,
            String name,
            boolean useProcessedImage,
            int numImages,
            int n,
            boolean regenerateDICOMHeaders,
            boolean anonymizeDICOMFile,
            boolean writeInfoFile,
            CPatient patient,
            CPerson operator,
            CLocalSettings clocalSettings,
            Device clientWorkstation,
            IImagingProxy imagingProxy) {
        // format and the local askForOverwrite are fixed values; the DCM info format is passed as
        // a literal further down.
        String format = "DCM";
        String suffix = ".DCM";
        String infoSuffix = ".txt";
        boolean askForOverwrite = true;
        boolean drawAnnotations = false;
        File file = null;

        // With several images, each file gets its 1-based index before the extension: name "scan"
        // with n = 2 gives scan_2.DCM and scan_2.txt. A single image keeps the name and drops the
        // .DCM suffix when the lower-cased name already ends with it.
        if (numImages > 1) {
            suffix = "_" + n + suffix;
            infoSuffix = "_" + n + infoSuffix;
        } else {
            if (name.toLowerCase().endsWith(suffix)) {
                suffix = "";
            }
        }

        String path = folder + FileTools.getFileSeparator() + name + suffix;
        String infofilePath = folder + FileTools.getFileSeparator() + name + infoSuffix;

        // askForOverwrite is always true here, so an existing file always triggers a yes/no
        // question. Any answer other than yes skips this image with false.
        if (askForOverwrite) {
            file = new File(path);
            if (file.exists()) {
                int opt = JOptionPane.showConfirmDialog(
                        source,
                        RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + path,
                        ResImg.L_EXPORT,
                        JOptionPane.YES_NO_OPTION
                );

                if (opt != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
        }

        // The processed path draws the annotations into the saved pixels.
        if (useProcessedImage) {
            drawAnnotations = true; //set annotation when saving
        } else {
            // Each link is null-checked in order. Any null, a non-DCM format or a request for
            // regenerated headers falls through to saveImage below.
            if (
                    (cdimage != null)
                            && (cdimage.getCImage() != null)
                            && (cdimage.getCImage().getImageInfo() != null)
                            && (cdimage.getCImage().getImageInfo().getImageFormat() != null)
                            && (cdimage.getCImage().getImageInfo().getImageFormat()).equalsIgnoreCase("DCM")
                            && !regenerateDICOMHeaders
            ) {
                // Only the info and the attributes are carried into the request object; null is
                // passed as its second argument.
                CImage cimage = new CImage(cdimage.getCImage().getImageInfo(), null);
                cimage.setAttributes(cdimage.getCImage().getAttributes());
                byte[] arrImage;
                try {
                    // Server errors are logged, shown to the user, and end this image with false.
                    arrImage = imagingProxy.getOrigImageData(cimage);
                } catch (Throwable e) {
                    String msg = ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + e;
                    RxLogWriter.writeLogMsg(msg, false);

                    JOptionPane.showMessageDialog(
                            source,
                            msg,
                            ResImg.L_EXPORT,
                            JOptionPane.ERROR_MESSAGE
                    );
                    return false;
                }

                try {
                    // Write failures are logged with the target path and shown in an error dialog,
                    // ending this image with false.
                    FileTools.writeByteArr(path, arrImage, false);
                } catch (Throwable e) {
                    String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
                    RxLogWriter.writeLogMsg(msg, true);

                    JOptionPane.showMessageDialog(
                            source,
                            msg,
                            ResImg.L_EXPORT,
                            JOptionPane.ERROR_MESSAGE
                    );
                    return false;
                }

                // The info file of a copied DICOM keeps DCM as its format.
                if (writeInfoFile) {
                    writeInfoFile(cdimage, "DCM", patient, operator, infofilePath, anonymizeDICOMFile);
                }
                
                // Returns early so the copied file is not replaced by saveImage below.
                return true;
            }

        }

        try {
            // clocalSettings and clientWorkstation must be non-null; the AE title is looked up by
            // the workstation's device ID.
            String clientAeTitle = clocalSettings.getDefaultClientAeTitle(clientWorkstation.getDeviceID());
            CStudy study = null; //TODO pass study if exists

            boolean sendVOI_LUT = false;
            String forcedSOPClasses[] = null;
            String forcedModalities[] = null;

            // Writes one file per frame (frame count 1), without a custom image size, study,
            // related series, VOI LUT or forced SOP classes and modalities. The two flags decide
            // whether annotations are drawn and whether the file is anonymized.
            DcmImage.saveImage(
                    clientAeTitle,
                    patient,
                    cdimage,
                    useProcessedImage,
                    false, //we don't export with custom image size yet
                    study,
                    path,
                    null, //TODO pass relatedCSeries, if exists
                    drawAnnotations,
                    anonymizeDICOMFile,
                    1, //TODO - add possibility to export multiframe files, for now we create one file per frame
                    sendVOI_LUT,
                    forcedSOPClasses,
                    forcedModalities
            );
        } catch (DicomException de) {
            // Unlike the copy path, saveImage failures are only logged with a stack trace. No
            // dialog is shown, and the caller gets false.
            RxLogWriter.writeLogMsg("ImgExporter:exportDicomImage - ", de);
            RxLogWriter.writeStackTrace(de);
            return false;
        } catch (IOException ioe) {
            RxLogWriter.writeLogMsg("ImgExporter:exportDicomImage - ", ioe);
            RxLogWriter.writeStackTrace(ioe);
            return false;
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("ImgExporter:exportDicomImage - ", e);
            RxLogWriter.writeStackTrace(e);
            return false;
        }

        // Reached only after saveImage succeeded, so a failed image never leaves an info file
        // behind.
        if (writeInfoFile) {
            writeInfoFile(cdimage, "DCM", patient, operator, infofilePath, anonymizeDICOMFile);
        }

        return true;
    }

    /**
     * Info file for a standard export: delegates with enhancedCT false and no proFace file path.
     */
    public static void writeInfoFile(
            CDecodedImage cdimage,
            String format,
            CPatient cpatient,
            CPerson operator,
            String infofilePath,
            boolean anonymize
    ) {
        writeInfoFile(cdimage, format, cpatient, operator, infofilePath, anonymize, false, null);
    }

    /**
     * Writes the text info file for one exported image. A new ImageInfo is built from the image's
     * info and given the new format. Radiology findings are merged into the CImage first when a
     * RadiologyController instance exists, and then ExportTools writes the file. Every error,
     * including a null cdimage, is caught and only logged, so a missing info file never changes an
     * export's result.
     */
    public static void writeInfoFile(
            CDecodedImage cdimage,
            String format,
            CPatient cpatient,
            CPerson operator,
            String infofilePath,
            boolean anonymize,
            boolean enhancedCT,
            String proFaceFilePath
    ) {
        try {

            CImage cimage = cdimage.getCImage();
            // The format is set on this new object rather than on cimage's own info.
            ImageInfo infoToWrite = new ImageInfo(cimage.getImageInfo());

            //set new format
            infoToWrite.setImageFormat(format);

            //make sure that finding data gets into the image info
            RadiologyController ctrl = RadiologyController.getInstance();
            if (ctrl != null) {
                // The CImage itself is updated here, not the infoToWrite object built above.
                ctrl.updateFindingsToCImage(cimage, false);

            }

            ExportTools.writeImageInfoFile(
                    cimage,
                    cpatient,
                    operator,
                    infofilePath,
                    infoToWrite,
                    anonymize,
                    enhancedCT,
                    proFaceFilePath
            );
        } catch (Throwable e) {
            RxLogWriter.writeLogMsg("ImgExporter: writeInfoFile: Error writing infoFile: ", e);
        }
    }

    /**
     * Exports a given list of images without a main frame and without e-mail. The null frame
     * disables the frame-only option in the dialog and skips implant painting, which is why the
     * null stlSplitter passed here is never used.
     */
    public static void exportImages(
            Component source,
            CLocalSettings clocalSettings,
            CUser auser,
            CPatient m_CPatient,
            IRxApplication app,
            LinkedList<CDecodedImage> images
    ) {
        exportImages(
                source,
                clocalSettings,
                auser,
                m_CPatient,
                app,
                false,
                null,
                images,
                null
        );
    }

    /**
     * Exports the images viewed in mainImgFrame, either to files or, when bSendEmail is true, as
     * e-mail attachments. stlSplitter supplies voxel data for implants that have a source file.
     */
    public static void exportImages(
            Component source,
            CLocalSettings clocalSettings,
            CUser auser,
            CPatient m_CPatient,
            IRxApplication app,
            boolean bSendEmail,
            MainImageFrame mainImgFrame,
            STLSplitter stlSplitter
    ) {
        exportImages(
                source,
                clocalSettings,
                auser,
                m_CPatient,
                app,
                bSendEmail,
                mainImgFrame,
                null,
                stlSplitter
        );

    }

    //alternativeImages are exported when there is no main image frame
    private static void exportImages(
            Component source,
            CLocalSettings clocalSettings,
            CUser auser,
            CPatient m_CPatient,
            IRxApplication app,
            boolean bSendEmail,
            MainImageFrame mainImgFrame,
            LinkedList<CDecodedImage> alternativeImages,
            STLSplitter stlSplitter
    ) {
        // Shared path of both public overloads. It reads the dialog options and may replace the
        // images with one rendering of the whole frame. It then exports each image through
        // exportImage, records each success, and collects the written paths. Finally it hands the
        // files to a mail thread or to an ISO or disc thread.
        IImagingProxy m_ImagingProxy = app.getImagingProxy();
        JFrame frame = app.getMainFrame();
        IDentalRecordServices dentalRecordServices = (IDentalRecordServices) app.getServiceProvider(IDentalRecordServices.class);
        Device clientWorkstation = app.getClientWorkstation();

        CEmail sendMail = null;

        // The mail object is created before any dialog is shown. If creating it throws, the user
        // sees an error and nothing is exported.
        if (bSendEmail) {
            try {
                sendMail = new CEmail();
            } catch (Throwable t) {
                String msg = "Failed to load PmMail.dll/PmMail_64.dll";
                RxLogWriter.writeLogMsg(msg, false);
                String title = "Email";
                int fmessageType = JOptionPane.ERROR_MESSAGE;
                JOptionPane.showMessageDialog(frame, msg, title, fmessageType);
                return;
            }
        }

        //Retrieve the selected icons
        LinkedList<CDecodedImage> imagesToExport = null;
        // Passed to getViewedImages and cleared at the end; it stays empty when no frame is given.
        LinkedList openImages = new LinkedList();
        if (mainImgFrame != null) {
            imagesToExport = mainImgFrame.getViewedImages(openImages);
        } else {
            imagesToExport = alternativeImages;
        }

        // A null list is replaced by an empty one so the size calls and the loop work; an empty
        // list exports nothing.
        if (imagesToExport == null) {
            imagesToExport = new LinkedList();
        }


        boolean disableViewExport = (mainImgFrame == null);
        ExportDlg exportDlg = null;

        // There are two dialog variants: one for e-mail, and one for file export that also learns
        // whether a frame is present.
        if (bSendEmail) {
            exportDlg = new ExportDlg(frame, source, m_CPatient, clocalSettings, bSendEmail, imagesToExport.size());
        } else {
            exportDlg = new ExportDlg(frame, source, disableViewExport, imagesToExport != null ? imagesToExport.size() : 0, m_CPatient, clocalSettings);
        }
        exportDlg.setVisible(true);

        // A non-zero return value cancels before any folder is prepared.
        if (exportDlg.getReturnValue() != 0) {
            return;
        }
        
        IResourceProxy resourceProxy = app.getResourceProxy();
        IBaseProxy baseProxy = app.getBaseProxy();
        
        boolean exportToISO = exportDlg.isExportToISOSelected();
        boolean writeToCD = exportDlg.isBurnToCDSelected();
        boolean exportWithViewer = exportToISO || writeToCD;

        String baseFolder = exportDlg.getFolder();
        String imgFolder = baseFolder;

        // Viewer output is staged under the temp directory. baseFolder becomes the viewer root
        // that is packed later, and imgFolder is its images subfolder, where the files are
        // written.
        if (exportWithViewer) {
            //add images subfolder for viewer
            baseFolder = FileTools.getTempDir() + "viewer";
            imgFolder = baseFolder + FileTools.getFileSeparator() + "images";

            //remove all files in temp folder for viewer
            File fViewerFolder = new File(baseFolder);
            if (fViewerFolder.exists()) {
                FileTools.deleteAllFiles(fViewerFolder);
            }

            //create (images) subfolder
            fViewerFolder = new File(imgFolder);
            fViewerFolder.mkdirs();
        }

        String fileName = exportDlg.getFileName();
        // Viewer exports always include info files.
        boolean writeInfoFile = exportDlg.isWriteInfoFileSelected() || exportWithViewer;
        boolean burnFooter = exportDlg.isBurnFooterSelected();

        int exportType = exportDlg.getExportType();
        boolean askForOverwrite = true;
        // Export type 2 with a frame replaces the image list with one synthetic jpg image holding
        // the rendered frame, so exactly one image file is written.
        if (
                exportType
                        == 2
                        && mainImgFrame != null
        ) { //export the complete frame with annotations etc as a single jpg
            BufferedImage viewImage = mainImgFrame.getFrameAsSingleImage();

            // The synthetic image takes the patient ID of the first viewed image, or 0 when there
            // is none, and the current user as its operator.
            int patientId = 0;
            if (imagesToExport != null && imagesToExport.size() > 0) {
                CDecodedImage cdi = imagesToExport.getFirst();
                if (cdi != null) {
                    patientId = cdi.getImageInfo().getPatientID();
                }
            }

            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setPatientID(patientId);
            if (auser != null) {
                imageInfo.setOperatorID(auser.getPersonID());
            }
            imageInfo.setImageFormat("jpg");
            imageInfo.setImageDate(RxTimeTools.getDateInt());
            imageInfo.setImageTime(RxTimeTools.getTimeInt());

            CImage cimage = new CImage(imageInfo, null);
            CDecodedImage cdimage = new CDecodedImage(cimage);
            cdimage.setImage(viewImage);

            imagesToExport = new LinkedList();
            imagesToExport.add(cdimage);
        }

        int n = 1;
        // Counted after the possible type 2 replacement, so a frame export always has one image.
        int numImages = imagesToExport.size();
        String infoSuffix = ".txt";
        int numFiles = 0;

        String[] strFileNames;

        // There is room for every possible file: two slots per image with info files (image and
        // .txt), one slot otherwise. For example, 3 images with info files give 6 slots.
        if (writeInfoFile) {
            numFiles = numImages * 2;
            strFileNames = new String[numImages * 2];
        } else {
            numFiles = numImages;
            strFileNames = new String[numImages];
        }

        // Next free e-mail attachment position; only successful exports advance it.
        int nEmailImag = 0;
        for (CDecodedImage cdimage : imagesToExport) {
            // Type 0 uses the dialog's format for every image, and any format starting with "jpe"
            // becomes jpg. Other types keep each image's own format, which exportImage may still
            // change.
            String format = cdimage.getImageInfo().getImageFormat();
            if (exportType == 0) {
                //use the format selected in the dialog
                format = exportDlg.getFormat();
                if (format.toLowerCase().startsWith("jpe")) {
                    format = "jpg";
                }
            }

            ImageInfo info = cdimage.getImageInfo();
            // Both the patient and the operator are looked up from the image's own info rather
            // than from the given patient.
            CPatient cpatient = ExportTools.getCPatientForImage(resourceProxy, info);//cimage patient or form/main view-patient?
            CPerson operator = ExportTools.getOperatorForImage(resourceProxy, info);

            //fall back to the given patient if the image patient was not found
            if (cpatient == null) {
                cpatient = m_CPatient;
            }

            // E-mail exports go to the JVM temp directory with any trailing separator stripped.
            // Each file is named by patient ID and image ID, so patient 12 and image 345 give
            // 12_345.
            if (bSendEmail) {
                baseFolder = System.getProperty("java.io.tmpdir");
                int nLen = baseFolder.length();
                imgFolder = baseFolder.endsWith(File.separator) ? baseFolder.substring(0, nLen - 1) : baseFolder;

                fileName = Integer.toString(info.getPatientID()) + "_" + Integer.toString(info.getImageID());

                // When global setting 56 is positive and a patient is given, the name is built
                // from the patient instead.
                if (m_CPatient != null && RxSettings.getGN(56, 0) > 0) {
                    fileName = ExportTools.getExportFilenameFromPatientName(m_CPatient, info, fileName);
                }

            }

            CImage cimage = cdimage.getCImage();

            //we create a new paint view with painted implants for this image
            LinkedList<Implant> implants = cimage.getImplants();
            // Each image gets its own paint view with annotations and measurements turned on;
            // exportImage paints from it for every type except 2.
            ImageView paintView = new ImageView(cdimage);
            paintView.setShowAnnotationsMode(true);
            paintView.setShowMeasurementsMode(true);

            // Implants are painted only when exporting from a frame with at least one implant.
            if (mainImgFrame != null && implants != null && implants.size() > 0) {
                Vector<ImplantShape2D> implantShapes = new Vector<>();
                // Calibration scale of the image, passed to each implant shape as its pixel size.
                double pixelSize = cimage.getCalibScale();

                if (implants != null) {
                    for (Implant imp : implants) {
                        // Implants with status 3 are left out of the painted image.
                        if (imp.getStatus() != 3) {
                            ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);

                            String stlSource = imp.getSourceFile();
                            if (stlSource != null) {
                                // A non-null stlSplitter is needed whenever an implant has a
                                // source file.
                                implant.setVoxelBytes(stlSplitter.getVoxelBytes(stlSource));
                            }

                            implantShapes.add(implant);
                        }
                    }
                }

                paintView.updateImplants(implantShapes);
            }

            // n++ passes the current 1-based index and then advances it, so after the call n is
            // one past this image's index. askForOverwrite is true for every image.
            String path = exportImage(
                    source,
                    imgFolder,
                    fileName,
                    cdimage,
                    numImages,
                    n++,
                    exportType,
                    true,
                    format,
                    m_ImagingProxy,
                    writeInfoFile,
                    burnFooter,
                    bSendEmail,
                    cpatient,
                    operator,
                    paintView
            );

            // A null path means the user declined to overwrite or the export failed. Such images
            // get no note and no file slot.
            if (path != null) {
                //Add case history notes
                if (dentalRecordServices != null) {
                    dentalRecordServices.insertImageExportedCaseHistoryNote(cdimage.getCImage(), auser);
                }

                if (bSendEmail) {
                    if (writeInfoFile) {
                        // E-mail slots are filled densely by nEmailImag, so a skipped image leaves
                        // no gap. With info files, the second successful image takes slots 2 and
                        // 3.
                        strFileNames[nEmailImag * 2] = path;
                        String infofilePath = imgFolder + FileTools.getFileSeparator() + fileName + infoSuffix;
                        strFileNames[nEmailImag * 2 + 1] = infofilePath;
                    } else {
                        strFileNames[nEmailImag] = path;
                    }
                    nEmailImag++;
                } else {
                    if (writeInfoFile) {
                        try {
                            // n was already advanced, so n - 2 is this image's 0-based index. The
                            // first image has n = 2 here, takes slots 0 and 1, and its info path
                            // ends in _1.txt.
                            strFileNames[(n - 2) * 2] = path;
                            String infofilePath =
                                    imgFolder
                                            + FileTools.getFileSeparator()
                                            + fileName
                                            + "_"
                                            + Integer.toString(n - 1)
                                            + infoSuffix;
                            strFileNames[(n - 2) * 2 + 1] = infofilePath;
                        } catch (Exception ex) {
                            System.out.println("ExportImages: Out of index!");
                        }
                    } else {
                        try {
                            strFileNames[n - 2] = path;
                        } catch (Exception ex) {
                            System.out.println("ExportImages: Out of index!");
                        }
                    }
                }
            }
        } //end for

        // The mail thread sends the files and then deletes them; this method does not wait for it.
        if (bSendEmail) {
            final CEmail sendMailTemp = sendMail;
            // Final copies so the Runnable can capture the mail object and the slot count.
            final int numFilesTemp = numFiles;
            Thread mailThread = new Thread(new Runnable() {
                public void run() {
                    onSendEmailThread(source, sendMailTemp, strFileNames, numFilesTemp);
                }
            });
            mailThread.start();
        } else if (exportToISO || writeToCD) {
            // Same .iso naming as the DICOM path. The ISO is written to the dialog folder, while
            // the staging root is what gets packed.
            String suffix = ".iso";
            if (!fileName.toLowerCase().endsWith(suffix)) {
                fileName = fileName + suffix;
            }
            final String isoFilename =
                    exportDlg.getFolder() + FileTools.getFileSeparator() + fileName;
            final String fFolder = baseFolder;
            // Uses a fixed range of 0..100 that starts at 1; the export tools receive 1 and 100 as
            // the start and stop counts.
            final ProgressMonitor progressMonitor =
                    new ProgressMonitor(
                            exportDlg,
                            ResImg.L_EXPORT,
                            ResImg.T_PLEASE_WAIT,
                            0,
                            100
                    );
            progressMonitor.setMillisToDecideToPopup(0);
            progressMonitor.setMillisToPopup(0);
            progressMonitor.setProgress(1);

            // Viewer packing runs in the background; ISO takes precedence when both flags are set.
            Thread t = new Thread(
                    new Runnable() {
                        public void run() {
                            if (exportToISO) {
                                ExportTools.exportWithViewerToISO(
                                        source,
                                        isoFilename,
                                        fFolder,
                                        app,
                                        progressMonitor,
                                        1,
                                        100
                                );
                            } else if (writeToCD) {
                                ExportTools.exportWithViewerAndBurn(
                                        source,
                                        fFolder,
                                        app,
                                        progressMonitor,
                                        1,
                                        100
                                );
                            }

                        }

                    }
            );

            t.start();

        }

        openImages.clear();
        openImages = null;

        // Runs right after an e-mail or viewer thread was started, without waiting for it.
        try {
            exportDlg.updateSettings(baseProxy, clientWorkstation.getDeviceID());
        } catch (Throwable e) {
            String msg = e.getMessage();
            RxLogWriter.writeLogMsg(msg, true);

            JOptionPane.showMessageDialog(
                    source,
                    msg,
                    ResImg.L_EXPORT,
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Runs on the mail thread. It initializes the mail library, sends the collected files, and
     * turns a non-zero result code into a message built from the resource strings. That message is
     * printed, logged and shown in an error dialog. The files are deleted afterwards whether
     * sending worked, failed or the library could not be initialized. Any exception is printed and
     * swallowed.
     */
    private static void onSendEmailThread(Component source, CEmail sendMail, String[] strFileNames, int numFiles) {
        // A null mail object means there is nothing to send, and nothing is deleted.
        if (sendMail == null) return;
        try {
            // An initialization failure is only printed; the deletion loop below still runs.
            if (!CEmail.InitLib()) {
                System.out.println("Cannot init mail lib");
            } else {
                // A result of 0 counts as success and produces no message.
                int nRes = CEmail.SendMmail("Exported Image from Romexis", strFileNames);
                if (nRes != 0) {
                    System.out.println(ResImg.E_MAIL_SEND + " ERRN=" + Integer.toString(nRes));
                    String strMessage = ResImg.E_MAIL_SEND + "\n";
                    // Codes without a case, such as 7 or 13, show the number followed by the
                    // default message, e.g. "<error>\n7 : <default>".
                    switch (nRes) {
                        case 1:
                            strMessage = strMessage + ResImg.E_MAIL_USER_ABORT;
                            break;
                        case 2:
                            strMessage = strMessage + ResImg.E_MAIL_FAILURE;
                            break;
                        case 3:
                            strMessage = strMessage + ResImg.E_MAIL_LOGIN_FAILURE;
                            break;
                        case 4:
                            strMessage = strMessage + ResImg.E_MAIL_DISK_FULL;
                            break;
                        case 5:
                            strMessage = strMessage + ResImg.E_MAIL_INSUFFICIENT_MEMORY;
                            break;
                        case 6:
                            strMessage = strMessage + ResImg.E_MAIL_ACCESS_DENIED;
                            break;
                        case 9:
                            strMessage = strMessage + ResImg.E_MAIL_TOO_MANY_FILES;
                            break;
                        case 10:
                            strMessage = strMessage + ResImg.E_MAIL_TOO_MANY_RECIPIENTS;
                            break;
                        case 11:
                            strMessage = strMessage + ResImg.E_MAIL_ATTACHMENT_NOT_FOUND;
                            break;
                        case 12:
                            strMessage = strMessage + ResImg.E_MAIL_ATTACHMENT_OPEN_FAILURE;
                            break;
                        case 14:
                            strMessage = strMessage + ResImg.E_MAIL_UNKNOWN_RECIPIENT;
                            break;
                        case 15:
                            strMessage = strMessage + ResImg.E_MAIL_BAD_RECIPTYPE;
                            break;
                        case 16:
                            strMessage = strMessage + ResImg.E_MAIL_NO_MESSAGES;
                            break;
                        case 17:
                            strMessage = strMessage + ResImg.E_MAIL_INVALID_MESSAGE;
                            break;
                        case 18:
                            strMessage = strMessage + ResImg.E_MAIL_TEXT_TOO_LARGE;
                            break;
                        case 19:
                            strMessage = strMessage + ResImg.E_MAIL_INVALID_SESSION;
                            break;
                        case 22:
                            strMessage = strMessage + ResImg.E_MAIL_MESSAGE_IN_USE;
                            break;
                        case 23:
                            strMessage = strMessage + ResImg.E_MAIL_NETWORK_FAILURE;
                            break;
                        case 25:
                            strMessage = strMessage + ResImg.E_MAIL_INVALID_RECIPS;
                            break;
                        case 26:
                            strMessage = strMessage + ResImg.E_MAIL_NOT_SUPPORTED;
                            break;
                        default:
                            strMessage = strMessage + Integer.toString(nRes);
                            strMessage = strMessage + " : ";
                            strMessage = strMessage + ResImg.E_MAIL_DEFAULT;
                            break;
                    }
                    System.out.println(strMessage);
                    RxLogWriter.writeLogMsg(strMessage, true);

                    JOptionPane.showMessageDialog(
                            source,
                            strMessage,
                            ResImg.L_EXPORT,
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            }

            //remove the temporary export files
            for (int i = 0; i < numFiles; i++) {
                // Only the first numFiles slots are visited, matching the array size chosen in
                // exportImages; each slot naming an existing file is removed.
                File f = new File(strFileNames[i]);
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Writes one image to folder and returns its path, or null when the user declines to overwrite
     * or reading or writing fails. Type 1 writes the original bytes. Other types write a rendered
     * BufferedImage in the chosen format, painted from paintView except for type 2, with an
     * optional info footer. When writeInfoFile is set, a .txt info file is written next to it;
     * info-file errors are only logged and do not change the result.
     */
    public static String exportImage(
            Component source,
            String folder,
            String name,
            CDecodedImage cdimage,
            int numImages,
            int nimg,
            int exportType,
            boolean askForOverwrite,
            String reqsuffix,
            IImagingProxy m_ImagingProxy,
            boolean writeInfoFile,
            boolean burnInfoFooter,
            boolean bSendByEmail,
            CPatient cpatient,
            CPerson operator,
            ImageView paintView
    ) {
        // cdimage must be non-null; its info drives the original-format choice and the type 1
        // request.
        ImageInfo info = cdimage.getImageInfo();
        String infoSuffix = ".txt";
        String fmt;

        // Format cases traced: type 1 keeps the stored format; type 0 with DCM requested gives
        // tif; type 1 in viewer mode gives png; type 2 uses reqsuffix as is.
        if (exportType == 1) { //Export Original Image
            fmt = info.getImageFormat();
        } else {
            fmt = reqsuffix;
        }

        if (exportType == 0 && fmt.equalsIgnoreCase("DCM")) {
            fmt = "tif";
        }

        //export always as .png if is viewer
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) && exportType == 1) {
            fmt = "png";
        }

        // With 3 images, index 2 and fmt jpg, the files are name_2.jpg and name_2.txt. E-mail
        // exports never get the index, which matches the info path that exportImages records for
        // attachments.
        String suffix = "." + fmt;

        //Do not use underscore numbers on email export
        if (numImages > 1 && !bSendByEmail) {
            suffix = "_" + nimg + suffix;
            infoSuffix = "_" + nimg + infoSuffix;
        } else {
            if (name.toLowerCase().endsWith(suffix)) {
                //Append the suffix only if
                //the name does not already end with suffix
                suffix = "";
            }
        }

        // Info and image paths share the base name, so the .txt sits next to the image.
        String path = folder + FileTools.getFileSeparator() + name + suffix;
        String infofilePath = folder + FileTools.getFileSeparator() + name + infoSuffix;

        //Check overwrite
        if (askForOverwrite) {
            File file = new File(path);
            if (file.exists()) {
                int opt = JOptionPane.showConfirmDialog(
                        source,
                        RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + path,
                        ResImg.L_EXPORT,
                        JOptionPane.YES_NO_OPTION
                );

                if (opt != JOptionPane.YES_OPTION) {
                    return null;
                }
            }
        }

        //Write the data
        boolean anonymize = false;
        // Info files written here are never anonymized, because anonymize stays false.
        if (exportType == 1) { //1= Original Image

            // A fresh CImage carries the info and any pre-read attributes for the server request.
            CImage cimage = new CImage(info, null);

            //If there are any pre-read attributes
            //associated with the cimage--pass it to the call
            cimage.setAttributes(cdimage.getCImage().getAttributes());

            byte[] arrImage;
            try {
                // In viewer mode the decoded original is encoded as PNG in memory instead of being
                // fetched from the server, which matches the png extension chosen above.
                if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
                    System.out.println("ImgExporter:exportImage:viewer original, forcing png format");

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ImageIO.write(cdimage.getOrigImage(), "png", bos);
                    arrImage = bos.toByteArray();
                    bos.close();
                } else {
                    arrImage = m_ImagingProxy.getOrigImageData(cimage);
                }

            } catch (Throwable e) {
                // Read and write failures are both logged and shown, and both return null.
                String msg = ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + e;
                RxLogWriter.writeLogMsg(msg, false);

                JOptionPane.showMessageDialog(
                        source,
                        msg,
                        ResImg.L_EXPORT,
                        JOptionPane.ERROR_MESSAGE
                );
                return null;
            }

            try {
                FileTools.writeByteArr(path, arrImage, false);
            } catch (Throwable e) {
                String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);

                JOptionPane.showMessageDialog(
                        source,
                        msg,
                        ResImg.L_EXPORT,
                        JOptionPane.ERROR_MESSAGE
                );
                return null;
            }
        } else {
            boolean readOnly = true;

            // true is passed to getDisplayImage as given. For type 2 this display image is written
            // without painting.
            BufferedImage image = cdimage.getDisplayImage(true);

            if (exportType != 2) //paint annotations, implants and measurements of the paint view into the image
            {
                // For every non-original type other than 2, the painted image replaces the display
                // image.
                image = ImagePaintTools.getPaintedImage(cdimage, paintView);
            }

            // The fallbacks when no image was produced are the thumbnail and then the plain image.
            // If all are null, nothing is written and null is returned.
            if (image == null) {
                System.out.println("ImgExporter:exportImage:getDisplayImage returned null");
                System.out.println("ImgExporter:exportImage:image has thumbnail:" + cdimage
                        .getCImage()
                        .hasThumbnail()
                        + ":is thumbnail:"
                        + cdimage
                        .getCImage()
                        .isThumbnail());
                image = cdimage.getImageThumbnail();
                if (image == null) {
                    System.out.println("ImgExporter:exportImage:getImageThumbnail returned null");
                    image = cdimage.getImage();
                    if (image == null) {
                        System.out.println("ImgExporter:exportImage:getImage returned null");
                        return null;
                    }
                }
            }

            // The footer makes the image taller, so it is added before writing.
            if (burnInfoFooter && image != null) {
                image = burnInfoToImageFooter(image, cdimage.getCImage(), cpatient, operator);
            }

            try {
                // true requests full-quality JPEG output; other formats take the plain ImageIO
                // path.
                writeBufferedImageToFile(image, fmt, path, true);

            } catch (Throwable e) {
                String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);

                JOptionPane.showMessageDialog(
                        source,
                        msg,
                        ResImg.L_EXPORT,
                        JOptionPane.ERROR_MESSAGE
                );
                return null;
            }

        }

        //Write the image info file alongside
        if (writeInfoFile) {
            // Re-read from cdimage because the type 1 branch worked on a separate request object.
            CImage cimage = cdimage.getCImage();
            ImageInfo origImageInfo = cimage.getImageInfo();

            try {
                // Type 1 keeps the original info unchanged, since the file has the stored format.
                // Other types write a new ImageInfo built from it with the exported format.
                ImageInfo infoToWrite = origImageInfo;
                //set new format
                if (exportType != 1) {
                    infoToWrite = new ImageInfo(origImageInfo);
                    infoToWrite.setImageFormat(fmt);
                }

                //make sure that finding data gets into the image info
                RadiologyController ctrl = RadiologyController.getInstance();
                if (ctrl != null) {
                    ctrl.updateFindingsToCImage(cimage, false);

                }

                // Uses the shorter ExportTools overload, without the enhancedCT and proFace
                // arguments.
                ExportTools.writeImageInfoFile(
                        cimage,
                        cpatient,
                        operator,
                        infofilePath,
                        infoToWrite,
                        anonymize
                );
            } catch (Throwable e) {
                RxLogWriter.writeLogMsg("ImgExporter: exportImage: Error writing infoFile: ", e);
            }
        }

        return path;
    }

    /**
     * Overload that writes jpg with the writer's default compression.
     */
    private static boolean writeBufferedImageToFile(
            BufferedImage image,
            String format,
            String path
    ) throws Exception {
        return writeBufferedImageToFile(
                image,
                format,
                path,
                false
        );
    }
    
    //with uncompressed set, jpg images are written at full quality
    public static boolean writeBufferedImageToFile(
            BufferedImage image,
            String format,
            String path,
            boolean uncompressed
    ) throws Exception {

        // Returns true when a writer accepted the image. For jpg or jpeg with uncompressed set,
        // each installed JPEG writer is tried in turn with explicit compression until one
        // succeeds; a failure is printed and the next writer is tried. Other formats use
        // ImageIO.write, where false means no writer was found; the available formats and writers
        // are then printed.
        boolean res = false;
        // The format match ignores case and surrounding spaces, so " JPEG " takes this path.
        if (uncompressed && ((format.trim().toLowerCase().equals("jpeg")) || (format.trim().toLowerCase().equals("jpg")))) {
            //we use our own method to write uncompressed jpg
            Iterator iter = ImageIO.getImageWritersByFormatName("jpg");

            FileImageOutputStream output = null;

            while (iter.hasNext()) {
                ImageWriter writer = (ImageWriter) iter.next();
                try {
                    ImageWriteParam iwp = writer.getDefaultWriteParam();
                    iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    // Quality 1 is the top of the 0..1 range that ImageWriteParam accepts.
                    iwp.setCompressionQuality(1);

                    File file = new File(path);
                    output = new FileImageOutputStream(file);
                    writer.setOutput(output);
                    IIOImage iioimage = new IIOImage(image, null, null);
                    writer.write(null, iioimage, iwp);
                    // On success the writer is disposed and the stream is closed and set to null,
                    // so the finally block does not close it a second time.
                    writer.dispose();

                    output.close();
                    output = null;

                    res = true;
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);

                } finally {
                    // After a failure, the stream opened for this writer is closed before the next
                    // writer reopens the same path.
                    if (output != null) {
                        output.close();
                    }
                }
            }
        } else {
            // IO errors from ImageIO propagate to the caller, as the method's throws clause
            // allows.
            res = ImageIO.write(image, format.trim(), new File(path));
            if (!res) {
                System.out.println("ImgExporter:exportImage:failed:unable to find writer for format:" + format);
                System.out.print("ImgExporter:exportImage:available formats:");
                for (String writer : ImageIO.getWriterFormatNames()) {
                    System.out.print(writer + ",");
                }
                System.out.println(".");
                Iterator i = ImageIO.getImageWritersByFormatName(format);
                while (i.hasNext()) {
                    ImageWriter iw = (ImageWriter) i.next();
                    System.out.println("ImgExporter:exportImage:available writers:" + iw.getClass().getName());
                }
            }
        }

        return res;
    }

    /**
     * Returns a new image with the original at the top and three white text lines below it:
     * patient display ID and name, the image parameter string, and the operator name (empty
     * without an operator). The lines are measured with the footer font on the original's
     * graphics. The result is as wide as the original or as the widest line plus margins,
     * whichever is larger, and keeps the original's image type. cpatient must be non-null.
     */
    public static BufferedImage burnInfoToImageFooter(
            BufferedImage origImage,
            CImage cimage,
            CPatient cpatient,
            CPerson operator
    ) {
        final int LINE_SEPARATION = 10;
        final int TEXT_X_OFFSET = 20;
        final int FONTSIZE = 32;

        //prepare info strings to draw
        int nameDispOrder = RxSettings.getGN(51, 0);
        // Name order comes from global setting 51 and the displayed patient ID from setting 52,
        // both defaulting to 0.
        String operatorName = "";
        if (operator != null) {
            operatorName =
                    operator.getName(nameDispOrder);
        }

        int pidUsage = RxSettings.getGN(52, 0);
        String patientId = cpatient.getDispID(pidUsage);

        String line1 = patientId + " : " + cpatient.getName(nameDispOrder);
        String line2 = cimage.getImageParamString();
        String line3 = operatorName;

        String[] lines = {line1, line2, line3};

        //paint the lines into dummy image to calculate the required footer dimensions
        Font footerFont = new Font("ffont", Font.PLAIN, FONTSIZE);

        // The original's graphics are used only for measuring and are disposed afterwards; nothing
        // is drawn onto the original.
        Graphics g = origImage.getGraphics();
        FontMetrics fm = g.getFontMetrics(footerFont);
        // Every line gets the font's full height, whatever its own text bounds are.
        int defLineHeight = fm.getHeight();
        // Height trace: one gap on top, plus line height and a gap per line. A font height of 38
        // gives 10 + 3 × 48 = 154 pixels.
        int footerHeight = LINE_SEPARATION;
        int maxWidth = -1;
        for (int i = 0; i < lines.length; i++) {
            Rectangle2D r2d = fm.getStringBounds(lines[i], g);

            footerHeight += defLineHeight + LINE_SEPARATION;

            int lineWidth = (int) r2d.getWidth();
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }
        // Left and right margins of 20 each, so a widest line of 600 needs a width of 640.
        maxWidth += 2 * TEXT_X_OFFSET;
        g.dispose();

        //create buffered image with same size and type but add height of footer
        int origWidth = origImage.getWidth();
        int origHeight = origImage.getHeight();
        int origType = origImage.getType();

        //new width of the image, may be larger then orig. image if info string requires more space
        int newWidth = origWidth;
        // An original wider than the text keeps its width; a narrower one gets a wider canvas.
        if (newWidth < maxWidth) {
            newWidth = maxWidth;
        }

        // The footer always adds height, even when every line is empty.
        int newHeight = origHeight + footerHeight;

        //create the new (to be written) image
        BufferedImage newImage = new BufferedImage(newWidth, newHeight, origType);
        // Everything is drawn on the new image; the original is left unchanged.
        Graphics2D g2d = newImage.createGraphics();

        g2d.setColor(Color.BLACK);
        // CLEAR sets every pixel, color and alpha, to zero. Areas beside a narrower original
        // therefore stay transparent for types with alpha and black for the others.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
        g2d.fill(
                new Rectangle2D.Float(0, 0, newWidth - 1,
                        newHeight - 1)
        );

        // Antialiased text keeps the footer readable at 32 points.
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        //draw the original image at the top, the footer text in white below it
        g2d.setColor(Color.WHITE);
        // SRC copies the original's pixels, including alpha, instead of blending them over the
        // cleared background.
        Composite c = AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f);
        g2d.setComposite(c);
        g2d.drawImage(origImage, 0, 0, null);

        g2d.setFont(footerFont);
        FontMetrics fontMet = g2d.getFontMetrics();
        int ascent = fontMet.getAscent();

        for (int i = 0; i < lines.length; i++) {
            // Each baseline starts below the original by one gap plus the ascent, then moves down
            // by line height plus a gap. With origHeight 1000, ascent 30 and height 38, the
            // baselines are 1040, 1088 and 1136.
            int posY = origHeight + LINE_SEPARATION + ascent + i * (defLineHeight + LINE_SEPARATION);
            g2d.drawString(lines[i], TEXT_X_OFFSET, posY);
        }

        // g2d is not disposed before the image is returned.
        return newImage;
    }

}
