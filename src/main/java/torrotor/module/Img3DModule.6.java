package torrotor.module;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import belsatec.cloud.ICloudServices;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.types.CommandLine;
import belsatec.ui.CloudSenderDlg;
import belsatec.uikit.RxPanel;
import renvitec.tools.ImgExporter;
import renvitec.ui.SendToiPhoneDlg;
import torrotor.dicom.DicomStorage3DDlg;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;

import vallanix.cloud.CloudLoginDlg;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;
import romexis_lib_dicom.service.DcmImage;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.tools.ImageStatistics;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.DicomAe;
import romexis_lib_imaging.typesg.DicomAeAttrib;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices 
{

	public IImagingProxy 			m_ImagingProxy;
	private ICloudServices			m_CloudServices;
	protected CloudSenderDlg m_cloudSenderDlg = null;
	protected CloudLoginDlg 		m_cloudLoginDlg = null;
	public IRxApplication			m_App;					
	public CLocalSettings			m_CLocalSettings;		
	public Device					m_ClientWorkstation; 
	private IImagingServices		m_ImagingServices;
	private LaunchTarget			m_LaunchTarget;

	public VoxelCubeUI 				m_VoxelCubeUI;
	public SurfaceScanUI 			m_SurfaceScanUI;
	public ImageController 			m_ImageController;
	public VoxelCube				m_VoxelCube;
	protected CubeOrientation		m_ExplorerOrientation;
	protected JTabbedPane			m_TabbedPane;
	
	public AbstractUI 				m_CurrentUI;
	
	public CPatient 				m_CPatient;
	protected CUser 				m_CUser;

	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR); 

	private VolumePreview 			m_VolumePreview;
	/**
	 * This is the tab index that marks the surface scan view in the checks against m_TabbedPane.
	 */
	protected int 					m_SurfaceScanIndex = 5;

	public void deleteImage(CImage cimage){

		// Returns silently, with no dialog, when imaging services are missing or deleting is not
		// authorized.
		if( m_ImagingServices == null || m_ImagingServices.authorizedForDelete(this) != true )
			return;

		int ret = JOptionPane.showConfirmDialog(
				this,
				ResImg.Q_INACTIVATE_IMAGE, RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
		if( ret != JOptionPane.YES_OPTION )
			return;
		try {
			//--- delete visual objects
			cimage.resetShapes();
			
			//--- Free client preview image
			cimage.resetImageData();

			//--- update image info (status 5 = inactive)
			ImageInfo imageInfo = cimage.getImageInfo();
			// The unchanged copy is taken before any setter runs, because updateImageInfo receives
			// both the old and the new info. The returned info then replaces the local one.
			ImageInfo oldImageInfo = new ImageInfo( imageInfo );
			imageInfo.setStatus( 5 );
			imageInfo.setUpdatedBy( m_CUser.getPersonID() );
			imageInfo.setUpdatedDate( 0 );
			imageInfo.setUpdatedTime( 0 );
			imageInfo = m_ImagingProxy.updateImageInfo( oldImageInfo, imageInfo );
			
			//--- Update CImage
			cimage.setImageInfo( imageInfo );
		}
		catch (Throwable e){
			String msg = ResImg.E_UPDATE_IMAGE + " " + cimage.getImageID();
			RxLogWriter.writeLogMsg( msg, e );

			msg += "\n";
			msg += e.getMessage();
			JOptionPane.showMessageDialog( this, msg, RxText.L_INACTIVATE, JOptionPane.ERROR_MESSAGE );
		}
		finally{
			// The current image is cleared whether or not the update succeeded. Every Throwable is
			// caught above, so the image list refresh below also always runs once the user has
			// confirmed.
			setCImage( null, false );
		}
		updateImageList( false );
	} 

	//-------------------------------------------------------------------------------------------------
	/** 
	 * delete the current image 
	 */
	private void onDelete()
	//-------------------------------------------------------------------------------------------------
	{ 
		if( m_VoxelCubeUI.isBusy() ){
			JOptionPane.showMessageDialog( this, ResImg3D.MSG_ROMEXIS_BUSY );
			return;
		}

		//--- Get current image
		CImage cimage = m_VoxelCube.getCImage();
		// The surface scan is deleted only when its tab is selected and a scan is loaded;
		// otherwise the volume's image is used.
		if ( (m_SurfaceScanUI != null) && (m_SurfaceScanUI.getCurrentScan() != null) && (m_TabbedPane != null) && (m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex)) {
			cimage = m_SurfaceScanUI.getCurrentScan();
		}
		deleteImage( cimage );
	} 

	Img3DPropertiesDlg 				m_PropertiesDlg; 
	SurfaceScanPropertiesDlg 		m_SurfaceScanPropertiesDlg;
	//-------------------------------------------------------------------------------------------------
	public void showProperties(CImage cimage) {

		if(cimage == null){
			return;
		}
		
		if (cimage.is3dVolume() ){
			// Only one properties dialog of each kind is opened at a time. The volume dialog is
			// modal only when tab 0 is selected.
			if( m_PropertiesDlg != null && m_PropertiesDlg.isShowing() == true ){
				return;
			}
			m_PropertiesDlg = new Img3DPropertiesDlg( m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cimage );
			if (m_TabbedPane.getSelectedIndex() == 0) {
				m_PropertiesDlg.setModal(true);
			}
			m_PropertiesDlg.setVisible( true );
			if( m_PropertiesDlg.getReturnValue() == 0 ){
				//--- notify listeners
				m_ImageController.updateImage( this, cimage );
			}
		} else if (cimage.getImageType() == 8) {
			if ((m_SurfaceScanPropertiesDlg != null) && (m_SurfaceScanPropertiesDlg.isShowing()) ) {
				return;
			}
			m_SurfaceScanPropertiesDlg = new SurfaceScanPropertiesDlg( m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cimage );
			m_SurfaceScanPropertiesDlg.setModal(true);
			m_SurfaceScanPropertiesDlg.setVisible( true );
			if( m_SurfaceScanPropertiesDlg.getReturnValue() == 0 ){
				//--- notify listeners
				m_ImageController.updateImage( this, cimage );
			}
		}
	}
	//-------------------------------------------------------------------------------------------------
	private void onShowProperties()
	{
		CImage cimage = m_VoxelCube.getCImage();
		if ((m_SurfaceScanUI != null) && (m_SurfaceScanUI.getCurrentScan() != null) && (m_TabbedPane != null) && (m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex)) {
			if (m_SurfaceScanUI != null &&  m_SurfaceScanUI.isShapeSelected() != true ) {
				JOptionPane.showMessageDialog( m_App.getMainFrame(), "Please, select an image.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE );
				return;
			}
			// The selected shape may belong to another scan than the current one. That scan is
			// loaded without pixels or thumbnail, since only its properties are needed.
			int imageID =  m_SurfaceScanUI.getCImageIDForSelected();
			if (m_SurfaceScanUI.getCurrentScan().getImageID() == imageID) {
				cimage = m_SurfaceScanUI.getCurrentScan();	
			} else {
				ImageInfo ii = new ImageInfo();
				ii.setImageID(imageID);
				try {
					boolean getPixels = false;
					boolean getThumbnail = false;
					cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
				} catch (Exception e) {
					RxLogWriter.writeLogMsg("Img3DModule:onShowProperties() - Failed to get CImage for surface scan", e);
				}
			}
		}
		// As a last resort, the row selected in the volume preview table is used; getSelectedRow
		// returns -1 when nothing is selected.
		if (cimage == null) {
			if( m_VolumePreview.m_VolumeTable.getSelectedRow() >=0 )
				cimage = m_VolumePreview.m_VolumeTableModel.m_CImages[ m_VolumePreview.m_VolumeTable.getSelectedRow() ];

			if (cimage == null) {
				return;
			}
		}
		showProperties(cimage);
	}
	//-------------------------------------------------------------------------------------------------
	private void onLaunchApp( String target_name )
	//-------------------------------------------------------------------------------------------------
	{
		CImage cimage = m_VoxelCube.getCImage();
		if( cimage == null ){
			return;
		}

		//--- Check if a custom launch target was specified
		if( target_name != null ){
			LaunchTarget t;
			LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets( m_App.getBaseProxy(), 0 );
			Iterator iterator = targets.iterator();
			while( iterator.hasNext() ){
				t = (LaunchTarget)iterator.next();
				// If no target has this name, m_LaunchTarget keeps whatever value it held from an
				// earlier launch.
				if( target_name.equals( t.getName() ) ){
					m_LaunchTarget = t;
					break;
				}
			}
		}
		else{
			//--- Get the default launch target
			if( m_LaunchTarget == null ){
				m_LaunchTarget = DbTools.getDefaultLaunchTarget( m_App.getBaseProxy(), 5, null, m_CLocalSettings, 8 );
			}
			//--- Fall back to the other default launch target
			if( m_LaunchTarget == null ){
				m_LaunchTarget = DbTools.getDefaultLaunchTarget( m_App.getBaseProxy(), 6, null, m_CLocalSettings, 8 );
			}
		}

		if( m_LaunchTarget == null ){
			JOptionPane.showMessageDialog( this, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE );
			return;
		}		

		//--- Get desired binning
		int binning = CLocalSettings.getIntVal( 10, 1 );
		if( binning < 1 ){
			binning = 1;
		}
		else if( binning > 3 ){
			binning = 3;
		}
		m_ImageController.resetCursor();

		this.setCursor( WAIT_CURSOR );
		try{
			//--- Create matrix for voxel export
			cimage = m_VoxelCube.getScaledInstance( binning, 2, m_ExplorerOrientation );

			//--- free memory
			Runtime.getRuntime().runFinalization();
			Runtime.getRuntime().gc();
			this.setCursor(null);

			//--- No scaled image
			if( cimage == null ){
				return;
			}
		} catch( Throwable e ){
			this.setCursor(null);
			String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
			RxLogWriter.writeLogMsg( msg, e );
			msg += "\n";
			msg += e.getMessage();
			JOptionPane.showMessageDialog( this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
			return;
		}


		//--- check if we have to crop to 12 bit
		if( cimage.getRawImage() != null )
		{
			// A value above 4095 does not fit in 12 bits, so the most significant bits are
			// cropped. If cropping fails, the user is told and the export still continues.
			// Otherwise the maximum is just declared as 4095.
			int[] min_max = ImageStatistics.getMinMax16A( cimage.getRawImage().getData16() );
			if( min_max[1] > 4095 )
			{
				if(!CImage.cropRawImageMSBTo12bit(cimage))
				{
					String msg = ResImg3D.MSG_LAUNCH_CROP_TO_12_BIT_FAILED;
					JOptionPane.showMessageDialog( this, msg, ResImg.L_LAUNCH_APP, JOptionPane.ERROR_MESSAGE);
				}
			}
			else
				cimage.getRawImage().setMaxValue(4095);
		}

		//--- export image
		boolean enhancedCT = m_LaunchTarget.getModuleID() == 5;
		boolean useProcessedImage = true;
		boolean sendAnnotations = false;
		boolean sendLUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;
		boolean success = true;
		String fileName;
		if( enhancedCT == false ){

			//--- Create temporary directory
			File newdir = new File( FileTools.getTempDir() + Integer.toString(cimage.getImageID() ) );  //$NON-NLS-1$ //$NON-NLS-2$
			if (!newdir.exists())
				newdir.mkdir();
			
			//--- Save image in directory
			fileName = FileTools.getTempDir() + Integer.toString(cimage.getImageID() )	//$NON-NLS-1$ //$NON-NLS-2$
					   + FileTools.getFileSeparator() + Integer.toString( cimage.getImageID() ) + "_";	// Add image id postfix to the .dcm file name	//$NON-NLS-1$	
		}
		else{
			fileName = FileTools.getTempDir() + Integer.toString( cimage.getImageID() ) + ".dcm";	 //$NON-NLS-1$
		}
		CStudy cstudy = null;

		m_ImageController.resetCursor();

		try{
			String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle( m_ClientWorkstation.getDeviceID() );
			DcmImage.saveImage( clientAeTitle, m_CPatient, new CDecodedImage( cimage ), true, enhancedCT, cstudy, fileName, null, sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities );
		}
		catch( Throwable e ){
			String msg = ResImg3D.MSG_IMAGE_EXPORT_FAILED + "\n" + fileName + "\n";
			RxLogWriter.writeLogMsg( msg, e );
			msg += e.getMessage();
			success = false;
			JOptionPane.showMessageDialog( this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE );
		}
		finally{
			this.setCursor(null);
		}
		//--- see whether we have to continue or not
		if( success == false ){
			return;
		}


		//--- Create launch command line
		if( enhancedCT == false ){
			// For folder exports, the command line refers to the directory rather than to the "_"
			// file prefix used when saving.
			fileName = FileTools.getTempDir() + Integer.toString( cimage.getImageID() ) + FileTools.getFileSeparator(); 
		}
		
		String cmdLine = CommandLine.formatCommandLine( m_LaunchTarget.getCommandLine(), m_CPatient, fileName );

		//--- Launch the target
		Runtime r = Runtime.getRuntime();
		try{

			cmdLine = m_LaunchTarget.getPath() + " " + cmdLine;
			RxLogWriter.writeLogMsg( "Launching: " + cmdLine );

			r.exec( cmdLine );
		}
		catch( Throwable e )
		{
			String msg =  ResImg3D.MSG_LAUNCH_APPLICATION_FAILED + " " + m_LaunchTarget.getName() + "\n"
						+ m_LaunchTarget.getPath() + "\n"
						+ "Command Line: " + cmdLine + "\n";
			RxLogWriter.writeLogMsg( msg, e );
			msg += e.getMessage();
			JOptionPane.showMessageDialog( this, msg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE );
		}
	}
	
	private void onSendToiPhone() {

		CDecodedImage cdimage =null;
		BufferedImage thumb = null;

		if (m_TabbedPane.getSelectedIndex() == m_SurfaceScanIndex) {
			//surface scan image send
			if (m_SurfaceScanUI != null) {
			
				int imageid = m_SurfaceScanUI.getCImageIDForSelected();
				
					if (imageid < 1) {
						JOptionPane.showMessageDialog( m_App.getMainFrame(), "Please, select an image.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE );
						return;
					}

					ImageInfo ii = new ImageInfo();
					ii.setImageID(imageid);
					CImage ci = null;
					try {
						ci = m_App.getImagingProxy().getCImage(ii, false, true);
						
						//get thumbnail first
						thumb = ImageIO.read(new ByteArrayInputStream(ci.getArrImage()));
						
						if (ci.getSurfaceScanImage() == null) {
							ci = m_App.getImagingProxy().getCImage(ii, true, false);
						}
						
						cdimage = new CDecodedImage(ci);
						
					} catch (Exception ex) {
							ex.printStackTrace(System.out);
					}
				
			}
		}	
		else {
			//normal 3d image send
			
			CImage ci = m_VoxelCube.getCImage();
			ImageInfo ii = new ImageInfo();
			ii.setImageID(ci.getImageID());
			
			CImage ci2 = null;
			try {
				ci2 = m_App.getImagingProxy().getCImage(ii, false, true);
						
				thumb = new CDecodedImage(ci2).getDisplayImage(false);
				
			} catch (Exception ex) {
					ex.printStackTrace(System.out);
			}
		
			// The full image is taken from the loaded volume, while the thumbnail above comes from
			// a fresh server copy that has no pixels.
			cdimage = new CDecodedImage(ci);

		}
		
		// This is reached when no surface scan UI exists or the scan fetch failed; no dialog is
		// shown then.
		if (cdimage == null) {
			return;
		}
		
		SendToiPhoneDlg dlg = new SendToiPhoneDlg(m_App, m_App.getMainFrame(), cdimage, thumb, m_CLocalSettings, m_CPatient);
		dlg.setVisible(true);
	}
	
	private void onDicomStorage(boolean phone){
		
		//--- Get the storage AE
		CDicomAe stoargeAE = m_ImagingServices.getStorageAE( phone ? null : this );
		
		//fool proof
		if(stoargeAE == null && phone == false)
			return;
		
		if (stoargeAE == null) {
			//No storage device defined -> use 'my' phone 
			DicomAe da = new DicomAe();
			String hostname = m_CLocalSettings.getStringVal(400, "myphone.addr");
			String aetitle = m_CLocalSettings.getStringVal(402, "iPhone");
			int port = m_CLocalSettings.getIntVal(401, 4096);
			
			da.setAeTitle(aetitle);
			da.setHostName(hostname);
			da.setPortNumber(port);
			LinkedList<DicomAeAttrib> attrs = new LinkedList<DicomAeAttrib>();
			
			stoargeAE = new CDicomAe(da, attrs);
		}
		
		String clientAeTitle = m_CLocalSettings.getDefaultClientAeTitle( m_ClientWorkstation.getDeviceID() );

		CImage cimage = m_VoxelCube.getCImage();
		if(cimage == null)
			return;
		
		CDecodedImage cdimage = new CDecodedImage(cimage);
		// The window center is the level minus 1000, e.g. a level of 1400 gives a center of 400.
		cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt ("-1000");
		cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();


		LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
		cdimages.add(cdimage);

		CStudy cstudy = null;
		DicomStorage3DDlg dicomStorageDlg = new DicomStorage3DDlg( m_App, m_VoxelCubeUI, m_ImagingProxy, m_CPatient, m_CUser, stoargeAE, clientAeTitle, cdimages, cstudy, phone );
		dicomStorageDlg.setVisible( true ); 
	}
	

	public IImagingServices getImagingServices()
	{
		return m_ImagingServices;  
	}
	
	protected void onPrint(ActionEvent event) {
		m_CurrentUI.onSave2D(m_ImagingServices, true, true, false);
	}
	
	protected void onDicomPrint() {
		m_CurrentUI.onSave2D(m_ImagingServices, true, false, true);
	}
	
	public int login(String username, String password)
	{
		return m_CloudServices.authenticate( username, password);
	}
	
	private void onCloudExport() {
		
		if(!m_CloudServices.authenticated())
		{
			m_cloudLoginDlg = new CloudLoginDlg( m_App, "Cloud Login", true );
			m_cloudLoginDlg.setVisible( true );
		}
			
		// Checked again because the login dialog may close without a successful login.
		if(!m_CloudServices.authenticated())
			return;
		m_ImageController.storeCurrentView();
			
		CImage img = m_VoxelCube.getCImage();
		ImageInfo imgInfo = img.getImageInfo();
		ImageInfo[] imageInfos = new ImageInfo[1];
		
		imageInfos[0] = imgInfo;
		
		LinkedList[] imageAttribs = new LinkedList[1];
		LinkedList<ImageAttrib> attribs = img.getAttributes();
		imageAttribs[0] = attribs;
		
		//get filename from ImageAttrib
    	String fileName = "image";
    	// The first attribute of type 3 supplies the name; without one, "image" is used.
    	int nAttribLen = attribs.size();
    	for (int j = 0; j < nAttribLen; j++) 
    	{
    		ImageAttrib imgAtt = (ImageAttrib)attribs.get(j);
    		if (imgAtt.getAttribType() == 3)
    		{
    			fileName = ((ImageAttrib) imgAtt).getStringValue();
    			break;
    		}
    	}

		String suff = imgInfo.getImageFormat();
		
    	// The random UUID gives every export its own case folder, shared by the DICOM file and the
    	// info file and also passed to createCloudPackage.
    	final String caseId = UUID.randomUUID().toString();

		final String outname = System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images" + FileTools.getFileSeparator() + fileName + "." + suff;
		final String infoname = System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images" + FileTools.getFileSeparator() + fileName + ".txt";
		File folders = new File(System.getProperty("java.io.tmpdir") + FileTools.getFileSeparator() + caseId + FileTools.getFileSeparator() + "images");
		// The file name comes from a stored image attribute. Both target paths must resolve inside
		// this case's images folder, and the check runs before mkdirs, so a rejected name creates
		// no folders.
		if (!isInFolder(folders, outname) || !isInFolder(folders, infoname)) {
			RxLogWriter.writeLogMsg("Img3DModule:onCloudExport() - Invalid export file name: " + fileName + "." + suff);
			return;
		}
		folders.mkdirs();
		
		// The sender dialog is created once and reused, and its image data is replaced on every
		// export.
		if(m_cloudSenderDlg == null)
		{
			m_cloudSenderDlg = new CloudSenderDlg(m_App,  getAppFrame(), "Cloud Export", false, m_CloudServices.getUserName(), false);	
		}
		
		m_cloudSenderDlg.setImageData(imageInfos, imageAttribs );
		m_cloudSenderDlg.updateSentCases();
		m_cloudSenderDlg.setVisible(true);
		
		final CDecodedImage cdimage = new CDecodedImage( img );		
		System.out.println("Img3DModule:insertImage:writing image to local file:" + fileName);
		// The files are written on a separate thread so the UI is not blocked. Progress is set to
		// 30 once the DICOM file is saved.
		Thread imageWriterThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
			
				String clientAeTitle = "ROMEXIS";
								
				boolean sendAnnotations = false;
				boolean sendLUT = false;
				String[]	forcedSOPClasses = null;
				String[] forcedModalities = null;

				try {
					DcmImage.saveImage( clientAeTitle, m_CPatient, cdimage, false, true, null, outname, null, sendAnnotations, sendLUT, forcedSOPClasses, forcedModalities );
					
					m_cloudSenderDlg.setProgress(30);

					CPerson provider = m_CUser.getCPerson();
					
			        ImgExporter.writeInfoFile(cdimage, "dcm", m_CPatient, provider, infoname, false, false, null );
			        
			        
			        DicomTools.storeCImageValues( cdimage.getCImage(), outname );
			        
			        createCloudPackage(outname, m_CloudServices.getKonakartId(), caseId);
					
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}
		});
		imageWriterThread.start();

	}	
	
	/**
	 * The folder and the path are both made canonical, so ".." steps and links are resolved before
	 * comparing. The separator is appended so that a sibling such as "images2" does not pass as a
	 * prefix match for "images". Any IOException counts as outside the folder.
	 */
	private static boolean isInFolder(File folder, String path) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
}
