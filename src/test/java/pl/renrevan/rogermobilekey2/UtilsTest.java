package pl.renrevan.rogermobilekey2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Right-pads with spaces to 16 characters, so "1234" becomes 16 bytes. A longer password is
     * not cut.
     */
    private static byte[] padded(String password) {
        return String.format("%-16s", password).getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void readsTheIdentifierOfARecordThatGenerateREKBWrote() {
        // Only the IDENT value without its trailing "/N" is expected back.
        String data = "IDENT=4000/8140/123456/N\nMOBID=IMEI356938035643809\nOPT=00\n";
        GenerateREKB rekb = new GenerateREKB("secret", Utils.randomIV(Utils.generateVectorIV(16)), data);
        assertEquals(0, rekb.status);
        assertEquals("4000/8140/123456", Utils.substringFromDecryptedData("REKS=" + rekb.encrypted, padded("secret")));
        // A wrong password yields an empty string rather than an exception.
        assertEquals("", Utils.substringFromDecryptedData("REKS=" + rekb.encrypted, padded("other")));
    }

    @Test
    public void readsAREKCLineOnlyWithTheRightPin() {
        String record = "REKS=QUJDREVGR0hJSktMTU5PUA==";
        GenerateREKB rekc = new GenerateREKB("1234", Utils.randomIV(Utils.generateVectorIV(16)), record);
        assertEquals(record, Utils.decryptCBCData("REKC=" + rekc.encrypted, padded("1234"), StandardCharsets.UTF_8));
        // This only asserts that a wrong pin does not produce a REKS line. The result may still be
        // any text.
        assertFalse(Utils.decryptCBCData("REKC=" + rekc.encrypted, padded("4321"), StandardCharsets.UTF_8).startsWith("REKS="));
    }

    @Test
    public void decryptsTheSessionKeyStoredUnderEachSecretType() {
        Key key = Utils.createNewKey(context, "Door", Utils.defaultColor, "BLE", "", "REKS=x", "sessionkey123", "1");
        // The final "1" gives secret type 1. Its session key is encrypted with the guid kept in
        // the "guidKey" preference.
        assertEquals(1, key.secretType);
        String guid = UtilsApplicationHelper.getPref("guidKey", context);
        assertFalse(guid.isEmpty());
        assertEquals("sessionkey123", Utils.decryptData(guid, key.encryptedSessionsKey));
        // the same guid serves every later key
        Utils.createNewKey(context, "Gate", Utils.defaultColor, "BLE", "", "REKS=x", "k", "1");
        assertEquals(guid, UtilsApplicationHelper.getPref("guidKey", context));

        String imei = "356938035643809";
        String stored = new GenerateREKB(imei, Utils.randomIV(Utils.generateVectorIV(16)), "sessionkey456").encrypted;
        // For secret type 0, the secret comes from the IMEI. Data encrypted with the IMEI as
        // password must decrypt with deviceSecret(context, 0, imei).
        assertEquals("sessionkey456", Utils.decryptData(Utils.deviceSecret(context, 0, imei), stored));
        assertFalse(Utils.decryptData("another phone", stored).equals("sessionkey456"));
    }

    @Test
    public void unshadowingUndoesShadowing() {
        byte[] iv = new byte[16];
        new Random(7).nextBytes(iv);
        // The array is cloned so iv keeps the original bytes even if shadowing works in place.
        byte[] shadowed = Utils.createShadowIVKeyIfEncryption(iv.clone());
        assertFalse(java.util.Arrays.equals(iv, shadowed));
        assertArrayEquals(iv, Utils.createUnshadowedIVKeyIfDecryption(shadowed));
    }

    @Test
    public void readsTheNameAndAddressOfAnAdvertisement() {
        // Each structure starts with a length that counts its type byte and data. The six address
        // bytes are stored in reverse and read back highest first. A zero length ends the record.
        byte[] record = {0x02, 0x01, 0x06,
                0x09, 0x09, 'R', 'o', 'g', 'e', 'r', 'D', 'e', 'v',
                0x08, 0x1B, (byte) 0xFF, (byte) 0xEE, (byte) 0xDD, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA, 0x00,
                0x00};
        assertEquals("RogerDev", Utils.getInfoFromAdvertisementData(record, (byte) 0x09));
        assertEquals("AA:BB:CC:DD:EE:FF", Utils.getInfoFromAdvertisementData(record, (byte) 0x1B));
        assertEquals("", Utils.getInfoFromAdvertisementData(record, (byte) 0xFF));
    }

    @Test
    public void comparesTheSignalWithTheBleRangeSetting() {
        // With no setting, -95 already passes. With "70", -60 passes and -80 fails, so the setting
        // acts as a threshold of -70.
        assertTrue(Utils.rssiGreaterThanBleRange(-95, context));
        UtilsApplicationHelper.putPref("refBLERange", "70", context);
        assertTrue(Utils.rssiGreaterThanBleRange(-60, context));
        assertFalse(Utils.rssiGreaterThanBleRange(-80, context));
    }

    @Test
    public void aFreshDatabaseKeepsTheSecretType() {
        DBHelper database = new DBHelper(context);
        // The last argument is the secret type. It must survive the insert and read.
        database.insertKeyObject("Door", "7", "", "", "", "", "", "", "", "", "", "", "BLE", "", 0, "",
                "", "REKS=", "", "", "", "0", "", "", "", "", "", "", "", 1);
        Key key = database.getAllKeys().get(0);
        assertEquals("Door", key.name);
        assertEquals(1, key.secretType);
    }
}
