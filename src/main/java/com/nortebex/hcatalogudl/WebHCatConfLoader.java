/*
 * Scalar function that produces one "host:port" string per row. The host comes from the Hive
 * metastore URI and the port from the WebHCat settings. It first loads WebHCat's AppConfig by
 * reflection, trying two package names, then reads templeton.hive.properties and templeton.port
 * through a get method found on its superclass. If no host comes from there, it falls back to
 * hive.metastore.uris in HiveConf. If no port is found, it uses 50111. Failures are only logged,
 * so a row is still written even when no host is found.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.BlockReader;
import com.nortebex.sdk.BlockWriter;
import com.nortebex.sdk.DestroyInvocation;
import com.nortebex.sdk.ScalarFunction;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.UdfException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.hive.conf.HiveConf;

/*
 Load webhcat configuration files to find the hostname
 of Hive metastore
*/

public class WebHCatConfLoader extends ScalarFunction {
    public static String HIVE_PROPS_NAME = "templeton.hive.properties";
    public static String PORT = "templeton.port";
    public static String HIVE_METASTORE_URI = "hive.metastore.uris";
    public static String DEFAULT_PORT = "50111";
    /**
     * Holds the result between steps of one row, and is reset at the start of each row.
     */
    private String webhcatHostAndPort;

    @Override
    public void setup(ServerInterface si, SizedColumnTypes argTypes) {
        webhcatHostAndPort = "";
    }

    @Override
    public void processBlock(ServerInterface si, BlockReader argReader, BlockWriter resWriter) throws UdfException, DestroyInvocation {
        // do-while writes a result for the current row before advancing, so a block yields one
        // output row per input row.
        do{
            // Start each row from an empty value so the port is not appended repeatedly
            webhcatHostAndPort = "";
            String hiveProps = null, port = null;
            Class appConfClazz = null;
            Object appConfig = null;
            Method getter = null;
            try {
                appConfClazz = Class.forName("org.apache.hcatalog.templeton.AppConfig");
            } catch (ClassNotFoundException e) {
                // Try new package name
                try {
                    appConfClazz = Class.forName("org.apache.hive.hcatalog.templeton.AppConfig");
                } catch (ClassNotFoundException exp) {
                    // Give up
                    si.log("A required class cannot be found in order to load WebHCat configuration files: %s. %s",
                            e.getMessage(), exp.getMessage());
                }
            }

            if (null != appConfClazz) {
                try {
                    appConfig = appConfClazz.newInstance();
                    // get is looked up on the superclass with a String parameter. If AppConfig
                    // does not inherit such a method, a NoSuchMethodException is logged and the
                    // WebHCat step is skipped.
                    getter = appConfClazz.getSuperclass().getDeclaredMethod("get", String.class);
                } catch (InstantiationException e) {
                    si.log("Failed to instantiate AppConfig class: %s", e.getMessage());
                } catch (IllegalAccessException e) {
                    si.log("Illegal access to AppConfig class: %s", e.getMessage());
                } catch (NoSuchMethodException e) {
                    si.log("Failed to find get method in AppConfig class: %s", e.getMessage());
                }
            }

            if (null != appConfig && null != getter) {
                try {
                    hiveProps = (String) getter.invoke(appConfig, HIVE_PROPS_NAME);
                    port = (String) getter.invoke(appConfig, PORT);
                } catch (IllegalAccessException e) {
                    si.log("Failed to achieve WebHCat parameters from webhcat configuration files: %s", e.getMessage());
                } catch (InvocationTargetException e) {
                    si.log("Failed to achieve WebHCat parameters from webhcat configuration files: %s", e.getMessage());
                }
            }

            ClassLoader vclassLoader = Thread.currentThread().getContextClassLoader();
            // The WebHCat properties are used only when webhcat-site.xml is visible to the context
            // class loader.
            if (null != hiveProps && null != vclassLoader.getResource("webhcat-site.xml")) {
                si.log("Found templeton.hive.properties from WebHCat configuration: %s", hiveProps);
                for (String prop : hiveProps.split(",")) {
                    if (prop.startsWith(HIVE_METASTORE_URI)) {
                        String [] pair = prop.split("=");
                        try {
                            URI uri = new URI(pair[1]);
                            webhcatHostAndPort = uri.getHost();
                        }catch (URISyntaxException e) {
                            si.log("Failed parsing Hive metastore URI from WebHCat configuration: %s. " +
                                    "Will try to achieve from Hive configuration",
                                    e.getMessage());
                        }
                        // The search stops at the first matching entry, even when its URI failed
                        // to parse. In that case the Hive configuration is tried next.
                        break;
                    }
                }
            }

            if (null == webhcatHostAndPort || "".equals(webhcatHostAndPort)) {
                si.log("No valid hostname from WebHCat configuration file, try Hive configuration file instead");
                // A new HiveConf reads the Hive configuration found on the classpath. Only the
                // host of the hive.metastore.uris value is kept.
                HiveConf conf = new HiveConf();
                String hiveMetaStoreURI = conf.get(HIVE_METASTORE_URI);
                if (null != hiveMetaStoreURI) {
                    si.log("Found hive.metastore.uris in Hive configuration: %s", hiveMetaStoreURI);
                    try {
                        URI uri = new URI(hiveMetaStoreURI);
                        webhcatHostAndPort = uri.getHost();
                    } catch (URISyntaxException e) {
                        si.log("Failed parsing Hive metastore URI from Hive configuration: %s", e.getMessage());
                    }
                }
            }
            if (null == webhcatHostAndPort || "".equals(webhcatHostAndPort)) {
                // Cannot find hostname of WebHCat server
                si.log("Cannot find valid WebHCat hostname in configuration files");
            }

            if (null == port) {
                // Cannot find port of WebHCat server, set to default
                si.log("WARNING: Cannot find port info from WebHCat configuration, using default port %s",DEFAULT_PORT);
                port = DEFAULT_PORT;
            }

            // The host is joined with the WebHCat port, so "meta1" with no configured port becomes
            // "meta1:50111". An empty host yields ":50111".
            webhcatHostAndPort = webhcatHostAndPort + ":" + port;
            si.log("WebHCat hostname:port=%s", webhcatHostAndPort);
            resWriter.setString(webhcatHostAndPort);
            resWriter.next();
        }while(argReader.next());
    }
}
