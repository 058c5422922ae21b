// Stand-in for the missing IAIK class iaik.x509.extensions.KeyUsage: the X.509 key usage extension. Bit i of
// the BIT STRING (RFC 5280 numbering, digitalSignature = 0) is the value 1 << i.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class KeyUsage extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

	private int usage;

	public KeyUsage() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public int get() {
		return usage;
	}

	/** True if all the given usage bits are set. */
	public boolean isSet(int bits) {
		return (usage & bits) == bits;
	}

	public void init(ASN1Object value) throws X509ExtensionException {
		if (!(value instanceof BIT_STRING))
			throw new X509ExtensionException("KeyUsage is no BIT STRING");
		byte[] b = (byte[]) value.getValue();
		usage = 0;
		for (int i = 0; i < b.length * 8 && i < 32; i++)
			if ((b[i / 8] & (0x80 >> (i % 8))) != 0)
				usage |= 1 << i;
	}

	public ASN1Object toASN1Object() {
		boolean[] bits = new boolean[32 - Integer.numberOfLeadingZeros(usage)];
		for (int i = 0; i < bits.length; i++)
			bits[i] = (usage & (1 << i)) != 0;
		return new BIT_STRING(bits);
	}

	public String toString() {
		return "KeyUsage: 0x" + Integer.toHexString(usage);
	}
}
