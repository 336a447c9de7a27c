/*
 * Turns stored credential strings into Base64 text and back, using AES in CBC mode under a fixed
 * key. Encrypt draws a fresh random 16-byte IV on every call and puts it in front of the cipher
 * text, so the same plain text gives different output each time. Decrypt splits the IV back off
 * the decoded bytes. Both methods catch crypto and charset failures, print the trace and return an
 * empty string, which Decrypt also returns for empty input.
 */
package nz.co.jaltetix.tika;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored credentials with AES under the app's own key. The text
 * is the random IV followed by the cipher text, in Base64.
 */
public class Encryption {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * AES always uses a 16-byte block, so this is both the IV length and the offset where the
	 * cipher text starts in the packed bytes.
	 */
	private static final int IV_LENGTH = 16;
	private static final byte[] KEY = "jaltetix.tika.nz".getBytes();

	public static String Encrypt(String plain) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
			
			// The packed layout is IV then cipher text. A 5-byte plain text pads to one 16-byte
			// block, so the result is 32 bytes, which is 44 Base64 characters.
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeBytes(result);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/*
	 * The plain text of an Encrypt result, "" for nothing stored
	 */
	public static String Decrypt(String encrypted) {
		// Empty text means nothing is stored, so it returns before the IV slice below, which needs
		// at least 16 bytes.
		if (encrypted.length() == 0) {
			return "";
		}
		try {
			byte[] data = android.util.Base64.decode(encrypted, android.util.Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 decoded bytes are the IV that Encrypt wrote, and the rest go to doFinal
			// as the cipher text.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
}
