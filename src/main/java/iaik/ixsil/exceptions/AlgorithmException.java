package iaik.ixsil.exceptions;

/**
 * Exception that may occur while processing an algorithm.
 * 
 */
public class AlgorithmException extends IXSILException {

    /**
     * Default constructor for this <code>AlgorithmException</code> instance.
     */
    public AlgorithmException() {
        // Sets the fixed text "No exception message specified." and no message id, so getMessageId
        // returns its placeholder.
        super();
    }
    // end AlgorithmException()


    /**
     * Constructs a new <code>AlgorithmException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public AlgorithmException(String messageId, Object messageArguments[]) {
        // The text for messageId comes from the resource bundle and is formatted with
        // MessageFormat. An unknown id gives "No exception message found.".
        super(messageId, messageArguments);
    }
    // end AlgorithmException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>AlgorithmException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public AlgorithmException(String messageId) {
        // The bundle text is used as is, without MessageFormat, so braces in it stay literal.
        super(messageId);
    }
    // end AlgorithmException(String messageId)


    /**
     * Creates an <code>AlgorithmException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public AlgorithmException(Throwable wrappedThrowable) {
        // Only the default message is set. The wrapped throwable is printed after this exception's
        // own stack trace.
        super(wrappedThrowable);
    }
    // end AlgorithmException(Throwable wrappedThrowable)

    /**
     * Creates an <code>AlgorithmException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public AlgorithmException(String messageId, Throwable wrappedThrowable) {
        // The id is resolved to its text first, then the throwable is stored for printStackTrace.
        super(messageId, wrappedThrowable);
    }
    // end AlgorithmException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>AlgorithmException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public AlgorithmException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Arguments are formatted into the message before the throwable is chained.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end AlgorithmException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
