package iaik.security.ssl;

/**
 * Decides how long an established TLS session may be resumed by later connections of the same
 * client context.
 */
public abstract class SessionManager {

  private static SessionManager defaultManager;

  /** @return the manager every new client context starts with, a DefaultSessionManager */
  public static synchronized SessionManager getDefault() {
    // Synchronized, so concurrent first calls still share one DefaultSessionManager.
    if (defaultManager == null)
      defaultManager = new DefaultSessionManager();
    return defaultManager;
  }

  /** @return how long, in milliseconds, a session may be resumed; 0 or less: never */
  abstract long resumePeriod();
}
