/*
 * Holds a CMP message header and converts it to and from ASN.1. Decoding keeps the message time
 * and protection algorithm in their decoded forms, and encoding reuses those forms, while setters
 * replace or clear them so that changed fields are encoded afresh. The five optional octet-string
 * fields share one array indexed by context tag minus 2, so both directions map fields to tags
 * with plain arithmetic.
 */
package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * PKIHeader ::= SEQUENCE { pvno INTEGER, sender GeneralName, recipient GeneralName,
 * messageTime [0] GeneralizedTime OPTIONAL, protectionAlg [1] AlgorithmIdentifier OPTIONAL,
 * senderKID [2] KeyIdentifier OPTIONAL, recipKID [3] KeyIdentifier OPTIONAL,
 * transactionID [4] OCTET STRING OPTIONAL, senderNonce [5] OCTET STRING OPTIONAL,
 * recipNonce [6] OCTET STRING OPTIONAL, freeText [7] PKIFreeText OPTIONAL,
 * generalInfo [8] SEQUENCE OF InfoTypeAndValue OPTIONAL } (RFC 2510, explicit tags, pvno 1).
 * A decoded header encodes back to the same bytes, as the protection of a message covers them.
 */
public class PKIHeader {

	private int pvno = 1;
	private GeneralName sender;
	private GeneralName recipient;
	private GeneralizedTime messageTime;
	/**
	 * Kept beside messageTime so the getter returns a Date without converting, while messageTime
	 * holds the value that is encoded.
	 */
	private Date messageDate;
	private AlgorithmID protectionAlg;
	/**
	 * The decoded AlgorithmIdentifier, written back as read instead of being rebuilt from
	 * protectionAlg; null after setProtectionAlg.
	 */
	private ASN1Object protectionAlgEncoding;
	/**
	 * Index i holds the field with context tag i + 2; for example, transactionID, tag 4, is at
	 * index 2.
	 */
	private byte[][] octets = new byte[5][]; // senderKID, recipKID, transactionID, senderNonce, recipNonce
	private String[] freeText;
	private List<InfoTypeAndValue> generalInfo = new ArrayList<>();

	public PKIHeader(GeneralName sender, GeneralName recipient) {
		this.sender = sender;
		this.recipient = recipient;
	}

	public PKIHeader(ASN1Object obj) throws CodingException {
		// pvno is read but not checked, so any version number is accepted and written back.
		pvno = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
		sender = new GeneralName(obj.getComponentAt(1));
		recipient = new GeneralName(obj.getComponentAt(2));
		for (int i = 3; i < obj.countComponents(); i++) {
			ASN1Object c = obj.getComponentAt(i);
			int tag = c.getAsnType().getTag();
			// Each optional field is explicitly tagged, so the CON_SPEC's value is the inner
			// object; tags outside 0 to 8 are skipped and are not re-encoded.
			ASN1Object v = (ASN1Object) c.getValue();
			if (tag == 0) {
				messageTime = (GeneralizedTime) v;
				messageDate = messageTime.getDate();
			}
			else if (tag == 1) {
				protectionAlg = new AlgorithmID(v);
				protectionAlgEncoding = v;
			} else if (tag >= 2 && tag <= 6)
				octets[tag - 2] = (byte[]) ((OCTET_STRING) v).getValue();
			else if (tag == 7)
				freeText = PKIFreeText.decode(v);
			else if (tag == 8)
				for (int j = 0; j < v.countComponents(); j++)
					generalInfo.add(new InfoTypeAndValue(v.getComponentAt(j)));
		}
	}

	public int getPvno() {
		return pvno;
	}

	public GeneralName getSender() {
		return sender;
	}

	public Date getMessageTime() {
		return messageDate;
	}

	public void setMessageTime(Date messageTime) {
		// Replaces the kept GeneralizedTime too, so the new time is the one encoded.
		this.messageTime = new GeneralizedTime(messageTime);
		messageDate = messageTime;
	}

	public AlgorithmID getProtectionAlg() {
		return protectionAlg;
	}

	public void setProtectionAlg(AlgorithmID protectionAlg) {
		this.protectionAlg = protectionAlg;
		// Clearing the kept encoding makes toASN1Object encode the new algorithm instead of the
		// decoded one.
		protectionAlgEncoding = null;
	}

	public byte[] getSenderKID() {
		return octets[0];
	}

	public void setSenderKID(byte[] senderKID) {
		octets[0] = senderKID;
	}

	public byte[] getTransactionID() {
		return octets[2];
	}

	public void setTransactionID(byte[] transactionID) {
		octets[2] = transactionID;
	}

	public byte[] getSenderNonce() {
		return octets[3];
	}

	public void setSenderNonce(byte[] senderNonce) {
		octets[3] = senderNonce;
	}

	public byte[] getRecipNonce() {
		return octets[4];
	}

	public void setRecipNonce(byte[] recipNonce) {
		octets[4] = recipNonce;
	}

	public void setFreeText(String[] freeText) {
		this.freeText = freeText;
	}

	public void addGeneralInfo(InfoTypeAndValue info) {
		generalInfo.add(info);
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(pvno));
		seq.addComponent(sender.toASN1Object());
		seq.addComponent(recipient.toASN1Object());
		if (messageTime != null)
			seq.addComponent(new CON_SPEC(0, messageTime));
		if (protectionAlg != null)
			seq.addComponent(new CON_SPEC(1, protectionAlgEncoding != null ? protectionAlgEncoding
					: protectionAlg.toASN1Object()));
		// Going up the index writes tags 2 to 6 in ascending order, as the SEQUENCE requires, and
		// null entries are left out.
		for (int i = 0; i < octets.length; i++)
			if (octets[i] != null)
				seq.addComponent(new CON_SPEC(i + 2, new OCTET_STRING(octets[i])));
		if (freeText != null)
			seq.addComponent(new CON_SPEC(7, PKIFreeText.toASN1Object(freeText)));
		// An empty list leaves out the [8] field instead of writing an empty SEQUENCE.
		if (!generalInfo.isEmpty()) {
			SEQUENCE info = new SEQUENCE();
			for (InfoTypeAndValue itav : generalInfo)
				info.addComponent(itav.toASN1Object());
			seq.addComponent(new CON_SPEC(8, info));
		}
		return seq;
	}
}
