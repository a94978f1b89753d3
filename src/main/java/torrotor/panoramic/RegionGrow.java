/*
 * Grows a connected 3D region inside a box-shaped region of interest of a voxel cube. It starts
 * from a seed voxel and floods outward with an explicit int stack, accepting voxels whose value
 * stays within thresholds of the seed value. The constructor keeps the cube and orientation, and
 * growFromSeedPoint does the rest in order: it reads the seed, corner, thresholds and filter bits
 * from the ROI, optionally box-smooths, floods into a per-slice short array, zeroes negative
 * markers, optionally cleans up, and packs a bitmask. Both arrays go to the RegionModel and the
 * set-voxel count goes to the ROI. m_RecalcSeed and m_ReturnLikelyhoods are never set by the call,
 * so they keep whatever callers assigned.
 */
package torrotor.panoramic;

import torrotor.panoramic.tools.RxPoint3d;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/**
 * Grow a region
 * 
 * 
 */
public class RegionGrow
{
    // Local copies of user options
    /**
     * Global Threshold
     */
    public int m_GlobalThreshold = 200;

    /**
     * Local threshold (if used)
     */
    public int m_LocalThreshold = 100;

    /**
     * Low pass filter when fetching voxel values
     */
    public boolean m_LowPassFilter = true;

    /**
     * Pass lower values than Global threshold
     */
    public boolean m_PassLowerVals = false;

    /**
     * Pass higher values than global Threshold
     */
    public boolean m_PassHigherVals = false;

    /**
     * Cleanup region
     */
    public boolean m_CleanUp = false;

    /**
     * Use local threshold if > [local - global]
     */
    public boolean m_UseLocalThreshold = false;

    /**
     * Recalculate seed as running average
     */
    public boolean m_RecalcSeed = false;

    /**
     * Return likelyhood instead of yes/no values
     */
    public boolean m_ReturnLikelyhoods = false;

    /**
     * Voxel cube object
     */
    VoxelCube m_VoxelCube = null;

    /**
     * Rotation/Orientation matrix
     */
    CubeOrientation m_Orientation = null;

    /**
     * Setup object
     * 
     * @param v
     *            - The current voxel cube object
     * @param rotate
     *            - The ROI rotate orientation object
     */
    public RegionGrow(VoxelCube v, CubeOrientation rotate)
    {
        // Both references are read on every grow; m_Orientation.rotationSet() is called
        // unconditionally, so a null orientation makes growFromSeedPoint throw a
        // NullPointerException.
        m_VoxelCube = v;
        m_Orientation = rotate;
    }

    /**
     * Perform actual region growth operations from a specified seed
     * 
     * @param dstModel
     *            - The region defining volumetric model
     * @param xSize
     *            - The region X Size
     * @param ySize
     *            - The region Y Size
     * @param zSize
     *            - The region Z Size
     * @param regionROI
     *            - The region of interest holding seed, corners and options
     */
    public void growFromSeedPoint(RegionModel dstModel, int xSize, int ySize, int zSize, ROI3D regionROI)
    {
        // Bitmask length rounds up to whole bytes, e.g. 10x10x3 = 300 voxels gives 37 bytes plus 1
        // for the remaining 4 bits, so 38.
        int arrayLen = xSize * ySize * zSize; // array size in voxels
        int byteArrLen = arrayLen / 8;        // Blob size in bytes
        if (arrayLen % 8 != 0)
            byteArrLen++; // Round up to next byte size

        // One row per ROI slice, indexed x + y*xSize in ROI-local coordinates; 0 means untouched,
        // -2 queued, -1 rejected or outside the sphere, and a positive value means accepted (100,
        // or a likelihood of 1..100).
        short[][] rendArr = new short[zSize][ySize * xSize]; // image slices
        byte[] blob = new byte[byteArrLen];         // output region bitmask

        // Only region[0] is read below, as the minimum corner of the box; the box extent comes
        // from xSize, ySize and zSize.
        RxPoint3d[] region = regionROI.getCtrlPoints(); // the 8 corners of the
                                                        // region of interest
        RxPoint3d seedPnt = regionROI.getSeedPoint();   // 3D seed point (x,y,z)

        // Set up for user params
        m_GlobalThreshold = regionROI.getGlobalThreshold(); // global threshold
        // These assignments overwrite the public threshold fields on every call, so values set on
        // the object beforehand are replaced by the ROI's.
        m_LocalThreshold = regionROI.getLocalThreshold();   // Local threshold

        // Flag bits: 1 low-pass, 2 pass all lower values, 4 pass all higher values, 8 cleanup, 16
        // local threshold; e.g. 9 turns on low-pass and cleanup only.
        int filterOpt = regionROI.getFilterOptions();       // Get filter flags

        // Decode and eval filter options
        m_LowPassFilter = (filterOpt & 1) == 1;
        m_PassLowerVals = (filterOpt & 2) == 2;
        m_PassHigherVals = (filterOpt & 4) == 4;
        m_CleanUp = (filterOpt & 8) == 8;
        m_UseLocalThreshold = (filterOpt & 16) == 16;

        // Cube dimensions bound the smoothing neighbourhood and give the row stride used to index
        // data[z][y*vmaxx + x].
        int vmaxx = m_VoxelCube.getSizeX(); // size of cube x
        int vmaxy = m_VoxelCube.getSizeY(); // size of cube y
        int vmaxz = m_VoxelCube.getSizeZ(); // size of cube z

        short[][] data;                     // The cube data

        // Fetch rotated cube data if we have a rotation matrix
        if (m_Orientation.rotationSet())
        {
            // Rotated and plain data are indexed the same way, so everything after this choice is
            // unaware of rotation.
            data = m_VoxelCube.getRotateData(m_Orientation);
            System.out.println(" * RegionGrow:growFrom rotation set true");
        }
        else
            data = m_VoxelCube.getData(); // Fetch normal data if not rotating

        // Establish the seed region -should have 8 entries(ideally)
        int minx = (int) region[0].m_X;
        int miny = (int) region[0].m_Y;
        int minz = (int) region[0].m_Z;
        // The box is half-open, [min, min+size): with minx 10 and xSize 20, x runs 10..29.
        int maxx = minx + xSize;
        int maxy = miny + ySize;
        int maxz = minz + zSize;

        // Debug trace of the box bounds.
        System.out.println("minx:" + minx + ":maxx:" + maxx + ":miny:" + miny
                + ":maxy:" + maxy + ":minz:" + minz + ":maxz:" + maxz);

        // Perform low pass filter on voxel values
        int lzoff = minz;
        int lyoff = miny;
        // These offsets map cube coordinates into the ROI-local layout shared by datal and
        // rendArr.
        int lxoff = minx;
        short[][] datal = null;

        // The smoothed copy covers only the ROI box; each voxel becomes the mean of its 3x3x3
        // neighbourhood, with neighbours outside the cube skipped, so a cube corner averages 8
        // values rather than 27.
        if (m_LowPassFilter)
        {
            datal = new short[zSize][ySize * xSize];

            for (int z = minz; z < maxz; z++)
            {
                for (int y = miny; y < maxy; y++)
                {
                    int llyoff = (y - lyoff) * xSize;
                    for (int x = minx; x < maxx; x++)
                    {
                        int llxoff = llyoff + x - lxoff;
                        int summer = 0;
                        int counter = 0;
                        for (int zz = z - 1; zz <= z + 1; zz++)
                            if (zz >= 0 && zz < vmaxz)
                                for (int yy = y - 1; yy <= y + 1; yy++)
                                    if (yy >= 0 && yy < vmaxy)
                                    {
                                        int yyoff = yy * vmaxx;
                                        for (int xx = x - 1; xx <= x + 1; xx++)
                                            if (xx >= 0 && xx < vmaxx)
                                            {
                                                // Masking with 0xFFFF reads each short as unsigned
                                                // 0..65535, so high intensities do not turn negative
                                                // in the sum.
                                                summer += data[zz][yyoff + xx] & 0x0000FFFF;
                                                counter++;
                                            }
                                    }
                        // counter is 0 only when the centre and every neighbour lie outside the
                        // cube, i.e. when the ROI reaches past the cube; such cells get 0.
                        if (counter > 0)
                            datal[z - lzoff][llxoff] = (short) (summer / counter);
                        else
                            datal[z - lzoff][llxoff] = 0;
                    }
                }
            }
        }

        // A stack frame is z, y, x, plus the value of the voxel that queued it when the local
        // threshold is on; frames are popped in reverse push order.
        int[] search_stack;     // list of voxels to search
        int stack_ptr;          // starting point of stack
        int maxiest_ptr;        // max stack size

        // Seed coordinates are truncated toward zero.
        int initx = (int) seedPnt.m_X;
        int inity = (int) seedPnt.m_Y;
        int initz = (int) seedPnt.m_Z;

        System.out.println("seedx:" + initx + ":seedy:" + inity + ":seedz:" + initz);

        // The whole-cube voxel count caps the number of popped frames in the flood loop.
        int zxysize = vmaxz * vmaxy * vmaxx; // used to control region grow
        int vxysize = vmaxx * vmaxy;
        int xySize = xSize * ySize;          // The size of an x/y plane
        int vxsize = vmaxx;                  // The stride of the cube
        // 41943040 ints is 160 MiB of stack; the overflow test after each expansion compares
        // against stack_size_max.
        int stack_size = 41943040;
        int stack_size_max = stack_size - 32;

        // Allocate space for search stack
        search_stack = new int[stack_size];

        // Get current stack pointer
        stack_ptr = 3;
        // The pointer starts just past one frame, the seed frame filled in below; the frame is 4
        // ints wide when the parent value is carried.
        maxiest_ptr = 3;
        if (m_UseLocalThreshold)
        {
            stack_ptr = 4;
            maxiest_ptr = 4;
        }

        // Get start clock
        long t1 = System.nanoTime();

        // Get the seed value
        int seed_val = ((data[initz][inity * vxsize + initx] & 0x0000FFFF)
                + (data[initz][inity * vxsize + initx - 1] & 0x0000FFFF)
                + (data[initz][inity * vxsize + initx + 1] & 0x0000FFFF)
                + (data[initz][(inity - 1) * vxsize + initx] & 0x0000FFFF)
                + (data[initz][(inity + 1) * vxsize + initx] & 0x0000FFFF)
                + (data[initz - 1][inity * vxsize + initx] & 0x0000FFFF)
                + (data[initz + 1][inity * vxsize + initx] & 0x0000FFFF)) / 7;

        // Store original seed value (global)
        int orig_seed_val = seed_val;

        // Stack the search list with seed
        search_stack[0] = initz;
        // Seed frame laid out z, y, x, then the parent value, matching the pop order in the loop.
        search_stack[1] = inity;
        search_stack[2] = initx;
        if (m_UseLocalThreshold)
            search_stack[3] = seed_val;

        // The seed value is the mean of the raw seed voxel and its 6 face neighbours, taken even
        // when low-pass is on; e.g. 100,110,90,100,100,105,95 gives 700/7 = 100. The seed must be
        // at least one voxel in from each cube face or those reads go out of bounds.
        System.out.println("seedval:" + seed_val + ":gthres:" + m_GlobalThreshold);

        // Counters for running average
        long seedsum = 0;
        // Sum and count of accepted voxel values, feeding the running seed average and the final
        // debug line.
        long seedsumc = 0;

        // Sphere shaped region of interest
        if (regionROI.getType() == 12)
        {
            // Mark all voxels outside of the sphere outline as excluded (-1)
            double a = xSize / 2;
            // Integer division happens before the widening to double, so an odd size such as 21
            // gives a semi-axis and centre of 10.0.
            double b = ySize / 2;
            double c = zSize / 2;
            double cx = xSize / 2;
            double cy = ySize / 2;
            double cz = zSize / 2;
            double xdiv = a * a;
            double ydiv = b * b;
            double zdiv = c * c;
            // Ellipsoid test in ROI-local coordinates: a cell is marked -1 when its normalised
            // squared distance exceeds 1. With a 20-cube centred at 10, cell (0,10,10) scores
            // exactly 1 and stays, while (0,0,10) scores 2 and is excluded. Since only cells equal
            // to 0 are ever queued, the flood cannot enter the marked cells.
            for (int z = 0; z < zSize; z++)
                for (int y = 0; y < ySize; y++)
                    for (int x = 0; x < xSize; x++)
                    {
                        a = x - cx;
                        b = y - cy;
                        c = z - cz;
                        if ((a * a) / xdiv + (b * b) / ydiv + (c * c) / zdiv > 1)
                            rendArr[z][x + y * xSize] = -1;
                    }
        }

        // If seed is intended to be inside region
        if (initx >= minx && initx < maxx && inity >= miny && inity < maxy
                && initz >= minz && initz < maxz) // Check if seed is inside roi
        {
            // If the seed lies outside the box, nothing is flooded and the outputs contain no
            // grown region.
            int c = 0;          // current search counter

            boolean lower = false; // outside Global threshold in lower direction
            boolean pass = false;  // Inside global/local threshold

            // Each pass pops one frame, classifies the voxel, then either marks it accepted and
            // queues its unvisited neighbours or marks it rejected.
            do
            {
                int i = 0;
                if (m_UseLocalThreshold)
                {
                    // pre_val is the value of the voxel that queued this one (seed_val for the
                    // seed frame); with the local threshold off it stays 0 and is not consulted.
                    stack_ptr--;
                    i = search_stack[stack_ptr];
                }

                int pre_val = i;

                // Current voxel coords
                stack_ptr--;
                // x comes off first because frames are pushed z, y, x.
                int cx = search_stack[stack_ptr];

                stack_ptr--;
                int cy = search_stack[stack_ptr];

                stack_ptr--;
                int cz = search_stack[stack_ptr];

                int cur_val;
                // Get current voxel value to search from, depending
                // on low pass filter flag
                if (m_LowPassFilter) // apply low pass filter
                {
                    // Every queued coordinate lies in the box, so the ROI-relative index into the
                    // smoothed copy is in range.
                    cur_val = (datal[cz - lzoff][(cy - lyoff) * xSize
                            + (cx - lxoff)] & 0x0000FFFF);
                }
                else
                    // no low pass filter
                    cur_val = (data[cz][cy * vxsize + cx] & 0x0000FFFF);

                pass = false;

                // Evaluate lower than global threshold
                int d = (cur_val - seed_val);
                // d is the signed distance from the current seed value. With global 200 and seed
                // 1000, a value of 850 gives d = -150, which is inside the global band and passes.
                // A value of 700 gives |d| = 300, which fails the global band; with the local
                // threshold at 100 and a parent value of 760 it still passes, because 60 < 100 and
                // 300 < 400.
                if (d < 0)
                {
                    if (m_PassLowerVals)
                        pass = true; // pass all values below global
                    else
                    {
                        // From here d holds the magnitude, so later code sees d negative only when
                        // lower values passed outright.
                        d = -d;
                        if (d < m_GlobalThreshold)
                            pass = true;   // pass values inside global
                        else
                        // Evalute local threshold
                        if (m_UseLocalThreshold)
                        {
                            // The local rule follows gradual gradients: a step from the parent
                            // under the local threshold is allowed, up to twice the global band
                            // from the seed.
                            int dd = cur_val - pre_val;
                            if (dd < 0)
                                dd = -dd;
                            if (dd < m_LocalThreshold
                                    && d < 2 * m_GlobalThreshold)
                                pass = true;
                        }
                    }
                }
                else
                // Evaluate Higher than global threshold
                if (m_PassHigherVals)
                    pass = true;   // Pass all higher values
                else
                if (d < m_GlobalThreshold)
                    pass = true;   // pass values inside global
                else
                // Evaluate local threshold
                if (m_UseLocalThreshold)
                {
                    // Same local rule for values above the seed.
                    int dd = cur_val - pre_val;
                    if (dd < 0)
                        dd = -dd;
                    if (dd < m_LocalThreshold && d < 2 * m_GlobalThreshold)
                        pass = true;
                }

                // Reject values drifting too far from the original seed
                if (m_RecalcSeed && pass)
                {
                    // When the seed average is recalculated, this bounds drift against the
                    // original seed: with seed 1000 and global 200, a value of 1450 is rejected
                    // even if the running average has moved to 1300.
                    int ddd = cur_val - orig_seed_val;
                    if (ddd < 0)
                        ddd = -ddd;
                    if (ddd > (2 * m_GlobalThreshold))
                        pass = false;
                }

                // Process if value passes conditions
                if (pass)
                {
                    // Accumulate running sum for the seed average
                    seedsum += cur_val;
                    // The running average includes every accepted voxel, seed included; e.g.
                    // accepted values 1000 and 1100 make the seed 1050 when recalculation is on.
                    seedsumc++;
                    if (m_RecalcSeed)
                        seed_val = (int) (seedsum / seedsumc);

                    // Region array fetch offset
                    int areaz = (cz - minz);
                    // ROI-local indices for rendArr; the box test on queued neighbours keeps them
                    // in range.
                    int areay = (cy - miny);
                    int areax = (cx - minx);
                    int areaoff = areay * xSize + areax;

                    // Return likelyhood here
                    if (m_ReturnLikelyhoods) // return likelyhood of pass
                    {
                        // Get degree of inside threshold
                        int likelyhood = (m_GlobalThreshold - (d < 0 ? -d : d))
                                * 100 / m_GlobalThreshold;

                        // Likelihood is (G - |d|)*100/G, so with G 200 and d 50 it is 75. Voxels
                        // passed outright by a pass-all flag get +50, and a value that passed
                        // outside the band can go negative before clamping: d = -300 gives -50 +
                        // 50 = 0, which is clamped to 1.
                        if (d > 0 && m_PassHigherVals)
                            likelyhood += 50;
                        if (d < 0 && m_PassLowerVals)
                            likelyhood += 50;

                        // Clamping keeps every accepted cell positive, so it is never treated as
                        // unvisited or rejected.
                        if (likelyhood < 1)
                            likelyhood = 1;
                        if (likelyhood > 100)
                            likelyhood = 100;

                        // Only cells above 25 later become bits in the mask, so low likelihoods
                        // appear in the render array but not in the bitmask.
                        rendArr[areaz][areaoff] = (short) likelyhood;
                    }
                    else
                        // Return just pass
                        rendArr[areaz][areaoff] = 100;

                    // Pushes next iteration points onto stack

                    // Z + 1 Plane
                    if (cz + 1 < maxz)
                    {
                        // Diagonals
                        if ((cx + 1) < maxx)
                        // X + 1
                        {
                            // In each adjacent z plane, the voxel directly above or below and the
                            // three at x+1 (y-1, y, y+1) are queued; x-1 neighbours are reached
                            // only within the current plane.
                            if (cy - 1 >= miny
                                    && rendArr[areaz + 1][areaoff - xSize + 1] == 0) // Y
                                                                                     // -1
                            {
                                // Marking -2 before pushing means a cell is queued at most once,
                                // because every push requires the cell to still be 0.
                                rendArr[areaz + 1][areaoff - xSize + 1] = -2;
                                // Push order z, y, x, parent value must mirror the pops at the top
                                // of the loop.
                                search_stack[stack_ptr++] = cz + 1;
                                search_stack[stack_ptr++] = cy - 1;
                                search_stack[stack_ptr++] = cx + 1;

                                if (m_UseLocalThreshold)
                                    search_stack[stack_ptr++] = cur_val;
                            }
                            if ((cy + 1) < maxy
                                    && rendArr[areaz + 1][areaoff + xSize + 1] == 0) // Y
                                                                                     // +
                                                                                     // 1
                            {
                                rendArr[areaz + 1][areaoff + xSize + 1] = -2;
                                search_stack[stack_ptr++] = cz + 1;
                                search_stack[stack_ptr++] = cy + 1;
                                search_stack[stack_ptr++] = cx + 1;
                                if (m_UseLocalThreshold)
                                    search_stack[stack_ptr++] = cur_val;
                            }
                            if (rendArr[areaz + 1][areaoff + 1] == 0) // Y
                            {
                                rendArr[areaz + 1][areaoff + 1] = -2;
                                search_stack[stack_ptr++] = cz + 1;
                                search_stack[stack_ptr++] = cy;
                                search_stack[stack_ptr++] = cx + 1;
                                if (m_UseLocalThreshold)
                                    search_stack[stack_ptr++] = cur_val;
                            }
                        }

                        // Straight neighbour in the next plane, queued whether or not x+1 is
                        // inside the box.
                        if (rendArr[areaz + 1][areaoff] == 0)
                        {
                            rendArr[areaz + 1][areaoff] = -2;
                            search_stack[stack_ptr++] = cz + 1;
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = cx;
                            if (m_UseLocalThreshold)
                                search_stack[stack_ptr++] = cur_val;
                        }
                    }

                    // Z-1 plane
                    if (cz - 1 >= minz)
                    {
                        // Same neighbour pattern for the previous plane.
                        if ((cx + 1) < maxx)
                        // X + 1
                        {
                            if (cy - 1 >= miny
                                    && rendArr[areaz - 1][areaoff - xSize + 1] == 0) // Y
                                                                                     // -1
                            {
                                rendArr[areaz - 1][areaoff - xSize + 1] = -2;
                                search_stack[stack_ptr++] = cz - 1;
                                search_stack[stack_ptr++] = cy - 1;
                                search_stack[stack_ptr++] = cx + 1;
                                if (m_UseLocalThreshold)
                                    search_stack[stack_ptr++] = cur_val;
                            }
                            if ((cy + 1) < maxy
                                    && rendArr[areaz - 1][areaoff + xSize + 1] == 0) // Y
                                                                                     // +
                                                                                     // 1
                            {
                                rendArr[areaz - 1][areaoff + xSize + 1] = -2;
                                search_stack[stack_ptr++] = cz - 1;
                                search_stack[stack_ptr++] = cy + 1;
                                search_stack[stack_ptr++] = cx + 1;
                                if (m_UseLocalThreshold)
                                    search_stack[stack_ptr++] = cur_val;
                            }
                            if (rendArr[areaz - 1][areaoff + 1] == 0) // Y
                            {
                                rendArr[areaz - 1][areaoff + 1] = -2;
                                search_stack[stack_ptr++] = cz - 1;
                                search_stack[stack_ptr++] = cy;
                                search_stack[stack_ptr++] = cx + 1;
                                if (m_UseLocalThreshold)
                                    search_stack[stack_ptr++] = cur_val;
                            }
                        }

                        if (rendArr[areaz - 1][areaoff] == 0)
                        {
                            rendArr[areaz - 1][areaoff] = -2;
                            search_stack[stack_ptr++] = cz - 1;
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = cx;
                            if (m_UseLocalThreshold)
                                search_stack[stack_ptr++] = cur_val;
                        }
                    }

                    // Y + 1
                    if (cy + 1 < maxy && rendArr[areaz][areaoff + xSize] == 0)
                    {
                        // Same-plane neighbours: y+1 and y-1 here, then the three at x+1 and the
                        // three at x-1, giving the full 8 in-plane neighbours.
                        rendArr[areaz][areaoff + xSize] = -2;
                        search_stack[stack_ptr++] = cz;
                        search_stack[stack_ptr++] = cy + 1;
                        search_stack[stack_ptr++] = cx;
                        if (m_UseLocalThreshold)
                            search_stack[stack_ptr++] = cur_val;
                    }

                    // Y - 1
                    if (cy - 1 >= miny && rendArr[areaz][areaoff - xSize] == 0)
                    {
                        rendArr[areaz][areaoff - xSize] = -2;
                        search_stack[stack_ptr++] = cz;
                        search_stack[stack_ptr++] = cy - 1;
                        search_stack[stack_ptr++] = cx;
                        if (m_UseLocalThreshold)
                            search_stack[stack_ptr++] = cur_val;
                    }

                    // X + 1
                    if (cx + 1 < maxx)
                    {
                        // The row offset of -xSize or +xSize combined with +1 or -1 picks the
                        // diagonal cells; the miny/maxy and minx/maxx checks keep them inside the
                        // same slice.
                        if (cy - 1 >= miny
                                && rendArr[areaz][areaoff - xSize + 1] == 0) // Y
                                                                             // -1
                        {
                            rendArr[areaz][areaoff - xSize + 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = cy - 1;
                            search_stack[stack_ptr++] = cx + 1;
                            if (m_UseLocalThreshold)
                                search_stack[stack_ptr++] = cur_val;
                        }
                        if (cy + 1 < maxy
                                && rendArr[areaz][areaoff + xSize + 1] == 0) // Y
                                                                             // +
                                                                             // 1
                        {
                            rendArr[areaz][areaoff + xSize + 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = cy + 1;
                            search_stack[stack_ptr++] = cx + 1;
                            if (m_UseLocalThreshold)
                                search_stack[stack_ptr++] = cur_val;
                        }
                        if (rendArr[areaz][areaoff + 1] == 0) // Y
                        {
                            rendArr[areaz][areaoff + 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = cx + 1;
                            if (m_UseLocalThreshold)
                                search_stack[stack_ptr++] = cur_val;
                        }
                    }

                    // X - 1
                    if (cx - 1 >= minx)
                    {
                        // Left-hand column of the in-plane neighbourhood.
                        if (cy - 1 >= miny
                                && rendArr[areaz][areaoff - xSize - 1] == 0) // Y
                                                                             // -1
                        {
                            rendArr[areaz][areaoff - xSize - 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = cy - 1;
                            search_stack[stack_ptr++] = cx - 1;
                            if (m_UseLocalThreshold)
                                search_stack[stack_ptr++] = cur_val;
                        }
                        if (cy + 1 < maxy
                                && rendArr[areaz][areaoff + xSize - 1] == 0) // Y
                                                                             // +
                                                                             // 1
                        {
                            rendArr[areaz][areaoff + xSize - 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = cy + 1;
                            search_stack[stack_ptr++] = cx - 1;
                            if (m_UseLocalThreshold)
                                search_stack[stack_ptr++] = cur_val;
                        }
                        if (rendArr[areaz][areaoff - 1] == 0) // Y
                        {
                            rendArr[areaz][areaoff - 1] = -2;
                            search_stack[stack_ptr++] = cz;
                            search_stack[stack_ptr++] = cy;
                            search_stack[stack_ptr++] = cx - 1;
                            if (m_UseLocalThreshold)
                                search_stack[stack_ptr++] = cur_val;
                        }
                    }

                    // Update max stack pointer
                    if (stack_ptr > maxiest_ptr)
                        maxiest_ptr = stack_ptr;

                    // If stack will overflow we should stop
                    if (stack_ptr > stack_size_max)
                    {
                        // Breaking here leaves the frames still on the stack marked -2; the
                        // zeroing pass clears them, so the region is truncated rather than left
                        // half-marked.
                        System.out.println("RegionGrow:stack overflow");
                        break;
                    }
                }
                else
                {
                    // Blank this voxel
                    int areaz = (cz - minz);
                    int areay = (cy - miny);
                    int areax = (cx - minx);

                    // Rejected cells become -1 so no neighbour can queue them again.
                    rendArr[areaz][areay * xSize + areax] = -1;
                }

                // c counts popped frames; the loop ends when the stack empties or c reaches the
                // whole-cube voxel count.
                c++;
            }
            while (stack_ptr > 0 && c < zxysize);

            // Reported only when the iteration cap was hit.
            if (c == zxysize)
                System.out.println("RegionGrow:grew all voxels?");
        }

        // Peak stack depth in ints, for sizing the fixed stack.
        System.out.println("RegionGrow:maxiest stack:" + maxiest_ptr);

        // Permits gc
        datal = null;

        // Zero negatives (rejected, queued or excluded voxels)
        for (int z = 0; z < zSize; z++)
            for (int y = 0; y < ySize; y++)
            {
                // Queued-but-unprocessed (-2), rejected (-1) and outside-sphere (-1) cells all
                // become 0, leaving only accepted values.
                int yoff = y * xSize;
                for (int x = 0; x < xSize; x++)
                {
                    int xoff = yoff + x;
                    if (rendArr[z][xoff] < 0)
                        rendArr[z][xoff] = 0;
                }
            }

        // Perform clean ups if option set
        if (m_CleanUp)
        {
            // Cleanup runs two in-place passes over interior cells only, counting positive cells
            // in the 3x3x3 block including the centre. More than 16 of 27 fills the cell with the
            // mean of those positives (e.g. 20 cells summing to 2000 gives 100); fewer than 11
            // clears it. The two cases cannot both hold, and later cells in a pass already see
            // earlier changes.
            int flipped = 0;
            for (int i = 0; i < 2; i++)
            {
                int gposcount = 0;
                int maxposcount = 0;
                for (int z = 1; z < (zSize - 1); z++)
                    for (int y = 1; y < (ySize - 1); y++)
                    {
                        int yoff = y * xSize;
                        for (int x = 1; x < (xSize - 1); x++)
                        {
                            int xoff = yoff + x;
                            int poscount = 0;
                            int lmaxz = z + 1;
                            int lmaxy = y + 1;
                            int lmaxx = x + 1;
                            int psummer = 0;

                            // Count number of set voxels vs zeroes
                            for (int zz = z - 1; zz <= lmaxz; zz++)
                                for (int yy = y - 1; yy <= lmaxy; yy++)
                                {
                                    int yyoff = yy * xSize;
                                    for (int xx = x - 1; xx <= lmaxx; xx++)
                                    {
                                        int v = rendArr[zz][yyoff + xx];
                                        if (v > 0)
                                        {
                                            poscount++;
                                            psummer += v;
                                        }
                                    }
                                }

                            if (poscount > maxposcount)
                                maxposcount = poscount;

                            // negcount > 16 is the same as poscount < 11.
                            int negcount = 27 - poscount;

                            // If voxel is mostly surrounded by set voxels
                            //     then also set it
							if (poscount > 16)
                            {
                                gposcount++;
                                if (rendArr[z][xoff] <= 0)
                                {
                                    // The fill value comes from positive neighbours, so a filled
                                    // cell of 100-valued neighbours becomes 100 and exceeds the
                                    // bitmask cut.
                                    rendArr[z][xoff] = (short) (psummer / poscount);
                                    flipped++;
                                }
                            }
							
                            // if voxel is mostly surrounded by empty then empty it.
                            if (negcount > 16) // if voxel is out on it's own
                            {
                                if (rendArr[z][xoff] > 0)
                                {
                                    rendArr[z][xoff] = 0;
                                    flipped++;
                                }
                            }
                        }
                    }
                // flipped is declared outside the pass loop, so the second print shows the total
                // over both passes.
                System.out.println("Cleanup flipped voxels:" + flipped
                        + ":maxpos:" + maxposcount + ":GPOS:" + gposcount);
            }
        }

        // Generate per voxel bitmask
        int volume = 0;
        // Cells above 25 set bit index x + y*xSize + z*xySize, least significant bit first; e.g.
        // index 13 sets bit 5 of byte 1. volume counts the set bits.
        for (int z = 0; z < zSize; z++)
            for (int y = 0; y < ySize; y++)
            {
                int yoff = y * xSize;
                for (int x = 0; x < xSize; x++)
                {
                    int xoff = yoff + x;

                    // Set blob bit if voxel really in region
                    if (rendArr[z][xoff] > 25) // If set
                    {
                        int index = x + y * xSize + z * xySize;
                        int byteIndex = index / 8;
                        int bytePos = index % 8;
                        blob[byteIndex] |= 1 << bytePos;

                        volume++;
                    }

                    // Blank out the border
                    if (z == zSize - 1 || y == ySize - 1 || x == xSize - 1)
                    {
                        // The last x, y and z faces are set to -1 after their bits were taken, so
                        // the bitmask keeps them while the render array does not; the first faces
                        // are left as they are.
                        rendArr[z][xoff] = -1;
                    }
                }
            }

        // The nanoTime difference is divided by 1e6; timing starts after smoothing, so it covers
        // seed sampling, flood, cleanup and packing.
        System.out.println("Grow time:"
                + (float) ((System.nanoTime() - t1) / 1e6) + " us");

        // Additional debug
        if (seedsumc > 0)
            System.out.println("Region size:" + seedsumc + " voxels, ave value:"
                    + seedsum / seedsumc);

        // Store volume size
        regionROI.setRegionVolume(volume);

        // Set outputs
        dstModel.setRegionBlob(blob);         // Bitmap
        // The model receives the same rendArr instance filled here, with its -1 border faces.
        dstModel.setRendRegionBlob(rendArr);  // Render array
    }
}
