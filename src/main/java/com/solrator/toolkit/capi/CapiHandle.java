package com.solrator.toolkit.capi;

public abstract class CapiHandle
{
	private transient long handle;
	
	static boolean extendedDebugging = false;
	
	Exception creationTrace = null;
	
	protected void finalize() throws Throwable
	{
		long tmpHandle = handle;
		
		close();
		
		// Counts only finalizations where close() changed the handle, that is, the object was
		// still open when collected.
		if (tmpHandle != handle) finalizeCount++;
	}

	static int finalizeCount = 0;

	/**
	 * return hashcode for CapiHandle<br>
	 * return object type is integer<br>
	 * working method: get 32 bits of object handle
	 * 
	 * @return hashcode obtains the numerical value of the object handle
	 */
	public int hashCode()
	{	
		// Lower 32 bits of the handle. The hash changes when the handle is cleared, so remove an
		// instance from hash sets before clearing it.
		return (int)handle;
	}
	
	/**
	 * @param  obj object to compare
	 * @return true if obj has the same type and internal
	 * handle value
	 */
	public boolean equals(Object obj)
	{
		if (this.getClass() != obj.getClass()) return false;
		return this.getHandle() == ((CapiHandle)obj).getHandle();
	}
	
	protected void clearHandle()
	{
		handle = 0;
	}
	
	protected long getHandle()
	{
		return handle;
	}
	
	/**
	 * Clears any open handles
	 */
  public abstract void close();

	CapiHandle(long handle)
	{
		this.handle = handle;
		
		//save stack trace only under the extended debugging flag
		if (extendedDebugging)
		{
			// Never thrown; it only captures the creating stack so debugInfo can print where a
			// handle was opened.
			creationTrace = new Exception();
		}
	}

	public static void setExtendedDebugging(boolean b)
	{
		//stack traces of created handles are only recorded while this flag is set
		extendedDebugging = b;
	}
	
	public static void debugInfo(boolean extended)
	{
		System.out.println("Number of calls to finalize() that had non-trivial effect: " + finalizeCount);
		if (finalizeCount != 0)
		{
			System.out.println("finalize() is used as a last resort to free memory.");
			System.out.println("It is not guaranteed to work for CapiHandle instances.");
			System.out.println("The fact that finalize was used to close handles generally");
			System.out.println("represents a programming error.");
		}
		CryptProvider.printHandles(extended);
		CryptKey.printHandles(extended);
		CryptHash.printHandles(extended);
		CertStore.printOpenStores(extended);
		CertContext.printOpenContexts(extended);
		CertChainContext.printDebugInfo(extended);
	}
	
	public static void debugInfo()
	{
		debugInfo(extendedDebugging);
	}
}
