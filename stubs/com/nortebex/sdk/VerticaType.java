// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

/** A column type: its type OID and, for strings, its length. */
public class VerticaType {
    private final int typeOid;
    private final int length;

    public VerticaType(int typeOid, int length) {
        this.typeOid = typeOid;
        this.length = length;
    }

    public int getTypeOid() {
        return typeOid;
    }

    public boolean isStringType() {
        return typeOid == BaseDataOID.VarcharOID;
    }

    public String toString() {
        switch (typeOid) {
            case BaseDataOID.BoolOID: return "Boolean";
            case BaseDataOID.Int8OID: return "Integer";
            case BaseDataOID.Float8OID: return "Float";
            case BaseDataOID.VarcharOID: return "Varchar(" + length + ")";
            default: return "Type " + typeOid;
        }
    }
}
