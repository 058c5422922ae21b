// Stand-in for the missing IAIK class iaik.pkcs.PKCSParsingException: a PKCS structure cannot be parsed.
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {

	public PKCSParsingException() {
		super();
	}

	public PKCSParsingException(String message) {
		super(message);
	}
}
