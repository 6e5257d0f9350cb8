/*
 * Encrypts a string with a 16-byte key built from a settings string, exposing the output in
 * encrypted and the outcome in status. One constructor uses AES_QR.encryptQR; the other uses
 * AES_CBC with a caller IV and outputs Base64 of a shadowed IV followed by the ciphertext. Checked
 * crypto exceptions are printed and leave status at -1 and encrypted empty.
 */
package pl.renrevan.rogermobilekey2;

import android.util.Base64;

import pl.renrevan.rogermobilekey2.encryption.AES_CBC;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsStringHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class GenerateREKB {
    public int status = -1; // 0 on success
    public String encrypted = "";   //  encrypted result
    byte[] encryptedBytes;

    public GenerateREKB(String keyFromSettings, String dataToEncryptInString)
    {
        // Key bytes take each character's low 8 bits with whitespace forced to 32, e.g. "ab c"
        // gives 97 98 32 99; positions beyond the helper's result stay 0.
        byte[] keyInBytes = new byte[16];

        String filledOutString = UtilsStringHelper.StringRightTrimWithEmptySpace(keyFromSettings, 16);
        try {
            for (int i = 0; i < filledOutString.toCharArray().length; i++) {
                if (Character.isWhitespace(filledOutString.toCharArray()[i])) {
                    keyInBytes[i] = 32;
                } else {
                    keyInBytes[i] = (byte) filledOutString.toCharArray()[i];
                }
            }


            AES_QR aes = new AES_QR(keyInBytes);


            encrypted = aes.encryptQR(dataToEncryptInString);

            status = 0;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException | InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
	}

    public GenerateREKB(String keyFromSettings, byte[] IV, String dataToEncryptInString)
	{
		byte[] keyInBytes = new byte[16];

        String filledOutString = UtilsStringHelper.StringRightTrimWithEmptySpace(keyFromSettings, 16);
		try {
			for (int i = 0; i < filledOutString.toCharArray().length; i++) {
				if (Character.isWhitespace(filledOutString.toCharArray()[i])) {
					keyInBytes[i] = 32;
				} else {
					keyInBytes[i] = (byte) filledOutString.toCharArray()[i];
				}
			}

	
			AES_CBC aes = new AES_CBC(keyInBytes, IV);

         // getBytes uses the platform default charset, so bytes for non-ASCII input follow the
         // device setting.
         byte [] dataToEncryptInBytes = dataToEncryptInString.getBytes();

		encryptedBytes = aes.encrypt(dataToEncryptInBytes);

		// shadowed IV is prepended to the ciphertext
		byte[] shadowedIVbytes=Utils.createShadowIVKeyIfEncryption(IV);
		// NO_WRAP keeps the Base64 output on a single line without line breaks.
		encrypted = Base64.encodeToString(Utils.joinTwoArraysOfBytes(shadowedIVbytes,encryptedBytes),Base64.NO_WRAP);

			// Reached only when every step succeeded; unchecked exceptions are not caught and
			// leave the constructor.
			status = 0;

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException | InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
    }
}
