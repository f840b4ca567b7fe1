package com.nortebex.hcatalogudl;

import java.io.IOException;
import java.io.Writer;

/**
 * Classes for converting HCatalog record into a string JSON object/array based on the TypeInfo
 */
public abstract class HCatalogJsonFormatter {
    /**
     * Serialize a object based on the type info object and write it to the writer
     * @throws IOException
     */
    public abstract void writeObject(Object obj, Writer w) throws IOException;
}
