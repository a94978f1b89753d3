/*
 * Contract for the cloud operations a client can run: logging in, uploading and downloading case
 * files, and reading and writing per-case description, patient name and content XML. It also
 * covers listing sent and received cases, deleting files, probing the server and exchanging public
 * keys. Integer results are status codes where 200 means success; String results carry the
 * server's reply. In CloudServices every operation depends on credentials saved by an earlier
 * successful authenticate, so authenticate must be called before anything else.
 */
package belsatec.cloud;

import ralradex.tools.ICloudProgressCounter;

/**
 * Defines the interface for cloudservices
 *
 */
public interface ICloudServices {
	/**
	 * @param name
	 * @param password
	 * @return the result as number, 200 for success
	 */
	public int authenticate(String name, String password);

	/**
	 * Reports whether a login has succeeded; in CloudServices it turns true on the first 200 from
	 * authenticate and stays true even if a later attempt fails, so it does not show that the
	 * stored credentials are still accepted.
	 */
	public boolean authenticated();

	/**
	 * @return the username of the current authenticated user or a empty String
	 *         if not logged in.
	 */
	public String getUserName();

	/**
	 * @return the encrypted password for the current authenticated user if
	 *         logged in
	 */
	public String getPassword();

	/**
	 * Imports file named filename
	 *
	 * @param email
	 *            Email-Address of the user
	 * @return the result as number, if 200 the file could be imported, otherwise
	 *         its not set to that account.
	 */
	public int importFile(String email, String filename, int fileNum,
			ICloudProgressCounter sender);

	/**
	 * Exports a file on server
	 *
	 * @param filename
	 *            Name of file
	 * @param fileType
	 * @return the result as number, 200 for success
	 */
	public int exportFile(String filename, int fileType, int fileNum,
			ICloudProgressCounter sender);

	/**
	 * Creates a cloud case on the cloud server
	 *
	 * @param filename
	 *            Name of file
	 * @return the result as number, 200 for success
	 */
	public int createCase(String filename, String emailAddr, int fileType,
			String caseId);

	/**
	 * @param filename
	 *            Where to save the list
	 * @return the result as number, 200 for success
	 */
	public int getReceivingCases(String filename);

	/**
	 * @param filename
	 *            Where to save the list
	 * @return the result as number, 200 for success
	 */
	public int getSentCases(String filename);

	/**
	 * Sets the description text for the specified case.
	 *
	 * @param text
	 * @param filename
	 * @return the result as number, 200 for success
	 */
	public int setDescription(String text, String filename);

	/**
	 * @param  filename
	 *            The Case-File name
	 * @return The String or empty String if not given
	 */
	public String getDescription(String filename);

	/**
	 * Sets the content.xml for the specified case.
	 *
	 * @param caseFilename
	 * 	            The Cloud-Casename, much like one would think of the
	 *                                       on_demand-cases
	 * @param fileXMLName
	 *            The name of the Content.xml file which should get
	 *                  stored on the server
	 * @return the result as number, 200 for success
	 */
	public int setXMLFile(String caseFilename, String fileXMLName);

	/**
	 * Retrieves a Content.xml of a cloudcase named caseFilename
	 *
	 * @param caseFilename
	 *            What to save
	 * @param saveFileName
	 *            where to save
	 * @return the result as number, 200 for success
	 */
	public int getXMLFile(String caseFilename, String saveFileName);

	/**
	 * Sends the patient name for the specified case to the cloud.
	 *
	 * @param name
	 * @param filename
	 * @return the result as number, 200 for success
	 */
	public int setPatientName(String name, String filename);

	/**
	 * Deletes a file on server the current user has access to.
	 *
	 * @param filename
	 *            The filename
	 * @return the result as number, 200 for success
	 */
	public int deleteFile(String filename);

	/**
	 * Just ping the server.
	 *
	 * @return the result as number, 200 for success
	 */
	public int testConnection();

	/**
	 * Checks if the server can be reached.
	 *
	 * @return the result as number, 200 for success
	 */
	public int testCloudContainer();

	/**
	 * @return The measured and reported amount in Bytes used on this amount as
	 *         String
	 */
	public String getAccountSize();

	/**
	 * @return The id of the currently working konakart server
	 */
	public String getKonakartId();

	/**
	 * @param keyString
	 *            The PublicsKey as String representation
	 * @return the result as number, 200 for success
	 */
	public int setUsersPublicKey(String keyString);

	/**
	 * @param receiverID
	 *            The user whose PublicKey is needed
	 * @return The PublicsKey as String representation
	 */
	public String getUsersPublicKey(String receiverID);

}
