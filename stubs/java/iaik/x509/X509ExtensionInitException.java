// Stand-in for the missing IAIK class iaik.x509.X509ExtensionInitException: an extension value cannot be parsed.
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {

	public X509ExtensionInitException(String message) {
		super(message);
	}
}
