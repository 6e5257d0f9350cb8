package pl.renrevan.rogermobilekey2.model;

/**
 * Base64 without line breaks, with the shape of java.util.Base64, on android.util.Base64.
 */
public class Base64 {

    public static Encoder getEncoder() {
        return new Encoder();
    }

    public static Decoder getDecoder() {
        return new Decoder();
    }

    public static class Encoder {
        public byte[] encode(byte[] source) {
            return android.util.Base64.encode(source, android.util.Base64.NO_WRAP);
        }
    }

    public static class Decoder {
        public byte[] decode(byte[] source) {
            return android.util.Base64.decode(source, android.util.Base64.NO_WRAP);
        }

        public byte[] decode(String source) {
            return android.util.Base64.decode(source, android.util.Base64.NO_WRAP);
        }
    }
}
