/*
 * Modal dialog of checkboxes that switch display aids of a view on and off. Each checkbox's item
 * listener passes the new state to the shared ActionController at once and mirrors it into one bit
 * of m_Values. The bits are 1 for rulers and 2 for numbers. Then 4 and 8 are the axial cursor and
 * all axial slices, 0x10 and 0x20 the sagittal pair, and 0x40 and 0x80 the coronal pair. createGUI
 * must run before setValues, rulersSelected or any handler, since they all use the checkboxes it
 * creates. getValues gives the caller the final mask once the dialog closes.
 */
package torrotor.panoramic;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

public class ShowHideSettingDlg extends RxDialog {

	/**
	 * Target of every checkbox handler; each change is applied to the view immediately, not when
	 * the dialog is closed.
	 */
	protected ActionController m_Controller;
	
	protected JCheckBox	     m_RulerCB;
	protected JCheckBox      m_NumberCB;
	protected JCheckBox      m_AxialLineCB;
	protected JCheckBox      m_AxialAllLinesCB;
	protected JCheckBox	     m_SagittalLineCB;
	protected JCheckBox	     m_SagittalAllLinesCB;
	protected JCheckBox	     m_CoronalLineCB;
	protected JCheckBox	     m_CoronalAllLinesCB;
	
	/**
	 * Bit mask with one bit per checkbox; the handlers keep it in step with the checkboxes, and
	 * setValues copies it back into them.
	 */
	protected int            m_Values;
	
	/**
	 * Passing createGUI as false lets a subclass build the interface itself after its own fields
	 * are set.
	 */
	public ShowHideSettingDlg(Frame frameParent, ActionController controller, int values, boolean createGUI) {
		super(frameParent,ResImg3D.L_SHOW_SETTINGS,true,true);
		m_Controller = controller;
		if(createGUI)
			createGUI();
		// Stored after the checkboxes are built, and they all start selected, so this mask shows
		// on screen only once setValues is called.
		m_Values = values;
	}

	/**
	 * Method which returns help code 
	 * for a selected subtype.
	 *
	 * @return - int
	 */
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Metoda za kreiranje grafickog interfejsa za potrebe prozora
	 */
	public void createGUI() {
		Container contentPane = getContentPane();

        JPanel clearPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		clearPanel.add(createSingleEditPanel());
		contentPane.add(clearPanel);
		addOkCancelPanel();
		// The first pack makes the content pane displayable, so the getGraphics call below returns
		// a usable Graphics instead of null.
		pack();
		
		String title = getTitle();
		Graphics g = contentPane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title, g);
		// Title width in the current font plus 28 pixels of margin. For example, a 200-pixel title
		// gives w = 228, and a pane packed to 180 pixels is then pinned to 228 at its minimum
		// height.
		int w = (int)r2d.getWidth()+28;
		int width = contentPane.getWidth();
		if(w>width) {
			// Resizing is switched on only while the pane sizes are pinned, then locked again.
			setResizable(true);
			Dimension d = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(w,d.height));
			contentPane.setMaximumSize(new Dimension(w,d.height));
			contentPane.setPreferredSize(new Dimension(w,d.height));
			contentPane.setSize(new Dimension(w,d.height));
			setResizable(false);
		}
		// Only one button remains, showing the close label; the final pack fits the dialog to the
		// widened pane and the changed button.
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText(ResImg.L_CLOSE);
		pack();
	}

	/**
	 * Metoda za kreiranje grafickog interfejsa koja
	 * vraca JPanel klasu
	 * @return - JPanel
	 */
	protected JPanel createSingleEditPanel() {
		// Every checkbox starts selected, so a listener first fires when the user or setValues
		// clears it. The order in which they are added is their top-to-bottom order on screen.
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_RulerCB = new JCheckBox(ResImg3D.L_RULERS);
		m_RulerCB.setSelected(true);
		m_RulerCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onShowHideRulers(e);
			}			
		});
		panel.add(m_RulerCB);
		
		m_NumberCB = new JCheckBox(ResImg3D.L_VALUES);
		m_NumberCB.setSelected(true);
		m_NumberCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onShowHideNumbers(e);
			}			
		});
		panel.add(m_NumberCB);

		m_AxialLineCB = new JCheckBox(ResImg3D.L_AXIAL_LINE);
		m_AxialLineCB.setSelected(true);
		m_AxialLineCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onShowAxial(e);
			}			
		});
		panel.add(m_AxialLineCB);
		
		m_AxialAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_AXIAL_LINES);
		m_AxialAllLinesCB.setSelected(true);
		m_AxialAllLinesCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onShowAllAxial(e);
			}			
		});
		panel.add(m_AxialAllLinesCB);
		
		m_SagittalLineCB = new JCheckBox(ResImg3D.L_SAGITTAL_LINE);
		m_SagittalLineCB.setSelected(true);
		m_SagittalLineCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onShowSagittal(e);
			}			
		});
		panel.add(m_SagittalLineCB);
		
		m_SagittalAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_SAGITTAL_LINES);
		m_SagittalAllLinesCB.setSelected(true);
		m_SagittalAllLinesCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onShowAllSagittal(e);
			}			
		});
		panel.add(m_SagittalAllLinesCB);
		
		m_CoronalLineCB = new JCheckBox(ResImg3D.L_CORONAL);
		m_CoronalLineCB.setSelected(true);
		m_CoronalLineCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onShowCoronal(e);
			}			
		});
		panel.add(m_CoronalLineCB);
		
		m_CoronalAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_CORONAL_LINES);
		m_CoronalAllLinesCB.setSelected(true);
		m_CoronalAllLinesCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onShowAllCoronal(e);
			}			
		});
		panel.add(m_CoronalAllLinesCB);
		
		return panel;
	}
	
	protected void onShowHideNumbers(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		// The controller is updated before the bit. Setting ORs in 2; clearing ANDs with 0xfffd, a
		// 16-bit mask that also drops any bit above 0xffff.
		m_Controller.showNumbers(cb.isSelected());
		
		if(cb.isSelected())
			m_Values = m_Values | 2;
		else
			m_Values = m_Values & 0xfffd;
	}
	
	protected void onShowHideRulers(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showScale(cb.isSelected());
		
		if(cb.isSelected())
			m_Values = m_Values | 1;
		else
			m_Values = m_Values & 0xfffe;
		
	}
	
	protected void onShowAxial(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		// The axial cursor uses axis name "Z", the sagittal "X" and the coronal "Y", and the
		// showAllSlices handlers below use the same names.
		m_Controller.showCursor("Z",cb.isSelected());
		
		if(cb.isSelected())
			m_Values = m_Values | 4;
		else
			m_Values = m_Values & 0xfffb;
		
	}
	
	protected void onShowAllAxial(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		// Secondary axial slices use bit 8; 0xfff7 clears it on uncheck.
		m_Controller.showAllSlices("Z",cb.isSelected());
		
		if(cb.isSelected())
			m_Values = m_Values | 8;
		else
			m_Values = m_Values & 0xfff7;
		
	}

	protected void onShowSagittal(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showCursor("X",cb.isSelected());
		
		if(cb.isSelected())
			m_Values = m_Values | 0x10;
		else
			m_Values = m_Values & 0xffef;
		
	}

	protected void onShowAllSagittal(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllSlices("X",cb.isSelected());
		
		if(cb.isSelected())
			m_Values = m_Values | 0x20;
		else
			m_Values = m_Values & 0xffdf;
		
	}

	protected void onShowCoronal(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showCursor("Y",cb.isSelected());
		
		if(cb.isSelected())
			m_Values = m_Values | 0x40;
		else
			m_Values = m_Values & 0xffbf;
		
	}
	
	protected void onShowAllCoronal(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllSlices("Y",cb.isSelected());	
		
		if(cb.isSelected())
			m_Values = m_Values | 0x80;
		else
			m_Values = m_Values & 0xff7f;	
	}

	public boolean rulersSelected(){
		// Reads the checkbox rather than m_Values, so createGUI must have run.
		return m_RulerCB.isSelected();
	}
	
	/**
	 * Copies m_Values into the checkboxes. A box whose state changes fires its handler, which
	 * calls the controller and rewrites that same bit to the same value, so the mask is unchanged.
	 * Example: 0x05 leaves rulers and the axial cursor checked and unchecks the other six.
	 */
	public void setValues() {
		boolean s = (m_Values & 1)==1;
		m_RulerCB.setSelected(s);
		s = (m_Values & 2)==2;
		m_NumberCB.setSelected(s);
		s = (m_Values & 4)==4;
		m_AxialLineCB.setSelected(s);
		s = (m_Values & 8)==8;
		m_AxialAllLinesCB.setSelected(s);
		s = (m_Values & 0x10)==0x10;
		m_SagittalLineCB.setSelected(s);
		s = (m_Values & 0x20)==0x20;
		m_SagittalAllLinesCB.setSelected(s);
		s = (m_Values & 0x40)==0x40;
		m_CoronalLineCB.setSelected(s);
		s = (m_Values & 0x80)==0x80;
		m_CoronalAllLinesCB.setSelected(s);
	}
	public int getValues() {
		// The mask as last edited by the handlers or as passed to the constructor.
		return m_Values;
	}
	
	/**
	 * Metoda koja ce se izvrsiti pre zatvanja prozora
	 */
	protected void onOK() {
		// The controller is told about the changes before the dialog is disposed.
		m_Controller.localSettingsChange();
		this.dispose();
	}

	/**
	 * Metoda koja ce se izvrsiti pre zatvanja prozora
	 */
	protected void onCancel() {
	}
}
