package iaik.ixsil.exceptions;

/**
 * Base class for exceptions occuring while signing or verifying.
 * 
 */
public class SignatureHandlerException extends IXSILException {

    /**
     * Default constructor for this <code>SignatureHandlerException</code> instance.
     */
    public SignatureHandlerException() {
        // Default text and no id. getMessageId returns the placeholder.
        super();
    }
    // end SignatureHandlerException()


    /**
     * Constructs a new <code>SignatureHandlerException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public SignatureHandlerException(String messageId, Object messageArguments[]) {
        // The bundle text for messageId is filled with the arguments via MessageFormat.
        super(messageId, messageArguments);
    }
    // end SignatureHandlerException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>SignatureHandlerException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public SignatureHandlerException(String messageId) {
        // Uses the bundle text verbatim. Before init it is "No exception message found.".
        super(messageId);
    }
    // end SignatureHandlerException(String messageId)


    /**
     * Creates an <code>SignatureHandlerException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignatureHandlerException(Throwable wrappedThrowable) {
        // Base of SignerException and VerifierException, so catching this type covers both.
        super(wrappedThrowable);
    }
    // end SignatureHandlerException(Throwable wrappedThrowable)

    /**
     * Creates an <code>SignatureHandlerException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignatureHandlerException(String messageId, Throwable wrappedThrowable) {
        // The id is resolved before the throwable is chained.
        super(messageId, wrappedThrowable);
    }
    // end SignatureHandlerException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>SignatureHandlerException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public SignatureHandlerException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Combines argument formatting with a chained throwable.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end SignatureHandlerException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
