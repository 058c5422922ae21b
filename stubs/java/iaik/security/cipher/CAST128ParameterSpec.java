// Stand-in for the missing IAIK class iaik.security.cipher.CAST128ParameterSpec: the IV and key length (bits)
// of CAST-128 (CAST5) in CBC mode; RFC 2144 Parameters ::= SEQUENCE { iv OCTET STRING DEFAULT 0, keyLength INTEGER }.
package iaik.security.cipher;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import java.math.BigInteger;
import javax.crypto.spec.IvParameterSpec;

public class CAST128ParameterSpec extends IvParameterSpec {

	private final int keyLength;

	public CAST128ParameterSpec(int keyLength, byte[] iv) {
		super(iv);
		this.keyLength = keyLength;
	}

	public CAST128ParameterSpec(ASN1Object params) throws CodingException {
		this(keyLength(params), iv(params));
	}

	private static int keyLength(ASN1Object params) throws CodingException {
		return ((BigInteger) ((INTEGER) params.getComponentAt(params.countComponents() - 1)).getValue()).intValue();
	}

	private static byte[] iv(ASN1Object params) throws CodingException {
		return params.countComponents() > 1 ? (byte[]) ((OCTET_STRING) params.getComponentAt(0)).getValue() : new byte[8];
	}

	public int getKeyLength() {
		return keyLength;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new OCTET_STRING(getIV()));
		seq.addComponent(new INTEGER(keyLength));
		return seq;
	}
}
