/*
 * Clinic monitoring view built on a MonitoringPoll. The constructor loads floor 1's plan image if
 * there is one, lays out the plan, the user card, the legend and the update panel, and fills the
 * units before it registers for poll events. Each event is handled on the Swing event thread:
 * device and device-state events reload the units, and every event repaints the plan. The inner
 * Plan component draws the rooms and devices of floor 1 from the poll and hit-tests clicks against
 * the same room rectangles. A click fills the user card, and a double click also notifies the
 * enter-room listeners.
 */
package vallanix.monitoring;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import vallanix.diagnostics.PollEvent;
import vallanix.diagnostics.PollListener;
import vallanix.monitoring.IconFactory.IconType;

import ralradex.tools.RxLogWriter;

import romexis_lib_resource.types.CDevice;
import romexis_lib_resource.types.CSessionData;
import romexis_lib_resource.typesg.Room;

/**
 * The clinic overview: the first floor's plan with its rooms and the state of their devices, the
 * user of the room last clicked and the firmware update of the units. A double click enters a
 * room.
 */
public class MonitoringPanel extends JPanel implements PollListener {
	private static final IconType ICONS = IconType.SMALL_PAINTED;
	private final MonitoringPoll m_Poll;
	private final LinkedList<EnterRoomListener> m_Listeners = new LinkedList<EnterRoomListener>();
	private final SoftwareUpdatePanel m_UpdatePanel;
	private final StudentCard m_UserCard = new StudentCard();
	private final Plan m_Plan = new Plan();
	/**
	 * Stays null when floor 1 has no image or loading it failed, and the plan then draws only the
	 * rooms.
	 */
	private BufferedImage m_PlanImage;

	public MonitoringPanel(Frame frame, MonitoringPoll poll) {
		super(new BorderLayout());
		m_Poll = poll;
		// the rooms are read once here; the poll then reports their changes
		poll.getRooms();
		try {
			if (poll.floorPlanImageExists(1))
				m_PlanImage = poll.getFloorPlanImage(1);
		} catch (Exception e) {
			// A failing image is only logged, so the panel still opens without a background.
			RxLogWriter.writeLogMsg("MonitoringPanel: floor plan: ", e);
		}
		m_UpdatePanel = new SoftwareUpdatePanel(frame, poll, this);
		JPanel side = new JPanel(new BorderLayout());
		side.add(m_UserCard, BorderLayout.NORTH);
		side.add(IconFactory.getLegend(true, ICONS), BorderLayout.SOUTH);
		add(new JScrollPane(m_Plan), BorderLayout.CENTER);
		add(side, BorderLayout.EAST);
		add(m_UpdatePanel, BorderLayout.SOUTH);
		// Units are loaded before the listener is registered, so the update panel is filled before
		// any poll event can arrive.
		updateUnits();
		poll.addPollListener(this);
	}

	public void addEnterRoomListener(EnterRoomListener listener) {
		m_Listeners.add(listener);
	}

	/** The rooms: 2 devices, 4 rooms, 5 device states, 6 alerts. */
	public void pollResultChanged(PollEvent event) {
		// The work is posted to the Swing event thread, because it touches components.
		SwingUtilities.invokeLater(() -> {
			// Only these two kinds reload the units from the database. All other kinds only need a
			// repaint.
			if (event.getWhat() == 2 || event.getWhat() == 5)
				updateUnits();
			m_Plan.repaint();
		});
	}

	private void updateUnits() {
		// The same list goes to both UnitSelectionController and the update panel, so they agree
		// on which units exist.
		LinkedList<UpdatableUnit> units = m_Poll.getUpdatableUnitsFromDB();
		UnitSelectionController.setUpdatableUnits(units);
		m_UpdatePanel.setUpdatableUnits(units);
		m_UpdatePanel.setVersions(m_Poll.getVersionList());
	}

	/** Devices of the room. */
	LinkedList<CDevice> getDevices(Room room) {
		LinkedList<CDevice> devices = new LinkedList<CDevice>();
		// Every device is scanned for every room. paintComponent calls this once per room on each
		// repaint, so the cost is rooms times devices.
		for (CDevice d : m_Poll.getCDevices())
			if (d.getRoomID() == room.getRoomID())
				devices.add(d);
		return devices;
	}

	private Rectangle roomBounds(Room room) {
		int w = IconFactory.getRoomWidth(room.getLayoutOrientation(), ICONS);
		int h = IconFactory.getRoomHeight(room.getLayoutOrientation(), ICONS);
		// The room's x and y are its centre. For example, a 80 by 60 room at (200, 150) gives the
		// rectangle (160, 120, 80, 60).
		return new Rectangle(room.getX() - w / 2, room.getY() - h / 2, w, h);
	}

	private void roomClicked(Room room, boolean enter) {
		LinkedList<CDevice> devices = getDevices(room);
		// The card is cleared first, so a room with no PC user leaves it empty.
		m_UserCard.clear();
		for (CDevice d : devices) {
			// Only PC devices are asked for a session. Any other device type counts as having no
			// user.
			CSessionData session = d.getDeviceType() == IconFactory.TYPE_PC ? m_Poll.getSession(d, false) : null;
			if (session != null && session.m_CUser != null) {
				BufferedImage photo = m_Poll.getUserPhoto(session.m_CUser.getPersonID());
				// no photo: a blank one carries the name
				m_UserCard.setPhoto(session.m_CUser.getCPerson(), photo != null ? photo : new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB));
				// The first PC with a logged-in user wins, and any others in the room are ignored.
				break;
			}
		}
		if (enter) {
			EnterRoomEvent e = new EnterRoomEvent(room, devices);
			// Two passes over the listeners: every listener gets roomEntryComing with the same
			// event before any listener gets enteredRoom.
			for (EnterRoomListener l : m_Listeners)
				l.roomEntryComing(e);
			for (EnterRoomListener l : m_Listeners)
				l.enteredRoom(e);
		}
	}

	private class Plan extends JComponent {
		Plan() {
			setPreferredSize(new Dimension(640, 480));
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Rooms are read again on every click, so the hit test matches what was last
					// painted. Overlapping rooms are each handled.
					LinkedList<Room> rooms = m_Poll.getRooms(1);
					if (rooms != null)
						for (Room room : rooms)
							if (roomBounds(room).contains(e.getPoint()))
								roomClicked(room, e.getClickCount() == 2);
				}
			});
		}

		protected void paintComponent(Graphics g) {
			// The image is drawn unscaled at the origin, and room coordinates are taken in the
			// same pixel space.
			if (m_PlanImage != null)
				g.drawImage(m_PlanImage, 0, 0, null);
			LinkedList<Room> rooms = m_Poll.getRooms(1);
			if (rooms == null)
				return;
			for (Room room : rooms) {
				int orientation = room.getLayoutOrientation();
				Rectangle r = roomBounds(room);
				IconFactory.createRoomIcon(orientation, ICONS).paintIcon(this, g, r.x, r.y);
				// The room name sits 2 pixels above the top edge of its icon.
				g.drawString(room.getRoomName(), r.x, r.y - 2);
				Point center = new Point(room.getX(), room.getY());
				for (CDevice d : getDevices(room)) {
					// PCs and all other devices get different slots around the room centre, so the
					// two do not overlap.
					int position = d.getDeviceType() == IconFactory.TYPE_PC ? IconFactory.POSITION_PC : IconFactory.POSITION_UNIT;
					Point p = IconFactory.getDeviceLocation(position, center, orientation, ICONS);
					IconFactory.getDeviceIcon(d, ICONS).paintIcon(this, g, p.x, p.y);
				}
			}
		}
	}
}
