/*
 * Builds the images and cursors for a monitoring view that shows PCs, units and x-ray devices
 * placed inside rooms, and computes where each device sits in a room. Device images are either
 * loaded from resource files chosen by device type, status code and IconType, or painted at
 * runtime. LARGE_MODERN images are composed from a base image plus a status light loaded from
 * resources. Room outlines and composed large images are kept in static Hashtable caches, and
 * cursors are built once and held in static fields, so all callers share the same objects. Room
 * size, device placement and painted image size all derive from getIconWidth/getIconHeight and the
 * shared margin, so changing an icon size moves every layout computation with it.
 */
package vallanix.monitoring;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import vallanix.res.DiagResource;
import vallanix.res.ResResource;

import romexis_lib_resource.types.CDevice;

public class IconFactory
{

	/**
	 * Device type codes; getDeviceIcon compares them against the device object's reported type,
	 * and getIcon and getCursor compare them against their type argument.
	 */
	public static final int TYPE_PC = 1;
	public static final int TYPE_UNIT = 2;
	public static final int TYPE_XRAY = 3;
	private static final int NEXT = 4;
	/**
	 * Room type codes continue after the device codes, so TYPE_ROOM_VERTICAL is 4,
	 * TYPE_ROOM_HORIZONTAL 5 and TYPE_UNKNOWN 6.
	 */
	public static final int TYPE_ROOM_VERTICAL = NEXT;

	public static final int TYPE_ROOM_HORIZONTAL = (NEXT + 1);

	public static final int TYPE_UNKNOWN = (NEXT + 2);

	/**
	 * The plain orientations lay out two icon slots along one axis; the _EXT variants lay out
	 * three (see getRoomWidth and getRoomHeight).
	 */
	public static final int ORIENTATION_VERTICAL = 0;
	public static final int ORIENTATION_HORIZONTAL = 1;
	public static final int ORIENTATION_VERTICAL_EXT = 2;
	public static final int ORIENTATION_HORIZONTAL_EXT = 3;

	/**
	 * Slot indexes within a room, read by getDeviceLocation; POSITION_UNIT and POSITION_XRAY share
	 * the value 2, so a unit and an x-ray device get the same slot offset.
	 */
	public static final int POSITION_PC = 1;
	public static final int POSITION_UNIT = 2;
	public static final int POSITION_XRAY = 2;
	public static final int POSITION_SECOND_PC = 3;

	// Colors
	public static final Color COLOR_DEAD = Color.DARK_GRAY;
	/**
	 * Fill colors chosen by status code in getColor; COLOR_OK and COLOR_USER are both green, so
	 * statuses 2 and 4 paint alike.
	 */
	public static final Color COLOR_OK = Color.GREEN;
	public static final Color COLOR_USER = Color.GREEN;
	public static final Color COLOR_PATIENT = Color.YELLOW;
	public static final Color COLOR_ERROR = Color.RED;
	public static final Color COLOR_TRIGGERED = Color.ORANGE;
	public static final Color COLOR_LINE = Color.BLACK;
	public static final Color COLOR_UNKNOWN = Color.LIGHT_GRAY;
	/**
	 * Outline color for selected room icons; unselected rooms and all cursors use COLOR_LINE.
	 */
	public static final Color COLOR_SELECTED = Color.RED;

	/**
	 * Hashtable key for the icon caches. Room keys set only type and orientation, and device keys
	 * set only type, device type and status; the fields a constructor does not set keep -1.
	 */
	static class CacheKey
	{
		IconType m_type = null;
		int m_orientation = -1;
		int m_status = -1;
		int m_devType = -1;

		public CacheKey(IconType type, int orientation)
		{
			m_type = type;
			m_orientation = orientation;
		}

		public CacheKey(IconType type, int devType, int status)
		{
			m_type = type;
			m_devType = devType;
			m_status = status;
		}

		/**
		 * Equal only when all four fields match; m_type is an enum, so == compares the constant
		 * itself.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof CacheKey)
			{
				CacheKey oKey = (CacheKey) o;
				if (oKey.m_orientation == m_orientation && oKey.m_type == m_type && oKey.m_devType == m_devType
						&& oKey.m_status == m_status)
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Uses only fields that equals compares, so equal keys hash alike. A room key hashes to
		 * orientation * (-1) * (-1), e.g. horizontal gives 1. A device key hashes to -devType *
		 * status, e.g. a unit with status 3 gives -6. A vertical room or any status-0 device
		 * hashes to 0, so those keys share a bucket.
		 */
		@Override
		public int hashCode()
		{
			return m_orientation * m_devType * m_status;
		}
	}

	// Sizes of icons and cursors
	private static int m_Margin = 4;

	/**
	 * Side length of the shape drawn into the PC, unit and x-ray cursors, and the basis of their
	 * (8,8) hotspot; the cursor image itself takes whatever size the toolkit returns.
	 */
	private static int m_CursorIconSize = 16;

	/**
	 * Each cursor is created on first request and then reused for the life of the class.
	 */
	private static Cursor m_RoomCursorVertical = null;
	private static Cursor m_RoomCursorHorizontal = null;

	private static Cursor m_PCCursor = null;
	private static Cursor m_XrayCursor = null;
	private static Cursor m_UnitCursor = null;

	/**
	 * Unselected room outlines keyed by IconType and orientation.
	 */
	private static Hashtable<CacheKey, ImageIcon> m_roomIconCache = new Hashtable<CacheKey, ImageIcon>();

	/**
	 * Selected outlines use the same keys as m_roomIconCache, so they need their own table to keep
	 * both colors.
	 */
	private static Hashtable<CacheKey, ImageIcon> m_selectedRoomIconCache = new Hashtable<CacheKey, ImageIcon>();

	/**
	 * Composed LARGE_MODERN device images keyed by IconType, device type and status; icons of
	 * other kinds are not stored here.
	 */
	private static Hashtable<CacheKey, ImageIcon> m_largeIconCache = new Hashtable<CacheKey, ImageIcon>();

	/**
	 * In getIconName, SMALL_ICON selects the older resource name set, and every other kind goes
	 * through getModernIconName.
	 */
	public static enum IconType
	{
		SMALL_ICON, SMALL_PAINTED, SMALL_MODERN_LIGHT, SMALL_MODERN_DEVICE, LARGE_MODERN;
	}

	/**
	 * Palette filled on first use by getRandomColor; NUMBER_COLORS fixes both its length and the
	 * wrap range for indexes.
	 */
	private static Color m_RandomColors[] = null;
	private static int NUMBER_COLORS = 10;

	// bottoms
	private static final ImageIcon I_BOTTOM_LARGE_MODERN_XRAY = ResResource.loadIcon("cli_too_xray.png");
	/**
	 * Base images for LARGE_MODERN icons, loaded once at class initialization; the unit base image
	 * also sets the size reported for every LARGE_MODERN icon.
	 */
	private static final ImageIcon I_BOTTOM_LARGE_MODERN_PC = ResResource.loadIcon("cli_too_pc.png");
	private static final ImageIcon I_BOTTOM_LARGE_MODERN_UNIT = ResResource.loadIcon("cli_too_unit.png");

	/**
	 * Horizontal rooms hold two icons side by side with a 1-pixel gap, horizontal-ext rooms hold
	 * three, and every other orientation is one icon wide, all plus one margin on each side. With
	 * SMALL_ICON, horizontal gives 2*16+1+8 = 41 and vertical gives 16+8 = 24.
	 */
	public static int getRoomWidth(int orientation, IconType type)
	{
		switch (orientation)
		{
		case ORIENTATION_HORIZONTAL:
			return 2 * getIconWidth(type) + 1 + 2 * m_Margin;
		case ORIENTATION_HORIZONTAL_EXT:
			return 3 * getIconWidth(type) + 1 + 2 * m_Margin;
		default:
			return getIconWidth(type) + 2 * m_Margin;
		}
	}

	/**
	 * Mirror of getRoomWidth on the vertical axis. A vertical SMALL_ICON room is 24 wide by 41
	 * tall, and a vertical-ext SMALL_MODERN_DEVICE room is 3*20+1+8 = 69 tall.
	 */
	public static int getRoomHeight(int orientation, IconType type)
	{
		switch (orientation)
		{
		case ORIENTATION_VERTICAL:
			return 2 * getIconHeight(type) + 1 + 2 * m_Margin;

		case ORIENTATION_VERTICAL_EXT:
			return 3 * getIconHeight(type) + 1 + 2 * m_Margin;

		default:
			return getIconHeight(type) + 2 * m_Margin;
		}
	}

	/**
	 * Builds the outline on first request and returns the same cached ImageIcon instance on every
	 * later call with this size.
	 */
	public static ImageIcon createRoomIcon(int orientation, IconType type)
	{
		CacheKey key = new CacheKey(type, orientation);
		ImageIcon icon = m_roomIconCache.get(key);
		if (icon == null)
		{
			icon = getRoomIcon(orientation, COLOR_LINE, type);
			m_roomIconCache.put(key, icon);
		}
		return icon;
	}

	/**
	 * Same as createRoomIcon, but outlined in COLOR_SELECTED and cached in its own table.
	 */
	public static ImageIcon createSelectedRoomIcon(int orientation, IconType type)
	{
		CacheKey key = new CacheKey(type, orientation);
		ImageIcon icon = m_selectedRoomIconCache.get(key);
		if (icon == null)
		{
			icon = getRoomIcon(orientation, COLOR_SELECTED, type);
			m_selectedRoomIconCache.put(key, icon);
		}
		return icon;
	}

	/**
	 * Draws a 2-pixel outline on an image the size of the room. The rectangle starts at (1,1) and
	 * is shrunk by 2 because a stroke is centred on its path. A 2-pixel line at x=1 spans x=0 to
	 * x=2, so the outline stays inside the image on every side.
	 */
	private static ImageIcon getRoomIcon(int orientation, Color color, IconType type)
	{
		int width = getRoomWidth(orientation, type);
		int height = getRoomHeight(orientation, type);

		// A new TYPE_4BYTE_ABGR image starts fully transparent, so only the outline shows.
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();

		Rectangle2D.Double rectout = new Rectangle2D.Double(1, 1, width - 2, height - 2);

		g.setColor(color);
		g.setStroke(new BasicStroke(2));
		g.draw(rectout);
		return new ImageIcon(bi);
	}

	/**
	 * Dispatches on device type; any code other than PC, unit or x-ray yields null.
	 */
	public static ImageIcon createDeviceIcon(int type, int status, IconType iconType)
	{
		if (type == TYPE_PC)
		{
			return createPCIcon(status, iconType);
		}
		else if (type == TYPE_UNIT)
		{
			return createUnitIcon(status, iconType);
		}
		else if (type == TYPE_XRAY)
		{
			return createXrayIcon(status, iconType);
		}
		return null;
	}

	/**
	 * Kinds other than LARGE_MODERN load a resource picked by status and type. LARGE_MODERN images
	 * are composed once per status and then reused from m_largeIconCache.
	 */
	public static ImageIcon createPCIcon(int status, IconType type)
	{

		ImageIcon icon = null;
		if (type != IconType.LARGE_MODERN)
		{
			String name = getIconName(status, TYPE_PC, type);
			icon = ResResource.loadIcon(name);
		}
		else
		{
			CacheKey key = new CacheKey(type, TYPE_PC, status);
			icon = m_largeIconCache.get(key);
			if (icon == null)
			{
				icon = drawLargeModernIcon(I_BOTTOM_LARGE_MODERN_PC, status, TYPE_PC);
				m_largeIconCache.put(key, icon);
			}
		}
		return icon;
	}

	/**
	 * Copies the base image into a fresh ARGB image, then draws into its top-right corner the
	 * SMALL_MODERN_LIGHT image for this status and device type. posX leaves one margin from the
	 * right edge and posY one margin from the top, so a 100-pixel-wide base with a 20-pixel light
	 * puts the light at (76, 4). Drawing happens on the copy, so the shared base icon is left
	 * unchanged.
	 */
	private static ImageIcon drawLargeModernIcon(ImageIcon bottomIcon, int status, int deviceType)
	{
		Image image = bottomIcon.getImage();
		BufferedImage bottomImg = new BufferedImage(image.getWidth(null), image.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);

		Graphics g = bottomImg.createGraphics();
		g.drawImage(image, 0, 0, null);

		String name = getIconName(status, deviceType, IconType.SMALL_MODERN_LIGHT);
		ImageIcon lightIcon = ResResource.loadIcon(name);
		Image lightImage = lightIcon.getImage();

		int posX = bottomImg.getWidth(null) - lightImage.getWidth(null) - m_Margin;
		int posY = m_Margin;
		g.drawImage(lightImage, posX, posY, null);

		// Releases the graphics context; the image stays usable afterwards.
		g.dispose();

		return new ImageIcon(bottomImg, "device icon");
	}

	private static String getIconName(int status, int type, IconType iconType)
	{

		if (iconType == IconType.SMALL_ICON)
		{
			return getOldIconName(status, type);
		}
		else
		{
			return getModernIconName(status, type, iconType);
		}
	}

	/**
	 * For a PC, status 3 gives red, 4 green, 5 yellow, and any other value black. For a unit, 2
	 * gives green, 3 red, 4 and 5 yellow, 6 orange, 0 and 1 black, and any other value gray. Types
	 * other than PC and unit, including x-ray, fall through to the black PC image.
	 */
	private static String getOldIconName(int status, int type)
	{
		switch (type)
		{
		case TYPE_PC:
			switch (status)
			{
			case 0:
				return "i_pc_black.png";
			case 1:
				return "i_pc_black.png";
			case 2:
				return "i_pc_black.png";
			case 3:
				return "i_pc_red.png";
			case 4:
				return "i_pc_green.png";
			case 5:
				return "i_pc_yellow.png";
			default:
				return "i_pc_black.png";
			}
		case TYPE_UNIT:
			switch (status)
			{
			case 0:
				return "i_unit_black.png";
			case 1:
				return "i_unit_black.png";

			case 2:
				return "i_unit_green.png";
			case 3:
				return "i_unit_red.png";
			case 4:
				return "i_unit_yellow.png";
			case 5:
				return "i_unit_yellow.png";
			case 6:
				return "i_unit_orange.png";
			default:
				return "i_unit_gray.png";
			}
		}

		return "i_pc_black.png";

	}

	/**
	 * Picks a name by icon kind, then type, then status. LARGE_MODERN names match the base images.
	 * SMALL_MODERN_DEVICE ignores status, except that a PC with status 5 gets the yellow-light
	 * variant. SMALL_MODERN_LIGHT maps status to a light color and uses square lights for PCs. Any
	 * kind or type not listed, such as SMALL_PAINTED, returns "unknown".
	 */
	private static String getModernIconName(int status, int type, IconType iconType)
	{
		if (iconType == IconType.LARGE_MODERN)
		{
			switch (type)
			{
			case TYPE_PC:
				return "cli_too_pc.png";
			case TYPE_UNIT:
				return "cli_too_unit.png";
			case TYPE_XRAY:
				return "cli_too_xray.png";
			}
		}
		else if (iconType == IconType.SMALL_MODERN_DEVICE)
		{
			switch (type)
			{
			case TYPE_PC:
			{
				if (status == 5)
				{
					return "cli_34x20_pc_w_light_y.png";
				}
				else
				{
					return "cli_34x20_pc_w_light_g.png";
				}
			}
			case TYPE_UNIT:
				return "cli_34x20_unit_w_light.png";
			case TYPE_XRAY:
				return "cli_16x16_xray_black.png";
			}
		}
		else if (iconType == IconType.SMALL_MODERN_LIGHT)
		{
			switch (type)
			{
			case TYPE_PC:
				// Same status-to-color mapping as the PC branch of getOldIconName.
				switch (status)
				{
				case 0:
					return "lightsq_black.png";
				case 1:
					return "lightsq_black.png";
				case 2:
					return "lightsq_black.png";
				case 3:
					return "lightsq_red.png";
				case 4:
					return "lightsq_green.png";
				case 5:
					return "lightsq_yellow.png";
				default:
					return "lightsq_black.png";
				}
			case TYPE_UNIT:
				// Units and x-ray devices share one mapping. It matches the unit branch of
				// getOldIconName, except that unknown statuses stay black instead of gray.
				switch (status)
				{
				case 0:
					return "light_black.png";
				case 1:
					return "light_black.png";
				case 2:
					return "light_green.png";
				case 3:
					return "light_red.png";
				case 4:
					return "light_yellow.png";
				case 5:
					return "light_yellow.png";
				case 6:
					return "light_orange.png";
				default:
					return "light_black.png";
				}
			case TYPE_XRAY:
				switch (status)
				{
				case 0:
					return "light_black.png";
				case 1:
					return "light_black.png";
				case 2:
					return "light_green.png";
				case 3:
					return "light_red.png";
				case 4:
					return "light_yellow.png";
				case 5:
					return "light_yellow.png";
				case 6:
					return "light_orange.png";
				default:
					return "light_black.png";
				}
			}
		}
		return "unknown";
	}

	/**
	 * Pixel width of one icon slot for each kind; it drives room sizes, device offsets and painted
	 * image sizes. LARGE_MODERN reports the unit base image's width for every device type.
	 */
	public static int getIconWidth(IconType type)
	{
		if (type == IconType.LARGE_MODERN)
		{
			return I_BOTTOM_LARGE_MODERN_UNIT.getIconWidth();
		}
		else if (type == IconType.SMALL_ICON || type == IconType.SMALL_PAINTED)
		{
			return 16;
		}
		else if (type == IconType.SMALL_MODERN_DEVICE)
		{
			return 34;
		}
		else if (type == IconType.SMALL_MODERN_LIGHT)
		{
			return 20;
		}
		else
		{
			return 16;
		}
	}

	/**
	 * Heights equal the widths for every kind except SMALL_MODERN_DEVICE, which is 34 wide by 20
	 * tall.
	 */
	public static int getIconHeight(IconType type)
	{
		if (type == IconType.LARGE_MODERN)
		{
			return I_BOTTOM_LARGE_MODERN_UNIT.getIconHeight();
		}
		else if (type == IconType.SMALL_ICON || type == IconType.SMALL_PAINTED)
		{
			return 16;
		}
		else if (type == IconType.SMALL_MODERN_DEVICE)
		{
			return 20;
		}
		else if (type == IconType.SMALL_MODERN_LIGHT)
		{
			return 20;
		}
		else
		{
			return 16;
		}
	}

	/**
	 * Three paths. SMALL_ICON and SMALL_PAINTED paint a square in the status color with a darker
	 * border, built anew on each call. LARGE_MODERN composes and caches the image like the PC and
	 * unit builders. Any other kind loads a resource by name.
	 */
	public static ImageIcon createXrayIcon(int status, IconType type)
	{
		if (type == IconType.SMALL_ICON || type == IconType.SMALL_PAINTED)
		{
			int w = getIconWidth(type);
			int h = getIconHeight(type);

			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = bi.createGraphics();
			// The rectangle ends at w - 1 and h - 1 so the 1-pixel border's right and bottom edges
			// land on the last pixel column and row rather than outside the image.
			Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, w - 1, h - 1);

			Color c = getColor(status);
			g.setColor(c);
			g.fill(rect);
			g.setColor(c.darker());

			g.draw(rect);

			return new ImageIcon(bi);
		}
		else if (type == IconType.LARGE_MODERN)
		{
			CacheKey key = new CacheKey(type, TYPE_XRAY, status);
			ImageIcon icon = m_largeIconCache.get(key);
			if (icon == null)
			{
				icon = drawLargeModernIcon(I_BOTTOM_LARGE_MODERN_XRAY, status, TYPE_XRAY);
				m_largeIconCache.put(key, icon);
			}
			return icon;
		}
		else
		{
			String name = getIconName(status, TYPE_XRAY, type);
			return ResResource.loadIcon(name);
		}
	}

	/**
	 * Same caching scheme as createPCIcon, keyed with TYPE_UNIT.
	 */
	public static ImageIcon createUnitIcon(int status, IconType type)
	{
		ImageIcon icon = null;
		if (type != IconType.LARGE_MODERN)
		{
			String name = getIconName(status, TYPE_UNIT, type);
			icon = ResResource.loadIcon(name);
		}
		else
		{
			CacheKey key = new CacheKey(type, TYPE_UNIT, status);
			icon = m_largeIconCache.get(key);
			if (icon == null)
			{
				icon = drawLargeModernIcon(I_BOTTOM_LARGE_MODERN_UNIT, status, TYPE_UNIT);
				m_largeIconCache.put(key, icon);
			}
		}
		return icon;
	}

	/**
	 * Paints a circle one icon slot in size directly onto the caller's graphics at (x, y). It
	 * leaves the antialiasing hint and the darker outline color set on g, so a caller that needs
	 * its earlier state must restore it.
	 */
	public static void paintUnitIcon(int status, Graphics2D g, int x, int y, IconType type)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int w = getIconWidth(type);
		int h = getIconHeight(type);

		Ellipse2D.Double circle = new Ellipse2D.Double(x, y, w - 1, h - 1);
		Color c = getColor(status);
		g.setColor(c);
		g.fill(circle);
		g.setColor(c.darker());
		g.draw(circle);
	}

	/**
	 * Picks a color from the transfer status code: -2 gives light gray, -1 yellow, 121 red, 120
	 * green, and any other value black. It then paints that color as a unit circle, selected or
	 * not.
	 */
	public static ImageIcon getSettingsTransferIcon(int transferStatus, boolean selected)
	{
		Color color = Color.BLACK;

		if (transferStatus == -2)
		{
			color = Color.LIGHT_GRAY;
		}
		else if (transferStatus == -1)
		{
			color = Color.YELLOW;
		}
		else if (transferStatus == 121)
		{
			color = Color.RED;
		}
		else if (transferStatus == 120)
		{
			color = Color.GREEN;
		}

		return getColoredUnitIcon(color, selected);
	}

	/**
	 * Any int works as the index, because getRandomColor wraps it into the palette range.
	 */
	public static ImageIcon getColoredUnitIcon(int colorIndex, boolean selected)
	{
		Color color = getRandomColor(colorIndex);
		return getColoredUnitIcon(color, selected);
	}

	/**
	 * Builds a new transparent 16 by 16 image on each call and paints a filled circle in c on it.
	 */
	public static ImageIcon getColoredUnitIcon(Color c, boolean selected)
	{
		int w = getIconWidth(IconType.SMALL_PAINTED);
		int h = getIconHeight(IconType.SMALL_PAINTED);

		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();

		// CLEAR sets every pixel in the area to fully transparent before drawing starts.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, w - 1, h - 1);

		g.fill(rect);

		// draw unit icon

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Returns to normal source-over blending. Without this step, the circle would also be
		// drawn with CLEAR and stay invisible.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
		Ellipse2D.Double circle = new Ellipse2D.Double(0, 0, w - 1, h - 1);
		g.setColor(c);
		g.fill(circle);

		// A selected circle gets a 2-pixel black ring, inset by 1 and shrunk by 2 so the wider
		// stroke stays inside the image. An unselected circle gets a 1-pixel outline in a darker
		// shade of its fill.
		if (selected)
		{
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(2));
			circle = new Ellipse2D.Double(1, 1, w - 3, h - 3);
		}
		else
		{
			g.setColor(c.darker());
		}

		g.draw(circle);

		return new ImageIcon(bi);
	}

	/**
	 * Icon for a type at status 0; room types get the unselected room outline. Types without a
	 * case, such as TYPE_UNKNOWN, return an empty ImageIcon rather than null.
	 */
	public static ImageIcon getIcon(int type, IconType iconType)
	{
		ImageIcon icon = new ImageIcon();
		switch (type)
		{
		case TYPE_PC:
		{
			icon = createPCIcon(0, iconType);
			break;
		}
		case TYPE_UNIT:
		{
			icon = createUnitIcon(0, iconType);
			break;
		}
		case TYPE_XRAY:
		{
			icon = createXrayIcon(0, iconType);
			break;
		}
		case TYPE_ROOM_VERTICAL:
		{
			icon = createRoomIcon(ORIENTATION_VERTICAL, iconType);
			break;
		}
		case TYPE_ROOM_HORIZONTAL:
		{
			icon = createRoomIcon(ORIENTATION_HORIZONTAL, iconType);
			break;
		}
		}
		return icon;
	}

	/**
	 * Like getIcon, but uses the type and status the device object reports. A type other than PC,
	 * unit or x-ray returns an empty ImageIcon.
	 */
	public static ImageIcon getDeviceIcon(CDevice cdevice, IconType iconType)
	{

		int type = cdevice.getDeviceType();
		int status = cdevice.getDeviceStatus();

		ImageIcon icon = new ImageIcon();
		switch (type)
		{
		case TYPE_PC:
		{
			icon = createPCIcon(status, iconType);
			break;
		}
		case TYPE_UNIT:
		{
			icon = createUnitIcon(status, iconType);
			break;
		}
		case TYPE_XRAY:
		{
			icon = createXrayIcon(status, iconType);
			break;
		}
		}
		return icon;
	}

	/**
	 * Maps a type code to its cached drag cursor; any other code, such as TYPE_UNKNOWN, gets a new
	 * system move cursor.
	 */
	public static Cursor getCursor(int type)
	{
		Cursor c = new Cursor(Cursor.MOVE_CURSOR);
		switch (type)
		{
		case TYPE_PC:
		{
			c = getPCCursor();
			break;
		}
		case TYPE_UNIT:
		{
			c = getUnitCursor();
			break;
		}
		case TYPE_XRAY:
		{
			c = getXrayCursor();
			break;
		}
		case TYPE_ROOM_VERTICAL:
		{
			c = getRoomCursor(ORIENTATION_VERTICAL);
			break;
		}
		case TYPE_ROOM_HORIZONTAL:
		{
			c = getRoomCursor(ORIENTATION_HORIZONTAL);
			break;
		}
		}
		return c;
	}

	/**
	 * Returns the cached vertical or horizontal cursor if one exists, otherwise builds one. The
	 * toolkit adjusts the SMALL_ICON room size to a size it supports, and the drawn box keeps a
	 * 2:1 shape within that size. With a 32 by 32 cursor, vertical gives x=16, y=32 and horizontal
	 * gives x=32, y=16. The box gets both diagonals and a hotspot at its centre, (8,16) in the
	 * vertical example. Any orientation other than vertical is drawn and stored as horizontal.
	 */
	public static Cursor getRoomCursor(int orientation)
	{

		if (orientation == ORIENTATION_VERTICAL && m_RoomCursorVertical != null)
		{
			return m_RoomCursorVertical;
		}
		else if (orientation == ORIENTATION_HORIZONTAL && m_RoomCursorHorizontal != null)
		{
			return m_RoomCursorHorizontal;
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();

		int w = getRoomWidth(orientation, IconType.SMALL_ICON);
		int h = getRoomHeight(orientation, IconType.SMALL_ICON);
		// The toolkit may return a size different from the one requested, and the image is built
		// at the returned size.
		Dimension size = toolkit.getBestCursorSize(w, h);

		int x, y;

		if (orientation == ORIENTATION_VERTICAL)
		{
			y = size.height;
			x = y / 2;
		}
		else
		{
			x = size.width;
			y = x / 2;
		}

		BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();

		Rectangle2D.Double rectout = new Rectangle2D.Double(0, 0, x - 1, y - 1);

		g.setColor(COLOR_LINE);
		g.draw(rectout);

		g.drawLine(0, 0, x - 1, y - 1);
		g.drawLine(x - 1, 0, 0, y - 1);

		if (orientation == ORIENTATION_VERTICAL)
		{
			m_RoomCursorVertical = toolkit.createCustomCursor(bi, new Point(x / 2, y / 2), "Room cursor");
			return m_RoomCursorVertical;
		}
		else
		{
			m_RoomCursorHorizontal = toolkit.createCustomCursor(bi, new Point(x / 2, y / 2), "Room cursor");
			return m_RoomCursorHorizontal;
		}
	}

	/**
	 * Built once: a 16 by 16 square outline in the top-left corner of the toolkit-sized
	 * transparent image, with the hotspot at (8,8). Later calls return the same Cursor.
	 */
	public static Cursor getPCCursor()
	{

		if (m_PCCursor != null)
		{
			return m_PCCursor;
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension size = toolkit.getBestCursorSize(m_CursorIconSize, m_CursorIconSize);
		BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_4BYTE_ABGR);

		Graphics2D g = bi.createGraphics();

		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, m_CursorIconSize - 1, m_CursorIconSize - 1);
		g.setColor(COLOR_LINE);
		g.draw(rect);

		m_PCCursor = Toolkit.getDefaultToolkit().createCustomCursor(bi,
				new Point(m_CursorIconSize / 2, m_CursorIconSize / 2), "PC cursor");
		return m_PCCursor;
	}

	/**
	 * Same square shape as the PC cursor, cached in its own field.
	 */
	public static Cursor getXrayCursor()
	{
		if (m_XrayCursor != null)
		{
			return m_XrayCursor;
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension size = toolkit.getBestCursorSize(m_CursorIconSize, m_CursorIconSize);
		BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_4BYTE_ABGR);

		Graphics2D g = bi.createGraphics();

		Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, m_CursorIconSize - 1, m_CursorIconSize - 1);
		g.setColor(COLOR_LINE);
		g.draw(rect);

		m_XrayCursor = Toolkit.getDefaultToolkit().createCustomCursor(bi,
				new Point(m_CursorIconSize / 2, m_CursorIconSize / 2), "X-ray cursor");
		return m_XrayCursor;
	}

	/**
	 * A circle instead of a square; otherwise built and cached like the PC cursor.
	 */
	public static Cursor getUnitCursor()
	{

		if (m_UnitCursor != null)
		{
			return m_UnitCursor;
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension size = toolkit.getBestCursorSize(m_CursorIconSize, m_CursorIconSize);
		BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_4BYTE_ABGR);

		Graphics2D g = bi.createGraphics();

		Ellipse2D.Double circle = new Ellipse2D.Double(0, 0, m_CursorIconSize - 1, m_CursorIconSize - 1);
		g.setColor(COLOR_LINE);
		g.draw(circle);

		m_UnitCursor = Toolkit.getDefaultToolkit().createCustomCursor(bi,
				new Point(m_CursorIconSize / 2, m_CursorIconSize / 2), "X-ray cursor");
		return m_UnitCursor;
	}

	/**
	 * Top-left corner for a device icon in a room centred on roomCenter. It starts one margin
	 * inside the room's top-left corner and steps along the room's long axis by one icon plus the
	 * 1-pixel gap per slot. POSITION_PC takes no step, POSITION_UNIT/XRAY one step,
	 * POSITION_SECOND_PC two, and any other value none. In a vertical SMALL_ICON room centred at
	 * (100,100), the half sizes are 12 and 20. That puts the PC at (92,84), the unit at (92,101)
	 * and a second PC at (92,118).
	 */
	public static Point getDeviceLocation(int position, Point roomCenter, int orientation, IconType type)
	{
		int w = getRoomWidth(orientation, type) / 2;
		int h = getRoomHeight(orientation, type) / 2;
		int iconSize = 0;
		if (orientation == ORIENTATION_VERTICAL || orientation == ORIENTATION_VERTICAL_EXT)
		{
			iconSize = getIconHeight(type);
		}
		else
		{
			iconSize = getIconWidth(type);
		}

		int x = roomCenter.x - w + m_Margin;
		int y = roomCenter.y - h + m_Margin;

		int d = 0;

		if (position == POSITION_UNIT)
		{
			d = iconSize + 1;
		}
		else if (position == POSITION_SECOND_PC)
		{
			d = 2 * (iconSize + 1);
		}

		if (orientation == ORIENTATION_VERTICAL || orientation == ORIENTATION_VERTICAL_EXT)
			return new Point(x, y + d);
		else
			return new Point(x + d, y);
	}

	/**
	 * Used by the painted x-ray square and by paintUnitIcon; status 0 and any value outside 1 to 6
	 * get COLOR_UNKNOWN.
	 */
	private static Color getColor(int status)
	{
		Color c;
		switch (status)
		{
		case 1:
			c = COLOR_DEAD;
			break;
		case 2:
			c = COLOR_OK;
			break;
		case 3:
			c = COLOR_ERROR;
			break;
		case 4:
			c = COLOR_USER;
			break;
		case 5:
			c = COLOR_PATIENT;
			break;
		case 6:
			c = COLOR_TRIGGERED;
			break;
		default:
			c = COLOR_UNKNOWN;
			break;
		}
		return c;
	}

	// ---------------------------------------------------------------------
	// Random colors
	// --------------
	public static void createRandomColors()
	{
		// Replaces the palette with a fresh array of ten fixed colors. Each pass of the loop
		// writes ten slots starting at i, so the array length must stay a multiple of
		// NUMBER_COLORS; at exactly NUMBER_COLORS the loop runs once and fills indexes 0 to 9.
		m_RandomColors = new Color[NUMBER_COLORS];
		for (int i = 0; i < m_RandomColors.length; i += NUMBER_COLORS)
		{
			m_RandomColors[i] = new Color(172, 225, 227);
			m_RandomColors[i + 1] = new Color(238, 159, 14);
			m_RandomColors[i + 2] = new Color(50, 57, 178);
			m_RandomColors[i + 3] = new Color(72, 202, 176);
			m_RandomColors[i + 4] = new Color(225, 64, 133);
			m_RandomColors[i + 5] = new Color(90, 143, 173);
			m_RandomColors[i + 6] = new Color(237, 216, 30);
			m_RandomColors[i + 7] = new Color(131, 104, 196);
			m_RandomColors[i + 8] = new Color(143, 92, 29);
			m_RandomColors[i + 9] = new Color(239, 158, 145);
		}
	}

	/**
	 * Wraps any index into the range 0 to NUMBER_COLORS - 1 by repeatedly adding or subtracting
	 * NUMBER_COLORS, so -3 becomes 7 and 23 becomes 3. It fills the palette first if it is still
	 * empty.
	 */
	public static Color getRandomColor(int i)
	{
		if (m_RandomColors == null)
		{
			createRandomColors();
		}

		while (i < 0)
		{
			i += NUMBER_COLORS;
		}

		while (i >= NUMBER_COLORS)
		{
			i -= NUMBER_COLORS;
		}

		return m_RandomColors[i];
	}

	// ---------------------------------------------------------------------
	public static JPanel getLegend(boolean isInClinicCareMode, IconType type)
	{

		// Builds a legend panel of labelled status icons in the given icon kind, with a fixed
		// preferred size and a one-pixel colored line on its left. GridLayout fills cells left to
		// right, row by row, so the order of the add calls sets where each entry appears, and
		// empty labels hold cells blank.
		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(568, 78));
		panel.setLayout(new GridLayout(4, 2));
		panel.setOpaque(false);

		Border inner = BorderFactory.createEmptyBorder(2, 4, 2, 4);
		Border outer = BorderFactory.createMatteBorder(0, 1, 0, 0, new java.awt.Color(19, 48, 106));
		panel.setBorder(BorderFactory.createCompoundBorder(outer, inner));

		String appName = "Romexis";

		// Each entry gets its icon from the same builders and status codes used for live devices,
		// so the legend matches what the view draws: PC user logged in is 4, unit OK is 2, unit
		// triggered is 6.
		panel.add(new JLabel(appName + " " + DiagResource.L_STATUS_USER_LOGGED_IN,
				IconFactory.createPCIcon(4, type), JLabel.LEFT));
		panel.add(new JLabel(DiagResource.L_UNIT + " " + DiagResource.L_STATUS_OK,
				createUnitIcon(2, type), JLabel.LEFT));
		panel.add(new JLabel(DiagResource.L_UNIT + " " + DiagResource.L_STATUS_TRIGGERED,
				createUnitIcon(6, type), JLabel.LEFT));

		// In clinic care mode, this cell shows the PC no-connection entry (status 1) and the later
		// PC cell is left blank. Otherwise, this cell shows patient selected (status 5) and the
		// no-connection entry moves to that later cell.
		if (isInClinicCareMode)
		{
			panel.add(new JLabel(appName + " " + DiagResource.L_STATUS_NO_CONNECTION,
					IconFactory.createPCIcon(1, type), JLabel.LEFT));
		}
		else
		{
			panel.add(new JLabel(appName + " " + DiagResource.L_STATUS_PATIENT_SELECTED,
					IconFactory.createPCIcon(5, type), JLabel.LEFT));
		}

		panel.add(new JLabel(DiagResource.L_UNIT + " " + DiagResource.L_STATUS_NO_CONNECTION,
				createUnitIcon(1, type), JLabel.LEFT));
		panel.add(new JLabel(DiagResource.L_UNIT + " " + DiagResource.L_STATUS_ERROR,
				createUnitIcon(3, type), JLabel.LEFT));

		if (isInClinicCareMode)
		{
			panel.add(new JLabel(""));
		}
		else
		{
			panel.add(new JLabel(appName + " " + DiagResource.L_STATUS_NO_CONNECTION,
					IconFactory.createPCIcon(1, type), JLabel.LEFT));
		}

		// Trailing blank labels fill the remaining grid cells.
		panel.add(new JLabel(""));
		panel.add(new JLabel(""));

		return panel;
	}
}
