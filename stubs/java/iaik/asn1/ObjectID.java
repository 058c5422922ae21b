// Stand-in for the missing IAIK class iaik.asn1.ObjectID: the ASN.1 OBJECT IDENTIFIER type (dotted string),
// with the named identifiers the tree uses; BouncyCastle does the arc encoding.
package iaik.asn1;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

public class ObjectID extends ASN1Object {

	public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName");
	public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1", "PKCS#7 data");
	public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2", "PKCS#7 signedData");
	public static final ObjectID pkcs7_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "PKCS#7 envelopedData");
	public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "CMS data");
	public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "CMS signedData");
	public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "CMS envelopedData");
	public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
	public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
	public static final ObjectID symmetricCapabilities = new ObjectID("1.2.840.113549.1.9.15", "symmetricCapabilities");
	public static final ObjectID encrypKeyPref = new ObjectID("1.2.840.113549.1.9.16.2.11", "encrypKeyPref");
	public static final ObjectID pkcs12_keyBag = new ObjectID("1.2.840.113549.1.12.10.1.1", "keyBag");
	public static final ObjectID pkcs12_pkcs8ShroudedKeyBag = new ObjectID("1.2.840.113549.1.12.10.1.2", "pkcs8ShroudedKeyBag");
	public static final ObjectID pkcs12_certBag = new ObjectID("1.2.840.113549.1.12.10.1.3", "certBag");

	private String id;
	private String name;

	public ObjectID() {
		asnType = ASN.ObjectID;
	}

	public ObjectID(String id) {
		this(id, null);
	}

	public ObjectID(String id, String name) {
		this();
		new ASN1ObjectIdentifier(id); // rejects a malformed identifier
		this.id = id;
		this.name = name;
	}

	/** The dotted identifier. */
	public String getID() {
		return id;
	}

	/** The name given at construction, else the dotted identifier. */
	public String getName() {
		return name != null ? name : id;
	}

	public Object getValue() {
		return id;
	}

	public void setValue(Object value) {
		id = new ASN1ObjectIdentifier((String) value).getId();
	}

	protected byte[] encodeValue() {
		try {
			return DerCoder.contents(new ASN1ObjectIdentifier(id).getEncoded());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void decodeValue(byte[] content) throws CodingException {
		try {
			id = ((ASN1ObjectIdentifier) ASN1Primitive.fromByteArray(DerCoder.encoding(6, content))).getId();
		} catch (IOException | RuntimeException e) {
			throw new CodingException("Bad OBJECT IDENTIFIER: " + e.getMessage());
		}
	}

	public boolean equals(Object o) {
		return o instanceof ObjectID && id.equals(((ObjectID) o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return getName();
	}
}
