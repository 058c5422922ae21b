package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory;
import com.solrator.toolkit.xencrypt.algorithms.KeyWrapAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.KeyWrapAlgorithmFactory;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;

import iaik.ixsil.util.URI;
import iaik.x509.X509Certificate;

import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * A set of data (elements, element contents, binary data) an Encryptor encrypts under one content
 * key, and the recipients (certificates) and key encryption keys (by id) the content key is
 * encrypted for. It adds itself to the handler's list of element sets.
 */
final class ElementSetState {

	/**
	 * Counter shared by every set; it is only read and incremented under the class lock in newId.
	 */
	private static int lastId;

	private final EncryptionHandler handler;

	private final Vector entries = new Vector();

	private final Vector recipients = new Vector();

	private final Vector keyEncryptionKeyIds = new Vector();

	private EncryptionAlgorithm encryptionMethod;

	private EncryptedKeyItem[] encryptedKeys;

	private boolean encrypted;

	/**
	 * Registers before any data is added, so the handler's list can hold sets that stay empty and
	 * unencrypted.
	 */
	ElementSetState(EncryptionHandler handler) throws EncryptedDataException {
		this.handler = handler;
		handler.getRecipientList().addElement(this);
	}

	EncryptionHandler getHandler() {
		return handler;
	}

	boolean isEncrypted() {
		return encrypted;
	}

	void addRecipient(X509Certificate recipient) throws EncryptedDataException {
		if (recipient == null)
			throw new EncryptedDataException("EncryptedData.07");
		recipients.addElement(recipient);
	}

	/**
	 * Adds the key encryption key the handler stores under this id.
	 */
	void addKeyEncryptionKey(byte[] id) throws EncryptedDataException {
		// Fails here if the handler has no key under this id, so prepare can look the id up again
		// and use the key.
		try {
			if (handler.findKeyEncryptionKey(id) == null)
				throw new EncryptedDataException("EncryptedData.08");
		} catch (EncryptedDataException e) {
			throw e;
		} catch (Exception e) {
			throw new EncryptedDataException("EncryptedData.08", e);
		}
		keyEncryptionKeyIds.addElement(id);
	}

	/**
	 * Makes the key encryption key with this id the only one of the set.
	 */
	void setKeyEncryptionKey(byte[] id) throws EncryptedDataException {
		// Cleared first: if the new id is unknown, the set is left with no key encryption key at
		// all.
		keyEncryptionKeyIds.removeAllElements();
		addKeyEncryptionKey(id);
	}

	/**
	 * Adds an element, the Id of an element, or an InputStream of binary data.
	 */
	void addElement(Object data) throws EncryptedDataException {
		entries.addElement(new EncryptedDataEntry(this, data));
	}

	void setMatchingId(Object matchingId) throws EncryptedDataException {
		addElement(matchingId);
	}

	X509Certificate[] getRecipients() {
		X509Certificate[] result = new X509Certificate[recipients.size()];
		recipients.copyInto(result);
		return result;
	}

	EncryptedKeyItem[] getEncryptedKeys() {
		return encryptedKeys == null ? new EncryptedKeyItem[0] : encryptedKeys;
	}

	EncryptedDataEntry[] getEncryptedDatas() {
		EncryptedDataEntry[] result = new EncryptedDataEntry[entries.size()];
		entries.copyInto(result);
		return result;
	}

	/**
	 * The content cipher, with the Encryptor's symmetric algorithm when first asked for.
	 */
	EncryptionAlgorithm getEncryptionMethod() throws Exception {
		// Created once and reused, so the content key and every entry share this one instance. The
		// handler must be an Encryptor.
		if (encryptionMethod == null)
			encryptionMethod = EncryptionAlgorithmFactory.createEncryptionAlgorithm(new URI(
					((Encryptor) handler).getSymmetricAlgorithm()));
		return encryptionMethod;
	}

	/**
	 * Encrypts every entry and puts each element's EncryptedData in its place. A set without data
	 * or without recipients and key encryption keys stays unencrypted.
	 */
	void encrypt() throws EncryptedDataException {
		// Returns without setting encrypted when there is nothing to encrypt or no one to encrypt
		// the content key for, the same rule prepare enforces.
		if (entries.isEmpty() || recipients.isEmpty() && keyEncryptionKeyIds.isEmpty())
			return;
		for (int i = 0; i < entries.size(); i++) {
			EncryptedDataEntry entry = (EncryptedDataEntry) entries.elementAt(i);
			entry.encrypt();
			entry.update();
		}
		encrypted = true;
	}

	/**
	 * On first use creates the content key, gives each entry without one an EncryptedData Id, and
	 * creates an EncryptedKey for each recipient and key encryption key.
	 */
	EncryptedKeyItem[] prepare() throws Exception {
		// Cached: the content key and EncryptedKeys are made once per set, so all entries share
		// one content key and Ids are assigned only on the first call.
		if (encryptedKeys != null)
			return encryptedKeys;
		if (recipients.isEmpty() && keyEncryptionKeyIds.isEmpty())
			throw new EncryptedDataException("EncryptedData.09");
		Encryptor encryptor = (Encryptor) handler;
		EncryptionAlgorithm content = getEncryptionMethod();
		// The content key is read only after initEncrypt on the shared content algorithm.
		content.initEncrypt();
		byte[] contentKey = content.getEncoded();
		String[] dataIds = new String[entries.size()];
		for (int i = 0; i < dataIds.length; i++) {
			EncryptedDataEntry entry = (EncryptedDataEntry) entries.elementAt(i);
			// Ids are needed now because every EncryptedKey holds a DataReference to each entry of
			// the set.
			if (entry.m_id == null)
				entry.m_id = newId(encryptor.getEncryptedDataBaseID());
			dataIds[i] = entry.m_id;
		}
		// Recipient keys come first, then key encryption keys, each in the order they were added.
		EncryptedKeyItem[] keys = new EncryptedKeyItem[recipients.size() + keyEncryptionKeyIds.size()];
		for (int i = 0; i < recipients.size(); i++) {
			X509Certificate recipient = (X509Certificate) recipients.elementAt(i);
			EncryptionAlgorithm transport = EncryptionAlgorithmFactory.createEncryptionAlgorithm(new URI(
					encryptor.getEncryptedKeyAlgorithm()));
			transport.setPublicKey(recipient.getPublicKey());
			keys[i] = new EncryptedKeyItem(this, newId(encryptor.getEncryptedKeyBaseID()), transport, contentKey,
					recipient, null, dataIds);
		}
		for (int i = 0; i < keyEncryptionKeyIds.size(); i++) {
			byte[] id = (byte[]) keyEncryptionKeyIds.elementAt(i);
			SecretKey kek = handler.findKeyEncryptionKey(id);
			// An AES key of 16 bytes gives kw-aes128 (16 * 8); 24 and 32 bytes give kw-aes192 and
			// kw-aes256. Any key not named AES is wrapped with kw-tripledes.
			String wrap = kek.getAlgorithm().equalsIgnoreCase("AES") ? "kw-aes" + kek.getEncoded().length * 8 : "kw-tripledes";
			// kw-tripledes wraps Triple-DES keys only
			if (wrap.equals("kw-tripledes") && contentKey.length != 24)
				throw new EncryptedDataException("EncryptedData.12");
			KeyWrapAlgorithm wrapper = KeyWrapAlgorithmFactory.createFactory().createKeyWrapAlgorithm(new URI(
					EncryptedItem.XENC + wrap));
			wrapper.setSecretKey(kek);
			wrapper.initEncrypt();
			keys[recipients.size() + i] = new EncryptedKeyItem(this, newId(encryptor.getEncryptedKeyBaseID()), wrapper,
					contentKey, null, new String(id, "UTF-8"), dataIds);
		}
		encryptedKeys = keys;
		return keys;
	}

	/**
	 * An Id with the prefix that no element of the document has yet.
	 */
	private String newId(String prefix) {
		// Loops until no element of the handler's document has the Id. The counter is never reset,
		// so a prefix p yields p1, p2, ... across all sets.
		synchronized (ElementSetState.class) {
			String id;
			do {
				id = prefix + ++lastId;
			} while (EncryptedItem.findById(handler.getDocument(), id) != null);
			return id;
		}
	}
}
