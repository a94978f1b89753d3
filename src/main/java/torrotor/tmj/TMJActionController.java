package torrotor.tmj;

import java.util.EventListener;
import java.util.Hashtable;

import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CView3d;

/**
 * Spezial Implementierung des ActionControllers zur Verarbeitung von TMJ PA
 *
 */
public class TMJActionController extends ActionController
{
    
	//	Controller
	public SliceControllerTMJ 	m_SliceController;
	protected AnnotationControllerTMJ m_AnnoController;  
	
	/**
	 * Konstruktor
	 * @param controller Model TMJSliceController (fuer darstellung der Moudellen Funktionalitaet)
	 * @param imageController Image Controller des Moduls
	 * @param cube enhaelt alle 3d Information, die Panoramic fuer die Darstellung braucht (whd)
	 * @param orientation Orientierung des Cubes
	 * @param key Module Key
	 */
	public TMJActionController(SliceControllerTMJ controller
						, ImageController imageController
						, VoxelCube cube
						, CubeOrientation orientation
						, String key)
	{
		super(imageController, cube, orientation, controller, key);
		m_SliceController = controller;
		m_ImageController = imageController;
		// The annotation controller is built from the base class's m_VoxelCube and m_Orientation,
		// which are read only after super(...) has run.
		m_AnnoController = new AnnotationControllerTMJ( imageController
									, m_VoxelCube
									, m_Orientation
									, 	
									m_SliceController
									, key);
		// Add new listeners
		m_SliceController.addSliceChangeListener( m_AnnoController );
		// The annotation controller follows both the slice changes and the mode changes of this
		// controller.
		addModeChangeListener( m_AnnoController );
	}

	/**
	 * Ruft Funktion aus AnnotationController auf, 
	 * Diese Funktion Erweitert in List der 
	 * AnnotationChangeListeners
	 * @param listener AnnotationChangeListener
	 */
	public void addAnnotationChangeListener( AnnotationChangeListener listener )
	{
		m_AnnoController.addAnnotationChangeListener( listener );
	}
	
	/**
	 * Entfernt AnnotationChangeListener vom TMJ AnnotationController
	 * @param listener AnnotationChangeListener
	 */
	public void removeAnnotationChangeListener( AnnotationChangeListener listener )
	{
		m_AnnoController.removeAnnotationChangeListener( listener );
	}

	/**
	 * Registriert den Listener bei beiden TMJ Controllern und als Mode Listener
	 * @param listener Panel, das Annotation-, Slice- und Mode-Aenderungen empfaengt
	 */
	public void addListeningPanel( EventListener listener )
	{
		// The listener must implement all three interfaces. A failing cast throws
		// ClassCastException, and any registration made on an earlier line stays in place.
		m_AnnoController.addAnnotationChangeListener( (AnnotationChangeListener)listener );
		m_SliceController.addSliceChangeListener( (SliceChangeListener)listener );
		addModeChangeListener( (ActionModeChangeListener)listener );
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////       Change Panels Method	      ///////////////////////// //
	/////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Loeschen von alle Daten
	 */
	public void clearData()
    {
		m_SliceController.clearData();
    }
	
	/**
	 * Weiterleitung der Funktion setDefaultState aus SliceController
	 */
	public void setDefaultView()
	{
		m_SliceController.setDefaultState();
	}
	
	/**
	 * Setzt alle Daten anhand der Groesse des Voxel Cubes zurueck
	 */
	public void resetData()
	{
		// The sizes in voxels and the pixel size in mm are read from the cube again on every
		// reset.
		double pixelSizeMM = m_VoxelCube.getPixelSizeMM();
        int w = m_VoxelCube.getSizeX();
        int h = m_VoxelCube.getSizeY();
        int d = m_VoxelCube.getSizeZ();
        m_SliceController.resetData( w, h, d, pixelSizeMM );	
	}
	
	/**
	 * Zugriff auf die m_Views Liste um einen angegebenen Panel zu holen
	 * @param panel Index im ModuleViews
	 * @return CView3d m_Views[panel]
	 */
	public CView3d getView(int panel)
	{
		// panel is an index into the annotation controller's views.
		return m_AnnoController.getView( panel );
	}

	/**
	 * Setzt annotation hashtable
	 * @param annotations Pointer on the hashtable of annotations
	 */
	public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations)
	{
		m_AnnoController.setAnnotations( annotations );
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////       Change The Slice and PA Methoden	   ///////////////////
	/////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Holt alle relevante Information von TMJ PA2D und sendet es an SliceController
	 * um die passende Querschnitte anzuzeigen
	 * @param pa2d Enthaelt Zurverfuegung stehende Methoden zum erzeugen, verschieben, drehen, etc von 2d Objekte
	 */
	public void setNewPA( PA2D pa2d)
	{
		RxPoint3d p1 = pa2d.getCtrlPnt1();
		RxPoint3d p2 = pa2d.getCtrlPnt2();
		
		// Only x and y of the control points are passed on; z is dropped.
		double x1 = p1.m_X; 
		double y1 = p1.m_Y;
		double x2 = p2.m_X; 
		double y2 = p2.m_Y;
		m_SliceController.createNewPA( x1, y1, x2, y2, pa2d.getPASide() );
	}	
	

	/**
	 * Wie Funktion oben, nur mit allen relevanten Daten als parameter
	 * Erzeugt TMJ PA
	 * @param x1 X1
	 * @param y1 Y1
	 * @param x2 X2
	 * @param y2 Y2
	 * @param side PA Seite
	 */
	public void setNewPA( double x1, double y1
						, double x2, double y2
						, String side)
	{
		m_SliceController.createNewPA( x1, y1, x2, y2, side );
	}	
		
	/**
	 * Start und Endpunkte des TMJ PAs
	 * @param side Key des PAs
	 * @return double[] Enthaelt zwei Punkte x1,y1 und x2,y2
	 */
	public double[] getPAEndPoints(String side)
	{
		return m_SliceController.getEndPoints( side );
	}

	/**
	 * Rotieren TMJ PA rechts gedreht <BR>
	 * @param da Winkel an den TMJ PA gedreht
	 */
	public void rotateRightPA( double da )
	{
		m_SliceController.rotateRight( da );
	}
	
	
	/**
	 * Rotieren TMJ PA links gedreht <BR>
	 * @param da Winkel an den TMJ PA gedreht
	 */
	public void rotateLeftPA( double da )
	{
		m_SliceController.rotateLeft( da );
	}
	
	
	/**
	 * verschieben TMJ PA rechts
	 * @param dx offset von x
	 * @param dy offset von y
	 */
	public void translateRight( double dx, double dy )
	{
		m_SliceController.translateRight( dx, dy );
	}
	
	/**
	 * verschieben TMJ PA links
	 * @param dx offset von x
	 * @param dy offset von y
	 */
	public void translateLeft( double dx, double dy )
	{
		m_SliceController.translateLeft( dx, dy );
	}
	
	/**
	 * Beendet das Editieren des TMJ PA
	 */
	public void PAEditDone()
	{
		m_SliceController.PAEditDone();
	}

	public void setHighlitedSection( int index, String panelKey )
	{
		m_SliceController.setHighlitedSection( index, panelKey );
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	/////////////////////////  override     setModus in CubeViewPaneltmj	////////////
	//////////////////////////////////////////////////////////////////////////////////
	/**
	 * Creating new Length via the AnnotationController
	 * @param moduleKey			the key of the module in which the new annotation is created
	 * @param slice			slice of the viewer
	 * @return Erstelle eine neue Laenge und gibt diese Laenge fuer weitere Verarbeitung zurueck
	 */
	public Length2D newLength(String moduleKey, int slice)
	{
		return m_AnnoController.createNewLength(moduleKey, slice);
	}
	
	/**
	 * Erstellt eine neue Angle via the AnnotationController
	 * und gibt diese Angle fuer weitere Verarbeitung zurueck
	 * @param moduleKey			the key of the module in which the new annotation is created
	 * @param slice			slice of the viewer
	 * @return Angle2D
	 */
	public Angle2D newAngle(String moduleKey, int slice)
	{
		return m_AnnoController.createNewAngle(moduleKey, slice);			
	}

	/**
	 * Erstellt eine neue Text oder Arrow via the AnnotationController
	 * und gibt dieser fuer weitere Verarbeitung zurueck
	 * @param moduleKey		the key of the module in which the new annotation is created
	 * @param slice		slice der Panel
	 * @param style		TEXT or ARROW von ActionController
	 * @return Text2D
	 */
	public Text2D newText(String moduleKey, int slice, int style)
	{
		return m_AnnoController.createNewText(moduleKey, slice, style);			
	}

	/**
	 * Creates new 2DROI via the AnnotationController
	 * @param moduleKey		the key of the module in which the new annotation is created
	 * @param slice		slice of the viewer
	 * @param style		ROI type from ActionController
	 * @return ROI2D
	 */
	public ROI2D new2DROI(String moduleKey, int slice, int style)
	{
		return m_AnnoController.createNew2DROI(moduleKey, slice, style);
	}

	/**
	 * Stores a length annotation
	 */
	public void storeLength()
	{
		m_AnnoController.storeLength();
	}
	
	/**
	 * Stores an angle annotation
	 */
	public void storeAngle()
	{
		m_AnnoController.storeAngle();
	}
	

	/**
	 * Stores the ROI annotation
	 * @param isSquare true for the rectangle mode, false for the ellipse mode
	 */
	public void storeROI( boolean isSquare)
	{
		m_AnnoController.storeROI();
		// After storing, the rectangle or ellipse mode is sent with false. Codes 64 and 65 are the
		// same ones setAddRectangleMode and setAddEllipseMode use.
		if (isSquare)
			fireModeChangeEvent(64, false);
		else
			fireModeChangeEvent(65, false);
	}
	
	/**
	 * Stores a text or arrow annotation
	 * @param isTxt true for the text mode, false for the arrow mode
	 */
	public void storeText( boolean isTxt )
	{
		m_AnnoController.storeText();
		// After storing, the text or arrow mode is sent with false. Codes 61 and 62 are the same
		// ones setAddTextMode and setAddArrowMode use.
		if (isTxt)
			fireModeChangeEvent(61, false);
		else
			fireModeChangeEvent(62, false);
	}	
	
	/**
	 * Editieren einer vom User erzeugten Annotation,
	 * wird an Annotation Controller weitergeleitet
	 * @param len Laenge
	 */
	public void moveLength(Length2D len)
	{
		m_AnnoController.moveLength(len);
	}
	
	/**
	 * Editieren einer vom User erzeugten Annotation,
	 * wird an Annotation Controller weitergeleitet
	 * @param ang Die Angle
	 */
	public void moveAngle(Angle2D ang)
	{
		m_AnnoController.moveAngle(ang);
	}
	
	/**
	 * Editieren einer vom User erzeugten Annotation,
	 * wird an Annotation Controller weitergeleitet
	 * @param text Der Text
	 */
	public void moveText(Text2D text)
	{
		m_AnnoController.updateText(text);
	}
	
	/**
	 * Editieren einer vom User erzeugten Annotation,
	 * wird an Annotation Controller weitergeleitet<BR>
	 * Updatet eine ROI
	 * @param roi 2D Roi
	 */
	public void moveROI(ROI2D roi)
	{
		m_AnnoController.updateROI(roi);
	}

	
	///////////////////////////////////////////////////////////////////////////////////
	/////////////////////////  override     setModus in CubeViewPanel	//////////////
	//////////////////////////////////////////////////////////////////////////////////
	
	public void setCubeEditMode( boolean value )
	{
		// conclude() is called before the mode event here and in every other mode setter, so the
		// annotation controller has settled before listeners switch mode.
		m_AnnoController.conclude();
		fireModeChangeEvent(27, value);
		
	}
	
	public void setAddTextMode( boolean value )
	{
		// The annotation and measurement modes switch the overlay on first; cube edit mode does
		// not.
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(61, value);
		
	}
	
	public void setAddArrowMode( boolean value )
	{
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(62, value);
		
	}
	
	public void setAddRectangleMode( boolean value )
	{
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(64, value);
		
	}
	
	public void setAddEllipseMode( boolean value )
	{
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(65, value);
		
	}
	
	public void setAngleMeasureMode( boolean value )
	{
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(23, value);
		
	}
	
	public void setLengthMeasureMode( boolean value )
	{
		showOverlay(true);
		m_AnnoController.conclude();
		// Single length and poly length share code 24; only the third argument tells them apart.
		fireModeChangeEvent(24, value, false);		
	}
	
	public void setPolyLengthMeasureMode( boolean value )
	{
		showOverlay(true);
		m_AnnoController.conclude();
		fireModeChangeEvent(24, value, true);		
	}

	public void setTMJLockMode( boolean value )
	{
		// Generation is switched off around setLockMode and back on only when locking. Unlocking
		// leaves the generation state untouched, and after locking generation is on even if it was
		// off before.
		if (value == true)
			setGenerationState(false);
		
		m_SliceController.setLockMode( value );
		
		if (value == true)
			setGenerationState(true);

		fireModeChangeEvent(51, value);		
	}
	
	public void setDefaultEditState()
	{
		m_AnnoController.conclude();
		fireModeChangeEvent(32, true);
	}
	
	

	/**
	 * Setzt die Data Range auf neues min/max
	 * @param min Minimale
	 * @param max Maximale
	 */
	public void setDataRange( int min, int max)
	{
		m_SliceController.setDataRange( min, max );
	}

	/**
	 * Setzt Dicke der Scheibe
	 * @param thickness Dicke des Panels
	 */
	public void setThickness(int thickness)
	{
		m_SliceController.setThickness( thickness );
	}
	
	/**
	 * Getter Methode
	 * @return int Minimale der Data Range
	 */
	public int getDataRangeMin()
	{
		return m_SliceController.getDataRangeMin();
	}
	
	/**
	 * Getter Methode
	 * @return int Maximale der Data Range
	 */
	public int getDataRangeMax()
	{
		return m_SliceController.getDataRangeMax();
	}

	/**
	 * Setze Axial Slice
	 * @param slice Wert des Axial Slice
	 * @param isAdjusting Wird gerade eingestellt (ein) oder gesetzt aus true nach false (aus)
	 */
	public void setAxialSlice(int slice, boolean isAdjusting)
	{
		m_SliceController.setAxialSlice( slice, isAdjusting );
		// The slice is moved first, then the annotation controller concludes, so it concludes
		// against the new slice.
		m_AnnoController.conclude();		
	}
	
	/**
	 * Regeneriert die Daten im SliceController und im AnnotationController
	 */
	public void regenerate()
	{
		m_SliceController.regenerate();
		m_AnnoController.regenerate();			
	}
	
	/**
	 * Sendet die Aenderung des Full Range Print Modus an die Listener
	 * @param value Full Range Print ein/aus
	 */
	public void setFullRangePrint(boolean value)
	{
		fireModeChangeEvent(58, value);
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////       Getter and setter Method	        ///////////////////////// //
	/////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Getter Methode fuer einzelne Parameter der Panel
	 * @return DataRange
	 * @param panelKey Key of the panel for which the value is needed
	 */
	
	public double getDataRange(String panelKey)
	{
		return m_SliceController.getDataRange(panelKey);
	}
	
	/**
	 * Getter Methode fuer einzelne Parameter der Panel
	 * @return Current slice
	 * @param panelKey Key of the panel for which the value is needed
	 */
	
	public double getCurrentSlice(String panelKey)
	{
		return m_SliceController.getCurrentSlice(panelKey);
	}
	
	/**
	 * Getter Methode fuer einzelne Parameter der Panel
	 * @return Panel breite
	 * @param slicesCount Slice
	 * @param panelKey Key of the panel for which the value is needed
	 */
	
	public int getSliceWidth(int slicesCount, String panelKey)
	{
		return m_SliceController.getSliceWidth(slicesCount, panelKey);
	}

	/**
	 * Aendere Slice innerhalb von Panel
	 * @param count Slice
	 * @param panelKey Key des Panels
	 * @param isAdjusting Wird gerade eingestellt
	 */
	public void sliceChange(int count, String panelKey, boolean isAdjusting)
	{
		// Keys ending in "A" go to the axial slice and any other key is treated as a sectional
		// panel. A null key throws NullPointerException.
		if((panelKey.endsWith("A"))) // axiale Panel Keys enden auf "A"
			setAxialSlice(count,isAdjusting);
		else 
			setSectionalSlice(count, isAdjusting, panelKey);
		
		
	}
	
	/**
	 * Setzt Slice innerhalb eines Querschnitts
	 * @param slice Slice
	 * @param adjusting Wird gerade eingestellt
	 * @param panelKey Key des Panels in SliceController
	 */
	public void setSectionalSlice(int slice, boolean adjusting, String panelKey)
	{
		m_SliceController.setSectionalSlice( slice, adjusting, panelKey );
		// As with the axial slice, the slice is moved before the annotation controller concludes.
		m_AnnoController.conclude();
	}

	/**
	 * Getter Method
	 * @return Grid of the panel
	 * @param panelKey Key of the panel
	 */
	
	
	public SliceController.Grid getPanelGrid(String panelKey)
	{
		return m_SliceController.getPanelGrid(panelKey);
	}


	/**
	 * Setter method, regeneriert vorher die Daten
	 * @param count Anzahl
	 * @param rows Zeilen
	 * @param focus Fokus
	 * @param key Key des Panels
	 */
	
	public void setPanelGrid(int count, int rows, int focus, String key)
	{
		// Data is regenerated before the grid changes, not after.
		regenerate();			
		m_SliceController.setPanelGrid(count, rows, focus, key);
	}


	/**
	 * Getter Methode 
	 * @return aktuelle Axial Slice
	 */
	public int getCurrentAxial()
	{
		return m_SliceController.getCurrentAxial();
	}

	/**
	 * Getter Methode 
	 * @return aktuelle Rechte PA Querschnitt
	 */
	public int getCurrentRightPASection()
	{
		return m_SliceController.getCurrentRightPASection();
	}
	
	/**
	 * Getter Methode 
	 * @return aktuelle linke PA Querschnitt
	 */
	public int getCurrentLeftPASection()
	{
		return m_SliceController.getCurrentLeftPASection();
	}

	/**
	 * Getter Methode 
	 * @return aktuelle rechte Querschnitt
	 */
	public int getCurrentRightSection()
	{
		return m_SliceController.getCurrentRightSection();
	}
	
	/**
	 * Getter Methode 
	 * @return aktuelle linke Querschnitt
	 */
	public int getCurrentLeftSection()
	{
		return m_SliceController.getCurrentLeftSection();
	}
	
	
	/**
	 * Getter Methode 
	 * @return Thickness of the panel defined by its key
	 */
	
	public double getThickness(String modulKey)
	{
		return m_SliceController.getThickness(modulKey);
	}
	
	/**
	 * Getter Methode 
	 * @return the distance between the slices in the panel defined by its key
	 */
	public double getDistance(String modulKey)
	{
		return m_SliceController.getDistance(modulKey);
	}

	/**
	 * Getter Methode 
	 * @return thickness of axial slice
	 */
	public double getAxialThickness()
	{
		return m_SliceController.getAxialThickness();
	}
	
	
	/**
	 * Getter Methode 
	 * @return width of section slices
	 * @param modulKey Key of the panel
	 */
	public double getSectionWidth(String modulKey)
	{
		return m_SliceController.getSectionWidth(modulKey); 
	}
	
	/**
	 * Getter Methode 
	 * @return Dicke von Querschnitt Scheibe
	 * @param modulKey Key of the panel
	 */
	public double getSectionThickness(String modulKey)
	{
		return m_SliceController.getSectionThickness(modulKey); 
	}

	/**
	 * Getter Methode 
	 * @return Distance between the slices in section panels
	 * @param modulKey Key of the panel
	 */
	public double getSectionDistance(String modulKey)
	{
		return m_SliceController.getSectionDistance(modulKey); 
	}

	/**
	 * Getter Methode 
	 * @return Distance between the axial slices
	 */
	public double getAxialDistance()
	{
		return m_SliceController.getAxialDistance();
	}

	/**
	 * Getter methode fuer GrafikViewer
	 * @return Crossing Key des Panels
	 * @param panelKey Key of the panel
	 */
	public String getCrossingKey(String panelKey)
	{
		return m_SliceController.getCrossingKey(panelKey);
	}
	// //////////////////////////////////////////////////////////
	// ////////////// change properties of the slices /////////
	// //////////////////////////////////////////////////////////

	
	/**
	 * Methode um die Distanz der Querschnitt Bilder zu veraendern
	 * @param distance Distanz
	 * @param adjusting true, falls man dran arbeitet
	 * @param modulKey Key des Panels
	 */
	public void adjustSectionDistance(double distance, boolean adjusting,
			String modulKey)
	{
		m_SliceController.adjustSectionDistance(distance, adjusting, modulKey);
		
		/*
		 * Falls gesperrt, wird das Paar-Panel ebenfalls angepasst
		 */
		if(m_SliceController.isLocked() == true)
		{
			String pairKey = m_SliceController.getPairKey(modulKey);	
			m_SliceController.adjustSectionDistance(distance, adjusting, pairKey);			
		}
		
	}

	
	/**
	 * Methode um die Dicke der Querschnitt Scheiben zu veraendern
	 * @param thickness Die Dicke
	 * @param adjusting true, falls man dran arbeitet
	 * @param modulKey Key des Panels
	 */
	public void adjustThickness(double thickness, boolean adjusting,
			String modulKey)
	{
		m_SliceController.adjustSectionThickness(thickness, adjusting,
				modulKey);
		
		/*
		 * Falls gesperrt, wird das Paar-Panel ebenfalls angepasst
		 */
		if(m_SliceController.isLocked() == true)		
			m_SliceController.adjustSectionThickness(thickness, adjusting,
					m_SliceController.getPairKey(modulKey));
		
	}

	/**
	 * Methode um die Breite von Querschnitt Scheiben zu veraendern
	 * @param thickness Die Breite
	 * @param adjusting Adjusting von Slider
	 * @param modulKey Key des Panels
	 */
	public void adjustSectionWidth(double thickness, boolean adjusting,
			String modulKey)
	{
		m_SliceController.adjustSectionWidth(thickness, adjusting,
				modulKey);
		/*
		 * Falls gesperrt und ein Paar-Panel existiert, wird es ebenfalls angepasst
		 */
		if(m_SliceController.isLocked() == true)
		{
			// The width is mirrored only if a pair exists for this key.
			if(m_SliceController.pairExist(modulKey))			
			m_SliceController.adjustSectionWidth(thickness, adjusting,
						m_SliceController.getPairKey(modulKey));
		}
		
	}

	
	/**
	 * Methode um slice Distanz als Reihe Parallelschnitt Bilder zu veraendern
	 * @param distance Distanz
	 * @param adjusting true, falls man dran arbeitet
	 * 
	 */
	public void adjustAxialDistance(double distance, boolean adjusting)
	{
		m_SliceController.adjustAxialDistance(distance, adjusting);

	}

	
	/**
	 * Maximiert einen Querschnitt oder PA Panel bzw. stellt alle wieder her
	 * @param max true zum Maximieren
	 * @param panelSelection Key des Panels
	 */
	public void maximizeCrossSection(boolean max, String panelSelection)
	{
		// Only CL, CR, PAL and PAR are maximized, and any other key with max true fires nothing.
		// Restoring fires 46 whatever the key, the same code maximizeAxial and maximizePanoramic
		// use.
		if(max == true)
		{
			if(panelSelection.equals("CL"))
			{	
				fireModeChangeEvent(42,max);
			}
			else if(panelSelection.equals("CR"))
			{
				fireModeChangeEvent(43,max);
			}
			else if(panelSelection.equals("PAL"))
			{
				fireModeChangeEvent(44,max);
			}
			else if(panelSelection.equals("PAR"))
			{
				fireModeChangeEvent(45,max);
			}
		}
		else
			fireModeChangeEvent(46,max);
		
	}

	/**
	 * Maximiert das Axial Panel bzw. stellt alle wieder her
	 * @param max true zum Maximieren
	 */
	
	public void maximizeAxial(boolean max)
	{
		if(max == true)
			fireModeChangeEvent(37,max);
		else
			fireModeChangeEvent(46,max);
	}

	/**
	 * Maximiert das Panoramic Panel bzw. stellt alle wieder her
	 * @param max true zum Maximieren
	 */
	public void maximizePanoramic(boolean max)
	{
		if(max == true)
			fireModeChangeEvent(40,max);
		else
			fireModeChangeEvent(46,max);
	}

	public void setPADrawingMode( boolean value, boolean isRightPA )
	{
		m_AnnoController.conclude();		
		// The right PA uses code 50 and the left PA uses 49.
		if(isRightPA)
			fireModeChangeEvent(50, value);
		else
			fireModeChangeEvent(49, value);
	}

	
	public void showPA( boolean value)
	{
		fireModeChangeEvent(55, value);
	}
	
	public void showAllPA( boolean value)
	{
		fireModeChangeEvent(56, value);
	}

	/**
	 * Sets value for global settings: m_ShowAllCrossings
	 * @param value anzeigen oder nicht
	 */
	public void showAllSections(boolean value)
	{
		fireModeChangeEvent(10, value);
	}

	/**
	 * Sets value for global settings: m_ShowCrossings
	 * @param value anzeigen oder nicht
	 */
	public void showSections(boolean value)
	{
		fireModeChangeEvent(15, value);
	}

	public void showAxialCursor(boolean value)
	{
		fireModeChangeEvent(13, value);
	}

	public void showOrdinalSectionLabels(boolean value)
	{
		fireModeChangeEvent(16, value);
	}

	// //////////////////////////////////////////////////////////
	// ////////////////// Help function ///////////////////////
	// //////////////////////////////////////////////////////////
	public void quickshot( String key, boolean forPrint )
	{
		// The panel key travels with the event, and forPrint is sent as the event value.
		fireModeChangeEvent(60, forPrint, key);
	}
}
