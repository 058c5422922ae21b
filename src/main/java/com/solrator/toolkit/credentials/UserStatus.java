package com.solrator.toolkit.credentials;

import java.util.HashMap;
import java.util.Map;

/**
 * The conditions a user's digital identity is in (PASSWORD_EXPIRED, KEY_MANAGEMENT_NOT_POSSIBLE,
 * ENCRYPTION_CERTIFICATE_UPDATE_OCCURRED, ...), each with the message that describes it.
 */
public final class UserStatus {

    private final Map statuses = new HashMap();

    public void addStatus(String status, String message) {
        // Adding a status that is already present keeps one entry and replaces its message.
        statuses.put(status, message);
    }

    public void removeStatus(String status) {
        // Removing a status that is not present does nothing.
        statuses.remove(status);
    }

    public boolean isStatusPresent(String status) {
        return statuses.containsKey(status);
    }
}
