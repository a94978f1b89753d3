/*
 * Holds an orientation and a position, and maps points between a fixed reference frame around
 * m_RefCenter and a rotated, moved frame around m_Center. setRotation builds m_RotationMatrix from
 * three axis vectors, stores its inverse in m_UnrotationMatrix, and stores a variant with a
 * negated third row in m_RendRotationMatrix. The rotate methods subtract m_RefCenter, apply the
 * rotation and add m_Center. The unrotate methods go back from m_Center to m_RefCenter, and the
 * rend methods also mirror z. The point-mapping methods read this mutable state, so setRotation or
 * setCenter must run first for their results to reflect a new pose. rotateImplantPoint is
 * separate: it builds its own X and Y rotations from three points.
 */
package torrotor.implant;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Matrix3d;

import torrotor.panoramic.tools.RxMatrixImplant;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.panoramic.tools.RxVector3d;
import torrotor.ui.Vec3;

public class RotationMatrix {

  /**
   * Reassigned on each rotateImplantPoint call, which inverts them before returning, so afterwards
   * xRot and yRot hold the inverse rotations it used.
   */
  public RxMatrixImplant xRot = new RxMatrixImplant();
  public RxMatrixImplant yRot = new RxMatrixImplant();
  public RxMatrixImplant zRot = new RxMatrixImplant();

  /**
   * The one-argument constructor makes both centers the same object, so changing that vector's
   * fields moves both until setCenter or setRotation assigns a different m_Center.
   */
  RxVector3d m_Center = new RxVector3d();
  RxVector3d m_RefCenter = new RxVector3d(); // If the center is moved, this reference
                                            // center stays the same, so the relative calculations are easier.
  Vec3 m_RefX = new Vec3(1.0, 0.0, 0.0);
  Vec3 m_RefY = new Vec3(0.0, 1.0, 0.0);
  Vec3 m_RefZ = new Vec3(0.0, 0.0, 1.0);

  /**
   * Hold the last vectors passed to setRotation; they stay zero vectors until the first call.
   */
  Vec3 m_X = new Vec3(0.0, 0.0, 0.0);
  Vec3 m_Y = new Vec3(0.0, 0.0, 0.0);
  Vec3 m_Z = new Vec3(0.0, 0.0, 0.0);

  /**
   * Identity until setRotation; afterwards its columns are the given axes, so it maps the
   * reference axes onto them.
   */
  public Matrix3d m_RotationMatrix = new Matrix3d();
  public Matrix3d m_UnrotationMatrix = new Matrix3d();
  /**
   * Identity with z negated: a rendered point is the rotated point with its z sign flipped, and
   * the z offset is applied by the rend methods.
   */
  public Matrix3d m_RendRotationMatrix = new Matrix3d(1.0, 0.0, 0.0,
                                                      0.0, 1.0, 0.0,
                                                      0.0, 0.0, -1.0);

  private boolean m_CCWRotationSet = false;
  /**
   * Set when setRotation receives axes other than the unit axes or a different center; setCenter
   * alone does not change it.
   */
  private boolean m_RotationSet = false;

  /**
   * Both fields keep the caller's vector object, not a copy.
   */
  public RotationMatrix(RxVector3d refCenter) {
    m_RefCenter = refCenter;
    m_Center = refCenter;
    m_RotationMatrix.setIdentity();
    m_UnrotationMatrix.setIdentity();
  }

  public RotationMatrix() {
    m_RotationMatrix.setIdentity();
    m_UnrotationMatrix.setIdentity();
  }

  /**
   * These getters return the live matrix objects. The rotated branch of setRotation updates
   * m_RotationMatrix in place, but the identity branch replaces all three, so a reference taken
   * earlier stops tracking this instance.
   */
  public Matrix3d getRotationMatrix() {
    return m_RotationMatrix;
  }

  public Matrix3d getUnrotationMatrix() {
    return m_UnrotationMatrix;
  }

  public Matrix3d getRendrotationMatrix() {
    return m_RendRotationMatrix;
  }

  /**
   * Stores the reference and leaves m_RotationSet unchanged, unlike a center change made through
   * setRotation.
   */
  public void setCenter(RxVector3d center) {
    m_Center = center;
  }

  public boolean rotationSet() {
    return m_RotationSet;
  }

  public RxVector3d getCenter() {
    return m_Center;
  }

  public Vec3 getX() {
    return m_X;
  }

  public Vec3 getY() {
    return m_Y;
  }

  public Vec3 getZ() {
    return m_Z;
  }

  /**
   * Returns the old direction (oldPnt minus basePnt) turned by the inverse X rotation after the
   * inverse Y rotation; the result is relative to basePnt, not offset back onto it. Returns null
   * when the two points compare equal.
   */
  public RxPoint3d rotateImplantPoint(RxPoint3d basePnt, RxPoint3d oldPnt, RxPoint3d newPnt, boolean upperMoves) {
    if (oldPnt.equals(newPnt)) {
      return null;
    }

    RxVector3d axisX = new RxVector3d(1.0, 0.0, 0.0);
    RxVector3d axisY = new RxVector3d(0.0, 1.0, 0.0);
    RxVector3d newDir = new RxVector3d(newPnt);
    newDir.sub(new RxVector3d(basePnt));
    RxVector3d oldDir = new RxVector3d(oldPnt);
    oldDir.sub(new RxVector3d(basePnt));

    boolean negateX = false;
    boolean negateY = false;
    double angX;
    // The sign choices below reduce to this: negateX holds when newDir's angle to +Y is at least
    // 90 degrees. negateY equals upperMoves when the angle to +X is at least 90 degrees, and is
    // the opposite of upperMoves otherwise.
    double ninty = Math.PI/2.0;
    double angleXtoNew = axisX.angle(newDir);
    double angleYtoNew = axisY.angle(newDir);

    // Both angles exactly 90 degrees means newDir has no x or y part; a tiny nonzero angle is used
    // instead of the acos formula.
    if (angleXtoNew == ninty && angleYtoNew == ninty) {
      angX = 0.0001;
    } else {
      if (angleXtoNew >= ninty) {
        if (angleYtoNew >= ninty) {
          negateX = true;
          if (upperMoves) {
            negateY = true;
          }
        } else {
          if (upperMoves) {
            negateY = true;
          }
        }
      } else {
        if (angleYtoNew >= ninty) {
          negateX = true;
          if (!upperMoves) {
            negateY = true;
          }
        } else {
          if (!upperMoves) {
            negateY = true;
          }
        }
      }
      // Angle of newDir's YZ projection from +Z. Example: newDir (0,1,1) gives acos(1/sqrt 2) =
      // pi/4. For (0,-1,1), the angle to +Y exceeds 90 degrees, so negateX makes it -pi/4.
      angX = Math.acos(newDir.m_Z / Math.sqrt(newDir.m_Y*newDir.m_Y + newDir.m_Z*newDir.m_Z));
      if (negateX) {
        angX *= - 1.0;
      }
    }
    RxVector3d newDirXrot = new RxVector3d();
    xRot = new RxMatrixImplant();
    xRot.rotX(angX);
    newDirXrot.m_X = xRot.m_00*newDir.m_X + xRot.m_01*newDir.m_Y + xRot.m_02*newDir.m_Z;
    newDirXrot.m_Y = xRot.m_10*newDir.m_X + xRot.m_11*newDir.m_Y + xRot.m_12*newDir.m_Z;
    newDirXrot.m_Z = xRot.m_20*newDir.m_X + xRot.m_21*newDir.m_Y + xRot.m_22*newDir.m_Z;

    // Unsigned angle between the X-rotated new direction and the old direction; negateY supplies
    // its sign.
    double angY = newDirXrot.angle(oldDir);
    if (negateY) {
      angY *= -1.0;
    }
    yRot = new RxMatrixImplant();
    yRot.rotY(angY);

    // Both rotations are inverted before use, so the old direction is carried back through Y and
    // then X, the reverse of the forward order.
    yRot.invert();
    xRot.invert();
    RxPoint3d testPnt = new RxPoint3d();
    testPnt.m_X = yRot.m_00*oldDir.m_X + yRot.m_01*oldDir.m_Y + yRot.m_02*oldDir.m_Z;
    testPnt.m_Y = yRot.m_10*oldDir.m_X + yRot.m_11*oldDir.m_Y + yRot.m_12*oldDir.m_Z;
    testPnt.m_Z = yRot.m_20*oldDir.m_X + yRot.m_21*oldDir.m_Y + yRot.m_22*oldDir.m_Z;

    RxPoint3d newPnt2 = new RxPoint3d();
    newPnt2.m_X = xRot.m_00*testPnt.m_X + xRot.m_01*testPnt.m_Y + xRot.m_02*testPnt.m_Z;
    newPnt2.m_Y = xRot.m_10*testPnt.m_X + xRot.m_11*testPnt.m_Y + xRot.m_12*testPnt.m_Z;
    newPnt2.m_Z = xRot.m_20*testPnt.m_X + xRot.m_21*testPnt.m_Y + xRot.m_22*testPnt.m_Z;

    return newPnt2;
  }

  // rotations:
  //       new           basis         unrot
  // | vecX.x, vecY.x, vecZ.x | | 1, 0, 0 | | vecX.x, vecX.y, vecX.z |
  // | vecX.y, vecY.y, vecZ.y | | 0, 1, 0 | | vecY.x, vecY.y, vecY.z |
  // | vecX.z, vecY.z, vecZ.z | | 0, 0, 1 | | vecZ.x, vecZ.y, vecZ.z |
  public RxPoint3d setRotation(Vec3 vecX, Vec3 vecY, Vec3 vecZ, RxVector3d center) {
    // use getX, getY and getZ to get back the vectors
    m_X = vecX;
    m_Y = vecY;
    m_Z = vecZ;
    // Exact match with the unit axes resets all three matrices to fresh identity-based objects.
    // m_RotationSet can still become true below if the center differs.
    if (m_RefX.equals(vecX) && m_RefY.equals(vecY) && m_RefZ.equals(vecZ)) {
      m_RotationMatrix = new Matrix3d(1.0, 0.0, 0.0,
                                      0.0, 1.0, 0.0,
                                      0.0, 0.0, 1.0);
      m_UnrotationMatrix = new Matrix3d(1.0, 0.0, 0.0,
                                        0.0, 1.0, 0.0,
                                        0.0, 0.0, 1.0);
      m_RendRotationMatrix = new Matrix3d(1.0, 0.0, 0.0,
                                          0.0, 1.0, 0.0,
                                          0.0, 0.0, -1.0);
      m_RotationSet = false;
    } else {
      // f1 is the identity, so inverting it and multiplying leaves f2. Example: vecX (0,1,0), vecY
      // (-1,0,0), vecZ (0,0,1) sends (1,0,0) to (0,1,0).
      Matrix3d f1 = new Matrix3d(1.0, 0.0, 0.0,
                                 0.0, 1.0, 0.0,
                                 0.0, 0.0, 1.0);
      Matrix3d f2 = new Matrix3d(vecX.x, vecY.x, vecZ.x,
                                 vecX.y, vecY.y, vecZ.y,
                                 vecX.z, vecY.z, vecZ.z);
      // Same columns as f2 with the bottom row negated, giving the rend matrix its z flip.
      Matrix3d f3 = new Matrix3d(vecX.x, vecY.x, vecZ.x,
                                 vecX.y, vecY.y, vecZ.y,
                                 -vecX.z, -vecY.z, -vecZ.z);
      f1.invert();
      m_RotationMatrix.mul(f2,f1);
      m_RendRotationMatrix.mul(f3,f1);
      // The inverse is taken on a copy so m_RotationMatrix is untouched. vecmath's invert throws
      // SingularMatrixException if the three vectors are linearly dependent.
      m_UnrotationMatrix = new Matrix3d(m_RotationMatrix);
      m_UnrotationMatrix.invert();
      m_RotationSet = true;
    }

    // A different center also counts as a set rotation, even when the axes are the unit axes.
    if (!m_Center.equals(center)) {
      m_Center = center;
      m_RotationSet = true;
    }
    // The results live only in the fields; the return value is null in both branches.
    return null;
  }

  // rotates the first three vectors; if a fourth entry is present,
  // it is replaced by the current center.
  public Vec3[] rotateVecs(Vec3[] pnt) {
    // The clone is shallow, but entries are replaced rather than modified, so the caller's Vec3
    // objects stay unchanged. At least three entries are required, and they are rotated about the
    // origin with no center offset.
    Vec3[] pntVec = pnt.clone();
    for (int i=0; i<3; i++) {
      double x1 = pntVec[i].x;
      double y1 = pntVec[i].y;
      double z1 = pntVec[i].z;
      double x2 = m_RotationMatrix.m00*x1 + m_RotationMatrix.m01*y1 + m_RotationMatrix.m02*z1;
      double y2 = m_RotationMatrix.m10*x1 + m_RotationMatrix.m11*y1 + m_RotationMatrix.m12*z1;
      double z2 = m_RotationMatrix.m20*x1 + m_RotationMatrix.m21*y1 + m_RotationMatrix.m22*z1;
      pntVec[i] = new Vec3(x2, y2, z2);
    }
    double x1 = m_Center.m_X;
    double y1 = m_Center.m_Y;
    double z1 = m_Center.m_Z;
    // Only an array of exactly four gets the center in slot 3; entries beyond index 2 in longer
    // arrays are copied unchanged.
    if (pnt.length == 4) {
      pntVec[3] = new Vec3(x1, y1, z1);
    }
    return pntVec;
  }

  /**
   * Each array must have at least three entries. The first three map from the reference frame to
   * the current one, and later entries pass through unchanged. A null list yields null.
   */
  public ArrayList<Vec3[]> rotateVecPoints(ArrayList<Vec3[]> pnts) {
    if (pnts == null) {
      return null;
    }
    ArrayList<Vec3[]> rPnts = new ArrayList<Vec3[]>(pnts.size());
    for (int i=0; i<pnts.size(); i++) {
      Vec3[] pntVec = pnts.get(i).clone();
      for (int j=0; j<3; j++) {
        double x1 = pntVec[j].x - m_RefCenter.m_X;
        double y1 = pntVec[j].y - m_RefCenter.m_Y;
        double z1 = pntVec[j].z - m_RefCenter.m_Z;
        double x2 = m_RotationMatrix.m00*x1 + m_RotationMatrix.m01*y1 + m_RotationMatrix.m02*z1 + m_Center.m_X;
        double y2 = m_RotationMatrix.m10*x1 + m_RotationMatrix.m11*y1 + m_RotationMatrix.m12*z1 + m_Center.m_Y;
        double z2 = m_RotationMatrix.m20*x1 + m_RotationMatrix.m21*y1 + m_RotationMatrix.m22*z1 + m_Center.m_Z;
        pntVec[j] = new Vec3(x2, y2, z2);
      }
      rPnts.add(pntVec);
    }
    return rPnts;
  }

  /**
   * The inverse of rotateVecPoints: for an invertible rotation, unrotating a rotated array gives
   * back the first three points up to rounding.
   */
  public ArrayList<Vec3[]> unrotateVecPoints(ArrayList<Vec3[]> pnts) {
    if (pnts == null) {
      return null;
    }
    ArrayList<Vec3[]> rPnts = new ArrayList<Vec3[]>(pnts.size());
    for (int i=0; i<pnts.size(); i++) {
      Vec3[] pntVec = pnts.get(i).clone();
      for (int j=0; j<3; j++) {
        // Like unrotatePnt, this goes from m_Center back to m_RefCenter.
        double x1 = pntVec[j].x - m_Center.m_X;
        double y1 = pntVec[j].y - m_Center.m_Y;
        double z1 = pntVec[j].z - m_Center.m_Z;
        double x2 = m_UnrotationMatrix.m00*x1 + m_UnrotationMatrix.m01*y1 + m_UnrotationMatrix.m02*z1 + m_RefCenter.m_X;
        double y2 = m_UnrotationMatrix.m10*x1 + m_UnrotationMatrix.m11*y1 + m_UnrotationMatrix.m12*z1 + m_RefCenter.m_Y;
        double z2 = m_UnrotationMatrix.m20*x1 + m_UnrotationMatrix.m21*y1 + m_UnrotationMatrix.m22*z1 + m_RefCenter.m_Z;
        pntVec[j] = new Vec3(x2, y2, z2);
      }
      rPnts.add(pntVec);
    }
    return rPnts;
  }

  /**
   * pnts must be non-null, since size() is called without a check. The first three entries of each
   * array take the rend mapping.
   */
  public ArrayList<Vec3[]> rendRotateVecPoints(ArrayList<Vec3[]> pnts) {
    ArrayList<Vec3[]> rPnts = new ArrayList<Vec3[]>(pnts.size());
    for (int i=0; i<pnts.size(); i++) {
      Vec3[] pntVec = pnts.get(i).clone();
      for (int j=0; j<3; j++) {
        double x1 = pntVec[j].x - m_RefCenter.m_X;
        double y1 = pntVec[j].y - m_RefCenter.m_Y;
        double z1 = pntVec[j].z - m_RefCenter.m_Z;
        double x2 = m_RendRotationMatrix.m00*x1 + m_RendRotationMatrix.m01*y1 + m_RendRotationMatrix.m02*z1 + m_Center.m_X;
        double y2 = m_RendRotationMatrix.m10*x1 + m_RendRotationMatrix.m11*y1 + m_RendRotationMatrix.m12*z1 + m_Center.m_Y;
        // Because the rend matrix negates z, this offset mirrors the moved point about the
        // reference z. Example: identity axes, refZ 5, centerZ 7: z 6 gives z1 1, then -1 + 10 - 7
        // = 2, which is 8 (6 moved by +2) mirrored about 5.
        double z2 = m_RendRotationMatrix.m20*x1 + m_RendRotationMatrix.m21*y1 + m_RendRotationMatrix.m22*z1 + 2.0*m_RefCenter.m_Z - m_Center.m_Z;
        pntVec[j] = new Vec3(x2, y2, z2);
      }
      rPnts.add(pntVec);
    }
    return rPnts;
  }

  /**
   * get(i) on a LinkedList walks from an end on each call, so this loop grows quadratically with
   * list size. A new list of new points is returned.
   */
  public LinkedList<RxPoint3d> rendRotatePoints(LinkedList<RxPoint3d> pnts) {
    LinkedList<RxPoint3d> rpnts = new LinkedList<RxPoint3d>();
    for (int i=0; i<pnts.size(); i++) {
      RxPoint3d rpnt = pnts.get(i);
      double x1 = rpnt.m_X - m_RefCenter.m_X;
      double y1 = rpnt.m_Y - m_RefCenter.m_Y;
      double z1 = rpnt.m_Z - m_RefCenter.m_Z;
      double x2 = m_RendRotationMatrix.m00*x1 + m_RendRotationMatrix.m01*y1 + m_RendRotationMatrix.m02*z1 + m_Center.m_X;
      double y2 = m_RendRotationMatrix.m10*x1 + m_RendRotationMatrix.m11*y1 + m_RendRotationMatrix.m12*z1 + m_Center.m_Y;
      double z2 = m_RendRotationMatrix.m20*x1 + m_RendRotationMatrix.m21*y1 + m_RendRotationMatrix.m22*z1 + 2.0*m_RefCenter.m_Z - m_Center.m_Z;
      rpnt = new RxPoint3d(x2, y2, z2);
      rpnts.add(rpnt);
    }
    return rpnts;
  }

  /**
   * Builds new points, so the input array and its points are left unchanged; a null entry throws
   * NullPointerException.
   */
  public RxPoint3d[] unrotatePnts(RxPoint3d[] pnts) {
    RxPoint3d[] rPnts = new RxPoint3d[pnts.length];
    for (int i=0; i<pnts.length; i++) {
      RxPoint3d pnt = pnts[i];
      RxPoint3d rxPnt = new RxPoint3d();
      double x1 = pnt.m_X - m_Center.m_X;
      double y1 = pnt.m_Y - m_Center.m_Y;
      double z1 = pnt.m_Z - m_Center.m_Z;
      rxPnt.m_X = m_UnrotationMatrix.m00*x1 + m_UnrotationMatrix.m01*y1 + m_UnrotationMatrix.m02*z1 + m_RefCenter.m_X;
      rxPnt.m_Y = m_UnrotationMatrix.m10*x1 + m_UnrotationMatrix.m11*y1 + m_UnrotationMatrix.m12*z1 + m_RefCenter.m_Y;
      rxPnt.m_Z = m_UnrotationMatrix.m20*x1 + m_UnrotationMatrix.m21*y1 + m_UnrotationMatrix.m22*z1 + m_RefCenter.m_Z;
      rPnts[i] = rxPnt;
    }
    return rPnts;
  }

  /**
   * Array form of rotatePnt; the output has the same length and order as the input.
   */
  public RxPoint3d[] rotatePnts(RxPoint3d[] pnts) {
    RxPoint3d[] rPnts = new RxPoint3d[pnts.length];
    for (int i=0; i<pnts.length; i++) {
      RxPoint3d pnt = pnts[i];
      RxPoint3d rxPnt = new RxPoint3d();
      double x1 = pnt.m_X - m_RefCenter.m_X;
      double y1 = pnt.m_Y - m_RefCenter.m_Y;
      double z1 = pnt.m_Z - m_RefCenter.m_Z;
      rxPnt.m_X = m_RotationMatrix.m00*x1 + m_RotationMatrix.m01*y1 + m_RotationMatrix.m02*z1 + m_Center.m_X;
      rxPnt.m_Y = m_RotationMatrix.m10*x1 + m_RotationMatrix.m11*y1 + m_RotationMatrix.m12*z1 + m_Center.m_Y;
      rxPnt.m_Z = m_RotationMatrix.m20*x1 + m_RotationMatrix.m21*y1 + m_RotationMatrix.m22*z1 + m_Center.m_Z;
      rPnts[i] = rxPnt;
    }
    return rPnts;
  }

  /**
   * Inverse of rotatePnt: subtract m_Center, apply the inverse rotation, add m_RefCenter.
   */
  public RxPoint3d unrotatePnt(RxPoint3d pnt) {
    RxPoint3d rPnt = new RxPoint3d();
    double x1 = pnt.m_X - m_Center.m_X;
    double y1 = pnt.m_Y - m_Center.m_Y;
    double z1 = pnt.m_Z - m_Center.m_Z;
    rPnt.m_X = m_UnrotationMatrix.m00*x1 + m_UnrotationMatrix.m01*y1 + m_UnrotationMatrix.m02*z1 + m_RefCenter.m_X;
    rPnt.m_Y = m_UnrotationMatrix.m10*x1 + m_UnrotationMatrix.m11*y1 + m_UnrotationMatrix.m12*z1 + m_RefCenter.m_Y;
    rPnt.m_Z = m_UnrotationMatrix.m20*x1 + m_UnrotationMatrix.m21*y1 + m_UnrotationMatrix.m22*z1 + m_RefCenter.m_Z;
    return rPnt;
  }

  /**
   * Example: m_RefCenter at the origin, m_Center (10,0,0), axes as in setRotation's example:
   * (1,0,0) gives (0,1,0) plus (10,0,0), that is (10,1,0).
   */
  public RxPoint3d rotatePnt(RxPoint3d pnt) {
    RxPoint3d rPnt = new RxPoint3d();
    double x1 = pnt.m_X - m_RefCenter.m_X;
    double y1 = pnt.m_Y - m_RefCenter.m_Y;
    double z1 = pnt.m_Z - m_RefCenter.m_Z;
    rPnt.m_X = m_RotationMatrix.m00*x1 + m_RotationMatrix.m01*y1 + m_RotationMatrix.m02*z1 + m_Center.m_X;
    rPnt.m_Y = m_RotationMatrix.m10*x1 + m_RotationMatrix.m11*y1 + m_RotationMatrix.m12*z1 + m_Center.m_Y;
    rPnt.m_Z = m_RotationMatrix.m20*x1 + m_RotationMatrix.m21*y1 + m_RotationMatrix.m22*z1 + m_Center.m_Z;
    return rPnt;
  }

  /**
   * Same mapping as rotatePnt(RxPoint3d), taking raw coordinates.
   */
  public RxPoint3d rotatePnt(double x, double y, double z) {
    RxPoint3d rPnt = new RxPoint3d();
    double x1 = x - m_RefCenter.m_X;
    double y1 = y - m_RefCenter.m_Y;
    double z1 = z - m_RefCenter.m_Z;
    rPnt.m_X = m_RotationMatrix.m00*x1 + m_RotationMatrix.m01*y1 + m_RotationMatrix.m02*z1 + m_Center.m_X;
    rPnt.m_Y = m_RotationMatrix.m10*x1 + m_RotationMatrix.m11*y1 + m_RotationMatrix.m12*z1 + m_Center.m_Y;
    rPnt.m_Z = m_RotationMatrix.m20*x1 + m_RotationMatrix.m21*y1 + m_RotationMatrix.m22*z1 + m_Center.m_Z;
    return rPnt;
  }

  /**
   * Single-point form of rendRotatePoints, with the same mirrored z offset.
   */
  public RxPoint3d rendRotatePoint(RxPoint3d pnt) {
    RxPoint3d rpnt = new RxPoint3d();
    double x1 = pnt.m_X - m_RefCenter.m_X;
    double y1 = pnt.m_Y - m_RefCenter.m_Y;
    double z1 = pnt.m_Z - m_RefCenter.m_Z;
    double x2 = m_RendRotationMatrix.m00*x1 + m_RendRotationMatrix.m01*y1 + m_RendRotationMatrix.m02*z1 + m_Center.m_X;
    double y2 = m_RendRotationMatrix.m10*x1 + m_RendRotationMatrix.m11*y1 + m_RendRotationMatrix.m12*z1 + m_Center.m_Y;
    double z2 = m_RendRotationMatrix.m20*x1 + m_RendRotationMatrix.m21*y1 + m_RendRotationMatrix.m22*z1 + 2.0*m_RefCenter.m_Z - m_Center.m_Z;
    rpnt = new RxPoint3d(x2, y2, z2);
    return rpnt;
  }

  /**
   * Builds a new list; like rendRotatePoints, indexed get makes this loop quadratic for long
   * lists.
   */
  public LinkedList<RxPoint3d> unrotatePnts(LinkedList<RxPoint3d> pnts) {
    LinkedList<RxPoint3d> rPnts = new LinkedList<RxPoint3d>();
    for (int i=0; i<pnts.size(); i++) {
      RxPoint3d pnt = pnts.get(i);
      RxPoint3d rxPnt = new RxPoint3d();
      double x1 = pnt.m_X - m_Center.m_X;
      double y1 = pnt.m_Y - m_Center.m_Y;
      double z1 = pnt.m_Z - m_Center.m_Z;
      rxPnt.m_X = m_UnrotationMatrix.m00*x1 + m_UnrotationMatrix.m01*y1 + m_UnrotationMatrix.m02*z1 + m_RefCenter.m_X;
      rxPnt.m_Y = m_UnrotationMatrix.m10*x1 + m_UnrotationMatrix.m11*y1 + m_UnrotationMatrix.m12*z1 + m_RefCenter.m_Y;
      rxPnt.m_Z = m_UnrotationMatrix.m20*x1 + m_UnrotationMatrix.m21*y1 + m_UnrotationMatrix.m22*z1 + m_RefCenter.m_Z;
      rPnts.add(rxPnt);
    }
    return rPnts;
  }

  /**
   * Maps each point from the reference frame into the current one, keeping list order.
   */
  public LinkedList<RxPoint3d> rotatePnts(LinkedList<RxPoint3d> pnts) {
    LinkedList<RxPoint3d> rPnts = new LinkedList<RxPoint3d>();
    for (int i=0; i<pnts.size(); i++) {
      RxPoint3d pnt = pnts.get(i);
      RxPoint3d rxPnt = new RxPoint3d();
      double x1 = pnt.m_X - m_RefCenter.m_X;
      double y1 = pnt.m_Y - m_RefCenter.m_Y;
      double z1 = pnt.m_Z - m_RefCenter.m_Z;
      rxPnt.m_X = m_RotationMatrix.m00*x1 + m_RotationMatrix.m01*y1 + m_RotationMatrix.m02*z1 + m_Center.m_X;
      rxPnt.m_Y = m_RotationMatrix.m10*x1 + m_RotationMatrix.m11*y1 + m_RotationMatrix.m12*z1 + m_Center.m_Y;
      rxPnt.m_Z = m_RotationMatrix.m20*x1 + m_RotationMatrix.m21*y1 + m_RotationMatrix.m22*z1 + m_Center.m_Z;
      rPnts.add(rxPnt);
    }
    return rPnts;
  }

  /**
   * This overloads rather than overrides Object.equals, so collections and equals(Object) callers
   * do not use it. It compares only the rotation matrix exactly, element by element, and the
   * center, ignoring the reference center and the rend matrix.
   */
  public boolean equals(RotationMatrix m) {
    if (m_RotationMatrix.equals(m.m_RotationMatrix) && m_Center.equals(m.m_Center)) {
      return true;
    }
    return false;
  }
}
