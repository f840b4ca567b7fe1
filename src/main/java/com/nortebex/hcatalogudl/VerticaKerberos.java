/*
 * Signs in to Kerberos with a credential cache passed as a hex string. The hex is first decoded to
 * bytes, then logged with a small hash so the contents stay out of the log. The bytes are written
 * to a temporary file that only its owner can read, and a Subject is obtained from it through
 * SecureClientLogin. An empty principal skips all of this and returns null, meaning the default
 * user.
 */
package com.nortebex.hcatalogudl;

import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.UdfException;

import java.io.File;
import java.io.IOException;

import javax.security.auth.Subject;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.security.SecureClientLogin;

public class VerticaKerberos {
    /**
     * Each pair of hex digits becomes one byte, high nibble first. For example, "a5" gives (10 <<
     * 4) + 5 = 165, stored as byte -91. Upper and lower case digits are both accepted.
     */
    public static byte[] decode_hex(String input) throws UdfException  {
        int len = input.length();
        byte[] retval = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            int b, c;
            b = Character.digit(input.charAt(i), 16);
            c = Character.digit(input.charAt(i + 1), 16);

            // Character.digit can return -1 for a value with the wrong base or that isn't a valid character
            if (b == -1 || c == -1) {
                throw new UdfException(0, "String " + input + "is not a valid encoding");
            }
            retval[i / 2] = (byte)((b << 4) + c);
        }
        return retval;
    }

    public static Subject attempt_login(String principalName, String keycache_hex, ServerInterface srvInterface) throws UdfException {
        try{
            // If the keycache is present, attempt to wire up kerberos
            if(!principalName.isEmpty()){
                if(keycache_hex.isEmpty()){
                    // The vertica kerberos library should supply this in conjunction with kerberos_principal
                    throw new UdfException(0, "Received a kerberos_principal, but did not receive a kerberos_keycache_hex");
                }

                byte [] kerberos_keycache = decode_hex(keycache_hex);

                // Multiplication binds tighter than XOR, so each step computes (31*hash) ^ byte.
                // For the bytes 01 02 this gives 1, then 31 ^ 2 = 29.
                int hash=0;
                for(byte b : kerberos_keycache){
                    hash=31*hash ^ (b & 0xff);
                }

                srvInterface.log("Kerberos keycache: %s, %d bytes, hash: %x", principalName, kerberos_keycache.length, hash);

                // A cache that decodes to no bytes is rejected before any file is created.
                if(kerberos_keycache.length == 0) {
                    throw new UdfException(0, "Could not decode keycache");
                }

                File tmp = File.createTempFile("vertica_tmp", ".cc");
                // Read, write and execute are first cleared for everyone, then read and write are
                // granted back to the owner only. Reversing the order would leave the file open to
                // all users.
                tmp.setReadable(false, false);
                tmp.setWritable(false, false);
                tmp.setExecutable(false, false);
                tmp.setReadable(true, true);
                tmp.setWritable(true, true);
                tmp.setExecutable(false, true);
                // deleteOnExit covers exits where an exception skips the explicit delete below.
                tmp.deleteOnExit();

                FileUtils.writeByteArrayToFile(tmp, kerberos_keycache);
                Subject subject = SecureClientLogin.loginUserWithTktCacheFile(principalName, tmp.getCanonicalPath());

                // The cache file is removed as soon as the login call returns.
                tmp.delete();
                srvInterface.log("Executing as user " + subject.getPrincipals());
                return subject;
            }else{
                srvInterface.log("Kerberos keycache: default user");
                return null;
            }
        }catch(IOException e) {
            // Any IOException from file creation, writing or login is rethrown as UdfException
            // carrying its message.
            throw new UdfException(0, String.format("Error: [%s] ", e.getMessage()));
        }
    }
}
