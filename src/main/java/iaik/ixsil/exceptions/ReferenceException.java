package iaik.ixsil.exceptions;

/**
 * Exception that may occur while processing references.
 * 
 */
public class ReferenceException extends IXSILException {

    /**
     * Default constructor for this <code>ReferenceException</code> instance.
     */
    public ReferenceException() {
        // Fixed default message, with no id recorded.
        super();
    }
    // end ReferenceException()


    /**
     * Constructs a new <code>ReferenceException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public ReferenceException(String messageId, Object messageArguments[]) {
        // The bundle text for messageId is formatted with the arguments through MessageFormat.
        super(messageId, messageArguments);
    }
    // end ReferenceException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>ReferenceException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public ReferenceException(String messageId) {
        // Text taken literally from the bundle. An unknown id yields the fallback text.
        super(messageId);
    }
    // end ReferenceException(String messageId)


    /**
     * Creates an <code>ReferenceException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public ReferenceException(Throwable wrappedThrowable) {
        // Checked exception with only the default message. The cause is printed after this trace.
        super(wrappedThrowable);
    }
    // end ReferenceException(Throwable wrappedThrowable)

    /**
     * Creates an <code>ReferenceException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public ReferenceException(String messageId, Throwable wrappedThrowable) {
        // The id is resolved first, then the throwable is stored.
        super(messageId, wrappedThrowable);
    }
    // end ReferenceException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>ReferenceException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public ReferenceException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments and chains the throwable.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end ReferenceException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
