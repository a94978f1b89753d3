/*
 * Shows the plan's implants in a table and keeps its row selection in step with the controller's
 * current implant. Row i stands for the i-th entry of the m_Implants Hashtable: setValues fills
 * rows from elements(), activateCurrentRow counts through keys(), and the selection listener and
 * delete button index values().toArray(), so they rely on these views enumerating the unchanged
 * table in the same order. Selecting rows activates an implant in the controller, while model
 * change events from it replace the map, move the selection or clear it.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.implant.ImplantTableModel;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.implant.TableColorRenderer;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.types.RxProperties;

/**
 * Implants: List of implant
 * 
 */
public final class ImplantListDlg extends RxDialog implements ModelChangeListener {

	Frame									m_DialogOwner;
	/**
	 * Implants keyed by id, replaced as a whole when an implant set change event arrives; until
	 * then it is empty, which gives an empty table.
	 */
	private Hashtable<Integer, ImplantModel>	m_Implants = new Hashtable<Integer, ImplantModel>();
	/**
	 * Id of the controller's current implant; -1 means none, and activateCurrentRow ignores any
	 * value not above zero.
	 */
	private Integer                         m_CurrentID = new Integer(-1);
 
	private PlanActionController			m_Controller;

	ColorChooserDlg m_ColorDlg;
	ImplantPropertiesDlg m_ImplantPropDlg;

	JToggleButton			m_PropButton;
	JButton         		m_DeleteButton;

	ImplantTableModel 		m_ImplantTableModel;
	JTable  				m_ImplantTable;
     
	JToggleButton		m_Source;
	
    /**
     * Read once from the implant_testing property; when true, createPanel adds a button that
     * deletes all implants.
     */
    private boolean m_ImplantCheck;
    /**
     * Kept in a field so activateCurrentRow can detach it while selecting a row in code.
     */
    private ListSelectionListener m_ListListener; 
    
	public ImplantListDlg( Frame dialogOwner, Component source, PlanActionController controller, ImplantPropertiesDlg implantPropDlg){
		super( dialogOwner, ResImg.L_IMPLANT_LIST, false, true);

		m_DialogOwner = dialogOwner;
		// The source is cast to JToggleButton, so any other component type fails here; closing the
		// dialog unselects it.
		m_Source = (JToggleButton) source;

		m_Controller = controller;
		m_Controller.addModelChangeListener(this);
		m_ImplantPropDlg = implantPropDlg; 
		m_ImplantCheck = RxProperties.getBoolProperty( "implant_testing");
		
		createPanel();

		// Without an owner the dialog is placed at the source's screen position, moved down by
		// half the dialog's height, which is already known because createPanel has packed it.
		if (dialogOwner != null)
			setLocationRelativeTo( dialogOwner);
		else if (source != null) {
			Point pt = new Point( source.getLocationOnScreen());
			pt.y += this.getHeight() / 2;
			setLocation( pt);
		}

	}
	
	
	protected int getHelpCode(){
		return 572;
	}
	
	
	/**
	 * OK and Cancel both unselect the source toggle before disposing, so the button that opened
	 * the dialog no longer looks pressed.
	 */
	protected void onOK(){ 
		m_Source.setSelected( false);
		this.dispose();
	} 
	

	protected void onCancel(){ 
		m_Source.setSelected( false);
		this.dispose();
	}
	

	public void modelChangePerformed( ModelChangeEvent event){

		int id = event.getID();

		// 2: current implant changed, 1: implant set changed, 4: implants deleted
		if (id == 2) {
		
			// The event source is cast to PlanController to read its current id; the row is only
			// moved when that id differs from the one already held.
			PlanController plan = (PlanController) event.getSource();
			int currentId = plan.getCurrentId();

			if (m_CurrentID.intValue() != currentId) {
				m_CurrentID = new Integer( currentId);
				activateCurrentRow();
			}
	
		}
		else if (id == 1) {

			PlanController plan = (PlanController) event.getSource();
			// After replacing the map, the table is rebuilt, which also reselects the current row,
			// and the current id is activated in the controller again.
			m_Implants = plan.getImplants(); 
			m_CurrentID = new Integer( plan.getCurrentId()); 
			setValues();
			m_Controller.activateObject( m_CurrentID);
		
		}
		else if (id == 4) {
			// Clearing the selection fires the list listener with an empty selection, which it
			// ignores, so nothing is activated here.
			m_ImplantTable.clearSelection();
			m_CurrentID = new Integer(-1);
		}
		
	}	
	 
	
	private void activateCurrentRow(){

		if (m_CurrentID.intValue() > 0) {
			
			if (m_Implants.containsKey(m_CurrentID)) {
				
				// The row index is the key's position in enumeration order; for example, with keys
				// enumerated as 7, 3, 12 and current id 12, the loop counts past 7 and 3 and stops
				// at index 2.
				int currentIndex = 0;

				Enumeration e = m_Implants.keys();
				while (e.hasMoreElements()) {
					Integer id = (Integer) e.nextElement();
					if ( m_CurrentID.equals(id))
						break;
					currentIndex++;
				}

				boolean selected = false;
				// If the row is already among the selected rows, the selection is left alone, so a
				// multi-row selection that includes it survives.
				int alreadySelected[] = m_ImplantTable.getSelectedRows();
				for (int j = 0; j < alreadySelected.length; j++) { 
					if (alreadySelected[j] == currentIndex) {
						selected = true;
						break;
					}
				}
				
				if (!selected) {
					// The bound check keeps setRowSelectionInterval from throwing when the table
					// holds fewer rows than the map. The listener is detached around the call so
					// that selecting the row in code does not call activateObject on the
					// controller again.
					if ( currentIndex < m_ImplantTable.getRowCount()) {
						m_ImplantTable.getSelectionModel().removeListSelectionListener(m_ListListener);
						m_ImplantTable.setRowSelectionInterval(currentIndex, currentIndex);
						m_ImplantTable.getSelectionModel().addListSelectionListener(m_ListListener);
					}
				}
				
			}
			else
				m_ImplantTable.clearSelection();
			
		}  

	}
 
	public void setValues(){

		try {

			// Seven columns per implant: name, color, length, display diameter, model, product
			// line and manufacturer; null strings become empty. An exception before setData leaves
			// the previous rows in place.
			Object[][] tableData = new Object[m_Implants.size()][7];
			int i = 0;
				
			Enumeration e = m_Implants.elements();
			while (e.hasMoreElements()) {
				ImplantModel implant = (ImplantModel) e.nextElement();
				tableData[i][0] = checkValue( implant.getName()); 
				tableData[i][1] = implant.getColor();
				tableData[i][2] = new Double( implant.getlength_mm());
				tableData[i][3] = new Double( implant.getDisplayDiameter_mm());
				tableData[i][4] = checkValue( implant.getModel());
				tableData[i][5] = checkValue( implant.getProductLine());
				tableData[i][6] = checkValue( implant.getManufacturer());
				i++;
			}

			m_ImplantTableModel.setData(tableData);
			activateCurrentRow();
			
		}
		catch (Exception e){ 
			e.printStackTrace( System.out);
		}

	}


	private String checkValue( String value){
		if (value == null) 
			value = "";
		return value;
	}

	
	private void createPanel(){
		Container contentPane = getContentPane();
		  
		JPanel basePanel = PanelFactory.createEmptyPanel(1);
		
		m_ImplantTable = new JTable();
		m_ImplantTableModel = new ImplantTableModel( 1);
		m_ImplantTable.setModel( m_ImplantTableModel);
		m_ImplantTable.setPreferredScrollableViewportSize( new Dimension(350,70));

		// Several rows may be selected for a batch delete, but each selection change activates
		// only one implant.
		m_ImplantTable.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);   
		m_ImplantTable.setColumnSelectionAllowed( false);
		m_ImplantTable.setRowSelectionAllowed( true);

		// Activate selected object 
		ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();
		m_ListListener = new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				//Ignore extra messages.
				if (e.getValueIsAdjusting()) return;
				
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				
				if ( ! lsm.isSelectionEmpty()){
					
					// The anchor row is activated only if it is still selected, otherwise the
					// first selected row is used; for example, selecting rows 1 to 3 from row 1
					// activates row 1, but if row 1 is then ctrl-clicked off while rows 2 and 3
					// stay selected, row 2 is activated.
					int selectedRow = lsm.getAnchorSelectionIndex();
					// use the anchor row only if it is part of the selection
					int selection[] = m_ImplantTable.getSelectedRows();
					boolean activateAnchor = false;
					for (int i = 0; i < selection.length; i++) {
						if (selectedRow == selection[i]) {
							activateAnchor = true;
						}
					}
					if (!activateAnchor)
						selectedRow = selection[0];
					// The row index is mapped to an implant through values().toArray(), matching
					// the order setValues used to fill the rows.
					Object implants[] = m_Implants.values().toArray();
					ImplantModel implant = (ImplantModel) implants[selectedRow];
					System.out.println( "ImplantListDlg activate object " + implant.getId());
					m_Controller.activateObject( implant.getId());
         	    }
        	}
        };
	            
        rowSM.addListSelectionListener( m_ListListener); 
   
		
		JScrollPane scrollPane = new JScrollPane( m_ImplantTable);
        
		// Cells of Color type are drawn by TableColorRenderer.
		m_ImplantTable.setDefaultRenderer( Color.class, new TableColorRenderer( true));  
		
		basePanel.add( scrollPane);
		basePanel.add( PanelFactory.createSeparatorY());
		
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(0);

		m_PropButton = new JToggleButton( ResImg.L_PROPERTIES);
		m_PropButton.setAlignmentX( RIGHT_ALIGNMENT);
		m_PropButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				            
				// Like the editor's properties button, the dialog opens only when setValues
				// succeeds; otherwise the toggle is reset.
				if ( m_ImplantPropDlg.setValues()) {
					m_ImplantPropDlg.setSource( m_PropButton);
					m_ImplantPropDlg.setVisible( true);
				}
				else {
					m_PropButton.setSelected(false);
				}
				
			}
		});

		buttonPanel.add( m_PropButton);
		buttonPanel.add( PanelFactory.createFillerX());

		
		m_DeleteButton = new JButton( ResImg.L_DELETE);
		m_DeleteButton.setAlignmentX( RIGHT_ALIGNMENT);
		m_DeleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int selection[] = m_ImplantTable.getSelectedRows();
				// Several selected rows are deleted as a batch by mapping each row to its implant;
				// a single selected row instead deletes the controller's current implant, which
				// the selection listener has passed to activateObject; with no selection nothing
				// happens.
				if ( selection.length > 1) {
					Object implants[] = m_Implants.values().toArray(); 
					Vector<ImplantModel> deletedImplants = new Vector<ImplantModel>();
					for (int i = 0; i < selection.length; i++) { 
						ImplantModel implant = (ImplantModel) implants[selection[i]];
						deletedImplants.add( implant);
					} 
					m_Controller.deleteImplants( deletedImplants);
				}
				else if (selection.length > 0) {
					m_Controller.deleteCurrentImplant();
				}
			} 
		});
		
		buttonPanel.add( m_DeleteButton);
		buttonPanel.add( PanelFactory.createFillerX());
		
		// The buttons passed to makeSameSize depend on m_ImplantCheck: two normally, three when
		// the delete-all button is present.
		JComponent components[] = new JComponent[2];
	    if (m_ImplantCheck) {
	    	components = new JComponent[3];
	    	components[0] = m_PropButton; 
	    	components[1] = m_DeleteButton; 
	    	JButton deleteAllButton = new JButton("Delete all");
			deleteAllButton.setAlignmentX( RIGHT_ALIGNMENT);
			deleteAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_Controller.deleteAllImplants();
			} 
			});
			buttonPanel.add( deleteAllButton);
		    components[2] = deleteAllButton; 
	    }
	    else {
	    	components[0] = m_PropButton; 
	    	components[1] = m_DeleteButton; 
	    }
		
		LayoutTools.makeSameSize( components, (short) 4);
		
		buttonPanel.setAlignmentX( RIGHT_ALIGNMENT);
		basePanel.add( buttonPanel); 
		
		contentPane.add( basePanel);
		addOkCancelPanel();
		
		// Only the Cancel button remains, relabelled to Close, and it goes through onCancel.
		m_ButtonOK.setVisible( false);
		m_ButtonCancel.setText( ResImg.L_CLOSE);
		pack();
		
		// The content pane is pinned to 700 by 350 and the dialog made non-resizable; the second
		// pack fits the window to that pinned size.
		Dimension d = new Dimension( 700, 350);

		contentPane.setMinimumSize( d);
		contentPane.setMaximumSize( d);
		contentPane.setPreferredSize( d);
		contentPane.setSize( d);

		setResizable( false);
		this.pack();
	}

}
