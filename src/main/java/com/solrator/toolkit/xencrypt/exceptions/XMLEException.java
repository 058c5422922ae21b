package com.solrator.toolkit.xencrypt.exceptions;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Base of the checked exceptions of the XML encryption classes. The message is looked up by its
 * id in the bundle <code>xencryptMessages</code>; with arguments the text is a MessageFormat
 * pattern.
 */
public class XMLEException extends Exception {

	/**
	 * The bundle key, kept beside the resolved message text.
	 */
	private final String messageId;

	public XMLEException(String messageId) {
		this(messageId, null, null);
	}

	public XMLEException(String messageId, Throwable cause) {
		this(messageId, null, cause);
	}

	public XMLEException(String messageId, Object[] args) {
		this(messageId, args, null);
	}

	public XMLEException(String messageId, Object[] args, Throwable cause) {
		// The text is resolved once, here, from the bundle for the default locale.
		super(getMessage(messageId, args), cause);
		this.messageId = messageId;
	}

	/**
	 * The text for the id, or a placeholder naming the id if the bundle has none.
	 */
	static String getMessage(String messageId, Object[] args) {
		try {
			String text = ResourceBundle.getBundle("xencryptMessages").getString(messageId);
			return args == null ? text : MessageFormat.format(text, args);
		} catch (RuntimeException e) {
			return "No exception message found for " + messageId + ".";
		}
	}
}
