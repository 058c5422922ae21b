/*
 * Wraps a User so that its credential profile is kept on the Roaming Service instead of on disk.
 * login fetches the stored files with RoamingFileRetriever, logs the User in from the profile
 * bytes and, if logging in rewrote the profile, sends the new bytes back. Key updates, password
 * changes, create and recover follow the same pattern: point a User's credential writer at an
 * in-memory buffer, run the operation, then upload the buffer through a new RoamingFileUpdater.
 * The instance keeps the logged-in name, the last profile bytes and the retrieved files between
 * calls, so changePassword and deregister depend on an earlier successful login; logout clears
 * that state.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.credentials.CredentialRecoverer;
import com.solrator.toolkit.credentials.StreamProfileReader;
import com.solrator.toolkit.credentials.StreamProfileWriter;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserCertificateRevokedException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyException;
import java.security.cert.CertificateException;

/**
 * This class acts as a wrapper around the
 * <TT>com.solrator.toolkit.User</TT> class and the
 * <TT>com.solrator.toolkit.roaming</TT> package.
 *  
 */
public final class RoamingUser {

    /**
     * When true, each RoamingFileUpdater created here is given the relative path ssl.log, so its
     * SSL handshake output is appended to that file in the working directory.
     */
    private boolean sslLog;
    /**
     * Files returned by the last retrieval in login; cleared by logout.
     */
    private EntrustFiles requestedFiles;
    /**
     * Latest profile bytes: those retrieved at login, replaced by the rewritten profile when login
     * or a key update produces one.
     */
    private byte[] profileBytes = null;
    /**
     * Name passed to the last login whose User login returned normally; changePassword and
     * deregister send it, and it is null until then.
     */
    private String username = null;
    private User user;
    private RoamingConfiguration configuration;
    /**
     * Connection settings location given to the constructor and passed on to every User this class
     * creates.
     */
    private String connections = null;

    /**
     * Reports whether the logged-in user's verification certificate carries the policy held in
     * privilegedUser. A certificate without a CertificatePolicies extension yields false;
     * otherwise each PolicyInformation identifier string is compared with privilegedUser and the
     * first exact match returns true. An extension that cannot be parsed becomes a
     * RoamingException.
     */
    private boolean hasPrivilegedPolicy()
        throws RoamingException, UserNotLoggedInException {
        X509Certificate reqCert = user.getVerificationCertificate();
        CertificatePolicies certPolicies;
        try {
            certPolicies =
                (CertificatePolicies) reqCert.getExtension(
                    CertificatePolicies.oid);
        }
        catch (X509ExtensionInitException e) {
            throw new RoamingException("Failed checking certificate policy. "
                + e.getMessage());
        }

        String privilegedUser = "1.2.840.113533.7.75.3";
        if (certPolicies == null)
            return false;

        PolicyInformation[] policyOid = certPolicies.getPolicyInformation();
        for (int i = 0; i < policyOid.length; i++) {
            if (policyOid[i]
                .getPolicyIdentifier()
                .getID()
                .compareTo(privilegedUser)
                == 0)
                return true;
        }
        return false;
    }

    /**
     * Collects the profile at profileLocation and its companion files, which share its name up to
     * and including the last dot and differ only in extension. For dir/alice.epf the base is
     * dir/alice. and the paths tried run from dir/alice.epf to dir/alice.cpb, each paired with the
     * content type at the same index. A location with no dot is rejected; missing files are
     * skipped, so the result may hold fewer than seven entries, or none.
     */
    private EntrustFiles loadProfileFiles(String profileLocation)
        throws IOException, RoamingException {
        int index = profileLocation.lastIndexOf(".");
        if (index < 0) {
            throw new RoamingException("Invalid profile name");
        }

        // index + 1 keeps the dot, so each extension can be appended directly.
        String base = profileLocation.substring(0, index +1);

        // types and paths are parallel arrays; typeCount must not exceed the length of either.
        int typeCount = 7;
        ObjectID[] types = { EntrustFileContentType.entrustRoamingProfile,
            EntrustFileContentType.entrustRoamingPAB,
            EntrustFileContentType.entrustRoamingRecipList,
            EntrustFileContentType.entrustRoamingSLA,
            EntrustFileContentType.entrustRoamingPRV,
            EntrustFileContentType.entrustRoamingEOP,
            EntrustFileContentType.entrustRoamingCAPAB };
        String[] paths =
            { "epf", "pab", "erl", "sla", "ckl", "eao", "cpb" };

        EntrustFiles files = new EntrustFiles();
        for (int i = 0; i < typeCount; i++) {

            String currentFile = base + paths[i];

            File temp = new File(currentFile);
            if (!temp.isFile()) {
                // may not necessarily be an error - some types may
                // not be needed
                continue;
            }

            FileInputStream fis = new FileInputStream(currentFile);
            // The buffer is sized from the file length at the time of the check, cast to int.
            byte[] buffer = new byte[(int) temp.length()];
            try {
                fis.read(buffer);
            }
            finally {
                fis.close();
            }
            // The bytes go through the ISO-8859-1 round trip in RoamingFileUpdater, which returns
            // every byte value unchanged, before being wrapped as file content.
            OCTET_STRING temp1 =
                new OCTET_STRING(
                    RoamingFileUpdater.toIso8859Bytes(buffer));

            try {
                EntrustFileDesc desc =
                    new EntrustFileDesc(
                        types[i],
                        EntrustFileOperation.REPLACE,
                        temp1);
                // A descriptor that cannot be encoded is dropped and the remaining types are still
                // tried.
                files.addFile(desc);
            }
            catch (CodingException e) {
                continue;
            }
        }
        return files;
    }

    public void enableSSLLog(boolean f) {
        sslLog = f;
    }

    public EntrustFiles getRequestedFiles() {
        return requestedFiles;
    }

    public boolean sslLogEnabled() {
        return sslLog;
    }

    /**
     * Delegates to the wrapped User; getProfile relies on this to decide whether cached bytes are
     * still returned.
     */
    public boolean isLoggedIn() {
        return user.isLoggedIn();
    }

    public boolean encryptionKeyUpdateRequired()
        throws UserBadPasswordException, UserNotLoggedInException {
        return user.encryptionKeyUpdateRequired();
    }

    public boolean signingKeyUpdateRequired()
        throws UserBadPasswordException, UserNotLoggedInException {
        return user.signingKeyUpdateRequired();
    }

    /**
     * Runs the User's encryption key update with its credential writer redirected to an in-memory
     * buffer. Only when the User reports an update is the rewritten profile cached in profileBytes
     * and uploaded as a replacement roaming profile; otherwise nothing is sent and false is
     * returned. If the upload fails, profileBytes has already been replaced.
     */
    public boolean updateEncryptionKeys()
        throws
            RoamingException,
            IOException,
            UserBadPasswordException,
            UserFatalException,
            UserNotLoggedInException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamProfileWriter writer =
            new StreamProfileWriter(baos, null, 0);

        // The writer is set before the update so the new credentials are captured in baos.
        user.setCredentialWriter(writer);
        if (user.updateEncryptionKeys()) {
            profileBytes = baos.toByteArray();
            RoamingFileUpdater updater =
                new RoamingFileUpdater(configuration, user);
            if (sslLog)
                updater.setSslLogPath("ssl.log");
            updater.update(profileBytes);
            return true;
        }
        return false;
    }

    /**
     * Same sequence as updateEncryptionKeys, applied to the signing keys.
     */
    public boolean updateSigningKeys()
        throws
            RoamingException,
            IOException,
            UserBadPasswordException,
            UserFatalException,
            UserNotLoggedInException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamProfileWriter writer =
            new StreamProfileWriter(baos, null, 0);

        user.setCredentialWriter(writer);

        if (user.updateSigningKeys()) {
            profileBytes = baos.toByteArray();
            RoamingFileUpdater updater =
                new RoamingFileUpdater(configuration, user);
            if (sslLog)
                updater.setSslLogPath("ssl.log");
            updater.update(profileBytes);
            return true;
        }
        return false;
    }

    /**
     * Changes the password of the logged-in user and uploads the rewritten profile. The request
     * carries a shared secret derived from username and the new password, without the user id, so
     * login must have set username first. The SecureStringBuffer objects built from the two
     * passwords are passed to the User and wiped in the finally block, even when the upload fails.
     */
    public void changePassword(
        SecureStringBuffer oldPassword,
        SecureStringBuffer newPassword)
        throws
            UserNotLoggedInException,
            UserFatalException,
            UserBadPasswordException,
            IOException,
            RoamingException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamProfileWriter writer =
            new StreamProfileWriter(baos, null, 0);

        user.setCredentialWriter(writer);

        SecureStringBuffer secretOld = new SecureStringBuffer(oldPassword);
        SecureStringBuffer secretNew = new SecureStringBuffer(newPassword);

        // If this throws, nothing is uploaded.
        user.changePassword(secretOld, secretNew);

        try {

            RoamingFileUpdater updater =
                new RoamingFileUpdater(configuration, user);
            if (sslLog)
                updater.setSslLogPath("ssl.log");
            // false keeps the user id out of the request, while the shared secret is still
            // computed from username and newPassword.
            updater.setPasswordInfo(username, newPassword, false);
            updater.update(baos.toByteArray());

        }
        finally {
            secretOld.wipe();
            secretNew.wipe();
        }
    }

    /**
     * Sends files on behalf of the user named un through updateFilesFor, which addresses the
     * request to that name instead of the logged-in user. Only a user whose certificate passes
     * hasPrivilegedPolicy may do this, and the check runs before any connection is opened.
     */
    public void updateAnother(String un, EntrustFiles files)
        throws UserNotLoggedInException, IOException, RoamingException {
        if (!hasPrivilegedPolicy())
            throw new RoamingException(
                "The user is not privileged to deregister another user.");

        RoamingFileUpdater updater =
            new RoamingFileUpdater(configuration, user);
        if (sslLog)
            updater.setSslLogPath("ssl.log");
        updater.updateFilesFor(un, files);
    }

    /**
     * Uploads the given files for the logged-in user without a shared secret, since no password
     * info is set on the updater. A user who is not logged in surfaces here as RoamingException.
     */
    public void update(EntrustFiles files)
        throws IOException, RoamingException {
        try {
            RoamingFileUpdater updater =
                new RoamingFileUpdater(configuration, user);
            if (sslLog)
                updater.setSslLogPath("ssl.log");
            updater.update(files);
        }
        catch (UserNotLoggedInException e) {
            throw new RoamingException(
                "Could not update files as the user is not logged in",
                e);
        }
    }

    /**
     * Recovers credentials into a separate User, not the wrapped one, capturing the profile
     * written during login in memory. The profile is uploaded with a shared secret built from un
     * and password and with the user id included, then the temporary User is logged out and a
     * logout failure is ignored. The wrapped user's state is not touched.
     */
    public void recover(
        String un,
        SecureStringBuffer password,
        CredentialRecoverer recoverer)
        throws
            KeyException,
            CertificateException,
            UserCertificateRevokedException,
            UserFatalException,
            UserBadPasswordException,
            IOException,
            RoamingException {
        // Uses the same connection settings as the wrapped user.
        User internalUser = new User();
        internalUser.setConnections(connections);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamProfileWriter writer =
            new StreamProfileWriter(baos, null, 0);

        internalUser.setCredentialWriter(writer);
        internalUser.login(recoverer, password);

        try {

            RoamingFileUpdater updater =
                new RoamingFileUpdater(configuration, internalUser);
            if (sslLog)
                updater.setSslLogPath("ssl.log");
            updater.setPasswordInfo(un, password, true);
            updater.update(baos.toByteArray());

        }
        catch (UserNotLoggedInException e) {
            throw new UserFatalException("Could not recover profile", e);
        }

        baos.close();

        try {
            internalUser.logout();
        }
        catch (UserNotLoggedInException e) {
        }
    }

    /**
     * Same flow as recover, with the creator producing the new credentials during login.
     */
    public void create(
        String un,
        SecureStringBuffer password,
        CredentialCreator creator)
        throws
            KeyException,
            CertificateException,
            UserCertificateRevokedException,
            UserFatalException,
            UserBadPasswordException,
            IOException,
            RoamingException {
        User internalUser = new User();
        internalUser.setConnections(connections);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamProfileWriter writer =
            new StreamProfileWriter(baos, null, 0);

        internalUser.setCredentialWriter(writer);
        internalUser.login(creator, password);

        try {

            RoamingFileUpdater updater =
                new RoamingFileUpdater(configuration, internalUser);
            if (sslLog)
                updater.setSslLogPath("ssl.log");
            updater.setPasswordInfo(un, password, true);
            updater.update(baos.toByteArray());

        }
        catch (UserNotLoggedInException e) {
            throw new UserFatalException("Could not create profile", e);
        }

        baos.close();

        try {
            internalUser.logout();
        }
        catch (UserNotLoggedInException e) {
        }
    }

    /**
     * Removes the registration of the logged-in user, sending the name stored by login over the
     * client-authenticated SSL connection.
     */
    public void deregister()
        throws IOException, RoamingException, UserNotLoggedInException {
        RoamingFileUpdater updater =
            new RoamingFileUpdater(configuration, user);
        if (sslLog)
            updater.setSslLogPath("ssl.log");
        updater.deregister(username);
    }

    /**
     * Registers an existing on-disk profile: opens it with password into a temporary User, gathers
     * the profile and its companion files, and uploads them with a shared secret from dn and
     * password and with the user id included. The temporary User is logged out after the upload
     * attempt, whether or not it succeeded.
     */
    public void register(
        String profileLocation,
        String dn,
        SecureStringBuffer password)
        throws
            IOException,
            RoamingException,
            UserBadPasswordException,
            UserFatalException,
            UserCertificateRevokedException {
        User tempUser = new User(profileLocation, password, connections);
        EntrustFiles files = loadProfileFiles(profileLocation);
        try {
            RoamingFileUpdater updater =
                new RoamingFileUpdater(configuration, tempUser);
            if (sslLog)
                updater.setSslLogPath("ssl.log");
            updater.setPasswordInfo(dn, password, true);
            updater.update(files);
        }
        catch (UserNotLoggedInException e) {
            throw new UserFatalException(
                "Could not register as user is not logged in");
        }
        finally {
            try {
                tempUser.logout();
            }
            catch (UserNotLoggedInException e) {
            }
        }
    }

    /**
     * The cached name, profile and files are cleared before the User logs out, so they are gone
     * even if that logout throws.
     */
    public void logout() throws UserNotLoggedInException {
        profileBytes = null;
        username = null;
        requestedFiles = null;
        user.logout();
    }

    /**
     * Returns the cached profile only while the User is logged in; otherwise the cache is
     * discarded and null is returned.
     */
    public byte[] getProfile() throws UserNotLoggedInException {
        if (!isLoggedIn())
            profileBytes = null;
        return profileBytes;
    }

    /**
     * Logs in from the Roaming Service: the stored files are fetched with password, the roaming
     * profile entry is read into the User, and any profile the User writes during login is cached
     * and uploaded back. The User's login result is returned unchanged.
     */
    public int login(
        String un,
        SecureStringBuffer password)
        throws
            UserCertificateRevokedException,
            UserFatalException,
            UserBadPasswordException,
            CertificateException,
            IOException,
            RoamingException {
        RoamingFileRetriever frc =
            new RoamingFileRetriever(un, configuration);
        requestedFiles = frc.retrieveFiles(password);
        EntrustFileDesc profileFile =
            requestedFiles.getFile(EntrustFileContentType.entrustRoamingProfile);
        // profileBytes holds the retrieved profile until a rewrite replaces it below.
        profileBytes = profileFile.getWholeValue();

        ByteArrayInputStream bais = new ByteArrayInputStream(profileBytes);
        StreamProfileReader pr = new StreamProfileReader(bais);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamProfileWriter sw = new StreamProfileWriter(baos, null, 0);
        user.setCredentialWriter(sw);
        int result = user.login(pr, password);
        // The name is kept once the login has succeeded, so a failed login does not replace the
        // name of the user still logged in (which changePassword and deregister send).
        username = un;
        byte[] modified = baos.toByteArray();
        // An empty buffer means login wrote nothing, so no upload happens.
        if (modified.length > 0) {
            profileBytes = modified;
            // A not-logged-in error from the updater is ignored and the login result is still
            // returned; other upload failures propagate.
            try {
                RoamingFileUpdater updater =
                    new RoamingFileUpdater(configuration, user);
                if (sslLog)
                    updater.setSslLogPath("ssl.log");
                updater.update(profileBytes);
            }
            catch (UserNotLoggedInException f) {
            }
        }
        bais.close();
        return result;
    }

    /**
     * Queries the server version with no user, certificates or key; getServerVersion in
     * RoamingFileUpdater opens a plain socket and uses none of them.
     */
    public byte[] getServerVersion(String un)
        throws IOException, RoamingException {
        return new RoamingFileUpdater(configuration, null, null, null).getServerVersion(
            un);
    }

    public RoamingUser(String location)
        throws UserFatalException, FileNotFoundException, RoamingException {
        username = null;
        profileBytes = null;
        requestedFiles = null;
        sslLog = false;
        // Runs before the configuration and the User are created, so the providers it installs are
        // already set up for both.
        Initializer.getInstance().setProviders(1);
        connections = location;
        configuration = new RoamingConfiguration(location);
        user = new User();
        user.setConnections(location);
    }
}
