package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InternalReferenceResolverException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class resolves W3C sub-document references,
 * as they may be specified  by stuff like fileName#"xmlns(cd=catalog)xpointer(//entry/book)".
 * This structures may be used to specify namespace-prefix mappings and evaluate
 * XPath expressions. Note that this class internally uses the class
 * InternalReferenceResolverImpl to resolve URIs which are not same-document references. 
 */
public class XPointerReferenceResolver implements InternalReferenceResolverInterface {

    
    /**
     * The parsed XML OM
     */
    protected Document xmlDocumentOM_;


    /**
     * Resolver used for URIs which are not references
     */
    protected InternalReferenceResolverInterface subsidiary_ =  
                                                          new InternalReferenceResolverImpl();

    /**
     * The nodes used as result of the here() function
     */
    protected NodeList hereResult_;


    final static protected String XPOINTER_OPENER_ = "xpointer(";

    final static protected String XMLNS_OPENER_ = "xmlns(";


    /**
     * Parses an input string for the presence of "xpointer(...)" appearances
     * and returns a Vector (!) of all appearing arguments as Strings.
     * @throws InternalReferenceResolverException if uriString contains unbalanced brackets.
     * Note that no check on other forms of
     * pointers will be performed, thus an uriString like "foo)xpointer(BarBar)"
     * will return "BarBar" anyway. This should be no problem in practice.
     * The URL-string does not have to be unescaped. Each parenthesis which is
     * preceded by an odd number of '^'-characters is treated as escaped and
     * does not count for the nesting.
     *
     */
    protected static Vector parseXPointers(String uriString) throws InternalReferenceResolverException {

        Vector v = new Vector();
        char[] charArr = uriString.toCharArray();

        int fromIndex = 0;
        // Each match restarts the search after the closing parenthesis of the previous xpointer,
        // so nested "xpointer(" text inside an argument is not picked up separately.
        for (int currIndex; (currIndex = uriString.indexOf(XPOINTER_OPENER_, fromIndex)) >= 0;) {
        
            int xPointerStart = currIndex + XPOINTER_OPENER_.length(); 
            int xPointerNesting = 1;
            fromIndex = xPointerStart;
            
            // The loop stops with fromIndex one past the balancing ')', which is why the substring
            // below ends at fromIndex-1.
            for ( ;(fromIndex < charArr.length) && (xPointerNesting > 0); fromIndex++) {
                int numberOfPreceedingEscapes;
                switch (charArr[fromIndex]) {
                    case '(' :
                        // Counts the run of '^' directly before the parenthesis; for example,
                        // "^^(" has two escapes, so it still counts for nesting, while "^(" does
                        // not.
                        for (numberOfPreceedingEscapes = 0; 
                             uriString.charAt((fromIndex - numberOfPreceedingEscapes -1)) == '^';
                             numberOfPreceedingEscapes++);


                        if (((numberOfPreceedingEscapes % 2) == 0)) {
                            xPointerNesting++;
                        }
                        break;
                        
                    case ')' :
                        for (numberOfPreceedingEscapes = 0;
                             uriString.charAt((fromIndex - numberOfPreceedingEscapes - 1)) == '^';
                             numberOfPreceedingEscapes++);

                        if (((numberOfPreceedingEscapes % 2) == 0)) {
                            xPointerNesting--;
                        }
                        break;

                    default:
                }
            }
            // Running off the end of the string before the nesting returns to zero means brackets
            // are unbalanced.
            if (xPointerNesting != 0) {
                Object[] exArgs = { uriString };
                throw new InternalReferenceResolverException("InternalReferenceResolver.04", exArgs);
            }
            v.add(uriString.substring(xPointerStart, fromIndex-1));
        }
        return v;
    }


    /**
     * Parses an uriString for the appearance of substrings "xmlns(" followed
     * by a (balanced) right parenthesis, splits each enclosed
     * "prefix=namespace" substring at the first '=' and returns a Hashtable
     * which maps "xmlns:prefix" to the namespace.
     * @exception InternalReferenceResolverException is thrown if the uriString
     * contains unbalanced brackets
     */
    protected static Hashtable parseXmlNSDeclarations(String uriString)
        throws InternalReferenceResolverException {
        Hashtable ht = new Hashtable(4);
        char[] charArr = uriString.toCharArray();

        int fromIndex = 0;
        // The scan is the same as in parseXPointers, but applied to "xmlns(" parts.
        for (int currIndex; (currIndex = uriString.indexOf(XMLNS_OPENER_, fromIndex)) >= 0;) {
        
            int xmlnsStart = currIndex + XMLNS_OPENER_.length(); 
            int xmlnsNesting = 1;
            fromIndex = xmlnsStart;
            
            for ( ;(fromIndex < charArr.length) && (xmlnsNesting > 0); fromIndex++) {
                int numberOfPreceedingEscapes;
                switch (charArr[fromIndex]) {
                    case '(' :
                        for (numberOfPreceedingEscapes = 0; 
                             uriString.charAt((fromIndex - numberOfPreceedingEscapes -1))== '^';
                             numberOfPreceedingEscapes++);


                        if (((numberOfPreceedingEscapes % 2) == 0)) {
                            xmlnsNesting++;
                        }
                        break;
                        
                    case ')' :
                        for (numberOfPreceedingEscapes = 0;
                             uriString.charAt((fromIndex - numberOfPreceedingEscapes - 1)) == '^';
                             numberOfPreceedingEscapes++);

                        if (((numberOfPreceedingEscapes % 2) == 0)) {
                            xmlnsNesting--;
                        }
                        break;

                    default:
                }
            }
            if (xmlnsNesting != 0) {
                Object[] exArgs = { uriString };
                throw new InternalReferenceResolverException("InternalReferenceResolver.04", exArgs);
            }
            String prefixNamespacePair = uriString.substring(xmlnsStart, fromIndex-1);
            // The text is split at the first '='; for example, "cd=catalog" maps "xmlns:cd" to
            // "catalog". A later declaration of the same prefix replaces an earlier one.
            int eqPos = prefixNamespacePair.indexOf('=');
            String prefix = prefixNamespacePair.substring(0, eqPos);
            String namespace = prefixNamespacePair.substring(eqPos+1, prefixNamespacePair.length());
            ht.put("xmlns:"+prefix, namespace);

        }
        return ht;
    }


    /**
     * Returns an XPath expression which evaluates to the given string.
     */
    private static String toXPathStringLiteral(String s) {
        // With no double quote in the string it can be quoted directly; with no single quote,
        // single quotes are used instead.
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        StringBuffer sb = new StringBuffer("concat(");
        // Contains both quote kinds: each '"' becomes '"' in single quotes and other runs go in
        // double quotes, so a"b'c becomes concat("a", '"', "b'c", "").
        StringTokenizer st = new StringTokenizer(s, "\"", true);
        while (st.hasMoreTokens()) {
            String part = st.nextToken();
            if (part.equals("\"")) {
                sb.append("'\"'");
            } else {
                sb.append('"').append(part).append('"');
            }
            sb.append(", ");
        }
        // The trailing empty literal closes the list after the final ", " separator.
        sb.append("\"\")");
        return sb.toString();
    }


    /**
     * The inverse method of parseXmlNSDeclarations.
     * Returns a representation of the given hashtable, except for
     * the key "xmlns", as a space separated list of prefix,namespace
     * pairs. This String can be used as the additionalNSPrefixes argument
     * of XPathUtilsInterface#setupContext
     */
    protected String makePrefixString(Hashtable ht) {
        Iterator it = ht.keySet().iterator();
        StringWriter sw = new StringWriter();
        for (; it.hasNext(); ) {
            String key = (String) it.next();
            if (key.equals("xmlns")) continue;
            // Removes the six-character "xmlns:" added by parseXmlNSDeclarations; for example,
            // "xmlns:cd" becomes "cd".
            sw.write(key.substring(6));
            // Each pair is followed by a trailing space; the tokenizer in IXSILPrefixResolver
            // ignores the extra separators.
            sw.write(" "+(String) ht.get(key)+" ");
        }
        return sw.toString();
    }
    

    /**
     * Returns the NodeList resulting from the first xpointer in uriString
     * which yields a result, using the namespace declarations found in it.
     *
     * @param uriString
     */
    protected NodeList evaluateXPointer(String uriString) throws InternalReferenceResolverException {

        Hashtable nsPrefixMap = parseXmlNSDeclarations(uriString);
        NodeList nodeSet = null;
        
        Enumeration e = parseXPointers(uriString).elements();
        
        String prefixesString = makePrefixString(nsPrefixMap);
        // The first here() node, if any, supplies namespace declarations in scope for the
        // expression.
        Node contextNode = (hereResult_ != null) ? hereResult_.item(0): null;

        for (; e.hasMoreElements(); ) {
            String xPathExpr = (String) e.nextElement();


            try {
                // A new instance for each expression, because setupContext replaces the state of
                // the instance.
                XPathUtilsInterface xpu = new XPathUtilsImpl(); 
                xpu.setupContext(xPathExpr, contextNode, prefixesString, hereResult_);
                nodeSet = xpu.selectNodeSet(xmlDocumentOM_);
            } 
            catch (Exception ex) {
                Object[] exArgs = { xPathExpr };
                throw new InternalReferenceResolverException("InternalReferenceResolver.03", exArgs, ex);
            }
            
            // Only a null result moves on to the next xpointer; an empty node list stops the loop.
            // If the string has no xpointer at all, null is returned.
            if (nodeSet != null) break;
        }

        return nodeSet;
    }
    

    /**
     * If the URI is not a reference, it is handed to the subsidiary resolver.
     * Otherwise, if the reference starts with "xpointer(" or "xmlns(", it is
     * evaluated as it is. If not, an xpointer expression is constructed
     * which addresses the element denoted by an id and/or a sequence of
     * child positions (like #elementId or #/1/2).
     * Each resulting node (for a document node: each of its children) is
     * then expanded to all of its descendants, attributes and namespace nodes.
     * For references which are not given as xpointer, comment nodes are
     * excluded from the result.
     *
     * @param uri the URI to be resolved
     * @param xmlDocumentOM the DOM-OM of the document the URI may point into;
     * must not be null.
     * @param hereResult the nodes used as result of the here() function
     * @return the resulting NodeSet
     *
     */
    public NodeList
        resolve(URI uri,
                Document xmlDocumentOM,
                NodeList hereResult)
        throws InternalReferenceResolverException {


        Utils.checkArgForNull(uri, "uri");
        Utils.checkArgForNull(xmlDocumentOM, "xmlDocumentOM");

        // These fields are read by evaluateXPointer, so they must be set before it runs.
        xmlDocumentOM_ = xmlDocumentOM;
        hereResult_ = hereResult;
        
        if (!uri.isReference()) {
            return subsidiary_.resolve(uri, xmlDocumentOM, hereResult);
        }
        NodeList nodeSet;


        String unescapedURIString = uri.getReferenceUnescaped();
        String xPointer, namespaceDefinitions=null;

        int indexOfFirstSlash = 0;
        boolean isXPointerReference;

        if (unescapedURIString.startsWith(XPOINTER_OPENER_) ||
            unescapedURIString.startsWith(XMLNS_OPENER_)) {

            xPointer = unescapedURIString;
            isXPointerReference = true;
        }
        else {
            

            //
            // Construct an xpath-expression which returns exactly the element 
            // which is referenced by unescapedURIString
            //
        
            StringBuffer xPointerBuffer = new StringBuffer(XPOINTER_OPENER_);
            
            // An empty reference would throw here, because charAt(0) needs at least one character.
            char firstChar = unescapedURIString.charAt(0);

            // A reference beginning with a slash or a digit is treated as a path of child
            // positions, and indexOfFirstSlash stays 0 so the whole string is used as that path.
            if (!((firstChar == '/') || 
                  (Character.isDigit(firstChar)))) {
                
                // than it is definitely an id
                indexOfFirstSlash = unescapedURIString.indexOf('/');
                String id = ((indexOfFirstSlash != -1)) ?
                            unescapedURIString.substring(0,indexOfFirstSlash) :
                            unescapedURIString;
                
                // The id is quoted as an XPath literal, so quotes inside the reference cannot end
                // the string early.
                xPointerBuffer.append("id(").append(toXPathStringLiteral(id)).append(")");
            }
            if (indexOfFirstSlash != -1) {
            

                String sortUri = unescapedURIString.substring(indexOfFirstSlash);
                
                StringTokenizer st = new StringTokenizer(sortUri, "/");
                
                boolean noSlashReqd = (indexOfFirstSlash == 0);
                for (; st.hasMoreTokens(); ) {
                    String token = st.nextToken();
                    if (noSlashReqd) {
                        noSlashReqd = false;
                    }
                    else {
                        xPointerBuffer.append('/');
                    }
                    xPointerBuffer.append("*[number(").append(toXPathStringLiteral(token)).append(")]");
                }
            }
            xPointerBuffer.append(')');
            xPointer = xPointerBuffer.toString();
            isXPointerReference = false;
        } 
    
        // evaluateXPointer can return null when the xpointer produced no result, so the getLength
        // call below depends on a non-null result.
        nodeSet = evaluateXPointer(xPointer);
        Set ns0 = new HashSet();
        
        int len = nodeSet.getLength();
        
        // add all children of documents
        for (int i = 0; i < len; i++) {
            Node node = nodeSet.item(i);
            // A document node is replaced by its children, so the document node itself never
            // appears in the result.
            if (node.getNodeType() != Node.DOCUMENT_NODE) {
                ns0.add(node);
                continue;
            }
            NodeList nl = node.getChildNodes();
            int nll = nl.getLength(); 
            for (int ii=0; ii<nll; ii++) {
                ns0.add(nl.item(ii));
            }
        }
        Set ns1 = new HashSet();
        
        for (Iterator iterator = ns0.iterator(); iterator.hasNext(); ) {
            Node node = (Node) iterator.next();

            NodeList nodeList;
            try {
                XPathUtilsInterface xPathUtils = new XPathUtilsImpl();
                // Expands each node to itself, all its descendants, their attributes and their
                // namespace nodes.
                xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)", null, null, null);
                nodeList = xPathUtils.selectNodeSet(node); 
            } catch (Exception ex) {
                throw new IXSILRuntimeException("IXSILRuntime.01", ex);
            }
            
            // needed here to ensure Set semantics ...
            for (int ii=0; ii < nodeList.getLength(); ii++)
                ns1.add( nodeList.item(ii));
        }

        // exclude comment nodes ONLY for xpointer-lessly URIs
        Set ns2;
        // Comments are removed only for id or position references; explicit xpointer or xmlns
        // references keep them.
        if (!isXPointerReference) {
            ns2 = new HashSet(ns1.size());
            for (Iterator iterator = ns1.iterator(); iterator.hasNext(); ) {
                Node node = (Node) iterator.next();
                if (node.getNodeType() != Node.COMMENT_NODE) {
                    ns2.add(node);
                }
            }
        } else {
            ns2 = ns1;
        }
        // Nodes pass through HashSets, so duplicates are dropped and the order of the returned
        // list is not document order.
        return DOMUtils.listToNodeList(new ArrayList(ns2));
    }
}
