/*
 * Writes a MIME body part for S/MIME. When a signer is attached, the written bytes also pass
 * through a message digest, and the resulting hash is handed back to the signer. Otherwise the
 * output is only canonicalized, using the thread's canonicalizer from SMimeParameters or else the
 * global default. Multipart content must be an SMimeMultipart, and with a signer each of its parts
 * must be an SMimeBodyPart.
 */
package iaik.security.smime;

import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMimeBodyPart extends MimeBodyPart {
    
    /**
     * Receives the digest at the end of writeTo; when it is null the part is canonicalized but not
     * digested.
     */
    JMailSMimeSigned signer;
        
    // when disabled, the part is written without canonicalization or digesting
    boolean smimeEnabled=true;
    boolean writing=false;
    
    public void writeTo(OutputStream os) throws MessagingException, IOException {

        writing=true;

        MessageDigest md=null;
        DigestOutputStream dos=null;

        if(!smimeEnabled) {
            super.writeTo(os);
            return;
        }

        String type=getContentType();

        // Only multipart types are checked, and a plain MimeMultipart is rejected so that nested
        // parts are also written through SMimeBodyPart.
        if(type!=null && type.startsWith("multipart")) {
            Object content = super.dh.getContent();

            if(content instanceof MimeMultipart) {
                if(!(content instanceof SMimeMultipart)) {
                    throw new MessagingException(
                            "Please use SMimeMultipart instead of MimeMultipart!");
                }
                if(signer!=null) {
                    ((SMimeMultipart)content).checkParts();
                }
            }
        }
        
        try {
            if (signer==null){
                // no sign operation -> just canonicalize
                // and write the data
                String encoding=getEncoding();
                super.writeTo(SMimeParameters.currentCanonicalizer().
                    canonicalizeOutputStream(new BufferedOutputStream(os),type,encoding));
            } else {
                // The digest is first requested from a specific provider. Any failure there falls
                // back to the default lookup, and a failure of that lookup is rewrapped below.
                try {
                    md=MessageDigest.getInstance(
                        signer.digestAlgorithm.getImplementationName(),"Entrust");
                }catch(Exception ignore) {
                    md=MessageDigest.getInstance(signer.digestAlgorithm.getImplementationName());
                }

                if(type!=null && type.startsWith("multipart")) {
                    // multipart content is digested without canonicalization
                    super.writeTo(new DigestOutputStream(new BufferedOutputStream(os),md));
                } else {
                    String encoding=getEncoding();
                    dos=new DigestOutputStream(new BufferedOutputStream(os),md);
                    super.writeTo(SMimeParameters.currentCanonicalizer().canonicalizeOutputStream(
                            dos, type, encoding));
                }
                // digest() returns the hash of everything written through the DigestOutputStream;
                // the signer stores it under its own digest algorithm.
                byte[] digestData=md.digest();
                signer.setMessageDigest(signer.digestAlgorithm, digestData);
            }
        } catch(GeneralSecurityException ex) {
            throw new InternalErrorException(ex);
        }
    }

    /**
     * Only this constructor attaches a signer. Parts built by the others are canonicalized on
     * write but never digested.
     */
    public SMimeBodyPart(DataHandler dh, JMailSMimeSigned signer) {
        super();
        this.signer=signer;
        super.dh=dh;
    }

    public SMimeBodyPart(InternetHeaders headers, byte[] content)
    throws MessagingException {
        super(headers,content);
    }

    public SMimeBodyPart() {
        super();
    }
    
}
