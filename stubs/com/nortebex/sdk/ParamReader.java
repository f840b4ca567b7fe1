// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

import java.util.HashMap;
import java.util.Map;

/** Named values; an absent name reads as null. */
public class ParamReader {
    protected final Map<String, Object> values = new HashMap<String, Object>();

    public ParamReader() {}

    public ParamReader(Map<String, String> parameters) {
        values.putAll(parameters);
    }

    public boolean containsParameter(String name) {
        return values.containsKey(name);
    }

    public String getString(String name) {
        return (String) values.get(name);
    }

    public long getLong(String name) {
        return (Long) values.get(name);
    }
}
