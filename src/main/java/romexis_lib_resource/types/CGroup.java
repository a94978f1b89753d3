/*
 * Holds one Group row as given and hands it back unchanged, adding no state of its own.
 */
package romexis_lib_resource.types;

import java.io.Serializable;

import romexis_lib_resource.typesg.Group;

/**
  * Wrapper for generated type Group.
  */
public class CGroup implements Serializable {
	private Group m_Group;

	public CGroup(Group group) {
		m_Group = group;
	}

	public Group getGroup() { return m_Group; }
}
