package com.solrator.toolkit.capi;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Manages an instance of an Cryptographic Provider.
 */
public class CryptProvider extends CapiHandle {
    

    CryptProvider(long handle) {
        super(handle);
        containerName = null;
        hardwareRngSupported = false;
        implementationType = CryptImplType.CRYPT_IMPL_UNKNOWN;
        // The inner check repeats the outer one; either way a zero handle is never registered.
        if (0 != handle) {
            synchronized (handles) {
                if (handle != 0) {
                    handles.add(this);
                }
            }
        }
    }

    private List supportedAlgorithms;
    private CryptImplType implementationType;
    private boolean hardwareRngSupported;
    private String containerName;
    private ProviderInfo providerInfo = null;

    void setImplementationType(CryptImplType implementationType) {
        this.implementationType = implementationType;
    }

    void setHardwareRngSupported(boolean hardwareRngSupported) {
        this.hardwareRngSupported = hardwareRngSupported;
    }

    void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    void setProviderInfo(ProviderInfo info) {
        // Keeps its own copy so later changes to the caller's ProviderInfo do not alter this
        // provider.
        providerInfo = new ProviderInfo(info);
    }

    /**
     * Returns the implementation type
     * @return the impl type
     */
    public CryptImplType getImplementationType() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return implementationType;
    }

    /**
     * Forces the use of the hardware RNG to generate random numbers when the next CryptGenRandom request is made.
     * @throws CapiException if the provider calls fail.
     */
    public void forceUseHardwareRng() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Capability is set by the native layer after acquisition; without it the request is
        // refused in Java rather than passed to the provider.
        if (!hardwareRngSupported) {
            throw new CapiException("This provider does not support a hardware RNG");
        } else {
            JniCapi.setProvParam(this, ProviderParam.PP_USE_HARDWARE_RNG, null, 0);
        }
    }

    /**
     * Returns if we can use the hardware RNG
     * @return if this provider supports using hardware RNG
     */
    public boolean canUseHardwareRng() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return hardwareRngSupported;
    }

    /**
     * Fill in a buffer of a fixed length with random bytes.
     * @param length Length of the data to be returned in the buffer
     * @return a byte array
     * @throws CapiException if the provider calls fail.
     */
    public byte[] genRandom(int length) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // A zero length yields an empty array; a negative length throws NegativeArraySizeException
        // before any native call.
        byte[] buffer = new byte[length];
        JniCapi.genRandom(this, buffer, 0, buffer.length);
        return buffer;
    }

    /**
     * Fill in a buffer of a fixed length with random bytes.
     * @param buffer buffer for random bytes to be returned into
     * @param offset Byte offset into the buffer to start at
     * @param length The number of bytes to read
     * @throws CapiException if the provider calls fail.
     */
    public void genRandom(byte[] buffer, int offset, int length) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        JniCapi.genRandom(this, buffer, offset, length);
    }

    /**
     * Fill in a buffer of a fixed length with random bytes.
     * @param buffer buffer for random bytes to be returned into.
     * @throws CapiException if the provider calls fail.
     */
    public void genRandom(byte[] buffer) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        JniCapi.genRandom(this, buffer, 0, buffer.length);
    }

    /**
     * Returns a list of the containers associated with this provider
     * @return a list of container names
     * @throws CapiException if the provider calls fail.
     */
    public List getContainers() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.getContainerNames(this);
    }

    /**
     * Returns if this CAPI Provider supports the given algorithm
     * @param algorithm the algorithm to check
     * @return true if the algorithm is supported, false if not.
     */
    public boolean supportsAlgorithm(Algorithms algorithm) {
        SecurityEngine.assertCryptoOperationsAllowed();

        // Algorithm list is enumerated once and cached; if enumeration fails nothing is cached,
        // false is returned and the next call retries.
        if (supportedAlgorithms == null) {
            try {
                supportedAlgorithms = JniCapi.enumAlgorithms(this);
            } catch (CapiException e) {
                return false;
            }
        }
        Iterator it = supportedAlgorithms.iterator();
        while (it.hasNext()) {
            // Matches by reference, which works because each algorithm id is a single shared
            // constant instance.
            if (((ProviderAlgorithmInfo) it.next()).getAlgId() == algorithm) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets a list of ProviderAlgorithmInfo of this provider
     * @return a list of the provider's algorithms
     * @throws CapiException if the provider calls fail.
     */
    public List getSupportedAlgorithms() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();

        if (supportedAlgorithms == null) {
            supportedAlgorithms = JniCapi.enumAlgorithms(this);
        }
        // Callers get a read-only view so the cached list cannot be altered from outside.
        return Collections.unmodifiableList(supportedAlgorithms);
    }

    /**
     * Returns the name of the container
     * @return the container name
     */
    public String getContainerName() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return containerName;
    }

    /**
     * Returns the ProviderInfo object
     * @return the provider info
     */
    public ProviderInfo getProviderInfo() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return providerInfo;
    }

    /**
     * Returns the bytes from the default provider. This will use the Microsoft Crypto API
     * and initialize and finalize in this method.
     * @param length the number of bytes you need
     * @return the random bytes from the default provider
     */
    public static byte[] getRandomDataFromDefaultProvider(int length) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        CryptProvider solitaryProvider = null;
        // CAPI is loaded on demand, so this method may be called before any other CAPI setup; a
        // missing native library surfaces as CapiException.
        if (!JniInitializer.isCapiInitialized()) {
            try {
                JniInitializer.initializeCapi();
            } catch (UnsatisfiedLinkError e2) {
                throw new CapiException("Failed to load and initialize the default CAPI library");
            }
        }
        // 0xF0000000 is CRYPT_VERIFYCONTEXT
        solitaryProvider = CryptProvider.getInstance(null, "Microsoft Base Cryptographic Provider v1.0", ProviderType.PROV_RSA_FULL, 0xF0000000);
        byte[] buffer = new byte[length];
        try {
            solitaryProvider.genRandom(buffer);
        } finally {
            solitaryProvider.close();
        }
        return buffer;
    }

    /**
     * Acquires the information associated with a provider.
     * @param containerName Container name
     * @param providerName Provider name
     * @param providerType Provider type
     * @param flags flags
     * @return The provider itself
     * @throws CapiException if the provider calls fail.
     */
    public static CryptProvider getInstance(String containerName, String providerName, ProviderType providerType, int flags) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.acquireContext(containerName, providerName, providerType, flags);
    }

    /**
     * Gets the default provider for the given capi providerType.
     * @param providerType The provider type.
     * @param flags Flags
     * @return The provider info.
     * @throws CapiException if the provider calls fail.
     */
    public static ProviderInfo getDefaultProviderInfo(ProviderType providerType, int flags) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.getDefaultProvider(providerType, flags);
    }

    /**
     * Returns the providers
     * @return the providers
     * @throws CapiException if the provider calls fail.
     */
    public static List getProviders() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.enumProviders();
    }

    /**
     * Returns the provider types
     * @return the provider types
     * @throws CapiException if the provider calls fail.
     */
    public static List getProviderTypes() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.enumProviderTypes();
    }

    /**
    * Close this Provider
    */
    public void close() {
        if (0 != getHandle()) {
            try {
                JniCapi.releaseContext(this);
                synchronized (handles) {
                    handles.remove(this);
                }
                clearHandle();
            } catch (CapiException e) {
                // Unlike hashes and keys, only ERROR_INVALID_PARAMETER discards the provider
                // handle; any other failure keeps it registered for a later close().
                if (e.getSystemError() == Error.ERROR_INVALID_PARAMETER) {

                    synchronized (handles) {
                        handles.remove(this);
                    }
                    clearHandle();
                }
            }
        }
    }
    /**
     * Shared registry of open provider handles, guarded by synchronizing on the set.
     */
    private static Set handles = new HashSet();

    /**
     * Diagnostic dump of provider handles not yet released, with creation traces when requested.
     */
    static void printHandles(boolean printStackTrace) {
        synchronized (handles) {
            System.out.println("Number of providers in use: " + handles.size());
            System.out.println("Used provider handles:");
            Iterator it = handles.iterator();
            while (it.hasNext()) {
                CapiHandle ch = (CapiHandle) it.next();
                System.out.println(ch.getHandle());
                if (printStackTrace && ch.creationTrace != null) {
                    ch.creationTrace.printStackTrace(System.out);
                }
            }
            System.out.println();
        }
    }
}
