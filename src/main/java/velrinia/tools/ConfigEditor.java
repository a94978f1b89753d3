/*
 * Keeps a license-file path in a small key = value properties file and caches it in static state.
 * On the first getInstance call, the constructor makes sure the configuration directory and file
 * exist, writing a default entry into a new file, and then reads the current path. set rewrites
 * the file with a new value and updates the cache that getPath returns. Failures while creating or
 * reading the file are reported to the user in error dialogs and not passed on.
 */
package velrinia.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class ConfigEditor {	
	
	private static final String FILENAME = "c:/license/romexis_client.properties";
	private static final String DEFAULT_FILE_NAME = "c:/romexis.lic";
	/**
	 * The directory can be overridden with the system property velrinia.config.path; the file name
	 * below is added to it.
	 */
	private static final String CONFIG_FILE_PATH = System.getProperty("velrinia.config.path", "c:/license/");
	private static final String CONFIG_FILE_NAME = "romexis_client.properties";
	private static final String JAR_LIC = "RomexisClientLic.jar";
	private static final String KEY = "LICENSE_PATH";
	private LinkedList<String> m_Lines;
	private File m_File;
	private String m_Value;
	
	/**
	 * Static, so the path read or set through the single instance is the value getPath returns.
	 */
	private static String m_Path;
	private static ConfigEditor m_Instance;
	
	private ConfigEditor() {
		openConfigFile();
		try {
			readPath();
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(null, "Could not read config file" + CONFIG_FILE_PATH, "", JOptionPane.ERROR_MESSAGE);			
		}		
	}
	
	/**
	 * Lazily creates the one instance; the file checks and the first read happen only on this
	 * first call.
	 */
	public static ConfigEditor getInstance(){
		if(m_Instance == null)
			m_Instance = new ConfigEditor();
		return m_Instance;
	}
	
	//Methoden
	private boolean openConfigFile() {
		File file = new File(CONFIG_FILE_PATH);
		if(!file.exists()) {
			// mkdirs also creates missing parent directories; if it fails, m_File stays unset and
			// the later read in the constructor fails into its error dialog.
			if(!file.mkdirs()) {
				JOptionPane.showMessageDialog(null, "Could not create config file" + CONFIG_FILE_PATH, "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		m_File = new File(file, CONFIG_FILE_NAME);
		if(!m_File.exists()) {
			try{
				m_File.createNewFile();
				// A new file gets one line pointing the key at the default license file name, so
				// readPath always finds a value in it.
				writeConfigFile();	
			}
			catch(Exception ex) {
				JOptionPane.showMessageDialog(null, "Could not create config file" + CONFIG_FILE_PATH, "", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}
	
	private void writeConfigFile() throws Exception{
		BufferedWriter out = new BufferedWriter(new FileWriter(m_File));
		out.write(KEY);
		out.write(" = ");
		out.write(DEFAULT_FILE_NAME);
		out.close();
	}
	
	private void readPath() throws Exception {	
		m_Lines = new LinkedList<String>();
		BufferedReader in = new BufferedReader(new FileReader(m_File));
		String str;
		while((str = in.readLine()) != null) {
			// Every line that starts with the key overwrites m_Path, so the last such line wins.
			if(str.startsWith(KEY)) m_Path = getValue(str);
		}
		in.close();
	}
	
	public void set(String value) throws Exception{
		// Backslashes become forward slashes, e.g. C:\lic\a.lic becomes C:/lic/a.lic, before the
		// file is rewritten and the cache updated.
		m_Value = value.replace('\\', '/');
		readFile();
		writeFile();
		m_Path = m_Value;
	}
	
	public String getPath() {
		return m_Path;
	}
	
	private void readFile() throws IOException{
		String str;
		m_Lines = new LinkedList<String>();
		BufferedReader in = new BufferedReader(new FileReader(m_File));
		while((str = in.readLine()) != null) {
			// Lines are kept in order, and a separate newline entry follows each one, so writeFile
			// reproduces the layout with the key line replaced.
			if(str.startsWith(KEY)) str = changeLine(str);
			m_Lines.add(str);
			m_Lines.add("\n");
		}
		in.close();
	}
	
	private void writeFile() throws IOException{
		BufferedWriter out = new BufferedWriter(new FileWriter(m_File));
		for(String line : m_Lines) out.write(line);
		out.close();
	}
	
	private String changeLine(String line) {
		int i = line.indexOf("=");
		// A line with no '=' or with '=' at its start is reduced to an empty string.
		if(i<=0) return "";
		String oldvalue = line.substring(i+1);
		// Everything after '=' is replaced literally: LICENSE_PATH = c:/old.lic has the old value
		// " c:/old.lic", leading space included, and becomes LICENSE_PATH =c:/new.lic.
		return line.replaceFirst(Pattern.quote(oldvalue), Matcher.quoteReplacement(m_Value));		
	}
	
	private String getValue(String line) {
		int i = line.indexOf("=");
		if(i<=0) return "";
		while(i+1 < line.length() && line.charAt(i+1) == ' ') i++;
		// Spaces after '=' are skipped: LICENSE_PATH = c:/a.lic yields c:/a.lic.
		return line.substring(i+1);
	}
}
