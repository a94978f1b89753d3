/*
 * Modal dialog that lets the user pick a DICOM folder or a single file, reads the file headers
 * into a table and, on confirmation, stores the chosen images and their patient through the
 * resource and imaging proxies. Picking a folder fills m_pathField and starts a background thread
 * that runs loadDicomFile on each .dcm file. Each header DcmImage is cached in m_imageTable, and
 * growing copies of the row list are pushed to the model on the event thread. onOK resolves the
 * patient once through insertPatientToDB, links each selected image to it and inserts it; picking
 * a single file does the same at once and closes. m_ReturnValue stays 0 unless a read or insert
 * fails, and m_Imported3DFilePaths maps saved 3D image IDs to their source paths.
 */
package telravex.dicom;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import belsatec.res.ResViewer;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import romexis_lib_dicom.service.DcmImage;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageInfo;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import vallanix.patient.PatientIdConflictDlg;
import vallanix.patient.PatientNameConflictDlg;
import vallanix.tools.ResTools;

/**
 * This dialog is used to select dicom file or folder.
 * User can search a folder, in where there are dicom files.
 * 
 * When user selects the folder, then the dialog will search for the dicom files, and the user can select wanted file or files.
 */
public class DicomImportDlg extends RxDialog {
    
    private static final String TITLE = ResViewer.T_SELECT_DICOM;
    
    private IResourceProxy m_ResourceProxy;
    private IImagingProxy m_ImagingProxy;
    
    private TableModelDcmFileInfo m_model;
    private RxTable m_table;
    
    private RxTextField m_pathField;
    
    private DcmFileInfo m_selectedDcmInfo;
    private File m_selectedFolder;
    
    /**
     * Header images cached by loadDicomFile, keyed by the DcmFileInfo object itself. DcmFileInfo
     * does not override equals or hashCode, so a lookup finds only the exact object that
     * loadDicomFile returned. The loader thread fills it, onOK reads it, and it is emptied before
     * each new folder and by cleanUp.
     */
    private Hashtable<DcmFileInfo, DcmImage> m_imageTable = new Hashtable<>();
    
    /**
     * Maps the saved image ID of each imported 3D image (type 5, subtype 1) to the path it was
     * read from. Each folder or file pick replaces it with a new table rather than clearing it, so
     * a table the caller fetched earlier keeps its old entries.
     */
    private Hashtable<Integer, String> m_Imported3DFilePaths = new Hashtable<>();
    
    public DicomImportDlg(Frame frameOwner, IResourceProxy resourceProxy, IImagingProxy imagingProxy) {

        super(frameOwner, TITLE, true, true);
        
        this.m_ResourceProxy = resourceProxy;
        this.m_ImagingProxy = imagingProxy;
        
        // createUI runs before placement so that setLocationRelativeTo works from the size that
        // pack gives. A failure while building the UI is only logged.
        try {
            createUI();

            if (frameOwner != null) {
                setLocationRelativeTo(frameOwner);
            }
            
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DicomImportDlg: createUI(): ", e);
        }
    }
    
    @Override
    protected int getHelpCode() {
        return 0;
    }
    
    @Override
    public void onOK() {
        
        //select image
        m_selectedDcmInfo = null;
        
        // The message appears only when rows exist but none is selected. With an empty table the
        // loop does nothing, and the dialog closes with return value 0.
        if ((m_table.getSelectedRowCount() == 0) && (m_model.getRowCount() > 0)) {
            JOptionPane.showMessageDialog(this, ResViewer.MSG_SELECT_IMAGE);
            return;
        }
        
        boolean first = true;
        
        CPatient op = null;
        
        // a failed read or insert below reports itself and sets another value
        this.m_ReturnValue = 0;
        
        //for all selected rows
        for (int row : m_table.getSelectedRows()) {
            m_selectedDcmInfo = m_model.getItemAt(row);
            
            // Only the first selected row drives the patient lookup. first flips even when that
            // row has no CPatient, so later rows never try again and every selected image is
            // linked to that one patient.
            if (m_selectedDcmInfo != null && first) {
                first = false;
                CPatient patient = m_selectedDcmInfo.getCPatient();
                if (patient != null) {
                    op = insertPatientToDB(patient);
                    // Breaking here inserts no images and leaves m_ReturnValue as
                    // insertPatientToDB set it: CANCEL_OPTION after an error, still 0 after the
                    // user cancels a conflict dialog.
                    if (op == null)
                        break;
                }
            }
            if (m_selectedDcmInfo != null) {
                DcmImage image = m_imageTable.get(m_selectedDcmInfo);
                if (image != null) {
                    System.out.println("insert:" + m_selectedDcmInfo.getFileName() + ":" + image.getCDImage().getImageDateTime() + ":" + image.getCDImage().getImageInfo().getImageDate());
                    image.setPatient(op);
                    // The path is the canonical folder path that setDcmFolder put in the field,
                    // then the separator from FileTools, then the row's bare file name, for
                    // example /data/scan with a.dcm.
                    String fileName = m_pathField.getText() + FileTools.getFileSeparator() + m_selectedDcmInfo.getFileName();
                    insertImageToDB(image, fileName);
                }
            }
        }
        
        // Cached header images are dropped after the loop; the table rows still hold their
        // DcmFileInfo objects.
        cleanUp();
        
        dispose();
        
    }
    
    @Override
    public void onCancel() {
        cleanUp();
        super.onCancel();
    }
    
    /**
     * Returns the live table, which is replaced on each new folder or file pick, so it should be
     * read after the dialog closes.
     */
    public Hashtable<Integer, String> getImported3dFilePaths() {
        return m_Imported3DFilePaths;
    }
    
    private void cleanUp() {
        m_imageTable.clear();
    }
    
    /**
     * Get the selected dicom file and info.
     */
    public DcmFileInfo getSelectedDcmFileInfo() {
        return m_selectedDcmInfo;
    }
    
    /**
     * Get the selected folder, in which the dicom files are.
     */
    public File getSelectedFolder() {
        return m_selectedFolder;
    }
    
    /**
     * Model changes go through the event thread. The loader passes a copy of its list while it
     * is still adding, so a queued update shows the rows as they were when queued. A null list
     * shows empty cells.
     */
    private void setDataToTable(final LinkedList<DcmFileInfo> data) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                m_model.setData(data);
                // The event tells the JTable to query the row count and every cell again.
                m_model.fireTableDataChanged();
            }
        });
    }
    
    private void setCursorToGui(final Cursor cursor) {
        // Queued onto the event thread because the loader thread calls this.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setCursor(cursor);
            }
        });
    }
    
    /**
     * Reads only the DICOM header to get the patient and the image date and time. The DcmImage is
     * cached under the new DcmFileInfo so an insert can use it later without reading the file
     * again; insertImageToDB reads the file's bytes when the image holds none. Any failure is
     * logged with all stack traces and returns null, which callers treat as an unreadable file.
     * Both the loader thread and the event thread call it.
     */
    private DcmFileInfo loadDicomFile(File file) {
        DcmFileInfo retInfo = null;
        try {
            boolean onlyHeader = true;
            DcmImage dcmImage = new DcmImage(onlyHeader);
            dcmImage.loadFile(file);

            CPatient cpatient = dcmImage.getPatient();
            ImageInfo imageInfo = dcmImage.getCDImage().getImageInfo();
            int date = imageInfo.getImageDate();
            int time = imageInfo.getImageTime();
            String filename = file.getName();

            retInfo = new DcmFileInfo(filename, date, time, cpatient);
            m_imageTable.put(retInfo, dcmImage);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DicomImportDlg: loadDicomFile: exception reading file: " + file.getName());
            RxLogWriter.writeAllStackTraces();
        }
        return retInfo;
    }
    
    /**
     * Runs on the loader thread. After each readable file the model gets a fresh copy of the
     * growing list, so rows appear one by one while this loop keeps adding. The final call passes
     * the list itself, which is no longer changed afterwards. Unreadable files are skipped: for
     * example, 10 files with 2 bad ones give 8 rows.
     */
    private void loadDicomFilesToTable(final LinkedList<File> fileList) {
        
        LinkedList<DcmFileInfo> approvedList = new LinkedList<>();
        
        for (final File dcmFile : fileList) {
            
            try {
                DcmFileInfo info = loadDicomFile(dcmFile);
                if (info != null) {
                    approvedList.add(info);
                    //update view
                    setDataToTable(new LinkedList<>(approvedList));
                }
                
            } catch (Exception e) {
                e.printStackTrace(System.out);
                RxLogWriter.writeLogMsg("DicomImportDlg: loadDicomFiles: exception reading file: " + dcmFile.getName());
                RxLogWriter.writeAllStackTraces();
            }
        }
        
        setDataToTable(approvedList);
        
    }
    
    /**
     * Inserts the file's patient. A saved person with its ID is used when name and birth date match,
     * else the user solves the conflict; so is a saved person of that name and birth date under
     * another ID. Returns the saved patient to link the images to, null if cancelled or failed.
     */
    private CPatient insertPatientToDB(CPatient cpatient) {
        try {
            Person person = cpatient.getPerson();
            // The code treats a null result as no saved person with that external ID.
            LinkedList<Person> saved = ResTools.findPersonByExtID(m_ResourceProxy, person.getExternalID(), null);
            Person solved;
            if (saved == null) {
                Person query = new Person();
                query.setFirstName(person.getFirstName());
                query.setLastName(person.getLastName());
                query.setDateOfBirth(person.getDateOfBirth());
                // With no ID match, the query uses first name, last name and birth date. Its
                // results are narrowed again by matchesByNameAndBirthDate before a decision is
                // made.
                saved = m_ResourceProxy.selectPerson(query);
                saved.removeIf(p -> !ResTools.matchesByNameAndBirthDate(person, p));
                if (saved.isEmpty())
                    return m_ResourceProxy.insertCPatient(cpatient);
                // Only the first remaining match is offered in the conflict dialog.
                PatientNameConflictDlg dlg = new PatientNameConflictDlg((Frame) getOwner(), getRootPane(), m_ResourceProxy, saved.getFirst(), person);
                dlg.setVisible(true);
                solved = dlg.getSolvedPatient();
            } else if (ResTools.matchesByNameAndBirthDate(person, saved.getFirst())) {
                solved = saved.getFirst();
            } else {
                PatientIdConflictDlg dlg = new PatientIdConflictDlg((Frame) getOwner(), getRootPane(), m_ResourceProxy, saved.getFirst(), person);
                dlg.setVisible(true);
                solved = dlg.getSolvedPatient();
            }
            // A null from a conflict dialog means the user cancelled, and the caller then inserts
            // nothing.
            return solved == null ? null : new CPatient(solved, null);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DicomImportDlg: insertPatientToDB:", e);
            // Only an error sets CANCEL_OPTION; a user cancel leaves the return value as it was.
            m_ReturnValue = JOptionPane.CANCEL_OPTION;
            JOptionPane.showMessageDialog(this, e, TITLE, JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }
    
    /**
     * Stores one image under the patient already set on dcmImage. It loads the file's bytes when
     * the image has none and is not 3D, sets the patient's person ID on the image, changes an
     * image source of 0 to 3, and records where 3D images came from. An error shows the file name
     * and sets CANCEL_OPTION, but returns normally, so onOK goes on to the next row.
     */
    private void insertImageToDB(DcmImage dcmImage, String filename) {

        try {
            CPatient cpatient = dcmImage.getPatient();
            CDecodedImage cdImage = dcmImage.getCDImage();
            CImage cimage = cdImage.getCImage();
            
            // Stays null unless the bytes are read below; it is passed to insertImage separately
            // from cimage.
            byte[] arrImage = null;
            // type 5 / subtype 1 is 3D data, which is not read into memory here
            if ((cimage.getRawImage() == null) && !(cimage.getImageInfo().getImageType() == 5 && cimage.getImageInfo().getImageSubType() == 1) && (cimage.getArrImage() == null)) {
                //read image
                File file = new File(filename);
                arrImage = FileTools.readAsBytes(file);
                cimage.setImageArr(arrImage);
            }
            
            ImageInfo info = cimage.getImageInfo();
            
            // A null patient throws here, and the catch shows an error for this file.
            info.setPatientID(cpatient.getPerson().getPersonID());
            
            if (info.getImageSource() == 0) {
                info.setImageSource(3);
            }
            
            if (info.getImageType() == 5 && info.getImageSubType() == 1){
                // For 3D data the source file path is stored in attribute 1, since no image bytes
                // were read.
                cimage.replaceAttribute(1, filename);
            }
            
            //no seriesID
            CImage savedImage = m_ImagingProxy.insertImage(cpatient, null,
                               cimage, arrImage, 0, false);
            
            // The image ID read below is taken after this update from the saved image.
            cimage.updateContents(savedImage);
            
            ImageInfo imageInfo = cimage.getImageInfo();
            //if imported 3D image, store file path
            if (imageInfo.getImageType() == 5 && imageInfo.getImageSubType() == 1){
                int imageID = imageInfo.getImageID();
                //update filepath to hash table
                m_Imported3DFilePaths.put(imageID, filename);
            }
            
        } catch (Exception e) {
            e.printStackTrace(System.out);
            RxLogWriter.writeLogMsg("DicomImportDlg: insertImageToDB:", e);
            m_ReturnValue = JOptionPane.CANCEL_OPTION;
            JOptionPane.showMessageDialog(this, filename + "\n" + e, TITLE, JOptionPane.ERROR_MESSAGE);
        }
        
    }
        
    /**
     * Opens a chooser that starts in the last chosen folder if it still exists, else in the
     * working directory. The system look and feel is set only while the chooser is shown. Choosing
     * a folder fills the table; choosing a single file imports it at once and closes the dialog.
     */
    private void onBrowseButton() {
        try {
            UITools.setSystemLookAndFeel();
            
            File currentDirectory = new File(".");
            //get the previously selected folder
            String prevPath = m_pathField.getText();
            if (prevPath != null && prevPath.length() > 0) {
                File prevDir = new File(prevPath);
                if (prevDir.exists() && prevDir.isDirectory()) {
                    currentDirectory = prevDir;
                }
            }

            JFileChooser folderChooser = new JFileChooser(currentDirectory);
            folderChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            folderChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            FileFilter filter = new FileFilter() {

                @Override
                public boolean accept(File file) {
                    if (file == null) {
                        return false;
                    }
                    if (file.isDirectory()) {
                        return true;
                    }
                    // The name is upper-cased and trimmed, so "scan.dcm " and "SCAN.Dcm" both
                    // pass.
                    if (file.getName().toUpperCase().trim().endsWith(".DCM")) {
                        return true;
                    }
                    return false;
                }

                @Override
                public String getDescription() {
                    return "Dicom file";
                }
            };
            folderChooser.setFileFilter(filter);
            folderChooser.setMultiSelectionEnabled(false);
            folderChooser.setDialogTitle(ResViewer.T_SELECT_FOLDER);

            int returnVal = folderChooser.showOpenDialog(this);
            UITools.setRomexisLookAndFeel();
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                final File file = folderChooser.getSelectedFile();
                
                if (file.isDirectory()) {
                    setDcmFolder(file);
                } else {
                    selectFileAndCloseDlg(file);
                }
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DicomImportDlg: onBrowseButton: ", e);
        }
    }
    
    /**
     * Imports one file straight from the chooser: it resets the 3D path table and cache, reads the
     * header, resolves the patient, inserts the image and closes. An unreadable file shows an
     * error and sets CANCEL_OPTION. A file with no patient, or a cancelled patient lookup, inserts
     * nothing but the dialog still closes.
     */
    private void selectFileAndCloseDlg(File dcmFile) {
        File folder = dcmFile.getParentFile();
        m_selectedFolder = folder;
        
        m_Imported3DFilePaths = new Hashtable<>();
        
        m_imageTable.clear();
        
        this.m_ReturnValue = 0;
        
	m_selectedDcmInfo = loadDicomFile(dcmFile);
	if (m_selectedDcmInfo == null) {
            m_ReturnValue = JOptionPane.CANCEL_OPTION;
            JOptionPane.showMessageDialog(this, ResApp.E_MSG_OPEN_DICOM_FILE + "\n" + dcmFile, TITLE, JOptionPane.ERROR_MESSAGE);
	}
        
        CPatient op = null;
        
	if (m_selectedDcmInfo != null) {
            CPatient patient = m_selectedDcmInfo.getCPatient();
            if (patient != null) {
                op = insertPatientToDB(patient);
            }
	}
        
	if (m_selectedDcmInfo != null && op != null) {
            DcmImage image = m_imageTable.get(m_selectedDcmInfo);
            System.out.println("insert:" + m_selectedDcmInfo.getFileName() + ":" + image.getCDImage().getImageDateTime() + ":" + image.getCDImage().getImageInfo().getImageDate());
            image.setPatient(op);
            // Unlike onOK, which joins the path field and the file name, this uses the chosen
            // file's absolute path.
            String fileName = dcmFile.getAbsolutePath();
            if (image != null) {
                insertImageToDB(image, fileName);
            }
        }
        
        cleanUp();
        
        dispose();
    }
    
    /**
     * Set dicom folder
     */
    public void setDcmFolder(File folder) {
        try {
            // A null, missing or non-folder argument is ignored, leaving the table and the
            // previous selection as they were.
            if (folder == null || !folder.exists() || !folder.isDirectory()) {
                return;
            }
            m_selectedFolder = folder;
            // onOK later puts this canonical path in front of each file name.
            String filename = folder.getCanonicalPath();
            
            m_pathField.setText(filename);

            final LinkedList<File> dcmFiles = FileTools.findFilesFromFolder(folder, ".dcm");
            
            //clear table
            m_imageTable.clear();
            // The cache and the model are reset before the new load starts, so rows from the
            // previous folder are not mixed with the new ones.
            setDataToTable(null);
            
            m_Imported3DFilePaths = new Hashtable<>();
            
            // Loading runs off the event thread. The wait cursor is shown while it runs and is
            // reset in finally, even if loading throws.
            Thread loadFilesThread = new Thread("LoadDicomFilesThread"){
                @Override
                public void run() {
                    try {
                        setCursorToGui(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        loadDicomFilesToTable(dcmFiles);
                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg("DicomImportDlg: LoadDicomFilesThread: ", e);
                        e.printStackTrace();
                    } finally {
                        setCursorToGui(Cursor.getDefaultCursor());
                    }
                }
            };
            loadFilesThread.start();
            
            
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("DicomImportDlg: setDcmFolder: ", e);
        }
    }
    
    /**
     * Builds a read-only path field with a Browse button above a multi-select table of patient,
     * date, time and file name. A double-click on the table runs onOK with the current selection.
     * The dialog is packed but left hidden.
     */
    private void createUI() {

        JPanel browsePanel = PanelFactory.createEmptyPanel(0);
        JButton browseButton = new JButton(ResImg.L_BROWSE);
        browseButton.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                onBrowseButton();
            }
        });
        m_pathField = new RxTextField(37);
        m_pathField.setMaxLength(256);
        m_pathField.setEditable(false);

        browsePanel.add(m_pathField);
        browsePanel.add(Box.createHorizontalGlue());
        browsePanel.add(browseButton);
        
        JPanel tablePanel = PanelFactory.createEmptyPanel(1);
        
        String[] columnHeaders = {TableModelDcmFileInfo.TITLE_PATIENT, TableModelDcmFileInfo.TITLE_DATE, TableModelDcmFileInfo.TITLE_TIME, TableModelDcmFileInfo.TITLE_FILENAME};
        // The model starts with no data; rows arrive through setDataToTable.
        m_model = new TableModelDcmFileInfo(columnHeaders, null);
	m_table = new RxTable(m_model);
	m_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        m_table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) { // dclick
                    onOK();
                }
            }
        });
        
        JScrollPane sp = new JScrollPane();
        sp.setAutoscrolls(true);
        sp.getViewport().setBackground(m_table.getBackground());
        sp.getViewport().add(m_table);
        
        tablePanel.add(sp);

	Container contentPane = getContentPane();
	
        contentPane.add(browsePanel);
        contentPane.add(tablePanel);
	
        addOkCancelPanel();

	pack();
	setVisible(false);
    }
}
