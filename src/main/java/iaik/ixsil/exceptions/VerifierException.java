package iaik.ixsil.exceptions;

/**
 * Exception that may occur while verifying.
 * 
 */
public class VerifierException extends SignatureHandlerException {

    /**
     * Default constructor for this <code>VerifierException</code> instance.
     */
    public VerifierException() {
        // Fixed default message with no id.
        super();
    }
    // end VerifierException()


    /**
     * Constructs a new <code>VerifierException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public VerifierException(String messageId, Object messageArguments[]) {
        // As a SignatureHandlerException, this is caught together with SignerException by handlers
        // for the base type.
        super(messageId, messageArguments);
    }
    // end VerifierException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>VerifierException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public VerifierException(String messageId) {
        // The bundle text is used without MessageFormat, so braces stay literal.
        super(messageId);
    }
    // end VerifierException(String messageId)


    /**
     * Creates an <code>VerifierException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public VerifierException(Throwable wrappedThrowable) {
        // Only the default message. The cause is printed after this trace.
        super(wrappedThrowable);
    }
    // end VerifierException(Throwable wrappedThrowable)

    /**
     * Creates an <code>VerifierException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public VerifierException(String messageId, Throwable wrappedThrowable) {
        // The message is fixed from the bundle at construction time.
        super(messageId, wrappedThrowable);
    }
    // end VerifierException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>VerifierException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public VerifierException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments, then keeps the throwable for printStackTrace.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end VerifierException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
