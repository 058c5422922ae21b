package iaik.security.smime;

import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.EncryptedContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * EnvelopedData stream. It is either decoded from a ContentInfo or built from content with a
 * freshly generated content key, to which recipients are then added.
 */
public class SMimeEncrypted extends EnvelopedDataStream {
    private SecureRandom random;
    private static Object lock=new Object();
    
    /**
     * Write the EnvelopedData to an OutputStream as
     * DER encoded ASN.1.
     */
    public void writeTo(OutputStream os, int max_block_size) 	throws IOException {	
        // The block size set here stays in effect for later toASN1Object calls.
        this.block_size=max_block_size;
        try {
            DerCoder.encodeTo(new ContentInfoStream(this).toASN1Object(), os);
        } catch(iaik.pkcs.PKCSException pkcsex) {
            throw new IOException(pkcsex.toString());
        }
    }
    
    /**
     * Write the EnvelopedData to an OutputStream as
     * DER encoded ASN.1. Blocksize is set to default block-size (2048 bytes). 
     */
    public void writeTo(OutputStream os) 	throws IOException {	
        writeTo(os, 2048);
    }
    
    /**
     * This method encodes this enveloped-data-object and
     * returns the corresponding ASN1 object. 
     *
     * @return the resulting ASN.1 object.
     * @exception PKCSException 
     *
     */
    public ASN1Object toASN1Object() throws PKCSException 	{
        // A negative block size falls back to 2048 bytes.
        if(block_size<0) {
            block_size=2048;
        }
        return toASN1Object(block_size);
    }
    
    /**
     * This method encodes this enveloped-data-object
     * and returns its DER encoding. 
     *
     * @return the DER encoded ContentInfo.
     * @exception SMimeException if the encoding fails.
     *
     */
    public byte[] toByteArray() throws SMimeException {
        try {
            return DerCoder.encode(new ContentInfoStream(this).toASN1Object());
        } catch (PKCSException pkcsex) {
            throw new SMimeException(pkcsex.toString());
        }
    }
    
    public AlgorithmID getEncryptionAlgorithm() {
        return encrypted_content_info.getContentEncryptionAlgorithm();
    }
    
    /**
     * Generates the content key and an 8-byte IV, which matches the 64-bit block of RC2 and DES.
     * It then sets the IV into the AlgorithmID parameters and prepares the content cipher. Only
     * RC2-CBC, DES-CBC and DES-EDE3-CBC are accepted.
     */
    private void initCipher(AlgorithmID enc, int bitsize) 
    throws NoSuchAlgorithmException {

        // setup cipher an AlgorithmID and a random
        // symmetric key. The IV goes into a copy of the AlgorithmID,
        // so that a shared one (e.g. AlgorithmID.des_EDE3_CBC) keeps none.
        enc=(AlgorithmID)enc.clone();

        AlgorithmParameterSpec spec=null;
        byte[] iv=null;

        if(random==null) {
            random=Entrust.getDefaultSecureRandomInstance();
        }

        // The implementation name must contain '/'. The part before it names the key generator,
        // e.g. "X/CBC/..." gives "X".
        String implementation=enc.getImplementationName();
        KeyGenerator generator=SecureUtils.getKeyGenerator(
            implementation.substring(0,implementation.indexOf('/')));

        // RC2 parameter version values. 58, 120 and 160 stand for 128, 64 and 40 effective bits;
        // decryptSymmetricKey maps them back the same way.
        int initBits=58; // the RC2 parameter version

        if(enc.equals(AlgorithmID.rc2_CBC)) {
            switch(bitsize) {
                case 64:
                    initBits=120;
                    break;
                case 40:
                    initBits=160;
                    break;
                case 128:
                // Any RC2 size other than 40 or 64 becomes 128 bits.
                default:
                    initBits=58;
                    bitsize=128;
            }
        }

        // Zero or a negative size keeps the generator's default key length, which is the path DES
        // and DES-EDE3 take when no size is given.
        if(bitsize>0) {
            // otherwise the generator's default key length
            generator.init(bitsize);
        }
        symmetric_key=generator.generateKey();
        iv=new byte[8];
        random.nextBytes(iv);

        // The lock is static, so across all instances only one thread at a time sets parameters
        // and initializes a cipher.
        synchronized(lock) {
            if(enc.equals(AlgorithmID.rc2_CBC)) {
                ConstructedType r2p = new SEQUENCE();

                r2p.addComponent(new INTEGER(initBits));
                r2p.addComponent(new OCTET_STRING(iv));
                    
                enc.setParameter(r2p);
                // Effective bits equal the key bits, e.g. 40 gives a 40-bit key with
                // RC2ParameterSpec(40, iv).
                spec = new RC2ParameterSpec(bitsize, iv);

            } else if(enc.equals(AlgorithmID.des_EDE3_CBC) ||
                      enc.equals(AlgorithmID.des_CBC)) 
            {
                // the logic is the same, only the key-length differs
                
                enc.setParameter(new OCTET_STRING(iv));
                spec = new IvParameterSpec(iv);
            } else {
                throw new NoSuchAlgorithmException("No implementation for: "+
                    enc.getName());
            }
            
            try {
                encrypted_content_info.setupCipher(enc, symmetric_key, spec); 
            } catch(InvalidKeyException ikex) {
                throw new InternalErrorException(ikex);
            } catch(InvalidAlgorithmParameterException iapex) {
                throw new InternalErrorException(iapex);
            }
        }
    }
    
    /**
     * Adds a recipient for the encryptied session key
     * and creates the corresponding RecipientInfo object
     * for that recipient. 
     *
     * @param recipientsCert the certificate of the recipient.
     * @param keyEncryptionAlgorithm the algorithm to be used for encrypting the session key.
     * @exception NoSuchAlgorithmException if the specified algorithm 
     *			is not supported. 
     * @exception SMimeException if the session key cannot be encrypted.
     */  
    public void addRecipient(X509Certificate recipientsCert,
    AlgorithmID keyEncryptionAlgorithm) throws 
    NoSuchAlgorithmException, SMimeException {
        
        // Requires a content key, so the object must have been built with one of the content
        // constructors.
        RecipientInfo ri = new RecipientInfo(recipientsCert,keyEncryptionAlgorithm);
        
        try {
            ri.encryptKey(symmetric_key);
        } catch(PKCSException pkcsex) {
            throw new SMimeException("Error encrypting symmetric key!");
        }
        addRecipientInfo(ri);
    }
    
    /**
     * Decrypt the symmetric key and get a decryption
     * ready Cipher instance.
     *
     * @param privateKey the private key of the recipient.
     * @param index the index of the RecipientInfo in the RecipientInfos set.
     * @return the key size that was detected after decrypting
     * 		the encrypted symmetric key.
     * @exception InvalidKeyException if the specified key
     *				is not suitalbe for decryption using the
     *				algorithm used for key-encryption.
     * @exception SMimeException if some other error happens. 
     */
    public int decryptSymmetricKey(PrivateKey privateKey, int index) 
    throws InvalidKeyException, SMimeException {
        
        // The key size returned is derived, e.g. a 16-byte RC2 key gives 128. DES-EDE3 always
        // reports 168 and DES 56, whatever the key's encoded length.
        try {
            // The index counts from 0, as returned by getRecipientInfoIndex. An index out of range
            // ends as the generic SMimeException.
            RecipientInfo recipientInfo = (RecipientInfo)recipient_infos.elementAt(index);

            Key sk = recipientInfo.decryptKey(privateKey);

            AlgorithmID enc=encrypted_content_info.getContentEncryptionAlgorithm();

            AlgorithmParameterSpec effectiveParams=null;

            int keysize=0;
            if(enc.equals(AlgorithmID.rc2_CBC)) {

                keysize=((sk.getEncoded().length)*8);
                ASN1Object parameters=enc.getParameter();
                try {
                    // Component 0 of the RC2 parameters is the version, and component 1 is the IV.
                    int r2p=((BigInteger)parameters.getComponentAt(0).getValue()).intValue();
                    int effectiveBits;

                    switch (r2p) {
                        case 58:
                            // 128 bit key
                            effectiveBits=128;
                            break;
                        case 120:
                            // 64 bit key
                            effectiveBits=64;
                            break;
                        case 160:
                            // 40 bit key
                            effectiveBits=40;
                            break;
                        default:
                            throw new SMimeException("Invalid rc2ParameterVersion " +
                                    r2p + " for S/Mime!");
                    }

                    effectiveParams= new RC2ParameterSpec(effectiveBits,
                            (byte[])parameters.getComponentAt(1).getValue());

                }catch(CodingException cex) {
                    throw new SMimeException("Unable to parse algorithm parameters!");
                }

            } else if(enc.equals(AlgorithmID.des_EDE3_CBC)) {
                keysize=3*56;
                // what we found at AlgoritmID is the IV
                // for SMime we need to add that manually

                ASN1Object parameters=enc.getParameter();

                effectiveParams= new IvParameterSpec((byte[])parameters.getValue());
            } else if(enc.equals(AlgorithmID.des_CBC)) {
                keysize=56;
                
                // what we found at AlgoritmID is the IV
                // for SMime we need to add that manually

                ASN1Object parameters=enc.getParameter();

                effectiveParams= new IvParameterSpec((byte[])parameters.getValue());
            } else {
                throw new SMimeException("Unknown encryption algorithm: "+enc.getName());
            }

            encrypted_content_info.setupCipher(sk, effectiveParams);

            return keysize;
        } catch(InvalidKeyException ikex) {
            throw ikex;
        } catch(Exception ex) {
            throw new SMimeException("Unable to decrypt symmetric key.");
        }
    }
    
    /** Checks if any of the RecipientInfos is suitable
     *  for decrypting with the passed certificate.
     *  If it is, its index is returned, otherwise -1. 
     */ 
    public int getRecipientInfoIndex(X509Certificate c) {
        // Recipients with no IssuerAndSerialNumber are skipped but still counted, so the index
        // stays aligned with recipient_infos. The first match wins.
        int index=-1;
        IssuerAndSerialNumber ias;
        
        Enumeration e=recipient_infos.elements();
        RecipientInfo ri;
        while(e.hasMoreElements()) {
            ri=(RecipientInfo)e.nextElement();
            ++index;
            ias=ri.getIssuerAndSerialNumber();
            
            if(ias!=null && ias.isIssuerOf(c)) {
                return index;
            }
        }
        return -1;
    }
    
    /** Decodes this object from an InputStream.
     * @param is InputStream to read from
     * @exception IOException if some I/O error occurs while reading.
     */
    public void decode(InputStream is) throws IOException {
        // Expects a ContentInfo: a SEQUENCE holding the EnvelopedData OID, then the [0] content,
        // which is passed to the superclass.
        if (!(is instanceof DerInputStream)) {
            is = new DerInputStream(is);
        }
        DerInputStream dis=((DerInputStream)is)
            .readSequence();
        
        if(!dis.readObjectID().
            equals(ObjectID.pkcs7_envelopedData)) {
            throw new IOException("Content type not EnvelopedData!");
        }
        
        dis=dis.readContextSpecific();
        
        try {
            super.decode(dis);
        } catch(PKCSParsingException pkcsex) {
            throw new IOException("Error parsing enveloped data!");
        }
    }
    
    
    public SMimeEncrypted(InputStream is)
        throws IOException {
            
            decode(is);
    }
    
    /**
     * Wraps the stream as pkcs7_data content and generates the content key at once. addRecipient
     * can only be called after this.
     */
    public SMimeEncrypted(InputStream is, AlgorithmID alg,
    int bitLength) 
    throws NoSuchAlgorithmException {
        super();
        
        encrypted_content_info=
        new EncryptedContentInfoStream(ObjectID.pkcs7_data, is);
        initCipher(alg, bitLength);
    }
    
    public SMimeEncrypted(byte[] content, AlgorithmID alg,
    int bitLength) 
    throws NoSuchAlgorithmException {
        
        this(new ByteArrayInputStream(content),alg,bitLength);
    }
    
}
