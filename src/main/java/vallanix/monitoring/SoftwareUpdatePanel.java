/*
 * Lets the user pick software versions and a firmware file, then sends that file to the chosen
 * units while a modal dialog shows their progress. Version rows and unit selection stay in step
 * both ways through UnitSelectionController. Picking rows marks every unit of those versions
 * selected. A controller notification reselects every row that has at least one selected unit.
 * setUpdatableUnits and setVersions must be called before the lists are used, because the
 * selection handlers and onUpdate walk m_UpdatableUnits without a null check.
 */
package vallanix.monitoring;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import garrerex.GARREREX;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import vallanix.res.DiagResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

public class SoftwareUpdatePanel extends RxPanel implements IUnitSelectionListener
{
    private JButton m_AllButton;
    private JButton m_ClearButton;
    private JButton m_UpdateButton;
    private JButton m_FileButton;
    private JList m_VersionList;
    private JList m_FileList;
    /**
     * Units the panel acts on, set by setUpdatableUnits; both selection handlers and onUpdate
     * iterate it, so it must be non-null before either list or the Update button is used.
     */
    private LinkedList<UpdatableUnit> m_UpdatableUnits;
    private Frame m_Frame;
    private MonitoringPoll m_DB;
    private MonitoringPanel m_Parent;
    /**
     * Created once and kept, so that the same instance can be detached and re-attached around the
     * selection changes unitSelectionChanged makes itself.
     */
    private ListSelectionListener m_VerSelectionListener = null;

    public SoftwareUpdatePanel(Frame frame, MonitoringPoll db, MonitoringPanel parent)
    {
	super(0, null);
	m_Frame = frame;
	m_DB = db;
	m_Parent = parent;
	// Registering with the static controller means this panel also receives the notifyListeners
	// calls that its own onVersionSelectionChanged triggers.
	UnitSelectionController.addListener(this);
	createUI();
    }

    private void createUI()
    {
	m_UpdateButton = new JButton(RxText.L_UPDATE);
	m_UpdateButton.setToolTipText(DiagResource.L_UPDATE_SELECTED_UNITS);
	m_UpdateButton.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
	m_UpdateButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		onUpdate();
	    }
	});

	m_FileButton = new JButton(DiagResource.L_FIND_FILES);
	m_FileButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		onFindFile();
	    }
	});

	m_AllButton = new JButton(DiagResource.L_ALL);
	m_AllButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		onAll();
	    }
	});

	m_ClearButton = new JButton(DiagResource.L_CLEAR);
	m_ClearButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		onClear();
	    }
	});

	JComponent[] components =
	{ m_AllButton, m_ClearButton };
	LayoutTools.makeSameSize(components, (short) 4);

	// Kaikki tuetut ohjelmistoversiot
	m_VersionList = new JList(new DefaultListModel());
	m_VersionList.setCellRenderer(new VersionListRenderer());
	m_VersionList.setVisibleRowCount(5);
	// The version list keeps JList's default multiple-interval selection, so several versions can
	// be chosen at once, unlike the file list.
	addVerSelectionListener();

	JScrollPane versionScroll = new JScrollPane(m_VersionList);

	JLabel versionLabel = new JLabel(DiagResource.L_SELECT_DENTAL_UNITS);
	JPanel versionHeaderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	versionHeaderPanel.add(versionLabel);
	versionHeaderPanel.add(Box.createHorizontalGlue());
	versionHeaderPanel.add(m_AllButton);
	versionHeaderPanel.add(m_ClearButton);
	versionHeaderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	versionScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
	JPanel versionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	versionPanel.add(versionHeaderPanel);
	versionPanel.add(PanelFactory.createFillerY());
	versionPanel.add(versionScroll);

	// Järjestelmäohjelmistotiedostot
	DefaultListModel fileModel = new DefaultListModel();
	m_FileList = new JList(fileModel);
	m_FileList.setCellRenderer(new FileListRenderer());
	m_FileList.setVisibleRowCount(5);
	// Only one firmware file can be chosen, matching onUpdate, which reads a single selected
	// value.
	m_FileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	JScrollPane fileScroll = new JScrollPane(m_FileList);

	JPanel fileHeaderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	JLabel fileLabel = new JLabel(DiagResource.L_SELECT_FIRMWARE);
	fileLabel.setHorizontalAlignment(SwingConstants.LEFT);
	fileHeaderPanel.add(fileLabel);
	fileHeaderPanel.add(Box.createHorizontalGlue());
	fileHeaderPanel.add(m_FileButton);
	fileHeaderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	fileScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
	JPanel filePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	filePanel.add(fileHeaderPanel);
	filePanel.add(PanelFactory.createFillerY());
	filePanel.add(fileScroll);

	versionPanel.setAlignmentY(Component.TOP_ALIGNMENT);
	filePanel.setAlignmentY(Component.TOP_ALIGNMENT);
	m_UpdateButton.setAlignmentY(Component.TOP_ALIGNMENT);

	// The layout comes from the RxPanel super constructor; these horizontal fillers only put space
	// between the version panel, the file panel and the Update button.
	add(PanelFactory.createFillerX());
	add(PanelFactory.createFillerX());
	add(versionPanel);
	add(PanelFactory.createFillerX());
	add(PanelFactory.createFillerX());
	add(PanelFactory.createFillerX());
	add(PanelFactory.createFillerX());
	add(filePanel);
	add(PanelFactory.createFillerX());
	add(PanelFactory.createFillerX());
	add(PanelFactory.createFillerX());
	add(PanelFactory.createFillerX());
	add(m_UpdateButton);
    }

    public void setUpdatableUnits(LinkedList<UpdatableUnit> units)
    {
	m_UpdatableUnits = units;
    }

    /**
     * The listener is created lazily on the first call and reused afterwards. Events are ignored
     * while the selection is still adjusting, so a mouse drag produces one
     * onVersionSelectionChanged call at the end.
     */
    private void addVerSelectionListener()
    {
	if (m_VerSelectionListener == null)
	{
	    m_VerSelectionListener = new ListSelectionListener()
	    {
		public void valueChanged(ListSelectionEvent ev)
		{
		    if (!ev.getValueIsAdjusting())
			onVersionSelectionChanged();
		}
	    };
	}
	m_VersionList.addListSelectionListener(m_VerSelectionListener);
    }

    private void removeVerSelectionListener()
    {
	if (m_VerSelectionListener != null)
	{
	    m_VersionList.removeListSelectionListener(m_VerSelectionListener);
	    m_VersionList.getSelectionModel().removeListSelectionListener(m_VerSelectionListener);
	}
    }

    /**
     * Rebuilds the row selection from unit state: a row is selected when any unit with that row's
     * version text is selected. Example: rows "1.2" and "1.3", unit A at 1.2 selected, unit B at
     * 1.3 not selected, gives indices {0}. The listener is detached first so that
     * setSelectedIndices does not run onVersionSelectionChanged, which would write the list state
     * back onto the units. Any exception is logged, and the listener is re-attached in both cases.
     */
    @Override
    public void unitSelectionChanged()
    {
	removeVerSelectionListener();
	try
	{
	    Vector<Integer> selectedIndexes = new Vector<Integer>();
	    ListModel model = m_VersionList.getModel();
	    for (int i = 0; i < model.getSize(); i++)
	    {
		VersionLabel label = (VersionLabel) model.getElementAt(i);
		if (label != null)
		{
		    String version = label.getText();
		    boolean selected = false;
		    for (UpdatableUnit unit : m_UpdatableUnits)
		    {
			// Units whose version is null never cause a row to be selected.
			if ((unit.m_Version != null) && unit.m_Version.equals(version) && unit.isSelected())
			{
			    selected = true;
			    break;
			}
		    }
		    if (selected)
		    {
			selectedIndexes.add(i);
		    }
		}
	    }
	    int[] selection = new int[selectedIndexes.size()];
	    for (int i = 0; i < selection.length; i++)
	    {
		selection[i] = selectedIndexes.get(i);
	    }
	    // Replaces the whole selection; an empty array clears every row.
	    m_VersionList.setSelectedIndices(selection);
	}
	catch (Exception e)
	{
	    RxLogWriter.writeLogMsg("SoftwareUpdatePanel: unitSelectionChanged: ", e);
	}
	addVerSelectionListener();
    }

    /**
     * Maps selected rows back onto units. Each unit becomes selected when its version text is
     * among the selected rows, and unselected otherwise. setSelected is called with notify false
     * so that listeners get a single notifyListeners call at the end, and only if some unit
     * actually changed. That call also reaches this panel's unitSelectionChanged.
     */
    private void onVersionSelectionChanged()
    {
	LinkedList<String> versions = new LinkedList<String>();
	Object[] selected = m_VersionList.getSelectedValues();
	for (int i = 0; i < selected.length; i++)
	{
	    String version = ((VersionLabel) selected[i]).getText();
	    versions.add(version);
	}
	boolean changed = false;
	for (UpdatableUnit unit : m_UpdatableUnits)
	{
	    boolean isSelected = versions.contains(unit.m_Version);
	    changed |= UnitSelectionController.setSelected(unit, isSelected, false);
	}
	if (changed)
	    UnitSelectionController.notifyListeners();
    }

    protected void onAll()
    {
	// Selecting every row fires the version listener, which then selects each unit whose version
	// appears in the list.
	m_VersionList.setSelectionInterval(0, m_VersionList.getModel().getSize() - 1);
    }

    protected void onClear()
    {
	// Clearing fires the version listener, which deselects every unit.
	m_VersionList.clearSelection();
    }

    protected void onFindFile()
    {
	// The system look and feel applies only while the chooser is open. showOpenDialog is modal, so
	// the application look and feel is restored as soon as the user closes it.
	UITools.setSystemLookAndFeel();
	final JFileChooser chooser = new JFileChooser();
	String[] ext =
	{ "bin" };
	FileFilterImpl filter = new FileFilterImpl(ext, "Dental Unit Firmware files");
	chooser.setFileFilter(filter);
	// Browsing starts in the parent of the working directory.
	chooser.setCurrentDirectory(new File(".."));

	int returnVal = chooser.showOpenDialog(getRootPane());
	UITools.setRomexisLookAndFeel();
	if (returnVal == JFileChooser.APPROVE_OPTION)
	{
	    DefaultListModel model = (DefaultListModel) m_FileList.getModel();
	    // The newest file goes to the top and is selected, so onUpdate uses it. Earlier choices
	    // stay in the list, and choosing the same file again adds a second entry.
	    model.add(0, chooser.getSelectedFile());
	    m_FileList.setSelectedIndex(0);
	}
    }

    /**
     * Replaces all rows. Row index i picks the colored icon pair, so a version's color depends on
     * its position in the given list.
     */
    public void setVersions(LinkedList<String> versions)
    {
	DefaultListModel model = (DefaultListModel) m_VersionList.getModel();
	model.clear();
	for (int i = 0; i < versions.size(); i++)
	{
	    model.addElement(new VersionLabel(versions.get(i), IconFactory.getColoredUnitIcon(i, false), IconFactory.getColoredUnitIcon(i, true), SwingConstants.RIGHT));
	}
    }

    /**
     * Does nothing if no file is selected. Otherwise it starts an update on each unit that is
     * selected and accepts the file path, and adds that unit's progress panel to the dialog. The
     * dialog is shown only if at least one update started. The dialog is modal, so setVisible
     * blocks and this method returns only after the dialog closes.
     */
    protected void onUpdate()
    {
	if (m_FileList.getSelectedValue() == null)
	    return;
	String firmwareName = ((File) m_FileList.getSelectedValue()).getAbsolutePath();

	final JDialog dialog = new JDialog(m_Frame, "PlanLink " + GARREREX.getVersion() + " Dental Unit Firmware Update", true);
	dialog.setResizable(false);
	// Closing is left to the window listener below, so that running transfers can be confirmed and
	// cancelled first.
	dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	dialog.addWindowListener(new WindowAdapter()
	{
	    public void windowClosing(WindowEvent e)
	    {
		// The dialog closes straight away only when no unit reports isUpdating. Otherwise the user
		// must confirm; on OK each unit still updating is cancelled before disposal, and on Cancel
		// the dialog stays open.
		boolean canClose = true;
		for (UpdatableUnit unit : m_UpdatableUnits)
		{
		    if (unit.isUpdating())
			canClose = false;
		}
		if (canClose)
		{
		    dialog.setVisible(false);
		    dialog.dispose();
		}
		else
		{
		    int answer = JOptionPane.showConfirmDialog(dialog, DiagResource.MSG_CLOSE_UPDATE_DLG, RxText.T_CONFIRMATION, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		    if (answer == JOptionPane.OK_OPTION)
		    {
			for (UpdatableUnit unit : m_UpdatableUnits)
			{
			    if (unit.isUpdating())
				unit.cancel();
			}
			dialog.setVisible(false);
			dialog.dispose();
		    }
		}
	    }
	});

	JPanel contentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	IFirmwareTransferListener listener = new IFirmwareTransferListener()
	{
	    public void firmwareTransferred(UpdatableUnit unit, boolean success)
	    {
		// Deselect the unit once its firmware has been transferred
		if (success)
		    UnitSelectionController.setSelected(unit, false, true);
		// The unit is deselected, with notification, only on success, which makes the version rows
		// recompute; forceUpdateDevice runs whether or not the transfer succeeded.
		m_DB.forceUpdateDevice(unit.getId());
	    }
	};
	int updateCount = 0;
	for (UpdatableUnit unit : m_UpdatableUnits)
	{
	    if (unit.isSelected() && unit.acceptFile(firmwareName))
	    {
		contentPanel.add(unit.getProgressPanel());
		// Transfers are started before the dialog is shown, and they report back through the
		// listener.
		unit.update(firmwareName, listener);
		updateCount++;
	    }
	}
	if (updateCount > 0)
	{
	    JScrollPane scroll = new JScrollPane(contentPanel);
	    scroll.setBorder(BorderFactory.createEmptyBorder());
	    dialog.getContentPane().add(scroll);
	    dialog.pack();
	    dialog.setLocation(300, 300);
	    dialog.setVisible(true);
	}
    }

    class VersionListRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
    {
	VersionListRenderer()
	{
	    setOpaque(true);
	    setHorizontalAlignment(SwingConstants.LEFT);
	    setVerticalAlignment(SwingConstants.CENTER);
	}

	/**
	 * A VersionLabel row shows its text with the selected or the normal icon, depending on
	 * isSelected. Any other JLabel gives its text and icon, and a String gives its text. Any other
	 * value keeps what DefaultListCellRenderer set. That renderer returns itself, a JLabel, so the
	 * cast holds.
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
	    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

	    // If using custom Version Label
	    if (value instanceof VersionLabel)
	    {
		label.setText(((VersionLabel) value).getText());
		if (isSelected)
		{
		    label.setIcon(((VersionLabel) value).getSelectedIcon());
		}
		else
		{
		    label.setIcon(((VersionLabel) value).getIcon());
		}

	    }
	    else if (value instanceof JLabel)
	    {
		label.setText(((JLabel) value).getText());
		label.setIcon(((JLabel) value).getIcon());
	    }
	    else if (value instanceof String)
	    {
		label.setText((String) value);
	    }

	    return label;
	}
    }

    class FileListRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
    {
	FileListRenderer()
	{
	    setOpaque(true);
	    setHorizontalAlignment(SwingConstants.LEFT);
	    setVerticalAlignment(SwingConstants.CENTER);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
	    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

	    // If using File object
	    if (value instanceof File)
	    {
		// Only the file name is shown; onUpdate uses the full absolute path.
		label.setText(((File) value).getName());
	    }
	    else if (value instanceof String)
	    {
		label.setText((String) value);
	    }

	    return label;
	}
    }

    /*
     * Custom label for version list
     */
    class VersionLabel extends JLabel
    {
	/**
	 * Icon that the renderer shows for a selected row; the icon inherited from JLabel is used
	 * otherwise.
	 */
	protected ImageIcon m_SelectedIcon;

	public VersionLabel(String text, ImageIcon icon, ImageIcon selectedIcon, int alignment)
	{
	    super(text, icon, alignment);
	    m_SelectedIcon = selectedIcon;
	}

	public Icon getSelectedIcon()
	{
	    return m_SelectedIcon;
	}
    }
}
