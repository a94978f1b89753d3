package torrotor.module;
import java.awt.Cursor;
import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.uikit.RxPanel;
import torrotor.panoramic.SliceController;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Export3DDlg;
import torrotor.ui.ExportSurfaceScanDlg;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import romexis_lib_dicom.service.DcmImage;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

/**
 * Imaging module panel for 3D volumes and surface scans. The export handler shows its dialog on
 * the calling thread, then does all file work on a separate thread so the panel stays responsive.
 */
public class Img3DModule extends RxPanel
        implements IRxImagingModule, IImageLoadListener, I3DImagingServices {

    public IImagingProxy               m_ImagingProxy;
    public IBaseProxy                  m_BaseProxy;
    public IRxApplication              m_App;
    public CLocalSettings              m_CLocalSettings;
    public Device                      m_ClientWorkstation;
    public VoxelCubeUI                 m_VoxelCubeUI;
    public SurfaceScanUI               m_SurfaceScanUI;
    public ImageController             m_ImageController;
    public VoxelCube                   m_VoxelCube;
    protected CubeOrientation          m_ExplorerOrientation;
    protected CubeOrientation          m_PanoramicOrientation;
    protected JTabbedPane              m_TabbedPane;
    public AbstractUI                  m_CurrentUI;
    public CPatient                    m_CPatient;
    protected CUser                    m_CUser;
    protected AbstractButton            m_ButtonExport;

    protected static final Cursor WAIT_CURSOR    = Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR );
    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );

    public ProgressMonitor             m_ProgressMonitor;
    /**
     * Tab index that routes onExportImage to surface-scan export. Any other selected tab exports
     * the voxel cube.
     */
    protected int                      m_SurfaceScanIndex = 5;

    /**
     * Exports an image
     */
    protected void onExportImage() {
        // Resets the current view's edit state before a dialog takes focus.
        m_CurrentUI.setDefaultEditState();

        if ( m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex ) {
            // export the surface scan

            ExportSurfaceScanDlg exportSurfaceScanDlg = new ExportSurfaceScanDlg( this, m_ButtonExport, m_CLocalSettings );
            // With no surface-scan UI the checks are skipped and the dialog still shows, but no
            // export thread is started below.
            if (m_SurfaceScanUI != null) {
                if( !m_SurfaceScanUI.isShapeSelected() ) {
                    JOptionPane.showMessageDialog(m_App.getMainFrame(), "Please, select an image.",
                            ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                if( !m_SurfaceScanUI.isShapeExportable() ) {
                    JOptionPane.showMessageDialog(m_App.getMainFrame(), "This image can't be exported.",
                            ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            }

            exportSurfaceScanDlg.setVisible(true);
            // A non-zero return value means the dialog was not confirmed, so nothing is written.
            if (exportSurfaceScanDlg.getReturnValue() != 0) return;

            final int exportType = exportSurfaceScanDlg.getExportType();
            final String folder = exportSurfaceScanDlg.getFolder();
            final String filename = exportSurfaceScanDlg.getFilename();
            exportSurfaceScanDlg.getPath();
            final boolean useActiveOverlayOffset = exportSurfaceScanDlg.getExportWithActiveOffset();

            final boolean exportWithViewer = exportSurfaceScanDlg.getExportWithViewer();

            if (m_SurfaceScanUI != null) {
                // Pops up at once with progress 1 so the user sees activity before the first real
                // update.
                m_ProgressMonitor = new ProgressMonitor( this, ResImg.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 0, 100 );
                m_ProgressMonitor.setMillisToDecideToPopup( 0 );
                m_ProgressMonitor.setMillisToPopup( 0 );
                m_ProgressMonitor.setProgress( 1 );

                Thread progressthread = new Thread( "ExportSurfaceScanThread " + RxTimeTools.getDateTimeString() ) {
                    @Override
                    public void run() {
                        try {
                            if (exportWithViewer) {
                                // With a viewer, the scan goes into an "images" subfolder and the
                                // viewer is written into the chosen folder, reporting progress
                                // from 2 to 100.
                                String imagePath = folder + FileTools.getFileSeparator() + "images";
                                m_SurfaceScanUI.exportSurfaceScan(imagePath, filename, exportType, useActiveOverlayOffset);
                                ExportTools.exportWithViewer(Img3DModule.this, folder, m_App, m_ProgressMonitor, 2, 100);
                            } else {
                                m_SurfaceScanUI.exportSurfaceScan(folder, filename, exportType, useActiveOverlayOffset);
                            }

                            boolean addViewer = exportWithViewer;
                            String imagePath = folder;
                            if (addViewer) {
                                imagePath += FileTools.getFileSeparator() + "images";
                            }

                            int imageID = m_SurfaceScanUI.getCImageIDForSelected();
                            // write the image information file
                            CImage cimage = null;
                            ImageInfo ii = new ImageInfo();
                            ii.setImageID(imageID);
                            try {
                                boolean getPixels = false;
                                boolean getThumbnail = false;
                                // Only metadata is fetched, not pixels or a thumbnail. If the
                                // lookup fails, cimage stays null and the info file is still
                                // attempted.
                                cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                            } catch (Exception e) {
                                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan", e);
                            }

                            String infoPath = imagePath + FileTools.getFileSeparator() + filename + ".txt";
                            // exchange file extension
                            int suffixIndex = filename.lastIndexOf(".");
                            // Replaces the last extension with ".txt", e.g. "scan.a.stl" gives
                            // "scan.a.txt". A name starting with its only dot, like ".stl", has
                            // index 0 and becomes ".stl.txt".
                            if (suffixIndex > 0) {
                                infoPath = imagePath + FileTools.getFileSeparator() + filename.substring(0, suffixIndex) + ".txt";
                            }
                            try {
                                ExportTools.writeImageInfoFile(cimage, m_CPatient, m_CUser.getCPerson(), infoPath, false);
                            } catch (Exception e) {
                                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to write image info file for surface scan - " + infoPath, e);
                            }
                        }
                        catch ( Throwable e ) {
                            e.printStackTrace( System.out );
                            String msg = e.getMessage();
                            RxLogWriter.writeLogMsg(msg, true);
                            JOptionPane.showMessageDialog( Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
                        }
                        finally {
                            // Runs after success or failure. The dialog settings are saved either
                            // way here, unlike the voxel path, which saves only after a successful
                            // write.
                            m_ProgressMonitor.close();
                            try {
                                exportSurfaceScanDlg.updateSettings( m_BaseProxy, m_ClientWorkstation.getDeviceID() );
                            }
                            catch ( Throwable e ) {
                                e.printStackTrace( System.out );
                                String msg = e.getMessage();
                                RxLogWriter.writeLogMsg( msg, true );
                            }
                        }
                    }
                };
                progressthread.start();
            }
        }
        else {
            // export the voxel cube

            final Export3DDlg exportDlg = new Export3DDlg( this, m_ButtonExport, m_CLocalSettings, m_VoxelCube.getCImage().getPixelSize_mm() );
            exportDlg.setVisible( true );

            final int factor = exportDlg.getRescaleFactor();
            final int bitdepth = exportDlg.getBitDepth();
            final boolean includenerves = exportDlg.getIncludeNerves();
            final boolean includeimplants = exportDlg.getIncludeImplants();
            final boolean exportcropped = exportDlg.getExportCropped();
            final boolean anonymize = exportDlg.getAnonymize();
            final boolean includeproface = exportDlg.getExportProface();

            // The options above are read before this check, but they are used only when the dialog
            // was confirmed.
            if ( exportDlg.getReturnValue() != 0 ) return;

            final int exportType = exportDlg.getExportType();
            String path = exportDlg.getPath();
            exportDlg.getViewSelection();
            boolean exportOriginal = exportDlg.getExportOriginal();

            final boolean exportOriginalFile = exportOriginal;

            // Export type 0 writes a single enhanced-CT file. Other types may write several files,
            // and their names are returned by saveImage.
            final boolean exportEnhancedCT = (exportType == 0);

            final boolean createISOImage = exportDlg.getExportWithViewerToISOImage();
            final boolean writeToCD = exportDlg.getExportWithViewerToCD();
            final boolean exportWithViewer = exportDlg.getExportWithViewer();

            // The info file is written only when a viewer is exported or the export goes to CD or
            // ISO.
            final boolean createInfoFile = exportWithViewer || writeToCD || createISOImage;

            m_ProgressMonitor = new ProgressMonitor( this, ResImg.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 0, 100 );
            m_ProgressMonitor.setMillisToDecideToPopup( 0 );
            m_ProgressMonitor.setMillisToPopup( 0 );
            m_ProgressMonitor.setProgress( 1 );

            Thread progressthread = new Thread( "Export3DThread " + RxTimeTools.getDateTimeString() ) {

                @Override
                public void run() {
                    RawImage original = null;
                    boolean success = false;
                    boolean newalloc = false;
                    CImage cimage = null;
                    try {
                        if ( exportOriginal ) {
                            // At factor 1, cimage is the object returned by
                            // m_VoxelCube.getCImage(), not a copy. Later steps modify its RawImage
                            // in place.
                            if ( factor == 1 ) {
                                cimage = Img3DModule.this.m_VoxelCube.getCImage();
                            }
                            else {
                                // downsampled copy of the volume
                                System.out.println( "Img3DModule:onExportImage:getting downsampled:" + factor );
                                cimage = Img3DModule.this.m_VoxelCube.getDownSampledInstance( factor );
                                newalloc = true;
                            }
                        }
                        else {
                            // volume in the current view orientation
                            cimage = Img3DModule.this.m_VoxelCube.getScaledInstance( factor, 2, m_CurrentUI.getUIKey()
                                    .equals( "E" ) ? m_ExplorerOrientation : m_PanoramicOrientation );
                            newalloc = true;
                        }
                        m_ProgressMonitor.setProgress( 10 );
                    }
                    catch ( Throwable e ) {
                        e.printStackTrace( System.out );
                        String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
                        RxLogWriter.writeLogMsg( msg, e );
                        msg += "\n";
                        msg += e;
                        JOptionPane.showMessageDialog( Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
                        return;
                    }
                    // Requests finalization and collection after the possible large scaled or
                    // downsampled allocation, before the export allocates more.
                    System.runFinalization();
                    System.gc();

                    if ( cimage != null ) {
                        original = cimage.getRawImage();
                        // burn the nerves and implants if desired
                        if ( bitdepth == 12 || includenerves || includeimplants ) {
                            Img3DModule.this.burnNerves( cimage, bitdepth, includenerves, includeimplants, exportOriginalFile, factor, newalloc );
                        }
                        else {
                            cimage.getRawImage().setMaxValue( 32767 );
                        }

                        // crop to the slice controller's crop region
                        if(exportcropped){
                        	SliceController sc = Img3DModule.this.m_VoxelCubeUI.getController().getSliceController();
                        	// The cast applies to the getter's result before the integer division.
                        	// This maps full-resolution crop values into the scaled grid, e.g.
                        	// origin 201 at factor 2 gives 100.
                        	int cox = (int) sc.getCropOriginX()/factor;
                        	int coy = (int) sc.getCropOriginY()/factor;
                        	int coz = (int) sc.getCropOriginZ()/factor;
                        	int cx = (int) sc.getCropX()/factor;
                        	int cy = (int) sc.getCropY()/factor;
                        	int cz = (int) sc.getCropZ()/factor;
                        	int minX = cox;
                        	// A negative extent marks a box drawn backwards, so min moves back and
                        	// the extent flips. E.g. origin 100 with extent -30 gives the range 70
                        	// to 100.
                        	if(cx<0){minX+=cx; cx=-cx;}
                        	int maxX = minX+cx;
                        	int minY = coy;
                        	if(cy<0){minY+=cy; cy=-cy;}
                        	int maxY = minY+cy;
                        	int minZ = coz;
                        	if(cz<0){minZ+=cz; cz=-cz;}
                        	int maxZ = minZ+cz;
                        	RawImage cur = cimage.getRawImage();
                        	// Clamps the box to the volume. Lower bounds are inclusive.
                        	if(minX<0) minX=0;
                        	if(minY<0) minY=0;
                        	if(minZ<0) minZ=0;
                        	// upper bounds are exclusive
                        	if(maxX>cur.getWidth()) maxX=cur.getWidth();
                        	if(maxY>cur.getHeight()) maxY=cur.getHeight();
                        	if(maxZ>cur.getNumFrames()) maxZ=cur.getNumFrames();
							System.out.println("Img3DModule:onExportImage:minX:" + minX + ":maxX:" + maxX + ":minY:"
									+ minY + ":maxY:" + maxY + ":minZ:" + minZ + ":maxZ:" + maxZ);
                        	// Copying is skipped when the box covers the whole volume, or when it
                        	// is empty in X or Y.
                        	if(!(minX==0 && maxX==cur.getWidth() && minY==0 && maxY==cur.getHeight() && minZ==0 && maxZ==cur.getNumFrames())&&!(minX==maxX)&&!(minY==maxY)){
								int ox = cur.getWidth();
								cur.getHeight();
								int nz = maxZ - minZ;
								int ny = maxY - minY;
								int nx = maxX - minX;
								short[] oframe;
								short[] nframe;
								// Frames are row-major, at index y * width + x. Each new frame
								// holds nx * ny voxels, e.g. a 100 x 80 box gives 8000.
								short[][] newdata = new short[maxZ - minZ][];
								for (int i = minZ; i < maxZ; i++) {
									oframe = cur.getData16()[i];
									nframe = new short[ny * nx];
									newdata[i - minZ] = nframe;
									for (int y = minY; y < maxY; y++) {
										int sy = y - minY;
										int x;
										int sx;
										for (x = minX; x < maxX; x++) {
											sx = x - minX;
											nframe[sy * nx + sx] = oframe[y * ox + x];
										}
									}
								}
								// Replaces the data and dimensions of the existing RawImage object
								// rather than creating a new one.
								cur.setData16(newdata);
								cur.setWidth(nx);
								cur.setHeight(ny);
								cur.setNumFrames(nz);
							}else{
								System.out.println("Img3DModule:onExportImage:no cropping needed");
							}
                        }
                        
                        // ---- Export the image ----
                        CStudy cstudy = null;
                        boolean useProcessedImage = true;

                        Img3DModule.this.m_ImageController.resetCursor();
                        Img3DModule.this.setCursor( WAIT_CURSOR );

                        String filepath = path;

                        String viewerFolder = null;
                        String proFaceFilePath = "";
                        if (writeToCD || createISOImage) {
                            // CD and ISO exports are staged in a "viewer" folder under
                            // java.io.tmpdir. It is emptied first so files from an earlier export
                            // are not burned again.
                            viewerFolder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator;
                            File fViewerFolder = new File(viewerFolder);
                            // delete existing images folder
                            if( fViewerFolder.exists()) {
                                FileTools.deleteAllFiles(fViewerFolder);
                            }
                            fViewerFolder.mkdirs();
                        }
                        else {
                        	// For disk exports, the viewer is written into the folder chosen in
                        	// the dialog.
                        	viewerFolder = exportDlg.getFolder() + File.separator;
                        }

                        boolean addViewer = exportWithViewer || writeToCD || createISOImage;

                        try {
                            try {
                                String sourceAeTitle = m_CLocalSettings.getDefaultClientAeTitle( m_ClientWorkstation.getDeviceID() );

                                CDecodedImage cdi = new CDecodedImage( cimage );
                                // The window center is the controller level shifted down by 1000,
                                // e.g. level 1400 gives a center of 400.
                                cdi.m_WindowCenter = Img3DModule.this.m_ImageController.getVoxelCubeLevel() + Integer.parseInt( "-1000" );

                                cdi.m_WindowWidth = Img3DModule.this.m_ImageController.getVoxelCubeWindow();
                                // Copies the max value set by burning or by the 32767 default
                                // above, so the written data uses that range.
                                cdi.setMaxValue( cimage.getRawImage().getMaxValue() );
                                boolean sendVOI_LUT = false;

                                String[] forcedSOPClasses = null;
                                String[] forcedModalities = null;

                                if (!writeToCD && !createISOImage) {
                                    // write the image to disk if not burning to DVD/CD
                                    if ( addViewer ) {
                                        // With a viewer, the file moves into an "images" folder
                                        // beside the chosen path, e.g. "/out/scan" becomes
                                        // "/out/images/scan". The filename keeps its leading
                                        // separator. A path with no separator after index 0 is
                                        // left unchanged.
                                        int lastIndex = filepath.lastIndexOf( FileTools.getFileSeparator() );
                                        if ( lastIndex > 0 ) {
                                            String path1 = filepath.substring( 0, lastIndex );
                                            String filename = filepath.substring( lastIndex );

                                            path1 += FileTools.getFileSeparator() + "images";
                                            File f = new File( path1 );
                                            f.mkdirs();
                                            filepath = path1 + filename;
                                        }
                                    }

                                    if ( exportEnhancedCT ) {
                                        // The case-insensitive check avoids adding a second suffix
                                        // to "X.DCM".
                                        if ( !filepath.toLowerCase().endsWith( ".dcm" ) ) {
                                            filepath += ".dcm";
                                        }
                                    }

                                    LinkedList<String> exportedNames = DcmImage.saveImage( sourceAeTitle, m_CPatient, cdi, true, exportEnhancedCT, cstudy, filepath, m_ProgressMonitor, false, anonymize, 1, sendVOI_LUT, forcedSOPClasses, forcedModalities );
                                    if(includeproface){
                                    	proFaceFilePath = filepath;
                                    	// A trailing ".dcm" becomes ".pro", e.g. "head.dcm" gives
                                    	// "head.pro". A path without that ending is used
                                    	// unchanged.
                                    	if(proFaceFilePath.toLowerCase().endsWith(".dcm")) proFaceFilePath = proFaceFilePath.substring(0, proFaceFilePath.length() - 4) + ".pro";
                                    	SurfaceScanUI.exportProFace(proFaceFilePath, m_ImageController);
                                    }
                                    String infofileImgPath = filepath;
                                    // A multi-file export sorts the names lexicographically, and
                                    // the info file refers to the first one.
                                    if(!exportEnhancedCT && exportedNames != null && exportedNames.size() > 0) { // get the name of the first slice
                                        // use filepath of first slice only
                                        Collections.sort(exportedNames);
                                        infofileImgPath = exportedNames.getFirst();
                                    }

                                    if (createInfoFile) {
                                        if(includeproface){
                                        	writeImageInfoFile(infofileImgPath, cdi, anonymize, exportEnhancedCT, proFaceFilePath);
                                        }else{
                                        	writeImageInfoFile(infofileImgPath, cdi, anonymize, exportEnhancedCT, null);
                                        }                                        
                                    }

                                    // View state and image values are stored only when the
                                    // exported volume is the cube's own unscaled image.
                                    if ( exportOriginalFile && factor == 1 ) {
                                        Img3DModule.this.m_ImageController.storeCurrentView();

                                        DicomTools.storeCImageValues( cimage, filepath );
                                    }
                                }
                                else {
                                    // create a temporary folder for writing the images into before burning directly to DVD/CD
                                    String newFolder = viewerFolder + "images" + FileTools.getFileSeparator();
                                    File f = new File(newFolder);
                                    f.mkdirs();

                                    // The default name is used unless setting 56 is positive and a
                                    // patient is loaded.
                                    String fileName = "Rx3D.DCM";
                                    if(m_CPatient != null) {
                                        // use patient data in the file name if the setting is on
                                        if(RxSettings.getGN(56, 0) > 0) {
                                            fileName = ExportTools.getExportFilenameFromPatientName(m_CPatient, null, "Rx3D.DCM");
                                        }
                                    }

                                    // we add the std filename Rx3D because we create a viewer and burn it to CD/DVD or ISO
                                    filepath = newFolder + fileName;
                                    if ( exportEnhancedCT ) {
                                        if ( !filepath.toLowerCase().endsWith( ".dcm" ) ) {
                                            filepath += ".dcm";
                                        }
                                    }
                                    // and now write to the ImageFolder
                                    m_ProgressMonitor.setNote(ResImg3D.MSG_CDR_PREPARE_VOLUME);
                                    // No progress monitor is passed here; the note set just above
                                    // is the only progress shown for this step.
                                    LinkedList<String> exportedNames = DcmImage.saveImage( sourceAeTitle, m_CPatient, cdi, true, exportEnhancedCT, cstudy, filepath, null, false, anonymize, 1, sendVOI_LUT, forcedSOPClasses, forcedModalities );
                                    if(includeproface){
                                    	proFaceFilePath = filepath;
                                    	if(proFaceFilePath.toLowerCase().endsWith(".dcm")) proFaceFilePath = proFaceFilePath.substring(0, proFaceFilePath.length() - 4) + ".pro";
                                    	RxLogWriter.writeLogMsg("Exporting ProFaces.");
                                    	SurfaceScanUI.exportProFace(proFaceFilePath, m_ImageController);
                                    }
                                    
                                    String infofileImgPath = filepath;
                                    if(!exportEnhancedCT && exportedNames != null && exportedNames.size() > 0) { // get the name of the first slice
                                        // use filepath of first slice only
                                        Collections.sort(exportedNames);
                                        infofileImgPath = exportedNames.getFirst();
                                    }

                                    if (createInfoFile) {
                                        if(includeproface){
                                        	writeImageInfoFile(infofileImgPath, cdi, anonymize, exportEnhancedCT, proFaceFilePath);
                                        }else{
                                        	writeImageInfoFile(infofileImgPath, cdi, anonymize, exportEnhancedCT, null);
                                        }                                        
                                    }

                                    if ( exportOriginalFile && factor == 1 ) {
                                        Img3DModule.this.m_ImageController.storeCurrentView();

                                        DicomTools.storeCImageValues( cimage, filepath );
                                    }
                                }

                                // Set only when every write in this block has finished without
                                // throwing.
                                success = true;
                            }
                            catch ( Throwable e ) {
                                e.printStackTrace( System.out );
                                String msg = ResImg3D.MSG_IMAGE_EXPORT_FAILED + "\n" + filepath + "\n" + e;
                                RxLogWriter.writeLogMsg( msg, true );
                                JOptionPane.showMessageDialog( Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
                            }
                        }
                        finally {
                            // The cursor is restored whether or not the write succeeded.
                            Img3DModule.this.setCursor( DEFAULT_CURSOR );
                        }

                        // The viewer, burn or ISO step runs whether or not the image write
                        // succeeded.
                        if ( addViewer ) {
                            if (writeToCD) {
                                // burn the prepared export folder to CD/DVD
                                ExportTools.exportWithViewerAndBurn(Img3DModule.this, viewerFolder, m_App, m_ProgressMonitor, 25, 100);
                                // remove temp files and folder
                                deleteExportTempFiles();
                            }
                            else if (createISOImage) {
                                // write the prepared export folder to an ISO image
                                String isoImageFilename = path;

                                // The ISO is written to the dialog's path, and the staging folder
                                // supplies its contents.
                                ExportTools.exportWithViewerToISO(Img3DModule.this, isoImageFilename, viewerFolder, m_App, m_ProgressMonitor, 25, 100);
                                // remove temp files and folder
                                deleteExportTempFiles();
                            }
                            else if (exportWithViewer) {
                                // Viewer progress starts at 99 because the image write has already
                                // finished.
                                ExportTools.exportWithViewer(Img3DModule.this, viewerFolder, m_App, m_ProgressMonitor, 99, 100);
                            }
                        }
                    }

                    m_ProgressMonitor.close();

                    // Reattaches the RawImage object that cimage held before burnNerves. The crop
                    // above modified that same object in place.
                    if ( original != null ) {
                        cimage.setRawImage( original );
                    }

                    // Dialog settings are saved only after a successful write.
                    if ( success ) {
                        try {
                            exportDlg.updateSettings( m_BaseProxy, m_ClientWorkstation.getDeviceID() );
                        }
                        catch ( Throwable e ) {
                            e.printStackTrace( System.out );
                            String msg = e.getMessage();
                            RxLogWriter.writeLogMsg( msg, true );
                            JOptionPane.showMessageDialog( Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
                        }
                    }
                }
            };
            progressthread.start();
        }
    }

}
