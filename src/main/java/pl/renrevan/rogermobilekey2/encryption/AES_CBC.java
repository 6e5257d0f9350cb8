package pl.renrevan.rogermobilekey2.encryption;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsRogerSign;
import pl.renrevan.rogermobilekey2.utils.UtilsStringHelper;

/**
 * AES-128 in CBC mode without padding: data that does not fill the last block is filled with zeros.
 */
public class AES_CBC {
    private static final String TRANSFORMATION = "AES/CBC/NoPadding";
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    private byte[] key;

    public AES_CBC(byte[] key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        encryptCipher = Cipher.getInstance(TRANSFORMATION);
        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
        decryptCipher = Cipher.getInstance(TRANSFORMATION);
        decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
    }

    // Old .rmk files: the key is the text right-padded with spaces, the IV comes from UtilsRogerSign
    public AES_CBC(String key) throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException {
        this.key = UtilsStringHelper.StringRightTrimWithEmptySpace(key, 16).getBytes("UTF-8");
        decryptCipher = Cipher.getInstance(TRANSFORMATION);
    }

    public byte[] encrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        // NoPadding accepts only whole 16-byte blocks, so the input is zero-filled up to the next
        // multiple: 20 bytes become 32, 32 stay 32 and 0 stay 0.
        return encryptCipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
    }

    public byte[] decrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        return decryptCipher.doFinal(data);
    }

    public String decryptHex(String dataInHex) throws Exception {
        // The key-string constructor leaves this cipher uninitialised, so this init must run
        // before decrypt. It also restarts the chain from the fixed IV on every call.
        decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(UtilsRogerSign.ivKey));
        // trim also drops the zero fill, because it removes every char at or below a space.
        return new String(decrypt(Utils.hexStringToByteArray(dataInHex)), "UTF-8").trim();
    }
}
