package iaik.security.ssl;

import javax.net.ssl.SSLSession;

/**
 * An established TLS session, as the JDK's TLS implementation keeps it.
 */
public class Session {

  private final SSLSession session;

  Session(SSLSession session) {
    this.session = session;
  }

  /** @return the session's identifier */
  public SessionID getID() {
    // Each call returns a new SessionID wrapping the id bytes that JSSE returns.
    return new SessionID(session.getId());
  }
}
