/*
 * Defines the event that carries a toolbar or menu action code, with an on/off flag. It can also
 * carry either a module key or an extra mode flag. Each constructor stores the code and the flag,
 * and then at most one extra value. Any field a constructor skips keeps its Java default, so the
 * key reads as null and the mode reads as false. Listeners call getID to choose the action and
 * then read only the values that the matching constructor set.
 */
package torrotor.event;

import java.util.EventObject;

public class ActionModeChangeEvent extends EventObject{
    /**
     * Action codes run from 1 to 70 with no gaps or repeats, so each code names exactly one
     * action. They are compared only by value, so a code from another event class must not be
     * passed here.
     */
    public static final int DRAW_NERVE = 1;
    public static final int DELETE_NERVE = 2;
    public static final int ADD_IMPLANT = 3;
    public static final int DRAW_IMPLANT = 4;
    public static final int DELETE_IMPLANT = 5;
    public static final int DRAW_PANORAMIC = 6;
    public static final int EDIT_PANORAMIC = 7;
    public static final int PANORAMIC_CONTOUR_SHOW = 8;
    public static final int RULER_SHOW = 9;
    public static final int ALL_SECTIONS_SHOW = 10;
    public static final int SAGITTAL_SHOW = 11;
    public static final int PANORAMIC_SHOW = 12;
    public static final int AXIAL_SHOW = 13;
    public static final int CORONAL_SHOW = 14;
    public static final int SECTION_SHOW = 15;
    public static final int ORDINAL_SECTION_LABELS = 16;
    public static final int NUMBER_SHOW = 17;
    public static final int NERVE_SHOW = 18;
    public static final int IMPLANT_SHOW = 19;
    public static final int CLEAR_VIEW = 20;
    public static final int OPEN_NERVE_DLG = 21;
    public static final int OPEN_IMPLANT_DLG = 22;
    public static final int ANGLE_MEASURING = 23;
    public static final int LENGTH_MEASURING = 24;
    public static final int CROP = 25;
    public static final int ZOOM = 26;
    public static final int CUBE_EDITING = 27;
    public static final int LEFT_VIEW = 28;
    public static final int UP_VIEW = 29;
    public static final int FRONT_VIEW = 30;
    public static final int GENERATION_STATE = 31;
    public static final int DEFAULT_STATE = 32;
    public static final int ALL_AXIAL_SHOW = 33;
    public static final int ALL_SAGITTAL_SHOW = 34;
    public static final int ALL_CORONAL_SHOW = 35;
    public static final int ALL_PANORAMIC_SHOW = 36;
    public static final int MAXIMIZE_AXIAL = 37;
    public static final int MAXIMIZE_CORONAL = 38;
    public static final int MAXIMIZE_SAGITTAL = 39;
    public static final int MAXIMIZE_PANORAMIC = 40;
    public static final int MAXIMIZE_CROSSEC = 41;
    public static final int MAXIMIZE_LEFT_CROSSEC = 42;
    public static final int MAXIMIZE_RIGHT_CROSSEC = 43;
    public static final int MAXIMIZE_LEFT_PA = 44;
    public static final int MAXIMIZE_RIGHT_PA = 45;
    public static final int RESTORE = 46;
    public static final int SH_SETTINGS_CHANGED = 47;
    public static final int SHOW_EVERY_5TH = 48;
    public static final int DRAW_LEFT_PA = 49;
    public static final int DRAW_RIGHT_PA = 50;
    public static final int TMJ_LOCK = 51;
    public static final int MIRROR_CROSS_SECTIONS = 52;
    public static final int CURSOR_SHOW = 53;
    public static final int ALL_CURSOR_SHOW = 54;
    public static final int PA_SHOW = 55;
    public static final int ALL_PA_SHOW = 56;
    public static final int FULL_CROSSEC = 57;
    public static final int FULL_PRINT = 58;
    public static final int OPEN_HU_DLG = 59;
    public static final int QUICKSHOT = 60;
    public static final int ADD_TEXT = 61;
    public static final int ADD_ARROW = 62;
    public static final int ALLOW_TOOL_POPUP = 63;
    public static final int ADD_RECTANGLE = 64;
    public static final int ADD_ELLIPSE = 65;
    public static final int ADD_CUBE = 66;
    public static final int ADD_SHPERE = 67;
    public static final int FREEZE_SURFACE_SCAN = 68;
    public static final int REGION_GROW = 69;
    public static final int PROFACE_SNAPHOT = 70;


    /**
     * m_On is the main toggle state. m_Mode and m_ModuleKey are optional extras, and each
     * constructor sets at most one of them.
     */
    protected int m_Id;
    protected boolean m_On, m_Mode;
    protected String m_ModuleKey;

    /**
     * This constructor leaves the module key null and the mode false. For example, passing (src,
     * ZOOM, true) gives getID() 26, on() true, mode() false and getModuleKey() null.
     */
    public ActionModeChangeEvent(Object source, int id, boolean on){
      super( source);

      m_Id = id;
      m_On = on;
    }

    /**
     * Use this constructor when the receiver must know which module raised the action. The mode
     * stays false.
     */
    public ActionModeChangeEvent(Object source, int id, boolean on, String key){
      super( source);

      m_Id = id;
      m_On = on;
      m_ModuleKey = key;
    }

    /**
     * Use this constructor when a second flag besides on is needed. The module key stays null.
     */
    public ActionModeChangeEvent(Object source, int id, boolean on, boolean mode){
      super( source);

      m_Id = id;
      m_On = on;
      m_Mode = mode;
    }

    public int getID(){
      return m_Id;
    }

    public boolean on(){
      return m_On;
    }

    /**
     * This returns true only if the mode constructor was called with true.
     */
    public boolean mode(){
        return m_Mode;
    }

    /**
     * This returns null unless the key constructor was used.
     */
    public String getModuleKey(){
        return m_ModuleKey;
    }
}
