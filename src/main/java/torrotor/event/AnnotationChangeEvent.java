/*
 * Defines the event that reports a change to annotation models, such as angle, length, text, ROI
 * and region, or asks for a repaint or regeneration. Each event is tagged with a module key, and
 * getID and getModuleKey read back the stored values.
 */
package torrotor.event;

import java.util.EventObject;

public class AnnotationChangeEvent extends EventObject{
    /**
     * Codes run from 1 to 13 without gaps. The spelling LEGTH is part of the constant names, so
     * any code that refers to them must use it as is.
     */
    public static final int ANGLE_MODEL_CHANGED = 1;
    public static final int LEGTH_MODEL_CHANGED = 2;
    public static final int TEXT_MODEL_CHANGED = 3;
    public static final int ROI_MODEL_CHANGED = 4;
    public static final int MODEL_CHANGED = 5;
    public static final int LEGTH_INTERRUPTED = 6;
    public static final int ANGLE_INTERRUPTED = 7;
    public static final int VIEWPOINT_CHANGED = 8;
    public static final int REGENERATE = 9;
    public static final int NEW_3DROI = 10;
    public static final int ROI_MODEL_3D_CHANGED = 11;
    public static final int REPAINT = 12;
    public static final int REGION_MODEL_CHANGED = 13;

    protected int m_Id;
    protected String m_ModuleKey;


    /**
     * There is no on/off flag, so the code itself must describe the change. The key may be null if
     * the caller passes null.
     */
    public AnnotationChangeEvent(Object source, int id, String key){
      super(source);
      m_Id = id;
      m_ModuleKey = key;
    }

    public int getID(){
      return m_Id;
    }

    public String getModuleKey(){
        return m_ModuleKey;
    }



}
