package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import ralradex.tools.RxTimeTools;

import romexis_lib_imaging.tools.RxPoint2d;
import romexis_lib_imaging.types.CView3d;
import romexis_lib_imaging.typesg.ViewAttrib;

/**
 * This class is model in the MVC model
 */
public class SliceControllerPan extends SliceController
{
    //Enumerated density range slice types
    public static int PANORAMIC = 1, CROSSEC = 2;
    //Panoramic curves
    protected LinkedList<PanoramicCurve> m_PanoramicCurves = new LinkedList<>();
    //Current panoramic
    protected PanoramicCurve m_CurrentPanoramicCurve;
    //Min max values of axial dataset
    protected int m_DataRangeMin = 0, m_DataRangeMax = 0;
    //Ratio between shown image size and real world size. Used to create standard curves
    protected double m_SizeRation = 1;

    //Current axial, sagittal and crossectional slice value indexes
    protected int m_CurrentAxial = 0, m_CurrentSagittal = 0;
    protected double m_CurrentSection;

    //Highlighted slices
    private int m_HighlitedSection = -1;
    private int m_HighlitedAxial = -1;
    private int m_HighlitedSagittal = -1;
    private int m_HighlitedPanorama = -1;

    //sectional variables
    private double m_SectionDistance = 1.5;
    private double m_SectionThickness = 1;
    private double m_SectionWidth = 160;

    protected double m_DefaultPanThickness = 6.4;
    protected double m_DefaultPanDistance = 2;
    protected double m_DefaultSecDistance = 2;
    protected double m_DefaultSecWidth = 30;

    protected double m_AxialThicknessPan = 0.3;
    protected double m_AxialThicknessPlan = 0.3;

    private Vec3[] m_AxialSlice;
    
    protected ArrayList<Vec3[]> m_Sections = new ArrayList<>();
    private LinkedList<CView3d> m_Views;

    private JFrame m_DialogOwner;
    
    protected boolean m_IgnoreDB = true;

    //Standard curves created for the last used image size
    static PanoramicCurve m_standard;
    static PanoramicCurve m_standardV;
    static PanoramicCurve m_standardBox;
    static int m_lastXSize;
    static int m_lastYSize;
    static double m_lastPixelSize;

    public SliceControllerPan(ImageController imageController, CubeOrientation orient, JFrame dialogOwner, boolean ignoreDB)
    {
        super(imageController, orient);
        m_DialogOwner = dialogOwner;
        m_GridInfo.put("CC", new Grid("CC", 5, 1, 2));
        m_IgnoreDB = ignoreDB;
    }

    /**
     * Rebuilds a standard curve when its stored control points differ in count or in any position
     * from those computed for the current image size. m_SizeRation must already be set for that
     * size.
     */
    private void checkDefaultCurve(PanoramicCurve curve, int xSize, int ySize)
    {
        String id = curve.getId();
        LinkedList<Point> scp = null;
        if (id.equals("Standard"))
            scp = createStandardCtrlPoints(xSize, ySize);
        else if (id.equals("Standard V"))
            scp = createStandardVCtrlPoints(xSize, ySize);
        else if (id.equals("Standard box"))
            scp = createStandardBoxCtrlPoints(xSize, ySize);

        LinkedList<Point> cp = curve.getCtrlPoints();
        // A count mismatch decides on its own, which also keeps the element loop below inside both
        // lists.
        if (scp.size() != cp.size())
        {
            curve.createPanoramicCurve(scp);
            System.out.println("Muutettiin kayraa " + id);
            return;
        }

        boolean differ = false;
        for (int i = 0; i < scp.size(); i++)
        {
            // Point.equals compares exact integer coordinates, so any change to the tables or the
            // rounding in the create methods rebuilds every stored standard curve on the next
            // reset.
            if(!scp.get(i).equals(cp.get(i)))
            {
                differ = true;
                break;
            }
        }

        if (differ)
        {
            curve.createPanoramicCurve(scp);
            System.out.println("Muutettiin kayraa " + id);
        }

    }

    /**
     * Function to set data with given parameters. After resetting data for this
     * class fireSliceChangeEvent function is called to inform views that data
     * has been changed. This is called whenever new data is loaded to viewer.
     * After this function is called at least one each of model update functions
     * is called to update view to reflect changes in model.
     *
     * @param xSize Dataset width
     * @param ySize Dataset height
     * @param zSize Amount of slices in dataset
     * @param pixelSize real world pixel size
     * @param target slice type; the current sagittal slice is kept for CROSSEC
     */
    public void resetData(int xSize, int ySize, int zSize, double pixelSize, int target)
    {
        // Must be set before any curve work, because the standard control point methods read it. A
        // dataset whose smaller side is 501 gives 501 / 501.0 = 1.0, and one whose smaller side is
        // 250 gives about 0.499.
        m_SizeRation = (double) Math.min(xSize, ySize) / 501.0;
        m_PixelSize = pixelSize;
        m_DataRangeMin = 0;
        m_DataRangeMax = zSize;
        // For CROSSEC the sagittal position is kept across the reload.
        if (target != CROSSEC)
        {
            m_CurrentSagittal = xSize/2;
        }
        m_XSize = xSize;
        m_YSize = ySize;
        m_ZSize = zSize;
        
        // Holds three unit axes and the volume centre as slice offset, and getAxialAxes returns
        // it. The halves use integer division, so 501 x 501 x 300 gives (250, 250, 150).
        m_AxialSlice = new Vec3[4];
        m_AxialSlice[0] = new Vec3(1, 0, 0);
        m_AxialSlice[1] = new Vec3(0, 1, 0);
        m_AxialSlice[2] = new Vec3(0, 0, 1);
        m_AxialSlice[3] = new Vec3(xSize/2, ySize/2, zSize/2);

        // A stored density range replaces the 0..zSize default before the axial midpoint is taken.
        if (!m_IgnoreDB)
        {
            int[] range = m_ImageController.getDataRange();
            if (range != null)
            {
                m_DataRangeMin = range[0];
                m_DataRangeMax = range[1];
            }
        }
        // This is the range midpoint with integer division, so 40..301 gives 40 + 130 = 170.
        m_CurrentAxial = m_DataRangeMin + (m_DataRangeMax - m_DataRangeMin)/2;

        if (!m_IgnoreDB)
            m_PanoramicCurves = m_ImageController.getPanoramicCurves();
        int currCurve = 0;
        if (m_PanoramicCurves != null && !m_PanoramicCurves.isEmpty())
        {
            // Expects at least three stored curves, with the standard ones first. Each is
            // regenerated for this size and flagged as standard.
            for (int i = 0; i < 3; i++)
            {
                PanoramicCurve curve = m_PanoramicCurves.get(i);
                checkDefaultCurve(curve, xSize, ySize);
                m_PanoramicCurves.get(i).setAsStandard();
            }
            if (currCurve < 0)
                currCurve = 0;

            if(currCurve >= 0)
            {
                m_CurrentPanoramicCurve = m_PanoramicCurves.get(currCurve);
                m_SectionDistance = m_CurrentPanoramicCurve.getSectionDistance();
                m_SectionWidth = m_CurrentPanoramicCurve.getSectionWidth();
            }
        }
        else
        {
            // Sets m_CurrentPanoramicCurve, which calculateSections below dereferences.
            createDefaultCurves(xSize, ySize);
            m_SectionDistance = m_DefaultSecDistance;
            m_SectionWidth = m_DefaultSecWidth;
            for (int i = 0; i < m_PanoramicCurves.size(); i++)
                m_PanoramicCurves.get(i).setSectionParameters(m_SectionDistance, m_SectionWidth);
        }
        // Runs only after a current curve exists. The middle index uses integer division, so 101
        // sections gives 50.
        m_Sections = calculateSections(m_SectionDistance, m_SectionWidth);
        m_CurrentSection = m_Sections.size() / 2;

        if (!m_IgnoreDB)
            m_Thickness = m_ImageController.getThickness();
        // A negative stored thickness falls back to 2 voxels.
        if (m_Thickness < 0)
            m_Thickness = 2;
        // Thicknesses are kept in real-world units, as voxels times pixel size, so 2 x 0.2 gives
        // 0.4.
        m_SagittalThickness = m_Thickness*m_PixelSize;
        m_AxialThicknessPan = m_Thickness*m_PixelSize;
        m_AxialThicknessPlan = m_Thickness*m_PixelSize;
        m_CoronalThickness = m_Thickness*m_PixelSize;
        
        // Fired last so that listeners read the complete new state.
        fireSliceChangeEvent(18, false);
        fireSliceChangeEvent(4, false);
    }

    protected void createDefaultCurves(int xSize, int ySize)
    {
        // Always replaces the list, dropping any curves held before.
        m_PanoramicCurves = new LinkedList<>();

        // When the size and pixel size match, the curve objects held in the static fields are added
        // again. Every controller that reaches this with the same size and pixel size therefore
        // shares those objects and sees edits made to them.
        if(m_lastXSize == xSize && m_lastYSize == ySize && m_lastPixelSize == m_PixelSize)
        {
            m_PanoramicCurves.add(m_standard);
            m_CurrentPanoramicCurve = m_standard;
            m_PanoramicCurves.add(m_standardV);
            m_PanoramicCurves.add(m_standardBox);
            return;
        }

        // The size is recorded before building, so the next call with this size reuses these
        // curves.
        m_lastXSize = xSize;
        m_lastYSize = ySize;
        m_lastPixelSize = m_PixelSize;

        PanoramicCurve standard = new PanoramicCurve("Standard", true, m_PixelSize);
        standard.setThickness(m_DefaultPanThickness);
        standard.createPanoramicCurve(createStandardCtrlPoints(xSize, ySize));

        m_PanoramicCurves.add(standard);
        m_CurrentPanoramicCurve = standard;
        m_standard = standard;

        PanoramicCurve standardV = new PanoramicCurve("Standard V", true, m_PixelSize);
        standardV.setThickness(m_DefaultPanThickness);
        standardV.createPanoramicCurve(createStandardVCtrlPoints(xSize, ySize));

        m_PanoramicCurves.add(standardV);
        m_standardV = standardV;

        PanoramicCurve standardBox = new PanoramicCurve("Standard box", true, m_PixelSize);
        standardBox.setThickness(m_DefaultPanThickness);
        standardBox.createPanoramicCurve(createStandardBoxCtrlPoints(xSize, ySize));

        m_PanoramicCurves.add(standardBox);
        m_standardBox = standardBox;
    }

    /**
     * @return LinkedList containing all panoramic curves
     */
    public LinkedList<PanoramicCurve> getPanoramicCurves()
    {
        return m_PanoramicCurves;
    }

    /**
     * Sets current curve to be edited and creates new slices using that spline
     * @param id Id of curve to set as focus
     */
    public void setCurrentPanoramic(String id)
    {
        // Requires a current curve. Nothing happens when the requested curve is already current.
        if (id.equals(m_CurrentPanoramicCurve.getId()))
            return;

        // The focused spline index is carried over to the newly selected curve.
        int splineIndex = m_CurrentPanoramicCurve.getCurrentSplineIndex();
        int index = 0;
        for (int i = 0 ; i < m_PanoramicCurves.size(); i++)
        {
            if (id.equals(m_PanoramicCurves.get(i).getId()))
            {
                 index = i;
                 m_CurrentPanoramicCurve = m_PanoramicCurves.get(index);
                 break;
            }
        }
        m_CurrentPanoramicCurve.setSpline(splineIndex);

        fireSliceChangeEvent(5, false);
        // Sections are rebuilt from the selected curve's own section parameters, and the focus
        // moves to the middle section.
        m_Sections = calculateSections(m_CurrentPanoramicCurve.getSectionDistance(), m_CurrentPanoramicCurve.getSectionWidth());
        setSectionalSlice(m_Sections.size() / 2, false);
        fireSliceChangeEvent(4, false);
        if (!m_IgnoreDB)
            m_ImageController.setCurrentPanoramic(index);
    }

    /**
     * @return Returns amount of slices in current curve
     */
    public int getSplineCount()
    {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getSplineCount();
        return 0;
    }

    /**
     * @return returns original contour as RxPoint2d array
     */
    public RxPoint2d[] getContourPoints()
    {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getContourPoints();
        return new RxPoint2d[0];
    }

    /**
     * @param slice index of spline
     * @return returns width of slice in pixels
     */
    public int getPanoramicWidth(int slice)
    {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getPanoramicWidth(slice);
        return 0;
    }

    /**
     * @return amount of points per 1 voxels
     */
    public int getPointsPerVoxel()
    {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getPointsPerVoxel();
        return 0;
    }

    /**
     *
     * @param index slice index
     * @return VoxelPoints of selected spline as 2D points in Arraylist as RxPoint2d
     */
    public ArrayList<RxPoint2d> getSplinePoints(int index)
    {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getSplinePoints(index);
        return new ArrayList<>();
    }

    /**
     * Gets VoxelPoints of given spline as Vec3 points in Arraylist
     * @param rotated true to rotate, false to unrotate with current orientation
     * @param slice slice index
     * @return Voxelpoints of given spline as Vec3, rotated when a rotation is set
     */
    public ArrayList<Vec3[]> getRotatedVec3Spline(boolean rotated, int slice)
    {
        // The rotation is applied only when one is set. Otherwise the splines are returned as
        // stored.
        if (m_Orientation.rotationSet())
        {
            if (rotated)
                return m_Orientation.getRotationMatrix().rotateVecPoints(getVec3Spline(slice));
            else
                return m_Orientation.getRotationMatrix().unrotateVecPoints(getVec3Spline(slice));
        }
        else
            return getVec3Spline(slice);
    }

    /**
     * Get spline Vectors of current spline
     * @return spline vectors, empty if there is no current curve
     */
    public ArrayList<Vec3[]> getCurrentVec3Spline()
    {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<>();
        return m_CurrentPanoramicCurve.getVec3Spline();

    }

    /**
     * Gets spline vectors of current curve at given spline index
     * @param index spline index
     * @return spline vectors, empty if there is no current curve
     */
    public ArrayList<Vec3[]> getVec3Spline(int index)
    {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<>();
        return  m_CurrentPanoramicCurve.getVec3Spline(index);
    }

    /**
     * Current spline vectorpoints rotated with the render rotation
     * @return arraylist of separate Vec3 points
     */
    public ArrayList<Vec3[]> getCurrentRendRotatedVec3Spline()
    {
        ArrayList<Vec3[]> spline = getCurrentVec3Spline();
        // The render rotation is applied whether or not rotationSet is true.
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(spline);
    }

    /**
     * This method gives out original splines instead of rotated, use this in UI elements
     * @param moduleKey Module key of target module
     * @return ArrayList of splines before and after the current spline, each as in getVec3Spline
     */
    public ArrayList<ArrayList<Vec3[]>> getSecondaryVec3Splines(String moduleKey)
    {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<>();
        Grid g = getPanelGrid(moduleKey);
        int cnt = g.getPanelCnt();
        int focus = g.getFocus();
        int current = m_CurrentPanoramicCurve.getCurrentSplineIndex();
        // Dividing the real-world spline distance by the pixel size gives a step in spline
        // indices, so 2.0 / 0.4 gives 5.
        double distance = (m_CurrentPanoramicCurve.getSplineDistance()/m_PixelSize);
        ArrayList<ArrayList<Vec3[]>> splines = new ArrayList<>();
        // Splines before the current one use rounded steps and are inserted at the front, so the
        // result runs in ascending slice order. With focus 2 and step 5 the indices are
        // current-10, then current-5.
        for (int i = 1; i < focus+1; i++)
        {
            int slice = current - (int) ((i*distance)+0.5);
            ArrayList<Vec3[]> spline = m_CurrentPanoramicCurve.getVec3Spline(slice);
            splines.add(0, spline);
        }
        // Then cnt - focus - 1 splines follow, so the current spline itself is never included.
        // With cnt 5 and focus 2 this gives two before and two after.
        int nextCnt = cnt - focus;
        for (int i = 1; i < nextCnt; i++)
        {
            int slice = current + (int) ((i*distance)+0.5);
            ArrayList<Vec3[]> spline = m_CurrentPanoramicCurve.getVec3Spline(slice);
            splines.add(spline);
        }
        return splines;
    }

    /**
     * @return AXIS (x, y, z, slice offset) vectors in matrix form from top to bottom
     */
    public Vec3[] getAxialAxes()
    {
        // Returns a rotated result when a rotation is set; otherwise it returns the stored array
        // itself.
        if (m_Orientation.rotationSet())
            return m_Orientation.getRotationMatrix().rotateVecs(m_AxialSlice);
        else
            return m_AxialSlice;

    }

    /**
     * @return Control points of current curve in LinkedList of java point format
     */
    public LinkedList<Point> getCtrlPoints()
    {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getCtrlPoints();
        return new LinkedList<>();
    }
    
    /**
     * @return Current axial slice index
     */
    @Override
    public int getCurrentAxial()
    {
        return m_CurrentAxial;
    }

    /**
     * @return Current sagittal slice index
     */
    public int getCurrentSagittal()
    {
        return m_CurrentSagittal;
    }
    
    public int getMaxSagittal()
    {
        return m_XSize;
    }

    /**
     * @return Current slice index (spline)
     */
    public int getCurrentPanoramic()
    {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getCurrentSplineIndex();
        return 0;
    }

    /**
     * @return index of current panoramic curve in LinkedList
     */
    public int getCurrentPanoramicCurveIndex()
    {
        // Returns -1 when there is no current curve or the current curve is not in the list.
        return m_PanoramicCurves.indexOf(m_CurrentPanoramicCurve);
    }

    public String getCurrentPanoramicId()
    {
        // Falls back to the standard id when no curve is loaded.
        if (m_CurrentPanoramicCurve == null)
            return "Standard";
        return m_CurrentPanoramicCurve.getId();
    }

    public double getAxialThickness(String moduleKey)
    {
        // Only the PA and CA keys have an axial thickness; any other key throws.
        if (moduleKey.equals("PA"))
            return m_AxialThicknessPan;
        if (moduleKey.equals("CA"))
            return m_AxialThicknessPlan;
        throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
    }

    @Override
    public double getSagittalThickness()
    {
        return m_SagittalThickness;
    }

    public double getSectionThickness()
    {
        return m_SectionThickness;
    }


    public double getPanoramicThickness()
    {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getThickness();
        return m_DefaultPanThickness;
    }

    @Override
    public void clearData()
    {
        // After this there is no current curve, so the methods that dereference it need resetData
        // first.
        m_PanoramicCurves = new LinkedList<>();
        m_CurrentPanoramicCurve = null;
        fireSliceChangeEvent(20, false);
    }

    @Override
    public void setDefaultState()
    {
        setDataRange(0, m_ZSize);
        // setCurrentPanoramic does nothing when Standard is already current, so the sections and
        // focus are left as they were in that case.
        setCurrentPanoramic("Standard");
        adjustPanoramaThickness(m_DefaultPanThickness, false);
        adjustSections(m_DefaultSecDistance, m_DefaultSecWidth, false);
        m_CurrentSagittal = m_XSize/2;
        m_CurrentAxial = m_ZSize/2;
        m_CropOriginX = 0;
        m_CropOriginY = 0;
        m_CropOriginZ = 0;
        m_CropX = m_XSize;
        m_CropY = m_YSize;
        m_CropZ = m_ZSize;
        fireSliceChangeEvent(27, false);
    }

    /**
     * Tells the values between which all possible density range tools can only
     * be used or used when single slice is shown.
     * @param dataRangeMin
     * @param dataRangeMax
     */
    public void setDataRange(int dataRangeMin, int dataRangeMax)
    {
        m_DataRangeMin = dataRangeMin;
        m_DataRangeMax = dataRangeMax;
        // The axial slice moves to the range midpoint only when it lies outside the new inclusive
        // range. A range of 100..200 with the axial at 50 gives 150.
        if(m_DataRangeMin > m_CurrentAxial || m_DataRangeMax < m_CurrentAxial)
            m_CurrentAxial = dataRangeMin + (dataRangeMax - dataRangeMin)/2;
        fireSliceChangeEvent(17, false);
        if (!m_IgnoreDB)
            m_ImageController.setDataRange(m_DataRangeMin, m_DataRangeMax);
    }

    @Override
    public int getDataRangeMin()
    {
        return m_DataRangeMin;
    }

    @Override
    public int getDataRangeMax()
    {
        return m_DataRangeMax;
    }

    @Override
    public double getDataRange(String moduleKey)
    {
        // Keys are matched by their last letter, so PA and CA both mean axial. The letters are
        // checked in the order A, S, P, C.
        if (moduleKey.endsWith("A"))
            return m_ZSize;
        if (moduleKey.endsWith("S"))
            return m_XSize;
        if (moduleKey.endsWith("P"))
            return getSplineCount();
        if (moduleKey.endsWith("C"))
            return (double) m_Sections.size();

        throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
    }
    
    public int getSlice(Object dir, String moduleKey)
    {
        int slice = -1;
        // Directions are compared by reference against the CubeOrientation constants. For X, P
        // modules use the sagittal slice and others use the section rounded to nearest, so 12.5
        // gives 13.
        if (dir == CubeOrientation.DIR_X)
        {
            if (moduleKey.startsWith("P"))
                slice = getCurrentSagittal();
            else
                slice = (int) (getCurrentSection()+0.5);
        }
        else if (dir == CubeOrientation.DIR_Y)
        {
            slice = getCurrentPanoramic();
        }
        else if (dir == CubeOrientation.DIR_Z)
        {
            slice = getCurrentAxial();
        }
        else
            throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
        return slice;
    }

    @Override
    public double getCurrentSlice(String moduleKey)
    {
        if (moduleKey.endsWith("A"))
            return getCurrentAxial();
        if (moduleKey.endsWith("S"))
            return getCurrentSagittal();
        if (moduleKey.endsWith("P"))
            return getCurrentPanoramic();
        if (moduleKey.endsWith("C"))
            return getCurrentSection();

        throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
    }
    
    @Override
    public int getSliceWidth(int slice, String moduleKey)
    {
        // Only panoramic keys have a width, which is the spline's point count. Any other key, or a
        // null spline, throws.
        if (moduleKey.endsWith("P"))
        {
            ArrayList<Vec3[]> spline = getVec3Spline(slice);
            if (spline != null)
                return spline.size();
        }
        throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
    }

    /**
     * Sets the focused spline of the current panoramic curve. Sections are
     * recalculated when not adjusting.
     * @param index Spline index
     */
    public void setPanoramicFocus(int index, boolean adjusting)
    {
        if (m_CurrentPanoramicCurve == null)
        {
            System.out.println("pan curve NULL ");
            return;
        }
        // Fires only when the focused spline actually changed.
        if (m_CurrentPanoramicCurve.setSpline(index))
            fireSliceChangeEvent(0, adjusting);
        
        // On release, the current section is clamped to the last point index of the new spline and
        // the sections are rebuilt. A 120-point spline clamps 150 to 119.
        if (!adjusting)
        {
            ArrayList<Vec3[]> spl = m_CurrentPanoramicCurve.getVec3Spline();
            double maxCross = (double) (spl.size()-1);
            if (m_CurrentSection > maxCross)
                m_CurrentSection = maxCross;
            m_Sections = calculateSections(m_SectionDistance, m_SectionWidth);
            fireSliceChangeEvent(0, adjusting);
            fireSliceChangeEvent(4, false);
        }
    }

    public void setAxialSlice(int slice, boolean isAdjusting)
    {
        m_CurrentAxial = slice;
        fireSliceChangeEvent(2, isAdjusting);
    }

    /**
     * Sets the current sagittal slice index which will be shown.
     * @param slice Slice index
     */
    public void setSagittalSlice(int slice, boolean isAdjusting)
    {
        m_CurrentSagittal = slice;
        fireSliceChangeEvent(3, isAdjusting);
    }

    /**
     * Creates new panoramic curve from user created spline and focus it, sections
     * are recalculated with the default section parameters
     * @param panCtrlPoints
     */
    public void createNewPanoramicCurve(LinkedList<Point> panCtrlPoints)
    {
        // With fewer than two points no curve is created. The sections are still rebuilt for the
        // existing current curve using the default parameters.
        if (panCtrlPoints.size() > 1)
        {
            int last = panCtrlPoints.size()-1;
            // Points are stored left to right, so the list is reversed when the first x is larger
            // than the last.
            if (panCtrlPoints.get(0).getX() > panCtrlPoints.get(last).getX())
            {
                // The array snapshot lets the reversal read the original order while the list is
                // being overwritten.
                Object[] ctrlArray = panCtrlPoints.toArray();
                for (int i = 0; i < ctrlArray.length; i++)
                    panCtrlPoints.set(i, (Point) ctrlArray[last-i]);
            }
            String dateTime = RxTimeTools.getTimeStamp();
            // The timestamp serves as the curve id, and the curve is not marked as standard.
            PanoramicCurve curve = new PanoramicCurve(dateTime, false, m_PixelSize);
            curve.setThickness(m_DefaultPanThickness);
            curve.createPanoramicCurve(panCtrlPoints);
            m_PanoramicCurves.addLast(curve);
            m_CurrentPanoramicCurve = curve;
        }
        fireSliceChangeEvent(5, false);
        m_Sections = calculateSections(m_DefaultSecDistance, m_DefaultSecWidth);
        m_CurrentPanoramicCurve.setSectionParameters(m_DefaultSecDistance, m_DefaultSecWidth);
        m_CurrentSection = m_Sections.size() / 2;
        fireSliceChangeEvent(4, false);
        if (!m_IgnoreDB)
        {
            m_ImageController.setPanoramicCurves(m_PanoramicCurves);
            // The new curve is always the last one in the list.
            m_ImageController.setCurrentPanoramic(m_PanoramicCurves.size() - 1);
        }
    }

    public void editCurrentPanoramic(LinkedList<Point> panCtrlPoints)
    {
        // Standard curves and curves used by a view are never changed in place. The edit becomes a
        // new curve instead, and no dialog is shown.
        if (m_CurrentPanoramicCurve.isStandardSpline() || viewConnected(false))
            createNewPanoramicCurve(panCtrlPoints);
        else
        {
            m_CurrentPanoramicCurve.createPanoramicCurve(panCtrlPoints);

            fireSliceChangeEvent(5, false);
            m_Sections = calculateSections(m_CurrentPanoramicCurve.getSectionDistance(), m_CurrentPanoramicCurve.getSectionWidth());
            fireSliceChangeEvent(4, false);
            setSectionalSlice(m_Sections.size() / 2, false);
        }
        if (!m_IgnoreDB)
            m_ImageController.setPanoramicCurves(m_PanoramicCurves);
    }

    public void deleteCurrentPanoramic()
    {
        int index = getCurrentPanoramicCurveIndex();
        // Standard curves and curves used by a view are kept. Only the view case shows a dialog.
        if (!m_CurrentPanoramicCurve.isStandardSpline() && !viewConnected(true))
        {
            m_PanoramicCurves.remove(index);
            // Focus moves to the curve that took the removed one's place, or to the new last curve
            // when the last one was removed. Removing index 4 of 5 gives index 3.
            if (index > m_PanoramicCurves.size() - 1)
                index = m_PanoramicCurves.size() - 1;
            setCurrentPanoramic(m_PanoramicCurves.get(index).getId());
        }
    }

    private boolean viewConnected(boolean showDialog)
    {
        boolean connected = false;

        if (m_Views != null)
        {
            for (CView3d view : m_Views)
            {
                int type = view.getViewType();
                // A view uses the curve when its type is 4 or 1, its attribute 1 holds the curve
                // id, and its status is 1.
                if (type == ImageController.VIEW_ANNOTATION ||
                    type == ImageController.VIEW_USER)
                {
                    ViewAttrib viewAttrib = view.getViewAttribute(1);
                    if (viewAttrib != null)
                    {
                        String id = viewAttrib.getStringValue();
                        if (id.equals(m_CurrentPanoramicCurve.getId()) && view.getStatus() == 1)
                        {
                            connected = true;
                            System.out.println("  ******** View connected " + view.getViewName() + " " + view.getStatus() + " delete status " + 3);
                            break;
                        }
                    }
                }
            }
        }

        if (connected && showDialog)
            JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_PANORAMA_VIEW_CONNECTED, ResImg3D.MSG_PANORAMA_IN_USE, JOptionPane.INFORMATION_MESSAGE);
        return connected;
    }

    public void setViews(LinkedList<CView3d> views)
    {
        m_Views = views;
    }

    public boolean standardCurve()
    {
        return m_CurrentPanoramicCurve.isStandardSpline();
    }

    /**
     * Calls thickness adjusting function in PanoramicCurve class (does not interpolate the slice width)
     * @param value Thickness in real world distances
     */
    public void adjustPanoramaThickness(double value, boolean adjusting)
    {
        // The curve's thickness is always updated; it is persisted only when m_IgnoreDB is false.
        m_CurrentPanoramicCurve.setThickness(value);
        fireSliceChangeEvent(6, adjusting);
        if (!m_IgnoreDB)
            m_ImageController.setPanoramicCurves(m_PanoramicCurves);
    }

    public void adjustAxialThickness(double value, boolean adjusting, String moduleKey)
    {
        // Keys other than PA and CA are ignored, and no event fires for them.
        if (moduleKey.equals("PA"))
        {
            m_AxialThicknessPan = value;
            fireSliceChangeEvent(7, adjusting, moduleKey);
        }
        else if (moduleKey.equals("CA"))
        {
            m_AxialThicknessPlan = value;
            fireSliceChangeEvent(7, adjusting, moduleKey);
        }
    }

    public void adjustSectionThickness(double value, boolean adjusting)
    {
        m_SectionThickness = value;
        fireSliceChangeEvent(10, adjusting);
    }

    @Override
    public void adjustSagittalThickness(double value, boolean adjusting)
    {
        m_SagittalThickness = value;
        fireSliceChangeEvent(8, adjusting);
    }

    /**
     * Set the distance between different axial slices
     * @param value
     * @param adjusting
     */
    @Override
    public void adjustAxialDistance(double value, boolean adjusting)
    {
        m_AxialDistance = value;
        fireSliceChangeEvent(13, adjusting);
    }

    @Override
    public void adjustSagittalDistance(double value, boolean adjusting)
    {
        m_SagittalDistance = value;
        fireSliceChangeEvent(15, adjusting);
    }

    public void adjustPanoramicDistance(double value, boolean adjusting)
    {
        // Requires a current curve. The change is persisted only when adjusting ends.
        m_CurrentPanoramicCurve.setSplineDistance(value);
        fireSliceChangeEvent(16, adjusting);
        if (!adjusting && !m_IgnoreDB)
            m_ImageController.setPanoramicCurves(m_PanoramicCurves);
    }


    /**
     * Creates control points (2d points on image) for standard spline  based on image size
     * @param xSize width of image
     * @param ySize height of image
     */
     public LinkedList<Point> createStandardCtrlPoints(int xSize, int ySize)
    {
        //sample interval in original image
        double coef =  0.15 / m_SizeRation;
        //x-coordinates ( sagittal, left-right or right-left )
        double[] X =  {-30.17,
                       -25.84, -23.24, -19.79, -15.02,  -8.82,       0,
                         8.82,  15.02,  19.79,  23.24,  25.84,
                        30.17};
        //y-coordinates ( vertical, top-bottom )
        double[] Y =  {44.96, 34.49, 25.37, 15.55, 7.58, 2.24, 0,
                        2.24,  7.58, 15.55, 25.37, 34.49,
                       44.96};
        LinkedList<Point> ctrlPoints = new LinkedList<>();

        // The tables are symmetric about index 6 and run left to right, and coef scales them to
        // pixels. With a smaller side of 501, coef is 0.15, so X -30.17 and Y 44.96 on a 501 x 501
        // image give (int)(-201.13 + 250) = 48 and (int)(299.73 + 110.11) = 409. xSize / 2 is
        // integer division, and the int cast truncates.
        for (int i = 0; i< X.length; i++)
            ctrlPoints.add(new Point((int) ((X[i] / coef) + (xSize / 2)), (int) ((Y[i] / coef) + (ySize / 4.55))));
        return ctrlPoints;
   }

    public LinkedList<Point> createStandardVCtrlPoints(int xSize, int ySize)
   {
        //sample interval in original image
        double coef =  0.15 / m_SizeRation;
        //x-coordinates ( sagittal, left-right or right-left )
        double[] X =  {-30.17,
                       -25.84, -22.70, -18.62, -13.78,  -8.28,       0,
                         8.28,  13.78,  18.62,  22.70,  25.84,
                        30.17};
        //y-coordinates ( vertical, top-bottom )
        double[] Y =  {44.96, 34.49, 25.70, 16.62, 9.29, 3.69, 0,
                        3.69,  9.29, 16.62, 25.70, 34.49,
                       44.96};
        LinkedList<Point> ctrlPoints = new LinkedList<>();

        // Uses the same formula as createStandardCtrlPoints; only the inner table values differ.
        for (int i = 0; i< X.length; i++)
            ctrlPoints.add(new Point((int) ((X[i] / coef) + (xSize / 2)), (int) ((Y[i] / coef) + (ySize / 4.55))));

        return ctrlPoints;
    }

   public LinkedList<Point> createStandardBoxCtrlPoints(int xSize, int ySize)
   {
        //sample interval in original image
        double coef =  0.15 / m_SizeRation;
        //x-coordinates ( sagittal, left-right or right-left )
        double[] X =  {-30.17,
                       -25.84, -23.24, -20.16, -16.20,  -9.17,       0,
                         9.17,  16.20,  20.16,  23.24,  25.84,
                        30.17};
        //y-coordinates ( vertical, top-bottom )
        double[] Y =  {44.96, 34.49, 25.37, 15.22, 5.96, 1.31, 0,
                        1.31,  5.96, 15.22, 25.37, 34.49,
                       44.96};
        LinkedList<Point> ctrlPoints = new LinkedList<>();

        // Uses the same formula as createStandardCtrlPoints; only the inner table values differ.
        for (int i = 0; i< X.length; i++)
            ctrlPoints.add(new Point((int) ((X[i] / coef) + (xSize / 2)), (int) ((Y[i] / coef) + (ySize / 4.55))));

        return ctrlPoints;
   }

   public double getSectionWidth()
   {
       return m_SectionWidth;
   }

   public double getSectionDistance()
   {
       return m_SectionDistance;
   }

   @Override
   public double getAxialDistance()
   {
        return m_AxialDistance;
   }

   public double getPanoramicDistance()
   {
        // Without a curve, the default distance is reset to 2 and 2 is returned.
        if (m_CurrentPanoramicCurve == null)
        {
            m_DefaultPanDistance = 2;
            return 2;
        }
        return m_CurrentPanoramicCurve.getSplineDistance();
   }

    @Override
    public void setThickness(int thickness)
    {
        // The voxel count is converted to a real-world thickness for every orientation, so 3 x
        // 0.25 gives 0.75.
        m_Thickness = thickness;
        m_SagittalThickness = thickness*m_PixelSize;
        m_AxialThicknessPan = m_Thickness*m_PixelSize;
        m_AxialThicknessPlan = m_Thickness*m_PixelSize;
        m_CoronalThickness = thickness*m_PixelSize;
        fireSliceChangeEvent(12, false);
    }

    @Override
    public double getThickness(String moduleKey)
    {
        if (moduleKey.endsWith("A"))
            return getAxialThickness(moduleKey);
        if (moduleKey.endsWith("S"))
            return getSagittalThickness();
        if (moduleKey.endsWith("P"))
            return getPanoramicThickness();
        if (moduleKey.endsWith("C"))
            return getSectionThickness();

        throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
    }


    @Override
    public double getDistance(String moduleKey)
    {
        if (moduleKey.endsWith("A"))
            return getAxialDistance();
        if (moduleKey.endsWith("S"))
            return getSagittalDistance();
        if  (moduleKey.endsWith("P"))
            return getPanoramicDistance();
        if (moduleKey.endsWith("C"))
            return getSectionDistance();

        throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
    }

    public ArrayList<Vec3[]> getRotatedSections(boolean rotated)
    {
        if (m_Orientation.rotationSet())
        {
            if (rotated)
                return m_Orientation.getRotationMatrix().rotateVecPoints(m_Sections);
            else
                return m_Orientation.getRotationMatrix().unrotateVecPoints(m_Sections);
        }
        else
            return m_Sections;
    }

    public ArrayList<Vec3[]> getSections()
    {
        return m_Sections;
    }

    public ArrayList<Vec3[]> getRendRotatedSections()
    {
        // Unlike getRotatedSections, this applies the render rotation whether or not rotationSet
        // is true.
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(m_Sections);
    }

    public Vec3[] getSection(int index)
    {
        return m_Sections.get(index);
    }

    /**
     * @return Current sectional slice value
     */
    public double getCurrentSection()
    {
        return m_CurrentSection;
    }

    /**
     * Compares highlited section index with given index and fires an event if
     * value has been changed.
     *
     * @param index New highlited slice
     */
    public void setHighlitedSection(int index)
    {
        // Events fire only on change, so repeating the same index fires nothing. The initial value
        // is -1.
        if (m_HighlitedSection != index)
        {
            m_HighlitedSection = index;
            fireSliceChangeEvent(37, false);
        }
    }

    public void setHighlitedAxial(int index)
    {
        if (m_HighlitedAxial != index)
        {
            m_HighlitedAxial = index;
            fireSliceChangeEvent(37, false);
        }
    }

    public void setHighlitedSagittal(int index)
    {
        if (m_HighlitedSagittal != index)
        {
            m_HighlitedSagittal = index;
            fireSliceChangeEvent(37, false);
        }
    }

    public void setHighlitedPanorama(int index)
    {
        if (m_HighlitedPanorama != index)
        {
            m_HighlitedPanorama = index;
            fireSliceChangeEvent(37, false);
        }
    }

    public int getHighlitedSection()
    {
        return m_HighlitedSection;
    }

    public int getHighlitedAxial()
    {
        return m_HighlitedAxial;
    }

    public int getHighlitedSagittal()
    {
        return m_HighlitedSagittal;
    }

    public int getHighlitedPanorama()
    {
        return m_HighlitedPanorama;
    }

    /**
     * Sets the current sectional slice index which will be shown.
     * @param slice Slice index
     */
    public void setSectionalSlice(double slice, boolean adjusting)
    {
        // Fractional values are allowed here; getSlice rounds them to the nearest index.
        m_CurrentSection = slice;
        fireSliceChangeEvent(1, adjusting);
    }

    /**
     * Sets section distance and width for the current panoramic curve
     * @param distance
     * @param width
     */
    public void adjustSections(double distance, double width, boolean adjusting)
    {
        double d = distance;
        double w = width;
        // The values are stored on the curve and in this controller, but m_Sections is not rebuilt
        // here. They are persisted only when adjusting ends.
        m_CurrentPanoramicCurve.setSectionParameters(d, w);
        m_SectionWidth = width;
        m_SectionDistance = distance;
        fireSliceChangeEvent(4, adjusting);
        if (!adjusting && !m_IgnoreDB)
            m_ImageController.setPanoramicCurves(m_PanoramicCurves);
    }

    protected ArrayList<Vec3[]> calculateSections(double distance, double width)
    {
        ArrayList<Vec3[]> sections = new ArrayList<>();
        // distance and width are only recorded. The sections are copies of the current spline's
        // vectors.
        m_SectionWidth = width;
        m_SectionDistance = distance;

        ArrayList<Vec3[]> middleSpline = m_CurrentPanoramicCurve.getVec3Spline();
        for (int i = 0; i < middleSpline.size(); i++)
        {
            // clone copies each array, so replacing section entries leaves the spline untouched,
            // but the Vec3 objects stay shared.
            sections.add(middleSpline.get(i).clone());
        }
        return sections;
    }

    @Override
    public void cubeExplored()
    {
        fireSliceChangeEvent(22, false);
    }

    @Override public void cubeTurned()
    {
        fireSliceChangeEvent(19, false);
    }

    public void setDefaultSectionWidth(double value)
    {
        m_DefaultSecWidth = value;
    }
}
