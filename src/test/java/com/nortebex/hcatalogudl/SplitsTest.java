/*
 * Checks how a load divides a table's splits among nodes, using a three-file table and a table
 * with no files. It also checks how a single parser chooses splits from its input. The split
 * ranges and counts are read back from the plan's writer, where planning stores them.
 */
package com.nortebex.hcatalogudl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortebex.sdk.HostExample;
import com.nortebex.sdk.NodeSpecifyingPlanContext;
import com.nortebex.sdk.ParamReader;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.StreamWriter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class SplitsTest {
    @BeforeClass
    public static void createTables() throws Exception {
        LocalMetastore.createTable("three", "n:int", "1\n", "2\n", "3\n");
        LocalMetastore.createTable("empty", "n:int");
    }

    static SizedColumnTypes intColumn() {
        SizedColumnTypes columns = new SizedColumnTypes();
        columns.addInt("n");
        return columns;
    }

    @Test
    public void plansMoreSplitsThanNodesAndAnEmptyTable() throws Exception {
        NodeSpecifyingPlanContext plan = LoadTest.twoNodes();
        assertEquals(Arrays.asList("[1]", "[2]", "[3]"), LoadTest.load(plan, intColumn(), LocalMetastore.params("three")));
        assertEquals(Arrays.asList("node0001", "node0002"), plan.getTargetNodes());
        // Three splits over two nodes: node0001 gets 0 up to 2 and node0002 gets 2 up to 3, with
        // the end excluded. Each split is therefore read once.
        assertEquals(Arrays.asList(0L, 2L, 2L, 3L), Arrays.asList(
            plan.getWriter().getLong("_splitStart_node0001"), plan.getWriter().getLong("_splitEnd_node0001"),
            plan.getWriter().getLong("_splitStart_node0002"), plan.getWriter().getLong("_splitEnd_node0002")));

        plan = LoadTest.twoNodes();
        // With no data files, the plan still counts one split and targets only the first node, and
        // the load returns no rows.
        assertEquals(Arrays.asList(), LoadTest.load(plan, intColumn(), LocalMetastore.params("empty")));
        assertEquals(Arrays.asList("node0001"), plan.getTargetNodes());
        assertEquals(1L, plan.getWriter().getLong("_splitCount_all"));
    }

    /** The values that one parser writes for this input. */
    static Set<Object> parse(byte[] input) throws Exception {
        // Uses the parameters of the "three" table on node0001. The input bytes are what a source
        // would hand to the parser.
        ServerInterface srvInterface = new ServerInterface(new ParamReader(LocalMetastore.params("three")), "node0001");
        StreamWriter writer = new StreamWriter(1);
        HostExample.parse(new HCatalogSplitsParserFactory().prepare(srvInterface, null, null, intColumn()),
            srvInterface, intColumn(), writer, input);
        Set<Object> values = new HashSet<Object>();
        for (Object[] row : writer.rows) {
            values.add(row[0]);
        }
        return values;
    }

    @Test
    public void parserReadsFromAStartByAnIntervalOrEverySplit() throws Exception {
        // The source needs no parameters. Its output selects two of the three splits, and the test
        // checks only that count and that those values are among the ones "all" reads.
        ServerInterface srvInterface = new ServerInterface(new ParamReader(), "node0001");
        Set<Object> startAndInterval = parse(HostExample.read(new HCatalogSplitsNoOpSource(0, 2), srvInterface));
        Set<Object> every = parse("all".getBytes());
        assertEquals(new HashSet<Object>(Arrays.asList(1L, 2L, 3L)), every);
        assertEquals(2, startAndInterval.size());
        assertTrue(every.containsAll(startAndInterval));
    }
}
