package iaik.ixsil.exceptions;

/**
 * Exception that may occur while handling URIs.
 * 
 */
public class URIException extends IXSILException {

    /**
     * Default constructor for this <code>URIException</code> instance.
     */
    public URIException() {
        // Fixed default text, with no message id stored.
        super();
    }
    // end URIException()


    /**
     * Constructs a new <code>URIException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public URIException(String messageId, Object messageArguments[]) {
        // Applies the arguments to the bundle pattern for messageId with MessageFormat.
        super(messageId, messageArguments);
    }
    // end URIException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>URIException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public URIException(String messageId) {
        // The bundle text becomes the message as is.
        super(messageId);
    }
    // end URIException(String messageId)


    /**
     * Creates an <code>URIException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public URIException(Throwable wrappedThrowable) {
        // Checked exception with the default message. The cause follows in printStackTrace.
        super(wrappedThrowable);
    }
    // end URIException(Throwable wrappedThrowable)

    /**
     * Creates an <code>URIException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public URIException(String messageId, Throwable wrappedThrowable) {
        // The message is fixed when built. A later init has no effect on it.
        super(messageId, wrappedThrowable);
    }
    // end URIException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>URIException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public URIException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments, then chains the throwable.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end URIException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
