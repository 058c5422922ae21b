package iaik.security.smime;

import java.util.Hashtable;
import java.util.Map;

/**
 * This class holds various default parameters that are used
 * by different classes (e.g. SMimeBodyPart) to work.
 *
 */
public class SMimeParameters {
    /**
     * Per-thread canonicalizers keyed by Thread. An entry stays until that same thread calls
     * deregisterCanonicalizer.
     */
    private static final Map canonicalizers = new Hashtable();;
    static Canonicalizer canonicalizer = new DefaultCanonicalizer();;

    /** The content type used for MimeTypes like PkcsMimeEncrypted */
    static String mimeContentType = "x-pkcs7-mime";
    
    /** The content type for signature content like PkcsMimeSigned */
    static String signatureContentType = "application/x-pkcs7-signature";
    
    /** The content type for CMC requests */
    static String pkcs10ContentType = "x-pkcs10";
    
    /**
     * The thread's own canonicalizer wins. Otherwise the global one set with setCanonicalizer is
     * used.
     */
    static Canonicalizer currentCanonicalizer() {
        Object value= (Canonicalizer)canonicalizers.get(Thread.currentThread());
        if(value==null) {
            return canonicalizer;
        }
        return (Canonicalizer)value;
    }

    /** 
     * Deregister a Canonicalizer from the current Thread.
     * After deregistering a canonicalizer, it is no longer used for
     * further signature processing.
     */
    public static void deregisterCanonicalizer() {
        canonicalizers.remove(Thread.currentThread());
    }
    
    /** 
     * Register a Canonicalizer implementation for the current Thread.
     * After registering a canonicalizer, it is used for
     * all further signature processing untill deregistering it
     * again.
     */
    public static void registerCanonicalizer(Canonicalizer canonicalizer) {
        // Null is ignored, so it cannot be used to clear a registration. Use
        // deregisterCanonicalizer for that.
        if(canonicalizer==null) {
            return;
        }
        canonicalizers.put(Thread.currentThread(), canonicalizer);
    }
    
    /** 
     * Set a Canonicalizer implementation.
     * The given canonicalizer is used for all further signature
     * processing.
     */
    public static void setCanonicalizer(Canonicalizer canonicalizer) {
        // Null is ignored, so a global canonicalizer is always present.
        if(canonicalizer==null) {
            return;
        }
        SMimeParameters.canonicalizer=canonicalizer;
    }
    
    /** is the new content type in use? */
    static boolean newContentTypes = false;
    /** Test if the new (official) content types are in use. */
    public static boolean getNewContentTypes(){
        return newContentTypes;
    }
    
    /** Use the new (official) content types instead of
     * the depricated "x-pkcs" ones
     * @param use true to use new pkcs types
     */
    public static void useNewContentTypes(boolean use){
        // Switches all three content types together. mimeContentType and pkcs10ContentType carry
        // no "application/" prefix, while signatureContentType does.
        newContentTypes = use;
        if (use) {
            mimeContentType = "pkcs7-mime";
            signatureContentType = "application/pkcs7-signature";
            pkcs10ContentType = "pkcs10";
        } else {
            mimeContentType = "x-pkcs7-mime";
            signatureContentType = "application/x-pkcs7-signature";
            pkcs10ContentType = "x-pkcs10";
        }

    }
    
    SMimeParameters() {
    }
}
