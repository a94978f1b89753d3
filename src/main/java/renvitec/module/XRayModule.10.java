package renvitec.module;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.RxClientTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;
import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_resource.typesg.Device;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener {

    protected IRxApplication m_App;
    public CLocalSettings m_CLocalSettings;

    Process m_TWAINProcess;

    private Frame m_Owner;
    private Device m_ClientWS;

    // <editor-fold desc="fetchTWAINFiles">

    private void fetchTWAINFiles(String fileName, boolean autoImport) throws Exception {

        // Imports scanned images into the database. fileName is either one path, or a
        // ';'-separated list whose first token is the folder and whose remaining tokens are file
        // names in that folder. With no list and autoImport set, every plain file in the input
        // folder (setting 81) is imported, and failures are moved to the error folder (setting
        // 82).
        CLocalSettings m_CLocalSettings;
        int auto;
        boolean showImportDialog;
        boolean isDicom;

        m_CLocalSettings = this.m_CLocalSettings;
        // Setting 86 is the "show import dialog" flag and defaults to 1. When it is 0, a progress
        // monitor is shown instead, and every use of m_Monitor below is guarded by this same flag.
        auto = CLocalSettings.getIntVal(86, 1);
        showImportDialog = (auto != 0);

        // Return before any folder is read when there is nothing to import and auto import is off.
        if (fileName == null && autoImport == false) {
            System.out.println("XRayModule:onTwainAcquire:No new files");
            return;
        }

        // check if DICOM full is licensed
        boolean dicomfullEnabled = m_App.isModuleOrFeatureLicensed(8);

        m_CLocalSettings = this.m_CLocalSettings;
        String t_Tempdir = CLocalSettings.getStringVal(81, "");
        m_CLocalSettings = this.m_CLocalSettings;
        String t_ErrorDir = CLocalSettings.getStringVal(82, "");

        boolean TWAINAutoImport = false;
        if (fileName == null && autoImport == true) {
            TWAINAutoImport = true;
            System.out.println("XRayModule:onTwainAcquire:no filenames from TWAIN, trying auto import from:'" + t_Tempdir + "'");
            // A blank input folder only logs a message. fileName stays null, so no branch below
            // runs and only the listeners and overview are refreshed.
            if (t_Tempdir == null || t_Tempdir.trim().length() < 1) {
                System.out.println("XRayModule:onTwainAcquire:bad auto import dir");
            } else {
                try {
                    File dir = new File(t_Tempdir);
                    // If the folder does not exist, list() returns null and the loop throws. The
                    // catch below then clears fileName, so nothing is imported.
                    String files[] = dir.list();
                    for (String file : files) {
                        String cn = dir.getCanonicalPath() + "/" + file;
                        File f = new File(cn);
                        if (f.isFile()) {
                            System.out.println("XRayModule:onTwainAcquire:auto import:" + cn);
                            // Builds the same shape TWAIN delivers: "folder;a.dcm;b.dcm;". The
                            // trailing ';' yields no empty token.
                            if (fileName == null) {
                                fileName = dir.getCanonicalPath() + ";";
                            }
                            fileName += file + ";";
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("XRayModule:onTwainAcquire:auto import failed");
                    ex.printStackTrace(System.out);
                    // A partly built list is dropped so no half-scanned folder gets imported.
                    fileName = null;
                }
            }
        }
        ProgressMonitor m_Monitor = null;
        if (!showImportDialog) {
            m_Monitor = new ProgressMonitor(this, "Processing Images from TWAIN", "Inserting Images To Database (0/0)         ", 1, 1);
        }
        isDicom = false;
        // A name without ';' takes the single-file branch at the end instead.
        if (fileName != null && fileName.contains(";")) {
            StringTokenizer tokenizer = new StringTokenizer(fileName, ";");
            if (!tokenizer.hasMoreTokens()) {
                return;      // no file means nothing to do
            }

            String folderName = tokenizer.nextToken();
            String name;
            File file, paramFile;
            double xRes = -1;
            Properties p;
            String deviceName;

            // The folder token has already been consumed, so this counts file names only. For
            // "C:/in;a.dcm;b.dcm;" this gives 2.
            int images = tokenizer.countTokens(), curimage = 1;
            if (!showImportDialog) {
                m_Monitor.setMaximum(images);
                m_Monitor.setMillisToDecideToPopup(0);
                m_Monitor.setMillisToPopup(0);
                m_Monitor.setProgress(1);
            }
            FileInputStream stream;
            boolean result;
            while (tokenizer.hasMoreTokens()) {
                if (!showImportDialog) {
                    System.out.println("XRayModule:fetchTWAINFiles:image:" + curimage + ":" + images);
                    m_Monitor.setNote("Inserting Images To Database (" + curimage + "/" + images + ")");
                    // Progress shows the files finished before the current one: 0 for the first of
                    // 2, then 1.
                    m_Monitor.setProgress(curimage - 1);
                    curimage++;
                }
                name = tokenizer.nextToken();
                file = new File(folderName + "/" + name);

                if (!file.exists()) {
                    RxLogWriter.writeLogMsg("File from scanner does not exist\n" + file.getCanonicalPath(), false);
                    continue;
                } else {
                    m_CLocalSettings = this.m_CLocalSettings;
                    // Setting 87 holds the combo box index (0..4 in itlabels order). Adding one
                    // gives the type passed to importImage, so the default 2 becomes 3
                    // (intraoral).
                    int defaultType = CLocalSettings.getIntVal(87, 2);
                    defaultType++;

                    // These are reset for every file so one file's parameter file cannot leak its
                    // device or resolution into the next file.
                    deviceName = null;
                    xRes = -1;
                    // The optional parameter file sits next to the image as "<name>.txt" and is
                    // read as Java properties.
                    paramFile = new File(folderName + "/" + name + ".txt");
                    if (paramFile.exists()) {
                        p = new Properties();
                        stream = new FileInputStream(paramFile);
                        p.load(stream);

                        deviceName = p.getProperty("Device");
                        String res = p.getProperty("Resolution");
                        try {
                            xRes = Double.parseDouble(res);
                        } catch (NumberFormatException ex) {
                        }

                        String types = p.getProperty("Imagetype");
                        // A missing or non-numeric Imagetype leaves 0. That matches no case, so
                        // the type from setting 87 is kept.
                        int type = 0;
                        try {
                            type = Integer.parseInt(types);
                        } catch (NumberFormatException ex) {
                        }
                        // Only 1, 16 and 32 override the default, mapping to 3, 1 and 2 in the
                        // same one-based itlabels order. So Imagetype 16 imports as panoramic.
                        switch (type) {
                            case 1: {
                                defaultType = 3;
                                break;
                            }
                            case 16: {
                                defaultType = 1;
                                break;
                            }
                            case 32: {
                                defaultType = 2;
                                break;
                            }
                        }
                        System.out.println("XRayModule:fetchTWAINFiles:param file:type:" + defaultType + "/" + type + ":device:" + deviceName + ":resolution:" + xRes);
                        stream.close();
                    }

                    isDicom = false;

                    result = false;
                    try {
                        result = importImage(ResImg.L_IMPORT, file, false, new ImageInfo(), autoImport, defaultType, deviceName, xRes, showImportDialog, true, dicomfullEnabled, null);
                    } catch (Exception ex) {
                        RxLogWriter.writeLogMsg("XRayModule: importImage(): ", ex);
                        result = false;
                    }
                    // Only auto-imported files are moved on failure. A failed file from a TWAIN
                    // list stays in its folder and is logged below.
                    if (TWAINAutoImport == true && result == false) {
                        if (t_ErrorDir == null || t_ErrorDir.trim().length() < 1) {
                            System.out.println("XRayModule:onTwainAcquire:bad auto import dir");
                        } else {
                            try {
                                File errDir = new File(t_ErrorDir);
                                String newName = errDir.getCanonicalPath() + File.separatorChar + file.getName();
                                System.out.println("XRayModule:onTwainAcquire:moving failed import to error dir:" + newName);
                                File newDir = new File(newName);
                                // Any earlier file with the same name in the error folder is
                                // removed first so the rename has a free target. The parameter
                                // file is not moved.
                                if (newDir.exists()) {
                                    try {
                                        newDir.delete();
                                    } catch (Exception ex) {
                                    }
                                }
                                file.renameTo(new File(newName));
                            } catch (Exception ex) {
                                System.out.println("XRayModule:onTwainAcquire:moving to error dir failed");
                                ex.printStackTrace(System.out);
                            }
                        }
                    } else if (result == true) {
                        try {
                            // After a successful import the image and then its parameter file are
                            // deleted. A missing .txt is only logged, since it is optional.
                            file.delete();

                            String strTxtFile = folderName + "/" + name + ".txt";
                            System.out.println("Text file: " + strTxtFile);
                            file = new File(strTxtFile);
                            if (file.exists()) {
                                if (!file.delete()) {
                                    System.out.println("Could not delete TWAIN text file :" + strTxtFile);
                                }
                            } else {
                                RxLogWriter.writeLogMsg("Text file from scanner in temp folder does not exist\n" + file.getCanonicalPath(), false);
                            }
                        } catch (Exception ex) {
                            System.out.println("XRayModule:onTwainAcquire:error deleting TWAIN file:" + file.getCanonicalFile());
                            ex.printStackTrace(System.out);
                        }
                    } else {
                        RxLogWriter.writeLogMsg("XRayModule:onTwainAcquire: FAILED to save scanned file.Image not deleted in TEMP folder\n");
                    }
                }
            }
        } else if (fileName != null) {
            isDicom = false;
            // A single path is always imported with the dialog shown, with no default type (-1),
            // no device and no resolution.
            importImage(ResImg.L_IMPORT, new File(fileName), false, new ImageInfo(), autoImport, -1, null, -1, true, true, dicomfullEnabled, null);
        }

        // Runs after both branches, even when every file was skipped or failed, so the overview
        // always matches the database.
        notifyImageLoadListeners();
        // isDicom is only ever set to false here, so the overview is refreshed without resetting
        // the image frame.
        boolean resetImageFrame = isDicom;
        setOverviewImages(resetImageFrame);
        if (!showImportDialog) {
            m_Monitor.close();
        }


    }

    // </editor-fold>

    public void setSettings(Frame owner, Component source, Device clientWorkstation, IBaseProxy baseProxy, CLocalSettings clocalSettings) {
        // Opens the TWAIN settings dialog for this workstation. The values are read from and
        // written to local settings 80 to 88.
        m_Owner = owner;
        m_ClientWS = clientWorkstation;

        // Each control maps to one local setting: 80 auto import, 81 input folder, 82 error
        // folder, 83 wait for close, 84 prefer memory transfer, 85 show launch dialog, 86 show
        // import dialog, 87 default type index, 88 default orientation index.
        class TwainSettings extends RxDialog {
            JTextField m_InputDir;
            JTextField m_ErrorDir;
            JCheckBox m_AutoImport;
            JCheckBox m_WaitForClose;
            JCheckBox m_PreferMemoryXfer;
            JCheckBox m_ShowLaunchDialog;
            JCheckBox m_ShowImportDialog;
            JComboBox m_DefaultType;
            JComboBox m_DefaultOrientation;


            public TwainSettings(Frame frame) {
                super(frame, ResImg.L_TWAIN_SETTINGS, true, true);
                Container contentPane = getContentPane();
                String indir;
                JPanel panel = null;
                // 256 columns would make the preferred width very wide. Pinning every size to 300
                // pixels keeps both folder fields at a fixed width in the panel.
                m_InputDir = new JTextField(256);
                m_ErrorDir = new JTextField(256);
                Dimension d = new Dimension(300, m_InputDir.getPreferredSize().height);
                m_InputDir.setSize(d);
                m_InputDir.setMinimumSize(d);
                m_InputDir.setPreferredSize(d);
                m_InputDir.setMaximumSize(d);

                m_ErrorDir.setSize(d);
                m_ErrorDir.setMinimumSize(d);
                m_ErrorDir.setPreferredSize(d);
                m_ErrorDir.setMaximumSize(d);

                AbstractAction chooseInput = new AbstractAction("...") {
                    public void actionPerformed(ActionEvent ae) {
                        String out = selectFolder(m_InputDir, m_InputDir.getText(), ResImg.L_TWAIN_SELECT_INPUT_DIR);
                        m_InputDir.setText(out);
                    }
                };
                JButton chooseInputButton = new JButton(chooseInput);
                JPanel inputPanel = PanelFactory.createEmptyPanel(0);
                inputPanel.add(m_InputDir);
                inputPanel.add(chooseInputButton);
                // The "..." button is given the text field's height so each row lines up.
                chooseInputButton.setPreferredSize(new Dimension(chooseInputButton.getPreferredSize().width, d.height));

                AbstractAction chooseError = new AbstractAction("...") {
                    public void actionPerformed(ActionEvent ae) {
                        String out = selectFolder(m_ErrorDir, m_ErrorDir.getText(), ResImg.L_TWAIN_SELECT_ERROR_DIR);
                        m_ErrorDir.setText(out);
                    }
                };
                JButton chooseErrorButton = new JButton(chooseError);
                JPanel errorPanel = PanelFactory.createEmptyPanel(0);
                errorPanel.add(m_ErrorDir);
                errorPanel.add(chooseErrorButton);
                chooseErrorButton.setPreferredSize(new Dimension(chooseErrorButton.getPreferredSize().width, d.height));

                String[] labels = {ResImg.L_TWAIN_INPUT_DIR,
                        ResImg.L_TWAIN_ERROR_DIR};

                JComponent[] fields = {inputPanel,
                        errorPanel};
                panel = PanelFactory.createInputPanel(labels, fields, null);

                m_AutoImport = new JCheckBox(ResImg.L_TWAIN_AUTO_IMPORT);
                JPanel autopanel = PanelFactory.createEmptyPanel(1);
                autopanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_AUTO_IMPORT_SETTINGS));
                // The input panel is fixed at 380 pixels wide so the titled auto-import box does
                // not resize with the text fields.
                LayoutTools.setComponentSize(panel, 380, panel.getPreferredSize().height);
                autopanel.add(panel);
                autopanel.add(m_AutoImport);

                AbstractAction selectSource = new AbstractAction(ResImg.L_TWAIN_SELECT_SOURCE) {
                    public void actionPerformed(ActionEvent ae) {
                        try {

                            String classpath = System.getProperty("java.class.path");
                            String tempdir = System.getProperty("java.io.tmpdir");
                            // Source selection runs in a separate JVM, the 32-bit one when
                            // RxClientTools can find it, otherwise whatever "java" resolves to on
                            // the path.
                            String jvmCmd = RxClientTools.get32bitJavaCmd();
                            if (jvmCmd == null) {
                                jvmCmd = "java";
                            }
                            // webstart is always false, so only the classpath command below is
                            // ever built.
                            boolean webstart = false;
                            String execs;
                            if (webstart) {

                                execs = "cmd /C cd " + tempdir + " & ";
                                execs += jvmCmd + " -Xss10m -Xmx300m -jar TwainLoader.jar selectSource=true";
                            } else {
                                // The classpath is joined with ';', the Windows separator.
                                // TwainLoader.jar is resolved against the working directory.
                                execs = jvmCmd + " -Xss10m -Xmx300m -classpath  \"" + classpath + ";TwainLoader.jar\"  renvitec.ui.twainloader.TwainLoader selectSource=true";
                            }


                            m_TWAINProcess = Runtime.getRuntime().exec(execs);
                            System.out.println("XRayModule:setSettings: Starting TwainSettings process");
                            System.out.println(execs);
                            // waitFor blocks this action, and so the dialog, until the source
                            // picker process exits.
                            m_TWAINProcess.waitFor();
                            System.out.println("XRayModule:setSettings: TwainSettings process ended");

                        } catch (Exception ex) {
                        }
                    }
                };

                JButton button = new JButton(selectSource);

                m_WaitForClose = new JCheckBox(ResImg.L_TWAIN_WAIT_FOR_CLOSE);
                m_PreferMemoryXfer = new JCheckBox(ResImg.L_TWAIN_PREFER_MEMXFER);
                m_ShowLaunchDialog = new JCheckBox(ResImg.L_TWAIN_SHOW_LAUNCH_DIALOG);
                m_ShowImportDialog = new JCheckBox(ResImg.L_TWAIN_SHOW_IMPORT_DIALOG);

                JPanel sourcepanel = PanelFactory.createEmptyPanel(1);
                sourcepanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_SOURCE_SETTINGS));
                sourcepanel.add(m_WaitForClose);
                sourcepanel.add(m_PreferMemoryXfer);
                sourcepanel.add(m_ShowLaunchDialog);
                sourcepanel.add(m_ShowImportDialog);

                final String[] itlabels = {RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT};
                m_DefaultType = new JComboBox(itlabels);
                JPanel typepanel = PanelFactory.createComboBoxPanel(RxText.L_DEFAULT + " " + RxText.L_IMAGE_TYPE, m_DefaultType);
                sourcepanel.add(typepanel);

                // The stored value is the index into this array, not the arrow character. The
                // default 3 selects the fourth entry.
                final String[] rotlabels = {"\u21e7", "\u21e6", "\u21e9", "\u21e8"};
                m_DefaultOrientation = new JComboBox(rotlabels);
                JPanel orientpanel = PanelFactory.createComboBoxPanel(RxText.L_DEFAULT + " " + ResBase.L_ORIENTATION, m_DefaultOrientation);
                sourcepanel.add(orientpanel);

                contentPane.add(button);
                contentPane.add(Box.createVerticalStrut(8));
                contentPane.add(sourcepanel);
                contentPane.add(Box.createVerticalStrut(8));
                contentPane.add(autopanel);

                addOkCancelPanel();
                pack();

                // Controls are filled after pack(). Each default here must match the one used in
                // onOK and in fetchTWAINFiles, or an unchanged control would be saved as a change.
                indir = CLocalSettings.getStringVal(81, "");
                m_InputDir.setText(indir);
                indir = CLocalSettings.getStringVal(82, "");
                m_ErrorDir.setText(indir);
                int auto = CLocalSettings.getIntVal(80, 0);
                m_AutoImport.setSelected(auto == 1);
                auto = CLocalSettings.getIntVal(83, 0);
                m_WaitForClose.setSelected(auto == 1);
                auto = CLocalSettings.getIntVal(84, 0);
                m_PreferMemoryXfer.setSelected(auto == 1);
                auto = CLocalSettings.getIntVal(85, 1);
                m_ShowLaunchDialog.setSelected(auto == 1);
                auto = CLocalSettings.getIntVal(86, 1);
                m_ShowImportDialog.setSelected(auto == 1);
                auto = CLocalSettings.getIntVal(87, 2);
                // The stored value must lie in 0..4 or setSelectedIndex rejects it.
                m_DefaultType.setSelectedIndex(auto);
                auto = CLocalSettings.getIntVal(88, 3);
                m_DefaultOrientation.setSelectedIndex(auto);


                if (source != null) {
                    setLocationRelativeTo(source);
                } else {
                    setLocationRelativeTo(owner);
                }
            }

            @Override
            protected int getHelpCode() {
                return 412;
            }

            /**
             * Each value is written only when it differs from the stored value read with the same
             * default. An untouched dialog therefore writes nothing.
             */
            @Override
            public void onOK() {
                int autoImport1;
                int autoImport2;
                String indir1, indir2, errorDir1, errorDir2;
                LocalSetting setting;

                autoImport1 = (m_AutoImport.isSelected()) ? 1 : 0;
                autoImport2 = CLocalSettings.getIntVal(80, 0);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(80, setting);
                }

                indir1 = m_InputDir.getText();
                indir2 = CLocalSettings.getStringVal(81, "");
                // An empty field is saved as an empty string. fetchTWAINFiles treats that, like
                // blanks, as no folder.
                if (!indir1.equals(indir2)) {
                    setting = new LocalSetting();
                    setting.setStringValue(indir1);
                    updateSetting(81, setting);
                }
                errorDir1 = m_ErrorDir.getText();
                errorDir2 = CLocalSettings.getStringVal(82, "");
                if (!errorDir1.equals(errorDir2)) {
                    setting = new LocalSetting();
                    setting.setStringValue(errorDir1);
                    updateSetting(82, setting);
                }


                autoImport1 = (m_WaitForClose.isSelected()) ? 1 : 0;
                autoImport2 = CLocalSettings.getIntVal(83, 0);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(83, setting);
                }
                autoImport1 = (m_PreferMemoryXfer.isSelected()) ? 1 : 0;
                autoImport2 = CLocalSettings.getIntVal(84, 0);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(84, setting);
                }
                autoImport1 = (m_ShowLaunchDialog.isSelected()) ? 1 : 0;
                autoImport2 = CLocalSettings.getIntVal(85, 1);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(85, setting);
                }
                autoImport1 = (m_ShowImportDialog.isSelected()) ? 1 : 0;
                autoImport2 = CLocalSettings.getIntVal(86, 1);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(86, setting);
                }

                autoImport1 = m_DefaultType.getSelectedIndex();
                autoImport2 = CLocalSettings.getIntVal(87, 2);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(87, setting);
                }
                autoImport1 = m_DefaultOrientation.getSelectedIndex();
                // same default as used when the dialog is filled
                autoImport2 = CLocalSettings.getIntVal(88, 3);
                if (autoImport1 != autoImport2) {
                    setting = new LocalSetting();
                    setting.setIntValue(autoImport1);
                    updateSetting(88, setting);
                }

                dispose();
            }
        }
        TwainSettings ts = new TwainSettings(owner);
        ts.setVisible(true);
    }
}
