package vallanix.monitoring;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;

import vallanix.diagnostics.Poll;
import vallanix.diagnostics.PollEvent;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CDevice;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CSessionData;
import romexis_lib_resource.types.CUnitSett;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.types.ErgoEvent;
import romexis_lib_resource.types.InfoPage;
import romexis_lib_resource.types.TriggerMessage;
import romexis_lib_resource.types.TriggerParameters;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.DiagnosticEvent;
import romexis_lib_resource.typesg.PersonAttrib;
import romexis_lib_resource.typesg.Room;
import romexis_lib_resource.typesg.UnitSett;

/**
<p>Luokka perii Poll-luokan ja kerää dataa tietokannasta ohjelman taustalla
(laitteet, huoneet, sessiot ja hälytykset).</p>
*/

public class MonitoringPoll extends Poll {
	// Tietokannasta haettu laitelistaus
	private LinkedList<CDevice> m_CDevices;
	/**
	 * Null until the first getRooms call succeeds.
	 */
	private LinkedList<Room> m_Rooms = null;
	private LinkedList<TriggerMessage> m_TriggerMessages = null;
	/**
	 * Null until the first updateDevices call. After that it holds at most one session per client
	 * PC.
	 */
	private LinkedList<CSessionData> m_Sessions = null;
	private LinkedList<UpdatableUnit> m_UpdatableUnits = null;
	private LinkedList<String> m_Versions = null;

	/**
	 * Created on the first forceUpdateDevice call.
	 */
	private LinkedList<Integer> m_ForceUpdateDevices = null;

	/** Käytössä oleva laite (Workstation) **/
	private Device m_Workstation = null;
	// Käyttäjäkohtaiset asetukset
	private LinkedList<CUnitSett> m_UserSettings = new LinkedList<CUnitSett>();
	// Config-asetukset
	private LinkedList<CUnitSett> m_ConfigSettings = new LinkedList<CUnitSett>();

	/**
	Konstruktori oletusratakäynnin ajalla.
	@param app sovellus
	@param resProxy ResourceProxy-olio
	*/
	public MonitoringPoll(IRxApplication app, IResourceProxy resProxy) {
		this(app, resProxy, DEFAULT_POLL_CYCLE);
	}

	/**
	Konstruktori.
	@param app sovellus
	@param resProxy ResourceProxy-olio
	@param cycleLength Ratakäynnin aika
	*/
	public MonitoringPoll(IRxApplication app, IResourceProxy resProxy, int cycleLength) {
		super(app.getMainFrame(), resProxy, cycleLength);
		// The workstation is set before init runs.
		m_Workstation = app.getClientWorkstation();

		// init is protected and runs from the constructor. A subclass override runs before that
		// subclass's own fields are initialized.
		init();
	}

	/** Ajetaan ohjelman aloitusvaiheessa **/
	protected void init() {
		m_TriggerMessages = new LinkedList<TriggerMessage>();
		m_CDevices = new LinkedList<CDevice>();
		m_Versions = new LinkedList<String>();

		try {
			m_Semaphore.acquire();
			LinkedList<Device> devices = m_ResourceProxy.getDevices(new Device());
			// Uses the same argument as updateTriggerMessages. Messages loaded here then count as
			// already seen, and the first poll does not report them as new.
			LinkedList<TriggerMessage> trigMsgs = m_ResourceProxy.getTriggerMessages(102);
			for(Device d : devices) m_CDevices.add(new CDevice(d));
			for(TriggerMessage msg : trigMsgs) m_TriggerMessages.add(msg);
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Init(): Failed to fetch Devices or TriggerMessages" + ex, true);
			exceptionWhilePolling(ex, this);
			return;
		} finally {
			m_Semaphore.release();
		}
	}

	@Override
	public void setUser(CUser cuser) {
		super.setUser(cuser);
		// Runs a full refresh after the base class stores the new user.
		updateData();
	}

	@Override
	public void setPatient(CPatient cpatient) {
		super.setPatient(cpatient);
		// Runs a full refresh after the base class stores the new patient.
		updateData();
	}

	/**
	* @return m_CDevices
	*/
	public LinkedList<CDevice> getCDevices() { return m_CDevices; }


	/** Paikallinen ohjelmiston versioiden listaus. **/
	public LinkedList<String> getVersionList() {
		// Builds the list only once. Later calls return the same versions until updateVersionList
		// or getUpdatableUnitsFromDB runs.
		if(m_UpdatableUnits == null) retrieveUpdatableUnits();
		return m_Versions;
	}

	/**
	* @return uudelleen muodostettu ohjelmiston versiolistaus
	*/
	public LinkedList<String> updateVersionList() {
		// Clearing m_UpdatableUnits and m_Versions together keeps the colour indices in step with
		// the rebuilt list.
		m_UpdatableUnits = null;
		m_Versions.clear();

		retrieveUpdatableUnits();
		return m_Versions;
	}

	/**
	@return m_Sessions, paikallinen sessiolistaus CSessionData-olioina
	*/
	public LinkedList<CSessionData> getSessions() { return m_Sessions; }

	/**
	@return m_Rooms Room-olioista koostuva listaus
	*/
	public LinkedList<Room> getRooms() {

		if(m_Rooms == null) {

			try {
				m_Semaphore.acquire();
				m_Rooms = m_ResourceProxy.getRooms(new Room());
			} catch (Exception ex) {
				RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to fetch Rooms " + ex ,true);

				exceptionWhilePolling(ex, this);
			} finally {
				m_Semaphore.release();
			}

		}
		return m_Rooms;
	}

	/**
	Hakee tietyn kerroksen huoneet
	@param planID kerroksen id (kerros 1 sisältää myös huoneet, joiden planID on 0)
	@return null mikäli huonelistausta ei voida rakentaa
	*/
	public LinkedList<Room> getRooms(int planID) {
		if(m_Rooms == null) {
			getRooms();
			if(m_Rooms == null) return null;
		}
		LinkedList<Room> retval = new LinkedList<Room>();
		for(Room room : m_Rooms) {
			// Rooms with planID 0 are also listed under plan 1. The returned list is new, but the
			// Room objects are the cached ones.
			if(room.getPlanID() == planID) retval.add(room);
			else if(planID == 1 && room.getPlanID() == 0) retval.add(room);
		}
		return retval;
	}



	/**
	Päivittää huoneen tiedot tietokantaan
	@param prev edellinen tieto
	@param upd uusi tieto huoneesta
	@return päivitetty huone tai null virheen sattuessa
	*/
	public Room updateRoom(Room prev, Room upd) {
		Room room = null;
		try {
			m_Semaphore.acquire();
			upd.setUpdatedBy(getCurUserId());
			room = m_ResourceProxy.updateRoom(prev, upd);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(m_Frame, ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to update Room " + ex, true);
			return room;
		} finally {
			m_Semaphore.release();
		}
		return room;
	}

	/**
	Poistaa huoneen (status 3) ja poistaa sen paikallisesta listasta
	@param prev edellinen Room-instanssi
	@param upd päivitetty Room-instanssi
	*/
	public void removeRoom(Room prev, Room upd) {
		try {
			// Deletion is a status 3 update. Every local room with the same ID is then dropped and
			// event 4 carries the remaining list.
			upd.setStatus(3);
			m_Semaphore.acquire();
			upd.setUpdatedBy(getCurUserId());
			m_ResourceProxy.updateRoom(prev, upd);
			ListIterator itr = m_Rooms.listIterator();
			while(itr.hasNext()) {
				Room r = (Room) itr.next();
				if(r.getRoomID() == upd.getRoomID()) itr.remove();
			}

			PollEvent event = new PollEvent(this, 4,m_Rooms);
			firePollEvent(event);

		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(m_Frame, ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to remove Room " + ex, true);
			return;
		} finally {
			m_Semaphore.release();
		}
	}

	/**
	Lisää uusi huone tietokantaan
	@param room lisättävä huone
	@return lisätty Room-olio tietokannasta
	*/
	public Room addRoom(Room room) {
		Room retval = null;
		try {
			m_Semaphore.acquire();

			room.setUpdatedBy(getCurUserId());
			retval = m_ResourceProxy.insertRoom(room);

			m_Semaphore.release();
		} catch (Exception ex) {
			m_Semaphore.release();
			ex.printStackTrace();
			JOptionPane.showMessageDialog(m_Frame, ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to insert Room " + ex, true);
		}
		return retval;
	}

	/**
	Poistaa laitteen kerroksesta
	@param prev edellinen laitetieto
	@param cur uusi laitetieto
	*/
	public void removeDeviceFromFloorplan(CDevice prev, CDevice cur) {
		Device device = null;
		try {
			m_Semaphore.acquire();
			Device curDev = cur.getDevice();
			curDev.setUpdatedBy(getCurUserId());
			device = m_ResourceProxy.updateDevice(prev.getDevice(), curDev);

			for(CDevice d : m_CDevices) {
				if(d.getDeviceID() == device.getDeviceID()) {
					// Only the first local device with that ID is moved to room 0.
					d.setRoomID(0);
					break;
				}
			}
			PollEvent event = new PollEvent(this, 2, m_CDevices);
			firePollEvent(event);
		} catch (Exception ex) {
			ex.printStackTrace();
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to remove Device " + ex, true);
			return;
		} finally {
			m_Semaphore.release();
		}
	}

	/**
	Päivittää laitteen tiedot tietokantaan ja paikalliseen listaan
	@param prev edellinen laitetieto
	@param cur uusi laitetieto
	@return päivitetty laite; laite poistetaan paikallisesta listasta, jos sen status ei ole 1
	*/
	public CDevice updateDevice(CDevice prev, CDevice cur) {
		Device device = null;
		CDevice retval = null;
		try {
			m_Semaphore.acquire();
			Device curDev = cur.getDevice();
			curDev.setUpdatedBy(getCurUserId());
			device = m_ResourceProxy.updateDevice(prev.getDevice(), curDev);
			ListIterator<CDevice> itr = m_CDevices.listIterator();
			while(itr.hasNext()) {
				CDevice cd = itr.next();
				if(cd.getDeviceID()==device.getDeviceID()) {
					cd.setDevice(device);
					retval = cd;
					// Mikäli laite ei ole ready -tilassa, poistetaan se listasta.
					if(device.getStatus() != 1) {
						itr.remove();
					}
					break;
				}
			}
			// Event 2 fires even when no local device matched.
			PollEvent event = new PollEvent(this,2, m_CDevices);
			firePollEvent(event);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(m_Frame, ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to fetch Device " + ex, true);
			return retval;
		} finally {
			m_Semaphore.release();
		}
		return retval;
	}

	/**
	Inaktivoi laitteen tietokannassa ja poistaa sen paikallisesta listasta
	@param cdev päivitettävä laite
	@return true jos laite poistettiin paikallisesta listasta
	*/
	public boolean inactivateDevice(CDevice cdev) {
		boolean changed = false;
		try {

			m_Semaphore.acquire();
			Device oldDev = cdev.getDevice();
			oldDev.setUpdatedBy(getCurUserId());
			int oldDevId = oldDev.getDeviceID();
			Device inactivDev = m_ResourceProxy.inactivateDevice(oldDev);

			// The local list changes only if the server returned the inactivated device.
			if(inactivDev != null) {
				ListIterator<CDevice> itr = m_CDevices.listIterator();
				while(itr.hasNext()) {
					CDevice curDev = itr.next();
					if(curDev.getDeviceID() == oldDevId) {
						itr.remove();
						changed = true;
						break;
					}
				}
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(m_Frame, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to inactivate Device ",ex);
		} finally {
			m_Semaphore.release();
		}

		// The event fires after the semaphore is released, and only when a device was removed.
		if(changed) {
			PollEvent event = new PollEvent(this,2, m_CDevices);
			firePollEvent(event);
		}
		return changed;
	}

	/**
	Tarkistetaan annetun käyttäjän oikeudet annettuun huoneeseen.
	@param user kirjautunut käyttäjä
	@param room tarkasteltava huone
	@return true jos käyttäjällä on oikeudet kaikkiin huoneisiin, tai hän on huoneen
	asiakaslaitteella kirjautuneena ja hänellä on vastaava oikeus
	*/
	public boolean userHasRightsForRoom(CUser user, Room room) {
		// Oikeus kaikkiin huoneisiin
		if(user == null || room == null) return false;
		// Permission 141 grants every room. Otherwise the user needs permission 140 and must be
		// the session user on the room's PC.
		boolean enabled = user.hasPermission(141);

		// Huoneessa kirjautuneena olevan käyttäjän oikeudet
		if(!enabled) {
			// Käyttäjä
			CUser userInRoom = getUserInRoom(room);
			boolean usersSame = false;

			if(userInRoom != null && user != null) {
				if(userInRoom.getPersonID() == user.getPersonID()) usersSame = true;
			}
			boolean hasPermission = user.hasPermission(140);

			if(usersSame && hasPermission) {
				enabled = true;
			}
		}

		return enabled;
	}

	/**
	Palautetaan käyttäjä, joka on kirjautuneena annetun huoneen PC:llä
	@param room huone, josta kysytään käyttäjää
	@return käyttäjä tai null
	*/
	private CUser getUserInRoom(Room room) {
		if(room == null) return null;

		LinkedList<CDevice> deviceList = getDevices(room);
		CDevice pc = null;

		// Only the first type 1 device in the room is used. Its session is read from the cache
		// without a refresh.
		for(CDevice device : deviceList) {
			if(device.getDeviceType() == 1) {
				pc = device;
				break;
			}
		}

		CUser user = null;
		if(pc != null) {
			CSessionData session = getSession(pc, false);
			if(session != null) {
				// Session käyttäjä
				user = session.m_CUser;
			}
		}
		return user;
	}

	/**
	Palauttaa tämän asiakasohjelman PC:n sijainnin
	@return sijaintihuone | null jos ei onnistu
	*/
	public Room getClientInstancesRoom() {
		// Paikallisen asiakasohjelman sijainti
		Room curRoom = null;

		Device pc = null;

		try {
			m_Semaphore.acquire();
			pc = m_ResourceProxy.getClientPC();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("MonitoringPoll: getClientInstancesRoom(): ",e);
		} finally {
			m_Semaphore.release();
		}

		// Returns null if the client PC could not be fetched. It also returns null when its room
		// ID matches no cached room.
		if(pc == null) return null;

		// Kohdehuoneen ID
		int roomID = pc.getRoomID();

		/* Haetaan vastaava huone */
		LinkedList<Room> roomList = getRooms();
		if(roomList != null) {
			Iterator roomIt = roomList.iterator();
			while(roomIt.hasNext()) {
				Room room = (Room)roomIt.next();
				if(room.getRoomID() == roomID) {
					curRoom = room;
					break;
				}
			}
		}
		return curRoom;
	}

	/**
	Palauttaa kaikki tietyssä huoneessa sijaitsevat laitteet
	@param room huone
	@return huoneen laitteet
	*/
	private LinkedList<CDevice> getDevices(Room room) {
		if(room != null) return getDevices(room.getRoomID());
		else return new LinkedList<CDevice>();
	}

	/**
	Palauttaa kaikki tietyssä huoneessa sijaitsevat laitteet
	@param roomID
	@return huoneen laitteet
	*/
	private LinkedList<CDevice> getDevices(int roomID) {
		LinkedList<CDevice> ret = new LinkedList<CDevice>();
		for(CDevice device : m_CDevices) {
			if(device.getRoomID() == roomID) ret.add(device);
		}
		return ret;
	}

	/**
	Palauttaa kaikki työaseman huoneessa sijaitsevat laitteet
	@return kaikki huoneen laitteet
	*/
	private LinkedList<CDevice> getDevicesInCurrentRoom() {
		LinkedList<CDevice> devices = new LinkedList<CDevice>();

		// Uses the workstation taken at construction. Without one the result is an empty list.
		if(m_Workstation != null) {
			if(m_CDevices == null) updateData();
			int roomId = m_Workstation.getRoomID();
			devices = getDevices(roomId);
		}
		return devices;
	}

	public Device getClientWorkstation() {
		return m_Workstation;
	}

	/**
	Palauttaa laitteen (CDevice) sessiota kuvaavan CSessionData-olion
	@param device tarkasteltava laite
	@param forceUpdate päivitetäänkö data ennen hakua
	@return mikäli null niin sessiota ei löydy

	*/
	public CSessionData getSession(CDevice device, boolean forceUpdate) {
		// A forced update runs the full updateData, which also refreshes rooms and trigger
		// messages and may fire poll events.
		if(m_Sessions == null || forceUpdate) {
			updateData();
			if(m_Sessions == null) return null;
		}
		int id = device.getDeviceID();
		for(CSessionData session : m_Sessions) {
			// Matches on the session's client PC device ID. Sessions without a PC are skipped.
			if(session.m_ClientPC != null) if(id == session.m_ClientPC.getDeviceID()) return session;
		}
		return null;
	}

	/**
	Verrataan annettua huonelistaa nykyiseen huonelistaan
	@param updatedList uusi huonelista
	@return true jos sisältö ei täsmää
	*/
	private boolean roomListChanged(LinkedList<Room> updatedList) {
		// When the sizes match, rooms are paired by ID and compared on position, case-insensitive
		// name and layout orientation.
		if(m_Rooms == null || m_Rooms.size() != updatedList.size()) {
			return true;
		} else {
			for(Room r1 : m_Rooms) {
				boolean found = false;
				for(Room r2 : updatedList) {
					// Sijainti, nimi tai asettelu muuttunut
					if(r1.getRoomID() == r2.getRoomID()) {
						found = true;
						if(r1.getX() != r2.getX() || r1.getY() != r2.getY()
							|| !r1.getRoomName().equalsIgnoreCase(r2.getRoomName())
							|| r1.getLayoutOrientation() != r2.getLayoutOrientation()
						) return true;
					}
				}
				if(!found) return true;
			}
		}
		return false;
	}

	/**
	Verrataan annettua laitelistaa nykyiseen laitelistaan
	@param updatedList uusi laitelista
	@return Listauksen laitteet, joiden status on muuttunut
	*/
	private LinkedList<CDevice> deviceStatusChanged(LinkedList<CDevice> updatedList) {

		LinkedList<CDevice> retval = new LinkedList<CDevice>();
		// Compares every old device with every new one by ID. The result holds the new objects
		// whose status differs.
		for(CDevice d1 : m_CDevices) {	// vanha device
			for(CDevice d2 : updatedList) {	// uusi device
				if(d1.getDeviceID() == d2.getDeviceID() && d1.getDeviceStatus() != d2.getDeviceStatus()) {
					retval.add(d2);	// tietokannan listasta päivitetty device
				}
			}
		}
		return retval;
	}

	/**
	Verrataan annettua laitelistaa nykyiseen laitelistaan
	@param updatedList uusi laitelista
	@return Listauksen laitteet, joiden huone on muuttunut
	*/
	private LinkedList<CDevice> deviceRoomChanged(LinkedList<CDevice> updatedList) {
		LinkedList<CDevice> retval = new LinkedList<CDevice>();
		// Same pairing as deviceStatusChanged, but the result holds new objects whose room ID
		// differs.
		for(CDevice d1 : m_CDevices) {	// vanha device
			for(CDevice d2 : updatedList) {	// uusi device
				if(d1.getDeviceID() == d2.getDeviceID() && d1.getRoomID() != d2.getRoomID()) {
					retval.add(d2);	// tietokannan listasta päivitetty device
				}
			}
		}
		return retval;
	}

	@Override
	protected void updateData() {
		updateDevices();

		updateRooms();

		updateTriggerMessages();
	}

	protected void updateTriggerMessages() {
		LinkedList<TriggerMessage> newMsgs = new LinkedList<TriggerMessage>();
		boolean bFireEvent = false;
		try {
			m_Semaphore.acquire();
			LinkedList<TriggerMessage> trigMsgs = m_ResourceProxy.getTriggerMessages(102);
			for(TriggerMessage msg : trigMsgs) {
				// Vertaa vanhoihin hälytyksiin, uudet ilmoitetaan
				boolean bOldMessage = false;
				for(TriggerMessage oldMsg : m_TriggerMessages) {
					// A message counts as already seen only when trigger ID, timestamp and device
					// ID all match. Only unseen ones go into event 6.
					if(msg.m_triggerID == oldMsg.m_triggerID && msg.m_timestamp == oldMsg.m_timestamp && msg.m_deviceID == oldMsg.m_deviceID)
						bOldMessage = true;
				}
				if(!bOldMessage) {
					newMsgs.add(msg);
					bFireEvent = true;
				}
			}
			if(bFireEvent) {
				PollEvent event = new PollEvent(this,6, newMsgs);
				firePollEvent(event);
			}
			// Replaced by the full fetched list, so messages no longer returned by the server stop
			// counting as seen.
			m_TriggerMessages = trigMsgs;
		} catch(Exception ex) {
			ex.printStackTrace();
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to fetch TriggerMessages " + ex,true);

			exceptionWhilePolling(ex, this);
			return;
		} finally {
			m_Semaphore.release();
		}
	}

	/**
	Merkitsee laitteen päivitettäväksi seuraavalla ratakäynnillä. Laite poistuu
	listalta, kun se on päivitetty.
	@param deviceID
	*/
	public void forceUpdateDevice(int deviceID) {
		if(m_ForceUpdateDevices == null) {
			m_ForceUpdateDevices = new LinkedList<Integer>();
		}
		// Duplicate IDs are ignored, so each device is queued at most once.
		if(!m_ForceUpdateDevices.contains(deviceID)) {
			m_ForceUpdateDevices.add(deviceID);
		}
	}

	/**
	Päivittää m_CDevices-listauksen tietokannan laitelistauksen tiedoilla
	*/
	protected void updateDevices() {
		LinkedList<CDevice> deviceList = null;

		if (m_CDevices == null) {
			return;
		}
		try {
			m_Semaphore.acquire();

			// päivitetään laitelista
			deviceList = m_ResourceProxy.getCDevices(m_CDevices);

			// päivitetään myös sessiolista
			m_Sessions = m_ResourceProxy.getSessions();

			// poistetaan duplikaattiasiakkaat: kustakin PC:stä jätetään listan viimeinen sessio
			CSessionData[] arr = new CSessionData[m_Sessions.size()];
			// Keeps one session per client PC, the last one for that PC in the server's order. The
			// output follows the order in which each PC first appears. Sessions with no PC or with
			// a PC ID of 0 or less are dropped. Example: [A(pc 7), B(pc 9), C(pc 7)] gives [C, B].
			m_Sessions.toArray(arr);
			int arrsize = arr.length;
			LinkedList<Integer> ids = new LinkedList<Integer>();
			LinkedList<CSessionData> uniques = new LinkedList<CSessionData>();

			for(CSessionData csd : m_Sessions) {

				int pc = -1;
				if(csd.m_ClientPC != null) {
					pc = csd.m_ClientPC.getDeviceID();
				}

				if(pc > 0) {
					Integer did = new Integer(pc);
					if(!ids.contains(did)) {
						ids.add(did);
						for(int i=arrsize-1; i>=0; i--) {
							if(arr[i].m_ClientPC != null && arr[i].m_ClientPC.getDeviceID() == pc) {
								uniques.add(arr[i]);
								break;
							}
						}
					}
				}
			}

			m_Sessions = uniques;

		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to fetch CDevices " + ex, true);
			deviceList = null;
			exceptionWhilePolling(ex, this);
		} finally {
			m_Semaphore.release();
		}

		if(deviceList == null) return;

		/********************************************************
		 * ARVIOIDAAN SESSIOLISTALLA PC-LAITTEIDEN STATUS        *
		 ********************************************************/

		for(CDevice cd : deviceList) {
			// Vain PC-laitteet (vain näillä on sessioita - potilas ja käyttäjä)
			if(cd.getDeviceType() == 1) {
				CSessionData session = getSession(cd, false);
				// Sessio
				if(session != null) {
					// Status 'potilas'
					if(session.m_CPatient != null) cd.setDeviceStatus(5);
					else if(session.m_CUser != null) cd.setDeviceStatus(4);
					else cd.setDeviceStatus(2);
				} else {
					cd.setDeviceStatus(1);
				}
			}
		}
		/*******************************************************/
		boolean wholeListUpdated = false;
		// Listan koko on muuttunut
		if(deviceList != null && m_CDevices.size() != deviceList.size()) {
			// Fetch all devices
			m_CDevices = deviceList;
			wholeListUpdated = true;
			PollEvent event = new PollEvent(this,2, m_CDevices);
			firePollEvent(event);
		} else {
			/** verrataan kantalistausta laitelistaan ja valitaan
			listaukseen vain ne laitteet, joiden huone on muuttunut
			*/
			LinkedList<CDevice> roomChangedList = deviceRoomChanged(deviceList);
			if(deviceList != null && roomChangedList != null && roomChangedList.size() > 0) {
				// Fetch all devices
				m_CDevices = deviceList;
				wholeListUpdated = true;

				PollEvent event = new PollEvent(this, 2, m_CDevices);
				firePollEvent(event);
			} else {
				LinkedList<CDevice> statusChangedList = deviceStatusChanged(deviceList);
				if(statusChangedList != null && statusChangedList.size() > 0) {
					/** Jonkin laitteen status on muuttunut - fetch all devices */
					if(deviceList != null) {
						// Fetch all devices
						m_CDevices = deviceList;
						wholeListUpdated = true;
					}
					PollEvent event = new PollEvent(this,5, statusChangedList);
					firePollEvent(event);
				}
			}
		}

		// If nothing changed, the old CDevice objects stay and the fetched list is discarded,
		// except for forced devices. Forced IDs missing from the fetch stay queued for a later
		// cycle. The queue is also left alone in any cycle that replaces the whole list.
		if(!wholeListUpdated) {
			if(deviceList != null && m_ForceUpdateDevices != null && m_ForceUpdateDevices.size() > 0) {
				try {
					boolean fireEvent = false;
					ListIterator itr = m_ForceUpdateDevices.listIterator();
					while(itr.hasNext()) {
						Integer deviceID = (Integer)itr.next();
						CDevice newDevice = findDeviceFromList(deviceID, deviceList);
						if(newDevice != null) {
							// Poista vanha
							CDevice oldDevice = findDeviceFromList(deviceID, m_CDevices);
							if(oldDevice != null) m_CDevices.remove(oldDevice);
							// Lisää uusi
							m_CDevices.add(newDevice);
							itr.remove();
							fireEvent = true;
						}
					}
					if(fireEvent) {
						PollEvent event = new PollEvent(this,2, m_CDevices);
						firePollEvent(event);
					}
				} catch(Exception ex) {
					RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to update CDevice by force. ", ex);
					exceptionWhilePolling(ex, this);
				}
			}
		}
	}

	private CDevice findDeviceFromList(int deviceID, LinkedList<CDevice> deviceList) {
		CDevice foundDevice = null;
		if(deviceList != null && deviceList.size()>0) {
			Iterator devIt = deviceList.iterator();
			while(devIt.hasNext()) {
				CDevice dev = (CDevice)devIt.next();
				if(dev.getDeviceID()==deviceID) {
					foundDevice = dev;
					break;
				}
			}
		}
		return foundDevice;
	}

	/**
	Haetaan huonelista ja ilmoitetaan muutoksista PollEvent-oliolla
	*/
	protected void updateRooms() {
		try {
			m_Semaphore.acquire();
			LinkedList<Room> roomList = m_ResourceProxy.getRooms(new Room());
			// onko huonelista muuttunut
			if(roomListChanged(roomList)) {
				m_Rooms = roomList;
				PollEvent event = new PollEvent(this,4, m_Rooms);
				firePollEvent(event);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to fetch Rooms " + ex,true);
			exceptionWhilePolling(ex, this);
			return;
		} finally {
			m_Semaphore.release();
		}
	}

	/**
	Poistaa annetun laitteen annetun tyyppiset hälytykset
	*/
	public void removeTriggerAlerts(int triggerType, int deviceID) {
		try {
			m_Semaphore.acquire();
			m_ResourceProxy.removeTriggerAlerts(triggerType,deviceID);
		} catch(Exception ex) {
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to remove usage alerts from device: "+deviceID, ex);
		} finally {
			m_Semaphore.release();
		}
		updateData();
	}

	/**
	@param triggerType hälytyksen tyyppi
	@param deviceID laitteen deviceID
	@return laitteen annetun tyyppiset hälytykset tai null virheen sattuessa
	*/
	public LinkedList<TriggerMessage> getTriggerMessage(int triggerType, int deviceID) {
		LinkedList<TriggerMessage> msgs = null;
		try {
			m_Semaphore.acquire();
			msgs = m_ResourceProxy.getTriggerMessage(triggerType, deviceID);
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: Failed to remove usage alerts from device: " + deviceID, ex);
		} finally {
			m_Semaphore.release();
		}
		return msgs;
	}


	/**
	Hakee tietokannasta kaikki triggerit
	@return Triggerilistaus
	*/
	public LinkedList<TriggerParameters> getTriggers() {
		LinkedList<TriggerParameters> triggerList = null;
		try {
			m_Semaphore.acquire();
			triggerList = m_ResourceProxy.getTriggers();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: getTriggers: ", e);
		} finally {
			m_Semaphore.release();
		}
		return triggerList;
	}

	/**
	Palauttaa käyttäjän m_UserSettings
	@param personId etsittävä käyttäjän id
	@param includeGlobals ovatko globaalit asetukset sallittuja
	@return
	*/
	public LinkedList<CUnitSett> getUserSettings(int personId, boolean includeGlobals) {
		updateUnitSettings();
		return findUnitSettings(m_UserSettings, personId, includeGlobals);
	}

	/**
	Palauttaa käyttäjän m_ConfigSettings
	@param personId etsittävä käyttäjän id
	@param includeGlobals ovatko globaalit asetukset sallittuja
	@return
	*/
	public LinkedList<CUnitSett> getConfigSettings(int personId, boolean includeGlobals) {
		updateUnitSettings();
		return findUnitSettings(m_ConfigSettings, personId, includeGlobals);
	}

	/**
	Palauttaa kaikki config-asetukset
	@return listaus
	*/
	public LinkedList<CUnitSett> getConfigSettings() {
		updateUnitSettings();
		return m_ConfigSettings;
	}

	/**
	Hakee listasta käyttäjän asetukset ja tarvittaessa globaalit asetukset
	@param searchList haettava listaus
	@param personId käyttäjän ID
	@param includeGlobals otetaanko globaalit asetukset mukaan
	@return haun tuloksena muodostettu luettelo
	*/
	private LinkedList<CUnitSett> findUnitSettings(LinkedList<CUnitSett> searchList, int personId, boolean includeGlobals) {
		LinkedList<CUnitSett> list = new LinkedList<CUnitSett>();
		if(searchList != null) {
			for(CUnitSett sett : searchList) {
				// A setting owned by the person is added once even if it is also global.
				if(sett.getOwner() == personId) list.add(sett);
				else {
					// Globaalit asetukset sallittu
					if(includeGlobals && sett.isGlobal()) list.add(sett);
				}
			}
		}
		return list;
	}


	/**
	Päivitetään käyttäjäasetuslistaus ja config-asetuslistaus
	*/
	private void updateUnitSettings() {
		LinkedList<CUnitSett> csettingsList = null;
		try {
			m_Semaphore.acquire();
			UnitSett query = new UnitSett();
			csettingsList = m_ResourceProxy.getUnitSettings(query);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RxClientResource MonitoringPoll: getUnitSettings: ", e);
		} finally {
			m_Semaphore.release();
		}

		// Both lists are rebuilt on every call. If the fetch fails they become empty rather than
		// keeping old data. Setting types other than 1 and 3 are dropped.
		m_UserSettings = new LinkedList<CUnitSett>();
		m_ConfigSettings = new LinkedList<CUnitSett>();
		if(csettingsList != null) {
			// Asetukset
			for(CUnitSett sett : csettingsList) {
				int type = sett.getSettingsType();
				if(type == 1) m_UserSettings.add(sett);	// käyttäjän
				else if(type == 3) m_ConfigSettings.add(sett);	// config
			}
		}
	}

	/**
	Tallentaa käyttäjäasetuksen ja siihen viittaavan config-asetuksen tietokantaan.
	Tarvittaessa asetus tallennetaan käyttäjän oletukseksi henkilöattribuuttina.
	@param cUserSett tallennettava käyttäjäasetus
	@param cConfigSett tallennettava config-asetus tai null
	@param saveAsDefault tallennetaanko asetus käyttäjän oletukseksi
	@return tallennettu käyttäjäasetus
	@throws Exception tallennuksen epäonnistuessa
	*/
	public CUnitSett insertUnitSettings(CUnitSett cUserSett, CUnitSett cConfigSett, boolean saveAsDefault) throws Exception {
		CUnitSett inserted = null;
		// Server exceptions reach the caller. The semaphore is still released.
		try {
			m_Semaphore.acquire();

			// Tallennetaan käyttäjäasetus
			inserted = m_ResourceProxy.insertUnitSettings(cUserSett);
			if(inserted != null) if(m_UserSettings != null) m_UserSettings.add(inserted);

			// Config-asetus viittaa ylhäällä tallennetun asetuksen settingId:hen
			if(cConfigSett != null && inserted != null) {
				cConfigSett.setReferenceSetting(inserted.getSettingId());
				CUnitSett inserted2 = m_ResourceProxy.insertUnitSettings(cConfigSett);
				if(inserted2 != null) if(m_ConfigSettings != null) m_ConfigSettings.add(inserted2);
			}

			// Tallennetaan settingId käyttäjän henkilöattribuuttiin oletukseksi
			if(saveAsDefault && m_CUser!= null && inserted != null) {
				CPerson person = m_CUser.getCPerson();
				PersonAttrib oldAtt = person.getAttrib(71);
				PersonAttrib newAtt = null;
				// Uusi attribuutti
				if(oldAtt == null) {
					newAtt = new PersonAttrib();
					newAtt.setAttribType(71);
					newAtt.setPersonID(person.getPersonID());
					newAtt.setUpdatedBy(person.getPersonID());
					newAtt.setIntValue(inserted.getSettingId());
					newAtt = m_ResourceProxy.insertPersonAttrib(newAtt);
				} else {
					// update
					newAtt = new PersonAttrib(oldAtt);
					newAtt.setUpdatedBy(person.getPersonID());
					newAtt.setIntValue(inserted.getSettingId());
					newAtt = m_ResourceProxy.updatePersonAttrib(oldAtt, newAtt);
				}
				person.replaceAttrib(newAtt);
			}
		} finally {
			m_Semaphore.release();
		}
		return inserted;
	}


	/**
	Poistaa annetun käyttäjäasetuksen ja siihen viittaavat config-asetukset (status 3).
	@param userSett käyttäjän asetukset
	@throws Exception päivityksen epäonnistuessa
	*/
	public void deleteUnitSettings(CUnitSett userSett) throws Exception {
		try {
			m_Semaphore.acquire();
			int origId = userSett.getSettingId();
			// Poista asetus
			UnitSett copy = new UnitSett(userSett.getUnitSettings());
			// Deletion is a status 3 update on a copy, and the row is not removed.
			copy.setStatus(3);
			CUnitSett delUserSett = new CUnitSett(copy);
			m_ResourceProxy.updateUnitSettings(userSett, delUserSett);

			// Poista mahdolliset viitteet
			if(m_ConfigSettings != null) {
				for(CUnitSett conf : m_ConfigSettings) {
					// Config-asetukset, jotka viittaavat poistettavaan asetukseen
					int refId = conf.getAttrIntVal(2);
					if(refId == origId) {
						copy = new UnitSett(conf.getUnitSettings());
						copy.setStatus(3);
						CUnitSett delRefSett = new CUnitSett(copy);
						m_ResourceProxy.updateUnitSettings(conf, delRefSett);
					}
				}
			}
		} finally {
			m_Semaphore.release();
		}
	}

	/**
	Päivittää asetukset
	@param oldSettings vanha olio
	@param newSettings päivitetty olio
	@throws Exception päivityksen epäonnistuessa
	*/
	public void updateUnitSettings(CUnitSett oldSettings, CUnitSett newSettings) throws Exception {
		try {
			m_Semaphore.acquire();
			m_ResourceProxy.updateUnitSettings(oldSettings, newSettings);
		} finally {
			m_Semaphore.release();
		}
	}


	/**
	Palautetaan luettelo päivitettävistä laitteista. Lista muodostetaan paikallisesta laitelistasta
	<br>deviceType == 2, status 2, 3 tai 6
	@return päivitettävät laitteet
	*/
	public LinkedList<UpdatableUnit> getUpdatableUnits() {
		if(m_UpdatableUnits == null) retrieveUpdatableUnits();
		return m_UpdatableUnits;
	}

	/**
	Muodostetaan päivitettävien laitteiden lista uudelleen
	@return päivitettävät laitteet
	*/
	public LinkedList<UpdatableUnit> getUpdatableUnitsFromDB() {
		// Clears versions so colour indices restart from 0. The units still come from the cached
		// device list.
		m_Versions.clear();
		retrieveUpdatableUnits();
		return m_UpdatableUnits;
	}

	/**
	Päivitetään m_UpdatableUnits ja m_Versions
	*/
	private void retrieveUpdatableUnits() {
		// Built only from the cached m_CDevices. Only type 2 devices with status 2, 3 or 6 are
		// included, and no server call is made.
		m_UpdatableUnits = new LinkedList<UpdatableUnit>();
		for(CDevice device : m_CDevices) {
			int status = device.getDeviceStatus();
			if(device.getDeviceType() == 2 && (
					status == 2 || status == 3 || status == 6)) {
					int unitID = device.getDeviceID();
					String name = device.getDeviceName();
					int port = 6811;
					String IP = "";
					StringTokenizer st = new StringTokenizer(device.getIpAddress(),":");
					if(st.hasMoreTokens()) {
						IP = st.nextToken();
						// IP:PORT
						if(st.hasMoreTokens()) port = Integer.valueOf(st.nextToken());
					}
					String version = device.getFirmwareVersion();
					if(!m_Versions.contains(version)) m_Versions.add(version);
					// The colour index is the version's position in m_Versions, by first
					// appearance. Versions "2.1", "2.3", "2.1" give 0, 1, 0. m_Versions is not
					// cleared here, so indices carry over unless the caller clears it first.
					int iColor = m_Versions.indexOf(version);
					UpdatableUnit updatable = new UpdatableUnit(	// device
							unitID,
							name,
							IP,
							port,
							version,
							iColor,
							false
					);
					m_UpdatableUnits.add(updatable);
				}
			}

	}

	/**
	* @return annetun kerroksen pohjakuva tai null
	* @throws Exception
	* @throws IOException
	* @throws RemoteException
	*/
	public BufferedImage getFloorPlanImage(int number) throws RemoteException, IOException, Exception {
		// No semaphore is taken here. Null bytes give null.
		byte[] arr = m_ResourceProxy.getFloorPlanImage(number);
		if(arr == null) return null;
		Image image = Toolkit.getDefaultToolkit().createImage(arr);
		return ScalableImage.toBufferedImage(image);
	}

	/**
	* @return onko annetun kerroksen pohjakuva olemassa
	* @throws Exception
	* @throws IOException
	* @throws RemoteException
	*/
	public boolean floorPlanImageExists(int number) throws RemoteException, IOException, Exception {
		return m_ResourceProxy.floorPlanImageExists(number);
	}
	/**
	* @return käyttäjän profiilikuva tai null
	*/
	public BufferedImage getUserPhoto(int personID) {
		if (m_ImagingProxy == null) {
			return null;
		}
		BufferedImage bi = null;
		ImageInfo imageInfo = new ImageInfo();
		// Type 4, subtype 10, with the person ID in the patient ID field. Any failure gives null,
		// and no semaphore is used here.
		imageInfo.setImageType(4);
		imageInfo.setImageSubType(10);
		imageInfo.setPatientID(personID);
		try {
			boolean getPixels = true;
			boolean resetImageArr = true;
			boolean getThumbnail = false;
			CImage cimage = m_ImagingProxy.getCImage(imageInfo, resetImageArr,getThumbnail);
			if(cimage != null) {
				CDecodedImage cdimage = new CDecodedImage(cimage);
				cdimage.decode(getPixels);
				boolean readOnly = true;
				bi = cdimage.getDisplayImage(readOnly);
			}
		} catch (Exception e) {
			// kuvaa ei saatu, palautetaan null
		}
		return bi;
	}


	/**
	Palauttaa ohjesivut nykyisellä kielellä
	@param devType sen ohjelman tyyppi, joka tarvitsee tietoja
	@return InfoPage-olioista koostuva luettelo
	*/
	public LinkedList<InfoPage> getInfoPages(int devType) {
		LinkedList<InfoPage> pages = null;
		try {
			m_Semaphore.acquire();
			Locale locale = RxRes.getLocale();
			// Only the language part of the locale is sent, for example "fi".
			pages = m_ResourceProxy.getInfoPages(locale.getLanguage(), devType);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("MonitoringPoll: getInfoPages(): ", e);
		} finally {
			m_Semaphore.release();
		}
		return pages;
	}

	/**
	Tallentaa diagnostiikkatapahtuman kantaan
	@param event tallennettava tapahtuma
	@throws Exception tallennuksen epäonnistuessa
	*/
	public void insertDiagnosticEvent(DiagnosticEvent event) throws Exception {
		try {
			m_Semaphore.acquire();
			m_ResourceProxy.insertDiagnosticEvent(event);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("MonitoringPoll: insertDiagnosticEvent(): ", e);
			// Logged and then rethrown to the caller.
			throw e;
		} finally {
			m_Semaphore.release();
		}
	}

	/**
	Hae annetun aikavälin ergonomiatapahtumat
	@param unitID Unitin ID, jota etsitään
	@param lowTime aikavälin alku
	@param highTime aikavälin loppu
	@return tapahtumaluettelo (tyhjä, jos hakua ei saatu)
	*/
	public LinkedList<ErgoEvent> getErgoEvents(int unitID, long lowTime, long highTime) {
		LinkedList<ErgoEvent> events = null;
		try {
			m_Semaphore.acquire();
			events = m_ResourceProxy.getErgoEvents(unitID, lowTime, highTime);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("MonitoringPoll: getErgoEvents(): ", e);
		} finally {
			m_Semaphore.release();
		}
		// Never returns null, even when the fetch fails.
		if(events==null) events = new LinkedList<ErgoEvent>();
		return events;
	}
}
