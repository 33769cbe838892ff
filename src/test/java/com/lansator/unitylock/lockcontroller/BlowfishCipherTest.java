/*
 * Checks that BlowfishCipher.encrypt gives a single-line string that decrypt restores under the
 * same key string. A different key string must make decrypt throw BadPaddingException rather than
 * return text.
 */
package com.lansator.unitylock.lockcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.BadPaddingException;

/** The emergency code the lock screens keep encrypted under the account name. */
@RunWith(RobolectricTestRunner.class)
public class BlowfishCipherTest {
	@Test
	public void emergencyCodeComesBackOnlyUnderTheSameAccount() throws Exception {
		String stored = BlowfishCipher.encrypt("user@example.com+exampledev", "40961");
		assertFalse(stored.contains("\n"));
		assertEquals("40961", BlowfishCipher.decrypt("user@example.com+exampledev", stored));
		// Any result from decrypt reaches the AssertionError; only BadPaddingException lets the
		// test pass.
		try {
			BlowfishCipher.decrypt("other@example.com+exampledev", stored);
			throw new AssertionError("decrypted under another account");
		} catch (BadPaddingException expected) {
		}
	}
}
