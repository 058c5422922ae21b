package com.solrator.toolkit.util;

/**
 * Base64 text as one line, as the INI files and the HTTP tunnel carry it.
 */
public class PEMString {
	private final String pem;

	/** @param base64 Base64 text, possibly broken into lines */
	public PEMString(String base64) {
		StringBuffer sb = new StringBuffer(base64.length());
		for (int i = 0; i < base64.length(); i++) {
			char c = base64.charAt(i);
			// All white space is removed, including the CR/LF of PEM line breaks; every other
			// character is kept unchecked.
			if (!Character.isWhitespace(c))
				sb.append(c);
		}
		pem = sb.toString();
	}

	/** @return the Base64 text without line breaks or other white space */
	public String getPemString() {
		return pem;
	}
}
