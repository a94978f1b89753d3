/*
 * Shows the license file path held by the ConfigEditor singleton in a read-only field and lets the
 * user replace it through a file chooser. The browse button passes the chosen absolute path to
 * ConfigEditor.set, then redisplays getPath. The field therefore shows what the editor reports
 * rather than the raw selection. Any exception from set appears in an error dialog and leaves the
 * field unchanged.
 */
package velrinia.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.uikit.PanelFactory;

import velrinia.tools.ConfigEditor;

public class SettingsPanel extends JPanel {
    private JTextField  m_PathField;
    private JButton     m_BrowseButton;
    private JFrame      m_Frame;
    private ConfigEditor m_ConfigEditor;
    
    public SettingsPanel(JFrame frame) {
        m_Frame = frame;
        m_ConfigEditor = ConfigEditor.getInstance();
        createUI();
    }

    private void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel panel = createPathSetting();
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // Two vertical fillers put space above the path row.
        add(PanelFactory.createFillerY());
        add(PanelFactory.createFillerY());
        add(panel);
    }

    private JPanel createPathSetting() {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panel.setBorder( BorderFactory.createTitledBorder("License File Path") );
        m_PathField = new JTextField(40);
        m_PathField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                onPathEdited();
            }
        });
        m_PathField.setText(m_ConfigEditor.getPath());
        // The field is not editable, so the path changes only through onBrowse.
        m_PathField.setEditable(false);
        
        Action browseAction = new AbstractAction("...") {
            public void actionPerformed(ActionEvent ev) {
                onBrowse();
            }
        };
        m_BrowseButton = new JButton(browseAction);

        panel.add(m_PathField);
        panel.add(PanelFactory.createFillerX());
        panel.add(PanelFactory.createFillerX());
        panel.add(m_BrowseButton);
        // Fixing the maximum at the preferred size stops the vertical BoxLayout from stretching
        // the row to fill the panel.
        panel.setMaximumSize(panel.getPreferredSize());
        return panel;
    }
    
    private void onBrowse() {
        JFileChooser fileDlg = new JFileChooser();
        // The chooser opens at the current path. A cancel or error return leaves both the editor
        // and the field untouched.
        fileDlg.setSelectedFile(new File(m_PathField.getText()));
        int returnVal = fileDlg.showOpenDialog(m_Frame);
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fileDlg.getSelectedFile();
        try {
            m_ConfigEditor.set(file.getAbsolutePath());
            m_PathField.setText(m_ConfigEditor.getPath());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(m_Frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void onPathEdited() {
        // Only echoes the field text to standard output.
        System.out.println(m_PathField.getText());
    }
}
