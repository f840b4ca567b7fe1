// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

/** Declared columns whose string lengths are known. */
public class SizedColumnTypes extends ColumnTypes {
    public void addInt(String name) {
        add(BaseDataOID.Int8OID, 8, name);
    }

    public void addFloat(String name) {
        add(BaseDataOID.Float8OID, 8, name);
    }

    public void addBool(String name) {
        add(BaseDataOID.BoolOID, 1, name);
    }

    public void addVarchar(int length) {
        add(BaseDataOID.VarcharOID, length, "");
    }

    public void addVarchar(int length, String name) {
        add(BaseDataOID.VarcharOID, length, name);
    }
}
