// Stand-in: WebHCat's AppConfig (hive-webhcat is not served). It adds webhcat-site.xml from the
// class path to a Hadoop configuration, and nothing more.
package org.apache.hive.hcatalog.templeton;

import org.apache.hadoop.conf.Configuration;

public class AppConfig extends Configuration {
    public AppConfig() {
        addResource("webhcat-site.xml");
    }
}
