package Utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the program stores (passwords, trial data). The key is derived from the
 * password MainForm.setEncryptionPassword puts in the system property Application.SysInfo.
 */
public class Encryptor {

	private static final String _keyProperty = "Application.SysInfo";
	private static final String _cipherName = "AES/CBC/PKCS5Padding";
	private static final int _ivLength = 16;

	private static SecretKeySpec getKey() throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(
				System.getProperty(_keyProperty).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, 0, 16, "AES");
	}

	/**
	 * Returns the random IV followed by the cipher text, in Base64 (URL-safe alphabet when
	 * urlSafe is set).
	 */
	public static String encrypt(String text, boolean urlSafe) throws GeneralSecurityException {
		byte[] iv = new byte[_ivLength];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(_cipherName);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

		byte[] res = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, res, iv.length, encrypted.length);
		return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(res);
	}

	/**
	 * Reverses encrypt (either alphabet). Line breaks in the text are ignored.
	 */
	public static String decrypt(String text) throws GeneralSecurityException {
		byte[] data = Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/'));
		if (data.length <= _ivLength)
			throw new javax.crypto.IllegalBlockSizeException("Encrypted text is too short");
		Cipher cipher = Cipher.getInstance(_cipherName);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, _ivLength));
		return new String(cipher.doFinal(data, _ivLength, data.length - _ivLength), StandardCharsets.UTF_8);
	}

	/**
	 * URL-safe Base64, so the result can be part of a file name.
	 */
	public static String base64Encode(byte[] bytes) {
		return Base64.getUrlEncoder().encodeToString(bytes);
	}
}
