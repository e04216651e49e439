/*
 * Two small helpers used to derive device data and digests.
 */
package i;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PhoneInfo {
    // Reads an Android system property, def when it can't be read
    public static String getProperty(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            // Calls the hidden SystemProperties.get(key, def) reflectively. Any failure, such as
            // the class being absent outside Android, yields def.
            return (String) c.getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    // The lowercase hex MD5 of s
    public static String md5Password(String s) {
        try {
            byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the digest as positive, and %032x keeps leading
            // zeros; a digest starting with byte 0x0f gives "0f…", not "f…".
            return String.format("%032x", new BigInteger(1, b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
