package torrotor.module;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.tools.ImgExporter;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantModel;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.ProModel;
import torrotor.ui.VoxelCube;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import romexis_lib_dicom.service.DcmImage;

import romexis_lib_imaging.iclient.I3DImagingServices;
import romexis_lib_imaging.iclient.IImageLoadListener;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;

/**
 * This panel is the 3D imaging module. It holds the voxel cube, the explorer and panoramic
 * orientations and the current UI, and it imports and exports volumes.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices
{
    public IRxApplication                   m_App;
    private IImagingServices                m_ImagingServices;
    public VoxelCubeUI                      m_VoxelCubeUI;
    public ImageController                  m_ImageController;
    public VoxelCube                        m_VoxelCube;
    protected CubeOrientation               m_ExplorerOrientation;
    protected CubeOrientation               m_PanoramicOrientation;
    protected JTabbedPane                   m_TabbedPane;
    public AbstractUI                       m_CurrentUI;
    public CPatient                         m_CPatient;
    protected CUser                         m_CUser;
    public ProgressMonitor                  m_ProgressMonitor;

    /**
     * The info file sits next to the image, with the last extension replaced by ".txt". For
     * example, "scan.dcm" gives "scan.txt". A name with no dot, or only a leading dot, gets ".txt"
     * appended.
     */
    private void writeImageInfoFile(String imgPath, CDecodedImage cdi, boolean anonymize, boolean enhancedCT, String proFaceFilePath)
    {
        String infoPath=imgPath+".txt";
        int suffixIndex = imgPath.lastIndexOf(".");
        if (suffixIndex>0)
            infoPath=imgPath.substring(0,suffixIndex) + ".txt";

        // m_CUser must be set before writing.
        CPerson provider = m_CUser.getCPerson();

        ImgExporter.writeInfoFile(cdi, "dcm", m_CPatient, provider, infoPath, anonymize,enhancedCT, proFaceFilePath);
    }

    /**
     * Prepares the raw image for export. Voxels are clamped to a ceiling, and the values just
     * above it are kept as labels, one per nerve and one per implant. For example, with bitdepth
     * 12, three nerves and two implants, max is 4095-5=4090. The nerves get 4091, 4092 and 4093,
     * and the implants get 4094 and 4095.
     */
    public void burnNerves(CImage cimage, int bitdepth, boolean includenerves, boolean includeimplants, boolean exportOriginal, int factor, boolean newalloc)
    {

        try
        {
            // Including nerves forces implants too, so labels for both are reserved together.
            // Implants are burned only inside the nerve branch below.
            if (includenerves) includeimplants=true;
            // Nothing is burned in this case, so only the max value is set and the voxel data
            // stays as loaded.
            if (bitdepth!=12 && !includenerves && !includeimplants)
            {
                cimage.getRawImage().setMaxValue(32767);
                return;
            }

            RawImage original = cimage.getRawImage();
            short newdata[][]=null;
            if (newalloc)
                newdata=original.getData16();
            else
                newdata=new short[original.getNumFrames()]  [original.getWidth()*original.getHeight()];
            RawImage temp=new RawImage(original.getWidth(),original.getHeight(),original.getNumFrames(),newdata,null);
            short odata[][]=original.getData16();
            int max=32767;
            if (bitdepth==12) max=4095;

            // When exporting the original, a fresh orientation of the cube is used. Otherwise the
            // current view's orientation is used: key "E" selects the explorer one and any other
            // key the panoramic one.
            CubeOrientation orientation;
            if (exportOriginal)
                orientation = new CubeOrientation(m_VoxelCube);
            else
                orientation = m_CurrentUI.getUIKey().equals("E")? m_ExplorerOrientation :  m_PanoramicOrientation;

            Hashtable<Integer,SplineModel> nerves=m_ImageController.getNerves(orientation);
            if (includenerves)
                if (nerves!=null && !nerves.isEmpty())
                    max-=nerves.size();
            Hashtable<Integer, ImplantModel> implants=m_ImageController.getImplants(orientation);
            if (includeimplants)
                if (implants!=null && !implants.isEmpty())
                    max-=implants.size();

            // Every voxel is clamped to max so that no scan value can equal a label value above
            // it. Negative values pass unchanged.
            for (int i=0; i<newdata.length; i++)
                for (int j=0; j<newdata[i].length; j++)
                {
                    int v=odata[i][j];
                    if (v>max)
                        v=max;
                    newdata[i][j]=(short)v;
                }

            //Image Data is of bitdepth 12
            if (bitdepth==12)
                temp.setMaxValue(4095);
            else
                temp.setMaxValue(32767);
            // From here on, cimage holds the clamped copy. original is still used below for the
            // dimensions.
            cimage.setRawImage(temp);

            double factord=factor;

            if (includenerves)
            {
                // The first label is max+1. Each nerve, then each implant, takes the next value,
                // so the last label is at most the bit-depth ceiling.
                int cval=max+1;

                int xOrig=original.getWidth();
                int yOrig=original.getHeight();
                int zOrig=original.getNumFrames();

                for (int key : nerves.keySet())
                {
                    SplineModel nerve=nerves.get(key);
                    // This is the half diameter in voxels, from millimetres. For example, a 3.0 mm
                    // nerve at 0.2 mm pixels gives 7.5, so ir is 8.
                    double hdiam = nerve.getDiameter()/2.0 / cimage.getPixelSize_mm();
                    int ir = (int)(hdiam + 0.5);

                    RxPoint3d[] coords=nerve.getSplineAsPoints(!exportOriginal);

                    for (RxPoint3d p: coords)
                    {
                        // Spline points are divided by factor and rounded to the nearest voxel.
                        // For example, with factor 2, 101 becomes 51.
                        int x=(int)(p.m_X/factord+0.5);
                        int y=(int)(p.m_Y/factord+0.5);
                        int z=(int)(p.m_Z/factord+0.5);

                        // Points outside the volume are skipped and burn nothing.
                        if (x>=0 && x<xOrig && y>=0 && y<yOrig && z>=0 && z<zOrig)
                        {
                            newdata[z][y*xOrig+x]=(short)cval;

                            // With a radius of 1 or less, only the centre voxel is marked.
                            // Otherwise the box from -ir to ir-1 around the point is scanned, and
                            // only voxels within hdiam of it are filled.
                            if (ir>1)
                            {
                                for (int nz=z-ir; nz<z+ir; nz++)
                                    for (int ny=y-ir; ny<y+ir; ny++)
                                        for (int nx=x-ir; nx<x+ir; nx++)
                                        {
                                            double d = Math.sqrt( (nz-z)*(nz-z)+(ny-y)*(ny-y)+(nx-x)*(nx-x) );
                                            if (d<=hdiam)
                                                if (nx>=0 && nx<xOrig && ny>=0 && ny<yOrig && nz>=0 && nz<zOrig)
                                                    newdata[nz][ny*xOrig+nx] = (short)cval;
                                        }
                            }
                        }
                    }
                    // The label advances once per nerve, after all of its points.
                    cval++;
                }

                // This is a scratch RGB slice. Each implant is drawn into it per slice, and every
                // non-black pixel is copied as a label. datab is the raster's backing array, read
                // right after drawing.
                BufferedImage implant_draw=new BufferedImage(xOrig, yOrig, BufferedImage.TYPE_INT_RGB);

                Graphics2D g2=implant_draw.createGraphics();
                int[] datab = ((DataBufferInt) implant_draw.getRaster().getDataBuffer()).getData();

                for (int key : implants.keySet())
                {
                    ImplantModel implant = implants.get(key);

                    for (int z = 0; z < zOrig; z++)
                    {
                        try
                        {
                            // The vox file is reloaded for every slice. A failure is only printed,
                            // and the projection still runs with whatever voxel data the implant
                            // already holds.
                            String voxFile=m_ImageController.getVoxFile(implant.getSourceFile());
                            byte[] voxBytes= Obfuscator.getCryptedFileAsByteArray(voxFile);
                            implant.updateVoxelFile(voxBytes);
                        }
                        catch ( Exception e)
                        {
                            e.printStackTrace(System.out);
                        }

                        // The projection is taken at z*factor and drawn at scale 1/factor,
                        // matching the division applied to nerve points above.
                        Implant2D imp2 = implant.getH2DProjection(z*factor);

                        if (imp2!=null)
                        {
                            // The slice is cleared to black first, so pixels from the previous
                            // slice or implant are not burned again.
                            g2.setColor(Color.BLACK);
                            g2.fillRect(0,0,xOrig,yOrig);
                            imp2.drawOnImage(implant_draw, true, false,1./factor, 0, 0, false);

                            int black = Color.BLACK.getRGB();

                            for (int by=0; by<yOrig; by++)
                            for (int bx=0; bx<xOrig; bx++)
                            if (datab[by*xOrig+bx]!=black)
                            {
                                // Implant labels overwrite any nerve label already written at the
                                // same voxel.
                                newdata[z][by*xOrig+bx]=(short)cval;
                            }
                        }
                    }
                    cval++;
                }
                g2.dispose();
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including running out of memory, is logged and shown. If it happens
            // after setRawImage, cimage keeps the partly burned image.
            String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
            RxLogWriter.writeLogMsg(msg,e);
            msg+="\n"; msg+=e;
            JOptionPane.showMessageDialog(this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Removes the viewer folder under the temp directory, then its jre folder. Failures are only
     * logged.
     */
    private void deleteExportTempFiles()
    {
        try
        {
            String viewerFolder = System.getProperty("java.io.tmpdir") + "viewer" +  File.separator;
            File fViewerFolder = new File(viewerFolder);
            if (fViewerFolder.exists())
                    FileTools.deleteAllFiles(fViewerFolder);

            File fJre = new File(viewerFolder + "jre/");
            if (fJre.exists())
                    FileTools.deleteAllFiles(fJre);
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("Img3DModule: deleteExportTempFiles: ",e);
        }
    }

    private File m_ImportFolder;
    /**
     * Returns the chosen files, or null when the dialog is not approved. The last directory is
     * remembered for the next call.
     */
    private File[] chooseDicomFiles(boolean multiSelectionEnabled)
    {
        Frame parentFrame = m_App.getMainFrame();

        // The system look and feel is used only while the chooser is open and is restored right
        // after it closes.
        UITools.setSystemLookAndFeel();

        JFileChooser chooser = null;
        if (m_ImportFolder != null)
            chooser = new JFileChooser(m_ImportFolder);
        else
            chooser = new JFileChooser();

        chooser.setMultiSelectionEnabled(multiSelectionEnabled);

        boolean isDicom = true;

        int returnVal = chooser.showOpenDialog(parentFrame);
        UITools.setRomexisLookAndFeel();

        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            m_ImportFolder = chooser.getCurrentDirectory();

            if (multiSelectionEnabled)
            {
                //Multiframe
                return chooser.getSelectedFiles();
            }
            else
            {
                //Singleframe
                File file = chooser.getSelectedFile();
                File[] files = new File[] {  file };

                return files;
            }
        }

        return null;
    }

    protected void onSendProModel()
    {
        ProModel pm=new ProModel(this, m_ImageController);
        pm.setVisible(true);
    }

    protected void onImportDicomImageSF()
    {
        // cmodule gives the worker thread's dialogs this panel as their parent.
        final Img3DModule cmodule = this;
        // Without imaging services or import authorization, nothing happens.
        if (m_ImagingServices != null && m_ImagingServices.authorizedForImport() == true)
        {
            // No import is started while the voxel cube UI is busy.
            if (m_VoxelCubeUI.isBusy())
            {
                JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
                return;
            }

            final boolean multiSelectionEnabled = true;
            final File[] files = chooseDicomFiles(multiSelectionEnabled);

            if (files == null)
                return;

            //Unset previous image
            setCImage(null, false);

            // Progress runs from 0 to 100: 0–90 for reading files, 90 for merging and 91 for the
            // database insert.
            m_ProgressMonitor = new ProgressMonitor(this, ResImg.L_IMPORT_DICOM_SF, ResImg3D.MSG_READING_DATA, 0, 100);
            m_ProgressMonitor.setMillisToDecideToPopup(0);
            m_ProgressMonitor.setMillisToPopup(0);
            m_ProgressMonitor.setProgress(1);

            // Reading, merging and inserting run on this thread, so the event thread stays free
            // while the progress monitor updates.
            Thread progressthread = new Thread("Import3DThread " + RxTimeTools.getDateTimeString())
            {
                public void run()
                {
                    LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();

                    int numRejected = 0;
                    // Each file advances the progress by an equal share of 90. For example, 45
                    // files advance it by 2 each.
                    double step = 90.0 / files.length;
                    double proc = 0;
                    for (int n=0; n<files.length; n++)
                    {
                        m_ProgressMonitor.setProgress((int)proc);
                        proc += step;
                        m_ProgressMonitor.setNote(ResImg3D.L_FRAME + " " + (n+1) + "/" + files.length);

                        String fileName = files[n].getName();
                        // Files not ending in these extensions are decoded as DICOM. tiff, tif,
                        // jpg and png are wrapped as raster images, and xml files are left for the
                        // value file below.
                        if (fileName.toLowerCase().endsWith(".tiff") == false
                            && fileName.toLowerCase().endsWith(".tif") == false
                            && fileName.toLowerCase().endsWith(".jpg") == false
                            && fileName.toLowerCase().endsWith(".png") == false
                            && fileName.toLowerCase().endsWith(".xml") == false
                          )
                        {

                            DcmImage dcmImage = new DcmImage();
                            // Garbage collection is turned off for the load and turned back on
                            // only after a successful read.
                            dcmImage.m_DoGarbaceCollection = false;
                            try
                            {
                                dcmImage.loadFile(files[n]);
                            }
                            catch(Throwable e)
                            {
                                // Choosing No stops the whole import. Yes skips the file, and a
                                // skipped file is not counted in numRejected.
                                int ret = JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                                                ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_FILE + "\n" +
                                                files[n].getAbsolutePath() + "\n" +
                                                e + ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_CONTINUE + "\n",
                                                ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                                if (ret != JOptionPane.YES_OPTION)
                                {
                                    m_ProgressMonitor.close();
                                    return;
                                }
                                else
                                    continue;
                            }

                            dcmImage.m_DoGarbaceCollection = true;
                            CDecodedImage cdimage = dcmImage.getCDImage();

                            String modality = cdimage.getCImage().getStringAttrib(6);
                            int depth = cdimage.getBitsPerPixel();

                            // Only 16-bit images with modality CT or SC are kept. Any other is
                            // counted as rejected.
                            if ((modality.equals("CT") == false && modality.equals("SC") == false) || depth != 16)
                                numRejected ++;
                            else
                                cdimages.add(dcmImage.getCDImage());
                        }
                        else
                        {
                            if (!fileName.toLowerCase().endsWith(".xml"))
                            {
                                byte[] arrImage=null;
                                try
                                {
                                    arrImage = FileTools.readAsBytes(files[n]);
                                }
                                catch (Throwable ex)
                                {
                                    ex.printStackTrace(System.out);
                                    return;
                                }

                                ImageInfo imageInfo = new ImageInfo();
                                String format = files[n].getName().toLowerCase();
                                imageInfo.setImageFormat("dcm");
                                imageInfo.setImageSource(3);
                                imageInfo.setPixelSize(160);
                                CDecodedImage cdimage = new CDecodedImage(imageInfo, arrImage);
                                try
                                {
                                    BufferedImage m_OrigImage = ImageTools.loadFromByteArr(arrImage, imageInfo.getImageFormat());
                                    cdimage.setImage(m_OrigImage, false);
                                    cdimage.getCImage().resetImageArr();

                                }
                                catch (Throwable ex)
                                {
                                    ex.printStackTrace(System.out);
                                }

                                // An attribute list is created if absent, then one attribute is
                                // appended.
                                LinkedList<ImageAttrib> attrs = cdimage.getCImage().getAttributes();
                                if (attrs == null) attrs = new LinkedList<ImageAttrib>();
                                ImageAttrib at1 = new ImageAttrib();
                                at1.setAttribType(15);
                                at1.setDoubleValue(0.16);
                                attrs.add(at1);
                                cdimage.getCImage().setAttributes(attrs);
                                cdimages.add(cdimage);
                            }

                        }
                    }

                    if (numRejected > 0)
                    {
                        // The import stops only when every selected file was rejected. Otherwise
                        // it warns and continues with the rest.
                        if (numRejected == files.length)
                        {
                            m_ProgressMonitor.close();
                            JOptionPane.showMessageDialog( cmodule, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NO_VALID_IMAGES, ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                        else
                            JOptionPane.showMessageDialog( cmodule, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_IMAGES_REJECTED, ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                    }

                    /*
                     * There might be a chance of having different image series in folder.
                     * First try to sort and trim the images
                     */
                    String seriesInstanceUID = cdimages.isEmpty() ? null : cdimages.getFirst().getCImage().getStringAttrib(16);
                    // sortAndTrimBySeries returns the series it kept. A size change means frames
                    // of other series were dropped.
                    if (seriesInstanceUID != null)
                    {
                        int sizeBefore = cdimages.size();
                        seriesInstanceUID = sortAndTrimBySeries(cdimages);
                        int sizeAfter = cdimages.size();
                        if (sizeBefore != sizeAfter)
                        {
                            JOptionPane.showMessageDialog( cmodule,
                                    ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_1 + seriesInstanceUID + ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_2,
                                    ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                        }
                    }

                    int numFrames = cdimages.size();
                    // A volume needs at least two frames.
                    if (numFrames < 2)
                    {
                        m_ProgressMonitor.close();
                        JOptionPane.showMessageDialog( cmodule, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NOT_ENOUGH_IMAGES, ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    CDecodedImage firstImage = cdimages.getFirst();
                    final int width = firstImage.getWidth();
                    final int height = firstImage.getHeight();

                    class SFImport extends RxDialog
                    {
                        public SFImport(String title)
                        {
                            super(m_App.getMainFrame(), title, true, true);

                            Dimension d = new Dimension(width,height);

                            Container co = getContentPane();
                            co.setLayout(new BoxLayout(co,BoxLayout.Y_AXIS));

                            // The slider runs from 0 to numFrames, one past the last index, which
                            // paint guards with its bounds check. It starts at numFrames/2-1; for
                            // example, 2 frames start at 0.
                            final JSlider solle = new JSlider(0, 0, numFrames, numFrames / 2 - 1);

                            final JPanel polle = new JPanel()
                            {
                                public void paint(Graphics g)
                                {
                                    super.paint(g);

                                    int cframe = solle.getValue();

                                    if (cframe >= 0 && cframe < cdimages.size())
                                    {
                                        CDecodedImage cd = cdimages.get(cframe);

                                        BufferedImage bolle = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
                                        short[] data = ((DataBufferUShort)bolle.getRaster().getDataBuffer()).getData();

                                        BufferedImage image = cd.getImage();
                                        short[] buf = ImageTools.getArray16(image);
                                        int size = width * height;

                                        // Values are scaled by 16 for display. For example, 4095
                                        // becomes 65520, and anything from 4096 up saturates at
                                        // 65535. Every frame is read as width*height of the first
                                        // frame.
                                        for (int i=0; i<size; i++)
                                        {
                                            int v = buf[i] & 0xffff;
                                            v *= 16;
                                            if (v > 65535) v = 65535;
                                            data[i] = (short)v;
                                        }


                                        g.drawImage(bolle, 0, 0, null);
                                        g.setColor(Color.WHITE);
                                        g.drawString(cframe+"/"+numFrames, 20, 20);
                                    }
                                }
                            };

                            solle.getModel().addChangeListener(new ChangeListener()
                            {
                                public void stateChanged(ChangeEvent e)
                                {
                                    polle.repaint();
                                }
                            });

                            co.add(polle);
                            co.add(solle);

                            polle.setSize(d);
                            polle.setPreferredSize(d);
                            polle.setMaximumSize(d);
                            polle.setMinimumSize(d);

                            addOkCancelPanel();
                            pack();
                        }

                        /**
                         * OK only closes the preview.
                         */
                        public void onOK()
                        {
                            dispose();
                        }

                        protected int getHelpCode()
                        {
                            return 0;
                        }
                    }

                    // The modal preview blocks here. The import continues once it closes, and no
                    // result of the dialog is checked.
                    RxDialog bulle = new SFImport(ResImg.L_IMPORT_DICOM_SF);
                    bulle.setVisible(true);

                    m_ProgressMonitor.setNote(ResImg3D.MSG_MERGING_FRAMES);
                    m_ProgressMonitor.setProgress(90);

                    String xmlFile = null;

                    CImage cimage=null;
                    try
                    {
                        cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, m_CPatient);
                        xmlFile = null;
                        // The last selected file whose name ends in "xml" wins. Entries are nulled
                        // to drop references to the files.
                        for (int i = 0; i < files.length; i++)
                        {
                            if (files[i].getName().endsWith("xml"))
                                xmlFile = files[i].getAbsolutePath();

                            files[i] = null;
                        }

                        cdimages.clear();
                    }
                    catch (Throwable e)
                    {
                        // On failure, the same references are dropped before the dialog.
                        for (int i = 0; i < files.length; i++)
                            files[i] = null;
                        cdimages.clear();
                        m_ProgressMonitor.close();
                        JOptionPane.showMessageDialog( cmodule,
                            ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_CREATE_BUFFER + "\n" + e,
                            ResImg.L_IMPORT_DICOM_SF,
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    m_ProgressMonitor.setNote(ResImg3D.MSG_INSERTING_IMGTODB);
                    m_ProgressMonitor.setProgress(91);


                    try
                    {
                        // The raw image is kept aside because the inserted copy carries attribute
                        // values only; it is set back after updateContents.
                        RawImage rawImage = cimage.getRawImage();

                        CImage savedImage = insertImage(cimage);

                        //the inserted image will have only attrib values, so copy the RawImage back

                        cimage.updateContents(savedImage);
                        cimage.setRawImage(rawImage);

                        boolean addToList = true;

                        // XML values are applied after the database insert and before the image is
                        // shown.
                        if (xmlFile != null)
                            DicomTools.setCImageValues(cimage, xmlFile);

                        setCImage(cimage, addToList);
                        m_ProgressMonitor.close();

                        // After a successful import, the view switches to the tab at index 1.
                        m_TabbedPane.setSelectedIndex(1);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace(System.out);

                        m_ProgressMonitor.close();

                        JOptionPane.showMessageDialog(cmodule, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

            progressthread.start();
        }
    }


}
