package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.ManagerTransport;

/**
 * The CMP session for a Security Manager that sends the certificate policy, type, role and event
 * information with its general response; the key management requests are those of the basic session.
 */
class CmpSession extends BasicEntrustPKIXCMPv1 {

    CmpSession() {
    }

    CmpSession(ManagerTransport transport) {
        super(transport);
    }
}
