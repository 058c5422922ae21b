package com.solrator.toolkit.capi;

import java.util.Hashtable;

/**
 * Structure describes Algorithm Constants
 */
public abstract class Algorithms extends
		com.solrator.toolkit.capi.CapiConstants
{
	/**
	 * Declared before the dummy fields on purpose: static initializers run in text order, and
	 * loading a subtype registers its constants here.
	 */
	private static	Hashtable		registry		= new Hashtable();

	//unused; referencing one constant of each type initializes
	//our pseudo-enumerations
	private static	KeyExchangeAlgorithms		keyExchDummy	= KeyExchangeAlgorithms.CALG_RSA_KEYX;
	private static	SignatureAlgorithms			sigDummy		= SignatureAlgorithms.CALG_DSS_SIGN;
	private static	HashAlgorithms	hashDummy		= HashAlgorithms.CALG_MD2;
	private static	DataEncryptionAlgorithms	dataEncDummy	= DataEncryptionAlgorithms.CALG_RC4;

   /**
	* return an algorithm instance for a given code
	* 
	* @param	code  algorithm identifier
	* @return the instance of the given algorithm.
	*/
	static Algorithms findByCode(int code)
	{
		// Null for an unregistered code.
		return (Algorithms)registry.get(new Integer(code));
	}
	
	Algorithms(int value)
	{
		super(value);

		registry.put(new Integer(value), this);
	}
}
