// Stand-in for the missing IAIK class iaik.asn1.UTCTime: the ASN.1 UTCTime type, value its string (UTC, "Z");
// BouncyCastle parses it.
package iaik.asn1;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.bouncycastle.asn1.ASN1UTCTime;

public class UTCTime extends ASN1Object {

	private String value;

	public UTCTime() {
		asnType = ASN.UTCTime;
	}

	public UTCTime(Date date) {
		this();
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		value = f.format(date);
	}

	public Date getDate() throws CodingException {
		try {
			return new ASN1UTCTime(value).getAdjustedDate();
		} catch (ParseException | IllegalArgumentException e) {
			throw new CodingException("Bad UTCTime " + value);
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
