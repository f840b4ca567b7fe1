// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

public abstract class ScalarFunctionFactory {
    public abstract ScalarFunction createScalarFunction(ServerInterface srvInterface);

    public abstract void getPrototype(ServerInterface srvInterface, ColumnTypes argTypes, ColumnTypes returnType);

    public abstract void getReturnType(ServerInterface srvInterface, SizedColumnTypes argTypes,
            SizedColumnTypes returnType);
}
