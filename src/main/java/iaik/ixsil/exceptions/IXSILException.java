package iaik.ixsil.exceptions;

import iaik.ixsil.init.IXSILConstants;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base class for exceptions thrown by classes of the IXSIL library.<br> 
 * In order to get a meaningful message, the static init(String language, String country)
 * method has to be called before any exceptions are thrown.<br>
 * 
 */
public class IXSILException extends Exception {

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
                // Text set by init. Before init has run this field is null.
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
                // The no-argument form also writes to System.err, whose lock is already held here.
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
    public IXSILException(String messageId, Object messageArguments[], Throwable wrappedThrowable) {
        // The throwable is not handed to Throwable's own cause, so it is printed only by the
        // overrides here.
        this(messageId, messageArguments);
        wrappedThrowable_ = wrappedThrowable;
    }
    // end public IXSILException(String messageId, Object messageArguments[], Throwable wrappedThrowable)


    /**
     * Constructs a new exception with the specified message id and the specified
     * message arguments. The message arguments are applied to the detail message 
     * that is associated with the specified message id, as if the message arguments 
     * were applied to the format method of class java.text.MessageFormat.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param messageArguments  the arguments for the identified message for this exception
     */
    public IXSILException(String messageId, Object messageArguments[]) {
        // The bundle text is a MessageFormat pattern. For example, "Reference {0} failed" with
        // {Integer(3)} gives "Reference 3 failed". The text is fixed now, so a later init does not
        // change it.
        super(MessageFormat.format(getExceptionMessage(messageId), messageArguments));
        messageId_ = messageId;
    }
    // end public IXSILException(String messageId, Object messageArguments[])


    /**
     * Constructs a new exception with the specified chained throwable and message id.
     *
     * @param messageId         the id that identifies the message for this exception
     * @param wrappedThrowable  the throwable to chain
     */
    public IXSILException(String messageId, Throwable wrappedThrowable) {
        this(messageId);
        wrappedThrowable_ = wrappedThrowable;
    }
    // end public IXSILException(String messageId, Throwable wrappedThrowable)


    /**
     * Constructs a new exception with the specified message id.
     *
     * @param messageId         the id that identifies the message for this exception
     */
    public IXSILException(String messageId) {
        // Taken literally, without MessageFormat, so braces and quotes in the bundle text are
        // kept.
        super(getExceptionMessage(messageId));
        messageId_ = messageId;
    }
    // end public IXSILException(String messageId)


    /**
     * Constructs a new exception with the specified chained throwable.
     *
     * @param wrappedThrowable  the throwable to chain
     */
    public IXSILException(Throwable wrappedThrowable) {
        // messageId_ stays null, so getMessageId returns its placeholder.
        this();
        wrappedThrowable_ = wrappedThrowable;
    }
    // end public IXSILException(Throwable wrappedThrowable)


    /**
     * Constructs a new exception 
     */
    public IXSILException() {
        super("No exception message specified.");
    }
    // end public IXSILException()

    
    /**
     * Returns the message id associated with this <code>IXSILException</code> instance.<br>
     *
     * @return  the message id associated with this <code>IXSILException</code> instance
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
    protected static String getExceptionMessage(String messageId) {
        // Catching Throwable also covers exceptionMessages_ being null before init and unknown
        // ids, so building an exception never fails here.
        try {
            return exceptionMessages_.getString(messageId);
        }
        catch(Throwable e) {
            return "No exception message found.";
        }

    }
    // end protected static String getExceptionMessage(String messageId)


    /**
     * Initializes the resource bundle to use the properties file with the specified
     * locale settings.<br>
     * This method must be invoked before creating exceptions.<br>
     * @param   language    the language that is used to locate the correct properties file
     *
     * @param   country     the country that is used to locate the correct properties file
     */
    public static void init(String language, String country) {
        // Both values are needed. If either is null, the bundle for the default locale is used.
        if(language != null && country != null) {
            // ResourceBundle.getBundle throws MissingResourceException if no "exceptionMessages"
            // bundle is found.
            exceptionMessages_ = ResourceBundle.getBundle("exceptionMessages", new Locale(language, country));
        } else {
            exceptionMessages_ = ResourceBundle.getBundle("exceptionMessages");
        }
        // The wrapping text is padded with two NL_ on each side to set the chained trace apart.
        // getString throws if the key is absent.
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
