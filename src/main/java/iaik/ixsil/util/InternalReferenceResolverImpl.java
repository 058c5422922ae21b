package iaik.ixsil.util;

import iaik.ixsil.exceptions.InternalReferenceResolverException;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

////////////////////////////////////////////////////////////////////////////////
/**
 * Implementation of interface InternalReferenceResolverInterface.
 */
public class InternalReferenceResolverImpl implements InternalReferenceResolverInterface
{
  ////////////////////////////////////////////////////////////////////////////
  /**
   * @param uri the URI which is tried to resolve of syntax scheme#fragment
   * @param xmlDocumentOM DOM tree of an XML document that is searched 
   * @param referencedNodes not used
   * @return a node-set of the references elements including all their 
   *         descendants. Additionally the namespace nodes and attribute nodes
   *         are included. 
   * @exception InternalReferenceResolverException if any error occurs while 
   *            resolving the given reference
   */
  public NodeList resolve(URI uri, Document xmlDocumentOM, 
                          NodeList referencedNodes)
    throws InternalReferenceResolverException
  {
    // A missing URI or document is rejected with an illegal-argument exception before the try
    // block, so it is not wrapped as ".02".
    Utils.checkArgForNull(uri, "uri");
    Utils.checkArgForNull(xmlDocumentOM, "xmlDocumentOM");

    try 
    {
      // Only an empty URI or a bare "#fragment" gets past this check. Any scheme, authority,
      // non-empty path or query is rejected with ".01".
      if (!uri.isEmpty() && !uri.isReference())
      {
        // this is no reference only tag #fragment
        Object[] args = {uri.toString()};
        throw new InternalReferenceResolverException(
                    "InternalReferenceResolver.01", args);
      }

      // "xpointer(/)" selects the whole document with its comments, while an empty URI selects the
      // same set without comments (filtered below).
      if (uri.isEmpty() || uri.getReference().equals("xpointer(/)"))
      {
        // select whole document
        XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
        // Selects the context node and all its descendants, plus the attribute and namespace nodes
        // of each of them.
        xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)", 
                                xmlDocumentOM.getDocumentElement(), null, null);
        NodeList nodes = xPathUtils.selectNodeSet(xmlDocumentOM);
        if (uri.isEmpty())
        {
          // don't return comment nodes when URI is empty
          ArrayList filteredNodes = new ArrayList();
          for (int i=0; i<nodes.getLength(); i++)
          {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.COMMENT_NODE)
            {
              filteredNodes.add(node);
            }
          }
          return DOMUtils.listToNodeList(filteredNodes);
        }
        else
        {
          return nodes;
        }
      }

      // must be a fragment for an xml node
      String fragment = uri.getReference();
      if (uri.getReference().startsWith("xpointer(id("))
      {
        // Strips "xpointer(id(" plus the opening quote and the trailing quote and "))". For
        // example, "xpointer(id('a1'))" has length 18, so substring(13, 15) gives "a1". The quote
        // character itself is not checked.
        fragment = fragment.substring("xpointer(id(".length()+1, fragment.length()-3);
      }

      // The id goes in as a quoted XPath literal, so a quote inside the fragment cannot end the
      // literal early.
      String xPathQuery = Utils.searchReplace(
                            "id(VALUE)", "VALUE", toXPathStringLiteral(fragment));

      XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
      xPathUtils.setupContext(xPathQuery, xmlDocumentOM.getDocumentElement(), 
                              null, null);

      Element referencedElement = xPathUtils.selectElement(
                                    xmlDocumentOM.getDocumentElement());

      // The referenced element becomes the context, so only its subtree (with attributes and
      // namespaces) is returned.
      xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)", 
                              referencedElement, null, null);

      NodeList retList = xPathUtils.selectNodeSet(referencedElement);
      // A bare "#id" drops comments, while the xpointer(id()) form keeps them.
      if (!uri.getReference().startsWith("xpointer(id("))
      {
        // don't return comment nodes for a bare id reference
        ArrayList filteredNodes = new ArrayList();
        for (int i=0; i<retList.getLength(); i++)
        {
          Node node = retList.item(i);
          if (node.getNodeType() != Node.COMMENT_NODE)
          {
            filteredNodes.add(node);
          }
        }
        return DOMUtils.listToNodeList(filteredNodes);
      }
      else
      {
        // return with comments for xpointer(id()) query
        return retList;
      }
    }
    catch (Exception e)
    {
      // Exceptions raised inside this method pass through as they are. Any other failure, such as
      // an id matching no element, is wrapped as ".02" with the URI.
      if (e instanceof InternalReferenceResolverException)
      {
        // just rethrow 
        throw (InternalReferenceResolverException) e;
      }
      Object[] args = {uri};
      throw new InternalReferenceResolverException(
                  "InternalReferenceResolver.02", args, e);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Builds an XPath expression that evaluates to the given string value.
   * @param value the string value
   * @return an XPath string literal (or concat() expression) for the value
   */
  private static String toXPathStringLiteral(String value)
  {
    // Prefer double quotes, then single quotes. Only a value containing both kinds needs concat().
    if (value.indexOf('"') == -1)
    {
      return "\"" + value + "\"";
    }
    if (value.indexOf('\'') == -1)
    {
      return "'" + value + "'";
    }
    StringBuffer buffer = new StringBuffer("concat(");
    int start = 0;
    int quote;
    // Each '"' becomes a separate '"' literal between double-quoted pieces. For example, a"b'c
    // gives concat("a", '"', "b'c").
    while ((quote = value.indexOf('"', start)) != -1)
    {
      buffer.append('"').append(value.substring(start, quote)).append("\", '\"', ");
      start = quote + 1;
    }
    buffer.append('"').append(value.substring(start)).append("\")");
    return buffer.toString();
  }
}
