/*
 * Swing panel that lists a patient's attachments, each a CDecodedImage, in a table, with buttons
 * to add, view, save and inactivate them. setAttachments replaces the table model's data. When the
 * user selects a row, the listener forwards that attachment to the dental record service.
 * selectAttachment selects a row from code with the listener detached, so the selection is not
 * sent back to the service. All actions use the IRxApplication for services, the imaging proxy and
 * the current user. The IImgOverviewListener performs the inactivation.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import romexis_client_dr.res.ResDR;

import vallanix.tools.LoginDialog;

import romexis_laf.ImageFactory;

import ralradex.res.RxText;
import ralradex.tools.FileTools;

import romexis_lib_dr.iclient.IDentalRecordServices;

import romexis_lib_imaging.types.CDecodedImage;

import romexis_lib_resource.types.CUser;

public class AttachmentPanel extends JPanel {

    private RxTable                     m_AttachmentTable;						// used to display attachments of the panel

    /**
     * Kept in a field so selectAttachment can remove and re-add this exact listener.
     */
    private	ListSelectionListener		m_AttachmentTableSelectionListener;

    private JScrollPane                 m_AttachmentTableScroll;
    
	private IRxApplication				m_App;									// provided by the creator
	private IImgOverviewListener		m_ImgOverviewListener;					// provided by the creator

    public AttachmentPanel(IRxApplication app, IImgOverviewListener imgOverviewListener) {
		m_App = app;
		m_ImgOverviewListener = imgOverviewListener;

        String[] columnHeaders = {
            "Type",
            "Format",
            "File Date",
            "Attachment Date",
            "By",
            ResImg.L_BROWSER_COL_COMMENT
        };

        // The model starts with no data until setAttachments supplies a list.
        TableModelImages tableModel = new TableModelImages(columnHeaders, null);
        m_AttachmentTable = new RxTable(tableModel);
        // 20 and 31 are the Swing ScrollPaneConstants for a vertical scroll bar as needed and no
        // horizontal scroll bar.
        m_AttachmentTableScroll = new JScrollPane(m_AttachmentTable, 20, 31);
        m_AttachmentTableScroll.setVisible(true);
        m_AttachmentTableScroll.setBorder(null);
        /* set first column to display an icon and the image type */
        m_AttachmentTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
                Component c = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
                // The value in this column is the CDecodedImage itself. The icon depends on
                // whether int attribute 621 is above 0, the same test the Inactivate button uses
                // for approved attachments. The text is string attribute 620, or "<unknown>" when
                // that attribute is null.
                if (c instanceof JLabel && value instanceof CDecodedImage) {
                    ImageIcon ii = null;
					if (((CDecodedImage)value).getCImage().getIntAttrib(621) > 0)
						ii = ResDR.loadIcon("i_plan_selected_problem.png");
					else
						ii = ImageFactory.loadIcon("tree_leaf.png");
					((JLabel) c).setIcon(ii);
					String	type = ((CDecodedImage)value).getCImage().getStringAttrib(620);
					if (type == null) type = "<unknown>";
					((JLabel) c).setText(" " + type);
					
                    RxTable.setLabelStyle(table, (JLabel) c, isSelected, hasFocus, row, column);
                }
                return c;
            }
        });
        m_AttachmentTableSelectionListener = new ListSelectionListener() {

            // Walks the model data with a counter and compares each index with every selected row,
            // so view rows are used directly as model indices. Only the first selected attachment
            // is sent; with rows 2 and 5 selected, the item at index 2 is sent and the method
            // returns.
            public void valueChanged(ListSelectionEvent lse) {
				int		count = 0;
                AbstractList<CDecodedImage> images = ((TableModelImages) m_AttachmentTable.getModel()).getData();
				System.out.println("ImgOverviewPanel:AttachmentTable:setSelectedWith:" + images.size());
				for (CDecodedImage cdi : images) {
					for (int row : m_AttachmentTable.getSelectedRows()) {
						if (row == count) {
							System.out.println("ImgOverviewPanel:AttachmentTable:setSelectedWith:" + cdi.getCImage().getImageID());
							((IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class)).
								setSelectedWith(cdi.getCImage());
							return;
						}
					}
					count++;
				}
            }
        };
		m_AttachmentTable.getSelectionModel().addListSelectionListener(m_AttachmentTableSelectionListener);
		
        JPanel att = new JPanel();
        att.setLayout(new BoxLayout(att, BoxLayout.Y_AXIS));
        att.setOpaque(false);
        JPanel butt = new JPanel();
        butt.setLayout(new BoxLayout(butt, BoxLayout.X_AXIS));
        JButton add = new JButton("Add");
        add.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                ((IDentalRecordServices)m_App.getServiceProvider(IDentalRecordServices.class)).addAttachment();
            }
        });
        JButton view = new JButton("View");
        view.addActionListener(new ActionListener() {
			
            @Override
            public void actionPerformed(ActionEvent ae) {
				// With nothing selected, the button does nothing.
				if (m_AttachmentTable.getSelectedRowCount() < 1) return;
				
				byte[]	data = null;
				String 	filename = null;
                // Every selected row is collected, but only the first one's data is fetched and
                // opened. Selecting rows 1 and 3 opens only row 1.
                ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
                for (Integer row : m_AttachmentTable.getSelectedRows()) {
                    CDecodedImage cdi = ((TableModelImages) 
						m_AttachmentTable.getModel()).getData().get(row);
                    cdimageStack.add(cdi);
                }
				
				if (cdimageStack.size() > 0) {
					data = null;
					try {
						// A fetch error is printed, and data stays null, which leads to the "no
						// data" message below.
						data = m_App.getImagingProxy().
							getOrigImageData(cdimageStack.get(0).getCImage());
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
					if (data != null) {
						// The temp name joins java.io.tmpdir, "rx_temp_", the current millisecond
						// time and the image format. With "/tmp/" and format pdf this gives
						// /tmp/rx_temp_<millis>.pdf.
						filename =
							System.getProperty("java.io.tmpdir") +
							"rx_temp_" +
							System.currentTimeMillis() +
							"." +
							cdimageStack.get(0).getCImage().getImageInfo().getImageFormat();
						
						try {
							FileTools.writeByteArr(filename, data, false);
							System.out.println("ImgOverviewPanel:attachment:calling desktop:" + filename);
							if (new File(filename).exists())
								Desktop.getDesktop().open(new File(filename));
							System.out.println("ImgOverviewPanel:attachment:return from desktop");
						} catch (Exception ex) {
							ex.printStackTrace(System.out);

							try {
								// Runs if writing the file or the desktop open throws. It falls
								// back to the Windows start command, but only for an existing file
								// whose name has no double quote, so the name cannot end the
								// quoted argument early.
								if (new File(filename).exists() && filename.indexOf('"') < 0) {
									String cmd = "cmd /c start \"view\" \"" + filename + "\"";
									System.out.println(cmd);
									Runtime.getRuntime().exec(cmd);
								}
							} catch (Exception exx) {
								exx.printStackTrace(System.out);
							}
						}
					} else { 
						System.out.println("ImgOverviewPanel:attachment:no transferimage data from server");
					}
				}
            }
        });
        JButton save = new JButton("Save");
        save.addActionListener(new ActionListener() {
			
            @Override
            public void actionPerformed(ActionEvent ae) {
				if (m_AttachmentTable.getSelectedRowCount() < 1) return;
				
				byte[]	data = null;
				CUser	au = null;
                ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
                for (Integer row : m_AttachmentTable.getSelectedRows()) {
                    CDecodedImage cdi = ((TableModelImages) 
						m_AttachmentTable.getModel()).getData().get(row);
                    cdimageStack.add(cdi);
                }
				
				if (cdimageStack.size() > 0) {
					// check for approval first
					if (!m_App.getCurrentUser().hasPermission(73)) {
						LoginDialog approveDlg = new LoginDialog(m_App.getMainFrame(),
							m_App.getResourceProxy(), true, true, ResImg.L_APPROVAL_FOR_EXPORT,
							RxText.T_ERR_APPROVAL, true, false);
						CUser cuser = approveDlg.getApproval(AttachmentPanel.this);
						if (cuser == null || !cuser.hasPermission(73)) {
							JOptionPane.showMessageDialog(AttachmentPanel.this,
								ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT,
								JOptionPane.WARNING_MESSAGE);
							return;
						}
						au = cuser;
					} else {
						au = m_App.getCurrentUser();
					}

					data = null;
					try {
						// Only the first selected attachment is saved, as with View.
						data = m_App.getImagingProxy().
							getOrigImageData(cdimageStack.get(0).getCImage());
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
					if (data != null) {
						
						// The chooser is shown under the system look and feel, which is swapped
						// back once the dialog returns.
						UITools.setSystemLookAndFeel();
						
						JFileChooser chooser = null;
						
						String	last = cdimageStack.get(0).getCImage().getStringAttrib(623);
						String	type = cdimageStack.get(0).getCImage().getStringAttrib(620);
						File 	lastf = null;
						
						// Attribute 623, when present, sets both the starting folder and the
						// preselected file. Otherwise the suggested name is attribute 620 plus the
						// format, for example Report and pdf give Report.pdf.
						if (last != null) {
							lastf = new File (last);
							String path = lastf.getPath();
							
							chooser = new JFileChooser(path);
						} else {
							lastf = new File(type + "." + cdimageStack.get(0).getCImage().getImageInfo().getImageFormat());
							chooser = new JFileChooser();
						}
						chooser.setDialogType(JFileChooser.SAVE_DIALOG);
						chooser.setMultiSelectionEnabled(false);
						chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
						
						if (lastf != null)
							chooser.setSelectedFile(lastf);
						
						int returnVal = chooser.showSaveDialog(AttachmentPanel.this);
						UITools.setRomexisLookAndFeel();
						
						String	filename = null;
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							File file = chooser.getSelectedFile();
							filename = file.getAbsolutePath();
						}
						
						// Cancelling leaves filename null, so nothing is written; write errors are
						// only printed.
						if (filename != null) {
							try {
								FileTools.writeByteArr(filename, data, false);
							} catch (Exception ex) {
								ex.printStackTrace(System.out);
							}
						}
					} else { 
						System.out.println("ImgOverviewPanel:attachment:no transferimage data from server");
					}
				}
            }
        });
        // Add and View, a 4-pixel gap, Save, then glue that pushes Inactivate to the right end.
        butt.setOpaque(false);
        butt.add(add);
        butt.add(view);
        butt.add(Box.createHorizontalStrut(4));
        butt.add(save);
        butt.add(Box.createHorizontalGlue());
        JButton delete = new JButton("Inactivate");
        delete.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
				if (m_AttachmentTable.getSelectedRowCount() < 1) return;
				
				// If any selected attachment has attribute 621 above 0, the whole batch needs
				// permission 1; without it, none of them is inactivated.
				boolean includesApproved = false;
                ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
                for (Integer row : m_AttachmentTable.getSelectedRows()) {
                    CDecodedImage cdi = ((TableModelImages)
						m_AttachmentTable.getModel()).getData().get(row);
                    cdimageStack.add(cdi);
					if (cdi.getCImage().getIntAttrib(621) > 0)
						includesApproved = true;
                }
				
				if (includesApproved) {
					if (!m_App.getCurrentUser().hasPermission(1)) {
						JOptionPane.showMessageDialog(AttachmentPanel.this,
							"User has no permission to inactivate Approved Attachments",
							"Unable to Inactivate",
							JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				
                // The inactivation itself is left to the overview listener.
                m_ImgOverviewListener.inactivateImage(AttachmentPanel.this, cdimageStack);
            }
        });
        butt.add(delete);
        att.add(butt);
        att.add(Box.createVerticalStrut(2));
        Dimension bp = butt.getPreferredSize();
        // A very wide maximum with the preferred height lets the vertical BoxLayout stretch the
        // button row across but not down.
        bp.width = 9999;
        butt.setMaximumSize(bp);
        att.add(m_AttachmentTableScroll);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		add(att);
    }

    /**
     * Sets the list of attachments shown in the table.
     *
     * @param list An ArrayList of the type CDecodedImage
     */
    public void setAttachments(ArrayList<CDecodedImage> list) {
		// Replaces the model data and fires a full data change so every row is re-read; does
		// nothing if the table is null.
		if (m_AttachmentTable != null) {
			((TableModelImages) m_AttachmentTable.getModel()).setData(list);
			((TableModelImages) m_AttachmentTable.getModel()).fireTableDataChanged();
		}
    }
	
	/**
	 * Finds the row index by image ID. If no ID matches, the count ends at the list size, for
	 * example 4 for four attachments, and that index is selected.
	 */
	public void selectAttachment(CDecodedImage image) {
		if (m_AttachmentTable != null) {
			int		count = 0;
			AbstractList<CDecodedImage> attachments = 
				((TableModelImages) m_AttachmentTable.getModel()).getData();
			for (CDecodedImage att : attachments) {
				if (att.getImageID() == image.getImageID()) break;
				count++;
			}

			System.out.println("ImgOverviewPanel:selectAttachment:selecting row:" + count);
			
			// avoid event generation and handling
			m_AttachmentTable.getSelectionModel().removeListSelectionListener(
				m_AttachmentTableSelectionListener);
			m_AttachmentTable.getSelectionModel().setSelectionInterval(count, count);
			m_AttachmentTable.getSelectionModel().addListSelectionListener(
				m_AttachmentTableSelectionListener);
		}
	}
	
}
