package pl.renrevan.rogermobilekey2.utils;

/**
 * Keeps the IV of an old .rmk key file: the file's first 16 bytes (32 hex digits) are its shadowed IV.
 */
public class UtilsRogerSign {
    public static byte[] ivKey = new byte[16];

    public static void ShedowIvKey(String shadowedIvInHex) {
        ivKey = Utils.createUnshadowedIVKeyIfDecryption(Utils.hexStringToByteArray(shadowedIvInHex));
    }
}
