/*
 * Builds a tree of JSON writers from an HCatalog schema and holds the shared string escaper. The
 * two createJsonFormatter overloads recurse into each other. The field-schema overload maps
 * primitives to a primitive writer, and maps, arrays and structs to container writers. Their child
 * writers come from the schema overload, which either unwraps a lone unnamed field or builds a
 * struct writer over every field. The finished writer is called once per value and writes JSON
 * text straight to the Writer, with each container delegating its parts to its children.
 */
package com.nortebex.hcatalogudl;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hcatalog.common.HCatException;
import org.apache.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hcatalog.data.schema.HCatSchema;

public class HCatalogJsonFormatterFactory
{

    /**
     * Primitive object to string formatter
     *
     */
    public static class HCatalogPrimitiveJsonFormatter extends HCatalogJsonFormatter {
        HCatFieldSchema.Type type;
        public HCatalogPrimitiveJsonFormatter(HCatFieldSchema.Type primitiveType)
        {
            type = primitiveType;
        }

        @Override
        public void writeObject(Object obj, Writer w) throws IOException
        {
            // Only string and binary values are quoted and escaped. Every other primitive is
            // written raw through toString, e.g. 42 or true. A null value is written as null.
            if (obj == null) {
                w.write("null");
            }
            else if (type == HCatFieldSchema.Type.STRING || type == HCatFieldSchema.Type.BINARY) {
                w.write(jsonStringEscape(obj.toString()));
            }
            else {
                w.write(obj.toString());
            }
        }
    }

    /**
     * Map object to string formatter
     *
     */
    public static class HCatalogMapJsonFormatter extends HCatalogJsonFormatter {
        HCatalogPrimitiveJsonFormatter keyFormatter;
        HCatalogJsonFormatter valueFormatter;

        public HCatalogMapJsonFormatter(HCatalogPrimitiveJsonFormatter kf, HCatalogJsonFormatter vf)
        {
            keyFormatter = kf;
            valueFormatter = vf;
        }

        @Override
        public void writeObject(Object obj, Writer w) throws IOException
        {
            if (obj == null) {
                w.write("null");
                return;
            }
            w.write("{");
            // This flag tracks whether an entry has been written, so a comma goes between entries
            // but not before the first; an empty map gives {}.
            boolean hasOneItem = false;
            Map<Object, Object> map = (Map<Object, Object>)obj;
            for (Map.Entry<Object, Object> kv : map.entrySet())
            {
                if (hasOneItem)
                {
                    w.write(",");
                }
                hasOneItem = true;
                // Keys go through a string formatter, so every key comes out quoted, e.g. 1 gives "1".
                keyFormatter.writeObject(kv.getKey(), w);
                w.write(":");
                valueFormatter.writeObject(kv.getValue(), w);
            }
            w.write("}");
        }
    }

    /**
     * Struct object to string formatter
     */
    public static class HCatalogStructJsonFormatter extends HCatalogJsonFormatter {
        /**
         * These names are matched by position to the values of the struct list; the schema
         * overload builds the names and formatters together, so the two lists have the same
         * length.
         */
        List<String> fieldNames;
        List<HCatalogJsonFormatter> fieldFormatters;
        public HCatalogStructJsonFormatter(List<String> names, List<HCatalogJsonFormatter> fieldFormatters)
        {
            this.fieldNames = names;
            this.fieldFormatters = fieldFormatters;
        }

        @Override
        public void writeObject(Object obj, Writer w) throws IOException
        {
            if (obj == null) {
                w.write("null");
                return;
            }
            w.write("{");
            // A struct value is read as a List in field order; for example, names a and b with
            // values 1 and x give {"a":1,"b":"x"} when b is a STRING field.
            List<Object> list = (List<Object>)obj;
            for (int i=0; i<list.size(); i++)
            {
                if (i>0) w.write(",");
                // A value beyond the known names gets an empty-string key, and a null name also
                // escapes to an empty quoted string.
                w.write(jsonStringEscape(i < fieldNames.size() ? fieldNames.get(i) : ""));
                w.write(":");
                if (i < fieldFormatters.size()) {
                    fieldFormatters.get(i).writeObject(list.get(i), w);
                }
                else {
                    // A value with no matching formatter falls back to its toString, quoted and
                    // escaped.
                    w.write(jsonStringEscape(list.get(i).toString()));
                }
            }
            w.write("}");
        }
    }

    /**
     * Array object to string formatter
     */
    public static class HCatalogArrayJsonFormatter extends HCatalogJsonFormatter {
        HCatalogJsonFormatter elementFormatter;
        public HCatalogArrayJsonFormatter(HCatalogJsonFormatter elementFormatter)
        {
            this.elementFormatter = elementFormatter;
        }

        @Override
        public void writeObject(Object obj, Writer w) throws IOException
        {
            if (obj == null) {
                w.write("null");
                return;
            }
            w.write("[");
            List<Object> list = (List<Object>)obj;
            // Elements are written in list order with one shared element writer; an empty list
            // gives [].
            for (int i=0; i<list.size(); i++)
            {
                if (i>0) w.write(",");
                elementFormatter.writeObject(list.get(i), w);
            }
            w.write("]");
        }
    }

    /**
     * Create a formatter object based on the HCatalog field schema
     * @throws HCatException
     */
    public static HCatalogJsonFormatter createJsonFormatter(HCatFieldSchema schema)
        throws HCatException
    {
        // Each case returns a writer. MAP, STRUCT and ARRAY recurse through the HCatSchema
        // overload until every leaf is a primitive writer.
        switch (schema.getType())
        {
            case BIGINT:
            case INT:
            case SMALLINT:
            case TINYINT:
            case FLOAT:
            case DOUBLE:
            case BOOLEAN:
            case BINARY:
            case STRING:
                return new HCatalogPrimitiveJsonFormatter(schema.getType());
            case MAP:
                // JSON object keys are strings, whatever the Hive key type.
                HCatalogPrimitiveJsonFormatter keyFormatter = new HCatalogPrimitiveJsonFormatter(HCatFieldSchema.Type.STRING);
                // The value schema is an HCatSchema, so the overload below decides whether it
                // becomes a single writer or a struct writer.
                HCatalogJsonFormatter valueFormatter = createJsonFormatter(schema.getMapValueSchema());
                return new HCatalogMapJsonFormatter(keyFormatter, valueFormatter);
            case STRUCT:
                // This case delegates entirely to the schema overload, which yields a struct
                // writer unless the sub-schema is one unnamed field.
                return createJsonFormatter(schema.getStructSubSchema());
            case ARRAY:
                HCatalogJsonFormatter elementFormatter = createJsonFormatter(schema.getArrayElementSchema());
                return new HCatalogArrayJsonFormatter(elementFormatter);
            default:
                //Any other type is formatted as a string
                return new HCatalogPrimitiveJsonFormatter(HCatFieldSchema.Type.STRING);
        }
    }


    /**
     * Wraps the text in double quotes and escapes it for JSON; null or empty input gives a pair of
     * quotes with nothing between them.
     */
    private static String jsonStringEscape(String s)
    {
        if(s == null || s.length() == 0) {
            return "\"\"";
        }
        int len = s.length();

        StringBuilder sb = new StringBuilder(len + 4);
        sb.append('"');

        for(int i = 0; i < len; i += 1) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    sb.append('\\');
                    sb.append(c);
                    break;
                // A slash is escaped too, so a/b is written as a\/b, which JSON readers decode
                // back to a/b.
                case '/':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < ' ') {
                        String t = "000" + Integer.toHexString(c);
                        sb.append("\\u" + t.substring(t.length() - 4));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Create an HCatalogJsonFormatter based on the HCatSchema.
     * @throws HCatException
     */
    public static HCatalogJsonFormatter createJsonFormatter(HCatSchema schema)
            throws HCatException
    {
        // A schema of exactly one field with a null name is unwrapped to that field's own writer,
        // so no object wrapper is added. Any other schema, including several unnamed fields,
        // becomes a JSON object keyed by field names in schema order, and an empty schema gives a
        // struct writer with no fields.
        if (schema.getFields().size() == 1 && schema.getFields().get(0).getName() == null)
        {
            return createJsonFormatter(schema.getFields().get(0));
        }
        else
        {
            List<String> names = new ArrayList<String>();
            List<HCatalogJsonFormatter> subFormatters = new ArrayList<HCatalogJsonFormatter>();
            for (HCatFieldSchema field : schema.getFields())
            {
                names.add(field.getName());
                subFormatters.add(createJsonFormatter(field));
            }
            return new HCatalogStructJsonFormatter(names, subFormatters);
        }
    }
}
