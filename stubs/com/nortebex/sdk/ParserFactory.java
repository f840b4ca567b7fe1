// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

public abstract class ParserFactory {
    public abstract void plan(ServerInterface srvInterface, PerColumnParamReader perColumnParamReader,
            PlanContext planCtxt) throws UdfException;

    public abstract UDParser prepare(ServerInterface srvInterface, PerColumnParamReader perColumnParamReader,
            PlanContext planCtxt, SizedColumnTypes returnType) throws UdfException;

    public abstract void getParameterType(ServerInterface srvInterface, SizedColumnTypes parameterTypes);
}
