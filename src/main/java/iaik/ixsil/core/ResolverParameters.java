package iaik.ixsil.core;

import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.InternalReferenceResolverInterface;
import iaik.ixsil.util.URI;

/**
 * The environment in which references are dereferenced: the base URI and the resolvers for
 * same-document and external URIs.
 */
class ResolverParameters {

    protected URI baseURI;

    protected InternalReferenceResolverInterface internalRefResolver;

    protected ExternalReferenceResolverInterface externalRefResolver;

    protected ResolverParameters() {
    }

    /**
     * The copy shares the same URI and resolver objects as the original. Replacing a field in one
     * does not affect the other.
     */
    protected ResolverParameters(ResolverParameters other) {
        baseURI = other.baseURI;
        internalRefResolver = other.internalRefResolver;
        externalRefResolver = other.externalRefResolver;
    }
}
