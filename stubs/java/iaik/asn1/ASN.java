// Stand-in for the missing IAIK class iaik.asn1.ASN: an ASN.1 tag (class and number), with the universal
// tags as constants and the registry that maps a universal tag to the ASN1Object class it decodes to.
package iaik.asn1;

import java.util.HashMap;
import java.util.Map;

public final class ASN {

	public static final int UNIVERSAL_CLASS = 0x00;
	public static final int CONTEXT_SPECIFIC = 0x80;

	public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
	public static final ASN INTEGER = new ASN(2, "INTEGER");
	public static final ASN BIT_STRING = new ASN(3, "BIT STRING");
	public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
	public static final ASN NULL = new ASN(5, "NULL");
	public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
	public static final ASN ENUMERATED = new ASN(10, "ENUMERATED");
	public static final ASN UTF8String = new ASN(12, "UTF8String");
	public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
	public static final ASN SET = new ASN(17, "SET");
	public static final ASN IA5String = new ASN(22, "IA5String");
	public static final ASN UTCTime = new ASN(23, "UTCTime");
	public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
	public static final ASN GraphicString = new ASN(25, "GraphicString");
	public static final ASN BMPString = new ASN(30, "BMPString");

	private static final Map<Integer, Class<? extends ASN1Object>> TYPES = new HashMap<>();

	static {
		register(BOOLEAN, iaik.asn1.BOOLEAN.class);
		register(INTEGER, iaik.asn1.INTEGER.class);
		register(BIT_STRING, iaik.asn1.BIT_STRING.class);
		register(OCTET_STRING, iaik.asn1.OCTET_STRING.class);
		register(NULL, iaik.asn1.NULL.class);
		register(ObjectID, iaik.asn1.ObjectID.class);
		register(ENUMERATED, iaik.asn1.ENUMERATED.class);
		register(UTF8String, iaik.asn1.UTF8String.class);
		register(SEQUENCE, iaik.asn1.SEQUENCE.class);
		register(SET, iaik.asn1.SET.class);
		register(IA5String, iaik.asn1.IA5String.class);
		register(UTCTime, iaik.asn1.UTCTime.class);
		register(BMPString, iaik.asn1.BMPString.class);
		register(GeneralizedTime, iaik.asn1.GeneralizedTime.class);
		register(GraphicString, com.solrator.toolkit.archive.GraphicString.class);
	}

	private final int tag;
	private final int tagClass;
	private final String name;

	public ASN(int tag, String name) {
		this(tag, name, UNIVERSAL_CLASS);
	}

	public ASN(int tag, String name, int tagClass) {
		this.tag = tag;
		this.name = name;
		this.tagClass = tagClass;
	}

	public int getTag() {
		return tag;
	}

	public int getTagClass() {
		return tagClass;
	}

	/**
	 * Makes the decoder build instances of the given class (which needs a public no-argument
	 * constructor) for the universal tag of the given type.
	 */
	private static synchronized void register(ASN type, Class<? extends ASN1Object> implementation) {
		TYPES.put(type.getTag(), implementation);
	}

	static synchronized Class<? extends ASN1Object> implementation(int tag) {
		return TYPES.get(tag);
	}

	public boolean equals(Object o) {
		return o instanceof ASN && ((ASN) o).tag == tag && ((ASN) o).tagClass == tagClass;
	}

	public int hashCode() {
		return tag ^ tagClass;
	}

	public String toString() {
		return name;
	}
}
