package iaik.security.ssl;

/**
 * The identifier of a TLS session.
 */
public class SessionID {

  private final byte[] id;

  SessionID(byte[] id) {
    this.id = id;
  }

  /** @return the identifier's bytes */
  public byte[] getID() {
    // Returns a copy, so callers cannot change the stored identifier.
    return id.clone();
  }
}
