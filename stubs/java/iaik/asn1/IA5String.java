// Stand-in for the missing IAIK class iaik.asn1.IA5String: the ASN.1 IA5String type, value a String.
package iaik.asn1;

import java.nio.charset.StandardCharsets;

public class IA5String extends ASN1String {

	public IA5String() {
		this(null);
	}

	public IA5String(String value) {
		super(ASN.IA5String, StandardCharsets.US_ASCII, value);
	}
}
