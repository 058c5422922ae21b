/*
 * Bridges the toolkit's Java wrapper objects (certificate stores, certificate and chain contexts,
 * hashes, keys and providers) to private native methods. Every non-native static method first
 * calls SecurityEngine.assertCryptoOperationsAllowed, then unwraps each wrapper to its long
 * handle, passing 0 when an optional argument is null. It then calls the matching native method
 * and wraps any returned handle in a new Java object. Enumeration helpers repeat native calls
 * until the native side reports ERROR_NO_MORE_ITEMS. Where a native call consumes a context
 * handle, the Java wrapper's handle is cleared so it is not reused.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Encapsulates all the Jni calls for capi.
 */
public abstract class JniCapi {
	
	static {
		// Runs once when the class is loaded, so the native library is initialized before any
		// native method below can be reached; the check avoids initializing it a second time.
		if (!JniInitializer.isCapiInitialized())
			JniInitializer.initializeCapi();
	}
	
    private static native void nativeCertFreeCertificateChain(long jniHandle); 

    /**
     * Hands the chain's handle to the native free routine; the wrapper's handle field is left
     * unchanged by this method.
     */
    static void freeCertChain(CertChainContext certChainContext) {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	final long certChainContextHandle = certChainContext.getHandle();
    	nativeCertFreeCertificateChain(certChainContextHandle);
    }
    
    private static native int nativeProcessCertChainContext(long jniHandle, CertChainContext certChainContext)throws CapiException;
     	
    private static native long nativeCertGetCertificateChain(long chainEngine, long contextHandle, long timeVal, long additionalStore, long chainPara, int flags) throws CapiException;
  
    /**
     * A null time and a null additional store both become 0, and the chain engine and chain
     * parameters are always passed as 0. The returned pointer is wrapped first, and only then is
     * the wrapper itself passed to nativeProcessCertChainContext together with its handle; the int
     * it returns is not used.
     */
    static CertChainContext getCertChain(CertContext context, Date time, CertStore additionalStore, int flags) throws CapiException {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	
    	final long chainEngine = 0;
    	final long chainPara = 0; //we always use the default type of chain para
    	final long contextHandle = context.getHandle();
    	long timeVal = 0;
    	long additionalStoreHandle = 0;
    	if (null != time){
    		// Converts milliseconds to whole seconds, for example a Date at 1,500,999 ms becomes
    		// 1500.
    		timeVal = time.getTime()/1000;
    	}
    	if (null != additionalStore){
    		additionalStoreHandle = additionalStore.getHandle(); 
    	}
    	long certChainPtr = nativeCertGetCertificateChain(chainEngine, contextHandle, timeVal, additionalStoreHandle, chainPara, flags);
    	CertChainContext retval = new CertChainContext(certChainPtr);
    	nativeProcessCertChainContext(retval.getHandle(), retval);
    	return retval;
    }

    
    private static native long nativeCertFindCertificateInStore(long storeHandle, int encodingType, int dwFindFlags, int dwFindType, Object findPara, long previousCertContextHandle) throws CapiException;
    
    /**
     * Pass null as previousCertContext to start a search, or the previous result to continue it.
     * Returns null instead of throwing when nothing more is found. The previous context's handle
     * is cleared on every path, including failure.
     */
    static CertContext findCertificateInStore(CertStore store, int encodingType, int dwFindFlags, CertFindType dwFindType, Object findPara, CertContext previousCertContext) throws CapiException {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	long previousCertContextHandle = 0;
    	if (previousCertContext != null)
    		previousCertContextHandle = previousCertContext.getHandle();
    	
    	CertContext result = null;
    	try{
    		long certContextHandle = nativeCertFindCertificateInStore(store.getHandle(), encodingType, dwFindFlags, dwFindType.getValue(), findPara, previousCertContextHandle);
    		result = new CertContext(certContextHandle);
    	}
    	catch (CapiException e){
    		// Only CRYPT_E_NOT_FOUND is absorbed, which leaves result as null; any other system
    		// error reaches the caller.
    		if (e.getSystemError() != Error.CRYPT_E_NOT_FOUND){
    			throw e;
    		}
    	}
    	finally {
    		//We clear the handle for previousCertContext because a capi method has invalidated the handle held in previousCertContext
    		if (previousCertContext != null)
    			previousCertContext.clearHandle();
    	}
    	return result;
    	
    }

    
    private static native void nativeCertDeleteCertificateFromStore(long jniHandle) throws CapiException;
    
    /**
     * The context's handle is cleared in the finally block, so the wrapper cannot be used
     * afterwards even when the native delete throws.
     */
    static void deleteCertificateFromStore(CertContext context)throws CapiException {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	try {
    		nativeCertDeleteCertificateFromStore(context.getHandle());
    	}
    	finally {
    		context.clearHandle();
    	}
	}
    

    
    private static native void nativeCertAddCertificateContextToStore(long storeHandle, long certContextHandle, int addDisposition) throws CapiException;
    
    /**
     * Passes the disposition's int value through unchanged; the native layer decides what happens
     * when the store already holds a matching certificate.
     */
    static void addCertificateToStore(CertStore store, CertContext context, CertStoreAddDisposition disposition) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
		nativeCertAddCertificateContextToStore(store.getHandle(), context.getHandle(), disposition.getValue());
    }
    
    
    private static native void nativeCertSetCertificateContextProperty(long jniHandle, int certPropId, Object data) throws CapiException;
    
    static void setCertificateProperty(CertContext context, CertPropertyId propertyId, Object data) throws CapiException{
		SecurityEngine.assertCryptoOperationsAllowed();
		nativeCertSetCertificateContextProperty(context.getHandle(), propertyId.getValue(), data); 
    }
    
    
    private static native byte[] nativeCertGetCertificateContextProperty(long jniHandle, int certPropId, Object data) throws CapiException;
    
    /**
     * For CERT_KEY_PROV_INFO_PROP_ID, data must be a CryptKeyProvInfo. Any other object, and also
     * null because instanceof is false for null, is rejected with a CapiException before the
     * native call. Other property ids pass data through unchecked.
     */
    static byte[] getCertificateProperty(CertContext context, CertPropertyId propertyId, Object data) throws CapiException{
		SecurityEngine.assertCryptoOperationsAllowed();
		if (CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID == propertyId){
			if (!(data instanceof CryptKeyProvInfo)){
				throw new CapiException("Bad paramters given to certGetCertificateContextProperty");
			}
		}
		return nativeCertGetCertificateContextProperty(context.getHandle(), propertyId.getValue(), data);
    }

    private static native void nativeCertFreeCertificateContext(long jniHandle) throws CapiException;
    
    /**
     * Frees the native context behind the handle; the wrapper's handle is not cleared here.
     */
    static void freeCertificateContext(CertContext certContext)throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		nativeCertFreeCertificateContext(certContext.getHandle());
	}
    
    
    private static native long nativeCertDuplicateCertificateContext(long jniHandle) throws CapiException;
    
    /**
     * The duplicate gets its own wrapper around the new handle, so it can be freed separately from
     * the original context.
     */
    static CertContext duplicateCertificateContext(CertContext context)throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		long certContextHandle = nativeCertDuplicateCertificateContext(context.getHandle());
		CertContext result = new CertContext(certContextHandle);
		return result;
	}

    private static native byte[] nativeGetCertBytes(long jniHandle) throws CapiException;

    static byte[] getCertBytes(CertContext certContext) throws CapiException {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	return nativeGetCertBytes(certContext.getHandle());
    }
    
    private static native long nativeCertEnumCertificatesInStore(long storeHandle, long prevCertContextHandle) throws CapiException;
    
    /**
     * A null prevContext starts the enumeration at the first certificate. A non-null one has its
     * handle cleared before the native call, so it is unusable even if that call throws. A
     * returned handle of 0 means the store is exhausted and yields null. Otherwise the new
     * context's encoded bytes are fetched and stored at once.
     */
    static CertContext enumCertificatesInStore(CertStore store, CertContext prevContext)throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		long prevContextHandle = 0;
		if (null != prevContext){
			prevContextHandle = prevContext.getHandle();
			prevContext.clearHandle();//because capi method has freed prevContext.
		}
		long certContextHandle = nativeCertEnumCertificatesInStore(store.getHandle(), prevContextHandle);
		CertContext result = null;
		if (0 != certContextHandle){
			result = new CertContext(certContextHandle);
			result.setCertBytes(getCertBytes(result));
		}
		return result;
	}
    
    private static native long nativeCertCreateCertificateContext(int encodingType, byte[] encodedCert) throws CapiException;
    
    /**
     * Wraps the new native context and has the wrapper load its encoded bytes before returning.
     */
    static CertContext createCertificateContext(int encodingType, byte[] encodedCert) throws CapiException{
    	SecurityEngine.assertCryptoOperationsAllowed();
    	long certContextPtr = nativeCertCreateCertificateContext(encodingType, encodedCert);
    	CertContext retval = new CertContext(certContextPtr);
    	retval.loadCertBytes();
    	return retval;
    }    
    
    private static native int nativeCertEnumCertificateContextProperties(long cryptProviderPtr, int id);
    
    /**
     * A null property becomes 0, which asks for the first property. Passing the previous result
     * gets the next one, and each returned int is mapped back through CertPropertyId.forId.
     */
    static CertPropertyId enumCertificateContextProperties(CertContext context, CertPropertyId property){
    	SecurityEngine.assertCryptoOperationsAllowed();
    	int property_i = 0;
    	if (null != property){
    		property_i = property.getValue();
    	}
    	int property_result = nativeCertEnumCertificateContextProperties(context.getHandle(), property_i);
    	return CertPropertyId.forId(property_result);
    }
    
    private static native int nativeCertCloseStore(long jniHandle, int flags) throws CapiException;
    
    /**
     * Returns the native call's int result unchanged to the caller.
     */
    static int closeStore(CertStore certStore, int flags)throws CapiException
    {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	int result = nativeCertCloseStore(certStore.getHandle(), flags);
		return result;
	}


 	private static native long nativeCertOpenSystemStore(long  providerHandle, String storeName) throws CapiException;
    
    /**
     * A null provider becomes 0. The returned handle is wrapped without checking it for 0.
     */
    static CertStore openSystemStore(CryptProvider provider, String storeName) throws CapiException
    {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	long providerHandle = 0;
    	if (null != provider)
    	{
    		providerHandle = provider.getHandle();
    	}
    	CertStore certStore = null;
    	long resultHandle = nativeCertOpenSystemStore(providerHandle, storeName);
   		certStore = new CertStore(resultHandle);
		return certStore;
	}
    
    
    private static native long nativeCertOpenStoreStringParameter(int certStoreProvider, int encodingType, long cryptProvider, int flags, String parameter) throws CapiException;

    /**
     * Unlike openSystemStore and openStoreWithBytes, this returns null when the native call yields
     * a 0 handle.
     */
    static CertStore openStoreWithStringParameter(CertStoreProvType storeProvider, int encodingType, CryptProvider cryptProvider, int flags, String stringParam)throws CapiException
    {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	long cryptProvHandle = 0;
    	if (null != cryptProvider)
    	{
    		cryptProvHandle = cryptProvider.getHandle();
    	}
    	CertStore certStore = null;
    	long resultHandle = nativeCertOpenStoreStringParameter(storeProvider.getValue(), encodingType, cryptProvHandle, flags, stringParam);
    	if(resultHandle != 0)
    	{
    		certStore = new CertStore(resultHandle);
    	}
		return certStore;
    }
    
    private static native long nativeCertOpenStore(int certStoreProvider, int encodingType, long cryptProvider, int flags, byte[] parameter) throws CapiException;
   
    /**
     * Same flow as openStoreWithStringParameter, but the parameter is a byte array and the handle
     * is wrapped without a 0 check.
     */
    static CertStore openStoreWithBytes(CertStoreProvType storeProvider, int encodingType, CryptProvider cryptProvider, int flags, byte[] bytesParam)throws CapiException
    {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	long cryptProvHandle = 0;
    	if (null != cryptProvider)
    	{
    		cryptProvHandle = cryptProvider.getHandle();
    	}
    	long resultHandle = nativeCertOpenStore(storeProvider.getValue(), encodingType, cryptProvHandle, flags, bytesParam);
    	CertStore certStore = new CertStore(resultHandle);
		return certStore;
    }
    
    /* BEGIN CRYPTHASH METHODS */
    

     private static native byte[] nativeCryptSignHash(long jniHandle, int keyHandle, int EncodingFlags) throws CapiException;
    
    /**
     * The key spec's int value selects which key of the hash's provider signs the hash; the
     * signature bytes come straight from native code.
     */
    static byte[] signHash(CryptHash cryptHash, KeySpec keySpec, int EncodingFlags) throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		return nativeCryptSignHash(cryptHash.getHandle(), keySpec.getValue(), EncodingFlags);
	}
    
    
    private static native void nativeCryptSetHashParam(long jniHandle, int paramName, byte[] paramData) throws CapiException;
    
    static void setHashParam(CryptHash cryptHash, HashParam paramName, byte[] paramData) throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		nativeCryptSetHashParam(cryptHash.getHandle(), paramName.getValue(), paramData);
	}
    
    
    private static native byte[] nativeCryptGetHashParam(long jniHandle, int paramName, int reserved) throws CapiException;
    
    /**
     * The third native argument is always 0. The bytes returned are the raw parameter value.
     */
    static byte[] getHashParam(CryptHash cryptHash, HashParam paramName) throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		return nativeCryptGetHashParam(cryptHash.getHandle(), paramName.getValue(), 0);
	}
    
    /**
     * Shortcut for HP_HASHVAL through getHashParam, so the crypto-allowed assertion runs twice.
     */
    static byte[] getHashValue(CryptHash cryptHash) throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
	    return getHashParam(cryptHash, HashParam.HP_HASHVAL);
	}
    
    
    private static native void nativeCryptHashData(long jniHandle, byte[] data, int offset, int length, int flags) throws CapiException;
    
    /**
     * Checks the range before touching native code: with data.length 4, offset 1 and length 4, the
     * sum 5 exceeds 4 and an ArrayIndexOutOfBoundsException is thrown.
     */
    static void hashData(CryptHash cryptHash, byte[] data, int offset, int length, int flags) throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
	    if (offset < 0 || length < 0 || offset + length > data.length) {
	        throw new ArrayIndexOutOfBoundsException();
	    }
	
	    // A zero-length range returns before the native call, so nothing is hashed and the handle
	    // is not used.
	    if (length == 0)
	        return;

		nativeCryptHashData(cryptHash.getHandle(), data, offset, length, flags);
	}
    
    private static native void nativeCryptDestroyHash(long jniHandle) throws CapiException;
    
    static void destroyHash(CryptHash cryptHash) throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		nativeCryptDestroyHash(cryptHash.getHandle());
	}
    
    
    private static native long nativeCryptCreateHash(long provider, int algorithmIdentifier, long cryptKeyHandle) throws CapiException;
    
    /**
     * A null cryptKey becomes 0. Right after creation the hash size is read natively with
     * HP_HASHSIZE and decoded from offset 0, then stored with the provider and algorithm in the
     * new CryptHash. The native getter is called directly because no CryptHash wrapper exists yet.
     */
    static CryptHash createHash(CryptProvider cryptProvider, HashAlgorithms algorithm, CryptKey cryptKey)throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		long cryptKeyHandle = 0;
		if (null != cryptKey){
			cryptKeyHandle = cryptKey.getHandle();
		}
		long jniPointer = nativeCryptCreateHash(cryptProvider.getHandle(), algorithm.getValue(), cryptKeyHandle);
		byte[] hashSize = nativeCryptGetHashParam(jniPointer, HashParam.HP_HASHSIZE.getValue(), 0);
		return new CryptHash(jniPointer, cryptProvider, algorithm, CapiConstants.bytesToConstant(hashSize, 0));
	}
    
    /* END CRYPTHASH METHODS */
    
    /* BEGIN CRYPTPROVIDER METHODS */
    
    
    private static native void nativeCryptGenRandom(long jniHandle, byte[] data, int offset, int length) throws CapiException;
   
    /**
     * Uses the same range rule as hashData. Random bytes are written in place into data[offset]
     * through data[offset + length - 1], and a zero length returns without a native call.
     */
    static void genRandom(CryptProvider cryptProvider, byte[] data, int offset, int length) throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
	    if (offset < 0 || length < 0 || offset + length > data.length) {
	        throw new ArrayIndexOutOfBoundsException();
	    }
	
	    if (length == 0)
	        return;
	
	    nativeCryptGenRandom(cryptProvider.getHandle(), data, offset, length);
	}
    
    
    private static native byte[] nativeCryptDecrypt(long privateKeyHandle, long hashHandle, boolean isFinal, int encodingFlags, byte[] toDecrypt, int decryptLength, int startIndex) throws CapiException;
    
    /**
     * A null hash becomes 0. The array, length and start index are passed through without any
     * bounds check on the Java side.
     */
    static byte[] decrypt(CryptKey privateKey, CryptHash hash, boolean isFinal, int encodingFlags, byte[] toDecrypt, int decryptLength, int startIndex)throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		long hashHandle = 0;
		if (null != hash){
			hashHandle = hash.getHandle();
		}
		return nativeCryptDecrypt(privateKey.getHandle(), hashHandle, isFinal, encodingFlags, toDecrypt, decryptLength, startIndex);
	}
    
    
    
    private static native byte[] nativeCryptEncrypt(long publicKeyHandle, long hashHandle, boolean isFinal, int flags, byte[] data, int toEncryptLength, int dataLength)throws CapiException;
    
    /**
     * A null hash becomes 0. Both length arguments go to native code without any Java-side check.
     */
    static byte[] encrypt(CryptKey publicKey, CryptHash hash, boolean isFinal, int flags, byte[] data, int toEncryptLength, int dataLength)throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		long hashHandle = 0;
		if (null != hash){
			hashHandle = hash.getHandle();
		}
		return nativeCryptEncrypt(publicKey.getHandle(), hashHandle, isFinal, flags, data, toEncryptLength, dataLength);
	}
    
    
    private static native long nativeCryptImportKey(long cryptProvider, byte[] keyBytes, long publicKeyHandle, int flags) throws CapiException;
    
    
    /**
     * A null publicKey becomes 0. The returned handle is wrapped in a new CryptKey.
     */
    static CryptKey importKey(CryptProvider cryptProvider, byte[] keyBytes, CryptKey publicKey, int flags)throws CapiException
	{
    	SecurityEngine.assertCryptoOperationsAllowed();
		long publicKeyHandle = 0;
		if (null != publicKey){
			publicKeyHandle = publicKey.getHandle();
		}
		return new CryptKey(nativeCryptImportKey(cryptProvider.getHandle(), keyBytes, publicKeyHandle, flags));
	}
    
    private static native byte[] nativeCryptGetKeyParam(long jniHandle, int paramName) throws CapiException;
    
    /**
     * Returns the raw bytes of the requested key parameter.
     */
    static byte[] getKeyParam(CryptKey cryptKey, KeyParam paramName)throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		return nativeCryptGetKeyParam(cryptKey.getHandle(), paramName.getValue());
	}
    
    
    private static native void nativeCryptDestroyKey(long jniHandle) throws CapiException;
    
    /**
     * Destroys the native key; the wrapper's handle is not cleared here.
     */
    static void destroyKey(CryptKey cryptKey)throws CapiException
	{
    	SecurityEngine.assertCryptoOperationsAllowed();
		nativeCryptDestroyKey(cryptKey.getHandle());
	}

    private static native long nativeCryptGetUserKey(long jniHandle, int keySpec);
    
    /**
     * Wraps whatever handle the native call returns. This native method declares no CapiException.
     */
    static CryptKey getUserKey(CryptProvider cryptProvider, KeySpec keySpec) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
    	return new CryptKey(nativeCryptGetUserKey(cryptProvider.getHandle(), keySpec.getValue()));
    }

    private static native byte[] nativeCreateDsaKeyBlob(byte[] dsaPublicKey, int keySpec);
    
    /**
     * Builds a key blob from DSA public key bytes entirely in native code.
     */
    static byte[] createDsaKeyBlob(byte[] dsaPublicKey, int keySpec)
	{
		SecurityEngine.assertCryptoOperationsAllowed();
	    return nativeCreateDsaKeyBlob(dsaPublicKey, keySpec);
	}


   private static native byte[] nativeCreateRsaKeyBlob(byte[] rsaPublicKey, int keyBits, int exponent, boolean bigEndian);

   /**
    * Passes the modulus bytes, bit length, exponent and byte-order flag to native code, which
    * returns the assembled blob.
    */
   static byte[] createRsaKeyBlob(byte[] rsaPublicKey, int keyBits, int exponent, boolean bigEndian) {
	   SecurityEngine.assertCryptoOperationsAllowed();
	   return nativeCreateRsaKeyBlob(rsaPublicKey, keyBits, exponent, bigEndian);
   }


   private static native void nativeCryptSetProvParam(long jniHandle, int paramName, byte[] paramValue, int flags) throws CapiException;
    
    /**
     * Passes the value bytes and flags through unchanged.
     */
    static void setProvParam(CryptProvider cryptProvider, ProviderParam paramName, byte[] paramValue, int flags) throws CapiException {
    	SecurityEngine.assertCryptoOperationsAllowed();
		nativeCryptSetProvParam(cryptProvider.getHandle(), paramName.getValue(), paramValue, flags);
	}

    /**
     * The first call uses flag 1 and each later call uses flag 0, so later calls continue from the
     * previous one. ERROR_NO_MORE_ITEMS on the first call yields an empty list, and on a later
     * call it ends the loop. Each name is decoded from its bytes with the platform default
     * charset, and any other error propagates and discards the names gathered so far.
     */
    static List getContainerNames(CryptProvider cryptProvider) throws CapiException {
    	SecurityEngine.assertCryptoOperationsAllowed();
    	LinkedList containerList = new LinkedList();
    	byte[] firstContainer;
    	try 
    	{
    		// flag 1 starts the enumeration
    		firstContainer = nativeCryptGetProvParam(cryptProvider.getHandle(), 
    						 ProviderParam.PP_ENUMCONTAINERS.getValue(), 
    						 1);
    	} 
    	catch(CapiException e)
    	{
    		if(e.getSystemError() == Error.ERROR_NO_MORE_ITEMS)
    			return containerList;
    		throw e;
    	}
    	containerList.add(new String(firstContainer));
    	byte[] nextContainer;
    	for(;;)
    	{
	    	try 
	    	{
	    		nextContainer = nativeCryptGetProvParam(cryptProvider.getHandle(), 
								  ProviderParam.PP_ENUMCONTAINERS.getValue(), 
								  0);
	    	} 
	    	catch(CapiException e)
	    	{
	    		if(e.getSystemError() == Error.ERROR_NO_MORE_ITEMS)
	    			break;
	    		throw e;
	    	}
	    	containerList.add(new String(nextContainer));
    	}
    	return containerList;
    }
    
    
    /**
     * The first call, made with flag 1, is not guarded, so even ERROR_NO_MORE_ITEMS there reaches
     * the caller. Later calls use the overload that fills the caller's array, reusing firstAlgInfo
     * as the buffer. A ProviderAlgorithmInfo is built from the buffer after each call, and the
     * loop stops at ERROR_NO_MORE_ITEMS.
     */
    static List enumAlgorithms(CryptProvider cryptProvider) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
    	LinkedList algInfoList = new LinkedList();
    	// flag 1 starts the enumeration
    	byte[] firstAlgInfo = nativeCryptGetProvParam(cryptProvider.getHandle(), 
    					 ProviderParam.PP_ENUMALGS_EX.getValue(), 1);
    	algInfoList.add(new ProviderAlgorithmInfo(firstAlgInfo));
    	for(;;)
    	{
    		try 
    		{
    			nativeCryptGetProvParam(cryptProvider.getHandle(), ProviderParam.PP_ENUMALGS_EX.getValue(),
    					 firstAlgInfo, 0);
    		} 
    		catch(CapiException e)
    		{
    			if(e.getSystemError() == Error.ERROR_NO_MORE_ITEMS)
    				break;
    			throw e;
    		}
    		algInfoList.add(new ProviderAlgorithmInfo(firstAlgInfo));
    	}
    	return algInfoList;
    }
    
    /**
     * This overload writes into the caller's buffer and returns an int; the other overload
     * allocates and returns the bytes.
     */
    private static native int nativeCryptGetProvParam(long hProv, int dwParam, byte[] pbData, int dwFlags) throws CapiException;

    private static native byte[] nativeCryptGetProvParam(long hProv, int dwParam, int dwFlags) throws CapiException;
    
    /**
     * Returns the raw parameter bytes for the given flags.
     */
    static byte[] getProvParam(CryptProvider cryptProvider, ProviderParam param, int flags) throws CapiException {
		SecurityEngine.assertCryptoOperationsAllowed();
    	return nativeCryptGetProvParam(cryptProvider.getHandle(), param.getValue(), flags);
    }
    
    private static native String nativeCryptGetDefaultProvider(int dwProviderType, int dwFlags) throws CapiException;
    
    /**
     * Only the name comes from native code; the provider type in the result is simply the one
     * passed in.
     */
    static ProviderInfo getDefaultProvider(ProviderType dwProviderType, int dwFlags) throws CapiException
	{
    	SecurityEngine.assertCryptoOperationsAllowed();
		ProviderInfo info = new ProviderInfo();
		info.setProviderName(nativeCryptGetDefaultProvider(dwProviderType.getValue(), dwFlags));
		info.setProviderType(dwProviderType);
		return info;
	}
    
    /**
     * Asks for index 0, 1, 2 and so on until ERROR_NO_MORE_ITEMS, then returns the list in index
     * order. With three providers the fourth call ends the loop. Any other error propagates and
     * the partial list is discarded.
     */
    static List enumProviders()throws CapiException
    {
		SecurityEngine.assertCryptoOperationsAllowed();
        LinkedList providers = new LinkedList();
        int currentIndex = 0;
        try{
	        while (true)
	        {
	            ProviderInfo nextProvider = enumProvider(currentIndex);
	            providers.add(nextProvider);
	            currentIndex++;
	        }
        }
        catch (CapiException e){
        	if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS){
        		return providers;
        	}
        	throw e;
        }
     }
    
    private static native String nativeCryptEnumProviders(int dwIndex, int[] pdwProvType) throws CapiException;

    /**
     * The single-element array is an out parameter that native code fills with the type code,
     * which is then mapped through ProviderType.findByCode.
     */
    static ProviderInfo enumProvider(int index)throws CapiException
	{
    	SecurityEngine.assertCryptoOperationsAllowed();
		ProviderInfo info = new ProviderInfo();
		int[] dwProvType = new int[1];
		info.setProviderName(nativeCryptEnumProviders(index, dwProvType));
		info.setProviderType(ProviderType.findByCode(dwProvType[0]));		
		return info;
	}
    
    /**
     * Same index loop as enumProviders, stopping at ERROR_NO_MORE_ITEMS, but over provider types.
     */
    static List enumProviderTypes()throws CapiException
    {
		SecurityEngine.assertCryptoOperationsAllowed();
        LinkedList providerTypes = new LinkedList();
        int currentIndex = 0;
        try{
	        while (true)
	        {
	            ProviderInfo nextProviderType = enumProviderType(currentIndex);
	            providerTypes.add(nextProviderType);
	            currentIndex++;
	        }
        }
        catch (CapiException e){
        	if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS){
        		return providerTypes;
        	}
        	throw e;
        }
     }
    
    private static native String nativeCryptEnumProviderTypes(int dwIndex, int[] pdwReserved) throws CapiException; 
    
    /**
     * Returns a ProviderInfo whose name is the string the native call returns for this index and
     * whose type is mapped from the code placed in the out array.
     */
    static ProviderInfo enumProviderType(int index)throws CapiException
	{
    	SecurityEngine.assertCryptoOperationsAllowed();
		ProviderInfo info = new ProviderInfo();
		int[] dwProvType = new int[1];
		info.setProviderName(nativeCryptEnumProviderTypes(index, dwProvType));
		info.setProviderType(ProviderType.findByCode(dwProvType[0]));		
		return info;
	}
    
    private static native void nativeCryptReleaseContext(long jniHandle) throws CapiException;
    
    /**
     * Releases the native provider context; the wrapper's handle is not cleared here.
     */
    static void releaseContext(CryptProvider cryptProvider) throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		nativeCryptReleaseContext(cryptProvider.getHandle());
	}
    
   private static native long nativeCryptAcquireContext(String pszContainer, String pszProvider, int dwProvType, int dwFlags) throws CapiException;
   
   	/**
   	 * Returns null when the native handle is 0. Otherwise it fills in the container name, the
   	 * provider info, hardware RNG support and implementation type. Each query that throws
   	 * CapiException is skipped and leaves that field as it was.
   	 */
   	static CryptProvider acquireContext(String pszContainer, String pszProvider, ProviderType dwProvType, int dwFlags) throws CapiException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		long jniHandle = nativeCryptAcquireContext(pszContainer, pszProvider, 
											  dwProvType.getValue(), 
											  dwFlags);
		if(jniHandle != 0)
		{
			CryptProvider cryptProvider = new CryptProvider(jniHandle);
			
			//Set container name
			if(pszContainer == null || pszContainer.length() == 0)
			{
				try
				{
					byte[] containerBytes = getProvParam(cryptProvider, ProviderParam.PP_CONTAINER, 0);
					// Drops the last byte of the returned bytes, for example 6 bytes give a
					// 5-character name. An empty array gives an empty string.
					String containerName = containerBytes.length > 0 ? new String(containerBytes, 0, containerBytes.length - 1) : "";
					cryptProvider.setContainerName(containerName);
				}
		    	catch(CapiException e)
		    	{
		    		// the container name stays unset
		    	}			
			}
			else
			{
				cryptProvider.setContainerName(pszContainer);
			}
			
			//Set provider name
			ProviderInfo info = new ProviderInfo();
			info.setProviderType(dwProvType);
			if(pszProvider == null || pszProvider.length() == 0)
			{
				try
				{
					// When no provider name was given, it is read from PP_NAME and every returned
					// byte is decoded.
					byte[] nameBytes = getProvParam(cryptProvider, ProviderParam.PP_NAME, 0);
					String providerName = new String(nameBytes);
					info.setProviderName(providerName);
				}
		    	catch(CapiException e)
		    	{
		    		// the provider name stays unset
		    	}			
			}
			else
			{
				info.setProviderName(pszProvider);
			}
			cryptProvider.setProviderInfo(info);

			//Set if Hardware RNG supported 
		   	try
			{
			    byte[] rngResult = getProvParam(cryptProvider, ProviderParam.PP_USE_HARDWARE_RNG, 0);
				// Decodes the value from offset 0. Only a nonzero value sets support to true, and
				// zero leaves the wrapper's default.
				int rngVal = CapiConstants.bytesToConstant(rngResult, 0);
				if (rngVal != 0){
				    cryptProvider.setHardwareRngSupported(true);
				}
			}
			catch (CapiException e){
				//We leave the value unchanged.
			}
			
			try
			{
				byte[] implResult = getProvParam(cryptProvider, ProviderParam.PP_IMPTYPE, 0);
				int implVal = CapiConstants.bytesToConstant(implResult, 0);
				// The decoded int is mapped through CryptImplType.fromInt.
				cryptProvider.setImplementationType(CryptImplType.fromInt(implVal));
			}
			catch (CapiException e){
				//We leave the value unchanged.
			}
			

			
			return cryptProvider;
		}
		else
		{
			return null;
		}
	}
   
   	/**
   	 * The class is abstract and its only constructor is private, so it cannot be instantiated and
   	 * serves only as a holder of static methods.
   	 */
   	private JniCapi(){}
}
