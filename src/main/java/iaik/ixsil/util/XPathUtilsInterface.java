package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.XPathUtilsException;
import iaik.ixsil.init.IXSILInit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This interface specifies some utilities for using XPath expressions. The
 * implementing class is taken from the <I>init</I>-property
 * <I>XPathUtils.ImplementingClass</I>.
 */
public abstract class XPathUtilsInterface {


    /**
     * Sets up internal data structures before <I>selectBoolean</I>, <I>selectNodeSet</I>
     * and <I>selectElement</I> can be invoked.
     *
     * @param xpathExpr The xpathExpression to be used
     * @param contextNode If non-null it is the &lt;Code&gt;contextNode&lt;/Code&gt;
     * denoted by the the context. If null, no namespace-prefixes are known and
     * no element context is denoted during XPath expression evaluation.
     * @param additionalNSPrefixes A string describing prefix-namespace-pairs 
     * which are used in the XPath expression and are not visible in the source
     * code specified by the <I>contextNode</I>. The string must consist of an 
     * even number of tokens, which are separated by a single space character.
     * The namespace prefix used internally for the parsing
     * of <I>iaik-java-extension</I> strings is omitted.
     * @param hereList a separate way to give the HERE()-node to the 
     * XPath-implementation.
     */
    public abstract void setupContext(String xpathExpr, 
                                      Node contextNode, 
                                      String  additionalNSPrefixes, 
                                      NodeList hereList)
        throws XPathUtilsException;

    /**
     * Returns the boolean-value of the given xpathExpression (which was
     * previously set by a call to setupContext).
     *
     * @param contextNode
     * 
     * @return the result of the xpath-expression
     */
    public abstract boolean selectBoolean(Node contextNode)
        throws XPathUtilsException;


    /**
     * Returns the single DOM-Element which matches the xpathExpression
     * (which was previously set by a call to setupContext).
     * If no element is found or more than one element matches, an
     * exception is thrown.
     *
     * @param contextNode
     * 
     * @return the result of the xpath-expression
     */
    public abstract Element selectElement(Node contextNode)
        throws XPathUtilsException;


    /**
     * Returns the nodes which match the xpathExpression (which was
     * previously set by a call to setupContext).
     * The NodeList may be empty
     *
     * @param contextNode
     * 
     * @return the result of the xpath-expression
     */
    public abstract NodeList selectNodeSet(Node contextNode)
        throws XPathUtilsException;



    // the type-safe getInstance-artifact. A call to XPathUtilsInterface.getInstance will
    // read the property XPathUtils.ImplementingClass and then instantiate an
    // instance of the implementing class.
    public static XPathUtilsInterface getInstance() {
        String cName=null;
        try { 
            // If the property lookup itself fails, cName is still null and is reported as null in
            // the exception.
            cName = IXSILInit.getInitProperty("XPathUtils.ImplementingClass");
            // The configured class must be a subclass with a public no-argument constructor;
            // otherwise a runtime exception is thrown, not a checked one.
            return (XPathUtilsInterface) IXSILInit.forName(cName).newInstance();
        } catch (Exception e) {
            Object[] exArgs = { cName };
            throw new IXSILRuntimeException("IXSILRuntime.02", exArgs, e);
        }
    }

}
