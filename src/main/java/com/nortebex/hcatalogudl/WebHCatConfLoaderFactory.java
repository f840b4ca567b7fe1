/*
 * Registers WebHCatConfLoader as a scalar function that takes no arguments and returns a VARCHAR.
 * Its return length is fixed at 2048 characters, which is room for the "host:port" string.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.ColumnTypes;
import com.nortebex.sdk.ScalarFunction;
import com.nortebex.sdk.ScalarFunctionFactory;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SizedColumnTypes;

public class WebHCatConfLoaderFactory extends ScalarFunctionFactory {
    @Override
    public ScalarFunction createScalarFunction(ServerInterface si) {
        return new WebHCatConfLoader();
    }

    @Override
    public void getPrototype(ServerInterface si, ColumnTypes argTypes, ColumnTypes returnType) {
        returnType.addVarchar();
    }

    @Override
    public void getReturnType(ServerInterface si, SizedColumnTypes argTypes, SizedColumnTypes returnType) {
        int length = 2048;
        returnType.addVarchar(length);
    }
}
