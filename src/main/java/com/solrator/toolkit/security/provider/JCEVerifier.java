package com.solrator.toolkit.security.provider;

/**
 * Verify the Entrust JCE class, jars and libraries.
 *
 * <P> This class provides methods to verify the Entrust Java jar, class
 * file(s) and library(s).  A major part of the implementation is
 * in the class JCEVerifierImpl.
 */
public abstract class JCEVerifier {

   /**
    * Controls how much debugging steps are printed.
    * Default is 0 (don't print anything).
    */
   protected static int TRACE_LEVEL = 0;
   
   /**
    * True exactly when the trace level is above 0.
    */
   protected static boolean DEBUG = false;
   
   static {
      // Reading the property can throw under a security manager; then TRACE_LEVEL stays 0 and
      // DEBUG false. A non-numeric value also yields 0.
      try {
         /*
            * get TRACE_LEVEL from system property.
            */
         TRACE_LEVEL = Integer.getInteger
            ("com.solrator.toolkit.security.provider.JCEVerifier.trace", 0).intValue();
               
         DEBUG = TRACE_LEVEL > 0;
               
      }
      catch (Throwable t) { /* ignore possible security exception */ }
   }


   /**
    * Check the JCE library.
    *
    * @param libObject The JCE library object to be checked.
    */
   public abstract void checkIntegrity(Object libObject);

   /**
    * Verify the JCE jar file.
    *
    * @param jarObject The JCE jar file.
    */
   public abstract void verifyJCEJar(Object jarObject);

   /**
    * Get a JCEVerifier instance.
    * 
    * @return JCEVerifier instance.
    */
   public final static JCEVerifier getInstance() {
      JCEVerifier verifier;
      try {
         // Loaded reflectively by name. Any failure, such as a missing class, a non-JCEVerifier
         // class or no accessible no-arg constructor, becomes an unchecked SecurityException.
         verifier = (JCEVerifier)Class.forName
            ("com.solrator.toolkit.security.provider.JCEVerifierImpl").newInstance();
      }
      catch (Exception e) {
         throw new SecurityException("Failed to create a JCEVerifier instance: " +
                                     e.toString());
      }
      return verifier;
   }

}
