package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.CertResponse;
import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.KeyRecRepContent;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The CMP session for a Security Manager that sends no certificate policy. A user has one signing key
 * pair, generated here and proven by a signature, and one encryption key pair, generated, certified and
 * archived by the CA. Private keys the CA sends come as EncryptedValue under a temporary RSA key whose
 * public half goes in the protocolEncrKey control of the request. The results of initialization, key
 * recovery and key update are the pending key infos, confirmed by sendConfirmation.
 */
class BasicEntrustPKIXCMPv1 extends EntrustPKIXCMPv1 {

    /** The algorithm of the signing keys generated here (its size from getKeySize). */
    static final String signingAlgorithm = "RSA";
    static final ObjectID protocolEncrKey = new ObjectID("1.3.6.1.5.5.7.5.1.6", "protocolEncrKey");

    private int messageType;
    /** the key pairs generated for the current request, by certReqId; null where the CA generates */
    private KeyPair[] requestKeys;
    /**
     * Generated on first need and reused for every later request of this session; its private key
     * decrypts each EncryptedValue the CA returns.
     */
    private KeyPair protocolKeyPair;

    BasicEntrustPKIXCMPv1() {
    }

    BasicEntrustPKIXCMPv1(ManagerTransport transport) {
        super(transport);
    }

    /** The general message of an initialized user, with no event identifier. */
    void startInitializedSession(CmpSigningKeyInfo signingKeyInfo, ValidationInfo certVerifier, Name userName,
        Name caName) throws EntrustPKIXCMPException {
            // No event identifier is sent.
            startInitializedSession(signingKeyInfo, certVerifier, userName, caName, null);
    }

    /** The body type of the last certificate request built: ir 0, kur 7 or krr 9. */
    int getMessageType() {
        return messageType;
    }

    /** ir: a new signing key (proven with the authorization code) and an encryption key from the CA. */
    PKIMessage buildInitializationRequest(SecureStringBuffer refNum, SecureStringBuffer authCode)
        throws EntrustPKIXCMPException {
            // Two requests, with certReqIds 0 and 1 that also index requestKeys.
            newTransaction(0, 2);
            // The signing request fills requestKeys[0]; the encryption request leaves [1] null, so
            // its key comes from the CA.
            CertReqMsg[] reqs = { signingRequest(0, authCode, null), encryptionRequest(1, null) };
            // MAC-protected with the authorization code, since the user has no certificate yet.
            return protect(createPkiHeader(refNum, null, null, null), new PKIBody(0, reqs), authCode);
    }

    /** krr: a new signing key; the CA returns its certificate and the archived encryption keys. */
    PKIMessage buildKeyRecoveryRequest(SecureStringBuffer refNum, SecureStringBuffer authCode)
        throws EntrustPKIXCMPException {
            newTransaction(9, 1);
            CertReqMsg req = signingRequest(0, authCode, null);
            // Asks the CA to encrypt the recovered keys to the protocol key.
            addProtocolEncryptionKey(req);
            return protect(createPkiHeader(refNum, null, null, null), new PKIBody(9, new CertReqMsg[] { req }),
                authCode);
    }

    PKIMessage buildConfirmationMessage() throws EntrustPKIXCMPException {
        // Uses the session's authCode: MAC-protected when set, signed otherwise.
        return protect(nextHeader(), new PKIBody(19, null), authCode);
    }

    PKIMessage buildErrorMessage(String text) throws EntrustPKIXCMPException {
        PKIStatusInfo status = new PKIStatusInfo(PKIStatusInfo.rejection);
        // The text goes out as the status string of a rejection.
        status.setStatusString(new String[] { text });
        return protect(nextHeader(), new PKIBody(23, new ErrorMsgContent(status)), authCode);
    }

    /**
     * kur, signed with the session's key: replaces the key of oldKeyInfo. For an encryption key
     * (its certificate allows keyEncipherment) the CA generates the new key pair; otherwise a new
     * signing key is generated here. Needs startInitializedSession first; the new key info is the
     * pending key info, to be confirmed.
     */
    void performKeyUpdate(CmpSigningKeyInfo oldKeyInfo, CmpSigningKeyInfo signingKeyInfo)
        throws EntrustPKIXCMPException {
            // certVerifier is set by startInitializedSession; pending key infos must be confirmed
            // before another update.
            if (certVerifier == null || pendingKeyInfos != null) {
                throw new IllegalStateException("Before a Key-Update transaction can be done, a General Message transaction for an initialized user must be successfully completed");
            }
            // Set first, so the header and signature of this request use the new session key.
            this.cmpSigningKeyInfo = signingKeyInfo;
            PKIMessage request = null;
            try {
                newTransaction(7, 1);
                // Key usage bit 2 is keyEncipherment; a certificate without key usage gets a new
                // signing key.
                boolean[] usage = oldKeyInfo.getCertificate().getKeyUsage();
                CertReqMsg req = usage != null && usage[2] ? encryptionRequest(0, userDN)
                    : signingRequest(0, null, userDN);
                // No authentication code, so the request is signed.
                request = protect(nextHeader(), new PKIBody(7, new CertReqMsg[] { req }), null);
                sendPkiMessage(request);
            } catch (EntrustPKIXCMPException e) {
                // A send failure only ends the transaction; nothing is reported to the CA.
                endTransaction();
                throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update", e);
            }
            try {
                processCertificateResponses(request, receiveMessage(), certVerifier,
                    Collections.singletonList(oldKeyInfo));
            } catch (EntrustPKIXCMPException e) {
                // Errors the CA itself reported are not answered with an error message.
                if (!e.causedBySecurityManagerError()) {
                    sendErrorMessage(e.getMessageChain());
                }
                endTransaction();
                throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update", e);
            }
    }

    /** ip and kup: one key info per request, in the order of the requests. */
    void processCertResponse(CertReqMsg[] certReqs, CertRepMessage certRep)
        throws EntrustPKIXCMPException {
            findImmediateCa(certRep.getCaPubs());
            CertResponse[] responses = certRep.getResponses();
            ArrayList keyInfos = new ArrayList();
            for (int i = 0; i < certReqs.length; i++) {
                CertResponse response = null;
                for (int j = 0; j < responses.length; j++) {
                    // Responses are matched by certReqId, not position; with duplicate IDs the
                    // last one wins.
                    if (responses[j].getCertReqId() == certReqs[i].getCertReqId()) {
                        response = responses[j];
                    }
                }
                if (response == null) {
                    throw new EntrustPKIXCMPException("No response for certificate request "
                        + certReqs[i].getCertReqId());
                }
                checkStatusInfo(response.getStatus());
                // requestKeys is indexed by position, which matches since requests are built with
                // certReqId equal to their index.
                keyInfos.add(keyInfo(response, requestKeys[i]));
            }
            // Set only once every response has passed its checks.
            pendingKeyInfos = keyInfos;
    }

    /** krp (MAC-protected): the new signing key info, then the recovered encryption keys. */
    void processGeneralResponse(PKIMessage request, PKIMessage response, SecureStringBuffer authenticationCode)
        throws EntrustPKIXCMPException {
            // Validated with the authentication code, as the request was MAC-protected.
            validateResponse(request, response, authenticationCode, null);
            KeyRecRepContent krp = (KeyRecRepContent) response.getBody().getValue();
            checkStatusInfo(krp.getStatus());
            findImmediateCa(krp.getCaCerts());
            if (krp.getNewSigCert() == null || krp.getKeyPairHist() == null) {
                throw new EntrustPKIXCMPException("The key recovery response has no new signing certificate or no keys");
            }
            ArrayList keyInfos = new ArrayList();
            // requestKeys[0] holds the signing key pair generated for the recovery request.
            keyInfos.add(new CmpSigningKeyInfo(requestKeys[0].getPrivate(), krp.getNewSigCert()));
            CertResponse[] history = krp.getKeyPairHist();
            for (int i = 0; i < history.length; i++) {
                // Recovered keys all come from the CA, so each is decrypted with the protocol key.
                keyInfos.add(keyInfo(history[i], null));
            }
            pendingKeyInfos = keyInfos;
    }

    private CmpSigningKeyInfo keyInfo(CertResponse response, KeyPair generated)
        throws EntrustPKIXCMPException {
            X509Certificate cert = response.getCertificate();
            if (cert == null) {
                throw new EntrustPKIXCMPException("The response for certificate request "
                    + response.getCertReqId() + " has no certificate");
            }
            // A key generated here already has its private half; the CA sends only the
            // certificate.
            if (generated != null) {
                return new CmpSigningKeyInfo(generated.getPrivate(), cert);
            }
            EncryptedValue encryptedKey = response.getPrivateKey();
            if (encryptedKey == null) {
                throw new EntrustPKIXCMPException("The CA returned no private key for certificate '"
                    + cert.getSerialNumber() + "'");
            }
            try {
                // The certificate's key algorithm names the kind of private key to build.
                PrivateKey key = createPrivateKey(decryptEncryptedValue(encryptedKey,
                    protocolKeyPair.getPrivate()), cert.getPublicKey().getAlgorithm());
                return new CmpSigningKeyInfo(key, cert);
            } catch (InvalidKeyException e) {
                throw new EntrustPKIXCMPException("The private key returned by the CA is not valid", e);
            }
    }

    private CertReqMsg signingRequest(int id, SecureStringBuffer authenticationCode, Name subject)
        throws EntrustPKIXCMPException {
            // Requested with the "verification" usage.
            KeyPair keys = generateUserKeyPair(signingAlgorithm, getKeySize(signingAlgorithm),
                "verification", cmpSigningKeyInfo);
            requestKeys[id] = keys;
            CertReqMsg req = new CertReqMsg(id, subject, keys.getPublic());
            req.setProofOfPossession(createProofOfPossession(keys, authenticationCode, subject));
            return req;
    }

    /** A request without a public key: the CA generates the key pair. */
    private CertReqMsg encryptionRequest(int id, Name subject) throws EntrustPKIXCMPException {
        // A null public key asks the CA to generate the key pair.
        CertReqMsg req = new CertReqMsg(id, subject, null);
        addProtocolEncryptionKey(req);
        return req;
    }

    private void addProtocolEncryptionKey(CertReqMsg req) throws EntrustPKIXCMPException {
        try {
            if (protocolKeyPair == null) {
                protocolKeyPair = generateKeyPair("RSA", getKeySize("RSA"), null);
            }
            req.addControl(new InfoTypeAndValue(protocolEncrKey,
                DerCoder.decode(protocolKeyPair.getPublic().getEncoded())));
        } catch (GeneralSecurityException e) {
            throw new EntrustPKIXCMPException("Unable to generate the protocol encryption key", e);
        } catch (CodingException e) {
            throw new EntrustPKIXCMPException("Unable to encode the protocol encryption key", e);
        }
    }

    /** A fresh transaction ID and sender nonce, as for the general message. */
    private void newTransaction(int type, int requests) {
        messageType = type;
        requestKeys = new KeyPair[requests];
        byte[] id = new byte[4];
        random.nextBytes(id);
        // Four random bytes as a signed number, made positive, in decimal ASCII; bytes FF FF FF FF
        // give -1 and so "1". The ID has 1 to 10 digits.
        transactionId = Util.toASCIIBytes(new BigInteger(id).abs().toString());
        senderNonce = new byte[nonceLength];
        // A new transaction has no nonce from the CA yet.
        recipientNonce = null;
        random.nextBytes(senderNonce);
    }

    /** The header of a further message of the transaction: a fresh sender nonce, MAC or signature mode. */
    private PKIHeader nextHeader() throws EntrustPKIXCMPException {
        // Every message of the transaction carries a fresh sender nonce.
        senderNonce = new byte[nonceLength];
        random.nextBytes(senderNonce);
        // A reference number means MAC mode; otherwise the header names the certificate and both
        // parties for signing.
        if (refNum != null) {
            return createPkiHeader(refNum, null, null, null);
        }
        return createPkiHeader(null, cmpSigningKeyInfo.getCertificate(), userDN, caDN);
    }

    /** MAC-protected with authenticationCode, else signed with the session's signing key. */
    private PKIMessage protect(PKIHeader header, PKIBody body, SecureStringBuffer authenticationCode)
        throws EntrustPKIXCMPException {
            PKIMessage message = new PKIMessage(header, body);
            // Encoded before protection is set, so the MAC or signature covers the message without
            // its protection.
            byte[] encoded = DerCoder.encode(message.toASN1Object());
            if (authenticationCode != null) {
                message.setProtection(computePasswordBasedMac(encoded,
                    authenticationCode.toASCIIByteArray(), header.getProtectionAlg()));
            } else {
                message.setProtection(signData(encoded, cmpSigningKeyInfo.getKey()));
            }
            return message;
    }
}
