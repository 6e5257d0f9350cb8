/*
 * Builds one AES_CBC instance in the constructor from the given key, and each encryptQR call
 * reuses it to turn UTF-8 text into a single-line Base64 string.
 */
package pl.renrevan.rogermobilekey2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pl.renrevan.rogermobilekey2.encryption.AES_CBC;

/**
 * Encrypts a QR key's text with the 16-byte QR password: AES-128-CBC with a zero IV, in Base64.
 */
public class AES_QR {
    private final AES_CBC aes;

    public AES_QR(byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        aes = new AES_CBC(key, new byte[16]);
    }

    public String encryptQR(String text) throws BadPaddingException, IllegalBlockSizeException {
        // NO_WRAP leaves out the line breaks that Base64.DEFAULT would insert every 76 characters.
        return Base64.encodeToString(aes.encrypt(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
