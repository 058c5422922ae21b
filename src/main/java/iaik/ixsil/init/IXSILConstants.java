package iaik.ixsil.init;

/**
 * This class contains all constants needed for the IXSIL java  
 * package such as XML schema constants, XMLDSIG constants, encoding constants,
 * namespace URIs and property keys for initialization of IXSIL.
 */
public class IXSILConstants { 

    /**
     * The property key for the location of the W3C XML schema for the SOAP 1.1 Envelope element.
     * It is needed for signature verification and signature creation of a
     * SOAP 1.1 document according to the WS-I interoperability profile.
     */
    public static final String INITPROP_SCHEMA_SOAP_ENV_ = "schemaLocation.SoapEnvelope";

    /**
     * The property key for the location of the W3C XML schema for the WS Utility 
     * schema.
     * It is needed for signature creation of  SOAP 1.1 document according to the WS-I 
     * interoperability profile.
     */
    public static final String INITPROP_SCHEMA_WS_UTILITY_ = "schemaLocation.WsUtility";

    /**
     * The property key for the location of the W3C XML schema for the WS Security 
     * schema.
     * It is needed for signature creation of  SOAP 1.1 document according to the WS-I 
     * interoperability profile.
     */
    public static final String INITPROP_SCHEMA_WS_SECURITY_ = "schemaLocation.WsSecurity";
    
    /**
	 * This attribute specifies the "Id" attribute of the WS Utility schema.
	 * It is needed for signature creation of  SOAP 1.1 document according to the 
	 * WS-I interoperability profile.
	 */
	public static final String WS_UTILITY_ATTR_ID_ = "Id";
	
    /**
	 * The "local part" of the qualified name of the "X509Token" element of the
	 * WS Utility schema containing the X.509 certificate.
	 * It is needed for signature creation of  SOAP 1.1 document according to the 
	 * WS-I interoperability profile.
	 */
	public static final String WS_UTILITY_X509TOKEN_TAG_ = "X509Token";   
    
    /**
	 * This attribute specifies the "URI" attribute of the WS Security Schema
	 * in the <wsse:SecuityTokenReference> element.
	 * It is needed for signature creation of  SOAP 1.1 document according to the 
	 * WS-I interoperability profile.
	 */
	public static final String WS_SECURITY_REFERENCE_ATTR_URI_ = "URI";
    
    /**
	 * This attribute specifies the "ValueType" attribute of the WS Security Schema
	 * in the <wsse:BinarySecurityToken> element.
	 * It is needed for signature creation of  SOAP 1.1 document according to the 
	 * WS-I interoperability profile.
	 */
	public static final String WS_SECURITY_BINARYSECURITYTOKEN_ATTR_VALUETYPE_ = "ValueType";   

    /**
	 * This attribute specifies the "EncodingType" attribute of the WS Security 
	 * schema in the <wsse:BinarySecurityToken> element.
	 * It is needed for signature creation of  SOAP 1.1 document according to the 
	 * WS-I interoperability profile.
	 */
	public static final String WS_SECURITY_BINARYSECURITYTOKEN_ATTR_ENCODINGTYPE_ = "EncodingType";   
    
	/**
	 * The "local part" of the qualified name of the "Security" element of the 
     * WS Security schema.
     * It is needed for signature creation of  SOAP 1.1 document according to the WS-I 
     * interoperability profile.
     */
    public static final String WS_SECURITY_TAG_ = "Security";   
    
    /**
	 * The "local part" of the qualified name of the "BinarySecurityToken" element of the
     * WS Security schema, which contains the X.509 certificate.
     * It is needed for signature creation of  SOAP 1.1 document according to the
     * WS-I interoperability profile.
     */
    public static final String WS_BINARYSECURITYTOKEN_TAG_ = "BinarySecurityToken";    
 
    /**
 	 * The "local part" of the qualified name of the "SecurityTokenReference" element 
     * of the WS Security schema.
     * It is needed for signature creation of 
     * SOAP 1.1 document according to the WS-I interoperability profile.
     */
    public static final String WS_SECURITYTOKENREFERENCE_TAG_ = "SecurityTokenReference";   
    
    /**
     * The "local part" of the qualified name of the "X509Token" element.
     * It is needed for signature creation of  SOAP 1.1 document according to the WS-I 
     * interoperability profile.
     */
    public static final String WS_X509TOKEN_TAG_ = "X509Token";   

    /**
	 * The "local part" of the qualified name of the "Reference" element of the 
     * WS Security schema.
     * It is needed for signature creation of  SOAP 1.1 document according to the WS-I 
     * interoperability profile.
     */
    public static final String WS_REFERENCE_TAG_ = "Reference";     
    
    /**
	 * The "local part" of the qualified name of the "Header" element of the
     * SOAP 1.1 Envelope Schema.
     * It is needed for signature creation of  SOAP 1.1 document according to the WS-I 
     * interoperability profile.
     */
	public static final String SOAP_HEADER_TAG_ = "Header";
	
    /**
     * The "local part" of the qualified name of the "Body" element of the  
     * SOAP 1.1 Envelope Schema.
     * It is needed for signature creation of  SOAP 1.1 document according to the  
     * WS-I interoperability profile.
     */
	public static final String SOAP_BODY_TAG_ = "Body";	

	/**
     * The "local part" of the qualified name of the "Y" element of the
     * DSA key value.
     * This constant is needed for the keys stored in the <code>KeyValue</code> 
     * element.
     */
	public static final String Y_TAG_ = "Y";
	
	/**
     * The "local part" of the qualified name of the "G" element of the
     * DSA key value.
     * This constant is needed for the keys stored in the <code>KeyValue</code> 
     * element.
     */
	public static final String G_TAG_ = "G";

	/**
     * The "local part" of the qualified name of the "Q" element of the
     * DSA key value.
     * This constant is needed for the keys stored in the <code>KeyValue</code> 
     * element.
     */
	public static final String Q_TAG_ = "Q";

	/**
     * The "local part" of the qualified name of the "P" element of the
     * DSA key value.
     * This constant is needed for the keys stored in the <code>KeyValue</code> 
     * element.
     */
	public static final String P_TAG_ = "P";
	
    /**
     * The "local part" of the qualified name of the "Exponent" element of the
	 * RSA key value.
     * This constant is needed for the keys stored in the <code>KeyValue</code> 
     * element.
     */
    public static final String EXPONENT_TAG_ = "Exponent";

    /**
     * The "local part" of the qualified name of the "Modulus" element of the
     * RSA key value.
     * This constant is needed for the keys stored in the <code>KeyValue</code> 
	 * element.
	 */
    public static final String MODULUS_TAG_ = "Modulus";
    
    /**
     * The "local part" of the qualified name of the "RSAKeyValue" element of the
     * XML key information.
     * This constant is needed for the keys stored in the <code>KeyValue</code> 
     * element.
     */
    public static final String RSA_KEYVALUE_TAG_ = "RSAKeyValue";

    /**
     * The "local part" of the qualified name of the "DSAKeyValue" element of the
     * XML key information.
     * This constant is needed for the keys stored in the <code>KeyValue</code> 
     * element.
     */
    public static final String DSA_KEYVALUE_TAG_ = "DSAKeyValue";

    /**
     * The "local part" of the qualified name of the "KeyValue" element of the
     * XML key information.
     * This constant is needed for the keys stored in the <code>KeyValue</code> 
     * element.
     */
    public static final String KEYVALUE_TAG_ = "KeyValue";
     
    /**
     * The "local part" of the qualified name of the "X509CRL" element of the
     * XML key information.
     */
    public static final String X509CRL_TAG_ = "X509CRL";
	
    /**
     * The "local part" of the qualified name of the "X509Certificate" element of the
     * XML key information.
     * This constant is needed for the keys stored in the <code>X509Data</code> 
     * element.
     */
    public static final String X509CERTIFICATE_TAG_ = "X509Certificate";
    
    /**
     * The "local part" of the qualified name of the "X509SubjectName" element of the
     * XML key information.
     * This constant is needed for the keys stored in the <code>X509Data</code> 
     * element.
     */
    public static final String X509SUBJECTNAME_TAG_ = "X509SubjectName";

    /**
     * The "local part" of the qualified name of the "X509SKI" element of the
     * XML key information.
     * This constant is needed for the keys stored in the X509 data strcuture 
     * described by the <code>X509Data</code> element.
     */
    public static final String X509SKI_TAG_ = "X509SKI";
    
    /**
     * The "local part" of the qualified name of the "X509SerialNumber" element of the
     * XML key information.
     * This constant is needed for the keys stored in the <code>X509Data</code> 
     * element.
     */
    public static final String X509SERIALNUMBER_TAG_ = "X509SerialNumber";
    
    /**
     * The "local part" of the qualified name of the "X509IssuerName" element of the
     * XML key information.
     * This constant is needed for the keys stored in the <code>X509Data</code> 
     * element.
     */
    public static final String X509ISSUERNAME_TAG_ = "X509IssuerName";
    
    /**
     * The "local part" of the qualified name of the "X509IssuerSerial" element of the
     * XML key information.
     * This constant is needed for the keys stored in the <code>X509Data</code> 
     * element.
     */
    public static final String X509ISSUERSERIAL_TAG_ = "X509IssuerSerial";    

    /**
     * The "local part" of the qualified name of the "X509Data" element of the
     * XML key information.
     */
    public static final String X509DATA_TAG_ = "X509Data";
    
    /**
     * The "local part" of the qualified name of the "Id" attribute of the
     * "SignatureProperties" element.
     */
    public static final String SIGNATUREPROPERTIES_ATTR_ID_ = "Id";   
    
    /**
     * The "local part" of the qualified name of the "SignatureProperties" element.
     */
    public static final String SIGNATUREPROPERTIES_TAG_ = "SignatureProperties";

    /**
     * The "local part" of the qualified name of the "Target" attribute of the
     * "SignatureProperty" element.
     */
    public static final String SIGNATUREPROPERTY_ATTR_TARGET_ = "Target";   

    /**
     * The "local part" of the qualified name of the "Id" attribute of the
     * "SignatureProperty" element.
     */
    public static final String SIGNATUREPROPERTY_ATTR_ID_ = "Id";   

    /**
     * The "local part" of the qualified name of the "SignatureProperty" element.
     */
    public static final String SIGNATUREPROPERTY_TAG_ = "SignatureProperty";

    /**
     * The "local part" of the qualified name of the "Id" attribute of the
     * "Manifest" element.
     */
    public static final String MANIFEST_ATTR_ID_ = "Id";  

    /**
     * The "local part" of the qualified name of the "Manifest" element.
     */
    public static final String MANIFEST_TAG_ = "Manifest";

    /**
     * The "local part" of the qualified name of the "XPath" element.
     */
    public static final String XPATH_TAG_ = "XPath";     
    
    /**
     * The "local part" of the qualified name of the "Algorithm" attribute of the
     * transform element.
     */
    public static final String TRANSFORM_ATTR_ALGORITHM_ = "Algorithm";

    /**
     * The "local part" of the qualified name of the "Transform" element.
     */
    public static final String TRANSFORM_TAG_ = "Transform";
      
    /**
     * The "local part" of the qualified name of the "Transforms" element.
     */
    public static final String TRANSFORMS_TAG_ = "Transforms";
  
    /**
     * The "local part" of the qualified name of the "DigestValue" element.
     */
    public static final String DIGESTVALUE_TAG_ = "DigestValue";

    /**
     * The "local part" of the qualified name of the "Algorithm" attribute of the
     * digest method element.
     */
    public static final String DIGESTMETHOD_ATTR_ALGORITHM_ = "Algorithm";

    /**
     * The "local part" of the qualified name of the "DigestMethod" element.
     */
    public static final String DIGESTMETHOD_TAG_ = "DigestMethod";    

    /**
     * The "local part" of the qualified name of the "Type" attribute of the
     * reference element.
     */
    public static final String REFERENCE_ATTR_TYPE_ = "Type";

    /**
     * The "local part" of the qualified name of the "URI" attribute of the
     * reference element.
     */
    public static final String REFERENCE_ATTR_URI_ = "URI";

    /**
     * The "local part" of the qualified name of the "Id" attribute of the
     * reference element.
     */
    public static final String REFERENCE_ATTR_ID_ = "Id";

    /**
     * The "local part" of the qualified name of the "Reference" element.
     */
    public static final String REFERENCE_TAG_ = "Reference";

    /**
     * The "local part" of the qualified name of the "Encoding" attribute of the
     * object element.
     */
    public static final String OBJECT_ATTR_ENCODING_ = "Encoding";

    /**
     * The "local part" of the qualified name of the "MimeType" attribute of the
     * object element.
     */
    public static final String OBJECT_ATTR_MIMETYPE_ = "MimeType";
    
    /**
     * The "local part" of the qualified name of the "Id" attribute of the
     * object element.
     */
    public static final String OBJECT_ATTR_ID_ = "Id";    
    
    /**
     * The "local part" of the qualified name of the "Object" element.
     */
    public static final String OBJECT_TAG_ = "Object";

    /**
     * The "local part" of the qualified name of the "Id" attribute of the
     * "KeyInfo" element.
     */
    public static final String KEYINFO_ATTR_ID_ = "Id";
    
    /**
     * The "local part" of the qualified name of the "KeyInfo" element.
     */
    public static final String KEYINFO_TAG_ = "KeyInfo";
    
    /**
     * The "local part" of the qualified name of the "HMACOutputLength" element
     * of the signature method.
     */
    public static final String HMACOUTPUTLENGTH_TAG_ = "HMACOutputLength";
    
    /**
     * The "local part" of the qualified name of the attribute "Algorithm" of 
     * the signature method element.
     */
    public static final String SIGNATUREMETHOD_ATTR_ALGORITHM_ = "Algorithm";    

    /**
     * The "local part" of the qualified name of the "SignatureMethod" element.
     */
    public static final String SIGNATUREMETHOD_TAG_ = "SignatureMethod";    
    
    /**
     * The "local part" of the qualified name of the attribute "Algorithm"  
     * of the canonicalization method element.
     */
    public static final String CANONICALIZATIONMETHOD_ATTR_ALGORITHM_ = "Algorithm";

    /**
     * The "local part" of the qualified name of the "CanonicalizationMethod" element.
     */
    public static final String CANONICALIZATIONMETHOD_TAG_ = "CanonicalizationMethod";

    /**
     * The "local part" of the qualified name of the "SignatureValue" element.
     */
    public static final String SIGNATUREVALUE_TAG_ ="SignatureValue";

    /**
     * The "local part" of the qualified name of the "Id" attribute of the 
     * "SignedInfo" element.
     */
    public static final String SIGNEDINFO_ATTR_ID_ = "Id";

    /**
     * The "local part" of the qualified name of the "SignedInfo" element.
     */
    public static final String SIGNEDINFO_TAG_ = "SignedInfo";
    
    /**
     * The "local part" of the qualified name of the "Id" attribute of the 
     * "Signature" element.
     */
    public static final String SIGNATURE_ATTR_ID_ = "Id";

    /**
     * The "local part" of the qualified name of the "Signature" element.
     */
    public static final String SIGNATURE_TAG_ ="Signature";
    
    /**
     * The String, which is used to construct an XPointer with 
     * the id() XPointer function.
     */
    public static final String XPOINTER_ID_START_ = "xpointer(id(";
    
    /**
     * The String, which is used to construct an XPointer to the document.
     */
    public static final String XPOINTER_DOCUMENT_ = "xpointer(/)";
    
    /**
     * The method name of the here() XPath extension function provided by IXSIL.
     */
    public static final String XPATH_EXT_FUNC_METHOD_NAME_ = "here";
 
    /**
     * The name of the class, which implements the XPath extension functions.
     */
    public static final String XPATH_EXT_FUNC_IMPLEMENTING_CLASS_ = "iaik.ixsil.util.XPathUtilsImpl";
    
    /**
     * The name of the namespace, which is set for the XPath extension function here().
     */
    public static final String XPATH_EXT_FUNC_NAMESPACE_URI_ = "http://www.iaik.at/#iaik-java-extension";
    
    /**
     * The qualified name of the here() XPath extension function.
     */
    public static final String XPATH_EXT_FUNC_CLASSNAME_HERE_ = "iaik-java-extension:here()";

    /**
     * The name of the here() XPath extension function (method).
     */
    public static final String XPATH_EXT_FUNC_NAME_HERE_ = "here()";

    /**
     * This constant specifies an XPath expression to get an element with a specified
     * value of an ID attribute.
     */
     public static final String XPATHEXPR_ID_ = "id('VALUE')";
    
     /**
      * This constant holds the "dummy" value for the XPath expression <code>XPATHEXPR_ID_</code>.
      * It must be replaced by the real ID value at runtime.
      */
     public static final String XPATHEXPR_ID_DUMMY_VALUE_ = "VALUE";
    
     /**
      * This constant specifies an XPath expression to select any enveloped signature
      * in a document. The XPath expression was taken from the XMLDSIG specification,
      * but the Signature element name was prefixed with the "DSIG_PREFIX" constant.
      */
     public static final String XPATHEXPR_ENVELOPED_SIG_ =
     "count(ancestor-or-self::DSIG_PREFIXSignature | here()/ancestor::DSIG_PREFIXSignature[1]) > count(ancestor-or-self::DSIG_PREFIXSignature)";
    
     /**
      * This constant holds the "dummy" prefix for the namespace used for 
      * XML signature elements in <code>XPATHEXPR_ENVELOPED_SIG_</code>.
      */
     public static final String XPATHEXPR_ENVELOPED_SIG_DUMMY_PREFIX_ = "DSIG_PREFIX";
    
     /**
      * This XPath expression matches any node, attribute and namespace node
      * in the subtree under the current node.
      */
     public static final String XPATHEXPR_ALLNODES_ =
     "(.//. | .//@* | .//namespace::*)";
    
     /**
      * This constant specifies the type value of a <code>SignatureProperty</code>
      * reference. This constant is copied from the XMLDSIG specification.
      */
     public static final String REFERENCETYPE_ATTR_VALUE_SIGNATUREPROPERTY_ =
     "http://www.w3.org/2000/09/xmldsig#SignatureProperty";

     /**
      * This constant specifies the type value of a <code>SignatureProperties</code>
      * reference. This constant is copied from the XMLDSIG specification.
      */
     public static final String REFERENCETYPE_ATTR_VALUE_SIGNATUREPROPERTIES_ =
     "http://www.w3.org/2000/09/xmldsig#SignatureProperties";    

     /**
      * This constant specifies the type value of an <code>Object</code>
      * reference. This constant is copied from the XMLDSIG specification.
      */
     public static final String REFERENCETYPE_ATTR_VALUE_OBJECT_ =
     "http://www.w3.org/2000/09/xmldsig#Object";

     /**
      * This constant specifies the type value of a <code>Manifest</code>
      * reference. This constant is copied from the XMLDSIG specification.
      */
     public static final String REFERENCETYPE_ATTR_VALUE_MANIFEST_ =
     "http://www.w3.org/2000/09/xmldsig#Manifest";
     
    /**
     * The name of the attribute in an XML Schema instance document, which explicitly defines 
     * the location of an XML Schema definition.
     * @see <a href="http://www.w3.org/TR/xmlschema-1/#schema_instance">XML Schema Structure Instance</a> 
     */
    public static final String SCHEMA_SCHEMA_LOCATION_ATTR_NAME_ = "schemaLocation";
 
    /**
     * The namespace prefix used for attributes of XMLDSIG elements; empty,
     * since these attributes are unqualified.
     * @see #NAMESPACE_URI_XMLSIGNATURE_ATTR_
     */
    public static final String NAMESPACE_PREFIX_XMLSIGNATURE_ATTR_ = "";
    
     /**
      * The prefix of namespace declaration attributes.
      * @see #NAMESPACE_URI_NAMESPACES_
      */
     public static final String NAMESPACE_PREFIX_NAMESPACES_ = "xmlns:";
    
    /**
     * The namespace URI used for attributes of XMLDSIG elements; <code>null</code>,
     * since these attributes are unqualified.
     * @see #NAMESPACE_URI_XMLSIGNATURE_ELEM_
     */
    public static final String NAMESPACE_URI_XMLSIGNATURE_ATTR_ = null;
    
	/**
     * The URI of the XMLDSIG namespace in an element. 
     * @see #NAMESPACE_URI_XMLSIGNATURE_ATTR_
     */
     public static final String NAMESPACE_URI_XMLSIGNATURE_ELEM_ = "http://www.w3.org/2000/09/xmldsig#";    

    /**
     * The URI of the XML Schema Instance namespace.
     * @see <a href="http://www.w3.org/TR/xmlschema-1/#schema_instance">XML Schema Structure Instance</a> 
     */
    public static final String NAMESPACE_URI_SCHEMA_INSTANCE_ = "http://www.w3.org/2001/XMLSchema-instance";

    /**
	 * The URI of the XML namespace.
     */
    public static final String NAMESPACE_URI_XML_ = "http://www.w3.org/XML/1998/namespace";
    
    /**
	 * The URI of the XMLNS namespace for namespace definitions.
     */
    public static final String NAMESPACE_URI_NAMESPACES_ = "http://www.w3.org/2000/xmlns/";
  
    /**
     * This constant specifies the key name for the default X.509 trust manager 
     * implementation.
     */
    public static final String KEYMANAGERPROP_X509_DEFAULT_TRUSTMANAGER_IMPL_ = "KeyProviderImplX509Data.X509TrustManagerDefaultImplementingClass";

	/**
	 * This constant specifies the key name for the prefix of a namespace for SOAP 1.1 Envelopes.
	 */
    public static final String INITPROP_NS_PREFIX_SOAP_ENV_ = "namespacePrefix.SoapEnvelope";
	
	/**
	 * This constant specifies the key name for the URI of a namespace for SOAP 1.1 Envelopes.
	 */
	public static final String INITPROP_URI_SOAP_ENV_ = "namespaceUri.SoapEnvelope";

	/**
	 * This constant specifies the key name for the prefix of a namespace for WS Utility schema.
	 */
    public static final String INITPROP_NS_PREFIX_WS_UTILITY_ = "namespacePrefix.WsUtility";

	/**
	 * This constant specifies the key name for the URI of a namespace for the WS Utility schema.
	 */
	public static final String INITPROP_URI_WS_UTILITY_ = "namespaceUri.WsUtility";
    
	/**
	 * This constant specifies the key name for the prefix of a namespace for the WS Security schema.
	 */
    public static final String INITPROP_NS_PREFIX_WS_SECURITY_ = "namespacePrefix.WsSecurity";

	/**
	 * This constant specifies the key name for the URI of a namespace for the WS Security schema.
	 */
	public static final String INITPROP_URI_WS_SECURITY_ = "namespaceUri.WsSecurity";

    /**
    * This constant specifies the key name for the prefix of a namespace for XML Schema instance.
    */
    public static final String INITPROP_NS_PREFIX_SCHEMA_INSTANCE_ = "namespacePrefix.XMLSchemaInstance";
    
 	/**
    * This constant specifies the key name for the prefix of a namespace for XML signatures.
    */
    public static final String INITPROP_NS_PREFIX_XMLSIGNATURE_ELEM_ = "namespacePrefix.XMLSignature";

	/**
	 * This key is used to specify the ISO country code for exceptions on initialization of 
     * IXSIL in the init.properties file.
	 */
	 public static final String INITPROP_EXCEPTION_COUNTRY_CODE_ = "IXSILException.ISOCountryCode";

	/**
	 * This key is used to specify the ISO language code for exceptions om initialization of 
     * IXSIL in the init.properties file.
	 */
	 public static final String INITPROP_EXCEPTION_LANGUAGE_CODE_ = "IXSILException.ISOLanguageCode";

    /**
     * This key is used to specify the location (URI) of the key manager properties 
     * in the init.properties file
     */
    public static final String INITPROP_KEYMANAGER_PROPS_FILE_ = "location.keyManagerProperties";

    /**
     * This key is used to specify the location (URI) of the algorithm properties 
     * in the init.properties file
     */
    public static final String INITPROP_ALGORITHM_PROPS_FILE_ = "location.algorithmsProperties";

    /**
     * This key is used to specify the location (URI) of a set of init properties 
     * (init.properties)
     */
    public static final String INITPROP_INIT_PROPS_FILE_ = "location.initProperties";
    
    /**
     * This key is used to specify the default key manager to be used for verification in the 
     * init.properties file
     */
    public static final String INITPROP_KEYMANAGER_ = "VerifierKeyManager.ImplementingClass";

    /**
     * This key is used to specify whether the DOM utils error handler reports fatal errors.
     */
    public static final String INITPROP_DOMUTILS_REPORT_FATALERRORS_ = "DOMUtils.ErrorHandler.reportFatalErrors";
    
    /**
     * This key is used to specify whether the DOM utils error handler reports errors.
     */
    public static final String INITPROP_DOMUTILS_REPORT_ERRORS_ = "DOMUtils.ErrorHandler.reportErrors";
    
    /**
     * This key is used to specify whether the DOM utils error handler reports warnings.
     */
    public static final String INITPROP_DOMUTILS_REPORT_WARNINGS_ = "DOMUtils.ErrorHandler.reportWarnings";
    
    /**
     * This key is used to specify the XML Schema for XML signature to verify the structure
     * of the XML signature.
     */
    public static final String INITPROP_DOMUTILS_SIGNATURE_SCHEMA_ = "DOMUtils.SignatureSchema";

    /**
     * This key is used to specify the implementing class of the external 
     * reference resolver implementation
     */
    public static final String INITPROP_EXERNALREFRESOLVER_ = "ExternalReferenceResolver.ImplementingClass";    
    
    /**
     * This key is used to specify the implementing class of the XPath utils 
     * implementation
     */
    public static final String INITPROP_XPATHUTILS_ = "XPathUtils.ImplementingClass";

    /**
     * This key is used to specify the implementing class of the DOM utils 
     * implementation
     */
    public static final String INITPROP_DOMUTILS_ = "DOMUtils.ImplementingClass";

    /**
     * This key is used to specify the implementing class of the canonicalization
     * utils implementation
     */
    public static final String INITPROP_C14NUTILS_ = "CanonicalizationUtils.ImplementingClass";

    /**
     * This key is used to specify the implementing class of the algorithm factory 
     * implementation
     */
    public static final String INITPROP_ALGFACTORY_ = "AlgorithmFactory.ImplementingClass";

    /**
     * Package-private flag that is always true. Nothing in these two files reads it.
     */
    static final boolean enabled = true;

    /** 
     * Whether the testing debug mode is enabled.
     */
    public static final boolean TESTING_DEBUG_MODE_ = false;
    
    /**
     * The Java name of the ISO-8859-1 encoding; redetermined by
     * <code>IXSILInit.init(URI)</code>.
     */
    public static String JAVA_ENCODING_ISO88591_;
    
    /**
     * The Java encoding for UTF-8.
     */
    public static final String JAVA_ENCODING_UTF8_ = "UTF8";

    /**
     * The base name for the exception messages resource bundle.
     */
    public static final String EXCEPTION_MSG_BUNDLE_BASENAME_ = "exceptionMessages";

    /**
     * The line separator for the used system.
     */
    public static final String NL_ = System.getProperty("line.separator");
    
	static {
		// Startup default for the ISO-8859-1 Java name. IXSILInit.init(URI) overwrites it with a
		// name the running JRE accepts, so this value applies only until that method runs.
		// IXSILInit.init(Properties) never changes it.
		JAVA_ENCODING_ISO88591_ = "ISO8859_1";
	}
}
