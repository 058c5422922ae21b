// Stand-in for the missing IAIK class iaik.asn1.BMPString: the ASN.1 BMPString type, value a String.
package iaik.asn1;

import java.nio.charset.StandardCharsets;

public class BMPString extends ASN1String {

	public BMPString() {
		this(null);
	}

	public BMPString(String value) {
		super(ASN.BMPString, StandardCharsets.UTF_16BE, value);
	}
}
