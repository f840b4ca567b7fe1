// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

public abstract class UDParser {
    /** Set by the host before setup. */
    public StreamWriter writer;

    public abstract void setup(ServerInterface srvInterface, SizedColumnTypes returnType) throws UdfException;

    public abstract State.StreamState process(ServerInterface srvInterface, DataBuffer input,
            State.InputState inputState) throws UdfException, DestroyInvocation;

    public abstract void destroy(ServerInterface srvInterface, SizedColumnTypes returnType) throws UdfException;
}
