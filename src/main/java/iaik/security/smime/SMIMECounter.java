/*
 * Reports S/MIME and related operation events to java.util.Observable observers through one shared
 * instance, created on first use. Code in this package reports an operation by calling trigger
 * with one of the transaction constants.
 */
package iaik.security.smime;

import java.util.Observable;

public class SMIMECounter extends Observable {

  private static SMIMECounter instance = null;


//////////////////////////////////////////////////////////
// Static Transaction Identifiers
//////////////////////////////////////////////////////////

// transactions
  protected static final int LOGIN                        = 0;
  /**
   * Codes 0 to 15 reach observers as Integer arguments, and each operation kind has its own code.
   */
  protected static final int PKCS7_SIGNING                = 1;
  protected static final int PKCS7_VERIFICATION           = 2;
  protected static final int PKCS7_ENCRYPTION             = 3;
  protected static final int PKCS7_DECRYPTION             = 4;
  protected static final int SSL_MUTUAL_AUTHENTICATION    = 5;
  protected static final int SSL_SERVER_AUTHENTICATION    = 6;
  protected static final int UNKNOWN_TRANSACTION          = 7;
  protected static final int XML_SIGNING                  = 8;
  protected static final int XML_VERIFICATION             = 9;
  protected static final int XML_ENCRYPTION               = 10;
  protected static final int XML_DECRYPTION               = 11;
  protected static final int SMIME_SIGNING                = 12;
  protected static final int SMIME_VERIFICATION           = 13;
  protected static final int SMIME_ENCRYPTION             = 14;
  protected static final int SMIME_DECRYPTION             = 15;



  /**
   * setChanged must come first, because Observable.notifyObservers only notifies while the changed
   * flag is set and clears the flag afterwards.
   */
  protected void trigger (int type) {
    setChanged();
    notifyObservers(new Integer(type));
  }

  /**
   * The first call creates the instance, and every later call returns that same object.
   */
  public static SMIMECounter getInstance () {
    if (instance == null) {
      instance = new SMIMECounter();
    }
    return instance;
  }

  protected SMIMECounter () {

  }

}
