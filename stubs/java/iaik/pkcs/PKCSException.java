// Stand-in for the missing IAIK class iaik.pkcs.PKCSException: a failure while handling a PKCS structure.
package iaik.pkcs;

public class PKCSException extends Exception {

	public PKCSException() {
		super();
	}

	public PKCSException(String message) {
		super(message);
	}
}
