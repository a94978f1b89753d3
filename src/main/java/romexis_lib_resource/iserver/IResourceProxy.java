/*
 * Remote data interface for persons, patients, users, groups, clinics, devices, rooms, sessions,
 * dental unit triggers, settings and events. Because it is an RMI Remote interface, non-remote
 * arguments and results are serialized, so client and server work on separate copies. Changing a
 * returned object therefore has no effect until it is sent back through an insert or update call.
 * Each update takes both the stored and the changed object. Lists come back as LinkedList or
 * ArrayList, concrete types that are serialized whole.
 */
package romexis_lib_resource.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import romexis_lib_resource.types.CDevice;
import romexis_lib_resource.types.CErgoSummary;
import romexis_lib_resource.types.CGroup;
import romexis_lib_resource.types.CMaintenanceEntry;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CSessionData;
import romexis_lib_resource.types.CUnitSett;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.types.ErgoEvent;
import romexis_lib_resource.types.InfoPage;
import romexis_lib_resource.types.TriggerMessage;
import romexis_lib_resource.types.TriggerParameters;
import romexis_lib_resource.typesg.Clinic;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.DeviceGroup;
import romexis_lib_resource.typesg.DiagnosticEvent;
import romexis_lib_resource.typesg.GroupMembership;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;
import romexis_lib_resource.typesg.Room;
import romexis_lib_resource.typesg.UnitSett;
import romexis_lib_resource.typesg.User;
import romexis_lib_resource.typesg.UserEvent;

/**
 * The server's persons, patients, users, groups, devices and rooms. A query object matches on the
 * values set in it; update methods take the stored object and the changed one.
 */
public interface IResourceProxy extends Remote {

	// persons and patients
	public LinkedList<Person> selectPerson(Person query) throws RemoteException;
	/**
	 * The returned CPerson is a new deserialized object, not either of the ones passed in.
	 */
	public CPerson updateCPerson(CPerson oldCPerson, CPerson newCPerson) throws RemoteException;
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib query) throws RemoteException;
	public PersonAttrib insertPersonAttrib(PersonAttrib attrib) throws RemoteException;
	public PersonAttrib updatePersonAttrib(PersonAttrib oldAttrib, PersonAttrib newAttrib) throws RemoteException;
	/**
	 * Takes no query, unlike selectCPatient, which filters by Person and PersonAttrib queries.
	 */
	public ArrayList<CPatient> getCPatients() throws RemoteException;
	/** Strings in the query may hold % wildcards. */
	public ArrayList<CPatient> selectCPatient(Person query, boolean caseSensitive, PersonAttrib attribQuery) throws RemoteException;
	public CPatient insertCPatient(CPatient cpatient) throws RemoteException;
	public CPatient updateCPatient(CPatient oldPatient, CPatient newPatient) throws RemoteException;

	// users and groups
	public User getUser(User query) throws RemoteException;
	public LinkedList<User> selectUser(User query) throws RemoteException;
	public CUser getCUser(User user) throws RemoteException;
	public CUser insertUser(CUser cuser) throws RemoteException;
	public CUser updateUser(CUser oldUser, CUser newUser) throws RemoteException;
	public int[] getPermissions(LinkedList<GroupMembership> memberships) throws RemoteException;
	public void insertUserEvent(UserEvent userEvent) throws RemoteException;
	public LinkedList<CGroup> selectCGroups() throws RemoteException;
	public LinkedList<Clinic> selectClinics(Clinic query) throws RemoteException;

	// devices, rooms and sessions
	public LinkedList<Device> getDevices(Device query) throws RemoteException;
	/**
	 * Takes and returns a LinkedList of CDevice. The returned list is a new object, so the caller
	 * must use it rather than the one it passed.
	 */
	public LinkedList<CDevice> getCDevices(LinkedList<CDevice> cdevices) throws RemoteException;
	public Device getClientPC() throws RemoteException;
	public Device updateDevice(Device oldDevice, Device newDevice) throws RemoteException;
	/**
	 * Returns the device as the server leaves it, a copy separate from the argument.
	 */
	public Device inactivateDevice(Device device) throws RemoteException;
	public LinkedList<CSessionData> getSessions() throws RemoteException;
	public LinkedList<Room> getRooms(Room query) throws RemoteException;
	public Room insertRoom(Room room) throws RemoteException;
	public Room updateRoom(Room oldRoom, Room newRoom) throws RemoteException;
	/**
	 * Plan images come back as raw bytes; floorPlanImageExists lets a caller test a plan number
	 * without transferring them.
	 */
	public byte[] getFloorPlanImage(int planNumber) throws RemoteException;
	public boolean floorPlanImageExists(int planNumber) throws RemoteException;

	// dental unit triggers, settings and events
	public LinkedList<TriggerParameters> getTriggers() throws RemoteException;
	/**
	 * The plural form takes only a trigger type, while the singular one also takes a device id;
	 * both return lists.
	 */
	public LinkedList<TriggerMessage> getTriggerMessages(int triggerType) throws RemoteException;
	public LinkedList<TriggerMessage> getTriggerMessage(int triggerType, int deviceID) throws RemoteException;
	public void removeTriggerAlerts(int triggerType, int deviceID) throws RemoteException;
	public LinkedList<CUnitSett> getUnitSettings(UnitSett query) throws RemoteException;
	public CUnitSett insertUnitSettings(CUnitSett settings) throws RemoteException;
	/**
	 * Unlike insertUnitSettings, this returns nothing, so the caller goes on with its own new
	 * settings object.
	 */
	public void updateUnitSettings(CUnitSett oldSettings, CUnitSett newSettings) throws RemoteException;
	public LinkedList<InfoPage> getInfoPages(String language, int deviceType) throws RemoteException;
	public void insertDiagnosticEvent(DiagnosticEvent event) throws RemoteException;
	/**
	 * Times here are long values, unlike the int YYYYMMDD dates of the diagnostic and summary
	 * queries below.
	 */
	public LinkedList<ErgoEvent> getErgoEvents(int unitID, long lowTime, long highTime) throws RemoteException;
	/** The events of the device (0: all devices) from date to date (YYYYMMDD), in time order. */
	public LinkedList<DiagnosticEvent> getDiagnosticEvents(int deviceID, int fromDate, int untilDate) throws RemoteException;
	public LinkedList<DeviceGroup> getDeviceGroups() throws RemoteException;
	/** The unit's usage per category, summed from the date (YYYYMMDD) on. */
	public LinkedList<CErgoSummary> getErgoSummaries(int unitID, int fromDate) throws RemoteException;
	/**
	 * Entries are read by unit id and added one at a time by insertMaintenanceEntry, which returns
	 * nothing.
	 */
	public LinkedList<CMaintenanceEntry> getMaintenanceEntries(int unitID) throws RemoteException;
	public void insertMaintenanceEntry(CMaintenanceEntry entry) throws RemoteException;
}
