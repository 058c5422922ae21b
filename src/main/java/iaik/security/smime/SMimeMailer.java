package iaik.security.smime;

import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 *
 * This class allows to send S/MIME (Secure Multipurpose Internet Mail
 * Extension) E-Mail messages. You have to set the Message type
 * via the constructor. Then you have to fill the recipient lists with
 * entries, together with the recipients' encryption certificates,
 * set the encryption algorithm and provide the text of the body.
 * After that you can send the mail via the sendMail() method.
 * At this time only ENCRYPTED messages are supported.
 *
 */

public class SMimeMailer extends SmtpMailer {

    /**
     * If this is null, the default SecureRandom is created on the first send.
     */
    SecureRandom random;
    int mode=0;
    int keyLength;
    AlgorithmID encryptionAlgorithm;
    Vector recipientInfos;
    Vector additionalFields=new Vector();

    /** The content should be signed and encrypted. */
    public static final int SIGNED_AND_ENCRYPTED=3;
    /** The content should be signed. */
    public static final int SIGNED=2;
    /** The content should be encrypted. */
    public static final int ENCRYPTED=1;

    /**
     * Formats the current configuration parameters of the Mailer into
     * one string and returns it for display.
     *
     * @return a string representation of the current settings.
     */
    public String toString() {
        // setEncryption must have been called first, because the algorithm name is read without a
        // null check.
        StringBuffer sb=new StringBuffer();
        sb.append("S/MIME EMail type: ");
        switch(mode) {
            case SIGNED:
                sb.append("SIGNED\n");
                break;
            case ENCRYPTED:
                sb.append("ENCRYPTED\n");
                break;
            case SIGNED_AND_ENCRYPTED:
                sb.append("SIGNED_AND_ENCRYPTED\n");
                break;
            default:
                sb.append("undefined\n");
        }
        sb.append("Content encryption algorithm: ");
        sb.append(encryptionAlgorithm.getName()+"\n");
        sb.append("Key length [bits]: "+keyLength+"\n\n");
        sb.append(super.toString());

        return sb.toString();
    }

    /**
     * Encrypts the headers, additional fields and body for all
     * recipients and sends the result as an S/MIME enveloped message.
     */
    public boolean sendMail() throws SmtpException {
        try {
            if(mode==ENCRYPTED) {
                ByteArrayOutputStream bos=new ByteArrayOutputStream();
                PrintWriter writer=new PrintWriter(bos,true);


                // The inner message is the headers, the fields from this class's
                // addAdditionalField and addDate, then the body. All of it is encrypted.
                writeHeaders(writer);
                for(int i=0; i<additionalFields.size(); i++) {
                    writer.println(additionalFields.elementAt(i));
                }
                writeBody(writer);

                // The content key is generated here, before the collected RecipientInfos are
                // attached.
                SMimeEncrypted encrypted=new SMimeEncrypted(bos.toByteArray(),
                    encryptionAlgorithm,keyLength);

                
                RecipientInfo[] recipients=new RecipientInfo[recipientInfos.size()];
                recipientInfos.copyInto(recipients);
                encrypted.setRecipientInfos(recipients);
                
                if(random==null) {
                    random=Entrust.getDefaultSecureRandomInstance();
                }
                // The body is replaced by the base64 DER ContentInfo.
                setText(Util.toASCIIString(Util.Base64Encode(encrypted.toByteArray())));

                // Ten random bytes give the Message-ID a different value on each send.
                byte[] r=new byte[10];
                random.nextBytes(r);
                String randomName=Util.toString(r);

                // super.addAdditionalField puts these into the outer, unencrypted header. The
                // overriding addAdditionalField of this class would place them inside the
                // encrypted part.
                super.addAdditionalField("Message-ID: <"+randomName+">");
                super.addAdditionalField("MIME-Version: 1.0");
                super.addAdditionalField("Content-Type: application/x-pkcs7-mime;");
                super.addAdditionalField("\tname=\"smime.p7m\"");
                super.addAdditionalField("Content-Transfer-Encoding: base64");
                super.addAdditionalField("Content-Disposition: attachment;");
                super.addAdditionalField("\tfilename=\"smime.p7m\"");
                return super.sendMail();
            } else {
                // Any mode other than ENCRYPTED is rejected here, including SIGNED and
                // SIGNED_AND_ENCRYPTED.
                throw new SmtpException("At this time only SMIME_ENCRYPTED is implemented.");
            }

        } catch (NoSuchAlgorithmException nsax) {
            throw new SmtpException("Encryption Error: "+nsax.getMessage());
        } catch (SMimeException sx) {
            throw new SmtpException("Encryption Error: "+sx.getMessage());
        }
    }

    /**
     * Set a SecureRandom instance for encryption processes.
     * If none is set, the default instance is used.
     */
    public void setSecureRandom(SecureRandom random) {
        this.random=random;
    }

    /**
     * Set the content encryption algorithm (RC2-CBC, DES-CBC or DES-EDE3-CBC)
     * and the key length in bits.
     */
    public void setEncryption(AlgorithmID encryptionAlgorithm, int keyLength) {
        this.encryptionAlgorithm=encryptionAlgorithm;
        this.keyLength=keyLength;
    }

    /**
     * Set a Date for the mail header.
     */
    public void addDate(java.util.Date date) {
        // Builds the "Date:" line with a numeric zone offset from the default time zone, daylight
        // saving included. It goes into the encrypted inner header.
        StringBuffer sb=new StringBuffer();

        sb.append("Date: ");
        DateFormat format=new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
        sb.append(format.format(date));

        // For example, +90 minutes gives 1*100+30 = 130, written as " +0130". -90 minutes gives
        // -1*100-30 = -130, written as " -0130".
        int minutes=format.getTimeZone().getOffset(date.getTime())/60000;
        int offset=(minutes/60)*100+minutes%60;
        sb.append(offset<0 ? " -" : " +");

        String diff=String.valueOf(Math.abs(offset));

        // ensure 4 characters nnnn
        int i=diff.length();
        // Left-pads to four digits, e.g. "130" becomes "0130".
        while(i++<4) {
            sb.append("0");
        }
        sb.append(diff);

        addAdditionalField(sb.toString());

    }

    /**
     * @see #addDate(Date date)
     */
    public void addDate() {
        addDate(new Date());
    }

    /**
     * Allows to add individual additional header fields.
     *
     * @param fieldName the complete header line to add
     */
    public void addAdditionalField(String fieldName) {
        // Lines collected here are written inside the encrypted content, not into the outer
        // header.
        additionalFields.addElement(fieldName);
    }

    /**
     * This method adds a Blind Carbon Copy recipient to the recipient Array.
     * It also adds a RecipientInfo for the recipient's certificate.
     *
     * @param emailAddress the recipients e-maill address.
     * @param fullName the recipients name.
     * @param encryptionCert the recipients encryption certificate
     * @param keyEncryptionAlgorithm assuming an RSA encryption/signing/key encryption
     * 	certificate, the algorithm to be used for encrypting the symmetric session key
     *	with the recipients public key. 
     */
    public void addBcc(String emailAddress, String fullName,
    X509Certificate encryptionCert,
    AlgorithmID keyEncryptionAlgorithm) {
        // The RecipientInfo is created before the address is added. An unavailable algorithm then
        // throws IllegalArgumentException with no address recorded, so addresses and
        // RecipientInfos stay in step.
        try {
            recipientInfos.addElement(new RecipientInfo(encryptionCert,
                    keyEncryptionAlgorithm));
        } catch(NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("Key encryption algorithm not available: "+ex.getMessage());
        }
        addBcc(emailAddress, fullName);
    }

    /**
     * This method adds a Carbon Copy recipient to the recipient Array.
     * It also adds a RecipientInfo for the recipient's certificate.
     *
     * @param emailAddress the recipients e-maill address.
     * @param fullName the recipients name.
     * @param encryptionCert the recipients encryption certificate
     * @param keyEncryptionAlgorithm assuming an RSA encryption/signing/key encryption
     * 	certificate, the algorithm to be used for encrypting the symmetric session key
     *	with the recipients public key. 
     */
    public void addCc(String emailAddress, String fullName,
    X509Certificate encryptionCert,
    AlgorithmID keyEncryptionAlgorithm) {

        // As in addBcc, the RecipientInfo comes first, so a failure leaves the address lists
        // untouched.
        try {
            recipientInfos.addElement(new RecipientInfo(encryptionCert,
                    keyEncryptionAlgorithm));
        } catch(NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("Key encryption algorithm not available: "+ex.getMessage());
        }

        addCc(emailAddress, fullName);
    }

    /**
     * This method adds a recipient to the recipient Array.
     * It also adds a RecipientInfo for the recipient's certificate.
     *
     * @param emailAddress the recipients e-maill address.
     * @param fullName the recipients name.
     * @param encryptionCert the recipients encryption certificate
     * @param keyEncryptionAlgorithm assuming an RSA encryption/signing/key encryption
     * 	certificate, the algorithm to be used for encrypting the symmetric session key
     *	with the recipients public key. 
     */
    public void addTo(String emailAddress, String fullName,
    X509Certificate encryptionCert,
    AlgorithmID keyEncryptionAlgorithm) {

        // As in addBcc, the RecipientInfo comes first, so a failure leaves the address lists
        // untouched.
        try {
            recipientInfos.addElement(new RecipientInfo(encryptionCert,
                    keyEncryptionAlgorithm));
        } catch(NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("Key encryption algorithm not available: "+ex.getMessage());
        }
        addTo(emailAddress, fullName);
    }

    /**
     * These method allows you to set the From field in the header.
     * It also adds a RecipientInfo for the sender's certificate.
     *
     * @param emailAddress the senders e-maill address.
     * @param fullName the senders name.
     * @param encryptionCert the senders encryption certificate
     * @param keyEncryptionAlgorithm assuming an RSA encryption/signing/key encryption
     * 	certificate, the algorithm to be used for encrypting the symmetric session key
     *	with the senders public key. 
     */
    public void setFrom(String emailAddress, String fullName,
    X509Certificate encryptionCert,
    AlgorithmID keyEncryptionAlgorithm) {

        // The sender also gets a RecipientInfo, so the sender can decrypt the sent message.
        try {
            recipientInfos.addElement(new RecipientInfo(encryptionCert,
                    keyEncryptionAlgorithm));
        } catch(NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("Key encryption algorithm not available: "+ex.getMessage());
        }
        setFrom(emailAddress, fullName);
    }

    /**
     * The constructor sets the Mail Host and the type of mail.
     * It can be SIGNED, ENCRYPTED or SIGNED_AND_ENCRYPTED
     * depending on what S/MIME features should be applied.
     *
     * @param mail_host the host to which the mail should be send
     * @param type the type of mail. Signed, encrypted or both combined.
     */
    public SMimeMailer(String mail_host, int type) {
        super(mail_host);
        // Any int is stored, but only ENCRYPTED can be sent.
        mode=type;
        recipientInfos=new Vector();
    }
    
}
