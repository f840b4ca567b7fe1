// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

public abstract class UDSource {
    public abstract void setup(ServerInterface srvInterface) throws UdfException;

    public abstract State.StreamState process(ServerInterface srvInterface, DataBuffer output) throws UdfException;

    public abstract void destroy(ServerInterface srvInterface) throws UdfException;
}
