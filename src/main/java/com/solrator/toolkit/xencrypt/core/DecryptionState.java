/*
 * Recovers the content key of an EncryptedData for an EncryptionHandler. getContentKey tries the
 * EncryptedKeys in the order EncryptedKeyItem.find returns them. For each one, decryptKey first
 * unwraps with a key encryption key that the handler finds under the KeyName. Otherwise it asks
 * findUserKey for the private key of a matching Decryptor user and decrypts with the key transport
 * algorithm. The first key recovered is returned.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory;
import com.solrator.toolkit.xencrypt.algorithms.KeyWrapAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.KeyWrapAlgorithmFactory;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;

import iaik.asn1.structures.Name;
import iaik.ixsil.util.URI;
import iaik.utils.RFC2253NameParser;

import java.security.PrivateKey;
import java.util.Vector;

import javax.crypto.SecretKey;

import org.w3c.dom.Element;

/**
 * Finds the content key of an EncryptedData: it decrypts the first of the data's EncryptedKeys
 * that names a key encryption key the handler holds, or (for a Decryptor) the certificate of one
 * of its users, by issuer and serial number or else by subject.
 */
final class DecryptionState {

	private final EncryptionHandler handler;

	DecryptionState(EncryptionHandler handler) {
		this.handler = handler;
	}

	/**
	 * A failing EncryptedKey does not stop the loop, and only the last exception is kept. With no
	 * keys, or with every attempt returning null, the message is EncryptedData.10. If any attempt
	 * threw, EncryptedData.11 carries that exception; for example, keys [throws, null] give .11.
	 */
	byte[] getContentKey(Element encryptedData) throws EncryptedDataException {
		Exception failure = null;
		try {
			Vector keys = EncryptedKeyItem.find(encryptedData);
			for (int i = 0; i < keys.size(); i++) {
				try {
					byte[] key = decryptKey((EncryptedKeyItem) keys.elementAt(i));
					if (key != null)
						return key;
				} catch (Exception e) {
					failure = e;
				}
			}
		} catch (Exception e) {
			failure = e;
		}
		throw new EncryptedDataException(failure == null ? "EncryptedData.10" : "EncryptedData.11", failure);
	}

	/**
	 * The decrypted key, or null if neither a key encryption key nor a user's key fits.
	 */
	private byte[] decryptKey(EncryptedKeyItem item) throws Exception {
		URI algorithm = new URI(item.getAlgorithm());
		String keyName = item.getKeyInfoText("KeyName");
		// The KeyName text is looked up as UTF-8 bytes, the same form in which ElementSetState
		// passes key ids to findKeyEncryptionKey and writes them as KeyName.
		SecretKey kek = keyName == null ? null : handler.findKeyEncryptionKey(keyName.getBytes("UTF-8"));
		if (kek != null) {
			KeyWrapAlgorithm wrapper = KeyWrapAlgorithmFactory.createFactory().createKeyWrapAlgorithm(algorithm);
			wrapper.setSecretKey(kek);
			wrapper.initDecrypt(null, null);
			return wrapper.decrypt(item.getCipherValue());
		}
		PrivateKey key = findUserKey(item);
		if (key == null)
			return null;
		EncryptionAlgorithm transport = EncryptionAlgorithmFactory.createEncryptionAlgorithm(algorithm);
		transport.setPrivateKey(key);
		return transport.decrypt(item.getCipherValue());
	}

	private PrivateKey findUserKey(EncryptedKeyItem item) throws Exception {
		// Only a Decryptor with a user list can supply a private key; any other handler gets null
		// here.
		if (!(handler instanceof Decryptor) || ((Decryptor) handler).getUsers() == null)
			return null;
		Decryptor decryptor = (Decryptor) handler;
		String issuer = item.getKeyInfoText("X509IssuerName");
		String serial = item.getKeyInfoText("X509SerialNumber");
		String subject = item.getKeyInfoText("X509SubjectName");
		for (int i = 0; i < decryptor.getUsers().size(); i++) {
			boolean match = false;
			// Issuer plus serial number takes precedence; the subject is compared only when either
			// of them is absent.
			if (serial != null && issuer != null) {
				// The serial numbers and issuers of user i are parallel arrays, so both must match
				// at the same index j.
				String[] serials = decryptor.getSerialNumbers(i);
				Name[] issuers = decryptor.getIssuers(i);
				for (int j = 0; !match && j < serials.length; j++)
					match = serials[j].equals(serial) && issuers[j].equals(new RFC2253NameParser(issuer).parse());
			} else if (subject != null) {
				match = decryptor.getSubjectNames().elementAt(i).equals(new RFC2253NameParser(subject).parse());
			}
			// Users are scanned in list order, so the first match supplies the key.
			if (match)
				return ((User) decryptor.getUsers().elementAt(i)).getDecryptionKey();
		}
		return null;
	}
}
