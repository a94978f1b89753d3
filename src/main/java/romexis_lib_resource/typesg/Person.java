/*
 * Holds one person row whose setters always mark it dirty, even when the value is unchanged, so
 * dirty means touched rather than different. setClean is the only way back. isEqual gives the
 * value comparison the flag cannot give, and the copy constructor carries both values and flag,
 * which CPerson.clone relies on.
 */
package romexis_lib_resource.typesg;

import java.io.Serializable;
import java.util.Objects;

/**
 * Row of the person table: a patient, user or provider. Setters mark the row dirty.
 */
public class Person implements Serializable {
	private int m_PersonID;
	private String m_ExternalID;
	private String m_FirstName;
	private String m_SecondName;
	private String m_ThirdName;
	private String m_LastName;
	private String m_MaidenName;
	private String m_NickName;
	private String m_Initials;
	private String m_Title;
	private String m_NameSuffix;
	private String m_Gender;
	private String m_MaritalStatus;
	private String m_Occupation;
	private String m_LanguageID;
	/** yyyymmdd, 0 when not known */
	private int m_DateOfBirth;
	/**
	 * Set by every setter and by copying, and cleared only by setClean; a new Person starts with
	 * it false.
	 */
	private boolean m_bDirty;

	public Person() {
	}

	public Person(Person p) {
		// String fields share the same String objects, which cannot change, so later setters on
		// either person do not affect the other.
		m_PersonID = p.m_PersonID;
		m_ExternalID = p.m_ExternalID;
		m_FirstName = p.m_FirstName;
		m_SecondName = p.m_SecondName;
		m_ThirdName = p.m_ThirdName;
		m_LastName = p.m_LastName;
		m_MaidenName = p.m_MaidenName;
		m_NickName = p.m_NickName;
		m_Initials = p.m_Initials;
		m_Title = p.m_Title;
		m_NameSuffix = p.m_NameSuffix;
		m_Gender = p.m_Gender;
		m_MaritalStatus = p.m_MaritalStatus;
		m_Occupation = p.m_Occupation;
		m_LanguageID = p.m_LanguageID;
		m_DateOfBirth = p.m_DateOfBirth;
		// The flag is copied too, so a copy of an edited person still reports changes.
		m_bDirty = p.m_bDirty;
	}

	/**
	 * True when every stored value equals the other person's; the dirty flag is not compared.
	 */
	public boolean isEqual(Person p) {
		// Ints are compared with == and strings with Objects.equals, so two null names count as
		// equal while null against "" does not; the same names under different person IDs are
		// unequal.
		return m_PersonID == p.m_PersonID && m_DateOfBirth == p.m_DateOfBirth
			&& Objects.equals(m_ExternalID, p.m_ExternalID) && Objects.equals(m_FirstName, p.m_FirstName)
			&& Objects.equals(m_SecondName, p.m_SecondName) && Objects.equals(m_ThirdName, p.m_ThirdName)
			&& Objects.equals(m_LastName, p.m_LastName) && Objects.equals(m_MaidenName, p.m_MaidenName)
			&& Objects.equals(m_NickName, p.m_NickName) && Objects.equals(m_Initials, p.m_Initials)
			&& Objects.equals(m_Title, p.m_Title) && Objects.equals(m_NameSuffix, p.m_NameSuffix)
			&& Objects.equals(m_Gender, p.m_Gender) && Objects.equals(m_MaritalStatus, p.m_MaritalStatus)
			&& Objects.equals(m_Occupation, p.m_Occupation) && Objects.equals(m_LanguageID, p.m_LanguageID);
	}

	public boolean isDirty() { return m_bDirty; }
	public void setClean() { m_bDirty = false; }

	public int getPersonID() { return m_PersonID; }
	/**
	 * Setters set the flag without comparing, so setting the same value again still makes isDirty
	 * true.
	 */
	public void setPersonID(int v) { m_PersonID = v; m_bDirty = true; }
	public String getExternalID() { return m_ExternalID; }
	public void setExternalID(String v) { m_ExternalID = v; m_bDirty = true; }
	public String getFirstName() { return m_FirstName; }
	public void setFirstName(String v) { m_FirstName = v; m_bDirty = true; }
	public String getSecondName() { return m_SecondName; }
	public void setSecondName(String v) { m_SecondName = v; m_bDirty = true; }
	public String getThirdName() { return m_ThirdName; }
	public void setThirdName(String v) { m_ThirdName = v; m_bDirty = true; }
	public String getLastName() { return m_LastName; }
	public void setLastName(String v) { m_LastName = v; m_bDirty = true; }
	public String getMaidenName() { return m_MaidenName; }
	public void setMaidenName(String v) { m_MaidenName = v; m_bDirty = true; }
	public String getNickName() { return m_NickName; }
	public void setNickName(String v) { m_NickName = v; m_bDirty = true; }
	public String getInitials() { return m_Initials; }
	public void setInitials(String v) { m_Initials = v; m_bDirty = true; }
	public String getTitle() { return m_Title; }
	public void setTitle(String v) { m_Title = v; m_bDirty = true; }
	public String getNameSuffix() { return m_NameSuffix; }
	public void setNameSuffix(String v) { m_NameSuffix = v; m_bDirty = true; }
	public String getGender() { return m_Gender; }
	public void setGender(String v) { m_Gender = v; m_bDirty = true; }
	public String getMaritalStatus() { return m_MaritalStatus; }
	public void setMaritalStatus(String v) { m_MaritalStatus = v; m_bDirty = true; }
	public String getOccupation() { return m_Occupation; }
	public void setOccupation(String v) { m_Occupation = v; m_bDirty = true; }
	public String getLanguageID() { return m_LanguageID; }
	public void setLanguageID(String v) { m_LanguageID = v; m_bDirty = true; }
	/**
	 * CPatient.getBirthDateAsInt returns this value unchanged.
	 */
	public int getDateOfBirth() { return m_DateOfBirth; }
	/**
	 * The date is stored as given, with no check that it is a valid yyyymmdd.
	 */
	public void setDateOfBirth(int v) { m_DateOfBirth = v; m_bDirty = true; }
}
