package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.Date;

/**
 * The policy of one certificate definition: CertDefn ::= SEQUENCE { defn CertInfoId, updPercent INTEGER,
 * cmpSignCMP BOOLEAN, cmpLatestSign BOOLEAN, updDate GeneralizedTime OPTIONAL }. updPercent is the part of
 * the key lifetime after which the certificate is renewed; updDate, when given, forces the renewal of the
 * certificates issued before it.
 */
public class EntrustCertDefnSettings {

	private final EntrustCertInfoId certdefn;
	private final int updPercent;
	private final boolean cmpSignCMP;
	private final boolean cmpLatestSign;
	private final Date updDate;

	public EntrustCertDefnSettings(ASN1Object obj) throws CodingException {
		// The components are read by position in the order of CertDefn.
		certdefn = new EntrustCertInfoId(obj.getComponentAt(0));
		updPercent = ((BigInteger) obj.getComponentAt(1).getValue()).intValue();
		cmpSignCMP = (Boolean) obj.getComponentAt(2).getValue();
		cmpLatestSign = (Boolean) obj.getComponentAt(3).getValue();
		// Only a fifth component counts as updDate. Without it the date is null and
		// isUpdDateEnabled is false.
		updDate = obj.countComponents() > 4 ? ((GeneralizedTime) obj.getComponentAt(4)).getDate() : null;
	}

	public EntrustCertInfoId getCertdefn() {
		return certdefn;
	}

	public int getUpdPercent() {
		return updPercent;
	}

	public boolean isUpdDateEnabled() {
		return updDate != null;
	}

	public Date getUpdDate() {
		return updDate;
	}

	/** Whether the CMP messages are signed with this definition's key. */
	public boolean isCMPSignCMP() {
		return cmpSignCMP;
	}

	/** Whether the latest key of this definition signs the CMP messages. */
	public boolean isCMPLatestSign() {
		return cmpLatestSign;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(certdefn.toASN1Object());
		seq.addComponent(new INTEGER(updPercent));
		seq.addComponent(new BOOLEAN(cmpSignCMP));
		seq.addComponent(new BOOLEAN(cmpLatestSign));
		// updDate is left out when absent, so parsing the result again gives the same settings.
		if (updDate != null)
			seq.addComponent(new GeneralizedTime(updDate));
		return seq;
	}
}
