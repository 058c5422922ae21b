/*
 * Tunnels a binary PKIX-CMP exchange to a manager servlet over plain HTTP/1.0 sockets, opening a
 * fresh connection for every request, either directly or through a web proxy. Outgoing bytes
 * collect in the inherited `out` buffer, are Base64-encoded and wrapped by PEMString, then POSTed
 * with query parameters that tell the servlet whether this is a new session and whether a reply is
 * wanted. Replies come back through a separate GET carrying request=REPLY, and the decoded body is
 * exposed through the inherited `in` stream. Cookies taken from POST replies and any extra headers
 * are replayed on every later request. The expected call order is: construct, call beginNewSession
 * to set `connected`, exchange data through readPKIXCMPResponse, then call endSession.
 */
package com.solrator.toolkit.util;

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
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Vector;

public class HttpManagerClient extends ManagerTransport
{
    /**
     * Target servlet URL; its file part becomes the request path, and its host goes into every
     * Host header.
     */
    private URL url = null;
    /**
     * Either the explicit port from the URL or the fallback given to the constructor.
     */
    private int port;
    /**
     * Set only by beginNewSession's test connection; readData and sendData refuse to run while it
     * is false.
     */
    private boolean connected = false;
    
    public static final String RESPONSE_READ = "READ";
    public static final String RESPONSE_NOREAD = "NOREAD";
    
    public static final String PROTOCOL_PKIXCMP = "PKIXCMP";
    public static final String PROTOCOL_PKIX4 = "PKIX4";
    
    public static final String REQUEST_BEGIN = "BEGIN";
    public static final String REQUEST_CONTINUE = "CONTINUE";
    
    // Cookies to be sent to the manager proxy servlet
    private Vector cookies = new Vector();
    
    /**
     * True from beginNewSession until the first successful POST, so only that POST is tagged
     * request=BEGIN.
     */
    private boolean newSession = false;
    private String proxyHost = null;
    private int proxyPort;
	/**
	 * Created lazily by addHttpHeader; each entry is a complete header line that already ends in
	 * CRLF.
	 */
	private Vector headers = null;

    /**
     * Static, so the value read by the most recently constructed instance applies to every
     * instance.
     */
    private static boolean trace = false;

	public void
	addHttpHeader(String field, String value) throws IllegalArgumentException
	{
		if (headers == null)
		{
			headers = new Vector();
		}
		
		// The comparison ignores case, so "HOST" or "Content-Length" are rejected as well; these
		// four headers are always written by the request builders themselves. A null field throws
		// NullPointerException here.
		if (field.equalsIgnoreCase("host") || field.equalsIgnoreCase("Accept") || field.equalsIgnoreCase("content-type") || field.equalsIgnoreCase("content-length"))
		{
			throw new IllegalArgumentException("Invalid HTTP header: " + field + ". This HTTP header field is reserved to tunneling request.");
		}
		
		headers.addElement(field + ": " + value + "\r\n");
	}

	/**
	 * The proxy fields are assigned before the test connection, so a failed connect still leaves
	 * the proxy configured while the exception propagates.
	 */
	public void
    setWebProxy(String host, int port) throws IOException, UnknownHostException
    {
    	proxyHost = host;
   		proxyPort = port;
    	Socket socket2 = new Socket(proxyHost, proxyPort);
    	socket2.close();	// Verifies that the proxy is reachable
    }
    

	/**
	 * An IOException from sending or receiving becomes a null result, and so does a false
	 * `connected` on the send side. GeneralSecurityException propagates only when the send
	 * succeeds and the reply read then finds `connected` false.
	 */
	public byte[]
	readPKIXCMPResponse(boolean expectingResponse) throws GeneralSecurityException
	{
		try {
			return exchangeData(expectingResponse);
		}
		catch (IOException ioe)
		{
			return null;
		}
	}

	private byte[]
	exchangeData(boolean expectingResponse) throws GeneralSecurityException, IOException
	{
		out.flush();
		byte[] myDataTmp = null;
		// The cast relies on the constructor having made `out` a ByteArrayOutputStream; the bytes
		// written since the last reset form one request.
		byte[] myData = ((ByteArrayOutputStream) out).toByteArray();	
		sendData(myData, expectingResponse);
		((ByteArrayOutputStream) out).reset();
		if (expectingResponse)
		{		
			//Read Authority response
			myData = readData();
			// A null here means the servlet answered No Content or the GET failed, and in that
			// case `in` is left as it was.
			if (myData == null) return null;
			in = new ByteArrayInputStream(myData);
			if(trace) {
				System.out.println("Received " + myData.length + " bytes from Authority");
			}
			myDataTmp = myData;
		}
		// When no response is expected the result is null, even though the POST was sent.
		return myDataTmp;
	}
	

	/**
	 * With a proxy, the socket goes to the proxy instead of the URL host, and the request builders
	 * then switch to the absolute URL in the request line.
	 */
	private Socket
	openSocket() throws IOException
	{
       		Socket socket;

		if (proxyHost == null)
		{
        		socket = new Socket(url.getHost(), port);
		}
		else
		{
			socket = new Socket(proxyHost, proxyPort);
		}
       		socket.setSoTimeout(getSoTimeout());
        	// A negative linger value disables SO_LINGER; Math.max only keeps the argument
        	// non-negative, e.g. -1 gives (false, 0) and 5 gives (true, 5).
        	socket.setSoLinger(getSoLinger() >= 0, Math.max(getSoLinger(), 0));

		return socket;
	}

	/*
	 *  Fetches the reply from the manager servlet
	 */ 
    	private byte[]
    	fetchReply() throws GeneralSecurityException, IOException
    	{
    		byte[] returnData = null;
    		Socket socket = null;
    		try {
    			
    			socket = openSocket();

			/*
    			 * Format and send HTTP GET request to manager proxy servlet
    			 */
            OutputStream os = socket.getOutputStream();
            PrintWriter pw = new PrintWriter(os, false);
            
            // HTTP GET Request
            pw.print("GET ");
            
            // Proxies need the absolute URL in the request line, while a direct request sends just
            // the path from getFile().
            if (proxyHost == null)
            {
            	pw.print(url.getFile());
            }
		else
		{
       			pw.print(url.toString());
		}
            
            pw.print("?request=REPLY HTTP/1.0\r\n");
            
            // Host
            pw.print("Host: " + url.getHost() + ":" + port + "\r\n");
            
            // Accept
            pw.print("Accept: text/plain, text/html, text/*\r\n");

			// Other headers
 			if (headers != null)
           	{
               // Extra headers come before the cookies; each stored header already ends with CRLF,
               // but cookie entries do not, which is why CRLF is added below.
               for (int i = 0; i < headers.size(); i++)
               {
            	   pw.print((String)headers.elementAt(i));
               }
            }
            
            // Cookie
            if (!cookies.isEmpty())
            {
                for (int i = 0; i < cookies.size(); i++)
                {
                    pw.print((String)cookies.elementAt(i) + "\r\n");
                }
            }
            
            // New line
            pw.print("\r\n");
                    
            pw.flush();
		if(trace) {System.out.println("SENT GET TO MANAGER PROXY SERVLET");}

		// This trace block only echoes the same request text to stdout; nothing here is sent on
		// the socket.
		if(trace) {System.out.println("--- BEGIN CONTENTS OF GET REQUEST ---");
            PrintStream ps = System.out;

        // HTTP GET Request
        ps.print("GET ");

        if (proxyHost == null)
        {
            ps.print(url.getFile());
        }
		else
        {
            ps.print(url.toString());
        }

        ps.print("?request=REPLY HTTP/1.0\r\n");

        // Host
        ps.print("Host: " + url.getHost() + ":" + port + "\r\n");

        // Accept
        ps.print("Accept: text/plain, text/html, text/*\r\n");

		// Other headers
		if (headers != null)
        {
            for (int i = 0; i < headers.size(); i++)
            {
                ps.print((String)headers.elementAt(i));
            }
        }

        // Cookie
        if (!cookies.isEmpty())
        {
            for (int i = 0; i < cookies.size(); i++)
            {
                ps.print((String)cookies.elementAt(i) + "\r\n");
            }
        }

        // New line
        ps.print("\r\n");
	System.out.println("--- END CONTENTS OF GET REQUEST ---");
	System.out.println("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");}

            /*
             *  Read reply from servlet 
             */
            InputStream is = socket.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String str;
	    int indexOfNoContent = -1;
            
            str = in.readLine();
            if(trace) {System.out.println(str);}
            if (str == null) throw new IOException("No status line from servlet");
            // Any status line containing "No Content", such as a 204, ends the exchange at once
            // with a null result and skips the headers.
            indexOfNoContent = str.indexOf("No Content");
            if (indexOfNoContent != -1)
            {
				if(trace) {System.out.println("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");}
				try {
        				socket.close();
        			} catch (IOException e) {
        				if(trace) {System.err.println(e);}
        			}
        			return returnData;
            }

             // Get HTTP reply header(s)
            
            while ((str = in.readLine()) != null) 
            {              
                
                // Get HTTP response and headers
                if(trace) {System.out.println(str);}
                              
                //check for end of header indicated by zero-length line followed by non-zero length line.
                if(str.length() == 0) {
                	// Only the single line after the blank line is read as the body, so the
                	// servlet's whole Base64 payload must sit on one line.
                	str = in.readLine(); //actual data
                	if(trace) {System.out.println(str);}
                	if (str != null) returnData = Util.Base64Decode(Util.toASCIIBytes(str));
                	break;
                }
            }

            if(trace) {System.out.println("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");}
 
	} catch (SocketException e) {
		// A socket error whose message ends in "closed" is treated as the servlet hanging up;
		// every IOException here is swallowed, so callers only see a null result.
		if (!(e.getMessage().toLowerCase().endsWith("closed"))) {
			if (trace) {
				e.printStackTrace();
			}
		} else {
			if (trace) {
				System.out.println("Servlet closed the socket.");
			}
		}
    	} catch (IOException e) {
		if (trace) {
			e.printStackTrace();
			System.err.println(e);
		}
    	}               

    	// The close happens outside the try because the exception handlers above do not return.
    	try {
        	if (socket != null) {
        		socket.close();
        	}
    	} catch (IOException e) {
        	if (trace) {
        		System.err.println(e);
    		}
    	}
 		
           // Null also results from a failed connection, a missing body line, or any exception
           // before the body was decoded.
           return returnData; // null when the servlet sent no data
    }
    
    
    private void
    postToServlet(String data, String query) throws IOException
    {
    	Socket socket = null;
    	try {
    		//open connection
    		socket = openSocket();
            /*
             *  Format and send HTTP POST request to Authority 
             */
            OutputStream os = null;
            DataOutputStream dos = null;
            InputStream is = null;
            String str;
            BufferedReader br = null;
    
			os = socket.getOutputStream();
			// The large buffer keeps headers and payload in memory until the single flush below,
			// so the request leaves in one burst.
			dos = new DataOutputStream(new BufferedOutputStream (os, 100000));
            
            // HTTP POST Request
            dos.writeBytes("POST ");
  
            if (proxyHost == null)
            {
            	dos.writeBytes(url.getFile());
            }
		else
		{
       			dos.writeBytes(url.toString());
		}        
            
            
            // The query string is appended straight after the path, e.g.
            // "/path?request=CONTINUE&response=READ&protocol=PKIXCMP HTTP/1.0".
            dos.writeBytes(query + " HTTP/1.0\r\n");
  
            // Content Type
            dos.writeBytes("Content-Type: text/plain\r\n");
             
            // Content Length
            dos.writeBytes("Content-Length: " + data.length() + "\r\n");
              
            // Host
            dos.writeBytes("Host: " + url.getHost() + ":" + port + "\r\n");

            // Accept
            dos.writeBytes("Accept: text/plain, text/html, text/*\r\n");

			// Other headers
 			if (headers != null)
           	{
               for (int i = 0; i < headers.size(); i++)
               {
            	   dos.writeBytes((String)headers.elementAt(i));
               }
            }

            // Cookie
            if (!cookies.isEmpty())
            {
                for (int i = 0; i < cookies.size(); i++)
                {
                    dos.writeBytes((String)cookies.elementAt(i) + "\r\n");
                }
            }

        // New line
            dos.writeBytes("\r\n");
           
            dos.writeBytes(data);
            
            dos.flush();
 

            
            /*
             *  Read reply from servlet 
             */
            is = socket.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            
            // Get HTTP reply header(s)
            if(trace) {System.out.println("--- BEGIN REPLY FROM SERVLET ---");}
            // Only the reply headers are read; any body is ignored, since replies are fetched
            // separately by fetchReply.
            while ((str = br.readLine()) != null) 
            {              
                
                // Get HTTP response and headers
                if(trace) {System.out.println(str);}
                              
                // Search for Set-Cookie header
                if (str.startsWith("Set-Cookie"))
                {                    
                    String cookie = null;
                    // Remove everything after ';'
                    int pos = str.indexOf(";");
                    
                    if (pos == -1)
                    {
                        pos = str.length();
                    }
                    
                    // Drop the "Set-" prefix, leaving a "Cookie:" header line
                    cookie = str.substring(4, pos);  
                    if(trace) {System.out.println("COOKIE = " + cookie);}
                    cookies.addElement(cookie);
                }
                
                //check for end of header indicated by zero-length line.
                if((str.length() == 0) || (str == null)) break;
            }

            if(trace) {System.out.println("--- END OF REPLY FROM SERVLET ---");}
 
	} catch (SocketException e) {
		if (!(e.getMessage().toLowerCase().endsWith("closed"))) {
			if (trace) {
				e.printStackTrace();
			}
			// Unlike fetchReply, a socket error other than a close by the servlet is rethrown, so
			// sendData and endSession see the failure.
			throw e;
		} else {
			if (trace) {
				System.out.println("Servlet closed the socket.");
			}
		}
    	} catch (IOException e) {
		if (trace){System.err.println(e);} 
		throw e;
    	} finally {
    	try {
        	if (socket != null) {
        		socket.close();
        	}
    	} catch (IOException e) {
        	if (trace){System.err.println(e);} 
    	}
    	}
                        
    }
    
    /**
     * Package-private entry for the GET half of an exchange; it needs beginNewSession to have
     * succeeded first.
     */
    byte[] 
    readData() throws GeneralSecurityException
    {
        if (!connected)
            throw new GeneralSecurityException("Could not connect to " + url.toString());
        
        try {
            return fetchReply();
        } catch (IOException ioe) {
        	if(trace) {
            	ioe.printStackTrace();
            	System.err.println("HttpManagerClient.readData() exception");
        	}
            return null;
        }
    }

    void
    sendData(byte[] data, boolean expectResponse) throws IOException
    {
	// With tracing on, the raw outgoing bytes overwrite a file in the working directory before
	// anything is sent.
	if(trace) {
		System.out.println("Sending " + data.length + " bytes to Authority");
            	FileOutputStream fos = new FileOutputStream("dataToAuthorityOverTunnel.dat");
            	fos.write(data);
		fos.flush();
	    	fos.close();
            	System.out.println("Wrote to dataToAuthorityOverTunnel.dat");
	}
        
        if (!connected)
            throw new IOException("Could not connect to " + url.toString());
            
        // The binary request becomes Base64 text, and PEMString reformats it; the encoded length
        // shown under trace is that of the PEM text.
        String encodedData = Util.toASCIIString(Util.Base64Encode(data));
        PEMString pstr = new PEMString(encodedData);

        String strData = pstr.getPemString();

        try {
            
			if(trace) {System.out.println("SENDING " +data.length + " binary bytes to servlet");
                      System.out.println("Base64 encoded " +strData.length() + " bytes"); }

            StringBuffer sb = new StringBuffer("?");

            /*
             * Add servlet parameters
             */

            if (newSession)
            {
                sb.append("request=" + REQUEST_BEGIN);
            } 
            else 
            {
                sb.append("request=" + REQUEST_CONTINUE);
            }
            
			// This tells the servlet whether a REPLY GET will follow, e.g. a new session expecting
			// an answer sends "?request=BEGIN&response=READ&protocol=PKIXCMP".
			if (expectResponse)
            {
                sb.append("&response=" + RESPONSE_READ);
            } 
            else 
            {
                sb.append("&response=" + RESPONSE_NOREAD);
            }
            
            sb.append("&protocol=" + PROTOCOL_PKIXCMP);            
            
		
			postToServlet(strData, new String(sb));

            // Cleared only after a POST that did not throw, so a failed first POST is retried with
            // BEGIN again.
            newSession = false;
        } catch (IOException e) {
            if(trace) {
            	e.printStackTrace();
            	System.err.println("HttpManagerClient could not POST data to servlet");
            }
            throw e;
        }
    }

    /**
     * Sends whatever is still buffered in `out`, possibly nothing, marked ENDSESSION with no reply
     * expected. The buffer is reset before posting, so the data is dropped even if the POST fails,
     * and every IOException is swallowed.
     */
    public void
    endSession()
    {
        try {
            out.flush();
            byte[] data = ((ByteArrayOutputStream) out).toByteArray();          
            ((ByteArrayOutputStream) out).reset();
            String encodedData = Util.toASCIIString(Util.Base64Encode(data));
            PEMString pstr = new PEMString(encodedData);

            String strData = pstr.getPemString();
            StringBuffer sb = new StringBuffer("?");

            // Add servlet parameters
            sb.append("request=" + "ENDSESSION");
            sb.append("&response=" + RESPONSE_NOREAD);
            sb.append("&protocol=" + PROTOCOL_PKIXCMP);
				
			postToServlet( strData, new String(sb));
                      
		if(trace) {System.out.println("SENT ENDSESSION TO MANAGER PROXY SERVLET");}

        } catch (IOException e) {
            if(trace) {
            	e.printStackTrace();
            	System.err.println(e);
        	}
        }

    }
    

    /**
     * Opens and closes a throwaway socket to the servlet or proxy to test reachability. On failure
     * it returns early with `connected` false and leaves `newSession` unchanged, so later sends
     * fail with "Could not connect".
     */
    public void
    beginNewSession()
    {
        connected = false;
       
        // Test connection to servlet
        try {
            Socket s2;
            if (proxyHost == null)
            {
                s2 = new Socket(url.getHost(), port);
            }
		else
            {
                s2 = new Socket(proxyHost, proxyPort);
            }
            s2.close();
            connected = true;
        } catch (IOException e) {
            connected = false;
            return;
        }

        newSession = true;
    }

    public
    HttpManagerClient(String u, int p, String r)
        throws IOException, UnknownHostException, MalformedURLException
    {
        url = new URL(u);
        if (url.getPort() != -1)
            port = url.getPort();
        else
            port = p;   // Map to default port
	recipientAddress = r;

        DNSLookup();
        
        // Initial capacity; the stream grows as needed
        out = new ByteArrayOutputStream(32768);
        // Integer.getInteger reads a system property, defaulting to 0 when it is absent or not a
        // number; any positive value enables tracing for all instances.
        trace = Integer.getInteger("com.solrator.toolkit.util.HttpManagerClient.trace", 0).intValue() > 0;
    }
}
