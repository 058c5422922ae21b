package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustClientInfo;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * The password rules of the client policy settings: PasswordMinLength (default 8), PasswordMinUpperCase,
 * PasswordMinLowerCase, PasswordMinDigits, PasswordLifetime (days, 0 for no expiry) and PasswordHistory
 * (the number of earlier passwords that may not be used again). The password history holds the SHA-1
 * digests of the UTF-8 encoded passwords.
 */
public class PasswordRuleTester {

	/**
	 * 24 * 60 * 60 * 1000 milliseconds.
	 */
	private static final long millisPerDay = 86400000L;

	private final int minLength;
	private final int minUpper;
	private final int minLower;
	private final int minDigits;
	private final int lifetime;
	private final int history;

	PasswordRuleTester(EntrustClientInfo info) {
		int length = ClientSettings.number(info, "PasswordMinLength");
		// An absent, zero or negative minimum falls back to 8.
		minLength = length > 0 ? length : 8;
		minUpper = ClientSettings.number(info, "PasswordMinUpperCase");
		minLower = ClientSettings.number(info, "PasswordMinLowerCase");
		minDigits = ClientSettings.number(info, "PasswordMinDigits");
		lifetime = ClientSettings.number(info, "PasswordLifetime");
		history = ClientSettings.number(info, "PasswordHistory");
	}

	public int getNotReuseLastPasswords() {
		return history;
	}

	/** @param lastChangeDay the day the password was set, in days since 1 January 1970 (UTC) */
	public void assertNotExpired(int lastChangeDay) throws UserBadPasswordException {
		// Whole days in UTC. With lifetime 90 and a password set on day 19000, it is still
		// accepted on day 19090 and expires from day 19091. A lifetime of 0 never expires.
		if (lifetime > 0 && System.currentTimeMillis() / millisPerDay - lastChangeDay > lifetime)
			throw new UserBadPasswordException("The password has expired: it may be used for " + lifetime
					+ " days");
	}

	public void validatePassword(SecureStringBuffer password) throws UserBadPasswordException {
		char[] chars = password.toCharArray();
		int upper = 0, lower = 0, digits = 0;
		for (int i = 0; i < chars.length; i++) {
			// Each char counts toward at most one class. Letters that are neither upper- nor
			// lower-case count only toward the length.
			if (Character.isUpperCase(chars[i]))
				upper++;
			else if (Character.isLowerCase(chars[i]))
				lower++;
			else if (Character.isDigit(chars[i]))
				digits++;
		}
		// The length is counted in chars, so a character outside the Basic Multilingual Plane
		// counts as two.
		int length = chars.length;
		// The copy is wiped before any rule can throw. The checks below need only the counts.
		SecureUtils.wipe(chars);
		// Only the first rule that fails is reported.
		if (length < minLength)
			throw new UserBadPasswordException("The password must have at least " + minLength + " characters");
		if (upper < minUpper)
			throw new UserBadPasswordException("The password must have at least " + minUpper + " upper-case letters");
		if (lower < minLower)
			throw new UserBadPasswordException("The password must have at least " + minLower + " lower-case letters");
		if (digits < minDigits)
			throw new UserBadPasswordException("The password must have at least " + minDigits + " digits");
	}

	/** @param oldPasswords the SHA-1 digests (byte[]) of the earlier passwords */
	public void checkHistory(SecureStringBuffer password, List oldPasswords) throws UserBadPasswordException {
		// Every digest given is compared. Limiting the list to the last getNotReuseLastPasswords
		// passwords is up to the caller.
		if (oldPasswords == null || oldPasswords.isEmpty())
			return;
		byte[] pwd = password.toUTF8ByteArray();
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-1").digest(pwd);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		} finally {
			// The encoded password is wiped whether or not the digest succeeds.
			SecureUtils.wipe(pwd);
		}
		for (Object old : oldPasswords)
			if (Arrays.equals(digest, (byte[]) old))
				throw new UserBadPasswordException("The password has been used before");
	}
}
