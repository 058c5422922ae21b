package com.solrator.toolkit.security.provider;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JCEVerifierTest {

	@Test
	void anUnsignedJarIsRefused(@TempDir Path dir) throws Exception {
		File jar = dir.resolve("unsigned.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The jar holds an entry but no signature files.
			out.putNextEntry(new JarEntry("a/B.class"));
			out.write(new byte[] { 1, 2, 3 });
		}
		JCEVerifier verifier = JCEVerifier.getInstance();
		assertThrows(SecurityException.class, () -> verifier.verifyJCEJar(jar));
		// A path to a file that does not exist is also refused with SecurityException.
		assertThrows(SecurityException.class, () -> verifier.checkIntegrity(dir.resolve("missing.jar").toString()));
	}
}
