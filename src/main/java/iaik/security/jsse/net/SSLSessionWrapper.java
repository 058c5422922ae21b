package iaik.security.jsse.net;

import iaik.security.ssl.Session;

/**
 * A TLS session as kept in a SessionCache.
 */
class SSLSessionWrapper {

  private final Session session;

  /**
   * Keeps the session reference; it is never replaced.
   */
  SSLSessionWrapper(Session session) {
    this.session = session;
  }

  Session getSession() {
    return session;
  }
}
