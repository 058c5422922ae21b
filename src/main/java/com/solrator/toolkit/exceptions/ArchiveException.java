package com.solrator.toolkit.exceptions;

/** An IOException: the archive streams throw it from read and write. */
public class ArchiveException extends java.io.IOException {
	public ArchiveException(String message) {
		super(message);
	}
	/**
	 * ArchiveAlgorithmException extends this, so catching this also catches algorithm failures.
	 */
	public ArchiveException(String message, Throwable cause) {
		super(message, cause);
	}
}
