// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Output rows: each set value goes into the current row, next() finishes it. */
public class StreamWriter {
    public final List<Object[]> rows = new ArrayList<Object[]>();
    private final Object[] row;

    public StreamWriter(int columnCount) {
        row = new Object[columnCount];
    }

    public void setLong(int column, long value) { row[column] = value; }
    public void setDouble(int column, double value) { row[column] = value; }
    public void setBoolean(int column, boolean value) { row[column] = value; }
    public void setString(int column, String value) { row[column] = value; }
    public void setLongNull(int column) { row[column] = null; }
    public void setDoubleNull(int column) { row[column] = null; }
    public void setBooleanNull(int column) { row[column] = null; }
    public void setStringNull(int column) { row[column] = null; }

    public void next() {
        rows.add(row.clone());
        Arrays.fill(row, null);
    }
}
