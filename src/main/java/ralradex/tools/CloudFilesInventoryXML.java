/*
 * Root element of the cloud file list, holding the user and any number of CloudFile children.
 */
package ralradex.tools;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The cloud server's list of a user's sent or received cases.
 */
@Root(name = "CloudFiles")
public class CloudFilesInventoryXML
{
	@Element(name = "User")
	private String m_User;
	/**
	 * Inline puts the CloudFile elements directly under CloudFiles with no wrapper; required=false
	 * lets a list with none read, leaving this empty ArrayList rather than null.
	 */
	@ElementList(inline = true, required = false)
	private List<CloudFileXML> m_CloudFiles = new ArrayList<CloudFileXML>();

	public String getUser() { return m_User; }
	public List<CloudFileXML> getCloudFiles() { return m_CloudFiles; }
}
