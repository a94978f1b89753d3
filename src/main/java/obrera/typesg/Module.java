/*
 * Module-table row that pairs a module code with a user count and its row ID. Every setter raises
 * the dirty flag and nothing here lowers it. The copy constructor copies all four fields, so a
 * copy keeps the source's dirty state.
 */
package obrera.typesg;

import java.io.Serializable;

/**
 * Row of the license module table: a module code with its user count.
 */
public class Module implements Serializable {
	private int m_ModuleID;
	private int m_ModuleCode;
	private int m_NumberUsers;
	private boolean m_bDirty;

	public Module() {
	}

	public Module(Module m) {
		m_ModuleID = m.m_ModuleID;
		m_ModuleCode = m.m_ModuleCode;
		m_NumberUsers = m.m_NumberUsers;
		m_bDirty = m.m_bDirty;
	}

	public boolean isDirty() { return m_bDirty; }

	public int getModuleID() { return m_ModuleID; }
	public void setModuleID(int v) { m_ModuleID = v; m_bDirty = true; }
	public int getModuleCode() { return m_ModuleCode; }
	public void setModuleCode(int v) { m_ModuleCode = v; m_bDirty = true; }
	public int getNumberUsers() { return m_NumberUsers; }
	public void setNumberUsers(int v) { m_NumberUsers = v; m_bDirty = true; }
}
