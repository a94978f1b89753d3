/*
 * Runs an interactive wedge-levels filter on the image shown in an ImageView: two green vertical
 * lines mark the wedge, a vertical slider sets the gain and a Left checkbox picks the side. The
 * base constructor calls create_GUI before this class's fields are assigned, so slider events
 * during setup hit the null m_ProcImg guard and are ignored. The constructor then fills m_ProcImg
 * from the view image, hides the view's own annotations and calls updateImage(true) to locate the
 * wedge and draw the lines. Slider, checkbox and drag events call updateImage(false), which
 * refilters from m_ProcImg. OK and Cancel both restore the view; only OK reports the parameters.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;

import romexis_lib_imaging.tools.CephFilter;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.tools.ImageView;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CImageOp;

public final class CephFilterDlg extends AdjustmentDlg{
    /**
     * The slider works in half steps: updateImage divides by 2, so 2..10 gives a gain of 1.0..5.0,
     * and the start value 5 gives 2.5.
     */
    private static final int    MAX_VALUE = 10;
    private static final int    MIN_VALUE = 2;
    private static final int    INIT_GAMMA = 5;
    private static final boolean    USE_LUT = false;
    
    private int                 m_nBitsPerPixel; 
    private JPanel              m_OkCancelPanel; 

    private JLabel              m_GammaLabel;
    private JSlider             m_GammaSlider;
    private JCheckBox    		m_LeftCB;
    
    private JButton             m_Ok;
    private JButton             m_Cancel;

    private BufferedImage       m_ProcImg;
    private CImageOp            m_CimageOp;
    private ImageView           m_ImageView;
    /**
     * The view's annotations from before this dialog opened; put back on OK or Cancel.
     */
    private LinkedList<CAnnotation>     m_Anns;
    private CAnnotation         m_LeftAnn;
    private CAnnotation         m_RightAnn;
    /**
     * Wedge edges in image pixels. After each drag they are ordered so that the left one is the
     * smaller x.
     */
    private int                 m_nWedgeLeft;
    private int                 m_nWedgeRight;
    private boolean             m_bAnnotationsOn;
    private double              m_Gamma;
    private boolean             m_Left;
    
    public CephFilterDlg(
            Frame               owner, 
            Component           source,
            IAdjustListener     adjustListener,
            ImageView           image) {
        super(owner, "", source, adjustListener, image.getDisplayImage(),USE_LUT);
        
        m_ImageView = image;
        m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
        
        BufferedImage    bi = m_ImageView.getViewImage().getImage();
        // Every filter pass reads from m_ProcImg and writes to a fresh image, so moving the slider
        // back does not stack earlier passes.
        m_ProcImg = ImageTools.createCompatibleImage( bi) ;
        
        ImageTools.copyImageData( bi, m_ProcImg, m_nBitsPerPixel );
        m_Gamma = INIT_GAMMA;
        
        m_Anns = m_ImageView.getCImage().getCAnnotations();
        // An empty annotation list and forced annotation display leave only the two wedge lines
        // from updateImage visible. The saved list and mode are restored on close.
        m_ImageView.getCImage().setCAnnotations(new LinkedList<>());
        m_bAnnotationsOn = m_ImageView.getShowAnnotationsMode();
        m_ImageView.setShowAnnotationsMode(true);
        
        // First real pass: m_ProcImg and the widgets now exist, so the guard lets it through and
        // auto-detection places the wedge lines.
        updateImage(true);
    }
    
    @Override
    public void mouseDragged (
        int              deltaX, 
        int              deltaY) {
        m_ImageView.getImageScale();
        
        // Reads the current x of both wedge lines at scale 1.0. For example, lines at 900 and 700
        // give a left edge of 700 and a right edge of 900 after the swap below.
        int nLim1 = m_LeftAnn.getX1(1.0);
        int nLim2 = m_RightAnn.getX1(1.0);
        // Swap coordinates if left and right wedge are in wrong order 
        if( nLim1 < nLim2 ){
            m_nWedgeLeft  = nLim1;
            m_nWedgeRight = nLim2;
        }
        else{
            m_nWedgeLeft  = nLim2;
            m_nWedgeRight = nLim1;
        }
        
        updateImage(false);
    }
    
    private void updateImage(boolean bCalcAutoValues){
        // Ignore updates made while initializing Slider
        if( m_ProcImg == null )
            return;
        
        BufferedImage image = m_ProcImg;
        
        // Gain is half the slider value, e.g. slider 7 gives 3.5. The label and m_Left are
        // refreshed on every pass, so the filter and a later onOK use the current UI state.
        m_Gamma = m_GammaSlider.getValue() / 2.0;
        m_GammaLabel.setText( String.valueOf( m_Gamma ) );
        m_Left = m_LeftCB.isSelected();
        
        if(bCalcAutoValues){
            int[] wedges = new int[2]; 
            boolean bFound = false;
            
            // Only an 8-bit view image uses the 8-bit search; every other depth goes to the 16-bit
            // one.
            if( m_nBitsPerPixel == 8 )
                bFound = CephFilter.findCephWedge8( image, 3, wedges);
            else
                bFound = CephFilter.findCephWedge16( image, 55, wedges);
            
            if( bFound ){
                m_nWedgeLeft  = wedges[0];
                m_nWedgeRight = wedges[1];
            }
            else{
                // Fallback when no wedge is found: 70% and 97.5% of the width, so a 1000 px wide
                // image gives 700 and 975.
                m_nWedgeLeft  = (int) (0.70 * image.getWidth());
                m_nWedgeRight = (int) (0.975 * image.getWidth());
            }
            
            Point offset = m_ImageView.getOffset();
            double  dZoom = m_ImageView.getZoomFactor();
            
            
            
            // Wedge x is mapped to view coordinates by zoom and pan offset. For example, zoom 0.5,
            // offset 10 and wedge 700 put the line at 360.
            m_LeftAnn  = m_ImageView.addVertLineAnnotation( (int)( dZoom * m_nWedgeLeft) + offset.x, Color.GREEN) ;
            m_RightAnn = m_ImageView.addVertLineAnnotation( (int)( dZoom * m_nWedgeRight) + offset.x , Color.GREEN ) ;
            

        }
        
        // The output goes into a new image compatible with the source, leaving m_ProcImg as the
        // input for the next pass.
        BufferedImage    bi = ImageTools.createCompatibleImage( image) ;
        
        if( m_nBitsPerPixel == 8 )
            CephFilter.cephWedgeApplyWithLevels8  ( image, bi, m_nWedgeLeft, m_nWedgeRight, m_Gamma, m_Left );
        else
            CephFilter.cephWedgeApplyWithLevels16 ( image, bi, m_nWedgeLeft, m_nWedgeRight, m_Gamma, m_Left );            
        
        m_ImageView.getViewImage().setProcessedImage(bi);
        
        // Display caches are reset and the frame is repainted only when a listener exists to do
        // the repaint.
        if(m_AdjustListener != null){
            m_ImageView.getViewImage().resetDisplayImage();
            m_ImageView.resetDisplayImage();
            m_AdjustListener.repaintFrame();
        }
    }

    @Override
    protected final void create_GUI () {
        Container                    c;
        JPanel                  panel;


        c = getContentPane();
        panel = PanelFactory.createEmptyPanel (BoxLayout.Y_AXIS);

        // Undecorated, with the black line border added below, so the dialog shows as a bare
        // floating panel.
        setUndecorated(true);
       
        m_GammaSlider = new JSlider (JSlider.VERTICAL, MIN_VALUE, MAX_VALUE, INIT_GAMMA);
        m_GammaLabel = new JLabel ("2");
        
        SliderChangeListener listener   = new SliderChangeListener ();
        m_GammaSlider.addChangeListener (listener);

        JPanel gpanel = createSliderPanel ("Gain", m_GammaSlider, m_GammaLabel);
        
        m_OkCancelPanel = createVerticalOkCancelPanel();
                
        m_LeftCB = new JCheckBox("Left");
        m_LeftCB.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // A ChangeListener also fires on rollover and press. Mirroring therefore runs only
                // when the box state really differs from the last applied m_Left.
                if( m_Left != m_LeftCB.isSelected()){
                    // Mirror the wedge lines to the other side of the image
                    int nLim1 = m_LeftAnn.getX1(1.0);
                    int nLim2 = m_RightAnn.getX1(1.0);

                    // Each line moves to width minus x and keeps its y ends, so on a 1000 px image
                    // a line at 700 moves to 300.
                    m_LeftAnn.setPoint1(   m_ProcImg.getWidth() - nLim1, 
                                            m_LeftAnn.getAnnotation().getY1());
                    
                    m_LeftAnn.setPoint2(   m_ProcImg.getWidth() - nLim1, 
                                            m_LeftAnn.getAnnotation().getY2());
                    
                    m_RightAnn.setPoint1(  m_ProcImg.getWidth() - nLim2, 
                                            m_RightAnn.getAnnotation().getY1());
                    
                    m_RightAnn.setPoint2(  m_ProcImg.getWidth() - nLim2, 
                                            m_RightAnn.getAnnotation().getY2());
                    
                    // Reuses the drag path to re-read and reorder the mirrored lines and refilter.
                    // updateImage then records the new m_Left, so the next event no longer
                    // differs.
                    mouseDragged(0,0);
                }
                else
                    updateImage(false);
            }
        });

        panel.add (gpanel);
        panel.add(m_LeftCB);
        panel.add (m_OkCancelPanel);
        c.add (panel);

        ((JComponent)c).setBorder (BorderFactory.createLineBorder (Color.BLACK));

        pack();
    
    }
    
    @Override
    public void onCancel() {
        // Puts back the annotation list and display mode saved by the constructor, and restores
        // m_ProcImg as the processed image, which drops the filtered preview.
        if(m_ImageView != null){
            m_ImageView.setShowAnnotationsMode(m_bAnnotationsOn);
            if(m_ImageView.getViewImage() != null){
                m_ImageView.getViewImage().setProcessedImage(m_ProcImg);
            }
            if(m_ImageView.getCImage() != null){
                m_ImageView.getCImage().setCAnnotations(m_Anns);
            }
        }
        if (m_AdjustListener != null)
            m_AdjustListener.adjustmentRejected();

        dispose ();
        
    }

    @Override
    public final void onOK() {
        if(m_ImageView != null){
            m_ImageView.setShowAnnotationsMode(m_bAnnotationsOn);
            if(m_ImageView.getViewImage() != null){
                m_ImageView.getViewImage().setProcessedImage(m_ProcImg);
            }
            if(m_ImageView.getCImage() != null){
                m_ImageView.getCImage().setCAnnotations(m_Anns);
            }
        }
        if (m_AdjustListener != null) {
            // The listener gets the filter parameters in a CImageOp rather than the filtered
            // pixels, so the same gain, wedge and side values must be set here as in the last
            // preview.
            m_CimageOp = new CImageOp(12);
            m_CimageOp.setCephGamma(m_Gamma);
            m_CimageOp.setCephWedgeLeft(m_nWedgeLeft);
            m_CimageOp.setCephWedgeRight(m_nWedgeRight);
            m_CimageOp.setCephLeft(m_Left);
            m_AdjustListener.adjustmentAccepted(m_CimageOp);
            m_AdjustListener.repaintFrame();
        }
        dispose ();
    
    }
    
    private JPanel createSliderPanel (
            String              sliderName,
            JSlider             slider, 
            JLabel              label) {
           JPanel                  panel;
           JLabel                  ilabel;


           panel = PanelFactory.createEmptyPanel (BoxLayout.Y_AXIS);

           ilabel = new JLabel (sliderName);
           ilabel.setAlignmentX (JLabel.CENTER_ALIGNMENT);
           panel.add(ilabel);

           // All four size forms are fixed at 20x100, so the vertical slider keeps that size
           // inside the Y-axis box layout.
           slider.setMinimumSize (new Dimension (20, 100));
           slider.setMaximumSize (new Dimension (20, 100));
           slider.setPreferredSize (new Dimension (20, 100));
           slider.setSize (new Dimension (20, 100));
           slider.setAlignmentX (JLabel.CENTER_ALIGNMENT);
           panel.add(slider);

           label.setAlignmentX (JLabel.CENTER_ALIGNMENT);
           label.setHorizontalAlignment (JLabel.CENTER);
           // Placeholder text only; updateImage writes the real gain on its first pass.
           label.setText ("0");
           panel.add (label);

           return panel;
    }

    private class SliderChangeListener implements ChangeListener {
        @Override
        public void stateChanged (
                ChangeEvent         e) {
            // Every slider change, including intermediate values while dragging, refilters the
            // whole image.
            updateImage (false);
        }

    }
}
