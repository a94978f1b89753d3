/*
 * Provides a non-modal dialog for configuring region growing on a 3D region: a preset combo, a
 * global and a local threshold slider, five filter check boxes packed into the bit mask
 * m_FilterOptions, and a region color. The constructor defers building the controls to the event
 * thread. setCurrentROI then either loads an existing ROI's stored settings (redo mode) or stamps
 * the current settings onto a new ROI. The Redo button writes changed settings back through the
 * ActionController, while Delete and Close leave region-grow mode and dispose the dialog. The
 * check boxes and m_FilterOptions must stay in step, and m_AdjustingPreset stops the combo
 * listener from overwriting values while the preset is being matched to loaded settings.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

/**
 * Implements IColorReceiver so the ColorChooserDlg, which is created with this dialog as its
 * receiver, can push the picked color back through setColor.
 */
public final class RegionGrowDlg extends RxDialog implements IColorReceiver
{
	/**
	 * Owner frame, used both to centre this dialog and as the parent of the color chooser.
	 */
	Frame						m_DialogOwner;
	private JComboBox			m_PresetCombo;
	private JTextField			m_ColorField;
	private JSlider				m_ThresholdSlider;
	private JSlider				m_LocalThresholdSlider;
	private JToggleButton		m_ColorButton;
	private JLabel				m_ThresholdValueLb;
	private JLabel				m_LocalThresholdValueLb;

	private JCheckBox			m_CheckPreSmoothData;
	private JCheckBox			m_CheckLower;
	private JCheckBox			m_CheckHigher;
	private JCheckBox			m_CheckPreSmoothResult;
	private JCheckBox			m_CheckUseLocal;

	private ChangeListener		m_SliderListener;
	private ChangeListener		m_LSliderListener;

	private ActionController	m_Controller;
	private double				m_PixelSize			= 0.16;
	private ColorChooserDlg		m_ColorDlg;
	/**
	 * The toggle button that opened the dialog; the constructor casts the source to JToggleButton,
	 * so any other component type fails there, and every closing path deselects it.
	 */
	private JToggleButton		m_Source;
	private JButton				m_DeleteButton;
	private JButton				m_RedoButton;

	/**
	 * Entry order matters: adjustPresetOptions and adjustPreset address bone, soft tissue, air
	 * cavity and root cavity as indices 1 to 4, and the empty entry at index 0 means the settings
	 * match no preset.
	 */
	private String[]			m_Presets			= new String[] { "", ResImg3D.L_BONE, ResImg3D.L_SOFT_TISSUE, ResImg3D.L_AIR_CAVITY, ResImg3D.L_ROOT_CAVITY };

	/**
	 * Stays null until setCurrentROI is called; onOK in redo mode and onDelete dereference it.
	 */
	private ROI3D				m_CurrentROI		= null;
	/**
	 * Bit mask of the check boxes: 1 pre-smooth data, 2 include lower than seed, 4 include higher
	 * than seed, 8 post-smooth result, 16 use local threshold; for example 3 means pre-smooth plus
	 * include lower.
	 */
	private int					m_FilterOptions		= 1;
	private boolean				m_RedoMode			= false;
	private Color				m_DefaultColor		= Color.CYAN.darker().darker();
	/**
	 * True only while adjustPreset selects a combo entry, so that the combo's action listener does
	 * not call adjustPresetOptions and replace the values just loaded from a ROI.
	 */
	private boolean				m_AdjustingPreset	= false;

	// ----------------------------------------------------------------------
	public RegionGrowDlg(Frame dialogOwner,Component source,ActionController controller)
	{
		super(dialogOwner,ResImg3D.L_REGION_GROWING,false,true,true);
		setHelpText(ResImg3D.TIP_REGION_GROWING);

		m_DialogOwner=dialogOwner;
		m_Source=(JToggleButton)source;
		m_Controller=controller;

		// All controls are created inside this deferred run, so they are still null until it has
		// executed on the event thread; callers must not use setCurrentROI or setRedoMode before
		// then.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run() {
				createPanel();
				m_PresetCombo.setEnabled(true);

				if(m_DialogOwner!=null)setLocationRelativeTo(m_DialogOwner);
				else if(m_Source!=null)
				{
					// Without an owner the dialog is placed at the source button's screen
					// position, moved down by half the dialog's height; getLocationOnScreen
					// requires the source to be showing.
					Point pt=new Point(m_Source.getLocationOnScreen());
					pt.y+=getHeight()/2;
					setLocation(pt);
				}
				// Runs after layout because it writes into the controls; its combo selection of
				// index 3 fires the combo listener, which reapplies the same air cavity values.
				setDefaultValues();
			}
		});
	}

	// ----------------------------------------------------------------------
	public void setCurrentROI(ROI3D roi)
	{
		m_CurrentROI=roi;

		// initially no region grow started
		if(roi==null)
		{
			// A null ROI ends the session: redo buttons off, controller out of region-grow mode,
			// source button released, dialog closed.
			setRedoMode(false);
			m_Controller.setRegionGrowMode(false);
			m_Source.setSelected(false);
			dispose();
		}

		// either delete or redo mode
		else
		{
			// types 11 and 12 are the redo region grow annotations
			m_RedoMode=roi.getType()==11 ||
	 				   roi.getType()==12;

			// In redo mode the controls are filled from the ROI's stored settings so the user can
			// edit them and reapply them with the Redo button.
			if(m_RedoMode)
			{
				m_DeleteButton.setEnabled(true);
				m_RedoButton.setEnabled(true);

				// update controls
				int filterOpt=roi.getFilterOptions();
				// The mask is copied directly because setSelected on a check box does not fire its
				// action listener, so the listeners that normally maintain m_FilterOptions do not
				// run here.
				m_FilterOptions = filterOpt;
				int global=roi.getGlobalThreshold();
				int local=roi.getLocalThreshold();

				setColor(roi.getRegionColor());
				// These helpers set slider and label without going through the change listeners.
				updaterThresholdSlider(global);
				updaterLocalThresholdSlider(local);

				// Each check box reads one bit of the stored mask; for example 26 selects include
				// lower, post-smooth result and use local, and clears the other two.
				m_CheckPreSmoothData.setSelected((filterOpt&1)==1);
				m_CheckLower.setSelected((filterOpt&2)==2);
				m_CheckHigher.setSelected((filterOpt&4)==4);
				m_CheckPreSmoothResult.setSelected((filterOpt&8)==8);
				m_CheckUseLocal.setSelected((filterOpt&16)==16);
				// Guard set around adjustPreset so its combo selection only updates the displayed
				// preset name and leaves the loaded values alone.
				m_AdjustingPreset=true;
				adjustPreset();
				m_AdjustingPreset=false;
			}
			else
			{
				m_DeleteButton.setEnabled(false);
				m_RedoButton.setEnabled(false);
				// A new ROI takes the dialog's current settings, so it records the thresholds,
				// mask and color it will be grown with; the color is read from the swatch field's
				// background.
				m_CurrentROI.setGlobalThreshold(m_ThresholdSlider.getValue());
				m_CurrentROI.setLocalThreshold(m_LocalThresholdSlider.getValue());
				m_CurrentROI.setFilterOptions(m_FilterOptions);
				m_CurrentROI.setRegionColor(m_ColorField.getBackground());
			}
		}
	}

	// ----------------------------------------------------------------------
	private void setDefaultValues()
	{
		// These defaults are identical to the air cavity preset, mask 3 being pre-smooth plus
		// include lower.
		m_FilterOptions = 3;
		updaterThresholdSlider(300);
		updaterLocalThresholdSlider(70);

		m_CheckPreSmoothData.setSelected(true);
		m_CheckLower.setSelected(true);
		m_CheckHigher.setSelected(false);
		m_CheckPreSmoothResult.setSelected(false);
		m_CheckUseLocal.setSelected(false);

		// Selecting index 3 triggers the combo listener, which applies the air cavity branch of
		// adjustPresetOptions with the same values.
		m_PresetCombo.setSelectedIndex(3);
		m_ColorField.setBackground(Color.CYAN.darker().darker());
	}

	// ----------------------------------------------------------------------
	private void adjustPresetOptions()
	{
		// Index 0, the empty entry, matches no branch, so choosing it leaves the current manual
		// settings unchanged.
		int index=m_PresetCombo.getSelectedIndex();

		if(index==1) //bone
		{
			// Bone: mask 4, include higher than seed only.
			m_FilterOptions=4;

			updaterThresholdSlider(300);
			updaterLocalThresholdSlider(90);

			m_CheckPreSmoothData.setSelected(false);
			m_CheckLower.setSelected(false);
			m_CheckHigher.setSelected(true);
			m_CheckPreSmoothResult.setSelected(false);
			m_CheckUseLocal.setSelected(false);
			m_ColorField.setBackground(new Color(0xFF9900));
		}
		else if(index==2) //soft tissue
		{
			// Soft tissue: mask 1, pre-smooth data only.
			m_FilterOptions=1;

			updaterThresholdSlider(300);
			updaterLocalThresholdSlider(80);

			m_CheckPreSmoothData.setSelected(true);
			m_CheckLower.setSelected(false);
			m_CheckHigher.setSelected(false);
			m_CheckPreSmoothResult.setSelected(false);
			m_CheckUseLocal.setSelected(false);
			m_ColorField.setBackground(new Color(0xCC0033));
		}
		else if(index==3) //air cavity
		{
			// Air cavity: mask 3 = 1 + 2, pre-smooth data and include lower.
			m_FilterOptions=3;

			updaterThresholdSlider(300);
			updaterLocalThresholdSlider(70);

			m_CheckPreSmoothData.setSelected(true);
			m_CheckLower.setSelected(true);
			m_CheckHigher.setSelected(false);
			m_CheckPreSmoothResult.setSelected(false);
			m_CheckUseLocal.setSelected(false);
			m_ColorField.setBackground(Color.CYAN.darker().darker());
		}
		else if(index==4) //root cavity
		{
			// Root cavity: mask 26 = 2 + 8 + 16, include lower, post-smooth result and use local
			// threshold, the only preset that enables the local threshold.
			m_FilterOptions=26;

			updaterThresholdSlider(300);
			updaterLocalThresholdSlider(60);

			m_CheckPreSmoothData.setSelected(false);
			m_CheckLower.setSelected(true);
			m_CheckHigher.setSelected(false);
			m_CheckPreSmoothResult.setSelected(true);
			m_CheckUseLocal.setSelected(true);
			m_ColorField.setBackground(new Color(0xFF33FF));
		}
	}

	// ----------------------------------------------------------------------
	private void adjustPreset()
	{
		int index=m_PresetCombo.getSelectedIndex();

		// Reverse of adjustPresetOptions: the preset is found from the mask and a global threshold
		// of 300. For example, mask 3 with global 300 selects index 3, while global 250 selects 0.
		// Only the root cavity case also compares the local threshold.
		if(m_FilterOptions==4) //bone
		{
			if(m_ThresholdSlider.getValue()==300)m_PresetCombo.setSelectedIndex(1);
			else m_PresetCombo.setSelectedIndex(0);
		}
		else if(m_FilterOptions==1) //soft tissue
		{
			if(m_ThresholdSlider.getValue()==300)m_PresetCombo.setSelectedIndex(2);
			else m_PresetCombo.setSelectedIndex(0);
		}
		else if(m_FilterOptions==3) //air cavity
		{
			if(m_ThresholdSlider.getValue()==300)m_PresetCombo.setSelectedIndex(3);
			else m_PresetCombo.setSelectedIndex(0);
		}
		else if(m_FilterOptions==26) //root cavity
		{
			if(m_ThresholdSlider.getValue()==300 &&
			   m_LocalThresholdSlider.getValue()==60)
			{
				m_PresetCombo.setSelectedIndex(4);
			}
			else m_PresetCombo.setSelectedIndex(0);
		}
		else m_PresetCombo.setSelectedIndex(0);
	}

	// ----------------------------------------------------------------------
	@Override
	protected int getHelpCode()
	{
		return 0;
	}

	// ----------------------------------------------------------------------
	@Override
	protected void onOK()
	{
		// An open color chooser is concluded and closed first, and only afterwards is the swatch
		// background read as the color to apply.
		if(m_ColorButton.isSelected())
		{
			m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButton.setSelected(false);
		}
		Color color=m_ColorField.getBackground();

		// Only redo mode writes anything; a new ROI already received its settings in
		// setCurrentROI.
		if(m_RedoMode)
		{
			// Each setting is compared with the ROI, and update3DROI runs only if at least one
			// differs, so pressing Redo with nothing changed triggers no recomputation.
			boolean changed=false;

			if(!m_CurrentROI.getRegionColor().equals(color))
			{
				m_CurrentROI.setRegionColor(color);
				changed=true;
			}
			int global=m_ThresholdSlider.getValue();
			if(m_CurrentROI.getGlobalThreshold()!=global)
			{
				m_CurrentROI.setGlobalThreshold(global);
				changed=true;
			}
			int local=m_LocalThresholdSlider.getValue();
			if(m_CurrentROI.getLocalThreshold()!=local)
			{
				m_CurrentROI.setLocalThreshold(local);
				changed=true;
			}
			if(m_CurrentROI.getFilterOptions()!=m_FilterOptions)
			{
				m_CurrentROI.setFilterOptions(m_FilterOptions);
				changed=true;
			}

			if(changed)
			{
				// The wait cursor is shown for the duration of the update3DROI call and reset once
				// it returns.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				m_Controller.update3DROI(m_CurrentROI);
				setCursor(Cursor.getDefaultCursor());
			}

		}
	}

	// ----------------------------------------------------------------------
	private void onDelete()
	{
		if(m_ColorButton.isSelected())
		{
			m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButton.setSelected(false);
		}

		// Removes the ROI's annotation by its number, so m_CurrentROI must be set; the remaining
		// steps leave region-grow mode just as a null ROI does in setCurrentROI.
		m_Controller.deleteAnnotation(m_CurrentROI.getAnnotationNumber());
		m_Source.setSelected(false);
		m_Controller.setRegionGrowMode(false);
		dispose();
	}

	// ----------------------------------------------------------------------
	@Override
	protected void onCancel()
	{
		if(m_ColorButton.isSelected())
		{
			m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButton.setSelected(false);
		}
		// Unlike onDelete this keeps the annotation; it clears the controller's current region ROI
		// with -1 and disables the redo controls before closing.
		m_Source.setSelected(false);
		m_DeleteButton.setEnabled(false);
		m_RedoButton.setEnabled(false);
		m_Controller.setCurrentRegionROI(-1);
		m_Controller.setRegionGrowMode(false);
		dispose();
	}

	// ----------------------------------------------------------------------
	@Override
	public void setColor(Color color)
	{
		// The swatch's background is the only store of the chosen color; onOK and setCurrentROI
		// read it from there.
		m_ColorField.setBackground(color);
	}

	// ----------------------------------------------------------------------
	public void setRedoMode(boolean redo)
	{
		// Delete and Redo both act on an existing ROI, so they are enabled only in redo mode.
		m_RedoMode=redo;
		if(redo)
		{
			m_DeleteButton.setEnabled(true);
			m_RedoButton.setEnabled(true);
		}
		else
		{
			m_DeleteButton.setEnabled(false);
			m_RedoButton.setEnabled(false);
		}
	}

	// ----------------------------------------------------------------------
	public boolean redoMode()
	{
		return m_RedoMode;
	}

	// ----------------------------------------------------------------------
	private void createPanel()
	{
		Dimension separator=new Dimension(8,20);

		JPanel contentPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		contentPanel.setOpaque(false);

		// The window's own close control does nothing by default; the Close button, through
		// onCancel, is the path that releases region-grow mode.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// panel containing the base options
		JPanel basePanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setOpaque(false);

		// panel for the advanced configurations
		JPanel advancedPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		advancedPanel.setOpaque(false);

		JLabel presetLabel=new JLabel(ResImg.L_PRESETS+": ");
		presetLabel.setAlignmentX(0.0f);

		basePanel.add(PanelFactory.createSeparatorY());

		// preset selections
		JPanel presetPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_PresetCombo=new JComboBox(m_Presets);
		m_PresetCombo.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				// A user's combo choice applies the preset's values unless adjustPreset is
				// currently selecting the entry.
				if(!m_AdjustingPreset)adjustPresetOptions();
			}
		});

		presetPanel.add(presetLabel);
		presetPanel.add(PanelFactory.createFillerX());
		presetPanel.add(m_PresetCombo);
		basePanel.add(presetPanel);
		basePanel.add(Box.createRigidArea(separator));

		// global threshold slider
		JPanel thresholdPanel=createGlobalThresholdPanel();
		basePanel.add(thresholdPanel);

		//check boxes
		JPanel checkPanel=createCheckBoxPanel();
		advancedPanel.add(checkPanel);
		advancedPanel.add(PanelFactory.createSeparatorY());

		// local threshold slider
		JPanel localThresholdPanel=createLocalThresholdPanel();
		advancedPanel.add(localThresholdPanel);
		advancedPanel.add(Box.createRigidArea(separator));

		JPanel colorPanel=createColorPanel();
		advancedPanel.add(colorPanel);
		advancedPanel.add(Box.createRigidArea(separator));

		contentPanel.add(basePanel);
		contentPanel.add(advancedPanel);
		// m_OutermostPanel is inherited from RxDialog; the content goes in first and the button
		// row is added below it at the end of this method.
		m_OutermostPanel.add(contentPanel);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0,8,0,8));

		// delete action
		Action action=new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDelete();
			}

		};

		// expansion button and label for advanced configuration
		final Icon icon = ResImg.loadIcon("i_expand_down_white.png");
		final JButton expand = new JButton(icon);
		expand.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
		expand.setOpaque(false);
		final JLabel expand_label = new JLabel(ResImg3D.L_ADVANCED_OPTIONS);
		expand_label.setOpaque(false);

		JPanel expPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		expPanel.setOpaque(false);

		expPanel.add(Box.createHorizontalGlue());
		expPanel.add(expand_label);
		expPanel.add(expand);
		basePanel.add(expPanel);

		// Toggles the advanced panel, swaps the arrow icon to match, and re-packs so the dialog
		// grows or shrinks to fit.
		expand.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (advancedPanel.isVisible())
				{
					expand.setIcon(ResImg.loadIcon("i_expand_down_white.png"));
					advancedPanel.setVisible(false);
					pack();
				}
				else
				{
					expand.setIcon(ResImg.loadIcon("i_expand_up_white.png"));
					advancedPanel.setVisible(true);
					pack();
				}
			}
		});

		PanelFactory.setDockedLookAndFeel(basePanel);
		PanelFactory.setDockedLookAndFeel(advancedPanel);
		// Must be opaque, because Swing paints a component's background only when it is opaque,
		// and the field shows the chosen color as its background.
		m_ColorField.setOpaque(true);
		// Hidden at start, matching the down-arrow icon set above.
		advancedPanel.setVisible(false);

		JPanel addPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		addPanel.setOpaque(false);

		// redo button
		m_RedoButton = new JButton(ResImg3D.L_REDO);
		m_RedoButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(m_RedoButton);

		// delete button
		m_DeleteButton = new JButton(action);
		m_DeleteButton.setText(ResImg.L_DELETE);
		m_DeleteButton.setEnabled(false);
		m_DeleteButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(m_DeleteButton);

		JButton closeButton = new JButton(ResImg.L_CLOSE);
		closeButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(closeButton);

		m_RedoButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON",true);
		m_DeleteButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON",true);
		closeButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON",true);

		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(m_RedoButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(m_DeleteButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(closeButton);
		addPanel.add(Box.createHorizontalStrut(8));

		// Redo starts disabled and is enabled by redo mode; it calls onOK, which changes something
		// only in redo mode.
		m_RedoButton.setEnabled(false);
		m_RedoButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onOK();
			}
		});
		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});

		JComponent[] components = { m_RedoButton,m_DeleteButton,closeButton };
		LayoutTools.makeSameSize(components,(short)1);

		m_OutermostPanel.add(Box.createVerticalStrut(4));
		m_OutermostPanel.add(addPanel);
		m_OutermostPanel.add(Box.createVerticalStrut(8));
	}

	@Override
	public void setVisible(boolean flag)
	{
		// Packs before every show so the dialog is sized to its current content.
		pack();
		super.setVisible(flag);
	}
	// ----------------------------------------------------------------------
	private JPanel createGlobalThresholdPanel()
	{
		JLabel thresholdLabel=new JLabel(ResImg3D.L_THRESHOLD+": ");
		thresholdLabel.setAlignmentX(0.0f);
		m_ThresholdValueLb=new JLabel("100");
		m_ThresholdValueLb.setAlignmentX(0.0f);

		// Global threshold ranges from 1 to 1000 and starts at 100, matching the label text; every
		// preset sets it to 300.
		m_ThresholdSlider=new JSlider(JSlider.HORIZONTAL,1, 1000, 100);
		m_ThresholdSlider.setAlignmentX(0.0f);
		m_SliderListener=new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// Keeps the value label in step while the user drags; programmatic changes bypass
				// this through updaterThresholdSlider.
				m_ThresholdValueLb.setText(""+m_ThresholdSlider.getValue());
			}
		};
		m_ThresholdSlider.addChangeListener(m_SliderListener);
		JPanel thresholdPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel valuePanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		valuePanel.add(thresholdLabel);
		valuePanel.add(PanelFactory.createFillerX());
		valuePanel.add(m_ThresholdValueLb);

		thresholdPanel.add(valuePanel);
		thresholdPanel.add(m_ThresholdSlider);

		return thresholdPanel;
	}

	// ----------------------------------------------------------------------
	private JPanel createCheckBoxPanel()
	{
		m_CheckPreSmoothData=new JCheckBox(ResImg3D.L_PRESMOOTH_DATA);
		m_CheckPreSmoothData.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Sets or clears bit 1; for example unchecking with mask 3 gives 3 & 0xfffe = 2.
				// The other four listeners do the same for bits 2, 4, 8 and 16.
				if(m_CheckPreSmoothData.isSelected()) m_FilterOptions |= 1;
				else m_FilterOptions &= 0xfffe;
			}
		});

		m_CheckLower=new JCheckBox(ResImg3D.L_INCLUDE_LOWER_THAN_SEED);
		m_CheckLower.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(m_CheckLower.isSelected())m_FilterOptions |= 2;
				else m_FilterOptions &= 0xfffd;
			}
		});

		m_CheckHigher=new JCheckBox(ResImg3D.L_INCLUDE_HIGHER_THAN_SEED);
		m_CheckHigher.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(m_CheckHigher.isSelected())m_FilterOptions |= 4;
				else m_FilterOptions &= 0xfffb;
			}
		});

		m_CheckPreSmoothResult=new JCheckBox(ResImg3D.L_POSTSMOOTH_REGION_GROW_RESULT);
		m_CheckPreSmoothResult.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(m_CheckPreSmoothResult.isSelected())m_FilterOptions |= 8;
				else m_FilterOptions &= 0xfff7;
			}
		});

		m_CheckUseLocal=new JCheckBox(ResImg3D.L_USE_LOCAL_THRESHOLD);
		m_CheckUseLocal.addActionListener(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(m_CheckUseLocal.isSelected())m_FilterOptions |= 16;
				else m_FilterOptions &= 0xffef;
			}
		});

		JPanel checkPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		checkPanel.add(m_CheckPreSmoothData);
		checkPanel.add(m_CheckLower);
		checkPanel.add(m_CheckHigher);
		checkPanel.add(m_CheckPreSmoothResult);
		// A vertical gap separates the local-threshold switch from the four filter options.
		checkPanel.add(Box.createRigidArea(new Dimension(8,14)));
		checkPanel.add(m_CheckUseLocal);

		return checkPanel;
	}

	// ----------------------------------------------------------------------
	private JPanel createLocalThresholdPanel()
	{
		JLabel thresholdLabel=new JLabel(ResImg3D.L_LOCAL_THRESHOLD+": ");
		thresholdLabel.setAlignmentX(0.0f);
		m_LocalThresholdValueLb=new JLabel("50");
		m_LocalThresholdValueLb.setAlignmentX(0.0f);

		// Local threshold ranges from 1 to 100 and starts at 50; presets use 60 to 90.
		m_LocalThresholdSlider=new JSlider(JSlider.HORIZONTAL,1, 100, 50);
		m_LocalThresholdSlider.setAlignmentX(0.0f);
		m_LSliderListener=new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				m_LocalThresholdValueLb.setText(""+m_LocalThresholdSlider.getValue());
			}
		};
		m_LocalThresholdSlider.addChangeListener(m_LSliderListener);
		JPanel thresholdPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel valuePanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		valuePanel.add(thresholdLabel);
		valuePanel.add(PanelFactory.createFillerX());
		valuePanel.add(m_LocalThresholdValueLb);

		thresholdPanel.add(valuePanel);
		thresholdPanel.add(m_LocalThresholdSlider);

		return thresholdPanel;
	}

	// ----------------------------------------------------------------------
	private JPanel createColorPanel()
	{
		JLabel colorLabel=new JLabel(ResImg.L_COLOR+": ");

		// A non-editable field used only as a color swatch; the constructor-time cyan matches the
		// default and air cavity color.
		m_ColorField=new JTextField();
		m_ColorField.setBackground(Color.CYAN.darker().darker());
		m_ColorField.setEditable(false);

		ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
		ImageIcon selectedIcon = ResImg.loadIcon("i_choose_color_s.png");

		m_ColorButton = new JToggleButton();
		m_ColorButton.setIcon(icon);
		m_ColorButton.setSelectedIcon(selectedIcon);
		m_ColorButton.setPressedIcon(selectedIcon);
		m_ColorButton.setRolloverIcon(selectedIcon);
		m_ColorButton.setRolloverSelectedIcon(selectedIcon);

		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		// Minimum, preferred and maximum sizes are all fixed to the icon's pixel size so BoxLayout
		// cannot stretch the button.
		m_ColorButton.setMinimumSize(new Dimension(w,h));
		m_ColorButton.setPreferredSize(new Dimension(w,h));
		m_ColorButton.setMaximumSize(new Dimension(w,h));

		m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);

		m_ColorButton.setAlignmentX(1.0f);

		m_ColorButton.addActionListener(new ActionListener()
		{			
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				// The chooser is created on the first press and then reused; onOK, onDelete and
				// onCancel close it when this toggle is still selected.
				if(m_ColorDlg==null)
				{
					m_ColorDlg= new ColorChooserDlg(m_DialogOwner,RegionGrowDlg.this,m_ColorButton,true);
				}
				m_ColorDlg.setVisible(true);
			}
		});

		JPanel colorPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		colorPanel.add(colorLabel);
		colorPanel.add(PanelFactory.createFillerX());
		colorPanel.add(m_ColorField);
		colorPanel.add(PanelFactory.createFillerX());
		colorPanel.add(m_ColorButton);
		colorPanel.setOpaque(false);
		m_ColorButton.setOpaque(false);

		return colorPanel;
	}

	// ----------------------------------------------------------------------
	private void updaterThresholdSlider(int value)
	{
		// The listener is detached during the programmatic set and the label is written directly,
		// so the label shows the value passed in.
		m_ThresholdSlider.removeChangeListener(m_SliderListener);
		m_ThresholdSlider.setValue(value);
		m_ThresholdValueLb.setText(""+value);
		m_ThresholdSlider.addChangeListener(m_SliderListener);
	}

	// ----------------------------------------------------------------------
	private void updaterLocalThresholdSlider(int value)
	{
		// Same detach, set and reattach pattern for the local slider, used when presets or a redo
		// ROI load a value.
		m_LocalThresholdSlider.removeChangeListener(m_LSliderListener);
		m_LocalThresholdSlider.setValue(value);
		m_LocalThresholdValueLb.setText(""+value);
		m_LocalThresholdSlider.addChangeListener(m_LSliderListener);
	}
}
