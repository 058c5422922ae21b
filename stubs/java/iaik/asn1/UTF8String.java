// Stand-in for the missing IAIK class iaik.asn1.UTF8String: the ASN.1 UTF8String type, value a String.
package iaik.asn1;

import java.nio.charset.StandardCharsets;

public class UTF8String extends ASN1String {

	public UTF8String() {
		this(null);
	}

	public UTF8String(String value) {
		super(ASN.UTF8String, StandardCharsets.UTF_8, value);
	}

	public static String getStringFromUTF8Encoding(byte[] utf8) {
		return new String(utf8, StandardCharsets.UTF_8);
	}
}
