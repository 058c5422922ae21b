package iaik.ixsil.util;

import iaik.ixsil.exceptions.XPathUtilsException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides a default implementation of the class XPathUtilsInterface. It
 * is used if the property <I>XPathUtils.ImplementingClass</I> from IXSILInit.properties
 * contains the name "iaik.ixsil.util.XPathUtilsImpl". 
 * <br>
 * This class simply uses the XPath-capabilities of the Xalan
 * package.
 */
public class XPathUtilsImpl extends XPathUtilsInterface {


    /**
     * Stores a (new) parsed xpath-expression
     */
    protected XPath xPath_;

    /**
     * Stores the PrefixResolver used by xPath_
     */
    protected PrefixResolver prefixResolver_;

    /**
     * The context in which xPath_ is evaluated
     */
    protected XPathContext xPathContext_;


    /**
     * The implementation delegates to <I>selectNodeSet</I>, looks at the
     * length of the resulting NodeList and, if this length is equal to 1,
     * returns a reference to the first node inside the nodeSet - if the first
     * node implements the Element-interface. If the list length is not 1,
     * an exception is thrown. 
     *
     * @param contextNode See the Interface description
     * 
     * @exception XPathUtilsException See the Interface description
     */
    public Element selectElement(Node contextNode)
        throws XPathUtilsException {
        // Exactly one node must match; an empty list and a list of two or more both fail here,
        // with the actual count passed as the message argument.
        NodeList nodeSet = this.selectNodeSet(contextNode);
        if (nodeSet.getLength() != 1) {
            Object[] exArgs =  { new Integer(nodeSet.getLength()) };
            throw new XPathUtilsException("XPathUtils.05", exArgs);
        }
        // A single match that is an attribute, text or other non-element node is rejected rather
        // than cast.
        if (! (nodeSet.item(0) instanceof Element)) {
            throw new XPathUtilsException("XPathUtils.06");
        }
        return (Element) nodeSet.item(0);
    }


    /**
     * The implementation makes use of the Xalan XPath-capabilities
     *
     * @param contextNode See the Interface description
     * 
     * @exception XPathUtilsException See the Interface description
     */
    public boolean selectBoolean(Node contextNode)
        throws XPathUtilsException {

        XObject result;
        try {
            // Relies on setupContext having assigned xPath_, xPathContext_ and prefixResolver_
            // first; calling this method before it fails inside the try and is reported as
            // XPathUtils.02.
            result = xPath_.execute(xPathContext_, contextNode, prefixResolver_);
        } catch (Exception ex) {
            throw new XPathUtilsException("XPathUtils.02", ex);
        }
        try {
            // Conversion failures are kept apart from evaluation failures, so a caller can tell a
            // bad expression result (04) from a failed evaluation (02).
            return result.bool();
        } catch (Exception ex) {
            throw new XPathUtilsException("XPathUtils.04", ex);
        }
    }


    /**
     * The implementation makes use of the Xalan XPath-capabilities
     *
     * @param contextNode See the Interface description
     * 
     * @exception XPathUtilsException See the Interface description
     */
    public NodeList selectNodeSet(Node contextNode)
        throws XPathUtilsException {

        XObject result;
        try {
            // Same evaluation step as in selectBoolean; each call re-executes the expression
            // parsed in setupContext against the given context node.
            result = xPath_.execute(xPathContext_, contextNode, prefixResolver_);
        } catch (Exception ex) {
            throw new XPathUtilsException("XPathUtils.02", ex);
        }
        try {
            // An expression whose result is not a node-set, such as a number or string, fails
            // during conversion and is reported as XPathUtils.03.
            return result.nodelist();
        } catch (Exception ex) {
            throw new XPathUtilsException("XPathUtils.03", ex);
        }
    }
    

    /**
     * The method sets up various helper data-structures which are used
     * internally by the select*-methods. It internally parses
     * the <I>xpathExpr</I>; any failure while doing so is signalled
     * as an XPathUtilsException.
     *
     *
     * @param xpathExpr See the Interface description
     * @param contextNode See the Interface description
     * @param additionalNSPrefixes See the Interface description
     * @param hereList See the Interface description
     *
     * 
     * @exception XPathUtilsException See the Interface description
     */
    public void setupContext(String xpathExpr, Node contextNode, String additionalNSPrefixes, NodeList hereList) 
        throws XPathUtilsException {

        // A null expression is rejected before anything is assigned, so fields from an earlier
        // setup remain unchanged in that case.
        Utils.checkArgForNull(xpathExpr, "xPathExpr");

        try {
            // replace "here()" by its real extension-URI ...
            String xpathExpr1 = Utils.searchReplace(xpathExpr, "here()", "iaik-java-extension:here()");

            // A fresh context on every setup, so the here() handler registered below belongs only
            // to this expression.
            HereExtensionHandler heh = new HereExtensionHandler();
            xPathContext_ = new XPathContext(heh);

            // Only the first node of hereList serves as here(); a null or empty list makes here()
            // evaluate on a null node.
            Node hereNode = ((hereList != null) && (hereList.getLength() != 0)) ? hereList.item(0) : null;
            XObject xo = new XObject();
            xo = XObject.create(hereNode, xPathContext_);
            // The handler is the context's owner object, which Xalan asks for extension functions.
            heh.setHere(xo);

            // The resolver must exist before the XPath is built, because prefixes are resolved
            // while the expression is parsed.
            prefixResolver_ = new IXSILPrefixResolver(contextNode, additionalNSPrefixes);
            xPath_ = new XPath(xpathExpr1 /* xpathString */,
                                                          null /* sourceLocator */,
                                                          prefixResolver_ /* prefixResolver */,
                                                          XPath.SELECT /* xpathType */,
                                                          null /* errorListener */);

        } catch (Exception ex) {
            // Every failure in setup, including parse errors in the expression, surfaces as
            // XPathUtils.01.
            throw new XPathUtilsException("XPathUtils.01", ex);
        }
        
    }


    /**
     * This class is used to resolve namespace-prefixes used during the
     * evaluation of XPath-expressions. Basically, this is just a
     * combination of the class <i>PrefixResolverDefault</I> and
     * a single map which holds the prefix-to-namespace-names mappings.
     * <br>
     * This implementation is necessary, because the namespace mappings
     * given in the source code denoted by a contextNode ONLY are NOT enough. 
     * There can be namespace-prefixes in an XPath expression
     * which are out of the scope of the nodes given to the XPathUtils-interface.
     * <br>
     * Hence, a single additional parameter must be given to the resolver which
     * maps string prefix keys ("foo", "bar") to string namespace values
     * ("http://foo.example/foo-namespace", "http://bar.example/bar-namespace"). This map
     * is checked first when a resolve-request takes place. The strings
     * are not checked for validity.
     * <br>
     * Conventions: The additionalNSPrefixesMap_ holds only the exact prefix
     * names as they occur in the source code, NOT the implicit XML-specialties
     * Suppose, a document contains
     * <PRE>
     * &lt;some-element 
     *         xmlns="ns-0"
     *         xmlns:foo="ns-foo"
     *         xmlns:bar="ns-bar"&gt;
     * </PRE>
     * then the additionalNSPrefixesMap_ will contain the stuff
     * <PRE>
     * Key        Value
     * "foo"      "ns-foo"
     * "bar"      "ns-bar"
     * </PRE>
     * and XPathUtils.setupContext has to be called with the additionalNSPrefixes
     * argument set to "foo ns-foo bar ns-bar". Note that the 
     * general xmlns-prefix is NOT contained as a string !
     * <br>
     * In addition, the prefix "iaik-java-extension" is always mapped to the
     * namespace of the internal extension functions.
     */
    protected class IXSILPrefixResolver
        extends PrefixResolverDefault {
        
        /**
         * Maps additional namespace-prefixes to namespace-uris
         */
        protected HashMap additionalNSPrefixesMap_;

        /**
         * Returns the namespace-uri which is mapped to the given
         * namespace-prefix. This method can be overridden if more sophisticated
         * or dynamical namespace resolving decision is to take place.
         *
         * @see org.apache.xml.utils.PrefixResolverDefault
         *
         * @param prefix 
         *
         * @return the namespace-uri to which the given prefix is mapped or
         * null if no resolving could be obtained.
         */
        public String getNamespaceForPrefix(String prefix) {
            // Additional prefixes take precedence over the declarations in scope at the context
            // node.
            String ns = (String) additionalNSPrefixesMap_.get(prefix);
            return (ns != null) ? ns : super.getNamespaceForPrefix(prefix);
        }

        /**
         * In addition to the inherited constructor the the created object
         * knows the namespace-mappings for prefixes used in XPath expressions.
         */

        public IXSILPrefixResolver(Node xpathExpressionContextNode,
                                   String  additionalNSPrefixes) {
            super(xpathExpressionContextNode);
            additionalNSPrefixesMap_ = new HashMap();

            // Takes the text after '#', giving the prefix "iaik-java-extension" that the rewritten
            // here() calls in setupContext use.
            String iXSILExtensionPrefix = 
                "http://www.iaik.at/#iaik-java-extension".substring(
                   "http://www.iaik.at/#iaik-java-extension".indexOf('#')+1);
            additionalNSPrefixesMap_.put(iXSILExtensionPrefix, 
                                         "http://www.iaik.at/#iaik-java-extension");

            if (additionalNSPrefixes != null) {
                StringTokenizer st = new StringTokenizer(additionalNSPrefixes, " ");
                
                 while (st.hasMoreTokens()) {
                    String key = st.nextToken();
                    // An odd number of tokens leaves a prefix without a namespace; the condition
                    // check is reached for that case.
                    if (!st.hasMoreTokens()) {
                        Utils.checkArgForCondition("additionalNSPrefixes", true);
                    }
                    // Tokens are split on single spaces and paired in order, so "a x b y" maps a
                    // to x and b to y; a repeated prefix keeps its last value.
                    String value = st.nextToken();
                    additionalNSPrefixesMap_.put(key, value);
                }
            }
        }
    }

}
