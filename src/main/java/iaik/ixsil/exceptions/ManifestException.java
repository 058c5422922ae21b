package iaik.ixsil.exceptions;

/**
 * Exception that may occur while processing manifests.
 * 
 */
public class ManifestException extends IXSILException {

    /**
     * Default constructor for this <code>ManifestException</code> instance.
     */
    public ManifestException() {
        // Default text and no id. getMessageId reports its placeholder.
        super();
    }
    // end ManifestException()


    /**
     * Constructs a new <code>ManifestException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public ManifestException(String messageId, Object messageArguments[]) {
        // ManifestImpl uses this form for "Manifest.05", passing a one-based reference position as
        // {0}.
        super(messageId, messageArguments);
    }
    // end ManifestException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>ManifestException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public ManifestException(String messageId) {
        // The bundle text is used as is. ManifestImpl raises "Manifest.01", "Manifest.02" and
        // "Manifest.04" this way.
        super(messageId);
    }
    // end ManifestException(String messageId)


    /**
     * Creates an <code>ManifestException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public ManifestException(Throwable wrappedThrowable) {
        // Default message only. The wrapped throwable follows this trace in printStackTrace.
        super(wrappedThrowable);
    }
    // end ManifestException(Throwable wrappedThrowable)

    /**
     * Creates an <code>ManifestException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public ManifestException(String messageId, Throwable wrappedThrowable) {
        // ManifestImpl's parse path uses this form for "Manifest.03", chaining the original
        // failure.
        super(messageId, wrappedThrowable);
    }
    // end ManifestException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>ManifestException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public ManifestException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // ManifestImpl uses this form for "Manifest.05" with the failing reference's position and
        // cause.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end ManifestException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
