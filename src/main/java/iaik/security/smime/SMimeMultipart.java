/*
 * Multipart that SMimeBodyPart requires as multipart content; checkParts lets a signing body part
 * reject children that are not SMimeBodyParts.
 */
package iaik.security.smime;

import java.util.Enumeration;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SMimeMultipart extends MimeMultipart {

    /**
     * Throws on the first part that is not an SMimeBodyPart; an empty multipart passes.
     */
    void checkParts() throws MessagingException {
        Enumeration parts=super.parts.elements();
        
        while(parts.hasMoreElements()) {
            MimeBodyPart part = (MimeBodyPart) parts.nextElement();
            if(!(part instanceof SMimeBodyPart)) {
                throw new MessagingException(
                    "Please use SMimeBodyPart instead of MimeBodyPart!");
            }
        }
    }
    
    protected void updateHeaders() throws MessagingException {

        // do default processing
        super.updateHeaders();
    }

    public SMimeMultipart(String s) {
        super(s);
    }

    public SMimeMultipart(DataSource ds)
        throws MessagingException {
        super(ds);
    }

    public SMimeMultipart() {
        super();
    }
 
}
