package iaik.smime;

import java.util.Hashtable;
import java.util.Map;

/**
 * This class contains a set of parameters to control the S/MIME API: the
 * canonicalizer in use and the names of the content types.
 */
public class SMimeParameters {

	/**
	 * Maps a Thread to its Canonicalizer. An entry stays until that thread calls
	 * deregisterCanonicalizer.
	 */
	private static final Map threadCanonicalizers;

	/* default value is the default canonicalizer */
	static Canonicalizer canonicalizer = new DefaultCanonicalizer();

	/**
	 * These initial values must equal the set chosen by useNewContentTypes(true), because
	 * newContentTypes starts as true.
	 */
	static String pkcs10ContentType = "pkcs10";

	static String signatureContentType = "application/pkcs7-signature";

	static String mimeContentType = "pkcs7-mime";

	static boolean newContentTypes = true;

	static {
		threadCanonicalizers = new Hashtable();
	}

	SMimeParameters() {
	}

	/**
	 * Falls back to the default canonicalizer when the current thread has registered none.
	 */
	static Canonicalizer getThreadCanonicalizer() {
		Canonicalizer canonicalizer =
			(Canonicalizer) threadCanonicalizers.get(Thread.currentThread());
		if (canonicalizer == null)
			return SMimeParameters.canonicalizer;
		else
			return canonicalizer;
	}

	/**
	 * Removes the canonicalizer registered for the current thread, so that the
	 * default canonicalizer is used for this thread again.
	 */
	public static void deregisterCanonicalizer() {
		threadCanonicalizers.remove(Thread.currentThread());
	}

	/**
	 * Registers the given canonicalizer for the current thread. A
	 * <code>null</code> value is ignored.
	 * 
	 * @param canonicalizer the thread's canonicalizer.
	 */
	public static void registerCanonicalizer(Canonicalizer canonicalizer) {
		if (canonicalizer == null) {
			return;
		}
		// Only the calling thread's entry is replaced. Other threads keep theirs.
		threadCanonicalizers.put(Thread.currentThread(), canonicalizer);
	}

	/**
	 * Sets the new default canonicalizer, used for threads that have no
	 * canonicalizer registered. No error is created when a <code>null</code>
	 * value is given, but the previous default canonicalizer is kept.
	 * 
	 * @param canonicalizer the new default canonicalizer
	 */
	public static void setCanonicalizer(Canonicalizer canonicalizer) {
		if (canonicalizer != null)
			SMimeParameters.canonicalizer = canonicalizer;
	}

	/**
	 * Returns whether the new content types are used.
	 * 
	 * @return whether new content types are used
	 */
	public static boolean getNewContentTypes() {
		return newContentTypes;
	}

	/**
	 * Switch between new and old (x-prefixed) content types.
	 * The new content types are used by default.
	 * 
	 * @param useNew whether new content types should be used.
	 */
	public static void useNewContentTypes(boolean useNew) {
		// The three names always switch together, between the plain and the x-prefixed forms.
		newContentTypes = useNew;
		if (newContentTypes) {
			mimeContentType = "pkcs7-mime";
			signatureContentType = "application/pkcs7-signature";
			pkcs10ContentType = "pkcs10";
		} else {
			mimeContentType = "x-pkcs7-mime";
			signatureContentType = "application/x-pkcs7-signature";
			pkcs10ContentType = "x-pkcs10";
		}
	}

};
