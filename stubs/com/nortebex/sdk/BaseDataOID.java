// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

/** Type identifiers of the column types that this project writes. */
public class BaseDataOID {
    public static final int BoolOID = 1;
    public static final int Int8OID = 2;
    public static final int Float8OID = 3;
    public static final int VarcharOID = 4;
}
