// Stand-in for the missing IAIK class iaik.utils.SmtpException: failure while sending mail.
package iaik.utils;

public class SmtpException extends Exception {

	public SmtpException(String message) {
		super(message);
	}
}
