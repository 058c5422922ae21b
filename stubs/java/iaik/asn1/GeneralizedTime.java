// Stand-in for the missing IAIK class iaik.asn1.GeneralizedTime: the ASN.1 GeneralizedTime type, value its string (UTC, "Z");
// BouncyCastle parses it.
package iaik.asn1;

import java.text.ParseException;
import java.util.Date;
import org.bouncycastle.asn1.ASN1GeneralizedTime;

public class GeneralizedTime extends ASN1Time {

	public GeneralizedTime() {
		super(ASN.GeneralizedTime);
	}

	public GeneralizedTime(Date date) {
		super(ASN.GeneralizedTime, "yyyyMMddHHmmss'Z'", date);
	}

	public Date getDate() throws CodingException {
		try {
			return new ASN1GeneralizedTime(value).getDate();
		} catch (ParseException | IllegalArgumentException e) {
			throw new CodingException("Bad GeneralizedTime " + value);
		}
	}
}
