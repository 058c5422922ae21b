package iaik.ixsil.util;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.ExtensionsProvider;
import org.apache.xpath.functions.FuncExtFunction;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;

/**
 * Serves the XPath extension function here() to Xalan: the owner object of the XPathContext
 * answers the calls of extension functions.
 */
public class HereExtensionHandler implements ExtensionsProvider {

    /** The result of here(). */
    protected XObject here_;

    public void setHere(XObject here) {
        here_ = here;
    }

    public boolean functionAvailable(String ns, String funcName) {
        // Only here() in exactly this namespace is offered; any other name is unknown.
        return "http://www.iaik.at/#iaik-java-extension".equals(ns) && "here".equals(funcName);
    }

    /**
     * No extension elements are provided.
     */
    public boolean elementAvailable(String ns, String elemName) {
        return false;
    }

    public Object extFunction(String ns, String funcName, Vector argVec, Object methodKey) throws TransformerException {
        if (!functionAvailable(ns, funcName))
            throw new TransformerException("unknown extension function " + ns + ":" + funcName);
        // a node set is consumed by iterating it, so every call gets a fresh copy
        if (here_ instanceof XNodeSet) {
            try {
                return ((XNodeSet) here_).cloneWithReset();
            } catch (CloneNotSupportedException e) {
                throw new TransformerException(e);
            }
        }
        // Any other result, or null before setHere is called, is returned as it is.
        return here_;
    }

    public Object extFunction(FuncExtFunction extFunction, Vector argVec) throws TransformerException {
        // The arguments are passed along, though here() ignores them.
        return extFunction(extFunction.getNamespace(), extFunction.getFunctionName(), argVec, null);
    }
}
