/*
 * Keeps the slice geometry for an axial slice and for two sides, right ("R") and left ("L"). Each
 * side has a list of PA lines and a list of section lines, both built from one drawn line.
 * createNewPA builds a side's two lists from the line's midpoint and unit vectors, and the update
 * methods grow or shrink them at both ends as widths change. rotateRight/Left and
 * translateRight/Left push the lists through a per-side RotationMatrix into the *Rot copies that
 * most getters serve. Setters store widths, distances, thicknesses, grids and current indexes
 * under the four module keys and notify listeners through fireSliceChangeEvent with a numeric
 * code. resetData must run first, since it sets sizes and pixel size and clears all geometry; with
 * lock on, the last drawn side's settings are copied to the other side.
 */
package torrotor.tmj;

import java.util.ArrayList;

import torrotor.implant.RotationMatrix;
import torrotor.module.ImageController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.tools.RxVector3d;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

/**
 * Every list entry is a Vec3[3]: a start point at z 0, a second point, and the start point lifted
 * to z 1. For all but the middle entry the second point lies one unit away from the start. The
 * middle entry uses the drawn endpoint (PA) or the perpendicular point cs (section) instead.
 */
public class SliceControllerTMJ extends SliceController
{
    /**
     * Seeds panel grids: both section keys get 5 panels, 1 row and focus 2, and both PA keys get
     * 1, 1, 0. cube is only stored in m_VoxelCube.
     */
    public SliceControllerTMJ(ImageController imageController,
                              CubeOrientation orient,
                              VoxelCube cube)
    {
        super(imageController, orient);
        m_VoxelCube = cube;
        m_GridInfo.put(RIGHTSEC, new SliceController.Grid(RIGHTSEC, 5, 1, 2));
        m_GridInfo.put(LEFTSEC, new SliceController.Grid(LEFTSEC, 5, 1, 2));
        m_GridInfo.put(RIGHTPA, new SliceController.Grid(RIGHTPA, 1, 1, 0));
        m_GridInfo.put(LEFTPA, new SliceController.Grid(LEFTPA, 1, 1, 0));
    }

    /**
     * Resets sizes, pixel size, axial slice and data range for a new volume, then clears both
     * sides' geometry through setDefaultState.
     */
    public void resetData(int xSize, int ySize, int zSize, double pixelSize)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:resetData");
        // Scales by the smaller in-plane size; for example, 501 by 400 gives 400/501, about 0.798.
        m_SizeRation = Math.min(xSize, ySize) / 501.0;
        m_PixelSize = pixelSize;
        // This is the diagonal of an xSize square: 512 gives about 724 voxels, the value
        // getMaximumPAVoxels reports.
        m_MaximumWidthVoxels = Math.sqrt(2)*xSize;
        m_DataRangeMin = 0;
        m_DataRangeMax = zSize;
        m_XSize = xSize;
        m_YSize = ySize;
        m_ZSize = zSize;
        // Three unit axes plus the volume centre. Integer division puts the centre of a 511-wide
        // axis at 255.
        m_AxialSlice = new Vec3[4];
        m_AxialSlice[0] = new Vec3(1, 0, 0);
        m_AxialSlice[1] = new Vec3(0, 1, 0);
        m_AxialSlice[2] = new Vec3(0, 0, 1);
        m_AxialSlice[3] = new Vec3(xSize/2, ySize/2, zSize/2);
        
        // A non-null range from the image controller replaces 0..zSize; for example, 20..220
        // centres m_CurrentAxial at 20 + 200/2 = 120.
        int[] range = m_ImageController.getDataRange();
        if(range != null)
        {
            m_DataRangeMin = range[0];
            m_DataRangeMax = range[1];
        }
        m_CurrentAxial = m_DataRangeMin + (m_DataRangeMax - m_DataRangeMin)/2;

        // A negative thickness from the controller falls back to 3 slices. Axial thickness is
        // slices times pixel size, for example 3 × 0.25 = 0.75.
        m_Thickness = m_ImageController.getThickness();
        if(m_Thickness < 0) m_Thickness = 3;
        m_AxialThickness = m_Thickness * m_PixelSize;
                
        // Event 18 fires before setDefaultState, which calls setDataRange(0, m_ZSize) and so
        // replaces the range read above. m_CurrentAxial is kept only if it lies inside 0..zSize;
        // otherwise it is recentred.
        fireSliceChangeEvent(18, false);
        setDefaultState();
    }

    /**
     * Grows or shrinks m_RightSections at both ends so its half-count follows newWidth, keeping
     * the selected section on the same line. The half-count rounds the width, then halves with
     * integer division: 7.6 gives 8/2 = 4 and 9.0 gives 9/2 = 4, so a change between them only
     * stores the width. Before createNewPA has built the right side, nothing changes, not even the
     * width.
     */
    public void updateRightPA(double newWidth)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:updateRightPA");
        if(m_MiddleRightPA == null) return;
        int oldhalf = (int)(m_PARSectionWidth + 0.5) / 2; 
        int newhalf = (int)(newWidth + 0.5) / 2; 
        if(oldhalf < newhalf)
        {
            // Each growth step inserts one entry at the front, so the current index rises by diff
            // to stay on the same section. For example, halves 4 to 6 put two entries ahead of it.
            int diff = newhalf - oldhalf;
            m_CurrentRightSection += diff;
            m_PARSectionWidth = newWidth;
            // Unit directions are rebuilt from the middle entries: csuw runs from the corner
            // toward the middle section's far point, and pauw runs along the drawn line. Both are
            // normalised because those far points lie half a line away, not one unit.
            Vec3 corner = m_MiddleRightSec[0];
            Vec3 csuw = m_MiddleRightSec[1].sub(corner);
            csuw = csuw.scale(1/csuw.len());
            Vec3 pauw = m_MiddleRightPA[1].sub(corner);
            pauw = pauw.scale(1/pauw.len());
            Vec3[] pnt = null;
            Vec3 cn;
            // Step i places a section i units along +pauw at the front and i units along -pauw at
            // the back, each running one unit along csuw. This matches createNewPA's layout, so
            // index 0 stays the +pauw end.
            for(int i = oldhalf+1; i <= newhalf; i++)
            {
                cn = corner.add(pauw.scale(i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(csuw);
                pnt[1] = cn;
                m_RightSections.add(0, pnt);
                cn = corner.add(pauw.scale(-1*i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(csuw);
                pnt[1] = cn;
                m_RightSections.add(pnt);
            }
            // The rotated copy is rebuilt from the base list, which keeps drawn coordinates;
            // getters read only the rotated list, so skipping this would leave them stale.
            m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
        }
        else if(oldhalf > newhalf)
        {
            int diff = oldhalf - newhalf;
            // Removing one entry from each end per step mirrors the growth, keeping the middle
            // entry centred.
            for(int i = 0; i < diff; i++)
            {
                m_RightSections.remove(0);
                m_RightSections.remove(m_RightSections.size()-1);
            }
            // The index moves back by the number of front entries removed, then is clamped into
            // 0..size-1. For example, index 1 with diff 3 becomes -2 and is clamped to 0.
            m_CurrentRightSection -= diff;
            m_PARSectionWidth = newWidth;
            if(m_CurrentRightSection < 0)
                m_CurrentRightSection = 0;
            else if(m_CurrentRightSection >= m_RightSections.size())
                m_CurrentRightSection = m_RightSections.size()-1;
            m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
        }
        else
        {
            // With the same half-count, only the stored width changes and both lists stay as they
            // are.
            m_PARSectionWidth = newWidth;
        }
    }

    /**
     * Uses the same scheme as updateRightPA but reshapes m_RightPAs. Its entries are offset along
     * csuw and each runs one unit along pauw, and m_CurrentRightPASection shifts with the front
     * insertions. It returns early under the same check of m_MiddleRightPA.
     */
    public void updateRightSec(double newWidth)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:updateRightSec");
        if(m_MiddleRightPA == null) return;
        int oldhalf = (int)(m_RightSectionWidth + 0.5) / 2; 
        int newhalf = (int)(newWidth + 0.5) / 2; 
        if(oldhalf < newhalf)
        {
            int diff = newhalf - oldhalf;
            m_CurrentRightPASection += diff;
            m_RightSectionWidth = newWidth;
            Vec3 corner = m_MiddleRightSec[0];
            Vec3 csuw = m_MiddleRightSec[1].sub(corner);
            csuw = csuw.scale(1/csuw.len());
            Vec3 pauw = m_MiddleRightPA[1].sub(corner);
            pauw = pauw.scale(1/pauw.len());
            Vec3[] pnt = null;
            Vec3 cn;
            // Step i puts the line at +csuw·i at the front and the one at -csuw·i at the back, the
            // order createNewPA uses.
            for(int i = oldhalf+1; i <= newhalf; i++)
            {
                cn = corner.add(csuw.scale(i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(pauw);
                pnt[1] = cn;
                m_RightPAs.add(0, pnt);
                cn = corner.add(csuw.scale(-1*i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(pauw);
                pnt[1] = cn;
                m_RightPAs.add(pnt);
            }
                
            // The rotated PA copy is refreshed only once m_RightMatrix has a rotation; createNewPA
            // gives it one through rotateRight.
            if(m_RightMatrix.rotationSet()) 
                m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
        }
        else if(oldhalf > newhalf)
        {
            int diff = oldhalf - newhalf;
            for(int i = 0; i < diff; i++)
            {
                m_RightPAs.remove(0);
                m_RightPAs.remove(m_RightPAs.size()-1);
            }
            m_CurrentRightPASection -= diff;
            m_RightSectionWidth = newWidth;

            if(m_CurrentRightPASection < 0)
                m_CurrentRightPASection = 0;
            else if(m_CurrentRightPASection >= m_RightPAs.size())
                m_CurrentRightPASection = m_RightPAs.size()-1;

            if(m_RightMatrix.rotationSet()) 
                m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
        }
        else
        {
            m_RightSectionWidth = newWidth;
        }
    }
    
    /**
     * Left counterpart of updateRightPA. Here csuw points from the middle section's far point to
     * the corner, so each section's second point is cn minus csuw and lands on the same side as
     * that far point.
     */
    public void updateLeftPA(double newWidth)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:updateLeftPA");
        if(m_MiddleLeftPA == null) return;
        int oldhalf = (int)(m_PALSectionWidth + 0.5) / 2; 
        int newhalf = (int)(newWidth + 0.5) / 2; 
        if(oldhalf < newhalf)
        {
            int diff = newhalf - oldhalf;
            m_CurrentLeftSection += diff;
            m_PALSectionWidth = newWidth;
            Vec3 corner = m_MiddleLeftSec[0];
            Vec3 csuw = corner.sub(m_MiddleLeftSec[1]);
            csuw = csuw.scale(1/csuw.len());
            Vec3 pauw = m_MiddleLeftPA[1].sub(corner);
            pauw = pauw.scale(1/pauw.len());
            Vec3[] pnt = null;
            Vec3 cn;
            // Left sections run the opposite way to the right: +pauw steps append at the back and
            // -pauw steps insert at the front, so index 0 is the -pauw end. The current index
            // still gains diff, because each step inserts exactly one entry at the front.
            for(int i = oldhalf+1; i <= newhalf; i++)
            {
                cn = corner.add(pauw.scale(i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.sub(csuw);
                pnt[1] = cn;
                m_LeftSections.add(pnt);
                cn = corner.add(pauw.scale(-1*i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.sub(csuw);
                pnt[1] = cn;
                m_LeftSections.add(0, pnt);
            }
            
            m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);
        }
        else if(oldhalf > newhalf)
        {
            int diff = oldhalf - newhalf;
            for(int i = 0; i < diff; i++)
            {
                m_LeftSections.remove(0);
                m_LeftSections.remove(m_LeftSections.size()-1);
            }

            m_CurrentLeftSection -= diff;
            m_PALSectionWidth = newWidth;
            
            if(m_CurrentLeftSection < 0)
                m_CurrentLeftSection = 0;
            else if(m_CurrentLeftSection >= m_LeftSections.size())
                m_CurrentLeftSection = m_LeftSections.size()-1;

            m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);
        }
        else
        {
            m_PALSectionWidth = newWidth;
        }
    }

    /**
     * Left counterpart of updateRightSec; csuw is taken as the corner minus the middle section's
     * far point, as in updateLeftPA.
     */
    public void updateLeftSec(double newWidth)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:updateLeftSec");
        if(m_MiddleLeftPA == null) return;
        int oldhalf = (int)(m_LeftSectionWidth + 0.5) / 2; 
        int newhalf = (int)(newWidth + 0.5) / 2; 
        if(oldhalf < newhalf)
        {
            int diff = newhalf - oldhalf;
            m_CurrentLeftPASection += diff;
            m_LeftSectionWidth = newWidth;
            Vec3 corner = m_MiddleLeftSec[0];
            Vec3 csuw = corner.sub(m_MiddleLeftSec[1]);
            csuw = csuw.scale(1/csuw.len());
            Vec3 pauw = m_MiddleLeftPA[1].sub(corner);
            pauw = pauw.scale(1/pauw.len());
            Vec3[] pnt = null;
            Vec3 cn;
            // -csuw steps append at the back and +csuw steps insert at the front, which keeps
            // index 0 at the +csuw end as createNewPA built it.
            for(int i = oldhalf+1; i <= newhalf; i++)
            {
                cn = corner.add(csuw.scale(-1*i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(pauw);
                pnt[1] = cn;
                m_LeftPAs.add(pnt);
                cn = corner.add(csuw.scale(i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(pauw);
                pnt[1] = cn;
                m_LeftPAs.add(0, pnt);
            }
                
            if(m_LeftMatrix.rotationSet()) 
                m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);
        }
        else if(oldhalf > newhalf)
        {
            int diff = oldhalf - newhalf;
            for(int i = 0; i < diff; i++)
            {
                m_LeftPAs.remove(0);
                m_LeftPAs.remove(m_LeftPAs.size()-1);
            }
            m_CurrentLeftPASection -= diff;
            m_LeftSectionWidth = newWidth;

            if(m_CurrentLeftPASection < 0)
                m_CurrentLeftPASection = 0;
            else if(m_CurrentLeftPASection >= m_LeftPAs.size())
                m_CurrentLeftPASection = m_LeftPAs.size()-1;

            if(m_LeftMatrix.rotationSet()) 
                m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);
        }
        else
        {
            m_LeftSectionWidth = newWidth;
        }
    }

    /**
     * Turns the right frame by da. All three axes go through m_RightZ.transform with da, and Z
     * goes last so that X and Y use the axis from before the change. The matrix then takes the new
     * axes and centre, both rotated lists are rebuilt from the base lists, and event 33 fires as
     * adjusting for side "R". createNewPA must run first, since it creates the axes, centre and
     * matrix.
     */
    public void rotateRight(double da)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:rotateRight");
        m_RightX = m_RightZ.transform(m_RightX, da);
        m_RightY = m_RightZ.transform(m_RightY, da);
        m_RightZ = m_RightZ.transform(m_RightZ, da);
        m_RightMatrix.setRotation(m_RightX, m_RightY, m_RightZ, new RxVector3d(m_RightCenter.x, m_RightCenter.y, m_RightCenter.z));
        m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
        m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
        fireSliceChangeEvent(33, true, "R");
    }
    
    /**
     * Moves the right centre in x and y only; z stays. The base lists keep their drawn
     * coordinates, and only the rotated copies move, through the matrix centre.
     */
    public void translateRight(double dx, double dy)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:translateRight");
        m_RightCenter = m_RightCenter.add(new Vec3(dx, dy, 0));
        m_RightMatrix.setCenter(new RxVector3d(m_RightCenter.x, 
                                               m_RightCenter.y, 
                                               m_RightCenter.z));
        m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
        m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
        fireSliceChangeEvent(33, true, "R");
    }

    /**
     * Left counterpart of rotateRight, firing event 33 as adjusting for side "L".
     */
    public void rotateLeft(double da)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:rotateLeft");
        m_LeftX = m_LeftZ.transform(m_LeftX, da);
        m_LeftY = m_LeftZ.transform(m_LeftY, da);
        m_LeftZ = m_LeftZ.transform(m_LeftZ, da);
        m_LeftMatrix.setRotation(m_LeftX, m_LeftY, m_LeftZ, new RxVector3d(m_LeftCenter.x, m_LeftCenter.y, m_LeftCenter.z));
        m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);
        m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);
        fireSliceChangeEvent(33, true, "L");
    }
    
    /**
     * Left counterpart of translateRight; the left base lists stay in drawn coordinates.
     */
    public void translateLeft(double dx, double dy)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:translateLeft");
        m_LeftCenter = m_LeftCenter.add(new Vec3(dx, dy, 0));
        m_LeftMatrix.setCenter(new RxVector3d(m_LeftCenter.x, 
                                               m_LeftCenter.y, 
                                               m_LeftCenter.z));
        m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);
        m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);
        fireSliceChangeEvent(33, true, "L");
    }

    /**
     * Fires event 33 as not adjusting with no side, the non-adjusting counterpart of the events
     * that the rotate and translate calls fire.
     */
    public void PAEditDone()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:PAEditDone");
        fireSliceChangeEvent(33, false, null);
    }
    
    /**
     * Builds one side's PA and section lists from a drawn line (x1,y1)-(x2,y2). The midpoint
     * becomes corner and centre, the unit vector toward (x2,y2) becomes the X axis, a unit
     * perpendicular becomes the Y axis, and +z becomes the Z axis. side "R" builds the right side
     * and any other string builds the left. The two points must differ, since each direction is
     * scaled by one over its length.
     */
    public void createNewPA(double x1, double y1, 
                            double x2, double y2, 
                            String side)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:createNewPA");
        double dx = x2-x1;
        double dy = y2-y1;
        double distance = Math.sqrt(dx*dx+dy*dy);
        // Midpoint: for example, (10,20)-(30,20) gives (20,20).
        double xm = x1 + (x2-x1)/2.0;
        double ym = y1 + (y2-y1)/2.0;
        if(side.equals("R"))
        {
            Vec3 corner = new Vec3(xm, ym, 0);
            Vec3 pa = new Vec3(x2, y2, 0);
            Vec3 pauw = pa.sub(corner);
            pauw = pauw.scale(1/pauw.len());
            // cs turns the half-line (x2-xm, y2-ym) by +90 degrees about the corner. With corner
            // (20,20) and end (30,20), cs is (20,30) and csuw is (0,1).
            Vec3 cs = new Vec3(xm-(y2-ym), ym+(x2-xm), 0);
            Vec3 csuw = cs.sub(corner);
            csuw = csuw.scale(1/csuw.len());
            // hu is the corner lifted to z 1, so huw is (0,0,1) for every line.
            Vec3 hu = new Vec3(xm, ym, 1);
            Vec3 huw = hu.sub(corner);
            huw = huw.scale(1/huw.len());
            // Rounds the line length in physical units to a whole number, then converts back to
            // voxels. For example, 101 voxels at pixel size 0.25 is 25.25, rounded to 25, so the
            // width is 100.
            m_PARSectionWidth = ((int)((distance*m_PixelSize + 0.5))) / m_PixelSize;
    
            // With lock on and the left side built, the right section width follows the left one,
            // and the left PA width is pushed to match this line through updateLeftPA. Otherwise
            // the section width equals the new PA width.
            if(m_Locked && m_LeftPAs.size() > 0)
            {
                m_RightSectionWidth = m_LeftSectionWidth;
                if(m_PALSectionWidth != m_PARSectionWidth)
                    updateLeftPA(m_PARSectionWidth);
            }
            else
            {
                m_RightSectionWidth = m_PARSectionWidth;
            }
            // Remembered so that setLockMode can synchronise from this side later.
            m_LastEdited = RIGHTPA;
            // Half-counts round width/2: width 100 gives 50, so each list gets 2·50+1 = 101
            // entries and its current index starts at 49.
            int paHalf = (int)(m_RightSectionWidth/2.0 + 0.5);
            int secHalf = (int)(m_PARSectionWidth/2.0 + 0.5);
            m_CurrentRightPASection = paHalf-1;
            m_CurrentRightSection = secHalf-1;
            // Fresh lists replace any earlier right-side geometry, so drawing a second line
            // discards the first.
            m_RightSections = new ArrayList<Vec3[]>();
            m_RightPAs = new ArrayList<Vec3[]>();
            m_RightX = new Vec3(pauw);
            m_RightY = new Vec3(csuw);
            m_RightZ = new Vec3(huw);
            m_RightCenter = new Vec3(corner);
            // The middle PA entry uses the drawn endpoint as its second point, so it spans half
            // the line rather than one unit.
            Vec3[] pnt = new Vec3[3];
            pnt[0] = corner;
            pnt[1] = pa;
            pnt[2] = hu;
            m_MiddleRightPA = pnt;
            m_RightPAs.add(pnt);
            Vec3 cn;
            // PA lines are offset along csuw, with +i inserted at the front and -i appended at the
            // back, each running one unit along pauw.
            for(int i = 1; i <= paHalf; i++)
            {
                cn = corner.add(csuw.scale(i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(pauw);
                pnt[1] = cn;
                m_RightPAs.add(0, pnt);
                cn = corner.add(csuw.scale(-1*i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(pauw);
                pnt[1] = cn;
                m_RightPAs.add(pnt);
            }
            // The middle section uses cs as its second point. The other sections are offset along
            // pauw and run one unit along csuw.
            pnt = new Vec3[3];
            pnt[0] = corner;
            pnt[1] = cs;
            pnt[2] = hu;
            m_MiddleRightSec = pnt;
            m_RightSections.add(pnt);
            for(int i = 1; i <= secHalf; i++)
            {
                cn = corner.add(pauw.scale(i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(csuw);
                pnt[1] = cn;
                m_RightSections.add(0, pnt);
                cn = corner.add(pauw.scale(-1*i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(csuw);
                pnt[1] = cn;
                m_RightSections.add(pnt);
            }
            // The matrix is centred on the midpoint; rotateRight then sets its axes and fills both
            // rotated lists.
            m_RightMatrix = new RotationMatrix(new RxVector3d(xm, ym, 0));
            // atan of the slope gives the line's angle within -90..90 degrees, regardless of
            // direction: (10,0)-(0,0) and (0,0)-(10,0) both give 0. A vertical line gives ±90
            // degrees through an infinite slope.
            double da = Math.atan(m_RightX.y/m_RightX.x);
            rotateRight(da);
            // Closes the edit with a non-adjusting event 33 after the adjusting one from
            // rotateRight.
            PAEditDone();
        }
        else
        {
            // The left side mirrors the right, but cs lies on the opposite side of the line and
            // csuw points from cs to the corner. csuw therefore has the same direction as on the
            // right, while the sections reach toward cs.
            Vec3 corner = new Vec3(xm, ym, 0);
            Vec3 pa = new Vec3(x2, y2, 0);
            Vec3 pauw = pa.sub(corner);
            pauw = pauw.scale(1/pauw.len());
            Vec3 cs = new Vec3(xm+(y2-ym), ym-(x2-xm), 0);
            Vec3 csuw = corner.sub(cs);
            csuw = csuw.scale(1/csuw.len());
            Vec3 hu = new Vec3(xm, ym, 1);
            Vec3 huw = hu.sub(corner);
            huw = huw.scale(1/huw.len());
            m_PALSectionWidth = ((int)((distance*m_PixelSize + 0.5))) / m_PixelSize;
            
            // Lock works as in the right branch: the left section width follows the right one, and
            // the right PA width follows this line through updateRightPA.
            if(m_Locked && m_RightPAs.size() > 0)
            {
                m_LeftSectionWidth = m_RightSectionWidth;
                if(m_PARSectionWidth != m_PALSectionWidth)
                    updateRightPA(m_PALSectionWidth);
            }
            else
            {
                m_LeftSectionWidth = m_PALSectionWidth;
            }
            m_LastEdited = LEFTPA;
            int paHalf = (int)(m_LeftSectionWidth/2.0 + 0.5);
            int secHalf = (int)(m_PALSectionWidth/2.0 + 0.5);
            m_CurrentLeftPASection = paHalf-1;
            m_CurrentLeftSection = secHalf-1;
            m_LeftSections = new ArrayList<Vec3[]>();
            m_LeftPAs = new ArrayList<Vec3[]>();
            m_LeftX = new Vec3(pauw);
            m_LeftY = new Vec3(csuw);
            m_LeftZ = new Vec3(huw);
            m_LeftCenter = new Vec3(corner);
            Vec3[] pnt = new Vec3[3];
            pnt[0] = corner;
            pnt[1] = pa;
            pnt[2] = new Vec3(xm, ym, 1);
            m_MiddleLeftPA = pnt;
            m_LeftPAs.add(pnt);
            Vec3 cn;
            for(int i = 1; i <= paHalf; i++)
            {
                cn = corner.add(csuw.scale(i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(pauw);
                pnt[1] = cn;
                m_LeftPAs.add(0, pnt);
                cn = corner.add(csuw.scale(-1*i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.add(pauw);
                pnt[1] = cn;
                m_LeftPAs.add(pnt);
            }
            pnt = new Vec3[3];
            pnt[0] = corner;
            pnt[1] = cs;
            pnt[2] = new Vec3(xm, ym, 1);
            m_MiddleLeftSec = pnt;
            m_LeftSections.add(pnt);
            // Left sections append +pauw steps at the back and insert -pauw steps at the front,
            // the reverse of the right side's order. Their second point is cn minus csuw.
            for(int i = 1; i <= secHalf; i++)
            {
                cn = corner.add(pauw.scale(i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.sub(csuw);
                pnt[1] = cn;
                m_LeftSections.add(pnt);
                cn = corner.add(pauw.scale(-1*i));
                pnt = new Vec3[3];
                pnt[0] = cn;
                pnt[2] = new Vec3(cn.x, cn.y, 1);
                cn = cn.sub(csuw);
                pnt[1] = cn;
                m_LeftSections.add(0, pnt);
            }
            
            // Centred on the midpoint like the right matrix; rotateLeft fills the left rotated
            // lists.
            m_LeftMatrix = new RotationMatrix(new RxVector3d(xm, ym, 0));
            double da = Math.atan(m_LeftX.y/m_LeftX.x);
            rotateLeft(da);
            PAEditDone();
        }
    }

    /**
     * With an orientation rotation set, returns the vectors produced by rotateVecs. Otherwise it
     * returns m_AxialSlice itself, so a caller that changes the array changes this controller's
     * axial slice.
     */
    public Vec3[] getAxialAxes()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getAxialAxes");
        if(m_Orientation.rotationSet())
            return m_Orientation.getRotationMatrix().rotateVecs(m_AxialSlice);
        else
            return m_AxialSlice;
    }

    /**
     * Returns x1,y1,x2,y2 taken from the first point of the first and of the last rotated section.
     * The key's last letter picks the side: "R" is right, anything else is left. Returns null when
     * that side has no sections. Right index 0 comes from the +pauw end and left index 0 from the
     * -pauw end, as createNewPA orders them.
     */
    public double[] getEndPoints(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getEndPoints");
        double[] ends = new double[4];
        Vec3[] pnt;
        Vec3 p;
        if(moduleKey.endsWith("R"))
        {
            if(m_RightSectionsRot.size() == 0)return null;
            pnt = m_RightSectionsRot.get(0);
            p = pnt[0];
            ends[0] = p.x;
            ends[1] = p.y;
            pnt = m_RightSectionsRot.get(m_RightSectionsRot.size()-1);
            p = pnt[0];
            ends[2] = p.x;
            ends[3] = p.y;
            return ends;
        }
        else
        {
            if(m_LeftSectionsRot.size() == 0)return null;
            pnt = m_LeftSectionsRot.get(0);
            p = pnt[0];
            ends[0] = p.x;
            ends[1] = p.y;
            pnt = m_LeftSectionsRot.get(m_LeftSectionsRot.size()-1);
            p = pnt[0];
            ends[2] = p.x;
            ends[3] = p.y;
            return ends;
        }
    }
    
    /**
     * Returns the side's PA line as createNewPA took it (x1,y1,x2,y2), then the angle of the
     * side's X axis and the side's centre x,y, which rotating and moving the line change. Keys
     * ending in "R" select the right side. Returns null when that side has no line.
     */
    public double[] getDrawnPA(String moduleKey)
    {
        boolean right = moduleKey.endsWith("R");
        Vec3[] pa = right ? m_MiddleRightPA : m_MiddleLeftPA;
        if(pa == null) return null;
        Vec3 x = right ? m_RightX : m_LeftX;
        Vec3 c = right ? m_RightCenter : m_LeftCenter;
        // The first drawn point is rebuilt by reflecting the endpoint through the midpoint:
        // midpoint (20,20) and end (30,20) give (10,20). atan2 keeps the X axis's direction,
        // unlike the atan used in createNewPA.
        return new double[] {2*pa[0].x - pa[1].x, 2*pa[0].y - pa[1].y, pa[1].x, pa[1].y,
                             Math.atan2(x.y, x.x), c.x, c.y};
    }

    public int getCurrentAxial()
    {
        return m_CurrentAxial;
    }

    /**
     * Reports the x size stored by resetData.
     */
    public int getMaxSagittal()
    {
        return m_XSize;
    }

    public double getAxialThickness()
    {
        return m_AxialThickness;
    }

    /**
     * Each of the four keys has its own thickness, 1.0 until set; unknown keys give 0.
     */
    public double getSectionThickness(String moduleKey)
    {   
        if(m_Debug) System.out.println("SliceControllerTMJ:getSectionThickness");
        double value = 0;
        if(moduleKey.equals(RIGHTPA))
            value = m_PARSecThickness;
        else if(moduleKey.equals(LEFTPA))
            value = m_PALSecThickness;
        else if(moduleKey.equals(RIGHTSEC))
            value =  m_RightSecThickness;
        else if(moduleKey.equals(LEFTSEC))
            value = m_LeftSecThickness;
        return value;
    }
            
    /**
     * Maps a key to the same kind on the other side (PA to PA, section to section); unknown keys
     * give null.
     */
    public String getPairKey(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getPairKey");
        String pairKey = null;
        if(moduleKey.equals(RIGHTPA))
            pairKey = LEFTPA;
        else if(moduleKey.equals(LEFTPA))
            pairKey = RIGHTPA;
        else if(moduleKey.equals(RIGHTSEC))
            pairKey = LEFTSEC;
        else if(moduleKey.equals(LEFTSEC))
            pairKey = RIGHTSEC;
        return pairKey;
    }

    /**
     * Maps a key to the other kind on the same side, for example RIGHTPA to RIGHTSEC; unknown keys
     * give null.
     */
    public String getCrossingKey(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getCrossingKey");
        String pairKey = null;
        if(moduleKey.equals(RIGHTPA))
            pairKey = RIGHTSEC;
        else if(moduleKey.equals(LEFTPA))
            pairKey = LEFTSEC;
        else if(moduleKey.equals(RIGHTSEC))
            pairKey = RIGHTPA;
        else if(moduleKey.equals(LEFTSEC))
            pairKey = LEFTPA;
        return pairKey;
}   
    
    /**
     * True when the key's base list holds at least one entry. False for unknown keys, and before
     * createNewPA has run for that side.
     */
    public boolean exist(String moduleKey)
    {   
        if(m_Debug) System.out.println("SliceControllerTMJ:exist");
        boolean exists = false;
        if(moduleKey.equals(RIGHTPA) && m_RightPAs.size() > 0)
            exists = true;
        else if(moduleKey.equals(LEFTPA) && m_LeftPAs.size() > 0)
            exists = true;
        else if(moduleKey.equals(RIGHTSEC) && m_RightSections.size() > 0)
            exists = true;
        else if(moduleKey.equals(LEFTSEC) && m_LeftSections.size() > 0)
            exists = true;
        return exists;
    }
    
    /**
     * Checks the list of the mirrored key; for example, RIGHTSEC looks at m_LeftSections.
     */
    public boolean pairExist(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:pairExist");
        boolean exists = false;
        if(moduleKey.equals(RIGHTPA) && m_LeftPAs.size() > 0)
            exists = true;
        else if(moduleKey.equals(LEFTPA) && m_RightPAs.size() > 0)
            exists = true;
        else if(moduleKey.equals(RIGHTSEC) && m_LeftSections.size() > 0)
            exists = true;
        else if(moduleKey.equals(LEFTSEC) && m_RightSections.size() > 0)
            exists = true;
        return exists;
    }
    
    /**
     * Only fires event 20; no list or field is cleared here.
     */
    public void clearData()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:clearData");
        fireSliceChangeEvent(20, false);
    }

    /**
     * Drops both sides' geometry and resets indexes, widths and crop to the full volume, then
     * fires 27 and 33. Distances, thicknesses, frames, matrices and m_LastEdited keep their
     * values.
     */
    public void setDefaultState()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:setDefaultState");
        // Goes through setDataRange, so event 17 fires here too, and m_CurrentAxial is recentred
        // if it lies outside 0..m_ZSize.
        setDataRange(0, m_ZSize);
        m_RightSections = new ArrayList<Vec3[]>();
        m_LeftSections = new ArrayList<Vec3[]>();
        m_RightPAs = new ArrayList<Vec3[]>();
        m_LeftPAs = new ArrayList<Vec3[]>();
        m_RightSectionsRot = new ArrayList<Vec3[]>();
        m_LeftSectionsRot = new ArrayList<Vec3[]>();
        m_RightPAsRot = new ArrayList<Vec3[]>();
        m_LeftPAsRot = new ArrayList<Vec3[]>();
        m_MiddleRightPA = null;
        m_MiddleLeftPA = null;
        m_MiddleRightSec = null;
        m_MiddleLeftSec = null;
        m_CurrentRightPASection = 0;
        m_CurrentLeftPASection = 0;
        m_CurrentRightSection = 0;
        m_CurrentLeftSection = 0;
        m_PALSectionWidth = 0;
        m_PARSectionWidth = 0;
        m_LeftSectionWidth = 0;
        m_RightSectionWidth = 0;
        m_CropOriginX = 0;
        m_CropOriginY = 0;
        m_CropOriginZ = 0;
        m_CropX = m_XSize;
        m_CropY = m_YSize;
        m_CropZ = m_ZSize;
        
        fireSliceChangeEvent(27, false);
        fireSliceChangeEvent(33, false);
    }
    
    /**
     * m_CurrentAxial is kept when it lies in the new range and otherwise moved to the range's
     * midpoint. For example, range 50..150 with current 10 moves it to 100.
     */
    public void setDataRange(int dataRangeMin, int dataRangeMax)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:setDataRange");
        m_DataRangeMin = dataRangeMin;
        m_DataRangeMax = dataRangeMax;
        if(m_DataRangeMin > m_CurrentAxial || 
           m_DataRangeMax < m_CurrentAxial)
            m_CurrentAxial = dataRangeMin + (dataRangeMax - dataRangeMin)/2;
        fireSliceChangeEvent(17, false);    
    }

    public int getDataRangeMin()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getDataRangeMin");
        return m_DataRangeMin;
    }
    
    public int getDataRangeMax()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getDataRangeMax");
        return m_DataRangeMax;
    }

    /**
     * Stores slice and fires event 30 with isAdjusting on each call; the slice is not checked
     * against the data range.
     */
    public void setAxialSlice(int slice, boolean isAdjusting)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:setAxialSlice");
        if(slice != m_CurrentAxial || !isAdjusting)
        { 
            m_CurrentAxial = slice;
        }
        fireSliceChangeEvent(30, isAdjusting);
    }

    /**
     * Thickness is given in slices; the physical axial thickness is slices times pixel size, for
     * example 4 × 0.3 = 1.2.
     */
    public void setThickness(int thickness)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:setThickness");
        m_Thickness = thickness;
        m_AxialThickness = (((double)thickness)*m_PixelSize);
        fireSliceChangeEvent(12, false);    
    }

    /**
     * Fires event 37 only when the stored index of a known key actually changes; repeating the
     * same index, or passing an unknown key, fires nothing.
     */
    public void setHighlitedSection(int index, String moduleKey)
    {
        if(moduleKey.equals(RIGHTPA) && m_HighlitedPAR != index)
        {
            m_HighlitedPAR = index;
            fireSliceChangeEvent(37, false);    
        } 
        else if(moduleKey.equals(LEFTPA) && m_HighlitedPAL != index)
        {
            m_HighlitedPAL = index;
            fireSliceChangeEvent(37, false);    
        } 
        else if(moduleKey.equals(RIGHTSEC) && m_HighlitedCR != index)
        {
            m_HighlitedCR = index;
            fireSliceChangeEvent(37, false);    
        } 
        else if(moduleKey.equals(LEFTSEC) && m_HighlitedCL != index)
        {
            m_HighlitedCL = index;
            fireSliceChangeEvent(37, false);    
        }
    }
    
    public int getHighlitedPARSection()
    {
        return m_HighlitedPAR;
    }

    public int getHighlitedPALSection()
    {
        return m_HighlitedPAL;
    }

    public int getHighlitedCRSection()
    {
        return m_HighlitedCR;
    }

    public int getHighlitedCLSection()
    {
        return m_HighlitedCL;
    }

    /**
     * Stores the value for a known key and fires event 34 with the key. The event also fires for
     * unknown keys, which store nothing.
     */
    public void adjustSectionThickness(double value, boolean adjusting, String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:adjustSectionThickness");
        if(moduleKey.equals(RIGHTPA))
            m_PARSecThickness = value;
        else if(moduleKey.equals(LEFTPA))
            m_PALSecThickness = value;
        else if(moduleKey.equals(RIGHTSEC))
            m_RightSecThickness = value;
        else if(moduleKey.equals(LEFTSEC))
            m_LeftSecThickness = value;
        fireSliceChangeEvent(34, adjusting, moduleKey);
    }
    
    /**
     * Applies a width to one key, skipping the key when its width already equals value. A RIGHTPA
     * or LEFTPA width reshapes that side's section list, and a RIGHTSEC or LEFTSEC width reshapes
     * its PA list, through the update methods. When the list being checked is empty, only the
     * number is stored.
     */
    public void adjustSectionWidth(double value, boolean adjusting, String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:adjustSectionWidth");
        boolean changed = false;
        String sideKey = null;
        if(moduleKey.equals(RIGHTPA) && m_PARSectionWidth != value)
            {
                if(m_RightPAs.size() > 0)
                {
                    updateRightPA(value);
                    changed = true;
                }
                else
                {
                    m_PARSectionWidth = value;
                }
                sideKey = "R";
            }
        else if(moduleKey.equals(LEFTPA) && m_PALSectionWidth != value)
            {
                if(m_LeftPAs.size() > 0)
                {
                    updateLeftPA(value);
                    changed = true;
                }
                else
                {
                    m_PALSectionWidth = value;
                }
                sideKey = "L";
            }
        else if(moduleKey.equals(RIGHTSEC) && m_RightSectionWidth != value)
            {
                if(m_RightSections.size() > 0)
                {
                    updateRightSec(value);
                    changed = true;
                }
                else
                    m_RightSectionWidth = value;
                sideKey = "R";
            }
        else if(moduleKey.equals(LEFTSEC) && m_LeftSectionWidth != value)
            {
                if(m_LeftSections.size() > 0)
                {
                    updateLeftSec(value);
                    changed = true;
                }
                else
                    m_LeftSectionWidth = value;
                sideKey = "L";
            }
        
        // Event 33 fires when geometry changed or adjusting has ended. It names no side when both
        // sides have PA lines; otherwise it names the edited side, or null when no width was
        // applied.
        if(changed || !adjusting)
        {
            if(m_RightPAs.size() > 0 && m_LeftPAs.size() > 0)
                fireSliceChangeEvent(33, adjusting, null);
            else
                fireSliceChangeEvent(33, adjusting, sideKey);
        }
    }
    
    /**
     * Stores the spacing for a known key (1.5 until set) and fires event 35 with the key.
     */
    public void adjustSectionDistance(double value, boolean adjusting, String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:adjustSectionDistance");
        if(moduleKey.equals(RIGHTPA))
            m_PARSecDistance = value;
        else if(moduleKey.equals(LEFTPA))
            m_PALSecDistance = value;
        else if(moduleKey.equals(RIGHTSEC))
            m_RightSecDistance = value;
        else if(moduleKey.equals(LEFTSEC))
            m_LeftSecDistance = value;
        fireSliceChangeEvent(35, adjusting, moduleKey);
    }
    
    public double getRightPASecDistance()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getRightPASecDistance");
        return m_PARSecDistance;
    }

    public double getLeftPASecDistance()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getLeftPASecDistance");
        return m_PALSecDistance;
    }
    
    
    public double getRightSecDistance()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getRightSecDistance");
        return m_RightSecDistance;
    }

    public double getLeftSecDistance()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getLeftSecDistance");
        return m_LeftSecDistance;
    }
    
    /**
     * Unknown keys give 0.
     */
    public double getSectionDistance(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getSectionDistance");
        double distance = 0;
        if(moduleKey.equals(RIGHTPA))
            distance = m_PARSecDistance;
        else if(moduleKey.equals(LEFTPA))
            distance = m_PALSecDistance;
        else if(moduleKey.equals(RIGHTSEC))
            distance = m_RightSecDistance;
        else if(moduleKey.equals(LEFTSEC))
            distance = m_LeftSecDistance;
        return distance;
    }
    
    /**
     * Returns the distance of the crossing key, with the same pairing as getCrossingKey; for
     * example, RIGHTPA reads the right section distance.
     */
    public double getCrossSectionDistance(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getCrossSectionDistance");
        double distance = 0;
        if(moduleKey.equals(RIGHTPA))
            distance = m_RightSecDistance;
        else if(moduleKey.equals(LEFTPA))
            distance = m_LeftSecDistance;
        else if(moduleKey.equals(RIGHTSEC))
            distance = m_PARSecDistance;
        else if(moduleKey.equals(LEFTSEC))
            distance = m_PALSecDistance;
        return distance;
    }
    
    /**
     * Stores the axial spacing and fires event 13 with the adjusting flag.
     */
    public void adjustAxialDistance(double value, boolean adjusting)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:adjsutAxialDistance");
        m_AxialDistance = value;
        fireSliceChangeEvent(13, adjusting);
    }

    public double getRightPASectionWidth()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getRightPASecWidth");
        return m_PARSectionWidth;
    }

    public double getLeftPASectionWidth()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getLeftPASecWidth");
        return m_PALSectionWidth;
    }

    public double getRightSectionWidth()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getRightSectionWidth");
        return m_RightSectionWidth;
    }

    
    public double getLeftSectionWidth()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getLeftSectionWidth");
        return m_LeftSectionWidth;
    }
    
    /**
     * Unknown keys give 0.
     */
    public double getSectionWidth(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getSectionWidth");
        double width = 0;
        if(moduleKey.equals(RIGHTPA))
                width = m_PARSectionWidth;
            else if(moduleKey.equals(LEFTPA))
                width = m_PALSectionWidth;
            else if(moduleKey.equals(RIGHTSEC))
                width = m_RightSectionWidth;
            else if(moduleKey.equals(LEFTSEC))
                width = m_LeftSectionWidth;
        return width;
    }
    
    public double getMaximumPAVoxels()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getMaximumPAVoxels");
        return m_MaximumWidthVoxels;
    }
    
    public boolean getLockMode()
    {
        return m_Locked;
    }
    
    /**
     * Turning lock on copies the side last drawn by createNewPA to the other side through
     * syncronize. Turning it off only clears the flag, and before any line is drawn nothing is
     * copied.
     */
    public void setLockMode(boolean on)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:setLockMode");
        m_Locked = on;
        if(on)
            syncronize(m_LastEdited);
    }
    
    /**
     * Copies the named side's PA width, section width, distances, thicknesses and panel grids onto
     * the other side, but only when the other side already has PA lines. Widths go through the
     * update methods and adjustSectionWidth, so the lists are reshaped, not just the numbers. Each
     * adjust call fires its own non-adjusting event, and each copied grid fires 36 and 29 with the
     * target key.
     */
    private void syncronize(String accordingTo)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:syncronize "+accordingTo);
        if(accordingTo != null)
        {    
           if(accordingTo.equals(RIGHTPA) && m_LeftPAs.size() > 0)
            {
                // updateLeftPA fires no event itself; adjustSectionWidth, called next with
                // adjusting false, fires event 33 in any case.
                updateLeftPA(m_PARSectionWidth);
                adjustSectionWidth(m_RightSectionWidth, false, LEFTSEC);
                adjustSectionDistance(m_PARSecDistance, false, LEFTPA);
                adjustSectionDistance(m_RightSecDistance, false, LEFTSEC);
                adjustSectionThickness(m_PARSecThickness, false, LEFTPA);
                adjustSectionThickness(m_RightSecThickness, false, LEFTSEC);
                // Panel count, rows and focus of the source grid are copied into a new Grid that
                // is stored under the mirrored key.
                Grid g = m_GridInfo.get(RIGHTPA);
                int panelCnt = g.getPanelCnt();
                int rowCnt = g.getRowCnt();
                int focus = g.getFocus();
                g = m_GridInfo.get(LEFTPA);
                m_GridInfo.remove(g);
                m_GridInfo.put(LEFTPA, new Grid(LEFTPA, panelCnt, rowCnt, focus));
                fireSliceChangeEvent(36, LEFTPA);
                fireSliceChangeEvent(29, LEFTPA);
                g = m_GridInfo.get(RIGHTSEC);
                panelCnt = g.getPanelCnt();
                rowCnt = g.getRowCnt();
                focus = g.getFocus();
                g = m_GridInfo.get(LEFTSEC);
                m_GridInfo.remove(g);
                m_GridInfo.put(LEFTSEC, new Grid(LEFTSEC, panelCnt, rowCnt, focus));
                fireSliceChangeEvent(36, LEFTSEC);
                fireSliceChangeEvent(29, LEFTSEC);
            }
            else if(accordingTo.equals(LEFTPA) && m_RightPAs.size() > 0)
            {
                // Same copy from left to right: updateRightPA first, then the width, distance and
                // thickness adjust calls for the right keys.
                updateRightPA(m_PALSectionWidth);
                adjustSectionWidth(m_LeftSectionWidth, false, RIGHTSEC);
                adjustSectionDistance(m_PALSecDistance, false, RIGHTPA);
                adjustSectionDistance(m_LeftSecDistance, false, RIGHTSEC);
                adjustSectionThickness(m_PALSecThickness, false, RIGHTPA);
                adjustSectionThickness(m_LeftSecThickness, false, RIGHTSEC);
                Grid g = m_GridInfo.get(LEFTPA);
                int panelCnt = g.getPanelCnt();
                int rowCnt = g.getRowCnt();
                int focus = g.getFocus();
                g = m_GridInfo.get(RIGHTPA);
                m_GridInfo.remove(g);
                m_GridInfo.put(RIGHTPA, new Grid(RIGHTPA, panelCnt, rowCnt, focus));
                fireSliceChangeEvent(36, RIGHTPA);
                fireSliceChangeEvent(29, RIGHTPA);
                g = m_GridInfo.get(LEFTSEC);
                panelCnt = g.getPanelCnt();
                rowCnt = g.getRowCnt();
                focus = g.getFocus();
                g = m_GridInfo.get(RIGHTSEC);
                m_GridInfo.remove(g);
                m_GridInfo.put(RIGHTSEC, new Grid(RIGHTSEC, panelCnt, rowCnt, focus));
                fireSliceChangeEvent(36, RIGHTSEC);
                fireSliceChangeEvent(29, RIGHTSEC);
            }
        }
    }
    
    public boolean isLocked()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:isLocked");
        return m_Locked;
    }
    
    /**
     * The literal key "TA" selects the axial value; other keys go to the section lookups, where
     * unknown keys give 0. getThickness follows the same rule.
     */
    public double getDistance(String moduleKey)
    {   
        if(moduleKey.equals("TA"))
            return getAxialDistance();
        return getSectionDistance(moduleKey);
    }

    public double getThickness(String moduleKey)
    {   
        if(moduleKey.equals("TA"))
            return m_AxialThickness;
        return getSectionThickness(moduleKey);
    }
    
    /**
     * For section and PA keys the range is the base list's size, and for "TA" it is the z size;
     * other keys throw UnsupportedOperationException.
     */
    public double getDataRange(String moduleKey)
    {   
        if(moduleKey.equals(RIGHTPA))
            return m_RightPAs.size();
        else if(moduleKey.equals(LEFTPA))
            return m_LeftPAs.size();
        else if(moduleKey.equals(RIGHTSEC))
            return m_RightSections.size();
        else if(moduleKey.equals(LEFTSEC))
            return m_LeftSections.size();
        else if(moduleKey.equals("TA"))
            return m_ZSize;
        else
            throw new UnsupportedOperationException("ModuleKey "+moduleKey+" not supported!");
    }
    
    /**
     * Accepts the same keys as getDataRange and returns the int index as a double; other keys
     * throw.
     */
    public double getCurrentSlice(String moduleKey)
    {   
        if(moduleKey.equals(RIGHTPA))
                return getCurrentRightPASection();
            else if(moduleKey.equals(LEFTPA))
                return getCurrentLeftPASection();
            else if(moduleKey.equals(RIGHTSEC))
                return getCurrentRightSection();
            else if(moduleKey.equals(LEFTSEC))
                return getCurrentLeftSection();
            else if(moduleKey.equals("TA"))
                return getCurrentAxial();
        else
            throw new UnsupportedOperationException("ModuleKey "+moduleKey+" not supported!");
    }
    
    /**
     * Accepts no key; every call throws.
     */
    public int getSliceWidth(int slice, String moduleKey)
    {
        throw new UnsupportedOperationException("ModuleKey "+moduleKey+" not supported!");
    }
    
    public double getAxialDistance()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getAxialDistance");
        return m_AxialDistance;
    }
    
    
    
    /**
     * Starts from the side-rotated list for the key and, when the orientation has a rotation,
     * applies it forward (rotated true) or in reverse (false). Without one, the stored list itself
     * is returned, so callers share it.
     */
    public ArrayList<Vec3[]> getRotatedSections(boolean rotated, String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getRotatedSections "+moduleKey);
        ArrayList<Vec3[]> sections = null;
        if(moduleKey.equals(RIGHTPA))
            sections = m_RightPAsRot;
        else if(moduleKey.equals(LEFTPA))
            sections = m_LeftPAsRot;
        else if(moduleKey.equals(RIGHTSEC))
            sections = m_RightSectionsRot;
        else if(moduleKey.equals(LEFTSEC))
            sections = m_LeftSectionsRot;
        if(m_Orientation.rotationSet())
            if(rotated)
                return m_Orientation.getRotationMatrix().rotateVecPoints(sections);
            else
                return m_Orientation.getRotationMatrix().unrotateVecPoints(sections);
        else
            return sections;
    }
    
    /**
     * These four return the side-rotated lists themselves, without the orientation rotation.
     */
    public ArrayList<Vec3[]> getRightPASections()
    {
        return getSections(RIGHTPA);
    }
    
    public ArrayList<Vec3[]> getLeftPASections()
    {
        return getSections(LEFTPA);
    }
    
    public ArrayList<Vec3[]> getRightSections()
    {
        return getSections(RIGHTSEC);
    }
    
    public ArrayList<Vec3[]> getLeftSections()
    {
        return getSections(LEFTSEC);
    }
    
    /**
     * These four pass the side-rotated lists through the orientation matrix's rendRotateVecPoints.
     */
    public ArrayList<Vec3[]> getRendRotatedRightPASections()
    {
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections(RIGHTPA));
    }
    
    public ArrayList<Vec3[]> getRendRotatedLeftPASections()
    {
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections(LEFTPA));
    }
    
    public ArrayList<Vec3[]> getRendRotatedRightSections()
    {
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections(RIGHTSEC));
    }
    
    public ArrayList<Vec3[]> getRendRotatedLeftSections()
    {
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(getSections(LEFTSEC));
    }
    
    /**
     * Returns the stored side-rotated list for the key, or null for an unknown key.
     */
    public ArrayList<Vec3[]> getSections(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getSections "+moduleKey);
        ArrayList<Vec3[]> sections = null;
        if(moduleKey.equals(RIGHTPA))
            sections = m_RightPAsRot;
        else if(moduleKey.equals(LEFTPA))
            sections = m_LeftPAsRot;
        else if(moduleKey.equals(RIGHTSEC))
            sections = m_RightSectionsRot;
        else if(moduleKey.equals(LEFTSEC))
            sections = m_LeftSectionsRot;
        return sections;
    }
    
    /**
     * Counts the base list, not its rotated copy; unknown keys give 0.
     */
    public int getSectionCnt(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getSectionCnt "+moduleKey);
        int cnt = 0;
        if(moduleKey.equals(RIGHTPA))
            cnt = m_RightPAs.size();
        else if(moduleKey.equals(LEFTPA))
            cnt = m_LeftPAs.size();
        else if(moduleKey.equals(RIGHTSEC))
            cnt = m_RightSections.size();
        else if(moduleKey.equals(LEFTSEC))
            cnt = m_LeftSections.size();
        return cnt;
    }
    
    /**
     * Unlike getRendRotatedRightPASections and its siblings, this starts from the base lists,
     * before the side rotation.
     */
    public ArrayList<Vec3[]> getRendRotatedSections(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getRendRotatedSections "+moduleKey);
        ArrayList<Vec3[]> sections = null;
        if(moduleKey.equals(RIGHTPA))
            sections = m_RightPAs;
        else if(moduleKey.equals(LEFTPA))
            sections = m_LeftPAs;
        else if(moduleKey.equals(RIGHTSEC))
            sections = m_RightSections;
        else if(moduleKey.equals(LEFTSEC))
            sections = m_LeftSections;
        return m_Orientation.getRotationMatrix().rendRotateVecPoints(sections);
    }
    
    /**
     * index must lie in 0..size-1 of the rotated list. An unknown key leaves sections null, and
     * the get call then throws.
     */
    public Vec3[] getSection(int index, String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getSection "+moduleKey);
        ArrayList<Vec3[]> sections = null;
        if(moduleKey.equals(RIGHTPA))
            sections = m_RightPAsRot;
        else if(moduleKey.equals(LEFTPA))
            sections = m_LeftPAsRot;
        else if(moduleKey.equals(RIGHTSEC))
            sections = m_RightSectionsRot;
        else if(moduleKey.equals(LEFTSEC))
            sections = m_LeftSectionsRot;
        return sections.get(index);
    }
    
    /**
     * Any key other than the first three, unknown ones included, returns the left section index.
     */
    public int getCurrentSection(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getCurrentSection "+moduleKey);
        if(moduleKey.equals(RIGHTPA))
            return m_CurrentRightPASection;
        if(moduleKey.equals(LEFTPA))
            return m_CurrentLeftPASection;
        if(moduleKey.equals(RIGHTSEC))
            return m_CurrentRightSection;
        return m_CurrentLeftSection;
    }
    
    /**
     * Returns the same side's index for the crossing kind; any key other than the first three
     * falls to the left PA index.
     */
    public int getCurrentCrossingSection(String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getCurrentCrossingSection "+moduleKey);
        if(moduleKey.equals(RIGHTPA))
            return m_CurrentRightSection;
        if(moduleKey.equals(LEFTPA))
            return m_CurrentLeftSection;
        if(moduleKey.equals(RIGHTSEC))
            return m_CurrentRightPASection;
        return m_CurrentLeftPASection;
    }
    
    public int getCurrentRightPASection()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getCurrentRightPASection");
        return m_CurrentRightPASection;
    }    

    public int getCurrentLeftPASection()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getCurrentLeftPASection");
        return m_CurrentLeftPASection;
    }    

    public int getCurrentRightSection()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getCurrentRightSection");
        return m_CurrentRightSection;
    }

    public int getCurrentLeftSection()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:getCurrentLeftPASection");
        return m_CurrentLeftSection;
    }

    /**
     * Stores slice only when the key's side has geometry: PA keys check the base lists, section
     * keys the rotated lists. Event 31 fires in every case, with the key.
     */
    public void setSectionalSlice(int slice, boolean adjusting, String moduleKey)
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:setSectionalSlice "+moduleKey);
        if(moduleKey.equals(RIGHTPA) && m_RightPAs.size() > 0)
        {
            m_CurrentRightPASection = slice;
        }
        else if(moduleKey.equals(LEFTPA) && m_LeftPAs.size() > 0)
        {
            m_CurrentLeftPASection = slice;
        }
        else if(moduleKey.equals(RIGHTSEC) && m_RightSectionsRot.size() > 0)
        {
            m_CurrentRightSection = slice;
        }
        else if(moduleKey.equals(LEFTSEC) && m_LeftSectionsRot.size() > 0)
        {
            m_CurrentLeftSection= slice;
        }
        fireSliceChangeEvent(31, adjusting, moduleKey);
    }
    
    /**
     * Adds a grid for a new key. For a known key it replaces the grid only when the panel count or
     * rows differ, so a call that changes focus alone is ignored. Event 29 fires only when a grid
     * is stored.
     */
    public void setPanelGrid(int count, int rows, int focus, String moduleKey)
    {
        if(!m_GridInfo.containsKey(moduleKey))
        {
            m_GridInfo.put(moduleKey, new Grid(moduleKey, count, rows, focus));
            fireSliceChangeEvent(29, moduleKey);
        }    
        else
        {
            Grid g = m_GridInfo.get(moduleKey);
            int panelCnt = g.getPanelCnt();
            int rowCnt = g.getRowCnt();
            if(panelCnt != count || rowCnt != rows)
            {
                m_GridInfo.remove(g);
                m_GridInfo.put(moduleKey, new Grid(moduleKey, count, rows, focus));
                fireSliceChangeEvent(29, moduleKey);
            }
        }
    }
    
    /**
     * An unknown key gets a fresh grid with 1 panel, 1 row and focus 0, which is not stored.
     */
    public Grid getPanelGrid(String moduleKey)
    {
        if(m_GridInfo.containsKey(moduleKey))
            return m_GridInfo.get(moduleKey);
        else
            return new Grid(moduleKey, 1, 1, 0);
    }
    
    /**
     * Returns the grid of the same side's other kind; unknown keys give null.
     */
    public Grid getCrossingPanelGrid(String moduleKey)
    {
        if(moduleKey.equals(RIGHTPA))
            return getPanelGrid(RIGHTSEC);
        if(moduleKey.equals(LEFTPA))
            return getPanelGrid(LEFTSEC);
        if(moduleKey.equals(RIGHTSEC))
            return getPanelGrid(RIGHTPA);
        if(moduleKey.equals(LEFTSEC))
            return getPanelGrid(LEFTPA);
        return null;
    }
    
    /**
     * Only fires event 22; no state changes.
     */
    public void cubeExplored()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:cubeExplored");
        fireSliceChangeEvent(22, false);
    }

    /**
     * Only fires event 19; no state changes.
     */
    public void cubeTurned()
    {
        if(m_Debug) System.out.println("SliceControllerTMJ:cubeTurned");
        fireSliceChangeEvent(19, false);
    }

    /**
     * Module keys that select which list, width, distance, thickness, grid and index a call
     * touches; calls compare them with equals. The axial view uses the separate literal "TA".
     */
    public static String RIGHTPA = "PAR";
    public static String LEFTPA = "PAL";
    public static String RIGHTSEC = "CR";
    public static String LEFTSEC = "CL";
    
    /**
     * Axial slice window; setDataRange keeps m_CurrentAxial inside it.
     */
    protected int m_DataRangeMin = 0;
    protected int m_DataRangeMax = 0;
    protected double m_SizeRation = 1.0;
    protected int m_CurrentAxial = 0;
    
    /**
     * Current index into each list; the update methods shift and clamp these when lists grow or
     * shrink.
     */
    private int m_CurrentRightPASection;
    private int m_CurrentLeftPASection;
    private int m_CurrentRightSection;
    private int m_CurrentLeftSection;

    /**
     * Per-key spacing, 1.5 until adjustSectionDistance sets it.
     */
    private double m_PALSecDistance = 1.5;
    private double m_PARSecDistance = 1.5;
    private double m_RightSecDistance = 1.5;
    private double m_LeftSecDistance = 1.5;
    /**
     * Widths in voxels. The PA widths set the section counts and the section widths set the PA
     * counts, through createNewPA and the update methods.
     */
    private double m_PALSectionWidth = 0;
    private double m_PARSectionWidth = 0;
    private double m_LeftSectionWidth = 0;
    private double m_RightSectionWidth = 0;

    protected double m_AxialDistance = 10.0;
    
    protected double m_AxialThickness = 0.3;
    protected double m_SagittalThickness = 0.3;
    private double m_PALSecThickness = 1.0;
    private double m_PARSecThickness = 1.0;
    private double m_LeftSecThickness = 1.0;
    private double m_RightSecThickness = 1.0;
    
    protected double m_DefaultPanThickness = 6.4;
    protected double m_DefaultSecDistance = 2.0;
    protected double m_MaximumWidthVoxels;

    private Vec3[] m_AxialSlice;
    
    /**
     * Base lists in drawn coordinates, each with a Rot copy produced by its side's RotationMatrix.
     * Any change to a base list needs rotateVecPoints again before the copy matches.
     */
    private ArrayList<Vec3[]> m_RightSections = new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_LeftSections = new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_RightPAs = new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_LeftPAs = new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_RightSectionsRot = new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_LeftSectionsRot= new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_RightPAsRot = new ArrayList<Vec3[]>();
    private ArrayList<Vec3[]> m_LeftPAsRot = new ArrayList<Vec3[]>();
    /**
     * Entries built directly from the drawn line; null until createNewPA runs for that side. The
     * update methods return early while the PA one is null.
     */
    private Vec3[] m_MiddleRightPA = null;
    private Vec3[] m_MiddleLeftPA = null;
    private Vec3[] m_MiddleRightSec = null;
    private Vec3[] m_MiddleLeftSec = null;
    
    /**
     * Per-side frame: X along the drawn line, Y perpendicular to it, Z up, and the centre at the
     * line's midpoint, moved by the translate calls.
     */
    private Vec3 m_RightX;
    private Vec3 m_RightY;
    private Vec3 m_RightZ;
    private Vec3 m_RightCenter;
    private Vec3 m_LeftX;
    private Vec3 m_LeftY;
    private Vec3 m_LeftZ;
    private Vec3 m_LeftCenter;
    private RotationMatrix m_RightMatrix;
    private RotationMatrix m_LeftMatrix;
    /**
     * Lock starts on, so the first line drawn on the second side already follows the first side.
     */
    private boolean m_Locked = true;
    
    /**
     * Key of the side last drawn by createNewPA; null until then, which makes setLockMode copy
     * nothing.
     */
    private String m_LastEdited = null;
    
    /**
     * Highlighted index per key, -1 until setHighlitedSection stores one.
     */
    private int m_HighlitedPAR = -1;
    private int m_HighlitedPAL = -1;
    private int m_HighlitedCR = -1;
    private int m_HighlitedCL = -1;
    private boolean m_Debug = false;
    private VoxelCube m_VoxelCube;

    static int m_lastXSize, m_lastYSize;
}
