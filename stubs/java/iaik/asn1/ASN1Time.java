// Part of the stand-in for the missing IAIK package iaik.asn1: common base of UTCTime and
// GeneralizedTime, whose value is the time's string (UTC, "Z").
package iaik.asn1;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

abstract class ASN1Time extends ASN1Object {

	String value;

	ASN1Time(ASN type) {
		asnType = type;
	}

	ASN1Time(ASN type, String pattern, Date date) {
		this(type);
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		value = f.format(date);
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = (String) value;
	}

	protected byte[] encodeValue() {
		return value.getBytes(StandardCharsets.US_ASCII);
	}

	protected void decodeValue(byte[] content) throws CodingException {
		value = new String(content, StandardCharsets.US_ASCII);
	}
}
