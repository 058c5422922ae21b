package iaik.ixsil.exceptions;

/**
 * Exception that may occur while processing an algorithm factory.
 * 
 */
public class AlgorithmFactoryException extends IXSILException {

    /**
     * Default constructor for this <code>AlgorithmFactoryException</code> instance.
     */
    public AlgorithmFactoryException() {
        // Message is the fixed default text, and getMessageId returns a placeholder because no id
        // is stored.
        super();
    }
    // end AlgorithmFactoryException()


    /**
     * Constructs a new <code>AlgorithmFactoryException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public AlgorithmFactoryException(String messageId, Object messageArguments[]) {
        // The message id is looked up in the bundle and the arguments are filled in through
        // MessageFormat.
        super(messageId, messageArguments);
    }
    // end AlgorithmFactoryException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>AlgorithmFactoryException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public AlgorithmFactoryException(String messageId) {
        // No formatting takes place, so placeholders in the bundle text remain as written.
        super(messageId);
    }
    // end AlgorithmFactoryException(String messageId)


    /**
     * Creates an <code>AlgorithmFactoryException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public AlgorithmFactoryException(Throwable wrappedThrowable) {
        // Being a checked IXSILException, this must be caught or declared. The wrapped throwable
        // appears only through the printStackTrace overrides.
        super(wrappedThrowable);
    }
    // end AlgorithmFactoryException(Throwable wrappedThrowable)

    /**
     * Creates an <code>AlgorithmFactoryException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public AlgorithmFactoryException(String messageId, Throwable wrappedThrowable) {
        // The message text is fixed at construction from the bundle loaded at that moment.
        super(messageId, wrappedThrowable);
    }
    // end AlgorithmFactoryException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>AlgorithmFactoryException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public AlgorithmFactoryException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Combines formatting of the arguments with chaining of the given throwable.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end AlgorithmFactoryException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
