/*
 * Checks where the WebHCat host and port come from. A webhcat-site.xml found through the thread's
 * context class loader takes precedence. Without one, the host comes from the metastore URI in
 * hive-site.xml and the port falls back to 50111. The function returns one value per input row,
 * two here.
 */
package com.nortebex.hcatalogudl;

import static org.junit.Assert.assertEquals;

import com.nortebex.sdk.HostExample;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebHCatTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String property(String name, String value) {
        return "<property><name>" + name + "</name><value>" + value + "</value></property>";
    }

    @Test
    public void hostFromWebHCatSiteElseFromHiveSite() throws Exception {
        File webhcatSite = new File(folder.newFolder(), "webhcat-site.xml");
        FileUtils.writeStringToFile(webhcatSite, "<configuration>"
            + property("templeton.hive.properties", "hive.metastore.local=false,hive.metastore.uris=thrift://wh.example:9083")
            + property("templeton.port", "50112") + "</configuration>");
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // Restored in the finally block so that neither the second half nor later tests see this
        // file.
        thread.setContextClassLoader(new URLClassLoader(new URL[] { webhcatSite.getParentFile().toURI().toURL() }, loader));
        try {
            // The host comes from hive.metastore.uris inside templeton.hive.properties, with its
            // thrift port dropped, and the port comes from templeton.port.
            assertEquals(Arrays.asList("wh.example:50112", "wh.example:50112"), HostExample.webhcat(2));
        } finally {
            thread.setContextClassLoader(loader);
        }

        File hiveSite = folder.newFile("hive-site.xml");
        FileUtils.writeStringToFile(hiveSite, "<configuration>"
            + property("hive.metastore.uris", "thrift://hive.example:9083") + "</configuration>");
        URL hiveSiteLocation = HiveConf.getHiveSiteLocation();
        // The previous location is put back afterwards so that later HiveConf users read their
        // usual hive-site.
        HiveConf.setHiveSiteLocation(hiveSite.toURI().toURL());
        try {
            assertEquals(Arrays.asList("hive.example:50111", "hive.example:50111"), HostExample.webhcat(2));
        } finally {
            HiveConf.setHiveSiteLocation(hiveSiteLocation);
        }
    }
}
