/*
 * Gives read access to a loaded profile: its version, the auxiliary-file key infos, where
 * certificates were read from, and the PKCS#11 slot, session and library connection used.
 * TokenProfile implements it.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.util.List;

interface ProfileInfo {

    public int getEntrustProfileVersion();

    public List getAPFKeyInfo();

    public boolean isPublicCACerts();

    public boolean isPublicUserCerts();

    public long getSlotId();

    public long getSessionHandle();

    public JNIPKCS11 getJNIP11();

    public PKCS11LibraryConnection getP11LibConn();

}
