package belsatec.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.tools.Lut;

/**
 * Base for live image adjustment dialogs. m_ProcessedImage is the caller's image object itself, so
 * edits show on it, and m_OrigImage is a separate copy of the untouched pixels.
 */
public abstract class AdjustmentDlg extends RxDialog{
    
    /** Image without any changes */
    protected BufferedImage         m_OrigImage;
    /** Image with applied changes */       
    protected BufferedImage         m_ProcessedImage;
    /** Bit depth (8/16 bits or other) */
    protected int                   m_BitDepth;       
    protected LookupTable           m_LookupTable;
    protected LookupOp              m_LookupOp;
    protected IAdjustListener       m_AdjustListener;
    protected Component             m_Source;

    
    private final static boolean    IS_MODAL = false;
  
    /**
     * @param source Component: containing image (view) to which this dialog will be attached to
     * @param adjustListener IAdjustListener
     * @param image BufferedImage: image object that is in focus by user (selected, activated) and will be adjusted
     * @param bLut Construct with a lookup table
     */
    public AdjustmentDlg (
        Frame           owner,
        String          title, 
        Component       source, 
        IAdjustListener adjustListener, 
        BufferedImage   /*out*/ image,
        boolean         bLut) {
        super (owner, title, false);
        m_AdjustListener = adjustListener;
        m_Source = source;
        // With a null image, m_BitDepth stays 0 and both image fields stay null, so a lookup table
        // requested below is built for depth 0.
        if (image!=null){
            m_BitDepth = ImageTools.getBitDepth(image);
            m_OrigImage = ImageTools.copyImageData(image, null, m_BitDepth);
            m_ProcessedImage = image;
        }
        if (bLut){
            m_LookupTable = Lut.createLookupTable(m_BitDepth);
            m_LookupOp  = new LookupOp(m_LookupTable, null);
        }
        // Runs inside this constructor, before any subclass field initializers or constructor
        // body, so subclass fields read here are still null or zero.
        create_GUI();
    }
    
    @Override
    public void onCancel() {
        if (m_AdjustListener != null)
            m_AdjustListener.adjustmentRejected();
        dispose();
    }
    
    /**
     * 
     * @return true if global adjustment should be used, false means local
     *         adjustment should be used ;
     */
    protected boolean isGlobalAdjustment () {
        return false;
    }    

    @Override
    public abstract void onOK();
    
    @Override
    protected int getHelpCode () {
        return 0;
    }

    public abstract void mouseDragged (
        int deltaX, 
        int deltaY);
    
    protected abstract void create_GUI();

    /**
     * Returns -1 when the text cannot be parsed, so a typed -1 looks the same as bad input.
     */
    protected double getFieldValue (RxTextField field) {
        String s = field.getText();
        double val = -1;
        try {
            val = Double.parseDouble(s);
        }
        catch (Throwable e) {
            val = -1;
        }
        return val;
    }

    /**
     * The cast truncates toward zero, so 2.9 gives 2 and -0.5 gives 0.
     */
    protected int getFieldIntValue (RxTextField field) {
        double d = getFieldValue(field);
        return (int)d;
    }
}
