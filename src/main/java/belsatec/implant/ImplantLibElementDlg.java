/*
 * A modeless dialog. setValues fills the fields, choosing a manufacturer refills the product-line
 * combo from the known lines, and onOK checks and parses the input into a new CImplantLib. In
 * PROPERTIES mode the entry keeps the edited entry's library ID and goes to the library dialog's
 * updateImplant; in the other modes it goes to createNewImplant. setValues must run before OK in
 * PROPERTIES mode, because onOK reads the entry it set.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import romexis_lib_imaging.types.CImplantLib;

/**
 * Edits one implant library entry: a new one (NEW), the chosen one (PROPERTIES: manufacturer and
 * product line fixed) or a copy of it (COPY). OK hands the entry to the library dialog, which
 * stores it. Closing releases the button that opened the dialog.
 */
public class ImplantLibElementDlg extends RxDialog
{
    /**
     * Only PROPERTIES is checked in this class, so NEW and COPY differ only in the entry the
     * caller passes to setValues.
     */
    public static final int NEW = 1;
    public static final int PROPERTIES = 2;
    public static final int COPY = 3;

    private final ImplantLibraryDlg m_LibraryDlg;
    /**
     * The toggle button that opened the dialog, released on every close; may be null.
     */
    private final JToggleButton m_Source;
    private final int m_Mode;
    /**
     * Known product lines by manufacturer, set by setValues and read each time the manufacturer
     * changes.
     */
    private Hashtable<String, Vector<String>> m_ProdLnByManufac;
    /**
     * The entry being edited; its library ID is reused on OK in PROPERTIES mode.
     */
    private CImplantLib m_Implant;

    private final JComboBox<String> m_ManuCombo = new JComboBox<String>();
    private final JComboBox<String> m_ProdLnCombo = new JComboBox<String>();
    private final JTextField m_ModelField = new JTextField(12);
    private final JTextField m_LengthField = new JTextField(6);
    private final JTextField m_OcclusalField = new JTextField(6);
    private final JTextField m_ApicalField = new JTextField(6);
    private final JTextField m_DisplayField = new JTextField(6);
    private final JTextField m_CollarField = new JTextField(6);
    private final JTextField m_SourceField = new JTextField(12);
    /**
     * The button's background holds the implant colour; no other field keeps it.
     */
    private final JButton m_ColorButton = new JButton(" ");

    public ImplantLibElementDlg(ImplantLibraryDlg libraryDlg, Frame owner, JToggleButton source, int mode)
    {
        super(owner, mode == PROPERTIES ? ResImg.L_IMPLANT_PROPERTIES : ResImg.L_IMPLANT, false);
        m_LibraryDlg = libraryDlg;
        m_Source = source;
        m_Mode = mode;
        // Both combos are editable, so a new manufacturer or product line can be typed; onOK reads
        // the editors' text rather than the selected item.
        m_ManuCombo.setEditable(true);
        m_ProdLnCombo.setEditable(true);
        // Fires on selection changes, including those made by setValues, and refills the product
        // lines for the new manufacturer.
        m_ManuCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fillProductLines((String) m_ManuCombo.getSelectedItem());
            }
        });
        m_ColorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color c = JColorChooser.showDialog(ImplantLibElementDlg.this, ResImg.L_CHOOSE_COLOR,
                        m_ColorButton.getBackground());
                // Cancelling the chooser returns null and keeps the old colour.
                if (c != null) {
                    m_ColorButton.setBackground(c);
                }
            }
        });
        // Two columns, label then field, so rows are added in pairs.
        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 4));
        panel.add(new JLabel(ResImg.L_MANUFACTURER));
        panel.add(m_ManuCombo);
        panel.add(new JLabel(ResImg.L_PRODUCT));
        panel.add(m_ProdLnCombo);
        panel.add(new JLabel(ResImg.L_MODEL));
        panel.add(m_ModelField);
        panel.add(new JLabel(ResImg.L_LENGTH + " mm"));
        panel.add(m_LengthField);
        panel.add(new JLabel("Occlusal " + ResImg.L_DIAMETER + " mm"));
        panel.add(m_OcclusalField);
        panel.add(new JLabel("Apical " + ResImg.L_DIAMETER + " mm"));
        panel.add(m_ApicalField);
        panel.add(new JLabel(ResImg.L_DIAMETER + " mm"));
        panel.add(m_DisplayField);
        panel.add(new JLabel("Collar mm"));
        panel.add(m_CollarField);
        panel.add(new JLabel(ResImg.L_COLOR));
        panel.add(m_ColorButton);
        panel.add(new JLabel("STL"));
        panel.add(m_SourceField);
        getContentPane().add(panel);
        addOkCancelPanel();
        pack();
    }

    /**
     * Fills the fields from the entry (blank for null); prodLnByManufac lists the known
     * manufacturers and lines to choose from (null: the entry's own are kept).
     */
    public void setValues(Hashtable<String, Vector<String>> prodLnByManufac,
            Hashtable<String, Vector<CImplantLib>> tableValues, CImplantLib implant)
    {
        m_ProdLnByManufac = prodLnByManufac;
        m_Implant = implant;
        // The manufacturers are rebuilt from the table's keys, in Hashtable order, which is not
        // sorted.
        m_ManuCombo.removeAllItems();
        if (prodLnByManufac != null) {
            for (String manu : prodLnByManufac.keySet()) {
                m_ManuCombo.addItem(manu);
            }
        }
        // With no entry, a blank entry of zero sizes in blue is used, so every field still gets a
        // value.
        CImplantLib v = implant != null ? implant : new CImplantLib(0, 0, 0, 0, Color.BLUE);
        m_ManuCombo.setSelectedItem(v.getManufacturer());
        // The lines of the entry's manufacturer are filled before its product line is selected
        // from them.
        fillProductLines(v.getManufacturer());
        m_ProdLnCombo.setSelectedItem(v.getProductLine());
        // In PROPERTIES mode the manufacturer and product line can't be changed.
        m_ManuCombo.setEnabled(m_Mode != PROPERTIES);
        m_ProdLnCombo.setEnabled(m_Mode != PROPERTIES);
        // A null model or source file shows as empty text.
        m_ModelField.setText(v.getModel() == null ? "" : v.getModel());
        m_LengthField.setText(String.valueOf(v.getLength()));
        m_OcclusalField.setText(String.valueOf(v.getOcclusalDiameter()));
        m_ApicalField.setText(String.valueOf(v.getApicalDiameter()));
        m_DisplayField.setText(String.valueOf(v.getDisplayDiameter()));
        m_CollarField.setText(String.valueOf(v.getCollarLength()));
        m_SourceField.setText(v.getSourceFile() == null ? "" : v.getSourceFile());
        m_ColorButton.setBackground(v.getColor());
    }

    private void fillProductLines(String manufacturer)
    {
        // The typed product-line text is saved and put back after the list is rebuilt, so changing
        // the manufacturer keeps it even when the new list doesn't hold it.
        Object typed = m_ProdLnCombo.getEditor().getItem();
        m_ProdLnCombo.removeAllItems();
        // No table, a null manufacturer or an unknown manufacturer leaves the list empty.
        if (m_ProdLnByManufac != null && manufacturer != null && m_ProdLnByManufac.get(manufacturer) != null) {
            for (String line : m_ProdLnByManufac.get(manufacturer)) {
                m_ProdLnCombo.addItem(line);
            }
        }
        m_ProdLnCombo.setSelectedItem(typed);
    }

    @Override
    protected void onOK()
    {
        // Text typed into the editors counts even when it was not chosen from the list; a null
        // editor item reads as empty.
        String manu = text(m_ManuCombo.getEditor().getItem());
        String prodLn = text(m_ProdLnCombo.getEditor().getItem());
        String model = m_ModelField.getText().trim();
        // Manufacturer, product line and model are required; on this error the dialog stays open.
        if (manu.isEmpty() || prodLn.isEmpty() || model.isEmpty()) {
            JOptionPane.showMessageDialog(this, ResImg.MSG_VALUES_MISSING, ResImg.MSG_INPUT_ERROR,
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // current follows the field being parsed, so the error names the first field that fails:
        // with length "12" and occlusal "4,5", the message shows "4,5".
        JTextField current = m_LengthField;
        try {
            double length = Double.parseDouble(m_LengthField.getText().trim());
            current = m_OcclusalField;
            double occlusal = Double.parseDouble(m_OcclusalField.getText().trim());
            current = m_ApicalField;
            double apical = Double.parseDouble(m_ApicalField.getText().trim());
            current = m_DisplayField;
            double display = Double.parseDouble(m_DisplayField.getText().trim());
            current = m_CollarField;
            double collar = Double.parseDouble(m_CollarField.getText().trim());
            // The colour is the colour button's background at the moment OK is pressed.
            CImplantLib entry = new CImplantLib(length, occlusal, apical, display, m_ColorButton.getBackground());
            entry.setCollarLength(collar);
            entry.setManufacturer(manu);
            entry.setProductLine(prodLn);
            entry.setModel(model);
            String source = m_SourceField.getText().trim();
            // An empty STL field is stored as null.
            entry.setSourceFile(source.isEmpty() ? null : source);
            // The dialog is hidden and its source button released before the library dialog
            // receives the entry.
            close();
            if (m_Mode == PROPERTIES) {
                // The library ID from the entry given to setValues marks which stored entry is
                // updated.
                entry.setLibId(m_Implant.getLibId());
                m_LibraryDlg.updateImplant(entry);
            } else {
                m_LibraryDlg.createNewImplant(entry);
            }
        } catch (NumberFormatException e) {
            // The dialog stays open so the value can be corrected.
            JOptionPane.showMessageDialog(this, ResImg.MSG_INVALID_INPUT + ": " + current.getText() + "!",
                    ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
        }
    }

    private static String text(Object o)
    {
        return o == null ? "" : o.toString().trim();
    }

    @Override
    protected void onCancel()
    {
        // Cancel only hides the dialog; nothing reaches the library dialog.
        close();
    }

    /**
     * The dialog is hidden, not disposed, so it can be shown again with new values.
     */
    private void close()
    {
        if (m_Source != null) {
            m_Source.setSelected(false);
        }
        setVisible(false);
    }

    @Override
    protected int getHelpCode()
    {
        return 571;
    }
}
