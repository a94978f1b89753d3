package pmremote3d;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dorvatec.capture.StitchingInfo;

/**
 * Stand-in for the reconstruction PC, the computer that drives a CBCT X-ray unit and reconstructs
 * its volumes (a device that can't be had here). Serves ProMax3DRemote over RMI as "CBCTManager".
 * A capture walks the unit, sensor and reconstruction PC status values (the PmCBCTStatus
 * ordinals) one step per status poll through exposure, frame transfer and reconstruction, and
 * hands back a small phantom volume, kept as a new frame set, with its projections as the
 * capture's pre-images; frame sets can be reconstructed
 * again, queued for artefact removal, fetched as a data set (a tar.gz of the volume) or cut to a
 * region of interest at a new voxel size, and offer
 * SmartPan images (panoramic layers) computed from their volume. Other methods throw
 * RemoteException.
 * Run: java pmremote3d.ReconstructionPCStandIn [port]  (default 5000)
 */
public class ReconstructionPCStandIn implements InvocationHandler {
	static final String VERSION = "1.7.0";
	static final int[] DIM = {16, 16, 8};
	static final int FRAMES = 6, DARK_FRAMES = 2, JOB_MS = 1500;
	static final short METAL = 3000;
	/** the SmartPan images a frame set offers: 2DPanImageIPlayerN.tif, layers N from the inside out */
	static final String PAN = "2DPanImageIPlayer";
	static final int PAN_LAYERS = 9, PAN_W = 64, PAN_H = 32;

	// per poll: X-ray unit, sensor, reconstruction PC status, frames grabbed, frames moved, reconstruction %
	static final int[][] CAPTURE = {
		{5, 2, 2, 0, 0, 0}, {6, 2, 3, 0, 0, 0}, {7, 3, 4, 0, 0, 0}, {8, 3, 5, 0, 0, 0},
		{8, 4, 5, 0, 0, 0}, {9, 6, 6, 3, 0, 0}, {10, 6, 7, 6, 0, 0}, {10, 7, 7, 6, 2, 0},
		{10, 7, 7, 6, 4, 0}, {10, 8, 8, 6, 6, 0}, {10, 8, 8, 6, 6, 50}, {10, 8, 9, 6, 6, 100},
		{10, 8, 10, 6, 6, 100}, {10, 8, 11, 6, 6, 100}};
	static final int[][] RECONSTRUCTION = {{0, 0, 8, 0, 0, 0}, {0, 0, 8, 0, 0, 50}, {0, 0, 10, 0, 0, 100}};

	/** Frame sets by image ID, each with its reconstructed volume. */
	private final Map<String, short[]> m_volumes = new LinkedHashMap<String, short[]>();
	private final Map<String, double[]> m_artefact = new LinkedHashMap<String, double[]>();
	private final List<String> m_log = new ArrayList<String>();
	private int[][] m_walk = null;
	private int m_step = 0;
	private String m_imageId = null;

	private final Map<String, Long> m_jobStart = new LinkedHashMap<String, Long>();
	private final Map<String, Double> m_jobThreshold = new LinkedHashMap<String, Double>();
	private final List<String> m_finished = new ArrayList<String>();
	private int m_parallel = 1;
	private static final List<Object> s_Served = new ArrayList<Object>();

	public ReconstructionPCStandIn() {
		// the exposure stored before this run
		store(newId(), false, 0);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
		System.out.println("Reconstruction PC stand-in serving CBCTManager");
	}

	/** Creates the registry on this machine's port and binds the service. */
	public static Registry start(int port) throws RemoteException {
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "localhost");
		ProMax3DRemote service = (ProMax3DRemote) Proxy.newProxyInstance(ProMax3DRemote.class.getClassLoader(),
				new Class<?>[] {ProMax3DRemote.class}, new ReconstructionPCStandIn());
		Registry registry = LocateRegistry.createRegistry(port);
		registry.rebind("CBCTManager", UnicastRemoteObject.exportObject(service, 0));
		// the runtime holds an exported object weakly: it stays while this JVM serves
		s_Served.add(service);
		return registry;
	}

	/** Dispatches to the public method of the same signature here, if there is one. */
	public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Method own;
		try {
			own = getClass().getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			throw new RemoteException("Not served by the reconstruction PC stand-in: " + method.getName());
		}
		try {
			return own.invoke(this, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private String newId() {
		String id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		while (m_volumes.containsKey(id))
			id = Long.toString(Long.parseLong(id) + 1);
		return id;
	}

	/** Reconstructs the phantom: air, a soft tissue cylinder, a tooth and a metal filling, in CT numbers + 1000 as volumes are stored. */
	private void store(String id, boolean artefact, double level) {
		short[] v = new short[DIM[0] * DIM[1] * DIM[2]];
		int i = 0;
		for (int z = 0; z < DIM[2]; z++)
			for (int y = 0; y < DIM[1]; y++)
				for (int x = 0; x < DIM[0]; x++) {
					double r = Math.hypot(x - 7.5, y - 7.5);
					v[i++] = (short) (1000 + (r > 7 ? -1000 : r > 3 ? 40 : (z == 4 && r < 1.5) ? METAL : 1200));
				}
		m_volumes.put(id, artefact ? removeArtefacts(v, level) : v);
		m_artefact.put(id, new double[] {artefact ? 1 : 0, level});
		m_imageId = id;
	}

	/** Clips metal: values above (1 - threshold) of the metal level are set to that limit. */
	private static short[] removeArtefacts(short[] v, double threshold) {
		short limit = (short) (1000 + METAL * (1 - threshold));
		short[] out = v.clone();
		for (int i = 0; i < out.length; i++)
			if (out[i] > limit)
				out[i] = limit;
		return out;
	}

	private void log(String msg) {
		m_log.add(msg);
	}

	private int start(int[][] walk, String what) {
		m_walk = walk;
		m_step = -1;
		log(what + " started, image ID " + m_imageId);
		return 0;
	}

	// ---- versions, log

	public String getVersion() { return VERSION; }
	public String getProMaxVersion() { return "stand-in unit"; }
	public String getSensorVersion() { return "stand-in sensor"; }
	public String[] getSerialNumbers() { return new String[] {"UNIT-0", "RECPC-0"}; }
	public void setLoggingOptions(boolean communication, boolean performance) {
		log("logging: communication " + communication + ", performance " + performance);
	}
	public int getNumberOfLogMessages() { return m_log.size(); }
	public String[] getAllLogMessages() {
		String[] all = m_log.toArray(new String[0]);
		m_log.clear();
		return all;
	}

	// ---- capture and reconstruction walks

	public int capture() { return captureWithArtefact(false, 0); }
	public int captureWithArtefact(boolean artefact, double level) {
		store(newId(), artefact, level);
		return start(CAPTURE, "capture");
	}
	/** A null ID (NorreVia's Grab clears it before the call) means the last image. */
	public int reReconstruction(boolean artefact, double level, String id) {
		if (id == null)
			id = m_imageId;
		if (!m_volumes.containsKey(id))
			return -1;
		store(id, artefact, level);
		return start(RECONSTRUCTION, "reconstruction");
	}
	public void cancel() {
		m_walk = null;
		log("cancelled");
	}
	public void setOutFovModel(int model) { log("out of FOV model " + model); }

	/** A poll of the unit status (1) moves the walk one step on. */
	public int getStatus(int which) {
		if (m_walk == null)
			return 0;
		if (which == 1 && m_step < m_walk.length - 1)
			m_step++;
		int[] s = m_walk[Math.max(m_step, 0)];
		switch (which) {
			case 1: case 2: case 3: case 4: case 5: return s[which - 1];
			case 6: return s[5];
			case 7: return s[3] > 0 ? DARK_FRAMES : 0;
			default: return 0;
		}
	}
	public boolean isTargetPractice() { return false; }
	public boolean isProFaceUsed() { return false; }
	public int getProFaceMode() { return 0; }
	/** Once a capture's frames are grabbed: the frontal and the lateral projection of its volume. */
	public int getNumberOfPreImagesAvailable() {
		return m_walk == CAPTURE && m_step >= 0 && m_walk[m_step][3] > 0 ? 2 : 0;
	}
	/**
	 * Pre-image 0 sums the volume along y, 1 along x: DIM[0] x DIM[2] values, the top slice first,
	 * of the mean stored value on the ray.
	 */
	public short[] getPreImage16bit(int index) {
		short[] v = m_volumes.get(m_imageId);
		if (index < 0 || index > 1 || v == null)
			return null;
		short[] p = new short[DIM[0] * DIM[2]];
		for (int z = 0; z < DIM[2]; z++)
			for (int a = 0; a < DIM[0]; a++) {
				int sum = 0;
				for (int b = 0; b < DIM[1]; b++)
					sum += v[z * DIM[0] * DIM[1] + (index == 0 ? b * DIM[0] + a : a * DIM[0] + b)];
				p[(DIM[2] - 1 - z) * DIM[0] + a] = (short) (sum / DIM[1]);
			}
		return p;
	}
	public int getPreviewWitdh(int binning) { return DIM[0] / Math.max(1, binning); }
	public int getPreviewHeight(int binning) { return DIM[2] / Math.max(1, binning); }
	public StitchingInfo[] getStitschings() { return null; }

	// ---- results of the last exposure

	public double[] getExposureParams() {
		// program, kV, mA, exposure s, DAP, mAs, CTDI, volumes, current volume
		return new double[] {200, 90, 8, 12, 1100, 96, 3.2, 1, 1};
	}
	public String[] getNames() { return new String[3]; }
	public double[] get3DPos() { return new double[] {0, 0, 0}; }
	public double[] getJawInfo() { return new double[] {-40, 40}; }
	public double[] get17DoseParams() { return new double[] {0, 1100, 1100, 3.7, 1}; }
	public double getVoxelSize() { return 0.2; }
	public double getPixelSize() { return 0.2; }
	public double getMagnification() { return 1.3; }
	public String getImageID() { return m_imageId; }
	public double[] getUsedImageArtefactSettings() { return m_artefact.get(m_imageId); }
	public int getFlatPanelType() { return 1; }
	public int[] getRawDimensions() { return new int[] {64, 64}; }
	public int getNumberOfDarkFrames() { return DARK_FRAMES; }
	public int getNumberOfFrames() { return FRAMES; }
	public int[] getVoxelDimensions() { return DIM.clone(); }
	public boolean is2DOn3DSensor() { return false; }
	public boolean isImageParamsSaved() { return true; }
	/** The volume of the last image as z slices. */
	public short[][] getVoxelDataAsShort2D() {
		return getolderVoxelData2D(m_imageId);
	}
	/** A frame set's volume as z slices, null for an unknown one. */
	public short[][] getolderVoxelData2D(String id) {
		short[] v = m_volumes.get(id);
		if (v == null)
			return null;
		int slice = DIM[0] * DIM[1];
		short[][] z = new short[DIM[2]][slice];
		for (int i = 0; i < DIM[2]; i++)
			System.arraycopy(v, i * slice, z[i], 0, slice);
		return z;
	}
	/** The stand-in holds volumes only, so both kinds give the volume. */
	public short[] getReconstructedData(String id, boolean isVolume) { return m_volumes.get(id); }

	public double[] getDoubleParameters(String id, boolean isXRayScan) {
		if (!m_volumes.containsKey(id))
			return null;
		double[] e = getExposureParams(), a = m_artefact.get(id);
		// mA, kV, exposure s, DAP, x, y, mAs, CTDI, artefact used, level, panel, program,
		// jaw X2, jaw X1, volumes, volume index, voxel size, dimensions x, y, z
		return new double[] {e[2], e[1], e[3], e[4], 0, 0, e[5], e[6], a[0], a[1], 1, e[0], 40, -40,
			1, 0, getVoxelSize(), DIM[0], DIM[1], DIM[2]};
	}
	public String[] getStringParameters(String id, boolean isXRayScan) {
		String[] s = getSerialNumbers();
		return new String[] {getProMaxVersion(), getSensorVersion(), VERSION, s[1], s[0], null, null, null};
	}

	// ---- ROI reconstruction

	/** The last ROI call's result: its code (0 done, -1 no such frame set, -3 voxel size too small, -5 coordinates outside), then x, y, z sizes and voxel size. */
	private int[] m_roi = {-1};

	/** Possible for each frame set whose volume this PC holds. */
	public boolean fastPartialHighResPossible(String id) {
		m_roi = new int[] {m_volumes.containsKey(id) ? 0 : -1};
		return m_roi[0] == 0;
	}
	public int[] getFastDetails() { return m_roi; }
	public int[] getROIDetails() { return m_roi; }

	/**
	 * The block [x1, x2) x [y1, y2) x [z1, z2) of the frame set's volume, counted in voxels of
	 * origVoxelSize (um), resampled at newVoxelSize (nearest voxel): z slices of x * y values;
	 * null on a failure, whose code getROIDetails gives.
	 */
	public short[][] getPartOfAnOldReconstruction(int x1, int x2, int y1, int y2, int z1, int z2, int origVoxelSize, int newVoxelSize, String id) {
		short[] v = m_volumes.get(id);
		double own = getVoxelSize() * 1000;
		int[] from = {x1, y1, z1}, to = {x2, y2, z2};
		m_roi = new int[] {v == null ? -1 : newVoxelSize <= 0 ? -3 : 0, 0, 0, 0, newVoxelSize};
		for (int a = 0; a < 3 && m_roi[0] == 0; a++) {
			m_roi[a + 1] = (int) ((long) (to[a] - from[a]) * origVoxelSize / newVoxelSize);
			if (from[a] < 0 || m_roi[a + 1] < 1 || to[a] * origVoxelSize > DIM[a] * own + 0.5)
				m_roi[0] = -5;
		}
		if (m_roi[0] != 0)
			return null;
		int[] n = {m_roi[1], m_roi[2], m_roi[3]};
		// the own voxel holding the centre of each new voxel
		int[][] at = new int[3][];
		for (int a = 0; a < 3; a++) {
			at[a] = new int[n[a]];
			for (int i = 0; i < n[a]; i++)
				at[a][i] = Math.min(DIM[a] - 1, (int) ((from[a] * origVoxelSize + (i + 0.5) * newVoxelSize) / own));
		}
		short[][] out = new short[n[2]][n[0] * n[1]];
		for (int z = 0; z < n[2]; z++)
			for (int y = 0; y < n[1]; y++)
				for (int x = 0; x < n[0]; x++)
					out[z][y * n[0] + x] = v[(at[2][z] * DIM[1] + at[1][y]) * DIM[0] + at[0][x]];
		return out;
	}

	// ---- stored frame sets and the artefact removal queue

	public String[] getFrameSetList(boolean smartPan) { return m_volumes.keySet().toArray(new String[0]); }

	/** This PC's clock, in the form of the frame set IDs. */
	public String getCurrentTimeString() { return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()); }

	/** The frame set as a gzipped tar of its volume (NAME.raw, 16-bit little-endian), null for an unknown one. */
	public byte[] getDebugDataset(String name) throws java.io.IOException {
		short[] v = m_volumes.get(name);
		if (v == null)
			return null;
		java.nio.ByteBuffer raw = java.nio.ByteBuffer.allocate(v.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		raw.asShortBuffer().put(v);
		byte[] header = new byte[512];
		put(header, 0, name + ".raw");
		put(header, 100, "0000644");
		put(header, 108, "0000000");
		put(header, 116, "0000000");
		put(header, 124, String.format("%011o", raw.capacity()));
		put(header, 136, String.format("%011o", System.currentTimeMillis() / 1000));
		put(header, 148, "        ");
		header[156] = '0';
		put(header, 257, "ustar");
		put(header, 263, "00");
		int sum = 0;
		for (byte b : header)
			sum += b & 255;
		put(header, 148, String.format("%06o", sum));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(out)) {
			gz.write(header);
			gz.write(raw.array());
			gz.write(new byte[(512 - raw.capacity() % 512) % 512 + 1024]);
		}
		return out.toByteArray();
	}

	private static void put(byte[] header, int at, String text) {
		System.arraycopy(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, header, at, text.length());
	}

	/** A frame set's files: its SmartPan layers 1 to PAN_LAYERS, null for an unknown frame set. */
	public String[] getFileListForFrameSet(String frameSetId) {
		if (!m_volumes.containsKey(frameSetId))
			return null;
		String[] files = new String[PAN_LAYERS];
		for (int k = 0; k < PAN_LAYERS; k++)
			files[k] = PAN + (k + 1) + ".tif";
		return files;
	}

	/**
	 * A SmartPan layer of the frame set's volume as a 16-bit TIFF: the front half of the arch of
	 * radius 1 + 0.75 layer around the volume's axis, unrolled (PAN_W columns, PAN_H rows, the top
	 * slice first); a pixel is 16 times the mean stored value on the ray across the arch, 2 voxels
	 * thick. Null for an unknown frame set or file.
	 */
	public byte[] getFileFromFrameSet(String file, String frameSetId) throws java.io.IOException {
		short[] v = m_volumes.get(frameSetId);
		if (v == null || !file.matches(PAN + "[1-" + PAN_LAYERS + "]\\.tif"))
			return null;
		double radius = 1 + 0.75 * (file.charAt(PAN.length()) - '0'), c = (DIM[0] - 1) / 2.0;
		java.awt.image.BufferedImage pan = new java.awt.image.BufferedImage(PAN_W, PAN_H, java.awt.image.BufferedImage.TYPE_USHORT_GRAY);
		for (int a = 0; a < PAN_W; a++)
			for (int row = 0; row < PAN_H; row++) {
				int z = DIM[2] - 1 - row * DIM[2] / PAN_H, sum = 0, n = 0;
				for (double r = radius - 1; r <= radius + 1; r += 0.5) {
					int x = (int) Math.round(c + r * Math.cos(Math.PI * a / (PAN_W - 1)));
					int y = (int) Math.round(c + r * Math.sin(Math.PI * a / (PAN_W - 1)));
					if (x >= 0 && y >= 0 && x < DIM[0] && y < DIM[1]) {
						sum += v[(z * DIM[1] + y) * DIM[0] + x];
						n++;
					}
				}
				pan.getRaster().setSample(a, row, 0, n == 0 ? 0 : 16 * sum / n);
			}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(pan, "tif", out);
		return out.toByteArray();
	}

	public int howManyJobsAtTheTime(int number) {
		m_parallel = Math.max(1, number);
		return 0;
	}
	public int addToArtefactRemovalQueue(String id, double threshold, boolean head, int huCorrection, boolean metal) {
		if (!m_volumes.containsKey(id) || m_jobThreshold.containsKey(id))
			return -1;
		m_jobThreshold.put(id, threshold);
		log("artefact removal queued: " + id);
		runJobs();
		return 0;
	}

	/** Runs the queue up to now: a job takes JOB_MS, a freed slot takes the next waiting job. */
	private void runJobs() {
		long now = System.currentTimeMillis(), at = now;
		for (;;) {
			String waiting = null, first = null;
			for (String id : m_jobThreshold.keySet())
				if (waiting == null && !m_jobStart.containsKey(id))
					waiting = id;
				else if (m_jobStart.containsKey(id) && (first == null || m_jobStart.get(id) < m_jobStart.get(first)))
					first = id;
			if (waiting != null && m_jobStart.size() < m_parallel) {
				m_jobStart.put(waiting, at);
			} else if (first != null && m_jobStart.get(first) + JOB_MS <= now) {
				at = m_jobStart.remove(first) + JOB_MS;
				double t = m_jobThreshold.remove(first);
				m_volumes.put(first, removeArtefacts(m_volumes.get(first), t));
				m_artefact.put(first, new double[] {1, t});
				m_finished.add(first);
				log("artefact removal finished: " + first);
			} else {
				return;
			}
		}
	}
	private static String[] orNull(List<String> l) {
		return l.isEmpty() ? null : l.toArray(new String[0]);
	}
	public String[] getWaitingArtefactRemovalJobList() {
		runJobs();
		List<String> w = new ArrayList<String>(m_jobThreshold.keySet());
		w.removeAll(m_jobStart.keySet());
		return orNull(w);
	}
	public String[] getCurrentArtefactRemovalJob() {
		runJobs();
		return orNull(new ArrayList<String>(m_jobStart.keySet()));
	}
	public double[] getProgressOfArtefactRemovalJob(String[] ids) {
		double[] p = new double[ids.length];
		for (int i = 0; i < ids.length; i++) {
			Long s = m_jobStart.get(ids[i]);
			p[i] = s == null ? 0 : Math.min(100, (System.currentTimeMillis() - s) * 100.0 / JOB_MS);
		}
		return p;
	}
	public String[] getFinishedJobs() {
		runJobs();
		return orNull(m_finished);
	}
	public String[] getFailedJobs() { return null; }
	public int removeFinishedJobs(String[] ids) {
		for (String id : ids)
			m_finished.remove(id);
		return 0;
	}
}
