package iaik.ixsil.exceptions;

/**
 * Exception that may occur while trust managing.
 * 
 */
public class X509TrustManagerException extends IXSILException {

    /**
     * Default constructor for this <code>X509TrustManagerException</code> instance.
     */
    public X509TrustManagerException() {
        // Default text, and getMessageId reports the placeholder since no id is set.
        super();
    }
    // end X509TrustManagerException()


    /**
     * Constructs a new <code>X509TrustManagerException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public X509TrustManagerException(String messageId, Object messageArguments[]) {
        // The bundle pattern for messageId is filled with the arguments by MessageFormat.
        super(messageId, messageArguments);
    }
    // end X509TrustManagerException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>X509TrustManagerException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public X509TrustManagerException(String messageId) {
        // The bundle text is used verbatim. An unknown id gives "No exception message found.".
        super(messageId);
    }
    // end X509TrustManagerException(String messageId)


    /**
     * Creates an <code>X509TrustManagerException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public X509TrustManagerException(Throwable wrappedThrowable) {
        // Checked exception carrying only the default message. The wrapped throwable follows this
        // trace.
        super(wrappedThrowable);
    }
    // end X509TrustManagerException(Throwable wrappedThrowable)

    /**
     * Creates an <code>X509TrustManagerException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public X509TrustManagerException(String messageId, Throwable wrappedThrowable) {
        // The id is resolved before the throwable is chained.
        super(messageId, wrappedThrowable);
    }
    // end X509TrustManagerException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>X509TrustManagerException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public X509TrustManagerException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments and stores the throwable.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end X509TrustManagerException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
