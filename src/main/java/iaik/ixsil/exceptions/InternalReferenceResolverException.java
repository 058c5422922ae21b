package iaik.ixsil.exceptions;

/**
 * Exception that may occur while processing internal references.
 * 
 */
public class InternalReferenceResolverException extends IXSILException {

    /**
     * Default constructor for this <code>InternalReferenceResolverException</code> instance.
     */
    public InternalReferenceResolverException() {
        // Fixed default message. No id is stored, so getMessageId reports its placeholder.
        super();
    }
    // end InternalReferenceResolverException()


    /**
     * Constructs a new <code>InternalReferenceResolverException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public InternalReferenceResolverException(String messageId, Object messageArguments[]) {
        // Applies the arguments to the bundle pattern for messageId. A missing bundle or id gives
        // "No exception message found.".
        super(messageId, messageArguments);
    }
    // end InternalReferenceResolverException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>InternalReferenceResolverException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public InternalReferenceResolverException(String messageId) {
        // The bundle text becomes the message without substitution, so braces remain.
        super(messageId);
    }
    // end InternalReferenceResolverException(String messageId)


    /**
     * Creates an <code>InternalReferenceResolverException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public InternalReferenceResolverException(Throwable wrappedThrowable) {
        // Only the default message. The wrapped throwable appears after this trace in
        // printStackTrace.
        super(wrappedThrowable);
    }
    // end InternalReferenceResolverException(Throwable wrappedThrowable)

    /**
     * Creates an <code>InternalReferenceResolverException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public InternalReferenceResolverException(String messageId, Throwable wrappedThrowable) {
        // The text is fixed from the bundle loaded at construction time.
        super(messageId, wrappedThrowable);
    }
    // end InternalReferenceResolverException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>InternalReferenceResolverException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public InternalReferenceResolverException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments, then keeps the throwable for printing.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end InternalReferenceResolverException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
