package torrotor.module;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.StitchDialog;
import torrotor.ui.ToolPopup;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.LoginDialog;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

/**
 * Imaging module panel. Images of type 5 go to the voxel cube view; other images go to the surface
 * scan tab when that tab is enabled.
 */
public class Img3DModule extends RxPanel
	implements IRxImagingModule, IImageLoadListener, I3DImagingServices
{
	public IImagingProxy m_ImagingProxy;
	public LinkedList<ImageInfo> m_CTImages;
	public IRxApplication m_App ;
	public Device m_ClientWorkstation;
	protected CWorklistEntry m_WorklistEntry;
	
	public VoxelCubeUI m_VoxelCubeUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public ImageController m_ImageController;
	public VoxelCube m_VoxelCube;
	protected CubeOrientation m_ExplorerOrientation;
	protected CubeOrientation m_PanoramicOrientation;
	protected AbstractRenderingPanel m_RendererPanel;
	
	protected JTabbedPane m_TabbedPane;
	
	public AbstractUI m_CurrentUI;
	public CPatient m_CPatient;
	protected CUser m_CUser;
	
	protected AbstractButton m_ButtonExport;
	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonSelect3DView;
	protected AbstractButton m_ButtonDelete3DView;
	protected AbstractButton m_ButtonReset3DView;
	protected AbstractButton m_ButtonShowOLns;
	protected AbstractButton m_ButtonHistogram;
	public AbstractButton m_ButtonProperties;
	public AbstractButton m_ButtonMeasureLength;
	public AbstractButton m_ButtonMeasureLengthPopup;
	public AbstractButton m_ButtonMeasureLengthPoly;
	public AbstractButton m_ButtonMeasureAngle;
	public AbstractButton m_ButtonZoom;
	
	protected AbstractButton m_ButtonRadiology;
	private   AbstractButton m_ButtonCaptureCBCT;
	private   AbstractButton m_ButtonEliminateArtifacts;
	protected AbstractButton m_ButtonStitch;

	protected AbstractButton m_ButtonDicomPrint;
	private   AbstractButton m_ButtonDicomStorage;
	
	protected AbstractButton m_ButtonLaunchApp;
	protected AbstractButton m_ButtonLaunchCodiagnostix;
	protected AbstractButton m_ButtonLaunchDolphin;
	protected AbstractButton m_ButtonLaunchNliten;
	protected AbstractButton m_ButtonLaunchNobel;
	protected AbstractButton m_ButtonLaunchSimplant;
	private   AbstractButton m_ButtonSendiPhone;
	protected AbstractButton m_ButtonSave2D;
	
	protected AbstractButton m_ButtonSave3DView;
	
	protected AbstractButton m_ButtonSendProModel;
	
	protected AbstractButton m_ButtonExportToMaterialise;
	
	protected AbstractButton m_ButtonCeph;
	protected AbstractButton m_ButtonCloud;

	protected AbstractButton m_ButtonViewImage;
	protected AbstractButton m_ButtonDeleteImage;
	
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	protected AbstractButton[] m_ImagingButtons;
	protected AbstractButton[] m_ExplorerButtons;
	protected AbstractButton[] m_ProFaceButtons;
	
	public JComboBox m_ComboImageList;
	public ProgressMonitor m_ProgressMonitor;
	private VolumePreview m_VolumePreview;
	protected boolean m_SurfaceScanEnabled = true;
	protected int m_SurfaceScanIndex = 5;
	
	private RadiologyCtrl3d m_RadiologyCtrl;
	public boolean m_SurfaceScanInitDone = false;
	RxDialog m_ToolPopUp;
	ChangeListener m_ButtonMeasureLengthCL;
	ChangeListener m_ButtonMeasureLengthPopupCL;
	ChangeListener m_ButtonMeasureAngleCL;
	ChangeListener m_ButtonMeasureLengthPolyCL;

	/**
	 * Must be given the same listener instances as addMeasurementChangeListeners. Adding twice
	 * registers each listener twice.
	 */
	public void removeMeasurementChangeListeners()
	{
		m_ButtonMeasureLength.removeChangeListener(m_ButtonMeasureLengthCL);
		m_ButtonMeasureLengthPopup.removeChangeListener(m_ButtonMeasureLengthPopupCL);
		m_ButtonMeasureAngle.removeChangeListener(m_ButtonMeasureAngleCL);
		m_ButtonMeasureLengthPoly.removeChangeListener(m_ButtonMeasureLengthPolyCL);
	}
	public void addMeasurementChangeListeners()
	{
		m_ButtonMeasureLength.addChangeListener(m_ButtonMeasureLengthCL);
		m_ButtonMeasureLengthPopup.addChangeListener(m_ButtonMeasureLengthPopupCL);
		m_ButtonMeasureAngle.addChangeListener(m_ButtonMeasureAngleCL);
		m_ButtonMeasureLengthPoly.addChangeListener(m_ButtonMeasureLengthPolyCL);
	}
	public void showPopup(Point point) {
		// Only one tool popup exists at a time. An open popup is disposed before a new one is
		// built.
		if (m_ToolPopUp != null && m_ToolPopUp.isShowing()) {
            m_ToolPopUp.dispose();
        }
        
        LinkedList<AbstractButton> measure = new LinkedList<AbstractButton>();
        measure.add(m_ButtonMeasureLengthPopup);
        measure.add(m_ButtonMeasureLengthPoly);
        measure.add(m_ButtonMeasureAngle);
        measure.add(m_ButtonHistogram);
        
        m_ToolPopUp = new ToolPopup(m_App, measure, m_ViewButtons, m_CurrentUI);
        int usableHeight = UITools.getUsableScreenSize(m_App.getMainFrame()).height;
        // keep the popup inside the usable screen area
        if (point.y + m_ToolPopUp.getPreferredSize().height > usableHeight) {
            // Moves the popup up by its overflow. For example, y 900, popup height 300 and usable
            // height 1080 give y 780, so the bottom lands at 1080. The caller's Point is changed
            // in place.
            point.y -= point.y + m_ToolPopUp.getPreferredSize().height - usableHeight;
        }
        m_ToolPopUp.setLocation(point);
        m_ToolPopUp.setVisible(true);
    }

	/**
	 * Buttons start disabled. They are enabled in groups through the enable methods below.
	 */
	public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
			ImageIcon rolloverIcon, String toolTip, boolean toggleButton)
	{
		action.putValue("ShortDescription", toolTip);
		AbstractButton button;
		if (toggleButton)
		{
			button = new JToggleButton(action);
		}
		else
		{
			button = new JButton(action);
		}
		if (icon != null)
		{
			button.setIcon(icon);
		}
		if (selectedIcon != null)
		{
			button.setSelectedIcon(selectedIcon);
			// The selected icon also serves as the pressed icon.
			button.setPressedIcon(selectedIcon);
		}
		if (rolloverIcon != null)
		{
			button.setRolloverIcon(rolloverIcon);
		}
		button.setAlignmentX(0.0F);
		button.setEnabled(false);
		button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		// the button is sized to its icon
		if (icon != null)
		{
			Image image = icon.getImage();
			int w = image.getWidth(null);
			int h = image.getHeight(null);
			button.setMinimumSize(new Dimension(w, h));
			button.setPreferredSize(new Dimension(w, h));
			button.setMaximumSize(new Dimension(w, h));
		}
		button.setOpaque(false);
		return button;
	}

	/**
	 * Runs after the buttons exist. The arrays keep the values the fields hold at this call, so a
	 * button assigned later is not part of any group. Some buttons are in more than one group, so
	 * the last enable call on them wins.
	 */
	protected void fillButtonArrays()
	{
		AbstractButton[] imagingButtons = {m_ButtonDicomPrint, m_ButtonDicomStorage, m_ButtonLaunchApp,
				m_ButtonSendiPhone, m_ButtonSendProModel, m_ButtonExportToMaterialise, m_ButtonLaunchCodiagnostix,
				m_ButtonLaunchDolphin, m_ButtonLaunchNliten, m_ButtonLaunchNobel, m_ButtonLaunchSimplant,
				m_ButtonExport, m_ButtonSave2D, m_ButtonCeph, m_ButtonPrint, m_ButtonProperties, m_ButtonDeleteImage,
				m_ButtonSelect3DView, m_ButtonSave3DView, m_ButtonDelete3DView, m_ButtonReset3DView, m_ButtonShowOLns,
				m_ButtonHistogram, m_ButtonMeasureLength, m_ButtonMeasureAngle, m_ButtonZoom, m_ButtonRadiology,
				m_ButtonCloud};
		m_ImagingButtons = imagingButtons;
		AbstractButton[] explorerButtons = {m_ButtonCaptureCBCT, m_ButtonEliminateArtifacts, m_ButtonStitch,
				m_ButtonViewImage};
		m_ExplorerButtons = explorerButtons;
		AbstractButton[] profaceButtons = {m_ButtonCaptureCBCT, m_ButtonViewImage, m_ButtonProperties,
				m_ButtonDeleteImage, m_ButtonSendiPhone, m_ButtonExport};
		m_ProFaceButtons = profaceButtons;
	}

	protected boolean first = true;
	protected StitchDialog m_StitchDialog;
	Img3DPropertiesDlg m_PropertiesDlg;
	SurfaceScanPropertiesDlg m_SurfaceScanPropertiesDlg;

	public void setCImage(CImage cimg, boolean addToList)
	{
		if (m_VoxelCubeUI == null)
		{
			return;
		}
		CImage preImg = m_VoxelCube.getCImage();
		// The previous image is stored only when its status is 1 and its type is not 8.
		if(preImg!=null && preImg.getImageInfo().getStatus()==1 && preImg.getImageType()!=8)
		{
			// With setting 175 equal to 1, attribute 102 is added with value 1 only when the image
			// lacks it. Without a user, 0 is recorded as the updater.
			if((RxSettings.getGN(175, 0)==1) && preImg.isPmImage())
			{
				ImageAttrib iattr = preImg.getAttrib(102);
				if(iattr==null)
				{
					iattr = new ImageAttrib();
					iattr.setImageID(preImg.getImageID());
					iattr.setAttribType(102);
					iattr.setIntValue(1);
					if(m_CUser!=null)
					{
						iattr.setUpdatedBy(m_CUser.getPersonID());
					}
					else
					{
						iattr.setUpdatedBy(0);
					}
					preImg.replaceAttribute(iattr);
				}
			}
			System.out.println("Img3DModule:setCImage()");
			// The view is stored here, while the previous image is still loaded and before
			// clearImage below.
			m_ImageController.storeCurrentView();
			
			if(preImg.isDirty()) 
			{
				System.out.println("Img3DModule:setCImage:updating image");
				m_ImageController.updateImage(this,preImg);
			} 
			else
			{
				System.out.println("Img3DModule:setCImage:no image update needed");
			}
		}
		
		// The image is cleared whenever a previous image exists. On calls before the first type 5
		// image it is also cleared with no previous image, because only that image resets first.
		if(preImg!=null || this.first)
		{
			if(cimg!=null && cimg.getImageInfo()!=null && cimg.getImageInfo().getImageType()==5)
			{
				this.first = false;
			}
			this.m_ImageController.clearImage();
		}
		
		System.runFinalization();
		System.gc();
		
		// setImageList with resetCurrentImage true calls setCImage(null, false) again. addToList
		// false there keeps the recursion to one level, and the new image is loaded only after
		// that reset.
		if (cimg != null && addToList)
		{
			ImageInfo iim = new ImageInfo(cimg.getImageInfo());
			if (this.m_CTImages == null)
			{
				this.m_CTImages = new LinkedList<>();
			}
			this.m_CTImages.addFirst(iim);
			boolean selectFirst = true, resetCurrentImage = true;
			this.setImageList(this.m_CTImages, selectFirst, resetCurrentImage);
		}
		
		// An image with no info, or of a type other than 5, goes to the surface scan panel, which
		// is built on first use. A null image takes the else branch, so the voxel cube is given
		// null.
		if (cimg != null && (cimg.getImageInfo() == null || cimg.getImageInfo().getImageType() != 5))
		{
			// When surface scans are disabled, an image of another type is shown in neither view.
			if (m_SurfaceScanEnabled)
			{
				if (!m_SurfaceScanInitDone || m_SurfaceScanUI == null)
				{
					initSurfaceScanPanel(m_SurfaceScanIndex);
				}
				m_SurfaceScanUI.setCImage(cimg);
			}
		}
		else
		{
			if (m_SurfaceScanUI != null)
			{
				m_SurfaceScanUI.clearAllSurfaceScans();
			}
			m_VoxelCube.setCImage(cimg);
		}
		
		m_ExplorerOrientation.resetView();
		m_PanoramicOrientation.resetView();
		
		m_ImageController.openImage();
		
		// The imaging buttons change only for null or type 5 images. Surface images enable the
		// ProFace buttons below, and that set shares several buttons with the imaging set.
		if (cimg == null || cimg.getImageType() == 5) 
		{
			enableImagingButtons(cimg != null);
		}

		int tabindex = 0;
		if (cimg != null)
		{
			m_CurrentUI = m_VoxelCubeUI;
			if (cimg.getImageType() == 5)
			{
				tabindex = 1;
			}
			else if (m_SurfaceScanEnabled)
			{
				enableProFaceButtons(true);
				tabindex = m_SurfaceScanIndex;
			}
			else
			{
				m_TabbedPane.setSelectedIndex(0);
				tabindex = 0;
			}
			
			boolean isIDS = true;
			if(isIDS && m_CurrentUI!= null)
			{
				System.out.println("Img3DModule:setCImage:rescheduling showOverlays");
				if (this.m_RendererPanel != null)
				{
					// wait for the renderer to take the image, then show the overlays on the EDT
					Thread overlayShower = new Thread(new Runnable(){

						public void run()
						{
							int c=0;
							do {
								System.out.println("Img3DModule:setCImage:waiting for setImageToRenderer to finish:"+m_RendererPanel.m_InSetImageToRenderer);
								try {
									Thread.sleep(100);
								} catch (InterruptedException ex) {
								}
							} while(m_RendererPanel.m_InSetImageToRenderer && ++c<1000);
							SwingUtilities.invokeLater(new Runnable(){
								public void run()
								{
									m_CurrentUI.showOverlays(true);
									m_RendererPanel.update();
									//reapply slicer actions to the image cube
									m_VoxelCubeUI.getController().getSliceController().regenerate();
									System.out.println("Img3DModule:setCImage:showOverlays called");
								}
							});
						}
						
					});
					overlayShower.start();
				}
			}
		}
		else
		{
			tabindex = 0;
		}
		// JTabbedPane throws when tabindex is past the last tab. The error is only printed, and
		// the image stays loaded.
		try
		{
			m_TabbedPane.setSelectedIndex(tabindex);
		}catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
		
		// Drops this method's reference before the collection.
		cimg = null;
		System.gc();
		
		if (addToList && this.m_RendererPanel != null)
		{
			System.out.println("Img3DModule:setCImage:RendererPanel.update()");
			this.m_RendererPanel.update();
		}
	}

	/**
	 * The label is the date and time, plus the type 2 attribute when the lookup finds one. Lookup
	 * failures are logged, and the label falls back to date and time.
	 */
	private void addImageToCombo(ImageInfo iminfo)
	{
		String lab = null;
		try
		{
			ImageAttrib at = new ImageAttrib();
			at.setImageID(iminfo.getImageID());
			at.setAttribType(2);
			LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(at);
			if(attribs!= null && !attribs.isEmpty())
			{
				lab = attribs.getFirst().getStringValue();
			}
		}
		catch(Throwable e)
		{
			RxLogWriter.writeLogMsg("Failed to get 3D image attribute (comment)",e);
		}
		String lab2 = RxTimeTools.formatDate(iminfo.getImageDate()) + " "
				+ RxTimeTools.formatTimeWithSecs(iminfo.getImageTime());
		if(lab!=null)
		{
			lab2 = lab2  + " - "+lab;
		}
		int j = this.m_ComboImageList.getItemCount();
		// Each matching item appends "(2)" to the label being built. With "X" and "X(2)" already
		// listed, a third "X" becomes "X(2)(2)".
		for (int i = 0; i < j; i++)
		{
			String s = (String)this.m_ComboImageList.getItemAt(i);
			if (s.equals(lab2))
			{
				lab2 = lab2 + "(2)";
			}
		}
		this.m_ComboImageList.addItem(lab2);
	}
	
	/**
	 * The combo is rebuilt in list order, so combo index i stays matched to m_CTImages entry i.
	 * setSelectedWithImage relies on this. A null or empty list leaves the combo empty, and
	 * nothing is selected.
	 */
	public void setImageList(LinkedList<ImageInfo> imgList, boolean selectFirst, boolean resetCurrentImage)
	{
		this.m_CTImages = imgList;
		this.m_ComboImageList.removeAllItems();
		if(resetCurrentImage)
		{
			enableImagingButtons(false);
		}
		
		if(this.m_RadiologyCtrl!=null)
		{
			this.m_RadiologyCtrl.set3DImageList(imgList);
		}
		
		if (imgList != null && !imgList.isEmpty())
		{
			for (ImageInfo iminfo : imgList)
			{
				this.addImageToCombo(iminfo);
			}
			
			if (selectFirst)
			{
				this.m_ComboImageList.setSelectedIndex(0);
			} 
		}
		// The combo is filled before this reset, so the reset runs with the new list in place.
		if(resetCurrentImage) 
		{
			setCImage(null, false);
		}
		repaint();
		this.m_VolumePreview.setVolumeImagesToVolumesTab();
	}

    /**
     * Selects the first list entry whose ID matches, loads it and brings this module to the front.
     * An unknown ID returns without changing anything.
     */
    public void setSelectedWithImage(int rimageid) {
        int nIndexFound = -1;
        int nIndex = -1;
        for (ImageInfo image : m_CTImages) {
            nIndex++;
            if (image.getImageID() == rimageid) {
                nIndexFound = nIndex;
                break;
            }
        }
        if (nIndexFound == -1) {
            System.out.println("(setSelectedWithImage) 3D image having the given ID NOT found!\r\n");
            return;
        }
        try
        {
            m_ComboImageList.setSelectedIndex(nIndexFound);
            
        } catch (Throwable x)
        {
            System.out.println("(setSelectedWithImage) The given 3D Combo box index out of range!\r\n");
            return;
        }

        onViewImage();

        boolean force = true;
        m_App.selectModule(this, force);
    }
    
    /**
     * Returns the preview of the first non-archived volume with this ID, or null when there is
     * none.
     */
    public CImage getPreviewImage(int rimageid)
    {
        CImage cim = null;
        int imageIndex = -1;
        ImageInfo iInfo = null;
        int nIndex = -1;
        for ( CImage im : m_VolumePreview.m_VolumeTableModel.m_CImages)
        {
            nIndex++;
            if (im != null && !im.isArchived())
            {
                int nI = im.getImageID();
                if(nI == rimageid)
                {
                    imageIndex = nIndex;
                    try
                    {
                        cim = m_ImagingProxy.getPreviewCImage(m_VolumePreview.m_VolumeTableModel.m_CImages[imageIndex], -1);
                        return cim;
                    } catch(Exception ex) 
                    {
                        // fall back to the preview file
                        System.out.println("(getPreviewImage:3D) Can not get preview image from DB\r\n");
                        File pf = m_VolumePreview.m_VolumeTableModel.m_Files[imageIndex];
                        if(pf==null)
                        {
                            System.out.println("Img3DModule: getPreviewImage() - could not get file handle. Read  from database.");
                            try {
                                Thread.sleep(1000);
                             } catch (Exception ex2) { }
                             pf = m_VolumePreview.m_VolumeTableModel.m_Files[imageIndex];
                             if(pf==null)
                             {
                                return null;
                             }
                        }
                        RawImage ri = m_VolumePreview.readDicomPreview(pf, im, -1);
                        // A copy of the info is returned even when the file gives no raw image.
                        cim= new CImage(im);
                        if(ri!=null)
                        {
                            cim.setRawImage(ri);
                        }
                        return cim;
                    }
                }
            }
        }
        return cim;
    }

	protected void enableImagingButtons(boolean enable)
	{
		if (m_ImagingButtons != null)
		{
			for (int n = 0; n < m_ImagingButtons.length; n++)
			{
				m_ImagingButtons[n].setEnabled(enable);
			}
		}
	}

	
	private void enableExplorerButtons(boolean enable)
	{
		if (m_ExplorerButtons != null)
		{
			for (int n = 0; n < m_ExplorerButtons.length; n++)
			{
				m_ExplorerButtons[n].setEnabled(enable);
			}
		}
	}
	
	private void enableProFaceButtons(boolean enable)
	{
		if (m_ProFaceButtons != null)
		{
			for (int n = 0; n < m_ProFaceButtons.length; n++)
			{
				m_ProFaceButtons[n].setEnabled(enable);
			}
		}
	}

	/**
	 * unselectAnnotationButtons
	 * Turns the length and angle measure buttons off.
	 */
	public void unselectAnnotationButtons()
	{
		this.m_ButtonMeasureLength.setSelected(false);
		this.m_ButtonMeasureAngle.setSelected(false);
	}

	public AbstractButton getShowHideButton() {
        return this.m_ButtonShowOLns;
    }

	/**
	 * The dialog is created once and then reused. imagesToOpen and vertical take effect only when
	 * it is created.
	 */
	protected void onStitch(LinkedList<Integer> imagesToOpen, boolean vertical)
	{
		if (this.m_StitchDialog == null) 
		{
			this.m_StitchDialog = new StitchDialog(this, this.m_App.getMainFrame(), 
					this.m_CTImages, m_ComboImageList, this.m_CPatient,
					this.m_CUser, this.m_WorklistEntry, this.m_ClientWorkstation.getDeviceID(), imagesToOpen, vertical);
		}
		
		LoginDialog.centerOnComponent(this, m_StitchDialog);
		this.m_StitchDialog.setVisible(true);
		// A stitch thread that is set after the dialog closes means stitching was requested. It is
		// started here, not by the dialog.
		if (StitchDialog.m_StitchThread != null)
		{
			// run the stitching with a progress monitor, reopen the dialog if it failed
			Thread stitchwait = new Thread(new Runnable(){
				public void run()
				{
					m_ProgressMonitor = new ProgressMonitor(Img3DModule.this, ResImg3D.MSG_STITCHING_IMAGE + "                        ", ResImg3D.MSG_FILTERING_SOURCE, 0, 100);
					// Zero delays make the monitor appear at once, without the ProgressMonitor
					// default wait.
					m_ProgressMonitor.setMillisToDecideToPopup(0);
                    m_ProgressMonitor.setMillisToPopup(0);
					m_ProgressMonitor.setProgress(1);
					
					StitchDialog.m_StitchThread.start();
					try
					{
						StitchDialog.m_StitchThread.join();
					}
					catch (InterruptedException ex)
					{
						ex.printStackTrace(System.out);
					}
					m_ProgressMonitor.close();
					
					// A negative code reopens the same dialog on the EDT. Success loads the saved
					// image and drops the dialog, so the next call builds a new one.
					if(StitchDialog.m_StitchReturnCode < 0)
					{
						SwingUtilities.invokeLater(new Runnable(){public void run()
						{
							onStitch(null, vertical);
						}});
					}else
					{
						if (m_StitchDialog.getSavedImage() != null)
						{
							setCImage(m_StitchDialog.getSavedImage(), true);
						}
						m_StitchDialog = null;
					}
				}
			});
			stitchwait.start();
		}
		else
		{
			this.m_StitchDialog = null;
		}
	}
}
