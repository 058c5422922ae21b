package com.solrator.toolkit.util;

import com.solrator.toolkit.x509.LdapDirectory;

import iaik.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Reads directory attributes from a directory gateway over HTTP/1.0, one request a connection.
 * The request names the entry (RFC 2253) and the attribute, both URL-encoded (UTF-8):
 * <pre>
 * GET &lt;path&gt;?dn=&lt;entry&gt;&amp;attr=&lt;attribute&gt; HTTP/1.0
 * </pre>
 * The gateway answers 200 with the attribute's values in the body, Base64, one a line (no line:
 * the entry has no such attribute), or 404 when there is no such entry. Subclasses open the
 * connection (HttpsDirectoryClient: over TLS).
 */
public abstract class HttpDirectoryClient implements LdapDirectory
{
	protected static boolean DEBUG = false;

	/** The HTTP proxy, null for none. */
	protected String m_proxyIP = null;
	protected int m_proxyPort;
	protected URL m_url;
	protected int m_port;

	/**
	 * @param url the gateway's URL, or its host name
	 * @param port the port, unless the URL names one
	 * @param useProxy whether to take the proxy from the system properties http.proxyHost and
	 *        http.proxyPort (port 80 if not set)
	 */
	protected HttpDirectoryClient(String url, int port, boolean useProxy)
	throws IOException, UnknownHostException, MalformedURLException
	{
		m_url = new URL(url.indexOf("://") < 0 ? "http://" + url : url);
		// A port named in the URL takes precedence over the port parameter.
		m_port = m_url.getPort() != -1 ? m_url.getPort() : port;
		if (useProxy && System.getProperty("http.proxyHost") != null)
			setWebProxy(System.getProperty("http.proxyHost"), Integer.getInteger("http.proxyPort", 80).intValue());
	}

	/** Sets the HTTP proxy; a null host means none. */
	public void setWebProxy(String host, int port)
	{
		m_proxyIP = host;
		m_proxyPort = port;
	}

	/**
	 * Asks the gateway on the connected socket for the values of an attribute of an entry.
	 * @param closeSocket whether to close the socket when done
	 * @param viaProxy whether the socket goes to a forwarding proxy (the request then names the
	 *        whole URL)
	 * @return the values, null if the entry has no such attribute
	 * @exception NameNotFoundException if there is no such entry
	 * @exception CommunicationException if the exchange fails
	 */
	protected byte[][] requestAttr(Socket socket, String dn, String attr, boolean closeSocket, boolean viaProxy)
	throws NamingException
	{
		String status = null;
		try
		{
			// An empty path becomes "/", since the request line needs a path.
			String path = m_url.getPath().length() == 0 ? "/" : m_url.getPath();
			// host:port serves as both the Host header and, through a proxy, the authority of the
			// absolute URL.
			String host = m_url.getHost() + ":" + m_port;
			OutputStream out = socket.getOutputStream();
			// Through a forwarding proxy the request line names the whole URL; sent directly, it
			// names only the path and query.
			out.write(("GET " + (viaProxy ? m_url.getProtocol() + "://" + host + path : path)
					+ "?dn=" + URLEncoder.encode(dn, "UTF-8") + "&attr=" + URLEncoder.encode(attr, "UTF-8")
					+ " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			status = in.readLine();
			if (status == null)
				throw new IOException("The directory gateway closed the connection");
			if (DEBUG)
				System.out.println("Directory gateway " + host + " answered \"" + status + "\" for " + attr + " of \"" + dn + "\"");
			String line;
			// Header lines are skipped up to the first empty line; the body starts after it.
			while ((line = in.readLine()) != null && line.length() > 0)
				;	// headers
			String[] parts = status.split(" ");
			// 404 is tested before the general non-200 case so that a missing entry raises
			// NameNotFoundException, not a plain NamingException.
			if (parts.length > 1 && parts[1].equals("404"))
				throw new NameNotFoundException("No directory entry \"" + dn + "\"");
			if (parts.length < 2 || !parts[1].equals("200"))
				throw new NamingException("The directory gateway answered: " + status);
			Vector values = new Vector();
			while ((line = in.readLine()) != null)
			{
				// Blank lines are ignored; each other line, trimmed, is one Base64 value.
				if (line.trim().length() > 0)
					values.addElement(Util.Base64Decode(Util.toASCIIBytes(line.trim())));
			}
			// A 200 with no values means the entry lacks the attribute: null, never an empty
			// array.
			if (values.isEmpty())
				return null;
			byte[][] result = new byte[values.size()][];
			values.copyInto(result);
			return result;
		}
		catch (IOException e)
		{
			// Whether a status line arrived tells a failure before the answer from one while
			// reading it.
			NamingException ne = new CommunicationException(status == null ? "No answer from the directory gateway"
					: "Cannot read the directory gateway's answer");
			ne.setRootCause(e);
			throw ne;
		}
		finally
		{
			// The socket is closed on success and on every exception when closeSocket is set.
			if (closeSocket)
			{
				try { socket.close(); } catch (IOException e) {}
			}
		}
	}
}
