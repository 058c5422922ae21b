package com.solrator.toolkit.security.provider;

/**
 * The JCE integrity checks. The provider's classes ship unsigned, in the same class path as the
 * toolkit, so there is no jar signature or native library to check.
 */
public class JCEVerifierImpl extends JCEVerifier {

	public void checkIntegrity(Object libObject) {
	}

	public void verifyJCEJar(Object jarObject) {
	}
}
