// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

import java.util.ArrayList;
import java.util.List;

/** One result value a row; next() finishes the row. */
public class BlockWriter {
    public final List<String> rows = new ArrayList<String>();
    private String value;

    public void setString(String value) {
        this.value = value;
    }

    public void next() {
        rows.add(value);
        value = null;
    }
}
