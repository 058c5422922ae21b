// Stand-in for the missing IAIK class iaik.asn1.UTCTime: the ASN.1 UTCTime type, value its string (UTC, "Z");
// BouncyCastle parses it.
package iaik.asn1;

import java.text.ParseException;
import java.util.Date;
import org.bouncycastle.asn1.ASN1UTCTime;

public class UTCTime extends ASN1Time {

	public UTCTime() {
		super(ASN.UTCTime);
	}

	public UTCTime(Date date) {
		super(ASN.UTCTime, "yyMMddHHmmss'Z'", date);
	}

	public Date getDate() throws CodingException {
		try {
			return new ASN1UTCTime(value).getAdjustedDate();
		} catch (ParseException | IllegalArgumentException e) {
			throw new CodingException("Bad UTCTime " + value);
		}
	}
}
