/*
 * Collects image paths for automatic import, sorts them by kind into queues (DICOMDIR files, DICOM
 * files or frame series, 2D images, .pro surface-scan files and DICOM/.pro pairs), then imports
 * every queue into the viewer. The queues are filled either from a '*'-separated path string
 * (parseAutoImportImages) or from an info file of IMAGE_* keys closed by [ImageEnd] lines
 * (parseAutoImportFile). autoImport must run after one of these; it drains the queues in a fixed
 * order, stores each patient through the viewer's createPatient before inserting its image, and
 * then picks the patient to show. Callers read the results afterwards through getPatientToSet and
 * getOpenedDicomDir.
 */
package telravex.tools;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxViewer;
import belsatec.tools.ExportTools;

import renvitec.tools.ImgImporter;
import renvitec.ui.DicomDirDlg;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.renderer.MatrixOp;
import torrotor.surfacescan.ProFaceImage;
import torrotor.surfacescan.ProFaceImageReader;

import telravex.model.ViewerData;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import romexis_lib_dicom.service.DcmImage;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.Overlay;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;

public class ViewerImporter
{
	/**
	 * Every import ends here: storePatient calls its createPatient, and images are added with its
	 * insertImage.
	 */
	IRxViewer m_viewer;

	/**
	 * parseDicomFile fills exactly one side: m_singleFrames plus an optional m_XMLpath for a
	 * numbered frame series, or m_multiFrameFile for a single file.
	 */
	class ImportableDicomFile
	{
		File m_multiFrameFile = null;
		LinkedList<File> m_singleFrames = null;
		String m_XMLpath = null;

		/**
		 * A frame list with only one entry does not count as single-frame; parseDicomFile only
		 * builds a list when it found more than one match.
		 */
		public boolean isSingleFrame()
		{
			return (m_singleFrames != null && m_singleFrames.size() > 1);
		}

	}

	/**
	 * These queues are filled by the parse methods and read by autoImport; the add sites still
	 * null-check them before use.
	 */
	ArrayList<File> m_autoImportDicomDirs = new ArrayList<File>();
	ArrayList<ImportableDicomFile> m_autoImportDcms = new ArrayList<ImportableDicomFile>();
	ArrayList<File> m_autoImport2dImages = new ArrayList<File>();
	ArrayList<File> m_autoImportProFaceImages = new ArrayList<File>();
	/**
	 * parseAutoImportImages replaces this list with the result of searchForDcmProPairs, so pairs
	 * queued earlier by readImages do not survive such a call.
	 */
	ArrayList<DcmProPair> m_autoImportProfacePairs = new ArrayList<DcmProPair>();
	/**
	 * Set to true whenever an entry is queued and never set back to false.
	 */
	boolean m_hasAutoImportImages = false;

	/**
	 * Set by autoImportDicomDirs to the last opened file that still exists; stays null if no
	 * DICOMDIR was approved.
	 */
	File m_initialDicomDirFile = null;
	/**
	 * Set at the end of autoImport; getPatientToSet returns null until then.
	 */
	CPatient m_CPatientToSet = null;

	public ViewerImporter(IRxViewer viewer)
	{
		m_viewer = viewer;
	}

	public boolean hasAutoimportImages()
	{
		return m_hasAutoImportImages;
	}
	
	/**
	 * Three lists that each grow separately as their key is seen, so their lengths can differ and
	 * index i of one need not match index i of another.
	 */
	class imageInfoList{
		LinkedList<String> imageName = new LinkedList<String>();
		LinkedList<String> imageText = new LinkedList<String>();
		LinkedList<String> imageOpenType = new LinkedList<String>();
	}
	
	/**
	 * Reads key=value lines and keeps the last IMAGE_NAME, IMAGE_OPEN_TYPE and IMAGE_ALTERNATIVE
	 * values it has seen. Each [ImageEnd] line then queues one entry chosen by the open type.
	 * Example: IMAGE_NAME=C:\a.jpg, IMAGE_OPEN_TYPE=2D, [ImageEnd] adds C:\a.jpg to
	 * m_autoImport2dImages. If reading throws, lines keeps the empty list from 107 and nothing is
	 * queued.
	 */
	private imageInfoList readImages(String imageInfoPath){
		LinkedList<imageInfoList> returnee = new LinkedList<imageInfoList>();
		LinkedList<String> lines = new LinkedList<String>();
		imageInfoList imageList = new imageInfoList();
		try{
			lines = readInfoFile(imageInfoPath);
		}catch(Exception e){
			RxLogWriter.writeLogMsg("ViewerImporter: Failet to read imageInfoFile.",e);
		}
		String imageName ="";
		String imageText="";
		String imageOpenType="";
		String proName="";
		for (String line : lines)
		{
			try
			{
				// The line is split at the first '=', so a value may itself contain '='; both key
				// and value are trimmed.
				int index = line.indexOf("=");
				if (index > -1)
				{
					String key = line.substring(0, index);
					key = key.trim();
					String value = line.substring(index + 1);
					value = value.trim();
					
					// startsWith means a key such as IMAGE_NAME_2 is also taken as IMAGE_NAME.
					if(key.startsWith("IMAGE_NAME")){
						imageName = value;
						RxLogWriter.writeLogMsg(imageName);
						imageList.imageName.add(value);
					}else if(key.startsWith("IMAGE_TEXT")){
						imageText = value;
						imageList.imageText.add(value);
					}else if(key.startsWith("IMAGE_OPEN_TYPE")){
						imageOpenType=value;
						imageList.imageOpenType.add(value);
					}else if(key.startsWith("IMAGE_ALTERNATIVE")){
						proName = value;		
					}
				}
			} catch (Exception e)
			{
				RxLogWriter.writeLogMsg("ExportTools: updateImageInfoFromFile: failed to parse key value pair : " + line, e);
			}
			// The end marker is tested on the untrimmed line, so a marker with leading spaces does
			// not close a block.
			if(line.startsWith("[ImageEnd]")){
				File imageFile = new File(imageName);
				// matches with a plain word needs the whole value to be equal, case-sensitive;
				// "2d" or any unknown type queues nothing for that block.
				if(imageOpenType.matches("2D")){											
					if (m_autoImport2dImages == null)
					{
						m_autoImport2dImages = new ArrayList<File>();
					}
					m_autoImport2dImages.add(imageFile);
					m_hasAutoImportImages = true;
				}else if(imageOpenType.matches("3D")||imageOpenType.matches("singleframe")||imageOpenType.matches("2D_DICOM")){									
					if (m_autoImportDcms == null)
					{
						m_autoImportDcms = new ArrayList<ImportableDicomFile>();
					}
					ImportableDicomFile dcm = parseDicomFile(imageFile);
					if(dcm != null){						
						m_autoImportDcms.add(dcm);		
						m_hasAutoImportImages = true;
					}
				}else if(imageOpenType.matches("dicomdir")){									
					if (m_autoImportDicomDirs == null)
					{
						m_autoImportDicomDirs = new ArrayList<File>();
					}
					m_autoImportDicomDirs.add(imageFile);
					m_hasAutoImportImages = true;
				}else if(imageOpenType.matches("proface")){									
					if (m_autoImportProFaceImages == null)
					{
						m_autoImportProFaceImages = new ArrayList<File>();
					}
					m_autoImportProFaceImages.add(imageFile);
					m_hasAutoImportImages = true;
				}else if(imageOpenType.matches("profacepair")){									
					DcmProPair pair = new DcmProPair();
					File dcmFile = new File(imageName);
					File proFile = new File(proName);
					pair.dcmFile = dcmFile;
					pair.proFaceFile = proFile;
					m_autoImportProfacePairs.add(pair);
					m_hasAutoImportImages = true;
				}
				// Only the name and the type are cleared here; imageText and proName carry over
				// into the next block.
				imageName="";
				imageOpenType="";
			}
		}
		return imageList;
	}
	/**
	 * Hands the path to readImages, which does the queueing; a null path queues nothing.
	 */
	public void parseAutoImportFile(String imageFile){
		if (imageFile == null)  	return;
		LinkedList<imageInfoList> returnee = new LinkedList<imageInfoList>();
		imageInfoList imageList = new imageInfoList();

		
		
		imageList = readImages(imageFile);
	}

	/**
	 * The argument is a list of paths separated by '*'. Paths that exist are queued by
	 * addAutoImportImage. A missing path is retried through its ".txt" info file, and pairing runs
	 * once all paths are in. Any exception is logged, and the paths queued before it stay queued.
	 */
	public void parseAutoImportImages(String arg)
	{
		if (arg == null) 	return;

		final String SPLITTER = "*";
		try
		{
			LinkedList<String> autoImportImages = new LinkedList<String>();
			String temp = new String(arg);
			while (true)
			{
				// Scanning from the end stores names in reverse order. Example: "a.dcm*b.jpg*"
				// gives an empty piece (skipped), then b.jpg, and the remainder a.dcm is added at
				// 229.
				int lastIndex = temp.lastIndexOf(SPLITTER);
				if(lastIndex < 0) break;
				String name = temp.substring(lastIndex + 1);
				if (name.length() > 0)
				{
					autoImportImages.add(name);
				}
				temp = temp.substring(0, lastIndex);
			}
			
			// The remainder is the text before the first '*', or the whole argument when it has no
			// '*'; it is trimmed later at 240.
			if (temp.trim().length() > 0)
			{
				autoImportImages.add(temp);
			}
			
			
			

			if (autoImportImages != null && autoImportImages.size() > 0)
			{
				
				for (String imgPath : autoImportImages)
				{
					imgPath = imgPath.trim();
					File imgFile = new File(imgPath);
					if(imgFile.exists())
					{
						addAutoImportImage(imgPath);
					}
					else
					{
						RxLogWriter.writeLogMsg("Autoimport file does not exist : " + imgPath);
						RxLogWriter.writeLogMsg("Trying to search the file using infofile.. ");

						// Example: missing path "scan1" with scan1.txt holding IMAGE_FORMAT=dcm
						// leads to trying "scan1.dcm". The first IMAGE_FORMAT line that has an '='
						// decides.
						String guessedInfoFile = imgPath + ".txt";
						File guess = new File(guessedInfoFile);
						if(guess.exists())
						{
							LinkedList<String> lines = FileTools.readTextFile(guess, false); 
							String suffix = null;
							if(lines != null)
							{
								for (String line : lines)
								{
									if(line.startsWith("IMAGE_FORMAT"))
									{
										int index = line.indexOf("=");
										if(index > -1)
										{
											suffix = line.substring(index +1);
											suffix = suffix.trim();
											break;
										}
									}
								}
							}
							if(suffix != null)
							{
								String guessImgPath = imgPath + "." + suffix;
								File guessedImg = new File(guessImgPath);
								if(guessedImg.exists())
								{
									RxLogWriter.writeLogMsg("Found image using infofile: " + guessImgPath);
									addAutoImportImage(guessImgPath);
								}
							}
						}
					}
				}
				// Runs after every path is queued, because pairing removes matched files from the
				// DICOM and .pro queues.
				m_autoImportProfacePairs = searchForDcmProPairs();
			}
		} catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ViewerImporter: parseAutoImportImages: ", e);
			e.printStackTrace();
		}
	}

	/**
	 * Picks the queue from the lower-cased ending, matched without a dot. Example: "C:\X\IMG.JPG"
	 * becomes "img.jpg" and goes to the 2D queue. "x.tiff" ends with neither listed suffix and
	 * falls through to the DICOM branch.
	 */
	private void addAutoImportImage(String imgPath)
	{
		String pathLC = imgPath.toLowerCase();

		File imgFile = new File(imgPath);

		if (pathLC.endsWith("dicomdir"))
		{
			if (m_autoImportDicomDirs == null)
			{
				m_autoImportDicomDirs = new ArrayList<File>();
			}
			m_autoImportDicomDirs.add(imgFile);
			m_hasAutoImportImages = true;
		}
		else if (pathLC.endsWith("jpg") || pathLC.endsWith("tif") 
				|| pathLC.endsWith("bmp") || pathLC.endsWith("png"))
		{
			if (m_autoImport2dImages == null)
			{
				m_autoImport2dImages = new ArrayList<File>();
			}
			m_autoImport2dImages.add(imgFile);
			m_hasAutoImportImages = true;
		}
		else if (pathLC.endsWith("pro"))
		{
			if (m_autoImportProFaceImages == null)
			{
				m_autoImportProFaceImages = new ArrayList<File>();
			}
			m_autoImportProFaceImages.add(imgFile);
			m_hasAutoImportImages = true;
		}
		else
		{
			if (m_autoImportDcms == null)
			{
				m_autoImportDcms = new ArrayList<ImportableDicomFile>();
			}
			ImportableDicomFile dcm = parseDicomFile(imgFile);
			if(dcm != null)
			{
				m_autoImportDcms.add(dcm);		
				m_hasAutoImportImages = true;
			}
		}
	}

	/**
	 * Returns null only for a null or missing file. A name containing "001" is tested as the first
	 * frame of a series: sibling files matching the name with "001" as any three digits are
	 * listed. With more than one match they become the frame list, in the order listFiles returns
	 * them, which that method does not guarantee.
	 */
	private ImportableDicomFile parseDicomFile(File imgFile)
	{
		if(imgFile == null || !imgFile.exists()) return null;

		ImportableDicomFile dcm = null;

		String imgName = imgFile.getName();
		boolean isSingleFrame = false;
		LinkedList<File> frames = null;
		SingleFrameFilter sff = new SingleFrameFilter(imgName);

		if(imgName.contains("001"))
		{
			File folder = imgFile.getAbsoluteFile().getParentFile();
			// listFiles runs the filter over the folder, and as a side effect this sets
			// sff.xmlFilePath, which is read at 376.
			File[] files = folder.listFiles(sff);
			if(files.length > 1)
			{
				isSingleFrame = true;
				frames = new LinkedList<File>();
				for (File f: files)
				{
					frames.add(f);
				}
			}

		}// end if


		dcm = new ImportableDicomFile();
		if(isSingleFrame)
		{
			dcm.m_singleFrames = frames;
			dcm.m_XMLpath = sff.xmlFilePath;
		}
		else
		{
			dcm.m_multiFrameFile = imgFile;
		}

		return dcm;
	}

	/**
	 * Its pattern is the example name with each "001" replaced by \d{3}; all other characters stay
	 * as regex, so '.' matches any character.
	 */
	class SingleFrameFilter implements FileFilter
	{
		Pattern pattern;
		String xmlFilePath;

		public SingleFrameFilter(String exampleFileName)
		{
			// Every "001" is replaced, e.g. "P001_001.dcm" gives "P\d{3}_\d{3}.dcm".
			String regExp = exampleFileName.replace("001", "\\d{3}"); 
			pattern = Pattern.compile(regExp);
		}

		@Override
		public boolean accept(File pathname)
		{
			// Directories are rejected before matching, so they are never frames or XML
			// candidates.
			if(pathname.isDirectory()) return false;

			String filename = pathname.getName();
			Matcher matcher =	pattern.matcher(filename);
			// find() accepts a match anywhere in the name, so "xCT002.dcm" also matches the
			// pattern from "CT001.dcm".
			boolean found = matcher.find(); 
			// Only a non-matching .xml file is recorded; when several exist, the last one visited
			// wins.
			if(!found && filename.endsWith(".xml"))
			{
				xmlFilePath = pathname.getAbsolutePath();
			}
			System.out.println("filename = " + filename + " found = " + found);
			return found;
		}

	}
	
	
	/**
	 * For each single-file DICOM entry, builds its base name plus ".pro" and compares it, ignoring
	 * case, with each queued .pro file name. Example: "scan.dcm" pairs with "SCAN.PRO" even in
	 * another folder, because only names are compared. Matched files are removed from both queues,
	 * so they are imported only as a pair. On an exception, the pairs found so far are returned.
	 */
	private ArrayList<DcmProPair> searchForDcmProPairs()
	{
		ArrayList<DcmProPair> pairs = new ArrayList<ViewerImporter.DcmProPair>();
		try
		{
			if(m_autoImportProFaceImages != null)
			{	
				if(m_autoImportDcms != null)
				{
					
					ListIterator<ImportableDicomFile> dcmItr = m_autoImportDcms.listIterator();
					while(dcmItr.hasNext())
					{
						ImportableDicomFile dcm = dcmItr.next(); 
						File dcmFile =	dcm.m_multiFrameFile;  
						if(dcmFile == null)
						{	
							System.out.println("ignoring single frame dcm images when matching with proface files");
							continue;
						}
						String dcmName = dcmFile.getName();
						int suffixStart = dcmName.lastIndexOf(".");
						// A name with no dot, or only a leading dot, gets no base name and is not
						// paired.
						if(suffixStart > 0)
						{	
							String matchingPro = dcmName.substring(0,suffixStart) + ".pro";
							// The .pro iterator restarts from the start for each DICOM entry.
							ListIterator<File> proItr = m_autoImportProFaceImages.listIterator(0);
							while(proItr.hasNext())
							{
								File proFile = proItr.next(); 
								if(proFile.getName().equalsIgnoreCase(matchingPro))
								{	
									DcmProPair pair = new DcmProPair();
									pair.dcmFile = dcmFile;
									pair.proFaceFile = proFile;
									pairs.add(pair);
									dcmItr.remove();
									proItr.remove();
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			
			RxLogWriter.writeLogMsg("ViewerImporter: searchForDcmProPairs: ",ex);
		}
		return pairs;
	}
	
	/**
	 * A DICOM volume and the .pro file whose overlay is linked to it after both are imported.
	 */
	class DcmProPair{
		File dcmFile;
		File proFaceFile;
	}
	
	/**
	 * Moves the data model to a new patient, then imports the queues in this order: DICOMDIR,
	 * DICOM, 2D, .pro, pairs. It sets the patient to show: a new demo patient if distinct patients
	 * were inserted, otherwise the last imported one. An exception stops the remaining steps. The
	 * queues are not cleared, so a second call imports the same entries again.
	 */
	public void autoImport(IRxApplication app, ViewerData data)
	{
		try
		{
			data.nextPatient();
			
			// Only the .pro and pair steps use this service.
			I3DImagingServices services3d = (I3DImagingServices)
					app.getServiceProvider(I3DImagingServices.class);

			if(m_autoImportDicomDirs != null && m_autoImportDicomDirs.size() > 0)
			{
				autoImportDicomDirs(m_autoImportDicomDirs, app, data);
			}
			if(m_autoImportDcms != null && m_autoImportDcms.size() > 0)
			{
				autoImportDcmFiles(m_autoImportDcms, data);
			}
			if(m_autoImport2dImages != null && m_autoImport2dImages.size() > 0)
			{
				autoImport2dFiles(m_autoImport2dImages);
			}

			if(m_autoImportProFaceImages != null && m_autoImportProFaceImages.size() > 0)
			{
				autoImportProFaceFiles(m_autoImportProFaceImages, services3d);
			}
			
			if(m_autoImportProfacePairs != null && m_autoImportProfacePairs.size() > 0)
			{
				autoImportDcmProPairs(m_autoImportProfacePairs, app, services3d, data);
			}
			
			
			boolean multiple = wasMultiplePatientsImported(data);
			if(multiple)
			{
				m_CPatientToSet = createDemoPatient();
			}
			else
			{
				m_CPatientToSet = data.getLastImportedPatient();
			}
		} catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ViewerImporter: autoimport failed: "+ e.getMessage());
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}

	}

	/**
	 * Compares each inserted patient with the one before it only. Example: A, B, A returns true at
	 * B; A, A returns false. An empty or single-entry list returns false.
	 */
	public boolean wasMultiplePatientsImported(ViewerData data)
	{
		boolean hasOnlyOnePatient = true;
		CPatient lastPatient = null;
		LinkedList<CPatient> inserted = data.getLastInsertedPatients();
		for (CPatient patient : inserted)
		{
			// isSamePatient returns false when it lacks IDs or names to compare, so two such
			// patients count as different.
			if(lastPatient != null && !isSamePatient(patient, lastPatient))
			{
				hasOnlyOnePatient = false;
			}
			lastPatient = patient;
		}
		return !hasOnlyOnePatient;
	}

	/**
	 * The returned images are not used here; each helper catches its own errors, so one failed
	 * entry does not stop the rest.
	 */
	private void autoImportDcmFiles(AbstractList<ImportableDicomFile> files, ViewerData dataModel)
	{
		if (files == null) return;
			
		RxLogWriter.writeLogMsg("Trying to import " + files.size() + " dicom files..");
		
		for (ImportableDicomFile dcm : files)
		{
			if(dcm.isSingleFrame())
			{
				RxLogWriter.writeLogMsg("Autoimport single frame dcm file ");
				CImage cimage = importSingleFrameDcm(dcm);
			}
			else
			{
				File dcmFile = dcm.m_multiFrameFile;
				RxLogWriter.writeLogMsg("Autoimport dcm file : " + dcmFile.getAbsolutePath());
				CImage cimage = importDcmFile(dcmFile, dataModel);
			}
		}

	}

	/**
	 * Returns how many files were inserted with an id >= 0. An exception ends the loop and returns
	 * the count so far.
	 */
	public int autoImport2dFiles(AbstractList<File> files)
	{
		int count = 0;
		if (files == null) return count;
		RxLogWriter.writeLogMsg("Trying to import " + files.size() + " 2d files..");
			
		try
		{
			ImgImporter importer = new ImgImporter();
			for (File file : files)
			{
				String filename = file.getAbsolutePath();
				RxLogWriter.writeLogMsg("Autoimport file : " + filename);
				int result = importer.import2dImageAndPatient(filename);
				if(result != ImgImporter.RESULT_IMPORT_FAILED)
				{
					CImage cimage = importer.getCImage();
					CPatient cpatient = importer.getCPatient();
					
					if(cimage != null && cpatient != null)
					{
						// Attribute 1 gets the absolute path and attribute 3 a generated instance
						// UID before insertion.
						cimage.replaceAttribute(1, filename);
						cimage.replaceAttribute(3, DicomTools.generateImageInstanceUID(cimage));

						// The patient is stored first so the image is inserted with the stored
						// patient returned by the viewer.
						cpatient = storePatient(cpatient);
						
						int id = m_viewer.insertImage(cimage, cpatient);

						if(id >= 0)
						{
							count++;
						}
					}
				}
			}
		} catch (Exception e)
		{
			RxLogWriter.writeLogMsg("autoImport2dFiles: Exception: ", e);
			e.printStackTrace();
		}
		
		return count;		
	}

	/**
	 * Each file needs patient data from its info file; without it the file is skipped. Info-file
	 * values are then applied to the imported image. An exception ends the loop for the remaining
	 * files.
	 */
	private void autoImportProFaceFiles(ArrayList<File> files, I3DImagingServices service)
	{
		if (files == null) return;
			
		RxLogWriter.writeLogMsg("Trying to import " + files.size() + " ProFace files..");
			
		try
		{
			for (File file : files)
			{
				String filename = file.getAbsolutePath();
				RxLogWriter.writeLogMsg("Autoimport file : " + filename);

				CPatient cpatient = parsePatientFromInfoFile(file.getAbsolutePath());
				
				if(cpatient == null)
				{
					RxLogWriter.writeLogMsg("Failed to read patient info from infoFile at autoimport. ");
					continue;
				}
				
				CImage cimage = service.importProFaceImage(file, cpatient);
				if(cimage != null)
				{
					File infoFile = ImgImporter.locateInfoFile(filename);
					if(infoFile != null)
					{
						ExportTools.updateInfoFromFile(infoFile.getAbsolutePath(), cimage, null);
					}
				}
			}
		} catch (Exception e)
		{
			RxLogWriter.writeLogMsg("autoImportProFaceFiles: Exception: ", e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * For each pair, imports the DICOM and takes the patient from dataModel.getLastImportedPatient
	 * right after. It imports the .pro file for that patient and inserts an overlay linking the
	 * two image IDs. The overlay uses the .pro offset matrix, its Euler angles and transparency
	 * 0.3. personId stays 0 when no user is logged in. An exception stops the remaining pairs.
	 */
	private void autoImportDcmProPairs(ArrayList<DcmProPair> pairs, IRxApplication app, 
			I3DImagingServices service, ViewerData dataModel)
	{
		if (pairs == null || pairs.size() == 0) return;
				
		RxLogWriter.writeLogMsg("Trying to import " + pairs.size() + " dcm's with proface overlay..");
			
		try
		{
			for (DcmProPair dcmPro : pairs)
			{
				File dcmFile = dcmPro.dcmFile;
				
				RxLogWriter.writeLogMsg(dcmFile.getAbsolutePath() +" " 
							+ dcmFile.exists());
				CImage cimage = importDcmFile(dcmFile, dataModel);
				if(cimage != null)
				{
					// This attribute is set after importDcmFile has already inserted the image.
					cimage.replaceAttribute(250, 1);
				}
				CPatient cpatient = dataModel.getLastImportedPatient(); 
				
				if(cimage != null && cpatient != null)
				{
				
					File proFile = dcmPro.proFaceFile;
					String filename = proFile.getAbsolutePath();
					CImage proImage = service.importProFaceImage(proFile, cpatient);
					if(proImage != null)
					{
						File infoFile = ImgImporter.locateInfoFile(filename);
						if(infoFile != null)
						{
							ExportTools.updateInfoFromFile(infoFile.getAbsolutePath(), proImage, null);
							// Only when an info file was applied is the updated .pro image sent
							// back through updateImage.
							app.getImagingProxy().updateImage(proImage);
						}
						int imageIDofCBCT = cimage.getImageID();
						int imageIDofProFaceImage = proImage.getImageID();
						int personId = 0;
						CUser user = app.getCurrentUser();
						if(user != null)
						{
							personId = user.getPersonID();
						}

						byte[] profaceData = proImage.getSurfaceScanImage();
						ProFaceImageReader pfReader = new ProFaceImageReader(profaceData);
						ProFaceImage pfi = pfReader.getProFaceImage();
						Matrix4d offset = pfi.getOffset();
						Vector3d eulerAngles = new Vector3d();
						MatrixOp.getEulerAngles(offset, eulerAngles);
						Overlay overlay = CBCTCaptureDlg.createDefaultProfaceOverlay(imageIDofCBCT, 
								imageIDofProFaceImage, personId, offset, eulerAngles);
						overlay.setTransparency(0.3);
						app.getImagingProxy().insertOverlay(overlay);
					}
					else
					{
						RxLogWriter.writeLogMsg("ViewerImporter: autoImportDcmProPairs: failed to import proface image");
					}
				}
				else
				{
					RxLogWriter.writeLogMsg("ViewerImporter: autoImportDcmProPairs: failed to import image or patient from dcm file ");
				}
			}
		} catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ViewerImporter: autoImportDcmProPairs: Exception: " + e.getMessage() );
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}
		
	}
	
	/**
	 * One dialog, with its progress monitor replaced by a no-op, is reused for every file. For
	 * each file it starts loading, presses OK, then blocks until a worker sees isLoadFinished;
	 * there is no timeout and interrupts are ignored. On APPROVE_OPTION the loaded 3D paths go to
	 * the data model and m_initialDicomDirFile is updated.
	 */
	public void autoImportDicomDirs(AbstractList<File> dicomdirFiles, IRxApplication app, ViewerData dataModel)
	{
		if (dicomdirFiles == null || dicomdirFiles.size() == 0) return;
			
		RxLogWriter.writeLogMsg("Trying to import " + dicomdirFiles.size() + " dicomdir files..");
			
		String clientAeTitle = "Sample Imaging Client";
		JFrame frame = app.getMainFrame();
		CUser user = app.getCurrentUser();
		CPatient patient = app.getCurrentPatient();
		IResourceProxy resProxy = app.getResourceProxy();
		IImagingProxy imgProxy = app.getImagingProxy();

		
		DicomDirDlg ddid = new DicomDirDlg(true, frame, user, patient, imgProxy, resProxy, clientAeTitle, true)
		{	

			@Override
			protected void createProgressMonitor(String text) {}
		};//DicomDirDlg
		
		
		for (File fileToOpen : dicomdirFiles)
		{
			try
			{
				// getCanonicalPath can throw IOException; that file is then skipped before OK is
				// pressed.
				String name = fileToOpen.getCanonicalPath();
				RxLogWriter.writeLogMsg("Autoimport dicomdir file: " + name);
				
				ddid.setFileAndStartLoading(name);
			} catch (IOException e)
			{
				RxLogWriter.writeAllStackTraces();
				e.printStackTrace();
				continue;
			}
			
			ddid.onButtonOkPress();

			// wait in a worker thread until the dialog has finished loading
			FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>()
			{
				public Boolean call()
				{	
					while(!ddid.isLoadFinished())
					{
						try
						{
							Thread.currentThread().sleep(500);
						}
						catch (InterruptedException ex)
						{
						}
						System.out.println("Waiting for dicomdir load to finish...");
					}
						
					return true;
				}
			});
	        
	        // A new single-thread executor is made for each file and shut down once future.get
	        // returns or fails.
	        ExecutorService executor = Executors.newFixedThreadPool(1);
			executor.execute(future);
	        try
	        {
	        	future.get();
	        }
	        catch(Exception ex)
	        {
		       	RxLogWriter.writeLogMsg("RxViewer: importDicomDir: autoimport failed at future.get");
		       	RxLogWriter.writeAllStackTraces();
		       	ex.printStackTrace();
	        }
		        
	        System.out.println("future finished");
	        executor.shutdown();
	        int ret = ddid.getReturnValue();
        
			if (ret == JFileChooser.APPROVE_OPTION)
			{
				Hashtable<Integer, String> openedImages = ddid.getImported3dFilePaths();
				dataModel.update3dFilePaths(openedImages);
				String lastFileName = ddid.getLastOpenedFilename();
				if(lastFileName != null)
				{
					File lastFile = new File(lastFileName);
					if(lastFile.exists())
					{
						m_initialDicomDirFile = lastFile;
					}
				}

			}//endif approve option
		}//for
	}//autoimportDicomDirs

	/**
	 * Loads the file, adds the whole file's bytes when the decoded image has neither raw nor array
	 * data, stores the patient, and inserts the image. For a 3D volume, it maps the new image id
	 * to the canonical path in the data model. Returns null on any exception, even one thrown
	 * after the image was already inserted.
	 */
	public CImage importDcmFile(File file, ViewerData data)
	{
		CImage openedImage = null;
		try
		{

			boolean onlyHeader = true;
			DcmImage dcmImage = new DcmImage(true);
			
			dcmImage.loadFile(file); 

			CDecodedImage cdimage = dcmImage.getCDImage(); 
			
			CImage cimage = cdimage.getCImage();
			RawImage rawImage = cimage.getRawImage();
			
			if(rawImage == null && cimage.getArrImage() == null)
			{
				byte[] arrImage = FileTools.readAsBytes(file);
				cimage.setImageArr(arrImage);
			}
			
			CPatient cpatient = dcmImage.getPatient();

			CPatient importedPatient = storePatient(cpatient);
			
			int imageId = m_viewer.insertImage(cimage, importedPatient);

			boolean is3D = cimage.is3dVolume();
			if(is3D)
			{
				String filename = file.getCanonicalPath();
				Hashtable<Integer, String> paths= new Hashtable<Integer, String>();
				paths.put(imageId, filename);
				data.update3dFilePaths(paths);
			}

			openedImage = cimage;
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("ViewerImproter: importDcmFile: ", e);
			RxLogWriter.writeAllStackTraces();
		}
		return openedImage;
	}

	/**
	 * Loads each frame in list order and takes the patient from the first frame that gives a
	 * non-null one. It combines the frames into one image, applies values from m_XMLpath (null
	 * when no XML was found), and sets attribute type 500 to 1. Throwable is caught, so a failure
	 * after the image was built still returns it.
	 */
	private CImage importSingleFrameDcm(ImportableDicomFile dcm)
	{

		if(dcm == null || !dcm.isSingleFrame()) return null;

		CImage cimage = null;
		try
		{
			
				LinkedList<File> frames = dcm.m_singleFrames;
				CPatient cpatient = null;
			LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>(); 
			for (File file : frames)
			{
				DcmImage dcmImage = new DcmImage();
				dcmImage.setProgressMonitor(null);
				dcmImage.loadFile(file);
				CDecodedImage cdimage = dcmImage.getCDImage();
				cdimages.add(cdimage);
				
				if(cpatient == null)
				{
				cpatient = dcmImage.getPatient();
				}
			}
			
			cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, cpatient);
			
			DicomTools.setCImageValues(cimage, dcm.m_XMLpath);
			
			ImageAttrib stackedInViewerAttrib = new ImageAttrib();
			stackedInViewerAttrib.setAttribType(500);
			stackedInViewerAttrib.setIntValue(1);

			cimage.replaceAttribute(stackedInViewerAttrib);
			
			CPatient importedPatient = storePatient(cpatient);
			
			m_viewer.insertImage(cimage, importedPatient);
			
		} catch (Throwable t)
		{
			RxLogWriter.writeLogMsg("ViewerImporter: importSingleFrameDcm: Throwable: " + t.getMessage());
			RxLogWriter.writeStackTrace(t);
		}

		return cimage;
	}

	public File getOpenedDicomDir()
	{
		return m_initialDicomDirFile;
	}

	public CPatient getPatientToSet()
	{
		return m_CPatientToSet;
	}

	/**
	 * Returns false when neither both IDs nor both last names are present, or when last names
	 * match but a first name is missing. Example: IDs null, "Doe"/"Doe", "A"/"A" gives true; a
	 * null first name gives false.
	 */
	private boolean isSamePatient(CPatient pat1, CPatient pat2)
	{
		//first check if patient is the same according to the id
		//if it isn't check if they have the same name

		if(pat1.getExternalID() != null && pat2.getExternalID() != null)
		{
			return pat1.getExternalID().equals(pat2.getExternalID());
		}

		if(pat1.getLastName() != null && pat2.getLastName() != null)
		{
			boolean isSame = pat1.getLastName().equals(pat2.getLastName());
			
			if(isSame && pat1.getFirstName() != null && pat2.getFirstName() !=  null)
			{
				return pat1.getFirstName().equals(pat2.getFirstName());
			}
		}
		return false;
	}

	/**
	 * Returns null when no info file is found. The patient is created through the viewer first and
	 * then filled from the info file.
	 */
	private CPatient parsePatientFromInfoFile(String imgFileName)
	{
		CPatient cpatient = null;
		try
		{	
			File infoFile = ImgImporter.locateInfoFile(imgFileName);
			if(infoFile != null && infoFile.exists())
			{
				cpatient = storePatient(null);
				ExportTools.updateInfoFromFile(infoFile.getAbsolutePath(), (ImageInfo)null, cpatient);
			}
		} catch (Exception e)
		{
			RxLogWriter.writeLogMsg("RxViewer: failed to parse patient from infofile: " +e.getMessage());
			e.printStackTrace();
		}

		return cpatient;
	}

	/**
	 * The patient has an empty first name and no attributes or addresses; the stored patient
	 * returned by the viewer is what callers get.
	 */
	public CPatient createDemoPatient()
	{
		Person per = new Person();
		per.setFirstName("");
		per.setLastName("DEMO IMAGES");
		CPerson cperson = new CPerson(per, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
		CPatient cpatient = new CPatient(cperson);
		return storePatient(cpatient);
	}

	/**
	 * Callers use the returned patient rather than the argument, since the viewer's createPatient
	 * decides what is stored.
	 */
	private CPatient storePatient(CPatient cpatient)
	{
		return m_viewer.createPatient(cpatient);
	}

	/**
	 * Tries UTF-8 first and on any exception reads again without it; a second failure propagates
	 * to the caller, which readImages catches.
	 */
	private static LinkedList<String> readInfoFile(String filename) throws Exception
	{
		LinkedList<String> lines = null;
		try
		{
			lines = FileTools.readTextFile(new File(filename), false, "UTF-8");
		} 
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ExportTools: readInfoFile: not an UTF-8 file, reading ascii way: " + filename);
			lines = FileTools.readTextFile(new File(filename), false);
		}
		return lines;
	}
}//class
