/*
 * Runs a load of the alltypes table as a Kerberos principal whose credentials arrive as a
 * hex-encoded ticket cache, using an in-process KDC, then checks that the parser's login subject
 * holds exactly that principal. It also checks how an absent, malformed or unusable cache
 * parameter is refused.
 */
package com.nortebex.hcatalogudl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nortebex.sdk.HostExample;
import com.nortebex.sdk.ParamReader;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.UdfException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;

import javax.security.auth.kerberos.KerberosPrincipal;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.BeforeClass;
import org.junit.Test;

public class KerberosTest {
    @BeforeClass
    public static void createTable() throws Exception {
        LoadTest.createTable();
    }

    @Test
    public void loadsAsThePrincipalOfAHexTicketCache() throws Exception {
        // Saved here and put back in the finally block, or cleared if it was unset, so tests run
        // later in the same JVM see the value they started with.
        String krb5Conf = System.getProperty("java.security.krb5.conf");
        File dir = new File("target/kdc").getAbsoluteFile();
        dir.mkdirs();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcRealm("EXAMPLE.TEST");
        kdc.setKdcHost("localhost");
        kdc.setAllowUdp(false);
        // TCP only, on a port chosen at run time, so the test does not depend on a fixed port
        // being free.
        kdc.setKdcTcpPort(LocalMetastore.freePort());
        try {
            kdc.init();
            kdc.start();
            kdc.createPrincipal("alice@EXAMPLE.TEST", "secret");
            File cache = new File(dir, "alice.cc");
            // Requests the test principal's ticket-granting ticket and stores it in a cache file.
            // Its bytes are then hex-encoded, because the parameter carries the cache as text.
            kdc.getKrbClient().storeTicket(kdc.getKrbClient().requestTgt("alice@EXAMPLE.TEST", "secret"), cache);
            String hex = HexFormat.of().formatHex(Files.readAllBytes(cache.toPath()));
            Map<String, String> params = LocalMetastore.params("alltypes",
                "kerberos_principal=alice@EXAMPLE.TEST", "kerberos_keycache_hex=" + hex);
            assertEquals(LoadTest.ROWS, LoadTest.load(LoadTest.twoNodes(), LoadTest.columns(), params));

            // Prepared directly, outside the load, so that its user field can be inspected.
            HCatalogSplitsParser parser = (HCatalogSplitsParser) new HCatalogSplitsParserFactory().prepare(
                new ServerInterface(new ParamReader(params), "node0001"), null, null, LoadTest.columns());
            assertEquals(Collections.singleton(new KerberosPrincipal("alice@EXAMPLE.TEST")), parser.user.getPrincipals());
        } finally {
            kdc.stop();
            if (krb5Conf == null) System.clearProperty("java.security.krb5.conf");
            else System.setProperty("java.security.krb5.conf", krb5Conf);
        }
    }

    @Test
    public void refusesAMissingBadOrUnusableKeycache() throws Exception {
        // An empty hex value counts as not received. A non-hex value fails while decoding. A
        // well-formed hex value fails later, with a message that begins with "Error: [".
        assertEquals("Received a kerberos_principal, but did not receive a kerberos_keycache_hex", failure("").getMessage());
        assertTrue(failure("zz").getMessage().endsWith("is not a valid encoding"));
        assertTrue(failure("0504").getMessage().startsWith("Error: ["));
    }

    /**
     * Every case uses the same principal, so only the cache value differs between them.
     */
    static UdfException failure(String keycacheHex) throws Exception {
        return assertThrows(UdfException.class, () -> HostExample.load(LoadTest.twoNodes(), LoadTest.columns(),
            LocalMetastore.params("alltypes", "kerberos_principal=bob@EXAMPLE.TEST", "kerberos_keycache_hex=" + keycacheHex)));
    }
}
