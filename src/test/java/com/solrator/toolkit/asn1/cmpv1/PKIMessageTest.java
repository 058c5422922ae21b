/*
 * Encodes a CMP error message with Bouncy Castle and decodes it with the toolkit's own PKIMessage.
 * It then checks that EntrustPKIXCMPException, given the decoded content through a nested cause,
 * reports both a manager error and a disabled user.
 */
package com.solrator.toolkit.asn1.cmpv1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import iaik.asn1.DerCoder;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;

class PKIMessageTest {

	@Test
	void anErrorOfTheManagerForADisabledUserIsRecognised() throws Exception {
		// This rejection status, with notAuthorized failure info and the free text disabled, is
		// the input that the two final assertions classify.
		PKIStatusInfo status = new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText("disabled"),
				new PKIFailureInfo(PKIFailureInfo.notAuthorized));
		// The body is built with tag 23 and an ErrorMsgContent, then encoded to DER so that the
		// toolkit's decoder reads it independently.
		byte[] error = new org.bouncycastle.asn1.cmp.PKIMessage(
				new PKIHeaderBuilder(1, new org.bouncycastle.asn1.x509.GeneralName(new X500Name("CN=CA")),
						new org.bouncycastle.asn1.x509.GeneralName(new X500Name("CN=User"))).build(),
				new PKIBody(23, new ErrorMsgContent(status))).getEncoded();
		com.solrator.toolkit.asn1.cmpv1.PKIMessage decoded = new com.solrator.toolkit.asn1.cmpv1.PKIMessage(
				DerCoder.decode(error));
		com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent content =
				(com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent) decoded.getBody().getValue();
		// PKIStatus.rejection reads back as status 2.
		assertEquals(2, content.getPKIStatusInfo().getStatus());
		// The content is attached to the inner exception, so both checks on the outer one pass
		// only by following its cause.
		EntrustPKIXCMPException e = new EntrustPKIXCMPException("outer",
				new EntrustPKIXCMPException("CA error", content));
		assertTrue(e.causedBySecurityManagerError());
		assertTrue(e.causedByDisabledUser());
	}
}
