/*
 * Defines the event that reports slice and view geometry changes, such as focus, thickness and
 * distance per view, cube range and crop edits, grid and panel layout, and TMJ-specific variants.
 * It carries a code and may also carry a change flag, a key or both. Each of the three
 * constructors stores the code. Whatever a constructor omits keeps its default, so
 * getChangeState() returns false and getKey() returns null.
 */
package torrotor.event;

import java.util.EventObject;

public class SliceChangeEvent extends EventObject{
  /**
   * Unlike the other event classes, codes here start at 0 and run to 38 without gaps, so
   * PANORAMIC_FOCUS_CHANGE is 0.
   */
  public static final int PANORAMIC_FOCUS_CHANGE = 0;
  public static final int SECTIONAL_FOCUS_CHANGE = 1;
  public static final int AXIAL_FOCUS_CHANGE = 2;
  public static final int SAGITTAL_FOCUS_CHANGE = 3;
  public static final int SECTIONAL_SYSTEM_CHANGE = 4;
  public static final int PANORAMIC_SYSTEM_CHANGE = 5;
  /**
   * Thickness codes 6 to 10 name a single view. THICKNESS_CHANGE (12) and DISTANCE_CHANGE (11) are
   * separate general codes, and the per-view distance codes follow at 13 to 16.
   */
  public static final int PANORAMIC_THICKNESS_CHANGE = 6;
  public static final int AXIAL_THICKNESS_CHANGE = 7;
  public static final int SAGITTAL_THICKNESS_CHANGE = 8;
  public static final int CORONAL_THICKNESS_CHANGE = 9;
  public static final int SECTIONAL_THICKNESS_CHANGE = 10;
  public static final int DISTANCE_CHANGE = 11;
  public static final int THICKNESS_CHANGE = 12;
  public static final int AXIAL_DISTANCE_CHANGE = 13;
  public static final int CORONAL_DISTANCE_CHANGE = 14;
  public static final int SAGITTAL_DISTANCE_CHANGE = 15;
  public static final int PANORAMIC_DISTANCE_CHANGE = 16;
  public static final int CUBE_RANGE_CHANGED = 17;
  public static final int CUBE_CHANGED = 18;
  public static final int CUBE_TURNED = 19;
  public static final int CUBE_CLEARED = 20;
  public static final int LOOKUP_TABLE_CHANGE = 21;
  public static final int CUBE_EXPLORED = 22;
  public static final int X_FOCUS_CHANGE = 23;
  public static final int Y_FOCUS_CHANGE = 24;
  public static final int Z_FOCUS_CHANGE = 25;
  public static final int CROP_AREA_CHANGE = 26;
  public static final int DEFAULT_STATE = 27;
  public static final int PANEL_RESIZED = 28;
  public static final int GRID_CHANGE = 29;
  /**
   * Codes 30 to 35 are the TMJ counterparts of the axial and sectional focus, system, thickness
   * and distance codes. Their values differ from the non-TMJ codes, so a listener that matches one
   * set does not catch the other.
   */
  public static final int TMJ_AXIAL_FOCUS_CHANGE = 30;
  public static final int TMJ_SECTIONAL_FOCUS_CHANGE = 31;
  public static final int TMJ_SLICE_CHANGE = 32;
  public static final int TMJ_SECTIONAL_SYSTEM_CHANGE = 33;
  public static final int TMJ_SECTIONAL_THICKNESS_CHANGE = 34;
  public static final int TMJ_SECTIONAL_DISTANCE_CHANGE = 35;
  public static final int PAIR_GRID_CHANGE = 36;
  public static final int HIGHLIGHT_CHANGE = 37;
  public static final int REGENERATE = 38;

  /**
   * m_ChangeOn and m_Key are optional, and which of them is set depends on the constructor.
   */
  protected int m_Id;
  protected boolean m_ChangeOn;
  protected String m_Key;



    /**
     * This constructor leaves the key null.
     */
    public SliceChangeEvent(Object source, int id, boolean chabgeOn){
        super( source);

        m_Id = id;
        m_ChangeOn = chabgeOn;
    }

    /**
     * This constructor sets all three values.
     */
    public SliceChangeEvent(Object source, int id, boolean chabgeOn, String key){
        super( source);

        m_Id = id;
        m_ChangeOn = chabgeOn;
        m_Key = key;
    }

    /**
     * This constructor leaves the change state false. For example, passing (src,
     * AXIAL_THICKNESS_CHANGE, "k") gives getID() 7, getChangeState() false and getKey() "k".
     */
    public SliceChangeEvent(Object source, int id, String key){
      super( source);

      m_Id = id;
      m_Key = key;
    }

    public int getID(){
      return m_Id;
    }
    
    /**
     * This returns false both when false was passed and when the key-only constructor was used.
     * The two cases cannot be told apart.
     */
    public boolean getChangeState(){
    	return m_ChangeOn;
    }

    /**
     * This returns null when the (source, id, chabgeOn) constructor was used.
     */
    public String getKey(){
      return m_Key;
    }
}
