/*
 * Starts one Hive metastore for the whole test JVM on first use, and creates text tables in it
 * whose data files are written straight into its warehouse folder. The shared state is the port
 * field. It is 0 until the first call to port() starts the server, and every later call reuses
 * that port, including the calls made by createTable and params. params builds the parameter map
 * that a load of such a table needs.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.HostExample;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;

/** One Hive metastore per test run, started through the host example; Derby and warehouse under target/. */
class LocalMetastore {
    static final File DIR = new File("target/metastore").getAbsoluteFile();
    private static int port = 0;

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Synchronized so that concurrent first calls start only one server. The first call also
     * deletes whatever an earlier run left in DIR.
     */
    static synchronized int port() throws Exception {
        if (port == 0) {
            FileUtils.deleteDirectory(DIR);
            DIR.mkdirs();
            System.setProperty("derby.stream.error.file", DIR + "/derby.log");
            port = freePort();
            final String[] args = { "-p", "" + port,
                "--hiveconf", "javax.jdo.option.ConnectionURL=jdbc:derby:;databaseName=" + DIR + "/metastore_db;create=true",
                "--hiveconf", "hive.metastore.warehouse.dir=file:" + DIR + "/warehouse" };
            // A daemon thread, so the JVM can exit while the metastore is still running. A start
            // failure is only printed, and the wait below then times out.
            Thread metastore = new Thread(() -> {
                try {
                    HostExample.metastore(args);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
            metastore.setDaemon(true);
            metastore.start();
            // Polls every 100 ms and rethrows the last connection error after more than 600 failed
            // tries, which is about a minute.
            for (int tries = 0; ; tries++) {
                try (Socket socket = new Socket("localhost", port)) {
                    break;
                } catch (IOException e) {
                    if (tries > 600) throw e;
                    Thread.sleep(100);
                }
            }
        }
        return port;
    }

    /** A text table of "name:type ..." columns; each string of rows is one data file, so one split. */
    static void createTable(String name, String columns, String... files) throws Exception {
        HiveConf conf = new HiveConf();
        conf.setVar(HiveConf.ConfVars.METASTOREURIS, "thrift://localhost:" + port());
        List<FieldSchema> fields = new ArrayList<FieldSchema>();
        // Splits the column list on single spaces, and each column at its first colon only. For
        // example, "st:struct<x:int,y:string>" gives the name st and the type
        // struct<x:int,y:string>. A type must not contain a space.
        for (String column : columns.split(" ")) {
            String[] nameAndType = column.split(":", 2);
            fields.add(new FieldSchema(nameAndType[0], nameAndType[1], null));
        }
        StorageDescriptor sd = new StorageDescriptor();
        sd.setCols(fields);
        sd.setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
        sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
        sd.setSerdeInfo(new SerDeInfo(name, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe",
                new HashMap<String, String>()));
        Table table = new Table();
        table.setDbName("default");
        table.setTableName(name);
        table.setSd(sd);
        table.setPartitionKeys(new ArrayList<FieldSchema>());
        HiveMetaStoreClient client = new HiveMetaStoreClient(conf);
        // A table that already exists is left unchanged and no files are written, so the first
        // creation in a run fixes each table's data.
        if (client.tableExists("default", name)) {
            client.close();
            return;
        }
        client.createTable(table);
        client.close();
        // Writes one file per argument, part-0, part-1 and so on, under the table's folder. With
        // no arguments the table has no files.
        for (int i = 0; i < files.length; i++) {
            FileUtils.writeStringToFile(new File(DIR, "warehouse/" + name + "/part-" + i), files[i]);
        }
    }

    /** The load parameters for a table of this metastore, then "key=value" extras. */
    static Map<String, String> params(String table, String... extras) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("hive_server_host", "localhost");
        params.put("hive_server_port", "" + port());
        params.put("table_name", table);
        // Each extra is split at its first '=' and overrides any default with the same key, as a
        // later hive_server_port does. An extra without '=' throws.
        for (String extra : extras) {
            params.put(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        return params;
    }
}
