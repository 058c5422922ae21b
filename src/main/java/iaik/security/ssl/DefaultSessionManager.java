package iaik.security.ssl;

/**
 * Keeps sessions for resumption for a fixed period, one day unless set otherwise.
 */
public class DefaultSessionManager extends SessionManager {

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. The L keeps the product a long.
   */
  private long resumePeriod = 24L * 60 * 60 * 1000;

  /** @param period milliseconds a session may be resumed after it was established; 0: never */
  public void setResumePeriod(long period) {
    resumePeriod = period;
  }

  long resumePeriod() {
    return resumePeriod;
  }
}
