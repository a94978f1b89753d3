/*
 * Client for the rmxcloud web application: each operation opens a fresh HttpClientTools connection
 * to the configured host. It logs in again with the stored credentials, and only when that login
 * returns 200 does it send its own request to a URL built from protocol, host, port and an
 * /rmxcloud/app/ path. The constructor fixes host, port and protocol, and entries in
 * PMCloudSettings.ini override the arguments. authenticate must succeed first, because it is the
 * only place that stores the username and password every later call reuses; until then both are
 * empty strings. Results are HTTP status codes passed through from HttpClientTools, with -1 for
 * local failures in importFile and setXMLFile.
 */
package belsatec.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import ralradex.tools.HttpClientTools;
import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.RxIniReader;
import ralradex.tools.TxtEncrypter;

/**
 * Implements the interface to the Cloudservices
 *
 */
public class CloudServices implements ICloudServices {
	private String m_hostName;
	private short m_hostPort;
	private String m_proxyAddress;
	private short m_proxyPort;
	/**
	 * Set to true by the first successful authenticate and never cleared afterwards.
	 */
	private boolean m_Authenticated;
	private String m_Username;
	/**
	 * Kept in plain form because every request logs in again with it; getPassword hands out only
	 * an encrypted copy.
	 */
	private String m_Password;
	/**
	 * Prefix of every request URL, normally one of the two protocol constants below; if the ini
	 * Port entry cannot be decoded, it keeps whatever the Procol entry held.
	 */
	private String m_HttpProtoCol;

	/**
	 * The constructor pairs these constants: an https protocol forces port 8443, a configured port
	 * of 8443 forces https, and any other port gets http.
	 */
	public static String SecureProtoCol = "https://";
	public static short nSecurePort = 8443;
	public static String UnSecureProtoCol = "http://";
	public static short nUnSecurePort = 8080;

	/**
	 * Constructor
	 *
	 * @param hostName
	 * @param hostPort
	 * @param proxyName
	 * @param proxyPort
	 */
	public CloudServices(String hostName, int hostPort, String proxyName,
			int proxyPort) {
		m_hostName = "localhost";
		m_hostPort = 8080;
		m_proxyAddress = proxyName;
		// The cast to short wraps ports above 32767 to negative values, e.g. 40000 is stored as
		// -25536; the same applies to the host port below.
		m_proxyPort = (short) proxyPort;
		m_Authenticated = false;
		m_Username = "";
		m_Password = "";
		m_HttpProtoCol = "http://";

		// The arguments replace the defaults just assigned, and the ini file below may replace
		// them again.
		m_hostName = hostName;
		m_hostPort = (short) hostPort;

		// Settings from the ini file override the given host and protocol
		RxIniReader IniReader = null;
		// Any exception while reading or parsing the ini file is swallowed, so the fields keep
		// whatever values had been assigned when it was thrown.
		try {
			IniReader = new RxIniReader("PMCloudSettings.ini");
			m_hostName = IniReader.getParameter("General", "HostName",
					m_hostName);
			m_HttpProtoCol = IniReader.getParameter("General", "Procol",
					UnSecureProtoCol);
			// With an https protocol the Port entry is not read at all and the port is always
			// 8443.
			if (m_HttpProtoCol.compareToIgnoreCase("https://") == 0) {
				m_hostPort = nSecurePort;
			} else {
				String defaultPort = Integer.toString(m_hostPort);
				String strPort = IniReader.getParameter("General", "Port",
						defaultPort);
				// Integer.decode also accepts 0x-hex and leading-zero octal, e.g. "0x1F90" gives
				// 8080; a non-numeric value throws and lands in the empty catch below.
				int nPort = Integer.decode(strPort).intValue();
				m_hostPort = (short) nPort;
				if (nPort == 8443) {
					m_HttpProtoCol = SecureProtoCol;
				} else {
					m_HttpProtoCol = UnSecureProtoCol;
				}
			}

		} catch (Throwable ex) {

		}
	}

	/**
	 * Authentication implementation. See the interface.
	 */
	public int authenticate(String name, String password) {
		// A failed attempt leaves any earlier successful login and its stored credentials in
		// place, because the fields are only written on a 200 reply.
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int retCode = httpClientTool.authenticate(name, password);
		if (retCode
				== 200) {
			m_Authenticated = true;
			m_Username = name;
			m_Password = password;
		}
		return retCode;
	}

	public boolean authenticated() {
		return m_Authenticated;
	}

	public String getUserName() {
		return m_Username;
	}

	public String getPassword() {
		// Returns m_Password run through TxtEncrypter, or null if the encrypter throws, so callers
		// never receive the plain password from here.
		String cyphertext = null;
		try {
			TxtEncrypter encrypter = new TxtEncrypter(20, null);
			cyphertext = encrypter.encrypt(m_Password);

		} catch (Exception ex) {
		}
		return cyphertext;

	}


	/**
	 * Import file implementation. See interface
	 */
	public int importFile(String email, String filename, int fileNum,
			ICloudProgressCounter sender) {
		// filename is appended to the java.io.tmpdir path below, so a name with directory parts is
		// refused with -1 before any network call.
		if (!isPlainFileName(filename)) {
			return -1;
		}
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		// The result is the first non-200 code among the login and the container test, otherwise
		// the download's own code.
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{
			String executeString = m_HttpProtoCol
					+ m_hostName + ":" + m_hostPort
					+ "/rmxcloud/app/containerTest";
			nRet = httpClientTool.executePostCommand(executeString);
			if (nRet == 200) // 200OK
			{
				// The download uses a second client with no proxy; its login result is not
				// checked, so a failed login shows only through the executeGetFile code.
				httpClientTool = new HttpClientTools(m_hostName, m_hostPort,
						null, 0);
				httpClientTool.authenticate(m_Username, m_Password);
				String serviceStr = m_HttpProtoCol
						+ m_hostName + ":" + m_hostPort
						+ "/rmxcloud/app/filedownload/" + email + "/"
						+ filename + "/" + fileNum;
				nRet = httpClientTool.executeGetFile(serviceStr,
						System.getProperty("java.io.tmpdir") + filename, sender);
			}
		}
		return nRet;
	}

	/**
	 * Checks that the name denotes a single file without any directory part.
	 */
	private static boolean isPlainFileName(String name) {
		// Examples: "report.pdf" passes, while "", "..", "a/b" and "a\\b" fail; comparing with
		// File.getName also rejects anything the platform would split into a path.
		return name != null && name.length() > 0
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals(".") && !name.equals("..")
				&& name.equals(new File(name).getName());
	}

	public int createCase(String filename, String emailAddr, int fileType,
			String caseId) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{
			{
				// The four arguments become consecutive path segments as given, e.g. ("x.zip",
				// "mail", 2, "17") posts to .../createCase/x.zip/mail/2/17.
				String serviceStr = m_HttpProtoCol + m_hostName + ":"
						+ m_hostPort + "/rmxcloud/app/createCase/" + filename
						+ "/" + emailAddr + "/" + fileType + "/" + caseId;
				nRet = httpClientTool.executePostCommand(serviceStr);
			}
		}
		return nRet;
	}

	/**
	 * export file implementation. See interface
	 */
	public int exportFile(String filename, int fileType, int fileNum,
			ICloudProgressCounter sender) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200OK
		{
			// The upload URL carries only fileType; filename and fileNum are handed to
			// executePostFile.
			String serviceStr = m_HttpProtoCol + m_hostName + ":" + m_hostPort
					+ "/rmxcloud/app/fileupload/" + fileType;
			nRet = httpClientTool.executePostFile(serviceStr, filename, fileNum,
					sender);
		}
		return nRet;
	}

	public int testCloudContainer() {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{
			// This is the same container test that importFile runs before downloading.
			String executeString = m_HttpProtoCol + m_hostName + ":"
					+ m_hostPort + "/rmxcloud/app/containerTest";
			nRet = httpClientTool.executePostCommand(executeString);
		}
		return nRet;
	}

	/**
	 * Get file implementation. See interface
	 */
	public int getReceivingCases(String filename) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{
			String executeString = m_HttpProtoCol + m_hostName + ":"
					+ m_hostPort + "/rmxcloud/app/getReceiverFilesData";
			// The list is written to the local filename without a progress counter; getSentCases
			// below does the same for the sent-files endpoint.
			nRet = httpClientTool.executeGetFile(executeString, filename, null);
		}
		return nRet;
	}

	/**
	 * Get file implementation. See interface
	 */
	public int getSentCases(String filename) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{
			String executeString = m_HttpProtoCol + m_hostName + ":"
					+ m_hostPort + "/rmxcloud/app/getSentFilesData";
			nRet = httpClientTool.executeGetFile(executeString, filename, null);
		}
		return nRet;
	}

	/**
	 * Set description implementation. See interface
	 *
	 * @param text
	 *            clear text as String
	 * @param filename
	 */
	public int setDescription(String text, String filename) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{
			String executeString = m_HttpProtoCol + m_hostName + ":"
					+ m_hostPort + "/rmxcloud/app/setDescription/" + filename;

			// Encrypt Text
			String key = "";
			// The text is encrypted before posting, and getDescription runs the reply through
			// decrypt with a key built the same way.
			TxtEncrypter encrypter = new TxtEncrypter(key);
			String textC = encrypter.encrypt(text);
			nRet = httpClientTool.executePostString(executeString, textC);
		}
		return nRet;

	}

	/**
	 * See interface.
	 */
	public String getDescription(String filename) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		// The login result is ignored, so the GET runs regardless and its reply alone decides what
		// is returned.
		httpClientTool.authenticate(m_Username, m_Password);
		String executeString = m_HttpProtoCol + m_hostName + ":" + m_hostPort
				+ "/rmxcloud/app/getDescription/" + filename;
		// Get Text
		String textCC = httpClientTool.executeGetString(executeString);
		String text = "";

		if (textCC != null) {
			// Replies of two characters or fewer are treated as no text and give "", e.g. a reply
			// "ok" is never decrypted.
			if (textCC.length() > 2) {
				String keyC = "";
				TxtEncrypter encrypterC = new TxtEncrypter(keyC);
				text = encrypterC.decrypt(textCC);
				System.out.println(text);
			}
		} else {
			System.out.println("Could not get text");
			text = "";
		}
		return text;
	}

	public int setXMLFile(String caseFilename, String fileXMLName) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{
			try {

				String executeString = m_HttpProtoCol + m_hostName + ":"
						+ m_hostPort + "/rmxcloud/app/setContentXML/"
						+ caseFilename;

				// Encrypt
				String key = "";
				TxtEncrypter encrypter = new TxtEncrypter(key);
				// The file is encrypted into a .crypt sibling, the original is deleted, and the
				// .crypt file is renamed over it, so afterwards the local fileXMLName holds the
				// encrypted content, and that is what gets uploaded.
				encrypter.encrypt(new FileInputStream(fileXMLName),
						new FileOutputStream(fileXMLName + ".crypt"));
				File uncrypted = new File(fileXMLName);
				uncrypted.delete();
				File crypted = new File(fileXMLName + ".crypt");
				crypted.renameTo(uncrypted);
				String cryptedFilename = fileXMLName;
				nRet = httpClientTool.executePostXMLFile(executeString,
						cryptedFilename);

			} catch (Exception e) {
				// Any exception while encrypting, renaming or posting turns into -1.
				nRet = -1;
			}
		}
		return nRet;
	}

	public int getXMLFile(String caseFilename, String saveFileName) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{

			String executeString = m_HttpProtoCol + m_hostName + ":"
					+ m_hostPort + "/rmxcloud/app/getContentXML/"
					+ caseFilename;
			nRet = httpClientTool.executeGetXMLFile(executeString, saveFileName);
			if (nRet == 200) // 200 OK
			{
				// After a 200 download, the saved file is passed through TxtEncrypter.encrypt into
				// a .ucrypt sibling that then replaces it; errors here are swallowed and 200 is
				// still returned.
				try {
					String key = "";
					TxtEncrypter encrypter = new TxtEncrypter(key);
					encrypter.encrypt(new FileInputStream(saveFileName),
							new FileOutputStream(saveFileName + ".ucrypt"));
					File crypted = new File(saveFileName);
					crypted.delete();
					File uncrypted = new File(saveFileName + ".ucrypt");
					uncrypted.renameTo(crypted);
				} catch (Exception e) {
				}
			}
		}
		return nRet;
	}

	public int setPatientName(String name, String filename) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{
			String executeString = m_HttpProtoCol + m_hostName + ":"
					+ m_hostPort + "/rmxcloud/app/setPatientName/" + filename;
			// Encrypt Text
			String key = "";
			// The patient name is encrypted the same way as the description text before posting.
			TxtEncrypter encrypter = new TxtEncrypter(key);
			String textC = encrypter.encrypt(name);
			nRet = httpClientTool.executePostString(executeString, textC);
		}
		return nRet;
	}

	public int deleteFile(String filename) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{
			String executeString = m_HttpProtoCol + m_hostName + ":"
					+ m_hostPort + "/rmxcloud/app/filedelete/" + filename;
			nRet = httpClientTool.executePostCommand(executeString);
		}
		return nRet;
	}

	public int testConnection() {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{
			// Unlike testCloudContainer, this posts to the /test endpoint.
			String executeString = m_HttpProtoCol + m_hostName + ":"
					+ m_hostPort + "/rmxcloud/app/test";
			nRet = httpClientTool.executePostCommand(executeString);
		}
		return nRet;
	}

	public String getAccountSize() {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		// The login result is ignored, and the raw GET response string is returned unchanged;
		// getKonakartId below works the same way.
		httpClientTool.authenticate(m_Username, m_Password);
		String respStr = null;

		String executeString = m_HttpProtoCol + m_hostName + ":" + m_hostPort
				+ "/rmxcloud/app/getAccountSizeUsed";
		respStr = httpClientTool.executeGetString(executeString);
		return respStr;
	}

	// getCurrentKKId

	public String getKonakartId() {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		httpClientTool.authenticate(m_Username, m_Password);

		String executeString = m_HttpProtoCol + m_hostName + ":" + m_hostPort
				+ "/rmxcloud/app/getCurrentKKId";
		String respStr = null;
		respStr = httpClientTool.executeGetString(executeString);
		return respStr;
	}

	public int setUsersPublicKey(String keyString) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		int nRet = httpClientTool.authenticate(m_Username, m_Password);
		if (nRet == 200) // 200 OK
		{
			String serviceStr = m_HttpProtoCol + m_hostName + ":" + m_hostPort
					+ "/rmxcloud/app/setPublicKey";
			// The key string is posted as given, not encrypted like descriptions and patient
			// names.
			nRet = httpClientTool.executePostString(serviceStr, keyString);
		}
		return nRet;
	}

	public String getUsersPublicKey(String receiverID) {
		HttpClientTools httpClientTool = new HttpClientTools(m_hostName,
				m_hostPort, m_proxyAddress, m_proxyPort);
		httpClientTool.authenticate(m_Username, m_Password);

		String serviceStr = m_HttpProtoCol + m_hostName + ":" + m_hostPort
				+ "/rmxcloud/app/getPublicKey/" + receiverID + "/dummy";
		String respStr = null;
		respStr = httpClientTool.executeGetString(serviceStr);
		return respStr;
	}
}
