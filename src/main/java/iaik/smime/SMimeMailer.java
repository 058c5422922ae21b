/*
 * Builds and sends an S/MIME encrypted mail on top of SmtpMailer. Each address added with a
 * certificate also gets a key-transport recipient info. sendMail writes the headers, the extra
 * fields and the body into a buffer and encrypts that buffer as enveloped data with the chosen
 * algorithm and key length. It then base64-encodes the result as the outer text, adds the outer
 * MIME headers and passes everything to the parent's sendMail. toString reads contentEncryption,
 * so setEncryption must be called before it.
 */
package iaik.smime;

import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * S/MIME encrypts a mail message.
 */
public class SMimeMailer extends SmtpMailer {

    public static final int SIGNED_AND_ENCRYPTED = 3;

    public static final int SIGNED = 2;

    public static final int ENCRYPTED = 1;

    /**
     * Zero matches none of the type constants, so toString prints "undefined" and sendMail rejects
     * it.
     */
    int mailType = 0;

    /**
     * Holds one recipient info per address added with a certificate, in call order, and is created
     * in the constructor.
     */
    Vector recipientInfos;

    X509Certificate[] certificates;

    /**
     * These lines go inside the encrypted content because addAdditionalField is overridden below;
     * addDate also lands here.
     */
    Vector additionalFields = new Vector();

    SignerInfo signerInfo;

    int keyLength;

    /**
     * Used only for the Message-ID bytes, and filled with the default instance in sendMail if it
     * is still unset.
     */
    SecureRandom secureRandom;

    AlgorithmID contentEncryption;

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("S/MIME EMail type: ");
        switch (mailType) {
        case SIGNED_AND_ENCRYPTED:
            buffer.append("SIGNED_AND_ENCRYPTED\n");
            break;
        case ENCRYPTED:
            buffer.append("ENCRYPTED\n");
            break;
        case SIGNED:
            buffer.append("SIGNED\n");
            break;
        default:
            buffer.append("undefined\n");
        }

        buffer.append("Content encryption algorithm: ");
        buffer.append(contentEncryption.getName() + "\n");
        buffer.append("Key length [bits]: " + keyLength + "\n\n");

        buffer.append(super.toString());

        return buffer.toString();
    }

    public boolean sendMail() throws SmtpException {

        try {
            SMimeEncrypted smime;
            ByteArrayOutputStream bos;

            // Only ENCRYPTED is handled; any other type throws, and that exception is rewrapped by
            // the catch below.
            switch (mailType) {
            case ENCRYPTED:
                bos = new ByteArrayOutputStream();
                PrintWriter writer = new PrintWriter(bos, true);

                // The order of headers, then extra fields, then body forms the inner message that
                // gets encrypted.
                writeHeaders(writer);
                for (int i = 0; i < additionalFields.size(); i++) {
                    writer.println(additionalFields.elementAt(i));
                }

                writeBody(writer);

                smime = new SMimeEncrypted(new ByteArrayInputStream(bos
                        .toByteArray()), contentEncryption, keyLength);

                // Copies the Vector in insertion order, so recipient infos match the order in
                // which addresses were added.
                RecipientInfo[] recipients = new RecipientInfo[recipientInfos
                        .size()];
                recipientInfos.copyInto(recipients);
                smime.setRecipientInfos(recipients);
                break;

            default:
                throw new SmtpException(
                        "At this time only SMIME_ENCRYPTED is implemented.");
            }

            if (secureRandom == null) {
                secureRandom = Entrust.getDefaultSecureRandomInstance();
            }

            bos = new ByteArrayOutputStream();
            smime.writeTo(bos);

            // The DER enveloped data is base64-encoded to become the parent's plain text body.
            byte[] buffer = Util.Base64Encode(bos.toByteArray());
            super.setText(new String(buffer));

            // to get the header right: Content-Type: application
            // /x-pkcs7-mime; smime-type=enveloped-data; name="smime.p7m"
            // Content-Transfer-Encoding: base64
            // Content-Disposition: attachment; filename="smime.p7m"
            byte[] messageID = new byte[10];
            secureRandom.nextBytes(messageID);
            // Ten random bytes are turned into text by Util.toString to make the Message-ID.
            String id = Util.toString(messageID);
            // super.addAdditionalField is called so these headers go to the parent's outer header
            // list rather than the inner list overridden here.
            super.addAdditionalField("Message-ID: <" + id + ">");
            super.addAdditionalField("MIME-Version: 1.0");
            super.addAdditionalField("Content-Type: "
                    + "application/x-pkcs7-mime;" + " smime-type="
                    + "enveloped-data;");
            // A line starting with a tab continues the previous header field by folding.
            super.addAdditionalField("\tname=\"smime.p7m\"");
            super.addAdditionalField("Content-Transfer-Encoding: base64");
            super.addAdditionalField("Content-Disposition: attachment;");
            super.addAdditionalField("\tfilename=\"smime.p7m\"");

            return super.sendMail();
        } catch (NoSuchAlgorithmException e) {
            throw new SmtpException("Encryption Error: " + e.getMessage());
        } catch (Exception e) {
            throw new SmtpException("Encryption Error: " + e.getMessage());
        }
    }

    /**
     * 
     * @param secureRandom
     *            The secureRandom to set.
     */
    public void setSecureRandom(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    public void setEncryption(AlgorithmID contentEncryption, int keyLength) {
        this.contentEncryption = contentEncryption;
        this.keyLength = keyLength;

    }

    public void addDate(Date date) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Date: ");
        // The format uses the default locale for day and month names and the default time zone.
        DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
        buffer.append(dateFormat.format(date));

        // time zone: the offset at that date, daylight saving included, in minutes, written as
        // hours and minutes; one hour gives "+0100".
        int timeZoneOffset = dateFormat.getTimeZone().getOffset(date.getTime()) / 60000;
        buffer.append(timeZoneOffset < 0 ? " -" : " +");
        // For an offset of -330 minutes: -330/60 is -5, times 100 is -500; -330%60 is -30; the sum
        // -530 gives abs "530", which is padded to " -0530".
        String timeZone = String.valueOf(Math.abs(timeZoneOffset / 60 * 100 + timeZoneOffset % 60));

        int timeZoneLength = timeZone.length();
        // Left-pads with zeros to four digits; an offset of 0 gives "0", which becomes "+0000".
        while (timeZoneLength++ < 4) {
            buffer.append("0");
        }
        buffer.append(timeZone);
        addAdditionalField(buffer.toString());
    }

    public void addDate() {
        addDate(new Date());
    }

    public void addAdditionalField(String field) {
        additionalFields.addElement(field);
    }

    /**
     * Adds the address through the parent and a recipient info built from the certificate and
     * key-encryption algorithm, so this recipient can unwrap the content key.
     */
    public void addBcc(String name, String email, X509Certificate certificate,
            AlgorithmID keyEncryption) {
        addBcc(name, email);

        KeyTransRecipientInfo keyTransRecipientInfo = new KeyTransRecipientInfo(
                certificate, keyEncryption);
        recipientInfos.addElement(keyTransRecipientInfo);
    }

    public void addCc(String name, String email, X509Certificate certificate,
            AlgorithmID keyEncryption) {
        addCc(name, email);

        KeyTransRecipientInfo keyTransRecipientInfo = new KeyTransRecipientInfo(
                certificate, keyEncryption);
        recipientInfos.addElement(keyTransRecipientInfo);
    }

    public void addTo(String name, String email, X509Certificate certificate,
            AlgorithmID keyEncryption) {
        addTo(name, email);

        KeyTransRecipientInfo keyTransRecipientInfo = new KeyTransRecipientInfo(
                certificate, keyEncryption);
        recipientInfos.addElement(keyTransRecipientInfo);
    }

    /**
     * The sender is added as a key-transport recipient too, so the sent content key is also
     * wrapped for the sender's certificate.
     */
    public void setFrom(String name, String email,
            X509Certificate certificate, AlgorithmID keyEncryption) {
        setFrom(name, email);

        KeyTransRecipientInfo keyTransRecipientInfo = new KeyTransRecipientInfo(
                certificate, keyEncryption);
        recipientInfos.addElement(keyTransRecipientInfo);
    }

    /**
     * mailType is stored unchecked; only the value 1 (ENCRYPTED) lets sendMail succeed.
     */
    public SMimeMailer(String smtpServer, int mailType) {
        super(smtpServer);
        this.mailType = mailType;
        recipientInfos = new Vector();
    }
}
