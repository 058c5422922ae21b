package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.security.provider.Initializer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Test helper: writes the SoftHSM configuration that SOFTHSM2_CONF (set by Surefire) names, with a
 * fresh temporary token folder, and makes tokens on its free slot.
 */
public final class SoftHsm {
	public static final String SO_PIN = "so-secret";
	public static final String PIN = "user-secret";

	/**
	 * Set once per JVM, so every connection shares one configuration and token folder, and tokens
	 * made by earlier tests stay taken.
	 */
	private static boolean configured;

	/**
	 * The SoftHSM module path, once the configuration and its token folder are written and the
	 * providers the token code asks for are installed.
	 */
	public static synchronized String module() {
		// Runs on every call, not only the first, so the providers are in place whichever test
		// comes first.
		Initializer.getInstance().setProviders(1);
		if (!configured) try {
			Path conf = Paths.get(System.getenv("SOFTHSM2_CONF"));
			Files.createDirectories(conf.getParent());
			// A new temporary folder per JVM, so tokens from earlier runs do not use up the slots.
			Path tokens = Files.createTempDirectory(conf.getParent(), "tokens");
			Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
			configured = true;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return "/usr/lib/softhsm/libsofthsm2.so";
	}

	private SoftHsm() {
	}

	/** The slot whose token is not initialised yet (SoftHSM always keeps one). */
	public static long freeSlot(JNIPKCS11 p11) throws Exception {
		// Only slots with a token present are searched; SoftHSM adds a new uninitialised slot
		// after each initToken.
		for (long slot : p11.getSlotList(true).getSlotIDs())
			if (!p11.getTokenInfo(slot).isFlagSet(0x400L)) // CKF_TOKEN_INITIALIZED
				return slot;
		throw new IllegalStateException("no free SoftHSM slot");
	}

	/** A new token with the user PIN set, and a read-write session on it logged in as the user. */
	public static long userSession(JNIPKCS11 p11, String label) throws Exception {
		long slot = freeSlot(p11);
		p11.initToken(slot, SO_PIN, label);
		long session = p11.openSession(slot, true);
		p11.login(session, JNIPKCS11.CKU_SO, SO_PIN);
		p11.initPin(session, PIN);
		// The officer logs out first; the user cannot log in while another user type is logged in
		// on the token.
		p11.logout(session);
		p11.login(session, JNIPKCS11.CKU_USER, PIN);
		return session;
	}
}
