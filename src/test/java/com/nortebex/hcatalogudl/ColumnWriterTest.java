package com.nortebex.hcatalogudl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.nortebex.sdk.BaseDataOID;
import com.nortebex.sdk.StreamWriter;
import com.nortebex.sdk.VerticaType;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hcatalog.data.schema.HCatSchemaUtils;
import org.junit.Test;

public class ColumnWriterTest {
    @Test
    public void choosesTheWriterFromTheColumnTypeAlone() {
        StreamWriter writer = new StreamWriter(4);
        HCatalogVColumnWriterFactory.createVColumnWriter(0, writer, new VerticaType(BaseDataOID.Int8OID, 8)).write("42");
        HCatalogVColumnWriterFactory.createVColumnWriter(1, writer, new VerticaType(BaseDataOID.Float8OID, 8)).write(1.5f);
        HCatalogVColumnWriterFactory.createVColumnWriter(2, writer, new VerticaType(BaseDataOID.BoolOID, 1)).write("yes");
        HCatalogVColumnWriterFactory.createVColumnWriter(3, writer, new VerticaType(BaseDataOID.VarcharOID, 9)).write(7);
        writer.next();
        assertEquals(Arrays.asList(42L, 1.5, true, "7"), Arrays.asList(writer.rows.get(0)));

        HCatalogUdfException e = assertThrows(HCatalogUdfException.class,
            () -> HCatalogVColumnWriterFactory.createVColumnWriter(4, writer, new VerticaType(99, 0)));
        assertEquals("Unsupported type for column 4: Type 99", e.getMessage());
    }

    @Test
    public void guessesBooleansAndWritesNullsAsNulls() {
        StreamWriter writer = new StreamWriter(1);
        HCatalogVColumnWriter bool = new HCatalogVColumnWriterFactory.VBooleanWriter(0, writer);
        for (Object value : new Object[] { "yes", "T", "1", "10", "", -3, null }) {
            bool.write(value);
            writer.next();
        }
        new HCatalogVColumnWriterFactory.VIntWriter(0, writer).write(null);
        writer.next();
        new HCatalogVColumnWriterFactory.VFloatWriter(0, writer).write(null);
        writer.next();
        new HCatalogVColumnWriterFactory.VStringWriter(0, writer).write(null);
        writer.next();
        List<Object> values = new ArrayList<Object>();
        for (Object[] row : writer.rows) {
            values.add(row[0]);
        }
        assertEquals(Arrays.asList(true, true, true, false, false, true, null, null, null, null), values);
    }

    static String json(String hiveType, Object value) throws Exception {
        StringWriter out = new StringWriter();
        HCatalogJsonFormatterFactory.createJsonFormatter(HCatSchemaUtils.getHCatFieldSchema(
            new FieldSchema("c", hiveType, null))).writeObject(value, out);
        return out.toString();
    }

    @Test
    public void escapesJsonStringsAndGivesExtraStructValuesAnEmptyName() throws Exception {
        assertEquals("[\"q\\\"b\\\\s\\/c\\u0001\\n\"]", json("array<string>", Arrays.asList("q\"b\\s/c\u0001\n")));
        assertEquals("{\"x\":1,\"\":\"extra\"}", json("struct<x:int>", Arrays.asList(1, "extra")));
    }

    @Test
    public void writesNestedNullsAsNullAndQuotesEveryMapKey() throws Exception {
        assertEquals("[null,[null]]", json("array<array<int>>", Arrays.asList(null, Arrays.asList((Object) null))));
        Map<Object, Object> map = new TreeMap<Object, Object>();
        map.put(1, null);
        map.put(2, Arrays.asList((Object) null));
        assertEquals("{\"1\":null,\"2\":{\"x\":null}}", json("map<int,struct<x:int>>", map));
    }
}
