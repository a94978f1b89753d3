/*
 * Shows the open images of the 2D module in a Swing grid and saves what the user changed in them.
 * Every image lives in a Cell held in m_Cells, the one list that relayout turns into a GridLayout
 * on m_MainPanel, padded with empty cells. The add, study and layout methods change m_Cells or
 * m_Layout and then call relayout. saveModified writes back every modified image, so it runs ahead
 * of each m_Cells.clear(). Cell menus and the IAdjustListener callbacks act on m_SelectedCell,
 * which select sets and Cell.paintComponent outlines.
 */
package renvitec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.types.CommandLine;
import belsatec.ui.AlignmentDlg;
import belsatec.ui.CephFilterDlg;
import belsatec.ui.IAdjustListener;
import belsatec.ui.ImgPropertiesDlg;
import belsatec.uikit.UITools;

import renvitec.dicom.DicomStorageDlg;
import renvitec.module.XRayModule;
import renvitec.tools.ImagePaintTools;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LaunchTarget;

import romexis_lib_dr.iclient.IDentalRecordServices;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.tools.ImageView;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImageOp;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.types.CStudyImage;
import romexis_lib_imaging.types.CTemplateImage;
import romexis_lib_imaging.types.ImageLayout;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * The image frame of the 2D module: the open images in a grid of cells. A cell shows one image or
 * a stack (the mouse wheel pages it); a study shows one cell for each image slot of its template.
 * Without a chosen layout the grid grows with the number of cells. A cell's menu opens the image
 * properties, the ceph filter and the alignment; changed images are saved by saveModified(), also
 * when their cells are cleared or closed.
 */
public class MainImageFrame implements IAdjustListener {
	/** resetLayout: one image at a time */
	public static final int LAYOUT_SINGLE = 1;
	/** Image attributes that keep a cell's alignment (see Cell.paintComponent) with its images. */
	private static final int ATTRIB_ALIGN_X = 160, ATTRIB_ALIGN_Y = 161;
	/**
	 * Longest side, in pixels, of the thumbnails made by updateThumbnail.
	 */
	private static final int THUMBNAIL_SIZE = 256;

	private final Frame m_Owner;
	private final IImagingProxy m_ImagingProxy;
	private final XRayModule m_Module;
	private final JPanel m_MainPanel = new JPanel();
	/**
	 * The cells in grid order, placed by relayout from the top left, row by row; the empty filler
	 * cells it adds are not kept here.
	 */
	private final ArrayList<Cell> m_Cells = new ArrayList<Cell>();
	private final STLSplitter m_STLSplitter = new STLSplitter();
	/**
	 * Chosen rows and columns; null lets relayout size the grid from the number of cells.
	 */
	private ImageLayout m_Layout;
	/**
	 * When true, adding an image first saves and removes every cell, so one image is shown at a
	 * time.
	 */
	private boolean m_SingleImage;
	/**
	 * Set by onZoomUniform and cleared only by resetLayout.
	 */
	private boolean m_ZoomUniform;
	/**
	 * Cell whose shown image the filter callbacks change; null when no cell is selected.
	 */
	private Cell m_SelectedCell;
	private CUser m_CUser;
	private CPatient m_CPatient;

	public MainImageFrame(Frame owner, IImagingProxy imagingProxy, IBaseProxy baseProxy, XRayModule module,
			IRxApplication app) {
		m_Owner = owner;
		m_ImagingProxy = imagingProxy;
		m_Module = module;
		m_MainPanel.setBackground(Color.BLACK);
		// takes the room the toolbar above leaves
		m_MainPanel.setPreferredSize(new java.awt.Dimension(4000, 4000));
		// Gives the panel its GridLayout from the start, which getCurrentLayout depends on.
		relayout();
	}

	public JComponent getMainPanel() {
		return m_MainPanel;
	}

	public STLSplitter getSTLSplitter() {
		return m_STLSplitter;
	}

	public void setUser(CUser cuser) {
		m_CUser = cuser;
	}

	public void setPatient(CPatient cpatient) {
		m_CPatient = cpatient;
		closeAll();
	}

	/** Opens the image in a new cell; an image already open is selected instead. */
	public void addImageToFrame(CDecodedImage cdimage) {
		// Looks in every cell, study stacks included, using equals. On a match the stack is paged
		// to that image, no cell is added and the grid is not laid out again.
		for (Cell cell : m_Cells)
			if (cell.m_Images.contains(cdimage)) {
				cell.m_Index = cell.m_Images.indexOf(cdimage);
				select(cell);
				return;
			}
		ArrayList<CDecodedImage> stack = new ArrayList<CDecodedImage>();
		stack.add(cdimage);
		addImageToFrame(stack);
	}

	/** Opens the images as one stack in a new cell (in the single image layout, in place of the shown one). */
	public void addImageToFrame(ArrayList<CDecodedImage> cdimageStack) {
		// An empty stack adds nothing, so cells created here always hold at least one image.
		if (cdimageStack.isEmpty())
			return;
		if (m_SingleImage) {
			// Saves before the cells go, so edits to the replaced image are kept.
			saveModified();
			m_Cells.clear();
		}
		// The cell gets its own copy, so later changes to the caller's list do not reach it.
		Cell cell = new Cell(new ArrayList<CDecodedImage>(cdimageStack));
		m_Cells.add(cell);
		select(cell);
		relayout();
	}

	public void closeAll() {
		// Saving comes first; the cells are then dropped and the grid shrinks to a single empty
		// cell (see relayout).
		saveModified();
		m_Cells.clear();
		m_SelectedCell = null;
		relayout();
	}

	/** Closes all images and drops the study layout and chosen layout (LAYOUT_SINGLE: one image at a time). */
	public void resetLayout(int layoutType) {
		m_Layout = null;
		m_SingleImage = layoutType == LAYOUT_SINGLE;
		m_ZoomUniform = false;
		closeAll();
	}

	/** One cell for each image slot of the study's template, with the study's images of that slot. */
	public void setStudyLayout(CStudy cstudy) {
		// Saves the images of the cells it is about to replace.
		saveModified();
		m_Cells.clear();
		m_SingleImage = false;
		LinkedList<CTemplateImage> ctimages = cstudy.getCTemplateImages();
		if (ctimages != null)
			for (CTemplateImage ctimage : ctimages) {
				// A slot without images still gets a cell, an empty one, so each slot keeps its
				// place in the grid; study images whose decoded image is null are left out.
				ArrayList<CDecodedImage> images = new ArrayList<CDecodedImage>();
				if (ctimage.getCStudyImages() != null)
					for (CStudyImage csimage : ctimage.getCStudyImages())
						if (csimage.getCDecodedImage() != null)
							images.add(csimage.getCDecodedImage());
				m_Cells.add(new Cell(images));
			}
		// Auto grid: the rows and columns follow the number of slots.
		m_Layout = null;
		m_SelectedCell = null;
		relayout();
	}

	/** Sets the grid; resetTemplate drops the study slots and keeps only the cells that hold images. */
	public void setImageLayout(ImageLayout layout, boolean resetTemplate) {
		if (resetTemplate)
			m_Cells.removeIf(cell -> cell.m_Images.isEmpty());
		m_Layout = layout;
		m_SingleImage = false;
		relayout();
	}

	/** The grid shown now. */
	public ImageLayout getCurrentLayout() {
		// The cast holds because relayout always installs a GridLayout.
		GridLayout grid = (GridLayout) m_MainPanel.getLayout();
		return new ImageLayout(grid.getRows(), grid.getColumns());
	}

	/** Every cell is drawn at the smallest of the cells' fitting scales. */
	public void onZoomUniform() {
		m_ZoomUniform = true;
		m_MainPanel.repaint();
	}

	/** All open images, cell by cell. */
	public LinkedList<CDecodedImage> getImageList() {
		LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();
		for (Cell cell : m_Cells)
			list.addAll(cell.m_Images);
		return list;
	}

	public int getImageCount() {
		return getImageList().size();
	}

	/** Adds the image shown in each cell to the list and returns it. */
	public LinkedList<CDecodedImage> getViewedImages(LinkedList<CDecodedImage> list) {
		// Appends to the given list without clearing it. From a stack only the image paged to is
		// added, and empty cells add nothing.
		for (Cell cell : m_Cells)
			if (cell.current() != null)
				list.add(cell.current());
		return list;
	}

	/** Whether the image is open; the second argument is not used. */
	public boolean isImageOpen(CDecodedImage cdimage, Object unused) {
		return getImageList().contains(cdimage);
	}

	/** The frame as one image, as on the screen (at least 800 x 600). */
	public BufferedImage getFrameAsSingleImage() {
		// Example: a 640 x 480 panel is enlarged to 800 x 600 and laid out again so its cells are
		// painted at that size; a larger panel is printed as it is.
		int w = Math.max(800, m_MainPanel.getWidth()), h = Math.max(600, m_MainPanel.getHeight());
		if (w != m_MainPanel.getWidth() || h != m_MainPanel.getHeight()) {
			m_MainPanel.setSize(w, h);
			m_MainPanel.doLayout();
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// printAll paints the panel and its cells into the image, the selection outline included.
		m_MainPanel.printAll(g);
		g.dispose();
		return image;
	}

	public void resetCursor() {
		m_MainPanel.setCursor(UITools.DEFAULT_CURSOR);
	}

	/** Ends the selection of a cell. */
	public void setDefaultMode() {
		select(null);
	}

	/** Clears the overview selection of the open images. */
	public void deselectOverview() {
		for (CDecodedImage cdimage : getImageList())
			cdimage.setSelected(false);
	}

	public void frameMoved() {
		m_MainPanel.revalidate();
		m_MainPanel.repaint();
	}

	/** Stores the changed images (their information, attributes and operations) and their thumbnails. */
	public void saveModified() {
		// Each image is handled on its own: a failure is logged and shown, and the loop goes on
		// with the next image.
		for (CDecodedImage cdimage : getImageList()) {
			if (!cdimage.isModified())
				continue;
			try {
				// updateImage returns the stored image, whose contents are copied into the local
				// CImage; the thumbnail is made only after this succeeds.
				cdimage.getCImage().updateContents(m_ImagingProxy.updateImage(cdimage.getCImage()));
				updateThumbnail(cdimage, m_ImagingProxy, m_MainPanel);
				// Reached only when both steps succeeded, so an image that failed stays modified
				// and is tried again by the next saveModified.
				cdimage.resetModifiedFlag();
			}
			catch (Throwable e) {
				String msg = ResImg.E_UPDATE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(m_MainPanel, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Makes the image's thumbnail (its display image at most 256 pixels wide or high, in colour for a
	 * colour image) and stores it on the server; a failure is shown on parent when not null.
	 */
	public static void updateThumbnail(CDecodedImage cdimage, IImagingProxy imagingProxy, Component parent) {
		BufferedImage display = cdimage.getDisplayImage(true);
		if (display == null)
			return;
		// Shrinks but never enlarges: 1024 x 768 gives scale 0.25 and a 256 x 192 thumbnail, while
		// 100 x 50 keeps scale 1.
		double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(display.getWidth(), display.getHeight()));
		// Math.max(1, ...) keeps a side from truncating to zero: 10000 x 10 scales by 0.0256 to
		// 256 x 0.256, stored as 256 x 1. A display image with more than one colour component
		// gives an RGB thumbnail, otherwise a grey one.
		BufferedImage thumb = new BufferedImage(Math.max(1, (int) (display.getWidth() * scale)),
				Math.max(1, (int) (display.getHeight() * scale)),
				display.getColorModel().getNumColorComponents() > 1 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(display, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
		g.dispose();
		// The thumbnail is set on the local image before the upload, so it is shown even when
		// storing it fails.
		cdimage.setImageThumbnail(thumb);
		try {
			// The server copy is a PNG of the thumbnail with the image's info, flagged as a
			// thumbnail.
			CImage cimage = new CImage(cdimage.getImageInfo(), ImageTools.getImageAsByteArr(thumb, "png"));
			cimage.setIsThumbnail(true);
			imagingProxy.replaceThumbnail(cimage);
		}
		catch (Throwable e) {
			String msg = ResImg.E_UPDATE_IMAGE + " " + cdimage.getImageID() + "\n" + e;
			RxLogWriter.writeLogMsg(msg, parent != null);
			if (parent != null)
				JOptionPane.showMessageDialog(parent, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Prints the frame on one page, after the print dialog. */
	public void wsPrint(Frame owner, CLocalSettings localSettings, CPatient cpatient,
			IDentalRecordServices dentalRecordServices, CUser cuser) {
		// The frame is captured once, before the print dialog, so the page shows the cells as they
		// are at this moment.
		final BufferedImage image = getFrameAsSingleImage();
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(cpatient != null ? cpatient.getName(0) : ResImg.L_PRINT);
		job.setPrintable(new Printable() {
			public int print(Graphics g, PageFormat pf, int page) {
				// Everything goes on page 0; asking for any later page ends the job.
				if (page > 0)
					return NO_SUCH_PAGE;
				// Fits the whole frame into the imageable area and keeps its proportions. An 800 x
				// 600 frame on a 468 x 648 area gives min(0.585, 1.08) = 0.585 and prints at 468 x
				// 351.
				double scale = Math.min(pf.getImageableWidth() / image.getWidth(), pf.getImageableHeight() / image.getHeight());
				g.drawImage(image, (int) pf.getImageableX(), (int) pf.getImageableY(), (int) (image.getWidth() * scale),
						(int) (image.getHeight() * scale), null);
				return PAGE_EXISTS;
			}
		});
		try {
			// Nothing is printed when the user cancels the print dialog; print errors are shown on
			// owner.
			if (job.printDialog())
				job.print();
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(owner, e.getMessage(), ResImg.L_PRINT, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Starts the program of the target with its command line, in which %PATIENT_ID%,
	 * %FIRST_NAME% and %LAST_NAME% stand for the patient's.
	 */
	public void launchApplication(LaunchTarget target, Component source, CPatient cpatient) {
		// A null command line is treated as empty.
		String args = target.getCommandLine() == null ? "" : target.getCommandLine();
		LinkedList<String> cmd = new LinkedList<String>();
		cmd.add(target.getPath());
		// Each whitespace-separated word of the command line becomes one argument after
		// CommandLine.fillPatient, so "-p %PATIENT_ID% -v" gives three arguments. An empty line
		// splits into one empty word, which the length check skips, so only the path is run.
		for (String arg : args.trim().split("\\s+"))
			if (arg.length() > 0)
				cmd.add(CommandLine.fillPatient(arg, cpatient));
		try {
			// The process is started without a shell and is not waited for; a failure to start it
			// is shown on source.
			new ProcessBuilder(cmd).start();
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(source, e.getMessage(), ResImg.L_LAUNCH_APP, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Sends the viewed images to the DICOM node. */
	public void dicomStorage(IRxApplication app, CDicomAe storageAe, String clientAeTitle, CPatient cpatient,
			boolean forIPhone) {
		// Only the image each cell shows is sent, not the rest of its stack.
		LinkedList<CDecodedImage> images = getViewedImages(new LinkedList<CDecodedImage>());
		if (images.isEmpty()) {
			JOptionPane.showMessageDialog(m_MainPanel, ResImg.T_OPEN_IMAGE_FOR_EXPORT, ResImg.L_DICOM_STORAGE,
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		new DicomStorageDlg(app, m_ImagingProxy, m_MainPanel, cpatient, app.getCurrentUser(), storageAe, clientAeTitle,
				images, null, forIPhone, null).setVisible(true);
	}

	// ---- IAdjustListener: the ceph filter of the selected cell

	public void repaintFrame() {
		m_MainPanel.repaint();
	}

	public void adjustmentAccepted(CImageOp op) {
		if (m_SelectedCell != null && m_SelectedCell.current() != null) {
			CDecodedImage cdimage = m_SelectedCell.current();
			// Marking the image as modified lets the next saveModified store the new operation
			// with it.
			cdimage.addImageOp(op, false);
			cdimage.setModifiedFlag();
			// the display image is made again with the accepted operation
			cdimage.setProcessedImage(null);
			cdimage.resetDisplayImage();
		}
	}

	public void adjustmentRejected() {
		if (m_SelectedCell != null && m_SelectedCell.current() != null) {
			// Dropping the processed and display images discards the filter preview, so it is not
			// drawn again.
			m_SelectedCell.current().setProcessedImage(null);
			m_SelectedCell.current().resetDisplayImage();
		}
		m_MainPanel.repaint();
	}

	// ---- cells

	private void select(Cell cell) {
		m_SelectedCell = cell;
		m_MainPanel.repaint();
	}

	private void relayout() {
		// Auto grid example: 5 cells give cols = ceil(sqrt 5) = 3 and rows = (5 + 2) / 3 = 2,
		// which makes six slots, the last an empty filler. No cells still give a 1 x 1 grid.
		int n = Math.max(1, m_Cells.size());
		int rows, cols;
		if (m_Layout != null) {
			rows = m_Layout.getRows();
			cols = m_Layout.getColumns();
		}
		else {
			cols = (int) Math.ceil(Math.sqrt(n));
			rows = (n + cols - 1) / cols;
		}
		m_MainPanel.removeAll();
		m_MainPanel.setLayout(new GridLayout(rows, cols, 2, 2));
		// With a chosen layout smaller than the number of cells, the cells past rows x cols are
		// not shown. They stay in m_Cells, where they are listed and saved like the others.
		for (int i = 0; i < rows * cols; i++)
			m_MainPanel.add(i < m_Cells.size() ? m_Cells.get(i) : new Cell(new ArrayList<CDecodedImage>()));
		m_MainPanel.revalidate();
		m_MainPanel.repaint();
	}

	private double fitScale(Cell cell, BufferedImage image) {
		// Largest scale at which the whole image fits the cell: a 400 x 300 cell and an 800 x 400
		// image give min(0.5, 0.75) = 0.5.
		return Math.min((double) cell.getWidth() / image.getWidth(), (double) cell.getHeight() / image.getHeight());
	}

	/**
	 * A grid panel with one stack of images, the index of the shown image and the stack's
	 * alignment; it paints, pages and offers its own menu.
	 */
	private class Cell extends JPanel {
		final ArrayList<CDecodedImage> m_Images;
		/**
		 * Index into m_Images of the shown image; current() clamps it to the last one.
		 */
		int m_Index;
		int m_AlignX, m_AlignY;

		Cell(ArrayList<CDecodedImage> images) {
			m_Images = images;
			if (!images.isEmpty()) {
				// The alignment is read from the first image of the stack; negative values become
				// 0, which centres the image.
				m_AlignX = Math.max(0, images.get(0).getCImage().getIntAttrib(ATTRIB_ALIGN_X));
				m_AlignY = Math.max(0, images.get(0).getCImage().getIntAttrib(ATTRIB_ALIGN_Y));
			}
			setBackground(Color.BLACK);
			MouseAdapter mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (m_Images.isEmpty())
						return;
					// Any press on a cell with images selects it before the menu or the properties
					// dialog opens.
					select(Cell.this);
					if (e.isPopupTrigger() || javax.swing.SwingUtilities.isRightMouseButton(e))
						showMenu(e);
					else if (e.getClickCount() == 2)
						onProperties();
				}

				public void mouseWheelMoved(MouseWheelEvent e) {
					if (m_Images.size() > 1) {
						// floorMod wraps both ways: with three images, index 0 and a rotation of
						// -1 give index 2.
						m_Index = Math.floorMod(m_Index + e.getWheelRotation(), m_Images.size());
						repaint();
					}
				}
			};
			addMouseListener(mouse);
			addMouseWheelListener(mouse);
		}

		CDecodedImage current() {
			// Math.min keeps the index in range even if it points past the end of the list.
			return m_Images.isEmpty() ? null : m_Images.get(Math.min(m_Index, m_Images.size() - 1));
		}

		void showMenu(MouseEvent e) {
			JPopupMenu menu = new JPopupMenu();
			JMenuItem item = new JMenuItem(ResBase.L_IMAGE_PROPERTIES);
			item.addActionListener(a -> onProperties());
			menu.add(item);
			if (current().getImageType() == 2) {
				item = new JMenuItem("Soft tissue filter");
				item.addActionListener(a -> onCephFilter());
				menu.add(item);
			}
			item = new JMenuItem(ResImg.L_ALIGNMENTS);
			item.addActionListener(a -> onAlignment());
			menu.add(item);
			item = new JMenuItem(ResImg.L_CLOSE);
			item.addActionListener(a -> {
				// Saves every modified open image, not only this cell's, before the cell is
				// removed; then the selection is cleared and the grid is laid out again.
				saveModified();
				m_Cells.remove(Cell.this);
				select(null);
				relayout();
			});
			menu.add(item);
			menu.show(this, e.getX(), e.getY());
		}

		void onProperties() {
			// The dialog gets the whole stack and the index of the shown image.
			ImgPropertiesDlg dlg = new ImgPropertiesDlg(m_Owner, m_ImagingProxy, this, m_CUser, m_Images, m_Images.indexOf(current()));
			dlg.setVisible(true);
			// Runs once setVisible returns: the display images of the stack are reset so they are
			// made again on the next paint.
			for (CDecodedImage cdimage : m_Images)
				cdimage.resetDisplayImage();
			m_Module.selectionChanged();
			repaint();
		}

		void onCephFilter() {
			new CephFilterDlg(m_Owner, this, MainImageFrame.this, new ImageView(current())).setVisible(true);
		}

		void onAlignment() {
			// Starts from the cell's current alignment.
			AlignmentDlg dlg = new AlignmentDlg(m_Owner, this, m_AlignX, m_AlignY);
			dlg.setVisible(true);
			if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
				m_AlignX = dlg.getAlignX();
				m_AlignY = dlg.getAlignY();
				// Every image of the stack gets the new alignment as attributes and is marked
				// modified. saveModified then stores it, and a new cell built from the stack reads
				// it back.
				for (CDecodedImage cdimage : m_Images) {
					cdimage.getCImage().replaceAttribute(ATTRIB_ALIGN_X, m_AlignX);
					cdimage.getCImage().replaceAttribute(ATTRIB_ALIGN_Y, m_AlignY);
					cdimage.setModifiedFlag();
				}
				repaint();
			}
		}

		/** Alignment 0 centres, 1 puts the image at the left (top), 2 at the right (bottom). */
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			CDecodedImage cdimage = current();
			if (cdimage != null) {
				ImageView view = new ImageView(cdimage);
				view.setShowAnnotationsMode(true);
				BufferedImage image = ImagePaintTools.getPaintedImage(cdimage, view);
				if (image != null) {
					// With m_ZoomUniform the scale drops to the smallest fit over all cells,
					// measured on each cell's display image. A cell fitting at 0.5 next to one
					// fitting at 0.2 is drawn at 0.2 as well.
					double scale = fitScale(this, image);
					if (m_ZoomUniform)
						for (Cell cell : m_Cells)
							if (cell.current() != null && cell.current().getDisplayImage(true) != null)
								scale = Math.min(scale, fitScale(cell, cell.current().getDisplayImage(true)));
					int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
					// Example for a 400 wide cell and a 300 wide image: alignment 1 gives x = 0, 2
					// gives x = 100, and 0 or any other value centres at x = 50.
					int x = m_AlignX == 1 ? 0 : m_AlignX == 2 ? getWidth() - w : (getWidth() - w) / 2;
					int y = m_AlignY == 1 ? 0 : m_AlignY == 2 ? getHeight() - h : (getHeight() - h) / 2;
					g.drawImage(image, x, y, w, h, null);
				}
				if (m_Images.size() > 1) {
					g.setColor(Color.WHITE);
					// Shows the stack position one-based, such as "2 / 5", at the lower left.
					g.drawString((m_Index + 1) + " / " + m_Images.size(), 4, getHeight() - 4);
				}
			}
			// The selected cell gets a 2 pixel orange outline, whether it is empty or not.
			if (this == m_SelectedCell) {
				((Graphics2D) g).setStroke(new BasicStroke(2));
				g.setColor(Color.ORANGE);
				g.drawRect(1, 1, getWidth() - 2, getHeight() - 2);
			}
		}
	}
}
