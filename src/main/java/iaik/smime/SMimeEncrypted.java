/*
 * Reads or writes CMS EnvelopedData as a ContentInfo for S/MIME. The InputStream-only constructor
 * parses an existing structure; a decryptSymmetricKey call then sets up the content cipher for one
 * recipient. The three-argument constructor starts a new structure with a fresh content key, which
 * addRecipient encrypts for each recipient before writeTo encodes everything.
 */
package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

public class SMimeEncrypted extends EnvelopedDataStream {

  private static boolean debug = DebugCMS.getDebugMode() && false;

  public void writeTo(OutputStream os, int blockSize) throws IOException {
    // The block size is stored before encoding so that toASN1Object can use it, and CMS errors
    // surface as IOException carrying the exception text.
    this.blockSize_ = blockSize;
    try {
      ContentInfoStream cms = new ContentInfoStream (this);
      DerCoder.encodeTo(cms.toASN1Object(), os);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, 2048);
  }

  public ASN1Object toASN1Object() throws CMSException {
    // A negative size falls back to 2048, the same default that writeTo(OutputStream) uses.
    if (blockSize_ < 0) {
      blockSize_ = 2048;
    }
    return toASN1Object(blockSize_);
  }

  public AlgorithmID getEncryptionAlgorithm () {
    return encryptedContentInfo_.getContentEncryptionAlgorithm();
  }

  public void addRecipient (X509Certificate c, AlgorithmID keyEncryptionAlgorithm) throws SMimeException {
    // The symmetric key must already exist, so this only works on objects built with the
    // encrypting constructor; the key is encrypted for the certificate right away.
    RecipientInfo ri = new KeyTransRecipientInfo(c, keyEncryptionAlgorithm);
    try {
      ri.encryptKey(symmetricKey_);
    } catch (CMSException ex) {
      throw new SMimeException("Error encrypting symmetric key!");
    }
    addRecipientInfo(ri);
  }

  public void decryptSymmetricKey(Key decryptionKey, X509Certificate recipientCertificate) throws InvalidKeyException, SMimeException {
     try {
         // InvalidKeyException passes through unchanged, while any other failure becomes an
         // SMimeException carrying its message.
         super.setupCipher(decryptionKey, recipientCertificate);
      } catch (InvalidKeyException ex) {
         throw ex;
      } catch (Exception ex) {
         throw new SMimeException("Key/content decryption error: " + ex.getMessage());
      }
  }

  public void decryptSymmetricKey(Key decryptionKey, KeyIdentifier recipientKeyIdentifier) throws InvalidKeyException, SMimeException {
     try {
         super.setupCipher(decryptionKey, recipientKeyIdentifier);
      } catch (InvalidKeyException ex) {
         throw ex;
      } catch (Exception ex) {
         throw new SMimeException("Key/content decryption error: " + ex.getMessage());
      }
  }

  public void decryptSymmetricKey(Key decryptionKey, int recipientInfoIndex) throws InvalidKeyException, SMimeException {
     try {
         super.setupCipher(decryptionKey, recipientInfoIndex);
      } catch (InvalidKeyException ex) {
         throw ex;
      } catch (Exception ex) {
         throw new SMimeException("Key/content decryption error: " + ex.getMessage());
      }
  }

  public int getRecipientInfoIndex (X509Certificate recipientCertificate) {
    // Counting starts at -1 so the first element gets index 0. For example, with three recipient
    // infos where only the second matches, the result is 1; with no match it is -1.
    int index = -1;
    for (Enumeration e = recipientInfos_.elements(); e.hasMoreElements();) {
      index++;
      if (((RecipientInfo)e.nextElement()).isRecipientInfoFor (recipientCertificate) != null) {
        return index;
      }
    }
    return -1;
  }

  public void decode(InputStream is) throws IOException {
    if (!(is instanceof DerInputStream)) {
      is = new DerInputStream(is);
    }
    // Expects a ContentInfo SEQUENCE whose type OID is envelopedData, then steps into its
    // context-specific content for the superclass to parse.
    DerInputStream dis = ((DerInputStream)is).readSequence();
    ObjectID type = dis.readObjectID();
    if (!type.equals(ObjectID.cms_envelopedData)) {
      throw new IOException("Content type not EnvelopedData!");
    }
    dis = dis.readContextSpecific();
    try {
      super.decode(dis);
    } catch (CMSParsingException ex) {
      // The parse details are dropped and only a fixed message is thrown.
      throw new IOException("Error parsing enveloped data!");
    }
  }

  public SMimeEncrypted (InputStream in) throws IOException {
    super();
    // decode accepts a plain stream and wraps it in a DerInputStream itself.
    decode (in);
  }

  public SMimeEncrypted (InputStream in, AlgorithmID encryptionAlgorithm, int keySize) throws NoSuchAlgorithmException {
    super(in, encryptionAlgorithm, keySize);
  }


}
