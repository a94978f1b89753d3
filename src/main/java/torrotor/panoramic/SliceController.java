/*
 * Holds the shared viewing state of a three-axis volume view: the current slice index per axis,
 * slab thickness and spacing per axis, a crop box in both data and screen units, highlighted
 * indices and per-module panel grids. Most mutators then broadcast a numbered SliceChangeEvent to
 * the registered listeners. Callers name an axis either by a CubeOrientation direction constant or
 * by the module key "X", "Y" or "Z", which map to sagittal, coronal and axial. Sizes start at
 * zero, so sliceChange accepts nothing until resetData stores the volume dimensions. Cropping
 * takes two calls: setCropInit fixes the origins, then setCropDx fixes the extents, and neither
 * fires an event, so cropAreaChanged announces the result.
 */
package torrotor.panoramic;

import java.util.Hashtable;

import javax.swing.event.EventListenerList;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;

public class SliceController
{
    protected ImageController m_ImageController;
    /**
     * Slab thickness as a count of slices. The per-axis thickness fields below hold it in physical
     * units, equal to this count times m_PixelSize.
     */
    protected int m_Thickness = 1;
    protected double m_PixelSize = 1.0d;
    /**
     * Volume dimensions in voxels. They bound the slice indices that sliceChange accepts and give
     * the full-volume crop in setDefaultState.
     */
    protected int m_XSize = 0;
    protected int m_YSize = 0;
    protected int m_ZSize = 0;

    protected int m_SliceX;
    protected int m_SliceY;
    protected int m_SliceZ;

    /**
     * Physical spacing per plane, set separately by the adjust methods. Axial, coronal and
     * sagittal correspond to module keys "Z", "Y" and "X".
     */
    protected double m_AxialDistance = 2.0d;
    protected double m_SagittalDistance = 2.0d;
    protected double m_CoronalDistance = 2.0d;
    protected double m_AxialThickness = 0.3d;
    protected double m_SagittalThickness = 0.3d;
    protected double m_CoronalThickness = 0.3d;

    protected CubeOrientation m_Orientation;

    protected EventListenerList m_EventListeners = new EventListenerList();
    protected double m_CropDx;
    protected double m_CropDy;
    
    /**
     * Crop box origin and extent in data coordinates. The extents may be negative when set from a
     * drag.
     */
    protected double m_CropOriginX = 0.0;
    protected double m_CropOriginY = 0.0;
    protected double m_CropOriginZ = 0.0;
    protected double m_CropX = 0.0;
    protected double m_CropY = 0.0;
    protected double m_CropZ = 0.0;
    
    /**
     * The same crop box measured in screen units, as passed in by the panel doing the cropping.
     */
    protected double m_ScreenCropOriginX = 0.0;
    protected double m_ScreenCropOriginY = 0.0;
    protected double m_ScreenCropOriginZ = 0.0;
    protected double m_ScreenCropX = 0.0;
    protected double m_ScreenCropY = 0.0;
    protected double m_ScreenCropZ = 0.0;

    /**
     * Per-axis flags that stop setCropInit and setCropDx from overwriting that axis's origin or
     * extent once a crop has fixed it. setDefaultState clears them.
     */
    boolean m_XCropSet = false;
    boolean m_YCropSet = false;
    boolean m_ZCropSet = false;
    
    /**
     * Panel layout for each module key, stored by setPanelGrid.
     */
    protected Hashtable<String, Grid> m_GridInfo;
    
    /**
     * Highlighted slice indices per plane. They start at -1 and change only through the setters
     * below.
     */
    private int m_HighlightedAxial = -1;
    private int m_HighlightedCoronal = -1;
    private int m_HighlightedSagittal = -1;
    
    /**
     * Registers this controller with the orientation so the orientation can reach it. The image
     * controller supplies the default thickness in resetData.
     */
    public SliceController(ImageController imageController, CubeOrientation orient) {
        m_Orientation = orient;
        m_Orientation.addSliceController(this);
        m_ImageController = imageController;
        m_GridInfo = new Hashtable<>();
    }

    /**
     * Replaces the stored grid, and fires event type 29 with the module key, only when the key is
     * new or its panel or row count differs. A change of focus alone is ignored, so the stored
     * focus stays as first given.
     */
    public void setPanelGrid(int panelCnt, int rowCnt, int focus, String moduleKey) {
    	if (!m_GridInfo.containsKey(moduleKey)) {
    		m_GridInfo.put(moduleKey, new Grid(moduleKey, panelCnt, rowCnt, focus));
    		fireSliceChangeEvent(29, moduleKey);
    	}
    	else {
    		Grid grid = m_GridInfo.get(moduleKey);
    		int oldPanelCnt = grid.getPanelCnt();
    		int oldRowCnt = grid.getRowCnt();
    		if (!((oldPanelCnt == panelCnt) && (oldRowCnt == rowCnt))) {
    			m_GridInfo.remove(grid);
        		m_GridInfo.put(moduleKey, new Grid(moduleKey, panelCnt, rowCnt, focus));
        		fireSliceChangeEvent(29, moduleKey);
    		}
    	}
    }
    
    /**
     * Returns a new 1x1 grid with focus 0 for an unknown key without storing it, so repeated calls
     * give distinct objects.
     */
    public Grid getPanelGrid(String moduleKey) {
        if (m_GridInfo.containsKey(moduleKey)) {
            return m_GridInfo.get(moduleKey);
        }
        else {
        	return new Grid(moduleKey, 1, 1, 0);
        }
    }

    /**
     * Maps DIR_X, DIR_Y and DIR_Z to the keys "X", "Y" and "Z". Any other object yields null.
     */
    public Grid getPanelGrid(Object dir) {
		if (dir == CubeOrientation.DIR_X)
		    return getPanelGrid("X");
		else if (dir == CubeOrientation.DIR_Y)
		    return getPanelGrid("Y");
		else if (dir == CubeOrientation.DIR_Z)
		    return getPanelGrid("Z");
		else
		    return null;
    }
	
    public double getPixelSize() {
        return m_PixelSize;
    }

    /**
     * Recomputes all three physical thicknesses from the slice count. For example, 3 slices at
     * pixel size 0.5 gives 1.5.
     */
    public void setThickness(int thickness) {
        m_Thickness = thickness;
        m_SagittalThickness = ((double) thickness) * m_PixelSize;
        m_AxialThickness = ((double) thickness) * m_PixelSize;
        m_CoronalThickness = ((double) thickness) * m_PixelSize;
        fireSliceChangeEvent(12, false);
    }


    public void clearData() {
        fireSliceChangeEvent(20, false);
    }

    public void cubeTurned() {
        fireSliceChangeEvent(19, false);
    }


    /**
     * Centres every slice by integer division, so a size of 255 gives index 127. A negative
     * thickness from the image controller falls back to 2 slices before the conversion to physical
     * units.
     */
    public void resetData(int xSize, int ySize, int zSize, double pixelSize) {
        m_PixelSize = pixelSize;
        m_XSize = xSize;
        m_YSize = ySize;
        m_ZSize = zSize;
        m_SliceX = m_XSize / 2;
        m_SliceY = m_YSize / 2;
        m_SliceZ = m_ZSize / 2;
        m_Thickness = m_ImageController.getThickness();
        if (m_Thickness < 0) {
            m_Thickness = 2;
        }
        m_SagittalThickness = ((double) m_Thickness) * m_PixelSize;
        m_AxialThickness = ((double) m_Thickness) * m_PixelSize;
        m_CoronalThickness = ((double) m_Thickness) * m_PixelSize;

        fireSliceChangeEvent(18, false);
    }

    /**
     * Recentres the slices and makes the crop box the whole volume. Thickness and distances are
     * left as they are.
     */
    public void setDefaultState() {
        m_SliceX = m_XSize / 2;
        m_SliceY = m_YSize / 2;
        m_SliceZ = m_ZSize / 2;
        m_CropOriginX = 0.0d;
        m_CropOriginY = 0.0d;
        m_CropOriginZ = 0.0d;
        m_CropX = m_XSize;
        m_CropY = m_YSize;
        m_CropZ = m_ZSize;
        m_XCropSet = false;
        m_YCropSet = false;
        m_ZCropSet = false;

        fireSliceChangeEvent(27, false);
    }
    
    public void showAllSlices() {
    }

    public void lookUpTableChanged() {
        fireSliceChangeEvent(21, false);
    }

    public void panelResized() {
        fireSliceChangeEvent(28, false);
    }

    public void cubeExplored() {
        fireSliceChangeEvent(22, false);
    }

    /**
     * Stores the two in-plane origins of the dragged panel on the axes it shows. For example, a
     * DIR_X panel shows Y across and Z down. If that panel's own depth axis has no crop yet, the
     * depth origin is centred on the current slice using half the absolute crop extent. For
     * example, with slice 100 and extent 40, half is 20, the origin is 80 and, with divisor 2, the
     * screen origin is 40.
     */
    public void setCropInit(Object direction, double cropOriginX, double cropOriginY, double screenCropOriginX, double screenCropOriginY, double divisor) {
		if (direction == CubeOrientation.DIR_X) {
	        m_CropOriginY = cropOriginX;
	        m_CropOriginZ = cropOriginY;

	        m_ScreenCropOriginY = screenCropOriginX;
	        m_ScreenCropOriginZ = screenCropOriginY;

	        // no crop chosen for this axis yet: center it around the current slice
	        if (! m_XCropSet) {
		        double half = m_CropY;
		        if (half < 0.0d) {
		            half = -half;
		        }
		        
		        half = half / 2.0d;
		        m_CropOriginX = ((double) m_SliceX - half);
		        
		        m_ScreenCropOriginX = ((m_SliceX - half) / divisor);
	        }
        }
        
		if (direction == CubeOrientation.DIR_Y) {
	        m_CropOriginX = cropOriginX;
	        m_CropOriginZ = cropOriginY;
	        
	        m_ScreenCropOriginX = screenCropOriginX;
	        m_ScreenCropOriginZ = screenCropOriginY;


	        if (! m_YCropSet) {
		        double half = m_CropX;
		        if (half < 0.0d) {
		            half = -half;
		        }
		        half = half / 2.0d;
	        	m_CropOriginY = ((double) m_SliceY - half);
	        	
	        	m_ScreenCropOriginY = ((m_SliceY - half) / divisor);
	        }
        }
        
		if (direction == CubeOrientation.DIR_Z) {
	        m_CropOriginX = cropOriginX;
	        m_CropOriginY = cropOriginY;
	        
	        m_ScreenCropOriginX = screenCropOriginX;
	        m_ScreenCropOriginY = screenCropOriginY;

	        if (! m_ZCropSet) {
		        double half = m_CropX;
		        if (half < 0.0d) {
		            half = -half;
		        }
		        half = half / 2.0d;
	        	m_CropOriginZ = ((double) m_SliceZ - half);
	        	
	        	m_ScreenCropOriginZ = ((m_SliceZ - half) / divisor);
	        }
        }
    }

    /**
     * Stores the two in-plane extents and marks both in-plane axes as cropped. The depth extent is
     * seeded from the absolute dx only while the depth axis is still uncropped. For example, with
     * DIR_Z, dx -30 and dy 20 on a fresh state, CropX is -30, CropY is 20 and CropZ is 30.
     */
    public void setCropDx(Object direction, double dx, double dy, double screen_dx, double screen_dy) {
        if (direction == CubeOrientation.DIR_X) {
            m_YCropSet = true;
            m_ZCropSet = true;

            m_CropY = dx;
            m_CropZ = dy;
            
            if (!m_XCropSet) {
        		m_CropX = dx;
                if (m_CropX < 0.0d) {
                    m_CropX = -m_CropX;
                }
            }
            
        	m_ScreenCropY = screen_dx;
        	m_ScreenCropZ = screen_dy;
        	
        	if (! m_XCropSet) {
                m_ScreenCropX = screen_dx;
                if (m_ScreenCropX < 0.0d) {
                    m_ScreenCropX = -m_ScreenCropX;
                }
            }
        	
        }
		
        if (direction == CubeOrientation.DIR_Y) {
            m_XCropSet = true;
            m_ZCropSet = true;
            
            m_CropX = dx;
            m_CropZ = dy;
            
            if (!m_YCropSet) {
                m_CropY = dx;
                if (m_CropY < 0.0d) {
                    m_CropY = -m_CropY;
                }
            }
            
        	m_ScreenCropX = screen_dx;
        	m_ScreenCropZ = screen_dy;
        	
        	if (! m_YCropSet) {
                m_ScreenCropY = screen_dx;
                if (m_ScreenCropY < 0.0d) {
                    m_ScreenCropY = -m_ScreenCropY;
                }
            }
        }
		
        if (direction == CubeOrientation.DIR_Z) {
            m_XCropSet = true;
            m_YCropSet = true;
            
            m_CropX = dx;
            m_CropY = dy;

            if (!m_ZCropSet) {
                m_CropZ = dx;
                if (m_CropZ < 0.0d) {
                    m_CropZ = -m_CropZ;
                }
            }
            
        	m_ScreenCropX = screen_dx;
        	m_ScreenCropY = screen_dy;
        	
        	if (! m_ZCropSet) {
                m_ScreenCropZ = screen_dx;
                if (m_ScreenCropZ < 0.0d) {
                    m_ScreenCropZ = -m_ScreenCropZ;
                }
            }
        }
    }

    public double getCropOriginX() {
        return m_CropOriginX;
    }

    public double getCropOriginY() {
        return m_CropOriginY;
    }

    public double getCropOriginZ() {
        return m_CropOriginZ;
    }

    public double getCropX() {
        return m_CropX;
    }

    public double getCropY() {
        return m_CropY;
    }

    public double getCropZ() {
        return m_CropZ;
    }


	/**
	 * Screen getters translate back to panel coordinates. DIR_X panels use Y across and Z down,
	 * DIR_Y panels use X and Z, and DIR_Z panels use X and Y. Any other direction gives -1.
	 */
	public double getScreenCropOriginX(Object direction) {
		if (direction == CubeOrientation.DIR_X) {
		    return m_ScreenCropOriginY;
		}
		else if (direction == CubeOrientation.DIR_Y) {
		    return m_ScreenCropOriginX;
		}
		else if (direction == CubeOrientation.DIR_Z) {
		    return m_ScreenCropOriginX;
		}
		else
		    return -1.0d;
	}
	
	public double getScreenCropOriginY(Object direction) {
		if (direction == CubeOrientation.DIR_X) {
		    return m_ScreenCropOriginZ;
		}
		else if (direction == CubeOrientation.DIR_Y) {
		    return m_ScreenCropOriginZ;
		}
		else if (direction == CubeOrientation.DIR_Z) {
		    return m_ScreenCropOriginY;
		}
		else
		    return -1.0d;
	}
	
	public double getScreenCropWidth(Object direction) {
		if (direction == CubeOrientation.DIR_X) {
		    return m_ScreenCropY;
		}
		else if (direction == CubeOrientation.DIR_Y) {
		    return m_ScreenCropX;
		}
		else if (direction == CubeOrientation.DIR_Z) {
		    return m_ScreenCropX;
		}
		else
		    return -1.0d;
	}

	/**
	 * DIR_X and DIR_Y panels both report the Z extent as their height.
	 */
	public double getScreenCropHeight(Object direction) {
		if (direction == CubeOrientation.DIR_X) {
		    return m_ScreenCropZ;
		}
		else if (direction == CubeOrientation.DIR_Y) {
		    return m_ScreenCropZ;
		}
		else if (direction == CubeOrientation.DIR_Z) {
		    return m_ScreenCropY;
		}
		else
		    return -1.0d;
    }
    
	public void cropAreaChanged(boolean changeOn) {
        fireSliceChangeEvent(26, changeOn);
    }

    /**
     * Accepts only indices from 0 to size-1 for the named axis. For example, 256 on an axis of
     * size 256 is silently dropped with no event. Each axis fires its own event type: 23, 24 or
     * 25.
     */
    public void sliceChange(int slice, String moduleKey, boolean changeOn) {
        if (moduleKey.equals("X") && slice > -1 && slice < m_XSize) {
            m_SliceX = slice;
            fireSliceChangeEvent(23, changeOn);
        }
        else if (moduleKey.equals("Y") && slice > -1 && slice < m_YSize) {
            m_SliceY = slice;
            fireSliceChangeEvent(24, changeOn);
        }
        else if (moduleKey.equals("Z") && slice > -1 && slice < m_ZSize) {
            m_SliceZ = slice;
            fireSliceChangeEvent(25, changeOn);
        }
    }

    /**
     * Returns -1 for anything other than the three direction constants.
     */
    public int getSlice(Object direction) {
        if (direction == CubeOrientation.DIR_X) {
            return m_SliceX;
        }
        else if (direction == CubeOrientation.DIR_Y) {
            return m_SliceY;
        }
        else if (direction == CubeOrientation.DIR_Z) {
            return m_SliceZ;
        }
        else {
            return -1;
        }
    }

    public int getCurrentAxial() {
        return m_SliceZ;
    }

    public int getDataRangeMin() {
        return 0;
    }

    /**
     * The reported range is the axial one: from 0 to the Z size.
     */
    public int getDataRangeMax() {
        return m_ZSize;
    }

    /**
     * Unlike getDistance and getThickness, an unknown key throws instead of returning -1.
     */
    public double getDataRange(String moduleKey) {
	if (moduleKey.equals("X")) {
	    return m_XSize;
	}
	else if (moduleKey.equals("Y")) {
	    return m_YSize;
	}
	else if (moduleKey.equals("Z")) {
	    return m_ZSize;
	}
	
	throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
    }
    
    public double getCurrentSlice(String moduleKey) {
	if (moduleKey.equals("X")) {
	    return m_SliceX;
	}
	else if (moduleKey.equals("Y")) {
	    return m_SliceY;
	} 
	else if (moduleKey.equals("Z")) {
	    return m_SliceZ;
	}
	
	throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
    }

    public int getSliceWidth(int slice, String moduleKey) {
	
	throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
    }

    public void adjustAxialThickness(double value, boolean changeOn) {
        m_AxialThickness = value;
        fireSliceChangeEvent(7, changeOn);
    }

    public void adjustCoronalThickness(double value, boolean changeOn) {
        m_CoronalThickness = value;
        fireSliceChangeEvent(9, changeOn);
    }

    public void adjustSagittalThickness(double value, boolean changeOn) {
        m_SagittalThickness = value;
        fireSliceChangeEvent(8, changeOn);
    }

    /**
     * Event type 11 fires even for an unknown key, when nothing was changed.
     */
    public void adjustDistance(double value, boolean changeOn, String moduleKey) {
        if (moduleKey.equals("X")) {
            m_SagittalDistance = value;
        }
        else if (moduleKey.equals("Y")) {
            m_CoronalDistance = value;
        }
        else if (moduleKey.equals("Z")) {
            m_AxialDistance = value;
        }
        fireSliceChangeEvent(11, changeOn);
    }

    public void adjustAxialDistance(double value, boolean changeOn) {
        m_AxialDistance = value;
        fireSliceChangeEvent(11, changeOn);
    }

    public void adjustCoronalDistance(double value, boolean changeOn) {
        m_CoronalDistance = value;
        fireSliceChangeEvent(11, changeOn);
    }

    public void adjustSagittalDistance(double value, boolean changeOn) {
        m_SagittalDistance = value;
        fireSliceChangeEvent(11, changeOn);
    }

    /**
     * Maps DIR_X to sagittal, DIR_Y to coronal and DIR_Z to axial, or returns -1 for any other
     * object.
     */
    public double getDistance(Object direction) {
        if (direction == CubeOrientation.DIR_X) {
            return getSagittalDistance();
        }
        else if (direction == CubeOrientation.DIR_Y) {
            return getCoronalDistance();
        }
        else if (direction == CubeOrientation.DIR_Z) {
            return getAxialDistance();
        }
        else {
            return -1.0D;
        }
    }

    public double getDistance(String moduleKey) {
        if (moduleKey.equals("X")) {
            return getSagittalDistance();
        }
        else if (moduleKey.equals("Y")) {
            return getCoronalDistance();
        }
        else if (moduleKey.equals("Z")) {
            return getAxialDistance();
        }
        else {
            return -1.0D;
        }
    }

    public double getAxialDistance() {
        return m_AxialDistance;
    }

    public double getSagittalDistance() {
        return m_SagittalDistance;
    }

    public double getCoronalDistance() {
        return m_CoronalDistance;
    }

    public double getAxialThickness() {
        return m_AxialThickness;
    }

    public double getSagittalThickness() {
        return m_SagittalThickness;
    }

    public double getCoronalThickness() {
        return m_CoronalThickness;
    }

    /**
     * Uses the same key mapping as getDistance, returning -1 for an unknown key.
     */
    public double getThickness(String moduleKey) {
	if (moduleKey.equals("X")) {
	    return getSagittalThickness();
	} 
	else if (moduleKey.equals("Y")) {
	    return getCoronalThickness();
	} 
	else if (moduleKey.equals("Z")) {
	    return getAxialThickness();
	} 
	else {
	    return -1.0D;
	}
    }

    /**
     * Fires event type 37 only when the value actually changes. The coronal and sagittal setters
     * share this type, so listeners must query which plane changed.
     */
    public void setHighlightedAxial(int highlightedAxial) {
        if(m_HighlightedAxial != highlightedAxial) {
            m_HighlightedAxial = highlightedAxial;
            fireSliceChangeEvent(37, false);
        }
    }
    
    public void setHighlightedCoronal(int highlightedCoronal) {
        if(m_HighlightedCoronal != highlightedCoronal) {
            m_HighlightedCoronal = highlightedCoronal;
            fireSliceChangeEvent(37, false);
        }
    }

    public void setHighlightedSagittal(int highlightedSagittal) {
        if(m_HighlightedSagittal != highlightedSagittal) {
            m_HighlightedSagittal = highlightedSagittal;
            fireSliceChangeEvent(37, false);
        }
    }

    /**
     * Returns -1 for an unknown direction, which is also the starting value of each highlight.
     */
    public int getHighlightedIndex(Object direction) {
    	if (direction == CubeOrientation.DIR_X) {
    	    return getHighlightedSagittal();
    	}
    	else if (direction == CubeOrientation.DIR_Y) {
    	    return getHighlightedCoronal();
    	}
    	else if (direction == CubeOrientation.DIR_Z) {
    	    return getHighlightedAxial();
    	}
    	else {
    	    return -1;
    	}
    }

    public int getHighlightedAxial() {
        return m_HighlightedAxial;
    }
    
    public int getHighlightedCoronal() {
        return m_HighlightedCoronal;
    }

    public int getHighlightedSagittal() {
        return m_HighlightedSagittal;
    }
    
    /**
     * A null literal cannot bind to the boolean overload, so this resolves to the String overload
     * with a null module key.
     */
    public void regenerate()
    {
    	this.fireSliceChangeEvent(38, null);
    }
    
    /**
     * EventListenerList stores alternating class and listener entries. Comparing every entry with
     * equals rejects a listener that is already registered, so it is notified once per event.
     */
    public void addSliceChangeListener(SliceChangeListener scl) {
        Object[] listeners = m_EventListeners.getListenerList();
        for (Object listener : listeners) {
        	if (listener.equals(scl)) {
        	    return;
        	}
        }
        
        m_EventListeners.add(SliceChangeListener.class, scl);
    }
    
    public void removeSliceChangeListener(SliceChangeListener scl) {
        m_EventListeners.remove(SliceChangeListener.class, scl);
    }
    
    /**
     * Walks the pair array from the end in steps of two, so the most recently added listener is
     * notified first. Each listener receives the same event object.
     */
    public void fireSliceChangeEvent(int eventType, boolean changeOn) {
        SliceChangeEvent sce = new SliceChangeEvent(this, eventType, changeOn);
        Object[] listeners = m_EventListeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
        	if (listeners[i] == SliceChangeListener.class) {
        	    ((SliceChangeListener) listeners[i + 1]).sliceChangePerformed(sce);
        	}
        }
    }
	

    /**
     * Carries a module key instead of a change flag. setPanelGrid and regenerate use this
     * overload.
     */
    protected void fireSliceChangeEvent(int eventType, String moduleKey) {
	SliceChangeEvent sce = new SliceChangeEvent(this, eventType, moduleKey);
	Object[] listeners = m_EventListeners.getListenerList();
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == SliceChangeListener.class) {
		((SliceChangeListener) listeners[i + 1]).sliceChangePerformed(sce);
	    }
	}
    }
	

    protected void fireSliceChangeEvent(int eventType, boolean changeOn, String moduleKey) {
	SliceChangeEvent sce = new SliceChangeEvent(this, eventType, changeOn, moduleKey);
	Object[] listeners = m_EventListeners.getListenerList();
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == SliceChangeListener.class) {
		((SliceChangeListener) listeners[i + 1]).sliceChangePerformed(sce);
	    }
	}
    }


    /**
     * Immutable record of a module's panel layout. setPanelGrid replaces the whole object rather
     * than changing it.
     */
    public class Grid {
		String m_ModuleKey;
		int m_PanelCnt;
		int m_RowCnt;
		int m_Focus;
		
		public Grid(String moduleKey, int panelCnt, int rowCnt, int focus) {
			m_ModuleKey = moduleKey;
			m_PanelCnt = panelCnt;
			m_RowCnt = rowCnt;
			m_Focus = focus;
		}
		
		public int getPanelCnt() {
			return m_PanelCnt;
		}
		
		public int getRowCnt() {
			return m_RowCnt;
		}
		
		public int getFocus() {
			return m_Focus;
		}
    }


}
