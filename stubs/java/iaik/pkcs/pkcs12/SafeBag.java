// Stand-in for the missing IAIK class iaik.pkcs.pkcs12.SafeBag: one bag of a PKCS#12 safe, with the
// localKeyID and friendlyName attributes; PKCS12 turns the bags into BouncyCastle's PKCS12SafeBag.
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;

public abstract class SafeBag {

	byte[] localKeyID;
	String friendlyName;

	public abstract ObjectID getBagType();

	public void setLocalKeyID(byte[] id) {
		localKeyID = id;
	}

	public void setFriendlyName(String name) {
		friendlyName = name;
	}
}
