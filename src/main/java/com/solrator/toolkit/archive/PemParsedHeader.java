/*
 * Reads a fixed-length PEM-style text header from a stream and turns it into archive options,
 * cipher parameters, certificates, a signature and per-recipient key data. The constructor stores
 * the stream and length, parseHeader must run next, and only then do the getters return parsed
 * values. parseHeader fetches fields through getHeaderField, whose shared position cursor moves
 * past each field it finds. Fields must therefore be requested in the order they appear, and a
 * repeated name yields its next occurrence. decryptSignature later replaces the raw signature
 * bytes.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.security.spec.Cast3ParameterSpec;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.x509.X509CertificateWrapper;

import iaik.security.cipher.CAST128ParameterSpec;
import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * A utility class that encapsulates parsed PEM headers.
 */

public class PemParsedHeader {
    /**
     * Holds the RC2ParameterSpec class once parseDekInfo has resolved it through loadClass, so the
     * lookup happens once.
     */
    static Class classCache;

    private byte[] signature;
    private StringBuffer headerText;
    /**
     * Offset in headerText where the next field search starts; only getHeaderField moves it, and
     * only forward past a field it found.
     */
    private int position;
    private X509Certificate verificationCertificate;
    private X509Certificate originatorCertificate;
    private AlgorithmParameterSpec params;
    /**
     * Maps a recipient identifier to the base64-decoded Key-Info bytes for that recipient.
     */
    private Hashtable recipientKeyInfo;
    private PemOptions options;
    private int headerLength;
    private InputStream input;
	
    /**
     * Converts a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * checked handler.
     */
    static Class loadClass(String s) {
        Class ret = null;
        try {
            ret = Class.forName(s);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
        return ret;
    }


    /**
     * Overwrites signature with the cipher's doFinal output. It needs parseHeader to have set
     * signature first, and any failure becomes an ArchiveException.
     */
    void decryptSignature(Cipher cipher) throws ArchiveException {
        try {
            signature = cipher.doFinal(signature, 0, signature.length);
        } catch(java.lang.Exception e) {
            throw new ArchiveException("Could not decrypt signature", e);
        }
    }

    private String removeSpaces(String s) {
        StringBuffer buf = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++)
            if (s.charAt(i) != ' ')
                buf.append(s.charAt(i));
        return buf.toString();
    }

    /**
     * Returns the start of the last occurrence of needle that ends before fromIndex, or -1.
     * Example: in "ab\r\ncd:" with fromIndex 6, the scan starts at 6-2=4, walks back to the CR at
     * 2, matches the LF at 3 and returns 2.
     */
    private static int lastIndexOfString(StringBuffer haystack, String needle, int fromIndex) {
        // A fromIndex smaller than the needle length leaves no room for a match; this also rejects
        // a negative fromIndex when needle is non-empty.
        if (fromIndex < needle.length())
            return -1;
        if (fromIndex < 0)
            fromIndex = 0;
		
        if (needle.length() == 0)
            return fromIndex;
        char[] search = needle.toCharArray();
        char initialMatch = search[0];
         
        int i = (fromIndex-search.length);
        while (true) {
            while ((i >= 0) && (haystack.charAt(i) != initialMatch))
                i--;
            if (i < 0) return -1;

            // After a first-character hit, the rest of the needle is compared. start reaching
            // endAt means every character matched; otherwise the scan resumes one position
            // earlier.
            int start = i + 1;
            int endAt = start+search.length-1;
            int j = 1;
            while (start < endAt && haystack.charAt(start) == search[j]) {
                start++;
                j++;
            }

            if (start == endAt)
                return i;
            i--;
        }
    }

    /**
     * Forward counterpart: returns the first occurrence of needle starting at or after fromIndex,
     * or -1. An empty needle matches at fromIndex, after fromIndex is clamped into range.
     */
    private static int indexOfString(StringBuffer haystack, String needle, int fromIndex) {
        if (fromIndex >= haystack.length())
            return (needle.length() != 0) ? -1 : haystack.length();
        if (fromIndex < 0)
            fromIndex = 0;

        if (needle.length() == 0)
            return fromIndex;
        char[] search = needle.toCharArray();
        char initialMatch = search[0];

        int maxStartIndex = haystack.length() - search.length;
        int i = fromIndex;
        while (true) {
            while ((i <= maxStartIndex) && (haystack.charAt(i) != initialMatch))
                i++;
            if (i > maxStartIndex) return -1;

            int start = i + 1;
            int endAt = start+search.length-1;
            int j = 1;
            while (start < endAt && haystack.charAt(start) == search[j]) {
                start++;
                j++;
            }

            if (start == endAt)
                return i;
            i++;
        }
    }

    private static int indexOfChar(StringBuffer haystack, char needle, int fromIndex) {
        for(int i = fromIndex; i < haystack.length(); i++)
            if (haystack.charAt(i) == needle)
                return i;
        return -1;
    }


    /**
     * Finds name at or after position and returns the trimmed text between its colon and the last
     * CRLF before the next colon, so folded continuation lines stay in the value. Example: in
     * "Proc-Type: 4,ENCRYPTED\r\nContent-Domain: x", the colons are at 9 and 38 and the CRLF
     * before 38 is at 22, so the result is "4,ENCRYPTED" and position becomes 22. A missing name,
     * colon or value gives "".
     */
    private String getHeaderField(String name) {
        int newline;

        int index = indexOfString(headerText, name, position);
        if (index >= 0) {
            int colonIndex = indexOfChar(headerText, ':', index);
            if (colonIndex < 0)
                return "";

            int nextColonIndex = indexOfChar(headerText, ':', colonIndex + 1);
            // With no later colon, the value runs to the end of the header text.
            if (nextColonIndex > 0)
                newline = lastIndexOfString(headerText, "\r\n", nextColonIndex);
            else newline = headerText.length();

            if (newline <= colonIndex)
                return "";

            // Advancing position means the next lookup of the same name finds its next occurrence,
            // and earlier fields cannot match again.
            position = newline;
            return headerText.substring(colonIndex + 1, newline).trim();
        }

        return "";
    }

    private static byte[] hexToBytes(String str) throws NumberFormatException, IllegalArgumentException {
        ByteArray bytesHex = new ByteArray();

        bytesHex.fromHexString(str);
        return bytesHex.getArray();
    }


    /**
     * Splits a DEK-Info value into the algorithm name and algorithm-specific fields, records the
     * cipher and key size in options, and builds params. Example: "AES-CBC,<hex IV>,256,<number>"
     * selects AES-256 CBC with that IV, while "DES-CBC,<hex IV>" leaves bits at 0.
     */
    private void parseDekInfo(String dekStr) throws ArchiveAlgorithmException {
        int bits = 0;

        String tmpIv;
        String alg;
        // get algorithm name
        int index0 = dekStr.indexOf(',');
        // Index 0 is rejected along with -1, so an empty algorithm name fails.
        if (index0 <= 0)
            throw new ArchiveAlgorithmException("Bad DEK-Info field in header, cannot decode algorithm name");

        alg = dekStr.substring(0, index0);
        dekStr = dekStr.substring(index0 + 1, dekStr.length());
	
        if (alg.equals("AES-CBC")) {
            // get IV
            int index1 = dekStr.indexOf(',');
            if (index1 <= 0)
                throw new ArchiveAlgorithmException("Bad parameter encoding for AES");
            tmpIv = dekStr.substring(0, index1);
            dekStr = dekStr.substring(index1 + 1, dekStr.length());

            // get key bits and the trailing parameter, which is only checked to be a number
            int index2 = dekStr.indexOf(',');
            if (index2 <= 0)
                throw new ArchiveAlgorithmException("Bad parameter encoding for AES");
            // For a non-numeric field, Integer.parseInt throws NumberFormatException, which this
            // method does not catch. The fourth field's value is discarded after parsing.
            bits = Integer.parseInt(dekStr.substring(0, index2));
            Integer.parseInt(dekStr.substring(index2 + 1, dekStr.length()));
            if (bits == 256)
                options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.id_aes256_CBC, bits);
            else if (bits == 192)
                options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.id_aes192_CBC, bits);
            else if (bits == 128)
                options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.id_aes128_CBC, bits);
            else
                throw new ArchiveAlgorithmException("Bad key length for AES"); 
        } else if (alg.equals("CAST5-CBC")) {
            // get IV
            int index1 = dekStr.indexOf(',');
            if (index1 <= 0)
                throw new ArchiveAlgorithmException("Bad parameter encoding for CAST5");
            tmpIv = dekStr.substring(0, index1);

            // get key bits
            bits = Integer.parseInt(dekStr.substring(index1 + 1, dekStr.length()));
            options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.cast5CBC, bits);
        } else if (alg.equals("CAST3-CBC")) {
            // get IV
            int index1 = dekStr.indexOf(',');
            if (index1 <= 0)
                throw new ArchiveAlgorithmException("Bad parameter encoding for CAST3");
            tmpIv = dekStr.substring(0, index1);

	
            bits = Integer.parseInt(dekStr.substring(index1 + 1, dekStr.length()));
            options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.cast3CBC, bits);
        } else if (alg.equals("DES-EDE3-CBC")) {
            // For both DES variants, everything after the name is the IV and bits stays 0.
            tmpIv = dekStr;
            options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.des_EDE3_CBC, bits);
        } else if (alg.equals("DES-CBC")) {
            tmpIv = dekStr;
            options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.desCBC, bits);
        } else if (alg.equals("IDEA-CBC")) {
            int index1 = dekStr.indexOf(',');
            if (index1 <= 0)
                throw new ArchiveAlgorithmException("Bad parameter encoding for IDEA");
            tmpIv = dekStr.substring(0, index1);
            // get key bits
            bits = Integer.parseInt(dekStr.substring(index1 + 1, dekStr.length()));
            options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.ideaCBC, bits);
        } else if (alg.equals("RC2-CBC")) {
            // RC2 carries base64 of encoded RC2 parameters instead of a hex IV. params and the
            // effective key bits are taken from those parameters here, so tmpIv stays null.
            byte[] encoded = Util.toASCIIBytes(dekStr);
            try {
                encoded = Util.Base64Decode(encoded);
            } catch(Base64Exception ex) {
                throw new ArchiveAlgorithmException("Could not decode RC2 parameters", ex);
            }
            try {
                AlgorithmParameters algParams = AlgorithmParameters.getInstance("RC2");
                algParams.init(encoded);
                this.params = algParams.getParameterSpec((classCache == null) ? classCache = loadClass("javax.crypto.spec.RC2ParameterSpec") : classCache);
                bits = ((RC2ParameterSpec) params).getEffectiveKeyBits();
            } catch(java.lang.Exception ex) {
                throw new ArchiveAlgorithmException("Could not decode parameters for RC2-compatible algorithm", ex);
            }
            options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.rc2CBC, bits);
            tmpIv = null;
        } else {
            throw new ArchiveAlgorithmException("Unknown encryption algorithm used to encrypt archive!");
        }

        // Only RC2 reaches this point with a null IV, and its branch below keeps the params
        // already set.
        byte[] iv = tmpIv == null ? null : hexToBytes(tmpIv);

        try {
            if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.cast5CBC)) {
                params = new CAST128ParameterSpec(bits, iv);
            } else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.cast3CBC)) {
                params = new Cast3ParameterSpec(bits, iv);
            } else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.rc2CBC)) {
                // already in params
            } else try {
                // AES, DES, triple DES and IDEA get a plain IV spec; if building it throws, params
                // becomes null instead of failing.
                params = new IvParameterSpec(iv);
            } catch(java.lang.Exception ex) {
                params = null;
            }
        } catch(java.lang.Exception ex) {
            throw new ArchiveAlgorithmException("Unable to get algorithm parameter!", ex);
        }
    }

    public byte[] getSignature() { return signature; }
    /**
     * Returns the internal table itself, so changes made by the caller show up here.
     */
    public Map getRecipientKeyInfo() { return recipientKeyInfo; }
    public AlgorithmParameterSpec getParams() { return params; }
    /**
     * Hands out a new PemOptions built from the internal one, not the field itself.
     */
    public PemOptions getOptions() { return new PemOptions(options); }
    public X509Certificate getVerificationCertificate() { return verificationCertificate; }
    public X509Certificate getOriginatorCertificate() { return originatorCertificate; }

    /**
     * Reads exactly headerLength bytes into headerText, then reads fields in a fixed order. The
     * order is protection type, content domain and version; for encrypted headers, DEK-Info, the
     * first certificate and its Key-Info; then a second certificate with MIC-Info, the recipient
     * list, and compression. The encrypted, signed and compressed flags reach options only at the
     * end.
     */
    void parseHeader() throws ArchiveException {
        String protectionType, keyInfo, micInfo;
        boolean encrypted = false;
        boolean signed = false;
        boolean compressed = false;
        int numCerts = 0;
        int numKeys = 0;
        X509CertificateWrapper encryptCertW;

        // read the header
        byte[] buf = new byte[this.headerLength];

        int bytesRead = 0;
        try {
            int n;
            // Loops because one read may return fewer bytes than asked for. A return of 0 or -1
            // ends the loop, and the length check below then rejects the short header.
            while (bytesRead < buf.length && (n = input.read(buf, bytesRead, buf.length - bytesRead)) > 0)
                bytesRead += n;
        } catch(IOException ex) {
            throw new ArchiveException("Could not read all of the header!", ex);
        }
        if (bytesRead != headerLength)
            throw new ArchiveException("Could not read all of the header!");

        headerText = new StringBuffer(this.headerLength);
        // Each byte becomes exactly one char, so text offsets equal byte offsets.
        for(int i = 0; i < buf.length; i++)
            headerText.append((char) buf[i]);

        int index0 = -1;

        // Only ENCRYPTED or MIC-ONLY is accepted; any other value, including a missing field,
        // throws.
        protectionType = getHeaderField("Proc-Type");
        if (protectionType.equalsIgnoreCase("4,ENCRYPTED"))
            encrypted = true;
        else if (protectionType.equalsIgnoreCase("4,MIC-ONLY"))
            signed = true;
        else throw new ArchiveException("Bad header: unknown protection type");

        // we ignore this
        getHeaderField("Content-Domain");


        String version = getHeaderField("EntrustFile-Version"); 
        if (!version.equals("2.0"))
            throw new ArchiveException("Bad header: unknown archive version " + version +
                                       ", the only known version is 2.0");

        if (encrypted) {
            String dekStr = getHeaderField("DEK-Info");
            parseDekInfo(dekStr);

            // In an encrypted header, the first Originator-Certificate is the encryption
            // certificate; its base64 DER bytes become originatorCertificate.
            String certStr = removeSpaces(getHeaderField("Originator-Certificate"));
            numCerts++;

            byte[] derCertBytes = null;
            byte[] encoded = Util.toASCIIBytes(certStr);
            try {
                encoded = Util.Base64Decode(encoded);
            } catch(Base64Exception ex) {
                throw new ArchiveException("Could not decode originator certificate", ex);
            }
            try {
                this.originatorCertificate = new X509Certificate(encoded);
            } catch(CertificateException ex) {
                this.originatorCertificate = null;
                throw new ArchiveException("Badly encoded certificate in PEM header", ex);
            }


            keyInfo = removeSpaces(getHeaderField("Key-Info"));

            if (keyInfo.length() == 0)
                throw new ArchiveException("Message header corrupt: message is encrypted but Key-Info header is missing");

            // skip the key name part
            int index1 = keyInfo.lastIndexOf(',');
            encoded = null;
            try {
                encoded = Util.Base64Decode(Util.toASCIIBytes(keyInfo.substring(index1 + 1)));
            } catch(Base64Exception ex) {
                throw new ArchiveException("Could not decode Key-Info field", ex);
            }
            encryptCertW = new X509CertificateWrapper(originatorCertificate);
            // This key is filed under the wrapper's history name, while later recipients are filed
            // under their Recipient-ID-Asymmetric values.
            recipientKeyInfo.put(encryptCertW.getHistoryName(), encoded);

        }

        String verificationCertStr;

        // an encrypted message carrying a second certificate is also signed
        if (signed) {
            // For MIC-ONLY this is the first certificate lookup, so it takes the signer's
            // certificate and must not be empty.
            verificationCertStr = removeSpaces(getHeaderField("Originator-Certificate"));
            if (verificationCertStr.length() == 0) throw new ArchiveException("Bad header: missing verification certificate");
        } else {
            verificationCertStr = removeSpaces(getHeaderField("Originator-Certificate"));
            if (verificationCertStr.length() > 0) {
                if (encrypted)
                    signed = true;
                else throw new ArchiveException("Bad header: too many certificates");
            }
        }

        if (signed) {
            byte[] derCertBytes = null;
            byte[] encoded = Util.toASCIIBytes(verificationCertStr);
            try {
                encoded = Util.Base64Decode(encoded);
            } catch(Base64Exception ex) {
                throw new ArchiveException("Could not decode originator verification certificate", ex);
            }

            try {
                verificationCertificate = new X509Certificate(encoded);
            } catch(CertificateException ex) {
                verificationCertificate = null;
                throw new ArchiveException("Badly encoded certificate in PEM header", ex);
            }

            // MIC-Info is looked up only after the certificate, because position has already moved
            // past it. Its last comma-separated part is base64-decoded into the raw signature that
            // decryptSignature later processes.
            keyInfo = getHeaderField("MIC-Info");

            if (keyInfo.length() == 0)
                throw new ArchiveException("Message header is corrupt: message is signed but missing the MIC-Info header.");

            // skip past the algorithm
            int index1 = keyInfo.lastIndexOf(',');

            encoded = null;
            try {
                encoded = Util.Base64Decode(Util.toASCIIBytes(removeSpaces(keyInfo.substring(index1 + 1))));
            } catch(Base64Exception ex) {
                throw new ArchiveException("Could not decode signature", ex);
            }	    

            this.signature = encoded;
        }



        if (encrypted) {
            String recipientId = getHeaderField("Recipient-ID-Asymmetric");
            recipientId = removeSpaces(recipientId);
            // Pairs each Recipient-ID-Asymmetric with the Key-Info that follows it. The loop ends
            // when no further recipient field is found, because getHeaderField then returns "". A
            // repeated recipient ID overwrites the earlier entry.
            while (recipientId.length() > 0) {
                keyInfo = getHeaderField("Key-Info");

                byte[] encoded = null;

                // skip the key name part
                int index1 = keyInfo.lastIndexOf(',');
                try {
                    encoded = Util.Base64Decode(Util.toASCIIBytes(removeSpaces(keyInfo.substring(index1 + 1))));
                } catch(Base64Exception ex) {
                    throw new ArchiveException("Could not decode Key-Info field", ex);
                }

                recipientKeyInfo.put(recipientId, encoded);

                recipientId = removeSpaces(getHeaderField("Recipient-ID-Asymmetric"));
            }
        }


        // Compression is optional: a missing field leaves compressed false, and when the field is
        // present only CM-1 is accepted.
        protectionType = getHeaderField("Compress-Info");
        if (protectionType.length() > 0) {
            if (!protectionType.equals("CM-1"))
                throw new ArchiveException("Bad header: Unknown compression method " + protectionType +
                                           ", the only valid compression method is CM-1");
            compressed = true;
        }

        options.setEncrypted(encrypted);
        options.setSigned(signed);
        options.setCompressed(compressed);
    }

    void setBase64Encoded(boolean base64) {
        options.setBase64Encoded(base64);
    }

    /**
     * Stores the stream and header length; nothing is read until parseHeader runs.
     */
    PemParsedHeader(InputStream input, int headerLength) {
        this.headerLength = headerLength;
        this.input = input;
        options = new PemOptions();
        recipientKeyInfo = new Hashtable();
    }
}
