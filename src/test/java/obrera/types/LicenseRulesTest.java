/*
 * Checks CLicense's seat counting. A licence with one user seat and one module seat hands each out
 * once and takes a released seat back. It refuses a module it does not list, and it throws
 * LicenseExpiredException both for a long-past expiry and for the version-1 licence with expiry 0.
 */
package obrera.types;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

import obrera.tools.TimeTools;
import obrera.typesg.Feature;
import obrera.typesg.License;
import obrera.typesg.Module;

public class LicenseRulesTest {

    /**
     * Wraps one License with the given version, expiry and user count, plus a single
     * RX_3D_EXPLORER module with its own seat count and no features.
     */
    private static CLicense license(int version, int expiry, int users, int moduleUsers) {
        License l = new License();
        l.setVersion(version);
        l.setExpiryDate(expiry);
        l.setNumberUsers(users);
        Module m = new Module();
        m.setModuleCode(FeatureCode.RX_3D_EXPLORER);
        m.setNumberUsers(moduleUsers);
        return new CLicense(l, new LinkedList<CModule>(Arrays.asList(new CModule(m, new LinkedList<Feature>()))));
    }

    @Test
    public void usersAndModulesAreCountedUntilExpiry() throws Exception {
        // The expiry is today's date and acquiring still succeeds, so an expiry on the current day
        // counts as valid.
        CLicense c = license(2, TimeTools.getDateInt(), 1, 1);
        assertTrue(c.acquireLicense());
        assertFalse(c.acquireLicense());
        c.releaseLicense();
        assertTrue(c.acquireLicense());
        assertTrue(c.acquireModule(FeatureCode.RX_3D_EXPLORER));
        assertFalse(c.acquireModule(FeatureCode.RX_3D_EXPLORER));
        assertFalse(c.acquireModule(FeatureCode.RX_DICOM_FULL));
        for (CLicense bad : new CLicense[] { license(2, 20000101, 1, 1), license(1, 0, 1, 1) }) {
            try {
                bad.acquireLicense();
                fail();
            } catch (LicenseExpiredException expected) {
            }
        }
    }
}
