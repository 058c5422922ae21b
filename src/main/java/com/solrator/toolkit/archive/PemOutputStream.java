package com.solrator.toolkit.archive;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.utils.Base64OutputStream;
import iaik.x509.X509Certificate;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * An ouput stream for writing Entrust Archives.
 */
public class PemOutputStream extends FilterOutputStream {

    /**
     * Sets whether created Entrust Archives must use OAEP for the symmetric key structure.
     */
    public void useOAEP(boolean useOAEP) {
        header.setOaep(useOAEP);
    }

    /**
     * Gets the user's Entrust Archive header.
     * @return User's Header.
     */
    public PemHeader getHeader() {
        return header;
    }
    
    /**
     * Adds a list of recipients to receive the Entrust Archive. Only certificates without a key usage
     * or allowing key encipherment, data encipherment or key agreement are added.
     * @param recipientCerts References the certs of Entrust Archive recipients.
     */
    public void addRecipients(iaik.x509.X509Certificate[] recipientCerts) {
        // X.509 key usage positions are 2 keyEncipherment, 3 dataEncipherment and 4 keyAgreement.
        // Certificates without the extension are accepted. Others are skipped without any error.
        boolean[] keyinfo;
        for (int i = 0; i < recipientCerts.length; ++i) {
        	keyinfo = recipientCerts[i].getKeyUsage();
        	if(   keyinfo == null
        			|| keyinfo[2]
        			|| keyinfo[3]
        			|| keyinfo[4])
        	{
	            header.addRecipient(recipientCerts[i]);
        	}
        }
    }
        
    /**
     * An archive must be encrypted, signed, or both. The options are copied, so later changes by
     * the caller do not affect this stream.
     */
    private void storeOptions(PemOptions options) throws ArchiveException {
        if (options.isEncrypted() == false && options.isSigned() == false) {
            throw new ArchiveException("Bad options, at least one of encrypted or signed must be set");
        }
        this.options = new PemOptions(options);
    }
    /**
     * Closes this output stream.
     */
    
    public void close() throws IOException {        
        if (closed) {
            return;
        }
        // Closing the layered content stream first writes the deflater trailer and the final
        // cipher block. Only then are all bytes covered by the signature, and the header can be
        // completed.
        flush();
        out.close();
        try {

            if (options.isSigned()) {              
                header.setSignature(signature.sign());
            }

            // Wait until the underlying stream is closed, then write the header to it
            if (headerStream != null) {
                header.write(headerStream);
                headerStream.close();
            }
        }
        catch (SignatureException e) {
            throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
        }
        // closed is set only after the signature and header have been written. An exception above
        // leaves it false.
        closed = true;
    }
    
    /**
     * Writes an array of bytes to the stream.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        // The OR is negative if any term is negative. This also catches off + len overflowing,
        // e.g. off=1 with len=Integer.MAX_VALUE.
        if ((off | len | (b.length - (len + off)) | (off + len)) < 0) { 
            throw new ArrayIndexOutOfBoundsException();
        }
        if (closed) {
            throw new ArchiveException("Cannot write data because the stream has been closed.");
        }
        // Signing covers the plaintext as written, before compression, encryption and Base64. The
        // reader verifies the same bytes after undoing those layers.
        if (options.isSigned()) {
            try {               
                signature.update(b, off, len);
            }
            catch (java.security.SignatureException e) {
                throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
            }
        }
        out.write(b, off, len);
    }

    /**
     * Writes one byte
     */
    public void write(int b) throws IOException {
        if (closed) {
            throw new ArchiveException("Cannot write data because the stream has been closed.");
        }
        if (options.isSigned()) {
            try {              
                signature.update((byte)(b & 0xff));
            }
            catch (java.security.SignatureException e) {
                throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
            }
        }
        out.write(b);
    }

    private void initialize (PrivateKey signingKey, X509Certificate verificationCertificate, X509Certificate encryptionCertificate, PemOptions options, 
                             OutputStream headerStream) throws ArchiveException {

        // Store the options for later reference
        storeOptions(options);
        if (this.options.isEncrypted() && encryptionCertificate == null) {
            throw new ArchiveException("Bad parameters, encrypted but no certificate for encryptor");
        }
        if (this.options.isSigned() && verificationCertificate == null) {
            throw new ArchiveException("Bad parameters, signed but no verification certificate");
        }
        if (this.options.isSigned() && signingKey == null) {
            throw new ArchiveException("Bad parameters, signed but no signing key");
        }

        // The header is written seperately from the content so keep a local reference to it
        this.headerStream = headerStream;

        // Set up the header object
        header = new PemHeader(this.options);

        // Layers wrap innermost first, so written data is deflated, then encrypted, then
        // Base64-encoded. This mirrors the order PemInputStream undoes them.
        if (this.options.isBase64Encoded()) {
            out = new Base64OutputStream(out);
        }
        if (this.options.isEncrypted()) {

            Cipher cipher = null;
            KeyGenerator keyGenerator = null;
            try {
                cipher = options.getEncryptionAlgorithm().getCipherInstance();
                keyGenerator = options.getEncryptionAlgorithm().getKeyGeneratorInstance();
            }
            catch (NoSuchAlgorithmException e1) {
                throw new ArchiveAlgorithmException("Could not initialize Cipher for decryption", e1);
            }
            // Without a supplied SecureRandom, the provider's default instance is used for key
            // generation.
            if (random == null) {
                random = Entrust.getDefaultSecureRandomInstance();
            }
            // The key length in bits comes from the options, e.g. 256 for the default AES-256.
            keyGenerator.init(options.getKeyLength(), random);
            SecretKey key = keyGenerator.generateKey();
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
            catch (InvalidKeyException e1) {
                throw new ArchiveAlgorithmException("Unexpected error initializing encryption", e1);
            }
            out = new javax.crypto.CipherOutputStream(out, cipher);
            // The header takes the cipher, the content key and the recipient certificate, so it
            // can carry the wrapped key and the parameters.
            header.setCipher(cipher);
            header.setKey(key);
            header.setEncryptionCertificate(encryptionCertificate);
        }
        if (this.options.isCompressed()) {
            out = new DeflaterOutputStream(out);
        }
        if (this.options.isSigned()) {

            header.setVerificationCertificate(verificationCertificate);
            String alg = signingKey.getAlgorithm();

            try {
                if (alg.equalsIgnoreCase("RSA")) {                    
                	// Signatures are requested from the "Entrust" provider explicitly. Any
                	// algorithm other than RSA or DSA is passed by its key algorithm name.
                	signature = Signature.getInstance("SHA-1/RSA","Entrust");                  
                } else if (alg.equalsIgnoreCase("DSA")) {                  
                	signature = Signature.getInstance("DSA","Entrust");                
                } else {                   
                	signature = Signature.getInstance(alg,"Entrust");               
                }
            }
            catch (NoSuchProviderException e) {
                throw new ArchiveAlgorithmException("Could not initialize signing for " + alg + ", Entrust's Provider must be installed", e);
            }
            catch (NoSuchAlgorithmException e) {
                throw new ArchiveAlgorithmException("Could not initialize signing for " + alg + ", unknown algorithm", e);
            }
            try {
                signature.initSign(signingKey);
            }
            catch (InvalidKeyException e1) {
                throw new ArchiveAlgorithmException("Unexpected error initializing signing", e1);
            }
        }
    }

    /**
     * Constructs a new PEMContent from the given credentials into the given stream
     * ready to write data into.
     * @param sk User's signing key.
     * @param vc User's verification certificate.
     * @param ek User's encryption certificate.
     * @param options Entrust Archive options such as encryption, signing and base64 encoding.
     * @param is Stream for holding the data.
     * @param os A stream for writing the Entrust Archive header.
     *
     */
    public PemOutputStream(PrivateKey sk, X509Certificate vc, X509Certificate ek, PemOptions options, 
                           OutputStream is, OutputStream os) throws ArchiveException {

        super (is);
        initialize (sk, vc, ek, options, os);
    }

    /**
     * Constructs a new PEMContent from the given user's credentials/
     * @param user User to create the Entrust Archive.
     * @param options Entrust Archive options such as encryption, signing and base64 encoding.
     * @param is Stream for holding the Entrust Archive.
     * @throws UserNotLoggedInException if the user's credentials, encryption certificate and
     * verification certificate were not initialized
     */
    public PemOutputStream(User user, PemOptions options, OutputStream is) throws UserNotLoggedInException, ArchiveException {

        this (user, options, is, null);
    }

    /**
     * Constructs a new PEMContent from the given user's credentials, storing the Entrust Archive in
     * a separate stream from the data.
     * @param user User to create the Entrust Archive.
     * @param options is Entrust Archive options such as encryption, signing and base64 encoding.
     * @param is Stream for holding the data.
     * @param os Stream for holding the Entrust Archive.
     * @throws UserNotLoggedInException if the user's credentials, encryption certificate and
     * verification certificate were not initialized
     */
    public PemOutputStream(User user, PemOptions options, OutputStream is, 
                           OutputStream os) throws UserNotLoggedInException, ArchiveException {

        super(is);

        initialize(user.getSigningKey(), user.getVerificationCertificate(), user.getEncryptionCertificate(), options, os);
    }      

    private PemOptions options = null;

    private OutputStream headerStream = null;

    private java.security.SecureRandom random = null;
    private java.security.Signature signature = null;
    private PemHeader header = null;
    private boolean closed = false;
}
