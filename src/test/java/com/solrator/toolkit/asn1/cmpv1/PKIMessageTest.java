package com.solrator.toolkit.asn1.cmpv1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustApplicationIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustClientInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustRoleId;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import java.math.BigInteger;
import java.util.Date;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

class PKIMessageTest {

	@Test
	void generalMessagesTravelBetweenTheseClassesAndBouncyCastle() throws Exception {
		// ours -> BouncyCastle
		com.solrator.toolkit.asn1.cmpv1.PKIHeader header = new com.solrator.toolkit.asn1.cmpv1.PKIHeader(
				new GeneralName(GeneralName.directoryName, new Name()),
				new GeneralName(GeneralName.directoryName, new Name("CN=Manager,O=Test")));
		Date now = new Date(1700000000000L);
		header.setMessageTime(now);
		header.setSenderKID("12345".getBytes());
		header.setTransactionID("987".getBytes());
		header.setSenderNonce(new byte[16]);
		header.setFreeText(new String[] { "Entrust Version 5.0", "Entrust User 5.0" });
		EntrustApplicationIdentifier app = new EntrustApplicationIdentifier(new byte[] { '3' });
		app.setApplicationName("JTK");
		header.addGeneralInfo(new InfoTypeAndValue(EntrustApplicationIdentifier.oid, app.toASN1Object()));
		com.solrator.toolkit.asn1.cmpv1.PKIMessage ours = new com.solrator.toolkit.asn1.cmpv1.PKIMessage(header,
				new com.solrator.toolkit.asn1.cmpv1.PKIBody(21, new InfoTypeAndValue[] {
						new InfoTypeAndValue(EntrustClientInfo.oid), new InfoTypeAndValue(CAProtEncCert.oid) }));
		ours.setProtection(new byte[] { 1, 2, 3 });

		org.bouncycastle.asn1.cmp.PKIMessage bc = org.bouncycastle.asn1.cmp.PKIMessage
				.getInstance(DerCoder.encode(ours.toASN1Object()));
		PKIHeader h = bc.getHeader();
		assertEquals(1, h.getPvno().intValueExact());
		assertEquals(new X500Name("CN=Manager,O=Test"), X500Name.getInstance(h.getRecipient().getName()));
		assertEquals(now, h.getMessageTime().getDate());
		assertArrayEquals("12345".getBytes(), h.getSenderKID().getOctets());
		assertArrayEquals("987".getBytes(), h.getTransactionID().getOctets());
		assertEquals("Entrust User 5.0", h.getFreeText().getStringAtUTF8(1).getString());
		assertEquals(EntrustApplicationIdentifier.oid.getID(), h.getGeneralInfo()[0].getInfoType().getId());
		assertEquals(21, bc.getBody().getType());
		assertEquals(CAProtEncCert.oid.getID(),
				GenMsgContent.getInstance(bc.getBody().getContent()).toInfoTypeAndValueArray()[1].getInfoType().getId());
		assertArrayEquals(new byte[] { 1, 2, 3 }, bc.getProtection().getBytes());

		// BouncyCastle -> ours
		PKIHeader bcHeader = new PKIHeaderBuilder(1, new org.bouncycastle.asn1.x509.GeneralName(new X500Name("CN=CA")),
				new org.bouncycastle.asn1.x509.GeneralName(new X500Name("CN=User")))
				.setProtectionAlg(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113533.7.66.13")))
				.setRecipNonce(new byte[] { 9, 9 }).setTransactionID("987".getBytes()).build();
		org.bouncycastle.asn1.cmp.InfoTypeAndValue role = new org.bouncycastle.asn1.cmp.InfoTypeAndValue(
				new ASN1ObjectIdentifier(EntrustRoleId.oid.getID()),
				new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { new DERUTF8String("End User"), new ASN1Integer(7) }));
		byte[] genp = new org.bouncycastle.asn1.cmp.PKIMessage(bcHeader, new PKIBody(22, new GenMsgContent(role)),
				new DERBitString(new byte[] { 4, 5 })).getEncoded();
		com.solrator.toolkit.asn1.cmpv1.PKIMessage decoded = new com.solrator.toolkit.asn1.cmpv1.PKIMessage(
				DerCoder.decode(genp));
		assertEquals(1, decoded.getHeader().getPvno());
		assertEquals(new Name("CN=CA"), decoded.getHeader().getSender().getName());
		assertEquals("1.2.840.113533.7.66.13", decoded.getHeader().getProtectionAlg().getAlgorithm().getID());
		assertArrayEquals(new byte[] { 9, 9 }, decoded.getHeader().getRecipNonce());
		assertNull(decoded.getHeader().getSenderNonce());
		assertEquals(22, decoded.getBody().getType());
		InfoTypeAndValue itav = ((InfoTypeAndValue[]) decoded.getBody().getValue())[0];
		assertEquals(new BigInteger("7"), new EntrustRoleId(itav.getValue()).getId());
		assertArrayEquals(new byte[] { 4, 5 }, decoded.getProtection());
		// what is protected is the header and body as received
		assertArrayEquals(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { bcHeader,
				new PKIBody(22, new GenMsgContent(role)) }).getEncoded(),
				DerCoder.encode(new com.solrator.toolkit.asn1.cmpv1.PKIMessage(decoded.getHeader(), decoded.getBody())
						.toASN1Object()));
	}

	@Test
	void anErrorOfTheManagerForADisabledUserIsRecognised() throws Exception {
		PKIStatusInfo status = new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText("disabled"),
				new PKIFailureInfo(PKIFailureInfo.notAuthorized));
		byte[] error = new org.bouncycastle.asn1.cmp.PKIMessage(
				new PKIHeaderBuilder(1, new org.bouncycastle.asn1.x509.GeneralName(new X500Name("CN=CA")),
						new org.bouncycastle.asn1.x509.GeneralName(new X500Name("CN=User"))).build(),
				new PKIBody(23, new ErrorMsgContent(status))).getEncoded();
		com.solrator.toolkit.asn1.cmpv1.PKIMessage decoded = new com.solrator.toolkit.asn1.cmpv1.PKIMessage(
				DerCoder.decode(error));
		com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent content =
				(com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent) decoded.getBody().getValue();
		assertEquals(2, content.getPKIStatusInfo().getStatus());
		EntrustPKIXCMPException e = new EntrustPKIXCMPException("outer",
				new EntrustPKIXCMPException("CA error", content));
		assertTrue(e.causedBySecurityManagerError());
		assertTrue(e.causedByDisabledUser());
	}
}
