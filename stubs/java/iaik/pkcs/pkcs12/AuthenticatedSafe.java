// Stand-in for the missing IAIK class iaik.pkcs.pkcs12.AuthenticatedSafe: one (decrypted) content of a
// PKCS#12 file and the bags it holds.
package iaik.pkcs.pkcs12;

public class AuthenticatedSafe {

	private final SafeBag[] bags;

	AuthenticatedSafe(SafeBag[] bags) {
		this.bags = bags;
	}

	public SafeBag[] getSafeBags() {
		return bags;
	}
}
