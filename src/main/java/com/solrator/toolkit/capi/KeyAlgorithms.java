package com.solrator.toolkit.capi;

/**
 * Base of the algorithms a key is used with.
 */
public abstract class KeyAlgorithms extends Algorithms {
	/**
	 * Package-private, so only this package defines key algorithms.
	 */
	KeyAlgorithms(int value) {
		super(value);
	}
}
