/*
 * Wraps one stored operation row with a parameter array that callers read and write by position.
 * The meaning of each slot depends on the operation code, and CDecodedImage reads the ceph slots
 * back at the same positions the setters below write.
 */
package romexis_lib_imaging.types;

import java.io.Serializable;

import romexis_lib_imaging.typesg.ImageOperation;

/**
 * An adjustment kept with an image, with its parameters: for levels (code 2) the minimum,
 * maximum and gamma; for the ceph filter (code 12) the gamma, both wedge edges and the side.
 */
public class CImageOp implements Serializable {
	private ImageOperation m_Operation;
	private double[] m_OpParams;

	/** A new active operation with this code. */
	public CImageOp(int operationCode) {
		m_Operation = new ImageOperation();
		m_Operation.setOperationCode(operationCode);
		m_Operation.setStatus(1);
		// Four slots cover both setter families; the setters write by index and assume this
		// length.
		m_OpParams = new double[4];
	}

	public CImageOp(ImageOperation operation, double[] opParams) {
		m_Operation = operation;
		m_OpParams = opParams;
	}

	/** Copies the operation row and the parameters. */
	public CImageOp(CImageOp op) {
		// The parameters are cloned, so the copy can be edited on its own; a null array stays
		// null.
		this(new ImageOperation(op.m_Operation), op.m_OpParams == null ? null : op.m_OpParams.clone());
	}

	public double[] getOpParams() { return m_OpParams; }
	public int getOperationCode() { return m_Operation.getOperationCode(); }
	public int getStatus() { return m_Operation.getStatus(); }
	public int getUpdatedBy() { return m_Operation.getUpdatedBy(); }
	public int getUpdatedDate() { return m_Operation.getUpdatedDate(); }
	public int getUpdatedTime() { return m_Operation.getUpdatedTime(); }

	public void setMinVal(int v) { m_OpParams[0] = v; }
	public void setMaxVal(int v) { m_OpParams[1] = v; }
	public void setGamma(double v) { m_OpParams[2] = v; }

	/**
	 * Slots 0 to 2 overlap the levels setters, so one operation holds either levels or ceph
	 * parameters, never both. The side is stored as 1 for left and 0 for right.
	 */
	public void setCephGamma(double v) { m_OpParams[0] = v; }
	public void setCephWedgeLeft(int v) { m_OpParams[1] = v; }
	public void setCephWedgeRight(int v) { m_OpParams[2] = v; }
	public void setCephLeft(boolean left) { m_OpParams[3] = left ? 1 : 0; }
}
