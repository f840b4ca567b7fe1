// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

public abstract class ScalarFunction {
    public abstract void setup(ServerInterface srvInterface, SizedColumnTypes argTypes);

    public abstract void processBlock(ServerInterface srvInterface, BlockReader argReader,
            BlockWriter resWriter) throws UdfException, DestroyInvocation;
}
