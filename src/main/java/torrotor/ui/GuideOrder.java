/*
 * A modal dialog collects contact details and two ordering options for a guide order, then
 * packages the current voxel volume with its implant plan. The package is either saved as a ZIP in
 * the user's default folder or uploaded over FTP, in which case a pre-filled email is also opened.
 * The constructor builds the form and prefills the shared static text fields from local settings.
 * Ticking the agreement box runs checkMandatoryFields and the option checks before the order
 * button is enabled. onOK stores changed fields, asks for the send option and an optional second
 * volume, then on a background thread writes the order form and implant lists and calls send. send
 * exports the volumes, zips them with createZIP, uploads while polling a ProgressMonitor, and
 * always ends by deleting the temp folders through cleanup.
 */
package torrotor.ui;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector4d;

import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import romexis_lib_dicom.service.DcmImage;

import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.Implant;

/**
 * Modal order dialog whose state runs one way: form fields, then temp files under java.io.tmpdir,
 * then a ZIP, then an optional FTP upload. Temp folder names are fixed, so two orders running at
 * once would share and delete the same files.
 */
public class GuideOrder extends RxDialog {

	Img3DModule m_Module;

	ImageController m_ImageController;

	String m_FileName;
	JCheckBox m_Agreement;
	static boolean m_StoreTemplate = false;
	/**
	 * When true, checkMandatoryFields requires only the first and last name and skips the address,
	 * email and phone checks.
	 */
	boolean m_TroubleShoot = false;

	/**
	 * The text fields are static, so every instance of this dialog reuses the same components and
	 * their typed text. setSaved then overwrites a field only when a stored setting exists for it.
	 */
	static RxTextField m_Title = new RxTextField(12);
	static RxTextField m_FirstName = new RxTextField(12);
	static RxTextField m_LastName = new RxTextField(14);

	static RxTextField m_Address1 = new RxTextField(35);
	static RxTextField m_Address2 = new RxTextField(35);

	static RxTextField m_Postcode = new RxTextField(12);
	static RxTextField m_City = new RxTextField(17);
	static RxTextField m_State = new RxTextField(35);
	static RxTextField m_Country = new RxTextField(35);

	static RxTextField m_Email = new RxTextField(35);
	static RxTextField m_Tele = new RxTextField(12);
	static RxTextField m_BestTimeToCall = new RxTextField(10);

	/**
	 * No option in either group is preselected, so the agreement check fails until the user picks
	 * one answer in each group.
	 */
	JRadioButton opt1_rad1 = new JRadioButton("Minimally invasive");
	JRadioButton opt1_rad2 = new JRadioButton("Raise a flap");
	JRadioButton opt2_rad1 = new JRadioButton("Yes, I have sent the plaster model");
	JRadioButton opt2_rad2 = new JRadioButton(
			"No, but I will still send the plaster model");
	JRadioButton opt2_rad3 = new JRadioButton(
			"No, I will not send a plaster model");

	JButton m_OrderButton;

	/**
	 * Builds the whole form top to bottom into borderpanel, then adds the order and cancel buttons
	 * and packs. The agreement action refers to m_OrderButton, which is assigned further down;
	 * this works because the action only runs on a user click after construction has finished.
	 */
	public GuideOrder(final Img3DModule module,
			ImageController imageController) {

		super(module.getAppFrame(), "Order Materialise Dental SurgiGuide®", true, true, true);

		m_Module = module;
		m_ImageController = imageController;

		JRadioButton trouble1 = new JRadioButton(ResImg3D.L_PROMODEL_OPTION_ORDER);
		JRadioButton trouble2 = new JRadioButton(
				ResImg3D.L_PROMODEL_OPTION_TROUBLESHOOT);
		trouble1.setSelected(true);

		ButtonGroup bg = new ButtonGroup();
		bg.add(trouble1);
		bg.add(trouble2);

		JPanel borderpanel = PanelFactory.createEmptyPanel(1);
		borderpanel.setOpaque(false);
		borderpanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JPanel titlegfx = PanelFactory.createEmptyPanel(0);

		JLabel l1 = new JLabel(ResImg3D.loadIcon("i_materialise_dental.png"));
		JLabel l2 = new JLabel(ResImg3D.loadIcon("i_planmeca_romexis_small.png"));
		l1.setOpaque(false);
		l2.setOpaque(false);

		titlegfx.add(Box.createHorizontalStrut(16));
		titlegfx.add(l1);
		titlegfx.add(Box.createHorizontalGlue());
		titlegfx.add(l2);
		borderpanel.add(titlegfx);

		JPanel infoPanel = PanelFactory.createEmptyPanel(0);
		PanelFactory.setTitleBorder(infoPanel,
				"Information Regarding the Ordering Process");

		JButton info1 = new JButton();
		// Each info button fetches a different server-side PDF by name through openPDF.
		info1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				openPDF("doc1.pdf");
			}

		});
		info1.setOpaque(false);
		PanelFactory.createRoundShadedBorder(info1);
		info1.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		info1.putClientProperty("ROMEXIS_LAF_PLAIN_HTML_BUTTON",
				true);
		PanelFactory.setDockedLookAndFeel(info1);
		info1.setText("<html><body><center>1-3 teeth<br>missing</center></body></html>");
		info1.getText();

		JButton info2 = new JButton();
		info2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				openPDF("doc2.pdf");
			}

		});
		info2.setVerticalTextPosition(1);
		info2.setOpaque(false);
		PanelFactory.createRoundShadedBorder(info2);
		info2.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		info2.putClientProperty("ROMEXIS_LAF_PLAIN_HTML_BUTTON",
				true);
		PanelFactory.setDockedLookAndFeel(info2);
		info2.setText("<html><body><center>Complex or more than<br>3 teeth missing</center></body></html>");

		JButton info3 = new JButton();
		info3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				openPDF("doc3.pdf");
			}

		});
		info3.setOpaque(false);
		PanelFactory.createRoundShadedBorder(info3);
		info3.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		info3.putClientProperty("ROMEXIS_LAF_PLAIN_HTML_BUTTON",
				true);
		PanelFactory.setDockedLookAndFeel(info3);
		info3.setText("<html><body><center>Totally<br>edentulous</center></body></html>");

		// info2 is fixed at 13 px wider and 20 px taller than its preferred size, and then
		// makeSameSize is applied to all three info buttons.
		Dimension d1 = info2.getPreferredSize();
		d1.width += 13;
		d1.height += 20;
		info2.setMinimumSize(d1);
		info2.setPreferredSize(d1);
		info2.setMaximumSize(d1);
		info2.setSize(d1);

		LayoutTools.makeSameSize(new JComponent[] {
		info1,
		info2,
		info3 }, (short) 4);

		infoPanel.add(info1);
		infoPanel.add(info2);
		infoPanel.add(info3);

		borderpanel.add(Box.createVerticalStrut(8));
		borderpanel.add(infoPanel);

		JPanel disclaimerpanel = PanelFactory.createEmptyPanel(0);
		JLabel disclaimerpanel1 = new JLabel("Level and Availability of Service may vary Regionally.");
		disclaimerpanel.add(Box.createHorizontalGlue());
		disclaimerpanel.add(disclaimerpanel1);
		disclaimerpanel.add(Box.createHorizontalGlue());
		PanelFactory.setDockedLookAndFeel(disclaimerpanel);
		borderpanel.add(Box.createVerticalStrut(2));
		borderpanel.add(disclaimerpanel);

		JPanel gotopanel = PanelFactory.createEmptyPanel(0);
		JLabel gotolabel1 = new JLabel("For more information: ");
		final JLabel gotolabel2 = new JLabel("www.ortho-lab.example/customer-service");
		gotopanel.add(Box.createHorizontalGlue());
		gotopanel.add(gotolabel1);
		gotopanel.add(gotolabel2);
		gotopanel.add(Box.createHorizontalGlue());
		PanelFactory.setDockedLookAndFeel(gotopanel);
		borderpanel.add(Box.createVerticalStrut(2));
		borderpanel.add(gotopanel);
		borderpanel.add(Box.createVerticalStrut(2));

		// Makes the label act as a link: a hand cursor on hover, and opening a browser when the
		// button is released over it.
		gotolabel2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent me) {
				if (!SwingUtilities.isRightMouseButton(me)) {
					// Only open the link if the mouse was released over the label
					Point p = new Point(me.getPoint());
					SwingUtilities.convertPointToScreen(p, gotolabel2);
					Point lo = gotolabel2.getLocationOnScreen();
					Rectangle re = new Rectangle(
						lo.x, lo.y, gotolabel2.getWidth(), gotolabel2.getHeight());
					if (re.contains(p)) {
						// The target comes from global setting 106 and falls back to the shown
						// default. A browser failure is only logged, so the dialog stays usable.
						String url = RxSettings.getGS(
								106,
								"http://www.ortho-lab.example/customer-service");

						boolean success = false;
						try {
							DesktopWrapper dw = new DesktopWrapper();
							dw.browse(url);
							success = true;
						}
						catch (Throwable t) {
							t.printStackTrace(System.out);
							RxLogWriter.writeLogMsg(
								"GuideOrder: - Failed to open browser: " + t.getMessage());
							success = false;
						}

					}
				}
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				gotolabel2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent me) {
				gotolabel2.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

		});

		boolean createState = RxSettings.getGN(
				101, 1) == 1;
		// A non-blank global setting 103 replaces the default state label; a null or
		// whitespace-only value keeps ResImg3D.L_STATE.
		String stateLabel = RxSettings.getGS(103, "");
		if (stateLabel == null || stateLabel.trim().length() < 1) {
			stateLabel = ResImg3D.L_STATE;
		}

		String[] labels = {
				ResourceLabels.L_Title,
				ResImg3D.L_FIRSTNAME,
				ResImg3D.L_ADDRESS,
				"        ",
				ResImg3D.L_POSTCODE,
				stateLabel,
				ResImg3D.L_COUNTRY,
				ResImg3D.L_EMAIL,
				"Phone"
				};
		boolean[] bools = new boolean[16];

		boolean[] bolded = {
				false,
				true,
				true,
				true,
				false,
				true,
				false,
				true,
				true,
				false,
				true,
				false,
				true,
				false,
				false,
				false };

		bools[10] = true;
		bools[13] = true;

		JPanel namepanel = PanelFactory.createEmptyPanel(0);
		JLabel lastname = new JLabel(ResImg3D.L_LASTNAME);
		lastname.setFont(lastname.getFont().deriveFont(1));

		namepanel.add(m_FirstName);
		namepanel.add(Box.createHorizontalStrut(12));
		namepanel.add(lastname);
		namepanel.add(Box.createHorizontalStrut(2));
		namepanel.add(m_LastName);

		JPanel postcodepanel = PanelFactory.createEmptyPanel(0);
		JLabel city = new JLabel(ResImg3D.L_CITY);
		city.setFont(city.getFont().deriveFont(1));
		postcodepanel.add(m_Postcode);
		postcodepanel.add(Box.createHorizontalStrut(16));
		postcodepanel.add(city);
		postcodepanel.add(Box.createHorizontalStrut(2));
		postcodepanel.add(m_City);

		JPanel telepanel = PanelFactory.createEmptyPanel(0);
		telepanel.setOpaque(false);
		JLabel fax = new JLabel("Best Time to Call");
		telepanel.add(m_Tele);
		telepanel.add(Box.createHorizontalStrut(2));
		telepanel.add(Box.createHorizontalGlue());
		telepanel.add(fax);
		telepanel.add(Box.createHorizontalStrut(2));
		telepanel.add(m_BestTimeToCall);
		PanelFactory.setDockedLookAndFeel(telepanel);

		// labels and comps both hold nine entries in the same order. Inserting a row means adding
		// to both arrays at the same index, for example the blank label that sits beside
		// m_Address2.
		JComponent[] comps = {
				m_Title,
				namepanel,
				m_Address1,
				m_Address2,
				postcodepanel,
				m_State,
				m_Country,
				m_Email,
				telepanel
				};

		// Caps every plain text field in the form at 100 characters. Fields nested inside the row
		// panels are capped by the explicit calls that follow.
		for (JComponent comp : comps) {
			if (comp instanceof RxTextField) {
				RxTextField tf = (RxTextField) comp;
				tf.setMaxLength(100);
			}
		}

		m_Country.setMaxLength(100);
		m_Country.setMaxLength(100);
		m_FirstName.setMaxLength(100);
		m_LastName.setMaxLength(100);
		m_Postcode.setMaxLength(100);
		m_City.setMaxLength(100);
		m_Tele.setMaxLength(100);
		m_BestTimeToCall.setMaxLength(100);

		// These setting keys match the ones storeTemplate writes, so values saved by the last
		// order prefill this form. State uses 808 and country uses 807 in both places.
		setSaved(m_Title, 800);
		setSaved(m_FirstName, 801);
		setSaved(m_LastName, 802);
		setSaved(m_Address1, 803);
		setSaved(m_Address2, 804);
		setSaved(m_Postcode, 805);
		setSaved(m_City, 806);
		setSaved(m_State, 808);
		setSaved(m_Country, 807);
		setSaved(m_Email, 809);
		setSaved(m_Tele, 810);
		setSaved(m_BestTimeToCall, 811);

		JPanel input = PanelFactory.createInputPanel(labels, comps, bools,
				false, bolded, false, true);
		PanelFactory.setDockedLookAndFeel(input);

		JComponent[] compsw = {
				namepanel,
				m_Address1,
				m_Address2,
				postcodepanel,
				m_State,
				m_Country,
				m_Email,
				telepanel
		};

		// m_Title is left out, so only the wider rows are matched in size; the title field keeps
		// its own 12-column width.
		LayoutTools.makeSameSize(compsw, (short) 1);

		PanelFactory.setTitleBorder(input, "Your Contact Information");

		borderpanel.add(Box.createVerticalStrut(8));
		borderpanel.add(input);
		borderpanel.add(Box.createVerticalStrut(8));

		JPanel additional = PanelFactory.createEmptyPanel(1);
		PanelFactory.setTitleBorder(additional, "Ordering Options");

		JPanel add_opt1 = PanelFactory.createEmptyPanel(1);
		JLabel opt1_lab = new JLabel(
				"Do you want to perform minimally invasive surgery or raise a flap?");

		ButtonGroup g1 = new ButtonGroup();
		g1.add(opt1_rad1);
		g1.add(opt1_rad2);

		add_opt1.add(opt1_lab);
		add_opt1.add(opt1_rad1);
		add_opt1.add(opt1_rad2);
		PanelFactory.setDockedLookAndFeel(add_opt1);

		additional.add(add_opt1);
		additional.add(Box.createVerticalStrut(8));

		JPanel add_opt2 = PanelFactory.createEmptyPanel(1);
		JLabel opt2_lab = new JLabel(
				"Have you sent a plaster model for this case already?");

		ButtonGroup g2 = new ButtonGroup();
		g2.add(opt2_rad1);
		g2.add(opt2_rad2);
		g2.add(opt2_rad3);

		add_opt2.add(opt2_lab);
		add_opt2.add(opt2_rad1);
		add_opt2.add(opt2_rad2);
		add_opt2.add(opt2_rad3);
		PanelFactory.setDockedLookAndFeel(add_opt2);

		additional.add(add_opt2);

		borderpanel.add(additional);

		borderpanel.add(Box.createVerticalStrut(8));

		// Runs on each toggle of the agreement box. Ticking it enables the order button only when
		// checkMandatoryFields passes and one option is chosen in each group; otherwise an error
		// is shown and the box is unticked again. Unticking always disables the button.
		AbstractAction checact = new AbstractAction(
				"<html>By selecting this box, I acknowledge that I am placing an order for a SurgiGuide®<br>"+
				"and that I agree to be contacted by Materialise Dental regarding this order."
				) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				boolean mand = checkMandatoryFields();

				if (m_Agreement.isSelected()) {
					if (mand) {

						if ((opt1_rad1.isSelected() || opt1_rad2.isSelected())
								&&
								(opt2_rad1.isSelected() || opt2_rad2.isSelected() || opt2_rad3.isSelected())) {

							m_OrderButton.setEnabled(true);
						}
						else {

							JOptionPane.showMessageDialog(m_Agreement,
									"Please choose at least one item for all Ordering Options",
									"Select Ordering Options",
									JOptionPane.ERROR_MESSAGE);
							m_Agreement.setSelected(false);

						}

					}
					else {

						JOptionPane.showMessageDialog(m_Agreement,
								"Please fill in all of the Contact Information Fields", "Your Contact Information Missing",
								JOptionPane.ERROR_MESSAGE);
						m_Agreement.setSelected(false);

					}
				}
				else {
					m_OrderButton.setEnabled(false);
				}
			}

		};

		m_Agreement = new JCheckBox(checact);
		JPanel checkpanel = PanelFactory.createEmptyPanel(0);
		checkpanel.add(m_Agreement);
		borderpanel.add(checkpanel);

		LayoutTools.makeSameSize(new JComponent[] {
		infoPanel,
		input,
		checkpanel }, (short) 1);

		if (m_TitleLabel != null) {
			m_TitleLabel.setIcon(ResImg3D.loadIcon("i_materialise_dental.png"));
		}
		else {
			System.out.println("TITLE NULL");
		}

		JPanel addPanel = PanelFactory.createEmptyPanel(0);
		addPanel.setOpaque(false);
		// Starts disabled; only the agreement action enables it.
		m_OrderButton = new JButton(
				"Place Order");
		m_OrderButton.setEnabled(false);
		m_OrderButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(m_OrderButton);
		JButton closeButton = new JButton(RxText.L_CANCEL);
		closeButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(closeButton);
		m_OrderButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		closeButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(m_OrderButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(closeButton);
		addPanel.add(Box.createHorizontalStrut(8));
		m_OrderButton.setEnabled(false);
		m_OrderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});

		JComponent[] components = { m_OrderButton, closeButton };
		LayoutTools.makeSameSize(components, (short) 1);

		PanelFactory.setDockedLookAndFeel(borderpanel);

		gotolabel2.setForeground(Color.CYAN);
		titlegfx.setOpaque(true);
		titlegfx.setBackground(new Color(52,54,53));

		m_OutermostPanel.add(borderpanel);
		m_OutermostPanel.add(Box.createVerticalStrut(4));
		m_OutermostPanel.add(addPanel);
		m_OutermostPanel.add(Box.createVerticalStrut(8));
		pack();

		setLocationRelativeTo(module.getAppFrame());
	}

	/**
	 * Fetches the named document's bytes from the server folder sconfig/materialise/ and writes
	 * them to a temp file. macOS opens the file through Desktop; other systems hand it to the
	 * shell through rundll32. A null result or a FileNotFoundException shows a "Document not
	 * found" dialog, and other errors are printed. The printed TIME values are elapsed
	 * milliseconds for each stage.
	 */
	private void openPDF(String pdf_name) {

		try {
			long t1 = System.nanoTime();
			byte[] pdf = m_Module.m_BaseProxy.getSysFile("sconfig/materialise/", pdf_name);
			System.out.println("TIME ONE:" + (float) ((System.nanoTime() - t1) / 1000000.0));
			t1 = System.nanoTime();

			if (pdf != null) {

				String name = System.getProperty("java.io.tmpdir") + "doc1.pdf";
				File doc2 = FileTools.writeByteArr(name, pdf, false);
				System.out.println("TIME TWO:" + (float) ((System.nanoTime() - t1) / 1000000.0));

				URI puri = doc2.toURI();
				File doc = new File(puri);

				if (RxTools.isMacOS()) {

					try {
						t1 = System.nanoTime();
						Desktop.getDesktop().open(doc);
						System.out.println("TIME THREE:" + (float) ((System.nanoTime() - t1) / 1000000.0));
					}
					catch (Exception ex1) {

						ex1.printStackTrace(System.out);
					}

				}
				else {

					t1 = System.nanoTime();
					Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL " + name);
					System.out.println("TIME THREE:" + (float) ((System.nanoTime() - t1) / 1000000.0));
				}
			}
			else {

				JOptionPane.showMessageDialog(this, pdf_name, "Document not found", JOptionPane.ERROR_MESSAGE);

			}

		}
		catch (FileNotFoundException ex) {

			JOptionPane.showMessageDialog(this, pdf_name, "Document not found", JOptionPane.ERROR_MESSAGE);

		}
		catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

	}

	/**
	 * Copies the stored string for the given local setting key into the field. When the setting
	 * has no value, the field keeps whatever text it already holds.
	 */
	private void setSaved(RxTextField field, int setting) {

		String savedSet = m_Module.m_CLocalSettings.getStringVal(setting);

		if (savedSet != null) {
			field.setText(savedSet);
		}
	}

	boolean checkMandatoryFields() {

		if (m_FirstName.getText().trim().length() < 1)
			return false;
		if (m_LastName.getText().trim().length() < 1)
			return false;

		if (!m_TroubleShoot) {

			if (m_Address1.getText().trim().length() < 1)
				return false;
			if (m_Postcode.getText().trim().length() < 1)
				return false;
			if (m_City.getText().trim().length() < 1)
				return false;
			if (m_Country.getText().trim().length() < 1)
				return false;
			if (m_Email.getText().trim().length() < 1)
				return false;
			if (m_Tele.getText().trim().length() < 1)
				return false;
		}

		return true;
	}

	/**
	 * Only mode 0 writes anything. Each field is written through updateSetting only when it is
	 * non-empty and differs from the stored value, so unchanged fields cause no database write. An
	 * emptied field leaves the old stored value in place.
	 */
	private void storeTemplate(int mode) {

		if (mode == 0) {
			String set = m_Title.getText();
			String savedSet = m_Module.m_CLocalSettings.getStringVal(800);

			// With savedSet "Dr" and a typed value "Dr", nothing is written; with a typed value
			// "Prof", key 800 is updated.
			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(800, setting);
			}

			set = m_FirstName.getText();
			savedSet = m_Module.m_CLocalSettings
			        .getStringVal(801);

			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(801, setting);
			}

			set = m_LastName.getText();
			savedSet = m_Module.m_CLocalSettings
			        .getStringVal(802);

			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(802, setting);
			}

			set = m_Address1.getText();
			savedSet = m_Module.m_CLocalSettings
			        .getStringVal(803);

			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(803, setting);
			}

			set = m_Address2.getText();
			savedSet = m_Module.m_CLocalSettings
			        .getStringVal(804);

			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(804, setting);
			}

			set = m_Postcode.getText();
			savedSet = m_Module.m_CLocalSettings
			        .getStringVal(805);

			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(805, setting);
			}

			set = m_City.getText();
			savedSet = m_Module.m_CLocalSettings
			        .getStringVal(806);

			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {

				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(806, setting);
			}

			set = m_Country.getText();
			savedSet = m_Module.m_CLocalSettings
			        .getStringVal(807);

			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(807, setting);
			}

			set = m_State.getText();
			savedSet = m_Module.m_CLocalSettings
			        .getStringVal(808);

			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(808, setting);
			}

		}

		if (mode == 0) {
			String set = m_Email.getText();
			String savedSet = m_Module.m_CLocalSettings
			        .getStringVal(809);

			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(809, setting);
			}

			set = m_Tele.getText();
			savedSet = m_Module.m_CLocalSettings
			        .getStringVal(810);

			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(810, setting);
			}

			set = m_BestTimeToCall.getText();
			savedSet = m_Module.m_CLocalSettings
			        .getStringVal(811);

			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {
				LocalSetting setting = new LocalSetting();
				setting.setStringValue(set);
				updateSetting(811, setting);
			}

		}
	}

	@Override
	protected int getHelpCode() {
		return 522;
	}

	/**
	 * The second volume chosen in the ARxDialog, or null. It is set only by picked(int) and is
	 * passed to send as the extra scan volume.
	 */
	ImageInfo picked = null;

	/**
	 * Saves the form values, then shows OptionDialog. When the dialog returns 2, the method ends
	 * without sending. Otherwise the order form and implant files are written and send runs on a
	 * new thread, while this dialog is disposed at once. The thread keeps running, so the dialog's
	 * fields and picked stay reachable from it.
	 */
	@Override
	public void onOK() {

		storeTemplate(0);

		// Local dialog offering two send options by index: 0 sends online, 1 saves to a file. It
		// also has a button to attach a second volume, and a label stating how many volumes and
		// implants will be sent.
		class OptionDialog extends RxDialog {

			String[] options = null;
			JRadioButton[] buttons;
			JLabel vols_info;
			int impc = 0;

			public OptionDialog() {

				super(GuideOrder.this, "SurgiGuide Order Send Options", true, true);

				options = new String[2];
				options[0] = ResImg3D.L_SEND_ONLINE;
				options[1] = "Save Order Information to a File";

				buttons = new JRadioButton[options.length];

				JPanel cont = PanelFactory.createEmptyPanel(1);

				JButton add_vol = new JButton("Add Scan Prosthesis Volume to Order");

				// Lists the available volumes in a VolumePreview and opens a chooser in pick mode.
				// A double-click there calls picked(int) on the ARxDialog.
				add_vol.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent ae) {

						JPanel volumePanel = PanelFactory.createEmptyPanel(1);
						VolumePreview m_VolumePreview = new VolumePreview(m_Module);
						m_VolumePreview.addVolumeList(volumePanel);
						m_VolumePreview.setVolumeImagesToVolumesTab();

						volumePanel.setOpaque(false);
						volumePanel.setPreferredSize(new Dimension(900, 600));

						// Chooser dialog that acts as the pick callback. Its result is written to
						// the outer picked field, not returned.
						class ARxDialog extends RxDialog implements VolumePreview.IPickInterface {

							public ARxDialog() {

								super(GuideOrder.this, "Choose Volume to Add to Order by Double Clicking It", true, true);

								add(volumePanel);

								addOkCancelPanel();

							}

							@Override
							public int getHelpCode() {
								return 0;
							}

							/**
							 * When nothing has been picked yet, it takes the table selection, maps
							 * the view row through m_Indices to a model row, and validates it with
							 * picked(row). If no row is selected, it shows an error and stays
							 * open. If a volume was already picked, it just closes.
							 */
							@Override
							public void onOK() {

								if (picked == null) {

									int tr = m_VolumePreview.m_VolumeTable.getSelectedRow();

									if (tr < 0) {
										JOptionPane.showMessageDialog(this,
												"Please choose one volume by double clicking it.",
												"No Volume Selected",
												JOptionPane.ERROR_MESSAGE);
										return;
									}
									// m_Indices turns the selected view row into a row of
									// m_CTImages. For example, if view row 0 maps to index 3, then
									// picked(3) reads m_CTImages.get(3).
									int row = m_VolumePreview.m_VolumeTableModel
									        .m_Indices[tr];

									picked(row);
									return;

								}

								onCancel();
							}

							/**
							 * Accepts the volume at the given row only if it is not the volume
							 * currently open and its image type is 5 with subtype 1. A rejected
							 * pick resets picked to null and keeps the chooser open; an accepted
							 * pick updates the summary label and closes the chooser.
							 */
							@Override
							public void picked(int row) {

								picked = m_Module.m_CTImages.get(row);

								if (picked.getImageID() == m_Module.m_VoxelCube.getCImage().getImageID()) {

									JOptionPane.showMessageDialog(this,
											"Please choose another volume.",
											"Current Volume Selected", JOptionPane.ERROR_MESSAGE);
									picked = null;
								}
								else if (!(picked.getImageType() == 5 &&
								        picked.getImageSubType() == 1)) {

									JOptionPane.showMessageDialog(this,
											"Please choose another volume.",
											"Wrong Volume Type Selected", JOptionPane.ERROR_MESSAGE);
									picked = null;
								}
								else {

									vols_info.setText("Sending 2 Volumes with " + impc + " implants.");
									onCancel();
								}
							}
						}

						ARxDialog choose_volume = new ARxDialog();
						m_VolumePreview.setPickMode(true, choose_volume);
						JScrollPane scroller = (JScrollPane) volumePanel.getComponent(0);
						scroller.setOpaque(false);
						scroller.getViewport().setOpaque(false);

						choose_volume.pack();
						choose_volume.setLocationRelativeTo(m_Module.m_App.getMainFrame());
						choose_volume.setVisible(true);

					}

				});

				cont.add(Box.createVerticalStrut(8));
				cont.add(add_vol);
				cont.add(Box.createVerticalStrut(8));

				ButtonGroup bo = new ButtonGroup();

				for (int i = 0; i < options.length; ++i) {
					buttons[i] = new JRadioButton(options[i]);
					cont.add(buttons[i]);
					bo.add(buttons[i]);
					if (i == 0)
						buttons[i].setSelected(true);
				}

				add(cont);
				add(Box.createVerticalStrut(8));

				// The count skips surfaces whose manufacturer equals
				// STLImportDialog.SURFACE_MANUFACTURER. With three implants and one imported
				// surface, for example, impc is 2. writeImplantInfo applies the same filter, so
				// this count matches the rows it writes.
				LinkedList<Implant> imps = m_Module.m_VoxelCube.getCImage().getImplants();

				// Surfaces imported from STL are stored as implants but are not counted
				impc = 0;
				for (Implant i : imps) {

					if (!STLImportDialog.SURFACE_MANUFACTURER.equals(i.getManufacturer())) {

						impc++;

					}
				}

				vols_info = new JLabel("Sending 1 Volume with " + impc + " implant(s).");

				add(vols_info);
				add(Box.createVerticalStrut(16));

				add(new JLabel("<html>Do not close this Romexis Client until the FTP Upload has completed.<br><br>"
				        + "Your default email client will be opened with a pre-filled Order email ready to be sent.<br>"
				        + "Please complete the Order by sending this email."));

				setHelpText("<html>You can send the SurgiGuide order online immediately if this workstation is connected to the internet.<br>" +
				        "Otherwise, You can save the order information to a file and transfer it later to Materialise Dental.<br><br>" +
				        "If the SurgiGuide order requires a dual scan protocol add the Scan Prosthesis Volume to this order.");

				addOkCancelPanel();

				m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
				m_ButtonCancel.setText(ResImg3D.L_PROMODEL_BACK);
				LayoutTools.makeSameSize(new JComponent[] {
				m_ButtonOK,
				m_ButtonCancel
				},
						(short) 1);
				m_TitleLabel.setIcon(ResImg3D.loadIcon("i_materialise_order.png"));

				pack();
			}

			@Override
			public void onOK() {
				dispose();
			}

			@Override
			protected int getHelpCode() {
				return 0;
			}

			/**
			 * Returns the index of the selected option (0 or 1), or -1 when none is selected. The
			 * first option is preselected, so -1 only occurs if that selection is cleared.
			 */
			public int getSelectedOption() {

				for (int i = 0; i < options.length; ++i) {
					if (buttons[i].isSelected())
						return i;
				}

				return -1;
			}

		}

		// setVisible blocks until the modal dialog closes, so getReturnValue and the later
		// getSelectedOption read the user's final choice.
		final OptionDialog op = new OptionDialog();
		op.setVisible(true);

		int ret = op.getReturnValue();
		if (ret == 2)
			return;

		// The file writing and the whole send run off the event thread, so a long export or upload
		// does not freeze the caller. Any error here is only printed.
		Thread sendthread = new Thread(new Runnable() {

			public void run() {

				try {

					// The guide folder holds OrderForm.txt and the two implant lists. send later
					// reads them from this same path and cleanup deletes the folder.
					String filepath = System.getProperty("java.io.tmpdir") + "guide" + File.separator;

					String ofilepath = new String(filepath);

					new File(filepath).mkdirs();
					filepath = filepath + "OrderForm.txt";

					File file = new File(filepath);
					FileWriter fw = new FileWriter(file);

					fw.write("// Planmeca Romexis SurgiGuide Order Form\r\n");

					writeValuePair("ORDER_TIME", RxTimeTools.getDateTimeString(), fw);

					fw.write("// Delivery Info\r\n");

					writeValuePair("TITLE", m_Title.getText(), fw);
					writeValuePair("FIRST_NAME", m_FirstName.getText(), fw);
					writeValuePair("LAST_NAME", m_LastName.getText(), fw);
					writeValuePair("ADDRESS1", m_Address1.getText(), fw);
					writeValuePair("ADDRESS2", m_Address2.getText(), fw);
					writeValuePair("POSTCODE", m_Postcode.getText(), fw);
					writeValuePair("CITY", m_City.getText(), fw);
					writeValuePair("COUNTRY", m_Country.getText(), fw);
					writeValuePair("STATE", m_State.getText(), fw);
					writeValuePair("EMAIL", m_Email.getText(), fw);
					writeValuePair("TELEPHONE", m_Tele.getText(), fw);
					writeValuePair("BEST_TIME_TO_CALL", m_BestTimeToCall.getText(), fw);

					// YES only when the first option is selected; "Raise a flap" is written as NO.
					writeValuePair("MINIMALLY_INVASIVE", (opt1_rad1.isSelected() ? "YES" : "NO"), fw);

					// Maps the three plaster answers to YES, LATER and NO. When none of the three
					// is selected the value is also NO.
					String plaster = opt2_rad1.isSelected() ? "YES" : (opt2_rad2.isSelected() ? "LATER" : "NO");

					writeValuePair("SENT_PLASTER_MODEL", plaster, fw);

					fw.close();

					// The order form must be closed and the implant files written before send,
					// because send zips all three from this folder.
					writeImplantInfo(ofilepath);

					final int option = op.getSelectedOption();

					send(filepath, option, picked);

				}
				catch (Throwable t) {

					t.printStackTrace(System.out);
				}
			}
		});
		sendthread.start();

		dispose();

	}

	/**
	 * Writes one "KEY=value" line ending in CRLF; a null value gives an empty value, as in
	 * "ADDRESS2=". The send method later turns every "=" in this file into a space for the email
	 * body.
	 */
	private void writeValuePair(String key, String val, FileWriter fw) throws Exception {
		String v = "";
		if (val != null) {
			v = val;
		}

		fw.write(new String(key + "=" + v + "\r\n"));
	}

	/**
	 * Persists one local setting for this workstation's device ID through DbTools. A failure is
	 * shown in an error dialog and is not passed on, so storeTemplate continues with the next
	 * field.
	 */
	private void updateSetting(int key, LocalSetting newSetting) {

		try {
			DbTools.updateSetting(m_Module.m_BaseProxy,
					m_Module.m_CLocalSettings,
					key,
					m_Module.m_ClientWorkstation.getDeviceID(),
					newSetting);
		}
		catch (Throwable e) {
			JOptionPane.showMessageDialog(m_Module, e.getMessage(), ResImg3D.MSG_ERROR_SAVING_TEMPLATE,
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes pisa.txt (implant geometry) and pisa_implants.txt (implant types) into parentd. When
	 * there are no implants, both files are still created empty, because send always adds them to
	 * the ZIP and createZIP would fail on a missing file. Any error is printed and not passed on.
	 */
	public void writeImplantInfo(String parentd) {

		try {

			LinkedList<Implant> imps = m_Module.m_VoxelCube.getCImage().getImplants();

			if (imps == null || imps.isEmpty()) {

				JOptionPane.showMessageDialog(this,
						null,
						"There are no implants to export.", JOptionPane.INFORMATION_MESSAGE);

				new File(parentd, "pisa.txt").createNewFile();
				new File(parentd, "pisa_implants.txt").createNewFile();
			}
			else {

				// Voxel x and y are scaled by the pixel size, and z becomes sizeZ*pixel - z*pixel.
				// For example, with a pixel size of 0.2 and 400 slices, voxel (50, 10, 100) maps
				// to (10, 2, 60) mm.
				double pixel_size = m_Module.m_VoxelCube.getPixelSizeMM();
				double slice_thickness = pixel_size;
				double no_of_slices = m_Module.m_VoxelCube.getSizeZ();
				double slice_increment =
				        pixel_size;

				// Scales voxel coordinates to millimetres and flips the z axis
				Matrix4d matrix = new Matrix4d(pixel_size, 0.0, 0.0, 0.0,
						0.0, pixel_size, 0.0, 0.0,
						0.0, 0.0, -slice_thickness, no_of_slices * slice_increment,
						0.0, 0.0, 0.0, 1.0);

				// Fixed header lines at the top of pisa.txt, followed by one line per counted
				// implant.
				String pisa_header_1 = "FFPISA 3.0 MAND";
				String pisa_header_2 = "FFTRANSFORM MATCSD 1.000000 0.000000 0.000000 0.000000 0.000000 1.000000 -0.000000 0.000000 0.000000 0.000000 1.000000 0.000000 0.000000 0.000000 0.000000 1.000000";
				String pisa_line_h = "FFCONICALIMPLANT  1 ";

				File list = new File(parentd, "pisa.txt");
				list.delete();

				File list2 = new File(parentd, "pisa_implants.txt");
				list2.delete();

				FileWriter fw = new FileWriter(list);
				BufferedWriter bw = new BufferedWriter(fw);

				FileWriter fw2 = new FileWriter(list2);
				BufferedWriter bw2 = new BufferedWriter(fw2);

				bw.write(pisa_header_1);
				bw.newLine();
				bw.write(pisa_header_2);
				bw.newLine();
				int count = 1;

				// count numbers only the non-surface implants, starting at 1. This keeps line
				// numbers in both files in step, so line n of each file describes the same
				// implant.
				for (Implant i : imps) {

					if (!STLImportDialog.SURFACE_MANUFACTURER.equals(i.getManufacturer())) {

						bw.write(pisa_line_h);

						Vector4d occlusalPos = new Vector4d(i.getOcclusalX(), i.getOcclusalY(), i.getOcclusalZ(), 1.0);
						Vector4d apicalPos = new Vector4d(i.getApicalX(), i.getApicalY(), i.getApicalZ(), 1.0);

						matrix.transform(occlusalPos);
						matrix.transform(apicalPos);

						// Fields in order: number, occlusal x y z, apical x y z, occlusal radius,
						// apical radius. For example, diameters of 4.0 and 3.5 are written as
						// radii 2.0 and 1.75.
						String implant_line = "" + count + " " + (float) occlusalPos.x + " " + (float) occlusalPos.y + " " +
						        (float) occlusalPos.z + " " + (float) apicalPos.x + " " + (float) apicalPos.y +
						        " " + (float) apicalPos.z + " " + i.getOcclusalDiam() / 2.0 + " " + i.getApicalDiam() / 2.0 + " UNDEF 0";

						bw.write(implant_line);

						bw.newLine();

						String implant_type_line = "" + count + " " + i.getManufacturer() + " " + i.getProductLine() + " "
						        + i.getModel();

						bw2.write(implant_type_line);

						bw2.newLine();

						count++;

						System.out.println(implant_line);
						System.out.println(implant_type_line);

					}
				}

				bw.close();
				bw2.close();

				fw.close();
				fw2.close();
			}

		}
		catch (Exception ex) {

			ex.printStackTrace(System.out);

		}

	}

	/**
	 * Transfer state for one send. The polling loop in send waits for m_FTPTransferStatus to go
	 * negative and reads m_FTPSent and m_FTPSize for progress. The upload listener is constructed
	 * with this dialog.
	 */
	String m_TransferFileName = null;
	int m_FTPTransferStatus = 0;
	int m_FTPSent = 0;
	int m_FTPSize = 0;
	ProgressMonitor m_ProgressMonitor;

	/**
	 * Builds the name once and caches it, replacing spaces with underscores. For a first name "X"
	 * and last name "Y Z" the result is "X_Y_Z_<date>_<time>.zip". The ZIP path and the FTP upload
	 * name both call this method, so they match as long as the cache is not cleared between the
	 * two calls.
	 */
	private String getTransferFileName() {

		if (m_TransferFileName == null) {

			m_TransferFileName = m_FirstName.getText() + "_" + m_LastName.getText() + "_"
			        + RxTimeTools.getDateInt() + "_" + RxTimeTools.getTimeInt() + ".zip";

			m_TransferFileName = m_TransferFileName.replace(' ', '_');

		}

		return m_TransferFileName;
	}

	/**
	 * Exports the open volume, and the picked volume if any, with DcmImage.saveImage, then zips
	 * them with the order form and implant files. Option 1 stops after saving the ZIP to the
	 * default folder; any other option opens a mail draft and uploads the ZIP over FTP. step
	 * records how far the FTP part got, so the catch block can show the matching error, and every
	 * path ends by deleting the temp folders.
	 */
	public void send(String filename, int option, ImageInfo picked) {

		// Clearing the cache gives each send a fresh timestamped ZIP name.
		m_TransferFileName = null;

		// step values: 0 before connecting, 1 during connect, 2 during login, 3 during folder
		// change and upload setup, 4 once the polling loop has run.
		int step = 0;
		String filepath = null;
		String zipfilepath = null;
		m_ProgressMonitor = null;
		boolean canceled = false;

		try {

			// Both delays are set to 0, so the monitor appears at once instead of after the
			// default delay.
			m_ProgressMonitor = new ProgressMonitor(
					m_Module,
					"Sending SurgiGuide Order Data via FTP",
					ResImg3D.MSG_CREATING_DATA_PACKET_TO_SEND + "                  ",
					0, 100);

			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);

			CImage cimage = m_Module.m_VoxelCube.getCImage();

			filepath = System.getProperty("java.io.tmpdir") + "patient_volume" + File.separator;

			new File(filepath).mkdirs();

			File tf = null;
			File otf = null;

			try {

				// Emptying the folder first ensures that the listing taken before zipping holds
				// only the files from this export.
				tf = new File(filepath);

				for (File file : tf.listFiles()) {
					file.delete();
				}
			}
			catch (Exception ex) {

				ex.printStackTrace(System.out);
			}

            filepath = filepath + "patient_volume_";

			String clientAeTitle = m_Module.m_CLocalSettings.getDefaultClientAeTitle(m_Module.m_ClientWorkstation.getDeviceID());

			// The exported window center is the voxel cube level shifted by -1000, and the width
			// is the cube's window. The second volume uses the same two values.
			CDecodedImage cdi = new CDecodedImage(cimage);
			cdi.m_WindowCenter = m_ImageController.getVoxelCubeLevel() +
			        Integer.parseInt("-1000");
			cdi.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

			System.out.println("GuideOrder:send:Writing Temp File");
            DcmImage.saveImage(clientAeTitle, m_Module.m_CPatient,
                    cdi,
                    true, false, null, filepath, null, false, false,
                    1, false, null, null);


			if(picked != null) {

				String otherfilepath = System.getProperty("java.io.tmpdir") + "scan_volume" + File.separator;

				new File(otherfilepath).mkdirs();

				try {

					otf = new File(otherfilepath);

					if (otf.listFiles() != null) {
						for (File file : otf.listFiles()) {
							file.delete();
						}
					}


				}
				catch (Exception ex) {

					ex.printStackTrace(System.out);
				}

				otherfilepath = otherfilepath + "scan_volume_";



				// Loads the picked volume from the database and exports it into scan_volume, where
				// it gets its own folder inside the ZIP.
				CImage other = m_Module.readImageFromDB(picked, false);


				cdi = new CDecodedImage(other);
				cdi.m_WindowCenter = m_ImageController.getVoxelCubeLevel() +
				        Integer.parseInt("-1000");
				cdi.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

				System.out.println("GuideOrder:send:Writing Temp File 2");

                DcmImage.saveImage(clientAeTitle, m_Module.m_CPatient,
                        cdi,
                        true, false, null, otherfilepath, null, false, false,
                        1, false, null, null);

			}
			String burnfolder = null;
			String zipfilename = null;

			// The file chooser is used only to find the platform's default directory; it is never
			// shown. cleanup does not touch this location, so the saved ZIP is kept.
			if (option == 1) {

				JFileChooser fc = new JFileChooser();
				File def = fc.getFileSystemView().getDefaultDirectory();

				zipfilepath = def.getAbsolutePath() + File.separator;
				zipfilename = getTransferFileName();
				zipfilepath += zipfilename;

			}
			else {

				// The ZIP for upload goes under guide/zip, which cleanup removes after the
				// transfer.
				burnfolder = System.getProperty("java.io.tmpdir") + "guide" +
				        File.separator + "zip" + File.separator;

				new File(burnfolder).mkdirs();
				zipfilename = getTransferFileName();
				zipfilepath = burnfolder + zipfilename;
			}

			// The volume folders are listed only after the export, so the listings hold exactly
			// the files DcmImage just wrote.
			File[] listfiles = tf.listFiles();
			File[] otherlistfiles = null;

			if (otf != null) {

				otherlistfiles = otf.listFiles();

			}

			int listfiles_len = 0;
			int otherlistfiles_len = 0;

			if (listfiles != null) {

				listfiles_len = listfiles.length;

			}

			if (otherlistfiles != null) {

				otherlistfiles_len = otherlistfiles.length;

			}

			// Volume files, then the order form and the two implant lists
			String[] filenames = new String[listfiles_len + 3 + otherlistfiles_len];

			// c counts every volume file added, so the next three slots hold the order form and
			// the two implant lists, in that order.
			int c = 0;
			for (File file : listfiles) {
				filenames[c] = file.getAbsolutePath();
				c++;
			}

			if (otf != null && otherlistfiles != null) {

				for (File file : otherlistfiles) {
					filenames[c] = file.getAbsolutePath();
					c++;
				}

			}

			// filename is the OrderForm.txt path passed in from onOK.
			filenames[c] = filename;

			String ofilepath = System.getProperty("java.io.tmpdir")
			        + "guide" + File.separator;

			// These paths match the folder onOK passed to writeImplantInfo, so the files exist,
			// empty if there are no implants.
			filenames[c + 1] = ofilepath + "pisa.txt";
			filenames[c + 2] = ofilepath + "pisa_implants.txt";

			System.out.println("GuideOrder:send:Compressing Temp File");

			// createZIP stores all but the last three entries with their parent folder name, which
			// keeps the two volumes apart inside the archive.
			createZIP(filenames, zipfilepath);

			// The save-to-file path ends here: the temp folders are removed, the progress monitor
			// is closed, and the saved ZIP path is shown.
			if (option == 1) {

				try {
					cleanup();
				}
				catch (Exception e) {
					e.printStackTrace(System.out);
				}

				m_ProgressMonitor.close();
				JOptionPane.showMessageDialog(m_Module, zipfilepath,
						"Guide Order Data Saved Succesfully", JOptionPane.INFORMATION_MESSAGE);

				return;
			}

			try {

				// The order form becomes the mail body: "&", "=" and "?" become spaces, then
				// spaces become %20 and CRLF becomes %0D%0A. For example, "CITY=A B\r\n" becomes
				// "CITY%20A%20B%0D%0A". A failure to open the mail client is only printed, and the
				// upload still goes ahead.
				String body = new String(FileTools.readAsBytes(new File(filename)));
				body = body.replace('&', ' ');
				body = body.replace('=', ' ');
				body = body.replace('?', ' ');
				body = "Uploaded File:\r\n" + zipfilename + "\r\n" + body;
				body = body.replaceAll(" ", "%20");
				body = body.replaceAll("\r\n", "%0D%0A");

				String subject = "Planmeca Romexis SurgiGuide Order";
				subject = subject.replaceAll(" ", "%20");

				final String to = "orders@ortho-lab.example";

				// The subject and body are joined into a mailto URI and handed to the default mail
				// client through Desktop.mail.
				Desktop.getDesktop().mail(new URI("mailto:" + to +
				        "?SUBJECT=" + subject + "&BODY=" + body));

			}
			catch (Exception ex1) {

				ex1.printStackTrace(System.out);

			}

			m_ProgressMonitor.setNote("Connecting to Materialise Dental FTP Server");

			// The host and port can be overridden with the guideorder.ftp.host and
			// guideorder.ftp.port system properties; the login uses fixed credentials.
			final String server = System.getProperty("guideorder.ftp.host", "ftp.ortho-lab.example");
			final String user = "anonymous";
			final String passwd = "client@vendor.example";

			final FTPClient client = new FTPClient();
			// Set before each FTP call, so an exception thrown by that call is reported with the
			// matching message.
			step = 1;

			System.out.println("GuideOrder:FTP openServer...");

			client.connect(server, Integer.getInteger("guideorder.ftp.port", 21));
			step = 2;

			System.out.println("GuideOrder:FTP login...");

			client.login(user, passwd);
			step = 3;

			System.out.println("GuideOrder:FTP cd...");

			client.changeDirectory("upload");

			m_ProgressMonitor.setNote("Starting data upload");

			// Binary mode keeps the ZIP bytes unchanged during the transfer.
			client.setType(FTPClient.TYPE_BINARY);
			final File tosend = new File(zipfilepath);

			final BufferedInputStream bos = new BufferedInputStream(
					new FileInputStream(tosend));
			// m_FTPSize is taken from available() on the freshly opened stream and is later used
			// as the total size for the progress note and the speed message.
			m_FTPSize = bos.available();

			System.out.println("GuideOrder:FTP size:" + m_FTPSize);

			long starttime = System.currentTimeMillis();

			// The upload name is quoted and is the same cached name as the ZIP file.
			final String sendname = "\"" + getTransferFileName() + "\"";

			System.out.println("GuideOrder:FTP sending data...");

			// Runs the blocking upload on its own thread so that this thread can poll for
			// cancellation. Upload exceptions are caught without any action here, so this loop
			// learns the outcome only through m_FTPTransferStatus.
			Thread uploader = new Thread(new Runnable() {
				public void run() {

					try {

						client.upload(sendname, bos, 0, 0, new FTPDataXferListener(GuideOrder.this));
					}
					catch (FTPAbortedException ex) {
					}
					catch (FTPDataTransferException ex) {
					}
					catch (FTPException ex) {
					}
					catch (FTPIllegalReplyException ex) {
					}
					catch (IOException ex) {
					}
					catch (IllegalStateException ex) {
					}

				}

			});
			uploader.start();
			// Poll until the transfer listener reports completion, abort or failure
			while (true) {

				// After a cancel, the user must confirm. Yes aborts the transfer and leaves the
				// loop. No replaces the canceled monitor with a new one that shows the current
				// progress, because the canceled monitor would keep reporting cancellation.
				if (m_ProgressMonitor.isCanceled()) {

					int i = JOptionPane.showConfirmDialog(this,
							ResImg3D.MSG_PROMODEL_ABORT_TRANSFER, ResImg3D.L_PROMODEL_ABORT_TRANSFER,
							JOptionPane.YES_NO_OPTION);

					if (i == JOptionPane.YES_OPTION) {
						canceled = true;
						client
						        .abortCurrentDataTransfer(true);
						break;
					}

					m_ProgressMonitor = new ProgressMonitor(m_Module, "Sending SurgiGuide Order Data via FTP",
							ResImg3D.MSG_CREATING_DATA_PACKET_TO_SEND + "                  ", 0, 100);
					m_ProgressMonitor.setMillisToDecideToPopup(0);
					m_ProgressMonitor.setMillisToPopup(0);

					// Example: with 512000 of 1024000 bytes sent, progress is 50.0 and the note
					// reads "(500/1000 kB) 50%".
					double progress = (m_FTPSent / (double) m_FTPSize) * 100.0;

					m_ProgressMonitor.setProgress((int) progress);

					m_ProgressMonitor.setNote(ResImg3D.MSG_PROMODEL_SENDING_DATA +
					        " (" + (m_FTPSent / 1024) + "/" + (m_FTPSize / 1024) + " kB)" + " " + (int) progress + "%");

				}

				// Polls every 100 ms, and the loop ends only when the status turns negative or the
				// user confirms the abort.
				Thread.sleep(100);

				if (m_FTPTransferStatus < 0) {
					break;
				}

				// From the first full pass on, a failure is reported as a send error.
				step = 4;

			}

			// The stream and connection are closed before the outcome is checked, so they are
			// released on cancel and on failure alike.
			bos.close();
			client.disconnect(true);

			if (m_ProgressMonitor != null) {
				m_ProgressMonitor.close();
			}
			m_ProgressMonitor = null;

			// A confirmed cancel removes the temp folders and returns without a success or error
			// message.
			if (canceled) {

				cleanup();

				return;
			}

			// A transfer the listener reports as failed is an error, not a sent order
			if (m_FTPTransferStatus == -3) {
				throw new Exception("GuideOrder:FTP upload failed");
			}

			// The speed is the whole kilobytes divided by the seconds. For example, 2048000 bytes
			// in 10 s gives 2000 kB and 200.0 kB/s.
			double elapsed = (System.currentTimeMillis() - starttime) /
			        1000.0;

			DecimalFormat df = new DecimalFormat("0.0");
			JOptionPane.showMessageDialog(m_Module,
					ResImg3D.MSG_DATA_SENT_1 + " " + (m_FTPSize / 1024) + " "
					        + ResImg3D.MSG_DATA_SENT_2 + " " +
					        df.format(elapsed) + " " + ResImg3D.MSG_DATA_SENT_3 + " (" +
					        df.format((m_FTPSize / 1024) / elapsed) + " kB/s).",
					"Guide Order Data Sent Succesfully", JOptionPane.INFORMATION_MESSAGE);

		}
		catch (Exception e) {
			e.printStackTrace(System.out);
			// When the user has not canceled, the error message is chosen from step. For example,
			// an exception thrown during login leaves step at 2 and shows the login error.
			if (!canceled) {

				String msg = "";

				switch (step) {
				case 0:
					msg = ResImg3D.MSG_PROMODEL_SEND_ERROR_INIT;
					break;
				case 1:
					msg = ResImg3D.MSG_PROMODEL_SEND_ERROR_OPEN;
					break;
				case 2:
					msg = ResImg3D.MSG_PROMODEL_SEND_ERROR_LOGIN;
					break;
				case 3:
					msg = ResImg3D.MSG_PROMODEL_SEND_ERROR_INPUT;
					break;
				case 4:
					msg = ResImg3D.MSG_PROMODEL_SEND_ERROR_SEND;
					break;
				}

				JOptionPane.showMessageDialog(m_Module, msg, ResImg3D.MSG_ERROR_SENDING_DATA,
						JOptionPane.ERROR_MESSAGE);

			}
		}

		// Closes the monitor for the error path; on the other paths it was already closed or set
		// to null.
		if (m_ProgressMonitor != null)
			m_ProgressMonitor.close();

		// Runs after success and after errors, so temp data does not remain behind once the send
		// is over.
		try {
			cleanup();
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}

	}

	/**
	 * Deletes the guide, scan_volume and patient_volume trees under java.io.tmpdir. The guide tree
	 * includes the order form, the implant files and the upload ZIP; a ZIP saved to the default
	 * folder is outside these trees.
	 */
	private void cleanup() {

		String filepath = System.getProperty("java.io.tmpdir") + "guide";
		System.out.println("GuideOrder:deleting temp files:" + filepath);
		delete_all(new File(filepath));
		filepath = System.getProperty("java.io.tmpdir") + "scan_volume";
		System.out.println("GuideOrder:deleting temp files:" + filepath);
		delete_all(new File(filepath));
		filepath = System.getProperty("java.io.tmpdir") + "patient_volume";
		System.out.println("GuideOrder:deleting temp files:" + filepath);
		delete_all(new File(filepath));

	}

	/**
	 * Deletes depth-first, so each directory is already empty when its own delete runs. A path
	 * that does not exist is ignored.
	 */
	private void delete_all(File file) {

		if (file.exists()) {
			if (file.isDirectory()) {

				for (File f : file.listFiles()) {
					delete_all(f);
				}

			}

			file.delete();
		}
	}

	/**
	 * Writes each listed file as one ZIP entry, copying it through a 1 KB buffer, and returns
	 * true. Any file that cannot be opened throws and ends the whole archive.
	 */
	private boolean createZIP(String[] filenames, String outFilename)
	        throws Exception {
		// Create a buffer for reading the files
		byte[] buf = new byte[1024];

		// Create the ZIP file
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
				outFilename));

		// Compress the files
		for (int i = 0; i < filenames.length; i++) {
			FileInputStream in = new FileInputStream(filenames[i]);
			// Volume files keep their parent folder in the entry name,
			// the last three files are stored by name only
			String entry = new File(filenames[i]).getName();

			// For every entry except the last three, the name keeps the parent folder. For
			// example, ".../patient_volume/a.dcm" becomes "patient_volume/a.dcm", while the last
			// three entries use the bare file name, such as "pisa.txt".
			if (i < filenames.length - 3) {

				int ind = filenames[i].lastIndexOf(File.separatorChar);

				if (ind > 0) {

					// The search for the folder separator before the parent folder runs on the
					// text before the last separator, minus one more character, and ind2 + 1 marks
					// the start of the parent folder name.
					int ind2 = filenames[i].substring(0, ind - 1).lastIndexOf(File.separatorChar);

					entry = filenames[i].substring(ind2 + 1, filenames[i].length());

				}
			}
			System.out.println("ProModel:createZIP:adding:" + entry + ":" +
			        filenames[i]);
			out.putNextEntry(new ZipEntry(entry));

			// Transfer bytes from the file to be zipped to the output file
			int len;
			// read returns -1 at end of file, which ends the copy loop for this entry.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			out.closeEntry();

			in.close();

		}
		out.close();

		return true;
	}

}
