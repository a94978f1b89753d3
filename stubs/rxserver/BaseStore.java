/*
 * Stand-in for the imaging server's file store (see RxServer): the system files are the files
 * under DATA/sys/FOLDER, the viewer files those under DATA/viewer. Its public methods answer the
 * IBaseProxy calls of the same name. The global settings are those of DATA/settings.properties
 * (key=value lines, e.g. 17=5 for five wrong passwords before a user is locked). A workstation's
 * local settings are those of DATA/local/ID.properties (lines KEY=INT or KEY=INT;STRING, e.g. 34=1
 * for capture on), the launch targets the lines "moduleID;name;path;command line" of
 * DATA/launchtargets.txt.
 */
package rxserver;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;

/**
 * Answers from plain files under the data folder. A missing file or folder gives null, an empty
 * list or no settings. updateLocalSetting rewrites the workstation's whole properties file.
 */
public class BaseStore {
	private final File m_Dir;

	public BaseStore(File dir) {
		m_Dir = dir;
	}

	public byte[] getSysFile(String folder, String fileName) throws Exception {
		File file = new File(new File(new File(m_Dir, "sys"), folder), fileName);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	public LinkedList<String> getViewerFileNames() {
		String[] names = new File(m_Dir, "viewer").list();
		return names != null ? new LinkedList<String>(Arrays.asList(names)) : new LinkedList<String>();
	}

	public LinkedList<GlobalSetting> getGlobalSettings() throws Exception {
		LinkedList<GlobalSetting> list = new LinkedList<GlobalSetting>();
		Properties props = load(new File(m_Dir, "settings.properties"));
		for (String key : props.stringPropertyNames()) {
			GlobalSetting gs = new GlobalSetting();
			gs.setSKey(Integer.parseInt(key.trim()));
			gs.setStringValue(props.getProperty(key).trim());
			list.add(gs);
		}
		return list;
	}

	public synchronized Hashtable<Integer, LocalSetting> getLocalSettings(int clientWsID) throws Exception {
		Hashtable<Integer, LocalSetting> settings = new Hashtable<Integer, LocalSetting>();
		Properties props = load(localFile(clientWsID));
		for (String key : props.stringPropertyNames()) {
			String[] value = props.getProperty(key).split(";", 2);
			LocalSetting setting = new LocalSetting();
			setting.setIntValue(Integer.parseInt(value[0].trim()));
			if (value.length > 1)
				setting.setStringValue(value[1]);
			settings.put(Integer.parseInt(key.trim()), setting);
		}
		return settings;
	}

	public synchronized void updateLocalSetting(int clientWsID, int settingID, LocalSetting setting) throws Exception {
		File file = localFile(clientWsID);
		Properties props = load(file);
		props.setProperty(Integer.toString(settingID), setting.getIntValue()
				+ (setting.getStringValue() != null ? ";" + setting.getStringValue() : ""));
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			props.store(out, null);
		}
	}

	public LinkedList<LaunchTarget> getLaunchTargets() throws Exception {
		LinkedList<LaunchTarget> list = new LinkedList<LaunchTarget>();
		File file = new File(m_Dir, "launchtargets.txt");
		if (file.isFile())
			for (String line : Files.readAllLines(file.toPath())) {
				String[] f = line.split(";", 4);
				if (f.length == 4)
					list.add(new LaunchTarget(Integer.parseInt(f[0].trim()), f[1], f[2], f[3]));
			}
		return list;
	}

	private File localFile(int clientWsID) {
		return new File(new File(m_Dir, "local"), clientWsID + ".properties");
	}

	private static Properties load(File file) throws Exception {
		Properties props = new Properties();
		if (file.isFile())
			try (FileReader in = new FileReader(file)) {
				props.load(in);
			}
		return props;
	}
}
