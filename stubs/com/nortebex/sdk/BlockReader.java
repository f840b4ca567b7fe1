// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

/** A block of input rows; next() moves to the following row and tells whether there is one. */
public class BlockReader {
    private final int rowCount;
    private int row = 0;

    public BlockReader(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean next() {
        return ++row < rowCount;
    }
}
