/*
 * Stand-in for the imaging server's resource database (see RxServer): persons, patients, their
 * attributes and addresses, users, groups, permissions, user events and devices, each table a
 * file under the data folder. Its public methods answer the IResourceProxy calls of the same name.
 * The dental units are those of the data folder's units.txt (lines "name;host:port;type;room;x;y",
 * type 1 compact unit, 3 Sovereign), added
 * with their rooms at the start (and the workstations of workstations.txt, "name;room", put in
 * them); a unit's state is found by connecting to it, and what it sends is stored (UnitWatcher). The first floor's plan
 * is floorplan1.png of the data folder.
 */
package rxserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.regex.Pattern;

import belsatec.tools.RxCr;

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
import romexis_lib_resource.types.TriggerMessage;
import romexis_lib_resource.types.TriggerParameters;
import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Clinic;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.DeviceGroup;
import romexis_lib_resource.typesg.DiagnosticEvent;
import romexis_lib_resource.typesg.Group;
import romexis_lib_resource.typesg.GroupMembership;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;
import romexis_lib_resource.typesg.Room;
import romexis_lib_resource.typesg.UnitSett;
import romexis_lib_resource.typesg.User;
import romexis_lib_resource.typesg.UserEvent;

public class ResourceStore {
	/** The administrator made at the first start */
	public static final String ADMIN_NAME = "admin", ADMIN_PASSWORD = "admin";

	private final File m_Dir;
	private final ArrayList<Person> m_Persons;
	private final ArrayList<PersonAttrib> m_Attribs;
	private final ArrayList<Address> m_Addresses;
	private final ArrayList<User> m_Users;
	private final ArrayList<Group> m_Groups;
	/** {groupID, permission code} */
	private final ArrayList<int[]> m_Permissions;
	private final ArrayList<GroupMembership> m_Memberships;
	private final ArrayList<UserEvent> m_Events;
	private final ArrayList<Device> m_Devices;
	private final ArrayList<Room> m_Rooms;
	private final ArrayList<CUnitSett> m_UnitSettings;
	private final ArrayList<DiagnosticEvent> m_DiagnosticEvents;
	private final ArrayList<ErgoEvent> m_ErgoEvents;
	private final ArrayList<TriggerParameters> m_Triggers;
	private final ArrayList<TriggerMessage> m_TriggerMessages;
	private final ArrayList<DeviceGroup> m_DeviceGroups;
	/** the units' usage per day */
	private final ArrayList<CErgoSummary> m_ErgoSummaries;
	private final ArrayList<CMaintenanceEntry> m_MaintenanceEntries;

	public ResourceStore(File dir) throws Exception {
		m_Dir = dir;
		m_Persons = load("persons");
		m_Attribs = load("attribs");
		m_Addresses = load("addresses");
		m_Users = load("users");
		m_Groups = load("groups");
		m_Permissions = load("permissions");
		m_Memberships = load("memberships");
		m_Events = load("events");
		m_Devices = load("devices");
		m_Rooms = load("rooms");
		m_UnitSettings = load("unitsettings");
		m_DiagnosticEvents = load("diagnosticevents");
		m_ErgoEvents = load("ergoevents");
		m_Triggers = load("triggers");
		m_TriggerMessages = load("triggermessages");
		m_DeviceGroups = load("devicegroups");
		m_ErgoSummaries = load("ergosummaries");
		m_MaintenanceEntries = load("maintenance");
		registerUnits();
		if (m_Users.isEmpty())
			createAdministrator();
		for (Device d : m_Devices)
			if (d.getDeviceType() == 2 && d.getStatus() == 1)
				new UnitWatcher(this, d);
	}

	// the groups and the administrator (user 1) of a new database
	private void createAdministrator() throws RemoteException {
		// every permission the client checks, but 168 (exempt from the password rules)
		addGroup(1, "Administrators", 1, 54, 57, 63, 72, 73, 74, 75, 76, 77, 78, 79, 80, 140, 141, 142, 150, 151, 152);
		addGroup(2, "Users");
		Person person = new Person();
		person.setExternalID(ADMIN_NAME);
		person.setFirstName("System");
		person.setLastName("Administrator");
		CPerson cperson = new CPerson(person, null, null);
		cperson.setAttrib(3, 1);
		cperson.setAttrib(107, 0);
		cperson.setAttrib(108, 0);
		cperson.setAttrib(109, today());
		User user = new User();
		user.setUsername(ADMIN_NAME);
		user.setPassword(RxCr.crypt(ADMIN_PASSWORD));
		GroupMembership membership = new GroupMembership();
		membership.setGroupID(1);
		LinkedList<GroupMembership> memberships = new LinkedList<GroupMembership>();
		memberships.add(membership);
		insertUser(new CUser(cperson, user, memberships, null));
	}

	private void addGroup(int groupID, String name, int... permissions) {
		Group group = new Group();
		group.setGroupID(groupID);
		group.setGroupName(name);
		m_Groups.add(group);
		for (int code : permissions)
			m_Permissions.add(new int[] { groupID, code });
	}

	static int today() {
		return Integer.parseInt(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
	}

	// ---- files

	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> load(String table) throws Exception {
		File file = new File(m_Dir, table + ".ser");
		if (!file.exists())
			return new ArrayList<T>();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (ArrayList<T>) in.readObject();
		}
	}

	private void save() throws RemoteException {
		Object[][] tables = { { "persons", m_Persons }, { "attribs", m_Attribs }, { "addresses", m_Addresses },
				{ "users", m_Users }, { "groups", m_Groups }, { "permissions", m_Permissions },
				{ "memberships", m_Memberships }, { "events", m_Events }, { "devices", m_Devices },
				{ "rooms", m_Rooms }, { "unitsettings", m_UnitSettings }, { "diagnosticevents", m_DiagnosticEvents },
				{ "ergoevents", m_ErgoEvents }, { "triggers", m_Triggers }, { "triggermessages", m_TriggerMessages },
				{ "devicegroups", m_DeviceGroups }, { "ergosummaries", m_ErgoSummaries }, { "maintenance", m_MaintenanceEntries } };
		try {
			for (Object[] table : tables) {
				File tmp = new File(m_Dir, table[0] + ".tmp");
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
					out.writeObject(table[1]);
				}
				if (!tmp.renameTo(new File(m_Dir, table[0] + ".ser")))
					throw new Exception("cannot write " + table[0]);
			}
		}
		catch (Exception ex) {
			throw new RemoteException("Saving the data failed", ex);
		}
	}

	// ---- matching

	/** Equal, or matching with % wildcards; an unset (null) query value matches all. */
	static boolean matches(String query, String value, boolean caseSensitive) {
		if (query == null)
			return true;
		if (value == null)
			return false;
		if (query.indexOf('%') < 0)
			return caseSensitive ? query.equals(value) : query.equalsIgnoreCase(value);
		String[] parts = query.split("%", -1);
		StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
		for (int n = 1; n < parts.length; n++)
			regex.append(".*").append(Pattern.quote(parts[n]));
		return Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE).matcher(value).matches();
	}

	private static boolean matches(Person q, Person p, boolean caseSensitive) {
		return (q.getPersonID() == 0 || q.getPersonID() == p.getPersonID())
				&& (q.getDateOfBirth() == 0 || q.getDateOfBirth() == p.getDateOfBirth())
				&& matches(q.getExternalID(), p.getExternalID(), caseSensitive)
				&& matches(q.getFirstName(), p.getFirstName(), caseSensitive)
				&& matches(q.getLastName(), p.getLastName(), caseSensitive)
				&& matches(q.getGender(), p.getGender(), caseSensitive);
	}

	private static int nextID(int id, int max) {
		return Math.max(id, max) + 1;
	}

	// ---- persons and patients

	private Person findPerson(int personID) throws RemoteException {
		for (Person p : m_Persons)
			if (p.getPersonID() == personID)
				return p;
		throw new RemoteException("No person " + personID);
	}

	/** The stored person with its attributes and addresses, as clean copies. */
	private CPerson getCPerson(int personID) throws RemoteException {
		Person person = new Person(findPerson(personID));
		person.setClean();
		LinkedList<PersonAttrib> attribs = new LinkedList<PersonAttrib>();
		for (PersonAttrib a : m_Attribs) {
			if (a.getPersonID() == personID) {
				PersonAttrib attrib = new PersonAttrib(a);
				attrib.setClean();
				attribs.add(attrib);
			}
		}
		LinkedList<Address> addresses = new LinkedList<Address>();
		for (Address a : m_Addresses) {
			if (a.getPersonID() == personID) {
				Address address = new Address(a);
				address.setClean();
				addresses.add(address);
			}
		}
		return new CPerson(person, attribs, addresses);
	}

	/** Stores the person (a new one when its ID is 0); attributes of status 3 are removed. */
	private int storeCPerson(CPerson cperson) throws RemoteException {
		Person person = new Person(cperson.getPerson());
		int personID = person.getPersonID();
		if (personID == 0) {
			for (Person p : m_Persons)
				personID = Math.max(personID, p.getPersonID());
			person.setPersonID(++personID);
		}
		else {
			m_Persons.remove(findPerson(personID));
		}
		m_Persons.add(person);
		int attribID = 0;
		for (PersonAttrib a : m_Attribs)
			attribID = Math.max(attribID, a.getAttribID());
		for (PersonAttrib a : cperson.getAttribs()) {
			m_Attribs.removeIf(s -> s.getPersonID() == cperson.getPersonID() && s.getAttribType() == a.getAttribType()
					&& (a.getAttribID() == 0 || s.getAttribID() == a.getAttribID()));
			if (a.getStatus() != 3) {
				PersonAttrib attrib = new PersonAttrib(a);
				attrib.setPersonID(personID);
				if (attrib.getAttribID() == 0)
					attrib.setAttribID(attribID = nextID(attribID, 0));
				m_Attribs.add(attrib);
			}
		}
		final int id = personID;
		m_Addresses.removeIf(s -> s.getPersonID() == id);
		int addressID = 0;
		for (Address a : m_Addresses)
			addressID = Math.max(addressID, a.getAddressID());
		for (Address a : cperson.getAddresses()) {
			Address address = new Address(a);
			address.setPersonID(personID);
			address.setAddressID(addressID = nextID(addressID, 0));
			m_Addresses.add(address);
		}
		return personID;
	}

	public synchronized LinkedList<Person> selectPerson(Person query) {
		LinkedList<Person> list = new LinkedList<Person>();
		for (Person p : m_Persons) {
			if (matches(query, p, true)) {
				Person person = new Person(p);
				person.setClean();
				list.add(person);
			}
		}
		return list;
	}

	public synchronized CPerson updateCPerson(CPerson oldCPerson, CPerson newCPerson) throws RemoteException {
		newCPerson.getPerson().setPersonID(oldCPerson.getPersonID());
		int personID = storeCPerson(newCPerson);
		save();
		return getCPerson(personID);
	}

	public synchronized LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib query) {
		LinkedList<PersonAttrib> list = new LinkedList<PersonAttrib>();
		for (PersonAttrib a : m_Attribs)
			if ((query.getPersonID() == 0 || query.getPersonID() == a.getPersonID())
					&& (query.getAttribType() == 0 || query.getAttribType() == a.getAttribType()))
				list.add(new PersonAttrib(a));
		return list;
	}

	public synchronized PersonAttrib insertPersonAttrib(PersonAttrib attrib) throws RemoteException {
		int attribID = 0;
		for (PersonAttrib a : m_Attribs)
			attribID = Math.max(attribID, a.getAttribID());
		PersonAttrib a = new PersonAttrib(attrib);
		a.setAttribID(attribID + 1);
		m_Attribs.add(a);
		save();
		return new PersonAttrib(a);
	}

	public synchronized PersonAttrib updatePersonAttrib(PersonAttrib oldAttrib, PersonAttrib newAttrib) throws RemoteException {
		PersonAttrib a = new PersonAttrib(newAttrib);
		a.setAttribID(oldAttrib.getAttribID());
		if (!m_Attribs.removeIf(s -> s.getAttribID() == oldAttrib.getAttribID()))
			throw new RemoteException("No attribute " + oldAttrib.getAttribID());
		m_Attribs.add(a);
		save();
		return new PersonAttrib(a);
	}

	public synchronized ArrayList<CPatient> getCPatients() throws RemoteException {
		return selectCPatient(new Person(), true, null);
	}

	/** Patients are the persons with the patient role (attribute 1). */
	public synchronized ArrayList<CPatient> selectCPatient(Person query, boolean caseSensitive, PersonAttrib attribQuery)
			throws RemoteException {
		ArrayList<CPatient> list = new ArrayList<CPatient>();
		for (Person p : m_Persons) {
			if (!matches(query, p, caseSensitive))
				continue;
			CPerson cperson = getCPerson(p.getPersonID());
			if (cperson.getAttribInteger(1) == 0)
				continue;
			if (attribQuery != null) {
				PersonAttrib a = cperson.getAttrib(attribQuery.getAttribType());
				if (a == null || !matches(attribQuery.getStringValue(), a.getStringValue(), caseSensitive))
					continue;
			}
			list.add(new CPatient(cperson));
		}
		return list;
	}

	public synchronized CPatient insertCPatient(CPatient cpatient) throws RemoteException {
		CPerson cperson = new CPerson(cpatient);
		cperson.getPerson().setPersonID(0);
		cperson.setAttrib(1, 1);
		int personID = storeCPerson(cperson);
		save();
		return new CPatient(getCPerson(personID));
	}

	public synchronized CPatient updateCPatient(CPatient oldPatient, CPatient newPatient) throws RemoteException {
		return new CPatient(updateCPerson(oldPatient, newPatient));
	}

	// ---- users and groups

	private boolean matches(User q, User u) {
		return (q.getUserID() == 0 || q.getUserID() == u.getUserID())
				&& matches(q.getUsername(), u.getUsername(), true)
				&& matches(q.getAduserName(), u.getAduserName(), true);
	}

	public synchronized User getUser(User query) throws RemoteException {
		LinkedList<User> users = selectUser(query);
		if (users.size() != 1)
			throw new RemoteException(users.isEmpty() ? "Unknown user" : "More than one user matches");
		return users.getFirst();
	}

	public synchronized LinkedList<User> selectUser(User query) {
		LinkedList<User> list = new LinkedList<User>();
		for (User u : m_Users) {
			if (matches(query, u)) {
				User user = new User(u);
				user.setClean();
				list.add(user);
			}
		}
		return list;
	}

	public synchronized CUser getCUser(User user) throws RemoteException {
		User saved = getUser(user);
		LinkedList<GroupMembership> memberships = new LinkedList<GroupMembership>();
		for (GroupMembership m : m_Memberships) {
			if (m.getUserID() == saved.getUserID()) {
				GroupMembership membership = new GroupMembership(m);
				membership.setClean();
				memberships.add(membership);
			}
		}
		return new CUser(getCPerson(saved.getPersonID()), saved, memberships, getPermissions(memberships));
	}

	public synchronized CUser insertUser(CUser cuser) throws RemoteException {
		User user = new User(cuser.getUser());
		if (user.getUsername() == null || !selectUser(query(user.getUsername())).isEmpty())
			throw new RemoteException("The user name is missing or taken");
		int userID = 0;
		for (User u : m_Users)
			userID = Math.max(userID, u.getUserID());
		user.setUserID(userID + 1);
		user.setPersonID(storeCPerson(cuser.getCPerson()));
		m_Users.add(user);
		storeMemberships(user.getUserID(), cuser.getGroupMemberships());
		save();
		return getCUser(user);
	}

	private static User query(String username) {
		User q = new User();
		q.setUsername(username);
		return q;
	}

	/** Adds the new memberships, removes those of status 3. */
	private void storeMemberships(int userID, LinkedList<GroupMembership> memberships) {
		if (memberships == null)
			return;
		for (GroupMembership m : memberships) {
			m_Memberships.removeIf(s -> s.getUserID() == userID && s.getGroupID() == m.getGroupID());
			if (m.getStatus() != 3) {
				GroupMembership membership = new GroupMembership(m);
				membership.setUserID(userID);
				m_Memberships.add(membership);
			}
		}
	}

	public synchronized CUser updateUser(CUser oldUser, CUser newUser) throws RemoteException {
		int userID = oldUser.getUser().getUserID();
		User user = new User(newUser.getUser());
		user.setUserID(userID);
		user.setPersonID(oldUser.getPersonID());
		newUser.getCPerson().getPerson().setPersonID(oldUser.getPersonID());
		storeCPerson(newUser.getCPerson());
		if (!m_Users.removeIf(u -> u.getUserID() == userID))
			throw new RemoteException("No user " + userID);
		m_Users.add(user);
		storeMemberships(userID, newUser.getGroupMemberships());
		save();
		return getCUser(user);
	}

	/** The codes that the active memberships' groups grant. */
	public synchronized int[] getPermissions(LinkedList<GroupMembership> memberships) {
		TreeSet<Integer> codes = new TreeSet<Integer>();
		if (memberships != null)
			for (GroupMembership m : memberships)
				for (int[] p : m_Permissions)
					if (m.getStatus() != 3 && p[0] == m.getGroupID())
						codes.add(p[1]);
		return codes.stream().mapToInt(Integer::intValue).toArray();
	}

	public synchronized void insertUserEvent(UserEvent userEvent) throws RemoteException {
		m_Events.add(userEvent);
		save();
	}

	/** The user events stored (the server's log; no client call reads it). */
	synchronized ArrayList<UserEvent> getUserEvents() {
		return new ArrayList<UserEvent>(m_Events);
	}

	public synchronized LinkedList<CGroup> selectCGroups() {
		LinkedList<CGroup> list = new LinkedList<CGroup>();
		for (Group g : m_Groups)
			list.add(new CGroup(g));
		return list;
	}

	/** No clinics are kept. */
	public LinkedList<Clinic> selectClinics(Clinic query) {
		return new LinkedList<Clinic>();
	}

	// ---- devices

	public synchronized LinkedList<Device> getDevices(Device query) {
		LinkedList<Device> list = new LinkedList<Device>();
		for (Device d : m_Devices)
			if ((query.getDeviceID() == 0 || query.getDeviceID() == d.getDeviceID())
					&& (query.getDeviceType() == 0 || query.getDeviceType() == d.getDeviceType())
					&& matches(query.getDeviceName(), d.getDeviceName(), true))
				list.add(d);
		return list;
	}

	public synchronized Device updateDevice(Device oldDevice, Device newDevice) throws RemoteException {
		if (!m_Devices.removeIf(d -> d.getDeviceID() == oldDevice.getDeviceID()))
			throw new RemoteException("No device " + oldDevice.getDeviceID());
		newDevice.setDeviceID(oldDevice.getDeviceID());
		m_Devices.add(newDevice);
		save();
		return newDevice;
	}

	/** The workstation (device type 1) of the name, added at its first session. */
	synchronized Device getWorkstation(String name) throws RemoteException {
		Device query = new Device();
		query.setDeviceName(name);
		query.setDeviceType(1);
		LinkedList<Device> list = getDevices(query);
		if (!list.isEmpty())
			return list.getFirst();
		int deviceID = 0;
		for (Device d : m_Devices)
			deviceID = Math.max(deviceID, d.getDeviceID());
		query.setDeviceID(deviceID + 1);
		query.setStatus(1);
		m_Devices.add(query);
		save();
		return query;
	}

	// ---- dental units and clinic monitoring

	private static int nextDeviceID(ArrayList<Device> devices) {
		int id = 0;
		for (Device d : devices)
			id = Math.max(id, d.getDeviceID());
		return id + 1;
	}

	/**
	 * Adds the units of units.txt that are not stored yet, with their rooms; puts the workstations
	 * of workstations.txt (lines "name;room") in their rooms.
	 */
	private void registerUnits() throws Exception {
		File file = new File(m_Dir, "units.txt");
		if (!file.isFile())
			return;
		for (String line : Files.readAllLines(file.toPath())) {
			String[] f = line.split(";");
			if (f.length < 6 || m_Devices.stream().anyMatch(d -> d.getDeviceType() == 2 && f[0].equals(d.getDeviceName())))
				continue;
			Room room = m_Rooms.stream().filter(r -> f[3].equals(r.getRoomName())).findFirst().orElse(null);
			if (room == null) {
				room = new Room();
				room.setRoomID(m_Rooms.stream().mapToInt(Room::getRoomID).max().orElse(0) + 1);
				room.setRoomName(f[3]);
				room.setPlanID(1);
				room.setX(Integer.parseInt(f[4].trim()));
				room.setY(Integer.parseInt(f[5].trim()));
				room.setStatus(1);
				m_Rooms.add(room);
			}
			Device unit = new Device();
			unit.setDeviceID(nextDeviceID(m_Devices));
			unit.setDeviceName(f[0]);
			unit.setDeviceType(2);
			unit.setDeviceSubType(Integer.parseInt(f[2].trim()));
			unit.setIpAddress(f[1]);
			unit.setRoomID(room.getRoomID());
			unit.setStatus(1);
			m_Devices.add(unit);
		}
		File ws = new File(m_Dir, "workstations.txt");
		if (ws.isFile())
			for (String line : Files.readAllLines(ws.toPath())) {
				String[] f = line.split(";");
				Room room = m_Rooms.stream().filter(r -> f.length > 1 && f[1].equals(r.getRoomName())).findFirst().orElse(null);
				if (room != null)
					getWorkstation(f[0]).setRoomID(room.getRoomID());
			}
		save();
	}

	/** The active devices; a unit is 1 when it does not answer, else 6 with an alert, 3 with a condition on, or 2. */
	public synchronized LinkedList<CDevice> getCDevices(LinkedList<CDevice> cdevices) {
		LinkedList<CDevice> list = new LinkedList<CDevice>();
		for (Device d : m_Devices) {
			if (d.getStatus() != 1)
				continue;
			CDevice cd = new CDevice(d);
			if (d.getDeviceType() == 2)
				cd.setDeviceStatus(unitStatus(d));
			list.add(cd);
		}
		return list;
	}

	private int unitStatus(Device unit) {
		String[] address = String.valueOf(unit.getIpAddress()).split(":");
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address[0], address.length > 1 ? Integer.parseInt(address[1]) : 6811), 500);
		} catch (Exception e) {
			return 1;
		}
		for (TriggerMessage m : m_TriggerMessages)
			if (m.m_deviceID == unit.getDeviceID())
				return 6;
		HashSet<Integer> on = new HashSet<Integer>();
		for (DiagnosticEvent e : getDiagnosticEvents(unit.getDeviceID(), 0, 99999999)) {
			if (e.getEventType() == 8)
				on.add(e.getDiagnosticCode());
			else if (e.getEventType() == 9)
				on.remove(e.getDiagnosticCode());
		}
		return on.isEmpty() ? 2 : 3;
	}

	/** A session of each workstation a user has logged in on: its last log-in and the patient opened after it. */
	public synchronized LinkedList<CSessionData> getSessions() throws RemoteException {
		LinkedList<CSessionData> sessions = new LinkedList<CSessionData>();
		for (Device ws : m_Devices) {
			if (ws.getDeviceType() != 1)
				continue;
			UserEvent login = null, patient = null;
			for (UserEvent e : m_Events) {
				if (e.getClientWsID() != ws.getDeviceID())
					continue;
				if (e.getEventType() == 1 && (login == null || later(e, login))) {
					login = e;
					patient = null;
				} else if ((e.getEventType() == 4 || e.getEventType() == 5) && login != null && !later(login, e) && e.getPatientID() != 0) {
					patient = e;
				}
			}
			if (login == null)
				continue;
			final int userID = login.getUserID();
			User user = m_Users.stream().filter(u -> u.getUserID() == userID).findFirst().orElse(null);
			if (user == null)
				continue;
			CSessionData session = new CSessionData();
			session.m_ClientPC = ws;
			session.m_CUser = getCUser(user);
			if (patient != null)
				session.m_CPatient = new CPatient(getCPerson(patient.getPatientID()));
			sessions.add(session);
		}
		return sessions;
	}

	private static boolean later(UserEvent a, UserEvent b) {
		return a.getEventDate() != b.getEventDate() ? a.getEventDate() > b.getEventDate() : a.getEventTime() > b.getEventTime();
	}

	/** The rooms not removed (status 3); a room ID set in the query selects one. */
	public synchronized LinkedList<Room> getRooms(Room query) {
		LinkedList<Room> list = new LinkedList<Room>();
		for (Room r : m_Rooms)
			if (r.getStatus() != 3 && (query.getRoomID() == 0 || query.getRoomID() == r.getRoomID()))
				list.add(r);
		return list;
	}

	public byte[] getFloorPlanImage(int planNumber) throws Exception {
		File file = new File(m_Dir, "floorplan" + planNumber + ".png");
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	public boolean floorPlanImageExists(int planNumber) {
		return new File(m_Dir, "floorplan" + planNumber + ".png").isFile();
	}

	public synchronized LinkedList<TriggerParameters> getTriggers() {
		return new LinkedList<TriggerParameters>(m_Triggers);
	}

	/** The alerts of the triggers of the type. */
	public synchronized LinkedList<TriggerMessage> getTriggerMessages(int triggerType) {
		LinkedList<TriggerMessage> list = new LinkedList<TriggerMessage>();
		for (TriggerMessage m : m_TriggerMessages)
			for (TriggerParameters t : m_Triggers)
				if (t.m_triggerID == m.m_triggerID && t.getType() == triggerType)
					list.add(m);
		return list;
	}

	/** The settings not removed (status 3); a setting ID set in the query selects one. */
	public synchronized LinkedList<CUnitSett> getUnitSettings(UnitSett query) {
		LinkedList<CUnitSett> list = new LinkedList<CUnitSett>();
		for (CUnitSett s : m_UnitSettings)
			if (s.getUnitSettings().getStatus() != 3 && (query.getSettingId() == 0 || query.getSettingId() == s.getSettingId()))
				list.add(s);
		return list;
	}

	public synchronized CUnitSett insertUnitSettings(CUnitSett settings) throws RemoteException {
		settings.getUnitSettings().setSettingId(m_UnitSettings.stream().mapToInt(CUnitSett::getSettingId).max().orElse(0) + 1);
		m_UnitSettings.add(settings);
		save();
		return settings;
	}

	public synchronized void updateUnitSettings(CUnitSett oldSettings, CUnitSett newSettings) throws RemoteException {
		if (!m_UnitSettings.removeIf(s -> s.getSettingId() == oldSettings.getSettingId()))
			throw new RemoteException("No unit settings " + oldSettings.getSettingId());
		newSettings.getUnitSettings().setSettingId(oldSettings.getSettingId());
		m_UnitSettings.add(newSettings);
		save();
	}

	public synchronized void insertDiagnosticEvent(DiagnosticEvent event) throws RemoteException {
		event.setEventID(m_DiagnosticEvents.stream().mapToInt(DiagnosticEvent::getEventID).max().orElse(0) + 1);
		m_DiagnosticEvents.add(event);
		save();
	}

	/** The events of the device (0: all) from date to date, in time order. */
	public synchronized LinkedList<DiagnosticEvent> getDiagnosticEvents(int deviceID, int fromDate, int untilDate) {
		LinkedList<DiagnosticEvent> list = new LinkedList<DiagnosticEvent>();
		for (DiagnosticEvent e : m_DiagnosticEvents)
			if ((deviceID == 0 || e.getDeviceID() == deviceID) && e.getEventDate() >= fromDate && e.getEventDate() <= untilDate)
				list.add(e);
		list.sort((a, b) -> a.getEventDate() != b.getEventDate() ? Integer.compare(a.getEventDate(), b.getEventDate())
				: Integer.compare(a.getEventTime(), b.getEventTime()));
		return list;
	}

	public synchronized LinkedList<DeviceGroup> getDeviceGroups() {
		return new LinkedList<DeviceGroup>(m_DeviceGroups);
	}

	/** The ergonomics events of the unit on the days from the first time's to the second's. */
	public synchronized LinkedList<ErgoEvent> getErgoEvents(int unitID, long lowTime, long highTime) {
		LinkedList<ErgoEvent> list = new LinkedList<ErgoEvent>();
		for (Device d : m_Devices)
			if (d.getDeviceID() == unitID)
				for (ErgoEvent e : m_ErgoEvents)
					if (d.getDeviceName().equals(e.m_UnitName) && (e.m_DateTime >> 32) >= (lowTime >> 32) && (e.m_DateTime >> 32) <= (highTime >> 32))
						list.add(e);
		return list;
	}

	/** The firmware version the unit of the ID told (see UnitWatcher). */
	synchronized void setFirmwareVersion(int unitID, String version) throws RemoteException {
		for (Device d : m_Devices)
			if (d.getDeviceID() == unitID)
				d.setFirmwareVersion(version);
		save();
	}

	/** An ergonomics event the unit sent (see UnitWatcher). */
	synchronized void insertErgoEvent(ErgoEvent event) throws RemoteException {
		m_ErgoEvents.add(event);
		save();
	}

	/** Adds the value to the unit's usage in the category on the day. */
	synchronized void addErgoSummary(int unitID, int date, int category, double value) throws RemoteException {
		CErgoSummary day = m_ErgoSummaries.stream().filter(s -> s.m_unitID == unitID && s.m_date == date && s.m_category == category).findFirst().orElse(null);
		if (day == null) {
			m_ErgoSummaries.add(day = new CErgoSummary(category, unitID));
			day.m_date = date;
		}
		day.m_value1 += value;
		save();
	}

	public synchronized LinkedList<CErgoSummary> getErgoSummaries(int unitID, int fromDate) {
		LinkedList<CErgoSummary> list = new LinkedList<CErgoSummary>();
		for (CErgoSummary day : m_ErgoSummaries) {
			if (day.m_unitID != unitID || day.m_date < fromDate)
				continue;
			CErgoSummary sum = list.stream().filter(s -> s.m_category == day.m_category).findFirst().orElse(null);
			if (sum == null)
				list.add(sum = new CErgoSummary(day.m_category, unitID));
			sum.m_value1 += day.m_value1;
		}
		return list;
	}

	public synchronized LinkedList<CMaintenanceEntry> getMaintenanceEntries(int unitID) {
		LinkedList<CMaintenanceEntry> list = new LinkedList<CMaintenanceEntry>();
		for (CMaintenanceEntry e : m_MaintenanceEntries)
			if (e.m_unitID == unitID)
				list.add(e);
		return list;
	}

	public synchronized void insertMaintenanceEntry(CMaintenanceEntry entry) throws RemoteException {
		m_MaintenanceEntries.add(entry);
		save();
	}
}
