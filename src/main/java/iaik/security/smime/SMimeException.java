package iaik.security.smime;

import iaik.pkcs.PKCSException;

/**
 * Signals a problem on the S/MIME API layer  
 * (building a message, creating signature, ...).
 *
 */
public class SMimeException extends PKCSException {
    /**
     * A subclass of PKCSException, so PKCSException handlers catch it too.
     */
    public SMimeException(String msg) {
        super(msg);
    }
    
    public SMimeException() {
        super();
    }
}
