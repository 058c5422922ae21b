package com.solrator.toolkit.archive;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.x509.X509CertificateWrapper;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Writes the PEM-style header of an Entrust Archive, the fields PemParsedHeader reads, in its order:
 * Proc-Type, Content-Domain, EntrustFile-Version, [encrypted] DEK-Info, the originator's encryption
 * certificate and Key-Info, [signed] the verification certificate and MIC-Info, [encrypted] one
 * Recipient-ID-Asymmetric and Key-Info per recipient, [compressed] Compress-Info. Lines end in CRLF.
 */
public class PemHeader {

    private PemOptions options;
    private boolean oaep;
    private List recipients = new ArrayList();
    private X509Certificate encryptionCertificate;
    private X509Certificate verificationCertificate;
    private Cipher cipher;
    private SecretKey key;
    private byte[] signature;

    PemHeader(PemOptions options) {
        this.options = new PemOptions(options);
    }

    void setOaep(boolean oaep) {
        this.oaep = oaep;
    }

    void addRecipient(X509Certificate recipient) {
        recipients.add(recipient);
    }

    void setEncryptionCertificate(X509Certificate encryptionCertificate) {
        this.encryptionCertificate = encryptionCertificate;
    }

    void setVerificationCertificate(X509Certificate verificationCertificate) {
        this.verificationCertificate = verificationCertificate;
    }

    /** The content cipher, initialised for encryption: gives the IV, and encrypts the MIC when written. */
    void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    /** The session key, wrapped for the originator and each recipient when written. */
    void setKey(SecretKey key) {
        this.key = key;
    }

    void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * Writes the header. Call it after the content cipher's last doFinal: the signature of an
     * encrypted archive is encrypted with the same cipher, key and IV.
     */
    void write(OutputStream out) throws IOException {
        StringBuffer h = new StringBuffer();
        try {
            field(h, "Proc-Type", options.isEncrypted() ? "4,ENCRYPTED" : "4,MIC-ONLY");
            field(h, "Content-Domain", "RFC822");
            field(h, "EntrustFile-Version", "2.0");
            if (options.isEncrypted()) {
                field(h, "DEK-Info", dekInfo());
                // The originator's own encryption certificate and Key-Info are written so that the
                // originator can decrypt the archive too.
                field(h, "Originator-Certificate", base64(encryptionCertificate.getEncoded()));
                field(h, "Key-Info", keyInfo(encryptionCertificate));
            }
            if (options.isSigned()) {
                // In JCE, doFinal returns the cipher to its initialised state, so the MIC is
                // encrypted under the content's key and IV.
                byte[] mic = options.isEncrypted() ? cipher.doFinal(signature) : signature;
                field(h, "Originator-Certificate", base64(verificationCertificate.getEncoded()));
                // For an RSA key this gives "SHA-1,RSA," followed by the base64 MIC.
                field(h, "MIC-Info", "SHA-1," + verificationCertificate.getPublicKey().getAlgorithm() + "," + base64(mic));
            }
            if (options.isEncrypted()) {
                for (int i = 0; i < recipients.size(); i++) {
                    X509Certificate recipient = (X509Certificate) recipients.get(i);
                    // Recipients are written in the order they were added.
                    field(h, "Recipient-ID-Asymmetric", new X509CertificateWrapper(recipient).getHistoryName());
                    field(h, "Key-Info", keyInfo(recipient));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new ArchiveException("Could not write the Entrust Archive header", e);
        }
        // Outside the try because it needs no cryptography. When present, it is always the last
        // field.
        if (options.isCompressed())
            field(h, "Compress-Info", "CM-1");
        out.write(Util.toASCIIBytes(h.toString()));
    }

    private static void field(StringBuffer h, String name, String value) {
        h.append(name).append(": ").append(value).append("\r\n");
    }

    private static String base64(byte[] b) {
        return new PEMString(Util.toASCIIString(Util.Base64Encode(b))).getPemString();
    }

    private String dekInfo() throws GeneralSecurityException, IOException {
        AlgorithmID alg = options.getEncryptionAlgorithm();
        int bits = options.getKeyLength();
        if (alg.equalOIDs(AlgorithmID.CipherAlgs.rc2CBC)) {
            // the cipher was given only the key: its effective key bits are the key length
            AlgorithmParameters params = AlgorithmParameters.getInstance("RC2");
            // The DER-encoded RC2 parameters carry both the effective key bits and the IV. For
            // example, a key length of 128 gives RC2ParameterSpec(128, iv).
            params.init(new RC2ParameterSpec(bits, cipher.getIV()));
            return "RC2-CBC," + base64(params.getEncoded());
        }
        String iv = Util.toString(cipher.getIV());
        if (alg.equalOIDs(AlgorithmID.CipherAlgs.id_aes128_CBC) || alg.equalOIDs(AlgorithmID.CipherAlgs.id_aes192_CBC)
                || alg.equalOIDs(AlgorithmID.CipherAlgs.id_aes256_CBC))
            // the reader only checks that the last part is a number: the block size in bits
            return "AES-CBC," + iv + "," + bits + "," + cipher.getBlockSize() * 8;
        if (alg.equalOIDs(AlgorithmID.CipherAlgs.cast5CBC))
            return "CAST5-CBC," + iv + "," + bits;
        if (alg.equalOIDs(AlgorithmID.CipherAlgs.cast3CBC))
            return "CAST3-CBC," + iv + "," + bits;
        if (alg.equalOIDs(AlgorithmID.CipherAlgs.ideaCBC))
            return "IDEA-CBC," + iv + "," + bits;
        // The DES variants write no key length.
        if (alg.equalOIDs(AlgorithmID.CipherAlgs.des_EDE3_CBC))
            return "DES-EDE3-CBC," + iv;
        if (alg.equalOIDs(AlgorithmID.CipherAlgs.desCBC))
            return "DES-CBC," + iv;
        // Raised in write's try, but it is not a GeneralSecurityException, so it leaves write
        // unwrapped.
        throw new ArchiveException("No DEK-Info for " + alg.toMessageString());
    }

    /** The session key wrapped with the certificate's RSA key. */
    private String keyInfo(X509Certificate cert) throws GeneralSecurityException {
        // setOaep chooses the padding, and the "RSAES-OAEP," or "RSA," prefix of Key-Info tells
        // the reader which one was used.
        Cipher rsa = Cipher.getInstance(oaep ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        // The raw bytes of the session key are what gets wrapped.
        return (oaep ? "RSAES-OAEP," : "RSA,") + base64(rsa.doFinal(key.getEncoded()));
    }
}
