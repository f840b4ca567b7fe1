// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

public class PlanContext {
    private final ParamWriter writer = new ParamWriter();

    public ParamWriter getWriter() {
        return writer;
    }
}
