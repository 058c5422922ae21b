/*
 * Wraps a native certificate chain handle and collects the chain's certificates as CertContext
 * objects that keep their loaded bytes but no native handle. Each instance built with a nonzero
 * handle sits in a shared static set until close frees the native chain, and printDebugInfo lists
 * the handles still there.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CertChainContext extends CapiHandle
{
	private List chainCerts = new ArrayList();
	
	private static Set openContexts = new HashSet();
	
	public List getCertChain()
	{
		return Collections.unmodifiableList(chainCerts);
	}
	
	protected void addCertToChain(long ctxHandle)
	{
		CertContext cc = new CertContext(ctxHandle);
		try
		{
			cc.loadCertBytes();
			//detach the certificate from the native handle
			cc.clearHandle();
			chainCerts.add(cc);
		} 
			catch (CapiException e)
		{
			//a certificate that cannot be loaded is left out of the chain
		}
	}

	//
	// CapiHandle methods
	//
	public void close()
	{
		if (0 != getHandle())
		{
			JniCapi.freeCertChain(this);				
			// Removal must come before clearHandle, because CapiHandle's hashCode and equals use
			// the handle, so after clearing, the lookup would hash to 0 and miss the entry.
			synchronized (openContexts)
			{
				openContexts.remove(this);
			}
			clearHandle();
		}
	}
	
	CertChainContext(long handle)
	{
		super(handle);
		
		synchronized (openContexts)
		{
			if (handle != 0)
			{
				openContexts.add(this);
			}
		}
	}

	static void printDebugInfo(boolean extended)
	{
		synchronized (openContexts)
		{
			System.out.println("Number of cert chain contexts in use: " + openContexts.size());
			System.out.println("Used cert chain context handles:");
			Iterator iter = openContexts.iterator();
			while (iter.hasNext())
			{
				CertChainContext tmpContext = (CertChainContext)iter.next();
				
				System.out.println(tmpContext.getHandle());
				
				if (extended && tmpContext.creationTrace != null)
				{
					tmpContext.creationTrace.printStackTrace(System.out);
				}
			}
			System.out.println();
		}
	}
}
