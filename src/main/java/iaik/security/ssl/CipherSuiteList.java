package iaik.security.ssl;

import java.util.Vector;

/**
 * An ordered list of cipher suites without repeats, most preferred first.
 */
public class CipherSuiteList {

  private final Vector suites = new Vector();

  public CipherSuiteList(CipherSuite suite) {
    add(suite);
  }

  public CipherSuiteList(CipherSuite[] suites) {
    for (int i = 0; i < suites.length; i++)
      add(suites[i]);
  }

  /** Appends the suite unless the list holds it already. */
  public void add(CipherSuite suite) {
    // contains uses CipherSuite.equals, so adding a suite whose name is already listed leaves the
    // first one in its place.
    if (!suites.contains(suite))
      suites.addElement(suite);
  }

  /** @return the suites in their order */
  public CipherSuite[] toArray() {
    CipherSuite[] result = new CipherSuite[suites.size()];
    // Returns a fresh array on each call, so changing it leaves the list unchanged.
    suites.copyInto(result);
    return result;
  }
}
