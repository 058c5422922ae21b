package com.solrator.toolkit.exceptions;

import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;

public class EntrustPKIXCMPException extends Exception {

	/** The error the Security Manager returned, null if the failure was found on this side. */
	private ErrorMsgContent errorMessage;

	public EntrustPKIXCMPException(String message) {
		super(message);
	}

	public EntrustPKIXCMPException(String message, Throwable cause) {
		super(message, cause);
	}

	/** A failure the Security Manager reported in an error message. */
	public EntrustPKIXCMPException(String message, ErrorMsgContent errorMessage) {
		super(message);
		this.errorMessage = errorMessage;
	}

	/**
	 * Gives the messages of this exception and its causes, outermost first, joined by "; ".
	 */
	public String getMessageChain() {
		return UserFatalException.messageChain(this);
	}

	/** The error message of the Security Manager found in this exception or its causes, null if none. */
	private ErrorMsgContent findErrorMessage() {
		// Walks the cause chain from the outermost exception. The first non-null errorMessage
		// wins, so an outer error hides any deeper one.
		for (Throwable t = this; t != null; t = t.getCause())
			if (t instanceof EntrustPKIXCMPException && ((EntrustPKIXCMPException) t).errorMessage != null)
				return ((EntrustPKIXCMPException) t).errorMessage;
		return null;
	}

	/** True if this exception or one of its causes comes from an error message of the Security Manager. */
	public boolean causedBySecurityManagerError() {
		return findErrorMessage() != null;
	}

	/** True if the Security Manager refused the request because the user is disabled. */
	public boolean causedByDisabledUser() {
		ErrorMsgContent error = findErrorMessage();
		if (error == null)
			return false;
		int failInfo = error.getPKIStatusInfo().getFailInfo();
		// failInfo is a bit mask; a negative value counts as not disabled.
		return failInfo >= 0 && (failInfo & ErrorMsgContent.userDisabled) != 0;
	}
}
