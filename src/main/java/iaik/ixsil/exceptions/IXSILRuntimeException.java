package iaik.ixsil.exceptions;

import iaik.ixsil.init.IXSILConstants;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base class for runtime exceptions of the IXSIL library.<br> 
 * In order to get a meaningful message, the 
 * <code>init(String language, String country)</code> method of this class needs
 * to be called before any subclass exceptions are thrown.<br>
 * 
 */
public class IXSILRuntimeException extends RuntimeException {

    /**
     * Prints the stacktrace, along with the chained Throwables, to the specified print writer.
     *
     * @param pw the print writer to print the stacktrace to
     */
    public void printStackTrace(PrintWriter pw) {
        // synchronize on print writer
        synchronized(pw) {
            // print actual stacktrace
            super.printStackTrace(pw);
            
            // if there is a chained throwable, print its stacktrace as well
            if(wrappedThrowable_ != null) {
                // Text set by this class's init. Before that it is null.
                pw.println(wrappingMessage_);
                wrappedThrowable_.printStackTrace(pw);
            }
        }
    }
    // end public void printStackTrace(PrintWriter pw)
    

    /**
     * Prints the stacktrace, along with the chained Throwables, to the specified print stream.
     *
     * @param ps the print stream to print the stacktrace to
     */
    public void printStackTrace(PrintStream ps) {
        // synchronize on print stream
        synchronized(ps) {
            // print actual stacktrace
            super.printStackTrace(ps);
            
            // if there is a chained throwable, print its stacktrace as well
            if(wrappedThrowable_ != null) {
                ps.println(wrappingMessage_);
                wrappedThrowable_.printStackTrace(ps);
            }
        }
    }
    // end public void printStackTrace(PrintStream ps)


    /**
     * Prints the stacktrace, along with the chained Throwables, to System.err.
     */
    public void printStackTrace() {
        // synchronize on System.err 
        synchronized(System.err) {
            // print actual stacktrace
            super.printStackTrace();
            
            // if there is a chained throwable, print its stacktrace as well
            if(wrappedThrowable_ != null) {
                System.err.println(wrappingMessage_);
                // The no-argument form writes to System.err, whose lock is already held, so both
                // traces stay together.
                wrappedThrowable_.printStackTrace();
            }
        }
    }
    // end public void printStackTrace()


    /**
     * Constructs a new exception with the specified chained throwable, message id and
     * message arguments. The message arguments are applied to the detail message that
     * is associated with the specified message id, as if the message arguments were
     * applied to the format method of class java.text.MessageFormat.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     * @param wrappedThrowable  the throwable to chain
     */
    public IXSILRuntimeException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // The throwable is not passed to RuntimeException's cause, so only the overrides here
        // print it.
        this(messageId, messageArguments);
        wrappedThrowable_ = wrappedThrowable;
    }
    // end public IXSILRuntimeException(String messageId, Object messageArguments[], Throwable wrappedThrowable)


    /**
     * Constructs a new exception with the specified message id and the specified
     * message arguments. The message arguments are applied to the detail message 
     * that is associated with the specified message id, as if the message arguments 
     * were applied to the format method of class java.text.MessageFormat.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public IXSILRuntimeException(String messageId, Object messageArguments[]) {
        // The bundle entry is used as a MessageFormat pattern. "{0}" takes messageArguments[0], so
        // {Integer(2)} turns "{0} missing" into "2 missing".
        super(MessageFormat.format(getExceptionMessage(messageId), messageArguments));
        messageId_ = messageId;
    }
    // end public IXSILRuntimeException(String messageId, Object messageArguments[])


    /**
     * Constructs a new exception with the specified chained throwable and message id.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param wrappedThrowable  the throwable to chain
     */
    public IXSILRuntimeException(String messageId, Throwable wrappedThrowable) {
        this(messageId);
        wrappedThrowable_ = wrappedThrowable;
    }
    // end public IXSILRuntimeException(String messageId, Throwable wrappedThrowable)


    /**
     * Constructs a new exception with the specified message id.
     *
     * @param messageId         the id that identifies the message for this exception
     */
    public IXSILRuntimeException(String messageId) {
        // Used literally. The message is fixed at construction, so a later init leaves it
        // unchanged.
        super(getExceptionMessage(messageId));
        messageId_ = messageId;
    }
    // end public IXSILRuntimeException(String messageId)


    /**
     * Constructs a new exception with the specified chained throwable.
     *
     * @param wrappedThrowable  the throwable to chain
     */
    public IXSILRuntimeException(Throwable wrappedThrowable) {
        // messageId_ stays null, so getMessageId returns its placeholder.
        this();
        wrappedThrowable_ = wrappedThrowable;
    }
    // end public IXSILRuntimeException(Throwable wrappedThrowable)


    /**
     * Constructs a new exception 
     */
    public IXSILRuntimeException() {
        super("No exception message specified.");
    }
    // end public IXSILRuntimeException()

    
    /**
     * Returns the message id associated with this <code>IXSILRuntimeException</code> instance.<br>
     *
     * @return  the message id associated with this <code>IXSILRuntimeException</code> instance
     */
    public String getMessageId() {
        if(messageId_ == null) {
            return "No exception message identifier specified.";
        }
        return messageId_;
    }
    // end public String getMessageId()

    
    /**
     * Returns the exception message associated with the specified <code>messageId</code>.
     *
     * @param messageId identifies the exception message to get
     * 
     * @return  the exception message associated with the specified <code>messageId</code>
     */
    private static String getExceptionMessage(String messageId) {
        try {
            // Catching Throwable covers a null bundle before init and unknown ids alike.
            // Construction never fails for lack of a message.
            return exceptionMessages_.getString(messageId);
        }
        catch(Throwable e) {
            return "No exception message found.";
        }
    }
    // end private static String getExceptionMessage(String messageId)


    /**
     * Initializes the resource bundle to use the properties file with the specified
     * locale settings.<br>
     * This method must be invoked before creating exceptions.<br>
     * @param   language    the language that is used to locate the correct properties file
     *
     * @param   country     the country that is used to locate the correct properties file
     */
    public static void init(String language, String country) {
        // These statics are separate from IXSILException's, so each class needs its own init call.
        // If either argument is null, the default locale is used.
        if(language != null && country != null) {
            // getBundle throws MissingResourceException if no "exceptionMessages" bundle is found.
            exceptionMessages_ = ResourceBundle.getBundle("exceptionMessages", new Locale(language, country));
        } else {
            exceptionMessages_ = ResourceBundle.getBundle("exceptionMessages");
        }
        // Padded with two NL_ on each side. getString throws if "WrappingMessage" is absent from
        // the bundle.
        wrappingMessage_ = IXSILConstants.NL_ + IXSILConstants.NL_ + exceptionMessages_.getString("WrappingMessage") + IXSILConstants.NL_ + IXSILConstants.NL_;
    }
    // end public static void init(String language, String country)


    /** 
     * If this exception wraps another throwable, this attribute contains a reference to it.
     */
     protected Throwable wrappedThrowable_ = null;

    /**
     * Contains the text that is displayed to tell that a chained Throwable exists.
     */
     protected static String wrappingMessage_;

    /** 
     * Contains the id that identifies this exception's message.
     */
    protected String messageId_;

    /**
     * Contains a ResourceBundle with the appropriate exception messages.
     */
    protected static ResourceBundle exceptionMessages_;
    
}
