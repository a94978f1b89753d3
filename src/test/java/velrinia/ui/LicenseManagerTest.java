/*
 * Tests the license manager's dialogs and panels without a server. fake builds a dynamic proxy
 * that stores each call's arguments under the method name in calls and returns whatever answers
 * holds for that name, so each test first fills answers, then checks calls. A daemon thread,
 * started once for the class, closes every message-box dialog it finds and keeps its message in
 * messages, which is emptied before each test. Modal boxes therefore close instead of blocking the
 * test for good. find walks the component tree to reach tables, lists, buttons and fields.
 */
package velrinia.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import velrinia.res.LicResource;
import velrinia.tools.ConfigEditor;

import obrera.iserver.ILeanProxy;
import obrera.iserver.ILicenseProxy;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureCode;
import obrera.typesg.Feature;
import obrera.typesg.LicUserPerm;
import obrera.typesg.License;
import obrera.typesg.Module;

/** Run under a display (xvfb-run): the dialogs are built but not shown; message boxes are closed. */
public class LicenseManagerTest {
    /**
     * A Vector because the closing thread adds to it while the tests read it; static because that
     * thread is started once for the class.
     */
    private static final List<Object> messages = new Vector<Object>();
    /**
     * One answer per method name, whatever the arguments; a name with no answer gives null. JUnit
     * makes a new instance for each test, so answers, calls and the proxy start empty each time.
     */
    private final Map<String, Object> answers = new HashMap<String, Object>();
    /**
     * Only the arguments of the latest call to each name are kept; a call to a method without
     * parameters records null.
     */
    private final Map<String, Object[]> calls = new HashMap<String, Object[]>();
    private final ILicenseProxy proxy = fake(ILicenseProxy.class);
    private final CLicUser user = new CLicUser();

    /** A fake server part: each call is recorded and gets the answer set for its name. */
    private <T> T fake(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                calls.put(m.getName(), args);
                return answers.get(m.getName());
            }
        }));
    }

    @BeforeClass
    public static void closeMessageBoxes() {
        // Polls every 50 ms without end; a dialog counts as a message box only when the first
        // component of its content pane is a JOptionPane.
        Thread t = new Thread() {
            public void run() {
                while (true) {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && w instanceof JDialog
                                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                            messages.add(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
                            w.dispose();
                        }
                    }
                    try { Thread.sleep(50); } catch (InterruptedException ex) { return; }
                }
            }
        };
        // A daemon thread, so its endless loop does not keep the JVM running after the tests.
        t.setDaemon(true);
        t.start();
    }

    @Before
    public void clear() {
        messages.clear();
    }

    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) list.add(type.cast(child));
            if (child instanceof Container) list.addAll(find((Container) child, type));
        }
        return list;
    }

    /**
     * Builds a CLicense with one License row and one module that has the given code and user count
     * and one Feature per code in features. The serial number has inner and trailing spaces, so
     * the upgrade test can check that it comes through, trimmed.
     */
    private static CLicense license(String order, int users, int module, int moduleUsers, int... features) {
        License l = new License();
        l.setOrderNumber(order);
        l.setName("End User");
        l.setNumberUsers(users);
        l.setSerialNumber("3D_AB12  2D_CD34 ");
        Module m = new Module();
        m.setModuleCode(module);
        m.setNumberUsers(moduleUsers);
        LinkedList<Feature> list = new LinkedList<Feature>();
        for (int code : features) {
            Feature f = new Feature();
            f.setFeatureCode(code);
            list.add(f);
        }
        return new CLicense(l, new LinkedList<CModule>(Arrays.asList(new CModule(m, list))));
    }

    // Job 1
    @Test
    public void refusedLoginShowsTheProgramsMessage() {
        // No answers are set, so every proxy call made by onOK gives null. The only message box
        // must then carry E_InvalidUser, and the dialog must neither pass nor hold a user.
        LoginDlg dlg = new LoginDlg(null, proxy);
        dlg.onOK();
        assertEquals(Arrays.asList((Object) LicResource.E_InvalidUser), messages);
        assertFalse(dlg.passed());
        assertNull(dlg.getLicUser());
    }

    // Job 2
    @Test
    public void newLicenseNeedsAUniqueOrderNumber() {
        // First round: selectLicense returns one License, so the order number counts as taken and
        // onOK must not insert. Second round: an empty result lets it insert, and the ID 7 that
        // insertCLicense answers must end up in the new license.
        LicenseDlg dlg = new LicenseDlg(null, proxy, (ILeanProxy) null, user);
        answers.put("selectLicense", new LinkedList<License>(Arrays.asList(new License())));
        dlg.onOK();
        assertFalse(calls.containsKey("insertCLicense"));
        answers.put("selectLicense", new LinkedList<License>());
        answers.put("insertCLicense", 7);
        dlg.onOK();
        assertEquals(7, dlg.getCLicenseNew().getLicenseID());
        assertEquals(2, ((CLicense) calls.get("insertCLicense")[0]).getVersion());
    }

    // Job 3
    @Test
    public void upgradeKeepsTheLicenseFields() {
        // An existing license for order A-1 with 5 users and a 3D Explorer module for 2 users with
        // the panoramic feature. onOK must pass it unchanged as the first updateCLicense argument
        // and a copy that keeps these fields as the second.
        CLicense old = license("A-1", 5, FeatureCode.RX_3D_EXPLORER, 2, FeatureCode.RX_3D_PANORAMIC_MODULE);
        new LicenseDlg(null, proxy, old, user).onOK();
        assertSame(old, calls.get("updateCLicense")[0]);
        CLicense upgraded = (CLicense) calls.get("updateCLicense")[1];
        assertEquals("A-1", upgraded.getLicense().getOrderNumber());
        assertEquals(5, upgraded.getNumberUsers());
        assertEquals("3D_AB12  2D_CD34", upgraded.getLicense().getSerialNumber().trim());
        CModule explorer = upgraded.getCModule(FeatureCode.RX_3D_EXPLORER);
        assertEquals(2, explorer.getNumberUsers());
        assertNotNull(explorer.getFeature(FeatureCode.RX_3D_PANORAMIC_MODULE));
    }

    @Test
    public void moreThreeDUsersThanUsersIsRefused() {
        // The license allows 1 user but the 3D module claims 3. onOK must show exactly one message
        // and never reach updateCLicense.
        new LicenseDlg(null, proxy, license("A-1", 1, FeatureCode.RX_3D_EXPLORER, 3), user).onOK();
        assertEquals(1, messages.size());
        assertFalse(calls.containsKey("updateCLicense"));
    }

    // Job 4
    @Test
    public void leanOrderFillsTheLicense() {
        // Both proxies made by fake share answers and calls, so the LEAN proxy's getFECodes and
        // getDealer and the license proxy's insertCLicense are all answered from here.
        Hashtable<String, Integer> codes = new Hashtable<String, Integer>();
        codes.put("FE001386", 2);
        codes.put("FE001388", 1);
        answers.put("getFECodes", codes);
        answers.put("getDealer", new ArrayList<String>(Arrays.asList("Dealer", "End User", "FI")));
        answers.put("insertCLicense", 1);
        LicenseDlg dlg = new LicenseDlg(null, proxy, fake(ILeanProxy.class), user);
        // The fetch button is found by its label, and the first component of its parent is taken
        // as the order field; if that layout changes, the cast or the lookup fails.
        for (AbstractButton b : find(dlg.getContentPane(), AbstractButton.class)) {
            if ("Fetch from LEAN".equals(b.getText())) {
                ((JTextField) b.getParent().getComponent(0)).setText("O-1");
                b.doClick();
            }
        }
        assertEquals("O-1", calls.get("getFECodes")[0]);
        dlg.onOK();
        CLicense c = dlg.getCLicenseNew();
        // Dealer and country come from the first and third entries of the getDealer list.
        assertEquals("Dealer", c.getLicense().getDealer());
        assertEquals("FI", c.getLicense().getCountry());
        assertEquals(2, c.getNumberUsers());
        assertTrue(c.containsFeature(FeatureCode.valueOf(FeatureCode.RX_3D_PANORAMIC_MODULE)));
    }

    // Job 5
    @Test
    public void findKeepsLicensesWithTheTickedFeature() {
        CLicense with = license("A", 1, FeatureCode.RX_3D_EXPLORER, 1, FeatureCode.RX_3D_TMJ_MODULE);
        CLicense without = license("B", 1, FeatureCode.RX_3D_EXPLORER, 1);
        answers.put("selectCLicense", new LinkedList<CLicense>(Arrays.asList(with, without)));
        FindDlg dlg = new FindDlg(null, proxy);
        JList list = find(dlg.getContentPane(), JList.class).get(0);
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (list.getModel().getElementAt(i).toString().equals("3D TMJ Module")) {
                Rectangle r = list.getCellBounds(i, i);
                // The dialog is never shown, so a MOUSE_CLICKED event one pixel inside the cell is
                // sent straight to the list to tick the TMJ entry.
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 1, r.y + 1, 1, false));
            }
        }
        dlg.onOK();
        // The server is asked only for the module code, so the ticked feature must be filtered in
        // the dialog: it keeps "with" and drops "without".
        assertEquals(Arrays.asList(FeatureCode.valueOf(FeatureCode.RX_3D_EXPLORER)), calls.get("selectCLicense")[0]);
        assertEquals(Arrays.asList(with), dlg.getCLicenses());
    }

    // Job 6
    @Test
    public void tabsShowTheSelectedLicenseAndUser() {
        // selectLicenseHistory answers one license whatever the selection, so the third table must
        // show one row.
        answers.put("selectLicenseHistory", new LinkedList<CLicense>(Arrays.asList(license("A", 3, 1, 3))));
        LicensePanel licensePanel = new LicensePanel(null, proxy, null);
        licensePanel.setUser(user);
        List<JTable> tables = find(licensePanel, JTable.class);
        ((TableModelLicense) tables.get(0).getModel()).setData(new LinkedList<CLicense>(Arrays.asList(
                license("A", 3, FeatureCode.RX_3D_EXPLORER, 3, FeatureCode.RX_3D_TMJ_MODULE))));
        // Selecting the license row fills the feature table and the history table from that
        // license.
        tables.get(0).setRowSelectionInterval(0, 0);
        assertEquals("3D TMJ Module", tables.get(1).getValueAt(1, 0));
        assertEquals(1, tables.get(2).getRowCount());

        CLicUser admin = new CLicUser();
        LicUserPerm perm = new LicUserPerm();
        // Permission code 4 must appear in the user panel's second table as the text in the
        // assertion once the user's row is selected.
        perm.setPermissionCode(4);
        admin.addPermission(perm);
        answers.put("selectCLicUser", new LinkedList<CLicUser>(Arrays.asList(admin)));
        tables = find(new UserPanel(null, proxy), JTable.class);
        tables.get(0).setRowSelectionInterval(0, 0);
        assertEquals("CREATE  AND  EDIT  USERS", tables.get(1).getValueAt(0, 0));
    }

    // Job 7
    @Test
    public void settingsRewriteTheLicensePath() throws Exception {
        // A new empty folder makes SettingsPanel create a config file, the only file there, so
        // listFiles()[0] is that file.
        File dir = Files.createTempDirectory("lic").toFile();
        System.setProperty("velrinia.config.path", dir.getPath());
        SettingsPanel panel = new SettingsPanel(null);
        File config = dir.listFiles()[0];
        // A new config file holds the default path, which the panel shows
        assertEquals("LICENSE_PATH = " + find(panel, JTextField.class).get(0).getText(), Files.readAllLines(config.toPath()).get(0));
        // set stores the path with backslashes turned into slashes and writes the first line with
        // no space after "=".
        ConfigEditor.getInstance().set("d:\\lic\\a.lic");
        assertEquals("d:/lic/a.lic", ConfigEditor.getInstance().getPath());
        assertEquals("LICENSE_PATH =d:/lic/a.lic", Files.readAllLines(config.toPath()).get(0));
    }
}
