/*
 * Callback interface for a CBCT session. Progress comes through statusChanged, and the meaning of
 * the value depends on the status type. Problems arrive through error, success through done, and
 * image data through the three set methods.
 */
package norrevia;

/**
 * Receiver of the progress of a CBCT session (capture, calibration or reconstruction).
 * The order of the status value enums is the wire format of the reconstruction PC's
 * getStatus(1), getStatus(2) and getStatus(3): ordinal == reported value.
 */
public interface PmCBCTStatus {

	/**
	 * For GeneralStatus, ProMaxStatus, SensorStatus and RecPCStatus the value is an ordinal of the
	 * matching enum below; for the other types the value is used as it is.
	 */
	public enum StatusType {
		GeneralStatus, ProMaxStatus, SensorStatus, RecPCStatus, FramesGrabbed, FramesMovedFromSensor,
		RecProgress, TotalVolumes, CurrentVolume, volumeReady, ExposureProgramNumber
	}

	/** Indexes NorreVia.generalStatusMessages. */
	public enum GeneralStatusValue {
		ConnectingToRecPC, ConnectingToProMax, ConnectingToSensor, Initializing, WaitingForReady,
		WaitingForTheExposure, CapturingDarkFrames, Exposures, DownloadingFramesFromSensor,
		Reconstruction, DownloadingVoxelImage, Done
	}

	/** getStatus(1); indexes NorreVia.proMaxStatusMessages (ProMaxError has no text there). */
	public enum ProMaxStatusValue {
		Unknown, UnableToConnect, NoSensor, WrongSensor, Busy, Connected, PressReadyButton,
		GoingToReady, WaitingForExposure, Exposure, ExposureDone, ProMaxError
	}

	/** getStatus(2); indexes NorreVia.sensorStatusMessages. */
	public enum SensorStatusValue {
		Unknown, UnableToConnect, Connected, Ready, GotDarkFrames, PreExposure, GotFrames,
		SendingFrames, Done
	}

	/** getStatus(3); indexes NorreVia.recPcStatusMessages. */
	public enum RecPCStatusValue {
		/**
		 * Value 8 means Reconstructing; inserting or reordering constants would shift every later
		 * value away from the reconstruction PC's codes.
		 */
		Unknown, ConnectingToProMax, ConnectingToSensor, Initializing, WaitingForReady,
		WaintingForExposure, Exposure, ExposureDone, Reconstructing, ReconstructionDone,
		SendingVoxelImage, Done
	}

	public void statusChanged(StatusType statusType, int value);

	public void userActionNeededToProceed(int code, String optionalHelpString);

	public void error(int code, String optionalString);

	/** The session ended successfully. */
	public void done();

	public void setImage(int imageNumber, int width, int height, short[] data, int type);

	public void setScanImage(int imageNumber, int width, int height, byte[] data);

	public void setColorImage(int imageNumber, int width, int height, int[] data);
}
