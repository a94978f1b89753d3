/*
 * Lets the user pick a horizontal and a vertical alignment code from two rows of radio buttons,
 * and hands the picks back through getAlignX and getAlignY. The constructor stores the incoming
 * codes and builds the panels, which preselect the matching buttons. It then positions itself next
 * to the source component or, when there is none, the owner. Each button's action writes its code
 * straight into the field, so the getters return the last click once the dialog closes; OK and
 * Cancel both only dispose.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

public class AlignmentDlg extends RxDialog {
    private int m_AlignX;
    private int m_AlignY;


    public AlignmentDlg (
        Frame       owner, 
        Component   source,
        int         alignX,
        int         alignY) {
        super (owner, ResImg.L_ALIGNMENTS, true, true);
        m_AlignX = alignX;
        m_AlignY = alignY;
        // create_GUI must run after the fields are set, because each panel compares every code
        // with m_AlignX or m_AlignY to choose the preselected button.
        create_GUI ();
        if (source != null)
            setLocationRelativeTo (source);
        else
            setLocationRelativeTo (owner);
    }
    

    public int getAlignX () {
        return m_AlignX;
    }
    
    public int getAlignY () {
        return m_AlignY;
    }
    


    @Override
    public void onCancel() {
        dispose ();
    }

    @Override
    public void onOK() {
        dispose ();
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }
    
    
    private void create_GUI () {
        JPanel                  paramPanel;


        paramPanel = PanelFactory.createEmptyPanel (0);

        paramPanel.add (createAlignmentPanelX());
        paramPanel.add (createAlignmentPanelY());

        getContentPane().add (paramPanel);
        getContentPane().add (Box.createRigidArea (new Dimension (0, 4)));
        addOkCancelPanel ();
        pack();
    }
    
    

    private JPanel createAlignmentPanelX () {
        JRadioButton[]  rbAlignments;
        int[]           types;
        String[]        labels;
        int             n;


        labels = new String[] {AdmText.L_ALIGN_LEFT, AdmText.L_ALIGN_CENTER, AdmText.L_ALIGN_RIGHT};
        // Codes follow label order: left maps to 1, center to 0 and right to 2, so a button's
        // array index is not its code. An incoming value outside 0..2 leaves no button selected.
        types = new int[] {1, 0, 2};

        rbAlignments = new JRadioButton[types.length];

        for (n = 0; n < types.length; n ++) {
            Action action = new AbstractAction (labels[n]) {
                public void actionPerformed (
                        ActionEvent         e) {
                    String      strCmd = e.getActionCommand();


                    // The action command holds the code as text, set below, so a click on the
                    // right-aligned button parses "2" into m_AlignX.
                    m_AlignX = Integer.parseInt (strCmd);
                    getContentPane().repaint();
                }
            };            
            
            // actionPerformed parses this command string. Without it, the button's action command
            // would fall back to its label text and parseInt would throw.
            action.putValue (Action.ACTION_COMMAND_KEY, Integer.toString (types[n]));
            rbAlignments[n] = new JRadioButton (action);
            
            if (m_AlignX == types[n])
                rbAlignments[n].setSelected (true);
        }

        return PanelFactory.createRadioButtonPanel (ResImg.L_ALIGNMENT_X, rbAlignments);
    }


    private JPanel createAlignmentPanelY () {
        JRadioButton[]  rbAlignments;
        int[]           types;
        String[]        labels;
        int             n;


        labels = new String[] {AdmText.L_ALIGN_TOP, AdmText.L_ALIGN_CENTER, AdmText.L_ALIGN_BOTTOM};
        // Same code scheme as the horizontal panel: top 1, center 0, bottom 2.
        types = new int[] {1, 0, 2};

        rbAlignments = new JRadioButton[types.length];

        for (n = 0; n < types.length; n ++) {
            Action action = new AbstractAction (labels[n]) {
                public void actionPerformed (
                        ActionEvent         e) {
                    String      strCmd = e.getActionCommand();


                    // Written at click time, not on OK, so the value is already updated when
                    // either button disposes the dialog.
                    m_AlignY = Integer.parseInt (strCmd);
                    getContentPane().repaint();
                }
            };            
            
            action.putValue (Action.ACTION_COMMAND_KEY, Integer.toString (types[n]));
            rbAlignments[n] = new JRadioButton (action);
            
            if (m_AlignY == types[n])
                rbAlignments[n].setSelected (true);
        }

        return PanelFactory.createRadioButtonPanel (ResImg.L_ALIGNMENT_Y, rbAlignments);
    }
}
