/*
 * Builds the implant toolbar: a panel of toggle buttons that switch the plan controller's implant
 * adding and drawing modes, delete the current implant, and show or hide the list, properties,
 * library and HUDlg dialogs, all of which it creates and wires to the same controller. Button
 * actions push mode changes to the controller, while actionModeChangePerformed takes mode changes
 * coming back from it and only updates button state, so m_AddingMode and m_DrawingMode mirror the
 * controller. The adding and drawing actions keep those two modes apart by each switching the
 * other off first. Callers fetch the panel with getPanel and call conclude when leaving, which
 * turns any active mode off.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.VoxelCube;

/**
 * Implants: 3D ADD / DRAW 
 *
 */
public class ImplantEditor implements ActionModeChangeListener {

	PlanActionController m_Controller;
	
	/**
	 * Every button made by createButton with isModeButton set; all seven buttons here are created
	 * that way, so deselectButtons reaches the dialog toggles as well as the adding and drawing
	 * buttons.
	 */
	private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();
    /**
     * Buttons in panel order, handed to UITools.addButtonsToPanel and returned by getButtonList; a
     * new list is made by each createPanel call.
     */
    private LinkedList<AbstractButton> m_ButtonList;

	private ImplantListDlg m_ImplantListDlg;
    private ImplantLibraryDlg 	m_ImplantLibDlg;  
    private ImplantPropertiesDlg m_ImplantPropDlg; 
    private HUDlg m_HUDlg;
    
    Frame m_DialogOwner;
  	
	private final JPanel	m_ButtonPanel = PanelFactory.createEmptyPanel( 1);
	
	/**
	 * Local mirrors of the controller's adding and drawing modes; the button actions never leave
	 * both set, and actionModeChangePerformed overwrites them from controller events.
	 */
	private boolean	m_AddingMode 	= false;
	private boolean	m_DrawingMode 	= false;

	private JToggleButton m_AddingButton;
	private JToggleButton m_DrawButton;
	private JToggleButton m_PropDlgButton;
	private JToggleButton m_LibDlgButton;
	private JToggleButton m_ListDlgButton;
	private JToggleButton m_HUDlgButton;
	
	/**
	 * Set when the panel is fetched or a mode is switched on; conclude does its cleanup only while
	 * this is true and then clears it, so a second conclude call does nothing.
	 */
	private boolean	m_Activated 	= false;
	
    private VoxelCube m_VoxelCube; 
	private AbstractUI m_Container;
	
	private boolean m_RenderingEnabled;
	
	
	public ImplantEditor (Frame dialogOwner, VoxelCube cube,
			PlanActionController controller, AbstractUI container,
			boolean renderingEnabled) {

		m_Controller = controller;
		m_Controller.addModeChangeListener( this);
		m_DialogOwner = dialogOwner;
		  
		m_VoxelCube = cube; 
		m_Container = container;
		m_RenderingEnabled = renderingEnabled;
		
    	// Must run after the fields above are set, because createPanel passes m_DialogOwner,
    	// m_Controller, m_VoxelCube, m_Container and m_RenderingEnabled into the dialogs it
    	// builds.
    	createPanel();

	}
	
	
	private void createPanel() { 

		Action action = null;
		
		boolean isModeButton = true;
		boolean toggleButton = true;
			
		m_ButtonList = new LinkedList<AbstractButton>(); 
		 
		
		////////// m_AddingButton /////////////////////////////////////////////////////
		
		action = new AbstractAction(){
			// Turning adding on first switches drawing off in the controller and deselects every
			// other mode button, so both modes are never on together; turning it off only tells
			// the controller.
			public void actionPerformed(ActionEvent e){
			    JToggleButton button = (JToggleButton) e.getSource();
				if (button.isSelected()){
					if ( m_DrawingMode){ 
						m_Controller.setImplantDrawing( false);
						deselectButtons(button);
						m_DrawingMode = false;
					}

					m_Activated = true;
					m_Controller.setImplantAdding(true);
					m_AddingMode = true;
				}
				else{
					m_Controller.setImplantAdding(false);
					m_AddingMode = false;
				}
			}
		};
		
		m_AddingButton = (JToggleButton) createButton(action, 
									ResImg3D.loadIcon("i_add_implant.png"),
									ResImg3D.loadIcon("i_add_implant_s.png"), 
									ResImg3D.loadIcon("i_add_implant_h.png"), 
									ResImg3D.L_ADD_IMLANT, isModeButton, toggleButton);
		
		m_ButtonList.add(m_AddingButton);
		
		
		////////// m_DeleteButton /////////////////////////////////////////////////////
		
		action = new AbstractAction(){
			// Works as a one-shot push: a click that selects the button deletes the controller's
			// current implant and the button is unselected at once, so it never stays down.
			public void actionPerformed(ActionEvent e){
			    JToggleButton button = (JToggleButton) e.getSource();
				if (button.isSelected()){ 
					m_Controller.deleteCurrentImplant();
					button.setSelected( false);
				}
			}
		};
		
		AbstractButton button = createButton(	action, 
							  ResImg3D.loadIcon("i_delete_implant.png"),
							  ResImg3D.loadIcon("i_delete_implant_s.png"), 
							  ResImg3D.loadIcon("i_delete_implant_h.png"), 
							  ResImg3D.L_DELETE_IMPLANT, isModeButton, toggleButton);
		
		
		m_ButtonList.add(button);
		
		
		
		////////// m_DrawButton /////////////////////////////////////////////////////
		
		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e){
			    JToggleButton button = (JToggleButton) e.getSource();
				if (button.isSelected()){
					if ( m_AddingMode) {
						m_Controller.setImplantAdding( false);
						deselectButtons( button);
						m_AddingMode = false;
					}

					m_Activated = true;
					m_Controller.setImplantDrawing( true);
					m_DrawingMode = true;
				}
				else{
					m_Controller.setImplantDrawing( false);
					m_DrawingMode = false;
				}
			}
		};
		
		m_DrawButton = (JToggleButton) createButton(action, ResImg3D.loadIcon("i_draw_implant.png"),
				ResImg3D.loadIcon("i_draw_implant_s.png"), ResImg3D.loadIcon("i_draw_implant_h.png"),
				ResImg3D.L_DRAW_IMPLANT, isModeButton, toggleButton);
		
		m_ButtonList.add( m_DrawButton);
		
		
		////////// m_ListDlgButton /////////////////////////////////////////////////////
		
		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e){
			    JToggleButton button = (JToggleButton) e.getSource();
				// The dialog's visibility follows the toggle state, and its table is rebuilt from
				// the current implant map on every click, whether showing or hiding.
				m_ImplantListDlg.setVisible(m_ListDlgButton.isSelected());
				m_ImplantListDlg.setValues();
			}
		};
		
		m_ListDlgButton = (JToggleButton) createButton(	action, 
									ResImg3D.loadIcon("i_implant_list.png"),
									ResImg3D.loadIcon("i_implant_list_s.png"),
									ResImg3D.loadIcon("i_implant_list_h.png"), 
									ResImg3D.L_LIST_OF_IMPLANTS, isModeButton, toggleButton);
		
		m_ButtonList.add(m_ListDlgButton);
		
		
		////////// m_PropDlgButton /////////////////////////////////////////////////////
		
		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e){


			    JToggleButton button = (JToggleButton) e.getSource();
			    
				// setValues reports whether the dialog could be filled; if it returns false the
				// toggle is reset so it does not look open. On success the dialog gets this button
				// through setSource before it is shown or hidden.
				if ( m_ImplantPropDlg.setValues()) {
					m_ImplantPropDlg.setSource( m_PropDlgButton);
					m_ImplantPropDlg.setVisible( m_PropDlgButton.isSelected());
				}
				else {
					m_PropDlgButton.setSelected(false);
				}
				 
			}
		};
		
		m_PropDlgButton = (JToggleButton) createButton(action, 
									ResImg.loadIcon("i_implant_properties_dlg.png"),
									ResImg.loadIcon("i_implant_properties_dlg_s.png"),
									ResImg.loadIcon("i_implant_properties_dlg_h.png"),
			  ResImg.L_PROPERTIES, isModeButton, toggleButton);
		
		m_ButtonList.add(m_PropDlgButton);
		
		
		////////// m_LibDlgButton /////////////////////////////////////////////////////
		
		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e){
		
			    JToggleButton button = (JToggleButton) e.getSource();
 
			    // The library dialog is reconfigured with setUsageParams on every click, then
			    // shown or hidden to match the toggle.
			    m_ImplantLibDlg.setUsageParams( 2); 
			    m_ImplantLibDlg.setSource( m_LibDlgButton);
			    m_ImplantLibDlg.setVisible( m_LibDlgButton.isSelected());
				 
			}
		};

		m_LibDlgButton = (JToggleButton) createButton(action, 
									ResImg.loadIcon("i_implant_library.png"),
									ResImg.loadIcon("i_implant_library_s.png"),
									ResImg.loadIcon("i_implant_library_h.png"),
			  ResImg.L_IMPLANT_LIBRARY, isModeButton, toggleButton);
		
		m_ButtonList.add(m_LibDlgButton);
		
		
		////////// m_HUDlgButton /////////////////////////////////////////////
		
		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e){
			    JToggleButton button = (JToggleButton) e.getSource();
				 
			    // Same pattern as the properties button: the HUDlg dialog is shown or hidden only
			    // when setValues succeeds, otherwise the toggle is reset.
			    if ( m_HUDlg.setValues()) {
					m_HUDlg.setSource( m_HUDlgButton);
					m_HUDlg.setVisible( m_HUDlgButton.isSelected());
				}
				else {
					m_HUDlgButton.setSelected(false);
				}
				 
			}
		};
		
		m_HUDlgButton = (JToggleButton) createButton(action, 
									ResImg3D.loadIcon("i_implant_analyze.png"),
									ResImg3D.loadIcon("i_implant_analyze_s.png"),
									ResImg3D.loadIcon("i_implant_analyze_h.png"),
    	  		 ResImg3D.L_IMPLANT_VERIFICATION, isModeButton, toggleButton);
		  		
		m_ButtonList.add( m_HUDlgButton);
 
      
    	
        // The dialogs are created after the button actions, which only read these fields when
        // clicked, and that cannot happen before createPanel returns. The library dialog also
        // listens to the controller for library and model changes, and the properties dialog is
        // given it.
        m_ImplantLibDlg = new ImplantLibraryDlg( m_DialogOwner, m_Controller, true, m_RenderingEnabled);
        m_Controller.addLibraryChangeListener(m_ImplantLibDlg);
        m_Controller.addModelChangeListener(m_ImplantLibDlg);
        m_ImplantPropDlg = new ImplantPropertiesDlg( m_DialogOwner, m_Controller, m_ImplantLibDlg);
        // The list dialog gets the list toggle as its source, so closing that dialog unselects
        // this button.
        m_ImplantListDlg = new ImplantListDlg( m_DialogOwner, m_ListDlgButton, m_Controller, m_ImplantPropDlg);
		m_HUDlg = new HUDlg(m_DialogOwner, m_VoxelCube, m_Container, m_Controller);

		
		
        int buttonsPerRow = 2;
        
		// The seven buttons are passed in m_ButtonList order, with two per row.
		UITools.addButtonsToPanel( m_ButtonPanel, m_ButtonList, buttonsPerRow); 
		m_ButtonPanel.setBackground( new Color(151,168,203));
		m_ButtonPanel.setAlignmentX( JPanel.CENTER_ALIGNMENT);
		  
	}

	
	/**
	 * Syncs the buttons with mode changes that start in the controller; setSelected on a toggle
	 * button does not fire its action, so these updates do not call back into the controller.
	 * Events 32 and 27 clear both modes and both buttons.
	 */
	public void actionModeChangePerformed( ActionModeChangeEvent event) {
		
		int id = event.getID();
		boolean on = event.on();
		
		// 3: adding mode, 4: drawing mode
		if ( id == 3) {
			m_AddingMode = on;
			m_AddingButton.setSelected( on);
		}
		else if (id == 4) {
			m_DrawingMode = on; 	
			m_DrawButton.setSelected( on);
		}
		else if (id == 32 || id == 27) {
			m_AddingMode= false;
			m_AddingButton.setSelected( false);
			m_DrawingMode = false;
			m_DrawButton.setSelected( false);
		}
		
			
	}
	
	
	/**
	 * Opens the properties dialog directly with its toggle selected; unlike the button action, it
	 * shows the dialog even when setValues returns false.
	 */
	public void openPropertiesDlg() {
		m_PropDlgButton.setSelected( true);
		m_ImplantPropDlg.setValues();
		m_ImplantPropDlg.setSource( m_PropDlgButton);
		m_ImplantPropDlg.setVisible( true);
	}
	
	
	/**
	 * Opens the library dialog with its toggle selected; unlike the button action, it does not
	 * call setUsageParams first.
	 */
	public void openLibraryDlg() {
		m_LibDlgButton.setSelected( true);
		m_ImplantLibDlg.setSource( m_LibDlgButton);
		m_ImplantLibDlg.setVisible( true);
	}
	
	
	public void openDropDown() { 
		
	}
		
	
	/**
	 * Fetching the panel marks the editor active, so a later conclude will reset modes and
	 * buttons.
	 */
	public JPanel getPanel(){
		 m_Activated = true;
		 return m_ButtonPanel;
	}

	
	public LinkedList<AbstractButton> getButtonList(){
		return m_ButtonList;
	}
	
	
	/**
	 * Switches off whichever mode is on, both in the controller and on its button, then deselects
	 * every mode button, including the dialog toggles.
	 */
	public void conclude(){

		if (m_Activated){
			m_Activated = false;
			if (m_AddingMode){
				m_Controller.setImplantAdding(false);
				m_AddingButton.setSelected(false);
			}
			if (m_DrawingMode){
				m_Controller.setImplantDrawing(false);
				m_DrawButton.setSelected(false);
				m_DrawingMode = false;
			}

			deselectButtons(null);
		}
	}
	
	
	/**
	 * Unselects each button in m_ModeButtons except excluded, compared by reference; passing null
	 * unselects all of them.
	 */
	private void deselectButtons(AbstractButton excluded){
		for (Iterator<AbstractButton> i = m_ModeButtons.iterator(); i.hasNext();){
			AbstractButton button = i.next();
			if (button != excluded)
				button.setSelected(false);
		}
	}

	

	/**
	 * Builds one icon button: the action's SHORT_DESCRIPTION becomes the Swing tooltip, the
	 * selected icon also serves as the pressed and selected-rollover icon, and the button joins
	 * m_ModeButtons when isModeButton is set.
	 */
	private AbstractButton createButton( Action action, 
										 ImageIcon icon, 
										 ImageIcon selectedIcon, 
										 ImageIcon rolloverIcon,
	                                     String   toolTip, 
	                                     boolean isModeButton, boolean toggleButton) {
		 
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		
		AbstractButton button = null;

		if (toggleButton)
			button = new JToggleButton(action);
		else
			button = new JButton(action);

		button.setIcon( icon);
		button.setSelectedIcon( selectedIcon);
		button.setPressedIcon( selectedIcon);
		
		button.setRolloverIcon( rolloverIcon);
		button.setRolloverSelectedIcon( selectedIcon);
		button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", Boolean.TRUE);
		if (isModeButton)
			m_ModeButtons.add(button);

		// Minimum, preferred and maximum size are all pinned to the normal icon's pixel size, so
		// layouts cannot stretch or shrink the button; for example a 32 by 32 icon gives a fixed
		// 32 by 32 button.
		Image image = icon.getImage();
		int w = image.getWidth( null);
		int h = image.getHeight( null);
		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));
	 
		return button;

	}
	
}
