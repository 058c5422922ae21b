package iaik.ixsil.exceptions;

/**
 * Exception that may occur while using XPath functions.
 * 
 */
public class XPathUtilsException extends IXSILException{

    /**
     * Default constructor for this <code>XPathUtilsException</code> instance.
     */
    public XPathUtilsException() {
        // Fixed default message and no message id.
        super();
    }
    // end XPathUtilsException()


    /**
     * Constructs a new <code>XPathUtilsException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public XPathUtilsException(String messageId, Object messageArguments[]) {
        // Arguments replace the placeholders in the bundle text for messageId.
        super(messageId, messageArguments);
    }
    // end XPathUtilsException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>XPathUtilsException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public XPathUtilsException(String messageId) {
        // Takes the bundle text as is. Without init it is the fallback text.
        super(messageId);
    }
    // end XPathUtilsException(String messageId)


    /**
     * Creates an <code>XPathUtilsException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public XPathUtilsException(Throwable wrappedThrowable) {
        // Only the default message. The cause is printed after this exception's trace.
        super(wrappedThrowable);
    }
    // end XPathUtilsException(Throwable wrappedThrowable)

    /**
     * Creates an <code>XPathUtilsException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public XPathUtilsException(String messageId, Throwable wrappedThrowable) {
        // The message is fixed at construction, so a later init leaves it unchanged.
        super(messageId, wrappedThrowable);
    }
    // end XPathUtilsException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>XPathUtilsException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public XPathUtilsException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // Formats the arguments, then chains the throwable.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end XPathUtilsException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
