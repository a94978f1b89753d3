/*
 * Hosts a CloudReceiverPanel built from the application container and cloud steward, sized from
 * the owner frame or the usable screen. The constructor first computes and applies m_RectBounds.
 * It then sets a vertical box layout and location, adds the panel plus a button row that shows
 * only a Close button, and finally sets a 1024x768 size capped at those bounds. Each setVisible
 * call asks the panel to fetch the receiving cases before the dialog is shown or hidden.
 * YearMonthPanel is a small year and month entry row whose getters return -1 for text that does
 * not parse.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.SystemTray;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

public class CloudReceiverDlg extends RxDialog {
    Frame                       m_Frame;
    Rectangle                   m_RectBounds;
    CloudReceiverPanel          m_CloudReceiver;
    RxTextField                 m_CloudUser;
    JTextArea                   m_log;
    boolean                     m_bLogged;
    JPanel                      m_BasePanel;
    public CloudReceiverDlg (
        IRxApplication        container, 
        Frame                   frameOwner, 
        String                  title, 
        boolean                 modal,
        ICloudSteward   cloudSteward) {
        super (frameOwner, title, modal);
        
        m_CloudReceiver = new CloudReceiverPanel(container, cloudSteward);
        if(frameOwner != null){
            // With an owner, the upper bound is the owner's own rectangle.
            m_RectBounds = new Rectangle(frameOwner.getBounds());
        }
        else{
            Dimension iconSize = null;
            // The tray icon size is known only when the platform has a system tray. Otherwise
            // iconSize stays null and the full usable screen is used.
            if(SystemTray.isSupported()){

                    SystemTray tray = SystemTray.getSystemTray();

                    iconSize =  tray.getTrayIconSize();

            }

            // Example: a 1920x1080 usable area with 24 px tray icons gives bounds of 1920x1056. A
            // height not in the list, such as 900, keeps the full 900.
            Dimension scr = UITools.getUsableScreenSize(null); 
            // On common screen heights leave room for the system tray
            if( (scr.height == 768 || scr.height == 800 
                    || scr.height == 960 || scr.height == 1024 || scr.height == 1050 || scr.height == 1080 || scr.height == 1200)
                    && iconSize != null)
                m_RectBounds = new Rectangle(0,0,scr.width, scr.height-(int)iconSize.getHeight());
            else m_RectBounds = new Rectangle(0,0,scr.width, scr.height);
        }
        System.out.println("Bounds:"+m_RectBounds);
        Dimension d    = new Dimension (1024, 768);
        Dimension dmax    = new Dimension (m_RectBounds.width, m_RectBounds.height);

         // The size set here is replaced by setSize(d) below, so m_RectBounds survives only as the
         // maximum size.
         setBounds(m_RectBounds);
        m_Frame = frameOwner;
        // The layout must be set before createGUI adds children. Location is computed while the
        // dialog still has the m_RectBounds size, not 1024x768.
        intidlg (frameOwner);
        createGUI ();

        setMinimumSize (d);
        setMaximumSize (dmax);
        setPreferredSize (d);
        setSize (d);
    }
    
    void intidlg (
        Frame       owner) {
        getContentPane().setLayout (new BoxLayout (getContentPane(), BoxLayout.Y_AXIS));
      setLocationRelativeTo (owner);
 }

    private void createGUI () {
        JPanel                  m_Panel;

        m_Panel = m_CloudReceiver.getBasePanel();
            add (m_Panel);
                    
        addOkCancelPanel ();
        // The button row keeps only Cancel, relabelled Close.
        m_ButtonOK.setVisible(false);
        m_ButtonCancel.setText(ResImg.L_CLOSE);
        validate();
    }

    @Override
    protected void onOK() {
        m_CloudReceiver.onDownload();
    }
    
    @Override
    public void setVisible(boolean flag) {
        // Runs on every call, including setVisible(false), so the case list is refreshed each time
        // the dialog is shown.
        m_CloudReceiver.onGetReceivingCases();
        super.setVisible(flag);

    }

    @Override
    protected int getHelpCode () {
        return 0;
    }
    
    public boolean getLoggedStatus(){
        return m_bLogged;
    }
    
    class YearMonthPanel extends JPanel{
        private static final int                TEXT_LENGTH = 6;
        
        RxTextField                  			m_Year;
        RxTextField                  			m_Month;
        
        public YearMonthPanel(){
                BoxLayout layout = new BoxLayout(this, BoxLayout.X_AXIS);
                this.setLayout( layout);
                
                int                     FILL_WIDTH = 8;

                m_Year = new RxTextField(TEXT_LENGTH, 4);
                m_Year.setMaxLength(4);
                // Year text is limited to 4 characters and given a min/max focus listener for
                // 1970..2100.
                m_Year.addMinMaxFocusListener (1970,2100,this);
                this.add(m_Year);
                this.add(Box.createHorizontalStrut (FILL_WIDTH));
                JLabel yearLabel = new JLabel( "YEAR" );
                this.add( yearLabel );
                this.add(Box.createHorizontalStrut (FILL_WIDTH));

                m_Month = new RxTextField(TEXT_LENGTH, 4);
                m_Month.setMaxLength(2);
                // Month text is limited to 2 characters and given a min/max focus listener for
                // 1..12.
                m_Month.addMinMaxFocusListener (1,12,this);
                this.add(m_Month);
                this.add(Box.createHorizontalStrut (FILL_WIDTH));
                JLabel monthLabel = new JLabel( "MONTH" );
                this.add( monthLabel );
                this.add(Box.createHorizontalStrut (FILL_WIDTH));
        }

        
        public int getMonth() {
            // Returns -1 when the field is empty or not an integer, so callers must treat -1 as
            // meaning no month.
            int month = -1;
            try{
                String strMonth = m_Month.getText();
                month = Integer.parseInt(strMonth);
            }catch(Exception ignore){}
            return month;
        }

        public int getYear() {
            // Same rule as getMonth: -1 stands for an empty or non-numeric year.
            int year = -1;
            try{
            String strYear = m_Year.getText();
                year = Integer.parseInt(strYear);
            }catch(Exception ignore){}
            return year;
        }
        
        public void setYear(int year ) {
                // Writes plain decimal text. The value is not checked against 1970..2100 here.
                m_Year.setText(Integer.toString(year));
       }
        public void setMonth(int month) {
                m_Month.setText(Integer.toString(month));
        }
        
    }
}
