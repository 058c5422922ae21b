package com.solrator.toolkit;

import java.util.Observable;

/**
 * Observable that reports each PKCS#7 operation of PKCS7EncodeStream as an Integer transaction code of
 * util.TransactionCounter (1 signing, 3 encryption).
 */
public class PKCS7Counter extends Observable {

	private static PKCS7Counter instance;

	protected void trigger(int type) {
		// Without setChanged, Observable.notifyObservers notifies nobody.
		setChanged();
		notifyObservers(Integer.valueOf(type));
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PKCS7Counter getInstance() {
		if (instance == null) {
			instance = new PKCS7Counter();
		}
		return instance;
	}

	protected PKCS7Counter() {
	}
}
