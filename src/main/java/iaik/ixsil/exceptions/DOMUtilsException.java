package iaik.ixsil.exceptions;

/**
 * Exception that may occur while handling DOM trees.
 * 
 */
public class DOMUtilsException extends IXSILException {

    /**
     * Default constructor for this <code>DOMUtilsException</code> instance.
     */
    public DOMUtilsException() {
        // The message is the fixed default text, and no message id is recorded.
        super();
    }
    // end DOMUtilsException()


    /**
     * Constructs a new <code>DOMUtilsException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public DOMUtilsException(String messageId, Object messageArguments[]) {
        // Arguments are substituted into the bundle text for messageId through MessageFormat.
        super(messageId, messageArguments);
    }
    // end DOMUtilsException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>DOMUtilsException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public DOMUtilsException(String messageId) {
        // The text is taken literally from the bundle. Without init it is "No exception message
        // found.".
        super(messageId);
    }
    // end DOMUtilsException(String messageId)


    /**
     * Creates an <code>DOMUtilsException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public DOMUtilsException(Throwable wrappedThrowable) {
        // Default message only. The wrapped throwable is shown after this trace by
        // printStackTrace.
        super(wrappedThrowable);
    }
    // end DOMUtilsException(Throwable wrappedThrowable)

    /**
     * Creates an <code>DOMUtilsException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public DOMUtilsException(String messageId, Throwable wrappedThrowable) {
        // The id is looked up before the throwable is stored.
        super(messageId, wrappedThrowable);
    }
    // end DOMUtilsException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>DOMUtilsException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public DOMUtilsException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Both formatted arguments and the chained throwable are kept on this exception.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end DOMUtilsException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
