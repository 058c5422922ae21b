/*
 * Sends binary messages to a servlet over HTTPS and fetches its replies, acting as the transport
 * under the inherited out and in streams. Callers write a message into out, which
 * configureConnection makes a ByteArrayOutputStream. readPKIXCMPResponse then Base64-encodes it,
 * wraps it with PEMString and POSTs it on a fresh TLS socket with request, response and protocol
 * query parameters. If a reply is wanted, a second socket sends a GET with request=REPLY, and the
 * decoded body becomes the new in stream. beginNewSession must succeed first, because it sets
 * connected, which both readData and sendData require; endSession posts an ENDSESSION request.
 * Cookies taken from POST replies, plus any added headers, are sent again on every later request.
 */
package com.solrator.toolkit.util;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Utils;
import iaik.utils.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 *  Manager transport that tunnels PKIXCMP messages to a manager proxy servlet over HTTPS.
 *
 */

public class HttpsManagerClient extends ManagerTransport {

	/**
	 * Values for the protocol query parameter; sendData and endSession send PROTOCOL_PKIXCMP.
	 */
	public final static String PROTOCOL_PKIXCMP		= "PKIXCMP";
	public final static String PROTOCOL_PKIX4		= "PKIX4";
	/**
	 * Values for the response parameter: READ when a GET for the reply will follow the POST,
	 * NOREAD otherwise.
	 */
	public final static String RESPONSE_NOREAD		= "NOREAD";
	public final static String RESPONSE_READ		= "READ";
	/**
	 * Values for the request parameter: BEGIN on the first POST after beginNewSession, CONTINUE on
	 * the ones after it.
	 */
	public final static String REQUEST_CONTINUE		= "CONTINUE";
	public final static String REQUEST_BEGIN		= "BEGIN";


	/**
	 * Created in the constructor after configureConnection, and used by every socket this class
	 * opens, including the beginNewSession probe.
	 */
	private SSLClientContext clientContext;

	/**
	 * Passed to every proxyConnect call; the constructor sets it to an empty Hashtable, so it is
	 * never null.
	 */
	private Map proxyHeaders;
	/**
	 * Raw "Name: value\r\n" lines written verbatim into every GET and POST; it stays null until
	 * the first addHttpHeader call.
	 */
	private Vector httpHeaders;

	private int proxyPort;
	private String proxyHost;

	/**
	 * Static, so it is shared by all instances, and each construction overwrites it from the trace
	 * system property.
	 */
	private static boolean traceEnabled = false;

	/**
	 * Set by a successful beginNewSession and cleared after the first successful POST.
	 */
	private boolean newSession;
	private Vector cookies;
	/**
	 * Only beginNewSession sets this to true; readData and sendData throw while it is false.
	 */
	private boolean connected;

	/**
	* Set an HTTP header for Web proxy support
	*/
	public void addProxyHttpHeader(String headers, String value)
	{
		// Hashtable rejects a null name or value with a NullPointerException.
		proxyHeaders.put( headers, value) ;
	}

	/**
	* Set an HTTP header for Web server support
	*/
	public void addHttpHeader(String headers, String value) throws IllegalArgumentException
	{
		if (httpHeaders == null)
		{
			httpHeaders = new Vector();
		}

		// These four headers are written by the request builders themselves, so a caller's copy is
		// dropped silently to avoid sending them twice; the name test ignores case.
		if ((headers.equalsIgnoreCase("host")) ||
				(headers.equalsIgnoreCase("accept")) ||
				(headers.equalsIgnoreCase("content-type")) ||
				(headers.equalsIgnoreCase("content-length")))
				{
					// these Headers are used internally
				}
		else
				{
					// For example, addHttpHeader("X-Id", "7") stores "X-Id: 7\r\n".
					StringBuffer rawView = new StringBuffer();
					rawView.append(headers).append(": ").append(value).append("\r\n");
					httpHeaders.addElement( rawView.toString() );
				}
	}



	private int serverPort;
	private URL serverUrl = null;

   /*
     * Sets the Web Proxy and, if there is one, checks that a connection to it can be established.
  */

  public void setWebProxy(String host, int port) throws IOException, UnknownHostException {

		proxyHost = host;
		proxyPort = port;

		// A null host means no proxy, so nothing is probed.
		if (proxyHost != null)
		{
			// This is a plain TCP connect used only as a reachability check; a failure throws to
			// the caller, and no TLS is involved.
			Socket proxySocket = new Socket(proxyHost, proxyPort);

			proxySocket.close();

		}
  }


	/**
	 * Reads a PKIXCMP response from the Authority
	 *
	 * @return  The reply that was received from the Authority as an array of bytes, or null if none was read.
	 * @param closeConnection true if a reply should be read from the Authority after sending the pending data.
	 * @exception GeneralSecurityException thrown by HttpsManagerClient
	 */
     public byte[] readPKIXCMPResponse(boolean closeConnection) throws GeneralSecurityException
	{
		byte[] response = null;

		try
		{
			// The flag is passed through as waitForReply, so false sends the buffered message and
			// returns null without reading.
			response = sendAndReceive(closeConnection);
		}
		catch(IOException e)
		{
			// I/O failures are swallowed, so null means either no reply or a failed exchange.
			;
		}

		return response;

	}


	private byte[] sendAndReceive(boolean waitForReply) throws GeneralSecurityException, IOException
	{
		byte[] response = null;
		// The cast depends on configureConnection having set out to a ByteArrayOutputStream.
		out.flush();
		ByteArrayOutputStream baos =  (ByteArrayOutputStream) out;
		sendData( baos.toByteArray(), waitForReply);
		// The reset happens only after sendData returns, so if the POST throws, the buffered bytes
		// stay in out and a retry sends them again.
		baos.reset();

		if (waitForReply) {
          response = readData();
          if (response != null) {
            in = new ByteArrayInputStream(response);
            if (traceEnabled) System.out.println("Received " + response.length + " bytes from Authority");
          }
		}

		return response;
	}


    private SSLSocket openSocket() throws IOException
    {
    	SSLSocket  clientSocket;
    	// Without a proxy, the socket goes straight to the server; otherwise the proxy host is
    	// resolved and the connection is tunnelled through proxyHost:proxyPort.
    	if (proxyHost == null) {
    		clientSocket = Utils.proxyConnect(serverUrl.getHost(), serverPort, clientContext, proxyHeaders);

    	} else {
    		InetAddress serverAddress = InetAddress.getByName( proxyHost );
    		clientSocket = Utils.proxyConnect(serverUrl.getHost(), serverPort, clientContext, serverAddress, proxyPort, proxyHeaders);
    	}
    	// The log file is truncated each time a socket opens, so it holds only the latest
    	// connection.
    	if (traceEnabled) clientSocket.setDebugStream( new FileOutputStream("HttpsManagerClient_ssl.log",false));
    	clientSocket.setSoTimeout( getSoTimeout() );
    	// A negative linger value turns SO_LINGER off: -1 gives (false, 0), while 5 gives (true,
    	// 5).
    	clientSocket.setSoLinger(getSoLinger()>=0, Math.max(getSoLinger(), 0));
    	return clientSocket;
    }


  // The reply consists of a status line and headers; unless the status line
  // says "No Content", the line after the first empty line holds the Base64 encoded message.

	private byte[] fetchReply() throws GeneralSecurityException, IOException
	{
		// Stays null for "No Content", for a stream that ends before the blank line, and for
		// swallowed I/O errors.
		byte[] response = null;

	    SSLSocket clientSocket = null;

		try
		{
			clientSocket = openSocket();

	        // Send the GET request
	    	OutputStream outStream = clientSocket.getOutputStream();
      		// Auto-flush is off, so the whole request leaves in the single flush below.
      		PrintWriter pout = new PrintWriter(outStream, false);
			pout.print("GET ");
			pout.print(serverUrl.getFile());
      		pout.print("?request=REPLY HTTP/1.0\r\n");
			pout.print("Host: "+serverUrl.getHost()+":"+serverPort+"\r\n");
			pout.print("Accept: text/plain, text/html, text/*\r\n");
			if (httpHeaders != null)
			{
				for (int i=0; i<httpHeaders.size(); i++) {
					pout.print((String)httpHeaders.elementAt(i));
				}
			}

			if (!cookies.isEmpty()) {
				for (int nc=0; nc<cookies.size(); nc++)	{
					pout.print((String)cookies.elementAt(nc)+"\r\n");
				}
			}
			// The blank line ends the headers; this HTTP/1.0 GET has no body.
			pout.print("\r\n");
			pout.flush();
			if (traceEnabled) {
				System.out.println("SENT GET TO MANAGER PROXY SERVLET");
				System.out.println("--- BEGIN CONTENTS OF GET REQUEST ---");
				// This trace repeats the request text by hand, so it must be changed together with
				// the writes above.
				System.out.print("GET ");
				System.out.print(serverUrl.getFile());
      			System.out.print("?request=REPLY HTTP/1.0\r\n");
				System.out.print("Host: "+serverUrl.getHost()+":"+serverPort+"\r\n");
				System.out.print("Accept: text/plain, text/html, text/*\r\n");
				if (httpHeaders != null)
				{
					for (int i=0; i<httpHeaders.size(); i++) {
						System.out.print((String)httpHeaders.elementAt(i));
					}
				}

				if (!cookies.isEmpty()) {
					for (int nc=0; nc<cookies.size(); nc++)	{
						System.out.print((String)cookies.elementAt(nc)+"\r\n");
					}
				}
				System.out.print("\r\n");
				System.out.println("--- END CONTENTS OF GET REQUEST ---");
				System.out.println("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");

			}
	    	InputStream inStream = clientSocket.getInputStream();
			BufferedReader br = new BufferedReader ( new InputStreamReader ( inStream ) );
      		String line = br.readLine();
			if (traceEnabled) System.out.println(line);

			// A status line such as "HTTP/1.0 204 No Content" means no reply is pending; a null
			// line means the server closed the connection at once.
			if ( line != null && line.indexOf("No Content") == -1 ) // if there is a reply packet
			{

				// Header lines are skipped up to the first empty line, and only the single line
				// after it is decoded as the body.
				do
				{
					line = br.readLine();
					if (traceEnabled) System.out.println(line);
					if (line != null && line.length() == 0)
					{
						line = br.readLine();
						if (traceEnabled) System.out.println(line);
						if (line != null) response = Util.Base64Decode( Util.toASCIIBytes(line) );
						break;
					}
				}
				while ( (line != null) );
			}

			if ( traceEnabled )
			{
				System.out.println("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");
			}

		}
		catch (SocketException e)
		{
			// See if this is caused by the servlet closing the socket.
			if( e.getMessage().toLowerCase().endsWith("closed") )
			{
				// If so, don't alarm anyone because this is normal behaviour.
				if( traceEnabled )
           			System.out.println("Servlet closed the socket.");
			}
			else
			{
				// If not, then maybe we want to report it.
				if( traceEnabled )
				    e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			// Errors are only reported when tracing is enabled.
			if( traceEnabled )
			{
           		e.printStackTrace();
           		System.err.println(e);
           }
		}

        	// The socket is closed after both success and caught errors; a failure while closing
        	// is only traced.
        	try { if (clientSocket != null) clientSocket.close(); }
		catch (IOException e)
		{
			if( traceEnabled )
				System.err.println(e);
		}
        return response;
	}


  // POSTs the PEM encoded message to the servlet and remembers any cookies it returns.

	private void postToServlet(String pemMsg, String query) throws IOException
	{
        SSLSocket clientSocket = null;

		try
		{
          String request = pemMsg;
          clientSocket = openSocket();

              // The 100000-byte buffer lets a typical request go out in the single flush below.
              DataOutputStream dos = new DataOutputStream( new BufferedOutputStream(clientSocket.getOutputStream(),100000));
			  dos.writeBytes("POST ");
			  dos.writeBytes(serverUrl.getFile());
              // The query starts with "?", so the line reads, for example, "POST
              // /p?request=BEGIN&response=READ&protocol=PKIXCMP HTTP/1.0".
              dos.writeBytes 	( query + " HTTP/1.0\r\n");
              dos.writeBytes( "Content-Type: text/plain\r\n" );
              // writeBytes writes the low byte of each char, so for the ASCII PEM text the char
              // count equals the byte count sent.
              dos.writeBytes( "Content-Length: "+request.length()+"\r\n" );
              dos.writeBytes("Host: "+serverUrl.getHost()+":"+serverPort+"\r\n");
              dos.writeBytes("Accept: text/plain, text/html, text/*\r\n");
			  if (httpHeaders != null)
			  {
			  	for (int i=0; i<httpHeaders.size(); i++) {
			    	dos.writeBytes((String)httpHeaders.elementAt(i));
			  	}
			  }

              if (!cookies.isEmpty()) {
                for (int nc=0; nc<cookies.size(); nc++)
                  dos.writeBytes((String)cookies.elementAt(nc)+"\r\n");
              }
              dos.writeBytes("\r\n");
		      dos.writeBytes(  request );
              dos.flush();


              if ( traceEnabled )
			  {
			  	System.out.println("--- BEGIN REPLY FROM SERVLET ---");

			  }

              // Only the reply headers are read, to collect cookies; any body is ignored.
              InputStream inStream = clientSocket.getInputStream();
	          BufferedReader br = new BufferedReader ( new InputStreamReader ( inStream ) );

			  String line = null;

			  do
			  {

				  line = br.readLine();

				  if (traceEnabled) System.out.println(line);
				  // If the server returned a cookie, remember it
				  if( line != null && line.startsWith("Set-Cookie") ) {
					  // For "Set-Cookie: id=ab; Path=/", end falls at the ';' and the stored value
					  // is "Cookie: id=ab", which later requests send as a header line. The
					  // startsWith test is case-sensitive, and every match is appended.
					  int end = line.indexOf(";");
					  if( end == -1 )
						  end = line.length();
					  String cookie = line.substring( 4, end );  // "Set-cookie" is 10 characters, and we want all but "set-"
					  if (traceEnabled) System.out.println ("COOKIE = "+cookie);
					  cookies.addElement(cookie);
				  }
			  }
			  while ( (line!=null) && (line.length() != 0) );


			  if (traceEnabled) System.out.println("--- END OF REPLY FROM SERVLET ---");

		}
		catch (SocketException e)
		{
			// See if this is caused by the servlet closing the socket.
			if( e.getMessage().toLowerCase().endsWith("closed") )
			{
				// If so, don't alarm anyone because this is normal behaviour.
				if( traceEnabled )
           			System.out.println("Servlet closed the socket.");
			}
			else
			{
				// If not, then maybe we want to report it.
				if( traceEnabled )
				    e.printStackTrace();
				// Only errors other than a closed socket reach the caller; a closed socket counts
				// as a successful POST.
				throw e;
			}
		}


		catch (IOException e)
		{
			if( traceEnabled )
           		System.err.println(e);
			// Rethrown so that sendData, and through it sendAndReceive, sees the failed POST.
			throw e;
		}
		finally
		{
    try { if (clientSocket != null) clientSocket.close(); }
		catch (IOException e)
		{
			if( traceEnabled )
           		System.err.println(e);
		}
		}
	}

	/**
	 * Gets the response  from the server via HTTPS connection
	 * for use by superclass read methods
	 * @exception GeneralSecurityException thrown by HttpsManagerClient
	 */
	byte[] readData() throws GeneralSecurityException
	{
		if (!connected)
		{
			// This is reached when beginNewSession was never called or its probe failed.
			throw new GeneralSecurityException("Could not connect to "+serverUrl.toString());
		}
		byte[] pktReply = null;
			try {
				// Each call opens its own socket and issues a separate GET, independent of the
				// POST that came before it.
				pktReply = fetchReply();
			} // end try
			catch( IOException e )
			{
				if (traceEnabled) {
					e.printStackTrace();
					System.err.println("HttpsManagerClient.readData() exception");
				}
			} // end catch

			return pktReply;
	}

	/**
	 * Sends data to the server via HTTPS connection
	 * @exception IOException thrown if the data could not be sent
	 */
	void sendData(byte[] data, boolean getResponse) throws IOException
	{

		if (traceEnabled)
		{
			System.out.println("Sending "+data.length+" bytes to Authority");
			// When tracing, the raw message is written to this file before the connected check,
			// and the file is overwritten on each send.
			FileOutputStream fos = new FileOutputStream("dataToAuthorityOverTunnel.dat");
			fos.write(data);
			fos.flush();
			fos.close();
			System.out.println("Wrote to dataToAuthorityOverTunnel.dat");
		}
		if (!connected)
		{
			throw new IOException("Could not connect to "+serverUrl.toString());
		}

		// The binary data is Base64-encoded first; PEMString then builds the text that becomes the
		// POST body.
		PEMString pemMsgData = new PEMString( Util.toASCIIString(Util.Base64Encode(data)) );
		String pemMsg = pemMsgData.getPemString();

		try {
			if (traceEnabled)
			{
				System.out.println("SENDING "+data.length+" binary bytes to servlet");
				System.out.println("Base64 encoded "+pemMsg.length()+" bytes");
			}

			// For example, the first send after beginNewSession that wants a reply builds
			// "?request=BEGIN&response=READ&protocol=PKIXCMP"; a later send without one builds
			// "?request=CONTINUE&response=NOREAD&protocol=PKIXCMP".
			StringBuffer queryString = new StringBuffer( "?" );
			if (newSession==true) {
				queryString.append( "request=" + REQUEST_BEGIN);
			} else {
				queryString.append( "request=" + REQUEST_CONTINUE);
			}

			if (getResponse==true) {
			  queryString.append( "&response=" + RESPONSE_READ);
			} else {
			  queryString.append( "&response=" + RESPONSE_NOREAD);
			}
			queryString.append( "&protocol=" + PROTOCOL_PKIXCMP );

			postToServlet(pemMsg, new String( queryString ) );
			// newSession is cleared only after the POST succeeds, so a failed first POST is sent
			// again as BEGIN.
			newSession = false;
		}
		catch( IOException ex )
		{
			if (traceEnabled) {
			  ex.printStackTrace();
			  System.err.println("HttpsManagerClient could not POST data to servlet");
			}
			throw ex;
		}
	}

    public void setClientCredentials( X509Certificate clientCert,  X509Certificate caCert, PrivateKey clientKey )
    {
            try
            {
                // Any earlier credentials are replaced by a chain of client certificate then CA
                // certificate; every exception is swallowed, and only sockets opened afterwards
                // use the change.
                clientContext.clearClientCredentials();
                X509Certificate[] certChain = new X509Certificate[2];
                certChain[0] = clientCert;
                certChain[1] = caCert;
                clientContext.addClientCredentials( certChain, clientKey );
            }
            catch( Exception e )
            {
            }
    }

	public void endSession()
	{
		try
		{
			// Whatever is still buffered in out goes with the ENDSESSION request, and out is reset
			// before the POST, so those bytes are lost if the POST fails.
			out.flush();
			byte[] data = ((ByteArrayOutputStream) out).toByteArray();
			((ByteArrayOutputStream) out).reset();
			PEMString pemMsgData = new PEMString( Util.toASCIIString(Util.Base64Encode(data)) );
			String pemMsg = pemMsgData.getPemString();

			StringBuffer queryString = new StringBuffer( "?" );
			queryString.append( "request=" + "ENDSESSION" );
			queryString.append( "&response=" + RESPONSE_NOREAD );
			queryString.append( "&protocol=" + PROTOCOL_PKIXCMP );

			// No reply is fetched, connected is not checked, and I/O errors are only traced.
			postToServlet(pemMsg, new String( queryString ) );

			if(traceEnabled)
				System.out.println("SENT ENDSESSION TO MANAGER PROXY SERVLET");
		}
		catch( IOException ex )
		{
			if (traceEnabled) {
			  ex.printStackTrace();
			  System.err.println(ex);
			}
		}
	}

	/**
	* Start a new session of sending Manager Requests
	* to the Manager Proxy and getting Manager
	* Responses from the Manager Proxy.
	*/
	public void beginNewSession()
	{
		// Cleared first so that a failed probe leaves the client unusable; newSession also stays
		// unchanged then, because of the early return.
		connected = false;
		try
		{
		  SSLSocket clientSocket;
      if (proxyHost == null) {
        // The probe connects directly to the server, or to the proxy host itself, and closes at
        // once; it only shows that a TLS socket could be created.
        clientSocket = new SSLSocket(serverUrl.getHost(), serverPort, clientContext);
      }
      else {
			 clientSocket = new SSLSocket(proxyHost, proxyPort, clientContext);
      }
			clientSocket.close();
			connected = true;
		} // end try
		catch( IOException e )
		{
			return;
		} // end catch
		newSession = true;
	}


	private void configureConnection(String serverAddr, int port, String recipient) throws IOException, UnknownHostException, MalformedURLException
	{
		if (serverAddr.toLowerCase().startsWith("https")) {
			serverAddr = "http"+serverAddr.substring(5);
		}
		serverUrl = new URL( serverAddr );
		// getPort returns -1 when the address has no explicit port, and then the port argument is
		// used.
		if (serverUrl.getPort() != -1)
		{
			serverPort = serverUrl.getPort();
		}
		else
		{
			serverPort = port;
		}

		recipientAddress = recipient;

		DNSLookup();

		// Outgoing messages are buffered here; 32 KB is only the starting capacity, and the buffer
		// grows as needed.
		out = new ByteArrayOutputStream(32*1024);

		// The proxy comes from the https.proxyHost system property, with https.proxyPort
		// defaulting to 80; when no proxy is set, proxyPort keeps its earlier value, and nothing
		// reads it.
		proxyHost = System.getProperty( "https.proxyHost" );

		if (proxyHost != null)
		{
			proxyPort = Integer.getInteger( "https.proxyPort", 80).intValue();
		}

		// An unreachable proxy throws here and aborts construction.
		setWebProxy(proxyHost, proxyPort);
		// Tracing is on when the property is a positive integer, for example
		// -Dcom.solrator.toolkit.util.HttpsManagerClient.trace=1.
		traceEnabled = Integer.getInteger("com.solrator.toolkit.util.HttpsManagerClient.trace", 0).intValue() > 0;
	}

	public HttpsManagerClient(String serverAddr, int port, String recipient, SSLClientContext cl_context) throws IOException, UnknownHostException, MalformedURLException
	{
		// The fields are set before configureConnection because it reads and overwrites proxyHost
		// and writes out.
		connected = false;
		cookies = new Vector();
		newSession = false;
		proxyHost = null;
		httpHeaders = null;
		proxyHeaders = new Hashtable();
		clientContext = null;

		configureConnection(serverAddr, port, recipient);

		// The context is built from the caller's context after configureConnection; nothing during
		// setup uses clientContext.
		clientContext = new SSLClientContext(cl_context);
	}

	public HttpsManagerClient(String serverAddr, int port, String recipient) throws IOException, UnknownHostException, MalformedURLException
	{
		// Same field setup as the other constructor, which configureConnection depends on.
		connected = false;
		cookies = new Vector();
		newSession = false;
		proxyHost = null;
		httpHeaders = null;
		proxyHeaders = new Hashtable();
		clientContext = null;

		configureConnection(serverAddr, port, recipient);

		clientContext = new SSLClientContext();
		clientContext.setEnabledCipherSuites(CipherSuite.CS_RSA); // restrict to RSA cipher suites
	}
}
