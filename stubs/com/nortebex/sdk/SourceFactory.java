// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

import java.util.ArrayList;

public abstract class SourceFactory {
    public abstract void plan(ServerInterface srvInterface, NodeSpecifyingPlanContext planCtxt) throws UdfException;

    public abstract ArrayList<UDSource> prepareUDSources(ServerInterface srvInterface,
            NodeSpecifyingPlanContext planCtxt) throws UdfException;

    public abstract void getParameterType(ServerInterface srvInterface, SizedColumnTypes parameterTypes);
}
