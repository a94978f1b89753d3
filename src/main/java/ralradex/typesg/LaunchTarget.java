/*
 * Describes a program to launch as a serializable value that cannot change after construction: the
 * id of the module it belongs to, a display name, the executable path and its command line.
 */
package ralradex.typesg;

/**
 * An external program the imaging modules can launch: its name, module, executable path and
 * command line.
 */
public class LaunchTarget implements java.io.Serializable
{
	private final int		m_ModuleID;
	private final String	m_Name;
	private final String	m_Path;
	private final String	m_CommandLine;

	public LaunchTarget(int moduleID, String name, String path, String commandLine)
	{
		m_ModuleID = moduleID;
		m_Name = name;
		m_Path = path;
		m_CommandLine = commandLine;
	}

	public int getModuleID()
	{
		return m_ModuleID;
	}

	public String getName()
	{
		return m_Name;
	}

	public String getPath()
	{
		return m_Path;
	}

	public String getCommandLine()
	{
		return m_CommandLine;
	}
}
