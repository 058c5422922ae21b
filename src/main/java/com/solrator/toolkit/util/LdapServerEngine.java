/*
 * Each constructor binds its own server socket right away and records itself as the static engine,
 * so a bind error shows up as an IOException from the constructor, not from run(). run() starts
 * the listener and blocks until it ends, while stop() shuts it down from another thread. The
 * static settings are read and written under the class lock: setDirectory, initActiveDirectory and
 * connect change them, and every search snapshots them under that lock before answering. Each
 * client connection gets its own Handler, made from the prototype given to the listener
 * configuration.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.LdapDirectory;

import com.unboundid.ldap.listener.LDAPListener;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.LDAPListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerRequestHandler;
import com.unboundid.ldap.protocol.AddRequestProtocolOp;
import com.unboundid.ldap.protocol.AddResponseProtocolOp;
import com.unboundid.ldap.protocol.BindRequestProtocolOp;
import com.unboundid.ldap.protocol.BindResponseProtocolOp;
import com.unboundid.ldap.protocol.CompareRequestProtocolOp;
import com.unboundid.ldap.protocol.CompareResponseProtocolOp;
import com.unboundid.ldap.protocol.DeleteRequestProtocolOp;
import com.unboundid.ldap.protocol.DeleteResponseProtocolOp;
import com.unboundid.ldap.protocol.ExtendedRequestProtocolOp;
import com.unboundid.ldap.protocol.ExtendedResponseProtocolOp;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.ModifyDNRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyDNResponseProtocolOp;
import com.unboundid.ldap.protocol.ModifyRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyResponseProtocolOp;
import com.unboundid.ldap.protocol.SearchRequestProtocolOp;
import com.unboundid.ldap.protocol.SearchResultDoneProtocolOp;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.net.ServerSocketFactory;

/**
 * A local LDAP server that answers searches for a user: from the LdapDirectory set with
 * setDirectory (an HttpsDirectoryClient, for example, which then authenticates with the user's
 * certificate and signing key), or from an Active Directory bound to as the user (the subject of
 * the verification certificate) with initActiveDirectory. Only anonymous binds are accepted and no
 * changes are made. An LdapDirectory is read by name only: a search returns its base entry, with
 * the requested attributes (the certificate attributes if none are named), when the filter asks for
 * objectClass or matches those attributes. The settings are shared by all engines; stop() ends
 * the last one made.
 */
public class LdapServerEngine implements Runnable
{
	/**
	 * Used as the listen port when the host has no ":port", and as the Active Directory port when
	 * none is given.
	 */
	private static final int defaultPort = 389;
	/**
	 * What a search returns from an LdapDirectory when the request names no attributes or names
	 * "*".
	 */
	private static final String[] certificateAttributes = { "userCertificate", "cACertificate", "certificateRevocationList" };

	/**
	 * Set by every constructor and never cleared, so stop(), connect(), setDirectory and
	 * printConfiguration act on the engine made last.
	 */
	private static LdapServerEngine engine = null;
	private static LdapDirectory directory = null;
	/**
	 * The connection bound by connect(); it is null before the first successful bind and after a
	 * failed one, and then searches answer UNAVAILABLE while adAddress is set.
	 */
	private static LDAPConnection activeDirectory = null;
	/**
	 * Non-null selects the Active Directory mode; nothing in this class sets it back to null, so
	 * after that setDirectory no longer affects searches.
	 */
	private static String adAddress = null;
	private static int adPort;
	private static SecureStringBuffer adPassword = null;

	private final X509Certificate certificate;
	private final X509Certificate caCertificate;
	private final PrivateKey signingKey;
	private final ServerSocket socket;
	private final LDAPListener listener;
	/**
	 * Guarded by the engine's own lock; stop() sets it so that a run() starting later returns
	 * without listening.
	 */
	private boolean stopped = false;

	/**
	 * Opens the listener.
	 * @param host the address to listen on, with ":port" (default 389; 0 for a free one)
	 * @exception UserFatalException if the user is not logged in
	 * @exception IOException if the address cannot be listened on
	 */
	public LdapServerEngine(String host, User user) throws UserFatalException, IOException
	{
		try
		{
			// All three credentials are read before anything is bound, so a user who is not logged
			// in leaves no socket open.
			certificate = user.getVerificationCertificate();
			caCertificate = user.getCaCertificate();
			signingKey = user.getSigningKey();
		}
		catch (UserNotLoggedInException e)
		{
			throw new UserFatalException("The LDAP server needs a logged in user", e);
		}
		int colon = host.lastIndexOf(':');
		int port = colon < 0 ? defaultPort : Integer.parseInt(host.substring(colon + 1));
		InetAddress address = InetAddress.getByName(colon < 0 ? host : host.substring(0, colon));
		socket = new ServerSocket(port, 50, address);
		// The listener takes the socket bound here when it starts
		LDAPListenerConfig config = new LDAPListenerConfig(port, new Handler(null));
		config.setListenAddress(address);
		// Every overload ignores its arguments and returns the socket already bound, so with port
		// 0 the listener still uses the port the system picked.
		config.setServerSocketFactory(new ServerSocketFactory() {
			public ServerSocket createServerSocket(int p) { return socket; }
			public ServerSocket createServerSocket(int p, int backlog) { return socket; }
			public ServerSocket createServerSocket(int p, int backlog, InetAddress a) { return socket; }
		});
		listener = new LDAPListener(config);
		// This uses the same lock as setDirectory, so whichever of the two runs last hands the
		// credentials to the directory.
		synchronized (LdapServerEngine.class)
		{
			engine = this;
			if (directory != null)
				directory.setClientCredentials(certificate, caCertificate, signingKey);
		}
	}

	/** Answers LDAP clients until stop() is called. */
	public void run()
	{
		// Holding the engine lock across the stopped check and startListening means stop() either
		// comes first, and run returns, or waits until the listener has started and then shuts it
		// down.
		synchronized (this)
		{
			if (stopped)
				return;
			try
			{
				listener.startListening();
			}
			catch (IOException e)
			{
				System.err.println("The LDAP server cannot listen on " + socket.getLocalSocketAddress() + ": " + e.getMessage());
				return;
			}
		}
		try
		{
			// The wait happens outside the lock so that stop() can take the lock meanwhile.
			listener.join();
		}
		catch (InterruptedException e)
		{
			// On interrupt, the listener and its client connections are shut and the interrupt
			// flag is set again for the caller.
			listener.shutDown(true);
			Thread.currentThread().interrupt();
		}
	}

	/** Ends the last engine made: closes its listener and its clients' connections. */
	public static void stop()
	{
		LdapServerEngine e;
		// The class lock is released before the engine lock is taken, so stop never holds both.
		synchronized (LdapServerEngine.class)
		{
			e = engine;
		}
		if (e == null)
			return;
		synchronized (e)
		{
			e.stopped = true;
			e.listener.shutDown(true);
			// Closing the socket also frees the port when run() never started the listener; a
			// close error is ignored.
			try { e.socket.close(); } catch (IOException ex) {}
		}
	}

	/** The directory to answer from; it authenticates with the user's credentials. */
	public static synchronized void setDirectory(LdapDirectory physicalDirectory)
	{
		directory = physicalDirectory;
		// The directory gets credentials here only if an engine exists; otherwise the next
		// constructor passes them.
		if (engine != null && directory != null)
			directory.setClientCredentials(engine.certificate, engine.caCertificate, engine.signingKey);
	}

	/**
	 * Answers from the Active Directory at the address from now on, bound to as the user with the
	 * password.
	 * @param preferredPort the port, 389 if null or empty
	 * @exception NamingException if the directory cannot be reached or refuses the bind
	 */
	public static void initActiveDirectory(String preferredAddress, String preferredPort, SecureStringBuffer passwordBuf)
	throws NamingException
	{
		synchronized (LdapServerEngine.class)
		{
			adAddress = preferredAddress;
			// For example, "636" gives 636 and null or "" gives 389.
			adPort = preferredPort == null || preferredPort.length() == 0 ? defaultPort : Integer.parseInt(preferredPort);
			// The previous password is wiped before it is replaced.
			if (adPassword != null)
				adPassword.wipe();
			adPassword = new SecureStringBuffer(passwordBuf);
		}
		// The call is made outside the block because connect takes the class lock itself.
		connect();
	}

	/**
	 * Connects to the directory answered from: binds to the Active Directory again, or checks that
	 * the LdapDirectory can be reached.
	 */
	public static synchronized void connect() throws NamingException
	{
		// Without an Active Directory address, connect only checks that the directory can be
		// reached and opens no connection.
		if (adAddress == null)
		{
			if (directory == null || !directory.isAvailable())
				throw new CommunicationException("No directory to answer from can be reached");
			return;
		}
		// The bind DN is the subject of the engine's verification certificate, so an engine must
		// have been constructed first.
		if (engine == null)
			throw new AuthenticationException("No user to bind to the Active Directory as");
		// The old connection is dropped before binding again, so a failed bind leaves none.
		// Searches wait meanwhile, because this method holds the class lock they snapshot under.
		if (activeDirectory != null)
			activeDirectory.close();
		activeDirectory = null;
		// The password is sent as UTF-8 bytes and wiped in the finally block on every path.
		byte[] password = adPassword.toUTF8ByteArray();
		LDAPConnection connection = null;
		try
		{
			connection = new LDAPConnection(adAddress, adPort);
			connection.bind(new SimpleBindRequest(engine.certificate.getSubjectX500Principal().getName(), password));
			activeDirectory = connection;
		}
		catch (LDAPException e)
		{
			if (connection != null)
				connection.close();
			// Only refused credentials become an AuthenticationException; any other LDAP failure,
			// such as an unreachable host, becomes a CommunicationException that keeps the
			// LDAPException as its root cause.
			NamingException ne = e.getResultCode() == ResultCode.INVALID_CREDENTIALS
					? new AuthenticationException("The Active Directory refused the bind")
					: new CommunicationException("Cannot connect to the Active Directory at " + adAddress + ":" + adPort);
			ne.setRootCause(e);
			throw ne;
		}
		finally
		{
			SecureUtils.wipe(password);
		}
	}

	public static synchronized void printConfiguration() throws IOException
	{
		// This prints "none" before the first engine exists; after stop() it still prints the last
		// engine's address.
		System.out.println("LDAP server: " + (engine == null ? "none" : engine.socket.getLocalSocketAddress().toString()));
		// The Active Directory is reported whenever its address is set, even if a directory is
		// also set.
		System.out.println("Answers from: " + (adAddress != null ? "Active Directory " + adAddress + ":" + adPort
				: directory != null ? directory.getClass().getName() : "nothing"));
	}

	/** The requests of one client connection. */
	private static class Handler extends LDAPListenerRequestHandler
	{
		private final LDAPListenerClientConnection client;

		/**
		 * The prototype passed to the configuration has a null client; only instances made by
		 * newInstance, one per connection, answer requests.
		 */
		Handler(LDAPListenerClientConnection client)
		{
			this.client = client;
		}

		public LDAPListenerRequestHandler newInstance(LDAPListenerClientConnection connection)
		{
			return new Handler(connection);
		}

		public LDAPMessage processBindRequest(int id, BindRequestProtocolOp request, List<Control> controls)
		{
			// Anonymous means a simple bind with an empty DN and an empty password; any other
			// bind, SASL included, gets INAPPROPRIATE_AUTHENTICATION. No bind state is kept, and
			// searches are answered whether or not a bind was made.
			boolean anonymous = request.getCredentialsType() == BindRequestProtocolOp.CRED_TYPE_SIMPLE
					&& request.getBindDN().length() == 0 && request.getSimplePassword().getValueLength() == 0;
			return new LDAPMessage(id, new BindResponseProtocolOp(anonymous ? ResultCode.SUCCESS_INT_VALUE
					: ResultCode.INAPPROPRIATE_AUTHENTICATION_INT_VALUE, null, anonymous ? null : "Only anonymous binds", null, null));
		}

		public LDAPMessage processSearchRequest(int id, SearchRequestProtocolOp request, List<Control> controls)
		{
			boolean fromActiveDirectory;
			LDAPConnection ad;
			LdapDirectory dir;
			// The settings are read once so the search follows one consistent choice; the lookups
			// themselves run outside the lock.
			synchronized (LdapServerEngine.class)
			{
				fromActiveDirectory = adAddress != null;
				ad = activeDirectory;
				dir = directory;
			}
			// The search ends with UNAVAILABLE in two cases: an Active Directory address with no
			// bound connection, or no address and no directory.
			if (fromActiveDirectory ? ad == null : dir == null)
				return done(id, ResultCode.UNAVAILABLE_INT_VALUE, "No directory to answer from");
			if (fromActiveDirectory)
			{
				SearchResult result;
				try
				{
					result = ad.search(request.toSearchRequest());
				}
				catch (LDAPSearchException e)
				{
					// A failed search still carries its result: any entries found are forwarded,
					// and its result code goes into the done message.
					result = e.getSearchResult();
				}
				try
				{
					for (SearchResultEntry entry : result.getSearchEntries())
						client.sendSearchResultEntry(id, entry);
				}
				catch (LDAPException e)
				{
					// If an entry cannot be sent, the search ends with that error instead.
					return done(id, e.getResultCode().intValue(), e.getMessage());
				}
				return new LDAPMessage(id, new SearchResultDoneProtocolOp(result));
			}
			List<String> names = new ArrayList<String>(request.getAttributes());
			if (names.isEmpty() || names.contains("*"))
				names = List.of(certificateAttributes);
			try
			{
				// Only the base entry is ever built, so no child entries are returned.
				Entry entry = new Entry(request.getBaseDN());
				for (String name : names)
				{
					// Options after ';' are stripped for the lookup but kept in the returned name:
					// "userCertificate;binary" reads "userCertificate" and is returned as
					// "userCertificate;binary".
					byte[][] values = dir.getAttr(request.getBaseDN(), name.split(";")[0]);
					if (values != null)
						entry.addAttribute(name, values);
				}
				Filter filter = request.getFilter();
				// Scope ONE never returns the entry, since the entry is the base itself. A
				// presence filter on objectClass matches even though the entry has no objectClass;
				// any other filter sees only the fetched attributes, so a filter on an attribute
				// that was not requested does not match.
				if (request.getScope() != SearchScope.ONE && (filter.getFilterType() == Filter.FILTER_TYPE_PRESENCE
						&& filter.getAttributeName().equalsIgnoreCase("objectClass") || filter.matchesEntry(entry)))
					client.sendSearchResultEntry(id, entry);
			}
			catch (NameNotFoundException e)
			{
				// NameNotFoundException is caught before its superclass, so a missing entry gives
				// NO_SUCH_OBJECT and any other directory failure gives UNAVAILABLE.
				return done(id, ResultCode.NO_SUCH_OBJECT_INT_VALUE, e.getMessage());
			}
			catch (NamingException e)
			{
				return done(id, ResultCode.UNAVAILABLE_INT_VALUE, e.getMessage());
			}
			catch (LDAPException e)
			{
				// Errors from sending the entry or from testing the filter end the search with
				// their own result code.
				return done(id, e.getResultCode().intValue(), e.getMessage());
			}
			// The result is success whether or not the entry was sent.
			return done(id, ResultCode.SUCCESS_INT_VALUE, null);
		}

		private static LDAPMessage done(int id, int resultCode, String message)
		{
			return new LDAPMessage(id, new SearchResultDoneProtocolOp(resultCode, null, message, null));
		}

		/**
		 * This text is shared by every change and extended request, and all of them are refused
		 * with UNWILLING_TO_PERFORM.
		 */
		private static final String readOnly = "This LDAP server only answers searches";
		private static final int unwilling = ResultCode.UNWILLING_TO_PERFORM_INT_VALUE;

		public LDAPMessage processAddRequest(int id, AddRequestProtocolOp request, List<Control> controls)
		{
			return new LDAPMessage(id, new AddResponseProtocolOp(unwilling, null, readOnly, null));
		}

		/**
		 * Compare is refused too, even though it changes nothing.
		 */
		public LDAPMessage processCompareRequest(int id, CompareRequestProtocolOp request, List<Control> controls)
		{
			return new LDAPMessage(id, new CompareResponseProtocolOp(unwilling, null, readOnly, null));
		}

		public LDAPMessage processDeleteRequest(int id, DeleteRequestProtocolOp request, List<Control> controls)
		{
			return new LDAPMessage(id, new DeleteResponseProtocolOp(unwilling, null, readOnly, null));
		}

		public LDAPMessage processExtendedRequest(int id, ExtendedRequestProtocolOp request, List<Control> controls)
		{
			return new LDAPMessage(id, new ExtendedResponseProtocolOp(unwilling, null, readOnly, null, null, null));
		}

		public LDAPMessage processModifyRequest(int id, ModifyRequestProtocolOp request, List<Control> controls)
		{
			return new LDAPMessage(id, new ModifyResponseProtocolOp(unwilling, null, readOnly, null));
		}

		public LDAPMessage processModifyDNRequest(int id, ModifyDNRequestProtocolOp request, List<Control> controls)
		{
			return new LDAPMessage(id, new ModifyDNResponseProtocolOp(unwilling, null, readOnly, null));
		}
	}
}
