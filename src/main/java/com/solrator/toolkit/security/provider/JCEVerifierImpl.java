package com.solrator.toolkit.security.provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The JCE integrity checks: the library or jar (a File, a path or a file URL) must be a signed jar
 * whose every class and resource verifies against its signature, by a signer whose certificate path
 * leads to a root that the JDK trusts (its cacerts); anything else is refused with a SecurityException.
 */
public class JCEVerifierImpl extends JCEVerifier {

   public void checkIntegrity(Object libObject) {
      verifyJCEJar(libObject);
   }

   public void verifyJCEJar(Object jarObject) {
      try (JarFile jar = new JarFile(toFile(jarObject), true)) {
         PKIXParameters roots = new PKIXParameters(
               KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null));
         roots.setRevocationEnabled(false);
         byte[] buffer = new byte[8192];
         for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
            JarEntry entry = e.nextElement();
            try (InputStream in = jar.getInputStream(entry)) {
               // reading the whole entry makes the JarFile check its digest
               while (in.read(buffer) != -1)
                  ;
            }
            if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
               if (entry.getCodeSigners() == null)
                  throw new SecurityException(jarObject + ": " + entry.getName() + " is not signed");
               if (!trusted(entry.getCodeSigners(), roots))
                  throw new SecurityException(jarObject + ": " + entry.getName() + " is not signed by a trusted signer");
            }
            if (DEBUG)
               System.out.println("JCEVerifier: " + entry.getName() + " verified");
         }
      } catch (IOException | URISyntaxException | GeneralSecurityException e) {
         throw new SecurityException("Cannot verify " + jarObject + ": " + e);
      }
   }

   private static boolean trusted(CodeSigner[] signers, PKIXParameters roots) {
      for (CodeSigner signer : signers) {
         try {
            CertPathValidator.getInstance("PKIX").validate(signer.getSignerCertPath(), roots);
            return true;
         } catch (GeneralSecurityException e) {
            // this signer leads to no trusted root: try the next
         }
      }
      return false;
   }

   private static File toFile(Object jarObject) throws URISyntaxException {
      if (jarObject instanceof File)
         return (File) jarObject;
      if (jarObject instanceof URL)
         return new File(((URL) jarObject).toURI());
      return new File(String.valueOf(jarObject));
   }
}
