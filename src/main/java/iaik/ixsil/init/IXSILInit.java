package iaik.ixsil.init;

import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Properties;

/**
 * Top level class for initialization.
 *
 */
public class IXSILInit {

	/**
	 * Caches the IXSILInit class after the first relative-location lookup, so loadClass runs only
	 * once. Access to it is not synchronized, so two threads can both load it; the result is the
	 * same either way.
	 */
	static Class cachedClass;

    /**
     * Defaults to standard error. setDebugLogPrintStream rejects null, so a null stream can only
     * be set by writing this public field directly.
     */
    public static PrintStream debugLog_ = System.err;
    
    /* Properties loaded during initialization */
    protected static Properties keyManagerProperties_;

    /**
     * Null until one of the init methods runs. The getters throw IXSILRuntime.04 and the setters
     * throw IXSILRuntime.100 while it is null.
     */
    protected static Properties algorithmProperties_;

    /**
     * Base URI used to resolve the relative locations of the algorithm and key manager properties
     * files.
     */
    protected static URI initPropertiesURI_;

    protected static Properties initProperties_;

	/**
	 * Loads the named class, turning a missing class into a NoClassDefFoundError.
	 */
	static Class loadClass(String name) {
		// Any missing class becomes a NoClassDefFoundError, which callers do not have to declare
		// or catch.
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
    
    private static URI normalizeFileUri(URI uri) {
		// Only file URIs are rewritten; other schemes are returned unchanged. Backslashes in the
		// unescaped path become slashes, so a Windows path such as C:\ixsil\init.properties
		// becomes C:/ixsil/init.properties and relative locations resolve against it correctly.
		if (!"file".equals(uri.getScheme()))
			return uri;
		return new URI(uri.getScheme(), null, 
				uri.getPathUnescaped().replace('\\', '/'), // convert URIs accidentally containing backslashes
				null, null);
    }

    /**
     * Retrieves the class of the specified string.
     * @param name the string representation of the class
     * @return the class of the specified string.
     * @exception ClassNotFoundException if no class is representated by the
     *            specified string
     */
    public synchronized static Class forName(String name)
    throws ClassNotFoundException {
    	
        // Synchronized on the class, so concurrent callers load classes one at a time through this
        // method.
        return Class.forName(name);
    }

    /**
     * Helper method for loading properties files.
     */
    private static Properties loadProperties(InputStream in) throws InitException {
        
        String line;
        Properties props;
        int index;

        // init auxiliary objects
        try {
            // The reader uses the platform default charset, so non-ASCII bytes in a properties
            // file decode differently on different platforms.
            InputStreamReader iReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(iReader);
            line = reader.readLine();
            props = new Properties();

            while (null != line) {
                // ignore empty lines, ignore comment lines too
                if (line.trim().length() == 0 || line.trim().charAt(0) == '#') {
                } else {
	                    // prepare line by filtering escaped chars
    	                index = line.indexOf('\\');
        	            // Every backslash is removed before the line is split, including doubled
        	            // ones. For example, a\=b becomes a=b, which yields key "a" and value "b",
        	            // and C:\\x becomes C:x. Backslashes in paths are therefore lost.
        	            while (index != -1) {
            	            String t1 = line.substring(0, index);
                	        String t2 = line.substring(index + 1, line.length());
                    	    line = t1 + t2;
                        index = line.indexOf('\\');
                    }

                    // split at first occurrence of '='
                    index = line.indexOf('=');
                    // Lines without '=' are silently dropped. Keys and values are trimmed. A
                    // repeated key keeps the value from the last line.
                    if (index != -1) 
                        props.put(line.substring(0, index).trim(), 
                                  line.substring(index + 1, line.length()).trim());
                }
                line = reader.readLine();
            }
            return props;
        } catch (Exception ex) {
            // Any read failure, including a null stream, surfaces as Init.100 with the cause
            // attached.
            throw new InitException("Init.100", ex);
        }
    }

    /**
     * This method sets the PrintStream that will be used as debug log.
     * @param out the debug log stream
     */
    public static void setDebugLogPrintStream(PrintStream out) {
        // A null stream is rejected here, so debugLog_ never becomes null through this setter.
        Utils.checkArgForNull(out, "debugLog");
        debugLog_ = out;
    }
    
    /**
     * Helper method to add the property to the specified <code>Properties</code> object.
     * @param properties the <code>Properties</code> object
     * @param name the property key
     * @param value the property value
     */
    protected static void setProperty(Properties properties, String name, String value) {
        Utils.checkArgForNull(name, "name");
        Utils.checkArgForNull(value, "value");
        // Setting a property before init has loaded the target set fails, rather than creating a
        // new set.
        if (properties == null)
            throw new IXSILRuntimeException("IXSILRuntime.100");
        properties.setProperty(name, value);
    }
    
    /**
     * Setter method to add a property for the generic properties.
     * @param name the name of the property
     * @param value the value of the property
     */
    public static void setInitProperty(String name, String value) {
        setProperty(initProperties_, name, value);
    }
    
    /**
     * Getter method to retrieve the value of the specified property key.
     * @param name the property key
     * @return the value of the property key
     * @exception IXSILRuntimeException if the object is not properly initialized
     */
    public static String getInitProperty(String name) {
        if (initProperties_ == null)
            throw new IXSILRuntimeException("IXSILRuntime.04");
        return initProperties_.getProperty(name);
    }
    
    /**
     * Setter method to add a property for the key manager properties.
     * @param name the name of the property
     * @param value the value of the property
     */
    public static void setKeyManagerProperty(String name, String value) {
        setProperty(keyManagerProperties_, name, value);
    }

    /**
     * Getter method to retrieve the value of the specified property key.
     * @param name the property key
     * @return the value of the property key
     * @exception IXSILRuntimeException if the object is not properly initialized
     */
    public static String getKeyManagerProperty(String name) {
        if (keyManagerProperties_ == null)
            throw new IXSILRuntimeException("IXSILRuntime.04");
        return keyManagerProperties_.getProperty(name);
    }

    /**
     * Setter method to add a property for the algorithm properties.
     * @param name the name of the property
     * @param value the value of the property
     */
    public static void setAlgorithmProperty(String name, String value) {
        setProperty(algorithmProperties_, name, value);
    }

    /**
     * Getter method to retrieve the value of the specified property key.
     * @param name the property key
     * @return the value of the property key
     * @exception IXSILRuntimeException if the object is not properly initialized
     */
    public static String getAlgorithmProperty(String name) {
        if (algorithmProperties_ == null)
            throw new IXSILRuntimeException("IXSILRuntime.04");
        return algorithmProperties_.getProperty(name);
    }

    /**
     * Gets the location of the init properties.
     * @return the location of the init properties
     */
    public static URI getInitPropertiesURI() {
        return initPropertiesURI_;
    }
    
    /**
     * Inits the IXSIL package from already loaded properties.
     * After having called this method, the IXSIL library can be used to perform
     * operations like creating signatures.
     * 
     * @param initProperties the init properties; must contain an absolute
     *        <code>location.initProperties</code> URI
     * @param algorithmProperties the algorithm properties
     * @param keyManagerProperties the key manager properties
     * @exception InitException if the IXSIL cannot be used
     */
    public static void init(Properties initProperties,
                              Properties algorithmProperties,
                              Properties keyManagerProperties)
                              throws InitException {

        // reset Exception Properties
        IXSILException.init(null, null);
        // Exception messages are reset to the default locale first, so errors raised during this
        // call do not use a locale left over from an earlier init.
        IXSILRuntimeException.init(null, null);

        // check arguments
        Utils.checkArgForNull(initProperties, "initProperties");
        Utils.checkArgForNull(algorithmProperties, "algorithmProperties");
        // A null keyManagerProperties is reported under the argument name "Properties".
        Utils.checkArgForNull(keyManagerProperties, "Properties");
        
        String props =
            initProperties.getProperty(IXSILConstants.INITPROP_INIT_PROPS_FILE_);
        if( props == null)
        	throw new InitException ("Init.05");
        
        try {
        	initPropertiesURI_ = new URI ( props );
        }
        catch( URIException e) {
              throw new InitException( "Init.06",e);
        }
        
        
		// A relative location is rejected, because later relative lookups need an absolute base.
		if (!initPropertiesURI_.isAbsolute())
			throw new InitException("Init.07");

        // The caller's Properties objects are stored by reference, not copied, so later changes by
        // the caller are visible to IXSIL. This must be assigned before the getInitProperty calls
        // below, which throw while it is null.
        initProperties_ = initProperties;
        try {
            // A missing language or country key yields null, which is passed on to the exception
            // init as is.
            String language = getInitProperty(IXSILConstants.INITPROP_EXCEPTION_LANGUAGE_CODE_);
            String country = getInitProperty(IXSILConstants.INITPROP_EXCEPTION_COUNTRY_CODE_);
            IXSILException.init(language, country);
            IXSILRuntimeException.init(language, country);
        } catch (Exception ex) {
			throw new InitException("Init.04", ex);
        }        
        
        // The algorithm and key manager properties are assigned only after every check passes. If
        // the call fails earlier, they keep their previous values, while initProperties_ may
        // already be replaced.
        algorithmProperties_ = algorithmProperties;
        keyManagerProperties_ = keyManagerProperties;
    }

    /**
     * Inits the IXSIL package. After having called this method, the IXSIL library can be used 
     * to perform operations like creating signatures.
     * @param initPropertiesLocation init properties file
     * @exception InitException if the IXSIL cannot be used
     */
    public static void init(URI initPropertiesLocation) throws InitException {
		// determine the JRE's name for the ISO-8859-1 encoding
		IXSILConstants.JAVA_ENCODING_ISO88591_ = IXSILConstants.JAVA_ENCODING_UTF8_;
		// Probes which spelling of the ISO-8859-1 name this JRE supports, trying "iso_8859-1"
		// first and then "iso8859-1". If neither is supported, the UTF8 name set just above stays
		// in place.
		try {
			"anything".getBytes("iso_8859-1");
			IXSILConstants.JAVA_ENCODING_ISO88591_ = "iso_8859-1";
		} catch (UnsupportedEncodingException ex) {
			try {
				"anything".getBytes("iso8859-1");
				IXSILConstants.JAVA_ENCODING_ISO88591_ = "iso8859-1";
			} catch (UnsupportedEncodingException ex2) {
                // keep the UTF8 fallback
			}
		}

        // reset Exception Properties
        IXSILException.init(null, null);
        IXSILRuntimeException.init(null, null);
        
        // The null check comes after the encoding probe and the locale reset, so a null argument
        // still changes both of them.
        Utils.checkArgForNull(initPropertiesLocation, "initPropertiesLocation");

        // prepare initialization of Properties
        InputStream in;
        
        try {

			// read init properties
			URL propUrl;
			if (initPropertiesLocation.isAbsolute()) {
				if ("jar".equals(initPropertiesLocation.getScheme())) {
					// For jar URLs only the scheme and path are kept, so any query or fragment is
					// dropped.
					propUrl = new URL( initPropertiesLocation.getScheme(),null,initPropertiesLocation.getPath() );
                    initPropertiesURI_ = new URI (initPropertiesLocation.getScheme(),null,initPropertiesLocation.getPath(),null,null );
				} else if ("file".equals(initPropertiesLocation.getScheme())) {
					String path = initPropertiesLocation.getPathUnescaped();					
					// The unescaped path is used, so escaped characters such as %20 become literal
					// characters in the file URL.
					propUrl = new URL("file",null,path); // normalize file path
                    initPropertiesURI_ = initPropertiesLocation;
				} else {
					propUrl = new URL(initPropertiesLocation.toString());
                    initPropertiesURI_ = initPropertiesLocation;
				}
			} else {
                // relative location: look it up as a class path resource
                URL url;
                if (cachedClass == null) {
                    cachedClass = loadClass("iaik.ixsil.init.IXSILInit");
                }

                Class thisClass = cachedClass;

				// The class loader of this class is searched first, then the system class loader.
				// If neither finds the resource, url is null and the call below throws, which is
				// reported as Init.01.
				url = thisClass.getClassLoader().getResource(initPropertiesLocation.getPath());
				if (url == null)
					url = ClassLoader.getSystemResource(initPropertiesLocation.getPath());
				String file = url.getFile();

 				// The resolved resource URL becomes the base for later relative lookups, so the
 				// algorithm and key manager files are searched next to the init file.
 				initPropertiesURI_ = new URI( url.getProtocol(), null, file, null, null);
				propUrl = url;
			}
			in = propUrl.openStream( );
            
            initProperties_ = new Properties();
            // The empty Properties object created on the previous line is immediately replaced by
            // the loaded one.
            initProperties_ = loadProperties(in);
        } catch (Exception ex) {
            throw new InitException("Init.01", ex);
        }

        try {            
            String language = getInitProperty(IXSILConstants.INITPROP_EXCEPTION_LANGUAGE_CODE_);
            String country = getInitProperty(IXSILConstants.INITPROP_EXCEPTION_COUNTRY_CODE_);
            IXSILException.init(language, country);
            IXSILRuntimeException.init(language, country);
            // These locals are not read after this point.
            language = null;
            country = null;
        } catch (Exception ex) {
			throw new InitException("Init.04", ex);
        }

        try {
        	// A missing location.algorithmsProperties key passes null into the URI constructor;
        	// the resulting failure is reported as Init.02.
        	URI algoPropsPath = new URI ( getInitProperty(IXSILConstants.INITPROP_ALGORITHM_PROPS_FILE_));
        	     	        
            URI absoluteUri = normalizeFileUri(initPropertiesURI_);            
            // The algorithm file location is resolved relative to the init file's location. An
            // absolute value is used as it stands.
            URI algoProps = URI.absolutizeURI(absoluteUri,algoPropsPath);
            
            URL propUrl;
            if ("jar".equals(algoProps.getScheme())) {
                propUrl = new URL(algoProps.getScheme(), null,algoProps.getPath());
            } else if ("file".equals(algoProps.getScheme())) {
                String path = algoProps.getPathUnescaped();
                propUrl = new URL("file",null,path); // normalize file path
            } else {
				propUrl = new URL(algoProps.toString());
            }

            // If loading fails, this field is left as an empty Properties object and not restored
            // to its previous value.
            algorithmProperties_ = new Properties();
			algorithmProperties_ = loadProperties(propUrl.openStream());
        } catch (Exception ex) {
            throw new InitException("Init.02", ex);
        }
        try {            	
            // Same resolution as for the algorithm file, using the location.keyManagerProperties
            // key. Failures are reported as Init.03.
            URI keyPropsPath = URI.absolutizeURI( normalizeFileUri(initPropertiesURI_), new URI ( getInitProperty(IXSILConstants.INITPROP_KEYMANAGER_PROPS_FILE_)));
            
            URL propUrl;
            if ("jar".equals(keyPropsPath.getScheme())) {
                propUrl = new URL(keyPropsPath.getScheme(), null, keyPropsPath.getPath());
            } else if ("file".equals(keyPropsPath.getScheme())) {            	
            	propUrl = new URL("file",null,keyPropsPath.getPathUnescaped());                          		
            } else {
            	propUrl = new URL(keyPropsPath.toString());
            }
            
            // On failure this field, too, is left as an empty Properties object, while the init
            // and algorithm properties already hold the newly loaded values.
            keyManagerProperties_ = new Properties();
			keyManagerProperties_ = loadProperties(propUrl.openStream());           
        } catch (Exception ex) {
			throw new InitException("Init.03", ex);
        }
    }
}
