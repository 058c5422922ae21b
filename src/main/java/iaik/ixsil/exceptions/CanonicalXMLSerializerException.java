package iaik.ixsil.exceptions;

/**
 * Exception that may occur while serializing a DOM tree to canonical form.
 * 
 */
public class CanonicalXMLSerializerException extends IXSILException {

    /**
     * Default constructor for this <code>CanonicalXMLSerializerException</code> instance.
     */
    public CanonicalXMLSerializerException() {
        // No id is kept, so getMessageId reports the placeholder text, and the message is the
        // fixed default.
        super();
    }
    // end CanonicalXMLSerializerException()


    /**
     * Constructs a new <code>CanonicalXMLSerializerException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public CanonicalXMLSerializerException(String messageId, Object messageArguments[]) {
        // The bundle entry for messageId acts as a MessageFormat pattern. For example, "{0}"
        // becomes messageArguments[0].
        super(messageId, messageArguments);
    }
    // end CanonicalXMLSerializerException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>CanonicalXMLSerializerException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public CanonicalXMLSerializerException(String messageId) {
        // The bundle text becomes the message unchanged, with no argument substitution.
        super(messageId);
    }
    // end CanonicalXMLSerializerException(String messageId)


    /**
     * Creates an <code>CanonicalXMLSerializerException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public CanonicalXMLSerializerException(Throwable wrappedThrowable) {
        // Carries only the default message. The cause is printed after this trace, introduced by
        // the wrapping text set in init.
        super(wrappedThrowable);
    }
    // end CanonicalXMLSerializerException(Throwable wrappedThrowable)

    /**
     * Creates an <code>CanonicalXMLSerializerException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public CanonicalXMLSerializerException(String messageId, Throwable wrappedThrowable) {
        // If the id has no bundle entry, the message becomes "No exception message found." and the
        // throwable is still chained.
        super(messageId, wrappedThrowable);
    }
    // end CanonicalXMLSerializerException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>CanonicalXMLSerializerException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public CanonicalXMLSerializerException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments first, then stores the throwable for printStackTrace.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end CanonicalXMLSerializerException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
