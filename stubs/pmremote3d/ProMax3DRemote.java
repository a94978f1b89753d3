package pmremote3d;

import java.rmi.Remote;
import java.rmi.RemoteException;

import dorvatec.capture.StitchingInfo;

/**
 * Stand-in for the remote interface of the reconstruction PC's "CBCTManager" RMI service
 * (software of the X-ray unit, which can't be had here): the methods NorreVia calls, typed from
 * its calls. ReconstructionPCStandIn serves it.
 */
public interface ProMax3DRemote extends Remote {
	// versions and identity
	String getVersion() throws RemoteException;
	String getProMaxVersion() throws RemoteException;
	String getSensorVersion() throws RemoteException;
	String[] getSerialNumbers() throws RemoteException;
	String getCurrentTimeString() throws RemoteException;
	boolean isSoftwareVersionsOk() throws RemoteException;
	String softwareVersionError() throws RemoteException;
	void setLoggingOptions(boolean communication, boolean performance) throws RemoteException;
	int getNumberOfLogMessages() throws RemoteException;
	String[] getAllLogMessages() throws RemoteException;
	void reboot() throws RemoteException;
	void setProMaxIP(String ip, int port) throws RemoteException;
	String getProMaxIP() throws RemoteException;
	void putNewSoftware(byte[] sw) throws RemoteException;
	int getSwUpdateProgress() throws RemoteException;
	int updateRecPCSw(byte[] sw) throws RemoteException;
	boolean enableSensorPower(boolean enable) throws RemoteException;

	// starting programs (a negative result: refused)
	int capture() throws RemoteException;
	int captureWithArtefact(boolean artefact, double level) throws RemoteException;
	int reReconstruction(boolean artefact, double level, String id) throws RemoteException;
	int captureQA(boolean artefact, double level, double[] filter, int target, int resolution, int systemType) throws RemoteException;
	int flatFieldCalibration(int frames) throws RemoteException;
	int flatFieldCalibration(int frames, boolean badMap) throws RemoteException;
	int flatFieldCalibration(int frames, boolean badMap, int sensorMode, int binning) throws RemoteException;
	int centerBeamCalibration() throws RemoteException;
	int centerBeamFineCalibration(double[] centerParams) throws RemoteException;
	int centerBeamFineCalibration(int mode, int systemType, int pos, int frames) throws RemoteException;
	int beamcheck() throws RemoteException;
	int beamcheck(int sensorMode) throws RemoteException;
	int calcmA(int sensorMode) throws RemoteException;
	int calibrateProFace() throws RemoteException;
	void cancel() throws RemoteException;
	void setOutFovModel(int model) throws RemoteException;

	// session status: 1 X-ray unit, 2 sensor, 3 reconstruction PC (PmCBCTStatus ordinals),
	// 4 frames grabbed, 5 frames moved from sensor, 6 reconstruction %, 7 dark frames moved
	int getStatus(int which) throws RemoteException;
	int getProMaxErrorCode() throws RemoteException;
	String getFailString() throws RemoteException;
	int isFlatFieldFilesForCurrentMode() throws RemoteException;
	int isGeometryFilesForCurrentMode() throws RemoteException;
	int isProFaceFilesForCurrentMode() throws RemoteException;
	boolean isTargetPractice() throws RemoteException;
	boolean is2DOn3DSensor() throws RemoteException;
	StitchingInfo[] getStitschings() throws RemoteException;
	double[] getStitschingProgress() throws RemoteException;
	boolean isStitchingInterrupted() throws RemoteException;

	// exposure results
	double[] getExposureParams() throws RemoteException;
	String[] getNames() throws RemoteException;
	double[] get3DPos() throws RemoteException;
	double[] getJawInfo() throws RemoteException;
	double[] get17DoseParams() throws RemoteException;
	double getVoxelSize() throws RemoteException;
	double getPixelSize() throws RemoteException;
	double getMagnification() throws RemoteException;
	String getImageID() throws RemoteException;
	double[] getUsedImageArtefactSettings() throws RemoteException;
	int getFlatPanelType() throws RemoteException;
	boolean isImageParamsSaved() throws RemoteException;
	int[] getVoxelDimensions() throws RemoteException;
	short[] getVoxelDataAsShort() throws RemoteException;
	short[][] getVoxelDataAsShort2D() throws RemoteException;
	short[] getolderVoxelData(String id) throws RemoteException;
	short[][] getolderVoxelData2D(String id) throws RemoteException;
	short[] getReconstructedData(String id, boolean isVolume) throws RemoteException;
	short[][] getReconstructedData2D(String id, boolean isVolume) throws RemoteException;
	double[] getDoubleParameters(String id, boolean isXRayScan) throws RemoteException;
	String[] getStringParameters(String id, boolean isXRayScan) throws RemoteException;

	// frames and previews
	int[] getRawDimensions() throws RemoteException;
	int[] getRawDimensions(String id) throws RemoteException;
	int getNumberOfDarkFrames() throws RemoteException;
	int getNumberOfFrames() throws RemoteException;
	short[] getDarkFrame(int index) throws RemoteException;
	short[] getRawFrame(int index) throws RemoteException;
	short[] getFrameNotUpsideDown(int index) throws RemoteException;
	int getNumberOfPreImagesAvailable() throws RemoteException;
	short[] getPreImage16bit(int index) throws RemoteException;
	int getPreviewWitdh(int binning) throws RemoteException;
	int getPreviewHeight(int binning) throws RemoteException;
	byte[] getScanningImage(int index, int binning) throws RemoteException;

	// stored frame sets and files
	String[] getFrameSetList(boolean smartPan) throws RemoteException;
	String[] getFrameSetList(int type) throws RemoteException;
	String[] getFileListForFrameSet(String frameSetId) throws RemoteException;
	byte[] getFileFromFrameSet(String file, String frameSetId) throws RemoteException;
	String[] getSystemFileList() throws RemoteException;
	byte[] getSystemFile(String file) throws RemoteException;
	short[][] getRawFramesForFrameSet(String id, boolean corrected) throws RemoteException;
	byte[] getDebugDataset(String name) throws RemoteException;

	// ROI reconstruction
	boolean fastPartialHighResPossible(String id) throws RemoteException;
	int[] getFastDetails() throws RemoteException;
	short[][] getPartOfAnOldReconstruction(int x1, int x2, int y1, int y2, int z1, int z2, int origVoxelSize, int newVoxelSize, String id) throws RemoteException;
	int[] getROIDetails() throws RemoteException;

	// artefact removal queue
	boolean isArtefactRemovalOn() throws RemoteException;
	void setArtefactRemoval(boolean on) throws RemoteException;
	double[] getArtefactPresetLevels() throws RemoteException;
	void setNewArtefactThreshold(boolean on, double threshold) throws RemoteException;
	int addToArtefactRemovalQueue(String id, double threshold, boolean head, int huCorrection, boolean metal) throws RemoteException;
	int howManyJobsAtTheTime(int number) throws RemoteException;
	String[] getWaitingArtefactRemovalJobList() throws RemoteException;
	String[] getCurrentArtefactRemovalJob() throws RemoteException;
	double[] getProgressOfArtefactRemovalJob(String[] ids) throws RemoteException;
	String[] getFinishedJobs() throws RemoteException;
	String[] getFailedJobs() throws RemoteException;
	String getFailString(String id) throws RemoteException;
	int removeFinishedJobs(String[] ids) throws RemoteException;
	int cancelArtefactRemoval(String id) throws RemoteException;
	double[] getRecPCLoad() throws RemoteException;

	// calibration data
	short[] getFlatfieldImage() throws RemoteException;
	void setFlatfieldImage(short[] flat, boolean original) throws RemoteException;
	void setFlatfieldImage(short[] flat, int width, int height, boolean original, String serial, int mode, int binning) throws RemoteException;
	short[] getBadPixelMap() throws RemoteException;
	void setBadPixelMap(short[] map) throws RemoteException;
	void setBadPixelMap(short[] map, int width, int height, String serial, int mode, int binning) throws RemoteException;
	short[] getFactoryBadMap() throws RemoteException;
	int getBadPixelSearchMethod() throws RemoteException;
	int[] getBadPixelSearchMethodParameters() throws RemoteException;
	void setCenterBeamCoordinate(float coordinate) throws RemoteException;
	double[] getCenterCode(int target) throws RemoteException;
	void setNonLinearCorrectionData(int degree, double[][][] coefficients) throws RemoteException;
	void setNonLinearCorrectionData(int degree, double[][][] coefficients, String serial, int mode, int binning) throws RemoteException;
	void setGoodmAValueForFlatFieldAndGeometry(double mA) throws RemoteException;
	void setBeamCheckResults(double mA, double signal) throws RemoteException;
	void setCalcmAResults(double mA, double signal) throws RemoteException;
	void setPixelSize(double size) throws RemoteException;
	void setPixelSize(double full, double half) throws RemoteException;
	void setGeometry(double z0, double d1) throws RemoteException;
	double[] getGeometryProgress(String id) throws RemoteException;
	int getConfiguredGeometryPhantomVersion(int device) throws RemoteException;
	void setGeometryPhantom(int device, int phantom) throws RemoteException;
	short[][] getUpperReconstructions(String id) throws RemoteException;
	short[][] getLowerReconstruction(String id) throws RemoteException;
	int doUpperReconstructions(String id, double[] centerParams) throws RemoteException;
	int doLowerReconstructions(String id, double[] centerParams) throws RemoteException;

	// face scan
	boolean isProFaceUsed() throws RemoteException;
	boolean isProFaceFinished() throws RemoteException;
	int getProFaceMode() throws RemoteException;
	byte[] getProFaceModel(String id) throws RemoteException;
	byte[] getProFaceThumbnail(String id, String[] format) throws RemoteException;
	int[] getProfaceCalibratedFrameDimensions() throws RemoteException;
	int[] getProFacePreviewFrame(int index) throws RemoteException;
	int saveProFaceOverlayCalibration(String serial, double x, double y, double z, double xRot, double yRot, double zRot) throws RemoteException;
	double getProFaceGoodnessValue() throws RemoteException;
	boolean profaceLiveDataEnable(boolean enable, boolean calibration) throws RemoteException;
	double[] getProFacePixelErrors() throws RemoteException;
	int[] getProFaceExpTimesAndThrs() throws RemoteException;
	int[][] getProFaceLivePreview(int index, boolean calibration) throws RemoteException;
	void setOneProFaceCameraParam(int register, int value) throws RemoteException;
	void setProFaceExpTimesAndThrs(int[] params) throws RemoteException;
	void restoreBackProFaceChessBoardCalFiles() throws RemoteException;
}
