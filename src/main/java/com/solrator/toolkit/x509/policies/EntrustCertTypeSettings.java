package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The certificate-type policy of a user (the value of the EntrustCertPolicy info type):
 * CertPolicy ::= SEQUENCE { certType CertInfoId, certDefns SEQUENCE OF CertDefn }. The settings a session
 * gave are kept in the user's policy cache by certificate type.
 */
public class EntrustCertTypeSettings {

	private final EntrustCertInfoId certtype;
	/**
	 * Kept in the order of the SEQUENCE OF. Lookups return the first match.
	 */
	private final List<EntrustCertDefnSettings> certdefns = new ArrayList<>();
	private final boolean fresh;

	/** Settings just received from the Security Manager, so fresh. */
	public EntrustCertTypeSettings(ASN1Object policy) throws CodingException {
		certtype = new EntrustCertInfoId(policy.getComponentAt(0));
		ASN1Object defns = policy.getComponentAt(1);
		// An empty SEQUENCE OF gives settings with no definitions.
		for (int i = 0; i < defns.countComponents(); i++)
			certdefns.add(new EntrustCertDefnSettings(defns.getComponentAt(i)));
		fresh = true;
	}

	/**
	 * The settings of that certificate type cached for the user.
	 *
	 * @param fresh whether only settings received from the Security Manager will do
	 * @throws CertificateException if there are no such settings
	 */
	public EntrustCertTypeSettings(User user, BigInteger certType, boolean fresh) throws CertificateException {
		// updateUserPolicyCertCache stores these settings under certtype.getId(), so certType must
		// equal that key to be found.
		EntrustCertTypeSettings cached = (EntrustCertTypeSettings) user.getPolicyCertCache().get(certType);
		// With fresh true, only settings received in a session will do. With fresh false, any
		// cached settings are accepted.
		if (cached == null || fresh && !cached.fresh)
			throw new CertificateException("No certificate-definition policy is available for certificate type " + certType);
		this.certtype = cached.certtype;
		// The list is copied, but the definition objects are shared with the cached settings.
		this.certdefns.addAll(cached.certdefns);
		// Freshness carries over, so a copy of fresh settings is fresh too and is cached as fresh
		// again.
		this.fresh = cached.fresh;
	}

	/** Keeps these settings for the user's later uses of this certificate type. */
	public void updateUserPolicyCertCache(User user) {
		// Replaces earlier settings of the same type. The cache holds this object itself, not a
		// copy.
		user.getPolicyCertCache().put(certtype.getId(), this);
	}

	public boolean isFresh() {
		return fresh;
	}

	public EntrustCertInfoId getCerttype() {
		return certtype;
	}

	/** The EntrustCertDefnSettings of all definitions. */
	public Iterator getCertdefns() {
		// Iterates the list held here, so removing through the iterator changes these settings.
		return certdefns.iterator();
	}

	/** The definition of that name, null if there is none. */
	public EntrustCertDefnSettings getCertdefn(String name) {
		for (EntrustCertDefnSettings d : certdefns)
			if (d.getCertdefn().getName().equals(name))
				return d;
		return null;
	}

	/** The definition of that identifier, null if there is none. */
	public EntrustCertDefnSettings getCertdefn(EntrustCertInfoId id) {
		for (EntrustCertDefnSettings d : certdefns)
			if (d.getCertdefn().equals(id))
				return d;
		return null;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(certtype.toASN1Object());
		SEQUENCE defns = new SEQUENCE();
		for (EntrustCertDefnSettings d : certdefns)
			defns.addComponent(d.toASN1Object());
		seq.addComponent(defns);
		return seq;
	}
}
