package iaik.ixsil.exceptions;

/**
 * Exception that is thrown if an illegal argument has been passed.
 * 
 */
public class IXSILIllegalArgumentException extends  IXSILRuntimeException {

    /**
     * Default constructor for this <code>IXSILIllegalArgumentException</code> instance.
     */
    public IXSILIllegalArgumentException() {
        // Fixed default message with no id. Being an IXSILRuntimeException, it is unchecked and
        // need not be declared.
        super();
    }
    // end IXSILIllegalArgumentException()


    /**
     * Constructs a new <code>IXSILIllegalArgumentException</code> object with the specified 
     * message id and the specified message arguments.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public IXSILIllegalArgumentException(String messageId, Object messageArguments[]) {
        // Text comes from IXSILRuntimeException's own bundle, which needs its own init. It is then
        // formatted with the arguments.
        super(messageId, messageArguments);
    }
    // end IXSILIllegalArgumentException(String messageId, Object messageArguments[])


    /**
     * Creates an <code>IXSILIllegalArgumentException</code> with the specified message id.
     *
     * @param   messageId   the id that identifies the message for this exception
     */
    public IXSILIllegalArgumentException(String messageId) {
        // Bundle text is used verbatim. An unknown id gives "No exception message found.".
        super(messageId);
    }
    // end IXSILIllegalArgumentException(String messageId)


    /**
     * Creates an <code>IXSILIllegalArgumentException</code> by wrapping a throwable.
     *
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public IXSILIllegalArgumentException(Throwable wrappedThrowable) {
        // Default message only. The wrapped throwable is printed after this trace.
        super(wrappedThrowable);
    }
    // end IXSILIllegalArgumentException(Throwable wrappedThrowable)

    /**
     * Creates an <code>IXSILIllegalArgumentException</code> with the specified message id and by 
     * wrapping a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public IXSILIllegalArgumentException(String messageId, Throwable wrappedThrowable) {
        // The id is resolved to text before the throwable is stored.
        super(messageId, wrappedThrowable);
    }
    // end IXSILIllegalArgumentException(String messageId, Throwable wrappedThrowable)

    /**
     * Creates an <code>IXSILIllegalArgumentException</code> with the specified message id, 
     * the specified message arguments, and wraps a throwable.
     *
     * @param   messageId           the id that identifies the message for this exception
     * @param   messageArguments    the arguments for the identified message for this exception
     * @param   wrappedThrowable    the throwable to be wrapped
     */
    public IXSILIllegalArgumentException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // The arguments are formatted, then the throwable is chained.
        super(messageId, messageArguments, wrappedThrowable);
    }
    // end IXSILIllegalArgumentException(String messageId, Object messageArguments[], Throwable wrappedThrowable)

}
