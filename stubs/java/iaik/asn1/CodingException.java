// Stand-in for the missing IAIK class iaik.asn1.CodingException: an ASN.1 value cannot be encoded or decoded.
package iaik.asn1;

public class CodingException extends Exception {

	public CodingException(String message) {
		super(message);
	}

	public CodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
