/*
 * Loads a table with a column of every supported Hive type over two nodes and checks the rows,
 * including a row of all nulls. The other test classes share its table, its column list, its node
 * plan and its load helper.
 */
package com.nortebex.hcatalogudl;

import static org.junit.Assert.assertEquals;

import com.nortebex.sdk.HostExample;
import com.nortebex.sdk.NodeSpecifyingPlanContext;
import com.nortebex.sdk.SizedColumnTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadTest {
    /**
     * Fields are separated by \001, items of an array, map or struct by \002, and a map key from
     * its value by \003, which are LazySimpleSerDe's defaults. The \N in the second file is its
     * null marker.
     */
    static final String ROW = "1\0017\0011.5\001true\001one\001p\002q\001k\0031\002j\0032\00111\002yy\n";
    /**
     * The rows are compared as Arrays.toString text after sorting, so the data row, which starts
     * "[1", comes before the null row.
     */
    static final List<String> ROWS = Arrays.asList(
        "[1, 7, 1.5, true, one, [\"p\",\"q\"], {\"j\":2,\"k\":1}, {\"x\":11,\"y\":\"yy\"}]",
        "[null, null, null, null, null, null, null, null]");

    @BeforeClass
    public static void createTable() throws Exception {
        LocalMetastore.createTable("alltypes",
            "i:int b:bigint d:double ok:boolean s:string a:array<string> m:map<string,int> st:struct<x:int,y:string>",
            ROW, "\\N\001\\N\001\\N\001\\N\001\\N\001\\N\001\\N\001\\N\n");
    }

    static SizedColumnTypes columns() {
        SizedColumnTypes columns = new SizedColumnTypes();
        columns.addInt("i");
        columns.addInt("b");
        columns.addFloat("d");
        columns.addBool("ok");
        columns.addVarchar(20, "s");
        // The array, map and struct columns are declared as varchar and receive their values as
        // JSON text.
        columns.addVarchar(100, "a");
        columns.addVarchar(100, "m");
        columns.addVarchar(100, "st");
        return columns;
    }

    static NodeSpecifyingPlanContext twoNodes() {
        return new NodeSpecifyingPlanContext(Arrays.asList("node0001", "node0002"));
    }

    /** Loads over the named nodes and returns the rows as text, sorted. */
    static List<String> load(NodeSpecifyingPlanContext plan, SizedColumnTypes columns, Map<String, String> params)
            throws Exception {
        List<String> rows = new ArrayList<String>();
        for (Object[] row : HostExample.load(plan, columns, params)) {
            rows.add(Arrays.toString(row));
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void loadsEachSplitOnceOverTwoNodes() throws Exception {
        NodeSpecifyingPlanContext plan = twoNodes();
        assertEquals(ROWS, load(plan, columns(), LocalMetastore.params("alltypes")));
        // Both nodes stay targets because the table has two data files, one per node here.
        assertEquals(Arrays.asList("node0001", "node0002"), plan.getTargetNodes());
    }
}
