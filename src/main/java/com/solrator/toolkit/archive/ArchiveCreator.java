/*
 * Turns one input file into a protected archive on the output stream. The constructor checks the
 * options, opens the file and builds the archive and file descriptors. Recipients are then
 * registered on the shared PemOutputStream, which writes the protected body into bodyBuffer and
 * header data into headerBuffer. Each process() call feeds that stream one chunk. Once every byte
 * is read, finish() writes the archive header, the file header with its lengths and checksums, the
 * header data and the buffered body to output. abort() releases the streams and makes later
 * process() calls throw.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ArchiveCreator {

  // Member variables of this class
  //-----------------------------------------------------------------------
  private PemOptions           options             = null;
  private FileInputStream      inputStream         = null;
  private PemOutputStream      pemStream           = null;
  private ByteArrayOutputStream bodyBuffer         = null;
  private ByteArrayOutputStream headerBuffer       = null;
  private Archive              archiveInfo         = new Archive();
  private FileInfo	       headerBuilder       = new FileInfo();
  /**
   * CRC-16 over the plaintext, updated chunk by chunk in process() only when the options do not
   * request signing.
   */
  private int                  runningChecksum     = 0;
  private Crc16                checksum            = new Crc16 (33796);
  private boolean              processing          = false;
  /**
   * process() compares this count against totalLength, which comes from the file length taken at
   * construction.
   */
  private int                  bytesProcessed      = 0;
  private int                  totalLength         = 0;
  private boolean              aborted             = false;
  private OutputStream         output;
  private User                 user                = null;
  //-----------------------------------------------------------------------

  private void writeFileHeader()
		throws IOException, CodingException
  //-----------------------------------------------------------------------
  {
      // Write out the header that describes the file type.
      output.write(Util.toASCIIBytes("[ENTRUST FILE START]\r\n"));

      // Write out the file check string and version id.
      output.write(Util.toASCIIBytes("ac"));

      // finish() closes pemStream before calling this method, so both buffers hold the complete
      // header and body.
      byte[] fileHeaderAsBytes = headerBuffer.toByteArray();
      byte[] inputFileAsBytes  = bodyBuffer.toByteArray();

      int posn = 0;
      int headerLength = fileHeaderAsBytes.length;
      int headerEncodedLength[] = new int[1];

      int bodyLength = inputFileAsBytes.length;

      // Line breaks are not counted in a base64 encoded body
      if (options.isBase64Encoded())
      {
	// A base64 body has CR and LF bytes subtracted from its length: 78 bytes holding 76 characters
	// plus CRLF give bodyLength 76.
	for (int i = 0; i < inputFileAsBytes.length; i++)
         if (inputFileAsBytes[i] == 13 ||
	     inputFileAsBytes[i] == 10)
             bodyLength--;
      }

     // Calculate the checksum of the fileheader
      byte[] fileHeader = Util.Base64Encode(DerCoder.encode(headerBuilder.toASN1Object()));
      // The one-element array is an out-parameter: the method returns the checksum and stores a
      // count in headerEncodedLength[0].
      int checkSumHead = Base64Checksum.base64ChecksumCounted
	(fileHeader , headerEncodedLength);

      // For headerLength 300, headerEncodedLength 120 and bodyLength 1000, fileLength is 20 + 300
      // + 120 + 1000 = 1440.
      int fileLength = 20 + headerLength + headerEncodedLength[0] + bodyLength;

      // base 64 encode all the stuff which directly follows
      // the file header
      byte encFileLength[] = Util.Base64Encode (Base64Checksum.intToBytes
          (~(fileLength + headerLength + headerEncodedLength[0] + bodyLength)));
      byte bCheckSumHead[] = Util.Base64Encode(Base64Checksum.intToBytes(checkSumHead));
      byte bCheckSum16[] = Util.Base64Encode (Base64Checksum.intToBytes (runningChecksum));
      byte bFileLength[] = Util.Base64Encode (Base64Checksum.intToBytes (fileLength));
      byte encHeaderLength[] = Util.Base64Encode (Base64Checksum.intToBytes (headerLength));
      byte encHeaderEncodedLength[] = Util.Base64Encode (Base64Checksum.intToBytes (headerEncodedLength[0]));
      byte encBodyLength[] = Util.Base64Encode (Base64Checksum.intToBytes (bodyLength));

      // A reader depends on this order: complemented total, file length, header length, encoded
      // header length, body length, header checksum, body CRC.
      output.write(encFileLength);
      output.write(bFileLength);
      output.write(encHeaderLength);
      output.write(encHeaderEncodedLength);
      output.write(encBodyLength);
      output.write(bCheckSumHead);
      output.write(bCheckSum16);
      output.write(Util.toASCIIBytes("\r\n"));
      output.write(Util.toASCIIBytes("\r\n"));

      // write out the file header
      output.write(fileHeader);

      // write out terminator for the base64 encoded file header
      output.write(Util.toASCIIBytes("\r\n"));

      // Write the start of the PEM header data.
      output.write (Util.toASCIIBytes("[ENTRUST HEADER START]\r\n"));

      // Write out the PEM header data.
      output.write (fileHeaderAsBytes);

      // Write out the end of the PEM header data.
      output.write(Util.toASCIIBytes("[ENTRUST HEADER END]\r\n"));

      // Write out the File data, base64 encoded if indicated.
      output.write (inputFileAsBytes);

      // write out the EOF token
      output.write( Util.toASCIIBytes("\r\n[ENTRUST FILE END]\r\n"));

  }

  private void writeArchiveHeader() throws CodingException, IOException
  {
      output.write(Util.toASCIIBytes("[ENTRUST ARCHIVE START]\r\n"));
      output.write(Util.toASCIIBytes("NTFAaa"));

      byte[] archiveHeader = Util.Base64Encode(DerCoder.encode(archiveInfo.toASN1Object()));
      int arr[] = new int [1];
      int checkSum = Base64Checksum.base64ChecksumCounted(archiveHeader, arr);
      // The complement of the count is written just before the count itself, so a reader can
      // compare the two values.
      byte encLength[] = Util.Base64Encode(Base64Checksum.intToBytes(~arr[0]));
      byte encCheckSum[] = Util.Base64Encode(Base64Checksum.intToBytes(checkSum));
      byte bLength[] = Util.Base64Encode(Base64Checksum.intToBytes(arr[0]));
      output.write(encLength); // Complement of the encoded header length
      output.write(bLength); // Encoded header length
      output.write(encCheckSum);
      output.write(Util.toASCIIBytes("\r\n"));
      output.write(Util.toASCIIBytes("\r\n"));

      output.write(archiveHeader);

      output.write(Util.toASCIIBytes("\r\n"));
  }

  /**
   * The order matters: the archive header must precede the file header in the output. A
   * CodingException becomes an ArchiveException, and output is left open in that case.
   */
  private void finish() throws ArchiveException, IOException
  {
    pemStream.close();
    inputStream.close();
    try
    {
        writeArchiveHeader();
        writeFileHeader();
        output.close();
    }
    catch (CodingException e)
    {
	throw new ArchiveException("Error encoding Archive header", e);
    }
  }

  public void abort()
  {
    // Repeated calls do nothing, because the streams are already closed and the fields nulled.
    if (aborted)
        return;

    user = null;
    options = null;
    try
    { output.close(); }		catch (IOException e) {}
    try
    { inputStream.close(); }	catch (IOException e) {}
    try
    {
        bodyBuffer.close();
        headerBuffer.close();
    }
    catch (IOException e) {}

    this.output = null;
    this.inputStream = null;
    this.bodyBuffer = null;
    this.headerBuffer = null;
    aborted = true;
  }

  public int process() throws ArchiveException, IOException
  {
    // After abort() the streams are null, so continuing is refused with an exception.
    if (true == aborted)
        throw new ArchiveException("Processing was aborted, cannot continue");

    // Once every byte has been consumed, further calls return -1. The processing flag ensures
    // finish() runs only once, including for a zero-length file, which finishes on its first call.
    if (bytesProcessed == totalLength)
    {
        // an empty file is finished on the first call
        if (!processing)
        {
            processing = true;
            finish();
        }
        return -1;
    }

    processing = true;

    // Reads at most 8192 bytes per call; a 20000-byte file takes three calls, returning 1, 1 and
    // then -1.
    byte[] buf = new byte[8192];
    int len = inputStream.read(buf);
    // End of file before totalLength bytes have been read means the file shrank after
    // construction.
    if (len < 0)
        throw new ArchiveException("Could not read all file to protect");

    if (!options.isSigned()){
        // To calculate checksum when not being signed
        runningChecksum = checksum.updateBytes
            ( runningChecksum , buf , 0 , len );
    }

    pemStream.write(buf,0,len);
    bytesProcessed += len;

    // The >= comparison also ends processing if the file grew and a read overshoots totalLength.
    if (bytesProcessed >= totalLength)
    {
	finish();
        return -1;
    }
    else
    {
        return 1;
    }
  }

  public void useOAEP(boolean useOAEP)
  {
    pemStream.useOAEP(useOAEP);
  }

  /**
   * Adds recipients without validating them, provided the user is permitted to encrypt
   * for arbitrary certificates. Certificates whose key usage allows neither key
   * encipherment, data encipherment nor key agreement are ignored.
   */
  public void addTrustedRecipients(X509Certificate[] recipients) throws ArchiveException
  {
    // An aborted creator ignores the call silently, leaving no pemStream state changed.
    if (true == this.aborted)
        return;
    if (false == user.getClientSettings().getPermitPAB())
        throw new ArchiveException("User is not allowed to encrypt for arbitrary certificates.");

    List acceptedCerts = new ArrayList(recipients.length);
    for (int i=0; i<recipients.length; i++)
    {
	boolean keyUsage [] = recipients[i].getKeyUsage();
	// Key usage indices 2, 3 and 4 are keyEncipherment, dataEncipherment and keyAgreement. A
	// certificate with no key usage extension (null) is accepted.
	if (keyUsage == null || keyUsage[2] || keyUsage[3] || keyUsage[4])
	{
	    acceptedCerts.add(recipients[i]);
	}
    }

    pemStream.addRecipients((X509Certificate[])acceptedCerts.toArray(new X509Certificate[acceptedCerts.size()]));
  }

  /**
   * Adds the recipients whose key usage permits encryption and that validate against
   * the user's certificate store, and returns the remaining certificates.
   */
  public X509Certificate[] addRecipients(X509Certificate[] recipients)
  {
    if (true == this.aborted)
        return recipients;

    List invCerts = new ArrayList(recipients.length);           // Invalid (suspicious) Certificates
    List validCerts = new ArrayList(recipients.length); // Valid Certificates to the user

    for (int i=0; i<recipients.length; i++)
    {
	boolean keyUsage [] = recipients[i].getKeyUsage();
	// This is the same key usage rule as in addTrustedRecipients, but inverted. Certificates that
	// pass it must also validate, and any exception from validate() puts the certificate among
	// those returned.
	if (keyUsage != null && !keyUsage[2] && !keyUsage[3] && !keyUsage[4])
	{
	    invCerts.add(recipients[i]);
    }
	else
    {
        try
        {
            user.getCertificateStore().validate(recipients[i]);
	        validCerts.add (recipients[i]);
        }
        catch (Exception ex)
        {
	        invCerts.add(recipients[i]);
        }
    }
    }

    pemStream.addRecipients((X509Certificate[])validCerts.toArray(new X509Certificate[validCerts.size()]));

    return (X509Certificate[])invCerts.toArray(new X509Certificate[invCerts.size()]);
  }

  private void setOptions(PemOptions options) throws ArchiveException
  {
    // Rejecting neither-signed-nor-encrypted here guarantees that the cryptoOp branches in the
    // constructor always set a value.
    if (!options.isEncrypted() && !options.isSigned())
        throw new ArchiveException("Bad options, at least one of encrypted or signed must be set");

    // A copy is stored, so later changes to the caller's object do not affect this instance's
    // options.
    this.options = new PemOptions(options);
  }

  

  public ArchiveCreator(User user, File inputFile, PemOptions options,
      OutputStream out) throws FileNotFoundException, UserNotLoggedInException, ArchiveException
  {
      this.output = out;

      // Options are checked before any stream or file is opened, so bad options fail without
      // leaving a file handle open.
      setOptions(options);

      this.user = user;

      bodyBuffer = new ByteArrayOutputStream(131072);
      headerBuffer = new ByteArrayOutputStream(16384);

      pemStream = new PemOutputStream(user, options, bodyBuffer, headerBuffer);

      inputStream = new FileInputStream (inputFile);

      ArchiveFile archiveFileInfo = new ArchiveFile();

      archiveFileInfo.setPath(inputFile.getName());
      // The file length goes through an int cast and also becomes totalLength; lengths above
      // Integer.MAX_VALUE do not fit in an int.
      archiveFileInfo.setKeyIndex((int)inputFile.length());

      totalLength = archiveFileInfo.getKeyIndex();

      // The crypto operation code is 2 for signed and encrypted, 0 for signed only and 1 for
      // encrypted only.
      if (this.options.isSigned() && this.options.isEncrypted())
          archiveFileInfo.setCryptoOp(2);
      else if (this.options.isSigned()) // and not encrypted
          archiveFileInfo.setCryptoOp(0);
      else if (this.options.isEncrypted()) // and not signed
          archiveFileInfo.setCryptoOp(1);

      this.archiveInfo.addFile( archiveFileInfo);

      headerBuilder.setFile(inputFile);

      if (this.options.isBase64Encoded())
      {
          // Encoding code 1 marks a base64 body, which also makes writeFileHeader drop line breaks
          // from the body length.
          headerBuilder.setEncoding(1);
      }
      else
      {
          headerBuilder.setEncoding(0);
      }
  }
}
