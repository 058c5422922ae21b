// Stand-in for the missing IAIK class iaik.pkcs.pkcs12.PKCS8ShroudedKeyBag: a key bag that was read
// encrypted (pkcs8ShroudedKeyBag); PKCS12.decrypt has decrypted it.
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;

import java.security.PrivateKey;

public class PKCS8ShroudedKeyBag extends KeyBag {

	public PKCS8ShroudedKeyBag(PrivateKey key) {
		super(key);
	}

	public ObjectID getBagType() {
		return ObjectID.pkcs12_pkcs8ShroudedKeyBag;
	}
}
