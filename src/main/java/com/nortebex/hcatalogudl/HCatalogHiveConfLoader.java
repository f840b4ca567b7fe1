/*
 * Prepares the configuration map that the HCatalog reader is given: it empties the Hive pre- and
 * post-execution hooks, copies every HiveConf entry into the map, lets a non-empty
 * hive_server_host parameter replace the metastore URI, and throws when no metastore URI is left.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.ParamReader;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.UdfException;

import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;

/**
 * <p>Copies the HiveConf settings into a configuration map and, when the user
 * gives a Hive server host, overrides the metastore URI with that host and port.</p>
 *
 */
public class HCatalogHiveConfLoader {
    public static String HIVE_METASTORE_URI = "hive.metastore.uris";
    public void loadHiveConf(Map<String, String> conf, HiveConf hiveConf, ServerInterface srvInterface)  {
        ParamReader args = srvInterface.getParamReader();
        String hcatHost = args.getString("hive_server_host");
        String hcatPort = args.getString("hive_server_port");
        // The hooks are cleared before the copy below, so the map receives these empty hook values
        // rather than any set in the loaded Hive configuration.
        hiveConf.setVar(HiveConf.ConfVars.PREEXECHOOKS, "");
        hiveConf.setVar(HiveConf.ConfVars.POSTEXECHOOKS, "");

        Iterator<Map.Entry<String, String>> entries = hiveConf.iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            conf.put(entry.getKey(), entry.getValue());
        }

        if (null != hcatHost && !"".equals(hcatHost)) {
            conf.put(HIVE_METASTORE_URI, String.format("thrift://%s:%s", hcatHost, hcatPort));
            srvInterface.log("User specified Hive server host, will not apply %s from Hive configuration", HIVE_METASTORE_URI);
        }
        if (null == conf.get(HIVE_METASTORE_URI) || "".equals(conf.get(HIVE_METASTORE_URI))) {
            throw new UdfException(0, String.format("Hive server hostname is not specified.\nHINT: Either specify HOSTNAME or add hive-site.xml to dependencies"));
        }
    }
}
