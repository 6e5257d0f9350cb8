package pl.renrevan.rogermobilekey2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONObject;

public class Utils {
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static final String TAG = "###########RMKv2@@@@@@@@@@@@";
    public static final String logdirectory = "/LOG";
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
    public static int ActivityTimer = 60;
    public static int keyBleActivityTimer = 8;
    public static int keyNfcActivityTimer = 10;
    public static int keyQRActivityTimer = 20;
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
        ivKey[1] -= (byte) ((Constants.ShedowTable[6] & 0xFF) ^ (ivKey[0] & 0xFF));
        ivKey[0] += (byte) (Constants.ShedowTable[7] & 0xFF);
        return ivKey;
    }

    public static byte[] randomIV(String data) {

        byte[] bTable = new byte[16];

        byte[] b2 = data.getBytes();
        int i = b2.length;
        int rest = i % 16;
        new Random().nextBytes(bTable);
        // second byte carries the data length modulo the block size
        bTable[1] = (byte) rest;
        return bTable;
    }

    public static byte[] joinTwoArraysOfBytes(byte[] A, byte[] B) {
        byte[] Rtn = new byte[A.length + B.length];
        System.arraycopy(A, 0, Rtn, 0, A.length);
        System.arraycopy(B, 0, Rtn, A.length, B.length);
        return Rtn;
    }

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

    public static int roundToMultipleOf(int number, int multipleOf) {
        return (number / multipleOf + ((number % multipleOf > 0) ? 1 : 0)) * multipleOf;
    }

    public static String fillStringWithZerosByRightPadUntilNumber(String avals, int number) {
        String n2 = String.format("%1$-" + number + "s", avals);  //put spaces to string
        return n2.replace(' ', '0'); //put zeros instead of spaces
    }

    static void runDefaultKey(Context context, DBHelper db){
        runDefaultKey = true;
        ArrayList<String> array_list = db.getAllIds();
        ArrayList<Key> arrayOfKeys = db.getAllKeys();
        if (arrayOfKeys.size() > 0) {
            for (int i = 0; i < arrayOfKeys.size() ; i++) {
                if (arrayOfKeys.get(i).defaultKey == 1) {
                    if (arrayOfKeys.get(i).typeOfKey.equals(context.getResources().getString(R.string.BLE))) {
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrate for 150 milliseconds
                        if (v != null) v.vibrate(150);
                        String iddb = array_list.get(i);
                        Utils.runFromSensor = true;
                        MainActivity.getInstance().runBleActivityFromSensor(iddb, i, true);
                    } else if (arrayOfKeys.get(i).typeOfKey.equals(context.getResources().getString(R.string.HCE))) {
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrate for 150 milliseconds
                        if (v != null) v.vibrate(150);
                        String iddb = array_list.get(i);
                        Utils.runFromSensor = true;
                        MainActivity.getInstance().runNfcActivityFromSensor(iddb, i, true);
                    } else if (arrayOfKeys.get(i).typeOfKey.equals(context.getResources().getString(R.string.QR))) {
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrate for 150 milliseconds
                        if (v != null) v.vibrate(150);
                        String iddb = array_list.get(i);
                        Utils.runFromSensor = true;
                        MainActivity.getInstance().runQRActivityFromSensor(iddb, i, true);
                    }
                }
            }
        }
    }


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
        boolean isInBackground = true;
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        isInBackground = (myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        return isInBackground;
    }

    public static boolean fileExists(String fname) {
        String root = Environment.getExternalStorageDirectory().getPath();
        File file = new File(root + "/" + fname);
        return file.exists();
    }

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

    public static String hexStringToDecStringX2(String hexString) {
        int i = Integer.parseInt(hexString, 16);
        String avals = String.valueOf(i);
        if (avals.length() < 2)
            avals = "0" + avals;
        return avals;
    }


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

    public static String floatForm(double n) {
        return new DecimalFormat("#.##").format(n);
    }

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
}
