package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.CryptoUtils;

import java.security.AlgorithmParameterGenerator;
import java.security.spec.DSAParameterSpec;

/**
 * Fresh DSA domain parameters p, q, g of the given size (JDK AlgorithmParameterGenerator "DSA"),
 * handed to the token as unsigned big-endian bytes.
 */
public class DSAParams
{
   private final DSAParameterSpec m_spec;

   /**
    * Any failure is wrapped in UserFatalException, including an unsupported size that init rejects
    * with an unchecked InvalidParameterException.
    */
   public DSAParams( int sizeBits ) throws UserFatalException
   {
      try
      {
         // Parameters are generated fresh for each instance, so every DSAParams costs a full
         // generation.
         AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance( "DSA" );
         generator.init( sizeBits );
         m_spec = generator.generateParameters().getParameterSpec( DSAParameterSpec.class );
      }
      catch( Exception e )
      {
         throw new UserFatalException( "Unable to generate " + sizeBits + "-bit DSA parameters", e );
      }
   }

   public byte[] getP()
   {
      return CryptoUtils.getMagnitude( m_spec.getP() );
   }

   public byte[] getQ()
   {
      return CryptoUtils.getMagnitude( m_spec.getQ() );
   }

   public byte[] getG()
   {
      return CryptoUtils.getMagnitude( m_spec.getG() );
   }
}
