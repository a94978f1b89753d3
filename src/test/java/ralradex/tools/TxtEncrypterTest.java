/*
 * Checks TxtEncrypter's three uses. String encryption with a key string hides the text and
 * restores it under the same key. In the stream form, encrypting the encrypted bytes again gives
 * them back. Public-key encryption is reversed by the matching private key from KeysGenerator.
 */
package ralradex.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class TxtEncrypterTest {

	@Test
	public void textsDecryptToTheOriginalOnlyWithTheSameKey() {
		// The escaped letter is outside ASCII, so the round trip covers more than plain ASCII
		// characters.
		String text = "Doe Jane \u00c5sa";
		String sent = new TxtEncrypter("").encrypt(text);
		assertFalse(sent.contains("Doe"));
		assertEquals(text, new TxtEncrypter("").decrypt(sent));
		// A different key string decrypts to something other than the original.
		assertNotEquals(text, new TxtEncrypter("other").decrypt(sent));
		String pwd = new TxtEncrypter(20, null).encrypt("secret");
		assertEquals("secret", new TxtEncrypter(20, null).decrypt(pwd));
	}

	@Test
	public void encryptingAFileTwiceGivesItBack() throws Exception {
		// the cloud XML download decrypts by encrypting again
		File plain = File.createTempFile("case", ".xml");
		File crypt = new File(plain + ".crypt");
		byte[] xml = "<case name=\"x\"/>".getBytes("UTF-8");
		Files.write(plain.toPath(), xml);
		new TxtEncrypter("").encrypt(new FileInputStream(plain), new FileOutputStream(crypt));
		assertFalse(new String(Files.readAllBytes(crypt.toPath()), "UTF-8").contains("case"));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		new TxtEncrypter("").encrypt(new FileInputStream(crypt), back);
		// The second pass writes to a ByteArrayOutputStream so the result can be compared byte for
		// byte with the original XML.
		assertArrayEquals(xml, back.toByteArray());
		plain.delete();
		crypt.delete();
	}

	@Test
	public void publicKeyEncryptsForThePrivateKey() {
		KeysGenerator keys = new KeysGenerator();
		keys.createKeys();
		// KeysGenerator hands out its keys as hex strings, which hexToByte turns into the raw
		// bytes the constructor takes.
		byte[] pub = HttpClientTools.hexToByte(keys.getPublicKey());
		byte[] prv = HttpClientTools.hexToByte(keys.getPrivateKey());
		String sent = new TxtEncrypter(null, pub).encrypt("PROTECTED PASSWORD");
		assertEquals("PROTECTED PASSWORD", new TxtEncrypter(prv, null).decrypt(sent));
	}
}
