/*
 * Stand-in for the imaging server's file store (see RxServer): the system files are the files
 * under DATA/sys/FOLDER, the viewer files those under DATA/viewer. Its public methods answer the
 * IBaseProxy calls of the same name. The global settings are those of DATA/settings.properties
 * (key=value lines, e.g. 17=5 for five wrong passwords before a user is locked).
 */
package rxserver;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Properties;

import ralradex.typesg.GlobalSetting;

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
		File file = new File(m_Dir, "settings.properties");
		if (!file.isFile())
			return list;
		Properties props = new Properties();
		try (FileReader in = new FileReader(file)) {
			props.load(in);
		}
		for (String key : props.stringPropertyNames()) {
			GlobalSetting gs = new GlobalSetting();
			gs.setSKey(Integer.parseInt(key.trim()));
			gs.setStringValue(props.getProperty(key).trim());
			list.add(gs);
		}
		return list;
	}
}
