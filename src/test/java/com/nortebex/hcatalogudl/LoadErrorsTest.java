/*
 * Checks that a load fails with a UdfException naming the cause. The causes are a declared column
 * whose type or count no longer matches the Hive table, a missing host parameter, a port with
 * nothing listening, an unknown table, and a data file removed between preparing a parser and
 * reading.
 */
package com.nortebex.hcatalogudl;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nortebex.sdk.HostExample;
import com.nortebex.sdk.ParamReader;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.StreamWriter;
import com.nortebex.sdk.UDParser;
import com.nortebex.sdk.UdfException;

import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadErrorsTest {
    @BeforeClass
    public static void createTables() throws Exception {
        SplitsTest.createTables();
    }

    /**
     * Runs the whole two-node load. It passes when the message contains the expected text, and it
     * prints the full message when it fails.
     */
    static void assertFails(String expected, SizedColumnTypes columns, Map<String, String> params) throws Exception {
        String message = assertThrows(UdfException.class,
            () -> HostExample.load(LoadTest.twoNodes(), columns, params)).getMessage();
        assertTrue(message, message.contains(expected));
    }

    @Test
    public void failsOnDDLChangesMissingHostDeadPortAndMissingTable() throws Exception {
        SizedColumnTypes varchar = new SizedColumnTypes();
        varchar.addVarchar(10, "n");
        assertFails("DDL interfered with this statement: column n expected Varchar(10) got INT type",
            varchar, LocalMetastore.params("three"));
        SizedColumnTypes twoColumns = SplitsTest.intColumn();
        twoColumns.addInt("m");
        assertFails("DDL interfered with this statement: HCatalog table schema changed",
            twoColumns, LocalMetastore.params("three"));

        Map<String, String> noHost = LocalMetastore.params("three");
        noHost.remove("hive_server_host");
        assertFails("Hive server hostname is not specified", SplitsTest.intColumn(), noHost);
        // freePort gives a port that was bound and then released, so normally nothing answers
        // there.
        assertFails("HINT Unable to connect to hive metastore service", SplitsTest.intColumn(),
            LocalMetastore.params("three", "hive_server_port=" + LocalMetastore.freePort()));
        assertFails("default.nope table not found", SplitsTest.intColumn(), LocalMetastore.params("nope"));
    }

    @Test
    public void rethrowsAReadErrorAsItself() throws Exception {
        LocalMetastore.createTable("gone", "n:int", "1\n");
        ServerInterface srvInterface = new ServerInterface(new ParamReader(LocalMetastore.params("gone")), "node0001");
        UDParser parser = new HCatalogSplitsParserFactory().prepare(srvInterface, null, null, SplitsTest.intColumn());
        // The parser is prepared while the table's only file still exists, and the file is deleted
        // afterwards. Preparing therefore succeeds, and the failure comes from the read itself.
        new File(LocalMetastore.DIR, "warehouse/gone/part-0").delete();
        String message = assertThrows(UdfException.class, () -> HostExample.parse(parser, srvInterface,
            SplitsTest.intColumn(), new StreamWriter(1), "0\n".getBytes())).getMessage();
        // A message that starts with the HCatException class name shows that the read error is
        // carried through rather than replaced.
        assertTrue(message, message.startsWith("org.apache.hcatalog.common.HCatException"));
    }
}
