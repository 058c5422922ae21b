package iaik.smime;

import iaik.DebugCMS;

import java.util.Enumeration;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * A MimeMultipart for S/MIME content, whose body parts are expected to be
 * SMimeBodyPart instances.
 * 
 * @see MimeMultipart
 */
public class SMimeMultipart extends MimeMultipart {

	// the internal debugging flag
	private static boolean debugMode = false;

	/**
	 * Flag if debugging is on and enabled as well.
	 */
	static {
		// Debugging is on only if both the CMS-wide flag and this class's own flag are set.
		debugMode = DebugCMS.getDebugMode() && debugMode;
	}

	/**
	 * Checks the body parts to enforce them to use the SMimeBodyPart class.
	 * 
	 * @exception MessagingException
	 */
	void checkBodyParts() throws MessagingException {
		// Fails on the first part that is not an SMimeBodyPart. An empty multipart passes.
		Enumeration enumeration = parts.elements();
		while (enumeration.hasMoreElements()) {
			// Every part must at least be a MimeBodyPart; any other BodyPart makes this cast
			// throw.
			MimeBodyPart part = (MimeBodyPart) enumeration.nextElement();
			if (!(part instanceof SMimeBodyPart)) {
				throw new MessagingException(
						"Please use SMimeBodyPart instead of MimeBodyPart!");
			}
		}
	}

	/**
	 * Updates the headers by delegating to MimeMultipart.
	 * 
	 * @exception MessagingException
	 */
	protected void updateHeaders() throws MessagingException {
		super.updateHeaders();
	}

	/**
	 * A constructor which will just parses the passed subtype and sets this in
	 * corresponding field.
	 * 
	 * @param subtype
	 */
	public SMimeMultipart(String subtype) {
		super(subtype);
	}

	/**
	 * A constructor based on a given DataSource
	 * 
	 * @param dataSource
	 * @exception MessagingException
	 */
	public SMimeMultipart(DataSource dataSource) throws MessagingException {
		super(dataSource);
	}

	/**
	 * A default constructor
	 * 
	 */
	public SMimeMultipart() {
	}

}
