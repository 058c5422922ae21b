// Stand-in for the missing IAIK class iaik.pkcs.pkcs12.KeyBag: a private key in a PKCS#12 safe. PKCS12.encrypt
// writes it shrouded (pkcs8ShroudedKeyBag); a read key bag of either kind gives the JDK private key.
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;

import java.security.PrivateKey;

public class KeyBag extends SafeBag {

	private final PrivateKey key;

	public KeyBag(PrivateKey key) {
		this.key = key;
	}

	public PrivateKey getPrivateKey() {
		return key;
	}

	public ObjectID getBagType() {
		return ObjectID.pkcs12_keyBag;
	}
}
