package iaik.ixsil.exceptions;

/**
 * Exception that may occur while using utility functions.
 * 
 */
public class UtilsException extends IXSILException {

    /**
     * Default constructor for this <code>UtilsException</code> instance.
     */
    public UtilsException() {
        // Default message and no id, so getMessageId returns its placeholder.
        super();
    }
    // end UtilsException()


    /**
     * Constructs a new <code>UtilsException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public UtilsException(String messageId, Object messageArguments[]) {
        // The bundle text for messageId is formatted with the given arguments.
        super(messageId, messageArguments);
    }
    // end UtilsException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>UtilsException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public UtilsException(String messageId) {
        // Taken literally from the bundle. Before init the fallback text is used.
        super(messageId);
    }
    // end UtilsException(String messageId)


    /**
     * Creates an <code>UtilsException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public UtilsException(Throwable wrappedThrowable) {
        // Only the default message. The wrapped throwable is printed after this trace.
        super(wrappedThrowable);
    }
    // end UtilsException(Throwable wrappedThrowable)

    /**
     * Creates an <code>UtilsException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public UtilsException(String messageId, Throwable wrappedThrowable) {
        // The id is resolved first, then the throwable is stored.
        super(messageId, wrappedThrowable);
    }
    // end UtilsException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>UtilsException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public UtilsException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Both formatting and chaining are applied.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end UtilsException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
