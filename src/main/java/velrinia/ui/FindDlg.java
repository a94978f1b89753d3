/*
 * Shows a modal dialog that lists every feature code as a checkbox and, on OK, loads the matching
 * licenses through the license proxy. Clicking a row toggles the row's CheckableItem;
 * CheckListRenderer draws that check state, which is separate from the list's own selection. onOK
 * sorts the checked codes into modules and features, asks the proxy for licenses by module and
 * keeps only the licenses that contain every checked feature. With nothing checked, it loads a
 * default set of licenses instead. The caller reads the result with getCLicenses once the dialog
 * has closed.
 */
package velrinia.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;

import obrera.iserver.ILicenseProxy;
import obrera.types.CLicense;
import obrera.types.FeatureCode;
import obrera.typesg.License;

public class FindDlg extends RxDialog {
	/**
	 * The remote license service, used only in onOK to run the queries.
	 */
	private ILicenseProxy m_LicenseProxy;
	private JLabel m_FeatureListTitle;
	private JList m_FeatureList;
	/**
	 * Null until OK runs a query; cancelling leaves it null.
	 */
	private LinkedList<CLicense> m_CLicenses;
	private LinkedList<FeatureCode> m_Modules;
	/**
	 * Built fresh on each OK: m_Modules holds checked modules plus the parent module of each
	 * checked feature, and m_Features holds the checked non-module codes.
	 */
	private LinkedList<FeatureCode> m_Features;
	
	public FindDlg(Frame ownerFrame, ILicenseProxy proxy) {
		super(ownerFrame, "Find License", true, true);
		m_LicenseProxy = proxy;
		createUI();		
		setLocationRelativeTo(ownerFrame);
	}
	
	/**
	 * Returns 0, so this dialog has no dedicated help entry.
	 */
	protected int getHelpCode() {
		return 0;
	}

	private void createUI() {
		JPanel featurePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// find by feature
		m_FeatureListTitle = new JLabel("Containing Feature:");
		createFeatureList();
		// The fixed preferred size keeps the list at 220 by 260 pixels whatever the number of
		// codes; with the horizontal bar disabled, long names are cut off.
		JScrollPane featureScroll = new JScrollPane(m_FeatureList) {
			public Dimension getPreferredSize() {
				return new Dimension(220, 260);
			}
		};
		featureScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		featureScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_FeatureListTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
		featureScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
		featurePanel.add(m_FeatureListTitle);
		featurePanel.add(PanelFactory.createFillerY());
		featurePanel.add(PanelFactory.createFillerY());
		featurePanel.add(featureScroll);
		featurePanel.add(PanelFactory.createFillerY());
		featurePanel.add(PanelFactory.createFillerY());
		
		getContentPane().add(featurePanel);
		addOkCancelPanel();
		// Makes Enter activate OK, which runs onOK.
		getRootPane().setDefaultButton(m_ButtonOK);
		pack();
	}
	
	private void createFeatureList() {		
		// The list shows one CheckableItem for each code that FeatureCode.values(0) returns, all
		// unchecked at first.
		m_FeatureList = new JList(createData(FeatureCode.values(0)));
		m_FeatureList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_FeatureList.setCellRenderer(new CheckListRenderer());
		m_FeatureList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_FeatureList.addMouseListener(new MouseAdapter() {
			// A click on a row toggles its check mark; JList selection alone does not change the
			// checked state, which is why this listener exists.
			public void mouseClicked(MouseEvent e) {
				int index = m_FeatureList.locationToIndex(e.getPoint());
				CheckableItem item = (CheckableItem) m_FeatureList.getModel().getElementAt(index);
				item.setSelected(!item.isSelected());
				
				// Only the clicked cell is repainted, because the model did not change and the
				// list would not otherwise redraw it.
				Rectangle rect = m_FeatureList.getCellBounds(index, index);
				m_FeatureList.repaint(rect);
			}
		});
	}

	
	/**
	 * For example, a checked feature F under an unchecked module M gives m_Modules = [M] and
	 * m_Features = [F]; the contains check adds M only once when several checked features share
	 * it.
	 */
	private void getFeatureCodesFromUI() {
		m_Modules = new LinkedList<FeatureCode>();
		m_Features = new LinkedList<FeatureCode>();
		ListModel model = m_FeatureList.getModel();
		for(int i = 0; i < model.getSize(); i++) {
			CheckableItem item = (CheckableItem) m_FeatureList.getModel().getElementAt(i);
			if(item.isSelected()) {
				FeatureCode code = item.getFeatureCode();
				if(code.isModule()) m_Modules.add(code);
				else {
					FeatureCode module = FeatureCode.fromInt(code.getModuleInt());
					if(!m_Modules.contains(module)) m_Modules.add(module);
					m_Features.add(code);
				}					
			}
		}
	}
	
	protected void onOK() {
		getFeatureCodesFromUI();
		try {
			// A non-empty module list means at least one code was checked; otherwise the else
			// branch loads the default set.
			if( (m_Modules != null) && (m_Modules.size() != 0) ) {
				boolean bIncludeUpdated = false;
				m_CLicenses = m_LicenseProxy.selectCLicense(m_Modules, bIncludeUpdated);
				// The filter loop iterates over this copy, so removing from m_CLicenses inside the
				// loop does not disturb the iteration.
				LinkedList<CLicense> list = new LinkedList<CLicense>();
				list.addAll(m_CLicenses);
				for(CLicense clicense : list) {
					for(FeatureCode featureCode : m_Features) {						
						// A license is dropped if it lacks any checked feature, so only licenses
						// holding all of m_Features remain; with no features checked, every
						// license the module query returned is kept.
						if(!clicense.containsFeature(featureCode)) m_CLicenses.remove(clicense);
					}
				}
			}
			else {
				// An empty License serves as a query template; the second query on the same
				// template with status 2 adds its results to the first.
				License lic = new License();
				m_CLicenses = m_LicenseProxy.selectCLicense(lic);
				lic.setStatus(2);
				m_CLicenses.addAll(m_LicenseProxy.selectCLicense(lic));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// The error is shown and the dialog still closes, so m_CLicenses may then be null or
			// hold partial results.
			JOptionPane.showMessageDialog(getOwner(), ex, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			System.out.println(ex);
		}
		dispose();
	}
	
	/**
	 * Returns null if the dialog was cancelled or the query failed before anything was assigned.
	 */
	public LinkedList<CLicense> getCLicenses() {
		return m_CLicenses;
	}

	protected void onCancel() {
		dispose();
	}

	//for featurelist
	private CheckableItem[] createData(LinkedList<FeatureCode> codes) {
		 // Wraps each code in an unchecked CheckableItem, keeping the order of the input list.
		 Object[] codeArray = codes.toArray();
		 CheckableItem[] items = new CheckableItem[codeArray.length];
		 for(int i = 0; i < codeArray.length; i++) {
	        items[i] = new CheckableItem((FeatureCode)codeArray[i]);
		 }
		 return items;
	}
	
	/**
	 * Holds a check state per row apart from the JList selection; toString supplies the text shown
	 * in the row.
	 */
	private class CheckableItem {
		  private FeatureCode code;
		  private boolean isSelected;
	
		  public CheckableItem(FeatureCode code) {
			 this.code = code;
	    	 isSelected = false;
		  }
	
		  public void setSelected(boolean b) {
			   isSelected = b;
		  }
	
		  public boolean isSelected() {
			   return isSelected;
		  }
	
		  public String toString() {
			   return code.toString();
		  }
		  
		  public FeatureCode getFeatureCode() {
			  return code;
		  }
		  
		  public int getFeatureCodeInt() {
			  return code.intValue();
		  }
	}
	
	/**
	 * A single JCheckBox is reused for every cell; each call resets its state from the item being
	 * drawn.
	 */
	private class CheckListRenderer extends JCheckBox implements ListCellRenderer {
		  public CheckListRenderer() {
		    this.setBackground(UIManager.getColor("List.textBackground"));
		    this.setForeground(UIManager.getColor("List.textForeground"));
		  }
	
		  public Component getListCellRendererComponent( JList list, Object value,
		      int index, boolean isSelected, boolean hasFocus) {
		    setEnabled(list.isEnabled());
		    // Takes the check mark from the item's own flag, not from the list's isSelected
		    // argument, so selection highlighting does not affect it.
		    setSelected(((CheckableItem) value).isSelected());
		    setFont(list.getFont());
		    setText(value.toString());
		    return this;
		  }
	}
	
}
