package com.solrator.toolkit.capi;

/**
 * Key Provider Information
 */
public final class CryptKeyProvInfo {
    private String containerName;
    private String providerName = null;
    private int providerType = 0;
    private int flags = 0;
    private KeySpec keySpec;

    /**
     * Gets the Provider Type as an integer. Native CAPI type.
     * @return the provider type.
     */
    public int getProviderTypeInt() {
        return providerType;
    }

    /**
     * Returns the Provider Type as a ProviderType enumeration. Convenience method.
     * @return the provider type.
     */
    public ProviderType getProviderType() {
        // Converts the stored native integer on each call, so an unrecognised type is handled by
        // ProviderType.findByCode.
        return ProviderType.findByCode(providerType);
    }

    /**
     * Returns the Provider Name
     * @return the provider name
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * Returns the KeySpec as an integer. Native CAPI keySpec
     * @return the KeySpec.
     */
    public int getKeySpecInt() {
        return keySpec.getValue();
    }

    /**
     * Returns the Key Spec as a KeySpec enumeration. Convenience method.
     * @return the key spec
     * @see KeySpec
     */
    public KeySpec getKeySpec() {
        return keySpec;
    }

    /**
     * Returns the Flags
     * @return the flags
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Returns the Container Name
     * @return the container name
     */
    public String getContainerName() {
        return containerName;
    }

    /**
     * Sets the parameters used to identify a container, a crypto service provider (CSP), and a key pair.
     * @param containerName container name
     * @param providerName provider name
     * @param providerType provider type
     * @param flags flags
     * @param keySpec public private key pair to use
     */
    protected void setParameters(String containerName, String providerName, int providerType, int flags, int keySpec) {
        this.containerName = containerName;
        this.providerName = providerName;
        this.providerType = providerType;
        this.flags = flags;
        // Only the two known key specs are mapped; any other native value leaves keySpec null, so
        // getKeySpecInt() then throws NullPointerException.
        if (keySpec == KeySpec.AT_KEYEXCHANGE.getValue()) {
            this.keySpec = KeySpec.AT_KEYEXCHANGE;
        } else if (keySpec == KeySpec.AT_SIGNATURE.getValue()) {
            this.keySpec = KeySpec.AT_SIGNATURE;
        } else {
            this.keySpec = null;
        }
    }

    /**
     * Constructor - Constructs the parameters used to identify a container, a crypto service provider (CSP), and a key pair.
     * @param containerName container name
     * @param providerName provider name
     * @param providerType provider type
     * @param flags flags
     * @param keySpec public private key pair to use
     */
    public CryptKeyProvInfo(String containerName, String providerName, ProviderType providerType, int flags, KeySpec keySpec) {
         this.containerName = containerName;
         this.providerName = providerName;
         // providerType must not be null, as its integer value is read immediately.
         this.providerType = providerType.getValue();
         this.flags = flags;
         this.keySpec = keySpec;
    }

    /**
     * Constructor
     */
    CryptKeyProvInfo() {
    }
}
