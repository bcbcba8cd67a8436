package android.org.apache.commons.codec.digest;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the repackaged Apache Commons Codec DigestUtils; hands on to the served
 * commons-codec.
 */
public class DigestUtils {
    public static byte[] md5(InputStream data) throws IOException {
        return org.apache.commons.codec.digest.DigestUtils.md5(data);
    }
}
