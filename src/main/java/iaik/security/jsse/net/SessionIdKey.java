package iaik.security.jsse.net;

import java.util.Arrays;

/**
 * A session identifier as a hash key: equal when the identifier bytes are.
 */
class SessionIdKey {

  private final byte[] id;

  SessionIdKey(byte[] id) {
    // Cloning keeps later changes to the caller's array from altering a key already in a hash map;
    // a null id throws.
    this.id = id.clone();
  }

  public boolean equals(Object obj) {
    return obj instanceof SessionIdKey && Arrays.equals(((SessionIdKey) obj).id, id);
  }

  public int hashCode() {
    return Arrays.hashCode(id);
  }
}
