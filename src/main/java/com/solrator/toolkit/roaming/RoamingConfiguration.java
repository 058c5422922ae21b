package com.solrator.toolkit.roaming;

import com.solrator.toolkit.roaming.speke.SPEKEParameterSpec;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.CAST128ParameterSpec;

import java.io.FileNotFoundException;
import java.math.BigInteger;

/**
 * Where the Roaming Server and the directory are, read from an INI file:
 * <pre>
 * [Roaming]
 * RoamingServer=host+port        the login and version port (plain)
 * RoamingSSLPort=port            the update port (TLS), on the same host
 * FilesFromServer=1              1: the files come from the server; 0: the profile comes from the directory
 * RoamSearchBase=o=Example       where the directory entries of roaming users are (directory mode)
 * RoamingIDField=uid             the attribute holding the roaming id (directory mode)
 * [Ldap]
 * LdapServer=host+port           the directory (directory mode)
 * </pre>
 * The session is encrypted with CAST5-CBC (128-bit key, an IV chosen for this configuration), the files
 * with a CAST5 profile key, and the key exchange uses SPEKE's default prime.
 */
public class RoamingConfiguration {

    private final String roamingServerIP;
    private final int roamingServerPort;
    private final int roamingSSLPort;
    private final boolean filesFromServer;
    private final String roamSearchBase;
    private final String roamingIDField;
    private final String ldapHost;
    private final int ldapPort;
    private final AlgorithmID cipherAlgorithm;

    public RoamingConfiguration(String iniFile) throws FileNotFoundException, RoamingException {
        IniFile ini = new IniFile(iniFile);
        String server = ini.getString("Roaming", "RoamingServer");
        // A missing '+' or an empty host is rejected. For example "rs+5099" gives host "rs" and
        // port 5099.
        int separator = server.indexOf('+');
        if (separator <= 0)
            throw new RoamingException("No Roaming Server (RoamingServer=host+port) in " + iniFile);
        roamingServerIP = server.substring(0, separator);
        roamingServerPort = port(server.substring(separator + 1), iniFile);
        roamingSSLPort = ini.getInt("Roaming", "RoamingSSLPort");
        // Any value other than exactly "0" selects files from the server, including a missing key,
        // which defaults to "1".
        filesFromServer = !ini.getString("Roaming", "FilesFromServer", "1").equals("0");
        roamSearchBase = ini.getString("Roaming", "RoamSearchBase");
        roamingIDField = ini.getString("Roaming", "RoamingIDField", "uid");
        String ldap = ini.getString("Ldap", "LdapServer");
        separator = ldap.indexOf('+');
        // Without a '+' in LdapServer there is no directory: getDirectory returns null and the
        // port stays 0.
        ldapHost = separator > 0 ? ldap.substring(0, separator) : null;
        ldapPort = separator > 0 ? port(ldap.substring(separator + 1), iniFile) : 0;
        // A fresh random 8-byte IV, the CAST5 block size, is made for each configuration instance.
        // It is kept in the parameters of cipherAlgorithm, so every caller of getCipherAlgorithm
        // gets the same IV.
        byte[] iv = new byte[8];
        Entrust.getDefaultSecureRandomInstance().nextBytes(iv);
        // Cloned so that setting the parameters does not alter the shared cast5_CBC constant.
        cipherAlgorithm = (AlgorithmID) AlgorithmID.cast5_CBC.clone();
        cipherAlgorithm.setParameter(new CAST128ParameterSpec(128, iv).toASN1Object());
    }

    private static int port(String port, String iniFile) throws RoamingException {
        try {
            // trim lets the INI have spaces around the port.
            return Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            throw new RoamingException("Bad port '" + port + "' in " + iniFile);
        }
    }

    public String getRoamingServerIP() {
        return roamingServerIP;
    }

    public int getRoamingServerPort() {
        return roamingServerPort;
    }

    public int getRoamingSSLPort() {
        return roamingSSLPort;
    }

    public boolean getFilesFromServer() {
        return filesFromServer;
    }

    public String getRoamSearchBase() {
        return roamSearchBase;
    }

    public String getRoamingIDField() {
        return roamingIDField;
    }

    /** @return the directory (a new connection), null if the INI names none */
    public JNDIDirectory getDirectory() {
        return ldapHost == null ? null : new JNDIDirectory(ldapHost, ldapPort);
    }

    /** The cipher (with its parameters) that encrypts the session after the key exchange. */
    public AlgorithmID getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    /** The type of the session key, which suits the cipher algorithm. */
    public String getKeyType() {
        // This name is the key type given to PakeClient.deriveKey. A name it does not recognise
        // gets a 16-byte key.
        return cipherAlgorithm.getName();
    }

    /** The prime of the SPEKE key exchange. */
    public BigInteger getPakeParameters() {
        // The generator does not matter here; only the default prime P is read.
        return new SPEKEParameterSpec(BigInteger.ONE).getP();
    }

    /** The cipher of the profile key the Roaming Server makes for a new user. */
    public AlgorithmID getFileEncKeyType() {
        // Returns the shared constant with no IV, so callers must not set parameters on it.
        return AlgorithmID.cast5_CBC;
    }
}
