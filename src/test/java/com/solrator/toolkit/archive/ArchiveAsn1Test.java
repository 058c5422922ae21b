package com.solrator.toolkit.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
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
	void fileDirInfoRoundTripsNameFlagsAndTime(@TempDir Path dir) throws Exception {
		File file = Files.writeString(dir.resolve("report.txt"), "x").toFile();
		long time = 1262347200000L; // 2010-01-01 12:00:00 UTC
		file.setLastModified(time);
		FileDirInfo info = new FileDirInfo();
		info.setFile(file);

		byte[] der = DerCoder.encode(info.toASN1Object());
		FileDirInfo decoded = new FileDirInfo();
		decoded.decode(DerCoder.decode(der));
		ASN1Object again = decoded.toASN1Object();
		assertArrayEquals(der, DerCoder.encode(again));

		ASN1Object name = again.getComponentAt(0);
		assertEquals("report.txt", new String((byte[]) name.getComponentAt(1).getValue(), "US-ASCII"));
		FileTimestamps times = new FileTimestamps();
		times.decode(again.getComponentAt(1));
		assertEquals(time, times.getLastModified().getTime());
		assertArrayEquals(new byte[] { (byte) 0xD2, 0 }, (byte[]) again.getComponentAt(2).getValue());
	}

	@Test
	void timestampsReadImplicitlyTaggedTimesAndRejectOtherTags() throws Exception {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new UTCTime(new Date(0)));
		seq.addComponent(new CON_SPEC(1, new UTCTime(new Date(1000)), true));
		byte[] der = DerCoder.encode(seq);
		FileTimestamps times = new FileTimestamps();
		times.decode(DerCoder.decode(der));
		assertArrayEquals(der, DerCoder.encode(times.toASN1Object()));

		seq.addComponent(new CON_SPEC(2, new UTCTime(new Date(0)), true));
		assertThrows(CodingException.class, () -> new FileTimestamps().decode(DerCoder.decode(DerCoder.encode(seq))));
	}
}
