/*
 * Defines the event that reports image-level changes, such as loading or clearing an image, lookup
 * table edits and rendering parameter changes. The only value it carries is an integer code, which
 * listeners read through getID.
 */
package torrotor.event;

import java.util.EventObject;

public class ImageChangeEvent extends EventObject{
    /**
     * Codes run from 1 to 13. THICKNESS_CHANGE here is 7, while SliceChangeEvent uses 12 for the
     * same name, so compare a code only against constants from this class.
     */
    public static final int VIEWS_CHANGED = 1;
    public static final int OPEN_IMAGE = 2;
    public static final int CLEAR_IMAGE = 3;
    public static final int STORE_VIEW = 4;
    public static final int RESET_CURSOR = 5;
    public static final int LOOKUP_TABLE_CHANGED = 6;
    public static final int THICKNESS_CHANGE = 7;
    public static final int INIT_DONE = 8;
    public static final int REND_THRESHOLD_CHANGE = 9;
    public static final int REND_TRANSPARENCY_CHANGE = 10;
    public static final int REND_BRIGHTNESS_CHANGE = 11;
    public static final int REND_CONTRAST_CHANGE = 12;
    public static final int REND_MODE_CHANGE = 13;




    protected int m_Id;
    protected boolean m_On;



    /**
     * The single constructor stores only the source and the code.
     */
    public ImageChangeEvent(Object source, int id){
      super( source);

      m_Id = id;
    }

    public int getID(){
      return m_Id;
    }
}
