package norrevia;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;

import dorvatec.capture.StitchingInfo;

import pmremote3d.ProMax3DRemote;

/**
 * Communicates with the reconstruction computer software, which mediates
 * between this and the ProMax.
 */
public class NorreVia implements PmCBCTStatus, Runnable {

    private boolean m_killthread = false;

    private boolean m_cancel = false;

    private PmCBCTStatus m_ui = null;

    private ProMax3DRemote cbctManager = null;

    private String m_destination;

    private int m_port = 5000;

    private int m_lastGeneralStatusValue = -1;

    private int m_lastProMaxStatusValue = -1;

    private int m_lastSensorStatusValue = -1;

    private int m_lastRecPCStatusValue = -1;

    private int m_GeneralStatus = -1;

    private int m_ProMaxStatus = -1;

    private int m_SensorStatus = -1;

    private int m_RecPCStatus = -1;

    private int m_FlatPanelType = -1;

    private short[] m_data = null;

    private short[][] m_data2D = null;

    private int[] m_VoxelDimensions = null;

    private int[] m_rawFrameDimensions = null;

    private int m_darkFramesReceived = 0;

    private int m_framesReceived = 0;

    private int m_totalDarkFrames = 0;

    private int m_totalFrames=0;

    private short[][] m_darkFrames = null;

    private short[][] m_frames = null;

    private short[] m_flat = null;

    private short[] m_bad = null;

    private double[] m_exposureParams = null;

    private String[] m_names = null;

    private String[] m_SerialNumbers = null;

    private double[] m_3DPos = null;

    private double[] m_jawInfo = null;

    private double[] m_doseParams = null;

    private double m_voxelSize;

    private double m_pixelSize;

    private double m_magnification;

    private String m_ProMaxSw = null;

    private String m_SensorSw = null;

    private String m_RecpcSw = null;

    private PrintWriter m_LogWriter = null;

    private boolean m_logCommunication = false;

    private boolean m_logPerformance = false;

    private String m_ImageID = null;

    private double[] m_artefactSettings = null;

    private boolean m_justReconstruction = false;

    private boolean m_useArtefact = false;

    private double m_artefactLevel;

    private boolean m_captureWithArtefact = false;

    private double[] m_centerParams = null;

    private double[] m_filterSettings = null;

    private long m_cancelTime = 0;

    private StitchingInfo[] m_stitschingInfo = null;

    private int m_finishedVolumes = 0;

    private int m_totalVolumes = 1;

    private int m_currentVolume = 1;

    private boolean m_getBadMap = false;

    private boolean m_real_time_preview = false;
    private int m_scan_binning = 0;
    private int m_sensorMode = 0;
    private int m_sensorBinning = 0;

    private int m_geometryMode = 0;
    private int m_systemType = 0;
    private int m_geometryPos = 0;
    private int m_geometryFrames = 1;
    private int m_QATarget = 0;
    private int m_QAResolution = 2;

    private int m_ProFaceMode = 0;
    private boolean m_ProFacePreview = false;
    private int m_OutFovModel = 1;
    private boolean m_2d = false;
    
    private ImagingProgram m_imagingProgram = ImagingProgram.Normal;

	/**
	 * Runs one session: it resets per-session state, connects to the reconstruction PC, starts the
	 * selected imaging program, then polls until done, error or kill. When cancelled, it asks the
	 * server to cancel instead of fetching results. Remote exceptions are written to m_LogWriter
	 * and end the method without a UI call.
	 */
	protected void Grab() {
        m_rawFrameDimensions = null;
        m_darkFramesReceived = 0;
        m_framesReceived = 0;
        m_totalDarkFrames = 0;
        m_totalFrames=0;
        m_finishedVolumes = 0;
        m_currentVolume = 1;
        m_totalVolumes = 1;
        m_stitschingInfo = null;
        m_ImageID = null;
        m_exposureParams = null;

        // The m_last*StatusValue fields are not reset here. A status equal to the last one seen in
        // a previous Grab is therefore not re-announced on the first pass.
        m_ProMaxStatus = 0;
        m_SensorStatus = 0;
        m_RecPCStatus = 0;
        m_scan_binning = 0;

        m_2d = false;
        // This marks volumes already reported through volumeReady, so each volume is counted into
        // m_finishedVolumes once. It holds five entries, and every progress loop indexes it by
        // volume number.
        boolean[] finVol = new boolean[5];
        for(int i = 0; i < 5; finVol[i++] = false);

        m_ui.statusChanged(StatusType.GeneralStatus, GeneralStatusValue.ConnectingToRecPC.ordinal());
        m_GeneralStatus = GeneralStatusValue.ConnectingToRecPC.ordinal();
        m_lastGeneralStatusValue = GeneralStatusValue.ConnectingToRecPC.ordinal();
        // herja is 0 when the next sensor or ProMax prompt may be shown. After a prompt it counts
        // up once per pass and wraps to 0 after 1000 passes, so the prompt is repeated. With the
        // 200 ms sleep that is at least 200 s. One counter is shared by the NoSensor, WrongSensor
        // and ProMaxError cases.
        int herja = 0;
        // These start at -1 so the first reading, even 0, differs and is reported to the UI.
        int lastGrabbed = -1;
        int lastSend = -1;
        int lastPct = -1;
        long frameTransferTime = 0;
        long reconstructionTime = 0;
        int lastFinished = 0;
        int lastGrabbedVol = 0;
        int shownPreImages = 0;
        int result = 0;

        int flatCalStatus = 0;
        int geoCalStatus = 0;
        int profaceCalStatus = 0;

        // A null version means the connection failed. When the session was cancelled, the error is
        // not shown.
        m_RecpcSw = cbctManagerConnect(m_destination, m_port);
        if (m_RecpcSw == null) {
            if (!m_cancel)
                m_ui.error(0, "Unable to connect " + m_destination + ": " + m_port);
            return;
        }

        // The server version defaults to 1.0.0 when the string has fewer than two dot-separated
        // parts. For example, "2.2.4" gives major 2, minor 2, bugfix 4. A non-numeric part throws
        // NumberFormatException, which is not caught here.
        int major = 1;
        int minor = 0;
        int bugfix = 0;
        String[] vtok = m_RecpcSw.split("[.]");
        if (vtok.length >= 2) {
            major = new Integer(vtok[0]).intValue();
            minor = new Integer(vtok[1]).intValue();
            if (vtok.length > 2)
                bugfix = new Integer(vtok[2]).intValue();
            // Logging options exist from server version 1.1 on. If setting them fails, the session
            // ends before anything starts.
            if ((major == 1 && minor >= 1) || major > 1) {
                try {
                    cbctManager.setLoggingOptions(m_logCommunication, m_logPerformance);
                } catch (IOException ex) {
                    ex.printStackTrace(m_LogWriter);
                    return;
                }
            }
        }

        // In reconstruction-only mode, the ProMax step is recorded but not shown.
        if (!m_justReconstruction) {
            m_ui.statusChanged(StatusType.GeneralStatus, GeneralStatusValue.ConnectingToProMax.ordinal());
        }
        m_lastGeneralStatusValue = GeneralStatusValue.ConnectingToProMax.ordinal();
        m_GeneralStatus = GeneralStatusValue.ConnectingToProMax.ordinal();
        boolean capturing = true;

        try {
            if (m_justReconstruction) {
                result = cbctManager.reReconstruction(m_useArtefact, m_artefactLevel, m_ImageID);
            } else if (m_imagingProgram == ImagingProgram.Normal) {
                // captureWithArtefact needs server version 1.1 or later. On older servers a plain
                // capture is forced.
                if ((major == 1 && minor >= 1) || major > 1)
                    ;
                else
                    m_captureWithArtefact = false;

                if (m_captureWithArtefact)
                    result = cbctManager.captureWithArtefact(m_useArtefact, m_artefactLevel);
                else
                    result = cbctManager.capture();
                // The out-of-FOV model is sent after the capture starts, then reset to 1. A later
                // capture uses 1 unless it is set again.
                cbctManager.setOutFovModel(m_OutFovModel);
                m_OutFovModel = 1;
            } else if(m_imagingProgram == ImagingProgram.Qa) {
                // Qa, Geometry and Geometry2 need a flat-field image and a bad pixel map on the
                // server. Without them the session ends with error 1.
                m_flat = cbctManager.getFlatfieldImage();
                m_bad = cbctManager.getBadPixelMap();
                if (m_flat == null || m_bad == null) {
                    getLogMessages();
                    m_ui.error(1, "Please do Flat Field Calibration first");
                    return;
                }
                result = cbctManager.captureQA(m_useArtefact, m_artefactLevel, m_filterSettings, m_QATarget, m_QAResolution, m_systemType);
            } else if (m_imagingProgram == ImagingProgram.FlatField) {
                // When no frame count was set, flat-field calibration uses 100 frames.
                if (m_totalFrames == 0)
                    m_totalFrames = 100;
                // The method overload is chosen by server version: 2.1+ sends sensor mode and
                // binning, 1.9+ sends the bad-map flag, and older servers get the frame count
                // only.
                if ((major == 2 && minor >= 1) || major > 2)
                    result = cbctManager.flatFieldCalibration(m_totalFrames, m_getBadMap, m_sensorMode, m_sensorBinning);
                else if ((major == 1 && minor >= 9) || major > 1)
                    result = cbctManager.flatFieldCalibration(m_totalFrames, m_getBadMap);
                else
                    result = cbctManager.flatFieldCalibration(m_totalFrames);
            } else if (m_imagingProgram == ImagingProgram.Geometry) {
                m_flat = cbctManager.getFlatfieldImage();
                m_bad = cbctManager.getBadPixelMap();
                if (m_flat == null || m_bad == null) {
                    getLogMessages();
                    m_ui.error(1, "Please do Flat Field Calibration first");
                    return;
                }
                result = cbctManager.centerBeamCalibration();
            } else if (m_imagingProgram == ImagingProgram.Geometry2) {
                m_flat = cbctManager.getFlatfieldImage();
                m_bad = cbctManager.getBadPixelMap();
                if (m_flat == null || m_bad == null) {
                    getLogMessages();
                    m_ui.error(1, "Please do Flat Field Calibration first");
                    return;
                }
                result = cbctManager.centerBeamFineCalibration(m_centerParams);
            } else if(m_imagingProgram == ImagingProgram.GeometryLerputus) {
                result = cbctManager.centerBeamFineCalibration(m_geometryMode, m_systemType, m_geometryPos, m_geometryFrames);
            } else if (m_imagingProgram == ImagingProgram.BeamCheck) {
                if ((major == 2 && minor >= 1) || major > 2)
                    result = cbctManager.beamcheck(m_sensorMode);
                else
                    result = cbctManager.beamcheck();
            } else if (m_imagingProgram == ImagingProgram.CalcmA ) {
                result = cbctManager.calcmA(m_sensorMode);
            } else if(m_imagingProgram == ImagingProgram.CalibProFace) {
                result = cbctManager.calibrateProFace();
            }
        } catch (IOException e) {
            getLogMessages();
            System.out.println("Problem c" + e);
            return;
        }

        // A negative result means the server refused to start the requested program. No polling is
        // done.
        if (result < 0) {
            if (m_justReconstruction) {
                m_ui.error(2, "Failed to find raw frames from Reconstruction PC");
            } else {
                m_ui.error(2, "Operation Failed:" + result);
            }
            return;
        }

        // This is the polling loop: every pass sleeps 200 ms, reads the three statuses and reacts.
        // It ends by a return, by capturing going false at SendingVoxelImage, or by m_killthread.
        while (capturing && !m_killthread) {
            int offset = 0;
            try {
                getLogMessages();
                Thread.sleep(200);
                // status sources: 1 ProMax, 2 sensor, 3 reconstruction PC
                m_ProMaxStatus = cbctManager.getStatus(1);
                m_SensorStatus = cbctManager.getStatus(2);
                m_RecPCStatus = cbctManager.getStatus(3);

                // The calibration-file checks need server version 2.2.4 or later, e.g. 2.2.4 or
                // 2.3.0 but not 2.2.3. On older servers the statuses stay 0 and nothing is
                // checked.
                if((major == 2 && minor == 2 && bugfix >= 4) || (major == 2 && minor > 2) || (major > 2)) {
                    flatCalStatus = cbctManager.isFlatFieldFilesForCurrentMode();
                    geoCalStatus = cbctManager.isGeometryFilesForCurrentMode();
                    profaceCalStatus = cbctManager.isProFaceFilesForCurrentMode();
                }

                String versionError = null;
                // The software version check needs server version 2.6 or later.
                if(((major == 2 && minor > 5) || (major > 2))) {
                    if(!cbctManager.isSoftwareVersionsOk())
                        versionError = cbctManager.softwareVersionError();
                }

                // In reconstruction-only mode, ProMax and sensor status are not shown.
                if (!m_justReconstruction) {
                    if (m_ProMaxStatus != m_lastProMaxStatusValue) {
                        m_ui.statusChanged(StatusType.ProMaxStatus, m_ProMaxStatus);
                    }
                    if (m_SensorStatus != m_lastSensorStatusValue) {
                        m_ui.statusChanged(StatusType.SensorStatus, m_SensorStatus);
                    }
                }

                if (m_RecPCStatus != m_lastRecPCStatusValue) {
                    m_ui.statusChanged(StatusType.RecPCStatus, m_RecPCStatus);
                }

                // These checks run in capture mode only. A missing flat-field or geometry
                // calibration ends the session.
                if (!m_justReconstruction) {
                    if(flatCalStatus != 0) {
                        m_ui.error(1, "Flatfield Calibration file(s) missing, please do FlatField calibration");
                        return;
                    }
                    if(geoCalStatus != 0) {
                        m_ui.error(3, "Geometry Calibration files(s) missing, please do Geometry calibration");
                        return;
                    }

                    // While profaceCalStatus is nonzero, the else branch below is skipped
                    // entirely. In that case the sensor prompts, the ProMax error handling and the
                    // connection and version errors are not checked on that pass.
                    if(profaceCalStatus != 0) {
                        if(m_imagingProgram == ImagingProgram.Normal) {
                            // bit 1: chessboard files missing, bit 2: overlay files missing
                            if((profaceCalStatus & 1) > 0) {
                                m_ui.error(4, "ProFace ChessBoard Calibration Files Missing, Please do ProFace ChessBoard calibration");
                                return;
                            }
                            // A missing overlay only asks the user; it does not end the session.
                            // The prompt runs on its own thread so polling continues. herja set to
                            // 1 keeps it from being shown again on the following passes.
                            if((profaceCalStatus & 2) > 0) {
                                if (herja == 0) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            m_ui.userActionNeededToProceed(2002, "ProFace Overlay calibration files missing, Continue anyway?\nProFace will be incorrectly mapped to the X-ray\nIf you are doing the overlay calibration, just click ok");
                                        }
                                    }).start();
                                    herja = 1;
                                }
                            }
                        }
                    }
                    else {
                        // The sensor prompts block this thread until userActionNeededToProceed
                        // returns. They are repeated after herja wraps.
                        if (m_ProMaxStatus == PmCBCTStatus.ProMaxStatusValue.NoSensor.ordinal()) {
                            if (herja == 0) {
                                m_ui.userActionNeededToProceed(2000, "Please insert the sensor");
                                herja = 1;
                            } else {
                                if (++herja > 1000)
                                    herja = 0;
                            }

                        } else if(m_ProMaxStatus == PmCBCTStatus.ProMaxStatusValue.WrongSensor.ordinal()) {
                            if(herja == 0) {
                                m_ui.userActionNeededToProceed(2001,"Please insert the Correct sensor for 3D imaging");
                                herja = 1;
                            }
                            else {
                                if(++herja > 1000) {
                                    herja = 0;
                                }
                            }
                        } else if (m_ProMaxStatus == PmCBCTStatus.ProMaxStatusValue.ProMaxError.ordinal()) {
                            // This runs only while herja is 0. Exposure values 7 and 8 give the
                            // total volume count and the current volume number.
                            if (herja == 0) {
                                boolean wait = false;
                                m_exposureParams = cbctManager.getExposureParams();
                                if (m_exposureParams != null && m_exposureParams.length >= 9) {
                                    m_totalVolumes = (int) m_exposureParams[7];
                                    m_currentVolume = (int) m_exposureParams[8];
                                    m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                                    m_ui.statusChanged(StatusType.CurrentVolume, m_currentVolume);
                                }

                                // On the first volume of a stitching series, the code waits if the
                                // sensor is Connected or past Done before showing the error.
                                if (m_stitschingInfo != null) {
                                    if (m_currentVolume == 1) {
                                        m_SensorStatus = cbctManager.getStatus(2);
                                        if (m_SensorStatus == PmCBCTStatus.SensorStatusValue.Connected.ordinal() || m_SensorStatus >= PmCBCTStatus.SensorStatusValue.Done.ordinal())
                                            wait = true;
                                    }
                                }
                                if (m_stitschingInfo != null && (m_currentVolume > 1 || wait)) {
                                    writeLogMessage("Waiting for previous reconstruction");
                                    boolean waitdone = false;
                                    // waitdone is never set, so this loop ends only through one of
                                    // the returns inside it. It keeps polling the remote until
                                    // every volume is finished, reconstruction fails, or the
                                    // interruption handling below returns.
                                    while (!waitdone) {
                                        int pct = cbctManager.getStatus(6);
                                        if (pct != lastPct) {
                                            // A progress value of 1000 or more signals a failed
                                            // reconstruction, not a percentage.
                                            if (pct >= 1000) {
                                                m_ui.error(3000, "Reconstruction Failed");
                                                return;
                                            } else {
                                                m_ui.statusChanged(StatusType.RecProgress, pct);
                                                lastPct = pct;
                                            }
                                        }
                                        double[] pcts = cbctManager.getStitschingProgress();
                                        if (pcts != null) {
                                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                                // A volume counts as finished when its progress is
                                                // exactly 100. finVol keeps it from being counted
                                                // twice across passes.
                                                if (pcts[i] == 100 && !finVol[i]) {
                                                    m_finishedVolumes++;
                                                    // A finished index past the known list means more
                                                    // volumes were grabbed since the list was fetched,
                                                    // so the list is refreshed before volumeReady is
                                                    // reported.
                                                    if (i >= m_stitschingInfo.length) {
                                                        m_stitschingInfo = cbctManager.getStitschings();
                                                    }
                                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                                    finVol[i] = true;
                                                }
                                            }
                                            if (m_totalVolumes == m_finishedVolumes) {
                                                m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                                                writeLogMessage("done (1)");
                                                showProMaxErroAsWarning();
                                                m_ui.done();
                                                return;
                                            }
                                        }
                                        if (cbctManager.isStitchingInterrupted()) {
                                            writeLogMessage("Stitching Program Interrupted");
                                            writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                                            m_totalVolumes = m_stitschingInfo.length;
                                            int i, lenpcts = 0;
                                            if (pcts != null) {
                                                lenpcts = pcts.length;
                                            }
                                            // This tries up to 20 refreshes, 100 ms apart (about 2
                                            // s), while fewer progress entries than volumes are
                                            // known. The post-decrement leaves i at -1 only when
                                            // all 20 tries ran out. If the condition is false at
                                            // the start, i stays 20 and the timeout test below
                                            // does not fire.
                                            for (i = 20; lenpcts < m_totalVolumes && i-- > 0; ) {
                                                m_stitschingInfo = cbctManager.getStitschings();
                                                if (m_stitschingInfo != null)
                                                    m_totalVolumes = m_stitschingInfo.length;
                                                else {
                                                    m_totalVolumes = 0;
                                                }
                                                Thread.sleep(100);
                                            }
                                            // A stitching series that never caught up within the
                                            // 20 tries ends here. The ProMax error is shown as a
                                            // warning instead of a failure.
                                            if (i < 0) {
                                                showProMaxErroAsWarning();
                                                m_ui.done();
                                                return;
                                            }
                                            if (pcts != null && m_totalVolumes == m_finishedVolumes) {
                                                m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                                                writeLogMessage("done (2)");
                                                showProMaxErroAsWarning();
                                                m_ui.done();
                                                return;
                                            }
                                        }
                                    }
                                }
                                // Reached when there is no stitching series or nothing to wait
                                // for. The ProMax error ends the session.
                                showProMaxError();
                                return;
                            } else {
                                if (++herja > 1000)
                                    herja = 0;
                            }

                        } else if(m_ProMaxStatus == PmCBCTStatus.ProMaxStatusValue.UnableToConnect.ordinal()) {
                            // The connection and version errors below are checked only when the
                            // ProMax status matched none of the cases above.
                            m_ui.error(1000, "Unable To Connect to ProMax,\nCheck the ProMax has been switched on and connected to same network with reconstruction PC\nCheck ProMax network configuration, check reconstruction PC configuration");
                            return;
                        } else if(m_SensorStatus == PmCBCTStatus.SensorStatusValue.UnableToConnect.ordinal()) {
                            m_ui.error(1001, "Unable To Connect Sensor,\nCheck 3D sensor properly placed.\nCheck ProMax has full 3D capability.");
                            return;
                        } else if(versionError != null) {
                            m_ui.error(1003,versionError);
                            return;
                        }
                    }
                }
                // While the sensor is Ready and ProFace preview is on, a preview is fetched on
                // every pass.
                if((m_SensorStatus == PmCBCTStatus.SensorStatusValue.Ready.ordinal()) && isProFaceUsed() && m_ProFacePreview) {
                    getProFacePreview();
                }
                // Each general status is sent to the UI only when it differs from the last one
                // sent. Repeated RecPC readings do not flood the UI.
                if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.ConnectingToSensor.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.ConnectingToSensor.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.ConnectingToSensor.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.ConnectingToSensor.ordinal();
                } else if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.Initializing.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.Initializing.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Initializing.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.Initializing.ordinal();
                } else if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.WaitingForReady.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.WaitingForReady.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.WaitingForReady.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.WaitingForReady.ordinal();
                    if(isProFaceUsed() && m_ProFacePreview)
                        getProFacePreview();
                } else if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.WaintingForExposure.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.WaitingForTheExposure.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.WaitingForTheExposure.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.WaitingForTheExposure.ordinal();
                    if (m_imagingProgram == ImagingProgram.BeamCheck || m_imagingProgram == ImagingProgram.FlatField || m_imagingProgram == ImagingProgram.Geometry || m_imagingProgram == ImagingProgram.CalcmA) {
                        // m_rawFrameDimensions is null until the raw dimensions are read below, so
                        // the frame arrays are allocated only once per session.
                        if (m_rawFrameDimensions == null) {
                            m_darkFrames = new short[cbctManager.getNumberOfDarkFrames()][];
                            m_frames = new short[cbctManager.getNumberOfFrames()][];
                        }
                    }
                    m_rawFrameDimensions = cbctManager.getRawDimensions();
                    m_totalDarkFrames = cbctManager.getNumberOfDarkFrames();
                    m_totalFrames = cbctManager.getNumberOfFrames();
                    getParameters(major, minor);
                    // The stitching list is requested only from server version 1.7 on, and only
                    // once exposure parameters are known.
                    if(m_exposureParams != null && ((major == 1 && minor >= 7) || major > 1)) {                        
                        m_stitschingInfo = cbctManager.getStitschings();
                    }
                    if(isProFaceUsed() && m_ProFacePreview)
                        getProFacePreview();
                } else if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.Reconstructing.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal()) {
                    // The Reconstruction status is shown unless the program is FlatField, or a
                    // Normal capture runs in target-practice mode on a 1.1+ server. The version
                    // test comes first, so isTargetPractice is not called on older servers.
                    if((m_imagingProgram != ImagingProgram.Normal || ((major != 1 || minor < 1) && major <= 1) || !cbctManager.isTargetPractice()) && m_imagingProgram != ImagingProgram.FlatField)
                        m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal();
                    // frameTransferTime held the timestamp taken when frames started moving. From
                    // here on it is an elapsed time in ms, and reconstructionTime holds a start
                    // timestamp until SendingVoxelImage turns it into a duration.
                    frameTransferTime = System.currentTimeMillis() - frameTransferTime;
                    reconstructionTime = System.currentTimeMillis();
					if(!m_justReconstruction) {
						getParameters(major, minor);
                        if(lastGrabbed < lastSend) {
                            lastGrabbed = lastSend;
                            m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                        }
                        if(m_exposureParams != null  && ((major == 1 && minor >= 7) || major > 1)) {                        
                            m_stitschingInfo = cbctManager.getStitschings();
                        }
					}
                    m_VoxelDimensions = cbctManager.getVoxelDimensions();
                    // The calibration programs end here if every frame was already pulled during
                    // the grab phase.
                    if((m_imagingProgram == ImagingProgram.FlatField || m_imagingProgram == ImagingProgram.Geometry ||  m_imagingProgram == ImagingProgram.BeamCheck || m_imagingProgram == ImagingProgram.CalcmA) && m_framesReceived == m_totalFrames) {
                        if(lastGrabbed < m_framesReceived) {
                            lastGrabbed = m_framesReceived;
                            m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                        }
                        writeLogMessage("done (3)");
                        m_ui.done();
                        return;
                    }
                    // Geometry2 finishes as soon as reconstruction starts. Both frame counters are
                    // raised to the larger of the two before done() is called.
                    if(m_imagingProgram == ImagingProgram.Geometry2) {
                        if (lastSend < lastGrabbed) {
                            lastSend = lastGrabbed;
                            m_ui.statusChanged(StatusType.FramesMovedFromSensor, lastSend);
                        }
                        if(lastGrabbed < lastSend) {
                            lastGrabbed = lastSend;
                            m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                        }
                        writeLogMessage("done (4)");
                        m_ui.done();
                        return;
                    }                                        
                } else if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.SendingVoxelImage.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.DownloadingVoxelImage.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.DownloadingVoxelImage.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.DownloadingVoxelImage.ordinal();
                    // The loop ends after this pass. Voxel data are fetched after the loop.
                    capturing = false;
                    reconstructionTime = System.currentTimeMillis() - reconstructionTime;
                    // For a single ProFace volume, this waits for ProFace without a timeout,
                    // polling every 100 ms. Meanwhile the UI shows Reconstruction again.
                    if(isProFaceUsed() && m_stitschingInfo == null) {
                        m_ProFaceMode = cbctManager.getProFaceMode();
                        writeLogMessage("ProFace Mode = " + m_ProFaceMode);
                        m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal());
                        while(!isProFaceFinished()) {
                            try {
                                Thread.sleep(100);
                            } catch(InterruptedException e) {}
                        }
                        m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.DownloadingVoxelImage.ordinal());
                        // mode 1: ProFace only, no voxel data
                        if(m_ProFaceMode == 1) {
                            writeLogMessage("done (5)");
                            m_ui.done();
                            return;
                        }
                    }
                    if(m_justReconstruction) {
                        writeLogMessage("done (6)");
                        m_ui.done();
                        return;
                    }
                    // A stitching series with more than one volume ends here once all volumes are
                    // finished. There is no separate voxel download.
                    if(m_finishedVolumes > 1 && m_finishedVolumes == m_totalVolumes) {
                        writeLogMessage("done (7)");
                        m_ui.done();
                        return;
                    }
                }
                // This is the dark-frame phase of a new volume. On 1.7+ servers the per-volume
                // counters are reset and the stitching list is refetched. Exposure values 7 and 8
                // give the total and current volume numbers.
                if (m_SensorStatus == PmCBCTStatus.SensorStatusValue.GotDarkFrames.ordinal() && m_ProMaxStatus >= PmCBCTStatus.ProMaxStatusValue.WaitingForExposure.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.CapturingDarkFrames.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.CapturingDarkFrames.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.CapturingDarkFrames.ordinal();

                    m_exposureParams = cbctManager.getExposureParams();
                    if (m_exposureParams != null) {
                        writeLogMessage("program: " + m_exposureParams[0]);
                        if ((major == 1 && minor >= 7) || major > 1) {
                            m_stitschingInfo = cbctManager.getStitschings();
                            shownPreImages = 0;
                            m_framesReceived = 0;
                            if(m_exposureParams.length >= 9) {
                                m_totalVolumes = (int)m_exposureParams[7];
                                m_currentVolume = (int)m_exposureParams[8];
                                m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                                m_ui.statusChanged(StatusType.CurrentVolume, m_currentVolume);
                            }
                        }
                    }
                    // Exposure value 0 is reported as the exposure program number.
                    if (m_exposureParams != null)
                        m_ui.statusChanged(PmCBCTStatus.StatusType.ExposureProgramNumber, (int) m_exposureParams[0]);
                } else if (m_SensorStatus == PmCBCTStatus.SensorStatusValue.GotFrames.ordinal() && m_ProMaxStatus >= PmCBCTStatus.ProMaxStatusValue.Exposure.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.Exposures.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Exposures.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.Exposures.ordinal();

                } else if (m_SensorStatus == PmCBCTStatus.SensorStatusValue.SendingFrames.ordinal() && m_lastGeneralStatusValue != PmCBCTStatus.GeneralStatusValue.DownloadingFramesFromSensor.ordinal()) {
                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.DownloadingFramesFromSensor.ordinal());
                    m_lastGeneralStatusValue = m_GeneralStatus = PmCBCTStatus.GeneralStatusValue.DownloadingFramesFromSensor.ordinal();
                }

                // While a stitching series is active, reconstruction progress and finished volumes
                // are also tracked in this and the following RecPC states. A volume that finishes
                // between captures is still reported.
                if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.ConnectingToSensor.ordinal()) {
                    if ((major == 1 && minor >= 7) || major > 1) {
                        m_stitschingInfo = cbctManager.getStitschings();
                    }
                    if (m_stitschingInfo != null) {
                        // 6: reconstruction progress
                        int pct = cbctManager.getStatus(6);
                        if (pct != lastPct) {
                            if (pct >= 1000) {
                                m_ui.error(3000, "Reconstruction Failed");
                                return;
                            } else {
                                m_ui.statusChanged(StatusType.RecProgress, pct);
                                lastPct = pct;
                            }
                        }
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                            if (m_totalVolumes == m_finishedVolumes) {
                                writeLogMessage("done (8)");
                                m_ui.done();
                                return;
                            }
                        }
                        if (cbctManager.isStitchingInterrupted()) {
                            writeLogMessage("Stitching Program Interrupted");
                            writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                            m_totalVolumes = m_stitschingInfo.length;
                            // After an interruption, the session ends if the last grabbed volume
                            // shows progress 0.
                            if (pcts[m_totalVolumes - 1] == 0) {
                                writeLogMessage("done (9)");
                                m_ui.done();
                                return;
                            }
                        }
                    }
                }
                if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.Initializing.ordinal()) {
                    if ((major == 1 && minor >= 7) || major > 1) {
                        m_stitschingInfo = cbctManager.getStitschings();
                    }
                    if (m_stitschingInfo != null) {
                        int pct = cbctManager.getStatus(6);
                        if (pct != lastPct) {
                            if (pct >= 1000) {
                                m_ui.error(3000, "Reconstruction Failed");
                                return;
                            } else {
                                m_ui.statusChanged(StatusType.RecProgress, pct);
                                lastPct = pct;
                            }
                        }
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                            if (m_totalVolumes == m_finishedVolumes) {
                                writeLogMessage("done (10)");
                                m_ui.done();
                                return;
                            }
                        }
                        if (cbctManager.isStitchingInterrupted()) {
                            writeLogMessage("Stitching Program Interrupted");
                            writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                            m_totalVolumes = m_stitschingInfo.length;
                            if (pcts[m_totalVolumes - 1] == 0) {
                                writeLogMessage("done (11)");
                                m_ui.done();
                                return;
                            }
                        }
                    }
                }
                if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.WaitingForReady.ordinal()) {
                    if ((major == 1 && minor >= 7) || major > 1) {                        
                        m_stitschingInfo = cbctManager.getStitschings();
                    }
                    if(isProFaceUsed() && m_ProFacePreview)
                        getProFacePreview();
                    if (m_stitschingInfo != null) {
                        int pct = cbctManager.getStatus(6);
                        if (pct != lastPct) {
                            if (pct >= 1000) {
                                m_ui.error(3000, "Reconstruction Failed");
                                return;
                            } else {
                                m_ui.statusChanged(StatusType.RecProgress, pct);
                                lastPct = pct;
                            }
                        }
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                            if (m_totalVolumes == m_finishedVolumes) {
                                writeLogMessage("done (12)");
                                m_ui.done();
                                return;
                            }
                        }
                        if (cbctManager.isStitchingInterrupted()) {
                            writeLogMessage("Stitching Program Interrupted");
                            writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                            m_totalVolumes = m_stitschingInfo.length;
                            if (pcts[m_totalVolumes - 1] == 0) {
                                writeLogMessage("done (13)");
                                m_ui.done();
                                return;
                            }
                        }
                    }
                }
                if (m_RecPCStatus == PmCBCTStatus.RecPCStatusValue.WaintingForExposure.ordinal()) {
                    if ((major == 1 && minor >= 7) || major > 1) {                        
                        m_stitschingInfo = cbctManager.getStitschings();
                    }
                    if(isProFaceUsed() && m_ProFacePreview)
                        getProFacePreview();
                    if (m_stitschingInfo != null) {
                        int pct = cbctManager.getStatus(6);
                        if (pct != lastPct) {
                            if (pct >= 1000) {
                                m_ui.error(3000, "Reconstruction Failed");
                                return;
                            } else {
                                m_ui.statusChanged(StatusType.RecProgress, pct);
                                lastPct = pct;
                            }
                        }
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                            if (m_totalVolumes == m_finishedVolumes) {
                                writeLogMessage("done (14)");
                                m_ui.done();
                                return;
                            }
                        }
                        if (cbctManager.isStitchingInterrupted()) {
                            writeLogMessage("Stitching Program Interrupted");
                            writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                            // In WaitingForExposure an interruption only shrinks the volume count.
                            // The session does not end here.
                            m_totalVolumes = m_stitschingInfo.length;
                        }
                    }
                }

                // This range depends on the declaration order of GeneralStatusValue. Every value
                // declared from CapturingDarkFrames through DownloadingFramesFromSensor counts as
                // the capture phase, so adding or reordering enum values changes which states poll
                // frame counts here.
                if (m_GeneralStatus >= GeneralStatusValue.CapturingDarkFrames.ordinal() &&
                    m_GeneralStatus <= GeneralStatusValue.DownloadingFramesFromSensor.ordinal()) {

                    // 4: frames grabbed, 5: frames moved from sensor
                    int grabbed = cbctManager.getStatus(4);
                    if (grabbed != lastGrabbed) {
                        m_ui.statusChanged(StatusType.FramesGrabbed, grabbed);
                        lastGrabbed = grabbed;
                    }
                    int pct = cbctManager.getStatus(6);
                    if (pct != lastPct) {
                        if (pct >= 1000) {
                            m_ui.error(3000, "Reconstruction Failed");
                            return;
                        } else {
                            m_ui.statusChanged(StatusType.RecProgress, pct);
                            lastPct = pct;
                        }
                    }

                    if (m_stitschingInfo != null) {
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                        }
                    }

                    int send = cbctManager.getStatus(5);
                    if (send != lastSend) {
                        m_ui.statusChanged(StatusType.FramesMovedFromSensor, send);
                        // The transfer timer starts when the previous moved-frames reading was 0.
                        if (lastSend == 0) {
                            frameTransferTime = System.currentTimeMillis();
                        }
                        lastSend = send;

                        // If the WaitingForExposure branch did not allocate the frame arrays, they
                        // are allocated here on the first change in moved frames. Setting
                        // m_rawFrameDimensions marks them as allocated.
                        if (m_rawFrameDimensions == null) {
                            m_darkFrames = new short[cbctManager.getNumberOfDarkFrames()][];
                            m_frames = new short[cbctManager.getNumberOfFrames()][];
                            m_rawFrameDimensions = cbctManager.getRawDimensions();
                            m_totalDarkFrames = cbctManager.getNumberOfDarkFrames();
                            m_totalFrames = cbctManager.getNumberOfFrames();
                        }

                        switch (m_imagingProgram) {
                            case Normal:
                                if (m_ImageID == null) {
                                    m_ImageID = cbctManager.getImageID();
                                }
                                // A Normal capture ends here once every frame has moved from the
                                // sensor and m_totalFrames is known (greater than 0). Metadata is
                                // collected, and the method returns without the loop reaching
                                // SendingVoxelImage.
                                if (send == m_totalFrames && m_totalFrames > 0) {
                                    m_ui.statusChanged(StatusType.GeneralStatus, PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal());
                                    if (!m_justReconstruction) {
                                        m_exposureParams = cbctManager.getExposureParams();
                                        m_names = cbctManager.getNames();
                                        m_SerialNumbers = cbctManager.getSerialNumbers();
                                        m_3DPos = cbctManager.get3DPos();
                                        m_jawInfo = cbctManager.getJawInfo();
                                        m_voxelSize = cbctManager.getVoxelSize();

                                        if ((major == 1 && minor >= 1) || major > 1) {
                                            m_ProMaxSw = cbctManager.getProMaxVersion();
                                            m_SensorSw = cbctManager.getSensorVersion();
                                            m_RecpcSw = cbctManager.getVersion();
                                            m_ImageID = cbctManager.getImageID();
                                            m_artefactSettings = cbctManager.getUsedImageArtefactSettings();
                                            if ((major == 1 && minor >= 5) || major > 1) {
                                                m_FlatPanelType = cbctManager.getFlatPanelType();
                                            }
                                            if ((major == 1 && minor >= 7) || major > 1) {
                                                m_doseParams = cbctManager.get17DoseParams();
                                            }
                                        }

                                        if (lastGrabbed < lastSend) {
                                            lastGrabbed = lastSend;
                                            m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                                        }
                                    }
                                    m_VoxelDimensions = cbctManager.getVoxelDimensions();
                                    writeLogMessage("done (17)");
                                    m_ui.done();
                                    return;
                                }
                            break;
                            case BeamCheck:
                            case Geometry:
                            case FlatField:
                            case CalcmA:
                                // Dark frames are pulled one at a time. The index advances only on
                                // a non-null frame, so a frame that is not ready yet is fetched
                                // again on a later pass.
                                if (m_darkFramesReceived < m_totalDarkFrames) {
                                    // 7: dark frames moved from sensor
                                    int darksend = cbctManager.getStatus(7);
                                    if (darksend > m_darkFramesReceived) {
                                        int i, tmp = m_darkFramesReceived;
                                        for (i = 0; i < (darksend - tmp); i++) {
                                            // When every dark frame the server reports is stored,
                                            // setting darksend to the received count shortens the
                                            // loop bound and ends it.
                                            if (m_darkFramesReceived >= cbctManager.getNumberOfDarkFrames()) {
                                                darksend = m_darkFramesReceived;
                                            } else {
                                                m_darkFrames[m_darkFramesReceived] = cbctManager.getDarkFrame(m_darkFramesReceived);
                                                if (m_darkFrames.length > m_darkFramesReceived && m_darkFrames[m_darkFramesReceived] != null) {
                                                    m_darkFramesReceived++;
                                                }
                                            }
                                        }
                                    }
                                }

                                if (m_framesReceived < m_totalFrames && send > m_framesReceived) {
                                    int tmp = m_framesReceived;
                                    // The count is clamped to m_totalFrames so indices stay inside
                                    // m_frames, which was sized from getNumberOfFrames.
                                    if (send > m_totalFrames) {
                                        send = m_totalFrames;
                                    }
                                    int i;
                                    for (i = 0; i < (send - tmp); i++) {
                                        if (m_imagingProgram != ImagingProgram.BeamCheck && m_imagingProgram != ImagingProgram.CalcmA) {
                                            m_frames[m_framesReceived] = cbctManager.getRawFrame(m_framesReceived);
                                        } else {
                                            m_frames[m_framesReceived] = cbctManager.getFrameNotUpsideDown(m_framesReceived);
                                        }
                                        if (m_frames[m_framesReceived] != null) {
                                            m_framesReceived++;
                                        }
                                    }
                                }

                                // CalcmA is not in this list. It finishes in the Reconstruction
                                // branch once the frames it has pulled reach the grabbed count.
                                if ((m_imagingProgram == ImagingProgram.FlatField || m_imagingProgram == ImagingProgram.Geometry || m_imagingProgram == ImagingProgram.BeamCheck) && (m_framesReceived == m_totalFrames) && m_totalFrames > 0) {
                                    if (lastGrabbed < m_framesReceived) {
                                        lastGrabbed = m_framesReceived;
                                        m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                                    }
                                    int gotmA = 0;
                                    try {
                                        // There is a 2 s pause before reading metadata. Including
                                        // the retries, the wait is at most 6 s: 2 s, then a read,
                                        // 2 s, a read, and 2 s. After that it continues even if
                                        // exposure values 2 and 4 are still 0.
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                    }
									if(!m_justReconstruction) { 
										// up to two tries until the exposure values at index 2 and 4 are set
										while (gotmA < 2) {
											m_exposureParams = cbctManager.getExposureParams();
											m_names = cbctManager.getNames();
											m_SerialNumbers = cbctManager.getSerialNumbers();
											m_3DPos = cbctManager.get3DPos();
											m_jawInfo = cbctManager.getJawInfo();
											m_voxelSize = cbctManager.getVoxelSize();
											m_pixelSize = cbctManager.getPixelSize();
											m_magnification = cbctManager.getMagnification();
											if ((major == 1 && minor >= 1) || major > 1) {
												m_ProMaxSw = cbctManager.getProMaxVersion();
												m_SensorSw = cbctManager.getSensorVersion();
												m_RecpcSw = cbctManager.getVersion();
												m_ImageID = cbctManager.getImageID();
												m_artefactSettings = cbctManager.getUsedImageArtefactSettings();
												if ((major == 1 && minor >= 5) || major > 1) {
													m_FlatPanelType = cbctManager.getFlatPanelType();
												}
												if ((major == 1 && minor >= 7) || major > 1) {
													m_doseParams = cbctManager.get17DoseParams();
												}
											}
											gotmA++;
											if (m_exposureParams != null) {
												if (m_exposureParams[2] > 0 && m_exposureParams[4] > 0) {
													break;
												}
											}
											  try {
												  Thread.sleep(2000);
											  } catch (InterruptedException e) {
											  }
										}
									}
                                    if (lastGrabbed < lastSend) {
                                        lastGrabbed = lastSend;
                                        m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                                    }
                                    writeLogMessage("done (16)");
                                    m_ui.done();
                                    return;
                                }
                                break;

                            // Preview and Scout images obtained at this phase
                            case Qa:
                            case Geometry2:
                                boolean preview = false;
                                if ((major == 1 && minor >= 1) || major > 1) {
                                    int preCount = cbctManager.getNumberOfPreImagesAvailable();
                                    // Pre-images are fetched in order. shownPreImages advances
                                    // even when an image comes back null, so a missing image is
                                    // not requested again.
                                    while (shownPreImages < preCount && m_framesReceived <= preCount) {
                                        preview = true;
                                        writeLogMessage("Preview or Scout or 2D image " + shownPreImages);
                                        short[] image = cbctManager.getPreImage16bit(shownPreImages);
                                        if (image != null) {
                                            writeLogMessage("setImage(" + shownPreImages + ")");
                                            int type = 0;
                                            if (cbctManager.is2DOn3DSensor())
                                                type = 1;
                                            m_ui.setImage(shownPreImages, cbctManager.getPreviewWitdh(1), cbctManager.getPreviewHeight(1), image, type);
                                        }
                                        shownPreImages++;
                                    }
                                }
                                // Scan images are skipped on a pass that showed pre-images. They
                                // are also skipped when no more frames have moved than pre-images
                                // already shown.
                                if (!preview && send <= shownPreImages)
                                    preview = true;
                                if ((major == 2 && minor >= 1) || major > 2) {
                                    if (m_real_time_preview && !preview) {
                                        // The binning is computed once per session, because Grab
                                        // resets it to 0. Scan images are kept to about 500 px on
                                        // the longer side or less. For example, a 1000 x 750
                                        // preview gives 1000 / 500 + 1 = 3, which is about 333 x
                                        // 250.
                                        if (m_scan_binning <= 0) {
                                            int w = cbctManager.getPreviewWitdh(1);
                                            int h = cbctManager.getPreviewHeight(1);
                                            int max = Math.max(w, h);
                                            m_scan_binning = max / 500 + 1;
                                        }
                                        if (send > m_framesReceived) {
                                            int tmp = m_framesReceived;
                                            if (send > m_totalFrames)
                                                send = m_totalFrames;
                                            int i;
                                            for (i = 0; i < (send - tmp); i++) {
                                                // This stops at the first missing image.
                                                // m_framesReceived does not advance past it, so it
                                                // is requested again the next time the moved-frames
                                                // count changes.
                                                byte[] image = cbctManager.getScanningImage(m_framesReceived, m_scan_binning);
                                                if (image != null) {
                                                    writeLogMessage("setScanImage(" + m_framesReceived + ")");
                                                    m_ui.setScanImage(m_framesReceived++, cbctManager.getPreviewWitdh(m_scan_binning), cbctManager.getPreviewHeight(m_scan_binning), image);
                                                } else {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (m_GeneralStatus == PmCBCTStatus.GeneralStatusValue.Reconstruction.ordinal()) {
                    // Exposure parameters are refreshed during reconstruction until value 4 is at
                    // least 1. This step is skipped when only reconstructing.
                    if ((m_exposureParams == null || m_exposureParams[4] < 1) && !m_justReconstruction) {
                        getParameters(major, minor);
                        if (m_exposureParams != null && ((major == 1 && minor >= 7) || major > 1)) {                            
                            m_stitschingInfo = cbctManager.getStitschings();
                        }
                    }

                    int pct = cbctManager.getStatus(6);
                    if (pct != lastPct) {
                        if (pct >= 1000) {
							// The reconstruction engine code is pct minus 1000. For example, pct
							// 1139 gives 139, and pct 12000 gives 11000 (missing raw frames).
							int errorCode = pct - 1000;
							if (errorCode == 139) {
								m_ui.error(3000, "Unexpected reconstruction engine problem, segmentation fault\nPlease send dataset for investigation");
							} else if (errorCode == 10000) {
								m_ui.error(3001, "Cannot eliminate artefacts; too many separate areas identified\nPlease try different threshold value. ");
							} else if (errorCode == 11000) {
								m_ui.error(3003, "Reconstruction Failed, missing raw frames");
							} else if (errorCode == 12000) {
								m_ui.error(3004, cbctManager.getFailString());
							} else {
								m_ui.error(3002, "Failed with reconstruction engine return value: " + errorCode);
							}
                            return;
                        } else {
                            m_ui.statusChanged(StatusType.RecProgress, pct);
                            lastPct = pct;
                        }
                    }

                    if (m_stitschingInfo != null) {
                        double[] pcts = cbctManager.getStitschingProgress();
                        if (pcts != null) {
                            for (int i = 0; i < pcts.length && i < m_totalVolumes; i++) {
                                if (pcts[i] == 100 && !finVol[i]) {
                                    m_finishedVolumes++;
                                    if (i >= m_stitschingInfo.length) {
                                        m_stitschingInfo = cbctManager.getStitschings();
                                    }
                                    m_ui.statusChanged(StatusType.volumeReady, i);
                                    finVol[i] = true;
                                }
                            }
                            if (m_totalVolumes == m_finishedVolumes) {
                                m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                                writeLogMessage("done (18)");
                                m_ui.done();
                                return;
                            }
                        }
                        // After an interruption, the stitching list is refetched and the total
                        // shrinks to the volumes actually grabbed. The log lines repeat only when
                        // the grabbed or finished count changed, not on every 200 ms pass.
                        if (cbctManager.isStitchingInterrupted()) {
                            m_stitschingInfo = cbctManager.getStitschings();
                            if (m_stitschingInfo.length != lastGrabbedVol || m_finishedVolumes != lastFinished) {
                                writeLogMessage("Stitching Program Interrupted");
                                writeLogMessage("grabbed: " + m_stitschingInfo.length + " volumes, finished: " + m_finishedVolumes);
                                lastGrabbedVol = m_stitschingInfo.length;
                                lastFinished = m_finishedVolumes;
                            }
                            m_totalVolumes = m_stitschingInfo.length;
                            m_ui.statusChanged(StatusType.TotalVolumes, m_totalVolumes);
                        }
                    }


                    if (lastGrabbed < lastSend && !m_justReconstruction) {
                        lastGrabbed = lastSend;
                        m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                    }

                    int send = cbctManager.getStatus(5);
					int grabbed = cbctManager.getStatus(4);
                    if (((major == 1 && minor >= 1) || major > 1) && m_imagingProgram == ImagingProgram.Normal) {
                        int preCount = cbctManager.getNumberOfPreImagesAvailable();
                        while (shownPreImages < preCount && m_framesReceived < shownPreImages) {
                            writeLogMessage("Preview or Scout or 2D image " + shownPreImages);
                            short[] image = cbctManager.getPreImage16bit(shownPreImages);
                            if (image != null) {
                                writeLogMessage("setImage(" + shownPreImages + ")");
                                int type = 0;
                                if (cbctManager.is2DOn3DSensor())
                                    type = 1;
                                m_ui.setImage(shownPreImages, cbctManager.getPreviewWitdh(1), cbctManager.getPreviewHeight(1), image, type);
                            }
                            shownPreImages++;
                        }
                        // A scout or target-practice exposure on a 1.1+ server is handled here
                        // after a 4 s pause. A 2D image on the 3D sensor ends the session. A
                        // single-volume capture is restarted, and the local counters are reset so
                        // the loop follows the new capture from ConnectingToProMax.
                        if (m_ProMaxStatus == ProMaxStatusValue.ExposureDone.ordinal() && cbctManager.isTargetPractice()) {
                            Thread.sleep(4000);
                            if (cbctManager.is2DOn3DSensor()) {
                                getParameters(major, minor);
                                m_2d = true;
                                m_ui.done();
                                writeLogMessage("2D Image done ");
                                return;
                            } else {
                                if (m_stitschingInfo == null) {                                    
                                    writeLogMessage("Re-initialize after Scout Image");
                                    herja = 0;
                                    lastGrabbed = -1;
                                    lastSend = -1;
                                    lastPct = -1;
                                    frameTransferTime = 0;
                                    reconstructionTime = 0;
                                    shownPreImages = 0;
                                    m_lastGeneralStatusValue = GeneralStatusValue.ConnectingToProMax.ordinal();
                                    m_GeneralStatus = GeneralStatusValue.ConnectingToProMax.ordinal();
                                    cbctManager.captureWithArtefact(m_useArtefact, m_artefactLevel);
                                }
                            }
                            // continue skips the status bookkeeping at the end of the pass. The
                            // next pass therefore reports ProMax, sensor and RecPC status again
                            // even if unchanged.
                            continue;
                        }
                    }
					
                    if (send != lastSend) {
                        m_ui.statusChanged(StatusType.FramesMovedFromSensor, send);
                        // In this branch the transfer timer starts when lastSend still holds -1.
                        // In the grab phase the same timer starts when lastSend was 0.
                        if (lastSend == -1) {
                            frameTransferTime = System.currentTimeMillis();
                        }

                        lastSend = send;

                        switch (m_imagingProgram) {
                            case BeamCheck:
                            case Geometry:
                            case FlatField:
                            case CalcmA:
                                if (m_darkFramesReceived < m_totalDarkFrames) {
                                    int darksend = cbctManager.getStatus(7);
                                    if (darksend > m_darkFramesReceived) {
                                        int i, tmp = m_darkFramesReceived;
                                        for (i = 0; i < (darksend - tmp); i++) {
                                            if (m_darkFramesReceived < m_darkFrames.length) {
                                                m_darkFrames[m_darkFramesReceived] = cbctManager.getDarkFrame(m_darkFramesReceived);
                                                if (m_darkFrames[m_darkFramesReceived] != null) {
                                                    m_darkFramesReceived++;
                                                }
                                            }
                                        }
                                    }
                                }

                                if (m_framesReceived < m_totalFrames && send > m_framesReceived) {
                                    int tmp = m_framesReceived;
                                    if (send > m_totalFrames) {
                                        send = m_totalFrames;
                                    }
                                    int i;
                                    for (i = 0; i < send - tmp; i++) {
                                        // Unlike the grab phase, only BeamCheck uses
                                        // getFrameNotUpsideDown here. CalcmA takes getRawFrame.
                                        if(m_imagingProgram != ImagingProgram.BeamCheck)
                                            m_frames[m_framesReceived] = cbctManager.getRawFrame(m_framesReceived);
                                        else
                                            m_frames[m_framesReceived] = cbctManager.getFrameNotUpsideDown(m_framesReceived);
                                        if (m_frames[m_framesReceived] != null) {
                                            m_framesReceived++;
                                        }
                                    }
                                }

                                if (m_imagingProgram == ImagingProgram.FlatField || m_imagingProgram == ImagingProgram.Geometry || m_imagingProgram == ImagingProgram.BeamCheck || m_imagingProgram == ImagingProgram.CalcmA) {
                                    if (m_framesReceived >= grabbed) {
                                        if (lastGrabbed < m_framesReceived) {
                                            lastGrabbed = m_framesReceived;
                                            m_ui.statusChanged(StatusType.FramesGrabbed, lastGrabbed);
                                        }
                                        // This uses the same timing as the grab phase: a 2 s
                                        // pause, then at most two metadata reads 2 s apart.
                                        int gotmA = 0;
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                        }
										if(!m_justReconstruction) {
											while (gotmA < 2) {
												m_exposureParams = cbctManager.getExposureParams();
												m_names = cbctManager.getNames();
												m_SerialNumbers = cbctManager.getSerialNumbers();
												m_3DPos = cbctManager.get3DPos();
												m_jawInfo = cbctManager.getJawInfo();
												m_voxelSize = cbctManager.getVoxelSize();
												m_pixelSize = cbctManager.getPixelSize();
												m_magnification = cbctManager.getMagnification();
												if ((major == 1 && minor >= 1) || major > 1) {
													m_ProMaxSw = cbctManager.getProMaxVersion();
													m_SensorSw = cbctManager.getSensorVersion();
													m_RecpcSw = cbctManager.getVersion();
													m_ImageID = cbctManager.getImageID();
													m_artefactSettings = cbctManager.getUsedImageArtefactSettings();
													if ((major == 1 && minor >= 5) || major > 1) {
														m_FlatPanelType = cbctManager.getFlatPanelType();
													}
													if ((major == 1 && minor >= 7) || major > 1) {
														m_doseParams = cbctManager.get17DoseParams();
													}

												}
												gotmA++;
												if (m_exposureParams != null) {
													if (m_exposureParams[2] > 0 && m_exposureParams[4] > 0) {
														break;
													}
												}
												try {
													Thread.sleep(2000);
												} catch (InterruptedException e) {
												}
											}
										}
                                        writeLogMessage("done (20)");
                                        m_ui.done();
                                        return;
                                    }
                                }
                            default:
                                break;
                        }
                    } else {
                        // If no new frames moved during Reconstruction, the calibration programs
                        // finish without pulling more frames.
                        if (m_imagingProgram == ImagingProgram.FlatField || m_imagingProgram == ImagingProgram.Geometry || m_imagingProgram == ImagingProgram.BeamCheck || m_imagingProgram == ImagingProgram.CalcmA) {
                            writeLogMessage("done (21)");
                            m_ui.done();
                            return;
                        }
                    }
                }

                // These are saved only at the end of a full pass, so the next pass reports only
                // changes. An exception, return or continue earlier in the pass skips the save.
                m_lastProMaxStatusValue = m_ProMaxStatus;
                m_lastSensorStatusValue = m_SensorStatus;
                m_lastRecPCStatusValue = m_RecPCStatus;
            } catch (RemoteException ex) {
                ex.printStackTrace(m_LogWriter);
                return;
            } catch (InterruptedException ex) {
                // interrupts do not stop the polling loop
            }
        }

        // When not cancelled, this is reached by the loop ending or by the kill flag. The results
        // are fetched from the server.
        if (!m_cancel) {
            try {
                // A 2D image taken on the 3D sensor finishes with parameters only and no voxel
                // data.
                if (cbctManager.is2DOn3DSensor()) {
                    getParameters(major, minor);
                    m_2d = true;
                    m_ui.done();
                    writeLogMessage("2D Image done ");
                    return;
                } else if (m_imagingProgram == ImagingProgram.Normal || m_imagingProgram == ImagingProgram.Qa) {
                    writeLogMessage("Sensor time: " + frameTransferTime + " ms, reconstruction time: " + reconstructionTime + " ms");
					if(!m_justReconstruction) {
						getParameters(major, minor);
					}
                    // A single volume downloads its voxel data here. A stitching series only
                    // catches volumes that finished since the last poll.
                    if (m_stitschingInfo == null) {
                        m_ProFaceMode = cbctManager.getProFaceMode();
                        writeLogMessage("ProFaceMode = " + m_ProFaceMode);
                        long startTime = System.currentTimeMillis();
                        // ProFace mode 1 has no voxel data to download.
                        if(m_ProFaceMode != 1) {
                            // The per-slice 2D array is preferred. Any failure, including a null
                            // result, falls back to the flat array.
                            try {
                                m_data2D = cbctManager.getVoxelDataAsShort2D();
                                writeLogMessage("z-slices = " + m_data2D.length);
                            } catch (Exception e) {
                                m_data2D = null;
                            }
                            if (m_data2D == null) {
                                m_data = cbctManager.getVoxelDataAsShort();
                            }
                            m_voxelSize = cbctManager.getVoxelSize();
                            m_VoxelDimensions = cbctManager.getVoxelDimensions();
                            if (m_VoxelDimensions != null) {
                                writeLogMessage("dimx = " + m_VoxelDimensions[0] + ", dimy = " + m_VoxelDimensions[1] + ", dimz = " + m_VoxelDimensions[2]);
                            }
                            long rmiTime = System.currentTimeMillis() - startTime;
                            System.out.println("Rmi time: " + rmiTime + " ms");
                            getLogMessages();
                            // Error 1002 is raised only when both the 2D and the flat voxel data
                            // are missing.
                            if (m_data == null && m_data2D == null) {
                                System.out.println("No voxel data");
                                m_ui.error(1002, "3D Data missing...");
                                return;
                            }
                            writeLogMessage("done (22)");
                            m_ui.done();
                        }
                        return;
                    } else {
                        if (m_finishedVolumes < m_totalVolumes) {
                            double[] pcts = cbctManager.getStitschingProgress();
                            if (pcts != null) {
                                // This loop is bounded only by the progress array, not by
                                // m_totalVolumes.
                                for (int i = 0; i < pcts.length; i++) {
                                    if (pcts[i] == 100 && !finVol[i]) {
                                        m_finishedVolumes++;
                                        if (i >= m_stitschingInfo.length) {
                                            m_stitschingInfo = cbctManager.getStitschings();
                                        }
                                        m_ui.statusChanged(StatusType.volumeReady, i);
                                        finVol[i] = true;
                                    }
                                }
                            }
                        }
                        writeLogMessage("done (23)");
                        m_ui.done();
                        return;
                    }
                } else if (m_imagingProgram == ImagingProgram.GeometryLerputus) {
                    // GeometryLerputus reads the progress once after the loop. Failure codes are
                    // decoded as in the Reconstruction branch.
                    int pct = cbctManager.getStatus(6);
                    if (pct != lastPct) {
                        if (pct >= 1000) {
							int errorCode = pct - 1000;
							if (errorCode == 139) {
								m_ui.error(3000, "Unexpected reconstruction engine problem, segmentation fault\nPlease send dataset for investigation");
							} else if (errorCode == 10000) {
								m_ui.error(3001, "Cannot eliminate artefacts; too many separate areas identified\nPlease try different threshold value. ");
							} else if (errorCode == 11000) {
								m_ui.error(3003, "Reconstruction Failed, missing raw frames");
							} else if (errorCode == 12000) {
								m_ui.error(3004, cbctManager.getFailString());
							} else {
								m_ui.error(3002, "Failed with reconstruction engine return value: " + errorCode);
							}
                            return;
                        } else {
                            m_ui.statusChanged(StatusType.RecProgress, pct);
                            lastPct = pct;
                        }
                    }
                    writeLogMessage("done (24)");
                    m_ui.done();
                    return;
                } else {
                    writeLogMessage("done (25)");
                    m_ui.done();
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace(m_LogWriter);
                return;
            }
        } else {
            try {
                writeLogMessage("Calling Cancel");
                // The cancel is sent to the server, and its time is kept in m_cancelTime.
                cbctManager.cancel();
                m_cancelTime = System.currentTimeMillis();
            } catch (IOException ex) {
                ex.printStackTrace(m_LogWriter);
                return;
            }
        }
    }
}
