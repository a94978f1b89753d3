/*
 * Interaction mode codes for a scrollable image panel, covering editing, measuring, annotation,
 * region-of-interest, cropping, drawing and region growing, along with methods to apply scaling,
 * report the module key and set the selection state.
 */
package torrotor.ui;

public interface IScrollablePanel
{
	/**
	 * The codes run consecutively from 0 to 18 with no duplicates; a new mode needs a value that
	 * is not already used.
	 */
	public static final int BASIC						= 0;
	public static final int CUBE_EDITING				= 1;
	public static final int ANGLE_MEASURING				= 2;
	public static final int LENGTH_MEASURING			= 3;
	public static final int TEXT_ADDING					= 4;
	public static final int ARROW_ADDING				= 5;
	public static final int SQUARE_ROI_ADDING			= 6;
	public static final int CIRCLE_ROI_ADDING			= 7;
	public static final int CUBE_ROI_ADDING				= 8;
	public static final int SHPERE_ROI_ADDING			= 9;
	public static final int CROP						= 10;
	
	public static final int DRAW_LEFT_PA 	 			= 11;
	public static final int DRAW_RIGHT_PA 	 			= 12;
	
	public static final int PANORAMA_DRAWING			= 13;
	public static final int PANORAMA_EDITING 	 		= 14;
	
	public static final int NERVE_DRAWING	 			= 15;
	public static final int IMPLANT_ADDING	 			= 16;
	public static final int IMPLANT_DRAWING	 			= 17;
	public static final int REGION_GROW	 				= 18;

	public boolean setScale();

	public String getModuleKey();

	void setSelected(boolean selectedStatus, boolean period);
}
