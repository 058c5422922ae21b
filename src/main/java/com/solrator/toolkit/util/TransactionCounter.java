package com.solrator.toolkit.util;

import java.util.Observable;
import java.util.Observer;

/**
 *  Counts transactions reported by observed objects, by transaction type.<br>
 *
 */

public class TransactionCounter implements Observer
{
	private static TransactionCounter instance;
	/**
	 * Counting is off until setCountingMode(true).
	 */
	private static boolean countingMode = false;
	/**
	 * The slot count must equal the number of type constants and the length of TRANSACTION_TYPE,
	 * which is 16.
	 */
	private static final int TRANSACTION_SLOTS = 16;
	/**
	 * Counts and mode are static, so every instance, including subclasses, shares one set of
	 * counters.
	 */
	private static int[] counts = new int[TRANSACTION_SLOTS];
	/**
	 *  Causes this instance of <code>TransactionCounter</code> to reset all counts to 0.
	 */
	private void clearCounts(){
		for(int i = 0; i < TRANSACTION_SLOTS; ++i)
			counts[i] = 0;
	}

	/**
	*  Causes this instance of <code>TransactionCounter</code> to reset all counts to 0.
	 */
	
	public void reset()
	{
		clearCounts();	
	}


	/**
	 * Registers this <code>TransactionCounter</code> as an observer of the given <code>Observable</code>.
	 * @param t the observable to count transactions from
	 */
	public void registerCounter(Observable t)
	{		
		t.addObserver(this);	    		    			    			
	}
	
	public String toString()
	{
		String ret = new String("<transaction counting>\n");
		ret += "JDK version = " + getJDKVersion() + "\n";		
		ret += "OS name = " + getOSName() + "\n";		
		for(int i = 0; i < TRANSACTION_SLOTS; ++i)
		{
			// The unknown slot is printed only when something has been counted there.
			if(i == UNKNOWN_TRANSACTION)
			{
				if(getCount(i) > 0)
					ret += TRANSACTION_TYPE[i] + " = " + getCount(i) + "\n";
			}
			else
				ret += TRANSACTION_TYPE[i] + " = " + getCount(i) + "\n";
		}			
		return ret;
	}
	
	/**
	 * Returns the <code>TransactionCounter</code>'s counting mode.
	 * 
	 * @return true if counting is on
	 */
	public boolean isOn()
	{
		return countingMode;		
	}
	/**
         * Returns the current OS name  
         * 
         * @return the "os.name" system property
         */
	public String getOSName()
	{
		return System.getProperty("os.name");		
	}
	/**
         * Returns the current JDK version as a String e.g. "1.3" 
         * 
         * @return the "java.version" system property
         */
	public String getJDKVersion()
	{
		return System.getProperty("java.version");		
	}	
	/**
         * Returns the number of transactions counted for the given type 
         *
         * @param transaction_type int
         * @return the count; unknown types are mapped to UNKNOWN_TRANSACTION
         */
	public int getCount(int transaction_type)
	{				
		// Out-of-range types read the UNKNOWN_TRANSACTION slot, so getCount(42) returns the count
		// for slot 7.
		if(transaction_type < 0 || transaction_type >= TRANSACTION_SLOTS) 
			transaction_type = UNKNOWN_TRANSACTION;		
		
		return counts[transaction_type];
		
	}	

	/**
	*  The update method is called by an observable class. 
	*  The param arg describes the transaction_type and
	*  increment the counts array 
	*/

    
	public void update(Observable o, Object arg)
	{		
		
		// Reports with a non-Integer argument, or made while counting is off, are ignored.
		if(countingMode && arg instanceof Integer)			
		{		
			
			int transaction_type = ((Integer)arg).intValue();
			if(transaction_type < 0 || transaction_type >= TRANSACTION_SLOTS) 
				transaction_type = UNKNOWN_TRANSACTION; 
			
			++counts[transaction_type];
			
		}

	}
	
    	 /**
	 * Controls whether the <code>TransactionCounter</code> is on or off.
	 * @param mode boolean
	 */
	public void setCountingMode(boolean mode)
	{
		countingMode = mode;
	}
	
	public  static TransactionCounter getInstance() 
	{
		if(instance == null)
				instance = new TransactionCounter();
		return instance;
	}
	protected TransactionCounter()
	{
		clearCounts();
	}
   

	public static final int LOGIN = 0;
  	public static final int PKCS7_SIGNING  = 1;
  	public static final int PKCS7_VERIFICATION = 2;
  	public static final int PKCS7_ENCRYPTION = 3;
  	public static final int PKCS7_DECRYPTION = 4;
	public static final int SSL_MUTUAL_AUTHENTICATION = 5;
	public static final int SSL_SERVER_AUTHENTICATION = 6;
	public static final int UNKNOWN_TRANSACTION = 7;
	public static final int XML_SIGNING = 8;
	public static final int XML_VERIFICATION = 9;
	public static final int XML_ENCRYPTION = 10;
	public static final int XML_DECRYPTION = 11;
	public static final int SMIME_SIGNING = 12;
	public static final int SMIME_VERIFICATION = 13;
  	public static final int SMIME_ENCRYPTION = 14;
	public static final int SMIME_DECRYPTION = 15;
	
		
	/**
	 * The index of each name must equal the value of the constant with the same name.
	 */
	public static final String [] TRANSACTION_TYPE = 
			{
				"LOGIN",
				"PKCS7_SIGNING",
				"PKCS7_VERIFICATION",
				"PKCS7_ENCRYPTION",
				"PKCS7_DECRYPTION",
				"SSL_MUTUAL_AUTHENTICATION",
				"SSL_SERVER_AUTHENTICATION",
				"UNKNOWN_TRANSACTION",
				"XML_SIGNING",
				"XML_VERIFICATION",
				"XML_ENCRYPTION",
				"XML_DECRYPTION",
				"SMIME_SIGNING",
				"SMIME_VERIFICATION",
				"SMIME_ENCRYPTION",			
				"SMIME_DECRYPTION"	
			};
					
}//TransactionCounter
