package torrotor.ui;

import java.awt.Point;
import java.util.LinkedList;

import javax.swing.JFrame;

import torrotor.module.ImageController;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SliceControllerPan;

import ralradex.tools.RxTimeTools;

// Slice controller that orients the panoramic curve according to the perspective.
public class SliceControllerReslice extends SliceControllerPan
{
	// THE PERSPECTIVES
	public static int AXIAL    = 1;
	public static int SAGITTAL = 2;
	public static int CORONAL  = 3;
	
	// SELECT THE DEFAULT PERSPECTIVE
	private int m_Perspective = AXIAL;
	
	// CONSTRUCTOR
	public SliceControllerReslice(ImageController imageController, CubeOrientation orient, JFrame dialogOwner,boolean ignoreDB) 
	{
		super(imageController, orient, dialogOwner, ignoreDB);
	}

	
	// CREATE A PANORAMIC CURVE TO SHOW A PANORAMIC IMAGE
	@Override
	public void createNewPanoramicCurve(LinkedList<Point> panCtrlPoints) 
	{
		// With fewer than two control points no curve is created, and the steps after this block
		// work on whichever curve was already current.
		if (panCtrlPoints.size() > 1)
		{
			int last = panCtrlPoints.size() - 1;
			double firstX = panCtrlPoints.get(0).getX();
			double firstY = panCtrlPoints.get(0).getY();
			double lastX = panCtrlPoints.get(last).getX();
			double lastY = panCtrlPoints.get(last).getY();
			double diffX = Math.abs(lastX - firstX);
			double diffY = Math.abs(lastY - firstY);
			
			// REVERSE THE CONTROL POINTS WHEN THEIR DIRECTION DOES NOT FIT THE PERSPECTIVE
			if (m_Perspective == AXIAL || m_Perspective == SAGITTAL)
			{
				// Reverse when the line runs mostly horizontally from right to left, or mostly
				// vertically with y increasing. For example, first (100,50) and last (20,60) give
				// diffX 80 > diffY 10 with firstX > lastX, so the order flips. When diffX equals
				// diffY it is never reversed.
				if ((firstX > lastX && diffX > diffY ) || (firstY < lastY && diffX < diffY))
				{
					Object[] ctrlArray = panCtrlPoints.toArray();
					for (int i=0; i<ctrlArray.length; i++)
					{
						// ctrlArray is a snapshot, so overwriting the list in place still reads
						// the old order. Index i takes the point from last - i.
						panCtrlPoints.set(i, ((Point)ctrlArray[last - i]));
					}
				}
			}
			else if (m_Perspective == CORONAL)
			{
				// This is the same rule, except that the vertical case reverses when y decreases.
				if ((firstX > lastX && diffX > diffY ) || (firstY > lastY && diffX < diffY))
				{
					Object[] ctrlArray = panCtrlPoints.toArray();
					for (int i=0; i<ctrlArray.length; i++)
					{
						panCtrlPoints.set(i, ((Point)ctrlArray[last - i]));
					}
				}
			}
			
			// CREATE A NEW PANORAMIC CURVE
			String dateTime = RxTimeTools.getTimeStamp();
			PanoramicCurve curve = new PanoramicCurve(
					dateTime,
					false,
					m_PixelSize);
			curve.setThickness(m_DefaultPanThickness);
			curve.createPanoramicCurve(panCtrlPoints);
			m_PanoramicCurves.addLast(curve);
			
			// MAKE THE NEW CURVE THE CURRENT PANORAMIC CURVE
			m_CurrentPanoramicCurve = curve;
		}	

		// NOTIFY THE LISTENERS
		fireSliceChangeEvent(5, false);
		
		// CALCULATE THE SECTIONS FOR THE DEFAULT SETTINGS
		m_Sections = calculateSections(m_DefaultSecDistance, m_DefaultSecWidth);
		
		// SET THE SECTION PARAMETERS FOR THE CURRENT CURVE
		m_CurrentPanoramicCurve.setSectionParameters(
				m_DefaultSecDistance, 
				m_DefaultSecWidth);		
		
		// SELECT THE MIDDLE SECTION
		m_CurrentSection = m_Sections.size() / 2;

		// NOTIFY THE LISTENERS
		fireSliceChangeEvent(4, false);		
		
		// STORE THE CURVES IN THE IMAGE CONTROLLER UNLESS THE DATABASE IS IGNORED
		if(!m_IgnoreDB)
		{
			m_ImageController.setPanoramicCurves(m_PanoramicCurves);
			// The new curve was appended last, so size - 1 selects it.
			m_ImageController.setCurrentPanoramic(
					m_PanoramicCurves.size() - 1);
		}
	}
	
	
	//	---------------------------------------------------------------------------------------
	//	      					PERSPECTIVE METHODS	
	//	---------------------------------------------------------------------------------------  
	
	// SET THE PERSPECTIVE
	public void setPerspective(int perspective) 
	{
		// Setting the same perspective does nothing. A change always appends another curve built
		// from the current curve's middle control points.
		if (perspective != m_Perspective)
		{
			// UPDATE THE PERSPECTIVE
			m_Perspective = perspective;
			
			// CREATE A NEW PANORAMIC CURVE
			LinkedList<Point> panCtrlPoints = m_CurrentPanoramicCurve.getMiddleCtrlPoints();
			createNewPanoramicCurve(panCtrlPoints);
		}
	}
}
