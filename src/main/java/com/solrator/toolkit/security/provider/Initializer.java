package com.solrator.toolkit.security.provider;

import java.security.Security;

/**
 * Installs the JCA providers the toolkit asks for by name: "Entrust" and "IAIK".
 */
public final class Initializer {

   private static final Initializer instance = new Initializer();

   private Initializer() {
   }

   public static Initializer getInstance() {
      return instance;
   }

   /**
    * Installs "Entrust" at the given preference position (1 = first) and "IAIK" after the
    * installed providers. A provider that is installed already stays where it is.
    */
   public synchronized void setProviders(int position) {
      // The check is by name, so calling again never adds a second copy. Once the provider is
      // installed, the position has no effect.
      if (Security.getProvider("Entrust") == null)
         Security.insertProviderAt(new Entrust(), position);
      if (Security.getProvider("IAIK") == null)
         Security.addProvider(new iaik.security.provider.IAIK());
   }
}
