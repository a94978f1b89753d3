/*
 * Callbacks and queries that an image overview sends to the module hosting it: selection and mouse
 * events, and study and image actions that return a boolean result. It also opens images by ID or
 * by smartpan UID, and looks up the context, the studies, and template names and image counts.
 */
package belsatec.ui;

import java.awt.Component;
import java.util.AbstractList;
import java.util.ArrayList;

import belsatec.imodule.IRxApplication;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.ImgContext;

/**
 * What an image overview (thumbnail browser) asks of the module that shows it.
 */
public interface IImgOverviewListener {
	public void selectionChanged();
	public void imageDblClicked(Object image);
	public void imageRightClicked(Object cdimage, int x, int y);
	public boolean askForImageRetrieval(CDecodedImage cdimage);
	public void viewSelected(boolean studyView);
	public void viewStudy(CStudy cstudy);
	public boolean deleteStudy(CStudy cstudy);
	public void exportImages(AbstractList<CDecodedImage> cdimages);
	public boolean moveImage(Component source, CDecodedImage cdimage);
	public boolean deleteImage(Component source, CDecodedImage cdimage);
	public boolean inactivateImage(Component source, CDecodedImage cdimage);
	/**
	 * Overload that takes a whole stack of images at once instead of one.
	 */
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack);
	public void expandCollapseOverview();
	public ImgContext getImageContext();
	public IRxApplication getApp();
	public void addImageToView(int imageId, boolean closeOthers);
	public void addImageToView(String smartpanUID, boolean closeOthers);
	public boolean isImageOpen(CDecodedImage cdimage);
	public void closeAllImages();
	public ArrayList<CStudy> getStudies();
	public String getTemplateName(int templateID);
	public int getTemplateImageCount(int templateID);
	public boolean getSelectedAsFullSized();
}
