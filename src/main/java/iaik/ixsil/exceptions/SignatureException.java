package iaik.ixsil.exceptions;

/**
 * Exception that may occur while signing.
 * 
 */
public class SignatureException extends IXSILException {

    /**
     * Default constructor for this <code>SignatureException</code> instance.
     */
    public SignatureException() {
        // Sets the fixed default message and no id.
        super();
    }
    // end SignatureException()


    /**
     * Constructs a new <code>SignatureException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public SignatureException(String messageId, Object messageArguments[]) {
        // Arguments are applied to the bundle pattern for messageId.
        super(messageId, messageArguments);
    }
    // end SignatureException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>SignatureException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public SignatureException(String messageId) {
        // No formatting, so braces and quotes in the bundle text stay literal.
        super(messageId);
    }
    // end SignatureException(String messageId)


    /**
     * Creates an <code>SignatureException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignatureException(Throwable wrappedThrowable) {
        // This class extends IXSILException directly, so handlers for SignatureHandlerException do
        // not catch it.
        super(wrappedThrowable);
    }
    // end SignatureException(Throwable wrappedThrowable)

    /**
     * Creates an <code>SignatureException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignatureException(String messageId, Throwable wrappedThrowable) {
        // The message is fixed at construction, so a later init does not change it.
        super(messageId, wrappedThrowable);
    }
    // end SignatureException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>SignatureException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignatureException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments, then stores the throwable for printStackTrace.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end SignatureException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
