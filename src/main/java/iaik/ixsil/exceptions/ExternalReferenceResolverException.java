package iaik.ixsil.exceptions;

/**
 * Exception that may occur while resolving external URIs.
 * 
 */
public class ExternalReferenceResolverException extends IXSILException {

    /**
     * Default constructor for this <code>ExternalReferenceResolverException</code> instance.
     */
    public ExternalReferenceResolverException() {
        // Uses the fixed default message. getMessageId then returns its placeholder because no id
        // is set.
        super();
    }
    // end ExternalReferenceResolverException()


    /**
     * Constructs a new <code>ExternalReferenceResolverException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public ExternalReferenceResolverException(String messageId, Object messageArguments[]) {
        // Looks up messageId in the bundle and applies the arguments with MessageFormat. An
        // unknown id yields the fallback text.
        super(messageId, messageArguments);
    }
    // end ExternalReferenceResolverException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>ExternalReferenceResolverException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public ExternalReferenceResolverException(String messageId) {
        // Bundle text is used verbatim, so quotes and braces in it are not interpreted.
        super(messageId);
    }
    // end ExternalReferenceResolverException(String messageId)


    /**
     * Creates an <code>ExternalReferenceResolverException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public ExternalReferenceResolverException(Throwable wrappedThrowable) {
        // Checked exception carrying only the default message. The chained throwable is printed
        // after this one.
        super(wrappedThrowable);
    }
    // end ExternalReferenceResolverException(Throwable wrappedThrowable)

    /**
     * Creates an <code>ExternalReferenceResolverException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public ExternalReferenceResolverException(String messageId, Throwable wrappedThrowable) {
        // The message is fixed when constructed, so a later init does not change it.
        super(messageId, wrappedThrowable);
    }
    // end ExternalReferenceResolverException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>ExternalReferenceResolverException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public ExternalReferenceResolverException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments, then keeps the throwable for printStackTrace.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end ExternalReferenceResolverException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
