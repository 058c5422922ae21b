package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.x509.LdapDirectory;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

/**
 * An LDAP directory read anonymously over JNDI. The connection is opened on first use and kept; a
 * connection that fails is dropped and opened again on the next use.
 */
public class JNDIDirectory implements LdapDirectory {

	/**
	 * JNDI environment property naming the attributes whose values come back as byte[] rather than
	 * String.
	 */
	private static final String binaryAttributes = "java.naming.ldap.attributes.binary";

	private final String url;
	private DirContext context;

	public JNDIDirectory(String host, int port) {
		url = "ldap://" + host + ":" + port;
	}

	/**
	 * Opens the connection on first use. The lock keeps two threads from opening one each.
	 */
	private synchronized DirContext context() throws NamingException {
		if (context == null) {
			Hashtable<String, String> env = new Hashtable<>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, url);
			// Connection timeout in milliseconds: 10000 is 10 seconds.
			env.put("com.sun.jndi.ldap.connect.timeout", "10000");
			context = new InitialDirContext(env);
		}
		return context;
	}

	/**
	 * Whatever close throws, the connection is forgotten, so the next use opens a new one.
	 */
	private synchronized void drop() {
		try {
			close();
		} catch (NamingException e) {
			context = null;
		}
	}

	/** Reads the root entry of the directory. */
	public boolean isAvailable() {
		// Any naming error, not only a lost connection, drops the connection and reports false.
		try {
			context().getAttributes("", new String[] { "objectClass" });
			return true;
		} catch (NamingException e) {
			drop();
			return false;
		}
	}

	public synchronized byte[][] getAttr(String dn, String attribute) throws NamingException {
		NamingEnumeration<? extends Attribute> returned;
		try {
			DirContext ctx = context();
			// The environment of the shared context is changed on each call, so the binary
			// attribute is always the one read now.
			ctx.addToEnvironment(binaryAttributes, attribute);
			// A dn LdapName cannot parse fails with a NamingException and keeps the connection.
			returned = ctx.getAttributes(new LdapName(dn), new String[] { attribute }).getAll();
		} catch (javax.naming.CommunicationException | javax.naming.ServiceUnavailableException e) {
			// Only connection failures drop the connection. Errors such as a missing entry reach
			// the caller with the connection kept.
			drop();
			throw e;
		}
		// the values of the attribute with any options (userCertificate;binary)
		List<byte[]> values = new ArrayList<>();
		// Attribute names are compared without options and case. String values are turned into
		// their UTF-8 bytes.
		for (Attribute attr : Collections.list(returned))
			if (attr.getID().split(";")[0].equalsIgnoreCase(attribute.split(";")[0]))
				for (Object v : Collections.list(attr.getAll()))
					values.add(v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8));
		// No matching value gives null, not an empty array, as the interface states.
		return values.isEmpty() ? null : values.toArray(new byte[0][]);
	}

	/** Searches the subtree below base; each SearchResult carries the entry's context as its object. */
	public NamingEnumeration Search(String base, String filter) throws NamingException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningObjFlag(true);
		return context().search(new LdapName(base), filter, controls);
	}

	public synchronized void close() throws NamingException {
		// The field is cleared before closing, so a close that throws still leaves no context
		// behind.
		DirContext ctx = context;
		context = null;
		if (ctx != null)
			ctx.close();
	}

	/** The directory is read anonymously: client credentials are not used. */
	public void setClientCredentials(X509Certificate clientCert, X509Certificate caCert, PrivateKey clientKey) {
	}
}
