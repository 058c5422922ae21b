/*
 * Checks that IXSILInit loads init.properties from the classpath and resolves algorithm URIs and
 * key-manager entries to class names. It also checks that a missing init file and an init file
 * pointing at absent property files fail with distinct message ids. IXSILInit keeps its
 * configuration in static state, so the working file is loaded again after all tests.
 */
package iaik.ixsil.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.util.URI;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class IXSILInitTest {

    @AfterAll
    static void restore() throws Exception {
        // The failing init calls may leave the static configuration broken; reloading the good
        // file keeps later test classes working.
        IXSILInit.init(new URI("init.properties"));
    }

    @Test
    void initFromClasspathAndFailures() throws Exception {
        IXSILInit.init(new URI("init.properties"));
        assertEquals("iaik.ixsil.algorithms.DigestAlgorithmImplSHA1",
                IXSILInit.getAlgorithmProperty("http://www.w3.org/2000/09/xmldsig#sha1"));
        assertEquals("iaik.ixsil.keyinfo.KeyProviderImplKeyValue",
                IXSILInit.getKeyManagerProperty(IXSILInit.getKeyManagerProperty("Subelement.01")));

        InitException missing = assertThrows(InitException.class, () -> IXSILInit.init(new URI("missing.properties")));
        assertEquals("Init.01", missing.getMessageId());

        Path dir = Files.createTempDirectory("ixsil");
        // The init file itself exists and is read, which passes the Init.01 check; loading the
        // property files it names fails instead and gives Init.02.
        Path init = Files.writeString(dir.resolve("init.properties"),
                "location.algorithmsProperties = nothere.properties\nlocation.keyManagerProperties = nothere.properties\n");
        InitException broken = assertThrows(InitException.class, () -> IXSILInit.init(new URI(init.toUri().toString())));
        assertEquals("Init.02", broken.getMessageId());
    }
}
