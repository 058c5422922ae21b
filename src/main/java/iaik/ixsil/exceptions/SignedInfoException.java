package iaik.ixsil.exceptions;

/**
 * Exception that may occur while processing signed information.
 * 
 */
public class SignedInfoException extends IXSILException {

    /**
     * Default constructor for this <code>SignedInfoException</code> instance.
     */
    public SignedInfoException() {
        // Fixed default message, and getMessageId reports its placeholder.
        super();
    }
    // end SignedInfoException()


    /**
     * Constructs a new <code>SignedInfoException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public SignedInfoException(String messageId, Object messageArguments[]) {
        // The arguments are substituted into the bundle pattern for messageId.
        super(messageId, messageArguments);
    }
    // end SignedInfoException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>SignedInfoException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public SignedInfoException(String messageId) {
        // The bundle text is used without substitution.
        super(messageId);
    }
    // end SignedInfoException(String messageId)


    /**
     * Creates an <code>SignedInfoException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignedInfoException(Throwable wrappedThrowable) {
        // Checked exception with only the default message. The cause prints after this trace.
        super(wrappedThrowable);
    }
    // end SignedInfoException(Throwable wrappedThrowable)

    /**
     * Creates an <code>SignedInfoException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignedInfoException(String messageId, Throwable wrappedThrowable) {
        // The text is fixed from the bundle loaded when constructed.
        super(messageId, wrappedThrowable);
    }
    // end SignedInfoException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>SignedInfoException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignedInfoException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments, then keeps the throwable.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end SignedInfoException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
