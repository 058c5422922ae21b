package iaik.ixsil.exceptions;

/**
 * Exception that may occur while initializing the library.
 * 
 */
public class InitException extends IXSILException {

    /**
     * Default constructor for this <code>InitException</code> instance.
     */
    public InitException() {
        // Default text and no id, so getMessageId returns the placeholder.
        super();
    }
    // end InitException()


    /**
     * Constructs a new <code>InitException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public InitException(String messageId, Object messageArguments[]) {
        // The bundle text for messageId is formatted with the arguments through MessageFormat.
        super(messageId, messageArguments);
    }
    // end InitException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>InitException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public InitException(String messageId) {
        // Takes the bundle text without formatting. An unknown id gives the fallback text.
        super(messageId);
    }
    // end InitException(String messageId)


    /**
     * Creates an <code>InitException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public InitException(Throwable wrappedThrowable) {
        // Checked exception with only the default message. The cause is printed after this trace.
        super(wrappedThrowable);
    }
    // end InitException(Throwable wrappedThrowable)

    /**
     * Creates an <code>InitException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public InitException(String messageId, Throwable wrappedThrowable) {
        // The message is resolved first, then the throwable is stored.
        super(messageId, wrappedThrowable);
    }
    // end InitException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>InitException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public InitException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments and chains the throwable in one step.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end InitException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
