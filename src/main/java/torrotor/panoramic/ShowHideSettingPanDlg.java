/*
 * Panoramic variant of the show/hide dialog that adds checkboxes for the panoramic cursor, its
 * secondary lines and the panoramic contour, and builds no coronal ones. Axial, sagittal and
 * panoramic changes go to a PanActionController. m_Values gets its own layout: 1 rulers, 2
 * numbers, 4 axial cursor, 8 sagittal cursor, 0x10 panoramic cursor, 0x20 contour, and 0x40, 0x80
 * and 0x100 for the axial, sagittal and panoramic secondary lines. Rulers and numbers keep the
 * inherited handlers, which reach the same controller through the base field.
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

import torrotor.res.ResImg3D;

public class ShowHideSettingPanDlg extends ShowHideSettingDlg {

	/**
	 * Hides the base field of the same name. Both hold the one controller passed to the
	 * constructor, so inherited and overriding handlers reach the same object.
	 */
	protected PanActionController m_Controller;
	
	protected JCheckBox  	 m_PanLineCB;
	protected JCheckBox  	 m_PanAllLineCB;
	protected JCheckBox      m_PanContourCB;
	
	public ShowHideSettingPanDlg(Frame frameParent, PanActionController controller, int values, boolean createGUI) {
		// Passing false keeps the base constructor from calling createGUI, which would dispatch to
		// this override before this class's m_Controller is set; the interface is then built once,
		// below.
		super(frameParent, controller, values, false);
		m_Controller = controller;
		if(createGUI)
			createGUI();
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
		// Always true here, so the sagittal checkboxes exist when setValues touches them.
		clearPanel.add(createSingleEditPanel(true));
		contentPane.add(clearPanel);
		addOkCancelPanel();
		pack();
		
		String title = getTitle();
		Graphics g = contentPane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title, g);
		// Same title-width check as the base dialog: the pane is pinned to the title width plus 28
		// pixels when that exceeds its packed width.
		int w = (int)r2d.getWidth()+28;
		int width = contentPane.getWidth();
		if(w>width) {
			setResizable(true);
			Dimension d = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(w,d.height));
			contentPane.setMaximumSize(new Dimension(w,d.height));
			contentPane.setPreferredSize(new Dimension(w,d.height));
			contentPane.setSize(new Dimension(w,d.height));
			setResizable(false);
		}
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText(ResImg.L_CLOSE);
		pack();
	}
	
	/**
	 * When sagittalIncluded is false the two sagittal checkboxes are not created. No coronal
	 * checkboxes are built, so the inherited coronal handlers are never attached.
	 */
	protected JPanel createSingleEditPanel(boolean sagittalIncluded) {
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
		
		if(sagittalIncluded) {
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
		}
		
		m_PanLineCB = new JCheckBox(ResImg3D.L_PANORAMIC_LINE);
		m_PanLineCB.setSelected(true);
		m_PanLineCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onShowPanoramic(e);
			}			
		});
		panel.add(m_PanLineCB);
		
		m_PanAllLineCB = new JCheckBox(ResImg3D.L_SECONDARY_PANORAMIC_LINES);
		m_PanAllLineCB.setSelected(true);
		m_PanAllLineCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onShowAllPanoramic(e);
			}			
		});
		panel.add(m_PanAllLineCB);
		
		m_PanContourCB = new JCheckBox(ResImg3D.L_PANORAMIC_CONTOUR);
		m_PanContourCB.setSelected(true);
		m_PanContourCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onShowHideContour(e);
			}			
		});
		panel.add(m_PanContourCB);
		
		return panel;
	}
	
	protected void onShowAxial(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		// Uses a dedicated cursor method instead of an axis name, and keeps bit 4 as in the base
		// layout.
		m_Controller.showAxialCursor(cb.isSelected());
		
		if(cb.isSelected())
			m_Values = m_Values | 4;
		else
			m_Values = m_Values & 0xfffb;
		
	}
	
	protected void onShowSagittal(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showSagittalCursor(cb.isSelected());
		
		// The sagittal cursor uses bit 8 here, not 0x10 as in the base layout.
		if(cb.isSelected())
			m_Values = m_Values | 8;
		else
			m_Values = m_Values & 0xfff7;
		
	}
	
	protected void onShowPanoramic(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showPanoramicCursor(cb.isSelected());
		
		// The panoramic cursor takes bit 0x10, which the base used for the sagittal cursor.
		if(cb.isSelected())
			m_Values = m_Values | 0x10;
		else
			m_Values = m_Values & 0xffef;
		
	}
	
	protected void onShowHideContour(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showPanoramicContour(cb.isSelected());
		
		// The contour takes bit 0x20; 0xffdf clears it.
		if(cb.isSelected())
			m_Values = m_Values | 0x20;
		else
			m_Values = m_Values & 0xffdf;
		
	}
	
	// The secondary-line bits are stored inverted: a set bit means the lines are hidden.
	protected void onShowAllAxial(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		// The key "PA" selects the axial secondary lines in the controller.
		m_Controller.showAllSlices("PA",cb.isSelected());
		
		// Example: checking the box turns m_Values 0x47 into 0x07, and unchecking it turns it back
		// into 0x47.
		if(cb.isSelected())
			m_Values = m_Values & 0xffbf;
		else
			m_Values = m_Values | 0x40;
		
	}
	
	protected void onShowAllSagittal(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		// The key "PS" selects the sagittal secondary lines; bit 0x80 is set when they are hidden.
		m_Controller.showAllSlices("PS",cb.isSelected());
		
		if(cb.isSelected())
			m_Values = m_Values & 0xff7f;
		else
			m_Values = m_Values | 0x80;
		
	}
	
	protected void onShowAllPanoramic(ItemEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		// The key "PP" selects the panoramic secondary lines; bit 0x100 is the only one beyond the
		// low byte, hence the mask 0xfeff.
		m_Controller.showAllSlices("PP",cb.isSelected());
		
		if(cb.isSelected())
			m_Values = m_Values & 0xfeff;
		else
			m_Values = m_Values | 0x100;
		
	}
	
	public boolean panContourSelected(){
		// Reads the contour checkbox directly, so createGUI must have run.
		return m_PanContourCB.isSelected();
	}
	
	public boolean rulersSelected(){
		return m_RulerCB.isSelected();
	}
	
	/**
	 * Example: 0x47 checks rulers, numbers and the axial cursor and unchecks the sagittal cursor,
	 * the panoramic line and the contour. Because 0x40 is set, the axial secondary box is
	 * unchecked, while the sagittal and panoramic secondary boxes are checked.
	 */
	public void setValues() {
		boolean s = (m_Values & 1)==1;
		m_RulerCB.setSelected(s);
		s = (m_Values & 2)==2;
		m_NumberCB.setSelected(s);
		s = (m_Values & 4)==4;
		m_AxialLineCB.setSelected(s);
		s = (m_Values & 8)==8;
		m_SagittalLineCB.setSelected(s);
		s = (m_Values & 0x10)==0x10;
		m_PanLineCB.setSelected(s);
		s = (m_Values & 0x20)==0x20;
		m_PanContourCB.setSelected(s);

		// The result is negated for these three bits, so a mask of 0 checks all secondary-line
		// boxes but unchecks every other box.
		s = !((m_Values & 0x40)==0x40);
		m_AxialAllLinesCB.setSelected(s);
		s = !((m_Values & 0x80)==0x80);
		m_SagittalAllLinesCB.setSelected(s);
		s = !((m_Values & 0x100)==0x100);
		m_PanAllLineCB.setSelected(s);
	}
	
	/**
	 * Metoda koja ce se izvrsiti pre zatvanja prozora
	 */
	protected void onOK() {
		// Same close sequence as the base dialog, but sent through the panoramic controller field.
		m_Controller.localSettingsChange();
		this.dispose();
	}
}
