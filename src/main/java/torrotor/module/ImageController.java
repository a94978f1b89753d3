/*
 * Keeps a loaded 3D volume image and the imaging server in step. It reads and writes typed
 * attributes on the cube's current CImage and keeps that image's list of 3D views. It also encodes
 * panoramic curves as string attributes and maps nerve annotations, implants, overlays and STL
 * attachments to and from model objects. Most edits change only the in-memory image, and
 * updateImage later sends a dirty image to the server, while overlay, radiology view and STL calls
 * go to the proxy at once. Removal mostly means setting status 3 on a record, which getAttrib and
 * getViews then filter out, and each change is announced to ImageChangeListeners through
 * fireImageChangeEvent with an integer id.
 */
package torrotor.module;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.implant.PlanActionController;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.STLObjectJ3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.STLImportDialog;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.AnnotationVertex;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.Implant;
import romexis_lib_imaging.typesg.Overlay;
import romexis_lib_imaging.typesg.View3d;
import romexis_lib_imaging.typesg.ViewAttrib;

import romexis_lib_resource.types.CUser;

/**
 * The frame and both proxies go to the DatabaseController superclass, which supplies m_Frame,
 * m_ImagingProxy and DBConnection(). Every image operation works on m_VoxelCube's current CImage,
 * so results follow whichever image the cube holds at the time of the call.
 */
public class ImageController extends DatabaseController {

    /**
     * Used by getSTLModel to reach the renderer panel's cube renderer.
     */
    private Img3DModule m_Module;
    /**
     * Attribute type codes passed to setAttribute and getAttrib; each names one attribute slot on
     * the image.
     */
    public static final int AT_3D_RANGE_MINZ = 200;
    public static final int AT_3D_RANGE_MAXZ = 201;
    public static final int AT_3D_SIZE_RATIO = 202;
    public static final int AT_3D_CURRENT_PANORAMIC = 203;
    public static final int AT_3D_VOXEL_CUBE_THICKNESS = 206;
    public static final int AT_3D_VOXEL_CUBE_BOOLEANS = 210;
    public static final int AT_3D_VOXEL_CUBE_BUILTIN_VIEW1 = 211;
    public static final int AT_3D_VOXEL_CUBE_BUILTIN_VIEW2 = 212;
    public static final int AT_3D_VOXEL_CUBE_THRESHOLD2 = 213;
    public static final int AT_3D_VOXEL_CUBE_GAMMA = 214;
    public static final int AT_3D_VOXEL_CUBE_REND_GAMMA = 216;
    /**
     * First of a block: curve n is stored at 300 + n, so setPanoramicCurves and getPanoramicCurves
     * use codes 300 to 399, with 99 curves at most plus a blank end marker.
     */
    public static final int AT_3D_PANORAMIC_CURVES = 300;
    /**
     * updateImage marks every attribute from this code up to 599 with status 3 when the image is
     * saved, along with the two built-in view codes.
     */
    public static final int AT_3D_VOXEL_CUBE_USER_VIEWS = 400;
    public static final int AT_3D_VOXEL_CUBE_ANNO_VIEWS = 500;
    /**
     * View type IDs stored with each view.
     */
    public static final int VIEW_USER = 1;
    /**
     * Explorer, panoramic, section and TMJ types are limited to one live view each by
     * addVoxelCubeView; user and annotation view names are parsed by removeVoxelCubeViews.
     */
    public static final int VIEW_EXPLORER = 2;
    public static final int VIEW_PANORAMIC = 3;
    public static final int VIEW_SECTION = 5;
    public static final int VIEW_TMJ = 6;
    public static final int VIEW_ANNOTATION = 4;
    public static final int VIEW_RADIOLOGY = 7;
    public static final String X = "X";
    public static final String Y = "Y";
    public static final String Z = "Z";
    public static final String PA = "PA";
    public static final String PS = "PS";
    public static final String PP = "PP";
    public static final String CA = "CA";
    public static final String CP = "CP";
    public static final String CC = "CC";
    public static final String TA = "TA";
    public static final String PAR = "PAR";
    public static final String PAL = "PAL";
    public static final String CR = "CR";
    public static final String CL = "CL";
    public static final String R = "R";
    protected CUser m_CUser;
    private VoxelCube m_VoxelCube;
    /**
     * Holds ImageChangeListener entries as class/listener pairs, the layout fireImageChangeEvent
     * relies on when it walks the array two at a time.
     */
    protected EventListenerList m_EventListeners = new EventListenerList();
    /**
     * Rendering parameters are plain fields that take effect only when other code reads them
     * through the getters; setting one fires no event and does not touch the image. 0x00000800 is
     * 2048.
     */
    protected int m_RendBrightness = 0x00000800;
    protected int m_RendContrast = 0x00000800;
    protected int m_RendTransparency = 2;
    protected int m_RendMode = 2;
    protected int m_RendThreshold = 1250;
    protected double m_RendRotation = 0.;
    protected double m_RendTilt = 0.;
    protected double m_RendCut = -0.4;
    protected double m_RendScale = 1;
    protected Vector3d m_RendTranslation = new Vector3d();
    protected int m_Sharpen = 0;
    /**
     * Chooses, in setDefaultRendValues, between the default preset and the two sets of fixed
     * values.
     */
    private boolean m_NewRenderingEnabled;
    
    public ImageController(JFrame frame, VoxelCube cube, 
            IImagingProxy iProxy, IBaseProxy bProxy, CUser user,
            boolean newRenderingEnabled, Img3DModule module) {
        super(frame, iProxy, bProxy);
        m_VoxelCube = cube;
        m_CUser = user;
        m_NewRenderingEnabled = newRenderingEnabled;
        m_Module = module;
    }

    public Img3DModule getModule() {
        return m_Module;
    }
    
    public Frame getFrame() {
        return m_Frame;
    }
    
    public IImagingProxy getImagingProxy() {
        return m_ImagingProxy;
    }

    /**
     * Attributes from the implant's base code up to base + 19 belong to one STL import. Library id
     * 1 to 4 gives bases 1420, 1440, 1460 and 1480, and any other id gives 1400; for id 2 the
     * codes 1440 to 1459 are marked status 3.
     */
    public void deleteSTLImport(ImplantModel currentImplant){
        CImage ci = m_VoxelCube.getCImage();
        LinkedList<ImageAttrib> attrs = ci.getAttributes();
        
        int id = currentImplant.getImplant().getImplantLibID();

        // Find the attrib type base
        int attrbase = 1400;
        if(id == 1) attrbase = 1420;
        if(id == 2) attrbase = 1440;
        if(id == 3) attrbase = 1460;
        if(id == 4) attrbase = 1480;

        System.out.println("PlanController:deleteCurrentImplant:removing STL import attrs:" + id + ":" + attrbase);
        
        // The loop marks attributes in place, so the same list is handed back to the image before
        // the server call.
        for(ImageAttrib att : attrs){
            if(att.getAttribType() >= attrbase && att.getAttribType() < attrbase + 20 ){ // allow enough room for attrbutes
                if(m_CUser != null){
                    att.setUpdatedBy(m_CUser.getPersonID());
                }
                att.setStatus(3);
            }
        }
        ci.setAttributes(attrs);

        //delete SPECIFIC_BINARY
        try {
            // The binary attachment is keyed by the base code alone, and updateImage's result is
            // copied back so the local image matches the server. A failure is only printed, which
            // can leave attributes marked locally but not saved.
            m_ImagingProxy.deleteImageSpecificBinaryFile(ci, attrbase);
            CImage saved = m_ImagingProxy.updateImage(ci);
            ci.updateContents(saved);
        } catch(Exception ex){
            System.out.println("ImageController:deleteSTLImport:error deleting attachment");
            ex.printStackTrace(System.out);
        }
    }

    
    /**
     * Swaps the four delimiter characters '[', ']', ';' and '|' for spaces, so a name or id cannot
     * break the ';' and '|' split in the panoramic curve encoding; "a;b|c" becomes "a b c".
     */
    private String replaceControlChars(String src) {
        int i = src.length();
        String des = "";
        for (int j = 0; j < i; j++) {
            if (src.charAt(j) == '[' || src.charAt(j) == ']'
                    || src.charAt(j) == ';' || src.charAt(j) == '|') {
                des += " ";
            } else {
                des += src.charAt(j);
            }
        }
        return des;
    }

    /**
     * Writes one attribute into the in-memory image only; nothing goes to the server until
     * updateImage runs. Returns false only when the cube has no image.
     */
    public boolean setAttribute(int attr, Integer intval, Double doubleval,
            String strval) {

        CImage currentImage = m_VoxelCube.getCImage();

        if (currentImage == null) {
            return false;
        }
        // An existing attribute of this type is reused, and its status is left as it was.
        // Otherwise a new one is built with the image id and type.
        ImageAttrib attrib = currentImage.getAttrib(attr);
        if (attrib == null) {
            attrib = new ImageAttrib();
            attrib.setImageID(currentImage.getImageID());
            attrib.setAttribType(attr);
        } 
        // A null argument stores zero, so each call sets all three values, not only the one given.
        if (intval != null) {
            attrib.setIntValue(intval);
        } else {
            attrib.setIntValue(0);
        }
        if (doubleval != null) {
            attrib.setDoubleValue(doubleval);
        } else {
            attrib.setDoubleValue(0.);
        }
        // Stored strings are limited to about 450 characters. Plain strings are cut to their first
        // 449 characters.
        if (strval != null && strval.length() > 449) {
            // For curve codes 300 to 399, the string is split on runs of ';'. The seven header
            // fields are kept, then point pairs are appended, and at each even index, where a y
            // value ends a pair, the prefix becomes the new value if it is still 450 characters or
            // fewer. The result is the longest prefix made of whole points, ending in ';'. If even
            // the first point does not fit, strval keeps its full length.
            if (attr >= AT_3D_PANORAMIC_CURVES && attr < 400) {
                // for panoramic curves cut from last point to keep the curve shape even if cut
                Pattern p = Pattern.compile("[;]+");
                String[] rowParts = p.split(strval);
                String chopped = "";
                for (int i = 0; i < rowParts.length; i++) {
                    if (i < 7) {
                        chopped += rowParts[i] + ";";
                    } else {
                        chopped += rowParts[i] + ";";
                        if (i % 2 == 0) {
                            if (chopped.length() <= 450) {
                                strval = chopped;
                            }
                        }
                    }
                }
            } else {
                strval = strval.substring(0, 449);
            }
        }
        attrib.setStringValue(strval);
        
        // A missing user records updater 0.
        if (m_CUser != null) {
            attrib.setUpdatedBy(m_CUser.getPersonID());
        } else {
            attrib.setUpdatedBy(0);
        }
        currentImage.replaceAttribute(attrib);
        return true;
    }

    /**
     * Like CImage.getAttrib, but an attribute with status 3 counts as absent and gives null, as
     * does a cube without an image.
     */
    protected ImageAttrib getAttrib(int attr) {
        CImage currentImage = m_VoxelCube.getCImage();
        if (currentImage == null) {
            return null;
        } else {
            ImageAttrib attrib = currentImage.getAttrib(attr);
            if(attrib == null){
                return null;
            }
            else {
                if(attrib.getStatus() != 3){
                    return attrib;
                }
                else {
                    return null;
                }
            }
        }
    }

    /**
     * Event id 6 tells listeners the lookup table changed; no image state is touched.
     */
    public void lookupTableChanged() {
        fireImageChangeEvent(6);
    }

    /**
     * Copies the image's 3D views into a fresh list, stores that list back on the image, and
     * returns either every view or only those whose status is not 3. Callers that edit views use
     * the full list so records with status 3 survive until saved. Returns null when there is no
     * cube or image.
     */
    public LinkedList<CView3d> getViews(VoxelCube cube, boolean active) {
        if (cube == null || cube.getCImage() == null) {
            return null;
        } else { 
            LinkedList<CView3d> views = new LinkedList<CView3d> (); // all views
            LinkedList<CView3d> dbviews = cube.getCImage().get3DViews(); // whole set
            LinkedList<CView3d> returnviews = new LinkedList<CView3d>(); // status != deleted
            // views is still empty here, so returnviews starts empty and gains only the filtered
            // views below.
            returnviews.addAll(views);
            if(dbviews != null){
                views.addAll(dbviews);
                for(CView3d dbview : views){
                    if(dbview.getStatus() != 3){
                        returnviews.add(dbview);
                    }
                }
            }
            cube.getCImage().set3DViews(views);
            if(active){
                return returnviews;
            }
            else {
                return views;
            }
        }
    }

    /**
     * Does nothing unless the image is dirty. A separate CImage is filled from this one, with
     * image data reset, so what is sent omits that data. The server's reply is copied back into
     * cimage.
     */
    protected void updateImage(Component component, CImage cimage) {
        if (cimage.isDirty()) {
            CImage savedImage = new CImage(cimage.getImageInfo(), null);
            savedImage.updateContents(cimage);
            savedImage.resetImageData();
            try {
                LinkedList<ImageAttrib> attrs = savedImage.getAttributes();
                // The built-in view attributes and the codes 400 to 599 are given status 3 on each
                // save.
                for (ImageAttrib attr : attrs) {
                    if (attr.getAttribType() == AT_3D_VOXEL_CUBE_BUILTIN_VIEW1
                            || attr.getAttribType() == AT_3D_VOXEL_CUBE_BUILTIN_VIEW2
                            || (attr.getAttribType() >= AT_3D_VOXEL_CUBE_USER_VIEWS
                            && attr.getAttribType() <= 599)) {
                        attr.setStatus(3);
                    }
                }
                savedImage.setAttributes(attrs);
                LinkedList<CView3d> views = savedImage.get3DViews();
                if (views != null) {
                    for (CView3d view : views) {
                        // A gamma below .01 is stored as 1, the same floor that getCubeView and
                        // storeViews apply.
                        if (view.getViewGamma() < .01) {
                            System.out.println("Img3DModule:updateImage:view gamma not set");
                            view.setViewGamma(1.);
                        }
                    }
                }
                savedImage.set3DViews(views);
                // Without a database connection the marked copy is still copied back, so the local
                // image takes the changes even though nothing reached the server.
                if (DBConnection()) {
                    savedImage = m_ImagingProxy.updateImage(savedImage);
                }
                cimage.updateContents(savedImage);
            } catch (Throwable e) {
                 e.printStackTrace(System.out);
                String msg = ResImg.E_UPDATE_IMAGE + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(component, msg, ResImg.E_UPDATE_IMAGE, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Snapshots the current display into a new View3d: window, level and gamma from the cube, the
     * three slice positions from the container, and the orientation's center and three base
     * vectors. id becomes the view type, and the name has its delimiters replaced.
     */
    public View3d getCubeView(AbstractUI container, int id, String name) {
        CubeOrientation orient = container.getOrientation();

        View3d view = new View3d();
        view.setViewName(replaceControlChars(name));
        view.setViewType(id);
        view.setViewLevel(m_VoxelCube.getLevelValue());
        view.setViewWindow(m_VoxelCube.getWindowValue());

        view.setViewGamma(m_VoxelCube.getGammaValue());
        if (view.getViewGamma() <= .01) {
            view.setViewGamma(1.);
        }

        view.setSliceX(container.getSlice(CubeOrientation.DIR_X));
        view.setSliceY(container.getSlice(CubeOrientation.DIR_Y));
        view.setSliceZ(container.getSlice(CubeOrientation.DIR_Z));

        Vec3 v3 = orient.getCenter();
        view.setCenterX(v3.x);
        view.setCenterY(v3.y);
        view.setCenterZ(v3.z);

        v3 = orient.getBaseVec(CubeOrientation.DIR_X);
        view.setBaseXX(v3.x);
        view.setBaseXY(v3.y);
        view.setBaseXZ(v3.z);
        v3 = orient.getBaseVec(CubeOrientation.DIR_Y);
        view.setBaseYX(v3.x);
        view.setBaseYY(v3.y);
        view.setBaseYZ(v3.z);
        v3 = orient.getBaseVec(CubeOrientation.DIR_Z);
        view.setBaseZX(v3.x);
        view.setBaseZY(v3.y);
        view.setBaseZZ(v3.z);

        return view;
    }

    /**
     * Replaces the image's whole view list with views after lifting any gamma at or below .01 to
     * 1. When fire is set, event id 1 is sent. Returns false when the cube has no image.
     */
    protected boolean storeViews(LinkedList <CView3d> views, boolean fire) {
        if (m_VoxelCube.getCImage() == null) {
            return false;
        } else {
            for(CView3d view : views)
                if (view.getViewGamma() <= .01) {
                    view.setViewGamma(1.);
                }
            m_VoxelCube.getCImage().set3DViews(views);
            if(fire){
                fireImageChangeEvent(1);
            }
            return true;
        }
    }

    /**
     * Adds newView to the full view list and stores it. Explorer, panoramic, section and TMJ views
     * replace any earlier view of the same type, and in that case no event is fired. Other types,
     * user views among them, simply add a view.
     */
    public boolean addVoxelCubeView(CView3d newView, int id) {
            if (m_VoxelCube == null || m_VoxelCube.getCImage() == null) {
                return false;
            }
            LinkedList <CView3d> views = getViews(m_VoxelCube, false);
            boolean fire = true;
            LinkedList <CView3d> newviews = new LinkedList <CView3d>();

            if(id == VIEW_EXPLORER || id == VIEW_PANORAMIC
                || id == VIEW_SECTION || id == VIEW_TMJ){
                // We allow only one view of given kind (Explorer, Panoramic, Section....
                fire = false;
                // For a single-view type, other view types pass through unchanged. An older view
                // of the same type with id 0 is dropped, while one with a nonzero id is kept with
                // status 3 so the next save removes it on the server.
                for(CView3d view : views){
                    if(view.getViewType() != id){
                        newviews.add(view);
                    }
                    else {
                        if(view.getViewID() != 0){ // views never saved to DB are dropped
                            view.setStatus(3);
                            newviews.add(view);
                        }
                    }
                }
                views = newviews;
            }

            // replace control chars from name:
            String name = newView.getViewName();
            newView.setViewName(replaceControlChars(name));
            views.add(newView);
            return storeViews(views, fire);
    }

    /**
     * Every view whose name equals name exactly is given status 3, whatever its type; views with a
     * null name are skipped. Event id 1 follows.
     */
    public boolean removeVoxelCubeView(VoxelCube cube, int id, String name) {
            if (cube == null || cube.getCImage() == null) {
                return false;
            }
            LinkedList <CView3d> views = getViews(cube, false);
            for(CView3d view : views){
                if(view != null){
                    if(view.getViewName() != null){
                        if(view.getViewName().equals(name)){
                            view.setStatus(3);
                        }
                    }
                }
            }

        return storeViews(views, true);


    }

    
    /**
     * Finds views tied to one panoramic curve by splitting their names on ':'. User, panoramic and
     * section views carry the id in the third field, and annotation views in the fourth; with
     * panoramaId 7, a user view named a:b:7 gets status 3. Names without ':' or with too few
     * fields are left alone, and nothing happens if the cube has no image.
     */
    public void removeVoxelCubeViews(String panoramaId) {
            if (m_VoxelCube.getCImage() != null) {
            LinkedList <CView3d> views = getViews(m_VoxelCube, false); 
            for(CView3d view : views){
                int type = view.getViewType();
                String name = view.getViewName();
                if(name != null && name.contains(":")){
                   if(type == VIEW_USER){
                       String [] sp = name.split(":");
                       if(sp.length > 2){
                            if(sp[2].equals(panoramaId)){
                                view.setStatus(3);
                                System.out.println("deleted " + name);
                            }
                       }
                    }
                    else if(type == VIEW_ANNOTATION){
                       String [] sp = name.split(":");
                       if(sp.length > 3){
                            if(sp[3].equals(panoramaId)){
                                view.setStatus(3);
                                System.out.println("deleted " + name);
                            }
                       }
                    }
                    else if(type == VIEW_PANORAMIC){
                       String [] sp = name.split(":");
                       if(sp.length > 2){
                            if(sp[2].equals(panoramaId)){
                                view.setStatus(3);
                                System.out.println("deleted " + name);
                            }
                       }
                   }
                   else if(type == VIEW_SECTION){
                       String [] sp = name.split(":");
                       if(sp.length > 2){
                            if(sp[2].equals(panoramaId)){
                                view.setStatus(3);
                                System.out.println("deleted " + name);
                            }
                       }
                   }
                }
            }
            storeViews(views, true);
        }
    }

    
    /**
     * Renames the first view matching both oldName and type id, replaces its attributes, fires
     * event id 1, and returns whether one was found. The list is read from the cube argument but
     * written to m_VoxelCube's image.
     */
    public boolean updateView(VoxelCube cube, int id, String oldName, String newName, LinkedList<ViewAttrib> attributes) {
        boolean success = false;
        if (cube == null || cube.getCImage() == null) {
            return false;
        } else {
            LinkedList <CView3d> views = getViews(cube, false);
            for(CView3d view : views){
                if (view.getViewName().equals(oldName) && id == view.getViewType()) {
                    view.setViewName(newName);
                    view.setViewAttributes(attributes);
                    success = true;
                    break;
                }
            }
            m_VoxelCube.getCImage().set3DViews(views);
            fireImageChangeEvent(1);
            return success;
        }
    }


    /**
     * Stores the thickness on the image and fires event id 7.
     */
    public void setThickness(int thickness) {
        setAttribute(AT_3D_VOXEL_CUBE_THICKNESS, thickness, null, null);
        fireImageChangeEvent(7);
    }

    /**
     * A missing or negative value gives 2, a stored 0 gives 1, and any positive value is returned
     * as is.
     */
    public int getThickness() {
        ImageAttrib attrib = getAttrib(AT_3D_VOXEL_CUBE_THICKNESS);
        if (attrib == null) {
            return 2;
        } else {
            int val = attrib.getIntValue();
            if (val < 0) {
                return 2;
            } else if (val == 0) {
                return 1;
            } else {
                return val;
            }
        }
    }

    /**
     * Only the attribute changes; no listener is told.
     */
    public void setCurrentPanoramic(int val) {
        setAttribute(AT_3D_CURRENT_PANORAMIC, val, null, null);
        // do not fire event
    }

    public int getVoxelCubeWindow() {
        return m_VoxelCube.getWindowValue();
    }

    public int getVoxelCubeLevel() {
        return m_VoxelCube.getLevelValue();
    }
    
    public double getVoxelCubeGamma() {
        return m_VoxelCube.getGammaValue();
    }

    public void setSharpen(int val) {
        m_Sharpen = val;
    }

    
    public int getSharpen() {
        return m_Sharpen;
    }

    public void setRendThreshold(int val) {
        m_RendThreshold = val;
    }
 
    public int getRendThreshold() {
        return m_RendThreshold;
    }

    public void setRendTransparency(int transparency) {
        m_RendTransparency = transparency;
    }
    
    public int getRendTransparency() {
        return m_RendTransparency;
    }

    public void setRendMode(int mode) {
        m_RendMode = mode;
    }
    
    public int getRendMode() {
        return m_RendMode;
    }

    public void setRendBrightness(int val) {
        m_RendBrightness = val;
    }
 
    public int getRendBrightness() {
        return m_RendBrightness;
    }

    public void setRendContrast(int val) {
        m_RendContrast = val;
    }
 
    public int getRendContrast() {
        return m_RendContrast;
    }
    
    public void setRendRotation(double rotation) {
        m_RendRotation = rotation;
    }

    public double getRendRotation() {
        return m_RendRotation;
    }

    public void setRendTilt(double tilt) {
        m_RendTilt = tilt;
    }

    public double getRendTilt() {
        return m_RendTilt;
    }

    public void setRendCut(double translation) {
        m_RendCut = translation;
    }

    public double getRendCut() {
        return m_RendCut ;
    }

    public void setRendScale(double rotation) {
        m_RendScale = rotation;
    }

    public double getRendScale() {
        return m_RendScale;
    }

    public void setRendTranslation(Vector3d vec) {
        m_RendTranslation = vec;
    }

    public Vector3d getRendTranslation() {
        return m_RendTranslation;
    }

// set default rendering values
    public void setDefaultRendValues() {
        RendPreset preset = RendOptions.getDefaultPreset();
        if(m_NewRenderingEnabled && preset != null){
            m_RendThreshold = preset.getThreshold();
            m_RendTransparency = preset.getTransparency();
            m_RendBrightness = preset.getBrightness();
            m_RendContrast = preset.getContrast();
            m_RendMode = preset.getMode();
        }
        else {
            if(m_NewRenderingEnabled)
                m_RendThreshold = 1250;
            else
                m_RendThreshold = 1000;
            m_RendTransparency = 2;
            m_RendBrightness = 0x00000800;
            m_RendContrast = 0x00000800;
            if(m_NewRenderingEnabled){
                m_RendMode = 2;
            }
            else {
                m_RendMode = 0;
            }
        }
        m_RendRotation = -Math.PI/2;
        m_RendTilt =  0.;
        m_RendCut = -.8;
        m_RendScale = 1.;
        m_RendTranslation = new Vector3d();
    }
    
    /**
     * Writes both limits into the image and always returns true; nothing reaches the server until
     * updateImage.
     */
    public boolean setDataRange(int minZ, int maxZ) {
        setAttribute(AT_3D_RANGE_MINZ, minZ, null, null);
        setAttribute(AT_3D_RANGE_MAXZ, maxZ, null, null);
        return true;
    }


    /**
     * Reads the image directly rather than through getAttrib, so status is not consulted. Returns
     * null if either limit is missing or negative, else {minZ, maxZ}.
     */
    public int [] getDataRange() {
        CImage currentImage = m_VoxelCube.getCImage();
        if (currentImage == null) {
            return null;
        } else {
            ImageAttrib attribmin = currentImage.getAttrib(AT_3D_RANGE_MINZ);
            if (attribmin == null || attribmin.getIntValue() < 0) {
                return null;
            }
            ImageAttrib attribmax = currentImage.getAttrib(AT_3D_RANGE_MAXZ);
            if (attribmax == null || attribmax.getIntValue() < 0) {
                return null;
            }
            int values[] = new int [2];
            values[0] = attribmin.getIntValue();
            values[1] = attribmax.getIntValue();
            return values;
        }
    }


    
    /**
     * Each curve becomes one string: id with '.' appended, thickness, spline count, spline
     * distance, Catmull division, section distance, section width, then x;y for each middle
     * control point, all ';'-separated with the last ';' dropped. The '.' tells getPanoramicCurves
     * the values are unscaled.
     */
    public boolean setPanoramicCurves(LinkedList<PanoramicCurve> curves){
        String coded = "";
        int count = 0;
        for(PanoramicCurve curve : curves){
            coded = "";
            String id = curve.getId() + ".";
            id = replaceControlChars(id);
            double thickness = curve.getThickness();
            int splinecnt = curve.getSplineCount();
            double splinedistance = curve.getSplineDistance();
            int catmulldivision = curve.getCatmullDivision();
            double sectionwidth = curve.getSectionWidth();
            double sectiondistance = curve.getSectionDistance();
            LinkedList <Point> points = curve.getMiddleCtrlPoints();
            coded += id + ";";
            coded += thickness + ";";
            coded += splinecnt + ";";
            coded += splinedistance + ";";
            coded += catmulldivision + ";";
            coded += sectiondistance + ";";
            coded += sectionwidth + ";";
            Point p;
            for(Object o : points){
                p = (Point)o;
                coded += p.x + ";" + p.y + ";";
            }
            coded = coded.substring(0, coded.length()-1);
            // Curve n goes to code 300 + n, and setAttribute may trim a long string down to whole
            // points.
            setAttribute(AT_3D_PANORAMIC_CURVES + count, null, null, coded);
            // At most 99 curves are written. The attribute after the last curve is rewritten with
            // a null string so the reader stops there; with two curves, 300 and 301 hold data and
            // 302 is cleared.
            if(++count >= 99){
                System.out.println("Img3DModule:setPanoramicCurves:Too many curves!");
                break;
            }
        }
        // NULL - the last...
        return setAttribute(AT_3D_PANORAMIC_CURVES + count, null, null, null); 
    }
    
    /**
     * Joins the string attributes from 300 upward with '|' until one is missing or blank, or 100
     * have been read, then splits them back into curves. A missing or blank 300 returns an empty
     * list, as does a cube without an image.
     */
    public LinkedList <PanoramicCurve> getPanoramicCurves(){
        boolean deprecated = true;
        LinkedList <PanoramicCurve> curves = new LinkedList<PanoramicCurve> ();
        
        CImage currentImage = m_VoxelCube.getCImage();
        if (currentImage == null) {
            return curves;
        } else {
            // End with NULL or 99 attrs.
            ImageAttrib attrib = currentImage.getAttrib(AT_3D_PANORAMIC_CURVES);
            if (attrib == null || attrib.getStringValue() == null || attrib.getStringValue().trim().length() < 1) {
                return curves;
            }
            // '|' cannot occur inside a value because replaceControlChars removed it from ids and
            // the rest is numbers.
            String coded = attrib.getStringValue() + "|"; // '|' as EOL
            int count = 1;
            do {
                attrib = currentImage.getAttrib(AT_3D_PANORAMIC_CURVES + count);
                if (attrib == null || attrib.getStringValue() == null || attrib.getStringValue().trim().length() < 1) {
                    break;
                }
                coded += attrib.getStringValue() + "|";
                count++;
            } while(attrib != null && count < 100);
            coded = coded.substring(0, coded.length()-1); // remove last '|'
            
            String codedcurves [] = coded.split("\\|");
            double pixelSize = currentImage.getPixelSize_mm();
            for(String codedcurve : codedcurves){
                String parts [] = codedcurve.split(";");
                // id, thickness, splinecnt, splinedistance, catmulldivision, sectiondistance, sectionwidth, p1x, p1y .... pNx, pNy
                if(parts.length > 7){ // at least one point....
                    String id = parts[0];
                    // A trailing '.' marks the newer format. The id is cut at its first '.', so an
                    // id that itself contains '.' comes back shortened. deprecated is declared
                    // outside the loop, so after one new-format curve the later ones are also read
                    // unscaled.
                    if(id.endsWith(".")){ // new one, with '.' at the end of the id
                        deprecated = false;
                        id = id.substring(0, id.indexOf("."));
                    }
                    PanoramicCurve newcurve = new PanoramicCurve(id, false, pixelSize);
                    double tmp1 = Double.parseDouble(parts[1]);
                    // Older curves hold thickness and section values in pixels, so they are
                    // multiplied by the pixel size: thickness 5 at 0.2 per pixel becomes 1.0.
                    if(deprecated)
                        tmp1 *= pixelSize;
                    newcurve.setThickness(tmp1);
                    int splinecnt = Integer.parseInt(parts[2]);
                    double splinedistance = Double.parseDouble(parts[3]);
                    newcurve.setSplineDistance(splinedistance);
                    newcurve.setCatmullDivision(Integer.parseInt(parts[4]));
                    tmp1 = Double.parseDouble(parts[5]);
                    double tmp2 = Double.parseDouble(parts[6]);
                    if(deprecated){
                        tmp1 *= pixelSize;
                        tmp2 *= pixelSize;
                    }
                    // parts[5] is section distance and parts[6] section width, matching the order
                    // written by setPanoramicCurves.
                    newcurve.setSectionParameters(tmp1, tmp2);
                    LinkedList <Point> points = new LinkedList<Point>();
                    Point p;
                    // Pairs are read from index 7. An odd count of coordinates would index past
                    // the end and throw, and a non-numeric field throws too; neither is caught
                    // here.
                    for(int i=7; i<parts.length; i+=2){
                        p = new Point(Integer. parseInt(parts[i]),
                                Integer. parseInt(parts[i+1]));
                        points.add(p);
                    }
                    newcurve.createPanoramicCurve(points);
                    curves.add(newcurve);
                }
                else{
                    System.out.println("Img3DModule:getPanoramicCurves:illegal curve attribute:" 
                            + codedcurve);
                }
            }
        }
        return curves;
    }

    /**
     * Builds a SplineModel for each annotation of type 13 that has vertices and a status other
     * than 3. Results are keyed by the annotation's view id, so a later annotation with the same
     * id replaces an earlier one. Vertex coordinates and size are stored in thousandths, so x
     * 12345 becomes 12.345. An exception ends the scan and returns what was built so far.
     */
    public Hashtable<Integer, SplineModel> getNerves(CubeOrientation orientation) {
        Hashtable<Integer, SplineModel> nerves = new Hashtable<Integer, SplineModel>();
        if (m_VoxelCube == null || m_VoxelCube.getCImage() == null) {
            return nerves;
        }
        
        if(m_VoxelCube.getCImage().getCAnnotations() == null){
            return nerves;
        }
           
        CAnnotation anno;
        try {
            for (Object o : m_VoxelCube.getCImage().getCAnnotations()) {
                anno = (CAnnotation) o;
                if (anno.getAnnotation().getAnnotationType() == 13
                        && anno.getStatus() != 3) {
                    int id = anno.getAnnotation().getViewID();
                    if (anno.getVertices() != null) {
                        SplineModel sm = new SplineModel(id, anno.getAnnotation().getAnnotationSize() / 1000f, anno.getColor(),
                                m_VoxelCube.getCImage().getPixelSize_mm(), true);
                        sm.setDataDimensions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
                        for (AnnotationVertex vert : anno.getVertices()) {
                            sm.add(new RxPoint3d(((double) vert.getX()) / 1000., ((double) vert.getY()) / 1000., ((double) vert.getZ()) / 1000.));
                        }
                        sm.setOrientation(orientation);
                        sm.setName(anno.getText());
                        // Coordinates are computed only after the data dimensions, every control
                        // point and the orientation are set.
                        sm.calculateCoordinates();
                        nerves.put(id, sm);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return nerves;
    }


    /**
     * Rebuilds all type 13 annotations from the map. Earlier ones with a nonzero annotation id are
     * kept with status 3 so the server removes them, while unsaved ones are dropped; other
     * annotation types are kept as they are.
     */
    public void setNerves(Hashtable<Integer, SplineModel> nerves) {
        if (m_VoxelCube == null) {
            return;
        }
        int imageid = m_VoxelCube.getCImage().getImageID();
        LinkedList<CAnnotation> newannos = new LinkedList<CAnnotation>();
        if (m_VoxelCube.getCImage().getCAnnotations() != null) {
            for (CAnnotation anno : m_VoxelCube.getCImage().getCAnnotations()) {
                if (anno.getAnnotation().getAnnotationType() == 13) {
                    if (anno.getAnnotation().getAnnotationID() != 0) { // nerves never saved are dropped
                        anno.getAnnotation().setStatus(3);
                        newannos.add(anno);

                    }
                } else {
                    newannos.add(anno);
                }
            }
        }
        m_VoxelCube.getCImage().setCAnnotations(newannos);
        for (SplineModel sm : nerves.values()) {
            CAnnotation nerve = new CAnnotation(imageid, 13);
            LinkedList<RxPoint3d> points = sm.getCtrlPoints();
            for (RxPoint3d point : points) {
                // Coordinates and diameter are multiplied by 1000 and truncated, so 12.3456 is
                // stored as 12345 and precision past thousandths is lost on a round trip through
                // getNerves.
                nerve.addVertex((int) (point.m_X * 1000), (int) (point.m_Y * 1000), (int) (point.m_Z * 1000));
            }
            nerve.setColor(sm.getColor());
            nerve.setText(sm.getName());
            nerve.getAnnotation().setViewID(sm.getId());
            nerve.getAnnotation().setAnnotationSize((int) (sm.getDiameter() * 1000f));
            m_VoxelCube.getCImage().addAnnotation(nerve);
        }
    }

    /**
     * The three implant calls change only the in-memory image; saving happens through updateImage.
     */
    public void addImplant(ImplantModel implantModel) {
        Implant implant = implantModel.getImplant();
        m_VoxelCube.getCImage().addImplant(implant);
    }

    public void updateImplant(ImplantModel implantModel) {
        Implant implant = implantModel.getImplant();
        m_VoxelCube.getCImage().updateImplant(implant);
    }

    public void deleteImplant(ImplantModel implant) {
        m_VoxelCube.getCImage().deleteImplant(implant.getId());
    }
    
    /**
     * Returns an empty map without a database connection. Only implants with status 1 become
     * models, keyed by implant id and given the image's pixel size, the orientation and the cube's
     * dimensions. An exception returns the models built so far.
     */
    public Hashtable<Integer, ImplantModel> getImplants(CubeOrientation orientation) {
        Hashtable<Integer, ImplantModel> implantModels = new Hashtable<Integer, ImplantModel>();
        if (DBConnection()) {
            try {
                LinkedList<Implant> implants = m_VoxelCube.getCImage().getImplants();
                if(implants == null){
                    return implantModels;
                }
                ImplantModel impModel;
                Integer id;
                for (Implant implant : implants) {
                    if (implant.getStatus() == 1) {
                        id = new Integer(implant.getImplantID());
                        impModel = new ImplantModel(implant, m_VoxelCube.getCImage().getPixelSize_mm(), orientation);
                        impModel.setDataDimensions(m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ());
                        implantModels.put(id, impModel);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace(System.out);
                return implantModels;
            }
        }
        return implantModels;
    }

    /**
     * Fetches the binary file stored under id for the current image and, if any bytes came back,
     * builds an STL object. color is packed as 0xRRGGBB, so 0x00FF8000 gives r 255, g 128, b 0, or
     * (1.0, 0.50, 0.0). A failed fetch is printed and nothing more happens.
     */
    public void getSTLModel(int id, String name, int color, int STLCount,
            PlanActionController planController) {
        byte[] stlBytes = null;
        try {
            stlBytes = m_ImagingProxy.getImageSpecificBinaryFile(m_VoxelCube.getCImage(), id);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }


        if(stlBytes != null){
            int r = (color & 0x00ff0000) >> 16;
            int g = (color & 0x0000ff00) >> 8;
            int b = (color & 0x000000ff);
            STLObjectJ3D stlo = new STLObjectJ3D(stlBytes, new Color3f((float) r / 255f, (float) g / 255f, (float) b / 255f));
            // The STL count is passed for both count arguments and the name gets a leading '/'.
            STLImportDialog.onUseExisting(null, 0, stlo, stlBytes, STLCount, STLCount, "/" + name,
                    m_Module.m_RendererPanel.getCubeRenderer(), planController, m_VoxelCube);
        }
    } 


    /**
     * Sets the view's image id, inserts it on the server at once, and adds the returned record to
     * the image's view list. Returns null with no database connection, no image, or an insert
     * failure, which is logged.
     */
    public CView3d addRadiologyView(CView3d cview3d) {
        
        CView3d retVal = null;
        View3d view = cview3d.getView3d();
        
        if ( DBConnection() ) {
            try {
                CImage cimage = m_VoxelCube.getCImage();
                if (cimage != null) {
                    int imageid = cimage.getImageID();
                    view.setImageID(imageid);
                    
                    retVal = m_ImagingProxy.insertCView3d(cview3d);
                    
                    cimage.add3DView(retVal);
                }
                
            } catch (Exception e) {
                RxLogWriter.writeLogMsg("ImageController: addRadiologyView: failed to save view to DB.", e);
                RxLogWriter.writeAllStackTraces();
                e.printStackTrace();
            }
        }        
        
        return retVal;
    }


    /**
     * Sets the image id when there is an image and inserts the overlay. Failures are caught and
     * printed, so the throws clause is never used, and the overlay passed in comes back unchanged
     * on failure or without a connection.
     */
    public Overlay addOverlay(Overlay overlay) throws RemoteException, Exception {
        if (DBConnection()) {
            try {
                if(m_VoxelCube.getCImage() != null){
                    int imageid = m_VoxelCube.getCImage().getImageID();
                    overlay.setImageID(imageid);
                }
                overlay = m_ImagingProxy.insertOverlay(overlay);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        return overlay;
        
    }

    /**
     * The new overlay gets the current user (0 if none) and zeroed update time and date before the
     * server call. Returns null with no connection or on any exception, which is not reported.
     */
    public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) {
        Overlay overlay = null;
        if (DBConnection()) {
            try {
                if (m_CUser != null) {
                    newOverlay.setUpdatedBy(m_CUser.getPersonID());
                } else {
                    newOverlay.setUpdatedBy(0);
                }
                newOverlay.setUpdatedTime(0);
                newOverlay.setUpdatedDate(0);
                overlay = m_ImagingProxy.updateOverlay(oldOverlay, newOverlay);
            } catch (Exception e) {
            }
        }
        return overlay;
    }
    
    /**
     * Deletion is an update: a copy of the overlay with status 3 is sent with the original as the
     * old value. The passed overlay object is left unchanged.
     */
    public void deleteOverlay(Overlay overlay) {
        Overlay newOverlay = new Overlay(overlay);
        if (DBConnection()) {
            try {
                if (m_CUser != null) {
                    newOverlay.setUpdatedBy(m_CUser.getPersonID());
                } else {
                    newOverlay.setUpdatedBy(0);
                }
                newOverlay.setUpdatedTime(0);
                newOverlay.setUpdatedDate(0);
                newOverlay.setStatus(3);
                m_ImagingProxy.updateOverlay(overlay, newOverlay);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    
    /**
     * Asks the server for every overlay of the current image and returns the first whose type
     * matches. Returns null with no connection, no proxy, cube or image, no list, no match, or an
     * exception.
     */
    public Overlay getOverlay(int type) {
        if (DBConnection()) {
            try {
                if (m_ImagingProxy == null || m_VoxelCube == null || m_VoxelCube.getCImage() == null) {
                    return null;
                }
                Overlay overlay = null;
                LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(m_VoxelCube.getCImage().getImageID());
                if(overlays == null){
                    return null;
                }
                else {
                   for(Overlay o : overlays){
                       if(o.getType() == type){
                            overlay = o;
                            break;
                       }
                   }
                   return overlay;
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        return null;
    }

    /**
     * Same search as getOverlay, but the type comes from the int value of image attribute 250,
     * read without the status check getAttrib applies. Returns null when that attribute is
     * missing.
     */
    public Overlay getActiveOverlay() {
        if (DBConnection()) {
            try {
                if (m_ImagingProxy == null || m_VoxelCube == null || m_VoxelCube.getCImage() == null) {
                    return null;
                }
                ImageAttrib overlayTypeAttrib = m_VoxelCube.getCImage().getAttrib(250);
                if(overlayTypeAttrib == null){
                    return null;
                }
                Overlay overlay = null;
                int type = overlayTypeAttrib.getIntValue();
                LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(m_VoxelCube.getCImage().getImageID());
                if(overlays == null){
                    return null;
                }
                else {
                   for(Overlay o : overlays){
                       if(o.getType() == type){
                            overlay = o;
                            break;
                       }
                   }
                   return overlay;
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        return null;
    }

    
    /**
     * The orientation argument is not used; the server's overlay list is returned as is, or null
     * on any failure.
     */
    public LinkedList<Overlay> getOverlays(CubeOrientation orientation) {
        if (DBConnection()) {
            try {
                if (m_ImagingProxy == null || m_VoxelCube == null || m_VoxelCube.getCImage() == null) {
                    return null;
                }
                return m_ImagingProxy.getOverlays(m_VoxelCube.getCImage().getImageID());
            } catch(Exception e) {
                e.printStackTrace(System.out);
                return null;
            }
        }
        return null;
    }

    /**
     * Loads the image named by the overlay's image id, with pixels but no thumbnail. Returns null
     * if there is no proxy or the load fails; the failure is logged.
     */
    public CImage getProFaceCImage(Overlay overlay) {

        if (m_ImagingProxy == null) {
            return null;
        }
        
        CImage cimage = null;
        ImageInfo ii = new ImageInfo();
        ii.setImageID(overlay.getPfImageID());
        boolean getPixels = true;
        boolean getThumbnail = false;

        try {
            cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
        } catch(Exception e) {
            RxLogWriter.writeLogMsg("ImageController:getProFaceCImage() - failed to retrieve CImage for ProFace image.", e);
            RxLogWriter.writeAllStackTraces();
            e.printStackTrace();
        } 
        
        return cimage;
    }

// Models events
    public void openImage() {
        // These methods only fire event ids: openImage 2, clearImage 3, storeCurrentView 4,
        // resetCursor 5, setInitDone 8. Id 1 comes from view changes, 6 from lookupTableChanged
        // and 7 from setThickness.
        fireImageChangeEvent(2);
    }

    public void clearImage() {
        fireImageChangeEvent(3);
    }

    public void storeCurrentView() {
        fireImageChangeEvent(4);
    }

    public void resetCursor() {
        fireImageChangeEvent(5);
    }

    public void setInitDone() {
        fireImageChangeEvent(8);
    }

    
    /**
     * The pair array is checked element by element, so a listener already registered is refused
     * and only a message is printed.
     */
    public void addImageChangeListener(ImageChangeListener mcl) {
        Object[] listeners = m_EventListeners.getListenerList();
        for (Object o : listeners) {
            if (o.equals(mcl)) {
                System.out.println("ActionController:addModeChangeListener:already a listener:"
                        + mcl.getClass().getName());
                return;
            }
        }
        m_EventListeners.add(ImageChangeListener.class, mcl);
    }

    public void removeImageChangeListener(ImageChangeListener mcl) {
        m_EventListeners.remove(ImageChangeListener.class, mcl);
    }

    /**
     * The array holds class and listener in turn, so the loop steps by two and calls every
     * ImageChangeListener with the same event. One catch surrounds the whole loop, so a listener
     * that throws stops the listeners after it and the error is only printed.
     */
    protected void fireImageChangeEvent(int id) {
       

        try {
            ImageChangeEvent changeEvent = new ImageChangeEvent(this, id);

            Object[] listeners = m_EventListeners.getListenerList();
            for (int i = 0; i <= listeners.length - 2; i += 2) {
                if (listeners[i] == ImageChangeListener.class) {
                    ((ImageChangeListener) listeners[i + 1]).imageChangePerformed(changeEvent);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
    }

}
