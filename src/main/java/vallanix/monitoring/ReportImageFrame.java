/*
 * Shows report images in a MultiImageFrame with the title panel turned on, and keeps every image
 * control in pan mode. The mode is set again on all controls after each added image and whenever
 * the default mode is restored. The getters return the inherited lists themselves, not copies.
 */
package vallanix.monitoring;

import java.awt.Frame;
import java.util.LinkedList;

import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;

/**
 * MultiImageFrame for showing report images. All image controls are kept
 * in pan mode.
 * 
 *
 */
class ReportImageFrame extends MultiImageFrame
{
	public ReportImageFrame(Frame parent, IImagingProxy imagingProxy)
	{
		super(parent, imagingProxy);
		m_ShowTitlePanel = true;
	}

	public LinkedList<ImageControl> getImageControls()
	{
		return m_ImageControls;
	}

	public LinkedList<CDecodedImage> getImages()
	{
		return m_Images;
	}

	@Override
	public void addImageToFrame(CDecodedImage cdimage)
	{
		super.addImageToFrame(cdimage);

		if (m_ImageControls != null)
		{
			// Sets pan mode on every control, including earlier ones, not just the control for the
			// new image.
			for (ImageControl ctrl : m_ImageControls)
			{
				ctrl.setPanMode(true);
			}
		}
	}

	@Override
	public void setDefaultMode()
	{
		for (ImageControl ctrl : m_ImageControls)
		{
			ctrl.setPanMode(true);
		}
	}
}
