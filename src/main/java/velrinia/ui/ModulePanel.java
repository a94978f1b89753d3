/*
 * Builds the Swing row for one licensed module and converts between what is on screen and license
 * data. A module of type 0 shows a user-count text field beside its label. Any other type shows a
 * single check box. Either way, the module's features follow as indented check boxes. set fills
 * the controls from a table of FE codes and counts, and it cascades feature dependencies.
 * getCModule reads the controls back into a CModule, and reset and setEnabled act on every
 * control. The owning LicenseDlg supplies the implant listener and is told about user-count edits
 * and 2D implant changes.
 */
package velrinia.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.PanelFactory;

import velrinia.res.LicResource;

import ralradex.res.RxText;

import obrera.types.CModule;
import obrera.types.FeatureCode;
import obrera.typesg.Feature;
import obrera.typesg.Module;

public class ModulePanel extends JPanel {
    /**
     * Created only for modules of type 0 and null otherwise, which is why reset and setEnabled
     * test it.
     */
    private JTextField m_NumberField;
    private JLabel m_ModuleLabel;
    /**
     * Created only for modules whose type is not 0 and null otherwise; setModuleCBSelected relies
     * on that to report whether it applied.
     */
    private FeatureCheckBox m_ModuleCheck;
    private JComponent m_Component;
    /**
     * Holds one check box per feature from getModuleFeatures, in list order. It stays null when
     * the module has no features. It holds no box for the TMJ + Implant code added for module 1.
     */
    private FeatureCheckBox[] m_FeatureChecks;
    private FeatureCode m_ModuleCode;
    /**
     * For module 1 this list also ends with the TMJ + Implant code added at the end of createUI,
     * so it can be longer than m_FeatureChecks.
     */
    private LinkedList<FeatureCode> m_Features;
    private LicenseDlg m_LicenseDlg;
    
    /**
     * licenseDlg must be non-null when the module has feature 4, because createUI reads its
     * implant listener. For modules 1 and 10 the number-field listener calls into it on every
     * edit.
     */
    public ModulePanel(FeatureCode code, LicenseDlg licenseDlg) {
        m_ModuleCode = code;
        m_LicenseDlg = licenseDlg;
        createUI();
    }

    private void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        m_Component = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        if (m_ModuleCode.getModuleType() == 0) {
            // Caps the field at 20 by 22 pixels so the horizontal BoxLayout does not stretch it
            // across the row.
            m_NumberField = new JTextField(3) {
                @Override
                public Dimension getMaximumSize() {
                    return new Dimension(20, 22);
                }
            };
            // Only modules 1 and 10 report edits of the count to the dialog, through
            // NumberFieldListener.
            if (m_ModuleCode.intValue() == 1 || m_ModuleCode.intValue() == 10) {
                m_NumberField.getDocument().addDocumentListener(new NumberFieldListener());
            }
            m_ModuleLabel = new JLabel(createLabel(m_ModuleCode));
            m_Component.add(m_NumberField);
            m_Component.add(PanelFactory.createFillerX());
            m_Component.add(m_ModuleLabel);
        } else {
            m_ModuleCheck = new FeatureCheckBox(m_ModuleCode);
            m_ModuleCheck.setForeground(Color.black);
            m_Component.add(m_ModuleCheck);
            // The 22-pixel left inset is a little more than the 20-pixel maximum width given to
            // the number field of type-0 rows.
            m_Component.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
            Properties prop = System.getProperties();
            // On a JVM whose user.language is Finnish, compared ignoring case, module 20 starts
            // out selected.
            if (((String) prop.get("user.language")).equalsIgnoreCase("FI") && m_ModuleCode.intValue() == 20) {
                m_ModuleCheck.setSelected(true);
            }
        }
        
        // Module features
        m_Features = m_ModuleCode.getModuleFeatures();
        JPanel featurePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        featurePanel.setBorder(BorderFactory.createEmptyBorder(0, 60, 0, 0));  // top, left, bottom, right
        if (m_Features.size() > 0) {
            m_FeatureChecks = new FeatureCheckBox[m_Features.size()];
            int i = 0;
            for (FeatureCode code : m_Features) {
                m_FeatureChecks[i] = new FeatureCheckBox(code);
                // The box for feature 4 is wired to the dialog's implant listener, so toggling it
                // reaches LicenseDlg.
                if (code.intValue() == 4) {
                    m_FeatureChecks[i].addActionListener(m_LicenseDlg.implantListener);
                }
                featurePanel.add(m_FeatureChecks[i]);
                i++;
            }
        }
        add(m_Component);
    
        add(featurePanel);
        
        // Module 1 also carries the "TMJ + Implant" feature, without a check box
        if (m_ModuleCode.intValue() == 1) {
            // This code is added after the check boxes are built. set can still match it through
            // its FE codes and cascade through setFeatureDependencies. getCModule reads only check
            // boxes, so it never lists this code as a feature.
            FeatureCode code = new FeatureCode(24, 1, "TMJ + Implant");
            m_Features.add(code);
        }
    }

    // Builds the label from the code's name followed by all of its FE codes.
    private String createLabel(FeatureCode code) {
        // Example: a code whose toString is X, with FE codes a and b, gives <html>X,  a,  b. With
        // a null or empty FE list the text is just <html>X. The html prefix makes Swing render the
        // text as HTML.
        LinkedList<String> feCodes = FeatureCode.getFECodes(code.intValue());
        StringBuffer buf = new StringBuffer("<html>"+code.toString());
        if (feCodes == null || feCodes.size() == 0) {
            return buf.toString();
        }
        for (String str : feCodes) {
            buf.append(",  "+str);
        }
        return buf.toString();
    }

    /**
     * An empty field is accepted. Any other text that Integer.parseInt rejects shows an
     * information dialog, clears the field and returns focus to it.
     */
    private void checkValue() {
        String str = m_NumberField.getText();
        if (str.equals("")) {
            return;
        }
        try {
            Integer.valueOf(Integer.parseInt(str));
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(getParent(), LicResource.MSG_NumberUsersRequired, RxText.E_INVALID_INPUT, JOptionPane.INFORMATION_MESSAGE);
            m_NumberField.setText("");
            m_NumberField.requestFocus();
        }
    }

    /**
     * Sets fields text and checks sub boxes according to the received feature code table.
     * @param codeTable
     */
    public void set(Hashtable<String, Integer> codeTable) {
        // For each FE code of this module found in codeTable, the count is added to the number
        // field, or the check box is set. For example, two matching codes with 2 and 3 give 5 from
        // an empty field. Each feature with at least one FE code in the table is then selected and
        // its dependencies cascaded. This pass repeats for every matching module code, but it only
        // selects. Nothing is cleared first, so counts add to whatever the field already holds.
        LinkedList<String> FECodes = FeatureCode.getFECodes(getModuleCodeInt());
        for (String fe : FECodes) {
            if (codeTable.containsKey(fe)) {
                setNumberUsers(codeTable.get(fe).intValue());
                for (FeatureCode feature : m_Features) {
                    LinkedList<String> FECodes2 = FeatureCode.getFECodes(feature.intValue());
                    for (String fe2 : FECodes2) {
                        if (codeTable.containsKey(fe2)) {
                            // The TMJ + Implant code of module 1 has no check box, so this finds
                            // nothing and only the cascade below takes effect.
                            setFeatureSelected(feature.intValue(), true);
                            // Features have cascading dependencies
                            setFeatureDependencies(feature.intValue());
                            break;
                        }
                    }
                }
            }
        }
    }

    // Features have cascading dependencies as follows (the cases fall through):
    private void setFeatureDependencies(int featureCodeInt) {
        // Example: 24 selects 4 and 22, then falls through to select 3 and 2, calling
        // change2DImplant(true) twice. 4 or 22 selects 3 and 2. 3 selects only 2. Any other code
        // does nothing.
        switch (featureCodeInt) {
        case 24:
            setFeatureSelected(4, true);
            setFeatureSelected(22, true);
            m_LicenseDlg.change2DImplant(true);
        case 4:
        case 22:
            setFeatureSelected(3, true);
            m_LicenseDlg.change2DImplant(true);
        case 3:
            setFeatureSelected(2, true);
            break;
        default :;
        }
    }

    /**
     * Only selected check boxes become Feature entries. The user count comes from getNumberUsers,
     * so a check-box module reports -1 when it is selected.
     */
    public CModule getCModule() {
        Module module = new Module();
        module.setModuleCode(m_ModuleCode.intValue());
        LinkedList<Feature> features = new LinkedList<Feature>();
        if (m_FeatureChecks != null) {
            for (int i=0; i<m_FeatureChecks.length; i++) {
                if (m_FeatureChecks[i].isSelected()) {
                    int featureCode = m_FeatureChecks[i].getFeatureCode().intValue();
                    Feature feature = new Feature();
                    feature.setFeatureCode(featureCode);
                    features.add(feature);
                }
            }
        }
        module.setNumberUsers(getNumberUsers());
        return new CModule(module, features);
    }

    /**
     * @return value of m_NumberField or m_ModuleCheck
     */
    public int getNumberUsers() {
        // For type 0 this returns the parsed field value, or 0 when the field is empty or not an
        // integer. For other types it returns -1 when the box is checked and 0 otherwise.
        if (m_ModuleCode.getModuleType() == 0) {
            String str = m_NumberField.getText();
            if (!str.equals("")) {
                try {
                    int no = Integer.parseInt(str);
                    return no;
                } catch (Exception ex) { }
            }
            return 0;
        }
        else {
            return m_ModuleCheck.isSelected() ? -1 : 0;
        }
    }

    /**
     * Adds numberUsers to the value of m_NumberField, or sets m_ModuleCheck
     * @param numberUsers
     */
    public void setNumberUsers(int numberUsers) {
        // Empty or unparsable text counts as 0, so a field holding 3 with numberUsers 2 becomes 5.
        // A check-box module is selected for any nonzero value, including -1.
        if (m_ModuleCode.getModuleType() == 0) {
            int no = 0;
            String str = m_NumberField.getText();
            if (!str.equals("")) {
                try {
                    no = Integer.valueOf(str);
                } catch (NumberFormatException ex) { }
            }
            m_NumberField.setText(String.valueOf(no+numberUsers));
        }
        else {
            m_ModuleCheck.setSelected(numberUsers == 0 ? false : true);
        }
    }

    /**
     * Walks the check boxes for the one whose code is the same object that FeatureCode.fromInt
     * returns. It stops at the first match and does nothing if none matches. m_FeatureChecks must
     * be non-null, that is, the module must have features.
     */
    public void setFeatureSelected(int featureCodeInt, boolean selected) {
        FeatureCode code = FeatureCode.fromInt(featureCodeInt);
        for (int i=0; i<m_FeatureChecks.length; i++) {
            FeatureCheckBox fcb = m_FeatureChecks[i];
            if (fcb.getFeatureCode() == code) {
                fcb.setSelected(selected);
                return;
            }
        }
    }

    /**
     * Returns false without doing anything for type-0 modules, which have no check box, so callers
     * can tell whether the call applied.
     */
    public boolean setModuleCBSelected(boolean selected) {
        if (m_ModuleCheck == null) {
            return false;
        }
        m_ModuleCheck.setSelected(selected);
        return true;
    }

    public int getModuleCodeInt() {
        return m_ModuleCode.intValue();
    }

    /**
     * The module code comes first, then every feature code, including the TMJ + Implant entry for
     * module 1. Adding to or removing from the returned list does not change m_Features.
     */
    public LinkedList<FeatureCode> getFeatureCodes() {
        LinkedList<FeatureCode> codes = new LinkedList<FeatureCode>();
        codes.add(m_ModuleCode);
        codes.addAll(m_Features);
        return codes;
    }

    @Override
    public void setEnabled(boolean enable) {
        if (m_ModuleCheck != null) {
            m_ModuleCheck.setEnabled(enable);
        }
        if (m_NumberField != null) {
            m_NumberField.setEnabled(enable);
        }
        if (m_Component != null) {
            m_Component.setEnabled(enable);
        }
        if (m_FeatureChecks != null) {
            for (int i=0; i<m_FeatureChecks.length; i++) {
                m_FeatureChecks[i].setEnabled(enable);
            }
        }
    }
    
    /**
     * Clearing a number field that held text fires removeUpdate, so for modules 1 and 10 this also
     * calls LicenseDlg.updateUserInfo.
     */
    public void reset() {
        if (m_ModuleCheck != null) {
            m_ModuleCheck.setSelected(false);
        }
        if (m_NumberField != null) {
            m_NumberField.setText("");
        }
        if (m_FeatureChecks != null) {
            for (int i=0; i<m_FeatureChecks.length; i++) {
                m_FeatureChecks[i].setSelected(false);
            }
        }
    }

    /**
     * A check box that remembers its FeatureCode, so getCModule and setFeatureSelected can map a
     * box back to its code. Its text comes from createLabel.
     */
    class FeatureCheckBox extends JCheckBox {
        FeatureCode m_Code;
        
        FeatureCheckBox(FeatureCode code) {
            super(createLabel(code));
            setForeground(Color.black);
            m_Code = code;
        }
        
        FeatureCode getFeatureCode() {
            return m_Code;
        }
    }
    
    /**
     * Attached only for modules 1 and 10. Each insertion into or removal from the count field asks
     * LicenseDlg to refresh its user info, while changedUpdate is left empty.
     */
    private class NumberFieldListener implements DocumentListener {

        public void changedUpdate(DocumentEvent e) {
        }

        public void insertUpdate(DocumentEvent e) {
            m_LicenseDlg.updateUserInfo();
        }

        public void removeUpdate(DocumentEvent e) {
            m_LicenseDlg.updateUserInfo();
        }
        
    }
}
