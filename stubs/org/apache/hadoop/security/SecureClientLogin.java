// Stand-in: the login helper that VerticaKerberos calls is in no served package. This one does a
// real JAAS Kerberos login from a ticket cache file.
package org.apache.hadoop.security;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class SecureClientLogin {
    public static Subject loginUserWithTktCacheFile(String principal, String ticketCachePath) throws IOException {
        final Map<String, String> options = new HashMap<String, String>();
        options.put("useTicketCache", "true");
        options.put("ticketCache", ticketCachePath);
        options.put("principal", principal);
        options.put("doNotPrompt", "true");
        Configuration conf = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        Subject subject = new Subject();
        try {
            new LoginContext("SecureClientLogin", subject, null, conf).login();
        } catch (LoginException e) {
            throw new IOException(e.getMessage(), e);
        }
        return subject;
    }
}
