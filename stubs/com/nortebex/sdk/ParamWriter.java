// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

/** The plan context's values: set at plan time, read back on each node. */
public class ParamWriter extends ParamReader {
    public void setLong(String name, long value) {
        values.put(name, value);
    }
}
