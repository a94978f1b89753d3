/*
 * Builds a modal dialog where the user picks which image panels, grouped by view, go into a print
 * or a saved 2D snapshot, and then renders the chosen panels into one or several BufferedImages.
 * Callers register groups with addPanelGroup, each wrapped in an OrientationInfo that holds its
 * panels, grid size, division widgets and slice exclusion map, and then call setupDialog, which
 * lays the groups out as scaled toggle-button thumbnails using setupOrientations. After the dialog
 * closes, getPrintableImages filters each group by the pressed buttons or the typed slice range
 * and reruns setupOrientations to get offsets for what remains. It then has each group paint
 * itself through getShortImage and paintPanelImage, either into one composite image or as separate
 * images. The ActionController and the pixel size are read while each group is being constructed,
 * so setActionController and setDataParameters must be called before addPanelGroup.
 */
package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import renvitec.ui.ImgPrintEditor;

import torrotor.res.ResImg3D;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;

import romexis_lib_imaging.tools.ImageTools;

/**
 * Holds the dialog widgets, the upper and lower group lists, and the layout totals m_TotalW and
 * m_TotalH. setupOrientations computes those totals, and both setupDialog and getPrintableImages
 * read them. The division-table column panels start with only a header label; each OrientationInfo
 * constructor appends one row of widgets to them.
 */
public class ViewSaveDlg extends RxDialog {
    JPanel m_BasePanel = new JPanel();
    JPanel m_FirstPanel = null;
    JPanel m_SecondPanel = null;
    /**
     * Horizontal container for the division table; each m_DivisionPanelC* field is one vertical
     * column of that table, and each group adds one cell to several of them.
     */
    JPanel m_DivisionPanel;
    JPanel m_OptionsPanel;
    JRadioButton m_SpecifyRange;
    JPanel m_DivisionPanelC1;
    JPanel m_DivisionPanelC2;
    JPanel m_DivisionPanelC3;
    JPanel m_DivisionPanelC4;
    JPanel m_DivisionPanelC5;
    JPanel m_DivisionPanelC6;
    JPanel m_DivisionPanelC7;
    
    JPanel m_LowerPanel = new JPanel();
    JPanel m_UpperPanel = new JPanel();
    protected Vector<JToggleButton> m_UpperButtons = new Vector<JToggleButton>();
    protected Vector<JToggleButton> m_LowerButtons = new Vector<JToggleButton>();    
    IPrintablePanel m_UpperRightPanel;
    IPrintablePanel m_UpperLeftPanel;
	/**
	 * Groups placed in the upper and lower part of the layout, in the order they were added.
	 * getPrintableImages replaces both vectors with filtered copies, and onCancel empties them.
	 */
	Vector<OrientationInfo> m_UpperPanels = new Vector<OrientationInfo>();
	Vector<OrientationInfo> m_LowerPanels = new Vector<OrientationInfo>();
	Hashtable<OrientationInfo, JToggleButton[]> m_Buttons = new Hashtable<OrientationInfo, JToggleButton[]>();
	/**
	 * Bounding size in pixels of all groups at their offsets, recomputed by every
	 * setupOrientations call; it sizes both the thumbnail scale and the single composite output
	 * image.
	 */
	int m_TotalW = 0;
	int m_TotalH = 0;
	IPrintablePanel[] m_LowPanels;
    AffineTransform m_Transform = new AffineTransform();
    /**
     * The longer side of the whole layout is scaled to this many pixels for the thumbnails, e.g. a
     * 1200 by 600 layout gives a scale of 400 / 1200 = 0.333.
     */
    int m_DlgWidth = 400;
    protected int m_UpperGroups = 0;
    protected int m_LowerGroups = 0;
    protected int m_LowerRows = 0;
    protected int m_LowerCols = 1;
    
    protected double m_PixelSize;
    protected int m_DataDim;
    
    /**
     * Pixel gap that getWidth, getHeight and the painters add around each panel and around the
     * composite image; with the large-images option the gap between panels becomes 2 * BORDER and
     * the first offset 1.5 * BORDER.
     */
    protected static int BORDER = 6;
    JCheckBox m_ColorsCB;
    JCheckBox m_SingleImageCB;
    JCheckBox m_LargeImagesCB;
    JCheckBox m_LargeFontsCB;
    
    private boolean m_Print;
    private boolean m_ColorOption;
    /**
     * Large-images flag. It is read by getWidth and getHeight, which double every size, but it is
     * only set from its checkbox inside getPrintableImages, so layouts built before that call use
     * the undoubled sizes.
     */
    public boolean m_ScaleOption;
    private boolean m_FontsOption;
    private ActionController m_Controller;
    
    /**
     * One entry per output image, each filled from a group's m_PanelInfo triple (type code, slice
     * distance, thickness, or type code and two zeros for renderer groups). It stays null until
     * getPrintableImages runs, and entries may stay null when fewer images are produced than
     * counted.
     */
    double[][] m_PanelInfos;
    
    /**
     * Dialog for selecting panels for printing / saving.
     * @param frameParent Parent frame
     * @param print Dialog is used for printing or saving images onto database
     * @param colorOption Enable color image option on the dialog
     */
    @SuppressWarnings("serial")
	public ViewSaveDlg(Frame frameParent, boolean print, boolean colorOption) {
    	// The title depends on the print flag, and both flags are stored before createGUI because
    	// the checkbox start values read them.
    	super(frameParent, print ? ResImg3D.L_SELECT_PRINT_VIEWS : ResImg3D.L_SAVE_2D, true, true);
    	m_Print = print;
        m_ColorOption = colorOption;
        createGUI();
    }

    public void setActionController(final ActionController controller) {
    	// Required before addPanelGroup: the OrientationInfo constructor, getWidth,
    	// oraganizeSelection and getShortImage all query this controller for slice positions,
    	// distances and widths.
    	m_Controller = controller;
    }

    private void createGUI() {
        // Builds the fixed parts of the dialog. The black thumbnail area goes in the first column
        // and is later re-laid out by setupDialog. The second column holds the division table with
        // its two radio buttons and the snapshot option checkboxes.
        m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_BasePanel.setBackground(Color.BLACK);
        
        m_UpperPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_UpperPanel.setAlignmentX(0.5f);
        m_UpperPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        m_UpperPanel.setBackground(Color.BLACK);        
        
        m_LowerPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        m_LowerPanel.setBackground(Color.BLACK);        
        
        JPanel checkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
         
        JPanel cPanel1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // Without the color option the checkbox is never added, so it keeps its false start value
        // and colorImage() returns false. With the option it starts checked only when printing.
        m_ColorsCB = new JCheckBox(ResImg3D.L_COLOR_IMAGE, m_Print && m_ColorOption);
        if (m_ColorOption) cPanel1.add(m_ColorsCB);
        // Single-image output is pre-selected when saving and not when printing; the division
        // combo box later disables it when more than one image per group is chosen.
        m_SingleImageCB = new JCheckBox(ResImg3D.L_CREATE_SINGLE_IMAGE, !m_Print);
        cPanel1.add(m_SingleImageCB);
        m_SingleImageCB.setAlignmentX(0f);
        
        JPanel cPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_LargeImagesCB = new JCheckBox(ResImg3D.L_SAVE2D_LARGE_IMAGES);
        cPanel2.add(m_LargeImagesCB);
        m_LargeFontsCB = new JCheckBox(ResImg3D.L_SAVE2D_LARGE_FONTS);
        cPanel2.add(m_LargeFontsCB);
        m_LargeFontsCB.setAlignmentX(0f);
        
        checkBoxPanel.add(cPanel1);
        checkBoxPanel.add(Box.createHorizontalGlue());
        checkBoxPanel.add(cPanel2);
        
        final JPanel ui = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        final JPanel ui1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); 
        final JPanel ui2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        final JPanel ui21 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        final JPanel ui22 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        ui.add(ui1);
        ui.add(ui2);
        ui2.add(ui21);
        ui2.add(ui22);
        
        m_BasePanel.add(m_UpperPanel);
        m_BasePanel.add(m_LowerPanel);
        
        m_OptionsPanel = ui2;
        
        ui1.add(m_BasePanel);
        
        ui22.add(checkBoxPanel);        
        
        ui21.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_MULTIPANEL_DIVISION));
        ui22.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SNAPSHOT_OPTIONS));
        
        m_DivisionPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_DivisionPanelC1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC4 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC5 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC6 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC7 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        // Columns are added in the order C2, C3, C4, C6, C5, C7, so the column-count column
        // appears before the row-count column; C1 is never placed in the table.
        m_DivisionPanel.add(m_DivisionPanelC2);
        m_DivisionPanel.add(Box.createHorizontalStrut(1));
        m_DivisionPanel.add(m_DivisionPanelC3);
        m_DivisionPanel.add(Box.createHorizontalStrut(1));
        m_DivisionPanel.add(m_DivisionPanelC4);
        m_DivisionPanel.add(Box.createHorizontalStrut(1));
        m_DivisionPanel.add(m_DivisionPanelC6);
        m_DivisionPanel.add(Box.createHorizontalStrut(1));
        m_DivisionPanel.add(m_DivisionPanelC5);
        m_DivisionPanel.add(Box.createHorizontalStrut(1));
        m_DivisionPanel.add(m_DivisionPanelC7);
        
        JLabel c1l = new JLabel(" ");
        JLabel c2l = new JLabel(ResImg3D.L_PANEL);
        JLabel c3l = new JLabel(ResImg3D.L_RANGE);
        JLabel c4l = new JLabel(ResImg3D.L_DIVIDE_INTO);
        JLabel c5l = new JLabel(ResImg3D.L_ROWS);
        JLabel c6l = new JLabel(ResImg3D.L_COLS);
        JLabel c7l = new JLabel(ResImg3D.L_IMAGE_SIZE + " " + ResImg3D.L_IMAGE_SIZE_W_H);
        
        c1l.setAlignmentX(0f);
        c2l.setAlignmentX(0f);
        c3l.setAlignmentX(0f);
        c4l.setAlignmentX(0f);
        c5l.setAlignmentX(0f);
        c6l.setAlignmentX(0f);
        c7l.setAlignmentX(0f);
        
        m_DivisionPanelC1.add(c1l);
        m_DivisionPanelC2.add(c2l);
        m_DivisionPanelC3.add(c3l);
        m_DivisionPanelC4.add(c4l);
        m_DivisionPanelC5.add(c5l);
        m_DivisionPanelC6.add(c6l);
        m_DivisionPanelC7.add(c7l);
        
        final JRadioButton b1 = new JRadioButton(ResImg3D.L_SNAPSHOTS_AS_SHOWN);
        final JRadioButton b2 = new JRadioButton(ResImg3D.L_SPECIFY_PANEL_DIV);
        m_SpecifyRange = b2;
                
        // Enables the division table only while "specify division" is selected. setSelected at the
        // end of this method does not fire action events, so the table's disabled start state
        // comes from the enableAllChildren call each OrientationInfo constructor makes.
        ActionListener al = new AbstractAction() {
        	public void actionPerformed(ActionEvent ae) {
        			enableAllChildren(m_DivisionPanel, b2.isSelected());
        	}
        };
        
        ui21.add(b1);
        ui21.add(b2);
        b1.addActionListener(al);
        b2.addActionListener(al);

        ui21.add(Box.createVerticalStrut(8));        
        ui21.add(m_DivisionPanel);
        
        b1.setSelected(true);
        
        // Makes the two choices exclusive; m_SpecifyRange.isSelected() is the switch that range
        // mode checks throughout sizing and rendering.
        ButtonGroup bg = new ButtonGroup();
        bg.add(b1);
        bg.add(b2);

        JComponent[] c = { ui21, ui22 };
        this.add(ui);
        this.setHelpText(ResImg3D.L_CLICK_SELECT);
        this.addOkCancelPanel();
        this.pack();
    }

    /**
     * Enables or disables a component tree depth-first. Every Swing JComponent is a Container, so
     * Swing children take the recursive branch and get switched by the setEnabled at the end of
     * their own call; the else branch only reaches non-container AWT components.
     */
    private void enableAllChildren(final Container c, final boolean enable) {
    	int i = c.getComponentCount();
    	for (int j=0;j < i; j++) {
    		if (c.getComponent(j) instanceof Container) {
    			enableAllChildren((Container)c.getComponent(j), enable);
    		} else {
    			c.getComponent(j).setEnabled(enable);
    		}
    	}
        c.setEnabled(enable);    	
    }
    
    /**
     * Set parameters for panel size calculations.
     * 
     * @param pixelSize Default XY-spaxing of the data
     * @param dataDim Data XY-size
     */
    public void setDataParameters(final double pixelSize, final int dataDim) {
    	// m_PixelSize converts pixel counts to millimetres in getDivisionSize and in the mm scales
    	// drawn by paintPanelImage. m_DataDim is the target length of the longer side for scaled
    	// renderer groups.
    	m_PixelSize = pixelSize;
    	m_DataDim = dataDim;
    }
    
    /**
     * Add a group of panels that can be printed / saved by the dialog.
     * PrintablePanels are laid out in the panel in the order they are added, first panel
     * getting the upper left corner.
     * 
     * @param panels Panels to add to the group
     * @param rows Number of rows in panel layout
     * @param upper Place the panel group in the upper part
     * @param widthVary Panel group has panels with different width (although height is the same)
     */
    public void addPanelGroup(final IPrintablePanel[] panels, final int rows, final boolean upper, final boolean widthVary,
    	                      final boolean renderer, final boolean scaledRenderer) {
        // A null array, an empty array, or more rows than panels is ignored without notice, so
        // such a group never appears in the dialog.
        if (panels == null || panels.length == 0 || panels.length < rows) return;
    	// Columns are rounded up, e.g. 5 panels in 2 rows give ceil(2.5) = 3 columns, leaving one
    	// grid cell empty in the last row. The OrientationInfo is built at once, so its
    	// division-table row is added in call order.
    	final int cols = (int)Math.ceil((double)panels.length / rows);
        if (upper)
            m_UpperPanels.add(new OrientationInfo(panels, cols, rows, widthVary, renderer, scaledRenderer));
        else
            m_LowerPanels.add(new OrientationInfo(panels, cols, rows, widthVary, renderer, scaledRenderer));
    }
    
    /**
     * Setup dialog after all panels have been added.
     */
    public void setupDialog() {
        // With no groups registered the dialog keeps its empty thumbnail area.
        if (m_UpperPanels.size() == 0 && m_LowerPanels.size() == 0) return;

        try {
            // Must run before the scale below, because it sets m_TotalW and m_TotalH and creates
            // the m_FirstPanel and m_SecondPanel containers that the loops fill.
            String layoutPos = setupOrientations();
            // Fits the larger layout side to m_DlgWidth, e.g. totals of 800 by 600 give 400 / 800
            // = 0.5, halving every thumbnail.
            final double scale = (double)m_DlgWidth / Math.max(m_TotalW, m_TotalH);

            m_BasePanel.setLayout(new BorderLayout());
            
            int h = 0;
            int w = 0;
            BufferedImage iconImage = null;
            
            // Each group becomes a GridLayout of m_DimY rows by m_DimX columns with one toggle
            // button per panel, in panel order.
            for (OrientationInfo i : m_UpperPanels) {
            	final IPrintablePanel[] panels = i.m_Panels;
            	final JToggleButton[] buttons = new JToggleButton[panels.length];
                final JPanel jpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                jpanel.setLayout(new GridLayout(i.m_DimY, i.m_DimX));
                jpanel.setBackground(Color.BLACK);
                
            	for (int j=0;j<panels.length;j++) {
            		BufferedImage dub;
            		// For renderer groups the thumbnail is a 12-bit render of the group itself
            		// (its first panel) with no progress monitor, rather than
            		// panels[j].getImage().
            		if (i.isRenderer()) {
	            		dub = i.getShortImage(true, false, true, null, 0);
	                    dub = ImageTools.scaleImage(dub, scale, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
            		}  else {
                		dub = panels[j].getImage();
	                    dub = ImageTools.scaleImage(dub, scale, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
            		}
                    h = dub.getHeight();
                    w = dub.getWidth();
                    // The blank gray image is sized to the group's first thumbnail and shared by
                    // all buttons of the group as their unselected icon, so a deselected button
                    // shows an empty tile.
                    if (j == 0)
                    	iconImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
	            	final JToggleButton button = new JToggleButton();
                    setButtonImage(dub, iconImage, button, h, w);
                    buttons[j] = button;
	            	jpanel.add(button);
            	}
            	i.setButtons(buttons);
            	// m_First was set by setupOrientations and chooses which of the two containers
            	// holds this group's grid.
            	if (i.m_First)
            		m_FirstPanel.add(jpanel);
            	else
            		m_SecondPanel.add(jpanel);
            }
            
            // Same thumbnail construction as the upper loop, applied to the lower groups.
            for (OrientationInfo i : m_LowerPanels) {
            	final IPrintablePanel[] panels = i.m_Panels; 
            	final JToggleButton[] buttons = new JToggleButton[panels.length];
            	final JPanel jpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                jpanel.setLayout(new GridLayout(i.m_DimY, i.m_DimX));
                jpanel.setBackground(Color.BLACK);
            	for (int j=0;j<panels.length;j++) {
            		BufferedImage dub;
            		if (i.isRenderer()) {
	            		dub = i.getShortImage(true, false, true, null, 0);
	                    dub = ImageTools.scaleImage(dub, scale, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
            		}  else {
                		dub = panels[j].getImage();
	                    dub = ImageTools.scaleImage(dub, scale, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
            		}
                    h = dub.getHeight();
                    w = dub.getWidth();
                    if (j == 0)
                    	iconImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
	            	final JToggleButton button = new JToggleButton();
                    setButtonImage(dub, iconImage, button, h, w);
                    buttons[j] = button;
	            	jpanel.add(button);
            	}
            	i.setButtons(buttons);
            	if (i.m_First)
            		m_FirstPanel.add(jpanel);
            	else
            		m_SecondPanel.add(jpanel);
            }
            
            // The first container goes to BorderLayout's default center; the glue fills leftover
            // space on its box axis and is harmless on other layouts.
            if (m_FirstPanel != null) {
            	m_FirstPanel.add(Box.createHorizontalGlue());
            	m_FirstPanel.add(Box.createVerticalGlue());
            	m_FirstPanel.setBackground(Color.BLACK);
            	m_FirstPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
            	m_BasePanel.add(m_FirstPanel);            	
            }
            // The second container is placed at the side that setupOrientations returned, EAST or
            // SOUTH of the first.
            if (m_SecondPanel != null) {
            	m_SecondPanel.add(Box.createHorizontalGlue());
            	m_SecondPanel.add(Box.createVerticalGlue());
            	m_SecondPanel.setBackground(Color.BLACK);
            	m_SecondPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
            	m_BasePanel.add(m_SecondPanel, layoutPos);
            }
            m_BasePanel.validate();
            this.pack();
        } catch (Exception e) {
            // Any failure while building thumbnails is only printed, and the dialog keeps whatever
            // was added up to that point.
            e.printStackTrace();
        }
    }

	/**
	 * Assigns each group its pixel offset in the composite output image, sets m_TotalW and
	 * m_TotalH to the bounding size, creates the first and second containers, and returns
	 * BorderLayout.EAST or SOUTH for the second container. Sizes come from getWidth and getHeight,
	 * which depend on range mode and the large-images flag, so getPrintableImages calls this again
	 * after filtering. Only the first three upper and first three lower groups get offsets. With
	 * no groups none of the branches run, and the totals keep their earlier values.
	 */
	private String setupOrientations() {
		String layoutPos = BorderLayout.EAST; 

        final int upperCnt = m_UpperPanels.size();
        final int lowerCnt = m_LowerPanels.size();
        final int panelCnt = upperCnt + lowerCnt;
        int h = 0;
        int w = 0;
        int minx = 0;
        int miny = 0;
        
        // A single group sits at the origin in a horizontal first container.
        if (panelCnt == 1) {
        	OrientationInfo orientInfo;
        	if (upperCnt == 1)
        		orientInfo = m_UpperPanels.get(0);
        	else
        		orientInfo = m_LowerPanels.get(0);
			orientInfo.setOffsets(minx, miny);
			m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_TotalH = orientInfo.getHeight();
			m_TotalW = orientInfo.getWidth();
        } else if (panelCnt == 2) {
        	// Two ways: either one in both or two in one layer
        	if (upperCnt == 1) {
	        	// One upper and one lower group stack vertically in one container, e.g. upper
	        	// 600x300 and lower 500x200 put the lower group at (0,300) for a total of 600x500.
	        	OrientationInfo orientInfo = m_UpperPanels.get(0);
				orientInfo.setOffsets(minx, miny);
	        	m_TotalW = orientInfo.getWidth();
	        	m_TotalH = orientInfo.getHeight();
	        	orientInfo = m_LowerPanels.get(0);
				orientInfo.setOffsets(minx, m_TotalH);
	        	m_TotalW = Math.max(m_TotalW, orientInfo.getWidth());
	        	m_TotalH += orientInfo.getHeight();
				m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        	} else if (upperCnt == 2) {
	        	// Two upper groups sit side by side, the second at x equal to the first's width,
	        	// and the height is the taller of the two.
	        	OrientationInfo orientInfo = m_UpperPanels.get(0);
				orientInfo.setOffsets(minx, miny);
	        	m_TotalW = orientInfo.getWidth();
	        	m_TotalH = orientInfo.getHeight();
	        	orientInfo = m_UpperPanels.get(1);
				orientInfo.setOffsets(m_TotalW, miny);
				m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());
	        	m_TotalW += orientInfo.getWidth();
				m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            } else if (lowerCnt == 2) {
	        	// Two lower groups sit side by side but are flagged not-first, so they go into the
	        	// second container; because no first container exists, it is the only one
	        	// setupDialog adds.
	        	OrientationInfo orientInfo = m_LowerPanels.get(0);
				orientInfo.setOffsets(minx, miny);
				orientInfo.setFirst(false);
	        	m_TotalW = orientInfo.getWidth();
	        	m_TotalH = orientInfo.getHeight();
	        	orientInfo = m_LowerPanels.get(1);
				orientInfo.setOffsets(m_TotalW, miny);
				orientInfo.setFirst(false);
	        	m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());
	        	m_TotalW += orientInfo.getWidth();
				m_SecondPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            }
        } else if (panelCnt > 2) {
        	// Again, two ways: either one in both or two in one layer
        	if (upperCnt == 0 || lowerCnt == 0) {
        		// Groups of one kind only: the first two go side by side in one container.
        		final Vector<OrientationInfo> groups = (upperCnt == 0) ? m_LowerPanels : m_UpperPanels;
	        	// Only the first two groups are placed here; a third one of the same kind goes
	        	// into the extra column handled after this block.
	        	OrientationInfo orientInfo = groups.get(0);
				orientInfo.setOffsets(minx, miny);
	        	m_TotalW = orientInfo.getWidth();
	        	m_TotalH = orientInfo.getHeight();
	        	orientInfo = groups.get(1);
				orientInfo.setOffsets(m_TotalW, miny);
	        	m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());
	        	m_TotalW += orientInfo.getWidth();
				m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        	} else if (upperCnt == 1) {
            	// One upper group sits on top of a row of two or three lower groups in
            	// default-layout JPanels, with SOUTH putting the lower container underneath. E.g.
            	// upper 800x400 and lower widths 300, 300 and 250 with a tallest height of 200 put
            	// the lower groups at x 0, 300 and 600 and y 400, for a total of 850x600.
            	layoutPos = BorderLayout.SOUTH;
	        	OrientationInfo orientInfo = m_UpperPanels.get(0);
				orientInfo.setOffsets(minx, miny);
	        	m_TotalW = orientInfo.getWidth();
	        	m_TotalH = orientInfo.getHeight();
	        	m_FirstPanel = new JPanel();
	        	
	        	orientInfo = m_LowerPanels.get(0);
				orientInfo.setOffsets(minx, m_TotalH);
				orientInfo.setFirst(false);
	        	w = orientInfo.getWidth();
	        	h = orientInfo.getHeight();

	        	orientInfo = m_LowerPanels.get(1);
				orientInfo.setOffsets(w, m_TotalH);
				orientInfo.setFirst(false);
	        	w += orientInfo.getWidth();
	        	h = Math.max(h, orientInfo.getHeight());
	        	
	        	if (lowerCnt > 2) {
		        	orientInfo = m_LowerPanels.get(2);
					orientInfo.setOffsets(w, m_TotalH);
					orientInfo.setFirst(false);
		        	w += orientInfo.getWidth();
		        	h = Math.max(h, orientInfo.getHeight());
	        	}
	        	
	        	m_TotalH += h;
	        	m_TotalW = Math.max(m_TotalW, w);
	        	m_SecondPanel = new JPanel();
	        } else if (upperCnt > 1) {
        		// Test with two panels in upper row. If either of them has at least twice
	        	// as much height, use side-by-side arrangement
	        	OrientationInfo orientInfo = m_UpperPanels.get(0);
	        	// Heights are compared as a ratio: a factor of two or more either way selects a
	        	// column arrangement, otherwise the upper groups form a row with the lower groups
	        	// beneath them.
	        	OrientationInfo orientInfo2 = m_UpperPanels.get(1);
	        	int uh1 = orientInfo.getHeight();
	        	int uh2 = orientInfo2.getHeight();
	        	
	        	// First unit is at least twice as tall, the rest is placed to its right
	        	if (uh1 >= 2*uh2) {
	            	// The tall first upper group stays on the left, while the second upper group
	            	// and up to two lower groups stack in a column starting at x = its width. E.g.
	            	// heights 600 and 250, widths 400 and 300, and a lower group of 350x200 give
	            	// (400,0) and (400,250) and a total of 750x600.
	            	layoutPos = BorderLayout.EAST;
	            	orientInfo = m_UpperPanels.get(0);
					orientInfo.setOffsets(minx, miny);
		        	m_TotalW = orientInfo.getWidth();
		        	m_TotalH = orientInfo.getHeight();
		        	m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);;
		        	orientInfo = m_UpperPanels.get(1);
					orientInfo.setOffsets(m_TotalW, miny);
					orientInfo.setFirst(false);
		        	h = orientInfo.getHeight();
		        	w = orientInfo.getWidth();
	            	m_SecondPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

	            	orientInfo = m_LowerPanels.get(0);
					orientInfo.setOffsets(m_TotalW, h);
					orientInfo.setFirst(false);
		        	w = Math.max(w, orientInfo.getWidth());
		        	h += orientInfo.getHeight();

		        	if (lowerCnt > 1) {
		            	orientInfo = m_LowerPanels.get(1);
						orientInfo.setOffsets(m_TotalW, h);
						orientInfo.setFirst(false);
			        	w = Math.max(w, orientInfo.getWidth());
			        	h += orientInfo.getHeight();
		        	}

		        	m_TotalH = Math.max(m_TotalH, h);
		        	m_TotalW += w;
	        	} else if (uh2 >= 2*uh1) {
	            	// The first upper group and up to two lower groups stack in the first
	            	// container, while the tall second upper group goes to the right at x = their
	            	// widest width. E.g. upper 400x200, lower 350x150 and upper 300x500 give a
	            	// total of 700x500.
	            	orientInfo = m_UpperPanels.get(0);
					orientInfo.setOffsets(minx, miny);
		        	m_TotalW = orientInfo.getWidth();
		        	m_TotalH = orientInfo.getHeight();
		        	m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);;
		        	orientInfo = m_LowerPanels.get(0);
					orientInfo.setOffsets(minx, m_TotalH);
					m_TotalH += orientInfo.getHeight();
		        	m_TotalW = Math.max(m_TotalW, orientInfo.getWidth());
	            	w = orientInfo.getWidth();
	            	
	            	if (lowerCnt > 1) {
	            		orientInfo = m_LowerPanels.get(1);
						orientInfo.setOffsets(minx, m_TotalH);
						m_TotalH += orientInfo.getHeight();
			        	m_TotalW = Math.max(m_TotalW, orientInfo.getWidth());
	            	}
	            	
	            	layoutPos = BorderLayout.EAST;
	            	orientInfo = m_UpperPanels.get(1);
					orientInfo.setOffsets(m_TotalW, miny);
					orientInfo.setFirst(false);
		        	w = orientInfo.getWidth();
		        	h = orientInfo.getHeight();
	            	m_SecondPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		        	m_TotalH = Math.max(m_TotalH, h);
		        	m_TotalW += w;

	            } else {
		        	// Two similar upper groups form the top row and up to two lower groups form a
		        	// row below it. The lower row starts at the upper row's height, and the total
		        	// width is whichever row is wider.
		        	layoutPos = BorderLayout.SOUTH;
	            	orientInfo = m_UpperPanels.get(0);
					orientInfo.setOffsets(minx, miny);
		        	m_TotalW = orientInfo.getWidth();
		        	m_TotalH = orientInfo.getHeight();
		        	m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);;
	
		        	orientInfo = m_UpperPanels.get(1);
					orientInfo.setOffsets(m_TotalW, miny);
		        	m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());        	
		        	m_TotalW += orientInfo.getWidth();
	
	            	orientInfo = m_LowerPanels.get(0);
					orientInfo.setOffsets(minx, m_TotalH);
					orientInfo.setFirst(false);
		        	w = orientInfo.getWidth();
		        	h = orientInfo.getHeight();
	
		        	if (lowerCnt > 1) {
		            	orientInfo = m_LowerPanels.get(1);
						orientInfo.setOffsets(w, m_TotalH);
						orientInfo.setFirst(false);
			        	w += orientInfo.getWidth();
			        	h = Math.max(h, orientInfo.getHeight());
		            }
		        	m_TotalH += h;
		        	m_TotalW = Math.max(m_TotalW, w);
	            	m_SecondPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	            }	
        	}				

    		// Any third upper group, and a third lower group not already in the row beneath a
    		// single upper group, go into an extra column at x = m_TotalW, with the lower one
    		// below the upper one.
    		h = 0;
    		// Both accumulators are reset so the extra column measures only the third groups.
    		w = 0;
    		
        	if (upperCnt > 2) {
            	OrientationInfo orientInfo = m_UpperPanels.get(2);
				// h is still 0 here, so a third upper group sits at the top of the extra column at
				// x = the width so far.
				orientInfo.setOffsets(m_TotalW, h);
				h = orientInfo.getHeight();
				w = orientInfo.getWidth();
        	}
        	// A third lower group below a single upper group was already placed in that group's
        	// lower row, so it is excluded here.
        	if (lowerCnt > 2 && upperCnt != 1) {
            	OrientationInfo orientInfo = m_LowerPanels.get(2);
				orientInfo.setOffsets(m_TotalW, h);
				// A third lower group placed under a third upper group moves to the second
				// container; when it is alone in the column its m_First flag is left unchanged.
				if (h > 0)
					orientInfo.setFirst(false);
				h += orientInfo.getHeight();
				w = Math.max(w, orientInfo.getWidth());
        	}
    		// The extra column widens the total by its widest group and raises the height only if
    		// the column is taller.
    		m_TotalH = Math.max(m_TotalH, h);
    		m_TotalW += w;	    	
        }

		return layoutPos;
	}

	/**
	 * Gives the button the scaled thumbnail for its selected, pressed and rollover-selected states
	 * and the blank tile otherwise. Its minimum, preferred and maximum sizes are fixed to w by h
	 * so grid cells match the thumbnails, and it starts selected so every panel is included until
	 * clicked off. The client property is a look-and-feel hint read outside this class.
	 */
	private void setButtonImage(final BufferedImage pressed, final BufferedImage unpressed, 
			                    final JToggleButton button, final int h, final int w) {
		final ImageIcon pressedIcon = new ImageIcon(pressed);
		final ImageIcon icon = new ImageIcon(unpressed);
	    button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
	    button.setSelectedIcon(pressedIcon);
	    button.setPressedIcon(pressedIcon);
	    button.setRolloverSelectedIcon(pressedIcon);
	    button.setIcon(icon);
	    button.setMinimumSize(new Dimension(w, h));
	    button.setPreferredSize(new Dimension(w, h));
	    button.setMaximumSize(new Dimension(w, h));
	    button.setSelected(true);
	}
    
	@Override
    protected void onOK() {
        // Only closes the dialog; the selection stays in the buttons and groups, where
        // getPrintableImages reads it afterwards.
        dispose();
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }
    
    public boolean colorImage() {
    	return m_ColorsCB.isSelected();
    }
    
    /**
     * Null until getPrintableImages has run.
     */
    public double[][] getPrintablePanelInfos() {
    	return m_PanelInfos;
    }
    
    /**
     * Turns the dialog choices into output images. Each group first narrows its panels with
     * oraganizeSelection, and groups left with nothing are dropped for good, so a second call sees
     * only the survivors. setupOrientations is then rerun for the new offsets. With single-image
     * output every group paints into one canvas of m_TotalW+BORDER by m_TotalH+BORDER; otherwise
     * each group, or each division of a range group, becomes its own image. pm is used without a
     * null check.
     */
    public Vector<BufferedImage> getPrintableImages(final ProgressMonitor pm) {
    	final boolean colorImg = m_ColorsCB.isSelected();
        final boolean singleImg = m_SingleImageCB.isSelected();
        // 12-bit grayscale is used only when saving without color; printing produces 8-bit gray or
        // RGB.
        final boolean shortImg = !m_Print && !colorImg;
    	// These flags must be read before setupOrientations below, because getWidth, getHeight and
    	// getShortImage consult them when sizing and painting.
    	m_ScaleOption = m_LargeImagesCB.isSelected();
    	m_FontsOption = m_LargeFontsCB.isSelected();
    	
    	final Vector<BufferedImage> outputImages = new Vector<BufferedImage>();

    	// Organize the panel selections
    	Vector<OrientationInfo> infos = new Vector<OrientationInfo>();
    	for (OrientationInfo info : m_UpperPanels) {
    		// Returns true when no panel of the group is selected; such groups are left out of the
    		// new vector.
    		final boolean noneSelected = info.oraganizeSelection();
    		if (noneSelected == false)
    			infos.add(info);
    	}
    	m_UpperPanels = infos;
    	
    	infos = new Vector<OrientationInfo>();
    	for (OrientationInfo info : m_LowerPanels) {
    		final boolean noneSelected = info.oraganizeSelection();
    		if (noneSelected == false)
    			infos.add(info);
    	}
    	m_LowerPanels = infos;
    	
    	// Recalculate new sizes after removing some of the panels
    	setupOrientations();

    	// Both stay null unless single-image output is chosen, in which case every group draws
    	// into graph at its own offset.
    	Graphics2D graph = null;
    	BufferedImage outputImage = null;
    	
    	// Create the image if all panels will be printed on one image
    	if (singleImg) {
    		// The canvas type follows the same priority as the flags above: 12-bit when saving
    		// gray, then RGB, then 8-bit gray.
    		pm.setNote(ResImg3D.L_SAVE2D_ALLOCATING);
	        if (shortImg)
		        outputImage = ImageTools.createGrayscaleImage(m_TotalW+BORDER, m_TotalH+BORDER, 12);
	        else if (colorImg)
	        	outputImage = new BufferedImage(m_TotalW+BORDER, m_TotalH+BORDER, BufferedImage.TYPE_INT_RGB);
	        else
	        	outputImage = new BufferedImage(m_TotalW+BORDER, m_TotalH+BORDER, BufferedImage.TYPE_BYTE_GRAY);
	        graph = outputImage.createGraphics();
    	}
    	
    	// Calculate number of panels desired
    	int infoc = 0;
    	// In division mode each range group contributes m_Division entries and every other group
    	// contributes one, e.g. a range group divided into 3 plus a plain group gives 4. Otherwise
    	// there is one entry per group, or a single entry for the composite.
    	if (m_SpecifyRange.isSelected()) {
    		int c = 0;
    		for (OrientationInfo info : m_UpperPanels)
    			if (info.m_RangeSpecified == true)
    				c += info.m_Division;
    			else
    				++c;
    		for (OrientationInfo info : m_LowerPanels)
    			if (info.m_RangeSpecified == true)
    				c += info.m_Division;
    			else
    				++c;
    		m_PanelInfos = new double[c][];
    	} else
			m_PanelInfos = singleImg ? new double[1][] : new double[m_UpperPanels.size()+m_LowerPanels.size()][];
    	
    	// Upper groups are processed before lower ones, which fixes the order of the separate
    	// output images and of m_PanelInfos.
    	Vector<OrientationInfo>[] pans = new Vector[2];
    	pans[0] = m_UpperPanels;
    	pans[1] = m_LowerPanels;
    	
    	int c;
    	for (Vector<OrientationInfo> pan : pans) {
    		// c is the 1-based position of the group within its vector and is used only for the
    		// progress note.
    		c = 1;
	    	for (OrientationInfo info : pan) {
	    		if (pan == m_UpperPanels)
	    			pm.setNote(ResImg3D.L_SAVE2D_GETTING_UPPER + " " + c + "/" + pan.size());
	    		else
	    			pm.setNote(ResImg3D.L_SAVE2D_GETTING_LOWER + " " + c + "/" + pan.size());
	    		// A range group is split into m_Division images. sp tracks the first slice index
	    		// of the next image, and ep is the length of the exclusion map.
	    		if (m_SpecifyRange.isSelected() && info.m_RangeSpecified == true) {
	    			int sp = 0;
	    			final int ep = info.m_NotIncluded.length;
	    			final int slotsPerImage = info.m_Rows * info.m_Cols;
	    			for (int i=0;i<info.m_Division;++i) {
			    		boolean hassome = false;
	    				// Moves sp to the first included slice at or after it, so an image never
	    				// starts on an excluded position.
	    				for (int k=sp;k<ep;++k) {
	    					if (info.m_NotIncluded[k] == false) {
	    						hassome = true;
	    						sp = k;
	    						break;
	    					}
	    				}
	    				// When no included slices remain, the remaining divisions are skipped and
	    				// their m_PanelInfos entries stay null.
	    				if (hassome == false) break;
	    	        	// sp is passed as startpos, so the image covers the m_Rows * m_Cols
	    	        	// included slices starting there.
	    	        	final BufferedImage bi = info.getShortImage(shortImg, colorImg, singleImg, pm, sp);
	    	        	
	    	            if (singleImg) { 
	    	                graph.drawImage(bi, info.getOffsetX(), info.getOffsetY(), null);
	    	            } else {	            	
	    	            	outputImages.add(bi);
	    	            }
	    	            
		    			// Advances sp just past slotsPerImage included slices. E.g. with 2x2 slots
		    			// and slices 0..9 all included, the images start at 0, 4 and 8, and the
		    			// last one holds only two slices.
		    			int ic = 0;
	    				for (int k=sp;k<ep;++k) {
	    					if (info.m_NotIncluded[k] == false) { 
	    						++ic;
	    						if (ic == slotsPerImage) {
	    							sp = k+1;
	    							break;
	    						}
	    					}
	    				}
			            // Writes only while the array has room, because the count above can be
			            // smaller than the entries produced here.
			            if (infoc < m_PanelInfos.length)
			            	m_PanelInfos[infoc] = info.getPanelInfo(0);
			            ++infoc;
	    			}
	    		} else {
	    			// A plain group produces one image from its grid; its offsets matter only for
	    			// the composite, and panel infos are recorded only for separate images.
	    			final BufferedImage bi = info.getShortImage(shortImg, colorImg, singleImg, pm, 0);
	    			
		            if (singleImg) { 
		                graph.drawImage(bi, info.getOffsetX(), info.getOffsetY(), null);
		            } else {	            	
		            	outputImages.add(bi);
		            	m_PanelInfos[infoc] = info.getPanelInfo(0);
		            	++infoc;
		            }
	    		}
	    		++c;
	    	}
    	}
        // The composite is appended once, after all groups have drawn into it. Its single info
        // entry is the first remaining group's, overwriting any entry written above.
        if (singleImg) {
    		outputImages.add(outputImage);
	    	if (m_UpperPanels.size() > 0)
	        	m_PanelInfos[0] = m_UpperPanels.get(0).getPanelInfo(0);
	    	else if (m_LowerPanels.size() > 0)
	        	m_PanelInfos[0] = m_LowerPanels.get(0).getPanelInfo(0);
        }
        pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE);
    	return outputImages;
    }
    
    @Override
    protected void onCancel() {
        // Emptying both lists makes later getHideList calls return null and leaves
        // getPrintableImages nothing to render.
        m_UpperPanels.clear();
        m_LowerPanels.clear();
        dispose();
    }
    
    /**
     * Get exclusion map of the "CC" module for the cross-section modules.
     * 
     * @param moduleKey Module to request exclusion range for
     * @return Exclusion map of the "CC" module, if moduleKey is "CP" or "CA" and a range
     * is specified. Otherwise null. 
     */
    public boolean[] getReferenceHideList(final String moduleKey) {
    	// Only in division mode do CP and CA panels receive the CC group's exclusion map;
    	// paintPanelImage passes it on to paintCursors. Any other key, or plain mode, gives null.
    	if (m_SpecifyRange.isSelected() == false)
    		return null;
    	if (moduleKey.equals("CP") || moduleKey.equals("CA"))
    		return getHideList("CC");
    	return null;
    }
    
    /**
     * Get exclusion map of different modules.
     * 
     * @param moduleKey Module to request exclusion range for
     * @return Exclusion map of the module with the given key, or null if there
     * is no such module. 
     */
    public boolean[] getHideList(final String moduleKey) {
        // Returns the map of the first group whose key matches, upper groups before lower ones.
        // The array is the same one the range listener rewrites, and it is null for groups with no
        // division row.
        for (OrientationInfo i : m_UpperPanels) {
        	String key = i.getModuleKey();
        	if (key.equals(moduleKey)) {
        		return i.getNotIncludedList();
        	}
        }
        for (OrientationInfo i : m_LowerPanels) {
        	String key = i.getModuleKey();
        	if (key.equals(moduleKey)) {
        		return i.getNotIncludedList();
        	}
        }
        return null;
    }
    
    /**
     * Maps a module key to the integer type code stored in panel infos and passed to
     * snapshotTypeToString. Null or unknown keys give 0, PAR and PAL return the same codes as CR
     * and CL, and code 13 is the one the OrientationInfo constructor treats as having no division
     * row.
     */
    public static int getPanelType(final String mKey) {
    	if (mKey == null)
    		return 0;
    	if (mKey.equals("X"))
    		return 2;
    	if (mKey.equals("Y"))
    		return 1;
    	if (mKey.equals("Z"))
    		return 3;
    	if (mKey.equals("PA"))
    		return 5;
    	if (mKey.equals("PS"))
    		return 4;
    	if (mKey.equals("PP"))
    		return 6;
    	if (mKey.equals("CA"))
    		return 7;
    	if (mKey.equals("CP"))
    		return 8;
    	if (mKey.equals("CC"))
    		return 9;
    	if (mKey.equals("TA"))
    		return 10;
    	if (mKey.equals("CR"))
    		return 11;
    	if (mKey.equals("CL"))
    		return 12;
    	if (mKey.equals("PAR"))
    		return 11;
    	if (mKey.equals("PAL"))
    		return 12;
    	if (mKey.equals("R"))
    		return 13;
    	return 0;
    }
    
	/*
	 * Contains information about certain orientation for slice generation.
	 */
	public class OrientationInfo {
		/**
		 * Columns and rows of the group's thumbnail grid; addPanelGroup passes the column count
		 * first, and oraganizeSelection shrinks both to fit the selected panels.
		 */
		int m_DimX;
		int m_DimY;
		boolean m_WidthVary;
		/**
		 * The panels shown in the dialog; oraganizeSelection replaces this with only the chosen
		 * ones before rendering.
		 */
		IPrintablePanel[] m_Panels;
		/**
		 * One triple per panel, filled by getShortImage: type code, slice distance and thickness,
		 * or the type code and two zeros for renderer groups.
		 */
		double[][] m_PanelInfo;
		JToggleButton[] m_Buttons;
		/**
		 * True when the group belongs in the first container; setupOrientations clears it for
		 * groups placed in the second one.
		 */
		boolean m_First = true;
		boolean m_Renderer = false;
		boolean m_ScaledRenderer = false;
		
		// Slice offset on new image. Set after this OrientationInfo has been added to
		// the dialog so that dimensions are known.
		int m_OffsetX = 0;
		int m_OffsetY = 0;
		
		/**
		 * Division-mode grid of each output image and the number of images; the row, column and
		 * combo listeners keep them in step with the widgets.
		 */
		int m_Rows = 1;
		int m_Cols = 1;
		int m_Division = 1;
		
		/**
		 * Last text parsed from the range field.
		 */
		String m_Range = "";
		/**
		 * Starts true, is cleared for code-13 groups, and otherwise follows the group's checkbox
		 * in the division table.
		 */
		boolean m_RangeSpecified = true; 
		/**
		 * One flag per slice position 1..maxr at index position-1, where true means excluded;
		 * m_InclusionCount is the number of false entries.
		 */
		boolean[] m_NotIncluded;
		int m_InclusionCount;
		
		String m_ModuleKey;
		
		/**
		 * Stores the group, and for every key except code 13 adds one row of division widgets:
		 * checkbox, range field, image count, rows, columns and size label. Listeners keep
		 * m_NotIncluded, m_Rows, m_Cols and m_Division in step with that row. The key comes from
		 * panels[0], which addPanelGroup guarantees exists, and m_Controller and m_PixelSize are
		 * read here, so both must already be set.
		 */
		OrientationInfo(IPrintablePanel[] panels, int dimX, int dimY, boolean widthVary,
				        final boolean renderer, final boolean scaledRenderer) {
			m_DimX = dimX;
			m_DimY = dimY;
			m_WidthVary = widthVary;
			m_Panels = panels;
			m_PanelInfo = new double[m_Panels.length][];
			m_Renderer = renderer;
			m_ScaledRenderer = scaledRenderer;
			m_ModuleKey = panels[0].getModuleKey();
			
			int panelType = getPanelType(m_ModuleKey);
			if (panelType != 13) {
				String ptitle = ImgPrintEditor.snapshotTypeToString(panelType);
				JLabel titleLabel = new JLabel(ptitle);
				titleLabel.setAlignmentX(0f);
				
				// Calculate the number of slices available in the data range
				final double voxDist = m_Controller.getDistance(m_ModuleKey) / m_Controller.getPixelSize();
				final double current = m_Controller.getCurrentSlice(m_ModuleKey);
				final double total = m_Controller.getDataRange(m_ModuleKey);
				int maxr;
				// maxr counts the steps that fit below and above the current slice plus the
				// current one. E.g. a step of 4 slices, current slice 100 and range 400 give 25 +
				// 75 + 1 = 101. CC uses the exact step, while other modules round the step to a
				// whole slice first.
				if (m_ModuleKey.equals("CC"))
					maxr = (int)(current / voxDist) + (int)((total-current) / voxDist) + 1;
				else
					maxr = (int)(current / (int)(voxDist+0.5)) + (int)((total-current) / (int)(voxDist+0.5)) + 1;
				// Counts outside 1..1000000 fall back to a single position.
				if (maxr < 1 || maxr > 1000000) maxr = 1;
				// Picks a near-square grid for all positions: for 101, root 10 gives 10 rows,
				// 101/10 = 10 columns, and since 100 < 101 the columns grow to 11.
				int root = (int)(Math.sqrt(maxr));
				if (root == 0) root = 1;
				int tmp = maxr / root;
				if (tmp == 0) tmp = 1;
				int row = tmp;
				tmp = maxr / row;
				if (tmp == 0) tmp = 1;
				int columns = tmp;
				if ((columns * row) < maxr) ++columns;
	
				final JCheckBox rangeCheckBox = new JCheckBox(ptitle);
				m_DivisionPanelC2.add(rangeCheckBox);
				rangeCheckBox.setAlignmentX(0f);
				
				// The field starts with the whole range, e.g. "1-101", which matches the
				// all-included map set up below.
				final String range = "1-" + maxr;
				
		        final JPanel rangep = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		        final JLabel availableRange = new JLabel("(" + range + ") ");
		        final JTextField rangeTextField = new JTextField(range);
		        rangeTextField.setColumns(6);

		        availableRange.setAlignmentX(1f);
		        rangeTextField.setAlignmentX(1f);
		        
		        rangep.add(rangeTextField);
		        rangep.add(Box.createHorizontalGlue());
		        rangep.add(availableRange);
		        m_DivisionPanelC3.add(rangep);
		        
		        final JPanel divP = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		        // A group can be split into 1 to 10 images; the listener below maps the selected
		        // index to that count.
		        final String[] divs = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
			    final JComboBox divComboBox = new JComboBox(divs);
		        m_DivisionPanelC4.add(divComboBox);
		        divP.add(divComboBox);
		        divP.add(Box.createHorizontalStrut(1));
	
		        JLabel iwith = new JLabel(ResImg3D.L_IMAGES_WITH);
		        divP.add(iwith);
		        m_DivisionPanelC4.add(divP);
		      
		        final JTextField rowTextField = new JTextField("" + row);
		        rowTextField.setColumns(3);
		        m_DivisionPanelC5.add(rowTextField);
		        rowTextField.setAlignmentX(0f);

		        final JTextField colTextField = new JTextField("" + columns);
		        colTextField.setColumns(3);
		        m_DivisionPanelC6.add(colTextField);
		        colTextField.setAlignmentX(0f);
		        
		        final JLabel sizeLabel = new JLabel(getDivisionSize(panels[0], row, columns));
		        m_DivisionPanelC7.add(sizeLabel);
		        sizeLabel.setAlignmentX(0f);
		        
		        // The same array is captured by the checkbox listener, which enables or disables
		        // everything in it except the checkbox itself.
		        JComponent[] c = { titleLabel, rangeCheckBox, availableRange, rangeTextField, rangep, divComboBox, iwith, divP, 
		        		rowTextField, colTextField, sizeLabel };
				LayoutTools.makeSameSize(c, (short)2);
				
		        // setSelected fires no action event here; m_RangeSpecified is already true by
		        // default.
		        rangeCheckBox.setSelected(true);
		        
		        // Unticking excludes the group from division mode: its row widgets are disabled
		        // and m_RangeSpecified turns false, so sizing and rendering fall back to the
		        // thumbnail grid.
		        rangeCheckBox.addActionListener(new ActionListener() {
		        	public void actionPerformed(ActionEvent ae) {
			        	for (JComponent jc : c) {
		        			if ((jc instanceof JCheckBox) == false)
		        				jc.setEnabled(rangeCheckBox.isSelected());
		        			m_RangeSpecified = rangeCheckBox.isSelected();
			        	}
		        	}
		        });
		        
		        // Final copies for the listener classes below, which need maxr and the first
		        // panel.
		        final int fmaxr = maxr; 
		        final IPrintablePanel p = panels[0];
		        
		        // Starts with every position included, which is consistent with the initial
		        // "1-maxr" text, because the range listener only runs after an edit.
		        m_NotIncluded = new boolean[maxr];
		        m_InclusionCount = maxr;
		        
		        // Rebuilds the exclusion map from the range text after each edit. The text is a
		        // comma-separated list of numbers and from-to pairs, where a trailing open pair
		        // runs to maxr.
		        class RangeListener implements DocumentListener {
			        public volatile boolean dontcheck = false;
			        /**
			         * The parse is deferred with invokeLater so it runs after the current document
			         * change has finished notifying listeners.
			         */
			        private void checkRange(DocumentEvent e) {
			        	if (dontcheck) return;
			        	SwingUtilities.invokeLater(new Runnable() {
				        	public void run() {
				        		// Inverse of specified range
				        		String range = rangeTextField.getText();
				        		System.out.println(range);
				        		m_Range = range;
						        final int i = range.length();
				        		boolean rangeon = false;
						        // Starts from everything excluded, so only the positions named in
						        // the text become included.
						        for (int j=0;j<fmaxr;++j)
						        	m_NotIncluded[j] = true;
						        int firstno = -1;
						        // Trace of "1-3,5" with maxr 10: after 1 comes '-', opening a
						        // range, and the ++j of the loop skips it. 3 closes the range and
						        // includes 1..3, the ',' is skipped, and 5 at the end is included
						        // alone, leaving 4 included positions.
						        for (int j=0;j<i;++j) {
						        	char c = range.charAt(j);
						        	// Characters other than digits, ',' and '-' are ignored, and a
						        	// lone separator is passed over.
						        	if (Character.isDigit(c) || c == ',' || c == '-') {
						        		if (Character.isDigit(c)) {
						        			int no = -1;
						        			String n = new String();
						        			// Collects consecutive digits; afterwards j points at
						        			// the character following the number, or at the end of
						        			// the text.
						        			do {
						        				n += c;
						        				++j;
						        				if (j < i)
						        					c = range.charAt(j);
						        			} while (j < i && Character.isDigit(c));
						        			try {
						        				no = Integer.parseInt(n);
						        			} catch (NumberFormatException ex) {}
						        			// Invalid number, invalidate the edit 
						        			if (no < 1 || no > fmaxr) {
					        		       		// A number outside 1..maxr beeps and aborts before
					        		       		// m_InclusionCount is recomputed, leaving the map in
					        		       		// its partly rebuilt state.
					        		       		Toolkit.getDefaultToolkit().beep();
						        				return;
						        			}
						        			
						        			if (rangeon == false) {
						        				// Check if a range definition. 
						        				// All single numbers will be included.
						        				if (j < i && range.charAt(j) == '-') {
						        					// A number followed by '-' only opens a range;
						        					// nothing is marked until the closing number
						        					// arrives.
						        					firstno = no;
						        					rangeon = true;
						        					continue;
						        				}
						        				// A single number is included when it ends the text
						        				// or is followed by a comma.
						        				if (j == i || (j < i && range.charAt(j) == ',')) {
							        				m_NotIncluded[no-1] = false;
						        					continue;
						        				}
						        			} else {
						        				// Closes the range, including both ends; when the
						        				// first number is larger than the second, e.g.
						        				// "5-3", nothing is marked.
						        				for (int k=firstno;k<=no;++k)
						        					m_NotIncluded[k-1] = false;
						        				rangeon = false;
						        			}
						        		}
						        	}
						        }
				        		// An unclosed range such as "7-" includes 7 up to maxr.
				        		if (rangeon) {
				        			for (int k=firstno;k<=fmaxr;++k)
					        			m_NotIncluded[k-1] = false;
				        		}
				        		// The recount drives the division combo box, which splits this
				        		// count across images.
				        		m_InclusionCount = 0;
						        for (int j=0;j<fmaxr;++j)
						        	if (m_NotIncluded[j] == false)
						        		++m_InclusionCount;
						        
						        // Re-selecting the current index makes the combo box fire its
						        // action listener, which recomputes rows and columns for the new
						        // count.
						        if (m_InclusionCount > 0)
						        	divComboBox.setSelectedIndex(divComboBox.getSelectedIndex());
				        	}
				        });
		            }
		            public void insertUpdate(DocumentEvent e) {
		            	checkRange(e);
		            }
		            public void removeUpdate(DocumentEvent e) {
		            	checkRange(e);
		            }
		            public void changedUpdate(DocumentEvent e) {
		            	checkRange(e);
		            }
		        }
		        
		        rangeTextField.getDocument().addDocumentListener(new RangeListener());
		        
				// Keeps the row and column fields consistent: editing one derives the other so
				// that rows * cols covers every slice of one image.
				class MyDocumentListener implements DocumentListener {
			        public void MyDocumentListener() {}
			        public volatile boolean dontcheck = false;
			        private void checkRowCols(DocumentEvent e) {
			        	// dontcheck is checked synchronously, so text set programmatically while
			        	// it is true does not queue another pass.
			        	if (dontcheck) return;
			        	SwingUtilities.invokeLater(new Runnable() {
				        	public void run() {
				    	        // An unparsable or empty field counts as 1.
				    	        int rows = 1;
				    	        int cols = 1;
				    	        try {
				    	        	rows = Integer.parseInt(rowTextField.getText());
				    	        	cols = Integer.parseInt(colTextField.getText());
				    	        } catch (Exception ex) {}
				    	        final int div = divComboBox.getSelectedIndex() + 1;
				    			// nmax is the number of slices per image, rounded up, e.g. 101
				    			// included slices in 2 images give 51.
				    			int nmax = m_InclusionCount / div;
				    			if ((nmax*div) < m_InclusionCount) ++nmax;
			
				    			// Clamps both values to 1..nmax before deriving the other.
				    			if (rows < 1) rows = 1;
				    			if (cols < 1) cols = 1;
				    			if (rows > nmax) rows = nmax;
				    			if (cols > nmax) cols = nmax;
				    			
				    			// When rows change, the columns follow, e.g. rows 5 with nmax 101
				    			// give 101/5 = 20 columns, raised to 21 because 100 < 101; a
				    			// column change derives the rows instead.
				    			if (e.getDocument().equals(rowTextField.getDocument())) {
				    				// Row counnt changed
				    				cols = nmax / rows;
				    				if (cols < 1) cols = 1;
				    				if (cols*rows < nmax) ++cols;
				    			} else {
				    				// Column count changed
				    				rows = nmax / cols;
				    				if (rows < 1) rows = 1;
				    				if (cols*rows < nmax) ++rows;
				    			}
				    			
				    			sizeLabel.setText(getDivisionSize(p, rows, cols));
				    			// Update the text fields without triggering this listener
				    			dontcheck = true;
				    			// The fields are rewritten with the clamped values while dontcheck
				    			// suppresses the resulting document events.
				    			final int frows = rows;
				    			final int fcolumns = cols;
				        		rowTextField.setText("" + frows);
				        		colTextField.setText("" + fcolumns);
				    			dontcheck = false;
				    			// The group state used by getWidth, getHeight and getShortImage
				    			// changes only here and in the combo listener.
				    			m_Rows = rows;
				    			m_Cols = cols; 
				        		m_Division = div;
				        	}
				        });
		            }
		            public void insertUpdate(DocumentEvent e) {
		            	checkRowCols(e);
		            }
		            public void removeUpdate(DocumentEvent e) {
		            	checkRowCols(e);
		            }
		            public void changedUpdate(DocumentEvent e) {
		            	checkRowCols(e);
		            }
		        }
		        
		        // One listener instance serves both fields, so its dontcheck flag silences both
		        // during programmatic updates.
		        final MyDocumentListener rowcol = new MyDocumentListener();
				rowTextField.getDocument().addDocumentListener(rowcol);
				colTextField.getDocument().addDocumentListener(rowcol);
				
			    // Sets the number of images and recomputes a near-square grid for the slices per
			    // image.
			    divComboBox.addActionListener(new ActionListener() {
			        public void actionPerformed(ActionEvent ae) {
	    	        	int div, sel = divComboBox.getSelectedIndex();
	    	        	// The image count is capped at the number of included slices, e.g.
	    	        	// choosing 5 with 3 included slices resets the index to 2, meaning 3
	    	        	// images.
	    	        	if (sel + 1> m_InclusionCount) {
	    	        		sel = m_InclusionCount - 1;
	    	        		divComboBox.setSelectedIndex(sel);	    	        		
	    	        	}
    	        		// The index is turned into a count of at least 1.
    	        		if (++sel < 1)
    	        			sel = 1;
    	        		div = sel;
	    	            int nmax = m_InclusionCount / div;  
	    	
	    	            if ((nmax*div) < m_InclusionCount) ++nmax;
	    	            
	    	            // Same near-square rule as the constructor, e.g. 101 slices in 2 images
	    	            // give nmax 51, 7 rows and 51/7 = 7 columns, raised to 8.
	    	            int root = (int)Math.sqrt(nmax);
	    	            if (root == 0) root = 1;
	    	            int tmp = nmax / root;
	    	            if (tmp == 0) tmp = 1;
	    	            final int row = tmp;
	    	            tmp = nmax / row;
	    	            if (tmp == 0) tmp = 1;
	    	            int columns = tmp;
	    	            if ((columns * row) < nmax) ++columns;
	    	            
		    			// The fields are set with the row and column listener silenced so that its
		    			// derivation does not override this grid.
		    			rowcol.dontcheck = true;
		    			rowTextField.setText("" + row);
		    			colTextField.setText("" + columns);
		    			rowcol.dontcheck = false;
		    	        sizeLabel.setText(getDivisionSize(p, row, columns)); 
		    			m_Rows = row;
		    			m_Cols = columns; 
		        		m_Division = div;
		        		// More than one image per group cannot be drawn into a single composite,
		        		// so the single-image option is unticked and locked.
		        		if (m_Division > 1) {
		        			m_SingleImageCB.setSelected(false);
		        			m_SingleImageCB.setEnabled(false);
		        		} else
		        			m_SingleImageCB.setEnabled(true);
		    			
			        }
			    });
			    
			    // Initial grid matching the text fields, while m_Division stays 1.
			    m_Rows = row;
    			m_Cols = columns;
    			m_Range = rangeTextField.getText();
		        // Each new row is added disabled, matching the initially selected "as shown"
		        // choice.
		        enableAllChildren(m_DivisionPanel, false);				
			} else
				m_RangeSpecified = false;
		}
		
		public String getModuleKey() {
			return m_ModuleKey;
		}
		
		public boolean[] getNotIncludedList() {
			return m_NotIncluded;
		}
		
        /**
         * Converts the pixel size of one division image to millimetres, e.g. 200 px wide panels in
         * 3 columns at 0.2 mm per pixel give 120 mm.
         */
        private String getDivisionSize(final IPrintablePanel p, final int rows, final int cols) {
        	final BufferedImage i = p.getImage(); 
        	final int w = i.getWidth();
        	final int h = i.getHeight();
        	final int mmw = (int)((w*cols)*m_PixelSize); 
        	final int mmh = (int)((h*rows)*m_PixelSize);
        	return mmw + " " + ((char)0xd7) + " " + mmh + " mm";
        }
		
		/**
		 * Null until getShortImage has filled the entry for that index.
		 */
		public double[] getPanelInfo(final int panel) {
			return m_PanelInfo[panel];
		}
		
		/**
		 * Width in pixels this group needs in the output, including BORDER per cell, and doubled
		 * when large images are chosen. Renderer groups use the first panel's image, optionally
		 * scaled so that its longer side equals m_DataDim; range groups use the division grid;
		 * plain groups use the thumbnail grid.
		 */
		public int getWidth() {
			if (m_Renderer) {
				int width = m_Panels[0].getImage().getWidth();
				// Scaling renderer example: 300x400 with m_DataDim 512 gives a scale of 1.28 and a
				// width of 384, plus BORDER for 390.
				if (m_ScaledRenderer) {
					int height = m_Panels[0].getImage().getHeight();
					int scaleDim = width;
					if (height > width) scaleDim = height;
					final double scale = (double)m_DataDim / (double)scaleDim;
					width = (int)((width * scale) + 0.5);
				}
				return width + BORDER;
			}
			int width = 0;
			// In division mode with this group's checkbox ticked, the width follows m_Cols rather
			// than the panel grid.
			if (m_SpecifyRange.isSelected() && m_RangeSpecified == true) {
				// For varying widths, each slot takes the widest included slice among the first
				// m_Rows * m_Cols positions, with the controller reporting each slice's width.
				if (m_WidthVary) {
					final double pixelSize = m_Controller.getPixelSize(); 
					final double oldpos = m_Controller.getCurrentSlice(m_ModuleKey);
					final double focuspos = oldpos * pixelSize;
					final double maxpos = pixelSize * m_Controller.getDataRange(m_ModuleKey);
					final double dist = m_Controller.getDistance(m_ModuleKey);
					final int maxsteps = (int)(maxpos / dist);
					final int focusstep = (int)(focuspos / dist);
					// Slice positions start at the focus position modulo the step, so the focus
					// slice lands on one of the regular steps.
					double pos = focuspos - focusstep * dist;
					if (pos < 0) pos += dist;
					int maxW = 0;
					int index = 0;
					l1:
					for (int i=0;i<m_Rows;++i)
						for (int j=0;j<m_Cols;++j) {
							// Stops at the end of the exclusion map when the grid has more slots
							// than positions.
							if (index >= m_NotIncluded.length) break l1;
							if (m_NotIncluded[index] == false) {
								// The position in millimetres is converted to the nearest slice
								// index for the width query.
								int w = m_Controller.getSliceWidth((int)((pos/pixelSize)+0.5), m_ModuleKey);
								if (w > maxW) maxW = w;
							}
							pos += dist;
							++index;
						}
					// Every column gets the widest slice plus BORDER, so the cells stay aligned.
					width = (maxW + BORDER) * m_Cols;
				} else {
					int w = m_Panels[0].getImage().getWidth();
					width = (w + BORDER) * m_Cols;
				}
			} else {
				// Plain varying widths use the widest grid row, e.g. widths 200, 250 and 180 in 2
				// columns give rows of 456 and 186, so 456.
				if (m_WidthVary) {
					int rowWidth = 0;
					int maxRowWidth = 0;
					for (int i=0;i<m_DimY;++i) {
						for (int j=0;j<m_DimX;++j) {
							int index = i * m_DimX + j;
							if (index < m_Panels.length)
								rowWidth += m_Panels[index].getImage().getWidth() + BORDER;
						}
						if (maxRowWidth < rowWidth)
							maxRowWidth = rowWidth;
						rowWidth = 0;
					}
					// Otherwise every column is as wide as the first panel.
					width = maxRowWidth;
				} else
					width = m_DimX * (m_Panels[0].getImage().getWidth() + BORDER);
			}
			// Doubling here matches the 2x upsampling done in paintPanelImage.
			return m_ScaleOption ? width * 2 : width;
		}
		
		/**
		 * Height counterpart of getWidth: renderer groups scale like getWidth, while other groups
		 * multiply the first panel's height plus BORDER by m_Rows in range mode or by m_DimY
		 * otherwise.
		 */
		public int getHeight() {
			if (m_Renderer) {
				int height = m_Panels[0].getImage().getHeight();
				if (m_ScaledRenderer) {
					int width = m_Panels[0].getImage().getWidth();
					int scaleDim = width;
					if (height > width) scaleDim = height;
					final double scale = (double)m_DataDim / (double)scaleDim;
					height = (int)((height * scale) + 0.5);
				}
				return height + BORDER;
			}
			int h = 0;
			if (m_SpecifyRange.isSelected() && m_RangeSpecified == true) {
				final int ph = m_Panels[0].getImage().getHeight();
				h = (ph + BORDER) * m_Rows;
			} else
				h = m_DimY * (m_Panels[0].getImage().getHeight() + BORDER);
			return m_ScaleOption ? h * 2 : h;
		}
		
		public void setFirst(boolean first) {
			m_First = first;
		}
		
		public boolean isRenderer() {
			return m_Renderer;
		}
		
		public void setOffsets(int x, int y) {
			m_OffsetX = x;
			m_OffsetY = y;
		}
		
		public int getOffsetX() {
			return m_OffsetX;
		}
		
		public int getOffsetY() {
			return m_OffsetY;
		}
		
		public void setButtons(JToggleButton[] buttons) {
			m_Buttons = buttons;
		}
		
		/**
		 * Replaces m_Panels with the chosen panels and returns true when none remain. In range
		 * mode only the controller's focus panel is kept, and the slices come from the exclusion
		 * map; otherwise the pressed buttons decide, so setupDialog must have run to create
		 * m_Buttons.
		 */
		public boolean oraganizeSelection() {
			Vector<IPrintablePanel> v = new Vector<IPrintablePanel>();
			boolean noneSelected = false;
			
			// Range mode keeps a single panel because getShortImage repaints that one panel at
			// each slice position.
			if (m_SpecifyRange.isSelected() && m_RangeSpecified == true) {
				final SliceController.Grid grid = m_Controller.getPanelGrid(m_ModuleKey);
				v.add(m_Panels[grid.getFocus()]);
			} else {
				for (int i=0;i<m_Buttons.length;i++) {
					if (m_Buttons[i].isSelected())
						v.add(m_Panels[i]);
				}
			}
			final int selectCnt = v.size();

			if (selectCnt == 0)
				noneSelected = true;
			else {		
				m_Panels = new IPrintablePanel[selectCnt];
				for (int i=0;i<v.size();i++)
					m_Panels[i] = v.get(i);
				
				// The grid keeps its column count when possible, e.g. with 3 columns, 5 selected
				// panels give 2 rows, while 2 selected give 2 columns in 1 row.
				if (selectCnt <= m_DimX) {
					m_DimX = selectCnt;
					m_DimY = 1;
				} else {
					m_DimY = (int)Math.ceil((double)selectCnt / m_DimX);
				}
			}
			return noneSelected;
		}
		
		/**
		 * Renders this group into a new image sized by getWidth and getHeight, plus BORDER on each
		 * axis when it is not part of the composite. Renderer groups draw one image. Range groups
		 * step the controller through slice positions from startpos and repaint the first panel at
		 * each one. Plain groups paint each panel in grid order. m_PanelInfo is filled along the
		 * way, and for non-renderer groups the SlicePanel static print settings are set back to 1,
		 * 14 and 12 at the end.
		 */
		public BufferedImage getShortImage(final boolean shortImage, final boolean color,
				                      final boolean singleImage, final ProgressMonitor pm, final int startpos) {
			int w = getWidth(); 
			int h = getHeight(); 
			if (!singleImage) { w += BORDER; h += BORDER; } 
			BufferedImage outputImage;
	        // Color takes priority when both color and short flags are set.
	        if (color)
	        	outputImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	        else if (shortImage)
		        outputImage = ImageTools.createGrayscaleImage(w, h, 12);
	        else
	        	outputImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		    final Graphics2D graph = outputImage.createGraphics();
			graph.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					               RenderingHints.VALUE_ANTIALIAS_ON);
			graph.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				                   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			int index = 0;
			IPrintablePanel panel = null;
	        BufferedImage image = null;
	        // The first cell starts BORDER pixels in, or 1.5 * BORDER (9 px) with large images.
	        int posX = m_ScaleOption ? (BORDER*3)/2 : BORDER;
	        int posY = m_ScaleOption ? (BORDER*3)/2 : BORDER;
			if (m_Renderer) {
				// NOTE: Scale/sliced renderer does not set slice index
	            m_PanelInfo[index] = new double[3];
	            // Renderer infos carry only the type code; distance and thickness are left at 0.
	            m_PanelInfo[index][0] = getPanelType(m_ModuleKey);
	            m_PanelInfo[index][1] = 0;
	            m_PanelInfo[index][2] = 0;
	            
				if (shortImage)
					image = m_Panels[0].getImage16();
				else
					image = m_Panels[0].getImage();
				// Scales the longer side to m_DataDim, e.g. 300x400 with 512 becomes 384x512,
				// matching getWidth and getHeight.
				if (m_ScaledRenderer) {
					final double scale = (double)m_DataDim / (double)Math.max(image.getWidth(), image.getHeight());
					image = ImageTools.scaleImage(image, scale, AffineTransformOp.TYPE_BILINEAR);
				}
				graph.drawImage(image, posX, posY, null);
			} else {
    			// Pixels per millimetre for the scale bars, doubled with large images, e.g. 0.2 mm
    			// pixels give 5, or 10.
    			final double mmUnit = (m_ScaleOption) ? (1d/m_PixelSize) * 2d : 1d/m_PixelSize;
	        	final double scale = m_ScaleOption ? 2d : 1d;
	        	// The print scale is static state shared with SlicePanel; paintPanelImage passes
	        	// it to paintCursors, and it is set back to 1 below.
	        	if (m_ScaleOption)
	        		SlicePanel.m_PrintScale = 2d;
	        	// Doubled fonts apply here only to 8-bit and color output; the 12-bit path sets
	        	// its fonts inside paintPanelImage.
	        	if (!shortImage && m_FontsOption) {
	        		float fs = graph.getFont().getSize();
	        		graph.setFont(graph.getFont().deriveFont(fs * 2f));
	        		SlicePanel.m_OrientationLabelSize = 28f;
	        		SlicePanel.m_MeasurementLabelSize = 24f;
	        	}
				// Cell size comes from the first panel, doubled with large images, and sets the
				// row step for both modes.
				panel = m_Panels[0];
				int iw = panel.getImage().getWidth();
				int ih = panel.getImage().getHeight();
	        	if (m_ScaleOption) {
	        		iw *= 2; ih *= 2;
	        	}
				if (m_SpecifyRange.isSelected() && m_RangeSpecified == true) {
					double curpos = 0;
					// With varying widths, the cell width is the per-column share of the total
					// width less BORDER, e.g. 618 / 3 - 6 = 200.
					int j;
			    	if (m_WidthVary)
			    		iw = (w / m_Cols) - BORDER;
					// Switches the controller into full-range print mode; the three calls after
					// the loop restore the mode and the original slice.
					m_Controller.setGenerationState(false);
			    	m_Controller.setFullRangePrint(true);
					final double pixelSize = m_Controller.getPixelSize(); 
					final double oldpos = m_Controller.getCurrentSlice(m_ModuleKey);
					final double focuspos = oldpos * pixelSize;
					final double maxpos = pixelSize * m_Controller.getDataRange(m_ModuleKey);
					final double dist = m_Controller.getDistance(m_ModuleKey);
					// zeropos is the focus position modulo the step, e.g. a focus at 20 mm with a
					// 3 mm step gives 6 steps and a zeropos of 2 mm.
					final int focusstep = (int)(focuspos / dist);
					double zeropos = focuspos - focusstep * dist;
					if (zeropos < 0) zeropos += dist;
		            m_PanelInfo[index] = new double[3];
		            m_PanelInfo[index][0] = getPanelType(m_ModuleKey);
		            m_PanelInfo[index][1] = m_Controller.getDistance(m_ModuleKey);
		            m_PanelInfo[index][2] = panel.getThickness();
		            // The first slice of this image sits startpos steps above zeropos, e.g. 2 + 3
		            // * 4 = 14 mm.
		            curpos = zeropos + dist * startpos;
		    		if (curpos < 0) curpos = 0;
		    		System.out.println("ViewSaveDlg:getShortImage:zeropos:" + ((float)zeropos) +
			    			        	 ":curpos:"  + ((float)curpos) + 
			    			        	 ":maxpos:"  + ((float)maxpos) +
			        			         ":focuspos:"  + ((float)focuspos));
					
					// Fills the m_Rows by m_Cols grid of this image from consecutive included
					// positions.
					l1:
					for (int i=0;i<m_Rows;++i) {
						for (j=0;j<m_Cols;++j) {
							// Ends the whole image once the exclusion map runs out, leaving the
							// remaining cells empty.
							if ((startpos + index) >= m_NotIncluded.length) break l1;
							boolean foundimage = false;
							// Skips excluded positions while still advancing curpos and index, so
							// each index stays tied to its position in the map.
							do {
								if (m_NotIncluded[startpos + index] == false) {
									if (pm != null) {
										String note = ResImg3D.MSG_GENERATING_SNAPSHOT + " " +
								          			  (m_ModuleKey) + " " + (index + 1) + "/" + (m_Rows*m_Cols); 
										pm.setNote(note);
									}
									// Positions at or beyond the data range still take a cell and
									// advance posX, but nothing is painted there.
									if (curpos < maxpos) {
			    						// Moves the controller to the nearest slice, e.g. 14 mm at
			    						// 0.2 mm per pixel gives slice 70.
			    						m_Controller.sliceChange((int)((curpos/pixelSize)+0.5), m_ModuleKey, false);
			    						// Position numbers given to the panel are 1-based map
			    						// indices.
			    						panel.setFullRangePrintPosition(startpos + index + 1);
			    						
				        		        // Paint
				        		        paintPanelImage(panel, shortImage, color, posX, posY, scale, mmUnit, graph,
			        		        			        m_ScaleOption, m_FontsOption, m_PixelSize,
			        		        			        getReferenceHideList(panel.getModuleKey()));
			    					}
									// Large images double the gap as well as the cell.
									posX += iw + (m_ScaleOption ? BORDER*2 : BORDER);
									foundimage = true;
								}
								curpos += dist;
								++index;
							} while (foundimage == false && (startpos + index) < m_NotIncluded.length);
						}
						// Each new grid row returns to the first column offset and moves down by
						// one cell height plus the gap.
						posX = m_ScaleOption ? (BORDER*3) / 2 : BORDER;
						posY += ih + (m_ScaleOption ? BORDER*2 : BORDER);
					}	
			    	m_Controller.setFullRangePrint(false);
					// The original slice is restored after all cells are drawn; oldpos is
					// truncated to an int here.
					m_Controller.sliceChange((int)oldpos, m_ModuleKey, false);
					m_Controller.setGenerationState(true);
				} else {
					// Plain mode walks the thumbnail grid, and indices past the last panel leave
					// their cells empty.
					for (int i=0;i<m_DimY;++i) {
						for (int j=0;j<m_DimX;++j) {	
							if (index < m_Panels.length) {
								panel = m_Panels[index];
								// The type key comes from the first panel only when it is an
								// IScrollablePanel; otherwise it stays null, and getPanelType
								// gives 0.
								String moduleKey = null;
								if (m_Panels[0] instanceof IScrollablePanel)
									moduleKey = ((IScrollablePanel)m_Panels[0]).getModuleKey();
								
								if (pm != null) {
									pm.setNote(ResImg3D.MSG_GENERATING_SNAPSHOT + " " + moduleKey + " " + 
											   (index + 1) + "/" + m_Panels.length);
								}
				                m_PanelInfo[index] = new double[3];
								m_PanelInfo[index][0] = getPanelType(moduleKey);
				                m_PanelInfo[index][1] = m_Controller.getDistance(m_ModuleKey);
				                m_PanelInfo[index][2] = m_Panels[0].getThickness();
				        		paintPanelImage(panel, shortImage, color, posX, posY, scale, mmUnit, graph,
				        			            m_ScaleOption, m_FontsOption, m_PixelSize,
				        			            getReferenceHideList(panel.getModuleKey()));
				        		// With varying widths each cell advances by that panel's own
				        		// width; otherwise by the shared cell width.
				        		int cw = m_WidthVary ? (m_ScaleOption ? panel.getImage().getWidth() * 2 : panel.getImage().getWidth()) : iw;
				        		posX += cw  + (m_ScaleOption ? BORDER*2 : BORDER);
							}
							++index;
						}
						posX = m_ScaleOption ? (BORDER*3) / 2 : BORDER;
						posY += ih + (m_ScaleOption ? BORDER*2 : BORDER);
					}
				}
    			// Restores the static print settings before the labels are drawn.
    			SlicePanel.m_PrintScale = 1d;
    			SlicePanel.m_OrientationLabelSize = 14f;
    			SlicePanel.m_MeasurementLabelSize = 12f;	        			
			}
        	// Paint orientation labels
			if (m_Renderer == false) {
	        	// The labels are drawn once across the whole image using the panel variable, which
	        	// now holds the last panel painted, or the first panel in range mode.
	        	if (m_FontsOption) {
	        		SlicePanel.m_OrientationLabelSize = 28f;
	        		SlicePanel.m_MeasurementLabelSize = 24f;
	        	}
	        	panel.paintOrientationLabels(graph, outputImage.getWidth(), outputImage.getHeight());
    			SlicePanel.m_OrientationLabelSize = 14f;
    			SlicePanel.m_MeasurementLabelSize = 12f;
			}
		    return outputImage;
		}
	}
	
	/**
	 * Draws one panel at (posX,posY) into graph together with its millimetre scales, cursors and
	 * accessories. For 8-bit or color output everything is drawn straight into graph. For 12-bit
	 * output the panel data is widened by 16 into a TYPE_USHORT_GRAY scratch image, the overlays
	 * are painted there at its origin, and the result is narrowed by 16 into a 12-bit image that
	 * is then drawn at the position.
	 */
	public static void paintPanelImage(final IPrintablePanel panel,
			final boolean shortImage,
			final boolean color,
			final int posX,
			final int posY,
			final double scale,
			final double mmUnit,
			final Graphics2D graph,
			final boolean scaleOption,
			final boolean fontsOption,
			final double pixelSize,
			final boolean[] referenceHideList) {
		
        BufferedImage image = null;
        
		if (shortImage)
			image = panel.getImage16();
		else
			image = panel.getImage();
		
		int w = image.getWidth();
		int h = image.getHeight();
		
    	// Large images double the panel with bilinear interpolation, e.g. 256x256 becomes 512x512,
    	// which matches the doubled sizes from getWidth and getHeight.
    	if (scaleOption) {
    		w *= 2; h *= 2;
    		BufferedImage dub;
	        if (shortImage)
		        dub = ImageTools.createGrayscaleImage(w, h, 12);
	        else
	        	dub = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		    Graphics2D gd2 = dub.createGraphics();
	        gd2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
	        		             RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	        gd2.drawImage(image, 0, 0, w, h, null);
	        gd2.dispose();
	        image = dub;
    	}
    	
		Graphics2D bg2 = graph;
	    BufferedImage simage = null;
	    short[] ddata = null;
	    short[] bbdata = null;
				        	
	    if (shortImage) {				        		
	    	// 12-bit Integer data to be converted to 16-bit short
	    	BufferedImage bulle = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
	    	// bbdata holds the widened copy, and ddata is the 12-bit raster that receives the
	    	// narrowed result.
	    	bbdata = ImageTools.getArray16(bulle);
	
	    	// The narrowed image has BORDER extra rows below the panel.
	    	simage = ImageTools.createGrayscaleImage(w, h+BORDER, 12);
	    	ddata = ImageTools.getArray16(simage);

	    	// The copy is made only for ushort buffers; any other buffer type leaves the scratch
	    	// image black beneath the overlays.
	    	DataBuffer db = image.getRaster().getDataBuffer();
		    if (db instanceof DataBufferUShort) {
		    	final short[] data = ((DataBufferUShort)db).getData();
		    	for (int ij=0;ij<data.length;ij++) {
			    	// Multiplying by 16 lifts 12-bit values into the 16-bit range, e.g. 4095
			    	// becomes 65520, and out-of-range values become -1, which is 0xFFFF.
			    	int v = (data[ij] & 0xffff) * 16;
				    if (v <= 65535 && v >= 0)
			    		bbdata[ij] = (short)v;
				    else bbdata[ij] = -1;
		    	}
		    }
	    	bg2 = bulle.createGraphics();
	        bg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						         RenderingHints.VALUE_ANTIALIAS_ON);
	        bg2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						         RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		   
		    // Large fonts for the 12-bit path are set on the scratch graphics, together with the
		    // static SlicePanel label sizes.
		    if (fontsOption) {
		    	float fs = bg2.getFont().getSize();
		    	bg2.setFont(bg2.getFont().deriveFont(fs*2f));
		    	SlicePanel.m_OrientationLabelSize = 28f;
				SlicePanel.m_MeasurementLabelSize = 24f;
			}
	    }
	    
	    // Overlay origin: the real position for direct drawing, and 0,0 on the scratch image for
	    // 12-bit output.
	    int cposX = posX;
	    int cposY = posY;
	    
		if (shortImage == false)
			bg2.drawImage(image, posX, posY, null);
	    else {
	    	// Use top-left corner
	    	cposX = 0;
	    	// The scratch image holds only this panel, so overlays start at its top-left corner
	    	// and the final drawImage supplies the offset.
	    	cposY = 0;
	    }
		// Paint scales in mm units
		panel.paintScaleX(bg2, 0, cposX, cposY+h-1, w-1, scale, color, mmUnit, true);
		// The vertical scale length in millimetres uses the undoubled height, e.g. a doubled
		// height of 512 counts as 256 * 0.2 = 51 mm. Cursors are then drawn at SlicePanel's static
		// print scale, using the optional hide list.
		panel.paintScaleY(bg2, (int)(((scaleOption ? h / 2 : h) * pixelSize) + 0.5),
			              cposX, cposY, h-1, scale, color, mmUnit, true);

		// Paint cursors with corresponding colors to their source	        		
		panel.paintCursors(bg2, SlicePanel.m_PrintScale, cposX, cposY, true, color,
                           referenceHideList);
		
		// Paint possible accessory image (e.g. dragging threshold or cross-hair)
		panel.paintAccessories(bg2, cposX, cposY, true, color); 
		
		// Narrows back by 16 and clamps to 4095, so a full-white overlay at 65535 maps to 4095.
		if (shortImage) {
			bg2.dispose();
			for (int ij=0;ij<bbdata.length;ij++) {
				int v = (bbdata[ij] & 0xffff) / 16;
				if (v <= 4095 && v >= 0)		
					ddata[ij] = (short)v;
				else ddata[ij] = 4095;
			}
			// Only the scratch graphics were disposed; the caller's graph stays open for later
			// panels.
			graph.drawImage(simage, posX, posY, null);
			
		}
	}
}
