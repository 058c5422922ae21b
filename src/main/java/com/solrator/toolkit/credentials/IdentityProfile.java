package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserKeyManagementException;

import java.math.BigInteger;
import java.util.Properties;

/**
 * Entries of a digital identity's profile that name it outside its store (none for an identity read
 * from PKCS#12): "UniqueID", the identity's id in the names of its CryptoAPI key containers, and
 * "StoreName" and "StoreId" (a decimal number), the store the identity is kept in.
 */
final class IdentityProfile extends Properties {

    /**
     * Null when the profile has no StoreName entry.
     */
    String getStoreName() {
        return getProperty("StoreName");
    }

    /** The store id, null if none. */
    BigInteger getStoreId() throws UserKeyManagementException {
        // A missing entry gives null. A present one must be a plain decimal integer such as "42",
        // with no surrounding spaces.
        String id = getProperty("StoreId");
        try {
            return id == null ? null : new BigInteger(id);
        } catch (NumberFormatException e) {
            throw new UserKeyManagementException("The store id '" + id + "' is not a number", e);
        }
    }
}
