/*
 * Checks the DER encoding of archive metadata. A FileInfo built from a real file is encoded,
 * decoded and encoded again, and the two encodings must be identical byte for byte. Its nested
 * directory info is then taken apart component by component. Hand-built sequences drive the
 * decoders' rejection paths. Each type is read by passing the tree from DerCoder.decode to its
 * decode method, and toASN1Object returns the tree for encoding.
 */
package com.solrator.toolkit.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveAsn1Test {

	@Test
	void fileInfoRoundTripsNameFlagsTimeAndEncoding(@TempDir Path dir) throws Exception {
		// The file needs some content and a real path so that setFile has an existing file to
		// describe.
		File file = Files.writeString(dir.resolve("report.txt"), "x").toFile();
		long time = 1262347200000L; // 2010-01-01 12:00:00 UTC
		// The time is a whole number of seconds, so it survives the UTCTime values that
		// FileTimestamps uses; the equality check on getLastModified further down depends on this.
		file.setLastModified(time);
		FileInfo info = new FileInfo();
		info.setFile(file);
		info.setEncoding(FileInfo.BASE64_ENCODED);

		byte[] der = DerCoder.encode(info.toASN1Object());
		FileInfo decoded = new FileInfo();
		decoded.decode(DerCoder.decode(der));
		assertEquals(FileInfo.BASE64_ENCODED, decoded.getEncoding());
		// Encoding the decoded object must give the same bytes, so decode must keep every field
		// and its order.
		assertArrayEquals(der, DerCoder.encode(decoded.toASN1Object()));

		ASN1Object dirInfo = decoded.getDirInfo().toASN1Object();
		// Component 0 of the directory info is the name, and its own component 1 holds the name's
		// bytes, read here as ASCII.
		ASN1Object name = dirInfo.getComponentAt(0);
		assertEquals("report.txt", new String((byte[]) name.getComponentAt(1).getValue(), "US-ASCII"));
		FileTimestamps times = new FileTimestamps();
		times.decode(dirInfo.getComponentAt(1));
		assertEquals(time, times.getLastModified().getTime());
		// Component 2 is a two-byte value, compared against the expected bytes exactly as given.
		assertArrayEquals(new byte[] { (byte) 0xD2, 0 }, (byte[]) dirInfo.getComponentAt(2).getValue());
	}

	@Test
	void fileInfoWithCriticalExtensionIsRejected() throws Exception {
		// An empty FileInfo's encoding is extended with one trailing sequence of extensions. Its
		// single entry is an OID, a true BOOLEAN and an octet string.
		SEQUENCE fileInfo = (SEQUENCE) new FileInfo().toASN1Object();
		SEQUENCE ext = new SEQUENCE();
		ext.addComponent(new ObjectID("1.2.3.4"));
		// The true BOOLEAN marks the extension as critical, and decode must then throw
		// CodingException for this unknown OID.
		ext.addComponent(new BOOLEAN(true));
		ext.addComponent(new OCTET_STRING(new byte[] { 5, 0 }));
		SEQUENCE extensions = new SEQUENCE();
		extensions.addComponent(ext);
		fileInfo.addComponent(extensions);
		byte[] der = DerCoder.encode(fileInfo);
		assertThrows(CodingException.class, () -> new FileInfo().decode(DerCoder.decode(der)));
	}

	@Test
	void timestampsReadImplicitlyTaggedTimesAndRejectOtherTags() throws Exception {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new UTCTime(new Date(0)));
		// The second time is wrapped in implicit context tag 1, which decode accepts and
		// toASN1Object writes back the same way.
		seq.addComponent(new CON_SPEC(1, new UTCTime(new Date(1000)), true));
		byte[] der = DerCoder.encode(seq);
		FileTimestamps times = new FileTimestamps();
		times.decode(DerCoder.decode(der));
		assertArrayEquals(der, DerCoder.encode(times.toASN1Object()));

		// A third element under context tag 2 makes decode throw.
		seq.addComponent(new CON_SPEC(2, new UTCTime(new Date(0)), true));
		assertThrows(CodingException.class, () -> new FileTimestamps().decode(DerCoder.decode(DerCoder.encode(seq))));
	}
}
