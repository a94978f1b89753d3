/*
 * Drives a dental unit over a text protocol and turns its messages into DentalUnitEvent
 * notifications. initialize starts a MsgHandler thread, which first waits for a handshake that
 * ends with rep.config.eof. After that it loops: it pulls messages from the SovereignConnection
 * and routes each by header prefix to a parser that updates the chair, console, error or light
 * state. It then compares that state with the previous pass's snapshot to queue events, copies the
 * current state over the snapshot, and delivers the queue to listeners. The parsers also write
 * values into m_UnitParamValues, which getParameter reads and both consoles share. When the
 * message stream closes or the heartbeat probe fails, the thread closes the connection, posts a
 * final event and drops all listeners.
 */
package fenririo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.InstrumentConsole;
import garrerex.InstrumentDefinitions;
import garrerex.ParameterInfo;
import garrerex.ParameterName;
import garrerex.UnitConnection;
import garrerex.UnitDebugMessage;

import garrerex_shared.DebugFlags;
import garrerex_shared.GarrerexLog;

import beltalio.SovereignUI;
import beltalio.UIFactory;

public class Sovereign implements DentalUnit {

	private static final int serialVersionUID = 1;
	
    /**
     * Registered listeners; read and replaced only inside synchronized methods, since the
     * MsgHandler thread delivers events while other callers may add or remove listeners.
     */
    private transient ArrayList<DentalUnitEventListener> m_listeners = new ArrayList<DentalUnitEventListener>();
    /**
     * Events waiting for delivery, appended by addDentalUnitEvent and drained in order by
     * postDentalUnitEvents; both hold the object's lock.
     */
    private transient LinkedList<DentalUnitEvent> m_eventQueue = new LinkedList<DentalUnitEvent>();
    private transient SovereignConnection m_conn;
    /**
     * Time of the last heartbeat probe in epoch milliseconds; reset when initialize starts the
     * thread, again when the main loop begins, and after each isAlive probe.
     */
    private long m_lastHeartBeatTimestamp = 0;
    /**
     * The main loop calls m_conn.isAlive() only when more than 3000 ms have passed since the last
     * probe.
     */
    private static final long HEARTBEAT_CHECK_INTERVAL = 3*1000;
    /**
     * Bounds both the handshake in establishConnection and the wait in initialize; 15000 ms gives
     * initialize 150 polls of 100 ms.
     */
    private static final long CONN_ESTABLISHED_TIMEOUT = 15*1000;
    /**
     * Set by rep.config.eof; the only flag handshakeDataReceived checks, so it alone ends the
     * handshake.
     */
    private boolean m_configDataReceived = false;
    private boolean m_chairInitDataReceived = false;
    private boolean m_instrInitDataReceived = false;
    /**
     * Written by the MsgHandler thread once establishConnection returns, and polled by initialize
     * to end its wait early.
     */
    private boolean m_connectionEstablished = false;
    /**
     * Numeric parts of the unit's protocol version, e.g. "1.2" becomes {1, 2}. While null,
     * isProtocolAtLeastVersion is false, so only error events are produced and getUIFactory
     * returns null.
     */
    private int[] m_protocolVersion = null;
    
    /**
     * Current chair readings written by parseChairMsg; m_chairOld holds them as of the previous
     * loop pass, and each difference between the two becomes an event.
     */
    private transient ChairState m_chair;
    private transient ChairState m_chairOld;
    
    /**
     * Dentist console (id 1) and its snapshot; the nurse pair below uses id 2. Both pairs get the
     * same updates from the parsers and are compared the same way.
     */
    private transient InstrConsoleState m_instrConsole;
	private transient InstrConsoleState m_instrConsoleOld;
	private transient InstrConsoleState m_instrConsoleNurse;
    private transient InstrConsoleState m_instrConsoleNurseOld;
    /**
     * Set once an assistant console init reply arrives; decides whether getInstrConsoles returns
     * one console or two.
     */
    private transient boolean m_hasNurseConsole = false;
	
    /**
     * Active error codes plus the asserts and clears not yet reported.
     */
    private transient ErrorState m_errors;
    private transient GeneralState m_general;
    private transient GeneralState m_generalOld;
    /**
     * Set by postUpdateEvents; the next checkChangesAndCreateEvents pass reads and clears it, then
     * reports every value instead of only the changed ones.
     */
    private transient boolean m_sendAllEvents = false;
    private transient Versions m_versions;
    
    /**
     * Fixed entries placed by initConfigurationParams and handed out by getConfiguration; this
     * class does not interpret them.
     */
    protected transient Map<Integer,Integer> m_Configuration;
    /**
     * Per garrerex instrument code, the ordered parameter metadata of that instrument, filled by
     * confInstrument.
     */
    protected transient Map<Integer, Map<Integer,ParameterInfo> > m_InstrParamInfos;
    /**
     * Metadata of the general, non-instrument parameters; initVariables replaces this initial map
     * with a fresh one.
     */
    protected transient Map<Integer,ParameterInfo> m_GeneralParamInfos = new LinkedHashMap<Integer, ParameterInfo>();

    /**
     * Current values by parameter number. Both live consoles receive this same table, and the
     * chair and light parsers write into it, so values from every source share one key space.
     */
    private transient Hashtable<Integer,Integer> m_UnitParamValues = new Hashtable<Integer,Integer>();
    /**
     * Handed to both live console states at construction; this class does not read it itself.
     */
    private transient Hashtable<Integer,Hashtable<Integer,Integer> > m_InstrParametersPerSlot
            = new Hashtable<Integer, Hashtable<Integer,Integer> >();

    private String m_unitName = null;

    /**
     * Tokens for confInstrument, found by substring search. The trailing ',' or '+' keeps one
     * token from matching inside another: "SPRAY," does not occur in "SPRAYWATER," and "TORQUE+"
     * does not occur in "TORQUE_NCM+".
     */
    private static final String SPRAYWATER = "SPRAYWATER,";
    private static final String SPRAY = "SPRAY,";
    private static final String POLISHING_SPRAY = "POLISHING_SPRAY+";
    private static final String CHIP = "CHIP+";
    private static final String LIGHT = "LIGHT+";
    private static final String POWERLIMIT_RPM = "POWERRPM+";
    private static final String POWERLIMIT_PERCENTAGE = "POWER%+";
    private static final String SCALER_PWR_RANGE_N_1_3 = "SCALER_PWR_N_1_3";
    private static final String SCALER_PWR_RANGE_N_1_10 = "SCALER_PWR_N_1_10";
    private static final String SCALER_PWR_RANGE_STR = "SCALER_PWR_STR";
    private static final String STERILE = "STERILE+";
    private static final String REVERSE = "REVERSE+";
    private static final String QUICK = "QUICK+";
    private static final String CURE = "CURE+";
    private static final String TORQUE = "TORQUE+";
    private static final String TORQUE_NCM = "TORQUE_NCM+";
    private static final String AUTO_REV_TIME = "AUTO_REV_TIME+";
    private static final String SPEC_DRIVE_MODE = "SPEC_DRIVE_MODE+";
    private static final String HEAT = "HEATER+";
    

	/**
	 * Blocks the caller until the handshake succeeds or about 15 s pass, polling
	 * m_connectionEstablished every 100 ms while the MsgHandler thread does the work. It returns
	 * in both cases; the outcome shows only in the trace. Any exception, including a
	 * ClassCastException when connection is not a SovereignConnection, is printed and swallowed.
	 */
	public void initialize(UnitConnection connection) {
        try {

            m_conn = (SovereignConnection)connection;

            // Must run before the thread starts, because the thread's parsers write into the state
            // objects created here.
            initVariables();

            m_connectionEstablished = false;
            // The start time also serves as the suffix of the thread's name.
            m_lastHeartBeatTimestamp = System.currentTimeMillis();
            Thread msgHandlerThread =
                    new Thread(null, new MsgHandler(), "Sovereign-" + m_lastHeartBeatTimestamp);
            msgHandlerThread.start();

            // The loop breaks once counter drops below zero, so without a connection the wait ends
            // after 151 sleeps, about 15.1 s.
            int counter = (int)(CONN_ESTABLISHED_TIMEOUT / 100);
            long startTime = System.nanoTime();
            while (m_connectionEstablished == false) {
                try {
                    // An interrupt only cuts the current sleep short; the counter is not
                    // decremented on that round.
                    Thread.currentThread().sleep(100);
                    if (--counter < 0) {
                        break;
                    }
                } catch (InterruptedException ex) {}
            }
            // Nanoseconds to milliseconds.
            long elapsed = (System.nanoTime() - startTime) / (1000 * 1000);
            printTrace("Sovereing initialization ended in " + elapsed + " ms." +
                    " Connection established: " + m_connectionEstablished);

        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Builds fresh state for one connection. Order matters: the chair state must exist before
     * initConfigurationParams, which seeds chair-related values from it. The live consoles get the
     * shared value tables, while their snapshots are built from the console id alone.
     */
    private void initVariables() {
        m_chair = new ChairState();
        m_chairOld = new ChairState();

        m_instrConsole = new InstrConsoleState(1, m_UnitParamValues, m_InstrParametersPerSlot);
        m_instrConsoleOld = new InstrConsoleState(1);
		m_instrConsoleNurse = new InstrConsoleState(2, m_UnitParamValues, m_InstrParametersPerSlot);
        m_instrConsoleNurseOld = new InstrConsoleState(2);

        m_general = new GeneralState();
        m_generalOld = new GeneralState();
        m_errors = new ErrorState();
        m_versions = new Versions();

        m_Configuration       = new Hashtable<Integer, Integer>();
        m_InstrParamInfos     = new LinkedHashMap<Integer, Map<Integer, ParameterInfo>>();
        m_GeneralParamInfos   = new LinkedHashMap<Integer, ParameterInfo>();

        initConfigurationParams();
    }
	

    //--- Configuration infos for unit ----------------------------------------

    private void putGeneralParam(ParameterInfo pi) {
        // Keyed by parameter number; a second entry with the same number replaces the first.
        m_GeneralParamInfos.put(pi.getParameterName(), pi);
    }

    /**
     * Writes only when the value is missing or differs, so the result equals a plain put. Example:
     * stored 5 and new 5 leaves the table untouched; nothing stored and new 0 inserts 0.
     */
    private void updateGeneralParamIfNecessery(int parameterName, int newValue) {
        Integer oldValue = m_UnitParamValues.get(parameterName);
        // newValue is an int, so oldValue is unboxed and the comparison is by value, not by
        // reference.
        if (oldValue == null || oldValue != newValue) {
             m_UnitParamValues.put(parameterName,  newValue);
        }
    }

    /**
     * Creates the per-code map on first use. As a LinkedHashMap it keeps the order of first
     * insertion, so re-adding a number (SPRAY and SPRAYWATER both add 1 and 17) replaces the info
     * but keeps its place.
     */
    private void putInstrParam(int code, ParameterInfo pi) {
        if (m_InstrParamInfos.containsKey(code) == false) {
            m_InstrParamInfos.put(code, new LinkedHashMap<Integer,ParameterInfo>());
        }
        Map<Integer,ParameterInfo> instrParamInfoMap = m_InstrParamInfos.get(code);
        instrParamInfoMap.put(pi.getParameterName(), pi);
    }

    /**
     * Registers the parameter set of one garrerex instrument code. Every code, even with an empty
     * conf, gets the five base entries 8, 9, 24, 44 and 45. Each token found in conf then adds its
     * own group. Example: CURE alone yields the base five plus 6.
     */
    private void confInstrument(int code, String conf) {

        putInstrParam(code,
                new ParameterInfo(
                        8, true, "Instrument Code", 0,  100, "") );
        putInstrParam(code,
                new ParameterInfo(
                        9, true, "Instrument Position", 0,  100, "") );
        putInstrParam(code,
                new ParameterInfo(
                        24, true, "Instrument Plugged In", 0, 1, "") );

        putInstrParam(code,
                new ParameterInfo(
                        44, true, "Always True",
                        0, 1, "boolean") );
        putInstrParam(code,
                new ParameterInfo(
                        45, true, "Always False",
                        0, 1, "boolean") );

        // Groups are independent, and a conf holding several tokens collects all of them. Example
        // for code 1 (SPRAY, CHIP, LIGHT, POWER%, STERILE, REVERSE): 5 base + 3 + 3 + 2 + 2 + 1 +
        // 1 = 17 entries.
        if (conf.indexOf(SPRAY) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            1,
                            true, "Spray Water Setting", 0, 100, "%") );
            putInstrParam(code,
                    new ParameterInfo(
                            2,
                            true, "Spray Air Setting", 0, 100, "%") );
            putInstrParam(code,
                    new ParameterInfo(
                            17,
                            true, "Instrument Spray", new String[]{"OFF","ON"}) );
        }

        // SPRAYWATER adds the water setting and the spray switch, but not air setting 2.
        if (conf.indexOf(SPRAYWATER) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            1,
                            true, "Spray Water Setting", 0, 100, "%") );
            putInstrParam(code, new ParameterInfo(
                            17,
                            true, "Instrument Spray", new String[]{"OFF","ON"}) );
        }

        if (conf.indexOf(POLISHING_SPRAY) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            48,
                            true, "Polisher Water Setting", 0, 100, "%") );
            putInstrParam(code,
                    new ParameterInfo(
                            49,
                            true, "Polisher Air Setting",   0, 100, "%") );
            putInstrParam(code,
                    new ParameterInfo(
                            50,
                            true, "Polishing Spray",   new String[]{"OFF","ON"} ) );
        }

        if (conf.indexOf(STERILE) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            11,
                            true, "Sterile Spray", new String[]{"OFF","ON"}) );
        }

        if (conf.indexOf(CHIP) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            3,
                            true, "Chip Blow Water Setting", 0, 100, "%") );
            putInstrParam(code,
                    new ParameterInfo(
                            4,
                            true, "Chip Blow Air Setting",  0, 100, "%") );
            putInstrParam(code,
                    new ParameterInfo(
                            12,
                            true, "Auto Chip Blow", new String[]{"OFF","ON"}) );
        }

        if (conf.indexOf(LIGHT) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            5,
                            true, "Instrument Light Setting",  0, 100, "%") );
            putInstrParam(code,
                    new ParameterInfo(
                            14,
                            true, "Instrument Light", new String[]{"OFF","ON"}) );
        }

        if (conf.indexOf(CURE) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            6,
                            true, "Curing Time",   0,  255, "sec") );
        }

        // Switch 41 plus RPM value 40, ranging from 100 to 40000; the percentage form below uses
        // 13 and 7 instead.
        if (conf.indexOf(POWERLIMIT_RPM) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            41,
                            true, "RPM Limit", new String[]{"OFF","ON"}) );
            putInstrParam(code,
                    new ParameterInfo(
                            40,
                            true, "RPM Limit",  100, 40000, "RPM") );
        }

        if (conf.indexOf(POWERLIMIT_PERCENTAGE) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            13,
                            true, "Power Limit", new String[]{"OFF","ON"}) );
            putInstrParam(code,
                    new ParameterInfo(
                            7,
                            true, "Power Limit",  0, 100, "%") );
        }

        // TORQUE and TORQUE_NCM share switch 27 and differ in the value parameter: 28 in percent,
        // or 60 in Ncm from 0 to 50.
        if (conf.indexOf(TORQUE) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            27,
                            true, "Torque Limit", new String[]{"OFF","ON"}) );
            putInstrParam(code,
                    new ParameterInfo(
                            28,
                            true, "Torque Limit",   0, 100, "%") );
        }

        if (conf.indexOf(TORQUE_NCM) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                              27,
                            true, "Torque Limit", new String[]{"OFF","ON"}) );
            putInstrParam(code,
                    new ParameterInfo(
                              60,
                            true, "Torque Limit",   0, 50, "Ncm") );
        }

        if (conf.indexOf(AUTO_REV_TIME) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            46,
                            true, "Auto Reverse Time",  0, 60, "sec") );
        }

        if (conf.indexOf(SPEC_DRIVE_MODE) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            47,
                            true, "Special Drive Mode", new String[]{
                            "Normal","Stop","Stop Reverse",
                            "Auto Forward","Auto Reverse"}) );
        }

        if(conf.indexOf(REVERSE) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            15,
                            true, "Reverse Rotation", new String[]{"OFF","ON"}) );
        }

        if (conf.indexOf(HEAT) >= 0) {
            putInstrParam(code,
                    new ParameterInfo(
                            56,
                            true, "Heater", new String[]{"OFF","ON"} ) );
        }

        // The two scaler range forms are exclusive: when N_1_3 is present, STR is not checked, so
        // only parameter 58 is added.
        if (conf.indexOf(SCALER_PWR_RANGE_N_1_3) >= 0) {
             putInstrParam(code,
                     new ParameterInfo(
                             58,
                             true, "Power Range",   40, 100, "%") );
         } else if (conf.indexOf(SCALER_PWR_RANGE_STR) >= 0) {
             putInstrParam(code,
                     new ParameterInfo(
                             59,
                             true, "Power Range", new String[]{
                             "Endodontics","Scaling",
                             "Restorative","Periondontics",
                             "Very High Power"}) );
        }
     }

    /**
     * Fills the instrument and general parameter tables. The instrument codes here are garrerex
     * codes, the targets of mapInstrIdToGarrerexId, not the unit's own ids. A code with no call here
     * has no parameter map, and getInstrumentParameterList returns null for it.
     */
    protected void initConfigurationParams() {

        // Instrument parameter sets, keyed by garrerex instrument code

        confInstrument(0, "");

        // Codes 1 to 4, 21, 22 and 24 share this conf and each gets the 17 entries counted in
        // confInstrument.
        confInstrument(1, SPRAY+CHIP+LIGHT+POWERLIMIT_PERCENTAGE+
                                                          STERILE+REVERSE);
        confInstrument(2, SPRAY+CHIP+LIGHT+POWERLIMIT_PERCENTAGE+
                                                          STERILE+REVERSE);
        confInstrument(3, SPRAY+CHIP+LIGHT+POWERLIMIT_PERCENTAGE+
                                                          STERILE+REVERSE);
        confInstrument(4, SPRAY+CHIP+LIGHT+POWERLIMIT_PERCENTAGE+
                                                          STERILE+REVERSE);
        confInstrument(5, "");

        confInstrument(6, SPRAY+CHIP+LIGHT+POWERLIMIT_PERCENTAGE+
                                                          STERILE+QUICK);
        confInstrument(7, SPRAY+CHIP+LIGHT+POWERLIMIT_PERCENTAGE+
                                                          STERILE+QUICK);
        confInstrument(8, SPRAY + CHIP + LIGHT +
                                           POWERLIMIT_PERCENTAGE + QUICK);
        confInstrument(9, SPRAY+CHIP+LIGHT+POWERLIMIT_PERCENTAGE+
                                                         STERILE+QUICK);
        confInstrument(10, CURE);

        confInstrument(11, SPRAY+CHIP+LIGHT+POWERLIMIT_PERCENTAGE+
                                                         STERILE+QUICK);
        confInstrument(12, "");

        confInstrument(13, "");

        confInstrument(14, CURE);

        confInstrument(15, SPRAYWATER + LIGHT + STERILE);

        confInstrument(16, SPRAYWATER + STERILE);

        confInstrument(17, CURE);

        confInstrument(18, SPRAYWATER + LIGHT + STERILE);

        confInstrument(19, "");

        confInstrument(20, "");

        confInstrument(21, SPRAY+CHIP+LIGHT+POWERLIMIT_PERCENTAGE+
                                                          STERILE+REVERSE);
        confInstrument(22, SPRAY+CHIP+LIGHT+POWERLIMIT_PERCENTAGE+
                                                          STERILE+REVERSE);
        confInstrument(24, SPRAY+CHIP+LIGHT+POWERLIMIT_PERCENTAGE+
                                                          STERILE+REVERSE);


        // Unit id 24 maps to code 23. Its conf gives 5 base + 3 spray + 3 chip + 2 light + 2 RPM +
        // 1 sterile + 1 reverse + 2 torque + 1 drive mode + 1 auto reverse = 21 entries.
        confInstrument(23,
        SPRAY+CHIP+LIGHT+POWERLIMIT_RPM+STERILE+REVERSE+TORQUE+SPEC_DRIVE_MODE+AUTO_REV_TIME);

        confInstrument(25, "");
        confInstrument(26, "");

        // Default sets for the codes 100 and up, which mapInstrIdToGarrerexId returns for most
        // unit ids; for example, unit id 5 maps to 100.
        final String DEFAULT_MICROMOTOR = SPRAY + CHIP + LIGHT + POWERLIMIT_RPM + STERILE + REVERSE + TORQUE + SPEC_DRIVE_MODE;
        final String DEFAULT_SCALER = SPRAYWATER + LIGHT + STERILE;
        final String SCALER_WO_LIGHT = SPRAYWATER + STERILE;
        final String DEFAULT_SYRINGE =  HEAT;
        final String DEFAULT_CURING_LIGHT = CURE;
        final String DEFAULT_TURBINE = SPRAY + CHIP + LIGHT + QUICK;
        final String DEFAULT_INTRACAM = "";

		confInstrument(100, DEFAULT_MICROMOTOR);

        confInstrument(101, DEFAULT_SCALER);

        confInstrument(102, DEFAULT_SYRINGE);

        confInstrument(103, HEAT+LIGHT);

        confInstrument(104, DEFAULT_CURING_LIGHT);

        confInstrument(105, DEFAULT_TURBINE);

        // Scaler with light plus the 40-100 % power range: 5 base + 1, 17, 5, 14, 11 + 58 = 11
        // entries.
        confInstrument(106, DEFAULT_SCALER + SCALER_PWR_RANGE_N_1_3);

        // No light, and the named power range list 59 instead of 58: 5 base + 1, 17, 11 + 59 = 9
        // entries.
        confInstrument(107, SCALER_WO_LIGHT + SCALER_PWR_RANGE_STR);

        confInstrument(108, DEFAULT_MICROMOTOR);

        confInstrument(109, DEFAULT_INTRACAM);

        confInstrument(110, DEFAULT_INTRACAM);

        confInstrument(111, DEFAULT_MICROMOTOR);

        confInstrument(112, "");

        confInstrument(113, DEFAULT_TURBINE);

        confInstrument(114, DEFAULT_MICROMOTOR);

        confInstrument(115, DEFAULT_MICROMOTOR);

        confInstrument(116, DEFAULT_SYRINGE);

        confInstrument(117, DEFAULT_MICROMOTOR);

        confInstrument(118, DEFAULT_MICROMOTOR);

        confInstrument(119, DEFAULT_SCALER + SCALER_PWR_RANGE_STR);

        confInstrument(120, DEFAULT_MICROMOTOR);

        final String implantMed = SPRAY + POWERLIMIT_RPM + STERILE + REVERSE + TORQUE_NCM + SPEC_DRIVE_MODE;
        // Unit id 29 maps here. The Ncm torque variant gives 5 base + 3 spray + 2 RPM + 1 sterile
        // + 1 reverse + 2 torque (27, 60) + 1 drive mode = 15 entries.
        confInstrument(121, implantMed);

		confInstrument(122, DEFAULT_MICROMOTOR);

        confInstrument(123, DEFAULT_SCALER + SCALER_PWR_RANGE_STR);

        confInstrument(124, DEFAULT_SCALER);

        confInstrument(125, DEFAULT_SYRINGE);
        
        confInstrument(126, "");
        
		// General parameters

        putGeneralParam(new ParameterInfo(
                          19, false,
                          "Operating Light Intensity",   0, 100, "%") );
        // Each general parameter is paired with a seed value, so getParameter finds a value before
        // any message has set one.
        updateGeneralParamIfNecessery(19, 0);

        putGeneralParam(new ParameterInfo(
                          20, false,
                          "Instrument Power", 0, 100, "%") );
        updateGeneralParamIfNecessery(20, 0);
        

        putGeneralParam(new ParameterInfo(
                          42, false,
                          "Instrument RPM", 0,   40000, "RPM") );
		updateGeneralParamIfNecessery(42, 0);

        putGeneralParam(new ParameterInfo(
                          52, false,
                          "Base Swivel Angle", -1350, 1350, "deg") );
        // No message has been parsed yet, so the chair fields still hold their constructor values,
        // all 0; this relies on initVariables creating m_chair first.
        updateGeneralParamIfNecessery(52, m_chair.baseSwivel);

        putGeneralParam(new ParameterInfo(
                          53, false,
                          "Chair Swivel Angle", -1350,1350, "deg") );
        updateGeneralParamIfNecessery(53, m_chair.chairSwivel);

        putGeneralParam(new ParameterInfo(
                          54, false,
                          "Bowl Angle", -1350,1350, "deg") );
        updateGeneralParamIfNecessery(54, m_chair.bowlAngle);

        putGeneralParam(new ParameterInfo(
                          22, false,
                          "Backrest Angle", -800,60, "deg") );
        updateGeneralParamIfNecessery(22, m_chair.backrestAngle);

        // Language is a choice list with one entry.
        String[] allLanguages = { "English", };
		
        putGeneralParam(new ParameterInfo(
                          57, false,
                          "Language", allLanguages) );
        updateGeneralParamIfNecessery(57, 0);

		m_Configuration.put(3, 100);
		m_Configuration.put(1, 2);
		m_Configuration.put(21, 11);
	}
	

	// *************************** MAIN HANDLERTHREAD ****************************

	private class MsgHandler implements Runnable {

		/**
		 * Runs the whole connection lifetime on its own thread: handshake, then the receive,
		 * compare and post loop, then teardown. The failed handshake, a break and an exception in
		 * the loop all end in closeConnection and connectionLost, so listeners get a final event
		 * 13 and are then dropped.
		 */
		public void run() {
            // Blocks for up to 15 s; messages read during the handshake are already parsed into
            // the state objects by the time it returns.
            m_connectionEstablished = establishConnection(CONN_ESTABLISHED_TIMEOUT);
            if (!m_connectionEstablished) {
                printTrace("MsgHandler: connection establishment failed! aborting.", true);
                try {
                    closeConnection();
                } catch (IOException ex1) {
                    printException("closeConnection problem: ", ex1);
                }
                connectionLost();
                return;
            }

            printTrace("starting eventdispatchThread");
			try {
                // Restarts the heartbeat clock so the handshake time does not count toward the
                // first probe.
                m_lastHeartBeatTimestamp = System.currentTimeMillis();
				for (;;) {

                    boolean connectionLost = false;

                    // 1.) loop messages from sovereign.
			        LinkedList<Msg> events = m_conn.getMessages();
                    if (events.size() > 0) {
                        for (Msg event : events) {
                            if (event.isString()) {
                                String strEvent = event.getStringData();
                                // The closed marker does not stop the batch; the remaining
                                // messages are still handled, and the loop exits only after this
                                // pass has posted its events.
                                if (strEvent.equals("event.internal.conn.closed")) {
                                    printTrace("msg connection lost");
                                    connectionLost = true;
                                    continue; // process next message
                                }
                                handleStringMsg(strEvent);

                            } else if (event.isBinary()) {
                            }
                        }
                    }
                    // 2.) loop saved state and internal messages from 1.).
                    //     Compare current and previous states and create events.
                    checkChangesAndCreateEvents();

                    // Snapshots must be refreshed after the comparison and before the next batch.
                    // Copying earlier would hide every change, and skipping the copy would report
                    // the same change on every pass.
                    m_chairOld.copyValues(m_chair);
                    m_instrConsoleOld.copyValues(m_instrConsole);
                    m_instrConsoleNurseOld.copyValues(m_instrConsoleNurse);
                    m_generalOld.copyValues(m_general);

                    // 3.) post generated dental-events
                    postDentalUnitEvents();

                    // 4.) check that connection alive (heart is beating)
                    boolean alive = true;
                    long curMs = System.currentTimeMillis();
                    // Probes at most every 3 s; between probes alive stays true.
                    if (curMs - m_lastHeartBeatTimestamp > HEARTBEAT_CHECK_INTERVAL) {
                        alive = m_conn.isAlive();
                        if (!alive) {
                            printTrace("Heartbeat is lost!");
                        }
                        // The timestamp moves on after each probe, whether it succeeded or not.
                        m_lastHeartBeatTimestamp = curMs;
                    }

                    if (connectionLost || !alive) {
                        printTrace("Connection lost, exiting", true);
                        break;
                    }
				}
			} catch (Exception ex) {
                printException("Sovereign out of the loop! ", ex);
            }

            // Reached after a break or after an exception in the loop.
            try {
                closeConnection();
            } catch (IOException ex1) {
                printException("closeConnection failed, already closed? : ", ex1);
            }

            connectionLost();
        }
	}

    /**
     * Logs that TFTP is not supported and returns without using event.
     */
    private void handleTFTPMsg(Msg event) {
        boolean notSupportedYet = true;
        if (notSupportedYet) {
            printTrace("TFTP message received, not supported yet. update sw");
            return;
        }
    }

    /**
     * Splits at the first ':' into a trimmed header and trimmed parameters, then routes by header
     * prefix. Example: "event.status.chair: source=chairlift val=120" goes to parseChairMsg with
     * "source=chairlift val=120". Any exception from a parser, such as a NumberFormatException on
     * a bad number, is logged here, so one bad message does not stop the caller's loop.
     */
    private void handleStringMsg(String msg) {
        if (msg == null) {
            return;
        }
        try {
            int firstDelimiter = msg.indexOf(":");
            if (firstDelimiter < 0) {
                printTrace("INVALID MSGTYPE: no event separator: " + msg);
                return;
            }
            String header = msg.substring(0, firstDelimiter).trim();
            String params = msg.substring(firstDelimiter + 1).trim();
			printTrace(msg);
            // Prefix order matters: "rep.config." must be tested before the general "rep." branch,
            // which would otherwise take config replies and log them as unknown.
            if (header.startsWith("event.fault.")) {
                parseErrorMsg(header, params);

            } else if (header.startsWith("event.status.chair")) {
                parseChairMsg(header, params);
				
            } else if (header.startsWith("event.status.instr")) {
                parseInstrumentMsg(header, params);

            } else if (header.startsWith("event.status.light")) {
                parseLightMsg(header, params);

            }else if (header.startsWith("rep.config.")) {
                parseConfigMsg(header, params);

            } else if (header.startsWith("rep.")) {
                if (header.startsWith("rep.status.chair")) {
                    parseChairMsg(header, params);
				} else if (header.startsWith("rep.status.eof")) {
					// End markers of the status and setting replies only set flags; the handshake
					// waits for rep.config.eof alone.
					m_chairInitDataReceived = true;

                } else if (header.startsWith("rep.setting.instr")) {
                    parseInstrSettingMsg(header, params);

                } else if (header.startsWith("rep.setting.eof")) {
                    m_instrInitDataReceived = true;

                } else {
                    printTrace("handleMsg: Unknown reply event! msg: " + msg);
                }

            }else {
                printTrace("handleMsg: Unknown event type! msg: " + msg);
            }

        } catch (Exception ex) {
            printException("Sovereign: handleMsg Exception: ", ex);
        }
	}

    /**
     * Compares the unit's version with version part by part from the left, treating missing
     * required parts as 0; the first differing part decides. Against "1.0": unit 1.2 gives true at
     * the second part, unit 0.9 gives false at the first, and unit 1 gives true after one equal
     * part. Parts of version beyond the unit's own length are not compared, and null on either
     * side gives false.
     */
    private boolean isProtocolAtLeastVersion(String version) {

        if (m_protocolVersion == null || version == null) {
            return false;
        }
        int[] required = parseProtocolVersion(version);

        // m_protocolVersion is of int[]
        for(int i=0;i<m_protocolVersion.length;i++) {
            int req = 0;
            if (i < required.length) {
                req = required[i];
            }
            if (req < m_protocolVersion[i]) {
                return true;
            } else if (req > m_protocolVersion[i]) {
                return false;
            }
        }
        return true;

    }

    /**
     * Queues events by comparing each current state with its snapshot; with all set, every value
     * is queued regardless of change and the events carry all=true. Error events come first and
     * are not gated by the protocol check, so they flow before the protocol version is known. Most
     * events carry the new reading, but the headrest, swivel and bowl events carry 0.
     */
    private void checkChangesAndCreateEvents() {

        boolean all = m_sendAllEvents;
        // Cleared at once, so one postUpdateEvents request yields one full round.
        m_sendAllEvents = false;

        // Check asserted errors
        if(m_errors != null) {
            try {
                LinkedList<Integer> errMsgs = null;
                if (all) {
                    errMsgs = m_errors.getAllAsserted();
                } else {
                    errMsgs = m_errors.getNewAsserted();
                }
                // In a full round the whole active list is sent, marked all; otherwise only codes
                // asserted since the last pass are sent. Clears are always sent as new events with
                // all false.
                for(Integer errCode : errMsgs) {
                   DentalUnitEvent e = newEvent(8, errCode, all);
                   addDentalUnitEvent(e);
                }
                LinkedList<Integer> negatedMsgs = m_errors.getNewNegated();
                for(Integer negCode : negatedMsgs) {
                   DentalUnitEvent e = newEvent(9, negCode, false);
                   addDentalUnitEvent(e);
                }
            } catch (Exception e) {
                printException("Sovereign: checkChangesAndCreateEvents(): exception in error states!", e);
            }
        }

        // -- Unsupported protocol version -- //

        if (!isProtocolAtLeastVersion("1.0")) {
            if (all) {
                DentalUnitEvent e = newEvent(0, 0, all);
                addDentalUnitEvent(e);
            }
            return;
        }

        // -- GENERAL -- //

        if(m_general != null && m_generalOld != null) {
            if (all || m_general.operatingLight != m_generalOld.operatingLight) {
                DentalUnitEvent e = newEvent(11, m_general.operatingLight, all);
				addDentalUnitEvent(e);
            }
        }

        // -- CHAIR -- //

        if (m_chair != null && m_chairOld != null) {

            if (all || m_chair.backrestAngle != m_chairOld.backrestAngle) {
                DentalUnitEvent e =
                        newEvent(4,
                                       m_chair.backrestAngle, all);
				addDentalUnitEvent(e);
            }

            if (all || m_chair.chairLift != m_chairOld.chairLift) {
                DentalUnitEvent e =
                        newEvent(3,
                                       m_chair.chairLift, all);
                addDentalUnitEvent(e);
            }

            if (all || m_chair.backrestLength != m_chairOld.backrestLength) {
                DentalUnitEvent e =
                        newEvent(34,
                                       m_chair.backrestLength/10,
                                       all);
				addDentalUnitEvent(e);
            }

            // The four headrest readings share one event with value 0; a change in any of them
            // triggers it.
            boolean headrestChanged =
                (m_chair.headrestLength != m_chairOld.headrestLength ||
                m_chair.headrestLengthOffset != m_chairOld.headrestLengthOffset ||
                m_chair.headrestAngleA != m_chairOld.headrestAngleA ||
                m_chair.headrestAngleB != m_chairOld.headrestAngleB);

            if (all || headrestChanged) {
                DentalUnitEvent e = newEvent(14, 0, all);
                addDentalUnitEvent(e);
            }

            // Either swivel changing queues a single event 32 with value 0; the bowl angle below
            // likewise queues event 33 with value 0.
            boolean swivelsChanged =
                (m_chair.chairSwivel != m_chairOld.chairSwivel ||
                m_chair.baseSwivel != m_chairOld.baseSwivel);

            if (all || swivelsChanged) {
                DentalUnitEvent e = newEvent(32, 0, all);
                addDentalUnitEvent(e);
			}

            if (all || m_chair.bowlAngle != m_chairOld.bowlAngle) {
                DentalUnitEvent e = newEvent(33, 0, all);
				addDentalUnitEvent(e);
            }

            if (all || m_chair.legrestAngle != m_chairOld.legrestAngle) {
                DentalUnitEvent e = newEvent(22, m_chair.legrestAngle, all);
                addDentalUnitEvent(e);
            }
        }

        // -- INSTRUMENT CONSOLES -- //

        if (m_instrConsole != null && m_instrConsoleOld != null) {

            // Each console builds its own event list from its snapshot; this method only forwards
            // the events and skips a null list.
            LinkedList<DentalUnitEvent> events =
                    m_instrConsole.compareAndCreateEvents(this, m_instrConsoleOld, all);

            if (events != null) {
                for (DentalUnitEvent e : events) {
                    addDentalUnitEvent(e);
                }
            }
        }
        if (m_instrConsoleNurse != null && m_instrConsoleNurseOld != null) {

            LinkedList<DentalUnitEvent> events =
                    m_instrConsoleNurse.compareAndCreateEvents(this, m_instrConsoleNurseOld, all);

			if (events != null) {
                for (DentalUnitEvent e : events) {
                    addDentalUnitEvent(e);
                }
            }
        }
    }

    /**
     * Reads space-separated key=value tokens such as "info=run slot=3 power=70", then applies the
     * action named by info to the dentist and nurse consoles with the same slot. Unknown keys and
     * unknown info values are ignored. For open and close the id is parsed without a null check,
     * so a missing id throws NumberFormatException, which handleStringMsg logs.
     */
    private void parseInstrumentMsg(String header, String params) {

        // Two spaces in a row give an empty token, which parseStringParam turns into null and the
        // loop skips.
        String[] parTable = params.split(" ");

        if (parTable.length == 0) {
            printTrace("Error in InstrMsg format: " + params);
            return;
        }

        String what = null;
        String power = null;
        String slot = null;
        String instrId = null;
        String settId = null;
        String value = null;
        String strValue = null;
        String units = null;

        for (String param : parTable) {
            KeyValuePair pair = parseStringParam(param);
            if (pair != null) {
                if (pair.key.equals("info")) {
                    what = pair.strValue;
                } else if (pair.key.equals("slot")) {
                    slot = pair.strValue;
                } else if (pair.key.equals("power")) {
                    power = pair.strValue;
                } else if (pair.key.equals("id")) {
                    instrId = pair.strValue;
                } else if (pair.key.equals("val")) {
                    value = pair.strValue;
                } else if (pair.key.equals("sval")) {
                    strValue = pair.strValue;
                } else if (pair.key.equals("sid")) {
                    settId = pair.strValue;
                } else if (pair.key.equals("units")) {
                    units = pair.strValue;
                }
            }
        }

        if (what == null || slot == null) {
            printTrace("Error in InstrMsg format, no info or slot params: " + params);
            return;
        }

        // A non-numeric slot throws here, and the message is dropped by the catch in
        // handleStringMsg.
        int nSlot = Integer.parseInt(slot);

        if (what.equals("run")) {
            // A run without power is logged and ignored; stop sets the power to 0 instead.
            if (power != null) {
                int nPower = Integer.parseInt(power);
                m_instrConsole.setInstrPower(nSlot, nPower);
				m_instrConsoleNurse.setInstrPower(nSlot, nPower); // just change the instrpower 
            } else {
                printTrace("Invalid power msg, no power param!");
            }

        } else if (what.equals("stop")) {
            m_instrConsole.setInstrPower(nSlot, 0);
			m_instrConsoleNurse.setInstrPower(nSlot, 0); // just change the instrpower 

        } else if (what.equals("open")) {
            int nId = Integer.parseInt(instrId);
            // Ids from the unit are converted before they reach the console state, so the consoles
            // only see garrerex codes.
            nId = mapInstrIdToGarrerexId(nId);
            m_instrConsole.instrumentActivated(nSlot, nId);
			m_instrConsoleNurse.instrumentActivated(nSlot, nId);

        } else if (what.equals("close")) {
            int nId = Integer.parseInt(instrId);
            nId = mapInstrIdToGarrerexId(nId);
            m_instrConsole.instrumentInactivated(nSlot, nId);
			m_instrConsoleNurse.instrumentInactivated(nSlot, nId);

        } else if (what.equals("insert")) {
            if (instrId != null) {
                int nId = Integer.parseInt(instrId);
                nId = mapInstrIdToGarrerexId(nId);
				m_instrConsole.instrChanged(nSlot,nId);
				m_instrConsoleNurse.instrChanged(nSlot,nId);
            } else {
                printTrace("Invalid insert msg, no id param!");
            }

        } else if (what.equals("remove")) {
			// Removal is recorded as garrerex code 0.
			m_instrConsole.instrChanged(nSlot, 0);
			m_instrConsoleNurse.instrChanged(nSlot, 0);

        } else if (what.equals("setting")) {
            // Setting updates inside an instrument event go through the six-argument overload, so
            // they follow the same rules as rep.setting.instr replies.
            parseInstrSettingMsg(slot, instrId, settId, value, strValue, units);

		} else if (what.equals("pause")) {

			m_instrConsole.requestFreeze(nSlot);
			m_instrConsoleNurse.requestFreeze(nSlot);

        } else if (what.equals("save")) {

			m_instrConsole.requestSave(nSlot);
			m_instrConsoleNurse.requestSave(nSlot);

        }
    }

    /**
     * Handles rep.setting.instr replies with the same key=value scan as parseInstrumentMsg but
     * without an info key, then hands the fields to the six-argument overload.
     */
    private void parseInstrSettingMsg(String header, String params) {

        String[] parTable = params.split(" ");

        if (parTable.length == 0) {
            printTrace("Error in InstrMsg format: " + params);
            return;
        }

        String slot = null;
        String instrId = null;
        String settId = null;
        String value = null;
        String strValue = null;
        String units = null;

        for (String param : parTable) {
            KeyValuePair pair = parseStringParam(param);
            if (pair != null) {
                if (pair.key.equals("slot")) {
                    slot = pair.strValue;
                } else if (pair.key.equals("id")) {
                    instrId = pair.strValue;
                } else if (pair.key.equals("val")) {
                    value = pair.strValue;
                } else if (pair.key.equals("sval")) {
                    strValue = pair.strValue;
                } else if (pair.key.equals("sid")) {
                    settId = pair.strValue;
                } else if (pair.key.equals("units")) {
                    units = pair.strValue;
                }
            }
        }

        parseInstrSettingMsg(slot, instrId, settId, value, strValue, units);
    }


    /**
     * Forwards one setting change to both consoles. Both instrId and slot must be present. A
     * missing sid leaves nSettId at -1 and the setting is dropped; a missing val passes -1 as the
     * value. Example: "slot=2 id=16 sid=5 val=40" calls instrSettingChanged(2, 5, 40, null, null)
     * on each console.
     */
    private void parseInstrSettingMsg(String slot, String instrId, String settId,
            String intValue, String strValue, String units) {

        if(instrId == null || slot == null) {
            printTrace("Error in InstrSettMsg format, instr id or slot id missing");
            return;
        }

        int nSlot = Integer.parseInt(slot);
        int nValue = -1;
        int nSettId = -1;
        if (settId != null) {
            nSettId = Integer.parseInt(settId);
        }
        if(intValue != null) {
            nValue = Integer.parseInt(intValue);
        }

        if(nSettId >= 0) {
            m_instrConsole.instrSettingChanged(nSlot, nSettId, nValue, strValue, units);
            m_instrConsoleNurse.instrSettingChanged(nSlot, nSettId, nValue, strValue, units);
        }
    }
    

    /**
     * Maps the unit's instrument id to a garrerex instrument code. Ids below 2 and ids 35 and 36
     * become 0. Unlisted ids, such as 2, 3 and anything above 36, become 99. Examples: 16 becomes
     * 1, 24 becomes 23, 29 becomes 121. Neither 98 nor 99 has a parameter set in
     * initConfigurationParams.
     */
    private int mapInstrIdToGarrerexId(int sovereignId) {

        if (sovereignId < 2) {
            return 0;
        } else {
            switch (sovereignId) {
                // Id 4 goes to 98, and ids 16, 20 and 24 go to the low codes 1, 16 and 23; the
                // other listed ids from 5 to 34 map into 100 to 126.
                case 4:
                    return 98;
                case 5:
                    return 100;
                case 6:
                    return 101;
                case 7:
                    return 102;
                case 8:
                    return 103;
                case 9:
                    return 104;
                case 10:
                    return 105;
                case 11:
                    return 106;
                case 12:
                    return 107;
                case 13:
                    return 108;
                case 14:
                    return 109;
                case 15:
                    return 110;
                case 16:
                    return 1;
                case 17:
                    return 111;
                case 18:
                    return 112;
                case 19:
                    return 113;
                case 20:
                    return 16;
                case 21:
                    return 114;
                case 22:
                    return 115;
                case 23:
                    return 116;
                case 24:
                    return 23;
                case 25:
                    return 117;
                case 26:
                    return 118;
                case 27:
                    return 119;
                case 28:
                    return 120;
                case 29:
                    return 121;
                case 30:
                    return 122;
                case 31:
                    return 123;
                case 32:
                    return 124;
                case 33:
                    return 125;
                case 34:
                    return 126;
                case 35:
                    return 0;
                case 36:
                    return 0;
                default:
                    return 99;
            }
        }
    }

    /**
     * Returns -1 and logs when str is not a number, so a genuine -1 and a failure look the same to
     * the caller.
     */
    private int strToInt(String str) {
        int val = -1;
        try {
            val = Integer.parseInt(str);
        } catch (Exception e) {
            printException("Failed to convert str param to int: " + str, e);
        }
        return val;
    }

    /**
     * Applies one "source=<name> val=<int>" reading to m_chair; e.g. "source=chairlift val=120"
     * sets chairLift to 120. Changed values are also written to m_UnitParamValues under that
     * reading's key. No event is made here; the next comparison with m_chairOld finds the change.
     * Unknown sources are ignored, and any parse error is logged.
     */
    private void parseChairMsg(String header, String params) {
        try {
            String[] parTable = params.split(" ");

            if (parTable.length == 0) {
                printTrace("Error in ChairMsg format: " + params);
                return;
            }

            String source = null;
            String value = null;

            for (String param : parTable) {
                KeyValuePair pair = parseStringParam(param);
                if (pair != null) {
                    if (pair.key.equals("source")) {
                        source = pair.strValue;
                    } else if (pair.key.equals("val")) {
                        value = pair.strValue;
                    }
                }
            }

            if (source == null || value == null) {
                printTrace("Error in ChairMsg format, no source or value params: " + params);
                return;
            }

            // A non-numeric val throws here and is logged by the catch below.
            int nValue = Integer.parseInt(value);
            if (source.equals("backrestangle")) {
                // No source name sets the leg rest directly, so it is derived from each new
                // backrest angle, and both values are stored (keys 22 and 25).
                if (nValue != m_chair.backrestAngle) {
                    m_chair.backrestAngle = nValue;
                    m_UnitParamValues.put(22, m_chair.backrestAngle);

                    m_chair.legrestAngle = calcLegrestAngle(nValue);
                    m_UnitParamValues.put(25, m_chair.legrestAngle);
                }

            } else if (source.equals("headrestlength")) {
                if (nValue != m_chair.headrestLength) {
                    m_chair.headrestLength = nValue;
                    m_UnitParamValues.put(30, m_chair.headrestLength);
                }

            } else if (source.equals("headrestanglea")) {
                // Headrest angles update the chair state only; no table value is stored for them,
                // yet they still feed the headrest event.
                m_chair.headrestAngleA = nValue;

            } else if (source.equals("headrestangleb")) {
                m_chair.headrestAngleB = nValue;

            } else if (source.equals("chairswivel")) {
                if (nValue != m_chair.chairSwivel) {
                    m_chair.chairSwivel = nValue;
                    m_UnitParamValues.put(53, m_chair.chairSwivel);
                }

            } else if (source.equals("baseswivel")) {
                if (nValue != m_chair.baseSwivel) {
                    m_chair.baseSwivel = nValue;
                    m_UnitParamValues.put(52, m_chair.baseSwivel);
                }

            } else if (source.equals("chairlift")) {
                if (nValue != m_chair.chairLift) {
                    m_chair.chairLift = nValue;
                    m_UnitParamValues.put(21, m_chair.chairLift);
                }

            } else if (source.equals("backrestlength")) {
                if (nValue != m_chair.backrestLength) {
                    m_chair.backrestLength = nValue;
                    m_UnitParamValues.put(55, m_chair.backrestLength);
                }
            } else if (source.equals("bowlangle")) {
                if (nValue != m_chair.bowlAngle) {
                    m_chair.bowlAngle = nValue;
                    m_UnitParamValues.put(54, m_chair.bowlAngle);
                }
                m_chair.bowlAngle = nValue;
            }

        } catch (Exception e) {
            printException("Internal Error while parsing chair msg! ", e);
        }
    }

    /**
     * Clamps the backrest angle to the range -60 to 800, then returns its negation minus 50.
     * MAX_BACKREST_ANGLE is the lower bound and MIN_BACKREST_ANGLE the upper one. Examples: 300
     * gives -350; 900 is clamped to 800 and gives -850; -100 is clamped to -60 and gives 10.
     */
    private int calcLegrestAngle(int backrestAngle) {
        int aLegrest = 0;

        if (backrestAngle < ChairState.MAX_BACKREST_ANGLE) {
            printTrace("Backrest angle too deep?! : " + backrestAngle);
            backrestAngle = ChairState.MAX_BACKREST_ANGLE;
        }
        if (backrestAngle > ChairState.MIN_BACKREST_ANGLE) {
            printTrace("Backrest angle too small?! : " + backrestAngle);
            backrestAngle = ChairState.MIN_BACKREST_ANGLE;
        }
        if (backrestAngle < 0) {
            int factor = -1;
            aLegrest =  (-1 * backrestAngle) - 50;
        } else {
            int factor = -1;
            aLegrest =  (-1 * backrestAngle) - 50;
        }
        return aLegrest;
    }

    /**
     * Turns "code=<group>-<id>" into group*1000+id, then asserts or clears the code by the
     * header's ending. Example: a header ending in "on" with "code=3-17" asserts 3017. Codes
     * without a dash, or with a non-numeric part, are logged and dropped. A third part is ignored,
     * so "1-2-3" gives 1002.
     */
    private void parseErrorMsg(String header, String params) {
        String[] parTable = params.split(" ");

        if (parTable.length == 0) {
            printTrace("Error in ErrorMsg format: " + params);
            return;
        }

        String code = null;

        for (String param : parTable) {
            KeyValuePair pair = parseStringParam(param);
            if (pair != null) {
                if (pair.key.equals("code")) {
                    code = pair.strValue;
                }
            }
        }

        if (code == null || code.length() == 0) {
            printTrace("Could not find error code from params: " + params);
            return;
        }

        // convert Groupid-id(str) to groupid*1000+id(int)
        int nCode = -1;
        try {
            String[] codeSplit = code.trim().split("-");
            if (codeSplit.length > 1) {
                int nGroup = Integer.parseInt(codeSplit[0]);
                int nVal = Integer.parseInt(codeSplit[1]);
                nCode = (nGroup * 1000) + nVal;
            }
        } catch (NumberFormatException ex) { }

        if (nCode < 0) {
            printTrace("Error in ErrorCode format: " + params);
            return;
        }

        if (header.endsWith("on")) {
            m_errors.assertErr(nCode);

        } else if (header.endsWith("off")) {
            m_errors.negateErr(nCode);

        } else {
            printTrace("Sovereign: handleErrorMsg: invalid error msg header: '" + header + "'");
        }
    }
    

    /**
     * Reads intensity=<int> and stores it as the operating light value, also under key 19. A
     * missing or non-numeric intensity gives -1 and is dropped, and an intensity equal to the
     * current one leaves the state untouched.
     */
    private void parseLightMsg(String header, String params) {
        String[] parTable = params.split(" ");

        if (parTable.length == 0) {
            printTrace("Error in LightMsg format: " + params);
            return;
        }

        int intensity = -1;

        for (String param : parTable) {
            KeyValuePair pair = parseIntParam(param);
            if (pair != null) {
                if (pair.key.equals("intensity")) {
                    intensity = pair.nValue;
                }
            }
        }

        if (intensity < 0 || intensity == m_general.operatingLight) {
            printTrace("Error in LightMsg format: " + params);
            return;
        }

        m_general.operatingLight = intensity;
        m_UnitParamValues.put(19, m_general.operatingLight);
	}

    /**
     * Handles config replies by exact header. rep.config.unit carries info=<what>: with a version
     * key it records the protocol, mainboard or gui version. With info=console it initialises a
     * console when min and max are present, or records an instrument in a slot when id and slot
     * are present. A version key takes precedence over the console branch. Example: "info=protocol
     * version=1.2" sets m_protocolVersion to {1, 2}.
     */
    private void parseConfigMsg(String header, String params) {

        if (header.equals("rep.config.eof")) {
            m_configDataReceived = true;

        } else if (header.equals("rep.config.unit.name")) {
            // The whole trimmed parameter text becomes the name, spaces included.
            m_unitName = params.trim();

        } else if (header.equals("rep.config.unit")) {

            String[] parTable = params.split(" ");

            if (parTable.length == 0) {
                printTrace("Error in ConfigMsg format: " + params);
                return;
            }

            String what = null;
            String version = null;
            String type = null;
            String slot = null;
            String min = null;
            String max = null;
            String id = null;

            for (String param : parTable) {
                KeyValuePair pair = parseStringParam(param);
                if (pair != null) {
                    if (pair.key.equals("info")) {
                        what = pair.strValue;
                    } else if (pair.key.equals("version")) {
                        version = pair.strValue;
                    } else if (pair.key.equals("type")) {
                        type = pair.strValue;
                    } else if (pair.key.equals("slots") || pair.key.equals("slot")) {
                        slot = pair.strValue;
                    } else if (pair.key.equals("min")) {
                        min = pair.strValue;
                    } else if (pair.key.equals("max")) {
                        max = pair.strValue;
                    } else if (pair.key.equals("id")) {
                        id = pair.strValue;
                    }
                }
            }

            if (what == null) {
                printTrace("Error in ConfigMsg format: " + params);
                return;
            }

            if(version != null) {
                if (what.equals("protocol")) {
                    m_protocolVersion = parseProtocolVersion(version);
                    printTrace("Protocol version: " + version);
                    
                } else if (what.equals("mainboard")) {
                    m_versions.mainboard = version;
                    
                } else if (what.equals("gui")) {
                    m_versions.gui = version;
                }
                
            } else if (what.equals("console")) {
                
                if(min != null && max != null) {
                    handleConsoleInitMsg(type, slot, min, max);
                    
                } else if(id != null && slot != null) {
                    int nId = Integer.parseInt(id);
                    nId = mapInstrIdToGarrerexId(nId);
                    int nSlot = Integer.parseInt(slot);
                    m_instrConsole.instrChanged(nSlot,nId);
                    m_instrConsoleNurse.instrChanged(nSlot,nId);
                }
            }
        } else {
            printTrace("Unknown ConfigMsg: " + header);
        }
    }

    /**
     * Sizes a console and its snapshot alike, so later comparisons see matching slots. Type
     * "dentist" selects the main console, and "assistant" selects the nurse console, which also
     * makes getInstrConsoles return two. A null type, or a non-numeric slots, min or max, throws
     * inside the try and is only logged.
     */
    private void handleConsoleInitMsg(String type, String slots, String min, String max) {
        int nType = -1;
        int nSlots = -1;
        int nMin = -1;
        int nMax = -1;
        try {
            if (type.equals("dentist")) {
                nType = 1;
            } else if (type.equals("assistant")){
                nType = 2;
            }

            nSlots = Integer.parseInt(slots);
            nMin = Integer.parseInt(min);
            nMax = Integer.parseInt(max);

            if (nType == 1) {
                m_instrConsole.initialize(nSlots, nMin, nMax);
                m_instrConsoleOld.initialize(nSlots, nMin, nMax);
            } else if (nType == 2) {
                m_instrConsoleNurse.initialize(nSlots, nMin, nMax);
                m_instrConsoleNurseOld.initialize(nSlots, nMin, nMax);
				m_hasNurseConsole = true;
            } else {
                printTrace("Sovereign: handleConsoleInitMsg: Unknown console type: " + type);
            }

        } catch (Exception e) {
            printTrace("Sovereign: handleConsoleInitMsg: failed because of invalid parameters");
        }
    }
    

    //---PROTOCOL---------------------------------------------------------------

	private int[] parseProtocolVersion(String version) {
        if (version == null) {
            return null;
        }
        int[] nVer = null;
        try {
            String[] split = version.split("[.]" );
            nVer = new int[split.length];
            for (int i=0; i<nVer.length; i++) {
                nVer[i] = Integer.parseInt(split[i]);
            }
        } catch (Exception e) {
            printTrace("Exception while parsing protocol version : " + e.getMessage());
        }
        return nVer;
    }

    /**
     * Splits on '=' and keeps the first two pieces: "slot=3" gives key slot and value 3, and
     * "a=b=c" gives a and b. A token with no '=', or with nothing after it as in "slot=", gives
     * null, since split drops trailing empty strings.
     */
    private KeyValuePair parseStringParam(String param) {
        KeyValuePair pair = null;
        String[] keyValue = param.split("=");
        if (keyValue.length >= 2) {
            pair = new KeyValuePair();
            pair.key = keyValue[0];
            pair.strValue = keyValue[1];
        }
        return pair;
    }

    /**
     * Same split as parseStringParam, but the value is parsed to an int; a non-numeric value still
     * returns a pair, with nValue -1.
     */
    private KeyValuePair parseIntParam(String param) {
        KeyValuePair pair = null;
        String[] keyValue = param.split("=");
        if (keyValue.length >= 2) {
            pair = new KeyValuePair();
            pair.key = keyValue[0];
            int val = -1;
            try {
                val = Integer.parseInt(keyValue[1]);
            } catch (NumberFormatException ex) {}
            pair.nValue = val;
        }
        return pair;
    }

    /**
     * Trims and parses, giving -1 when the text is not a number. A null value throws
     * NullPointerException, which is not caught here.
     */
    private int parseIntValue(String value) {
        int val = -1;
        try {
            val = Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {}
        return val;
    }

    /**
     * Only the config end marker counts, so status and setting replies may still be arriving after
     * the handshake.
     */
    private boolean handshakeDataReceived() {
        return m_configDataReceived;
    }

    /**
     * Busy-polls getMessages and parses each string message as the main loop does, until
     * rep.config.eof has been seen or timeout ms have passed. On success it queues event 17, which
     * the main loop delivers on its first post. Binary messages are only logged.
     */
    private boolean establishConnection(long timeout) {
        boolean success = true;
        try {
            long startTime = System.currentTimeMillis();
            while(true) {

                if(handshakeDataReceived())
                    break;

                LinkedList<Msg> events = m_conn.getMessages();
                if (events.size() > 0) {
                    for (Msg event : events) {
                        if (event.isString()) {
                            String strEvent = event.getStringData();
                            if (strEvent.equals("event.internal.conn.closed")) {
                                printTrace("msg 'connection lost' while establishing connection");
                                success = false;
                                // This break leaves only the for loop. The rest of the batch is
                                // skipped and the while loop keeps polling until the config end
                                // marker or the timeout, but success is already false, so the
                                // result is false either way.
                                break;
                            }
                            handleStringMsg(strEvent);

                        } else if (event.isBinary()) {
                            printTrace("Sovereign: received binary message! TODO! " + event.toString());
                        }
                    }
                }

                long curTime = System.currentTimeMillis();
                if (curTime - startTime > timeout) {
                    printTrace("Timeout while establishing connection");
                    success = false;
                    break;
                }
            }
        } catch (Exception ex) {
            printException("Sovereign: establishConnection: ", ex);
            success = false;
        }
        if(success) {
            addDentalUnitEvent
                    (new DentalUnitEvent(this,17,0, false));
            return true;

        } else {
            return false;
        }
    }

    /**
     * Queues event 13 and delivers it at once, then drops all listeners, so nothing more reaches
     * them after the connection ends.
     */
    private synchronized void connectionLost() {
        addDentalUnitEvent(new DentalUnitEvent(this,13,0,false));
        postDentalUnitEvents(); // post connection lost
        removeAlllEventListeners();
    }

    //---DENTALEVENTS------------------------------------------------------------

    protected DentalUnitEvent newEvent(int eventType, int eventValue, boolean all) {
		// Every comparison event is built here; the connect (17) and connection-lost (13) events
		// are built directly.
		return new DentalUnitEvent(this,eventType,eventValue,all);
	}

    /**
     * Drains the queue in arrival order and gives each event to the listeners from the last
     * registered to the first. Each event is removed before delivery, so if a listener throws,
     * that event never reaches the listeners not yet called. The rest of the queue then waits for
     * the next call, and the error is logged.
     */
    private synchronized void postDentalUnitEvents() {
        try {
            Iterator itr = m_eventQueue.iterator();
            while(itr.hasNext()) {
                DentalUnitEvent event = (DentalUnitEvent)itr.next();
                itr.remove();
                for (int i = (m_listeners.size() - 1); i >= 0; i--) {
                    DentalUnitEventListener el = m_listeners.get(i);
                    if (el != null) {
                        el.eventReceived(event);
                    }
                }
            }
        } catch(Exception e) {
            GarrerexLog.writeLogMsg("Sovereign: postDentalUnitEvents: UNEXPECTED ERROR: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Shares the object lock with postDentalUnitEvents, so the queue is not changed in the middle
     * of a drain.
     */
    private synchronized void addDentalUnitEvent(DentalUnitEvent event) {
        m_eventQueue.addLast(event);
	}

    //---API---------------------------------------------------------------------

    //---GENERAL STUFF-----------------------------------------------------------

    public int getUnitType() { return 3; }

    public void closeConnection() throws IOException {
        m_conn.closeConnection();
    }

    public String getProxyVersion() { return "?"; }
    
    public String getClientVersion() { return "?"; }
    
    public String getBootloaderVersion() { return "?"; }
    
    /**
     * Logs the key and returns false; nothing is sent to the unit.
     */
    public boolean pressKey(int key, int time) {
        printTrace("keyPressed: keycode: " + key);
        //TODO: write messages to Sovereign??
        return false;
    }
    public void releaseKey() {
        printTrace("releaseKey");
        //TODO: write messages to Sovereign??
    }

    // Positions

    public int[] getHeadrestPosition() {
        // Returns four zeros; no position is computed from the unit's readings.
        int[] hrpos = new int[4];
        // TODO, do I need this functionality? (angle based..)
        return hrpos;
    }

    /**
     * Returns the latest headrest length and its two angles, in that order; event 14 carries no
     * value, so these are the readings behind it.
     */
    public int[] getHeadrestJointPosition() {
        int[] hrpos = new int[3];
        hrpos[0] = m_chair.headrestLength;
        hrpos[1] = m_chair.headrestAngleA;
        hrpos[2] = m_chair.headrestAngleB;
        return hrpos;
    }

    public int[] getMotorLightPosition() {
        return new int[3];
    }
    
    public int[] getMotorLightJointPosition() {
        return new int[3];
    }
    
    // Display status

    /* DisplayData is not supported by the sovereign,
       so dummy data is returned instead. */
    private final byte[] DUMMY_DISPLAY_DATA = new byte[4];
    /**
     * Every call returns the same four-byte array, so a caller that writes into it changes what
     * later callers get.
     */
    public byte[] getDisplayData() {
        return DUMMY_DISPLAY_DATA;
    }

    /**
     * Returns null, not an empty set.
     */
    public Set<Integer> getDisplayIndicators() {
        return null;
    }

    /* Section for software update of units */
    public void updateUnitFirmware(InputStream firmware, FirmwareUpdateListener listener) throws IOException {
        //TODO                                                     
    }

    /**
     * Only sets a flag; the full round of events is built and delivered on the main thread's next
     * pass.
     */
    public void postUpdateEvents() {
        m_sendAllEvents = true;
    }

    /**
     * Taken from the mainboard version in the config reply; "?" until that reply arrives.
     */
    public String getFirmwareVersion() {
        if(m_versions.mainboard != null) {
            return m_versions.mainboard;
        } else {
            return "?";
        }
    }

    public boolean isFirmwareCompatible(InputStream software) {
        return false; //TODO
    }

    public void lockUnit() {} //TODO
    public void releaseUnitLock() {} // TODO

    public void setDefaultLockState(int lockState) {} // TODO

	public int getDefaultLockState(){
		return 0;
	} // TODO
    
    /* Event listeners */
    public synchronized void addEventListener(DentalUnitEventListener listener) {
        // Null is ignored; a listener added twice receives each event twice.
        if (listener != null) {
            m_listeners.add(listener);
        }
    }

    /**
     * ArrayList.remove takes out one occurrence, so a listener added twice stays registered once.
     */
    public synchronized void removeEventListener(DentalUnitEventListener listener) {
        if (listener!= null) {
            m_listeners.remove(listener);
        }
    }

    /**
     * Replaces the list instead of clearing it.
     */
    public synchronized void removeAlllEventListeners() {
        m_listeners = new ArrayList<DentalUnitEventListener>();
    }

 // Parameter information

    public Map<Integer,Integer> getConfiguration() {
        // Returns the live map, not a copy.
        return m_Configuration;
    }

    /**
     * Reads the value from m_UnitParamValues. A number without general metadata throws
     * RuntimeException when traceAll is on, and an instrument parameter throws
     * IllegalArgumentException. A number with no stored value makes get return null, and the
     * unboxing then throws NullPointerException.
     */
    public int getParameter(int parameterName) {
        ParameterInfo info = m_GeneralParamInfos.get(parameterName);
        if(info == null && DebugFlags.traceAll()) {
            throw new RuntimeException
                ("Bug in GARREREX, no ParameterInfo available for parameter '"+parameterName+"'");
        }

        if(info != null && info.isInstrumentParameter()) {
            throw new IllegalArgumentException(); // if this is instrument parameter
        }

        return m_UnitParamValues.get(parameterName).intValue();
    }

    /**
     * Always throws; this class offers no way to set a unit value.
     */
    public void setParameter(int parameterName, int value){
        throw new RuntimeException("INTERNAL ERROR sovereign setParameter() not implemented");     				
    }
    
    /**
     * Returns the live map, not a copy.
     */
    public Map<Integer,ParameterInfo> getParameterList() {
        return m_GeneralParamInfos;
    }

	/**
	 * Takes a garrerex code, not the unit's own id, and returns null for a code without a
	 * parameter set, such as 98 or 99.
	 */
	public Map<Integer,ParameterInfo> getInstrumentParameterList(int code) {
        return m_InstrParamInfos.get(code);
    }

    /**
     * Throws when the lookup finds nothing and traceAll is on; otherwise it returns the lookup
     * result, which may be null.
     */
    public ParameterInfo getParameterInfo(ParameterName name) {
        ParameterInfo info = m_GeneralParamInfos.get(name);
        if(info == null && DebugFlags.traceAll()) {
            throw new RuntimeException
                ("Bug in GARREREX, no ParameterInfo available for parameter '"+name+"'");
        }
        return info;
    }


    // Instrument history (not supported by unit)

    public int getInstrumentHistorySize() { return 0; }
    public int getInstrumentHistoryByPos(int pos) { return 0; }
    public int getInstrumentParameter(int histIndx, int param) { return 0; }
    public void setInstrumentParameter(int histIndx, ParameterName param, int value) {}
    
    // Parameter settings (not supported)
    public DentalUnitSettings getUserSettings() {
        // Settings are not supported: the getters return null and the setters throw
        // UnsupportedOperationException.
        return null;
    }
    public void setUserSettings(DentalUnitSettings settings) throws Exception {
        throw new UnsupportedOperationException("Settings-send is not supported");
    }
    public DentalUnitSettings getConfigurationSettings() {
        return null;
    }
    public void setConfigurationSettings(DentalUnitSettings settings) throws Exception {
        throw new UnsupportedOperationException("Settings-send is not supported");
    }
    public void setSettings(DentalUnitSettings userSettings, DentalUnitSettings configurationSettings) throws Exception {
        throw new UnsupportedOperationException("Settings-send is not supported");
    }
    public DentalUnitSettings getCalibrationSettings()
    {
        return null;
    }

    public void setCalibrationSettings(DentalUnitSettings settings) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    /**
     * "Unknown Sovereign" until the rep.config.unit.name reply arrives.
     */
    public String getUnitName() {
        String name = "Unknown Sovereign";
        if (m_unitName != null) {
            name = m_unitName;
        }
        return name;
    }
    
    public String getUnitAddress() {
        return m_conn.getUnitAddress();
    }
    
    
    public String getInstrumentName(int code){
		return InstrumentDefinitions.getName(code);	
	}
    
    public UnitDebugMessage getDebugMessage() { return null; }
    
    /**
     * Null until the unit reports protocol version 1.0 or later; each call builds a new UI object.
     */
    public UIFactory getUIFactory() {
        if (!isProtocolAtLeastVersion("1.0")) {
            return null;
        }
        return new SovereignUI(this, null);
    }
    /**
     * Returns one console, or two once an assistant console init reply has arrived; the main
     * console is always first.
     */
    public InstrumentConsole[] getInstrConsoles()
    {
        InstrumentConsole[] consoles = null;
		if(m_hasNurseConsole) {
		    consoles = new InstrumentConsole[2];
            consoles[0] = m_instrConsole;
            consoles[1] = m_instrConsoleNurse;
		}else{
            consoles = new InstrumentConsole[1];
            consoles[0] = m_instrConsole;
		}
        return consoles;
    }
	public InstrumentConsole getMainInstrConsole()
    {
        return m_instrConsole;
    }

    private void printException(String print, Exception e) {
        printException(print,e,false);
    }
    
    /**
     * Logs only when showException is on, and prints the stack trace when showException is on or
     * forceTrace is set. Until the name reply arrives, the prefix reads "null".
     */
    private void printException(String print, Exception e, boolean forceTrace) {
        if(DebugFlags.showException()) {
            GarrerexLog.writeLogMsg(m_unitName +" : "+print, e);
        }
        if(DebugFlags.showException() || forceTrace)
            e.printStackTrace();
    }

    protected void printTrace(String trace) {
        printTrace(trace,false);
    }
    
    /**
     * Logs when traceAll is on or force is set, with the same unit name prefix as printException.
     */
    protected void printTrace(String trace, boolean force) {
        if(DebugFlags.traceAll() || force)
            GarrerexLog.writeLogMsg(m_unitName +" : "+trace);
    }
    
    /**
     * Tracks which error codes are active and which were newly asserted or cleared since the last
     * read. The get methods return copies, and the two new-lists are emptied when read, so each
     * change is reported once.
     */
    class ErrorState {

        private LinkedList<Integer> m_allCurAsserted = new LinkedList<Integer>();
        private LinkedList<Integer> m_assertedNew = new LinkedList<Integer>();
        private LinkedList<Integer> m_negatedNew = new LinkedList<Integer>();

        public ErrorState() {}

        /**
         * Repeating an assert for a code that is still active adds nothing. Example: asserting
         * 3017 twice and then reading gives [3017] once.
         */
        public void assertErr(Integer code) {
            if (code != null) {
                if (m_allCurAsserted.contains(code) == false) {
                    m_assertedNew.add(code);
                    m_allCurAsserted.add(code);
                }
            }
        }

        /**
         * The clear is recorded even for a code that was never asserted, and every copy of the
         * code leaves the active list.
         */
        public void negateErr(Integer code) {
            if(code != null) {
                m_negatedNew.add(code);
                ListIterator<Integer> itr = m_allCurAsserted.listIterator();
                while (itr.hasNext()) {
                    Integer curError = itr.next();
                    if (code.equals(curError)) {
                        itr.remove();
                    }
                }
            }
        }

        public LinkedList<Integer> getNewAsserted() {
            LinkedList<Integer> list = new LinkedList<Integer>(m_assertedNew);
            m_assertedNew.clear();
            return list;
        }

        public LinkedList<Integer> getNewNegated() {
            LinkedList<Integer> list = new LinkedList<Integer>(m_negatedNew);
            m_negatedNew.clear();
            return list;
        }
        public LinkedList<Integer> getAllAsserted() {
            return new LinkedList<Integer>(m_allCurAsserted);
        }
    }
    
	/**
	 * Holds the operating light value; a second instance serves as the previous-pass snapshot.
	 */
	class GeneralState {

        // Settings
        public int operatingLight;

		public GeneralState() {
            operatingLight = 0;
		}
		
		public void copyValues(GeneralState state) {
			operatingLight = state.operatingLight;
		}
	}

    /**
     * Plain holder of chair readings; after each pass, copyValues makes the snapshot equal to the
     * current state.
     */
    class ChairState {

        /* Class contains constants and data of the chair. */

        public static final int MAX_LEGREST_ANGLE = -950;
        public static final int MIN_LEGREST_ANGLE = 60;
        public static final int MAX_BACKREST_ANGLE = -60;
        public static final int MIN_BACKREST_ANGLE = 800;

        public ChairState() {
            backrestAngle = 0;
            backrestLength = 0;
            // Headrest length starts at 100 and everything else at 0. The snapshot starts with the
            // same values, so no chair event fires until a reading differs.
            headrestLength = 100;
            headrestLengthOffset = 0;
            headrestAngleA = 0;
            headrestAngleB = 0;
            chairSwivel = 0;
            chairLift = 0;
            baseSwivel = 0;
            bowlAngle = 0;
            legrestAngle = 0;
        }
        /**
         * Must copy every field compared in checkChangesAndCreateEvents; a field left out would be
         * reported as changed on every pass.
         */
        public void copyValues(ChairState state) {
            backrestAngle = state.backrestAngle;
            backrestLength = state.backrestLength;
            headrestLength = state.headrestLength;
            headrestLengthOffset = state.headrestLengthOffset;
            headrestAngleA = state.headrestAngleA;
            headrestAngleB = state.headrestAngleB;
            chairSwivel = state.chairSwivel;
            chairLift = state.chairLift;
            baseSwivel = state.baseSwivel;
            bowlAngle = state.bowlAngle;
            legrestAngle = state.legrestAngle;
        }
        public int backrestAngle;
        public int backrestLength;
        public int headrestLength;
        public int headrestLengthOffset;
        public int headrestAngleA;
        public int headrestAngleB;
        public int chairSwivel;
        public int chairLift;
        public int baseSwivel;
        public int bowlAngle;
        public int legrestAngle;
    }

    /**
     * Mainboard and GUI version strings from config replies; null until received.
     */
    class Versions implements Serializable{
        public String mainboard;
        public String gui;
    }

    /**
     * One parsed token: parseStringParam sets strValue, parseIntParam sets nValue, and the other
     * field keeps its default.
     */
    class KeyValuePair {
        public String key;
        public String strValue;
        public int nValue;
    }
}
