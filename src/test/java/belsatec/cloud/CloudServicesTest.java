/*
 * Checks CloudServices against the cloud server at port(): a public key set by one user is read
 * back by another, and a wrong password or a folder name holding ".." is refused.
 */
package belsatec.cloud;

import static cloudserver.CloudStandIn.*;
import static org.junit.Assert.*;

import org.junit.Test;

import ralradex.tools.KeysGenerator;

public class CloudServicesTest {

	@Test
	public void publicKeyIsReadByTheOtherUser() throws Exception {
		KeysGenerator keys = new KeysGenerator();
		keys.createKeys();
		assertEquals(200, login(ALICE).setUsersPublicKey(keys.getPublicKey()));
		CloudServices bob = login(BOB);
		assertEquals(keys.getPublicKey(), bob.getUsersPublicKey(ALICE));
		// no key yet: the admin dialog sends it again
		assertNull(bob.getUsersPublicKey("nobody@mail.example"));
	}

	@Test
	public void wrongPasswordAndFolderNamesAreRefused() throws Exception {
		CloudServices services = new CloudServices("localhost", port(), null, 0);
		assertEquals(401, services.authenticate(ALICE, "wrong"));
		assertFalse(services.authenticated());
		// -1 is returned instead of an import result for a name starting with "../".
		assertEquals(-1, login(BOB).importFile(ALICE, "../x.zip", 0, null));
	}
}
