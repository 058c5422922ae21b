package com.solrator.toolkit.security.provider;

import java.security.spec.ECParameterSpec;

/**
 * The domain parameters of an ECDSA key: curve, base point, order and cofactor.
 */
public class ECParameters extends ECParameterSpec {

   public ECParameters(ECParameterSpec spec) {
      // Copies the four fields of spec. The curve and point objects themselves are shared, not
      // copied.
      super(spec.getCurve(), spec.getGenerator(), spec.getOrder(), spec.getCofactor());
   }
}
