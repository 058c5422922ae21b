package com.solrator.toolkit.util;

import iaik.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HttpManagerServlet extends HttpServlet implements SingleThreadModel {

   private static final int PKIX4_PORT = 709;
   private static final int PKIXCMP_PORT = 829;
   private static Hashtable pendingReplies = null;
   private static Hashtable lastAccessTimes = null;
   private static Hashtable managerTransports = null;
   private static long lastCleanupTime = 0;
   private String managerHost;
   private int managerPort;

   private long maximumLifetime = 1000 * 60 * 60;

   private boolean debug = false;

   private synchronized void connectToManager(String ip, String port) throws UnavailableException {

      if (ip != null && port != null) {
         if (debug) {
            System.out.println("Attempting connection to Manager at " + ip + ":" + port);
         }
         managerHost = ip;
         managerPort = (new Integer(port)).intValue();
         ManagerTransport manager = new ManagerTransport(ip, managerPort, ip);
         manager.beginNewSession();

         // The transport has no output stream when the connection was refused
         if (manager.getOutputStream() != null) {
            if (debug) {
               System.out.println("CONNECTED !");
            }
            manager.endSession();

         } else {
            if (debug) {
               System.out.println("NOT CONNECTED !");
            }
            throw new UnavailableException(this, "*** MANAGER REFUSED CONNECTION  ***");
         }
      } else {
         throw new UnavailableException(this, "*** NO IP and PORT specified  ***");
      }

   }

   ////////////////////////////////////////
   /// List of valid CGI parameters: //////
   ////////////////////////////////////////

   /* 
   /
   /  REQUEST :   "BEGIN"               Begin a SESSION 
   /              "CONTINUE"           AFTER A SESSION HAS bEEN INITIATED
   /
   /  RESPONSE :  "NOREAD"             SEND AN OK, BUT DON'T LOOK FOR A RETURN MESSAGE 
   /              "READ"               CHECK FOR MESSAGE, AND RETURN ANY REPLY TO CLIENT
   /
   /  PROTOCOL:   "PKIXCMP"            AN X.509v3 PKIX-CMP SESSION
   /              "PKIX4"              AN Entrust/Authority PKIX-Entrust/Proto SESSION
   /
   */

   public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException {

      boolean shutdown = false;
      ManagerTransport mgr = null;
      if (debug) {
         System.out.println("Entering " + request.getMethod());
         System.out.println("Hashtable contains replies for " + pendingReplies.size() + " clients");
      }
      Cookie cookie;
      String id = null;

      // First, must determine if this is an ENDSESSION request - if so,
      // a client ID should exist, and the client ID should be associated
      // with a valid manager transport

      // Try and find a cookie that contains a client ID
      Cookie[] cookies = request.getCookies();
      if (cookies != null) {
         for (int i = 0; i < cookies.length; i++) {
            cookie = cookies[i];
            if (cookie.getName().equalsIgnoreCase("CLIENTID")) {
               id = cookie.getValue();
               if (debug) {
                  System.out.println("cookie.getName: " + cookie.getName());
                  System.out.println("cookie.getValue(): " + cookie.getValue());
               }
               break;
            }
         }
      }

      // If we did not find a client id cookie, send back an error
      if (id == null) {
         if (debug) {
            System.out.println("Did not find a session ID for client");
         }

         response.setContentType("text/html");
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No id for client");
         if (debug) {
            System.out.println("SENT SC_BAD_REQUEST BACK TO CLIENT");
         }
         return;
      }

      // If this is an ENDSESSION request, invalidate session
      String requestParameter = request.getParameter("request");
      if ("ENDSESSION".equals(requestParameter)) {
         shutdown = true;
         if (debug) {
            System.out.println("Received ENDSESSION from " + id);
         }
         mgr = (ManagerTransport) managerTransports.get(id);
         if (mgr != null) {
            mgr.endSession();
         }

         // Drop all information for this client - including any pending
         // reply and any associated manager transport
         managerTransports.remove(id);
         lastAccessTimes.remove(id);
         pendingReplies.remove(id);
      }

      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);
      PrintWriter out = response.getWriter();

      byte[] reply = null;
      PEMString pem = null;

      if (!shutdown) {

         // They can ask for pending responses as often as they like,
         // but if we have already given them the response, and then
         // then make another GET request, they end up with the NULL
         // reply scenario even though, they made a GET request -
         // this should be okay since it should be the client's own
         // responsibility to decide when he is done or not.

         reply = (byte[]) pendingReplies.get(id);

         pendingReplies.remove(id);
         if (reply == null) {

            if (debug) {
               System.out.println("**** FAILED TO FIND A REPLY FOR THIS CLIENT ****");
            }
            response.sendError(HttpServletResponse.SC_NO_CONTENT,
                  "NULL REPLY");

         } else {

            if (debug) {
               System.out.println("Found a reply for client " + id);
            }
            pem = new PEMString(Util.toASCIIString(Util.Base64Encode(reply)));

            if (pem != null) {
               out.println(pem.getPemString());
            } else {
               if (debug) {
                  System.out.println("FAILED to send manager reply for request " + requestParameter);
               }
            }
         }
      }

      out.flush();
      out.close();
      if (debug) {
         System.out.println("RESPONDED to GET");
      }
   }

   public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException {

      boolean beginSession = false;
      boolean readResponse = false;
      boolean pkixCmp = false;
      ManagerTransport mgr = null;
      Cookie cookie = null;
      String id = null;
      if (debug) {
         System.out.println("Entering " + request.getMethod());
      }

      // To start, create a hash table to store the parameters
      // This should allow this servlet to function whether the client
      // implements the parameters as a query string or as name value pairs

      Hashtable ht = new Hashtable();
      String qs = request.getQueryString();
      StringTokenizer qsst = new StringTokenizer(qs == null ? "" : qs, "=&");

      while (qsst.hasMoreTokens()) {
         ht.put(qsst.nextToken(), qsst.nextToken());
      }

      Enumeration hte;

      // Now, clean up - once per lifetime period, remove manager connections
      // that have not been used since the previous cleanup
      Date now = new Date();
      long time = now.getTime();

      if (lastCleanupTime + maximumLifetime < time) {
         hte = managerTransports.keys();
         while (hte.hasMoreElements()) {
            String s = (String) hte.nextElement();
            Date lastUsage = (Date) lastAccessTimes.get(s);
            if (lastUsage.getTime() < lastCleanupTime) {
               if (debug) {
                  System.out.println("Removed stale Manager connection: " + s);
               }
               mgr = (ManagerTransport) managerTransports.get(s);
               if (mgr != null) {
                  mgr.endSession();
               }
               managerTransports.remove(s);
               lastAccessTimes.remove(s);
               pendingReplies.remove(s);
            }
         }
         lastCleanupTime = time;
      }
      // Now - check to see if the client request included a CLIENTID cookie.

      // Try and find a cookie that contains a client ID
      Cookie[] cookies = request.getCookies();
      if (cookies != null) {
         for (int i = 0; i < cookies.length; i++) {
            cookie = cookies[i];
            if (cookie.getName().equalsIgnoreCase("CLIENTID")) {
               id = cookie.getValue();
               if (debug) {
                  System.out.println("cookie.getName: " + cookie.getName());
                  System.out.println("cookie.getValue(): " + cookie.getValue());
               }
               break;
            }
         }
      }

      // We assume this cookie is not stale - we will allow users to
      // make repeated get requests - they should be free to poll
      // however they want - at THIS servlet !!!

      // Make sure a servlet session exists; its id is used when the client sent none
      HttpSession session = request.getSession(true);

      // Next, check for RequestMethod parameter string
      String requestParameter = request.getParameter("request");
      if (requestParameter == null) {
         requestParameter = (String) ht.get("request");
      }

      // The clients send ENDSESSION by POST, with their last message (a confirmation) if any:
      // that is forwarded, then the session is ended as on GET
      if (requestParameter.equals("ENDSESSION")) {
         String last = request.getReader().readLine();
         mgr = id == null ? null : (ManagerTransport) managerTransports.get(id);
         if (mgr != null && last != null && last.length() > 0) {
            try {
               mgr.sendMessage(Util.Base64Decode(Util.toASCIIBytes(last)));
            } catch (IOException e) {
               if (debug) {
                  System.out.println("Could not forward the last message of " + id + ": " + e);
               }
            }
         }
         doGet(request, response);
         return;
      }

      if (requestParameter.equals("BEGIN")) {
         if (debug) {
            System.out.println("BEGINSESSION REQUEST WAS RECEIVED");
         }
         beginSession = true;
      } else {
         if (!requestParameter.equals("CONTINUE")) {
            if (debug) {
               System.out.println("Received bad query string");
            }
         }
      }

      // Check for "READ/NOREAD" tokens. If absent we assume NOREAD
      requestParameter = request.getParameter("response");
      if (requestParameter == null) {
         requestParameter = (String) ht.get("response");
      }

      if (requestParameter != null) {
         if (requestParameter.equals("READ")) {
            if (debug) {
               System.out.println("A RESPONSE IS EXPECTED");
            }
            readResponse = true;
         } else {
            if (!requestParameter.equals("NOREAD")) {
               if (debug) {
                  System.out.println("Received bad query string");
               }
            }
         }
      }

      // Check for "PKIXCMP or PKIX4" tokens. If absent we assume PKIX4
      requestParameter = request.getParameter("protocol");
      if (requestParameter == null) {
         requestParameter = (String) ht.get("protocol");
      }

      if (requestParameter != null) {
         if (requestParameter.equals("PKIXCMP")) {
            if (debug) {
               System.out.println("It's a PKIX-CMP message");
            }
            pkixCmp = true;
         } else {
            if (requestParameter.equals("PKIX4")) {
               if (debug) {
                  System.out.println("It's a proto PKIX4 message");
               }
               pkixCmp = false;
            } else if (debug) {
               System.out.println("Received bad query string");
            }
         }
      }

      // Now check for a response or a request

      if (debug) {
         System.out.println("id: " + id);
      }

      // If id is null, use the servlet session id and create a manager transport
      if (id == null) {

         // CREATE THE MANAGER TRANSPORT
         if (debug) {
            System.out.println("id is null. Get id from session.");
         }
         id = session.getId();
         if (debug) {
            System.out.println("session.getId: " + id);
         }
         mgr = new ManagerTransport(managerHost, managerPort);
         if (debug) {
            System.out.println("manager created.");
         }
         managerTransports.put(id, mgr);
      } else {
         if (debug) {
            System.out.println("id is not null: " + id);
         }

         // AN EXISTING SESSION WITH A CLIENT
         // FIND THE TRANSPORT FOR THIS ID

         mgr = (ManagerTransport) managerTransports.get(id);

         if (debug) {
            System.out.println("get manager by id. done.");
         }
         if (mgr == null) {
            // IN CASE THE ID WAS FOR A SESSION WE DIDN'T HAVE,
            // WE JUST CREATE A NEW SESSION WITH A MANAGER
            if (debug) {
               System.out.println("manager is null. Create a new manager.");
            }
            mgr = new ManagerTransport(managerHost, managerPort);
            if (debug) {
               System.out.println("manager created.");
            }
            managerTransports.put(id, mgr);
         }
      }
      // Each request records the use, so the sweep keeps the connections in use
      lastAccessTimes.put(id, new Date());

      // Now, see if we were asked to begin a session

      if (beginSession) {
         mgr.beginNewSession();
      }

      if (debug) {
         System.out.println(request.getQueryString() + " received from client " + id);
      }

      // Warn if the requested protocol does not match the manager port
      if (pkixCmp && managerPort == PKIX4_PORT) {
         if (debug) {
            System.out.println("Client " + id + " requested PKIX-CMP to port " + managerPort + " (?)");
         }
      } else if (!pkixCmp && managerPort == PKIXCMP_PORT) {
         if (debug) {
            System.out.println("Client " + id + " requested PKIX4 to port " + managerPort + " (?)");
         }
      }

      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);


      // CREATE A COOKIE
      cookie = new Cookie("CLIENTID", id);
      response.addCookie(cookie);
      if (debug) {
         System.out.println("addCookie: (" + cookie.getName() + ", " + cookie.getValue() + ")");
      }


      // Now let's put the data onto the client's manager transport

      if (mgr == null) {
         if (debug) {
            System.out.println("NOT CONNECTED TO MANAGER -- CANNOT FORWARD MESSAGE FROM CLIENT");
         }
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No manager");
         return;
      }

      if (debug) {
         System.out.println("FOUND A MANAGER for this client");
      }

      // Read from the client (we're expecting ASCII BASE64 encoded requests)
      String line;
      BufferedReader in = request.getReader();

      // Get a single line of the byte data (base64encoded, ascii characters) from the request body
      line = in.readLine();

      byte[] reply = null;

      if (line == null) {


         if (debug) {
            System.out.println("Request from client was null!");
         }

         PrintWriter out = response.getWriter();
         out.println("ACK");
         out.flush();
         out.close();
         if (debug) {
            System.out.println("RESPONDED to POST");
         }
         return;
      }

      // Decode it
      byte[] b64decoded = Util.Base64Decode(Util.toASCIIBytes(line));

      if (debug) {
         System.out.println("RECEIVED " + line.getBytes().length + " bytes from client" + "\r\n" + line);
         System.out.println("Base64 decoded as " + b64decoded.length + " bytes");
      }

      // Send the data to the manager

      if (debug) {
         System.out.println("Forwarding message to Authority...");
      }

      mgr.sendMessage(b64decoded);

      if (readResponse) {

         try {

            reply = null;

            if (pkixCmp) {

               reply = mgr.readPKIXCMPResponse(true);
               if (debug) {
                  System.out.println("RECEIVED REPLY FROM MANAGER: " + reply.length + " bytes");
               }

               // NOW - store the reply - TIE IT TO THIS TRANSPORT/CLIENT
               // ===================
               pendingReplies.put(cookie.getValue(), reply);
               if (debug) {
                  System.out.println("Adding to hashtable with key: " + cookie.getValue());
                  System.out.println("Hashtable contains replies for " + pendingReplies.size() + " clients");
               }

            } else {

               if (debug) {
                  System.out.println("Proto-PKIX reply requested by client, but Proto-PKIX is no longer supported");
               }
            }

         } catch (Exception e) {
            // Report forwarding errors in debug mode only
            if (debug) {
               System.err.println(e.toString());
               e.printStackTrace();
            }

         }
      }

      PrintWriter out = response.getWriter();
      out.println("ACK");
      out.flush();
      out.close();
      if (debug) {
         System.out.println("RESPONDED to POST");
      }
   }

   public String getServletInfo() {

      return "Entrust Authority Security Toolkit for Java Manager Proxy Servlet";

   }

   public void init(ServletConfig config) throws ServletException {

      super.init(config);
      //  SET DEBUG
      String param = getInitParameter("debug");
      if (param != null) {
         if (param.equals("true")) {
            debug = true;
         }
      }

      if (debug) {
         System.out.println("Initializing HttpManagerServlet...");
      }

      param = getInitParameter("maximumLifetime");
      if (param != null) {
         maximumLifetime = 1000L * (new Integer(param).intValue());
      }

      if (debug) {
         System.out.println("Unclaimed responses will be discarded after: " + maximumLifetime + " milliseconds.");
      }

      // Actually connect the session to the manager
      connectToManager(getInitParameter("managerIP"), getInitParameter("managerPort"));

      // If we have not initialized the hash tables, do that now
      if (pendingReplies == null) {
         if (debug) {
            System.out.println("Initializing Hashtables...");
         }
         pendingReplies = new Hashtable(5, (float) 0.75);
         managerTransports = new Hashtable(5, (float) 0.75);
         lastAccessTimes = new Hashtable(5, (float) 0.75);
      } else {
         if (debug) {
            System.out.println("*** Hashtables previously Initialized ***");
         }
      }

      // If we have not set the lastCleanupTime, set it now
      if (lastCleanupTime == 0) {
         lastCleanupTime = (new Date()).getTime();
      }

   }
}
