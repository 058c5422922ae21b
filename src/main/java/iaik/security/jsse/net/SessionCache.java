/*
 * Keeps cached SSL sessions in two hash tables. One maps a host string to a Vector of session
 * wrappers. The other maps each session's raw id bytes, wrapped in a SessionIdKey, to that
 * session's wrapper. putWithKey1 writes every session of a host's Vector into the id table, and
 * removeWithKey1 takes them out of it again.
 */
package iaik.security.jsse.net;

import iaik.security.ssl.SessionID;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Session cache keyed both by host (key1) and by session id (key2).
 */
class SessionCache {

  /**
   * Key1-Vector-Of-Sessions mapping hash table.
   */
  private Hashtable sessionsByKey1 = new Hashtable();


  /**
   * Key2-Session mapping hash table.
   */
  private Hashtable sessionsByKey2;

  public Enumeration key2s() {
    return sessionsByKey2.keys();
  }

  public Enumeration key1s() {
    return sessionsByKey1.keys();
  }

  public void removeWithKey1(String host) {        
    if (host == null)
      return;
    // Removing the host entry first yields the sessions whose ids must also leave the id table; an
    // unknown host returns null and nothing else changes.
    Vector v = (Vector) sessionsByKey1.remove(host);
    if (v == null)
      return;

    for (int i = 0; i < v.size(); i++) {                
      SessionID sid = (SessionID) ((SSLSessionWrapper) v.elementAt(i)).getSession().getID();
      sessionsByKey2.remove(new SessionIdKey((byte[]) sid.getID()));
    }      
  }

  public void putWithKey1(String host, Vector sessions) {
    if (sessions == null)
      return;
    for (int i = 0; i < sessions.size(); i++) {
      SSLSessionWrapper ssw = (SSLSessionWrapper) sessions.elementAt(i);
      byte[] sid = ((SessionID) ssw.getSession().getID()).getID();
      SessionIdKey sidKey = new SessionIdKey(sid);
      // Each session in the Vector gets its own id entry before the Vector itself is stored under
      // the host.
      sessionsByKey2.put(sidKey, ssw);
    }
    
    sessionsByKey1.put(host, sessions);
  }


  public SSLSessionWrapper getWithKey2(byte[] sessionID) {    
    SessionIdKey key = new SessionIdKey(sessionID);
    return (SSLSessionWrapper) sessionsByKey2.get(key);
  }

  public Vector getWithKey1(String host) {
    return (Vector) sessionsByKey1.get(host);
  }


  public SessionCache() {    
    sessionsByKey2 = new Hashtable();
  }


}
