/*
 * Turns a string into Base64 ciphertext with Blowfish and back, using the bytes of a password
 * string as the key. Both static methods build a new SecretKeySpec and Cipher on each call and
 * share no state. decrypt only gives back the text when it gets the same password and the exact
 * string that encrypt returned.
 */
package com.lansator.unitylock.lockcontroller;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishCipher
{
	/**
	 * Encrypts with Blowfish.
	 * @param password key
	 * @param src plain text
	 * @return Base64 of the encrypted bytes
	 */
	public static String encrypt(String password, String src) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// The key is the password's bytes in the platform default charset. decrypt must build the
		// same bytes, or doFinal throws or returns other bytes.
		SecretKeySpec encryptedkey = new SecretKeySpec(password.getBytes(), "Blowfish");
		Cipher encrypter = Cipher.getInstance("Blowfish");
		encrypter.init(Cipher.ENCRYPT_MODE, encryptedkey);
		byte[] encrypted = encrypter.doFinal(src.getBytes());
		// NO_WRAP gives a single line with no line breaks, which is the form decrypt expects.
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	/**
	 * Decrypts Blowfish data.
	 * @param password key
	 * @param encryptedData Base64 of the encrypted bytes
	 * @return plain text
	 */
	public static String decrypt(String password, String encryptedData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKeySpec encryptedkey =  new SecretKeySpec(password.getBytes(), "Blowfish");
		Cipher encrypter = Cipher.getInstance("Blowfish");
		encrypter.init(Cipher.DECRYPT_MODE, encryptedkey);
		// Decodes with the same NO_WRAP flag that encrypt used. The decrypted bytes then become a
		// String in the default charset, matching how encrypt read src.
		byte[] bt = Base64.decode(encryptedData, Base64.NO_WRAP);
		byte[] raw = encrypter.doFinal(bt);
		return new String(raw);
	}

}
