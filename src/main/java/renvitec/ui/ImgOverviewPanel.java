/*
 * The overview panel shows a context's images as a horizontal strip of Thumb components, with
 * studies first and images grouped into stacks by attribute 171, or as a table. The images' own
 * selected flags hold the selection, so clicks, table rows and getSelectedImages all read and
 * write that same state. rebuild recreates the strip, table data and attachment list from
 * m_ImgContext, and every public change ends in it. User actions are reported to the
 * IImgOverviewListener rather than handled here.
 */
package renvitec.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.ImgContext;

import romexis_lib_resource.types.CUser;

/**
 * The overview of a patient's images: first the studies, then the images as thumbnails (the
 * layers of a SmartPan stack, attribute 171, as one), or as a table in browser mode 1. A click
 * selects, a double click opens; the menu deletes, inactivates, moves or exports. The intraoral
 * images are also handed to the intraoral navigator. The attachments are listed beside the images.
 */
public class ImgOverviewPanel extends JPanel {
	public static final int BROWSER_THUMBNAILS = 0;
	public static final int BROWSER_TABLE = 1;
	/**
	 * This is the side length of a thumbnail in pixels; the panel's size hints are derived from
	 * it.
	 */
	private static final int THUMB = 110;
	/** The image types in the order they are shown */
	private static final int[] TYPES = { 1, 2, 7, 3, 4, 5, 8 };
	/** The type of the attachments (files kept as they are), shown in the attachment panel */
	private static final int ATTACHMENTS = 9;

	/** Set to make the thumbnails anew at the next paint */
	public boolean m_Resize = false;
	/** The height the user dragged the overview to, 0 when none */
	public int m_StoredHeight = 0;

	protected final IRxApplication m_App;
	protected final IntraNavigatorState m_NavigatorState;
	protected final IImgOverviewListener m_Listener;
	private final boolean m_ShowStudies;
	private final boolean m_ReadOnly;
	protected final JPanel m_ImagePanel = new JPanel();
	protected final AttachmentPanel m_AttachmentPanel;
	private final JPanel m_Strip = new JPanel();
	private final JScrollPane m_StripScroll = new JScrollPane(m_Strip);
	private final TableModelImages m_TableModel = new TableModelImages(new String[] { RxText.L_IMAGE_TYPE,
			"Format", "Date", "Stored", "By", ResImg.L_BROWSER_COL_COMMENT }, null);
	private final RxTable m_Table = new RxTable(m_TableModel);
	private final JScrollPane m_TableScroll = new JScrollPane(m_Table);
	/**
	 * Image ids survive setImages, which may bring new image objects.
	 */
	private final HashSet<Integer> m_SavedSelection = new HashSet<Integer>();
	private ImgContext m_ImgContext;
	/**
	 * This is the thumbnail drawn with a hover frame; it is compared by identity in
	 * paintComponent.
	 */
	private Thumb m_Hover;
	protected CUser m_CUser;

	public ImgOverviewPanel(IRxApplication app, IntraNavigatorState navigatorState, IImgOverviewListener listener,
			boolean showStudies, boolean readOnly) {
		super(new BorderLayout());
		m_App = app;
		m_NavigatorState = navigatorState;
		m_Listener = listener;
		m_ShowStudies = showStudies;
		m_ReadOnly = readOnly;
		m_Strip.setLayout(new BoxLayout(m_Strip, BoxLayout.X_AXIS));
		m_Strip.setBackground(Color.DARK_GRAY);
		m_ImagePanel.setLayout(new BorderLayout());
		m_ImagePanel.add(m_StripScroll, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.setOpaque(false);
		buttons.add(button("Open", () -> m_Listener.viewSelected(false)));
		buttons.add(button(ResImg.L_EXPORT, () -> m_Listener.exportImages(getSelectedImages())));
		buttons.add(button("\u2195", () -> m_Listener.expandCollapseOverview()));
		m_ImagePanel.add(buttons, BorderLayout.WEST);
		m_AttachmentPanel = new AttachmentPanel(app, listener);
		m_AttachmentPanel.setPreferredSize(new Dimension(420, THUMB));
		m_ImagePanel.add(m_AttachmentPanel, BorderLayout.EAST);
		m_Table.getSelectionModel().addListSelectionListener(e -> {
			// Adjusting events are skipped, and every row's flag is rewritten so deselected rows
			// are cleared too.
			if (e.getValueIsAdjusting() || m_TableModel.getData() == null)
				return;
			for (int row = 0; row < m_TableModel.getRowCount(); row++)
				m_TableModel.getData().get(row).setSelected(m_Table.isRowSelected(row));
			m_Listener.selectionChanged();
		});
		add(m_ImagePanel, BorderLayout.CENTER);
	}

	private JButton button(String text, Runnable action) {
		JButton button = new JButton(text);
		button.addActionListener(e -> action.run());
		return button;
	}

	public Dimension getMinimumSize() {
		return new Dimension(200, THUMB + 60);
	}

	public Dimension getPreferredSize() {
		return new Dimension(800, THUMB + 90);
	}

	public void setUser(CUser cuser) {
		m_CUser = cuser;
	}

	/** Thumbnails (0) or the table (1). */
	public void setBrowserMode(int mode) {
		// Both views are removed and one is added back, so calling this twice leaves only one
		// view.
		m_ImagePanel.remove(m_StripScroll);
		m_ImagePanel.remove(m_TableScroll);
		m_ImagePanel.add(mode == BROWSER_TABLE ? m_TableScroll : m_StripScroll, BorderLayout.CENTER);
		m_ImagePanel.revalidate();
		rebuild();
	}

	/** Shows the context's images; setDefaultState clears the selection, else the saved one is restored. */
	public void setImages(ImgContext ctx, boolean setDefaultState) {
		m_ImgContext = ctx;
		for (int type : TYPES)
			for (CDecodedImage cdimage : ctx.getImages(type))
				cdimage.setSelected(!setDefaultState && m_SavedSelection.contains(cdimage.getImageID()));
		// Type 3 images are handed to the navigator state.
		m_NavigatorState.setImages(ctx.getImages(3));
		rebuild();
	}

	/** The images loaded so far, while a load runs (any thread). */
	public void previewImages(final ImgContext ctx) {
		// the lists are made here, on the loader's thread: made on the event thread, they would change
		// the context's map while the loader goes through it
		for (int type : TYPES)
			ctx.getImages(type);
		ctx.getImages(ATTACHMENTS);
		// The context is swapped and the view rebuilt on the event thread.
		SwingUtilities.invokeLater(() -> {
			m_ImgContext = ctx;
			rebuild();
		});
	}

	public void clearImages() {
		m_ImgContext = null;
		// Clearing the images also forgets the saved selection.
		m_SavedSelection.clear();
		rebuild();
	}

	/** Keeps the selected images, for the next setImages. */
	public void saveNavigatorState() {
		m_SavedSelection.clear();
		for (CDecodedImage cdimage : getSelectedImages())
			m_SavedSelection.add(cdimage.getImageID());
	}

	public void clearSelection() {
		for (CDecodedImage cdimage : allImages())
			cdimage.setSelected(false);
		m_Table.clearSelection();
		repaint();
	}

	/** Shows the images' selected and open state anew. */
	public void selectionChanged() {
		repaint();
	}

	/** Marks the thumbnail under the pointer (screen coordinates). */
	public void trackMouse(Point screen) {
		Thumb hover = null;
		// Each visible thumbnail is tested in its own coordinates; the strip repaints only when
		// the hovered thumbnail changes.
		for (java.awt.Component c : m_Strip.getComponents())
			if (c instanceof Thumb && c.isShowing()) {
				Point p = new Point(screen);
				SwingUtilities.convertPointFromScreen(p, c);
				if (c.contains(p))
					hover = (Thumb) c;
			}
		if (hover != m_Hover) {
			m_Hover = hover;
			m_Strip.repaint();
		}
	}

	public void resize() {
		m_Resize = true;
		revalidate();
		repaint();
	}

	public void paint(Graphics g) {
		if (m_Resize) {
			// The flag is cleared before the rebuild is queued, so the repaint the rebuild causes
			// does not start another.
			m_Resize = false;
			SwingUtilities.invokeLater(this::rebuild);
		}
		super.paint(g);
	}

	public LinkedList<CDecodedImage> getSelectedImages() {
		LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();
		for (CDecodedImage cdimage : allImages())
			if (cdimage.isSelected())
				list.add(cdimage);
		return list;
	}

	/**
	 * With no context this returns an empty list, so the getters and rebuild work before any
	 * images are set.
	 */
	private ArrayList<CDecodedImage> allImages() {
		ArrayList<CDecodedImage> list = new ArrayList<CDecodedImage>();
		if (m_ImgContext != null)
			for (int type : TYPES)
				list.addAll(m_ImgContext.getImages(type));
		return list;
	}

	private void rebuild() {
		// The strip is rebuilt from scratch, so earlier Thumbs and their hover state are dropped.
		m_Strip.removeAll();
		ArrayList<CDecodedImage> all = allImages();
		m_TableModel.setData(all);
		m_AttachmentPanel.setAttachments(m_ImgContext == null ? new ArrayList<CDecodedImage>()
				: new ArrayList<CDecodedImage>(m_ImgContext.getImages(ATTACHMENTS)));
		if (m_ImgContext != null) {
			if (m_ShowStudies && m_ImgContext.getCStudies() != null)
				for (CStudy cstudy : m_ImgContext.getCStudies())
					m_Strip.add(new Thumb(cstudy));
			// the layers of a SmartPan stack make one thumbnail
			LinkedHashMap<Object, ArrayList<CDecodedImage>> groups = new LinkedHashMap<Object, ArrayList<CDecodedImage>>();
			for (CDecodedImage cdimage : all) {
				String uid = cdimage.getCImage().getStringAttrib(171);
				groups.computeIfAbsent(uid != null ? uid : cdimage, k -> new ArrayList<CDecodedImage>()).add(cdimage);
			}
			for (ArrayList<CDecodedImage> group : groups.values())
				m_Strip.add(new Thumb(group.size() > 1 ? group : group.get(0)));
		}
		m_Strip.revalidate();
		m_Strip.repaint();
	}

	/** A study, an image or a stack (ArrayList of images). */
	private class Thumb extends JComponent {
		/**
		 * The item is a CStudy, a CDecodedImage or an ArrayList of images; which one it is decides
		 * the menu, the painting and the click handling.
		 */
		final Object m_Item;

		Thumb(Object item) {
			m_Item = item;
			Dimension d = new Dimension(THUMB, THUMB);
			setPreferredSize(d);
			setMinimumSize(d);
			setMaximumSize(d);
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (SwingUtilities.isRightMouseButton(e)) {
						if (!m_ReadOnly)
							showMenu(e);
					}
					else if (e.getClickCount() == 2) {
						if (m_Item instanceof CStudy)
							m_Listener.viewStudy((CStudy) m_Item);
						else
							m_Listener.imageDblClicked(m_Item);
					}
					else if (!(m_Item instanceof CStudy)) {
						// The new state is the opposite of the first image's, and the whole stack
						// gets it, so a stack toggles as one.
						boolean selected = !first().isSelected();
						for (CDecodedImage cdimage : images())
							cdimage.setSelected(selected);
						m_Listener.selectionChanged();
					}
					repaint();
				}
			});
		}

		/**
		 * This is only valid for image and stack items; callers check for CStudy before using it.
		 */
		ArrayList<CDecodedImage> images() {
			if (m_Item instanceof CDecodedImage) {
				ArrayList<CDecodedImage> list = new ArrayList<CDecodedImage>();
				list.add((CDecodedImage) m_Item);
				return list;
			}
			@SuppressWarnings("unchecked")
			ArrayList<CDecodedImage> stack = (ArrayList<CDecodedImage>) m_Item;
			return stack;
		}

		CDecodedImage first() {
			return images().get(0);
		}

		void showMenu(MouseEvent e) {
			JPopupMenu menu = new JPopupMenu();
			if (m_Item instanceof CStudy) {
				menu.add(item(RxText.L_DELETE, () -> m_Listener.deleteStudy((CStudy) m_Item)));
			}
			else {
				// Delete and move act on the first image of a stack, while inactivate and export
				// take all of them.
				menu.add(item(RxText.L_DELETE, () -> m_Listener.deleteImage(this, first())));
				menu.add(item(RxText.L_INACTIVATE, () -> m_Listener.inactivateImage(this, images())));
				menu.add(item(ResImg.L_MOVE_IMAGE, () -> m_Listener.moveImage(this, first())));
				menu.add(item(ResImg.L_EXPORT, () -> m_Listener.exportImages(images())));
			}
			menu.show(this, e.getX(), e.getY());
		}

		JMenuItem item(String text, Runnable action) {
			JMenuItem item = new JMenuItem(text);
			item.addActionListener(a -> action.run());
			return item;
		}

		protected void paintComponent(Graphics g) {
			g.setColor(Color.BLACK);
			g.fillRect(2, 2, THUMB - 4, THUMB - 4);
			g.setColor(Color.WHITE);
			if (m_Item instanceof CStudy) {
				CStudy cstudy = (CStudy) m_Item;
				g.drawString(m_Listener.getTemplateName(cstudy.getStudy().getTemplateID()), 6, 20);
				g.drawString(RxTimeTools.formatDate(cstudy.getStudy().getStudyDate()), 6, 36);
				return;
			}
			CDecodedImage cdimage = first();
			BufferedImage image = cdimage.getImageThumbnail() != null ? cdimage.getImageThumbnail() : cdimage.getDisplayImage(true);
			if (image != null) {
				// The image fits into (THUMB−8)×(THUMB−24), leaving a 24 px band for the date. A
				// 200×100 image gets 0.51 and is drawn 102×51 at (4, 21).
				double scale = Math.min((THUMB - 8.0) / image.getWidth(), (THUMB - 24.0) / image.getHeight());
				int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
				g.drawImage(image, (THUMB - w) / 2, 4 + (THUMB - 24 - h) / 2, w, h, null);
			}
			// A stack shows its size after the date, such as " [3]".
			g.drawString(RxTimeTools.formatDate(cdimage.getImageInfo().getImageDate())
					+ (images().size() > 1 ? " [" + images().size() + "]" : ""), 4, THUMB - 6);
			if (cdimage.isSelected() || this == m_Hover || m_Listener.isImageOpen(cdimage)) {
				((Graphics2D) g).setStroke(new BasicStroke(2));
				// Selected wins (orange), then hover (light gray), then open (cyan).
				g.setColor(cdimage.isSelected() ? Color.ORANGE : this == m_Hover ? Color.LIGHT_GRAY : Color.CYAN);
				g.drawRect(1, 1, THUMB - 2, THUMB - 2);
			}
		}
	}
}
