// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

import java.util.ArrayList;
import java.util.List;

/** Declared columns, in order: type and name. */
public class ColumnTypes {
    protected final List<VerticaType> types = new ArrayList<VerticaType>();
    protected final List<String> names = new ArrayList<String>();

    protected void add(int typeOid, int length, String name) {
        types.add(new VerticaType(typeOid, length));
        names.add(name);
    }

    public void addVarchar() {
        add(BaseDataOID.VarcharOID, 0, "");
    }

    public int getColumnCount() {
        return types.size();
    }

    public VerticaType getColumnType(int index) {
        return types.get(index);
    }

    public String getColumnName(int index) {
        return names.get(index);
    }
}
