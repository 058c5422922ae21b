package iaik.ixsil.exceptions;

/**
 * Exception that may occur while key managing.
 * 
 */
public class KeyManagerException extends IXSILException {

    /**
     * Default constructor for this <code>KeyManagerException</code> instance.
     */
    public KeyManagerException() {
        // Uses the fixed default text and stores no message id.
        super();
    }
    // end KeyManagerException()


    /**
     * Constructs a new <code>KeyManagerException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public KeyManagerException(String messageId, Object messageArguments[]) {
        // The bundle pattern for messageId is filled with the arguments by MessageFormat.
        super(messageId, messageArguments);
    }
    // end KeyManagerException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>KeyManagerException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public KeyManagerException(String messageId) {
        // Bundle text is used unformatted. Before init it is "No exception message found.".
        super(messageId);
    }
    // end KeyManagerException(String messageId)


    /**
     * Creates an <code>KeyManagerException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public KeyManagerException(Throwable wrappedThrowable) {
        // Checked exception with the default message. The wrapped throwable is printed after it.
        super(wrappedThrowable);
    }
    // end KeyManagerException(Throwable wrappedThrowable)

    /**
     * Creates an <code>KeyManagerException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public KeyManagerException(String messageId, Throwable wrappedThrowable) {
        // The id is resolved before the throwable is stored.
        super(messageId, wrappedThrowable);
    }
    // end KeyManagerException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>KeyManagerException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public KeyManagerException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Carries both the formatted message and the chained throwable.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end KeyManagerException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
