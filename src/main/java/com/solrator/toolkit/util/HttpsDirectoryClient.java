package com.solrator.toolkit.util;

import com.solrator.toolkit.x509.LdapDirectory;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

/**
	 * This class is a class for connecting to an ldap directory over 
	 * an HTTPS connection
*/

public class HttpsDirectoryClient extends HttpDirectoryClient implements LdapDirectory
{
	/**
	 * method called to add a header to proxy connection
	 **/
	public void addProxyHttpHeader(String header, String data)
	{
		proxyHeaders.put(header, data); 
	}
	
	/**
	 *  method to set the client credentials
	 * @param x509 user certificate
	 * @param x509c user's CA certificate 
	 * @param pk user's private key
	 **/

	public void setClientCredentials(X509Certificate x509, 
			X509Certificate x509c, 
			PrivateKey pk)
	{
		try
		{
			sslContext.clearClientCredentials();
			X509Certificate certChain[] = new X509Certificate[2];
			certChain[0] = x509;
			certChain[1] = x509c;
			sslContext.addClientCredentials(certChain, pk);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
			
	/**
	 * getAttr method
	 * @param toUser directory entry to look up
	 * @param which attribute to read
	 * @return byte[][] array of attribute values from directory
	 * @exception NamingException if the directory host cannot be reached or the lookup fails
	 **/
	
	public byte[][] getAttr(
		String toUser, 
		String which)
	throws NamingException
	{
		SSLSocket contextSocket = null;

		try
		{

			contextSocket = openSocket();
		}
		catch(Exception e)
		{
			if (DEBUG)
				System.out.println("No socket -- cannot respond to request for "+which+
						" at \""+toUser+"\"");
			NamingException cp = new CommunicationException("Could not connect to directory host");
			cp.setRootCause(e);
			throw cp;
		}

		// The lookup takes ownership of the socket; close it here only
		// when an unexpected runtime failure escapes.
		try
		{
			return requestAttr(contextSocket, toUser, which, true, false);
		}
		catch (RuntimeException e)
		{
			try { contextSocket.close(); } catch (IOException ex) {}
			throw e;
		}
	}
	
	/**
	 * Opens an SSL socket to the directory host, through the proxy if one is set.
	 **/
	
	
	private SSLSocket openSocket() throws IOException
	{
		SSLSocket sock;

		if((m_proxyIP== null))
		{
			sock = Utils.proxyConnect(m_url.getHost(), m_port,sslContext, proxyHeaders);
		}
		else // connect through the configured proxy host
		{
			InetAddress ia = InetAddress.getByName(m_proxyIP);

			sock = Utils.proxyConnect(m_url.getHost(), 
					m_port,
					sslContext, 
					ia,
					m_proxyPort,
					proxyHeaders);
		}
		
		
		if (DEBUG)
			sock.setDebugStream(new FileOutputStream("HttpsDirectoryClient_ssl.log", true));
		return sock;
	}

	
	
	/**
	 * This method reports status of serviceability
	 * @returns <code>true</code> if service is available, <code>false</code>
	 * if it is believed to be unavailable.
	 **/
	
	public boolean isAvailable() 
	{
		
		boolean didWork = true;
		try
		{

			SSLSocket sock = openSocket();
			sock.close();
		}
		catch(Exception e)
		{
			didWork = false;
		}
		return didWork;

	}
	
	
	private Map proxyHeaders = new Hashtable();
	private SSLClientContext sslContext = null;
	
	/**
	 * @param host Host for directory service
	 * @param port Port for directory connection
	 * @param sslc SSL context to copy
	 * @throws IOException if network I/O problem
	 * @throws UnknownHostException if host does not exist
	 * @throws MalformedURLException
	 */
	
	public HttpsDirectoryClient (String host, int port, SSLClientContext sslc) 
	throws IOException, UnknownHostException, MalformedURLException
	{
		super(host.toLowerCase().startsWith("https") ? "http" + host.substring(5): host, port,false);
		sslContext = new SSLClientContext(sslc);
		m_proxyIP = System.getProperty("https.proxyHost");
		if(m_proxyIP!= null){  
			m_proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
		}   
		setWebProxy(m_proxyIP, m_proxyPort);
		
	}

	
	/**
	 * @param host Host for directory service
	 * @param port Port for directory connection
	 * @throws IOException if network I/O problem
	 * @throws UnknownHostException if host does not exist
	 * @throws MalformedURLException
	 */
	
	public HttpsDirectoryClient (String host, int port) 
	throws IOException, UnknownHostException, MalformedURLException
	{
		super(host.toLowerCase().startsWith("https") ? "http" + host.substring(5): host, port,false);
		sslContext = new SSLClientContext();
		sslContext.setEnabledCipherSuites(iaik.security.ssl.CipherSuite.CS_RSA);  
		m_proxyIP = System.getProperty("https.proxyHost");
		if(m_proxyIP!= null){  
			m_proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
		}   
		setWebProxy(m_proxyIP, m_proxyPort);
		
	}

}
