package com.nortebex.hcatalogudl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.nortebex.sdk.BaseDataOID;
import com.nortebex.sdk.StreamWriter;
import com.nortebex.sdk.VerticaType;

import java.util.Arrays;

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
}
