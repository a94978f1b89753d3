/*
 * Shows a non-modal, two-tab Swing dialog for browsing and searching an implant library. Library
 * data arrives through modelChangePerformed as a product-lines-by-manufacturer map and an implant
 * map keyed "manufacturer|productLine"; that rebuilds the manufacturer combo and the tree.
 * Selecting a tree node loads its vector into the library table, and selecting a row in either
 * table sets m_CurrentImplantLib. The buttons pass that selection to the controller (add, match,
 * set default, delete, add all) or to one of three element dialogs. close() deselects the source
 * toggle, returns to the first tab, clears every field and disposes the window.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import romexis_laf.LAFConstants;

import ralradex.types.RxProperties;

import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.typesg.Implant;

/**
 * Registered as a ModelChangeListener so that library reloads and changes to the plan's current
 * implant update the tree, the combos and the enabled state of the OK (Replace) button.
 */
public class ImplantLibraryDlg extends RxDialog implements ModelChangeListener {

    /**
     * Usage modes set through setUsageParams; onOK acts only on MATCH, and setUsageParams enables
     * OK at once only for FIND_BY_LENGTH.
     */
    public static final int BROWSE = 1;
    public static final int MATCH = 2;
    public static final int FIND_BY_LENGTH = 3;
    /**
     * Evaluates to 4, one past FIND_BY_LENGTH; nothing in this class branches on it.
     */
    public static final int FIND_BY_ODIAM = FIND_BY_LENGTH + 1;


    /**
     * Starts as BROWSE, so OK just closes the dialog until setUsageParams switches to MATCH.
     */
    private int m_Usage = BROWSE;

    public DynamicTree m_DynamicTree;
    private JTable m_ImplantTable;
    private JTable m_SearchTable;

    private ImplantTableModel m_ImplantTableModel;
    private ImplantTableModel m_SearchTableModel;


    /**
     * Implants grouped by product line, keyed as manufacturer + "|" + product line, for example
     * "A|P"; replaced wholesale by each library event handled in modelChangePerformed.
     */
    private Hashtable<String,Vector<CImplantLib>> m_TableValues = new Hashtable<String, Vector<CImplantLib>>();
    /**
     * Product-line names for each manufacturer; stays null until the first library event, and the
     * tree, the combos and the search all read it.
     */
    private Hashtable<String, Vector<String>> m_ProdLnByManufac;


    /**
     * Layout order of the library tab's buttons; a null entry is drawn as a 20-pixel gap rather
     * than a button.
     */
    private LinkedList<AbstractButton> m_LibraryButtons = new LinkedList<AbstractButton>();
    /**
     * Read by createLibrarySearchPanel before createPanel appends m_ButtonAdd, so the search tab
     * lays out only the default button; Add ends up in the OK/Cancel row instead.
     */
    private LinkedList<AbstractButton> m_SearchButtons = new LinkedList<AbstractButton>();

    private JToggleButton m_ButtonNew;
    private JButton m_ButtonDelete;
    private JToggleButton m_ButtonCopy;
    private JButton m_ButtonAsDefaultL;
    private JButton m_ButtonAdd;
    private JToggleButton m_ButtonPropertiesL;
    private JButton m_ButtonAsDefaultS;
    private JButton m_ButtonAddAllL;

    /**
     * Read from the "implant_testing" property; it alone decides whether the Add all button is
     * placed in the library tab.
     */
    private boolean m_ImplantCheck;

    private Frame m_DialogOwner;
    private ImplantLibElementDlg m_ImplantPropDlg;
    private ImplantLibElementDlg m_ImplantAddDlg;
    private ImplantLibElementDlg m_ImplantCopyDlg;

    /**
     * The library entry picked in whichever tab's table was used last; switching tabs resets it to
     * null.
     */
    private CImplantLib m_CurrentImplantLib;
    /**
     * The plan's current implant as last reported by an event; OK is enabled only when this and
     * m_CurrentImplantLib are both non-null.
     */
    private Implant m_CurrentImplant;

    /**
     * Holds rows in the same order as the library table, so a selected row index maps straight to
     * an entry.
     */
    private Vector<CImplantLib> m_CurrentImplantTable;
    /**
     * Rebuilt by each onSearch in the same order as the search table's rows.
     */
    private Vector<CImplantLib> m_CurrentSearchTable;

    private TreeSelectionListener m_TreeListener;

    private JTabbedPane m_TabbedPanel;
    private JComboBox m_ManuCombo;
    private JComboBox m_ProdLnCombo;
    private JTextField m_MinLengthField;
    private JTextField m_MaxLengthField;
    private JTextField m_MinDiameterField;
    private JTextField m_MaxDiameterField;
    private ActionListener m_ManuActionListener;
    /**
     * Toggle button that opened this dialog; close() deselects it.
     */
    private JToggleButton m_Source;

    private IImplantActionController m_Controller;
    private String m_CurrentManufacturer;

    private ImplantModelRenderer m_ImplantRenderer;
    /**
     * Ensures the renderer's init() runs only on the first setVisible call.
     */
    private boolean m_Rendinitdone = false;
    private boolean m_DefaultEnabled = false;
    private boolean m_RenderingEnabled = false;


    /**
     * Fields are set before createPanel because building the panels reads m_DefaultEnabled and
     * m_ImplantCheck to choose buttons, and adds m_ImplantRenderer to a split pane when rendering
     * is on.
     */
    public ImplantLibraryDlg(final Frame dialogOwner,
                             IImplantActionController controller,
                             boolean defaultEnabled,
                             boolean renderingEnabled) {
        super(dialogOwner, ResImg.L_IMPLANT_LIBRARY, false, true);

        m_DialogOwner = dialogOwner;
        m_Controller = controller;
        m_DefaultEnabled = defaultEnabled;
        m_RenderingEnabled = renderingEnabled;

        if (m_RenderingEnabled) {
            m_ImplantRenderer = new ImplantModelRenderer(m_Controller.getDatabaseController());
        }

        m_ImplantCheck = RxProperties.getBoolProperty("implant_testing");

        createPanel();

        if (dialogOwner != null) {
            setLocationRelativeTo(dialogOwner);
        }
    }

    /**
     * Builds the tabs, the Add button and the OK/Cancel row, then fixes the dialog size.
     */
    private void createPanel() {
        m_TabbedPanel = new JTabbedPane();
        m_TabbedPanel.setBackground(LAFConstants.TAB_BLUE);
        m_TabbedPanel.setOpaque(false);
        m_TabbedPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_TabbedPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        m_TabbedPanel.addTab(" "+ ResImg.L_IMPLANT_LIBRARY+" ", createImplantLibPanel());
        m_TabbedPanel.addTab(" "+ ResImg.L_IMPLANT_LIB_SEARCH+" ", createLibrarySearchPanel());

        // Any tab switch clears the search inputs and results, collapses the tree, empties the
        // library table and drops the current selection, so a row index from one tab is never used
        // against the other tab's vector.
        m_TabbedPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                int index = m_TabbedPanel.getSelectedIndex();
                clearValues();
                m_CurrentImplantLib = null;
            }
        });

        // Fixes the tabbed pane at 900x450 with all four size properties, so BoxLayout can neither
        // stretch nor shrink it.
        Dimension views = new Dimension(900,450);

        sizer(m_TabbedPanel, views);

        Container contentPane = getContentPane();
        contentPane.add(m_TabbedPanel);

        Action action = new AbstractAction()  {
            public void actionPerformed(ActionEvent e) {
                onAddImplant();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_ADD_IMPLANT_OF_TYPE);
        m_ButtonAdd = new JButton(action);
        m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
        m_ButtonAdd.setEnabled(false);

        m_SearchButtons.add(m_ButtonAdd);

        // addOkCancelPanel is inherited from the dialog base class; Add is inserted at child index
        // 2 of that row.
        JPanel rxPanel = addOkCancelPanel();

        rxPanel.add(m_ButtonAdd, 2);

        // OK is relabelled Replace and stays disabled until a plan implant and a library entry are
        // both known.
        m_ButtonOK.setText(ResImg.L_REPLACE);
        m_ButtonOK.setEnabled(false);
        m_ButtonCancel.setText(ResImg.L_CLOSE);

        rxPanel.revalidate();


        // The first pack gives the tabbed pane a real width; the content pane is then pinned to
        // that width by 600 pixels high, and the second pack applies it.
        pack();
        Dimension d = new Dimension(m_TabbedPanel.getWidth(), 600);
        contentPane.setMinimumSize(d);
        contentPane.setMaximumSize(d);
        contentPane.setPreferredSize(d);
        contentPane.setSize(d);

        setResizable(false);
        pack();

    }

    /**
     * Builds the library tab: a header row, then the tree and table (plus the preview renderer
     * when rendering is on), then the button row.
     */
    private JPanel createImplantLibPanel() {

        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        JPanel labelPanel;

        labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // This invisible 10x40 box sets the header row's height and left indent.
        labelPanel.add(Box.createRigidArea(new Dimension(10, 40)));

        JLabel manuLabel = new JLabel(ResImg.L_MANUFACTURER+" - "+ResImg.L_PRODUCT);

        Font font = manuLabel.getFont().deriveFont(Font.BOLD, 12f);
        manuLabel.setFont(font);
        manuLabel.setAlignmentY(Component.TOP_ALIGNMENT);

        JLabel impLabel = new JLabel(ResImg.L_IMPLANT);
        impLabel.setFont(font);
        impLabel.setAlignmentY(Component.TOP_ALIGNMENT);

        JLabel prevLabel = new JLabel(ResImg.L_PREVIEW);
        prevLabel.setFont(font);
        prevLabel.setAlignmentY(Component.TOP_ALIGNMENT);

        // Prints the three header labels' maximum widths to standard output.
        System.out.println("  * manu "+manuLabel.getMaximumSize().getWidth()+
                " implant "+impLabel.getMaximumSize().getWidth()+
                " preview "+prevLabel.getMaximumSize().getWidth());

        labelPanel.add(manuLabel);
        labelPanel.add(Box.createRigidArea(new Dimension(30, 0)));
        labelPanel.add(impLabel);
        // A 520-pixel gap pushes the Preview header over the renderer column.
        labelPanel.add(Box.createRigidArea(new Dimension(520, 0)));
        labelPanel.add(prevLabel);

        basePanel.add(labelPanel);


        m_DynamicTree = new DynamicTree();

        m_DynamicTree.tree.expandRow(0);
        m_DynamicTree.tree.setRootVisible(false);

        //Listen for when the selection changes.

        m_TreeListener = new TreeSelectionListener(){
            public void valueChanged(TreeSelectionEvent e) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                        m_DynamicTree.tree.getLastSelectedPathComponent();

                if (node == null) {
                    m_ButtonDelete.setEnabled(false);
                    m_ButtonCopy.setEnabled(false);
                    m_CurrentManufacturer = null;
                    m_ButtonAddAllL.setEnabled(false);
                    return;
                }

                m_ButtonDelete.setEnabled(true);
                m_ButtonCopy.setEnabled(true);

                if (node.isLeaf()){

                    System.out.println("value changed: "+node.toString()+" "+node.getParent().toString());

                    setImplantTableValues(node.getParent().toString()+"|"+node.toString());
                    m_ButtonAddAllL.setEnabled(true);
                } else {
                    setImplantTableValues(null);
                    m_CurrentManufacturer = node.toString();
                    System.out.println(m_CurrentManufacturer);
                    m_ButtonAddAllL.setEnabled(true);
                }
            }
        };
        m_DynamicTree.tree.addTreeSelectionListener(m_TreeListener);

        JScrollPane treeScrollPane = new JScrollPane(m_DynamicTree);

        // The library table uses multiple-interval selection so that onDelete can remove several
        // rows at once.
        m_ImplantTable = new JTable();

        m_ImplantTableModel = new ImplantTableModel(3);

        m_ImplantTable.setModel(m_ImplantTableModel);
        m_ImplantTable.setPreferredScrollableViewportSize(new Dimension(350, 150));

        m_ImplantTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        m_ImplantTable.setColumnSelectionAllowed(false);
        m_ImplantTable.setRowSelectionAllowed(true);

        // Cells whose column class is Color, the implant colour column, are painted by
        // TableColorRenderer.
        m_ImplantTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));

        ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();
        rowSM.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events are skipped, so the handler runs once after a selection gesture
                // finishes.
                if (e.getValueIsAdjusting())
                    return;

                ListSelectionModel lsm =
                        (ListSelectionModel)e.getSource();
                if (!lsm.isSelectionEmpty()) {
                    m_ButtonPropertiesL.setEnabled(true);
                    m_ButtonAsDefaultL.setEnabled(true);
                    m_ButtonAdd.setEnabled(true);

                    // With multiple-interval selection, the anchor row, the one most recently
                    // clicked, becomes the current library implant while it is selected;
                    // otherwise the first selected row does.
                    int selectedRow = lsm.getAnchorSelectionIndex();
                    if (!lsm.isSelectedIndex(selectedRow)) {
                        selectedRow = lsm.getMinSelectionIndex();
                    }
                    // The row index is used directly as a vector index; this depends on the table
                    // model keeping the order that setImplantTableValues wrote.
                    m_CurrentImplantLib = m_CurrentImplantTable.get(selectedRow);

                    if (m_RenderingEnabled) {
                        m_ImplantRenderer.updateImplant(m_CurrentImplantLib);
                    }

                    // Replace becomes available only when there is also a plan implant to replace.
                    if (m_CurrentImplant != null) {
                        m_ButtonOK.setEnabled(true);
                    }
                } else {
                    m_ButtonPropertiesL.setEnabled(false);
                    m_ButtonAsDefaultL.setEnabled(false);
                    m_ButtonAdd.setEnabled(false);
                    m_ButtonOK.setEnabled(false);

                    m_CurrentImplantLib = null;
                    m_ButtonOK.setEnabled(false);
                    if (m_RenderingEnabled) {
                        m_ImplantRenderer.updateImplant(null);
                    }
                }
            }
        });

        JScrollPane tableScrollPane = new JScrollPane(m_ImplantTable);

        // The divider is disabled and fixed at 160 pixels, leaving the tree a constant width.
        JSplitPane innerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, tableScrollPane);
        innerSplitPane.setOneTouchExpandable(false);
        innerSplitPane.setEnabled(false);
        innerSplitPane.setDividerLocation(160);
        innerSplitPane.setDividerSize(3);
        innerSplitPane.setPreferredSize(new Dimension(740,450));
        innerSplitPane.setBorder(null);

        // When rendering is on, a second fixed split puts the renderer right of a divider at 720;
        // its zero min and max sizes leave the divider position in charge of its width.
        if (m_RenderingEnabled) {
            JSplitPane outerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, innerSplitPane, m_ImplantRenderer);
            outerSplitPane.setOneTouchExpandable(false);
            outerSplitPane.setEnabled(false);
            outerSplitPane.getRightComponent().setMaximumSize(new Dimension(0,0));
            outerSplitPane.getRightComponent().setMinimumSize(new Dimension(0,0));
            outerSplitPane.setDividerLocation(720);
            outerSplitPane.setDividerSize(3);
            outerSplitPane.setPreferredSize(new Dimension(900,450));
            outerSplitPane.setBorder(null);

            basePanel.add(outerSplitPane);
        } else {
            //Add the split pane to this panel.
            basePanel.add(innerSplitPane);
        }

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // Must run before the loop below, which lays out whatever this call put into
        // m_LibraryButtons.
        createLibraryButtons();

        buttonPanel.add(Box.createRigidArea(new Dimension(410,60)));

        for ( AbstractButton button : m_LibraryButtons) {
            if (button == null) {
                buttonPanel.add(Box.createRigidArea(new Dimension(20,0)));
            }
            else {
                buttonPanel.add(button);
            }
        }

        basePanel.add(buttonPanel);


        return basePanel;
    }

    /**
     * Builds the search tab: option fields on the left, the result table on the right, and the
     * search tab's buttons below.
     */
    private JPanel createLibrarySearchPanel() {
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        JPanel labelPanel;

        labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        labelPanel.add(Box.createRigidArea(new Dimension(10, 40)));

        JLabel manuLabel = new JLabel(ResImg.L_SEARCH_OPTIONS);
        Font font = manuLabel.getFont().deriveFont(Font.BOLD, 12f);
        manuLabel.setFont(font);
        manuLabel.setAlignmentY(Component.TOP_ALIGNMENT);

        JLabel impLabel = new JLabel(ResImg.L_SEARCH_RESULT);
        impLabel.setFont(font);
        impLabel.setAlignmentY(Component.TOP_ALIGNMENT);

        labelPanel.add(manuLabel);
        labelPanel.add(Box.createRigidArea(new Dimension(120, 0)));
        labelPanel.add(impLabel);

        basePanel.add(labelPanel);

        JPanel optionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        optionPanel.add(Box.createRigidArea(new Dimension(0, 20)));

        JPanel mpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel mlabel = new JLabel(ResImg.L_MANUFACTURER+":");
        mpanel.add(mlabel);
        mpanel.add(Box.createHorizontalGlue());

        optionPanel.add(mpanel);

        m_ManuCombo = new JComboBox();
        // Index 0 of both combos is the "any" entry; onManuAction and onSearch treat index 0 as no
        // filter.
        m_ManuCombo.addItem(ResImg.L_ANY);

        // Created here but attached only in updateManufacturerCombo, so the combo reacts only
        // after the library has loaded.
        m_ManuActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onManuAction();
            }
        };

        optionPanel.add(m_ManuCombo);


        optionPanel.add(PanelFactory.createSeparatorY());

        JPanel ppanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel plabel = new JLabel(ResImg.L_PRODUCT+":");
        ppanel.add(plabel);
        ppanel.add(Box.createHorizontalGlue());

        optionPanel.add(ppanel);

        m_ProdLnCombo = new JComboBox();
        m_ProdLnCombo.addItem(ResImg.L_ANY);

        optionPanel.add(m_ProdLnCombo);

        optionPanel.add(PanelFactory.createSeparatorY());

        JPanel lpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel llabel = new JLabel(ResImg.L_LENGTH_MIN_MAX);
        lpanel.add(llabel);
        lpanel.add(Box.createHorizontalGlue());

        optionPanel.add(lpanel);

        JPanel lenPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // An empty length or diameter field means that bound is not applied; onSearch parses these
        // as doubles.
        m_MinLengthField = new JTextField();
        m_MaxLengthField = new JTextField();

        JLabel slabel1 = new JLabel("-");
        lenPanel.add(PanelFactory.createFillerX());
        lenPanel.add(m_MinLengthField);
        lenPanel.add(PanelFactory.createFillerX());
        lenPanel.add(slabel1);
        lenPanel.add(PanelFactory.createFillerX());
        lenPanel.add(m_MaxLengthField);
        lenPanel.add(PanelFactory.createFillerX());
        lenPanel.setAlignmentX(0.5f);

        optionPanel.add(lenPanel);

        optionPanel.add(PanelFactory.createSeparatorY());

        JPanel dpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel dlabel = new JLabel(ResImg.L_DIAM_MIN_MAX);
        dpanel.add(dlabel);
        dpanel.add(Box.createHorizontalGlue());

        optionPanel.add(dpanel);

        JPanel diameterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        m_MinDiameterField = new JTextField();
        m_MaxDiameterField = new JTextField();

        JLabel slabel2 = new JLabel("-");
        diameterPanel.add(PanelFactory.createFillerX());
        diameterPanel.add(m_MinDiameterField);
        diameterPanel.add(PanelFactory.createFillerX());
        diameterPanel.add(slabel2);
        diameterPanel.add(PanelFactory.createFillerX());
        diameterPanel.add(m_MaxDiameterField);
        diameterPanel.add(PanelFactory.createFillerX());
        diameterPanel.setAlignmentX(0.5f);

        optionPanel.add(diameterPanel);

        optionPanel.add(PanelFactory.createSeparatorY());

        JPanel opButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // Search reads the current field values and replaces the result table; Clear also resets
        // the library tab.
        JButton searchButton = new JButton(ResImg.L_SEARCH);
        searchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onSearch();
            }
        });
        opButtonPanel.add(searchButton);

        JButton clearButton = new JButton(ResImg.L_CLEAR);
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { clearValues(); }
        });
        opButtonPanel.add(clearButton);

        optionPanel.add(opButtonPanel);

        optionPanel.add(Box.createRigidArea(new Dimension(0, 50)));

        m_SearchTable = new JTable();

        m_SearchTableModel = new ImplantTableModel(2);

        m_SearchTable.setModel(m_SearchTableModel);
        m_SearchTable.setPreferredScrollableViewportSize(new Dimension(500, 150));

        // Single selection here, because a search row only picks the entry for Add, Replace or Set
        // default.
        m_SearchTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_SearchTable.setColumnSelectionAllowed(false);
        m_SearchTable.setRowSelectionAllowed(true);

        m_SearchTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));

        ListSelectionModel rowSM = m_SearchTable.getSelectionModel();
        rowSM.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting())
                    return;

                ListSelectionModel lsm =
                        (ListSelectionModel)e.getSource();
                if (!lsm.isSelectionEmpty()) {
                    m_ButtonAsDefaultS.setEnabled(true);
                    m_ButtonAdd.setEnabled(true);
                    if (m_CurrentImplant != null) {
                        m_ButtonOK.setEnabled(true);
                    }
                    // Row index maps to m_CurrentSearchTable, which search() fills in row order.
                    int selectedRow = lsm.getMinSelectionIndex();

                    m_CurrentImplantLib = m_CurrentSearchTable.get(selectedRow);

                } else {
                    m_ButtonAsDefaultS.setEnabled(false);
                    m_ButtonAdd.setEnabled(false);
                    m_ButtonOK.setEnabled(false);
                    m_CurrentImplantLib = null;
                }
            }
        });

        JScrollPane tableScrollPane = new JScrollPane(m_SearchTable);

        // Fixed, non-movable divider at 200 pixels for the option column.
        JSplitPane baseSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, optionPanel, tableScrollPane);
        baseSplitPane.setOneTouchExpandable(false);
        baseSplitPane.setEnabled(false);
        baseSplitPane.setDividerLocation(200);
        baseSplitPane.setDividerSize(3);
        baseSplitPane.setPreferredSize(new Dimension(800,450));

        basePanel.add(baseSplitPane);


        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // Fills m_SearchButtons before the loop; at this point the list holds at most the default
        // button.
        createLibSearchButtons();

        buttonPanel.add(Box.createRigidArea(new Dimension(450,60)));

        for ( AbstractButton button : m_SearchButtons) {
            buttonPanel.add(button);
        }

        basePanel.add(buttonPanel);

        return basePanel;
    }

    /**
     * The listener is detached during the rebuild so that removing and re-adding items does not
     * run onManuAction for each change. Manufacturers are listed in Hashtable enumeration order,
     * which is unspecified and not sorted as the tree is.
     */
    private void updateManufacturerCombo() {
        m_ManuCombo.removeActionListener(m_ManuActionListener);
        m_ManuCombo.removeAllItems();
        m_ManuCombo.addItem(ResImg.L_ANY);
        Enumeration e = m_ProdLnByManufac.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            m_ManuCombo.addItem(key);
        }
        m_ManuCombo.addActionListener(m_ManuActionListener);
    }

    /**
     * Pins current, minimum, preferred and maximum size to one value so that box layouts keep the
     * component at exactly that size.
     */
    private void sizer(final JComponent c, final Dimension d) {
        c.setSize(d);
        c.setMinimumSize(d);
        c.setPreferredSize(d);
        c.setMaximumSize(d);
    }

    /**
     * Exposes the content pane so the standalone launcher can place the dialog's contents in its
     * own frame.
     */
    public Container getSplitPane() {
        return getContentPane();
    }

    /**
     * Creates the library-tab buttons in layout order: New, Copy, Properties, Delete, a gap, then
     * Set default when defaults are enabled and Add all when implant_testing is set. Each toggle
     * button is handed to its own element dialog together with a distinct mode number.
     */
    private void createLibraryButtons() {

        Action action = new AbstractAction()  {
            public void actionPerformed(ActionEvent e) { onNewImplant(); }
        };
        action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_CREATE_NEW_IMPLANT_TO_LIB);
        m_ButtonNew = new JToggleButton(action);
        m_ButtonNew.setText(ResImg.L_NEW);

        m_ImplantAddDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonNew, 1);
        m_LibraryButtons.add(m_ButtonNew);

        action = new AbstractAction()  {
            public void actionPerformed(ActionEvent e) { onCopyImplant(); }
        };
        action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_CREATE_COPY_OF_IMPLANT);
        m_ButtonCopy = new JToggleButton(action);
        m_ButtonCopy.setText(ResImg.L_COPY);
        // Copy starts disabled; the tree listener enables it once any node is selected.
        m_ButtonCopy.setEnabled(false);

        m_ImplantCopyDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonCopy, 3);
        m_LibraryButtons.add(m_ButtonCopy);

        action = new AbstractAction()  {
            public void actionPerformed(ActionEvent e) { onProperties(); }
        };
        action.putValue(Action.SHORT_DESCRIPTION, ResImg.L_IMPLANT_PROPERTIES);
        m_ButtonPropertiesL = new JToggleButton(action);
        m_ButtonPropertiesL.setText(ResImg.L_PROPERTIES);
        m_ButtonPropertiesL.setEnabled(false);

        m_ImplantPropDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonPropertiesL, 2);
        m_LibraryButtons.add(m_ButtonPropertiesL);

        action = new AbstractAction()  {
            public void actionPerformed(ActionEvent e) { onDelete(); }
        };
        action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_DELETE_IMPLANT_FROM_LIB);
        m_ButtonDelete = new JButton(action);
        m_ButtonDelete.setText(ResImg.L_DELETE);
        m_ButtonDelete.setEnabled(false);
        m_LibraryButtons.add(m_ButtonDelete);

        // Null becomes a 20-pixel spacer in the layout loop of createImplantLibPanel.
        m_LibraryButtons.add(null);

        action = new AbstractAction()  {
            public void actionPerformed(ActionEvent e) {
                onDefaultSet();
            }
        };
       action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_SET_SELECTED_IMPLANT_AS_DEFAULT);
        m_ButtonAsDefaultL = new JButton(action);
        m_ButtonAsDefaultL.setText(ResImg.L_SET_DEFAULT);
        m_ButtonAsDefaultL.setEnabled(false);

        // The button is still created when defaults are disabled so that the table listener can
        // toggle it safely; it just isn't shown.
        if (m_DefaultEnabled) {
            m_LibraryButtons.add(m_ButtonAsDefaultL);
        }

        action = new AbstractAction()  {
            public void actionPerformed(ActionEvent e) {
                onAddAllImplants();
            }
        };

        action.putValue(Action.SHORT_DESCRIPTION, "Adds all of selected product group.");
        m_ButtonAddAllL = new JButton(action);
        m_ButtonAddAllL.setText("Add all");
        // Enabled by the tree listener whenever a manufacturer or product-line node is selected.
        m_ButtonAddAllL.setEnabled(false);

        if (m_ImplantCheck) {
            m_LibraryButtons.add(m_ButtonAddAllL);
        }
    }

    /**
     * The search tab's Set default shares onDefaultSet with the library tab; each acts on
     * m_CurrentImplantLib as set by its own table.
     */
    private void createLibSearchButtons() {

        Action action = new AbstractAction()  {
            public void actionPerformed(ActionEvent e) {
                onDefaultSet();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_SET_SELECTED_IMPLANT_AS_DEFAULT);
        m_ButtonAsDefaultS = new JButton(action);
        m_ButtonAsDefaultS.setText(ResImg.L_SET_DEFAULT);
        m_ButtonAsDefaultS.setEnabled(false);

        if (m_DefaultEnabled) {
            m_SearchButtons.add(m_ButtonAsDefaultS);
        }
    }

    /**
     * FIND_BY_LENGTH enables OK at once. MATCH preselects the plan implant's library entry when
     * there is one and otherwise disables OK. The other modes leave OK's state unchanged.
     */
    public void setUsageParams(int usage) {
        m_Usage = usage;
        if (m_Usage == FIND_BY_LENGTH) {
            m_ButtonOK.setEnabled(true);
        }

        if (m_Usage == MATCH) {
            if (m_CurrentImplant != null) {
                openCurrentImplantLib();
            } else {
                m_ButtonOK.setEnabled(false);
            }
        }

    }

    /**
     * Selects the tree node for the plan implant's manufacturer and product line, then scans the
     * loaded table for the implant's library ID. Selecting the matching row fires the table
     * listener, which sets m_CurrentImplantLib and enables Replace. Without a manufacturer nothing
     * happens, and without a product line only the row search against the table already loaded
     * runs.
     */
    private void openCurrentImplantLib() {
        if (m_CurrentImplant == null) {
            return;
        }

        if (m_CurrentImplant.getManufacturer() != null) {
            String imanu = m_CurrentImplant.getManufacturer();
            String iprodLn = m_CurrentImplant.getProductLine();
            int libId = m_CurrentImplant.getImplantLibID();

            DefaultMutableTreeNode node;
            if (imanu != null && iprodLn != null) {
                node = m_DynamicTree.locateNode(imanu, iprodLn);
                m_DynamicTree.setNodeSelected(node);
            }

            if (m_CurrentImplantTable != null) {
                for (int i=0; i < m_CurrentImplantTable.size(); i++) {
                    int id = m_CurrentImplantTable.get(i).getLibId();

                    if (id == libId) {
                        ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();
                        rowSM.setSelectionInterval(i, i);
                        break;
                    }
                }
            }

        }
    }

    /**
     * The properties dialog gets no product-line map, only the implant map and the selected entry.
     */
    private void onProperties() {
        m_ImplantPropDlg.setValues(null, m_TableValues,m_CurrentImplantLib);
        m_ImplantPropDlg.setVisible(true);
    }

    /**
     * A new implant starts from no template; the maps let the dialog offer existing manufacturers
     * and product lines.
     */
    private void onNewImplant() {
        m_ImplantAddDlg.setValues(m_ProdLnByManufac, m_TableValues, null);
        m_ImplantAddDlg.setVisible(true);
    }

    /**
     * With no table row selected, a blank template is built with zero dimensions and blue colour,
     * prefilled from the selected node: a leaf supplies manufacturer and product line, a folder
     * only the manufacturer. With neither a row nor a node, the dialog opens without new values
     * being set.
     */
    private void onCopyImplant() {
        if (m_CurrentImplantLib == null) { // selecting manufacturer and "Copy ..."
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_DynamicTree.tree.getLastSelectedPathComponent();
            if (node != null) {
                CImplantLib ilm = new CImplantLib(0.0, 0.0, 0.0, 0.0, Color.BLUE);
                if (node.isLeaf()) {
                    ilm.setManufacturer(node.getParent().toString());
                    ilm.setProductLine(node.toString());
                } else {
                    ilm.setManufacturer(node.toString());
                }
                m_ImplantCopyDlg.setValues(m_ProdLnByManufac, m_TableValues, ilm);
            }
        } else {
            m_ImplantCopyDlg.setValues(m_ProdLnByManufac, m_TableValues, m_CurrentImplantLib);
        }
        m_ImplantCopyDlg.setVisible(true);
    }

    private void onDefaultSet() {
        m_Controller.setDefaultImplant(m_CurrentImplantLib);
    }

    /**
     * Hands the selection to the controller for adding to the plan, then closes the dialog.
     */
    private void onAddImplant() {
        m_Controller.setImplantAdding(m_CurrentImplantLib);
        close();
    }

    /**
     * With a product line loaded, its whole vector is passed on. With a manufacturer node selected
     * (m_CurrentImplantTable is null), every key that begins with the manufacturer's name is
     * merged, so "A" collects "A|P1" and "A|P2". The dialog closes in every case.
     */
    private void onAddAllImplants() {

        if (m_CurrentImplantTable == null) {
            if (m_CurrentManufacturer != null) {
                Vector<CImplantLib> manusImplants = new Vector<CImplantLib>();

                Enumeration e = m_TableValues.keys();
                while (e.hasMoreElements()) {
                    String manuProduct = (String) e.nextElement();

                    if (manuProduct.startsWith(m_CurrentManufacturer)) {
                        manusImplants.addAll(m_TableValues.get(manuProduct));
                    }
                }

                // Add all of the manufacturer
                m_Controller.addAllImplants(manusImplants);
            }
        } else {
            // Add all of the product line
            m_Controller.addAllImplants(m_CurrentImplantTable);
        }

        close();
    }

    /**
     * With no rows selected, the selected tree node is deleted as a folder after confirmation. A
     * child of the root is a manufacturer, so the product line is passed as null; otherwise both
     * names are passed. With rows selected, each selected index is looked up in the node's vector
     * and deleted, then the node is located again by name, reselected and reloaded.
     */
    private void onDelete() {
        int[] selection = m_ImplantTable.getSelectedRows();

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                m_DynamicTree.tree.getLastSelectedPathComponent();

        if (selection.length == 0) {
            if (node != null) {
                int n = JOptionPane.showConfirmDialog(this, ResImg.MSG_DELETE_FOLDER+" "+
                        node.toString()+" "+ResImg.MSG_AND_ALL_ITS_CONTENTS,
                        ResImg.MSG_CONFIRM_DELETE,
                        JOptionPane.YES_NO_OPTION);

                if (n == JOptionPane.YES_OPTION){
                    MutableTreeNode parent = (MutableTreeNode)
                            node.getParent();

                    // The root itself has no parent and is never deleted here.
                    if ( parent != null ) {
                        try {
                            if (parent.equals(m_DynamicTree.rootNode)) {
                                m_Controller.deleteLibraryImplants(node.toString(), null);
                            } else {
                                m_Controller.deleteLibraryImplants(parent.toString(), node.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }

                        setImplantTableValues(null);
                    }
                }
            }

        } else {
            int n = JOptionPane.showConfirmDialog(this, ResImg.MSG_DELETE_IMPLANT_FROM_LIB,
                    ResImg.MSG_CONFIRM_DELETE,
                    JOptionPane.YES_NO_OPTION);

            if (n == JOptionPane.YES_OPTION) {

                // Rows can be selected only after a leaf has loaded the table, so the key is built
                // from that leaf and its manufacturer.
                Vector<CImplantLib> v = m_TableValues.get(node.getParent().toString()+"|"+node.toString());
                for (int i=0; i < selection.length; i++) {
                    CImplantLib imp = v.get(selection[i]);
                    try {
                        m_Controller.deleteLibraryImplant(imp);
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }

                System.out.println("node "+node.getParent());
                node = m_DynamicTree.locateNode(node.getParent().toString(), node.toString());
                m_DynamicTree.setNodeSelected(node);
                setImplantTableValues(node.getParent().toString()+"|"+node.toString());
            }
        }
    }

    /**
     * A real manufacturer fills the product combo with "any" followed by that manufacturer's
     * product lines in map order; choosing "any" leaves the combo with only the "any" entry.
     */
    private void onManuAction() {

        if (m_ManuCombo.getSelectedIndex() != 0) {

            String manu = (String) m_ManuCombo.getSelectedItem();

            Vector prodLns =  m_ProdLnByManufac.get(manu);

            m_ProdLnCombo.removeAllItems();
            m_ProdLnCombo.addItem(ResImg.L_ANY);

            for (int i=0; i < prodLns.size(); i++) {

                m_ProdLnCombo.addItem(prodLns.get(i));
            }

        } else {
            m_ProdLnCombo.removeAllItems();
            m_ProdLnCombo.addItem(ResImg.L_ANY);
        }
    }

    /**
     * Resets both tabs together: search combos to "any", empty bound fields, no search results, a
     * collapsed tree and an empty library table.
     */
    private void clearValues() {
        m_ManuCombo.setSelectedIndex(0);
        m_ProdLnCombo.setSelectedIndex(0);
        m_MinLengthField.setText("");
        m_MaxLengthField.setText("");
        m_MinDiameterField.setText("");
        m_MaxDiameterField.setText("");
        m_SearchTableModel.setData((Object[][])null);

        m_DynamicTree.collapseAll();
        setImplantTableValues(null);
    }

    /**
     * -1 marks an unset bound, and blank fields keep it; for example min length "10" with the rest
     * blank gives minLen 10 and keeps implants at least 10 long. A parse failure reports the
     * offending text held in current; bounds parsed before it keep their values, it and later ones
     * stay -1, and the search still runs.
     */
    private void onSearch() {
        double minLen = -1;
        double maxLen = -1;
        double minDiam = -1;
        double maxDiam = -1;

        String current = null;

        try {
            String minl = m_MinLengthField.getText();
            String maxl = m_MaxLengthField.getText();
            String mind = m_MinDiameterField.getText();
            String maxd = m_MaxDiameterField.getText();

            if (!minl.trim().equals("")) { current = minl; minLen = Double.valueOf(minl);}
            if (!maxl.trim().equals("")) { current = maxl; maxLen = Double.valueOf(maxl);}
            if (!mind.trim().equals("")) { current = mind; minDiam = Double.valueOf(mind);}
            if (!maxd.trim().equals("")) { current = maxd; maxDiam = Double.valueOf(maxd);}

        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(m_DialogOwner, ResImg.MSG_INVALID_INPUT+": "+current+"!",
                    ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
        }

        String manu = null;
        if (m_ManuCombo.getSelectedIndex() != 0) {
            manu = (String)m_ManuCombo.getSelectedItem();
        }

        String prodLn = null;
        if (m_ProdLnCombo.getSelectedIndex() != 0) {
            prodLn = (String)m_ProdLnCombo.getSelectedItem();
        }

        Vector<Object[]> tableValues = new Vector<Object[]>();
        // Replaced before any search() call, because search() appends each match here in the order
        // its row is added.
        m_CurrentSearchTable = new Vector<CImplantLib>();

        // Scope narrows with the filters: manufacturer and product line search one key,
        // manufacturer alone searches each of its product lines, and no manufacturer searches
        // every product line of every manufacturer.
        if (manu != null) {
            if (prodLn != null) {
                Vector<Object[]> tv = search(manu, prodLn, minLen, maxLen, minDiam, maxDiam);
                tableValues.addAll(tv);
            } else {
                Vector prodLns =  m_ProdLnByManufac.get(manu);
                for (int i=0; i < prodLns.size(); i++) {

                    Vector<Object[]> tv = search(manu, (String)prodLns.get(i), minLen, maxLen, minDiam, maxDiam);
                    tableValues.addAll(tv);
                }
            }
        } else {
            Enumeration e = m_ProdLnByManufac.keys();
            while (e.hasMoreElements()) {
                manu = (String) e.nextElement();

                Vector prodLns =  m_ProdLnByManufac.get(manu);

                for (int i=0; i < prodLns.size(); i++) {
                    Vector<Object[]> tv = search(manu, (String)prodLns.get(i), minLen, maxLen, minDiam, maxDiam);
                    tableValues.addAll(tv);
                }
            }
        }

        // With no matches, the table is emptied and an information message is shown.
        if (tableValues.size() == 0) {
            m_SearchTableModel.setData((Object[][])null);
            JOptionPane.showMessageDialog(m_DialogOwner, "", ResImg.MSG_EMPTY_SEARCH_RESULT, JOptionPane.INFORMATION_MESSAGE);
        } else {
            // Each row is a six-element array built by search(), copied row by row into the
            // model's data.
            Object[][] o = new Object[tableValues.size()][6];
            for (int i=0; i < tableValues.size(); i++) {
                o[i] = tableValues.get(i);
            }
            m_SearchTableModel.setData(o);
        }
    }

    /**
     * Looks up the vector under "manufacturer|productLn" and keeps implants within the bounds.
     * Bounds are inclusive (a length equal to minLen passes) and -1 disables a bound, so an
     * entered -1 behaves like a blank field. pass is reset after each implant so that one
     * rejection doesn't carry over. Row layout: model, colour, length, display diameter, product
     * line, manufacturer.
     */
    private Vector<Object[]> search(String manufacturer, String productLn, double minLen, double maxLen, double minDiam, double maxDiam) {
        Vector<Object[]> tableValues = new Vector<Object[]>();
        Vector<CImplantLib> v = m_TableValues.get(manufacturer+"|"+productLn);
        boolean pass = true;
        for (int i=0; i < v.size(); i++) {
            CImplantLib implant = v.get(i);
            double len = implant.getLength();
            double diam = implant.getDisplayDiameter();

            if (minLen != -1 && len < minLen) { pass = false; }
            if (maxLen != -1 && len > maxLen) { pass = false; }
            if (minDiam != -1 && diam < minDiam) { pass = false; }
            if (maxDiam != -1 && diam > maxDiam) { pass = false; }

            if (pass) {
                Object[] value = new Object[]{implant.getModel(), implant.getColor(), implant.getLength(),
                        implant.getDisplayDiameter(), implant.getProductLine(), implant.getManufacturer()};
                tableValues.add(value);
                m_CurrentSearchTable.add(implant);
            }

            pass = true;

        }

        return tableValues;
    }

    /**
     * Stores the implant through the controller; a failure is logged and the dialog still selects
     * the implant's tree node and reloads the table for its manufacturer|productLine key.
     */
    public void createNewImplant(CImplantLib implant) {


        try {
            m_Controller.addLibraryImplant(implant);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        m_CurrentImplantLib = implant;

        String imanu = implant.getManufacturer();
        String iprodLn = implant.getProductLine();

        String pl = imanu+"|"+iprodLn;

        DefaultMutableTreeNode node = m_DynamicTree.locateNode(imanu, iprodLn);
        m_DynamicTree.setNodeSelected(node);

        System.out.println("set table values "+pl);
        setImplantTableValues(pl);
    }

    /**
     * Same flow as createNewImplant but using the controller's update call; the implant becomes
     * the current library selection before the tree and table are refreshed.
     */
    public void updateImplant(CImplantLib implant) {
        try {
            m_Controller.updateLibraryImplant(implant);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        m_CurrentImplantLib = implant;

        String imanu = m_CurrentImplantLib.getManufacturer();
        String iprodLn = m_CurrentImplantLib.getProductLine();

        DefaultMutableTreeNode node = m_DynamicTree.locateNode(imanu, iprodLn);
        m_DynamicTree.setNodeSelected(node);

        setImplantTableValues(imanu+"|"+iprodLn);

    }

    /**
     * ID 3 comes from the ImplantLibrary: both maps are replaced, then the combo and tree are
     * rebuilt from the new map. IDs 2 and 4 come from the plan: the current implant is refreshed,
     * and OK follows whether a library entry is selected. ID 1 refreshes the implant but can only
     * disable OK. Other IDs are ignored.
     */
    public void modelChangePerformed(ModelChangeEvent event) {

        int id = event.getID();

        if (id == 3) {
            ImplantLibrary lib = (ImplantLibrary) event.getSource();
            m_ProdLnByManufac = lib.getProdLinesByManufacturer();
            m_TableValues = lib.getImplants();

            updateManufacturerCombo();
            populateTree();

        } else if (id == 2 || id == 4) {
            IImplantStateNotifier plan = (IImplantStateNotifier) event.getSource();

            m_CurrentImplant =  plan.getCurrentImplant();

            if (m_CurrentImplant == null) {
                m_ButtonOK.setEnabled(false);
            } else {
                if (m_CurrentImplantLib != null) {
                    m_ButtonOK.setEnabled(true);
                }
            }
        } else if (id == 1) {
            IImplantStateNotifier plan = (IImplantStateNotifier) event.getSource();
            m_CurrentImplant = plan.getCurrentImplant();
            if (m_CurrentImplant == null) {
                m_ButtonOK.setEnabled(false);
            }
        }
    }

    /**
     * The selection listener is detached while the tree is cleared and refilled so that node
     * changes don't reload the table or toggle buttons mid-rebuild, and it is reattached at the
     * end.
     */
    public void populateTree() {

        // Remove the select listener while the tree is rebuilt
        m_DynamicTree.tree.removeTreeSelectionListener(m_TreeListener);
        m_DynamicTree.clear();

        m_DynamicTree.tree.expandRow(0);
        m_DynamicTree.tree.setRootVisible(false);

        // Insertion sort by String.compareTo: each name goes before the first larger one. Keys
        // arriving B, A, C give [B], then [A, B] since B > A at index 0, then [A, B, C] since no
        // name exceeds C.
        Vector<String> orderedManus = new Vector<String>();
        String manu;
        Enumeration e = m_ProdLnByManufac.keys();
        while (e.hasMoreElements()) {

            manu = (String) e.nextElement();

            if (orderedManus.isEmpty()) {
                orderedManus.add(manu);
            } else {
                Iterator it = orderedManus.iterator();
                int index = 0;
                while (it.hasNext()) {
                    String m = (String)it.next();
                    if (m.compareTo(manu) > 0) {
                        break;
                    }
                    index++;
                }
                orderedManus.add(index, manu);
            }
        }


        for (String omanu : orderedManus) {

            DefaultMutableTreeNode node = m_DynamicTree.addObject(omanu);

            Vector<String> prodLns = m_ProdLnByManufac.get(omanu);

            // Product lines are added in their stored vector order, unsorted.
            for (int i=0; i < prodLns.size(); i++) {
                String prodLn = prodLns.get(i);

                m_DynamicTree.addObject(node, prodLn);
            }
        }

        m_DynamicTree.tree.addTreeSelectionListener(m_TreeListener);

    }

    /**
     * A null key clears the table and m_CurrentImplantTable. A key missing from the map leaves
     * m_CurrentImplantTable null and the table empty. Otherwise each implant becomes a row of
     * model, colour, length and display diameter, in vector order, which the row listener relies
     * on.
     */
    public void setImplantTableValues(String manuproduct) {

        if (manuproduct == null) {

            m_ImplantTableModel.setData((Object[][])null);
            m_CurrentImplantTable = null;

        }  else {
            try {
                m_CurrentImplantTable = m_TableValues.get(manuproduct);

                if (m_CurrentImplantTable != null) {
                    Object[][] tableData = new Object[m_CurrentImplantTable.size()][4];

                    for (int i=0; i < m_CurrentImplantTable.size(); i++) {
                        CImplantLib implant = m_CurrentImplantTable.get(i);

                        tableData[i][0] = implant.getModel();
                        tableData[i][1] = implant.getColor();
                        tableData[i][2] = new Double(implant.getLength());
                        tableData[i][3] = new Double(implant.getDisplayDiameter());
                    }

                    m_ImplantTableModel.setData(tableData);
                } else {
                    m_ImplantTableModel.setData((Object[][])null);
                }

            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Only MATCH asks the controller to match the plan implant to the selected entry; every mode
     * then closes.
     */
    @Override
    protected void onOK() {
        if (m_Usage == MATCH) {
            m_Controller.matchCurrentImplant(m_CurrentImplantLib);
        }

        close();
    }
    
    @Override
    protected int getHelpCode() {
        // Help topic code passed to the dialog base class.
        return 571;
    }

    @Override
    protected void onCancel() {
        close();
    }

    /**
     * Selecting tab 0 fires the tab listener only when another tab was showing; clearValues is
     * called as well so that both tabs are reset either way before dispose.
     */
    private void close() {
        if (m_Source != null) {
            m_Source.setSelected(false);
        }

        m_TabbedPanel.setSelectedIndex(0);

        clearValues();
        dispose();

    }

    public void setSource(JToggleButton button) {
        m_Source = button;
    }

    /**
     * The renderer is initialised on the first setVisible call of either value, once, and then
     * shows any entry already selected.
     */
    @Override
    public void setVisible(boolean flag) {

        if (m_RenderingEnabled && !m_Rendinitdone) {
            m_ImplantRenderer.init();
            if (m_CurrentImplantLib != null) {
                m_ImplantRenderer.updateImplant(m_CurrentImplantLib);
            }

            m_Rendinitdone = true;
        }
        super.setVisible(flag);
    }

    /**
     * Standalone launcher: builds a controller, registers the dialog as a library listener before
     * resetData so that any change event it raises reaches the dialog, and shows the dialog's
     * content pane in a frame that exits on close.
     */
    private static void createAndShowGUI() {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        ImplantActionController controller = new ImplantActionController(frame, new DatabaseController(frame, null, null), true);
        ImplantLibraryDlg implantLib = new ImplantLibraryDlg(frame, controller, true, true);
        controller.getImplantLibrary().addModelChangeListener(implantLib);
        controller.getImplantLibrary().resetData();

        frame.getContentPane().add(implantLib.getSplitPane()); // Add content to the window.

        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        // Builds the window on the Swing event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }
}
