package com.solrator.toolkit.exceptions;

/** An archive cipher or signature algorithm that cannot be used. */
public class ArchiveAlgorithmException extends ArchiveException {
	public ArchiveAlgorithmException(String message) {
		super(message);
	}
	/**
	 * This extends ArchiveException, so callers receive it as an IOException.
	 */
	public ArchiveAlgorithmException(String message, Throwable cause) {
		super(message, cause);
	}
}
