/*
 * Builds a panel of four toggle buttons (draw, delete, edit, list) that drive a
 * PanActionController's panoramic curve modes, and keeps them in step with the controller's
 * events. Drawing and editing exclude each other: turning one on first switches the other off on
 * the controller and clears the other mode buttons. Slice change events rebuild a popup menu with
 * one radio item per curve id, and choosing an item makes that curve current on the controller.
 * Action mode events update the buttons and flags. conclude() switches off whatever mode is on,
 * but only once getPanel() or a draw or edit press has set the activation flag.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;

public class PanoramaEditor implements SliceChangeListener, ActionModeChangeListener
{	
	// MEMBER VARIABLES
	
	Border  border = BorderFactory.createLineBorder(Color.WHITE,1);
	Border m_Border = new TitledBorder(border, ResImg3D.L_PANORAMIC);

	private JToggleButton m_DrawButton;
	private JToggleButton m_EditButton;

	private ChangeListener m_ThicknessSliderListener;

	private boolean m_InitialContourState = false;
	private double m_PixelSize = 0.16;
	private DecimalFormat m_ValueFormat;

	PanActionController m_Controller;	

	/**
	 * Filled by createButton for every button built with isModeButton; deselectButtons walks this
	 * list, and here that means all four buttons.
	 */
	private LinkedList<AbstractButton>      m_ModeButtons      = new LinkedList<AbstractButton>();
	/**
	 * Replaced by the list built in createPanel, so getButtonList returns the buttons in layout
	 * order.
	 */
	private LinkedList<AbstractButton>      m_ButtonList       = new LinkedList<AbstractButton>();
		
	private final JPanel          m_ButtonPanel       = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

	/**
	 * Curve ids are read from this list when the popup is rebuilt; a list reported by a slice
	 * event replaces the controller's initial one.
	 */
	private LinkedList<PanoramicCurve> m_PanoramicCurves = new LinkedList<PanoramicCurve>();

	private JPopupMenu m_PanCurveList;
	private ActionListener m_MenuListener;
	
	/**
	 * Local copies of the controller's modes; each handler sets the controller first and then its
	 * flag, so the two stay equal.
	 */
	private boolean m_DrawingMode = false;
	private boolean m_EditMode    = false;

	/**
	 * Lets conclude() tell whether this editor has been shown or used since the last reset;
	 * repeated conclude() calls do nothing until it is set again.
	 */
	private boolean m_Activated   = false;

	public PanoramaEditor(PanActionController controller) 
	{
		m_Controller = controller;
		// The popup stays empty until the first slice event with a non-negative curve index calls
		// updateMenuItems.
		m_PanoramicCurves = m_Controller.getPanoramicCurves();
		m_Controller.addSliceChangeListener(this);
		
		m_ValueFormat = new DecimalFormat("00.0");
		
		createPanel();
	}

	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		int  id            = event.getID();
		boolean actionState = event.on();


		// setSelected does not fire the button's action, so the controller's new state is mirrored
		// here without being sent back to it; ids not matched below are ignored.
		if(id == 6)
		{
			m_DrawButton.setSelected(actionState);
			m_DrawingMode = actionState;
		}
		else if(id == 7)
		{
			m_EditButton.setSelected(actionState);
			m_EditMode = actionState;
		}
		else if(id == 32
				|| id == 27)
		{
			m_DrawButton.setSelected(false);
			m_DrawingMode = false;
			m_EditButton.setSelected(false);
			m_EditMode = false;
		}
	}

	public void sliceChangePerformed(SliceChangeEvent event) 
	{
		int id = event.getID();
		
		if(id == 5
				|| id == 18)
		{
			// The cast throws ClassCastException if any other source sends these ids.
			SliceControllerPan sc = (SliceControllerPan)event.getSource();
			int index = sc.getCurrentPanoramicCurveIndex();
			// A negative index returns before pixel size and curves are read, so the menu keeps
			// its old items.
			if(index < 0) return;
			
			m_PixelSize       = sc.getPixelSize();
			m_PanoramicCurves = sc.getPanoramicCurves();
			
			updateMenuItems(index);
		}
		else if(id == 20)
		{
			// Only the list is emptied; the popup keeps its existing items until updateMenuItems
			// runs again.
			m_PanoramicCurves = new LinkedList<PanoramicCurve>();
		}
	}
	
	public void updateMenuItems(int selected)
	{
		// A new ButtonGroup per rebuild keeps at most one item selected; a selected index of -1 or
		// at least the size selects none.
		m_PanCurveList.removeAll();
				
		ButtonGroup group = new ButtonGroup();
		
		JRadioButtonMenuItem item;
		for(int i = 0; i < m_PanoramicCurves.size(); i++)
		{
			// The item text is the curve id, which m_MenuListener later passes back to the
			// controller to pick the curve.
			item = new JRadioButtonMenuItem(m_PanoramicCurves.get(i).getId());
			group.add(item);
			if(i == selected) item.setSelected(true);
			m_PanCurveList.add(item);
			item.addActionListener(m_MenuListener);
		}
	}
	
	public void setItemSelected(int selected)
	{
		JRadioButtonMenuItem item;
		// Relies on the popup holding only the radio items, in curve order; an index outside the
		// popup's items throws ArrayIndexOutOfBoundsException.
		item = (JRadioButtonMenuItem)m_PanCurveList.getComponent(selected);
		item.setSelected(true);
	}
	
	private void createPanel()
	{
		// Draw button

		Action action = null;

		boolean isModeButton = true;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton button = (JToggleButton)e.getSource();
				if(button.isSelected())
				{
					// Editing is switched off on the controller before drawing is switched on, and
					// every other mode button is cleared, so at most one of the two modes is
					// active.
					if(m_EditMode)
					{
						m_Controller.setPanoramicEditMode(false);
						deselectButtons(button);
						m_EditMode = false;
					}
					m_Activated = true;
					m_Controller.setPanoramicDrawingMode(true);
					m_DrawingMode = true;
				}
				else
				{
					m_Controller.setPanoramicDrawingMode(false);
					m_DrawingMode = false;
				}
			}
		};

		m_DrawButton = (JToggleButton)createButton(action,
				ResImg3D.loadIcon("i_draw_pan_curve.png"), ResImg3D.loadIcon("i_draw_pan_curve_s.png"), 
				ResImg3D.loadIcon("i_draw_pan_curve_h.png"), ResImg3D.L_DRAW_PANORAMIC,
				isModeButton, toggleButton);
		
		buttonList.add(m_DrawButton);

		// Delete button

		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton button = (JToggleButton)e.getSource();

				if(button.isSelected())
				{
					// The button is reset at once, so this toggle acts like a push button and
					// never stays selected.
					m_Controller.deleteCurrentPanoramic();
					button.setSelected(false);
				}
			}
		};
		
		AbstractButton button =  createButton(action,
				ResImg3D.loadIcon("i_delete_pan_curve.png"), ResImg3D.loadIcon("i_delete_pan_curve_s.png"), 
				ResImg3D.loadIcon("i_delete_pan_curve_h.png"), ResImg3D.L_DELETE_CURRENT_PANORAMIC,
				isModeButton, toggleButton);
		buttonList.add(button);
		
		// Keeps this popup menu visible after Delete button has been pressed
		button.putClientProperty("Romexis.Dont.Close.Popup", Boolean.TRUE);
		
		// Edit button

		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton button = (JToggleButton)e.getSource();

				if(button.isSelected())
				{
					if(m_DrawingMode)
					{
						m_Controller.setPanoramicDrawingMode(false);
						deselectButtons(button);
						m_DrawingMode = false;
					}
					m_Activated = true;
					m_Controller.setPanoramicEditMode(true);
					m_EditMode = true;
				}
				else
				{
					m_Controller.setPanoramicEditMode(false);
					m_EditMode = false;
				}
			}
		};

		m_EditButton = (JToggleButton)createButton(action,
				ResImg3D.loadIcon("i_edit_pan_curve.png"), ResImg3D.loadIcon("i_edit_pan_curve_s.png"), 
				ResImg3D.loadIcon("i_edit_pan_curve_h.png"), ResImg3D.L_EDIT_PANORAMIC,
				isModeButton, toggleButton);

		buttonList.add(m_EditButton);

		//Panoramic curve list button
		m_PanCurveList  = new JPopupMenu();
		
		m_MenuListener = new ActionListener() 
		{
			public void actionPerformed(ActionEvent  e)
			{
				JMenuItem menuItem = (JMenuItem)e.getSource();
				
				// The item text is the curve id set by updateMenuItems, so the curve is chosen by
				// id, not by position.
				m_Controller.setCurrentPanoramic(menuItem.getText());
			}			
		};
		
				
		// List button
		
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton button = (JToggleButton)e.getSource();

				// Opens the popup just below the button; the reset keeps the list button from
				// staying pressed.
				m_PanCurveList.show(button, 0, button.getHeight());
				button.setSelected(false);
			}
		};
		
		button =  createButton(action,
				ResImg3D.loadIcon("i_pan_curve_list.png"), ResImg3D.loadIcon("i_pan_curve_list_s.png"), 
				ResImg3D.loadIcon("i_pan_curve_list_h.png"), ResImg3D.L_SELECT_PANORAMIC,
				isModeButton, toggleButton);
		
		
		button.putClientProperty("Romexis.Dont.Close.Popup", Boolean.TRUE);
		
		buttonList.add(button);
		
		// End of list button
		
		int buttonsPerRow = 2;

		final JPanel buttons = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Lays the buttons out two per row, in the order they were added: draw and delete first,
		// then edit and list.
		UITools.addButtonsToPanel(buttons, buttonList, buttonsPerRow);
		buttons.setOpaque(false);
		buttons.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		m_ButtonPanel.add(buttons);
		m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ButtonPanel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		m_ButtonList = buttonList;
	}

	public LinkedList<AbstractButton> getButtonList()
	{
		return m_ButtonList;
	}

	public JPanel getPanel()
	{
		// Fetching the panel marks it active, so a later conclude() resets the buttons even when
		// no mode was chosen.
		m_Activated = true;
		return m_ButtonPanel;
	}


	public void conclude()
	{
		if(m_Activated)
		{
			m_Activated = false;

			if(m_EditMode)
			{
				m_Controller.setPanoramicEditMode(false);
				m_EditMode = false;
			}

			if(m_DrawingMode)
			{
				m_Controller.setPanoramicDrawingMode(false);
				m_DrawingMode = false;
			}

			// null excludes no button, so every mode button is cleared.
			deselectButtons(null);
		}
	}
	
	private void deselectButtons(AbstractButton excluded)
	{
		// setSelected does not fire the actions, so the controller is not told; callers must reset
		// the controller and the flags themselves.
		for(AbstractButton button : m_ModeButtons)
		{
			if(button == excluded) continue;
			button.setSelected(false);
		}	
	}

	private AbstractButton createButton(Action action, ImageIcon icon,
			ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, boolean isModeButton, boolean toggleButton)
	{
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);

		AbstractButton button = null;
		if(toggleButton) {
			button = new JToggleButton(action);
		
		}
		else 
			button = new JButton(action);
		
		button.setIcon(icon);

		button.setSelectedIcon(selectedIcon);
		// The pressed look uses the selected icon, and the rollover icon serves both the selected
		// and unselected states.
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon);
		button.setRolloverSelectedIcon(rolloverIcon);

		button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);

		if(isModeButton)
			m_ModeButtons.add(button);

		Image image = icon.getImage();

		// Minimum, preferred and maximum sizes are all pinned to the normal icon's size, so
		// layouts cannot stretch the button.
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		button.setMinimumSize(new Dimension(w,h));
		button.setPreferredSize(new Dimension(w,h));
		button.setMaximumSize(new Dimension(w,h));
		button.setOpaque(false);

		return button;
	}
}
