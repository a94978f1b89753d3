/*
 * Extends ModelChangeEvent with 3D codes for nerve, viewpoint and regeneration changes. Each
 * constructor forwards the code, and the flag when given, to the superclass, and also keeps copies
 * in this class's own fields.
 */
package torrotor.event;

import belsatec.implant.ModelChangeEvent;

public class ModelChangeEvent3D extends ModelChangeEvent{

  /**
   * The 3D codes are 5 to 11. VIEWPOINT_CHANGED and REGENERATE here have different values from the
   * constants of the same names in AnnotationChangeEvent.
   */
  public static final int NERVE_MODEL_CHANGED = 5;
  public static final int NERVE_FOCUS_CHANGED = 6;
  public static final int VIEWPOINT_CHANGED = 7;
  public static final int AXIAL_VIEWPOINT_CHANGED = 8;
  public static final int PANORAMIC_VIEWPOINT_CHANGED = 9;
  public static final int CROSS_VIEWPOINT_CHANGED = 10;
  public static final int REGENERATE = 11;


  protected int m_Id;
  protected boolean m_ChangeOn;



    public ModelChangeEvent3D(Object source, int id){
        super( source, id );
        m_Id = id;
    }
    
    /**
     * This constructor forwards chabgeOn to the superclass and also keeps it locally. The
     * two-argument constructor leaves m_ChangeOn false.
     */
    public ModelChangeEvent3D(Object source, int id, boolean chabgeOn){
        super(source, id, chabgeOn);
        m_Id = id;
        m_ChangeOn = chabgeOn;
    }
}
