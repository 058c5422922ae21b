// Stand-in for the missing IAIK class iaik.asn1.structures.ChoiceOfTime: a time encoded as UTCTime (years
// 1950 to 2049) or GeneralizedTime, as X.509 does.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.UTCTime;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ChoiceOfTime {

	private final Date date;

	/** The current time, to the second. */
	public ChoiceOfTime() {
		this(new Date(System.currentTimeMillis() / 1000 * 1000));
	}

	public ChoiceOfTime(Date date) {
		this.date = date;
	}

	public ChoiceOfTime(UTCTime time) throws CodingException {
		this.date = time.getDate();
	}

	public Date getDate() {
		return date;
	}

	public ASN1Object toASN1Object() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		return year >= 1950 && year < 2050 ? new UTCTime(date) : new GeneralizedTime(date);
	}

	public String toString() {
		return date.toString();
	}
}
