// Stand-in for the missing IAIK class iaik.utils.InternalErrorException: an unexpected internal failure.
package iaik.utils;

public class InternalErrorException extends RuntimeException {

	public InternalErrorException(String message) {
		super(message);
	}

	public InternalErrorException(Throwable cause) {
		super(cause);
	}

	public InternalErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
