package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.util.List;

/**
 * The CMP session for a Security Manager that sends the certificate policy, type, role and event
 * information with its general response; the key management requests are those of the basic session.
 * The exchanges of such a Security Manager's policy (event server polls, certificate store
 * synchronization, certification by certificate definition, recovery at a new Security Manager) have no
 * message format in this client: they fail with an EntrustPKIXCMPException, as for a Security Manager
 * that does not answer them.
 */
class CmpSession extends BasicEntrustPKIXCMPv1 {

    CmpSession() {
    }

    CmpSession(ManagerTransport transport) {
        super(transport);
    }

    /** The event indicator of the last general response, 0 if it had no event information. */
    BigInteger getEventIndicator() {
        // eventInfo is null when the last general response carried no event information; callers
        // then get zero, not null.
        return eventInfo == null ? BigInteger.ZERO : eventInfo.getEventIndicator();
    }

    void startEventSession(EntrustEventIdentifier eventIdentifier, CmpSigningKeyInfo signingKeyInfo,
        ValidationInfo certVerifier, X509Certificate caCertificate) throws EntrustPKIXCMPException {
        // Always throws, so no message is sent for the poll.
        throw unsupported("an event server poll");
    }

    /**
     * Always throws, like the other exchanges here; the signing key info is not used.
     */
    void performSynchronization(CmpSigningKeyInfo signingKeyInfo) throws EntrustPKIXCMPException {
        throw unsupported("a certificate store synchronization");
    }

    void performKeyRecovery(CmpSigningKeyInfo signingKeyInfo) throws EntrustPKIXCMPException {
        throw unsupported("a key recovery signed by the user");
    }

    void performCertification(List certDefnsAndKeyInfos, List reasons, CmpSigningKeyInfo signingKeyInfo)
        throws EntrustPKIXCMPException {
        throw unsupported("a certification by certificate definition");
    }

    /**
     * Returns rather than throws so each caller writes "throw unsupported(...)" and the compiler
     * sees the method end there.
     */
    private static EntrustPKIXCMPException unsupported(String exchange) {
        return new EntrustPKIXCMPException("This client cannot do " + exchange + " with the Security Manager");
    }
}
