package android.org.apache.commons.codec.binary;

import android.org.apache.commons.codec.DecoderException;

/**
 * Stand-in for the repackaged Apache Commons Codec Hex; hands on to the served commons-codec.
 */
public class Hex {
    public static byte[] decodeHex(char[] data) throws DecoderException {
        try {
            return org.apache.commons.codec.binary.Hex.decodeHex(data);
        } catch (org.apache.commons.codec.DecoderException e) {
            throw new DecoderException(e.getMessage());
        }
    }
}
