// Stand-in for the missing IAIK class iaik.asn1.GeneralizedTime: the ASN.1 GeneralizedTime type, value its string (UTC, "Z");
// BouncyCastle parses it.
package iaik.asn1;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.bouncycastle.asn1.ASN1GeneralizedTime;

public class GeneralizedTime extends ASN1Object {

	private String value;

	public GeneralizedTime() {
		asnType = ASN.GeneralizedTime;
	}

	public GeneralizedTime(Date date) {
		this();
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		value = f.format(date);
	}

	public Date getDate() throws CodingException {
		try {
			return new ASN1GeneralizedTime(value).getDate();
		} catch (ParseException | IllegalArgumentException e) {
			throw new CodingException("Bad GeneralizedTime " + value);
		}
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
