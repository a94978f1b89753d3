package torrotor.tmj;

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

import torrotor.panoramic.ShowHideSettingDlg;
import torrotor.res.ResImg3D;

/**
 * Diese Klasse implementiert die Darstellung der Settings Dialog in einer vereinfachten Form fuer TMJ 
 * Der Dialog besteht nur aus checkboxen und OK Button 
 * Die Funktionalitaet ist die Darstellung der Lineale, Zahlen Angabe, Axial-, PA- und Querschnitts Linien
 * sowie der Querschnitts Labels
 *
 */
public class ShowHideSettingTMJDlg extends ShowHideSettingDlg 
{
	
	protected TMJActionController 	m_Controller;
	protected JCheckBox m_PALineCB, m_AllPALinesCB
					  , m_CrossLineCB, m_AllCrossLineCB
					  , m_SectionLabelCB;						  

	/**
	 * Konstruktor der Klasse.
	 * @param frameParent Das eigentliche Hauptfenster (Parent)
	 * @param controller TMJActionController ueber den ruft man die Model Methoden (e.g. setNewPA(pa2d) to draw a new PA line)
	 * @param values Enthaelt die Einstellungen, welcher Wert de Tool besitzt um die Anzeige/Unsichtbar Status einzustellen
	 * @param createGUI Falls true, wird die Oberflaeche sofort erstellt
	 */
	public ShowHideSettingTMJDlg(Frame frameParent
					, TMJActionController controller
					, int values 
					, boolean createGUI)
	{

		// The base is given false so it does not build the GUI; createGUI runs below, after
		// m_Controller is set, because every checkbox listener reaches the controller through that
		// field.
		super(frameParent, controller, values, false);
		m_Controller = controller;
		
		if(createGUI)
			createGUI();
		
		// m_Values keeps the passed bits, but createGUI leaves every checkbox selected; call
		// setValues() to bring the boxes in line with these bits.
		m_Values = values;
	}
	
	/**
	 * getter Methode um Code zu erbt und die HelpViewer mit richtigem Ordner 
	 * zu verkuepfen
	 * @return Der Code
	 */
	protected int getHelpCode()
	{
		return 0;
	}
	
	/**
	 * Erstellen eines Dialogs zum Umschauten der Panel und 
	 * der Anzeige von Linealen.
	 */
	public void createGUI()
	{
				
	    Container contentPane = getContentPane();
	    JPanel clearPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    clearPanel.add(createSingleEditPanel( true ));
	    contentPane.add(clearPanel);
	    addOkCancelPanel();
		// The first pack makes the dialog displayable and sized, so the content pane has a real
		// width and getGraphics does not return null.
		pack();
	
		String title = getTitle();		
	    Graphics g = contentPane.getGraphics();
	    FontMetrics fm = g.getFontMetrics();    
	    Rectangle2D r2d = fm.getStringBounds(title, g);

	    // The needed width is the title's text width plus 28 pixels. A 150 px title gives 178, and
	    // the pane is widened only if it is narrower than that.
	    int w = (int)r2d.getWidth() + 28;
	    int width = contentPane.getWidth(); 
	    if (w > width)
	    {
	        setResizable(true);
	        // Only the width changes and the height stays at the pane's minimum. Setting min, max
	        // and preferred together makes the final pack keep the forced width.
	        Dimension d = contentPane.getMinimumSize();
	    	contentPane.setMinimumSize(new Dimension(w, d.height));
	    	contentPane.setMaximumSize(new Dimension(w, d.height));
	    	contentPane.setPreferredSize(new Dimension(w, d.height));
	    	contentPane.setSize(new Dimension(w, d.height));
	    	setResizable(false);
	    }
		// Every checkbox applies its change at once through its listener, so there is nothing to
		// cancel and the one remaining button only closes the dialog.
		m_ButtonCancel.setVisible( false );
		m_ButtonOK.setText( ResImg.L_CLOSE );
	    
		// The second pack applies the forced width and the relabelled button.
		pack();
	}
	
	/**
	 * Funktion um einen GUI Dialog anzuzeigen
	 * @param sagittalIncluded wird hier nicht ausgewertet
	 * @return JPanel JPanel mit Checkbox und Label
	 */
	protected JPanel createSingleEditPanel( boolean sagittalIncluded )
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Each box is selected before its listener is attached, so building the panel sends no
		// events to the controller.
		m_RulerCB = new JCheckBox( ResImg3D.L_RULERS );
		m_RulerCB.setSelected( true );
		m_RulerCB.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent e )
			{
				onShowHideRulers( e );
			}						
		});
		panel.add( m_RulerCB );

		m_NumberCB = new JCheckBox( ResImg3D.L_VALUES );
		m_NumberCB.setSelected( true );
		m_NumberCB.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent e )
			{
				onShowHideNumbers( e );
			}						
		});
		panel.add( m_NumberCB );

		m_AxialLineCB = new JCheckBox( ResImg3D.L_AXIAL_LINE );
		m_AxialLineCB.setSelected( true );
		m_AxialLineCB.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent e )
			{
				onShowAxial( e );
			}						
		});
		panel.add( m_AxialLineCB );

		m_PALineCB = new JCheckBox( ResImg3D.L_PA_LINES );
		m_PALineCB.setSelected( true );
		m_PALineCB.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent e )
			{
				onShowPA( e );
			}						
		});
		panel.add( m_PALineCB );
		
		m_AllPALinesCB = new JCheckBox( ResImg3D.L_SECONDARY_PA_LINES ); 
		m_AllPALinesCB.setSelected( true );
		m_AllPALinesCB.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent e )
			{
				onShowAllPA( e );
			}						
		});
		panel.add( m_AllPALinesCB );

		m_CrossLineCB = new JCheckBox( ResImg3D.L_CROSS_SECTION_LINES );
		m_CrossLineCB.setSelected( true );
		m_CrossLineCB.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent e )
			{
				onShowCross( e );
			}						
		});
		panel.add( m_CrossLineCB );
		
		m_AllCrossLineCB = new JCheckBox( ResImg3D.L_SECONDARY_CROSS_SECTION_LINES );
		m_AllCrossLineCB.setSelected( true );
		m_AllCrossLineCB.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent e )
			{
				onShowAllCross( e );
			}						
		});
		panel.add( m_AllCrossLineCB );
		
		m_SectionLabelCB = new JCheckBox( ResImg3D.L_CROSS_SECTION_LABELS_TMJ );
		m_SectionLabelCB.setSelected( true );
		m_SectionLabelCB.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent e )
			{
				onShowSectionLabels( e );
			}						
		});
		panel.add( m_SectionLabelCB );
		
		return panel;
	}
		
	/**
	 * Anzeiegen von Axial Cursor
	 * @param e ItemListener Event
	 */
	protected void onShowAxial( ItemEvent e )
	{
		// Bit 4 follows the axial checkbox. The clear mask also drops every bit above 0xffff, so
		// 0x100ff becomes 0xfb when the box is cleared.
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAxialCursor( cb.isSelected() );
		if (cb.isSelected())    	
	    	m_Values |= 4;	    	
		else 
			m_Values &= 0xfffb;	    	
	}

	/**
	 * Anzeiegen von PA Cursor
	 * @param e ItemListener Event
	 */
	protected void onShowPA( ItemEvent e )
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showPA( cb.isSelected() );
		if (cb.isSelected())    	
	    	m_Values |= 8;	    	
		else 
			m_Values &= 0xfff7;	    	
	}

	/**
	 * Anzeiegen von alle PA Cursor
	 * @param e ItemListener Event
	 */
	protected void onShowAllPA( ItemEvent e )
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllPA( cb.isSelected() );
		if (cb.isSelected())    	
	    	m_Values |= 0x10;	    	
		else 
			m_Values &= 0xffef;	    	
	}
	 
	/**
	 * Anzeiegen von Querschnitts Linien
	 * @param e ItemListener Event
	 */
	protected void onShowCross( ItemEvent e )
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showSections( cb.isSelected() );
		if (cb.isSelected())    	
	    	m_Values |= 0x20;	    	
		else 
			m_Values &= 0xffdf;	    	
	}
	
	/**
	 * Anzeiegen von alle  Querschnitts Linien
	 * @param e ItemListener Event
	 */
	protected void onShowAllCross( ItemEvent e )
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllSections( cb.isSelected() );
		if (cb.isSelected())    	
	    	m_Values |= 0x40;	    	
		else 
			m_Values &= 0xffbf;	    	
	}

	/**
	 * Anzeiegen von Querschnitts Labels
	 * @param e ItemListener Event
	 */
	protected void onShowSectionLabels( ItemEvent e )
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		// The controller gets the negation of the box state, so a checked box sends false, while
		// bit 0x80 follows the box itself.
		m_Controller.showOrdinalSectionLabels( !cb.isSelected() );
		if (cb.isSelected())    	
	    	m_Values |= 0x80;	    	
		else 
			m_Values &= 0xff7f;	    	
	}

	/**
	 * Returns whether the rulers checkbox is selected
	 * @return boolean True if the rulers are selected
	 */
	public boolean rulersSelected()
	{ 
		return m_RulerCB.isSelected(); 
	}
	 
	/**
	 * Sets the checkboxes according to the stored bit values
	 */
	public void setValues()
	{
		// Bit layout: 1 rulers, 2 values, 4 axial line, 8 PA line, 0x10 secondary PA lines, 0x20
		// cross-section lines, 0x40 secondary cross-section lines, 0x80 section labels.
		// setSelected fires the item listeners whenever a box actually changes state, so this also
		// forwards those changes to the controller.
		boolean s = (m_Values & 1) == 1;
		m_RulerCB.setSelected( s );
		s = (m_Values & 2) == 2;
		m_NumberCB.setSelected( s );
		s = (m_Values & 4) == 4;
		m_AxialLineCB.setSelected( s );
		s = (m_Values & 8) == 8;
		m_PALineCB.setSelected( s );
		s = (m_Values & 0x10) == 16;
		m_AllPALinesCB.setSelected( s );
		s = (m_Values & 0x20) == 32;
		m_CrossLineCB.setSelected( s );
		s = (m_Values & 0x40) == 64;
		m_AllCrossLineCB.setSelected( s );
		s = (m_Values & 0x80) == 128;
		m_SectionLabelCB.setSelected( s );
	}
		 
	/**
	 * Aktion für Button OK
	 */
	protected void onOK()
    {
		// Changes are already live, so OK only notifies the controller and closes; nothing is
		// reverted or applied here.
		m_Controller.localSettingsChange();
		dispose();
    }
	
}
