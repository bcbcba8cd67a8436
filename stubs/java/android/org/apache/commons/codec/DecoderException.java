package android.org.apache.commons.codec;

/**
 * Stand-in for the repackaged Apache Commons Codec exception, which no served artifact holds.
 */
public class DecoderException extends Exception {
    public DecoderException(String message) {
        super(message);
    }
}
