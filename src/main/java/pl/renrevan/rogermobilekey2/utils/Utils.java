/*
 * Holds app-wide state and helpers shared by activities, receivers and services. Static flags,
 * timers and request codes are read and written in place from many places, and only
 * mapOfScanningCounters is a concurrent collection. Byte, hex and string conversions support a
 * 16-byte IV shadowing and its exact inverse, which decryptEnvelope uses to open base64 records
 * made of an IV and AES-CBC data. Per-device secrets produce the encrypted session key stored with
 * each new key and decrypt it again later. Other helpers store option maps as JSON preferences,
 * parse BLE advertisement data, check signal range and permissions, and cache service intents.
 */
package pl.renrevan.rogermobilekey2.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import pl.renrevan.rogermobilekey2.GenerateREKB;
import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.encryption.AES_CBC;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.services.ADLBackgroundService;
import pl.renrevan.rogermobilekey2.services.BackgroundBLEService;
import pl.renrevan.rogermobilekey2.services.BackgroundNFCService;
import pl.renrevan.rogermobilekey2.services.MobileKeyService;
import pl.renrevan.rogermobilekey2.ssce.RogerLSAuth;

public class Utils {
    /**
     * Lookup table for bytesToHex. A nibble value 0 to 15 indexes its uppercase hex digit.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static final String TAG = "###########RMKv2@@@@@@@@@@@@";
    public static final String logdirectory = "/LOG";
    /**
     * Request codes passed with enable and permission requests so the result callback can tell
     * which request answered. All ten values here are distinct, and a new one must not reuse any
     * of them.
     */
    public static final int REQUEST_ENABLE_BT_MAINACTIVITY = 1;
    public static final int REQUEST_ENABLE_BT_TO_KEYBLEACTIVITY = 2;
    public static final int REQUEST_ENABLE_BT_TO_NFC = 3;
    public static final int LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY = 5;
    public static final int LOCATION_REQUEST_WHEN_ASSIGNING_BLE_DEVICE = 6;
    public static final int NFC_REQUEST_WHEN_SELECTING_NFC_KEY = 7;
    public static final int BEAM_REQUEST_WHEN_SELECTING_NFC_KEY = 8;
    public static final int READ_PHONE_STATE_REQUEST_CODE = 4;
    public static final int RECORD_REQUEST_CODE = 101;
    public static final int RECORD_REQUEST_CODE_2 = 102;

    public static final boolean debug = true;
    public static String loginOption = "";
    public static String encryptionPasswordBLENFC = "";
    public static String encryptionPasswordQR = "";
    public static String shakeSensitivity = "";
    public static boolean mobileKeyServiceIsLocked = false;
    public static boolean deviceIsLocked = false;
	public static boolean deviceIsInLandscape = false;
    /**
     * Seconds. sessionTimeout is computed from this once, when the class initialises, so changing
     * ActivityTimer later does not change sessionTimeout.
     */
    public static int ActivityTimer = 60;
    public static int keyBleActivityTimer = 8;
    public static int keyNfcActivityTimer = 10;
    public static int keyQRActivityTimer = 20;
    /**
     * Default validity window copied into every key built by createNewKey.
     */
    public static String validFrom = "1990-01-01 00:00:01";
    public static String validTo = "2020-12-31 23:59:59";
    public static boolean notificationSet = false;
    public static long startTime = 0;
    public static long endTime = 0;
    public static String fileName = "rmk_debug.txt";
    public static boolean closeMainActivity = false;
    public static boolean runDefaultKey = false;
    public static boolean blockGestures = false;
    public static boolean nfcIsRunning = false;
    public static boolean settingsGoesFromMainActivity = false;
    public static boolean settingsGoesFromOnPause = false;
    public static boolean onBackPressedInSettings = false;
    public static boolean onBackPressedInNfc = false;
    public static boolean onBackPressedInBle = false;
    public static boolean onBackPressedInQR = false;
	public static boolean runFromSensor = false;
    public static boolean runqrFromSensor = true;
    public static boolean finishWhenKeyExecuted = false;
    public static boolean blockShake = false;
    public static boolean nofirstrun = true;
    public static String soundplay = "";
    /**
     * Maps a language code to the labels of the motion-based login options. loadLoginOptionsMap
     * appends these after the unlock option only on devices with an accelerometer.
     */
    public static HashMap<String, ArrayList<String>> loginOptionsMap = new HashMap<String, ArrayList<String>>() {{
    put("pl", new ArrayList<String>() {{
    add("Obrót");
    add("Potrząśnięcie");
    }});
    put("en", new ArrayList<String>() {{
    add("Rotate");
    add("Shake");
    }});
    }};
    /**
     * Maps a language code to the shake sensitivity labels, ordered from smallest to largest.
     */
    public static HashMap<String, ArrayList<String>> shakeSensitivityOptionsMap = new HashMap<String, ArrayList<String>>() {{
    put("pl", new ArrayList<String>() {{
    add("Mała");
    add("Średnia");
    add("Duża");
    }});
    put("en", new ArrayList<String>() {{
    add("Small");
    add("Medium");
    add("Big");
    }});
    }};
    public static boolean userIsHoldingFingerOnTheScreen = false;
    public static boolean movementDetected = false;
    public static boolean keyWasMoving = false;
	public static boolean t = false;
    public static boolean ignorevalidkey = true;
    public static boolean auto = true;
    public static String peripheralServiceUUID = "fc7178bb-e580-4c27-a255-0808a129e1f6";
    public static boolean sensorManagerRegistered = false;

    public static final String CHANNEL_ID = "RogerMobileKeyChannel";
    public static final String CLOSE_NOTIFICATION_ACTION = "CloseNotificationAction";
    public static final String CLOSE_NFC_NOTIFICATION_ACTION = "CloseNfcNotificationAction";
    public static final String NFC_BROADCAST_ACTION = "NfcBroadcast";
    public static final String NFC_FINISH_ACTIVITY = "FinishActivity";
    // ADL2 lock: the clear connect request and the first encrypted acknowledgement
    public static final byte[] CONNECT_MESSAGE = "CONNECT\r\n".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] OK_MESSAGE = "OK\r\n".getBytes(StandardCharsets.US_ASCII);
    public static final String communicationEncryptionKeyDefault = "";
    public static final String defaultColor = "#005198";
    public static final int sdk29 = Build.VERSION_CODES.Q;
    public static final int keyValueMaxValue = 8;
    public static int backgroundBLEServiceTimer = 20;
    public static int backgroundNFCServiceTimer = 20;
    public static int bleScanPeriod = 4000;
    /**
     * Milliseconds. With the default ActivityTimer of 60 this is 60000, and sessionTimeoutExceeded
     * compares elapsed time against it.
     */
    public static int sessionTimeout = ActivityTimer * 1000;
    public static byte[] decryptedUserKeyInBytes = new byte[16];
    public static String bluetoothMethod = "";
    public static String sessionsKey = "";
    /**
     * Start of the current session. While null, sessionTimeoutExceeded reports the session as
     * expired.
     */
    public static Date sessionDate;
    public static boolean accelerometerChecked = false;
    public static boolean backgroundLoggingInProgress = false;
    public static boolean backgroundBLEServiceBinded = false;
    public static boolean backgroundNFCServiceBinded = false;
    public static boolean backgroundADLServiceBinded = false;
    public static boolean closeBackgroundBLEServiceTimerIsActive = false;
    public static boolean closeBackgroundNFCServiceTimerIsActive = false;
    public static boolean cameraGoesFromMainActivity = false;
    public static boolean nfcGoesFromMainActivity = false;
    public static boolean runActivityFromWidget = false;
    public static int disconnectionCounter = 0;
    /**
     * A ConcurrentHashMap, so it tolerates access from several threads, unlike the plain static
     * fields around it.
     */
    public static Map<String, Integer> mapOfScanningCounters = new ConcurrentHashMap<>();
    /**
     * Cached service intents. Each getter below returns null until the matching set method has run
     * at least once.
     */
    private static Intent nfcBackgroundIntentService;
    private static Intent bleBackgroundIntentService;
    private static Intent adlBackgroundIntentService;

    public static boolean isNotificationSet() {
        return notificationSet;
    }

    public static void setNotificationSet(boolean notificationSet) {
        Utils.notificationSet = notificationSet;
    }

    public static String getSettingsLoginOption() {
        return loginOption;
    }

    public static void setSettingsLoginOption(String loginOption) {
        Utils.loginOption = loginOption;
    }

    public static String getSettingsEncryptionPasswordBLENFC() {
        return encryptionPasswordBLENFC;
    }

    public static void setSettingsEncryptionPasswordBLENFC(String EncryptionPassword) {
        Utils.encryptionPasswordBLENFC = EncryptionPassword;
    }

    public static String getSettingsEncryptionPasswordQR() {
        return encryptionPasswordQR;
    }

    public static void setSettingsEncryptionPasswordQR(String EncryptionPassword) {
        Utils.encryptionPasswordQR = EncryptionPassword;
    }

    public static String getSettingsShakeSensitivity() {
        return shakeSensitivity;
    }

    public static void setSettingsShakeSensitivity(String shakeSensitivity) {
        Utils.shakeSensitivity = shakeSensitivity;
    }

    /**
     * Mixes the 16-byte IV in place and returns the same array, so the array needs at least 16
     * bytes. Each byte is changed using only bytes with a lower index and table values, and the
     * steps run from index 15 down to 0. Every step therefore reads the lower bytes before they
     * are changed, which is what lets createUnshadowedIVKeyIfDecryption undo it by running forward
     * from index 0.
     */
    public static byte[] createShadowIVKeyIfEncryption(byte[] ivKey) {
        // Shadow IV Key
        ivKey[15] ^= (byte) ((ivKey[6] & 0xFF) ^ (ivKey[11] & 0xFF) ^ (ivKey[14] & 0xFF));
        ivKey[14] ^= (byte) ((ivKey[7] & 0xFF) ^ (Constants.ShedowTable[0] & 0xFF));
        ivKey[13] ^= (byte) (ivKey[6] & 0xFF);
        ivKey[12] ^= (byte) (ivKey[5] & 0xFF);
        ivKey[11] ^= (byte) (ivKey[4] & 0xFF);
        ivKey[10] ^= (byte) (ivKey[3] & 0xFF);
        ivKey[9] ^= (byte) (ivKey[2] & 0xFF);
        ivKey[8] ^= (byte) ((ivKey[4] & 0xFF) ^ (ivKey[1] & 0xFF));
        ivKey[7] ^= (byte) (Constants.ShedowTable[3] & 0xFF);
        ivKey[6] ^= (byte) (Constants.ShedowTable[4] & 0xFF);
        ivKey[5] ^= (byte) ((ivKey[0] & 0xFF) ^ (Constants.ShedowTable[2] & 0xFF));
        ivKey[4] ^= (byte) ((ivKey[1] & 0xFF) ^ (Constants.ShedowTable[1]));
        ivKey[3] ^= (byte) (Constants.ShedowTable[5] & 0xFF);
        ivKey[2] ^= (byte) (Constants.ShedowTable[8] & 0xFF);
        // Byte arithmetic wraps modulo 256, so the += on the decrypt side undoes this -= exactly.
        // The same holds for the += on index 0 and its matching -=.
        ivKey[1] -= (byte) ((Constants.ShedowTable[6] & 0xFF) ^ (ivKey[0] & 0xFF));
        ivKey[0] += (byte) (Constants.ShedowTable[7] & 0xFF);
        return ivKey;
    }

    /**
     * Fills 16 bytes from java.util.Random, then overwrites byte 1 with the byte length of data
     * modulo 16. For a 20-byte string rest is 4. encryptData passes the 16 ASCII characters from
     * generateVectorIV(16), so in that path byte 1 is 0.
     */
    public static byte[] randomIV(String data) {

        byte[] bTable = new byte[16];

        int rest = data.getBytes().length % 16;
        new Random().nextBytes(bTable);
        // second byte carries the data length modulo the block size
        bTable[1] = (byte) rest;
        return bTable;
    }

    /**
     * Result holds A's bytes followed by B's, with length A.length + B.length. A null argument
     * throws NullPointerException.
     */
    public static byte[] joinTwoArraysOfBytes(byte[] A, byte[] B) {
        byte[] Rtn = new byte[A.length + B.length];
        System.arraycopy(A, 0, Rtn, 0, A.length);
        System.arraycopy(B, 0, Rtn, A.length, B.length);
        return Rtn;
    }

    /**
     * Picks length characters uniformly from the dictionary. Zero or a negative length gives an
     * empty string.
     */
    public static String generateVectorIV(int length) {
        StringBuilder result = new StringBuilder();
        Random rand = new Random();
        final String dictionary = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJLMNOPQRSTUVWXYZ1234567890!@#$%^&*()_+";
        while (length > 0) {
            result.append(dictionary.charAt(rand.nextInt(dictionary.length())));
            length--;
        }
        return result.toString();
    }

    /**
     * Returns the element with the smallest absolute value, keeping its sign. On a tie the earlier
     * element wins because the comparison is strict, so {5, -3, 3} gives -3. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int findClosestToZero(int[] data) {
        int diff = data[0], min = Math.abs(diff);
        for (int i = 1; i < data.length; i++) {
            int nextDiff = Math.abs(data[i]);
            if (nextDiff < min) { // compare with previous diff (lower no. closer to zero)
                diff = data[i];
                min = nextDiff;
            }
        }
        return diff;
    }

    /**
     * Rounds a positive number up to the next multiple. For example 17 and 16 give (1 + 1) * 16 =
     * 32, while 32 gives 32. A negative number moves toward zero, because its remainder is never
     * above 0: -5 and 16 give 0. A multipleOf of 0 throws ArithmeticException.
     */
    public static int roundToMultipleOf(int number, int multipleOf) {
        return (number / multipleOf + ((number % multipleOf > 0) ? 1 : 0)) * multipleOf;
    }

    /**
     * Right-pads with spaces to the given width and then turns every space into '0', including
     * spaces already in text. "AB" with 5 gives "AB000", and "A B" with 4 gives "A0B0". Longer
     * text is not cut.
     */
    public static String fillStringWithZerosByRightPadUntilNumber(String text, int number) {
        String padded = String.format("%1$-" + number + "s", text);  //put spaces to string
        return padded.replace(' ', '0'); //put zeros instead of spaces
    }

    /**
     * The flag is set before the call, so it is already true while runKeyBackgroundService runs.
     */
    public static void runDefaultKey(Context context, DBHelper db){
        runDefaultKey = true;
        MobileKeyService.getInstance().runKeyBackgroundService(db, context);
    }


    /**
     * Matches by fully qualified class name against each service that ActivityManager reports as
     * running.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //check if app is in the background
    public static boolean isInBackground() {
        // getMyMemoryState fills in this process's importance. Any level other than
        // IMPORTANCE_FOREGROUND, visible included, counts as background.
        boolean isInBackground = true;
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        isInBackground = (myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        return isInBackground;
    }

    public static boolean fileExists(String fname) {
        String root = Environment.getExternalStorageDirectory().getPath();
        // fname is taken relative to the root of external storage.
        File file = new File(root + "/" + fname);
        return file.exists();
    }

    /**
     * True when either the network or the GPS provider is on, and always true on the two board
     * models named below, whatever their provider state.
     */
    public static boolean isLocationProviderEnabled(LocationManager locationManager) {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || Build.MODEL.equals("UDOONEO-MX6SX") // UDOO boards are treated as having location enabled
                || Build.MODEL.equals("UDOO-MX6DQ"); // UDOO boards are treated as having location enabled
    }

    public static boolean isNfcProviderEnabled(NfcManager nfcManager) {
        NfcAdapter mAdapter = nfcManager.getDefaultAdapter();
        return (mAdapter != null) && (mAdapter.isEnabled());
    }


    public static boolean isBeamProviderEnabled(NfcManager nfcManager) {
        NfcAdapter mAdapter = nfcManager.getDefaultAdapter();
        return (mAdapter != null) && (mAdapter.isNdefPushEnabled());
    }

    /**
     * Stores the whole map as one JSON string under "map" in the LoginOptionMap preferences,
     * replacing any earlier map. The remove is applied as its own edit before the new string is
     * put and applied.
     */
    public static void saveLoginOptionMap(HashMap<String, String> inputMap, Context context) {
        SharedPreferences pSharedPref = context.getSharedPreferences("LoginOptionMap", Context.MODE_PRIVATE);
        if (pSharedPref != null) {
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.remove("map").apply();
            editor.putString("map", jsonString);
            editor.apply();
        }
    }

    /**
     * A missing entry defaults to "{}" and gives an empty map. If a value is not a string, the
     * cast throws and the exception is caught, so the entries read up to that point are still
     * returned.
     */
    public static HashMap<String, String> loadLoginOptionMap(Context context) {
        HashMap<String, String> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = context.getSharedPreferences("LoginOptionMap", Context.MODE_PRIVATE);
        try {
            if (pSharedPref != null) {
                String jsonString = pSharedPref.getString("map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String k = keysItr.next();
                    String v = (String) jsonObject.get(k);
                    outputMap.put(k, v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputMap;
    }

    /**
     * Same storage scheme as saveLoginOptionMap, but in the ShakeSensitivityMap preferences file.
     */
    public static void saveShakeSensitivityMap(HashMap<String, String> inputMap, Context context) {
        SharedPreferences pSharedPref = context.getSharedPreferences("ShakeSensitivityMap", Context.MODE_PRIVATE);
        if (pSharedPref != null) {
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.remove("map").apply();
            editor.putString("map", jsonString);
            editor.apply();
        }
    }

    /**
     * Reads what saveShakeSensitivityMap wrote. An absent map gives an empty result, and a
     * non-string value stops the loop, leaving the entries read so far.
     */
    public static HashMap<String, String> loadShakeSensitivityMap(Context context) {
        HashMap<String, String> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = context.getSharedPreferences("ShakeSensitivityMap", Context.MODE_PRIVATE);
        try {
            if (pSharedPref != null) {
                String jsonString = pSharedPref.getString("map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String k = keysItr.next();
                    String v = (String) jsonObject.get(k);
                    outputMap.put(k, v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputMap;
    }

    /**
     * Builds uppercase hex without leading zeros by taking remainders of 16 from the lowest digit
     * up. 255 gives 'F', then 15 gives 'F', so the result is "FF". 0 returns "0", and a negative
     * input skips the loop and returns "".
     */
    public static String decimal2hex(int d) {
        String digits = "0123456789ABCDEF";
        if (d == 0) return "0";
        String hex = "";
        while (d > 0) {
            int digit = d % 16;
            hex = digits.charAt(digit) + hex;
            d = d / 16;
        }
        return hex;
    }

    /**
     * Parses base 16 and pads the decimal form to at least two digits: "0A" gives "10", "5" gives
     * "05", "FF" gives "255". Non-hex input throws NumberFormatException.
     */
    public static String hexStringToDecStringX2(String hexString) {
        String decimal = String.valueOf(Integer.parseInt(hexString, 16));
        if (decimal.length() < 2)
            decimal = "0" + decimal;
        return decimal;
    }


    /**
     * Each UTF-16 code unit becomes one int, so a character outside the basic plane gives two
     * entries. An empty string gives an empty array.
     */
    public static int[] StringToIntArray(String tekst) {
        int[] x = new int[tekst.length()];
        if (tekst.length() > 0) {
            for (int i = 0; i < tekst.length(); i++) {
                // Take a character from a string
                char c = tekst.charAt(i);

                // Write to an array a character changed to a number (character code)
                x[i] = (int) c;
            }
        }
        return x;
    }

    /**
     * At most two decimals, with trailing zeros dropped: 3.14159 gives "3.14" and 2.0 gives "2".
     * DecimalFormat rounds half-even by default and uses the default locale's decimal separator.
     */
    public static String floatForm(double n) {
        return new DecimalFormat("#.##").format(n);
    }

    /**
     * Reads an asset and joins its lines with the line breaks removed. Any failure is swallowed,
     * and whatever was read before it, possibly "", is returned.
     */
    public static String ReadFromFile(String fzip, Context context) {

        InputStream is;

        BufferedReader br;
        is = null;
        br = null;
        String str;
        StringBuilder buf;
        buf = new StringBuilder();
        try {
            is = context.getResources().getAssets().open(fzip, AssetManager.ACCESS_RANDOM);
            InputStreamReader isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            while ((str = br.readLine()) != null) {
                buf.append(str);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                if (is != null) is.close();
                if (br != null) br.close();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return buf.toString();
    }

    /**
     * Unlike ReadFromFile, this keeps line breaks, reads from a file path rather than assets, and
     * lets I/O errors propagate to the caller.
     */
    public static String loadFileAsString(String filePath)
            throws IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(
                new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }


    /**
     * Each byte becomes two uppercase hex digits followed by a space, including after the last
     * byte. {0x0A, (byte) 0xFF} gives "0A FF ", and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        String h = "";
        for (int i = 0; i < hexChars.length - 1; i++) {
            h += hexChars[i];
            h += hexChars[i + 1] + " ";
            i++;
        }
        return h;
    }

    public static String getBluetoothMethod() {
        return bluetoothMethod;
    }

    public static void setBluetoothMethod(String bluetoothMethod) {
        // null is stored as "", so getBluetoothMethod never returns null after this setter runs.
        Utils.bluetoothMethod = bluetoothMethod == null ? "" : bluetoothMethod;
    }

    public static void setSessionsKey(String sessionsKey) {
        Utils.sessionsKey = sessionsKey;
    }

    /**
     * Restores index 0 first. Each later step then works from lower bytes that are already back to
     * their original values, which are the same values the shadowing step read. Changing the order
     * of either method breaks the round trip.
     */
    public static byte[] createUnshadowedIVKeyIfDecryption(byte[] ivKey) {
        // Undo createShadowIVKeyIfEncryption step by step, from its last step to its first
        ivKey[0] -= (byte) (Constants.ShedowTable[7] & 0xFF);
        ivKey[1] += (byte) ((Constants.ShedowTable[6] & 0xFF) ^ (ivKey[0] & 0xFF));
        ivKey[2] ^= (byte) (Constants.ShedowTable[8] & 0xFF);
        ivKey[3] ^= (byte) (Constants.ShedowTable[5] & 0xFF);
        ivKey[4] ^= (byte) ((ivKey[1] & 0xFF) ^ (Constants.ShedowTable[1]));
        ivKey[5] ^= (byte) ((ivKey[0] & 0xFF) ^ (Constants.ShedowTable[2] & 0xFF));
        ivKey[6] ^= (byte) (Constants.ShedowTable[4] & 0xFF);
        ivKey[7] ^= (byte) (Constants.ShedowTable[3] & 0xFF);
        ivKey[8] ^= (byte) ((ivKey[4] & 0xFF) ^ (ivKey[1] & 0xFF));
        ivKey[9] ^= (byte) (ivKey[2] & 0xFF);
        ivKey[10] ^= (byte) (ivKey[3] & 0xFF);
        ivKey[11] ^= (byte) (ivKey[4] & 0xFF);
        ivKey[12] ^= (byte) (ivKey[5] & 0xFF);
        ivKey[13] ^= (byte) (ivKey[6] & 0xFF);
        ivKey[14] ^= (byte) ((ivKey[7] & 0xFF) ^ (Constants.ShedowTable[0] & 0xFF));
        ivKey[15] ^= (byte) ((ivKey[6] & 0xFF) ^ (ivKey[11] & 0xFF) ^ (ivKey[14] & 0xFF));
        return ivKey;
    }

    public static byte[] merge(byte[] first, byte[] second) {
        return joinTwoArraysOfBytes(first, second);
    }

    public static boolean isEmptyString(String string) {
        return UtilsStringHelper.isEmptyString(string);
    }

    public static byte[] hexStringToByteArray(String hex) {
        return RogerLSAuth.hexStringToByteArray(hex);
    }

    /**
     * Returns exactly length bytes: source's bytes, cut off or filled out with character. {1, 2}
     * with 0x20 and 4 gives {1, 2, 0x20, 0x20}.
     */
    public static byte[] ByteArrayRightTrimWithAnyCharacter(byte[] source, byte character, int length) {
        byte[] result = new byte[length];
        Arrays.fill(result, character);
        System.arraycopy(source, 0, result, 0, Math.min(source.length, length));
        return result;
    }

    // A password or a secret as the 16 bytes of an AES-128 key, cut or filled with spaces
    private static byte[] keyFromSecret(String secret) {
        // A null secret is treated as an empty one.
        return UtilsStringHelper.StringRightTrimWithEmptySpace(secret == null ? "" : secret, 16).getBytes(StandardCharsets.UTF_8);
    }

    // Base64 of the shadowed IV followed by the AES-CBC data, as GenerateREKB writes it
    private static byte[] decryptEnvelope(String base64, byte[] key) throws Exception {
        // The first 16 bytes are the shadowed IV and the rest is the ciphertext. The key is cut or
        // zero-filled to 16 bytes by Arrays.copyOf. An envelope shorter than 16 bytes makes
        // copyOfRange throw, which every caller catches.
        byte[] envelope = Base64.decode(base64, Base64.NO_WRAP);
        // copyOfRange makes a new array, so undoing the shadowing in place leaves the envelope
        // untouched.
        byte[] iv = createUnshadowedIVKeyIfDecryption(Arrays.copyOfRange(envelope, 0, 16));
        byte[] plain = new AES_CBC(Arrays.copyOf(key, 16), iv).decrypt(Arrays.copyOfRange(envelope, 16, envelope.length));
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) end--;
        return Arrays.copyOf(plain, end);
    }

    /**
     * Skips the first 5 characters of the record, decrypts the rest, finds the text after "IDENT="
     * up to the next newline, and returns its first three slash-separated fields. "IDENT=A/B/C/D"
     * gives "A/B/C". A missing marker returns "". Fewer than three fields, or any decryption
     * error, is caught and also returns "".
     */
    public static String substringFromDecryptedData(String encryptedRecord, byte[] key) {
        try {
            String plain = new String(decryptEnvelope(encryptedRecord.substring(5), key), StandardCharsets.UTF_8);
            if (!plain.contains("IDENT=")) {
                return "";
            }
            String ident = plain.substring(plain.indexOf("IDENT=") + 6).split("\n")[0];
            String[] parts = ident.split("/");
            return parts[0] + "/" + parts[1] + "/" + parts[2];
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same 5-character skip as substringFromDecryptedData, but returns the whole plaintext decoded
     * with the caller's charset. pin is used as the key, cut or zero-filled to 16 bytes.
     */
    public static String decryptCBCData(String encryptedLine, byte[] pin, Charset charset) {
        try {
            return new String(decryptEnvelope(encryptedLine.substring(5), pin), charset);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Stores a value under the device's secret; decryptData reads it back
    private static String encryptData(String secret, String data) {
        // The IV comes from randomIV over 16 ASCII characters, so its byte 1 is 0.
        return new GenerateREKB(secret, randomIV(generateVectorIV(16)), data).encrypted;
    }

    /**
     * Unlike the two record decoders above, this expects no 5-character prefix. Any failure
     * returns "".
     */
    public static String decryptData(String secret, String encryptedData) {
        try {
            return new String(decryptEnvelope(encryptedData, keyFromSecret(secret)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // The secret a key of the given secretType is stored under on this device
    public static String deviceSecret(Context context, int secretType, String imei) {
        if (secretType == 1) {
            String guid = UtilsApplicationHelper.getPref("guidKey", context);
            if (isEmptyString(guid)) {
                guid = UUID.randomUUID().toString();
                UtilsApplicationHelper.putPref("guidKey", guid, context);
            }
            return guid;
        }
        if (!isEmptyString(imei)) {
            return imei;
        }
        return !Objects.equals(Build.SERIAL, "unknown") ? Build.SERIAL
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // A key's session key as the 16 bytes of its ADL2 lock's AES key
    public static byte[] sessionsKeyInBytes(Context context, int secretType, String imei, String encryptedSessionsKey) {
        // Reverses the storage step in createNewKey. The same secretType and imei must be given
        // that were used when the session key was encrypted, or decryption does not recover it.
        return keyFromSecret(decryptData(deviceSecret(context, secretType, imei), encryptedSessionsKey));
    }

    public static Key createNewKey(Context context, String name, String color, String typeOfKey, String macAddress,
                                   String encryptedData, String sessionKey, String flag) {
        // The timestamp uses the default locale and time zone.
        String creationDate = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss").format(new Date());
        // The session key is stored only in encrypted form, under the type 1 device secret, and
        // can be read back with sessionsKeyInBytes using secretType 1.
        String encryptedSessionsKey = encryptData(deviceSecret(context, 1, null), sessionKey);
        return new Key(name, "", "", "", creationDate, validFrom, validTo, "", "", "", "", "",
                typeOfKey, "", 0, getSettingsEncryptionPasswordBLENFC(), "", encryptedData, macAddress == null ? "" : macAddress,
                "", encryptedSessionsKey, "0", "", color, flag, "", "", "", "", 1);
    }

    /**
     * Returns the 32-byte SHA-256 digest of the input, or an empty array if the digest cannot be
     * created.
     */
    public static byte[] convertBytesToSignature(byte[] signedPart) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(signedPart);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Walks BLE advertisement structures, each made of a length byte, a type byte and length-1
     * data bytes. It stops at a zero or negative length byte, at the end of the record, or when a
     * structure would run past the end, and returns "" when the type is not found. {0x03, 0x09,
     * 'A', 'B', 0x00} with type 0x09 gives "AB".
     */
    public static String getInfoFromAdvertisementData(byte[] scanRecord, byte adType) {
        int i = 0;
        while (scanRecord != null && i < scanRecord.length && scanRecord[i] > 0) {
            int length = scanRecord[i] & 0xFF;
            if (i + length >= scanRecord.length) break;
            if (scanRecord[i + 1] == adType) {
                byte[] data = Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
                // Type 0x1B carries the LE device address in little-endian order, so its first six
                // data bytes are written in reverse as a colon-separated MAC.
                if (adType == 0x1B) {
                    StringBuilder address = new StringBuilder();
                    for (int j = 5; j >= 0; j--) {
                        address.append(String.format("%02X", data[j])).append(j > 0 ? ":" : "");
                    }
                    return address.toString();
                }
                return new String(data, StandardCharsets.UTF_8);
            }
            i += length + 1;
        }
        return "";
    }

    /**
     * The stored range is read without its sign, so "70" and "-70" both set the threshold at -70:
     * an rssi of -65 passes and -75 fails. An empty setting accepts any signal, and a non-numeric
     * one throws NumberFormatException.
     */
    public static boolean rssiGreaterThanBleRange(int rssi, Context context) {
        String range = UtilsApplicationHelper.getPref("refBLERange", context).trim();
        if (isEmptyString(range)) {
            return true;
        }
        return rssi >= -Math.abs(Integer.parseInt(range));
    }

    public static String formatStringToMAC(String address) {
        // Inserts a colon after every two characters except the last pair: "AABBCCDDEEFF" gives
        // "AA:BB:CC:DD:EE:FF". An odd length leaves a single character at the end, so "ABC" gives
        // "AB:C".
        return address.replaceAll("(.{2})(?!$)", "$1:");
    }

    public static boolean sessionTimeoutExceeded(Date now) {
        // Expired only when strictly more than sessionTimeout milliseconds have passed since
        // sessionDate, or when no session has been started.
        return sessionDate == null || now.getTime() - sessionDate.getTime() > sessionTimeout;
    }

    /**
     * title is a string resource id. The built-in title is hidden and replaced by a centred custom
     * TextView. A null action bar leaves the screen unchanged.
     */
    public static void centerActionBar(Activity activity, ActionBar actionBar, boolean showIcon, int title) {
        if (actionBar == null) {
            return;
        }
        TextView titleView = new TextView(actionBar.getThemedContext());
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(showIcon);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(titleView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static void styleTextView(TextView textView, String text) {
        textView.setText(text);
        textView.setTypeface(null, android.graphics.Typeface.BOLD);
    }

    public static LinearLayout.LayoutParams getLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static final String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.NFC
    };

    /**
     * Returns false at the first of the four required permissions that is not granted, and true
     * only when all of them are.
     */
    public static boolean checkPermissions(Context context) {
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Without an activity to ask from, the user is sent to the app's start, which asks for them
    public static void showRequestPermissionWindow(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean checkCameraPermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void showRequestCameraPermissionWindow(Activity activity) {
        // The activity's permission result callback must check for RECORD_REQUEST_CODE_2 to
        // recognise this request.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, RECORD_REQUEST_CODE_2);
    }

    /**
     * Each call builds and caches a new intent, so getNfcBackgroundIntentService returns the one
     * from the latest call. The BLE and ADL pairs below work the same way.
     */
    public static Intent setNfcBackgroundIntentService(Context context) {
        nfcBackgroundIntentService = new Intent(context, BackgroundNFCService.class);
        return nfcBackgroundIntentService;
    }

    public static Intent getNfcBackgroundIntentService() {
        return nfcBackgroundIntentService;
    }

    public static Intent setBleBackgroundIntentService(Context context) {
        bleBackgroundIntentService = new Intent(context, BackgroundBLEService.class);
        return bleBackgroundIntentService;
    }

    public static Intent getBleBackgroundIntentService() {
        return bleBackgroundIntentService;
    }

    public static Intent setADLBackgroundIntentService(Context context) {
        adlBackgroundIntentService = new Intent(context, ADLBackgroundService.class);
        return adlBackgroundIntentService;
    }

    public static Intent getADLBackgroundIntentService() {
        return adlBackgroundIntentService;
    }

    /**
     * Builds fresh lists on every call, so addAll copies the motion options into them and never
     * changes the static loginOptionsMap. The unlock option always comes first: with an
     * accelerometer, "en" gives [After the device is unlocked, Rotate, Shake].
     */
    public static HashMap<String, ArrayList<String>> loadLoginOptionsMap(boolean deviceHasAccelerometer) {
        HashMap<String, ArrayList<String>> options = new HashMap<>();
        options.put("pl", new ArrayList<>(Arrays.asList("Po odblokowaniu urządzenia")));
        options.put("en", new ArrayList<>(Arrays.asList("After the device is unlocked")));
        if (deviceHasAccelerometer) {
            options.get("pl").addAll(loginOptionsMap.get("pl"));
            options.get("en").addAll(loginOptionsMap.get("en"));
        }
        return options;
    }
}
