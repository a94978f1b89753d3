/*
 * Shows and edits the current implant of an IImplantActionController in a non-modal dialog. The
 * constructor builds the widgets and registers the dialog as a model change listener, so every
 * focus or model change reloads m_CurrentImplant and refills the fields through setValues. onOK
 * validates the length and diameter text, builds a new Implant that keeps the library data of the
 * current one, and hands it to the controller. onOK, onCancel and onMatch all release the toggle
 * button stored by setSource and dispose the dialog, so setSource has to be called before any of
 * them runs.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;

import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import romexis_lib_imaging.typesg.Implant;

/**
 * Edits the properties of the controller's current implant. Changes are passed back
 * through the controller, which notifies all of its listeners.
 * <p>The implant's meta model (manufacturer, product line, model) is taken from the library
 * and cannot be edited here. For an implant without a meta model, length and diameter
 * can be edited as well.
 */
public final class ImplantPropertiesDlg extends RxDialog implements ModelChangeListener, IColorReceiver
{
	/**
	 * Owner frame, also used as the parent of the error messages and of the color chooser.
	 */
	Frame 										m_DialogOwner;
	
	// cached model instance
    protected Implant                           m_CurrentImplant;
    
    private JTextField                          m_NameField = new JTextField();
    
	private JTextField 							m_ColorField = new JTextField();
	
	private JTextField                          m_DiameterField = new JTextField();

	private JTextField                          m_LengthField = new JTextField();
	
	private JLabel                              m_ManuLabel;
	
	private JLabel                              m_ProdLnLabel;
	
	private JLabel                              m_ModelLabel;
	
	private JToggleButton                       m_ColorButton;
	
	// needed to be able to pass data back to treatment plan from edited implant
	private IImplantActionController            m_Controller;
	
	/**
	 * Created on the first click of m_ColorButton and reused afterwards; onOK and onCancel
	 * conclude and close it when the color button is still selected.
	 */
	private ColorChooserDlg 					m_ColorDlg;
	
	// remember what the button was that spawned this dialog
	private JToggleButton                       m_Source;
	
	// library access button
	private JToggleButton                       m_ButtonMatch;
	
	// implants library lookup dialog
	private ImplantLibraryDlg 					m_ImplantLibDlg;
    
    // constructor
	public 
    ImplantPropertiesDlg( Frame dialogOwner, 
                   IImplantActionController controller, 
                   ImplantLibraryDlg implantLibDlg)
    {
        super( dialogOwner, ResImg.L_IMPLANT_PROPERTIES, false, true );
        m_DialogOwner = dialogOwner;
        m_Controller = controller;
        m_ImplantLibDlg = implantLibDlg;
        // createPanel has to run before the listener is registered, since modelChangePerformed
        // calls setValues, which writes into the labels and fields created there.
        createPanel();
        if (dialogOwner != null)
        	setLocationRelativeTo(dialogOwner);
        m_Controller.addModelChangeListener(this);
    }
    
	@Override
	protected int getHelpCode()
	{
		return 573;
	}
	
    @Override
    protected void onOK() 
    {
    	// An open color chooser is concluded and closed and its toggle released first, so it does
    	// not stay open after this dialog goes away.
    	if (m_ColorButton.isSelected())
    	{
    		m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButton.setSelected(false);
    	}
    	
    	// get string values
    	String name = m_NameField.getText().trim();
    	String len = m_LengthField.getText().trim();
    	String diam = m_DiameterField.getText().trim();
    	
  		// Both fields are required; an empty one only shows a message and leaves the dialog open
  		// for correction.
  		if (len.equals("") || diam.equals(""))
  		{
    		JOptionPane.showMessageDialog(m_DialogOwner, ResImg.MSG_VALUES_MISSING, 
    				ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
  			
  		} else
  		{
  	    	// current always holds the text being parsed, so the error message in the catch names
  	    	// the value that failed.
  	    	String current = null;
  	    	try
  	    	{
  	    		double length;
  	    		double dispDiam;
  	    		current = len;
  	    		// The format uses the default locale, so the decimal separator follows it; the
  	    		// fraction-digit settings shape only formatting. parse reads from the start of the
  	    		// text and stops at the first character it cannot use, so "12.5mm" yields 12.5.
  	    		NumberFormat nf = new DecimalFormat();
  	            nf.setMaximumFractionDigits(2);
  	            nf.setMinimumFractionDigits(2);
  	            
  	    		try
  	    		{
  	            	length = nf.parse(current).doubleValue();
  	            	// The 30 mm limit is checked only while the field is editable, i.e. for an
  	            	// implant without a manufacturer: "32" parses to 32.0 and is rejected, while a
  	            	// library implant's read-only value is taken as is. A ParseException is
  	            	// rethrown as NumberFormatException so both failures reach the same message.
  	            	if (m_LengthField.isEditable() && (length > 30.0))
  	            		throw new NumberFormatException();
  	    		} catch (ParseException pe)
  	        	{
  	    			throw new NumberFormatException();
  	        	}
  	    		
  	    		current = diam;
  	    		try
  	    		{
  	    			// Same rule for the diameter, with a 15 mm limit.
  	    			dispDiam = nf.parse(current).doubleValue();
  	    			if (m_DiameterField.isEditable() && (dispDiam > 15.0))
  	    				throw new NumberFormatException();
  	    		} catch (ParseException pe)
  	        	{
  	    			throw new NumberFormatException();
  	        	}
  	    		
            	// A fresh Implant is built and passed to the controller; m_CurrentImplant itself
            	// is not changed here.
            	Implant implant = new Implant();
            	implant.setName(name);
            	implant.setImplantLength(length);
            	// Without a meta model, collar length is reset to 0 and the single entered diameter
            	// fills the occlusal, apical and display diameters, e.g. "4.10" sets all three to 4.1.
            	// A library implant keeps its collar length and occlusal and apical diameters.
            	boolean hasMeta = (m_CurrentImplant != null) && (m_CurrentImplant.getManufacturer() != null);
            	implant.setCollarLength(hasMeta ? m_CurrentImplant.getCollarLength() : 0.0);
            	implant.setOcclusalDiam(hasMeta ? m_CurrentImplant.getOcclusalDiam() : dispDiam);
            	implant.setApicalDiam(hasMeta ? m_CurrentImplant.getApicalDiam() : dispDiam);
            	implant.setDisplayDiam(dispDiam);
            	
            	System.out.println("int color " + m_ColorField.getBackground().getRGB());
            	// The color is stored as the packed RGB int of the color field's background, the
            	// same form setValues turns back into a Color.
            	implant.setColor(m_ColorField.getBackground().getRGB());
            	
            	if ((m_CurrentImplant != null) && (m_CurrentImplant.getManufacturer() != null))
            	{
            		// keep the meta model of the current implant
            		implant.setModel(m_CurrentImplant.getModel());
            		implant.setProductLine(m_CurrentImplant.getProductLine());
            		implant.setManufacturer(m_CurrentImplant.getManufacturer());
            		implant.setSourceFile(m_CurrentImplant.getSourceFile());
            	}
            	// The library id is copied whether or not the implant has a manufacturer.
            	implant.setImplantLibID(m_CurrentImplant.getImplantLibID());
            	
	            // Only after a successful hand-over is the spawning button released and the dialog
	            // disposed; after a NumberFormatException none of this runs and the dialog stays
	            // open.
	            m_Controller.updateCurrentImplant(implant);
				m_Source.setSelected(false);
	            this.dispose();
  	    	} catch (NumberFormatException e)
  	    	{
            	JOptionPane.showMessageDialog(m_DialogOwner, ResImg.MSG_INVALID_INPUT + ": " + current + "!",
					ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
  	    	}
        }
    }
    
    @Override
    protected void onCancel() 
    {
    	// Same cleanup as onOK but without validation; nothing is sent to the controller.
    	if (m_ColorButton.isSelected())
    	{
    		m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButton.setSelected(false);
    	}
			
    	// unselect button that has spawned the dialog
		m_Source.setSelected(false);
		this.dispose();
    }
    
	/**
	 * Interface IColorReceiver method.
	 */
    public void setColor(Color color)
    {
    	// The color field has no text; its background is the color shown, and onOK reads it back
    	// from there.
    	m_ColorField.setBackground(color);
    }
    
    public void setSource(JToggleButton button)
    {
    	// remember which button spawned this dialog
    	m_Source = button;
    }
    
    /**
     * Interface ModelChangeListener method.
     * Reloads the current implant from the event source; closes the dialog
     * if there is no current implant any more.
     */
	public void modelChangePerformed(ModelChangeEvent event) 
	{
		switch (event.getID())
		{
		// Focus and model changes are handled alike: the event source must be an
		// IImplantStateNotifier, and its current implant replaces m_CurrentImplant. When that
		// becomes null, a visible dialog is cancelled, while a hidden one calls setValues, which
		// then changes nothing.
		case ModelChangeEvent.IMPLANT_FOCUS_CHANGED:
			// fall-thru
		case ModelChangeEvent.MODEL_FOCUS_LOST:
			{
				IImplantStateNotifier plan = (IImplantStateNotifier) event.getSource();
				m_CurrentImplant = plan.getCurrentImplant();
				if (m_CurrentImplant == null && isVisible())
					this.onCancel();
				else
					setValues();
			}
			break;
		case ModelChangeEvent.IMPLANT_MODEL_CHANGED:
			{
				IImplantStateNotifier plan = (IImplantStateNotifier) event.getSource();
				m_CurrentImplant  = plan.getCurrentImplant();
				if (m_CurrentImplant == null && isVisible())
					this.onCancel();
				else
					setValues();
			}
			break;
		case ModelChangeEvent.IMPLANT_LIBRARY_CHANGED:
			// not handled
			break;
		}
	}
	
    /**
     * Opens the library dialog with usage parameter 2 and m_ButtonMatch as its source, then
     * releases the spawning button and closes this dialog without sending any edit.
     */
    private void onMatch()
    {
		m_ImplantLibDlg.setUsageParams(2);
		m_ImplantLibDlg.setSource(m_ButtonMatch);
		m_ImplantLibDlg.setVisible(true);
		// unselect button that has spawned the dialog
		m_Source.setSelected(false);
		dispose();
    }
    
    /**
     * Fills the fields from the current implant.
     * @return true if there is a current implant, i.e. the dialog can be opened
     */
    public boolean setValues()
    {
    	// open stays false for a null implant, and then no field is touched.
    	boolean open = false;
    	if (m_CurrentImplant != null)
    	{
    		open = true;
			// Library implants (manufacturer set) show their meta model and lock length and
			// diameter, which also turns off the range checks in onOK; others show the
			// undefined-model text and unlock both fields.
			if (m_CurrentImplant.getManufacturer() != null)
			{
				// only set mandatory meta fields
				m_ManuLabel.setText(m_CurrentImplant.getManufacturer());
				m_ProdLnLabel.setText(m_CurrentImplant.getProductLine());
				m_ModelLabel.setText(m_CurrentImplant.getModel());
				m_LengthField.setEditable(false);
				m_DiameterField.setEditable(false);
			} else
			{
				m_ManuLabel.setText("\t" + ResImg.MSG_MODEL_UNDEFINED);
				m_ProdLnLabel.setText(" ");
				m_ModelLabel.setText(" ");
				m_LengthField.setEditable(true);
				m_DiameterField.setEditable(true);
				
			}
			m_NameField.setText(m_CurrentImplant.getName());
			m_ColorField.setBackground(new Color(m_CurrentImplant.getColor()));
			NumberFormat nf = new DecimalFormat();
	        nf.setMaximumFractionDigits(2);
	        nf.setMinimumFractionDigits(2);
			// Values get exactly two fraction digits in the default locale, e.g. a length of 12.5
			// becomes "12.50"; onOK parses them back with the same kind of format.
			m_LengthField.setText(nf.format(m_CurrentImplant.getImplantLength()));
			m_DiameterField.setText(nf.format(m_CurrentImplant.getDisplayDiam()));
    	}
		return open;
    }
	
    private void createPanel()
    {
        Container contentPane = this.getContentPane();
        // The window's own close button does nothing by itself.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel leftPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel rightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel typePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
		m_ManuLabel = new JLabel("");
		m_ManuLabel.setMaximumSize(new Dimension(202, 25));
		m_ProdLnLabel = new JLabel("");
		m_ProdLnLabel.setMaximumSize(new Dimension(202, 25));
		m_ModelLabel = new JLabel("");
		m_ModelLabel.setMaximumSize(new Dimension(202, 25));
		leftPanel.add(m_ManuLabel);
		leftPanel.add(m_ProdLnLabel);
		leftPanel.add(m_ModelLabel);
		typePanel.add(leftPanel);
		typePanel.add(Box.createHorizontalGlue());
		
		Action action  = new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				onMatch();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_MATCH_IMPLANT_TYPE_FROM_LIB);
		
		m_ButtonMatch = new JToggleButton(action);
		m_ButtonMatch.setText(ResImg.L_LIBRARY);
		
		rightPanel.add(m_ButtonMatch);
		rightPanel.add(Box.createVerticalGlue());
		typePanel.add(rightPanel);
		basePanel.add(typePanel);
        
		basePanel.add(PanelFactory.createSeparatorY());
		
		JLabel colorLabel = new JLabel(ResImg.L_COLOR + ": ");
        m_ColorField = new JTextField();
        m_ColorField.setEditable(false);
        
        ImageIcon icon = ResImg.loadIcon("i_choose_color.png"); 
        ImageIcon selectedIcon = ResImg.loadIcon("i_choose_color_s.png");
        m_ColorButton = new JToggleButton( );
    	m_ColorButton.setIcon(icon);
    	m_ColorButton.setSelectedIcon(selectedIcon);
    	m_ColorButton.setPressedIcon(selectedIcon);
    	m_ColorButton.setRolloverIcon(selectedIcon);
    	m_ColorButton.setRolloverSelectedIcon(selectedIcon);

        // The button is held to its icon's image size in all three size hints.
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        m_ColorButton.setMinimumSize(new Dimension(w, h));
        m_ColorButton.setPreferredSize(new Dimension(w, h));
        m_ColorButton.setMaximumSize(new Dimension(w, h));

    	m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
    	m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
    	
    	m_ColorButton.addActionListener(new ActionListener()
        {
    		public void actionPerformed(ActionEvent e)
			{ 
    			JToggleButton button = (JToggleButton) e.getSource();
    			// The chooser receives this dialog as IColorReceiver and the color button as its
    			// toggle; it is created once and then only shown again.
    			if (m_ColorDlg == null)
    				m_ColorDlg = new ColorChooserDlg(m_DialogOwner, ImplantPropertiesDlg.this, m_ColorButton);
				m_ColorDlg.setVisible(true);
			}
        });
    	
        JPanel fieldPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel colorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        colorPanel.add(colorLabel);
        colorPanel.add(PanelFactory.createFillerX());
        colorPanel.add(m_ColorField);
        colorPanel.add(PanelFactory.createFillerX());
        colorPanel.add(m_ColorButton);
        
        fieldPanel.add(colorPanel);
        fieldPanel.add(PanelFactory.createSeparatorY());
        
        JLabel nameLabel = new JLabel(ResImg.L_NAME + ": ");
        nameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_NameField = new JTextField();
        m_NameField.setPreferredSize(new Dimension(100, 25));
        fieldPanel.add(nameLabel);
        fieldPanel.add(m_NameField);
        
        fieldPanel.add(PanelFactory.createSeparatorY());
        JLabel lenLabel = new JLabel(ResImg.L_LENGTH + " mm: ");
        lenLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_LengthField = new JTextField();
        m_LengthField.setPreferredSize(new Dimension(100, 25));
        fieldPanel.add(lenLabel);
        fieldPanel.add(m_LengthField);
        
        fieldPanel.add(PanelFactory.createSeparatorY());
        JLabel occluLabel = new JLabel(ResImg.L_DIAMETER + " mm: ");
        occluLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_DiameterField = new JTextField();
        m_DiameterField.setPreferredSize(new Dimension(100, 25));
        fieldPanel.add(occluLabel);
        fieldPanel.add(m_DiameterField);
        
        basePanel.add(fieldPanel);
        
        contentPane.add(basePanel);
        
        addOkCancelPanel();
        
        m_ButtonCancel.setText(ResImg.L_CLOSE);
        
        pack();
        
        // The dialog is made resizable only while the 300 x 380 content size is set, then fixed
        // and packed again to that size.
        Dimension d = new Dimension(300, 380);
        this.setResizable(true);
        contentPane.setMinimumSize(d);
        contentPane.setMaximumSize(d);
        contentPane.setPreferredSize(d);
        contentPane.setSize(d);
        this.setResizable(false);
        pack();
    }
}
