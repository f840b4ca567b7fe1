// Stand-in for the host database: the part it plays when it loads a table through this library's
// factories and when it calls the WebHCat scalar function. It also starts a real Hive metastore.
package com.nortebex.sdk;

import com.nortebex.hcatalogudl.HCatalogSplitsNoOpSourceFactory;
import com.nortebex.hcatalogudl.HCatalogSplitsParserFactory;
import com.nortebex.hcatalogudl.WebHCatConfLoaderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.datanucleus.util.JavaUtils;

/**
 * Usage:
 *   metastore HIVE_METASTORE_ARGS...
 *   load NODES NAME:TYPE... KEY=VALUE...   (TYPE: int, float, boolean or varchar(N))
 *   webhcat
 */
public class HostExample {
    public static void main(String[] args) throws Throwable {
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        if (args[0].equals("metastore")) {
            metastore(rest);
        } else if (args[0].equals("webhcat")) {
            for (String row : webhcat(1)) {
                System.out.println(row);
            }
        } else if (args[0].equals("load")) {
            List<String> nodes = new ArrayList<String>();
            for (int i = 1; i <= Integer.parseInt(rest[0]); i++) {
                nodes.add(String.format("node%04d", i));
            }
            SizedColumnTypes columns = new SizedColumnTypes();
            Map<String, String> parameters = new HashMap<String, String>();
            for (String arg : Arrays.copyOfRange(rest, 1, rest.length)) {
                int eq = arg.indexOf('='), colon = arg.indexOf(':');
                if (eq > 0) {
                    parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
                } else {
                    addColumn(columns, arg.substring(0, colon), arg.substring(colon + 1));
                }
            }
            try {
                for (Object[] row : load(new NodeSpecifyingPlanContext(nodes), columns, parameters)) {
                    StringBuilder line = new StringBuilder();
                    for (Object value : row) {
                        line.append(line.length() == 0 ? "" : "|").append(value);
                    }
                    System.out.println(line);
                }
            } catch (UdfException e) {
                System.err.println("ERROR: " + e.getMessage());
                System.exit(1);
            }
        } else {
            throw new IllegalArgumentException("Unknown command " + args[0]);
        }
    }

    static void addColumn(SizedColumnTypes columns, String name, String type) {
        if (type.equals("int")) {
            columns.addInt(name);
        } else if (type.equals("float")) {
            columns.addFloat(name);
        } else if (type.equals("boolean")) {
            columns.addBool(name);
        } else if (type.startsWith("varchar(") && type.endsWith(")")) {
            columns.addVarchar(Integer.parseInt(type.substring(8, type.length() - 1)), name);
        } else {
            throw new IllegalArgumentException("Unknown column type " + type);
        }
    }

    /** DataNucleus 3.2 misreads a java.version such as "17.0.15": it reads "1.8.0" once and keeps it. */
    public static void metastore(String[] args) throws Throwable {
        String javaVersion = System.getProperty("java.version");
        System.setProperty("java.version", "1.8.0");
        JavaUtils.getJREMajorVersion();
        System.setProperty("java.version", javaVersion);
        HiveMetaStore.main(args);
    }

    /** Plans over the cluster's nodes, then runs each target node's sources through a parser. */
    public static List<Object[]> load(NodeSpecifyingPlanContext plan, SizedColumnTypes columns,
            Map<String, String> parameters) throws DestroyInvocation {
        ParamReader params = new ParamReader(parameters);
        HCatalogSplitsNoOpSourceFactory sourceFactory = new HCatalogSplitsNoOpSourceFactory();
        ServerInterface initiator = new ServerInterface(params, plan.getClusterNodes().get(0));
        SizedColumnTypes declared = new SizedColumnTypes();
        sourceFactory.getParameterType(initiator, declared);
        for (String name : parameters.keySet()) {
            if (!declared.names.contains(name)) {
                throw new UdfException(0, "Unknown parameter " + name);
            }
        }
        sourceFactory.plan(initiator, plan);

        StreamWriter writer = new StreamWriter(columns.getColumnCount());
        for (String node : plan.getTargetNodes()) {
            ServerInterface srvInterface = new ServerInterface(params, node);
            HCatalogSplitsParserFactory parserFactory = new HCatalogSplitsParserFactory();
            for (UDSource source : sourceFactory.prepareUDSources(srvInterface, plan)) {
                UDParser parser = parserFactory.prepare(srvInterface, new PerColumnParamReader(), plan, columns);
                parse(parser, srvInterface, columns, writer, read(source, srvInterface));
            }
        }
        return writer.rows;
    }

    public static byte[] read(UDSource source, ServerInterface srvInterface) {
        DataBuffer output = new DataBuffer(new byte[64]);
        source.setup(srvInterface);
        // Unlike a host that calls process again until it returns DONE, process runs just once
        // here on one 64-byte buffer and its returned state is not read; read then keeps only the
        // bytes before output.offset.
        source.process(srvInterface, output);
        source.destroy(srvInterface);
        return Arrays.copyOf(output.buf, output.offset);
    }

    public static void parse(UDParser parser, ServerInterface srvInterface, SizedColumnTypes columns,
            StreamWriter writer, byte[] input) throws DestroyInvocation {
        DataBuffer buffer = new DataBuffer(input);
        parser.writer = writer;
        parser.setup(srvInterface, columns);
        // The parser gets all of its input in one buffer, always marked END_OF_FILE, rather than
        // in chunks that a host may mark as not yet ended; the empty loop just repeats process
        // until it returns DONE.
        while (parser.process(srvInterface, buffer, State.InputState.END_OF_FILE) != State.StreamState.DONE) {
        }
        parser.destroy(srvInterface, columns);
    }

    /** Registers and calls the scalar function over rowCount input rows. */
    public static List<String> webhcat(int rowCount) throws DestroyInvocation {
        ServerInterface srvInterface = new ServerInterface(new ParamReader(), "node0001");
        WebHCatConfLoaderFactory factory = new WebHCatConfLoaderFactory();
        factory.getPrototype(srvInterface, new ColumnTypes(), new ColumnTypes());
        SizedColumnTypes argTypes = new SizedColumnTypes();
        factory.getReturnType(srvInterface, argTypes, new SizedColumnTypes());
        ScalarFunction function = factory.createScalarFunction(srvInterface);
        function.setup(srvInterface, argTypes);
        BlockWriter results = new BlockWriter();
        function.processBlock(srvInterface, new BlockReader(rowCount), results);
        return results.rows;
    }
}
