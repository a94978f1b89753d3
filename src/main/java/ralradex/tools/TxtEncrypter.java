/*
 * Encrypts and decrypts texts and streams with one of two kinds of key, chosen by the constructor:
 * an AES key (from a hash of a text or from a PBKDF2 pass phrase) or an RSA key pair. m_Key tells
 * which kind was built: encrypt(String) and decrypt(String) take the AES path when it is set and
 * the RSA path when it is not. All AES work goes through aes(), which always sets up a
 * counter-mode cipher in encrypt mode, because in counter mode encrypting and decrypting are the
 * same operation. Checked crypto errors come out as IllegalStateException, or as IOException for
 * streams.
 */
package ralradex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the texts and files that the cloud protocol exchanges.
 * <ul>
 * <li>With a text key or a pass phrase: AES in counter mode. A text comes out as Base64 of a
 * random IV and the cipher text. A stream is encrypted with a zero IV, so encrypting the result
 * again gives the original back (the cloud file download relies on this).</li>
 * <li>With RSA keys (encodings as KeysGenerator gives them): encrypt uses the public key and
 * decrypt the private one; texts are Base64.</li>
 * </ul>
 */
public class TxtEncrypter
{
	/**
	 * Fixed salt for the PBKDF2 derivation, so the same pass phrase and iteration count always
	 * give the same key.
	 */
	private static final byte[]	SALT				= { 0x52, 0x58, 0x2d, 0x63, 0x6c, 0x6f, 0x75, 0x64 };
	private static final String	DEFAULT_PASSPHRASE	= "rx-cloud-data";
	private static final String	AES					= "AES/CTR/NoPadding";
	private static final String	RSA					= "RSA/ECB/PKCS1Padding";
	private static final int	IV_LENGTH			= 16;

	/**
	 * Set by both AES constructors and left null by the RSA one. Its null check selects the RSA
	 * path in encrypt and decrypt.
	 */
	private SecretKeySpec		m_Key;
	private PublicKey			m_PublicKey;
	private PrivateKey			m_PrivateKey;

	/** AES with a key made from the text (SHA-256 of it). */
	public TxtEncrypter(String key)
	{
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			// The first 16 bytes of the 32-byte SHA-256 hash form a 128-bit AES key.
			m_Key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** AES with a key derived from the pass phrase (PBKDF2, the given iteration count); null = built in. */
	public TxtEncrypter(int iterations, String passPhrase)
	{
		try {
			char[] phrase = (passPhrase != null ? passPhrase : DEFAULT_PASSPHRASE).toCharArray();
			// Derives a 128-bit key. The same phrase, salt and iteration count reproduce it, which
			// decryption depends on.
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(phrase, SALT, iterations, 128)).getEncoded();
			m_Key = new SecretKeySpec(key, "AES");
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** RSA; either key may be null when only the other direction is used. */
	public TxtEncrypter(byte[] privateKey, byte[] publicKey)
	{
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			if (privateKey != null) {
				m_PrivateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
			}
			if (publicKey != null) {
				m_PublicKey = factory.generatePublic(new X509EncodedKeySpec(publicKey));
			}
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String text)
	{
		try {
			byte[] plain = text.getBytes(StandardCharsets.UTF_8);
			// RSA path. doFinal handles a single block, so the UTF-8 bytes must fit into one RSA
			// block of the key less the PKCS#1 padding.
			if (m_Key == null) {
				Cipher cipher = Cipher.getInstance(RSA);
				cipher.init(Cipher.ENCRYPT_MODE, m_PublicKey);
				return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
			}
			// A fresh random IV per call, so the same text encrypts differently each time. The IV
			// is put in front of the cipher text: 5 text bytes give 16 + 5 = 21 bytes before
			// Base64, since CTR adds no padding.
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = aes(iv).doFinal(plain);
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(out);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String decrypt(String text)
	{
		try {
			byte[] data = Base64.getDecoder().decode(text);
			// Checked before either path, so an empty Base64 text gives an empty string without
			// using any key.
			if (data.length == 0) {
				return ""; // the stored form of no value (e.g. no cloud account), never encrypted
			}
			if (m_Key == null) {
				Cipher cipher = Cipher.getInstance(RSA);
				cipher.init(Cipher.DECRYPT_MODE, m_PrivateKey);
				return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
			}
			// The first 16 bytes are the IV that encrypt put in front. The cipher, though set up
			// in encrypt mode, undoes the counter-mode encryption over the remaining bytes.
			byte[] plain = aes(Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Encrypts the stream into the other (AES key only) and closes both. */
	public void encrypt(InputStream in, OutputStream out) throws IOException
	{
		try {
			// A zero IV gives the same keystream every time, so passing the result through this
			// method again restores the input.
			InputStream encrypted = new CipherInputStream(in, aes(new byte[IV_LENGTH]));
			byte[] buffer = new byte[8192];
			// read returns -1 at the end, which ends the loop. CipherInputStream encrypts the
			// bytes as they are read.
			for (int n = encrypted.read(buffer); n >= 0; n = encrypted.read(buffer)) {
				out.write(buffer, 0, n);
			}
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		finally {
			in.close();
			out.close();
		}
	}

	private Cipher aes(byte[] iv) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(AES);
		// Always ENCRYPT_MODE: in counter mode the same keystream XOR serves both directions.
		cipher.init(Cipher.ENCRYPT_MODE, m_Key, new IvParameterSpec(iv));
		return cipher;
	}
}
