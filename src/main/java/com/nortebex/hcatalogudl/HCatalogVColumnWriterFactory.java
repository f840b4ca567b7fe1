/*
 * Turns Hive values read through HCatalog into typed values in a Vertica output row, with one
 * writer per column. The schema-aware createVColumnWriter matches each Hive field type against the
 * Vertica column type and returns an int, float, boolean, string or JSON writer, or throws on a
 * mismatch. The other overload chooses from the Vertica type alone. Each writer keeps the column
 * index and StreamWriter from its base class, and its write(Object) picks a setter from the
 * value's runtime class. A null value always becomes the typed SQL null for that column.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.BaseDataOID;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.StreamWriter;
import com.nortebex.sdk.UdfException;
import com.nortebex.sdk.VerticaType;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.apache.hcatalog.common.HCatException;
import org.apache.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hcatalog.data.schema.HCatSchema;

public class HCatalogVColumnWriterFactory {
    public static class VIntWriter extends HCatalogVColumnWriter {
        public VIntWriter(int columnIndex, StreamWriter writer) {
            super(columnIndex, writer);
        }

        /**
         * Any Number goes through longValue, so a Double 3.9 is written as 3. A String goes
         * through Long.parseLong, which throws NumberFormatException for text such as "3.5". Any
         * other class fails with a message that names both the value and its class.
         */
        public void write(Object value) {
            if (null == value) {
                writer.setLongNull(columnIndex);
            } else if (value instanceof Number) {
                writer.setLong(columnIndex, ((Number) value).longValue());
            } else if (value instanceof String) {
                writer.setLong(columnIndex, Long.parseLong((String)value));
            } else {
                throw new HCatalogUdfException(0, String.format("Cannot convert %s (class %s) to integer", value, value.getClass()));
            }
        }

        public String toString() {
            return "VIntWriter(col " + columnIndex + ")";
        }

    }

    public static class VFloatWriter extends HCatalogVColumnWriter {
        public VFloatWriter(int columnIndex, StreamWriter writer) {
            super(columnIndex, writer);
        }
        
        /**
         * Numbers are widened with doubleValue, so a Long above 2^53 can lose low digits. Strings
         * go through Double.parseDouble, which accepts forms such as "1e3" and writes 1000.0.
         */
        public void write(Object value) {
            if (null == value) {
                writer.setDoubleNull(columnIndex);
            }
            else if (value instanceof Number) {
                writer.setDouble(columnIndex, ((Number)value).doubleValue());
            } else if (value instanceof String) {
                writer.setDouble(columnIndex, Double.parseDouble((String)value));
            } else {
                throw new HCatalogUdfException(0, String.format("Cannot convert %s (class %s) to float/double", value, value.getClass()));
            }
        }

        public String toString() {
            return "VFloatWriter(col " + columnIndex + ")";
        }
    }

    public static class VBooleanWriter extends HCatalogVColumnWriter {
        public VBooleanWriter(int columnIndex, StreamWriter writer) {
            super(columnIndex, writer);
        }

        /**
         * Only the first character is checked, except for the exact string "1". So "yes", "True"
         * and "t" are true, while "10", "no", "FALSE" and the empty string are false. A null
         * argument is never passed here because write handles null first.
         */
        public boolean guessBoolean(String b) {
            if (b.startsWith("Y") || b.startsWith("y") || b.startsWith("T") || b.startsWith("t") || b.equals("1")) {
                return true;
            } else {
                return false;
            }
        }

        public void write(Object value) {
            if (null == value) {
                writer.setBooleanNull(columnIndex);
            } else if (value instanceof Boolean) {
                writer.setBoolean(columnIndex, (Boolean) value);
            } else if (value instanceof String) {
                //Meant to handle treatment of HIVE booleans as strings (T, TRUE, t, true, etc)
                writer.setBoolean(columnIndex, guessBoolean((String)value));
            } else if (value instanceof Number) {
                // Treat nonzero values as true, including negative ints
                Number number = (Number)value;
                // intValue narrows the number before the test, so a Double 0.5 becomes 0 and is
                // written as false, while -3 is written as true.
                writer.setBoolean(columnIndex, (0 != number.intValue()));
            } else {
                throw new HCatalogUdfException(0, String.format("Cannot convert %s (class %s) to Boolean", value, value.getClass()));
            }
        }

        public String toString() {
            return "VBooleanWriter(col " + columnIndex + ")";
        }
    }

    public static class VStringWriter extends HCatalogVColumnWriter {
        public VStringWriter(int columnIndex, StreamWriter writer) {
            super(columnIndex, writer);
        }

        public void write(Object value) {
            if (null == value) {
                writer.setStringNull(columnIndex);
            } else if (value instanceof String) {
                writer.setString(columnIndex, (String) value);
            } //Below implementation takes care of object conversion into strings;
            else if (value instanceof byte[]) {
                // The String(byte[]) constructor decodes the bytes with the platform default
                // charset.
                writer.setString(columnIndex, new String((byte[]) value));
            } else {
                // Any other object, for example a Number arriving for a string column, is written
                // through its toString.
                writer.setString(columnIndex, value.toString());
            }
        }

        public String toString() {
            return "VStringWriter(col" + columnIndex + ")";
        }
    }

    //VJsonWriter writes complex Hive types in JSON format into a string column.
    public static class VJsonWriter extends HCatalogVColumnWriter {
        /**
         * Built once in the constructor from this column's field schema, then reused for every
         * value written.
         */
        HCatalogJsonFormatter jsonFormatter;

        public VJsonWriter(int columnIndex, StreamWriter writer, HCatFieldSchema schema) {
            super(columnIndex, writer);
            try {
                // A schema the formatter factory rejects makes construction fail, wrapped as
                // HCatalogUdfException. The error therefore appears when the writer is created,
                // before any row is written.
                jsonFormatter = HCatalogJsonFormatterFactory.createJsonFormatter(schema);
            } catch ( HCatException e) {
                throw new HCatalogUdfException(0, e.getMessage());
            }
        }

        public void write(Object value) {
            if (null == value) {
                writer.setStringNull(columnIndex);
                return;
            }
            if (!(value instanceof List)) {
                writer.setString(columnIndex, value.toString());
            }
            // The JSON form is written for every value and replaces the plain string above
            try {
                // A fresh StringWriter for each value keeps one row's JSON from carrying into the
                // next. An IOException from the formatter is rethrown as HCatalogUdfException.
                StringWriter sw = new StringWriter();
                jsonFormatter.writeObject(value, sw);
                writer.setString(columnIndex, sw.toString());
            } catch (IOException e) {
                throw new HCatalogUdfException(0, e.getMessage());
            }
        }

        public String toString() {
            return "VJsonWriter(col" + columnIndex + ")";
        }
    }

    // createVColumnWriter that uses the schema field in the table registered with HIVE
    // to decide on the correct Vertica column writer.
    public static HCatalogVColumnWriter createVColumnWriter(int columnIndex, 
            StreamWriter writer, 
            SizedColumnTypes columnTypes,
            HCatSchema schema) {
        // The same index selects both the Hive schema field and the Vertica column, so the two
        // must list their columns in the same order.
        HCatFieldSchema fieldSchema = schema.get(columnIndex);
        VerticaType vtype = columnTypes.getColumnType(columnIndex);
        String columnName = columnTypes.getColumnName(columnIndex);

        switch (fieldSchema.getType()) {
          // TINYINT, SMALLINT and INT are handled by the VIntWriter
          // because Vertica recognizes fewer int types.
            case BIGINT:
            case INT:
            case SMALLINT:
            case TINYINT:
                // All four Hive integer widths require a Vertica Int8 column. For example, a Hive
                // INT bound to a FLOAT column throws "expected ... got INT type". The helper
                // always throws, so the return runs only when the types match.
                if (vtype.getTypeOid() != BaseDataOID.Int8OID)
                    throwDDLTypeMismatchException(columnName, vtype, fieldSchema);
                return new VIntWriter(columnIndex, writer);
            case FLOAT:
            case DOUBLE:
                // Both Hive FLOAT and DOUBLE need a Vertica Float8 column.
                if (vtype.getTypeOid() != BaseDataOID.Float8OID)
                    throwDDLTypeMismatchException(columnName, vtype, fieldSchema);
                return new VFloatWriter(columnIndex, writer);
            case BOOLEAN:
                if (vtype.getTypeOid() != BaseDataOID.BoolOID)
                   throwDDLTypeMismatchException(columnName, vtype, fieldSchema);
                return new VBooleanWriter(columnIndex, writer);
            case BINARY:
            // Some strings may be recognized as hcat binary types. To handle them,
            // treat binary as a "convert to string" case.
            case STRING:
                // Any Vertica string type passes isStringType, so both Hive BINARY and STRING can
                // land in such a column.
                if (!vtype.isStringType())
                    throwDDLTypeMismatchException(columnName, vtype, fieldSchema);
                return new VStringWriter(columnIndex, writer);
            case MAP:
            case STRUCT:
            case ARRAY:
                // Complex Hive types must target a string column, because they are written as JSON
                // text.
                if (!vtype.isStringType())
                    throwDDLTypeMismatchException(columnName, vtype, fieldSchema);
                return new VJsonWriter(columnIndex, writer, fieldSchema);
            default:
                // Any Hive type not listed above is rejected, and the error names the column.
                throw new HCatalogUdfException(0, String.format("Unsupported type for column %s: %s", 
                    columnName, 
                    fieldSchema.getType().toString()));
        }
    }

    // Throws a detailed exception for when the DDL of the column defined in Vertica
    // is mismatched with a type in Hive.
    private static void throwDDLTypeMismatchException(String columnName, VerticaType expected, HCatFieldSchema got) {
        // The exception raised here is UdfException, not HCatalogUdfException, and this method
        // always throws.
        throw new UdfException(0,
                String.format("DDL interfered with this statement: column %s expected %s got %s type",
                        columnName,
                        expected.toString(),
                        got.getType().toString()));        
    }

    // createVColumnWriter that decides on the Vertica column writer from the column type alone.
    public static HCatalogVColumnWriter createVColumnWriter(int columnIndex, StreamWriter writer, VerticaType colType) {
        // Without a Hive schema there is no JSON writer, so every string-type column gets the
        // plain string writer. The OID checks run in order, and a type that matches none of them
        // throws. That message carries the numeric index because no column name is at hand.
        if (colType.getTypeOid() == BaseDataOID.Int8OID)
            return new VIntWriter(columnIndex, writer);
        if (colType.getTypeOid() == BaseDataOID.Float8OID)
            return new VFloatWriter(columnIndex, writer);
        if (colType.getTypeOid() == BaseDataOID.BoolOID)
            return new VBooleanWriter(columnIndex, writer);
        if (colType.isStringType())
            return new VStringWriter(columnIndex, writer);
        throw new HCatalogUdfException(0, String.format("Unsupported type for column %d: %s",
            columnIndex,
            colType.toString()));
    }
}
