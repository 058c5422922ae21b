package iaik.security.ssl;

import java.io.IOException;

public class SSLException extends IOException {

  /**
   * The alert associated with this exception, may be null.
   */
  SSLAlert alert;
  

  /**
   * Default constructor for inheritance.
   */
  SSLException() {
  }

  /**
   * The alert is stored as given and may be null.
   */
  SSLException(String reason, SSLAlert alert) {
    super(reason);
    this.alert = alert;
  }

  /**
   * Carries no alert.
   */
  SSLException(String reason) {
    this(reason, null);
  }
}
