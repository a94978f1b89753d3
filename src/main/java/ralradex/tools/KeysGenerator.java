/*
 * createKeys generates a 2048-bit RSA pair and keeps it in the instance, replacing any earlier
 * pair. The getters hex-encode the stored keys. createKeys must run first, because otherwise the
 * getters throw NullPointerException.
 */
package ralradex.tools;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * Creates an RSA key pair for the cloud; the keys are given as hex strings of their standard
 * encodings (X.509 public, PKCS#8 private), as TxtEncrypter takes them.
 */
public class KeysGenerator
{
	private KeyPair	m_KeyPair;

	public void createKeys()
	{
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			m_KeyPair = generator.generateKeyPair();
		}
		catch (NoSuchAlgorithmException e) {
			// RSA is an algorithm every Java platform must provide, so this unchecked wrap is not
			// expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	public String getPublicKey()
	{
		return HttpClientTools.byteToHex(m_KeyPair.getPublic().getEncoded());
	}

	public String getPrivateKey()
	{
		return HttpClientTools.byteToHex(m_KeyPair.getPrivate().getEncoded());
	}
}
