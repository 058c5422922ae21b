package com.solrator.toolkit.capi;

/**
 * Encapsulates the various parameters which may be retrieved on a crypt hash object.
 */
public final class HashParam extends CapiConstants {
	/**
	 * Retrieves the Algorithm identifier with the hash.
	 */
	public static final HashParam HP_ALGID = new HashParam(0x00000001);
	/**
	 * Retrieves the hash value.
	 */
	public static final HashParam HP_HASHVAL = new HashParam(0x00000002);
	/**
	 * Retrieves the hash value size.
	 */
	public static final HashParam HP_HASHSIZE = new HashParam(0x00000004);
	/**
	 * Set the parameters for HMAC.
	 */
	public static final HashParam HP_HMAC_INFO = new HashParam(0x00000005);
	/**
	 * Set the label for TLS1 PRF.
	 */
	public static final HashParam HP_TLS1PRF_LABEL = new HashParam(0x00000006);
	/**
	 * Set the seed for TLS1 PRF.
	 */
	public static final HashParam HP_TLS1PRF_SEED = new HashParam(0x00000007);

	/**
	 * The constructor is package-private, so only this package can define parameters. The same
	 * values serve both for retrieving and for setting hash parameters.
	 */
	HashParam(int value){
		super(value);
	}
}
