package iaik.ixsil.exceptions;

/**
 * Exception that may occur while loading keys.
 * 
 */
public class KeyProviderException extends IXSILException {

    /**
     * Default constructor for this <code>KeyProviderException</code> instance.
     */
    public KeyProviderException() {
        // The message is the fixed default, and getMessageId returns its placeholder.
        super();
    }
    // end KeyProviderException()


    /**
     * Constructs a new <code>KeyProviderException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public KeyProviderException(String messageId, Object messageArguments[]) {
        // Arguments replace the placeholders in the bundle text for messageId.
        super(messageId, messageArguments);
    }
    // end KeyProviderException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>KeyProviderException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public KeyProviderException(String messageId) {
        // The bundle text is kept literally, with no MessageFormat step.
        super(messageId);
    }
    // end KeyProviderException(String messageId)


    /**
     * Creates an <code>KeyProviderException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public KeyProviderException(Throwable wrappedThrowable) {
        // Only the default message. The cause is printed after this trace.
        super(wrappedThrowable);
    }
    // end KeyProviderException(Throwable wrappedThrowable)

    /**
     * Creates an <code>KeyProviderException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public KeyProviderException(String messageId, Throwable wrappedThrowable) {
        // The message is fixed when built. A later init does not change it.
        super(messageId, wrappedThrowable);
    }
    // end KeyProviderException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>KeyProviderException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public KeyProviderException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments first, then chains the throwable.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end KeyProviderException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
