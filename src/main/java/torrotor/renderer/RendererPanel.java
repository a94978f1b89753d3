/*
 * Adapts a Java 3D cube renderer to the rendering-panel interface: it lays out the canvas beside a
 * bar holding maximize, restore and quickshot buttons and a shared vertical progress bar, and
 * forwards display toggles, lookup tables, thresholds and transparency to CubeRenderer and the
 * named attributes of its context. Slice, action-mode, annotation and model events become plane
 * geometry (explorer X/Y/Z, panoramic, TMJ), region, annotation, nerve and implant updates. When
 * the generation-state flag for the event's view is off, only a pending flag is set, and a later
 * replay event rebuilds everything pending in one go. Cropping stores signed extents, turns them
 * into min/max limits, reloads the volume (rotated when the explorer basis is not the identity)
 * and rebuilds the surface overlays, which are built from a half-resolution copy when the volume
 * is large.
 */
package torrotor.renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.media.j3d.Canvas3D;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.ToggleAttr;
import torrotor.res.ResImg3D;
import torrotor.tmj.SliceControllerTMJ;
import torrotor.ui.AbstractRenderingPanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

import ralradex.tools.RxLogWriter;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.tools.Lut;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.types.RawImage;
import romexis_lib_imaging.typesg.Overlay;

/**
 * Crop fields, volume sizes, generation flags, the left/front/up view flags, m_ShowOverlays,
 * m_PixelSize and m_Annotations are not declared here but assigned, so they come from
 * AbstractRenderingPanel; this class adds the renderer, the two orientations, the buttons and the
 * crop and region pending flags.
 */
public final class RendererPanel extends AbstractRenderingPanel
implements IPrintablePanel,
           SliceChangeListener,
           ActionModeChangeListener,
           AnnotationChangeListener,
           ModelChangeListener
{  
    /**
     * Supplies the overlay list for an orientation and registers new overlays; setShowOverlays and
     * doCrop skip overlay loading when it is null.
     */
    private ImageController        m_Controller;
    /**
     * Owns the Canvas3D and the attribute context that nearly every public method below reads or
     * writes; created once in the constructor and never replaced.
     */
    private CubeRenderer           m_CubeRenderer;
    
    /**
     * Holds the Canvas3D in its centre; the canvas is attached there lazily by the first
     * setCanvasSize call, not by init.
     */
    public  JPanel                 m_CanvasPanel;
    private Canvas3D               m_Canvas3D;
    
    /**
     * Source volume: gives the original CImage, rotated and scaled copies, sizes, pixel size in mm
     * and the window, level and gamma that getImage16 inverts.
     */
    private VoxelCube              m_VoxelCube;
    
    /**
     * Explorer orientation: drives the X/Y/Z planes, the identity check in doCrop, the orientation
     * used for overlay binning and the rotation passed with regions.
     */
    private CubeOrientation        m_ExpOrientation;
    /**
     * Orientation used only for the panoramic axial and sagittal planes and the TMJ axial plane.
     */
    private CubeOrientation        m_PanOrientation;
    
    private JButton                m_ButtonMaximize;
    private JButton                m_ButtonRestore;
    private JButton                m_ButtonQuickshot;
    private JPanel                 m_BarPanel;
    
    /**
     * Static, so one reference is shared by every panel; each createProgressBar call replaces it,
     * and only the panel that created the latest bar shows progress written through this field.
     */
    public  static JProgressBar    m_Progress;
    
    /**
     * Mirrors the context's m_HQ flag so setHQMode can skip the costly reset and reload when asked
     * for the value it already has.
     */
    private boolean                m_HighQ = false;
    
    /**
     * Binned volume that the three-argument addOverlay can take instead of binning again; callers
     * set it back to null after each batch of overlays so a later call bins afresh.
     */
    private CImage                 m_CImageBinned;
    
    /**
     * Set when a completed crop arrives while explorer generation is off. generate applies it.
     */
    private boolean                m_CropNeeded = false;
    
    /**
     * Set when a region change arrives while explorer generation is off. The replay event draws
     * it.
     */
    private boolean                m_RegionGenerationNeeded = false;

    /**
     * Stores the shared collaborators and creates the renderer before init builds the Swing
     * layout; the renderer's canvas is attached later by setCanvasSize.
     */
    public RendererPanel(Img3DModule img3DModule, ImageController controller, VoxelCube cube, CubeOrientation expOrient, CubeOrientation panOrient)
    {
        super(img3DModule);
        
        // m_3DModule is the inherited module reference; addOverlay switches its cursor and checks
        // it for null on every path.
        m_3DModule = img3DModule;
        
        m_Controller     = controller;
        m_VoxelCube      = cube;
        m_ExpOrientation = expOrient;
        m_PanOrientation = panOrient;
        
        m_CubeRenderer = new CubeRenderer(controller, 0);
        
        init();
    }

    public CubeRenderer getCubeRenderer()
    {
        return m_CubeRenderer;
    }

    /**
     * Builds the layout: canvas panel in the centre, bar panel on the east. The bar panel's child
     * 0 is the button group and child 1 the progress wrapper, the order createProgressBar relies
     * on when it removes index 1.
     */
    private void init()
    {
        this.setLayout(new BorderLayout());
        this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        m_CanvasPanel = new JPanel(new BorderLayout());
        m_CanvasPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        // The bar panel is a column of two parts, the buttons added at index 0 below and the
        // progress wrapper appended by createProgressBar.
        m_BarPanel = PanelFactory.createEmptyPanel(1);
        m_BarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        m_ButtonMaximize = UITools.createButton((Action)null,
                ResImg.loadIcon("i_image_maximize_black_16.png"),
                ResImg.loadIcon("i_image_maximize_black_16_h.png"),
                ResImg.loadIcon("i_image_maximize_black_16_s.png"),
                ResImg.TIP_IMAGE_MAXIMIZE,
                true);
        
        m_ButtonRestore = UITools.createButton(
                (Action) null,
                ResImg.loadIcon("i_image_restore_black_16.png"),
                ResImg.loadIcon("i_image_restore_black_16_h.png"),
                ResImg.loadIcon("i_image_restore_black_16_s.png"),
                ResImg.TIP_IMAGE_RESTORE,
                true);
        
        m_ButtonQuickshot = 
                UITools.createButton(
                (Action) null,
                ResImg.loadIcon("i_snapshot_16.png"),
                ResImg.loadIcon("i_snapshot_16.png"), //H
                ResImg.loadIcon("i_snapshot_16.png"), //S
                ResImg3D.TIP_QUICKSHOT,
                true);
        
        m_ButtonQuickshot.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        // Both restore and maximize are added here; setIsMaximized keeps exactly one of them
        // visible.
        JPanel panel = PanelFactory.createEmptyPanel(1);
        panel.add(m_ButtonRestore);
        panel.add(m_ButtonMaximize);
        panel.add(m_ButtonQuickshot);
        panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ButtonRestore.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ButtonMaximize.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        m_BarPanel.add(panel, 0);
        createProgressBar();
        
        // Black behind the canvas, replacing the default background set when the panel was created
        // above.
        m_CanvasPanel.setBackground(Color.BLACK);
        
        add(m_CanvasPanel, BorderLayout.CENTER);
        add(m_BarPanel, BorderLayout.EAST);
    }
    
    /**
     * Creates a fresh vertical bar with range 0..100 and appends its wrapper as the bar panel's
     * second child. On repeat calls, as from resetImage, the previous wrapper at index 1 is
     * removed first so the panel holds at most one bar.
     */
    private void createProgressBar()
    {
        
        // On a panel's first call m_Progress may already hold another panel's bar, so the
        // component count, not the static field alone, decides whether index 1 exists to remove.
        if (m_Progress != null && m_BarPanel.getComponentCount() > 1)
        {
            m_BarPanel.remove(1);
        }
        
        JPanel t = PanelFactory.createEmptyPanel(0);
        t.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        m_Progress = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
        m_Progress.setBackground(UITools.DARK_BLUE);
        m_Progress.setForeground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_Progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_Progress.setBorderPainted(false);
        // A preferred height of 9999 asks the layout for as much vertical room as it will give,
        // while the width stays at 15.
        m_Progress.setPreferredSize(new Dimension(15, 9999));

        t.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        t.add(Box.createHorizontalStrut(1));
        t.add(m_Progress);

        m_BarPanel.add(t);
    }    

    /**
     * Resets the axis renderer and forces an immediate redraw with doUpdate; setHQMode calls this
     * before it reloads the volume.
     */
    @Override
    public void resetRenderer()
    {
        
        m_CubeRenderer.resetAxisRenderer();
        m_CubeRenderer.doUpdate();
    }    
    
    /**
     * Each onShow handler sets one toggle attribute on the renderer and calls update so the change
     * is drawn at once, unlike the setShow setters further down, which only write the attribute.
     */
    @Override
    public void onShowVBox(boolean show)
    {
        m_CubeRenderer.voiBoxAttr.set(show);
        m_CubeRenderer.update();
    }    

    @Override
    public void onShowPerspective(boolean show)
    {
        m_CubeRenderer.perspectiveAttr.set(show);
        m_CubeRenderer.update();
    }    

    @Override
    public void onShowMeasurements(boolean show)
    {
        m_CubeRenderer.measurementAttr.set(show);
        m_CubeRenderer.update();
    }    

    @Override
    public void onShowNerves(boolean show)
    {
        m_CubeRenderer.nerveAttr.set(show);
        m_CubeRenderer.update();
    }    

    @Override
    public void onShowImplants(boolean show)
    {
        m_CubeRenderer.implantAttr.set(show);
        m_CubeRenderer.update();
    }    

    @Override
    public void onQuickshot(boolean on)
    {
        m_CubeRenderer.onQuickshot(on);
    }

    /**
     * Overlay-list and overlay visibility are kept in renderer attributes; setShowOverlays also
     * mirrors its value into the inherited m_ShowOverlays.
     */
    @Override
    public boolean getShowOverlayList()
    {
        return m_CubeRenderer.showOverlayListAttr.getValue();
    }

    @Override
    public void setShowOverlayList(boolean show)
    {
        m_CubeRenderer.showOverlayListAttr.set(show);
    }

    @Override
    public boolean getShowOverlays()
    {
        return m_CubeRenderer.showOverlaysAttr.getValue();
    }
    
    /**
     * Turning overlays on syncs the renderer with the controller: each controller overlay whose ID
     * is not among the rendered ones is built with addOverlay, then the binned-volume cache is
     * dropped and the per-overlay switches refreshed. Turning them off only hides the rendered
     * overlays, so they are not rebuilt when shown again.
     */
    @Override
    public void setShowOverlays(boolean show)
    {
        
        m_CubeRenderer.showOverlaysAttr.set(show);
        // Must be set before the loop, because addOverlay returns false without building anything
        // while m_ShowOverlays is off.
        m_ShowOverlays = show;
        if (show)
        {
            ArrayList<Overlay> renderedOverlays = m_CubeRenderer.getRenderedOverlays();
                
            if (m_Controller != null)
            {

                // Matching is by overlay ID, so an overlay already rendered is not built twice;
                // the nested scan costs overlays times rendered comparisons.
                boolean alreadyAdded = false;
                LinkedList<Overlay> overlays = m_Controller.getOverlays(this.m_ExpOrientation);
                if (overlays != null)
                {
                    if (overlays.size() != 0)
                    {
                        for (int i=0; i<overlays.size(); i++)
                        {
                            
                            alreadyAdded = false;
                            
                            for (int j=0; j<renderedOverlays.size(); j++)
                            {
                                if (overlays.get(i).getOverlayID() == renderedOverlays.get(j).getOverlayID())
                                {
                                    alreadyAdded = true;
                                }
                            }
                            
                            if (!alreadyAdded)
                            {
                                // Passes the cached binned volume, which lets one binning serve
                                // the whole batch when it is set; repaint is false because
                                // updateOverlaySwitches runs once after the loop.
                                addOverlay(overlays.get(i), m_CImageBinned, false);
                            }
                        }
                    }
                    // Reset only when the controller returned a list; with a null list the cache
                    // is left as it was.
                    m_CImageBinned = null;                
                }
            }
            m_CubeRenderer.updateOverlaySwitches();
        }
        else
        {
            m_CubeRenderer.setOverlaysVisible(false);
        }
    }
    
    /**
     * Single-overlay entry: always bins from scratch because no cached volume is passed, and
     * clears the cache afterwards; onCreateOverlay uses this path.
     */
    @Override
    public boolean addOverlay(Overlay overlay, boolean repaint)
    {
        boolean retValue = addOverlay(overlay, null, repaint); 
        m_CImageBinned = null;
        return retValue;
    }    
    
    /**
     * Builds one overlay into the renderer and reports whether it did. False is returned at once
     * when the overlay is null or overlays are hidden. Type 0 overlays become a surface through
     * addSurfaceOverlay on the 16-bit volume data; type 1 only triggers a redraw; other types just
     * return true. The module's wait cursor is shown meanwhile and set back to the default on
     * every return inside the branch.
     */
    public boolean addOverlay(Overlay overlay, CImage cimageBinned, boolean repaint)
    {
        
        if ((overlay != null) && (m_ShowOverlays))
        {
            if (m_3DModule != null)
            {
                m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));                
            }            
            if (overlay.getType() == 0)
            {
                CImage cimageToUse = null;
    
                // Sizes of the original volume; they decide whether to bin and give the
                // full-volume crop used when no crop is set.
                int origW = m_VoxelCube.getCImage().getRawImage().getWidth();
                int origH = m_VoxelCube.getCImage().getRawImage().getHeight();
                int origD = m_VoxelCube.getCImage().getRawImage().getNumFrames();
                
                int voxelCount = (origW * origH) * origD;
                
                // The limit is 251 cubed, 15,813,251 voxels. Example: 400 by 400 by 300 is
                // 48,000,000 voxels, above it, so a scaled copy with factors 2 and 2 is made; 250
                // cubed is 15,625,000 and stays at full size.
                int binningLimit = 251 * 251 * 251;
                
                if (cimageBinned == null)
                {
                    try
                    {
                        if (voxelCount > binningLimit)
                        {   
                            // m_CropRawImage is set by doCrop only when the volume was rotated
                            // into the explorer orientation, so the scaled copy then uses that
                            // orientation; otherwise a new orientation built from the cube is
                            // used, moved only to the explorer centre.
                            if (m_CropRawImage != null)
                            {
                                cimageToUse = m_VoxelCube.getScaledInstance(2, 2, m_ExpOrientation);
                            }
                            else
                            {
                                CubeOrientation co = new CubeOrientation(m_VoxelCube);
                                co.setTranslation(m_ExpOrientation.getCenter());
                                cimageToUse = m_VoxelCube.getScaledInstance(2, 2, co);
                            }
                            m_CImageBinned = cimageBinned;
                        }
                        else
                        {
                            // Below the limit no copy is made without a crop; with one, the
                            // rotated instance matches the rotated volume the renderer shows.
                            if (m_CropRawImage != null)
                            {
                                cimageToUse = m_VoxelCube.getRotatedInstance(m_ExpOrientation);
                            }
                            else
                            {
                                cimageToUse = m_VoxelCube.getCImage();
                            }
                        }
                        // Requests finalization and a garbage collection after the possibly large
                        // copy, then clears this panel's own cursor; the module cursor stays on
                        // wait until the end.
                        System.runFinalization();
                        System.gc();
                        this.setCursor(null);
                        
                        // A missing image or missing raw data is reported to the user as a binning
                        // failure and ends the call with false.
                        if ((cimageToUse == null) || (cimageToUse.getRawImage() == null))
                        {
                            JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_BINNING_FAILED, ResImg3D.L_OVERLAY, JOptionPane.ERROR_MESSAGE);
                            if (m_3DModule != null)
                            {
                                m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));                
                            }            
                            return false;
                        }                
                    }
                    catch(Throwable e)
                    {
                        // Any failure while copying, including OutOfMemoryError, is logged and
                        // returns false; only memory exhaustion is shown to the user in a dialog.
                        if (e instanceof OutOfMemoryError)
                        {
                            JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_OUT_OF_MEMORY, ResImg3D.L_OVERLAY, JOptionPane.ERROR_MESSAGE);
                        }   
                        RxLogWriter.writeLogMsg("RendererPanel:addOverlay() - binning - ", e);
                        e.printStackTrace();
                        if (m_3DModule != null)
                        {
                            m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));                
                        }            
                        return false;
                    }
                }
                else
                {
                    // A caller-supplied binned volume is used as it is, with no size check against
                    // the current crop.
                    cimageToUse = cimageBinned;
                }
                
                short[][] volumeData = cimageToUse.getRawImage().getData16();
    
                // Pixel size from the image info divided by 1000; the same value goes to all three
                // axes, so voxels are taken as cubic by this call.
                float pixelSize = cimageToUse.getImageInfo().getPixelSize() / 1000.0f;
                
                // A -1 in any of the six bounds means no crop (resetImage sets all six to -1), so
                // the full original volume is used and written back into the fields.
                if ((m_CropMinX == -1) || (m_CropMaxX == -1) || (m_CropMinY == -1) || (m_CropMaxY == -1) || (m_CropMinZ == -1) || (m_CropMaxZ == -1))
                {
                    m_CropMinX = 0; m_CropMinY = 0; m_CropMinZ = 0;
                    m_CropMaxX = origW; m_CropMaxY = origH; m_CropMaxZ = origD;
                }
                
                // Crop bounds are in original voxels; on a binned copy they are halved to match.
                // Example: crop X 100..300 on a volume above the limit becomes 50..150, clamped to
                // 0..width.
                int divider = (voxelCount > binningLimit) ? 2 : 1;
                        
                int width = cimageToUse.getRawImage().getWidth();
                int height = cimageToUse.getRawImage().getHeight();
                int numFrames = cimageToUse.getRawImage().getNumFrames();
                
                // Z bounds are mirrored against the frame count before they are passed. Example:
                // 200 frames, divider 1, crop Z 20..120 give a lower bound of 200 - 120 - 1 = 79
                // and an upper one of 200 - 20 - 1 = 179, clamped to 0..numFrames.
                try
                {
                    m_CubeRenderer.addSurfaceOverlay(
                                    overlay,
                                    volumeData,
                                    (short)overlay.getThreshold(),
                                    width,
                                    height,
                                    numFrames,
                                    Math.max(m_CropMinX / divider, 0),
                                    Math.min(m_CropMaxX / divider, width),
                                    Math.max(m_CropMinY / divider, 0),
                                    Math.min(m_CropMaxY / divider, height),
                                    Math.max(numFrames - (m_CropMaxZ / divider) - 1, 0),
                                    Math.min(numFrames - (m_CropMinZ / divider) - 1, numFrames),
                                    pixelSize,
                                    pixelSize,
                                    pixelSize);
                }
                catch(Throwable e)
                {
                    // Surface-building failures take the same path as binning failures: logged,
                    // memory exhaustion shown in a dialog, cursor reset, false returned.
                    if (e instanceof OutOfMemoryError)
                    {
                        JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_OUT_OF_MEMORY, ResImg3D.L_OVERLAY, JOptionPane.ERROR_MESSAGE);
                    }   
                    RxLogWriter.writeLogMsg("RendererPanel:addOverlay() - mc - ", e);
                    e.printStackTrace();
                    if (m_3DModule != null)
                    {
                        m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));                
                    }            
                    return false;
                }
                // Redraw after the surface is added; the repaint argument is not consulted, so
                // every successful type 0 overlay triggers one update.
                m_CubeRenderer.update();
            }
    
            else if (overlay.getType() == 1)
            {
                m_CubeRenderer.update();
            }

            if (m_3DModule != null)
            {
                m_3DModule.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));                
            }            
            return true;
        }
        return false;
    }       
       
    /**
     * Forwards to the renderer and returns true whether or not a renderer exists; repaint is not
     * used. deleteOverlay below behaves the same way.
     */
    @Override
    public boolean updateOverlay(Overlay overlay, boolean repaint)
    {
        
        if (m_CubeRenderer != null)
        {
            m_CubeRenderer.updateOverlay(overlay);
        }
        return true;
    }
    
    @Override
    public boolean deleteOverlay(Overlay overlay, boolean repaint)
    {
        if (m_CubeRenderer != null)
        {
            m_CubeRenderer.deleteOverlay(overlay);
        }
        return true;
    }

    /**
     * Creates a default soft-tissue overlay unless a type 0 overlay with threshold 650 already
     * exists, in which case an information dialog is shown and nothing is added. The overlay is
     * registered with the controller first, then built into the renderer only while overlays are
     * shown.
     */
    @Override
    public void onCreateOverlay()
    {
    
        int softTissueThreshold = 650;
        
        boolean softTissueAdded = false;
        
        LinkedList<Overlay> overlays = m_Controller.getOverlays(m_ExpOrientation);
        for (int i=0; i<overlays.size(); i++)
        {
            if ((overlays.get(i).getType() == 0) && (overlays.get(i).getThreshold() == softTissueThreshold))
            {
                softTissueAdded = true;
            }
        }
        
        overlays.clear();
        overlays = null;
        
        if (softTissueAdded)
        {
            JOptionPane.showMessageDialog(null, ResImg3D.L_OVERLAY_ALREADY_EXISTS, ResImg3D.L_OVERLAY, JOptionPane.INFORMATION_MESSAGE);
            return;
        }        
        
        boolean repaint = true;
        Overlay overlay = new Overlay();
        overlay.setName(ResImg3D.L_SOFT_TISSUE);
        overlay.setThreshold(softTissueThreshold);
        overlay.setColor(2195620);
        overlay.setTransparency(0.5d);
        overlay.setEnabled(1);

        overlay.setGeometryPath("");
        overlay.setTexturePath("");
        try
        {
            // The controller returns the overlay instance to use from here on; if it throws, the
            // locally built overlay is still passed to addOverlay.
            overlay = m_Controller.addOverlay(overlay);
        }
        catch(Exception e)
        {
            
        }
        if (m_ShowOverlays) addOverlay(overlay, repaint);
    }    
    
    /**
     * The first call attaches the renderer's canvas to the canvas panel; each call then sets its
     * size to the given size less 20 pixels of width and 2 of height, as minimum, maximum and
     * preferred alike so the layout keeps it at that size. Example: 800 by 600 gives 780 by 598.
     */
    @Override
    public void setCanvasSize(Dimension d)
    {
        
        if (m_Canvas3D == null)
        {
            m_Canvas3D = m_CubeRenderer.canvas;
            
            try
            {
                m_CanvasPanel.add(m_Canvas3D, BorderLayout.CENTER);
            }
            catch(Exception e)
            {
                System.out.println("RendererPanel:setCanvasSize:error adding canvas3D:" + e);
            }
        }
        
        // A copy is changed so the caller's Dimension keeps its values.
        Dimension d2 = new Dimension(d);
        d2.width -= 20;
        d2.height -= 2;
        m_Canvas3D.setSize(d2);
        m_Canvas3D.setMinimumSize(d2);
        m_Canvas3D.setMaximumSize(d2);
        m_Canvas3D.setPreferredSize(d2);
    }

    public CubeRenderer getRenderer()
    {
        return m_CubeRenderer;
    }
    
    /**
     * Returns a static array on Volume, shared by all panels rather than held per instance.
     */
    @Override
    public int[] getResultHistogram()
    {
        return Volume.m_RenderedHistogram;
    }    

    /**
     * Registers the two actions and starts in the non-maximized state, which shows maximize, hides
     * restore and refreshes the image.
     */
    @Override
    public void addMaximizeButton(Action actionMaximize, Action actionRestore)
    {
        m_ButtonMaximize.addActionListener(actionMaximize);
        m_ButtonRestore.addActionListener(actionRestore);
        setIsMaximized(false);
    }
    
    /**
     * Removes the listeners added by addMaximizeButton, so the same Action instances must be
     * passed.
     */
    @Override
    public void removeMaximizeButton(Action actionMaximize, Action actionRestore)
    {
        if (m_ButtonRestore != null && m_ButtonMaximize != null)
        {
            m_ButtonMaximize.removeActionListener(actionMaximize);
            m_ButtonRestore.removeActionListener(actionRestore);
        }
    }

    @Override
    public void addQuickshotButton(Action actionQuickshot)
    {
        if (m_ButtonQuickshot != null)
        {
            m_ButtonQuickshot.addActionListener(actionQuickshot);
        }
    }    
    
    /**
     * Exactly one of restore and maximize is visible afterwards; updateImage runs even when the
     * buttons do not exist.
     */
    @Override
    public void setIsMaximized(boolean b)
    {
        m_IsMaximized = b;
        if (m_ButtonRestore != null && m_ButtonMaximize != null)
        {
            m_ButtonRestore.setVisible(m_IsMaximized);
            m_ButtonMaximize.setVisible(!m_IsMaximized);
        }
        updateImage();
    }

    @Override
    public void setRendOptions()
    {
    }

    /**
     * A null image is ignored. Failures while loading are printed to standard output and not
     * passed on, so callers see no sign of them.
     */
    @Override
    public void setImage(RawImage rawImage, int rendererFactor, int textureQuality)
    {
        
        if (rawImage == null)
        {
            return;
        }
        try
        {
            m_CubeRenderer.setRawImage(rawImage, rendererFactor, textureQuality, m_VoxelCube.getPixelSizeMM());
        }
        catch (Throwable e)
        {
            e.printStackTrace(System.out);
        }   
    }

    /**
     * Returns the panel to the uncropped state: crop limits go to the -1 sentinel that addOverlay
     * reads as the full volume, the context crop is cleared the same way, and the rotated crop
     * image is dropped so setHQMode and addOverlay use the original. A new progress bar then
     * replaces the old one before the renderer resets its image.
     */
    @Override
    public void resetImage()
    {
        m_CropMinX = -1;
        m_CropMaxX = -1;
        m_CropMinY = -1;
        m_CropMaxY = -1;
        m_CropMinZ = -1;
        m_CropMaxZ = -1;        
        
        m_CubeRenderer.getContext().setCrop(-1, -1, -1, -1, -1, -1);        
        
        m_CropRawImage = null;

        createProgressBar();
        
        m_CubeRenderer.resetImage();
    }

    /**
     * Packs the three view flags into bits left = 1, front = 2, up = 4. Example: left and up
     * without front give 5; all three give 7.
     */
    @Override
    public void changeView(boolean left, boolean front, boolean up)
    {
        int viewKey = 0;
        if (left)  viewKey |= 1;
        if (front) viewKey |= 2;
        if (up)    viewKey |= 4;
        
        m_CubeRenderer.changeView(viewKey);
    }

    @Override
    public void updateViewOperations()
    {
        m_CubeRenderer.updateViewOperations();
    }

    @Override
    public void setLookupTable(int[] lookupTable)
    {
        m_CubeRenderer.getContext().setLookupTable(lookupTable);
    }

    @Override
    public void setLookupTable(short[] lookupTable)
    {
        m_CubeRenderer.getContext().setLookupTable(lookupTable);
    }

    @Override
    public void setColorLookupTable(int[] lookupTable)
    {
        m_CubeRenderer.getContext().setColorLookupTable(lookupTable);
    }
    
    @Override
    public void updatePlanes()
    {
        m_CubeRenderer.updateExplorerPlanes();
    }
    
    @Override
    public void update()
    {
        m_CubeRenderer.update();
    }
    
    @Override
    public void updateImage()
    {
        m_CubeRenderer.updateImage();
    }
    
    @Override
    public void doUpdate()
    {
        m_CubeRenderer.doUpdate();        
    }
    
    /**
     * Normalises the corner of one explorer plane: it is divided by that axis's size and its z
     * flipped to 1 - z before the attribute named for the axis is set, while the two edge vectors
     * pass unscaled. Example: corner z 50 with m_ZSize 200 gives 0.25, stored as 0.75. Any other
     * dir leaves every attribute unchanged.
     */
    private void setPlane(Object dir, Vec3 uc, Vec3 uh, Vec3 uw)
    {
        // Works on a copy so the corner passed in by updatePlane is not altered by scale or the z
        // flip.
        Vec3 ucs = new Vec3(uc);
        if (dir == CubeOrientation.DIR_X)
        {
            ucs = ucs.scale(1.0 / m_XSize);
            ucs.z = 1.0 - ucs.z;
            ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("X Values")).set(ucs, uh, uw);
        }
        else if (dir == CubeOrientation.DIR_Y)
        {
            ucs = ucs.scale(1.0 / m_YSize);
            ucs.z = 1.0 - ucs.z;
            ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Y Values")).set(ucs, uh, uw);
        }
        else if (dir == CubeOrientation.DIR_Z)
        {
            ucs = ucs.scale(1.0 / m_ZSize);
            ucs.z = 1.0 - ucs.z;
            ((PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Z Values")).set(ucs, uh, uw);
        }
    }

    /**
     * Finds the corner of the axial slice in the panoramic orientation: start at the centre, step
     * back half the width, height and depth along their base vectors, then forward slice steps in
     * depth. The height vector is negated here, unlike the sagittal plane. Example: centre z 100,
     * depth 200 along (0,0,1) puts slice 0 at z 0; slice 30 gives z 30, divided by m_ZSize 200 to
     * 0.15 and flipped to 0.85.
     */
    private void updateAxialPlane(int slice)
    {
        Vec3 uw = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z)));
        Vec3 uh = m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z)).scale(-1.0D);
        Vec3 ud = m_PanOrientation.getBaseVec(CubeOrientation.DIR_Z);
        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z));
        int d = m_PanOrientation.getSize(CubeOrientation.DIR_Z);
        Vec3 uc = m_PanOrientation.getCenter().add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
        uc = uc.add(ud.scale(slice));
        uc = uc.scale(1.0 / m_ZSize);
        uc.z = 1.0 - uc.z;
        PlanarShapeAttr attr = (PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Axial Values");
        attr.set(uc, uh, uw);
        // Pixel size in mm and the cube's X size are passed as well; the sagittal and TMJ axial
        // planes pass the same pair.
        attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), m_VoxelCube.getSizeX());
    }

    /**
     * Same corner construction as the axial plane along the panoramic X axis, but the height
     * vector keeps its sign and the whole corner is divided by m_XSize.
     */
    private void updateSagittalPlane(int slice)
    {
        Vec3 uw = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(CubeOrientation.DIR_X)));
        Vec3 uh = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(CubeOrientation.DIR_X)));
        Vec3 ud = m_PanOrientation.getBaseVec(CubeOrientation.DIR_X);
        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(CubeOrientation.DIR_X));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(CubeOrientation.DIR_X));
        int d = m_PanOrientation.getSize(CubeOrientation.DIR_X);
        Vec3 uc = m_PanOrientation.getCenter().add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
        uc = uc.add(ud.scale(slice));
        uc = uc.scale(1.0 / m_XSize);
        uc.z = 1.0 - uc.z;
        PlanarShapeAttr attr = (PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Sagittal Values");
        attr.set(uc, uh, uw);
        attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), m_VoxelCube.getSizeX());
    }

    /**
     * Hands the spline control points and the data range to the panoramic attribute together with
     * the cube's Z size.
     */
    private void updatePanoramicPlane(ArrayList<Vec3[]> ctrlPnts, int min, int max)
    {
        ((PanoramicShapeAttr) m_CubeRenderer.getContext().getAttr("Panoramic Values")).set(ctrlPnts, min, max, m_VoxelCube.getSizeZ());
    }

    /**
     * Rounds the fractional section index to the nearest one (3.4 gives 3, 3.5 gives 4) and sets
     * the attribute only when that index exists; otherwise the previous cross section is kept.
     */
    private void updateCrossSectionPlane(ArrayList<Vec3[]> sections, double width, double current, int min, int max)
    {
        int curr = (int)(current + 0.5d);
        if (curr < sections.size())
        {
            Vec3[] pntVec = sections.get(curr);
            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Cross Sec Values")).set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
    }

    /**
     * Same geometry as updateAxialPlane, written into the TMJ axial attribute instead.
     */
    private void updateTMJAxialPlane(int slice)
    {
        Vec3 uw = new Vec3(m_PanOrientation.getBaseVec(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z)));
        Vec3 uh = m_PanOrientation.getBaseVec(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z)).scale(-1.0D);
        Vec3 ud = m_PanOrientation.getBaseVec(CubeOrientation.DIR_Z);
        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(CubeOrientation.DIR_Z));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(CubeOrientation.DIR_Z));
        int d = m_PanOrientation.getSize(CubeOrientation.DIR_Z);
        Vec3 uc = m_PanOrientation.getCenter().add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
        uc = uc.add(ud.scale(slice));
        uc = uc.scale(1.0 / m_ZSize);
        uc.z = 1.0 - uc.z;
        PlanarShapeAttr attr = (PlanarShapeAttr) m_CubeRenderer.getContext().getAttr("Axial TMJ Values");
        attr.set(uc, uh, uw);
        attr.setCubeValues(m_VoxelCube.getPixelSizeMM(), m_VoxelCube.getSizeX());
    }

    /**
     * With sections present the current one is used, so current must be a valid index; an empty
     * list yields three zero vectors so the attribute still receives a plane definition. The width
     * goes in as given, not divided by pixel size as the panoramic cross section's is. The left PA
     * and both cross planes below follow the same pattern for their own attributes.
     */
    private void updateRightPAPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max)
    {
        if (sections.size() > 0)
        {
            Vec3[] pntVec = sections.get(current);
            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right PA Values")).set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
        else
        {
            Vec3[] pntVec = new Vec3[3];
            pntVec[0] = new Vec3();
            pntVec[1] = new Vec3();
            pntVec[2] = new Vec3();
            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right PA Values")).set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
    }

    private void updateLeftPAPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max)
    {
        if (sections.size() > 0)
        {
            Vec3[] pntVec = sections.get(current);
            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left PA Values")).set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
        else
        {
            Vec3[] pntVec = new Vec3[3];
            pntVec[0] = new Vec3();
            pntVec[1] = new Vec3();
            pntVec[2] = new Vec3();
            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left PA Values")).set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
    }

    private void updateRightCrossPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max)
    {
        if (sections.size() > 0)
        {
            Vec3[] pntVec = sections.get(current);
            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right Cross Values")).set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
        else
        {
            Vec3[] pntVec = new Vec3[3];
            pntVec[0] = new Vec3();
            pntVec[1] = new Vec3();
            pntVec[2] = new Vec3();
            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Right Cross Values")).set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
    }

    private void updateLeftCrossPlane(ArrayList<Vec3[]> sections, double width, int current, int min, int max)
    {
        if (sections.size() > 0)
        {
            Vec3[] pntVec = sections.get(current);
            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left Cross Values")).set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
        else
        {
            Vec3[] pntVec = new Vec3[3];
            pntVec[0] = new Vec3();
            pntVec[1] = new Vec3();
            pntVec[2] = new Vec3();
            ((CrossSecShapeAttr) m_CubeRenderer.getContext().getAttr("Left Cross Values")).set(pntVec, width, min, max, m_VoxelCube.getSizeZ());
        }
    }

    /**
     * Turns the rendered colour canvas into a grey image with values in 0..4095: each pixel's RGB
     * average is scaled by 16 and looked up in an inverse of the cube's window, level and gamma
     * table, so displayed grey levels map back to the input values that would produce them.
     * Returns null when there is no canvas image; exceptions are printed and the image built so
     * far, if any, is returned.
     */
    public BufferedImage getImage16()
    {
        BufferedImage b = null;
        try
        {
            BufferedImage bi = getImage();

            if (bi == null)
            {
                return bi;
            }
            
            int w = bi.getWidth();

            b = ImageTools.createGrayscaleImage(w, bi.getHeight(), 12);

            // The destination is written through its 16-bit data buffer array and the source read
            // as packed 24-bit RGB ints, both indexed as y times width plus x.
            short[] des = ImageTools.getArray16(b.getRaster().getDataBuffer());
            int[] src = ImageTools.getArray24(bi);

            double gamma = m_VoxelCube.getGammaValue();
            int ow = m_VoxelCube.getWindowValue();
            int ol = m_VoxelCube.getLevelValue();

            // Window bounds from level and width, clamped to 1..4095. Example: level 2048, width
            // 1000 give 1548..2548; level 100, width 1000 give -400, clamped to 1.
            int olow = ol - ow / 2;
            int ohigh = ol + ow / 2;

            if (olow < 1) olow = 1;
            if (ohigh > 4095) ohigh = 4095;

            short[] oldlut = new short[4096];
            short[] lut = new short[4096];

            Lut.calcLut16(oldlut, 4095, true, olow, ohigh, gamma);

            // invert the window/level LUT: for each output value find the closest input position
            for (int i=0; i<4096; i++)
            {
                // For each output i the first j with oldlut[j] equal to i is taken; failing that,
                // the j with the smallest distance, the earliest on ties. At worst this is 4096
                // times 4096 steps per call.
                int dist = 99999;
                int oldlutpos = 0;
                for (int j=0; j<4096; j++)
                {
                    int cdist = oldlut[j] - i;
                    if (cdist < 0) cdist = -cdist;
                    if (cdist == 0)
                    {
                        oldlutpos = j;
                        break;
                    }
                    else if (cdist < dist)
                    {
                        oldlutpos = j;
                        dist = cdist;
                    }
                }
                lut[i] = (short)oldlutpos;
            }

            // Example: pixel 0x406080 averages (64 + 96 + 128) / 3 = 96; shifted left by 4 it
            // becomes 1536, so the stored value is lut[1536]. The shift spreads 0..255 over
            // 0..4080 of the table.
            for (int y = bi.getHeight(); --y >= 0;)
            {
                int xys = y * w;
                for (int x = w; --x >= 0;)
                {
                    int s = src[xys + x];
                    int d = ((s & 0x0000ff) + ((s & 0x00ff00) >> 8) + ((s & 0xff0000) >> 16)) / 3;
                    des[xys + x] = lut[d << 4];
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
        return b;
    }
    
    public BufferedImage getImage()
    {
        return m_CubeRenderer.getCanvasImage();
    }    
    
    public void paintScale(Graphics2D g, double scale, int margin, boolean print)
    {
        
    }

    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList)
    {
    }
    
    public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print)
    {
    }

    public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print)
    {
    }

    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color)
    {
    }

    public void paintOrientationLabels(Graphics2D g2, int width, int height)
    {
    }

    /**
     * Replays pending explorer work: rebuilds all three planes with the current flips, resets the
     * view, and applies a crop that arrived while generation was off. The pending flag is cleared
     * only after the crop has run.
     */
    private void generate(Object source)
    {
        
        SliceController sc = (SliceController)source;
        updatePlane(sc.getSlice(CubeOrientation.DIR_X), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
        updatePlane(sc.getSlice(CubeOrientation.DIR_Y), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
        // The Z plane takes its width flip from the front flag and its height flip from the up
        // flag; X and Y keep height unflipped.
        updatePlane(sc.getSlice(CubeOrientation.DIR_Z), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
        m_CubeRenderer.updateExplorerPlanes();
        changeView(m_Left, m_Front, m_Up);
        if (m_CropNeeded)
        {
            m_CropNeeded = false;
            doCrop();
        }
        m_SliceGenerationNeeded = false;        
    }

    /**
     * Rebuilds the axial, sagittal, panoramic and cross-section planes from the panoramic
     * controller, then redraws once.
     */
    private void generatePan(Object source)
    {
        SliceControllerPan sc = (SliceControllerPan)source;
        updateAxialPlane(sc.getCurrentAxial());
        updateSagittalPlane(sc.getCurrentSagittal());
        updatePanoramicPlane(sc.getCurrentRendRotatedVec3Spline(), sc.getDataRangeMin(), sc.getDataRangeMax());
        // Read before the cross section because the section width is divided by it (width 10 with
        // pixel size 0.2 gives 50); kept in the field so region and annotation updates reuse it.
        m_PixelSize = sc.getPixelSize();
        updateCrossSectionPlane(sc.getRendRotatedSections(), sc.getSectionWidth() / m_PixelSize, sc.getCurrentSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
        // Full rebuilds of the panoramic group pass true; the single-plane handlers in
        // sliceChangePerformed pass false.
        m_CubeRenderer.updatePanoramicPlanes(true);
        m_SlicePanGenerationNeeded = false;
    }
    
    /**
     * Rebuilds the TMJ axial plane and the four PA and cross planes, then redraws once.
     */
    private void generateTMJ(Object source)
    {
        SliceControllerTMJ sc = (SliceControllerTMJ)source;
        updateTMJAxialPlane(sc.getCurrentAxial());
        updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(), sc.getCurrentRightPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
        updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(), sc.getCurrentLeftPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
        updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(), sc.getCurrentRightSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
        updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(), sc.getCurrentLeftSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
        m_CubeRenderer.updateTMJPlanes();
        m_SliceTMJGenerationNeeded = false;
    }
    
    /**
     * Dispatches on event ID. Every branch follows one rule: if the generation flag of the view
     * the event belongs to is on, the planes are updated and redrawn now; if not, only that view's
     * pending flag is set. Event 38 replays pending work; for IDs 22, 19, 17, 18 and 27 the source
     * type picks which plane group is refreshed.
     */
    public void sliceChangePerformed(SliceChangeEvent event)
    {
        int id = event.getID();

        // Each view replays on its own, so one event can rebuild explorer, panoramic and TMJ
        // planes together; the source is cast to the type each generate method expects.
        if ((id == 38))
        {
            if ((m_GenerationState) && (m_SliceGenerationNeeded))
            {
                generate(event.getSource());
            }
            if ((m_GenerationStatePan) && (m_SlicePanGenerationNeeded))
            {
                generatePan(event.getSource());
            }
            if ((m_GenerationStateTMJ) && (m_SliceTMJGenerationNeeded))
            {
                generateTMJ(event.getSource());
            }
        }
        else if ((id == 22) || (id == 19))
        {
            // Each source type refreshes its whole plane group; the explorer group uses the
            // current left, front and up flips.
            if (event.getSource() instanceof SliceControllerPan)
            {
                if (m_GenerationStatePan)
                {
                    SliceControllerPan sc = (SliceControllerPan)event.getSource();
                    updateAxialPlane(sc.getCurrentAxial());
                    updateSagittalPlane(sc.getCurrentSagittal());
                    updatePanoramicPlane(sc.getCurrentRendRotatedVec3Spline(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    m_PixelSize = sc.getPixelSize();
                    updateCrossSectionPlane(sc.getRendRotatedSections(), sc.getSectionWidth() / m_PixelSize, sc.getCurrentSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updatePanoramicPlanes(false);
                }
                else
                {
                    m_SlicePanGenerationNeeded = true;
                }
            }
            else if (event.getSource() instanceof SliceControllerTMJ)
            {
                if (m_GenerationStateTMJ)
                {
                    SliceControllerTMJ sc = (SliceControllerTMJ)event.getSource();
                    updateTMJAxialPlane(sc.getCurrentAxial());
                    updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(), sc.getCurrentRightPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(), sc.getCurrentLeftPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(), sc.getCurrentRightSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(), sc.getCurrentLeftSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                }
                else
                {
                    m_SliceTMJGenerationNeeded = true;
                }
            }
            else if (event.getSource() instanceof SliceController)
            {
                if (m_GenerationState)
                {
                    SliceController sc = (SliceController)event.getSource();
                    updatePlane(sc.getSlice(CubeOrientation.DIR_X), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
                    updatePlane(sc.getSlice(CubeOrientation.DIR_Y), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
                    updatePlane(sc.getSlice(CubeOrientation.DIR_Z), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
                    m_CubeRenderer.updateExplorerPlanes();
                }
                else
                {
                    m_SliceGenerationNeeded = true;
                }
            }
        }
        else
        {
            // The remaining IDs update a single plane or a small group: 23, 24 and 25 one explorer
            // axis each, 2 axial, 3 sagittal, 1 and 4 the cross section, 0 and 5 the axial,
            // panoramic and cross-section planes.
            if (id == 23)
            {
                if (m_GenerationState)
                {
                    SliceController sc = (SliceController)event.getSource();
                    updatePlane(sc.getSlice(CubeOrientation.DIR_X), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
                    m_CubeRenderer.updateExplorerPlanes();
                }
                else
                {
                    m_SliceGenerationNeeded = true;
                }
            }
            else if (id == 24)
            {
                if (m_GenerationState)
                {
                    SliceController sc = (SliceController)event.getSource();
                    updatePlane(sc.getSlice(CubeOrientation.DIR_Y), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
                    m_CubeRenderer.updateExplorerPlanes();
                }
                else
                {
                    m_SliceGenerationNeeded = true;
                }
            }
            else if (id == 25)
            {
                if (m_GenerationState)
                {
                    SliceController sc = (SliceController)event.getSource();
                    updatePlane(sc.getSlice(CubeOrientation.DIR_Z), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
                    m_CubeRenderer.updateExplorerPlanes();
                }
                else
                {
                    m_SliceGenerationNeeded = true;
                }
            }
            else if (id == 2)
            {
                if (m_GenerationStatePan)
                {
                    SliceControllerPan sc = (SliceControllerPan)event.getSource();
                    updateAxialPlane(sc.getCurrentAxial());
                    m_CubeRenderer.updatePanoramicPlanes(false);
                }
                else
                {
                    m_SlicePanGenerationNeeded = true;
                }
            }
            else if (id == 3)
            {
                if (m_GenerationStatePan)
                {
                    SliceControllerPan sc = (SliceControllerPan)event.getSource();
                    updateSagittalPlane(sc.getCurrentSagittal());
                    m_CubeRenderer.updatePanoramicPlanes(false);
                }
                else
                {
                    m_SlicePanGenerationNeeded = true;
                }
            }
            else if ((id == 1) || (id == 4))
            {
                if (m_GenerationStatePan)
                {
                    SliceControllerPan sc = (SliceControllerPan)event.getSource();
                    m_PixelSize = sc.getPixelSize();
                    updateCrossSectionPlane(sc.getRendRotatedSections(), sc.getSectionWidth() / m_PixelSize, sc.getCurrentSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updatePanoramicPlanes(false);
                }
                else
                {
                    m_SlicePanGenerationNeeded = true;
                }
            }
            else if ((id == 0) || (id == 5))
            {
                if (m_GenerationStatePan)
                {
                    SliceControllerPan sc = (SliceControllerPan)event.getSource();
                    m_PixelSize = sc.getPixelSize();
                    updateAxialPlane(sc.getCurrentAxial());
                    updatePanoramicPlane(sc.getCurrentRendRotatedVec3Spline(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    updateCrossSectionPlane(sc.getRendRotatedSections(), sc.getSectionWidth() / m_PixelSize, sc.getCurrentSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updatePanoramicPlanes(true);
                }
                else
                {
                    m_SlicePanGenerationNeeded = true;
                }
            }
            else if (id == 17)
            {
                if (event.getSource() instanceof SliceControllerPan)
                {
                    if (m_GenerationStatePan)
                    {
                        SliceControllerPan sc = (SliceControllerPan)event.getSource();
                        m_PixelSize = sc.getPixelSize();
                        updateAxialPlane(sc.getCurrentAxial());
                        updatePanoramicPlane(sc.getCurrentRendRotatedVec3Spline(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        updateCrossSectionPlane(sc.getRendRotatedSections(), sc.getSectionWidth() / m_PixelSize, sc.getCurrentSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        m_CubeRenderer.updatePanoramicPlanes(true);
                    }
                    else
                    {
                        m_SlicePanGenerationNeeded = true;
                    }
                }
                else if (event.getSource() instanceof SliceControllerTMJ)
                {
                    if (m_GenerationStateTMJ)
                    {
                        SliceControllerTMJ sc = (SliceControllerTMJ)event.getSource();
                        updateTMJAxialPlane(sc.getCurrentAxial());
                        updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(), sc.getCurrentRightPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(), sc.getCurrentLeftPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(), sc.getCurrentRightSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(), sc.getCurrentLeftSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        m_CubeRenderer.updateTMJPlanes();
                    }
                    else
                    {
                        m_SliceTMJGenerationNeeded = true;
                    }
                }
            }
            else if (id == 20)
            {
                // setImage returns at once on null, so this resets crop and image state and sets
                // the view to all three flags on.
                setImage(null, 1, 0);
                resetImage();
                changeView(true, true, true);
            }
            else if (id == 26)
            {
                SliceController sc = (SliceController)event.getSource();
                // Only a completed crop whose values differ from the stored ones is applied. The
                // view flags are reset to true; without explorer generation the crop is queued
                // through m_CropNeeded and applied by generate.
                boolean cropCompleted = event.getChangeState();
                if (cropCompleted)
                {
                    if (setCropValues(
                            (int)sc.getCropOriginX(),
                            (int)sc.getCropOriginY(),
                            (int)sc.getCropOriginZ(),
                            (int)sc.getCropX(),
                            (int)sc.getCropY(),
                            (int)sc.getCropZ()))
                    {
                        m_Left = m_Front = m_Up = true;
                        if (m_GenerationState)
                        {
                            changeView(m_Left, m_Front, m_Up);
                            doCrop();
                        }
                        else
                        {
                            m_CropNeeded = true;
                            m_SliceGenerationNeeded = true;
                        }
                    }
                }
            }
            else if ((id == 18) || (id == 27))
            {
                if (event.getSource() instanceof SliceControllerPan)
                {
                    if (m_GenerationStatePan)
                    {
                        SliceControllerPan sc = (SliceControllerPan)event.getSource();
                        m_PixelSize = sc.getPixelSize();
                        updateAxialPlane(sc.getCurrentAxial());
                        updateSagittalPlane(sc.getCurrentSagittal());
                        updatePanoramicPlane(sc.getCurrentRendRotatedVec3Spline(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        updateCrossSectionPlane(sc.getRendRotatedSections(), sc.getSectionWidth() / m_PixelSize, sc.getCurrentSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        m_CubeRenderer.updatePanoramicPlanes(true);
                    }
                    else
                    {
                        m_SlicePanGenerationNeeded = true;
                    }
                }
                else if (event.getSource() instanceof SliceControllerTMJ)
                {
                    if (m_GenerationStateTMJ)
                    {
                        SliceControllerTMJ sc = (SliceControllerTMJ)event.getSource();
                        updateTMJAxialPlane(sc.getCurrentAxial());
                        updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(), sc.getCurrentRightPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(), sc.getCurrentLeftPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(), sc.getCurrentRightSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(), sc.getCurrentLeftSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        m_CubeRenderer.updateTMJPlanes();
                    }
                    else
                    {
                        m_SliceTMJGenerationNeeded = true;
                    }
                }
                else if (event.getSource() instanceof SliceController)
                {
                    // The planes are rebuilt with the old flips before the view flags reset to
                    // true, and the crop is applied only when its values changed.
                    SliceController sc = (SliceController)event.getSource();
                    if (m_GenerationState)
                    {
                        m_PixelSize = sc.getPixelSize();
                        updatePlane(sc.getSlice(CubeOrientation.DIR_X), CubeOrientation.DIR_X, m_Left ? 1 : -1, 1);
                        updatePlane(sc.getSlice(CubeOrientation.DIR_Y), CubeOrientation.DIR_Y, m_Front ? 1 : -1, 1);
                        updatePlane(sc.getSlice(CubeOrientation.DIR_Z), CubeOrientation.DIR_Z, m_Front ? 1 : -1, m_Up ? 1 : -1);
                        m_CubeRenderer.updateExplorerPlanes();
                        m_Left = m_Front = m_Up = true;
                        changeView(m_Left, m_Front, m_Up);
                        if (setCropValues((int)sc.getCropOriginX(), (int)sc.getCropOriginY(), (int)sc.getCropOriginZ(), (int)sc.getCropX(), (int)sc.getCropY(), (int)sc.getCropZ()))
                            doCrop();
                    }
                    else
                    {
                        // Without generation the view is still reset and the crop values stored,
                        // and the planes are marked pending for the replay event.
                        m_Left = m_Front = m_Up = true;
                        changeView(m_Left, m_Front, m_Up);
                        setCropValues((int)sc.getCropOriginX(), (int)sc.getCropOriginY(), (int)sc.getCropOriginZ(), (int)sc.getCropX(), (int)sc.getCropY(), (int)sc.getCropZ());
                        m_SliceGenerationNeeded = true;
                    }
                }
            }
            else if (id == 33)
            {
                // The key selects a side: R updates the right planes, L the left, null both; any
                // other key changes nothing. With null the right block skips its redraw because
                // the left block redraws, so each event redraws once.
                String sideKey = event.getKey();
                SliceControllerTMJ sc = (SliceControllerTMJ)event.getSource();
                if (sideKey == null || sideKey.equals("R"))
                {
                    if (m_GenerationStateTMJ)
                    {
                        updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(), sc.getCurrentRightPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(), sc.getCurrentRightSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        if (sideKey != null)
                            m_CubeRenderer.updateTMJPlanes();
                    }
                    else
                    {
                        m_SliceTMJGenerationNeeded = true;
                    }
                }
                if (sideKey == null || sideKey.equals("L"))
                {
                    if (m_GenerationStateTMJ)
                    {
                        updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(), sc.getCurrentLeftPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(), sc.getCurrentLeftSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                        m_CubeRenderer.updateTMJPlanes();
                    }
                    else
                    {
                        m_SliceTMJGenerationNeeded = true;
                    }
                }
            }
            else if (id == 30)
            {
                if (m_GenerationStateTMJ)
                {
                    SliceControllerTMJ sc = (SliceControllerTMJ)event.getSource();
                    updateTMJAxialPlane(sc.getCurrentAxial());
                    m_CubeRenderer.updateTMJPlanes();
                }
                else
                {
                    m_SliceTMJGenerationNeeded = true;
                }
            }
            else if (id == 31)
            {
                if (m_GenerationStateTMJ)
                {
                    SliceControllerTMJ sc = (SliceControllerTMJ)event.getSource();
                    updateRightPAPlane(sc.getRendRotatedRightPASections(), sc.getRightPASectionWidth(), sc.getCurrentRightPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    updateLeftPAPlane(sc.getRendRotatedLeftPASections(), sc.getLeftPASectionWidth(), sc.getCurrentLeftPASection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    updateRightCrossPlane(sc.getRendRotatedRightSections(), sc.getRightSectionWidth(), sc.getCurrentRightSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    updateLeftCrossPlane(sc.getRendRotatedLeftSections(), sc.getLeftSectionWidth(), sc.getCurrentLeftSection(), sc.getDataRangeMin(), sc.getDataRangeMax());
                    m_CubeRenderer.updateTMJPlanes();
                }
                else
                {
                    m_SliceTMJGenerationNeeded = true;
                }
            }
        }
    }

    /**
     * IDs 28, 29 and 30 set the left, up and front flags, and the view is reset with the new
     * combination; the same flags set the plane flips in updatePlane.
     */
    public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
        int id = event.getID();
        boolean on = event.on();

        if (id == 28)
        {
            m_Left = on;
            changeView(m_Left, m_Front, m_Up);
        }
        else if (id == 29)
        {
            m_Up = on;
            changeView(m_Left, m_Front, m_Up);
        }
        else if (id == 30)
        {
            m_Front = on;
            changeView(m_Left, m_Front, m_Up);
        }
    }

    /**
     * Caches the last annotation table per UI key and calls updateAnnotations only for a new key
     * or when the table no longer equals the cached one. ID 9 replays pending regions (only with
     * explorer generation on) and pending annotations; 5, 1 and 2 apply annotations unless all
     * three generation flags are off; 13 applies regions with explorer generation or marks regions
     * and annotations pending.
     */
    public void annotationChangePerformed(AnnotationChangeEvent event)
    {
        AnnotationController ac = (AnnotationController)event.getSource();
        int id = event.getID();

        if (id == 9)
        {
            if (m_RegionGenerationNeeded && m_GenerationState)
            {
                m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize, m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ(), m_ExpOrientation.getRotationMatrix());
                m_RegionGenerationNeeded = false;
            }
            if (m_AnnoGenerationNeeded)
            {
                Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
                String uiKey = ac.getUIKey();
                if (!m_Annotations.containsKey(uiKey))
                {
                    m_Annotations.put(uiKey, annos);
                    m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                }
                else
                {
                    // Hashtable equality compares entries, so an unchanged table sent again causes
                    // no renderer work; the new table then replaces the cached one for the next
                    // comparison.
                    if (!((Hashtable)m_Annotations.get(uiKey)).equals(annos))
                    {
                        m_Annotations.put(uiKey, annos);
                        m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                    }
                }
                m_AnnoGenerationNeeded = false;
            }
        }
        else if ((id == 5) || (id == 1) || (id == 2))
        {
            // Annotations are deferred only when no view is generating, whereas regions depend on
            // explorer generation alone.
            if (!m_GenerationState && !m_GenerationStatePan && !m_GenerationStateTMJ)
            {
                m_AnnoGenerationNeeded = true;
            }
            else
            {
                Hashtable<CView3d, CAnnotation> annos = ac.getAnnotations();
                String uiKey = ac.getUIKey();
                if (!m_Annotations.containsKey(uiKey))
                {
                    m_Annotations.put(uiKey, annos);
                    m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                }
                else
                {
                    if (!((Hashtable)m_Annotations.get(uiKey)).equals(annos))
                    {
                        m_Annotations.put(uiKey, annos);
                        m_CubeRenderer.updateAnnotations(annos, m_PixelSize, uiKey);
                    }
                }
            }
        }
        else if (id == 13)
        {
            if (m_GenerationState)
            {
                m_CubeRenderer.updateRegions(ac.getAllRegions(), m_PixelSize, m_VoxelCube.getSizeX(), m_VoxelCube.getSizeY(), m_VoxelCube.getSizeZ(), m_ExpOrientation.getRotationMatrix());
            }
            else
            {
                // Annotations are marked pending as well so the replay event redraws them together
                // with the regions.
                m_RegionGenerationNeeded = true;
                m_AnnoGenerationNeeded = true;
            }
        }
    }

    /**
     * Nerve (5) and implant (1) changes apply only while panoramic generation is on; otherwise
     * they share one pending flag that ID 11 replays by rebuilding both. IDs 2 and 4 set and clear
     * the selected implant whatever the generation state.
     */
    public void modelChangePerformed(ModelChangeEvent event)
    {
        int id = event.getID();
        if (id == 11)
        {
            if (m_GenerationStatePan)
            {
                if (m_ModelGenerationNeeded)
                {
                    PlanController plan = (PlanController)event.getSource();
                    m_CubeRenderer.updateNerves(plan.getNerves(), m_VoxelCube.getSizeX(), m_VoxelCube.getPixelSizeMM());
                    m_CubeRenderer.updateImplants(plan, plan.getImplants(), m_VoxelCube.getSizeX(), m_VoxelCube.getPixelSizeMM());
                    m_ModelGenerationNeeded = false;
                }
            }
        }
        else if (id == 5)
        {
            if (m_GenerationStatePan)
            {
                PlanController plan = (PlanController)event.getSource();
                m_CubeRenderer.updateNerves(plan.getNerves(), m_VoxelCube.getSizeX(), m_VoxelCube.getPixelSizeMM());
            }
            else
            {
                m_ModelGenerationNeeded = true;
            }
        }
        else if (id == 1)
        {
            if (m_GenerationStatePan)
            {
                PlanController plan = (PlanController)event.getSource();
                m_CubeRenderer.updateImplants(plan, plan.getImplants(), m_VoxelCube.getSizeX(), m_VoxelCube.getPixelSizeMM());
            }
            else
            {
                m_ModelGenerationNeeded = true;
            }
        }
        else if (id == 2)
        {
            PlanController plan = (PlanController)event.getSource();
            m_CubeRenderer.setImplantSelected(plan.getCurrentImplantModel());
        }
        else if (id == 4)
        {
            m_CubeRenderer.setImplantSelected(null);
        }
    }

    /**
     * Mode 1 turns the Pseudo toggle on and any other value turns it off, so getMode reports only
     * 0 or 1.
     */
    @Override
    public void setMode(int mode)
    {
        if (mode == 1)
        {
            ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Pseudo")).set(true);
        }
        else
        {
            ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Pseudo")).set(false);
        }
    }

    @Override
    public int getMode()
    {
        boolean pseudo = ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Pseudo")).getValue();
        if (pseudo == false)
            return 0;
        return 1;
    }

    @Override
    public double getTransparency()
    {
        return ((DoubleAttr) m_CubeRenderer.getContext().getAttr("Transparency")).getValue();
    }

    /**
     * isAdjusting is not used; the value is written at once. updateThreshold and setThreshold
     * below both write the same Threshold attribute and likewise ignore it.
     */
    @Override
    public void setTransparency(double t, boolean isAdjusting)
    {
        ((DoubleAttr) m_CubeRenderer.getContext().getAttr("Transparency")).set(t);
    }

    @Override
    public int getThreshold()
    {
        return ((IntAttr) m_CubeRenderer.getContext().getAttr("Threshold")).getValue();
    }

    @Override
    public void updateThreshold(int t, boolean isAdjusting)
    {
        ((IntAttr) m_CubeRenderer.getContext().getAttr("Threshold")).set(t);
    }

    @Override
    public void setThreshold(int t, boolean isAdjusting)
    {
        ((IntAttr) m_CubeRenderer.getContext().getAttr("Threshold")).set(t);
    }

    /**
     * Each plane setter writes the toggle attribute named for its plane and requests no redraw,
     * unlike the onShow handlers near the top.
     */
    @Override
    public void setShowX(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("X")).set(show);
    }

    @Override
    public void setShowZ(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Z")).set(show);
    }

    @Override
    public void setShowY(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Y")).set(show);
    }

    @Override
    public void setShowSagittal(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Sagittal")).set(show);
    }

    @Override
    public void setShowAxial(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Axial")).set(show);
    }

    @Override
    public void setShowPanoramic(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Panoramic")).set(show);
    }

    @Override
    public void setShowCrossSection(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Cross Sec")).set(show);
    }

    @Override
    public void setShowTMJAxial(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Axial TMJ")).set(show);
    }

    @Override
    public void setShowRightPA(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Right PA")).set(show);
    }

    @Override
    public void setShowLeftPA(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Left PA")).set(show);
    }

    @Override
    public void setShowRightCross(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Right Cross")).set(show);
    }

    @Override
    public void setShowLeftCross(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Left Cross")).set(show);
    }

    @Override
    public boolean getShowX()
    {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("X")).getValue();
    }

    @Override
    public boolean getShowZ()
    {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Z")).getValue();
    }

    @Override
    public boolean getShowY()
    {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Y")).getValue();
    }

    @Override
    public boolean getShowSagittal()
    {
        return false;
    }

    @Override
    public boolean getShowAxial()
    {
        return false;
    }

    @Override
    public boolean getShowPanoramic()
    {
        return false;
    }

    @Override
    public boolean getShowCrossSection()
    {
        return false;
    }

    @Override
    public boolean getShowTMJAxial()
    {
        return false;
    }

    @Override
    public boolean getShowRightPA()
    {
        return false;
    }

    @Override
    public boolean getShowLeftPA()
    {
        return false;
    }

    @Override
    public boolean getShowRightCross()
    {
        return false;
    }

    @Override
    public boolean getShowLeftCross()
    {
        return false;
    }

    @Override
    public boolean getShowVBox()
    {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Volume boundaries")).getValue();
    }

    @Override
    public boolean getShowPerspective()
    {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Perspective")).getValue();
    }

    @Override
    public boolean getShowMeasurements()
    {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Measurement")).getValue();
    }

    @Override
    public void setShowPseudo(boolean show)
    {
        ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Pseudo")).set(show);
    }

    @Override
    public boolean getShowPseudo()
    {
        return ((ToggleAttr) m_CubeRenderer.getContext().getAttr("Pseudo")).getValue();
    }

    @Override
    public void setSmoothing(boolean on)
    {
    }

    @Override
    public boolean getSmoothing()
    {
        return false;
    }

    @Override
    public void setLightDirection(boolean rotate)
    {
    }

    @Override
    public boolean getLightDirection()
    {
        return false;
    }    
    
    /**
     * Acts only when the value changes. The flag goes into the renderer context before the reset
     * and reload, so the volume is reloaded under the new setting; the rotated crop image is used
     * when present so an active crop survives the switch.
     */
    public void setHQMode(boolean show)
    {
        if (show != m_HighQ)
        {
            m_HighQ = show;
            m_CubeRenderer.getContext().m_HQ = m_HighQ;

            resetRenderer();
            
            if (m_CropRawImage != null)
            {
                setImageToRenderer(m_CropRawImage);
            }
            else
            {
                setImageToRenderer(m_VoxelCube.getCImage().getRawImage());
            }
        }        
    }       
    
    /**
     * Builds the corner of an explorer plane: from the orientation centre step back half the
     * width, height and depth along their base vectors, then forward slice steps in depth;
     * setPlane then normalises it. wdir and hdir of -1 flip the width and height vectors. Example:
     * width vector (1,0,0), width 200 and wdir -1 give (-1,0,0), so the corner moves +100 in x
     * instead of -100.
     */
    private void updatePlane(int slice, Object dir, int wdir, int hdir)
    {
        Vec3 uw = m_ExpOrientation.getBaseVec(m_ExpOrientation.getWidthDir(dir)).scale(wdir);
        Vec3 uh = m_ExpOrientation.getBaseVec(m_ExpOrientation.getHeightDir(dir)).scale(hdir);
        Vec3 ud = m_ExpOrientation.getBaseVec(dir);
        int w = m_ExpOrientation.getSize(m_ExpOrientation.getWidthDir(dir));
        int h = m_ExpOrientation.getSize(m_ExpOrientation.getHeightDir(dir));
        int d = m_ExpOrientation.getSize(dir);
        Vec3 uc = m_ExpOrientation.getCenter().add(uw.scale(w * -0.5D)).add(uh.scale(h * -0.5D)).add(ud.scale(d * -0.5D));
        uc = uc.add(ud.scale(slice));
        setPlane(dir, uc, uh, uw);
    }   
    
    /**
     * Stores the six crop values and returns whether any of them differed, so callers re-crop only
     * on a real change. calculateCropLimits stores extents as positive, so a repeated negative
     * extent still counts as a change here.
     */
    private boolean setCropValues(int cox, int coy, int coz, int cx, int cy, int cz)
    {
        boolean changed = false;
        if (m_CropOriginX != cox)
        {
            changed = true;
            m_CropOriginX = cox;
        }
        if (m_CropOriginY != coy)
        {
            changed = true;
            m_CropOriginY = coy;
        }
        if (m_CropOriginZ != coz)
        {
            changed = true;
            m_CropOriginZ = coz;
        }
        if (m_CropX != cx)
        {
            changed = true;
            m_CropX = cx;
        }
        if (m_CropY != cy)
        {
            changed = true;
            m_CropY = cy;
        }
        if (m_CropZ != cz)
        {
            changed = true;
            m_CropZ = cz;
        }
        return changed;
    }    
    
    /**
     * Applies the stored crop: limits are computed and sent to the context, then the volume is
     * reloaded. With an identity explorer basis the original image is used and m_CropRawImage
     * cleared; otherwise a rotated copy is made and kept there for addOverlay and setHQMode. All
     * overlays are then removed and, if shown, rebuilt from the controller list in the cropped
     * frame.
     */
    public void doCrop()
    {
        if (m_CubeRenderer == null)
        {
            return;
        }
        calculateCropLimits();
        
        System.out.println("RendererPanel:doCrop:minX:" + m_CropMinX + ":maxX:" + m_CropMaxX + ":minY:" + m_CropMinY + ":maxY:" + m_CropMaxY + ":minZ:" + m_CropMinZ + ":maxZ:" + m_CropMaxZ);

        m_CubeRenderer.getContext().setCrop(m_CropMinX, m_CropMaxX, m_CropMinY, m_CropMaxY, m_CropMinZ, m_CropMaxZ);
        
        CubeOrientation m_ExpOrientation = this.m_ExpOrientation;
        Vec3 baseX = m_ExpOrientation.getBaseVec(CubeOrientation.DIR_X);
        Vec3 baseY = m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Y);
        Vec3 baseZ = m_ExpOrientation.getBaseVec(CubeOrientation.DIR_Z);
        
        System.out.println("RendererPanel:doCrop:baseX:" + baseX + ":baseY:" + baseY + ":baseZ:" + baseZ);
        
        CImage cimage = null;
        
        // Exact comparison with the unit axes, so any rotation, however small, takes the rotated
        // path.
        if ((baseX.x == 1 && baseX.y == 0 && baseX.z == 0) && (baseY.x == 0 && baseY.y == 1 && baseY.z == 0) && (baseZ.x == 0 && baseZ.y == 0 && baseZ.z == 1))
        {
            System.out.println("RendererPanel:doCrop:no rotated instance needed");
            cimage = m_VoxelCube.getCImage();
            m_CropRawImage = null;
        }
        else
        {
            cimage = m_VoxelCube.getRotatedInstance(m_ExpOrientation);
            m_CropRawImage = cimage.getRawImage();
        }
        
        // The image is loaded and m_CropRawImage already set before overlays are rebuilt, so
        // addOverlay bins from the same volume the renderer shows.
        setImageToRenderer(cimage.getRawImage(), false);
        if (m_CubeRenderer != null)
        {
            m_CubeRenderer.removeOverlays();
        }
        if (m_ShowOverlays)
        {
            if (m_Controller != null)
            {
                
                LinkedList<Overlay> overlays = m_Controller.getOverlays(m_ExpOrientation);
    
                for (int i=0; i<overlays.size(); i++)
                {
                    addOverlay(overlays.get(i), m_CImageBinned, false);
                }
                m_CImageBinned = null;
            }
            m_CubeRenderer.updateOverlaySwitches();
        }
    }
    
    /**
     * Turns origin plus signed extent into min and max per axis; a negative extent moves the
     * minimum back and is stored as positive. Example: origin 100 with extent -30 gives 70..100
     * and extent 30; extent 30 gives 100..130.
     */
    private void calculateCropLimits()
    {
        m_CropMinX = m_CropOriginX;
        if (m_CropX < 0)
        {
            m_CropMinX += m_CropX;
            m_CropX = -m_CropX;
        }
        m_CropMaxX = m_CropMinX + m_CropX;
        m_CropMinY = m_CropOriginY;
        if (m_CropY < 0)
        {
            m_CropMinY += m_CropY;
            m_CropY = -m_CropY;
        }
        m_CropMaxY = m_CropMinY + m_CropY;
        m_CropMinZ = m_CropOriginZ;
        if (m_CropZ < 0)
        {
            m_CropMinZ += m_CropZ;
            m_CropZ = -m_CropZ;
        }
        m_CropMaxZ = m_CropMinZ + m_CropZ;
    }     
    
    @Override
    public boolean isBusy()
    {
        return m_InSetImageToRenderer;
    }
    
    @Override
    public void setImageParametersToRenderer()
    {
        m_CubeRenderer.setImageParameters(m_XSize, m_YSize, m_ZSize, m_RendererFactor, m_TextureQuality, m_VoxelCube.getPixelSizeMM());
    }

    public String getModuleKey()
    {
        return "R";
    }

    @Override
    public int getRenderingType()
    {
        return 0;
    }
    
    /**
     * These print-position queries report zero for this 3D panel, and setFullRangePrintPosition
     * ignores its argument.
     */
    public double getDistance()
    {
        return 0;
    }

    public double getThickness()
    {
        return 0;
    }

    public double getFullRangeInMM()
    {
        return 0;
    }

    public void setFullRangePrintPosition(int position)
    {
    }

    public double getPositionInMM()
    {
        return 0;
    }

    public double getFocusInMM()
    {
        return 0;
    }
}
