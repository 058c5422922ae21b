package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.crmf.CertReqMsg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;

/**
 * PKIBody ::= CHOICE { ir [0] CertReqMessages, ip [1] CertRepMessage, ... } (RFC 2510, explicit tags). The
 * value is a CertReqMsg[] for the request types (ir, cr, kur, krr, ccr), a CertRepMessage for the
 * response types (ip, cp, kup, ccp), a KeyRecRepContent for krp, an InfoTypeAndValue[] for genm and genp,
 * an ErrorMsgContent for error, null for pkiconf, and the ASN1Object itself for the other types. A decoded body encodes back unchanged.
 */
public class PKIBody {

	/**
	 * Indexed by the body tag: typeName[10] is "krp". The order must match the CHOICE tags.
	 */
	public static final String[] typeName = { "ir", "ip", "cr", "cp", "p10cr", "popdecc", "popdecr", "kur", "kup",
			"krr", "krp", "rr", "rp", "ccr", "ccp", "ckuann", "cann", "rann", "crlann", "pkiconf", "nested", "genm",
			"genp", "error", "certConf", "pollReq", "pollRep" };

	private int type;
	private Object value;
	/**
	 * Kept from decoding so that toASN1Object returns the received encoding. Changes to value
	 * after decoding are not encoded.
	 */
	private ASN1Object content;

	public PKIBody(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	public PKIBody(ASN1Object obj) throws CodingException {
		// The CHOICE tag selects the body type. The tagged content holds the actual structure.
		type = obj.getAsnType().getTag();
		content = (ASN1Object) obj.getValue();
		switch (type) {
		// ir, cr, kur, krr and ccr carry CertReqMessages, a sequence of CertReqMsg.
		case 0: case 2: case 7: case 9: case 13:
			CertReqMsg[] reqs = new CertReqMsg[content.countComponents()];
			for (int i = 0; i < reqs.length; i++)
				reqs[i] = new CertReqMsg(content.getComponentAt(i));
			value = reqs;
			break;
		// ip, cp, kup and ccp carry a CertRepMessage.
		case 1: case 3: case 8: case 14:
			value = new CertRepMessage(content);
			break;
		case 10:
			value = new KeyRecRepContent(content);
			break;
		// pkiconf carries NULL, so there is no value to hold.
		case 19:
			value = null;
			break;
		case 21: case 22:
			InfoTypeAndValue[] info = new InfoTypeAndValue[content.countComponents()];
			for (int i = 0; i < info.length; i++)
				info[i] = new InfoTypeAndValue(content.getComponentAt(i));
			value = info;
			break;
		case 23:
			value = new ErrorMsgContent(content);
			break;
		// Bodies with no typed class here keep the raw ASN1Object, so they still encode back.
		default:
			value = content;
		}
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public ASN1Object toASN1Object() throws CodingException {
		// Only bodies built from a type and value are encoded here. The result is cached, so later
		// encodings return the same object.
		if (content == null) {
			if (value == null)
				content = new NULL();
			else if (value instanceof InfoTypeAndValue[] || value instanceof CertReqMsg[]) {
				SEQUENCE seq = new SEQUENCE();
				for (Object o : (Object[]) value)
					seq.addComponent(o instanceof CertReqMsg ? ((CertReqMsg) o).toASN1Object()
							: ((InfoTypeAndValue) o).toASN1Object());
				content = seq;
			} else if (value instanceof CertRepMessage)
				content = ((CertRepMessage) value).toASN1Object();
			else if (value instanceof ErrorMsgContent)
				content = ((ErrorMsgContent) value).toASN1Object();
			else
				content = (ASN1Object) value;
		}
		return new CON_SPEC(type, content);
	}
}
