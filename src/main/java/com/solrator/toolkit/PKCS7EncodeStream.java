package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.InvalidUserException;
import com.solrator.toolkit.exceptions.PKCS7Exception;
import com.solrator.toolkit.exceptions.PropertyChangeException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.ContentStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.cipher.CAST128ParameterSpec;
import iaik.x509.X509Certificate;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Enumeration;

/**
* PKCS7EncodeStream is a stream class that can be used to assist in building a
* PKCS7 document. The filtered data will be signed/encrypted, and the result
* written to the output stream passed to the constructor. The signature or
* encryption can take  place in two ways. One way is the "clear sign" method,
* in which a first stream contains a copy of the filtered data, unmodified, and
* enclosed in a PKCS#7 document.  The PKCS7EncodeStream class is then written
* the results of this PKCS#7 document, which in effect produces a second and
* identical copy of the original data. Another way is to provide the filtered
* data to the stream, and then the stream constructs a PKCS#7 document around
* the filtered data.
*
* @see com.solrator.toolkit.KeyAndCertificateSource
*/

public class PKCS7EncodeStream extends FilterOutputStream {

  private AlgorithmID encryptionAlgorithm = AlgorithmID.cast5_CBC;

  public static final int CLEAR_SIGN       = 5;
  public static final int EXPORT_CERTIFICATES = 4;
  public static final int SIGN_ONLY        = 3;
  public static final int ENCRYPT_ONLY     = 2;
  public static final int SIGN_AND_ENCRYPT = 1;

  private int encryptionKeyLength;
  private KeyAndCertificateSource keySource;

  private OutputStream clearSignCopy = null;
  private int operation = SIGN_AND_ENCRYPT;
  private OutputStream signatureStream = null;
  private boolean finished;
  private SignedDataStream signedStream;
  private RSAOAEPParameterSpec oaepParams;
  private Thread encoderThread;
  private ConsumerInputStream inputBuffer;
  private TimeStampClient timeStampClient;

  private int blockSize = 0;
  private boolean started = false;
  private AlgorithmID digestAlgorithm = AlgorithmID.sha1;

  private CertificateSet includedCertificates;
  private CertificateSet recipients = null;

  /*
   * Runs on its own thread: drains the optional signed copy, then writes the
   * encoded content info read from the buffer to the output.
   */
  class Encoder implements Runnable {
    private ConsumerInputStream buffer;
    private OutputStream output;
    private ContentInfoStream contentInfo;
    private InputStream input;

    public void run() {
      // Holding the buffer's monitor for the whole run means buffer methods called from other
      // threads block unless they release it through wait().
      synchronized (buffer) {
        try {

          // In clear-sign mode the signed data stream's content copy has to be drained; this loop
          // discards the bytes, presumably so the data flows through the digest before writeTo
          // emits the signature.
          if (input != null) {
            byte [] tmpBuf = new byte [1024];

            while (input.read(tmpBuf) >= 0);
          }

          contentInfo.writeTo(output);
        } catch (IOException ioedin) {
          // The exception is stored on the buffer so close(), or a blocked writer, can rethrow it
          // on the caller's thread, where the encoder's own exceptions would otherwise be lost.
          buffer.close();
          buffer.setException(ioedin);
        } catch (Exception intedin) {
          buffer.setException(new PKCS7Exception("internal error", intedin));
          buffer.close();
        }
      }
    }

    Encoder(ContentStream contentStream, ConsumerInputStream buffer,
	    OutputStream output, InputStream input) {
      contentInfo = new ContentInfoStream(contentStream);
      this.input = input;
      this.output = output;
      this.buffer = buffer;
    }
  }

  /*
   * Circular buffer that passes the written data to the encoder thread.
   */
  public class ConsumerInputStream extends InputStream {
    private byte[] data = null;
    private int capacity = 0;
    private int writeIndex = 0;
    private int readIndex = 0;
    private boolean closed = false;
    private IOException exception = null;

    public IOException getException() {
      return exception;
    }

    public void setException(IOException e) {
      exception = e;
    }

    public void reset()  throws IOException {
      throw new IOException("reset not supported");
    }

    public void mark(int readLimit) {
    }

    public boolean markSupported() {
      return false;
    }

    public synchronized void close() {
      closed = true;
      notifyAll();
    }

    public synchronized long skip(long n) {

      if (n <= 0) {
	return 0;
      }

      // When available equals n, all buffered bytes are skipped; skip never blocks and may return
      // 0 on an empty buffer.
      int available = writeIndex - readIndex;
      int sz = 0;

      if (available < 0) {
        available += capacity;
      }

      if (available > n) {
	sz = (int)n;
      } else {
	sz = available;
      }

      readIndex = (readIndex + sz) % capacity;
      notifyAll();

      return sz;
    }

    public int read(byte[] b, int off, int len) {
      int sz = 0;
      int tmpLen = len;

      // An off equal to b.length is rejected even when len is 0, so an empty array always throws
      // instead of returning 0.
      if ((off < 0) || (off >= b.length)) {
	throw new ArrayIndexOutOfBoundsException("off = " + off);
      } else if (len <= 0) {
	return 0;
      }

      if ((off + len) > b.length) {
	throw new ArrayIndexOutOfBoundsException("off + len = " + (off + len));
      }

      synchronized (this) {
	// The reader blocks until data arrives or the stream is closed; -1 is returned only once the
	// buffer is both closed and empty, so bytes written before close are still delivered.
	while (readIndex == writeIndex) {
	  if (closed) {
	    return -1;
	  }

	  try {
	    wait();
	  } catch (InterruptedException e) {
	  }
	}

	// Reads stop at the array end when the data wraps, so a caller can receive fewer bytes than
	// requested even when more are buffered.
	if (readIndex > writeIndex) {
	  sz = capacity - readIndex;
	} else {
	  sz = writeIndex - readIndex;
	}

	if (sz > tmpLen) {
	  sz = tmpLen;
	}

  	System.arraycopy(data, readIndex, b, off, sz);
  	readIndex = (readIndex + sz) % capacity;
  	notifyAll();
      }

      return sz;
    }

    public int read(byte[] b) {
      return read(b, 0, b.length);
    }

    public synchronized int read() {

      while (readIndex == writeIndex) {
        if (closed) {
          return -1;
        }

        try {
          wait();
        } catch (InterruptedException e) {
        }
      }

      // Maps the signed byte to 0..255, so a stored byte -1 becomes 255 and cannot be mistaken for
      // end of stream.
      int ret = (data[readIndex] + 256) % 256;

      readIndex = (readIndex + 1) % capacity;
      notifyAll();

      return ret;
    }

    public synchronized int available() {
      // Adding capacity before the modulo keeps the result non-negative when the data wraps, e.g.
      // capacity 8, readIndex 6, writeIndex 2 gives (2+8-6)%8 = 4.
      int available = writeIndex + capacity - readIndex;
      available %= capacity;
      return available;
    }

    public void write(byte[] b, int off, int len) throws IOException {
      int index = off;
      int sz = 0;
      int tmpLen = len;
      int prevWriteIndex = 0;

      if ((off < 0) || (off >= b.length)) {
	throw new ArrayIndexOutOfBoundsException("off = " + off);
      } else if (len <= 0) {
	return;
      }

      if ((off + len) > b.length) {
	throw new ArrayIndexOutOfBoundsException("off + len = " + (off + len));
      }

      // The lock is taken again for each chunk so the reader can drain between chunks; a write
      // longer than the buffer is split across several waits.
      while (tmpLen > 0) {
	synchronized (this) {
	  // One slot is always left empty so that readIndex == writeIndex can only mean empty; a full
	  // buffer holds capacity - 1 bytes (2047 for the 2048-byte buffers made here).
	  while (((writeIndex + 1) % capacity == readIndex) && !closed) {
	    try {
	      // A pending encoder error is rethrown here because once the reader has failed it may
	      // never drain the buffer, and wait() would otherwise block the writer forever.
	      if (exception != null) {
		throw exception;
	      }

	      wait();
	    } catch (InterruptedException e) {
	    }
	  }

	  // Closing while a writer is blocked wakes it; any error stored by the encoder thread is
	  // reported once and cleared, so a later write only sees "stream closed".
	  if (closed) {
            if (exception != null) {
              IOException ex = exception;
              exception = null;
              throw ex;
            }

	    throw new IOException("stream closed");
	  }

	  // At most one contiguous run is copied per pass, up to the array end or up to one slot
	  // before readIndex. When readIndex is 0 the last slot is held back so writeIndex cannot wrap
	  // onto readIndex: with capacity 8, readIndex 0 and writeIndex 5, only 2 bytes fit before the
	  // wrap.
	  if (readIndex <= writeIndex) {
	    sz = capacity - writeIndex;

	    if (readIndex == 0) {
	      sz--;
	    }
	  } else {
	    sz = readIndex - writeIndex - 1;
	  }

	  if (sz > tmpLen) {
	    sz = tmpLen;
	  }

	  prevWriteIndex = writeIndex;
	  System.arraycopy(b, index, data, prevWriteIndex, sz);
	  index += sz;
	  tmpLen -= sz;
	  writeIndex = (writeIndex + sz) % capacity;
	  notifyAll();
	}
      }
    }

    public synchronized void write(int c) throws IOException {

      // A closed buffer is never drained again, so a writer waiting on a full buffer stops waiting
      // once the encoder has closed it and reports its error below.
      while (((writeIndex + 1) % capacity == readIndex) && !closed) {
        try {
          wait();
        } catch (InterruptedException e) {
	}
      }

      if (closed) {
        if (exception != null) {
          IOException ex = exception;
          exception = null;
          throw ex;
        }

	throw new IOException("stream closed");
      }

      data[writeIndex] = (byte)c;
      writeIndex = (writeIndex + 1) % capacity;
      notifyAll();
    }

    public ConsumerInputStream(int size) throws IllegalArgumentException {

      // Size 1 would leave no usable slot, because one slot always stays empty.
      if (size < 2) {
	throw new IllegalArgumentException("buffer size too small: " + size);
      }

      capacity = size;
      data = new byte[size];
    }
  }

  /**
   * This runs lazily on the first write or on close, so setters that check 'started' take effect
   * only if they are called before any data is written. encodeStream stays null for an unknown
   * operation; the constructors rule that out by checking the range.
   */
  private void startEncoding() throws IOException {
    ContentStream encodeStream = null;
    SignedDataStream signedStream = null;
    InputStream signedCopyIn = null;

    finished = false;

    if (operation == SIGN_ONLY) {
      encodeStream = buildSignOnlyStream();

      PKCS7Counter.getInstance().trigger(1);
    } else if (operation == CLEAR_SIGN) {
      signedStream = buildClearSignStream();
      signedCopyIn = signedStream.getInputStream();
      encodeStream = signedStream;

      PKCS7Counter.getInstance().trigger(1);
    } else if (operation == EXPORT_CERTIFICATES) {
      encodeStream = buildCertificatesStream();
    } else if (operation == ENCRYPT_ONLY) {
      encodeStream = buildEnvelopedStream();

      PKCS7Counter.getInstance().trigger(3);
    } else if (operation == SIGN_AND_ENCRYPT) {
      encodeStream = buildSignedAndEnvelopedStream();

      PKCS7Counter.getInstance().trigger(1);
      PKCS7Counter.getInstance().trigger(3);
    }

    // blockSize 0 is passed through unchanged, which leaves the chunking to the library's
    // ContentStream.
    encodeStream.setBlockSize(blockSize);
    started = true;

    Encoder encoder = new Encoder(encodeStream, inputBuffer, this.out,
                                  signedCopyIn);

    encoderThread = new Thread(encoder);
    encoderThread.start();
  }

  /**
  * Adds a trusted time stamp from the specified client to the signature being
  * computed. The time stamp will be added to the signature before it is
  * processed.
  *
  * @param tsc the time stamp client.
  */

  public void requestTimeStamp(TimeStampClient tsc) {
    timeStampClient = tsc;
  }

  /**
  * Complete the encoding operation, flushing any remains of the filtered data
  * to the output stream. This is the last method which must be called for the
  * complete document to be received.
  *
  * @exception IOException IO errors
  */

  public void close() throws IOException {
    // Closing without any write still starts the encoder, so an empty document is produced.
    if (!started) {
      startEncoding();
    }

    // Closing the buffer lets the encoder read end of stream and finish; join must come after it
    // or this thread waits forever.
    inputBuffer.close();

    try {
      encoderThread.join();
    } catch (InterruptedException e) {
      throw new PKCS7Exception("interrupted exception", e);
    }

    // The encoder's error is raised here, and the underlying output is then left open.
    IOException ex = inputBuffer.getException();

    if (ex != null) {
      throw ex;
    }

    out.close();

    // getDigest returns null until this point.
    finished = true;
  }

  /**
  * Has no effect.
  *
  * @exception IOException IO errors
  */

  public void flush() throws IOException {
  }


  /**
  * Writes len bytes from the specified byte array starting at offset off to
  * this output stream.
  *
  * @param b the data bytes
  * @param off the offset of the first byte to be processed from b
  * @param len the number of bytes to be processed from b, starting at off
  * @exception IOException IO errors
  */

  public void write(byte b[], int off, int len) throws IOException {
    if (!started) {
      startEncoding();
    }

    // The plain copy is written before the data is buffered, so the copy stays ahead of the
    // encoder and already holds bytes the encoder has not reached yet.
    if ((operation == CLEAR_SIGN) && (clearSignCopy != null)) {
      clearSignCopy.write(b, off, len);
    }

    // When exporting certificates the written data is dropped and the document carries only
    // certificates.
    if (operation != EXPORT_CERTIFICATES) {
      inputBuffer.write(b, off, len);
    }
  }


  /**
  * Writes b.length bytes from the specified byte array to this output stream.
  *
  * @param b the data.
  * @exception IOException if an I/O error occurs.
  */

  public void write(byte b[]) throws IOException {
    write(b, 0, b.length);
  }

  /**
  * Writes the specified byte to this output stream.
  *
  * @param b the byte to be processed.
  * @exception IOException IO errors
  */

  public void write(int b) throws IOException {
    if (!started) {
      startEncoding();
    }

    if ((operation == CLEAR_SIGN) && (clearSignCopy != null)) {
      clearSignCopy.write(b);
    }

    if (operation != EXPORT_CERTIFICATES) {
      inputBuffer.write(b);
    }
  }

  /**
  * The cerfiticate set to be included in the PKCS7 object. The signer's
  * certificate is included by default, along with the encryption certificated
  * (if any), and the certificate chain required to establish trust in the
  * signer's certificated.
  *
  * @return the certificates
  */

  public CertificateSet getIncludedCertificates() {
    if (includedCertificates == null) {
      return null;
    }

    return new CertificateSet(includedCertificates);
  }

   /**
    * Set the certificates to be included in the PKCS7 object. The signer's
    * certificate is included by default, along with the encryption certificated
    * (if any), and the certificate chain required to establish trust in the
    * signer's certificated. Any certificates in the list which are not trusted
    * will be removed and returned as the return value. However, the successfully
    * added certificates will remain in the list.
    *
    * @param certs must be a set of trusted certificates
    * @return the certificates in certs which were not trusted and therefore
    *          were not added
    * @exception PropertyChangeException the encode operation has begun
    * @see iaik.x509.X509Certificate
    */

   public CertificateSet setIncludedCertificates(CertificateSet certs)
     throws PropertyChangeException {

     // This is a no-op returning null when the mode was ENCRYPT_ONLY, because no certificate set
     // exists then.
     if (includedCertificates == null) {
       return null;
     }

     if (started) {
       throw new PropertyChangeException();
     }

     // The existing set is cleared before the null check, so passing null removes every
     // certificate, including the signer's default ones.
     includedCertificates.removeAll();

     if (certs == null) {
       return null;
     }

     CertificateSet failed = null;

     try {
       failed = new CertificateSet();
     } catch (ClassNotFoundException cnfe) {
       throw new NullPointerException("iaik.x509.X509Certificate not found");
     }

     for (Enumeration certEnum = certs.elements(); certEnum.hasMoreElements(); ) {
       X509Certificate cert = (X509Certificate)certEnum.nextElement();

       try {
	 keySource.getCertVerifier().validate(cert);

	 try {
	   includedCertificates.addElement(cert);
         } catch (ClassCastException cce) {
           throw new NullPointerException("ClassCastException on cert");
         }
       } catch (CertificationException ce) {
	 failed.addElement(cert);
       }
     }

     // On partial failure certs is rewritten in place to list only the accepted certificates, and
     // the rejected ones are returned.
     if (failed.size() != 0) {
       certs.removeAll();

       for (Enumeration fenum = includedCertificates.elements();
	    fenum.hasMoreElements();) {
	 certs.addElement(fenum.nextElement());
       }

       return failed;
     }

     return null;
   }

  /**
  * Retrieve the set of trusted recipients, those users whose certificates have
  * successfully been added to the stream's trusted certificate set.
  *
  * @return the recipients
  */

  public CertificateSet getRecipients() {
    if (recipients == null) {
      return null;
    }

    return new CertificateSet(recipients);
  }


   /**
    * Replace the set of trusted recipients, but assure that the encipherment
    * certificate is this was originally built with.
    *
    * @param certs a replacement certificate list
    * @exception PropertyChangeException the encode operation has begun
    * @see iaik.x509.X509Certificate
    */

   public void setTrustedRecipients(CertificateSet certs)
     throws PropertyChangeException {
     // Does nothing when the mode carries no encryption. The caller's certificates are not
     // validated here, unlike setRecipients.
     if (recipients == null) {
       return;
     }

     if (started) {
       throw new PropertyChangeException();
     }

     try {
       if (certs == null) {
	 recipients = new CertificateSet();
       } else {
	 recipients = new CertificateSet(certs);
       }
     } catch (ClassNotFoundException cnfe) {
       throw new NullPointerException("iaik.x509.X509Certificate not found");
     }

     // The own encryption certificate is always re-added so that the sender can still decrypt the
     // result.
     recipients.addElement(keySource.getEncryptionCertificate());
      }

    /**
    * Replace the set of recipients, but assure that the encipherment certificate
    * is this was originally built with.
    *
    * @param certs must be a set of trusted certificates
    * @exception PropertyChangeException the encode operation has begun
    * @see iaik.x509.X509Certificate
    */

   public CertificateSet setRecipients(CertificateSet certs)
     throws PropertyChangeException {
     CertificateSet failed = null;

     if (recipients == null) {
       return null;
     }

     if (started) {
       throw new PropertyChangeException();
     }

     // The set is reset to just the own encryption certificate before the new ones are validated,
     // so null leaves only that certificate.
     recipients.removeAll();
     recipients.addElement(keySource.getEncryptionCertificate());

     if (certs == null) {
       return null;
     }

     try {
       failed = new CertificateSet();
     } catch (ClassNotFoundException cnfe) {
       throw new NullPointerException("iaik.x509.X509Certificate not found");
     }

     for (Enumeration certEnum = certs.elements(); certEnum.hasMoreElements(); ) {
       X509Certificate cert = (X509Certificate)certEnum.nextElement();

       try {
	 keySource.getCertVerifier().validate(cert);

	 try {
	   recipients.addElement(cert);
         } catch (ClassCastException cce) {
           throw new NullPointerException("ClassCastException on cert");
         }
       } catch (CertificationException ce) {
	 failed.addElement(cert);
       } catch (NullPointerException npe) {
         failed.addElement(cert);
       }
     }

     if (failed.size() != 0) {
       certs.removeAll();

       for (Enumeration fenum = recipients.elements();
	    fenum.hasMoreElements(); ) {
	 certs.addElement(fenum.nextElement());
       }

       return failed;
     }

     return null;
   }

  /**
  * Retrieves the symmetric encryption algorithm.
  *
  * @return the symmetric encryption algorithm.
  */

  public AlgorithmID getEncryptionAlgorithm() {
    return encryptionAlgorithm;
  }

  /**
  * Sets the symmetric encryption algorithm.
  *
  * @param encAlg a symmetric encryption algorithm
  * @param keyLength the key length; ignored for AES and CAST5 algorithms
  */

  public void setEncryptionAlgorithm(AlgorithmID encAlg, int keyLength)
    throws NoSuchAlgorithmException, PropertyChangeException {
    if (encAlg == null) {
      return;
    }

    // Returns silently when the mode does not encrypt, before the started check, so no exception
    // tells the caller the call was ignored.
    if (!((operation == ENCRYPT_ONLY) || (operation == SIGN_AND_ENCRYPT))) {
      // Encryption algorithm has no meaning with this operation mode
      return;
    }

    if (started) {
      throw new PropertyChangeException("The encryption algorithm cannot " +
					"be set once the encode operation " +
					"has begun");
    }

    // Both lookups are made up front so that a missing provider is reported here and not on the
    // encoder thread.
    try {
      // Make sure an appropriate cipher implementation is installed
      encAlg.getCipherInstance();
    } catch (GeneralSecurityException e) {
      throw new NoSuchAlgorithmException("A Cipher implementation for "
					 + "the '" +
					 encAlg.getImplementationName() +
					 "' algorithm is not provided " +
					 "by any of the installed JCA " +
					 "Security Providers");
    }

    try {
      // Make sure an appropriate key generator implementation is installed
      encAlg.getKeyGeneratorInstance();
    } catch (GeneralSecurityException e) {
      throw new NoSuchAlgorithmException("A KeyGenerator implementation for "
					 + "the '" +
					 encAlg.getImplementationName() +
					 "' algorithm is not provided " +
					 "by any of the installed JCA " +
					 "Security Providers");
    }

    // The AES key lengths are fixed by the algorithm id and override the caller's keyLength.
    if ((encAlg.equals(AlgorithmID.aes_128_CBC)) ||
        (encAlg.equals(AlgorithmID.aes_128_ECB))) {
      keyLength = 128;
    }

    if ((encAlg.equals(AlgorithmID.aes_192_CBC)) ||
        (encAlg.equals(AlgorithmID.aes_192_ECB))) {
      keyLength = 192;
    }

    if ((encAlg.equals(AlgorithmID.aes_256_CBC)) ||
        (encAlg.equals(AlgorithmID.aes_256_ECB))) {
      keyLength = 256;
    }

    // For CAST5 the key length is taken from the id's parameters when they parse; otherwise the
    // caller's value, or -1 from the one-argument overload, is kept.
    if (encAlg.equals(AlgorithmID.cast5_CBC)) {
      try {
        CAST128ParameterSpec params =
	  new CAST128ParameterSpec(encAlg.getParameter());

	keyLength = params.getKeyLength();
      } catch (Exception e) {
      }
    }

    // A clone is stored so that later changes to the caller's AlgorithmID do not affect the
    // encoding.
    encryptionAlgorithm = (AlgorithmID)encAlg.clone();
    encryptionKeyLength = keyLength;

  }

  /*
  * Use default key length
  */

  public void setEncryptionAlgorithm(AlgorithmID encAlg)
    throws NoSuchAlgorithmException, PropertyChangeException {
    setEncryptionAlgorithm(encAlg, -1);
  }

  /**
  * The name of the signature's digest algorithm
  *
  * @return the digest algorithm
  */

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
  * Sets the MD or SHA-X hash algorithm. The default digest algorithm is SHA1.
  * Note that digital signatures can only be computed from DSA-SHA1, ECDSA-SHA1
  * and RSA-MD5/SHA/SHA1/SHA-X signable objects. If the underlying signable
  * object is a DSA object and the given digest algorithm is not SHA1, then you
  * will incur an error
  *
  * @param digestAlg the digest algorithm
  * @exception NoSuchAlgorithmException the algorithm cannot be used with the
  *   signing key or is not available
  */

  public void setDigestAlgorithm(AlgorithmID digestAlg) throws NoSuchAlgorithmException,
    NullPointerException, PropertyChangeException {

    // A null digest marks a mode without signing (ENCRYPT_ONLY or EXPORT_CERTIFICATES), and the
    // call is then ignored.
    if (digestAlgorithm == null) {
      return;
    }

    if (digestAlg == null) {
      throw new NullPointerException();
    }

    if (digestAlg.equals(digestAlgorithm)) {
      return;
    }

    if (started) {
      throw new PropertyChangeException();
    }

    if (keySource != null) {
      try {
	// These key/digest pairings match the signature AlgorithmIDs chosen in the build methods; the
	// DSA and ECDSA paths there are SHA-1 based. A NullPointerException from a missing key skips
	// this check.
	if (keySource.getSigningKey().getAlgorithm().equals("DSA")) {
	  if (!digestAlg.equals(AlgorithmID.sha1)) {
	    throw new NoSuchAlgorithmException("DSA signing keys can only be used with SHA-1.");
	  }
	} else if (keySource.getSigningKey().getAlgorithm().equals("ECDSA")) {
	  if (!digestAlg.equals(AlgorithmID.sha1)) {
	    throw new NoSuchAlgorithmException("ECDSA signing keys can only be used with SHA-1.");
	  }
	} else if (keySource.getSigningKey().getAlgorithm().equals("RSA")) {
	  if (!(digestAlg.equals(AlgorithmID.sha)) &&
	      !(digestAlg.equals(AlgorithmID.sha1)) &&
	      !(digestAlg.equals(AlgorithmID.md5)) &&
	      !(digestAlg.equals(AlgorithmID.sha256)) &&
	      !(digestAlg.equals(AlgorithmID.sha384)) &&
	      !(digestAlg.equals(AlgorithmID.sha512))) {
	    throw new NoSuchAlgorithmException("RSA signing keys cannot be used with the specified digest algorithm.");
	  }
        }
      } catch (NullPointerException e) {
      }
    }

    // The Entrust provider is tried first and any installed provider second; the second call
    // throws NoSuchAlgorithmException if none has the digest.
    try {
      MessageDigest.getInstance(digestAlg.getImplementationName(), "Entrust");
    } catch (Exception e) {
      MessageDigest.getInstance(digestAlg.getImplementationName());
    }

    digestAlgorithm = digestAlg;
  }

  /*
  * Set the parameters for RSA/OAEP.
  */

  public void setOAEPParams(AlgorithmParameterSpec params)
    throws InvalidParameterSpecException {

    // Any other spec type is rejected. Setting it switches every recipient from rsaEncryption to
    // RSAES-OAEP.
    if (!(params instanceof RSAOAEPParameterSpec)) {
      throw new InvalidParameterSpecException("Parameters must be RSA/OAEP parameters.");
    }

    oaepParams = (RSAOAEPParameterSpec)params;
  }

  public void setBlockSize(int bs) throws PropertyChangeException {

    // Once encoding has started, a positive block size cannot be changed to one below 1; the
    // assignment still happens after start but has no effect, because the value is read only in
    // startEncoding.
    if (started && (blockSize >= 1) && (bs < 1)) {
      throw new PropertyChangeException();
    }

    blockSize = bs;
  }

  public int getOperation() {
    return operation;
  }

  private void initClearSign(KeyAndCertificateSource keyAndCertSource,
                             OutputStream documentCopy,
	                     OutputStream out)
    throws IllegalArgumentException, NullPointerException{

    if (keyAndCertSource == null) {
      throw new NullPointerException("keyAndCertSource must not be null");
    }

    if (out == null) {
      throw new NullPointerException("signature stream must not be null");
    }

    keySource = keyAndCertSource;

    if (keySource.getSigningKey() == null) {
      throw new IllegalArgumentException("A signing operation is being performed, but no signing key is available.");
    }

    if (keySource.getVerificationCertificate() == null) {
      throw new IllegalArgumentException("A signing operation is being performed, but no verification certificate is available.");
    }

    operation = CLEAR_SIGN;
    clearSignCopy = documentCopy;
    signatureStream = out;

    try {
      // SHA-1 is forced here; this cannot fail because nothing has started yet, so the checked
      // exceptions are rethrown as NullPointerException only to satisfy the signature.
      setDigestAlgorithm(AlgorithmID.sha1);
    } catch (PropertyChangeException npe) {
       throw new NullPointerException("PropertyChangeException thrown");
    } catch (NoSuchAlgorithmException npe) {
       throw new NullPointerException("NoSuchAlgorithmException thrown");
    }

    // The default certificate set is the verification certificate, then the encryption certificate
    // if present, then the chain.
    try {
      includedCertificates = new CertificateSet();
      includedCertificates.addElement(keySource.getVerificationCertificate());

      if (keySource.getEncryptionCertificate() != null) {
        includedCertificates.addElement(keySource.getEncryptionCertificate());
      }

      X509Certificate[] certChain = keySource.getCertificateChain();

      for (int i = 0; i < certChain.length; i++) {
        includedCertificates.addElement(certChain[i]);
      }
    } catch (ClassNotFoundException cnfe) {
      throw new NullPointerException("class iaik.x509.X509Certificate not found");
    }
  }

  /*
   * Perform a clear-sign. The original document is written to documentCopy, which
   * provides a linear copy of the original document. The clear-signed document
   * is written to out.
   */

  public PKCS7EncodeStream(KeyAndCertificateSource keyAndCertSource,
                           OutputStream documentCopy,
	                   OutputStream out)
    throws IllegalArgumentException, NullPointerException{
    super(out);

    inputBuffer = new ConsumerInputStream(2048);
    initClearSign(keyAndCertSource, documentCopy, out);
  }

  /*
   * Perform a clear-sign. The original document is written to documentCopy, which
   * provides a linear copy of the original document. The clear-signed document
   * is written to out.
   *
   * Set identity from User.
   */

  public PKCS7EncodeStream(User user,
                           OutputStream documentCopy,
	                   OutputStream out)
    throws IllegalArgumentException, NullPointerException, InvalidUserException{
    super(out);

    inputBuffer = new ConsumerInputStream(2048);

    if (user == null) {
      throw new NullPointerException("user must not be null");
    }

    if (!user.isLoggedIn()) {
      throw new InvalidUserException();
    }

    KeyAndCertificateSource keyAndCertSource = null;

    try {
      keyAndCertSource = new KeyAndCertificateSource(user);
    } catch (UserNotLoggedInException e) {
      throw new InvalidUserException("User is not logged in");
    } catch (UserFatalException uf) {
      throw new InvalidUserException("No certificate chain available", uf);
    }

    initClearSign(keyAndCertSource, documentCopy, out);
  }


  private void initOperation(KeyAndCertificateSource keyAndCertSource, OutputStream out,
	                     int operation)
    throws NullPointerException, IllegalArgumentException {

    if (keyAndCertSource == null) {
      throw new NullPointerException("keyAndCertSource must not be null");
    }

    if (out == null) {
      throw new NullPointerException("data stream must not be null");
    }

    // This relies on the mode constants being the consecutive values 1 through 5.
    if (!((operation >= SIGN_AND_ENCRYPT) && (operation <= CLEAR_SIGN))) {
      throw new IllegalArgumentException("Illegal PKCS7 operation specified");
    }

    keySource = keyAndCertSource;

    if ((keySource.getSigningKey() == null) &&
	((operation == SIGN_ONLY) || (operation == SIGN_AND_ENCRYPT))) {
      throw new IllegalArgumentException("A signing operation is being performed, but no signing key is available.");
    }

    if ((keySource.getVerificationCertificate() == null) &&
	((operation == SIGN_ONLY) || (operation == SIGN_AND_ENCRYPT))) {
      throw new IllegalArgumentException("A signing operation is being performed, but no verification certificate is available.");
    }

    if ((keySource.getEncryptionCertificate() == null) &&
	((operation == ENCRYPT_ONLY) || (operation == SIGN_AND_ENCRYPT))) {

      throw new IllegalArgumentException("An encryption operation is being performed, but no encryption certificate is available.");
    }

    this.operation = operation;
    signatureStream = null;

    // A null algorithm field marks a step that this mode does not use; later setters and the
    // recipients setup test these fields for null.
    if (this.operation == EXPORT_CERTIFICATES) {
      digestAlgorithm = null;
      encryptionAlgorithm = null;
    } else if (this.operation == ENCRYPT_ONLY) {
      digestAlgorithm = null;
    } else if (this.operation == SIGN_ONLY) {
      encryptionAlgorithm = null;
    }

    try {
      // recipients is created only for the encrypting modes; with a null recipients set, the
      // recipient setters return without doing anything.
      if (encryptionAlgorithm != null) {
	recipients = new CertificateSet();
        recipients.addElement(keySource.getEncryptionCertificate());
      }

      // Enveloped-only output carries no certificate set, so includedCertificates stays null.
      if (this.operation == ENCRYPT_ONLY) {
	return;
      }

      includedCertificates = new CertificateSet();
      includedCertificates.addElement(keySource.getVerificationCertificate());

      if (keySource.getEncryptionCertificate() != null) {
        includedCertificates.addElement(keySource.getEncryptionCertificate());
      }

      X509Certificate[] certChain = keySource.getCertificateChain();

      for (int i = 0; i < certChain.length; i++) {
        includedCertificates.addElement(certChain[i]);
      }
    } catch (ClassNotFoundException cnfe) {
      throw new NullPointerException("class iaik.x509.X509Certificate not found");
    }
  }

  /**
  * Construct a PKCS7 data generator stream using a specific operation mode. The
  * KeyAndCertificateSource object is consulted to identify the signature and
  * encryption keys, and the certificate chain used to establish the identity
  * of the signature key. The data written to the filtered stream will be
  * signed/encrypted, and written to the output stream provided.
  *
  * @param identity may be consulted for the identity and associate keys and
  *   certificates
  * @param out the data stream to write to
  * @param operation the PKCS7 operation mode.
  * @exception IllegalArgumentException the operation is not valid or the
  *   needed keys or certificates are not available
  */

  public PKCS7EncodeStream(KeyAndCertificateSource identity,
                           OutputStream out,
	                   int operation)
    throws NullPointerException, IllegalArgumentException {
    super(out);

    inputBuffer = new ConsumerInputStream(2048);
    initOperation(identity, out, operation);
  }

  /**
  * Construct a PKCS7 data generator stream using a specific operation mode.  A
  * User object is consulted to identify the signature and encryption keys, and
  * the certificate chain used to
  * establish the identity of the signature key. The data written to the
  * filtered stream will be signed/encrypted, and written to the output stream
  * provided.
  *
  * @param identity may be consulted for the identity and associate keys and
  *   certificates
  * @param out the data stream to write to
  * @param operation the PKCS7 operation mode.
  * @exception InvalidUserException the user is not logged in
  */

  public PKCS7EncodeStream(User identity, OutputStream out, int operation)
    throws NullPointerException, IllegalArgumentException, InvalidUserException {
    super(out);

    KeyAndCertificateSource keyAndCertSource = null;

    inputBuffer = new ConsumerInputStream(2048);

    if (identity == null) {
      throw new NullPointerException("user must not be null");
    }

    if (!identity.isLoggedIn()) {
      throw new InvalidUserException("User is not logged in");
    }

    try {
      keyAndCertSource = new KeyAndCertificateSource(identity);
    } catch (UserNotLoggedInException e) {
      throw new InvalidUserException("User is not logged in");
    } catch (UserFatalException uf) {
      throw new InvalidUserException("No certificate chain available", uf);
    }

    initOperation(keyAndCertSource, out, operation);
  }

  /**
   * Returns null unless a signing mode has completed close(), or when the library cannot supply
   * the digest.
   */
  public byte[] getDigest() {
    if (signedStream == null) {
      return null;
    }

    if (!finished) {
      return null;
    }

    try {
      return signedStream.getMessageDigest(digestAlgorithm);
    } catch (Exception e) {
      return null;
    }
  }

  private ContentStream buildSignedAndEnvelopedStream() throws IOException {
    SignedAndEnvelopedDataStream signed = null;

    try {
      // encryptionKeyLength is 0 unless setEncryptionAlgorithm was called.
      signed = new SignedAndEnvelopedDataStream(inputBuffer,
		  encryptionAlgorithm, encryptionKeyLength);
    } catch (Exception e) {
      throw new PKCS7Exception("internal error", e);
    }

    signed.setCertificates(includedCertificates.getCertificates());

    SignerInfo signer = null;
    IssuerAndSerialNumber signerIdentity = null;

    signerIdentity =
      new IssuerAndSerialNumber(keySource.getVerificationCertificate());

    PrivateKey key = keySource.getSigningKey();
    String algor = key.getAlgorithm();

    if (algor.equals("DSA")) {
      signer = new SignerInfo(signerIdentity, digestAlgorithm,
	AlgorithmID.dsaX957, key);
    } else if (algor.equals("RSA")) {
      signer = new SignerInfo(signerIdentity, digestAlgorithm,
	AlgorithmID.rsaEncryption, key);
    } else if (algor.equals("ECDSA")) {
      signer = new SignerInfo(signerIdentity, digestAlgorithm,
        AlgorithmID.ecdsaWithSHA1, key);
    } else {
      throw new PKCS7Exception("unknown algorithm", new NoSuchAlgorithmException(algor));
    }

    // The signing time is captured when encoding starts, that is at the first write or at close,
    // not when the stream is constructed.
    ChoiceOfTime signingTime = new ChoiceOfTime();

    ASN1Object contentType = ObjectID.pkcs7_data;
    ASN1Object[] contentTypeValue = { contentType };

    ASN1Object[] signingTimeValue = {signingTime.toASN1Object()};

    Attribute[] authenticatedAttributes = {
    new Attribute(ObjectID.contentType, contentTypeValue),
    new Attribute(ObjectID.signingTime, signingTimeValue) };
    signer.setAuthenticatedAttributes(authenticatedAttributes);

    if (timeStampClient != null) {
      signer.requestTimeStamp(timeStampClient);
    }

    try {
      signed.addSignerInfo(signer);
    } catch (Exception e) {
      throw new PKCS7Exception("internal error", e);
    }

    // Each recipient gets its own RecipientInfo; any library failure is wrapped as a
    // PKCS7Exception, which aborts the start.
    for (Enumeration certEnum = recipients.elements(); certEnum.hasMoreElements();) {
      X509Certificate cert = (X509Certificate)certEnum.nextElement();

      try {
	RecipientInfo enveloper = null;

	if (oaepParams != null) {
	  enveloper = new RecipientInfo(cert,
	    new AlgorithmID(AlgorithmID.rsaESOAEP.getAlgorithm(),
			    oaepParams.getEncoded()));
 	} else {
	  enveloper = new RecipientInfo(cert, AlgorithmID.rsaEncryption);
	}

	signed.addRecipientInfo(enveloper);
      } catch (Exception e) {
	throw new PKCS7Exception("internal error", e);
      }
    }

    signedStream = signed;

    return signed;
  }

  private ContentStream buildEnvelopedStream() throws IOException {
    EnvelopedDataStream enveloped = null;

    try {
      enveloped = new EnvelopedDataStream(inputBuffer, encryptionAlgorithm,
		    encryptionKeyLength);
    } catch (Exception e) {
      throw new PKCS7Exception("internal error", e);
    }

    for (Enumeration certEnum = recipients.elements(); certEnum.hasMoreElements();) {
      X509Certificate cert = (X509Certificate)certEnum.nextElement();

      try {
	RecipientInfo enveloper = null;

	if (oaepParams != null) {
	  enveloper = new RecipientInfo(cert,
	    new AlgorithmID(AlgorithmID.rsaESOAEP.getAlgorithm(),
			     oaepParams.getEncoded()));
 	} else {
	  enveloper = new RecipientInfo(cert, AlgorithmID.rsaEncryption);
	}

	enveloped.addRecipientInfo(enveloper);
      } catch (Exception e) {
	throw new PKCS7Exception("internal error", e);
      }
    }

    return enveloped;
  }

  private ContentStream buildCertificatesStream() {
    // The encoder thread drains this stream, so it reads to end of buffer even though write()
    // never fills it in this mode.
    SignedDataStream signed = new SignedDataStream(inputBuffer, 2);
    signed.setCertificates(includedCertificates.getCertificates());

    return signed;
  }

  private SignedDataStream buildClearSignStream() throws IOException {
    // Unlike sign-only, the mode argument here is 2, and startEncoding reads the content copy from
    // getInputStream() while the document is written.
    SignedDataStream signed = new SignedDataStream(inputBuffer, 2);
    signed.setCertificates(includedCertificates.getCertificates());

    SignerInfo signer = null;
    IssuerAndSerialNumber signerIdentity = null;

    signerIdentity =
      new IssuerAndSerialNumber(keySource.getVerificationCertificate());

    PrivateKey key = keySource.getSigningKey();
    String algor = key.getAlgorithm();

    if (algor.equals("DSA")) {
      signer = new SignerInfo(signerIdentity, digestAlgorithm,
	AlgorithmID.dsaX957, key);
    } else if (algor.equals("RSA")) {
      signer = new SignerInfo(signerIdentity, digestAlgorithm,
	AlgorithmID.rsaEncryption, key);
    } else if (algor.equals("ECDSA")) {
      signer = new SignerInfo(signerIdentity, digestAlgorithm,
        AlgorithmID.ecdsaWithSHA1, key);
    } else {
      throw new PKCS7Exception("unknown algorithm",new NoSuchAlgorithmException(algor));
    }

    ChoiceOfTime signingTime = new ChoiceOfTime();

    ASN1Object contentType = ObjectID.pkcs7_data;
    ASN1Object[] contentTypeValue = { contentType };

    ASN1Object[] signingTimeValue = {signingTime.toASN1Object()};

    Attribute[] authenticatedAttributes = {
    new Attribute(ObjectID.contentType, contentTypeValue),
    new Attribute(ObjectID.signingTime, signingTimeValue) };
    signer.setAuthenticatedAttributes(authenticatedAttributes);

    if (timeStampClient != null) {
      signer.requestTimeStamp(timeStampClient);
    }

    try {
      signed.addSignerInfo(signer);
    } catch (NoSuchAlgorithmException nsae) {
      throw new PKCS7Exception("unknown algorithm: " + algor, nsae);
    }

    signedStream = signed;

    return signed;
  }

  private ContentStream buildSignOnlyStream() throws IOException {
    // Mode 1 embeds the content in the signed document, so the data itself is written into the
    // output.
    SignedDataStream signed = new SignedDataStream(inputBuffer, 1);
    signed.setCertificates(includedCertificates.getCertificates());

    SignerInfo signer = null;
    IssuerAndSerialNumber signerIdentity = null;

    signerIdentity =
      new IssuerAndSerialNumber(keySource.getVerificationCertificate());

    PrivateKey key = keySource.getSigningKey();
    String algor = key.getAlgorithm();

    if (algor.equals("DSA")) {
      signer = new SignerInfo(signerIdentity, digestAlgorithm,
	AlgorithmID.dsaX957, key);
    } else if (algor.equals("RSA")) {
      signer = new SignerInfo(signerIdentity, digestAlgorithm,
	AlgorithmID.rsaEncryption, key);
    } else if (algor.equals("ECDSA")) {
      signer = new SignerInfo(signerIdentity, digestAlgorithm,
        AlgorithmID.ecdsaWithSHA1, key);
    } else {
      throw new PKCS7Exception("unknown algorithm",new NoSuchAlgorithmException(algor));
    }

    ChoiceOfTime signingTime = new ChoiceOfTime();

    ASN1Object contentType = ObjectID.pkcs7_data;
    ASN1Object[] contentTypeValue = { contentType };

    ASN1Object[] signingTimeValue = {signingTime.toASN1Object()};

    Attribute[] authenticatedAttributes = {
    new Attribute(ObjectID.contentType, contentTypeValue),
    new Attribute(ObjectID.signingTime, signingTimeValue) };
    signer.setAuthenticatedAttributes(authenticatedAttributes);

    if (timeStampClient != null) {
      signer.requestTimeStamp(timeStampClient);
    }

    try {
      signed.addSignerInfo(signer);
    } catch (NoSuchAlgorithmException nsae) {
      throw new PKCS7Exception("unknown algorithm: " + algor, nsae);
    }

    signedStream = signed;

    return signed;
  }

}
