package com.solrator.toolkit.exceptions;

/** An IOException: the encoder hands it on as the stream's error. */
public class PKCS7Exception extends java.io.IOException {
	/**
	 * Only a form with a cause exists, so the underlying failure stays reachable through getCause.
	 */
	public PKCS7Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
