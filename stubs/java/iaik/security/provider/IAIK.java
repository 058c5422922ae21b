// Stand-in for the missing IAIK JCA provider, installed under the name "IAIK": the engines the tree asks it
// for, from BouncyCastle: Cipher "AES" (ECB, no padding: the block function of the RFC 3394 key wrap),
// "3DESWrap3DES" (RFC 3217 Triple-DES key wrap), "IDEA"; SecretKeyFactory "DESede".
package iaik.security.provider;

import java.security.Provider;
import java.security.ProviderException;
import javax.crypto.NoSuchPaddingException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.jcajce.provider.symmetric.util.BaseBlockCipher;

public final class IAIK extends Provider {

	public IAIK() {
		super("IAIK", "1.0", "Stand-in IAIK provider (BouncyCastle engines)");
		put("Cipher.AES", AES.class.getName());
		put("Cipher.3DESWrap3DES", "org.bouncycastle.jcajce.provider.symmetric.DESede$Wrap");
		put("Cipher.IDEA", "org.bouncycastle.jcajce.provider.symmetric.IDEA$ECB");
		put("SecretKeyFactory.DESede", "org.bouncycastle.jcajce.provider.symmetric.DESede$KeyFactory");
	}

	/** AES in ECB mode without padding unless the transformation names others. */
	public static final class AES extends BaseBlockCipher {
		public AES() {
			super(AESEngine.newInstance());
			try {
				engineSetPadding("NoPadding");
			} catch (NoSuchPaddingException e) {
				throw new ProviderException(e);
			}
		}
	}
}
