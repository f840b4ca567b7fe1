// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

/** The call's parameters and the node it runs on; log prints the formatted line. */
public class ServerInterface {
    private final ParamReader paramReader;
    private final String currentNodeName;

    public ServerInterface(ParamReader paramReader, String currentNodeName) {
        this.paramReader = paramReader;
        this.currentNodeName = currentNodeName;
    }

    public ParamReader getParamReader() {
        return paramReader;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void log(String format, Object... args) {
        System.err.println(currentNodeName + ": " + String.format(format, args));
    }
}
