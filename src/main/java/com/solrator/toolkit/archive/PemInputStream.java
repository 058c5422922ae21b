package com.solrator.toolkit.archive;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.util.ByteArray;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.utils.Base64InputStream;
import iaik.utils.Util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;

/**
 * An input stream for reading data protected with Entrust Archive.
 */
public class PemInputStream extends FilterInputStream {

    /**
     * Used only when keySource is null. setDecryptionKey supplies it together with the recipient
     * key id.
     */
    private PrivateKey decryptionKey;
    private String decryptionKeyId;
    private KeyAndCertificateSource keySource; 

    /**
     *  Provides a decryption key and the key id, if known.
     */
    public void setDecryptionKey(PrivateKey decryptionKey, String decryptionKeyId) {
        this.decryptionKey = decryptionKey;
        this.decryptionKeyId = decryptionKeyId;
    }
    
    /**
     * Gets information about the Entrust Archive header, such as recipients and verifier information.
     * @return Encapsulated information about the Entrust Archive header.
     * @throws ArchiveException If the header is invalid.
     */
    public PemParsedHeader getHeader() throws ArchiveException {
        // Parses the header on the first call only. Later calls return the same parsed object.
        ensureOpen();
        verifyHeader();
        return header;
    }
    
    /**
     * Gets the Error of a signature generated on the Entrust Archive.
     * @return The SignatureException, or null no Exception occurred.
     */
    public SignatureException getSignatureException() {
        // Set only by close(). Before close() it is always null.
        return signatureException;
    }
    
    /**
     * Tests whether a signature on the Entrust Archive is valid.
     * @return True if the signature is valid, false if the signature is invalid because
     * either the digest does not match the signature or the signature could not be verified.
     */
    public boolean isSignatureValid() {
        // Stays false until close() has run verification, so check it only after reading and
        // closing.
        return signatureValid;
    }

    /**
     * Every read and getHeader() goes through this check. available() instead returns 0 for the
     * same condition.
     */
    private void ensureOpen () throws ArchiveException {
        if (in == null || closed) {
            throw new ArchiveException("Cannot perform stream operations, stream has been closed.");
        }
    }

    /**
     * Needs a parsed header, because the verifier is chosen by the verification certificate's key
     * algorithm. Only RSA (as SHA-1/RSA), DSA and ECDSA are accepted. Any other algorithm leaves
     * signature null and raises ArchiveAlgorithmException. Setup failures are wrapped in
     * ArchiveException.
     */
    private void initSignatureVerification () throws ArchiveException {
        String signatureAlgorithm = null;
        signatureAlgorithm = header.getVerificationCertificate().getPublicKey().getAlgorithm();

        try {
            if (signatureAlgorithm.equalsIgnoreCase("RSA")) {
                signature = Signature.getInstance("SHA-1/RSA");
            } else if (signatureAlgorithm.equalsIgnoreCase("DSA")) {
                signature = Signature.getInstance("DSA");
            } else if (signatureAlgorithm.equalsIgnoreCase("ECDSA")) {
                signature = Signature.getInstance("ECDSA");
            }
            
            
            if (signature != null)
            	signature.initVerify(header.getVerificationCertificate().getPublicKey());
        }
        catch (Exception e) {
            throw new ArchiveException("Entrust Archive signature verification setup failed", e);
        }
        if (signature == null) {
            throw new ArchiveAlgorithmException("Entrust Archive signature verification seup failed, the signature algorithm "+ signatureAlgorithm + " is not supported");
        }
    }


    /**
     * Unwraps the session key with RSA and readies the content cipher. A keySource takes
     * precedence over a key set through setDecryptionKey. With neither, decryption is refused.
     */
    private void initDecryption () throws ArchiveException {

        Name keyId = null;
        String keyIdString = null;
        PrivateKey decryptionKey2 = null;
        byte[] sessionKeyBytes = null;

        // Use the copy of the decryption key supplied to the constructor
        if (keySource != null) {
            String subjectNameString = null;
            String issuerNameString = null;
            int firstCommaIndex = 0;
            BigInteger serialNumber = null;

            Iterator keyIdIterator = header.getRecipientKeyInfo().keySet().iterator();
            
            // Loop until we match a keyId or we run out of recipients
            while (keyIdIterator.hasNext()) {

                // Recipient keys are "<Base64 subject name>,<serial number>". The Base64 alphabet
                // has no comma, so the first comma separates the two parts.
                keyIdString = (String)keyIdIterator.next();
                firstCommaIndex = keyIdString.indexOf(',');
                subjectNameString = keyIdString.substring(0, firstCommaIndex);

                issuerNameString = keyIdString.substring(firstCommaIndex + 1);

                byte bytes[] = Util.toASCIIBytes(subjectNameString);
                
                try {
                	keyId = new Name(Util.Base64Decode(bytes));
                	serialNumber = new BigInteger(issuerNameString);
                    // A recipient whose name or serial cannot be decoded is skipped, and the loop
                    // moves on to the next one.
                    decryptionKey2 = keySource.getDecryptionKey(keyId, serialNumber);
                }
                catch (CodingException e) { }
                catch (iaik.utils.Base64Exception e) { }
                catch (NumberFormatException e) {}

                // keyIdString still holds the matching recipient after the break. The session key
                // below is looked up with it.
                if (decryptionKey2 != null) {
                    break;
                }
            }
            
            if (decryptionKey2 == null) {
                    throw new ArchiveException("Cannot decrypt archive: not on recipient list");
            }
            
            // There must be an entry in the map: it may be empty
            sessionKeyBytes = (byte[])header.getRecipientKeyInfo().get(keyIdString);
        
        } else if (decryptionKey != null && decryptionKeyId != null) {            
            // Here the supplied id must equal a recipient key string exactly. No parsing or lookup
            // through a key source takes place.
            keyIdString = new String(decryptionKeyId);
            decryptionKey2 = decryptionKey;
            
            sessionKeyBytes = (byte[])header.getRecipientKeyInfo().get(keyIdString);

            if (sessionKeyBytes == null) {
                throw new ArchiveException("Cannot find decryption key matching key id");
            }
        } else {
            throw new ArchiveException("Cannot decrypt stream, no decryption key available");
        }
        
        try {

            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, decryptionKey2);

            
            ByteArray keyBytes = new ByteArray(rsaCipher.doFinal(sessionKeyBytes));
            SecretKey sessionKey = new SecretKey(keyBytes.getArray(), "RAW");

            // Wipes the decrypted key buffer once the SecretKey object has been built from it.
            keyBytes.wipe();           
            decryptionCipher = header.getOptions().getEncryptionAlgorithm().getCipherInstance();
            decryptionCipher.init(Cipher.DECRYPT_MODE, sessionKey, header.getParams(), null);
            // The stored signature is encrypted with the same session key and parameters.
            // Decrypting it uses up this cipher's state, so a fresh instance is initialized for
            // the content.
            if (header.getOptions().isSigned()) {
                header.decryptSignature(decryptionCipher);
                decryptionCipher = header.getOptions().getEncryptionAlgorithm().getCipherInstance();
                decryptionCipher.init(Cipher.DECRYPT_MODE, sessionKey, header.getParams(), null);
            }
        }
        catch (GeneralSecurityException e) {
            throw new ArchiveException("Could not decrypt symmetric key", e);
        }
    }
    /**
     * The header is parsed at most once through this path. setHeader() also marks it as checked.
     */
    private void verifyHeader () throws ArchiveException {
        if (!headerChecked) {
            header.parseHeader();
        }
        headerChecked = true;
    }

    /**
     * Must run before the first byte is read. Layers are added innermost first, so raw input is
     * Base64-decoded, then decrypted, then inflated. The signature verifier is set up first, while
     * only the header is needed.
     */
    private void prepareStream () throws IOException {
        if (!headerChecked) {
            header.parseHeader();                           // Reads from the header stream
        }
        if (!prepared) {

            PemOptions options = header.getOptions();

            if (options.isSigned()) {
                initSignatureVerification();
            }
            if (options.isBase64Encoded()) {
                in = new Base64InputStream(in);
            }
            if (options.isEncrypted()) {
                initDecryption();
                in = new com.solrator.toolkit.security.crypto.CipherInputStream(in, decryptionCipher);
            }
            if (options.isCompressed()) {
                in = new InflaterInputStream(in);
            }
            prepared = true;
        }
    }

    /**
     * For a header that has already been parsed. Marking it checked stops parseHeader() from
     * running again.
     */
    void setHeader(PemParsedHeader pemHeader)
    {
        header = pemHeader;
        headerChecked = true;
    }

    /**
     * Tests if this input stream supports mark and reset methods.
     * This stream type does not support mark and reset, so this method returns false.
     * @see java.io.InputStream#mark(int) java.io.InputStream#reset()
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * Unsupported operation, will throw an IOException.
     */
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    /**
     * Unsupported operation
     */
    public synchronized void mark(int readLimit) {
    }

    /**
     * Closes this input stream.
     * @see #reset() #markSupported() #close()
     */
    public void close() throws IOException {
        // Verification happens only here and covers just the bytes returned by read before
        // closing. Unread content leaves the signature mismatched. A SignatureException is stored
        // instead of thrown.
        in.close();
        closed = true;
        try {
            if (signature != null && header.getOptions().isSigned()) {
                signatureValid = signature.verify(header.getSignature());
            }
        }
        catch (java.security.SignatureException se) {
            signatureException = se;
            signatureValid = false;
        }
    }

    /**
     * The wrapped stream counts bytes before decoding, decryption and inflation, which can change
     * their number. So only 0 or 1 is reported.
     */
    public int available() throws IOException {
        int available;
         if (in == null || closed) {
            return 0;
        }
        else {
            available = in.available();
             if (available > 0) {
                return 1;
 
            }                                       
 
            else {
                return 0;
            }
        }
    }

    public int read(byte b[], int off, int len) throws IOException {
        ensureOpen();
        if (!prepared) {
            prepareStream();
        }
        int bytesRead = in.read(b, off, len);
        
        // The verifier is fed the final output after all layers, which is the same plaintext the
        // writer signed. When signed, prepareStream guarantees that signature is non-null.
        if (bytesRead > 0 && header.getOptions().isSigned()) {
            try {
                signature.update(b, off, bytesRead);
            }
            catch (java.security.SignatureException e) {
                throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
            }
        }
        return bytesRead;
    }

    public int read() throws IOException {
        ensureOpen();
        if (!prepared) {
            prepareStream();
        }
        int b = in.read();

        if (b >= 0 && header.getOptions().isSigned()) {



            try {

                signature.update((byte)(b & 0xff));
            
            }
            
            catch (java.security.SignatureException e) {

                throw new ArchiveException("Could not calculate signature on protected message", e);
            
            }
        
        }
        
        return b;
    
    }

    
    /**
     * Leaves header null. setHeader() must be called before any read or getHeader().
     */
    PemInputStream(KeyAndCertificateSource keySource, InputStream inputStream) {
        super(inputStream);
        this.keySource = keySource;
    }

    /**
     * Constructs a PEMContent reader from the given encoded Entrust Archive that is stored in two streams.
     * @param inputStream Stream containing content data.
     * @param base64Encoding Whether the inputStream is base64 encoded.
     * @param archiveStream Stream containing the Entrust Archive.
     * @param archiveLength Length of the Entrust Archive.
     */
    public PemInputStream (InputStream inputStream, boolean base64Encoding, InputStream archiveStream, int archiveLength) {

        super(inputStream);

        // The header is only parsed on demand, either at the first read or at getHeader().
        header = new PemParsedHeader(archiveStream, archiveLength);
        header.setBase64Encoded(base64Encoding);

    }  
    
    /**
     * Constructs a PEMContent reader from the given encoded Entrust Archive that is stored in two streams.
     * @param keySource Source of the decryption key.
     * @param inputStream Stream containing content data.
     * @param base64Encoding Whether the inputStream is base64 encoded.
     * @param archiveStream Stream containing the Entrust Archive.
     * @param archiveLength Length of the Entrust Archive.
     */
    public PemInputStream (KeyAndCertificateSource keySource, InputStream inputStream, boolean base64Encoding, InputStream archiveStream, int archiveLength) {

        super(inputStream);

        header = new PemParsedHeader(archiveStream, archiveLength);
        header.setBase64Encoded(base64Encoding);
        this.keySource = keySource;
        
    }  
    


    private PemParsedHeader header;
    private Cipher decryptionCipher;
    private boolean headerChecked;
    private boolean prepared;
    private boolean closed;


    private Signature signature;
    private boolean signatureValid;
    private SignatureException signatureException;
}
