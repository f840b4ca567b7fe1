// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

/** Bytes passed between a source and a parser; offset is where the next byte goes or comes from. */
public class DataBuffer {
    public byte[] buf;
    public int offset;

    public DataBuffer(byte[] buf) {
        this.buf = buf;
    }
}
