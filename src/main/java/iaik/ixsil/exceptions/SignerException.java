package iaik.ixsil.exceptions;

/**
 * Exception that may occur while signing.
 * 
 */
public class SignerException extends SignatureHandlerException {

    /**
     * Default constructor for this <code>SignerException</code> instance.
     */
    public SignerException() {
        // Default message and no id.
        super();
    }
    // end SignerException()


    /**
     * Constructs a new <code>SignerException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public SignerException(String messageId, Object messageArguments[]) {
        // As a SignatureHandlerException, this is also caught by handlers for that base type.
        super(messageId, messageArguments);
    }
    // end SignerException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>SignerException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public SignerException(String messageId) {
        // Bundle text is taken unformatted. An unknown id gives the fallback text.
        super(messageId);
    }
    // end SignerException(String messageId)


    /**
     * Creates an <code>SignerException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignerException(Throwable wrappedThrowable) {
        // Only the default message. The wrapped throwable is printed after this trace.
        super(wrappedThrowable);
    }
    // end SignerException(Throwable wrappedThrowable)

    /**
     * Creates an <code>SignerException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignerException(String messageId, Throwable wrappedThrowable) {
        // The id is resolved before the throwable is stored.
        super(messageId, wrappedThrowable);
    }
    // end SignerException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>SignerException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignerException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments and chains the throwable.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end SignerException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
