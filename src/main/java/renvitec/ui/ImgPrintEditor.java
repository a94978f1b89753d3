/*
 * A dialog that previews and prints one page: the patient's name as a header, the chosen images in
 * a near-square grid, and an optional findings text. The same paintPage draws the on-screen
 * preview, the paper page through the Printable callback and the gray bitmap sent to the DICOM
 * film printer, so all three share one layout. Images are captured as display pictures when the
 * dialog is built.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.LinkedList;

import javax.print.PrintService;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.STLSplitter;
import belsatec.uikit.RxDialog;

import belsatec.imodule.IRxApplication;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import romexis_lib_dr.iclient.IDentalRecordServices;

import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.ImgContext;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

/**
 * Lays the images out on a page (a grid under a header with the patient's name) and prints it,
 * on paper or, for dicom, on the DICOM printer (global setting 171).
 */
public class ImgPrintEditor extends RxDialog implements Printable {
	/**
	 * Index 0 and out-of-range types map to "".
	 */
	private static final String[] SNAPSHOT_TYPES = { "", ResImg.L_VIEW_CORONAL, ResImg.L_VIEW_SAGITTAL,
			ResImg.L_VIEW_AXIAL, ResImg.L_VIEW_CROSS_SECTIONAL, ResImg.L_VIEW_AXIAL, ResImg.L_VIEW_PANORAMIC,
			ResImg.L_VIEW_AXIAL, ResImg.L_VIEW_PANORAMIC, ResImg.L_VIEW_CROSS_SECTIONAL, ResImg.L_VIEW_AXIAL,
			ResImg.L_VIEW_TMJ_RIGHT, ResImg.L_VIEW_TMJ_LEFT, ResImg.L_VIEW_3D };
	/**
	 * This height, in page units, is kept free above the grid for the name.
	 */
	private static final int HEADER = 40;

	private final boolean m_Dicom;
	private final CLocalSettings m_CLocalSettings;
	private final IImagingProxy m_ImagingProxy;
	private final String m_Header;
	private final LinkedList<BufferedImage> m_Images = new LinkedList<BufferedImage>();
	private JTextArea m_Findings;
	private final JPanel m_Page;

	public ImgPrintEditor(Frame owner, Component mainPanel, Device clientWS, IBaseProxy baseProxy,
			IImagingProxy imagingProxy, IDentalRecordServices dentalRecordServices, CLocalSettings localSettings,
			boolean dicom, IRxApplication app, IntraNavigatorState navigatorState, ImgContext imgContext,
			MainImageFrame imageFrame, IImagingServices imagingServices, CPatient cpatient, CUser cuser,
			LinkedList<CDecodedImage> cdimages, STLSplitter splitter) {
		super(owner, dicom ? ResImg.L_DICOM_PRINT : ResImg.TIP_PRINT_EDITOR, true);
		m_Dicom = dicom;
		m_CLocalSettings = localSettings;
		m_ImagingProxy = imagingProxy;
		m_Header = cpatient.getName(RxSettings.getGN(51, 0));
		// An explicit list wins; otherwise the frame's images are printed.
		LinkedList<CDecodedImage> images = (cdimages != null) ? cdimages : imageFrame.getImageList();
		if (images != null) {
			for (CDecodedImage cdimage : images) {
				// The pictures are taken now, so later changes to the images do not reach the
				// page.
				m_Images.add(cdimage.getDisplayImage(true)); // as the cells show it
			}
		}
		// The preview paints white first, as the DICOM bitmap does, and then the shared layout.
		m_Page = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, getWidth(), getHeight());
				paintPage((Graphics2D) g, getWidth(), getHeight());
			}
		};
		m_Page.setPreferredSize(new Dimension(420, 594));
		JPanel center = new JPanel(new BorderLayout());
		center.add(m_Page, BorderLayout.CENTER);
		getContentPane().add(center);
		addOkCancelPanel();
		m_ButtonOK.setText(ResImg.L_PRINT);
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		pack();
		setLocationRelativeTo(mainPanel);
	}

	/** Name of a snapshot view type (the panel types of the 3D views). */
	public static String snapshotTypeToString(int type) {
		return (type > 0 && type < SNAPSHOT_TYPES.length) ? SNAPSHOT_TYPES[type] : "";
	}

	/** Adds an editable findings text under the images. */
	public void addRadiologicalFindingsToLayout() {
		// A second call does nothing, so only one findings area is ever added.
		if (m_Findings != null) {
			return;
		}
		m_Findings = new JTextArea(5, 40);
		m_Findings.setLineWrap(true);
		m_Findings.setWrapStyleWord(true);
		m_Findings.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				// The preview is repainted as the text is typed, so the page follows the findings.
				m_Page.repaint();
			}

			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				m_Page.repaint();
			}

			public void changedUpdate(javax.swing.event.DocumentEvent e) {
			}
		});
		((JPanel) m_Page.getParent()).add(new JScrollPane(m_Findings), BorderLayout.SOUTH);
		pack();
	}

	/** Header, then the images in a grid of near-square shape, then the findings text. */
	private void paintPage(Graphics2D g, int w, int h) {
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
		g.drawString(m_Header, 10, 24);
		String findings = (m_Findings != null) ? m_Findings.getText() : "";
		// When there is text, a fifth of the height is reserved for it; otherwise the grid takes
		// everything under the header.
		int textHeight = findings.length() > 0 ? h / 5 : 0;
		int n = m_Images.size();
		if (n > 0) {
			// For 5 images there are 3 columns and 2 rows; for 4 images, 2 by 2.
			int cols = (int) Math.ceil(Math.sqrt(n));
			int rows = (n + cols - 1) / cols;
			int cw = w / cols;
			int ch = (h - HEADER - textHeight) / rows;
			int i = 0;
			for (BufferedImage image : m_Images) {
				if (image != null) {
					// Each image fits its cell less an 8 px margin and keeps its aspect ratio.
					double scale = Math.min((cw - 8) / (double) image.getWidth(), (ch - 8) / (double) image.getHeight());
					int iw = (int) (image.getWidth() * scale);
					int ih = (int) (image.getHeight() * scale);
					int x = (i % cols) * cw + (cw - iw) / 2;
					int y = HEADER + (i / cols) * ch + (ch - ih) / 2;
					g.drawImage(image, x, y, iw, ih, null);
				}
				// The index advances for null pictures too, so they leave an empty cell.
				i++;
			}
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		// The lines start 12 px into the reserved band. With no text the band is 0, and the single
		// empty line lands below the page.
		int y = h - textHeight + 12;
		for (String line : findings.split("\n")) {
			g.drawString(line, 10, y);
			y += 12;
		}
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) {
		// Only one page exists.
		if (pageIndex > 0) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) g;
		// The origin moves to the imageable area, so the layout fits inside the printer margins.
		g2.translate(pf.getImageableX(), pf.getImageableY());
		paintPage(g2, (int) pf.getImageableWidth(), (int) pf.getImageableHeight());
		return PAGE_EXISTS;
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/** Prints the page; the dialog stays open. */
	@Override
	protected void onOK() {
		try {
			if (m_Dicom) {
				CDicomAe printer = DbTools.getDicomAE(m_ImagingProxy, this, 171, ResImg.L_DICOM_PRINT);
				// With no printer chosen, nothing is printed and nothing is shown.
				if (printer == null) {
					return;
				}
				// This is a fixed gray bitmap of about 1:√2 shape, the ISO paper proportion.
				BufferedImage page = new BufferedImage(2000, 2828, BufferedImage.TYPE_BYTE_GRAY);
				Graphics2D g = page.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, page.getWidth(), page.getHeight());
				paintPage(g, page.getWidth(), page.getHeight());
				g.dispose();
				DicomFilmPrinter.print(printer, page);
			} else {
				// The printer and orientation chosen in ImgPrintSetupDlg.
				PrinterJob job = PrinterJob.getPrinterJob();
				String printer = m_CLocalSettings.getStringVal(ImgPrintSetupDlg.SETTING_PRINTER);
				// The printer is matched by name; if none matches, the job keeps its default
				// service.
				for (PrintService service : PrinterJob.lookupPrintServices()) {
					if (service.getName().equals(printer)) {
						job.setPrintService(service);
					}
				}
				PageFormat pf = job.defaultPage();
				pf.setOrientation(m_CLocalSettings.getIntVal(ImgPrintSetupDlg.SETTING_ORIENTATION, PageFormat.PORTRAIT));
				job.setPrintable(this, pf);
				// If the user cancels the print dialog, nothing is printed.
				if (job.printDialog()) {
					job.print();
				}
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ImgPrintEditor: printing failed", e);
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}
}
