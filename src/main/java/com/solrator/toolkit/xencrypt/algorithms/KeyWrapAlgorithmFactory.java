/*
 * Abstract factory for key wrap algorithms; createFactory picks its concrete subclass at run time
 * from an init property, and subclasses map a URI to an algorithm.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.KeyWrapAlgorithmException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

public abstract class KeyWrapAlgorithmFactory
{

    private static final String implementingClassProperty = "KeyWrapAlgorithmFactory.ImplementingClass";

    public KeyWrapAlgorithmFactory()
    {
    }

    public abstract KeyWrapAlgorithm createKeyWrapAlgorithm(URI uri)
        throws KeyWrapAlgorithmException;

    public static KeyWrapAlgorithmFactory createFactory()
        throws KeyWrapAlgorithmException
    {
        try
        {
            // The loaded class needs a public no-argument constructor. A missing property, an
            // unknown class or a wrong type are all reported as 14 with the cause kept.
            return (KeyWrapAlgorithmFactory)IXSILInit.forName(XMLEInit.getInitProperty("KeyWrapAlgorithmFactory.ImplementingClass")).newInstance();
        }
        catch(Exception e)
        {
            throw new KeyWrapAlgorithmException("KeyWrapAlgorithm.14", e);
        }
    }
}
