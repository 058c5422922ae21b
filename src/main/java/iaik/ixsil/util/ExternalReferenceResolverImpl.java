/*
 * Turns a URI into an open stream: it makes the URI absolute against the base URI given at
 * construction when there is one, builds a java.net.URL by scheme, and opens it, reporting any
 * failure as one resolver exception.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;

import java.io.InputStream;
import java.net.URL;

/**
 * Opens file, http(s) and jar URIs, resolving relative ones against a base URI.
 */
public class ExternalReferenceResolverImpl implements ExternalReferenceResolverInterface {

    /** The base URI relative URIs are resolved against. */
    protected URI baseURI_;

    public InputStream resolve(URI uri) throws ExternalReferenceResolverException {
        Utils.checkArgForNull(uri, "uri");
        try {
            // With no base URI the given URI is used as it stands.
            URI absolute = (baseURI_ == null) ? uri : URI.absolutizeURI(baseURI_, uri);
            URL url;
            // A file URI takes the unescaped path, a jar URI keeps its path as written, and any
            // other scheme uses the URI without its reference part.
            if ("file".equals(absolute.getScheme()))
                url = new URL("file", null, absolute.getPathUnescaped());
            else if ("jar".equals(absolute.getScheme()))
                url = new URL(absolute.getScheme(), null, absolute.getPath());
            else
                url = new URL(absolute.getURIWithoutReference());
            return url.openStream();
        } catch (Exception e) {
            throw new ExternalReferenceResolverException("ExternalReferenceResolver.01",
                    new Object[] { uri.toString() }, e);
        }
    }

    public ExternalReferenceResolverImpl(URI baseURI) {
        baseURI_ = baseURI;
    }
}
