/*
 * Runs a short-lived Android service that finds a nearby access device over Bluetooth LE, connects
 * to it through ADLBluetoothLeService and logs the user in with a decrypted PIN. A scan either
 * tracks the strongest device whose name passes a filter or waits for one exact address, and after
 * Utils.bleScanPeriod the service binds the GATT service for the chosen device. Local GATT
 * broadcasts then drive the exchange: a plain connect message, an encrypted OK message, an
 * encrypted LOGIN request, and a LOGIN or Err reply that is shown as a toast before disconnecting.
 * Encrypted messages use AES_CBC with a running IV in IVtemp, taken from the last reply or the
 * last request sent. A once-per-second tick thread stops the service when the session ends or goes
 * idle, and a ConnectionTimer thread resets the IV when a reply is more than 2.5 seconds late.
 */
package pl.renrevan.rogermobilekey2.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.encryption.AES_CBC;
import pl.renrevan.rogermobilekey2.listeners.PeripheralServiceListener;
import pl.renrevan.rogermobilekey2.model.Device;
import pl.renrevan.rogermobilekey2.ssce.RogerLSAuth;
import pl.renrevan.rogermobilekey2.ssce.SimpleSmartCardEmulator;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

public class ADLBackgroundService extends Service {

    private static final String TAG = "ADLBackgroundService";

    /**
     * Selects the source of the key that decrypts the PIN: 0 uses a device identifier and 1 uses
     * the stored guidKey preference. Any other value skips PIN decryption, so decryptedPINValue
     * keeps whatever it held before.
     */
    public static int secretType = 0;

    /**
     * When true, the "connecting with" toasts naming the chosen device are shown. It has no other
     * effect in this class.
     */
    public static boolean fileExistsFromMainActivity;

    /**
     * Static inputs that onBind, onStartCommand and the BackgroundBLEAction receiver read each
     * time they rebuild a session: the encrypted PIN, the encrypted session key, the key type that
     * picks the name filter, the target address, and an identifier that replaces the device serial
     * when not empty. The target address may be empty (strongest device wins), contain "#;" (exact
     * address only, first two characters dropped) or be a plain address (both checks).
     */
    public static String encryptedDataFromMainActivity = "";
    public static String encryptedSessionsKeyFromMainActivity = "";
    public static String typeOfKey = "";
    public static String macAddressFromMainActivity = "";
    public static String imeiFromMainActivity = "";


    /**
     * Scan callback that forwards every result to scanFunctionality. It is recreated on each
     * session setup, and it must still be set when stopScan is called, which is why
     * clearBluetoothData stops the scanner before it nulls this field.
     */
    private ScanCallback mLeScanCallback;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private boolean mScanning;


    /**
     * Receivers rebuilt on each session setup. mGattUpdateReceiver hears local GATT events and
     * drives the message exchange. backgroundBLEReceiver hears the system-wide
     * "BackgroundBLEAction" broadcast and starts a new session inside the running service.
     */
    BroadcastReceiver mGattUpdateReceiver, backgroundBLEReceiver;
    /**
     * Both are found by displayGattServices: replies arrive on characteristicToNotify, and every
     * outgoing message, plain or encrypted, is written to characteristicToWrite.
     */
    BluetoothGattCharacteristic characteristicToNotify, characteristicToWrite;

    /**
     * Stored by the peripheral listener set in onServiceConnected. The exchange itself uses only
     * the characteristics found by displayGattServices.
     */
    BluetoothGattService gattServiceByUUID;

    /**
     * The device to bind to, chosen by findTheStrongestDevice or checkDeviceAddress.
     * onServiceConnected connects to its address, so it must be set before ADLBluetoothLeService
     * is bound.
     */
    Device deviceToConnectWith;
    /**
     * Watches reply delays. A new one is created for every decrypted OK reply.
     */
    ConnectionTimer connectionTimer;
    SimpleSmartCardEmulator ssce;
    RogerLSAuth rogerLSAuth;

    /**
     * Handler created on the thread that runs onBind, onStartCommand or the receiver, so the
     * end-of-scan step posted from the tick thread runs on that thread's looper. clearData removes
     * its pending callbacks.
     */
    Handler scanningDeviceHandler;

    /**
     * Idle watchdog. It is null whenever no tick thread is running, and every place that needs one
     * creates and starts it only when this field is null.
     */
    CloseBackgroundBLEServiceTickTimer timer;

    /**
     * Set in onStartCommand. The GATT receiver helpers use it as the Context for
     * LocalBroadcastManager.
     */
    public static ADLBackgroundService instance;

    /**
     * decryptedPINValue is the plaintext PIN placed in the LOGIN request. lastToastMessage keeps
     * the text for the login code so that each status code can be appended to it.
     */
    String decryptedPINValue = "";
    String lastToastMessage = "";

    /**
     * closeBackgroundBLEServiceTimer counts idle seconds in the tick thread and goes back to 0 on
     * every reply and setup. loggingCounter counts data replies across the service's life.
     * lastResponseReceivedTime stays 0 until the first reply, which keeps ConnectionTimer idle
     * until then.
     */
    int closeBackgroundBLEServiceTimer = 0;
    int loggingCounter = 0;
    int notificationCounter = 0;
    long lastResponseReceivedTime = 0;

    /**
     * binded records that bindService was called, so clearBluetoothData unbinds only then.
     * connectInitialized is true from the notification event until the first reply.
     * ivIsReinitialized asks the next OK reply to resend lastSentMessage.
     * connectionDelayTimerIsActive keeps every ConnectionTimer thread looping.
     */
    boolean binded = false;
    boolean responseReceiveTimeExceeded = false;
    boolean connectInitialized = false;
    boolean ivIsReinitialized = false;
    boolean connectionDelayTimerIsActive = false;

    /**
     * Every matching scan result appended by findTheStrongestDevice; a device seen several times
     * appears several times. rssis is rebuilt from the list's signal values on each call.
     */
    ArrayList<Device> myDevices = new ArrayList<>();
    int[] rssis = new int[0];

    /**
     * responseInBytes holds the last reply and is the source of the next IV. IVtemp is the running
     * IV for decrypting replies and encrypting requests. initTempIV keeps the IV seeded from an
     * 18-byte reply so it can be restored after a timeout. lastSentMessage is the plaintext of the
     * last encrypted request. decryptedUserKeyInBytes is the AES key.
     */
    byte[] responseInBytes = new byte[0];
    byte[] IVtemp  = new byte[16];
    byte[] initTempIV  = new byte[16];
    byte[] lastSentMessage = new byte[0];
    byte[] decryptedUserKeyInBytes = new byte[16];

    /**
     * Returns the object stored by onStartCommand, or null before onStartCommand has run.
     */
    public static ADLBackgroundService getInstance() {
        return instance;
    }

    /**
     * Flags that stop a receiver from being registered twice or unregistered when it is not
     * registered.
     */
    private boolean gattUpdateReceiverRegistered;
    private boolean backgroundBLEReceiverRegistered;

    /**
     * Set once checkDeviceAddress has bound to the exact target address, so the end-of-scan step
     * does not bind a second time.
     */
    private boolean connectedWithDeviceFromMainActivity;

    /**
     * Signal value of the device last picked by findTheStrongestDevice.
     */
    private int closest;

    IBinder binder = new LocalBinder();

    /**
     * Binder returned by onBind. Clients call getServerInstance to reach this service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public ADLBackgroundService getServerInstance() {
            return ADLBackgroundService.this;
        }
    }

    /**
     * Starts a session when a client binds. It resets the idle state, builds a new scan handler
     * and adapter, decrypts the PIN and session key from the static inputs, and registers both
     * receivers. It then starts the tick thread if none is running, and the tick thread's first
     * action is the scan. onStartCommand repeats this setup; the GATT receiver built here has no
     * DISCONNECT branch.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Resetting the idle count here gives each bind the full timeout before the tick thread
        // can stop the service.
        Utils.backgroundADLServiceBinded = true;
        closeBackgroundBLEServiceTimer = 0;
        Utils.closeBackgroundBLEServiceTimerIsActive = true;
        connectedWithDeviceFromMainActivity = false;
        scanningDeviceHandler = new Handler();

        initBluetoothAdapter();

        // Chooses the key for Utils.decryptData. With secretType 0 it uses imeiFromMainActivity
        // when not empty, otherwise Build.SERIAL unless that equals Build.UNKNOWN, otherwise the
        // ANDROID_ID secure setting. With secretType 1 it uses the guidKey preference.
        if (secretType == 0) {
            if(Utils.isEmptyString(imeiFromMainActivity)) {
                String deviceIMEI;
                if(!Objects.equals(Build.SERIAL, Build.UNKNOWN))
                    deviceIMEI = Build.SERIAL;
                else
                    deviceIMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                decryptedPINValue = Utils.decryptData(deviceIMEI, encryptedDataFromMainActivity);
            } else {
                decryptedPINValue = Utils.decryptData(imeiFromMainActivity, encryptedDataFromMainActivity);
            }
        } else if (secretType == 1) {
            decryptedPINValue = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedDataFromMainActivity);
        }
        // The session key is derived separately from the branch above; Utils.sessionsKeyInBytes
        // receives secretType and the identifier and does its own selection.
        decryptedUserKeyInBytes = Utils.sessionsKeyInBytes(getApplicationContext(), secretType, imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);

        // Unregistering first drops a receiver left from an earlier session.
        // registerGattUpdateReceiver skips registration while its flag is set, so without this
        // step the new receiver would never be registered.
        unregisterGattUpdateReceiver();
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // mConnected is only recorded. The services-discovered, notification and data
                // events below drive the exchange.
                if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                    mConnected = true;

                } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    mConnected = false;

                } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    // A false result means no notify characteristic was found, so the lookup runs
                    // once more on the same service list. The second result is not checked.
                    if(!displayGattServices(mBluetoothLeService.getSupportedGattServices())) {
                        displayGattServices(mBluetoothLeService.getSupportedGattServices());
                    }
                }
                else if(BluetoothLeService.ACTION_NOTIFICATION.equals(action)) {
                    // Starts the exchange only when Utils.notificationSet is already true. The
                    // plain connect message is written, and connectInitialized marks the next
                    // reply as the answer to it.
                    if(Utils.notificationSet) {
                        connectInitialized = true;
                        writeCharacteristic();
                    }
                }

                else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {

                    // Any data event restarts the idle count and stamps the time that
                    // ConnectionTimer measures from.
                    closeBackgroundBLEServiceTimer = 0;
                    loggingCounter += 1;

                    lastResponseReceivedTime = System.currentTimeMillis();

                    // The flag is cleared before it is tested, so every data event goes on to the
                    // processing below.
                    if(responseReceiveTimeExceeded)
                        responseReceiveTimeExceeded = false;

                    if(!responseReceiveTimeExceeded) {

                        // An intent without extras leaves responseInBytes holding the previous
                        // reply, which is then processed again.
                        if (intent.getExtras() != null) {
                            responseInBytes = intent.getExtras().getByteArray(BluetoothLeService.EXTRA_DATA);
                        }

                        if (responseInBytes != null) {

                            closeBackgroundBLEServiceTimer = 0;

                            // The reply to the connect message is not decrypted. It only supplies
                            // the IV for the encrypted OK message sent back, and an 18-byte reply
                            // also seeds initTempIV.
                            if (connectInitialized) {
                                connectInitialized = false;
                                writeRequestToCharacteristic(Utils.OK_MESSAGE);
                            } else {
                                try {
                                    // Decrypts with IVtemp as the last
                                    // writeRequestToCharacteristic left it, normally the final
                                    // block of the request just sent, or initTempIV after a
                                    // timeout. The reply's own bytes become the IV source only
                                    // when the next request is written.
                                    AES_CBC aes_cbc = new AES_CBC(decryptedUserKeyInBytes, IVtemp);
                                    byte[] decryptedMessageByteArray = aes_cbc.decrypt(responseInBytes);
                                    String decryptedMessage = new String(decryptedMessageByteArray, StandardCharsets.UTF_8);

                                    Log.e(TAG, decryptedMessage);

                                    // Branch order matters: a reply containing "OK" takes this
                                    // branch even if it also contains "LOGIN" or "Err".
                                    if (decryptedMessage.contains("OK")) {

                                        // Every OK reply creates a new ConnectionTimer. Dropping
                                        // the old reference does not stop a thread it already
                                        // started; that thread runs until
                                        // connectionDelayTimerIsActive is false.
                                        if (connectionTimer == null) {
                                            connectionTimer = new ConnectionTimer();
                                            connectionTimer.start();
                                        } else {
                                            connectionTimer = null;
                                            connectionTimer = new ConnectionTimer();
                                            connectionTimer.start();
                                        }

                                        // After ConnectionTimer has restored the IV, the last
                                        // request is sent again instead of a new LOGIN.
                                        if (ivIsReinitialized) {
                                            ivIsReinitialized = false;
                                            writeRequestToCharacteristic(lastSentMessage);
                                        } else {
                                            // Builds "LOGIN=*" + PIN + "#" in the platform
                                            // charset, merges it with an empty array, and passes
                                            // it to Utils.ByteArrayRightTrimWithAnyCharacter with
                                            // a zero byte and 32 before it is encrypted and sent.
                                            byte[] messageInBytes = ("LOGIN=*" + decryptedPINValue + "#").getBytes();
                                            byte[] messageWithPadding = new byte[]{};
                                            messageWithPadding = Utils.merge(messageInBytes, messageWithPadding);
                                            messageWithPadding = Utils.ByteArrayRightTrimWithAnyCharacter(messageWithPadding, (byte) 0x00, 32);

                                            writeRequestToCharacteristic(messageWithPadding);
                                        }
                                    } else if (decryptedMessage.contains("LOGIN")) {
                                        int loginCharIndex;
                                        int statusCharIndex;

                                        // A LOGIN reply has the login part before the first ';'
                                        // and the status part after it. For
                                        // "LOGIN=0;\r\nSTATUS=1,3", stringParts[0] is "LOGIN=0"
                                        // and stringParts[1] is "\r\nSTATUS=1,3". A reply without
                                        // ';' throws on stringParts[1], lands in the generic
                                        // catch, and does not disconnect.
                                        String[] stringParts = decryptedMessage.split(";");

                                        String loginStatus = stringParts[0];
                                        String statusStatus = stringParts[1];

                                        loginCharIndex = loginStatus.indexOf("=");

                                        if (loginCharIndex != -1) {

                                            String loginStatusCode;
                                            // The login code is everything after the first '=', so
                                            // "LOGIN=42" gives 42. A code that is not a plain
                                            // integer throws NumberFormatException into the
                                            // generic catch, so no toast is shown and no
                                            // disconnect happens.
                                            loginStatusCode = loginStatus.substring(loginCharIndex + 1);
                                            int loginStatusCodeInt = Integer.parseInt(loginStatusCode);

                                            // Maps the code to a message: 0 to 8 on this side, and
                                            // 40 to 46, 60, 61 and 63 to 69 on the other. Any
                                            // other code leaves lastToastMessage unchanged, so it
                                            // keeps the text from an earlier reply or stays empty.
                                            if (loginStatusCodeInt < 40) {
                                                if (loginStatusCodeInt == 0) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_0_message);
                                                }
                                                if (loginStatusCodeInt == 1) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_1_message);
                                                }
                                                if (loginStatusCodeInt == 2) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_2_message);
                                                }
                                                if (loginStatusCodeInt == 3) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_3_message);
                                                }
                                                if (loginStatusCodeInt == 4) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_4_message);
                                                }
                                                if (loginStatusCodeInt == 5) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_5_message);
                                                }
                                                if (loginStatusCodeInt == 6) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_6_message);
                                                }
                                                if (loginStatusCodeInt == 7) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_7_message);
                                                }
                                                if (loginStatusCodeInt == 8) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_8_message);
                                                }
                                            } else {
                                                if (loginStatusCodeInt == 40) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_40_message);
                                                }
                                                if (loginStatusCodeInt == 41) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_41_message);
                                                }
                                                if (loginStatusCodeInt == 42) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_42_message);
                                                }
                                                if (loginStatusCodeInt == 43) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_43_message);
                                                }
                                                if (loginStatusCodeInt == 44) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_44_message);
                                                }
                                                if (loginStatusCodeInt == 45) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_45_message);
                                                }
                                                if (loginStatusCodeInt == 46) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_46_message);
                                                }
                                                if (loginStatusCodeInt == 60) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_60_message);
                                                }
                                                if (loginStatusCodeInt == 61) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_61_message);
                                                }
                                                if (loginStatusCodeInt == 63) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_63_message);
                                                }
                                                if (loginStatusCodeInt == 64) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_64_message);
                                                }
                                                if (loginStatusCodeInt == 65) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_65_message);
                                                }
                                                if (loginStatusCodeInt == 66) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_66_message);
                                                }
                                                if (loginStatusCodeInt == 67) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_67_message);
                                                }
                                                if (loginStatusCodeInt == 68) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_68_message);
                                                }
                                                if (loginStatusCodeInt == 69) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_69_message);
                                                }
                                            }
                                        }

                                        // Several status codes: the "\r\nSTATUS=" prefix is
                                        // removed and each comma-separated code shows its own
                                        // toast. For "1,3", two toasts appear, each starting with
                                        // the login text. Codes outside 0 to 4 show nothing.
                                        if (statusStatus.contains(",")) {

                                            statusStatus = statusStatus.replace("\r\nSTATUS=", "");
                                            statusStatus = statusStatus.trim();

                                            String[] statusStringParts = statusStatus.split(",");

                                            for (String statusStringPart : statusStringParts) {

                                                int status = Integer.parseInt(statusStringPart);

                                                if (status == 0) {

                                                    // A ", " separator is added unless the login text
                                                    // already ends with a newline.
                                                    if (lastToastMessage.endsWith("\n")) {
                                                        showToast(lastToastMessage + getResources().getString(R.string.status_code_0_message));
                                                    } else {
                                                        showToast(lastToastMessage + ", " + getResources().getString(R.string.status_code_0_message));
                                                    }

                                                }
                                                if (status == 1) {
                                                    if (lastToastMessage.endsWith("\n")) {
                                                        showToast(lastToastMessage + getResources().getString(R.string.status_code_1_message));
                                                    } else {
                                                        showToast(lastToastMessage + ", " + getResources().getString(R.string.status_code_1_message));
                                                    }
                                                }
                                                if (status == 2) {
                                                    if (lastToastMessage.endsWith("\n")) {
                                                        showToast(lastToastMessage +getResources().getString(R.string.status_code_2_message));
                                                    } else {
                                                        showToast(lastToastMessage +", " + getResources().getString(R.string.status_code_2_message));
                                                    }
                                                }
                                                if (status == 3) {
                                                    if (lastToastMessage.endsWith("\n")) {
                                                        showToast(lastToastMessage + getResources().getString(R.string.status_code_3_message));
                                                    } else {
                                                        showToast(lastToastMessage + ", " + getResources().getString(R.string.status_code_3_message));
                                                    }
                                                }
                                                if (status == 4) {
                                                    if (lastToastMessage.endsWith("\n")) {
                                                        showToast(lastToastMessage + getResources().getString(R.string.status_code_4_message));
                                                    } else {
                                                        showToast(lastToastMessage + ", " + getResources().getString(R.string.status_code_4_message));
                                                    }
                                                }

                                            }
                                        } else {

                                            // A single status code is read after the first '=' and
                                            // appended to the login text with no separator. If
                                            // there is no '=', no toast is shown.
                                            statusCharIndex = statusStatus.indexOf("=");

                                            if (statusCharIndex != -1) {

                                                String statusStatusCode = statusStatus.substring(statusCharIndex + 1);
                                                int statusStatusCodeInt = Integer.parseInt(statusStatusCode);

                                                if (statusStatusCodeInt == 0) {
                                                    showToast(lastToastMessage + getResources().getString(R.string.status_code_0_message));
                                                }
                                                if (statusStatusCodeInt == 1) {
                                                    showToast(lastToastMessage + getResources().getString(R.string.status_code_1_message));
                                                }
                                                if (statusStatusCodeInt == 2) {
                                                    showToast(lastToastMessage + getResources().getString(R.string.status_code_2_message));
                                                }
                                                if (statusStatusCodeInt == 3) {
                                                    showToast(lastToastMessage + getResources().getString(R.string.status_code_3_message));
                                                }
                                                if (statusStatusCodeInt == 4) {
                                                    showToast(lastToastMessage + getResources().getString(R.string.status_code_4_message));
                                                }
                                            }
                                        }

                                        // Reaching this line ends the session whatever codes were
                                        // shown. disconnect stops ConnectionTimer, clears the
                                        // active flag so the tick thread stops the service, and
                                        // drops the GATT link.
                                        disconnect();

                                    } else if (decryptedMessage.contains("Err")) {

                                        // Only the single character after the first '=' is read,
                                        // so "Err=3" gives code 3 and "Err=12" gives 1. A
                                        // non-digit there throws into the generic catch.
                                        int errorCharIndex = decryptedMessage.indexOf("=");

                                        if (errorCharIndex != -1) {

                                            String errorCode = decryptedMessage.substring(errorCharIndex + 1, errorCharIndex + 2);
                                            int errorCodeInt = Integer.parseInt(errorCode);
                                            // A code outside 1 to 9 leaves errorMessage empty, and
                                            // that empty text is still shown.
                                            String errorMessage = "";

                                            if (errorCodeInt == 1) {
                                                errorMessage = getResources().getString(R.string.error_code_1_message);
                                            }
                                            if (errorCodeInt == 2) {
                                                errorMessage = getResources().getString(R.string.error_code_2_message);
                                            }
                                            if (errorCodeInt == 3) {
                                                errorMessage = getResources().getString(R.string.error_code_3_message);
                                            }
                                            if (errorCodeInt == 4) {
                                                errorMessage = getResources().getString(R.string.error_code_4_message);
                                            }
                                            if (errorCodeInt == 5) {
                                                errorMessage = getResources().getString(R.string.error_code_5_message);
                                            }
                                            if (errorCodeInt == 6) {
                                                errorMessage = getResources().getString(R.string.error_code_6_message);
                                            }
                                            if (errorCodeInt == 7) {
                                                errorMessage = getResources().getString(R.string.error_code_7_message);
                                            }
                                            if (errorCodeInt == 8) {
                                                errorMessage = getResources().getString(R.string.error_code_8_message);
                                            }
                                            if (errorCodeInt == 9) {
                                                errorMessage = getResources().getString(R.string.error_code_9_message);
                                            }

                                            showToast(errorMessage);
                                        }
                                        // An Err reply ends the session even when it has no '='.
                                        disconnect();
                                    }
                                } catch (NoSuchPaddingException e) {
                                    e.printStackTrace();
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                } catch (BadPaddingException e) {
                                    e.printStackTrace();
                                } catch (InvalidKeyException e) {
                                    e.printStackTrace();
                                } catch (IllegalBlockSizeException e) {
                                    e.printStackTrace();
                                } catch (InvalidAlgorithmParameterException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // loggingCounter is never reset here, so from the ninth data event on, the
                    // active flag is cleared and the tick thread stops the service within a
                    // second, whatever state the exchange is in.
                    if (loggingCounter > 8) {
                        Utils.closeBackgroundBLEServiceTimerIsActive = false;
                    }
                }
            }
        };

        registerGattUpdateReceiver();

        mLeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                scanFunctionality(result);
            }
        };

        unregisterBackgroundBLEReceiver();
        // On "BackgroundBLEAction" this rebuilds a session inside the running service: it resets
        // counters, handler and adapter, decrypts the PIN and session key again, registers the
        // GATT receiver and starts a tick thread if none is running.
        backgroundBLEReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(Objects.equals(intent.getAction(), "BackgroundBLEAction")) {

                    closeBackgroundBLEServiceTimer = 0;
                    Utils.closeBackgroundBLEServiceTimerIsActive = true;
                    connectedWithDeviceFromMainActivity = false;
                    scanningDeviceHandler = new Handler();

                    initBluetoothAdapter();

                    if (secretType == 0) {
                        if(Utils.isEmptyString(imeiFromMainActivity)) {
                            String deviceIMEI;
                            if(!Objects.equals(Build.SERIAL, Build.UNKNOWN))
                                deviceIMEI = Build.SERIAL;
                            else
                                deviceIMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                            decryptedPINValue = Utils.decryptData(deviceIMEI, encryptedDataFromMainActivity);
                        } else {
                            decryptedPINValue = Utils.decryptData(imeiFromMainActivity, encryptedDataFromMainActivity);
                        }
                    } else if (secretType == 1) {
                        decryptedPINValue = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedDataFromMainActivity);
                    }
                    decryptedUserKeyInBytes = Utils.sessionsKeyInBytes(getApplicationContext(), secretType, imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);

                    // registerGattUpdateReceiver does nothing if the GATT receiver is still
                    // registered, so the existing receiver keeps handling events.
                    registerGattUpdateReceiver();

                    mLeScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            scanFunctionality(result);
                        }
                    };

                    // Only a new tick thread starts a scan, so while a tick thread is still alive
                    // this broadcast refreshes keys and counters without rescanning.
                    if (timer == null) {
                        timer = new CloseBackgroundBLEServiceTickTimer(getApplicationContext());
                        timer.startTimer();
                    }
                }
            }
        };

        registerBackgroundBLEReceiver();

        // The tick thread calls runBleScanningAndLogging first, so starting it here is what begins
        // the scan.
        if (timer == null) {
            timer = new CloseBackgroundBLEServiceTickTimer(getApplicationContext());
            timer.startTimer();
        }

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Starts a session when the service is started. It stores instance, posts the session
     * notification 50 ms later on the main looper, and then repeats the setup from onBind. Its
     * GATT receiver also handles a DISCONNECT reply.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // instance must be set before registerGattUpdateReceiver runs below, because that method
        // looks up LocalBroadcastManager through getInstance.
        instance = this;

        // Counts starts; clearData sets it back to 0.
        notificationCounter += 1;
        // The notification is posted shortly after this method returns rather than inline. On
        // Android O and later createAnimatedNotification calls startForeground.
        final Handler animationHandler = new Handler(Looper.getMainLooper());
        animationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                createAnimatedNotification(getApplicationContext().getResources().getString(R.string.animatedNotificationContentTextBLE));
            }
        }, 50);

        Utils.backgroundADLServiceBinded = true;
        closeBackgroundBLEServiceTimer = 0;
        Utils.closeBackgroundBLEServiceTimerIsActive = true;
        connectedWithDeviceFromMainActivity = false;
        scanningDeviceHandler = new Handler();

        initBluetoothAdapter();

        // Same key choice as in onBind. Each start decrypts the PIN again, so new static inputs
        // set before a start take effect.
        if (secretType == 0) {
            if(Utils.isEmptyString(imeiFromMainActivity)) {
                String deviceIMEI;
                if(!Objects.equals(Build.SERIAL, Build.UNKNOWN))
                    deviceIMEI = Build.SERIAL;
                else
                    deviceIMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                decryptedPINValue = Utils.decryptData(deviceIMEI, encryptedDataFromMainActivity);
            } else {
                decryptedPINValue = Utils.decryptData(imeiFromMainActivity, encryptedDataFromMainActivity);
            }
        } else if (secretType == 1) {
            decryptedPINValue = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedDataFromMainActivity);
        }
        decryptedUserKeyInBytes = Utils.sessionsKeyInBytes(getApplicationContext(), secretType, imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);

        unregisterGattUpdateReceiver();
        // Same event handling as the receiver built in onBind. The unregister call above removes
        // whichever receiver was registered before, so this one replaces it.
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                    mConnected = true;

                } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    mConnected = false;

                } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    if(!displayGattServices(mBluetoothLeService.getSupportedGattServices())) {
                        displayGattServices(mBluetoothLeService.getSupportedGattServices());
                    }
                }
                else if(BluetoothLeService.ACTION_NOTIFICATION.equals(action)) {
                    if(Utils.notificationSet) {
                        connectInitialized = true;
                        writeCharacteristic();
                    }
                }

                else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {

                    closeBackgroundBLEServiceTimer = 0;
                    loggingCounter += 1;

                    lastResponseReceivedTime = System.currentTimeMillis();

                    if(responseReceiveTimeExceeded)
                        responseReceiveTimeExceeded = false;

                    if(!responseReceiveTimeExceeded) {

                        if (intent.getExtras() != null) {
                            responseInBytes = intent.getExtras().getByteArray(BluetoothLeService.EXTRA_DATA);
                        }

                        if (responseInBytes != null) {

                            closeBackgroundBLEServiceTimer = 0;

                            if (connectInitialized) {
                                connectInitialized = false;
                                writeRequestToCharacteristic(Utils.OK_MESSAGE);
                            } else {
                                try {
                                    // Here too the reply is decrypted with the current IVtemp
                                    // first. writeRequestToCharacteristic derives the next IV from
                                    // the same reply only when the answer is sent.
                                    AES_CBC aes_cbc = new AES_CBC(decryptedUserKeyInBytes, IVtemp);
                                    byte[] decryptedMessageByteArray = aes_cbc.decrypt(responseInBytes);
                                    String decryptedMessage = new String(decryptedMessageByteArray, StandardCharsets.UTF_8);

                                    Log.e(TAG, decryptedMessage);

                                    if (decryptedMessage.contains("OK")) {

                                        if (connectionTimer == null) {
                                            connectionTimer = new ConnectionTimer();
                                            connectionTimer.start();
                                        } else {
                                            connectionTimer = null;
                                            connectionTimer = new ConnectionTimer();
                                            connectionTimer.start();
                                        }

                                        if (ivIsReinitialized) {
                                            ivIsReinitialized = false;
                                            writeRequestToCharacteristic(lastSentMessage);
                                        } else {
                                            byte[] messageInBytes = ("LOGIN=*" + decryptedPINValue + "#").getBytes();
                                            byte[] messageWithPadding = new byte[]{};
                                            messageWithPadding = Utils.merge(messageInBytes, messageWithPadding);
                                            messageWithPadding = Utils.ByteArrayRightTrimWithAnyCharacter(messageWithPadding, (byte) 0x00, 32);

                                            writeRequestToCharacteristic(messageWithPadding);
                                        }
                                    } else if (decryptedMessage.contains("LOGIN")) {
                                        int loginCharIndex;
                                        int statusCharIndex;

                                        // Parsed the same way as in onBind: the login part comes
                                        // before the first ';' and the status part after it, and a
                                        // reply without ';' ends in the generic catch.
                                        String[] stringParts = decryptedMessage.split(";");

                                        String loginStatus = stringParts[0];
                                        String statusStatus = stringParts[1];

                                        loginCharIndex = loginStatus.indexOf("=");

                                        if (loginCharIndex != -1) {

                                            String loginStatusCode;
                                            loginStatusCode = loginStatus.substring(loginCharIndex + 1);
                                            int loginStatusCodeInt = Integer.parseInt(loginStatusCode);

                                            if (loginStatusCodeInt < 40) {
                                                if (loginStatusCodeInt == 0) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_0_message);
                                                }
                                                if (loginStatusCodeInt == 1) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_1_message);
                                                }
                                                if (loginStatusCodeInt == 2) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_2_message);
                                                }
                                                if (loginStatusCodeInt == 3) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_3_message);
                                                }
                                                if (loginStatusCodeInt == 4) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_4_message);
                                                }
                                                if (loginStatusCodeInt == 5) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_5_message);
                                                }
                                                if (loginStatusCodeInt == 6) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_6_message);
                                                }
                                                if (loginStatusCodeInt == 7) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_7_message);
                                                }
                                                if (loginStatusCodeInt == 8) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_8_message);
                                                }
                                            } else {
                                                if (loginStatusCodeInt == 40) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_40_message);
                                                }
                                                if (loginStatusCodeInt == 41) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_41_message);
                                                }
                                                if (loginStatusCodeInt == 42) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_42_message);
                                                }
                                                if (loginStatusCodeInt == 43) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_43_message);
                                                }
                                                if (loginStatusCodeInt == 44) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_44_message);
                                                }
                                                if (loginStatusCodeInt == 45) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_45_message);
                                                }
                                                if (loginStatusCodeInt == 46) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_46_message);
                                                }
                                                if (loginStatusCodeInt == 60) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_60_message);
                                                }
                                                if (loginStatusCodeInt == 61) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_61_message);
                                                }
                                                if (loginStatusCodeInt == 63) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_63_message);
                                                }
                                                if (loginStatusCodeInt == 64) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_64_message);
                                                }
                                                if (loginStatusCodeInt == 65) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_65_message);
                                                }
                                                if (loginStatusCodeInt == 66) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_66_message);
                                                }
                                                if (loginStatusCodeInt == 67) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_67_message);
                                                }
                                                if (loginStatusCodeInt == 68) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_68_message);
                                                }
                                                if (loginStatusCodeInt == 69) {
                                                    lastToastMessage = getResources().getString(R.string.login_code_69_message);
                                                }
                                            }
                                        }

                                        if (statusStatus.contains(",")) {

                                            statusStatus = statusStatus.replace("\r\nSTATUS=", "");
                                            statusStatus = statusStatus.trim();

                                            String[] statusStringParts = statusStatus.split(",");

                                            // Indexed loop over the comma-separated codes; each
                                            // code 0 to 4 shows its own toast, built as in the
                                            // onBind receiver.
                                            for (int i = 0; i < statusStringParts.length; i++) {

                                                int status = Integer.parseInt(statusStringParts[i]);

                                                if (status == 0) {

                                                    if (lastToastMessage.endsWith("\n")) {
                                                        showToast(lastToastMessage + getResources().getString(R.string.status_code_0_message));
                                                    } else {
                                                        showToast(lastToastMessage + ", " + getResources().getString(R.string.status_code_0_message));
                                                    }

                                                }
                                                if (status == 1) {
                                                    if (lastToastMessage.endsWith("\n")) {
                                                        showToast(lastToastMessage + getResources().getString(R.string.status_code_1_message));
                                                    } else {
                                                        showToast(lastToastMessage + ", " + getResources().getString(R.string.status_code_1_message));
                                                    }
                                                }
                                                if (status == 2) {
                                                    if (lastToastMessage.endsWith("\n")) {
                                                        showToast(lastToastMessage +getResources().getString(R.string.status_code_2_message));
                                                    } else {
                                                        showToast(lastToastMessage +", " + getResources().getString(R.string.status_code_2_message));
                                                    }
                                                }
                                                if (status == 3) {
                                                    if (lastToastMessage.endsWith("\n")) {
                                                        showToast(lastToastMessage + getResources().getString(R.string.status_code_3_message));
                                                    } else {
                                                        showToast(lastToastMessage + ", " + getResources().getString(R.string.status_code_3_message));
                                                    }
                                                }
                                                if (status == 4) {
                                                    if (lastToastMessage.endsWith("\n")) {
                                                        showToast(lastToastMessage + getResources().getString(R.string.status_code_4_message));
                                                    } else {
                                                        showToast(lastToastMessage + ", " + getResources().getString(R.string.status_code_4_message));
                                                    }
                                                }

                                            }
                                        } else {

                                            statusCharIndex = statusStatus.indexOf("=");

                                            if (statusCharIndex != -1) {

                                                String statusStatusCode = statusStatus.substring(statusCharIndex + 1);
                                                int statusStatusCodeInt = Integer.parseInt(statusStatusCode);

                                                if (statusStatusCodeInt == 0) {
                                                    showToast(lastToastMessage + getResources().getString(R.string.status_code_0_message));
                                                }
                                                if (statusStatusCodeInt == 1) {
                                                    showToast(lastToastMessage + getResources().getString(R.string.status_code_1_message));
                                                }
                                                if (statusStatusCodeInt == 2) {
                                                    showToast(lastToastMessage + getResources().getString(R.string.status_code_2_message));
                                                }
                                                if (statusStatusCodeInt == 3) {
                                                    showToast(lastToastMessage + getResources().getString(R.string.status_code_3_message));
                                                }
                                                if (statusStatusCodeInt == 4) {
                                                    showToast(lastToastMessage + getResources().getString(R.string.status_code_4_message));
                                                }
                                            }
                                        }

                                        // As in onBind, a LOGIN reply that parses ends the session
                                        // here.
                                        disconnect();

                                    } else if (decryptedMessage.contains("Err")) {

                                        int errorCharIndex = decryptedMessage.indexOf("=");

                                        if (errorCharIndex != -1) {

                                            String errorCode = decryptedMessage.substring(errorCharIndex + 1, errorCharIndex + 2);
                                            int errorCodeInt = Integer.parseInt(errorCode);
                                            String errorMessage = "";

                                            if (errorCodeInt == 1) {
                                                errorMessage = getResources().getString(R.string.error_code_1_message);
                                            }
                                            if (errorCodeInt == 2) {
                                                errorMessage = getResources().getString(R.string.error_code_2_message);
                                            }
                                            if (errorCodeInt == 3) {
                                                errorMessage = getResources().getString(R.string.error_code_3_message);
                                            }
                                            if (errorCodeInt == 4) {
                                                errorMessage = getResources().getString(R.string.error_code_4_message);
                                            }
                                            if (errorCodeInt == 5) {
                                                errorMessage = getResources().getString(R.string.error_code_5_message);
                                            }
                                            if (errorCodeInt == 6) {
                                                errorMessage = getResources().getString(R.string.error_code_6_message);
                                            }
                                            if (errorCodeInt == 7) {
                                                errorMessage = getResources().getString(R.string.error_code_7_message);
                                            }
                                            if (errorCodeInt == 8) {
                                                errorMessage = getResources().getString(R.string.error_code_8_message);
                                            }
                                            if (errorCodeInt == 9) {
                                                errorMessage = getResources().getString(R.string.error_code_9_message);
                                            }

                                            showToast(errorMessage);
                                        }
                                        disconnect();

                                    } else if(decryptedMessage.contains("DISCONNECT")) {

                                        // A DISCONNECT reply only stops the ConnectionTimer
                                        // polling. It does not end the session or stop the
                                        // service, which still ends on the idle count or another
                                        // reply.
                                        connectionDelayTimerIsActive = false;

                                    }
                                } catch (NoSuchPaddingException e) {
                                    e.printStackTrace();
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                } catch (BadPaddingException e) {
                                    e.printStackTrace();
                                } catch (InvalidKeyException e) {
                                    e.printStackTrace();
                                } catch (IllegalBlockSizeException e) {
                                    e.printStackTrace();
                                } catch (InvalidAlgorithmParameterException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    if (loggingCounter > 8) {
                        Utils.closeBackgroundBLEServiceTimerIsActive = false;
                    }
                }
            }
        };

        registerGattUpdateReceiver();

        mLeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                scanFunctionality(result);
            }
        };

        unregisterBackgroundBLEReceiver();
        // Replaces the BackgroundBLEAction receiver from onBind, because the unregister call above
        // removes the old one first.
        backgroundBLEReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(Objects.equals(intent.getAction(), "BackgroundBLEAction")) {

                    closeBackgroundBLEServiceTimer = 0;
                    Utils.closeBackgroundBLEServiceTimerIsActive = true;
                    connectedWithDeviceFromMainActivity = false;
                    scanningDeviceHandler = new Handler();

                    initBluetoothAdapter();

                    if (secretType == 0) {
                        if(Utils.isEmptyString(imeiFromMainActivity)) {
                            String deviceIMEI;
                            if(!Objects.equals(Build.SERIAL, Build.UNKNOWN))
                                deviceIMEI = Build.SERIAL;
                            else
                                deviceIMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                            decryptedPINValue = Utils.decryptData(deviceIMEI, encryptedDataFromMainActivity);
                        } else {
                            decryptedPINValue = Utils.decryptData(imeiFromMainActivity, encryptedDataFromMainActivity);
                        }
                    } else if (secretType == 1) {
                        decryptedPINValue = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedDataFromMainActivity);
                    }
                    decryptedUserKeyInBytes = Utils.sessionsKeyInBytes(getApplicationContext(), secretType, imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);

                    registerGattUpdateReceiver();

                    mLeScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            scanFunctionality(result);
                        }
                    };

                    if (timer == null) {
                        timer = new CloseBackgroundBLEServiceTickTimer(getApplicationContext());
                        timer.startTimer();
                    }
                }
            }
        };

        registerBackgroundBLEReceiver();

        // Starts scanning through the tick thread, unless a tick thread from an earlier bind or
        // start is still running.
        if (timer == null) {
            timer = new CloseBackgroundBLEServiceTickTimer(getApplicationContext());
            timer.startTimer();
        }

        /*
            START_NOT_STICKY - do not recreate the service, if it's not running
            START_STICKY - recreate the service and call onStartCommand(), but do not redeliver the last command through onStartCommand()
            START_REDELIVER_INTENT - like START_STICKY but onStartCommand() will contain last intent delivered to the service
         */
        return START_NOT_STICKY;
    }

    /**
     * Idle watchdog. One thread first starts a scan, then once a second it counts idle seconds
     * while Utils.closeBackgroundBLEServiceTimerIsActive is true, and it stops the service when
     * the count reaches Utils.backgroundBLEServiceTimer. It also stops the service at once when
     * the flag is false. With a limit of 10, the service stops about 10 seconds after the last
     * reply or reset.
     */
    private class CloseBackgroundBLEServiceTickTimer {

        Context context;
        CloseBackgroundBLEServiceTickTimerThread myThread;

        CloseBackgroundBLEServiceTickTimer(Context context) {
            this.context = context;
        }

        private class CloseBackgroundBLEServiceTickTimerThread extends Thread {

            public void run() {
                super.run();

                // Runs on this worker thread. scanLeDevice posts its end-of-scan step to
                // scanningDeviceHandler, so that step runs on the handler's looper, not here.
                runBleScanningAndLogging();

                while (!isInterrupted()) {
                    // An InterruptedException from sleep is only printed, and it clears the
                    // interrupt status, so only the interrupt() calls below end the loop.
                    try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
                    if(Utils.closeBackgroundBLEServiceTimerIsActive) {
                        closeBackgroundBLEServiceTimer += 1;

                        // Setting timer to null after stopping lets a later session create a new
                        // tick thread, and interrupt() makes the while condition end this one.
                        if(closeBackgroundBLEServiceTimer >= Utils.backgroundBLEServiceTimer) {
                            stopSelf();
                            interrupt();
                            timer = null;
                        }
                    } else {
                        // The flag is cleared by disconnect, by the ninth data event, or when no
                        // device was found, and the service then stops on the next tick.
                        stopSelf();
                        interrupt();
                        timer = null;
                    }
                }
            }
        }

        /**
         * Each call starts a new thread; callers create and start a timer only when the timer
         * field is null.
         */
        public void startTimer() {
            myThread = new CloseBackgroundBLEServiceTickTimerThread();
            myThread.start();
        }
    }


    /**
     * Reply watchdog started after each OK reply. Its thread polls every 50 ms, and once more than
     * 2500 ms have passed since the last reply it writes to the write characteristic, restores
     * IVtemp from initTempIV and sets ivIsReinitialized, so the next OK reply resends
     * lastSentMessage.
     */
    public class ConnectionTimer {

        private ConnectionTimerThread connectionTimerThread;

        public void start() {

            // Set before the thread starts so that its do-while keeps looping. disconnect, a
            // DISCONNECT reply or the timeout below clear it, and clearing it stops every running
            // ConnectionTimer thread.
            connectionDelayTimerIsActive = true;

            // A timer starts at most one thread. A later OK reply creates a new timer instead of
            // restarting this one.
            if (connectionTimerThread == null) {
                connectionTimerThread = new ConnectionTimerThread();
                connectionTimerThread.start();
            }
        }

        public class ConnectionTimerThread extends Thread {
            @Override
            public void run() {

                // A do-while, so the check runs at least once even if the flag was cleared before
                // the first pass.
                do {
                    // check the difference between this system time and the system time that was set when the last connection has been received
                    try { Thread.sleep(50);} catch (InterruptedException e) { e.printStackTrace();}

                    long timeDifference = System.currentTimeMillis() - lastResponseReceivedTime;

                    // Nothing happens until the first reply sets lastResponseReceivedTime.
                    if(lastResponseReceivedTime != 0) {

                        Log.e(TAG, String.valueOf(timeDifference));

                        // With the last reply at t=1000 ms, a check at t=3550 ms sees 2550 > 2500
                        // and fires; a check at t=3450 ms sees 2450 and keeps waiting.
                        if(timeDifference > 2500) {

                            responseReceiveTimeExceeded = true;

                            // The bytes Utils.hexStringToByteArray builds are written unencrypted,
                            // outside writeRequestToCharacteristic, so lastSentMessage still holds
                            // the request to resend.
                            byte[] messageInBytes = Utils.hexStringToByteArray("");

                            if (mBluetoothLeService != null) {
                                if (characteristicToWrite != null) {
                                    characteristicToWrite.setValue(messageInBytes);
                                    mBluetoothLeService.writeCharacteristic(characteristicToWrite);
                                }
                            }

                            // Restores the IV seeded from the 18-byte reply, so the next reply is
                            // decrypted with it, and clearing the flag ends this thread after this
                            // pass.
                            IVtemp = initTempIV;
                            ivIsReinitialized = true;
                            connectionDelayTimerIsActive = false;
                        }
                    }

                } while (connectionDelayTimerIsActive);
            }
        }
    }


    /**
     * Tears down through clearData, which releases Bluetooth and calls stopSelf, and only then
     * drops both receivers.
     */
    @Override
    public void onDestroy() {

        clearData();

        unregisterGattUpdateReceiver();
        unregisterBackgroundBLEReceiver();

        super.onDestroy();
    }

    private boolean mConnected = false;
    /**
     * The bound GATT service. It is null until onServiceConnected and again after
     * clearBluetoothData or a service disconnect. Every write and notification request goes
     * through it.
     */
    private ADLBluetoothLeService mBluetoothLeService;
    /**
     * Binding callbacks for ADLBluetoothLeService. On the first connection the service is
     * initialized, given a peripheral listener and told to connect to deviceToConnectWith. A
     * connection while the field is already set is ignored.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            if(mBluetoothLeService == null) {
                mBluetoothLeService = ((ADLBluetoothLeService.LocalBinder) service).getService();
                // If initialization fails, teardown runs directly through onDestroy, which stops
                // this service.
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    onDestroy();
                    return;
                }
                mBluetoothLeService.setPeripheralListener(new PeripheralServiceListener() {
                    @Override
                    public void getPeripheralService(BluetoothGattService bluetoothGattService) {
                        gattServiceByUUID = bluetoothGattService;

                        Log.e("listener", "called");
                    }
                });

                mBluetoothLeService.connect(deviceToConnectWith.getAddress());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "disconnected");
            // Clearing the reference lets the next binding set the service up again.
            mBluetoothLeService = null;
        }
    };

    /**
     * Local actions the GATT receiver handles. ACTION_NOTIFICATION starts the exchange and
     * ACTION_DATA_AVAILABLE carries each reply in EXTRA_DATA.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_NOTIFICATION);
        return intentFilter;
    }

    /**
     * System-wide action that asks a running service to set up a new session.
     */
    private static IntentFilter backgroundBLEIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BackgroundBLEAction");
        return intentFilter;
    }


    /**
     * Registers with LocalBroadcastManager, so only in-process broadcasts arrive. A second call
     * while registered does nothing, even if mGattUpdateReceiver was replaced in the meantime.
     */
    public void registerGattUpdateReceiver() {
        if(!gattUpdateReceiverRegistered) {
            gattUpdateReceiverRegistered = true;

            LocalBroadcastManager.getInstance(getInstance()).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    /**
     * The flag is cleared even when there was nothing to unregister, and the receiver is nulled
     * only after a successful unregister. An IllegalArgumentException for an unknown receiver is
     * only printed.
     */
    public void unregisterGattUpdateReceiver() {
        if(mGattUpdateReceiver != null) {
            if(gattUpdateReceiverRegistered) {
                try {
                    LocalBroadcastManager.getInstance(getInstance()).unregisterReceiver(mGattUpdateReceiver);
                    mGattUpdateReceiver = null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        gattUpdateReceiverRegistered = false;
    }

    /**
     * Registers on the service Context, so system-wide broadcasts arrive. It registers on every
     * call, so callers unregister first.
     */
    public void registerBackgroundBLEReceiver() {
        backgroundBLEReceiverRegistered = true;

        registerReceiver(backgroundBLEReceiver, backgroundBLEIntentFilter());
    }

    /**
     * The flag is cleared first, so an unregister that throws is not tried again.
     */
    public void unregisterBackgroundBLEReceiver() {
        if(backgroundBLEReceiverRegistered) {
            backgroundBLEReceiverRegistered = false;
            if(backgroundBLEReceiver != null) {
                try {
                    unregisterReceiver(backgroundBLEReceiver);
                    backgroundBLEReceiver = null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Searches the discovered services for the write characteristic, which has one of two fixed
     * UUIDs, and the notify characteristic, which has one fixed UUID. It returns true as soon as
     * the notify characteristic is found and notification is requested, so the write
     * characteristic is found only if it comes earlier in the iteration. It returns false for a
     * null list or when no notify characteristic exists.
     */
    private boolean displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return false;

        // Loops through available GATT Services.
        ArrayList<List<BluetoothGattCharacteristic>> gattCharacteristicsList = new ArrayList<>();

        for (BluetoothGattService gattService : gattServices) {

            // Loops through available Characteristics.
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            List<BluetoothGattCharacteristic> charas = new ArrayList<>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                charas.add(gattCharacteristic);

                if(String.valueOf(gattCharacteristic.getUuid()).equals("00000000-0000-0008-0000-0805f9b34fb0") ||
                        String.valueOf(gattCharacteristic.getUuid()).equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    characteristicToWrite = gattCharacteristic;
                }

                if(String.valueOf(gattCharacteristic.getUuid()).equals("00000000-0001-0008-0000-0805f9b34fb0")) {

                    characteristicToNotify = gattCharacteristic;

                    setNotificationForCharacteristic(characteristicToNotify);

                    // The retry after 200 ms depends on Utils.notificationSet, not on the boolean
                    // just returned. The sleep blocks the thread delivering the broadcast.
                    if (!Utils.notificationSet) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        setNotificationForCharacteristic(characteristicToNotify);
                    }

                    return true;
                }
            }

            gattCharacteristicsList.add(charas);
        }
        return false;
    }


    /**
     * Requests notifications only when PROPERTY_NOTIFY is set. After a 100 ms pause it returns the
     * GATT service's result, and it returns false without a call otherwise. mBluetoothLeService
     * must be bound.
     */
    public boolean setNotificationForCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean charIsNotifiable = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;

        boolean notificationSet = false;
        if (charIsNotifiable) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            notificationSet = mBluetoothLeService.setCharacteristicNotification(characteristic, true);
        }
        return notificationSet;
    }

    /**
     * Sends Utils.CONNECT_MESSAGE unencrypted when the write characteristic has PROPERTY_WRITE and
     * one of the two accepted UUIDs. A failed write is retried once after 35 ms. It bypasses
     * writeRequestToCharacteristic, so lastSentMessage and IVtemp are unchanged.
     */
    public void writeCharacteristic() {
        if(characteristicToWrite != null) {
            final int rxChar = characteristicToWrite.getProperties();
            final String uuid = String.valueOf(characteristicToWrite.getUuid());
            if ((rxChar & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {

                if (uuid.equals("00000000-0000-0008-0000-0805f9b34fb0") ||
                        uuid.equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {

                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    byte[] messageInBytes = Utils.CONNECT_MESSAGE;

                    characteristicToWrite.setValue(messageInBytes);
                    boolean writingWasSuccessful = mBluetoothLeService.writeCharacteristic(characteristicToWrite);

                    if (!writingWasSuccessful) {
                        try {
                            Thread.sleep(35);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mBluetoothLeService.writeCharacteristic(characteristicToWrite);
                    }
                }
            }
        }
    }


    /**
     * Encrypts a request with the session key and a chained IV, then writes it. The IV comes from
     * the last reply by length: over 48 bytes the last 16; 33 to 48 from offset 32; 18 bytes the
     * first 16, also kept in initTempIV; other lengths 17 to 32 from offset 16; 1 to 16 the whole
     * reply. An empty reply keeps IVtemp.
     */
    public void writeRequestToCharacteristic(byte[] message) {

        // Stored before encrypting, so a timeout can resend the same plaintext with the restored
        // IV.
        this.lastSentMessage = message;

        byte[] encryptedMessage;
        byte[] decryptedMessage;

        try {
            // A 64-byte reply gives bytes 48 to 63, a 48-byte reply bytes 32 to 47, a 32-byte
            // reply bytes 16 to 31, and an 18-byte reply bytes 0 to 15, with its last two bytes
            // unused.
            if (responseInBytes.length > 0) {
                if(responseInBytes.length > 48)
                    IVtemp = Arrays.copyOfRange(responseInBytes, (responseInBytes.length - 16), responseInBytes.length);
                else if(responseInBytes.length > 32 && responseInBytes.length <= 48)
                    IVtemp = Arrays.copyOfRange(responseInBytes, 32, responseInBytes.length);
                else if (responseInBytes.length > 16 && responseInBytes.length <= 32)
                    if(responseInBytes.length == 18) {
                        initTempIV = Arrays.copyOfRange(responseInBytes, 0, responseInBytes.length - 2);
                        IVtemp = Arrays.copyOfRange(responseInBytes, 0, responseInBytes.length - 2);
                    }else {
                        IVtemp = Arrays.copyOfRange(responseInBytes, 16, responseInBytes.length);
                    }
                else
                    IVtemp = Arrays.copyOfRange(responseInBytes, 0, responseInBytes.length);
            }

            // A new AES_CBC is built for each message with the IV chosen above.
            AES_CBC aes_cbc = new AES_CBC(decryptedUserKeyInBytes, IVtemp);
            encryptedMessage = aes_cbc.encrypt(message);
            decryptedMessage = aes_cbc.decrypt(encryptedMessage);

            // the plaintext may carry the PIN, so only its length is logged
            Log.e(TAG, "Decrypted: " + decryptedMessage.length + " bytes");

            // IVtemp is then overwritten in place with 16 bytes of the new ciphertext starting at
            // offset 32, 16 or 0. For 48-, 32- and 16-byte ciphertexts that is the final block,
            // and the next reply is decrypted with it.
            if(encryptedMessage.length > 32)
                System.arraycopy(encryptedMessage, 32, IVtemp, 0, 16);
            else if(encryptedMessage.length > 16 && encryptedMessage.length <= 32)
                System.arraycopy(encryptedMessage, 16, IVtemp, 0, 16);
            else
                System.arraycopy(encryptedMessage, 0, IVtemp, 0, 16);

            // With no bound GATT service the message is still encrypted and the IV still advances,
            // but nothing is sent.
            if (mBluetoothLeService != null) {
                characteristicToWrite.setValue(encryptedMessage);
                mBluetoothLeService.writeCharacteristic(characteristicToWrite);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the session. Clearing connectionDelayTimerIsActive stops ConnectionTimer threads,
     * clearing Utils.closeBackgroundBLEServiceTimerIsActive makes the tick thread stop the service
     * within a second, and the GATT link is dropped if bound.
     */
    public void disconnect() {
        connectionDelayTimerIsActive = false;
        Utils.closeBackgroundBLEServiceTimerIsActive = false;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
    }


    // UTILS FUNCTIONS


    // Initializes a Bluetooth adapter through BluetoothManager.
    public void initBluetoothAdapter() {
        // The adapter and the scanner end up null when there is no Bluetooth manager or adapter.
        // The toast is the only report, and scanLeDevice then schedules nothing.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        bluetoothLeScanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
    }


    /**
     * Called first by the tick thread; it always asks for a scan.
     */
    public void runBleScanningAndLogging() {
        scanLeDevice(true);
    }


    /**
     * Marks the session active, makes sure a tick thread exists, and when a scanner exists and
     * enable is true, starts scanning and posts the end-of-scan step after Utils.bleScanPeriod.
     * The else belongs to the enable check, so stopping also needs a scanner. With no scanner
     * nothing is scheduled, and the service ends only when the idle count runs out.
     */
    private void scanLeDevice(final boolean enable) {

        Utils.closeBackgroundBLEServiceTimerIsActive = true;

        // When called from the tick thread, timer is already set, so no second thread starts.
        if(timer == null) {
            timer = new CloseBackgroundBLEServiceTickTimer(this);
            timer.startTimer();
        }

        if(bluetoothLeScanner != null)
            if (enable) {
            // Stops scanning after a pre-defined scan period.
            scanningDeviceHandler.postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    // End-of-scan step: stops the scan and, unless checkDeviceAddress already
                    // bound, binds to the device findTheStrongestDevice chose.
                    mScanning = false;
                    if(bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(mLeScanCallback);
                    }

                    if(!connectedWithDeviceFromMainActivity) {

                        // No matching device was seen, so a toast is shown, and clearing the flag
                        // stops the service on the next tick.
                        if (deviceToConnectWith == null) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.deviceDifferentThanRogerDev), Toast.LENGTH_SHORT).show();
                            Utils.closeBackgroundBLEServiceTimerIsActive = false;
                        } else {

                            if (timer == null) {
                                timer = new CloseBackgroundBLEServiceTickTimer(ADLBackgroundService.this);
                                timer.startTimer();
                            }

                            if(fileExistsFromMainActivity) {
                                Toast.makeText(ADLBackgroundService.this, getApplicationContext().getResources().getString(R.string.connectingWith) + " " + deviceToConnectWith.getName() + ", " + deviceToConnectWith.getAddress() + ", " + deviceToConnectWith.getRssi(), Toast.LENGTH_SHORT).show();
                            }

                            // Pauses 100 ms on the handler's thread before binding.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // DEVICE_ADDRESS goes into the intent, but onServiceConnected connects
                            // using deviceToConnectWith held by this service.
                            Intent gattServiceIntent = new Intent(ADLBackgroundService.this, ADLBluetoothLeService.class);
                            gattServiceIntent.putExtra("DEVICE_ADDRESS", deviceToConnectWith.getAddress());
                            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                            binded = true;
                        }
                    }
                }
            }, Utils.bleScanPeriod);

            mScanning = true;

            if(bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(mLeScanCallback);
            }
        } else {
            mScanning = false;
            bluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }


    /**
     * Appends the scan result when its name contains nameFilter, then walks the list. For each
     * index it fills rssis at that index, asks Utils.findClosestToZero over the array, and picks
     * that entry when its value equals the answer and the current scan's name contains the filter.
     * When several entries match, the last one wins.
     */
    void findTheStrongestDevice(String devName, String devAddress, int rssi, String nameFilter) {

        if(devName != null) {
            if (devName.contains(nameFilter)) {
                Device device = new Device();
                device.setName(devName);
                device.setAddress(devAddress);
                device.setRssi(rssi);

                myDevices.add(device);
            }
        }

        // Rebuilt on every call and sized to the whole list.
        rssis = new int[myDevices.size()];

        for (int i = 0; i < myDevices.size(); i++) {

            rssis[i] = myDevices.get(i).getRssi();
            int currentElement = rssis[i];
            int closest = Utils.findClosestToZero(rssis);

            // The name test uses the current scan's name, not the list entry's.
            if(!Utils.isEmptyString(devName)) {
                if (closest == currentElement && devName.contains(nameFilter)) {
                    this.closest = closest;
                    deviceToConnectWith = myDevices.get(i);
                }
            }
        }
    }


    /**
     * Binds directly when the scanned address equals the target. A target containing "#;" has its
     * first two characters dropped before the comparison, so for "#;" followed by an address only
     * the address is compared.
     */
    public void checkDeviceAddress(ScanResult result, String address) {

        if(address.equals(macAddressFromMainActivity.contains("#;") ? macAddressFromMainActivity.substring(2) : macAddressFromMainActivity)) {
            // Stops scanning and makes sure a tick thread exists before binding. Setting
            // connectedWithDeviceFromMainActivity keeps the end-of-scan step from binding again.
            mScanning = false;

            if(bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }

            if(timer == null) {
                timer = new CloseBackgroundBLEServiceTickTimer(this);
                timer.startTimer();
            }

            if(fileExistsFromMainActivity) {
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.connectingWith) + " " + address, Toast.LENGTH_SHORT).show();
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Must be set before bindService, because onServiceConnected connects to this device's
            // address.
            this.deviceToConnectWith = new Device(result.getDevice().getName(), address, result.getRssi());

            // Unlike the end-of-scan step, this binding intent carries no DEVICE_ADDRESS extra.
            Intent gattServiceIntent = new Intent(this, ADLBluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            binded = true;
            connectedWithDeviceFromMainActivity = true;
        }
    }


    /**
     * Releases the Bluetooth side: disconnects and stops the GATT service, drops the
     * characteristics and adapter, stops the scan while mLeScanCallback is still set, and unbinds
     * only if bindService was called.
     */
    public void clearBluetoothData() {

        mScanning = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            if (mBluetoothLeService != null) {
                mBluetoothLeService.stopSelf();
            }
            mBluetoothLeService = null;
        }

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter = null;
        }

        if (characteristicToNotify != null) {
            characteristicToNotify = null;
        }

        if (characteristicToWrite != null) {
            characteristicToWrite = null;
        }

        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(mLeScanCallback);
            bluetoothLeScanner = null;
        }

        if (mLeScanCallback != null) {
            mLeScanCallback = null;
        }

        if (binded) {
            binded = false;
            if (mServiceConnection != null) {
                unbindService(mServiceConnection);
            }
        }
    }


    /**
     * Handles one scan result. The name comes from AD type 0x09 in the scan record, or else from
     * the device itself; the address comes from AD type 0x1B, or else from the device. Results
     * that Utils.rssiGreaterThanBleRange rejects are ignored. With no target the strongest
     * matching device is tracked; with a target containing "#;" only the exact address counts;
     * with any other target both happen.
     */
    public void scanFunctionality(ScanResult result) {

        String currentDate = new SimpleDateFormat("").format(Calendar.getInstance().getTime());
        String devName;

        byte[] scanRecordBytes = result.getScanRecord().getBytes();

        // obtaining complete Local Name for the scanned device
        if(Utils.isEmptyString(Utils.getInfoFromAdvertisementData(scanRecordBytes, (byte)0x09)))
            devName = result.getDevice().getName();
        else
            devName = Utils.getInfoFromAdvertisementData(scanRecordBytes, (byte)0x09);

        String devAddress;

        if(Utils.isEmptyString(Utils.getInfoFromAdvertisementData(scanRecordBytes, (byte)0x1B)))
            devAddress = result.getDevice().getAddress();
        else
            devAddress = Utils.getInfoFromAdvertisementData(scanRecordBytes, (byte)0x1B);

        String devShortAddress = devAddress.substring(devAddress.length() - 3);
        String devRssi = String.valueOf(result.getRssi());

        // Name filter used for the refBluetoothMethodADL2 key type and for every exact-address
        // match.
        String nameFilterADL2Key = getResources().getString(R.string.refBluetoothMethodADL2) + "";

        if(Utils.isEmptyString(macAddressFromMainActivity)) {

            if (Utils.rssiGreaterThanBleRange(result.getRssi(), this)) {

                // When typeOfKey contains the refBluetoothMethodADL2 string, names must contain
                // that string. Otherwise a name containing the fixed filter is tracked with that
                // filter, and any other name is tracked with an empty filter.
                if (typeOfKey.contains(getResources().getString(R.string.refBluetoothMethodADL2))) {

                    if (!Utils.isEmptyString(devName)) {
                        if (devName.contains(nameFilterADL2Key)) {

                            findTheStrongestDevice(devName, devAddress, Integer.valueOf(devRssi), nameFilterADL2Key);
                        }
                    }

                } else {
                    if (!Utils.isEmptyString(devName)) {
                        if (devName.contains("RogerDev")) {

                            findTheStrongestDevice(devName, devAddress, Integer.valueOf(devRssi), "RogerDev");

                        } else if (devName.contains("")) {

                            findTheStrongestDevice(devName, devAddress, Integer.valueOf(devRssi), "");

                        }
                    }
                }
            }
        } else if (macAddressFromMainActivity.contains("#;")) {

            // Address-only mode: the name must contain the refBluetoothMethodADL2 string and the
            // address must match exactly. No strongest-device tracking happens.
            if (Utils.rssiGreaterThanBleRange(result.getRssi(), this)) {
                if(!Utils.isEmptyString(devName)) {
                    if (devName.contains(nameFilterADL2Key)) {
                        checkDeviceAddress(result, devAddress);
                    }
                }
            }

        } else {
            if (Utils.rssiGreaterThanBleRange(result.getRssi(), this)) {

                if (typeOfKey.contains(getResources().getString(R.string.refBluetoothMethodADL2))) {

                    if(!Utils.isEmptyString(devName)) {
                        if (devName.contains(nameFilterADL2Key)) {

                            findTheStrongestDevice(devName, devAddress, Integer.valueOf(devRssi), nameFilterADL2Key);
                        }
                    }
                } else {

                    if(!Utils.isEmptyString(devName)) {
                        if (devName.contains("RogerDev")) {

                            findTheStrongestDevice(devName, devAddress, Integer.valueOf(devRssi), "RogerDev");

                        } else if (devName.contains("")) {

                            findTheStrongestDevice(devName, devAddress, Integer.valueOf(devRssi), "");

                        }
                    }
                }

                // Besides tracking the strongest device, a device whose name contains the
                // refBluetoothMethodADL2 string and whose address matches is bound at once, and
                // the end-of-scan step then skips its own binding.
                if(!Utils.isEmptyString(macAddressFromMainActivity)) {

                    if(!Utils.isEmptyString(devName)) {
                        if (devName.contains(nameFilterADL2Key)) {
                            checkDeviceAddress(result, devAddress);
                        }
                    }
                }
            }
        }
    }


    /**
     * Ends the service. It clears the shared Utils flags, releases Bluetooth, unblocks gestures,
     * and removes pending handler callbacks so the end-of-scan step cannot bind after teardown. It
     * then swaps the notification back to the one from MobileKeyService and calls stopSelf.
     * MobileKeyService.getInstance() must return an instance here.
     */
    public void clearData() {

        Utils.closeBackgroundBLEServiceTimerIsActive = false;
        Utils.backgroundLoggingInProgress = false;
        Utils.backgroundADLServiceBinded = false;

        notificationCounter = 0;

        clearBluetoothData();

        Utils.blockGestures = false;

        boolean serviceCheckBoxBoolean = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", getApplicationContext());

        if(this.scanningDeviceHandler != null) {
            this.scanningDeviceHandler.removeCallbacksAndMessages(null);
        }

        // On Android O and later the old notification is removed first when the app is in the
        // background, and the replacement is posted 50 ms later on the main looper. Earlier
        // versions replace it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (Utils.isInBackground()) {
                MobileKeyService.getInstance().removeNotification();
            }

            final Handler animationHandler = new Handler(Looper.getMainLooper());
            animationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MobileKeyService.getInstance().createNotification(getResources(), getApplicationContext());
                }
            }, 50);

        } else {
            MobileKeyService.getInstance().createNotification(getResources(), getApplicationContext());
        }

        stopSelf();
    }


    /**
     * Shows the session notification. On Android O and later it creates a low-importance channel
     * and makes this a foreground service with id 1. Earlier versions post a notification with tag
     * loginNotification and id 1 that opens MainActivity, without startForeground.
     */
    public void createAnimatedNotification(String contentText) {

        Bitmap animation_notification_icon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon_animation);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating an existing channel again does not add a second one, so this can run on
            // every start.
            NotificationChannel notificationChannel = new NotificationChannel(Utils.CHANNEL_ID, Utils.CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {

                notificationManager.createNotificationChannel(notificationChannel);

                NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, Utils.CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification_icon_animation)
                        .setLargeIcon(animation_notification_icon)
                        .setContentTitle(getResources().getString(R.string.service_notification_content_title))
                        .setContentText(contentText)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true);

                startForeground(1, notificationCompat.build());
            }
        } else {
            String NOTIFICATION_TAG = "loginNotification";

            final Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon_animation)
                    .setLargeIcon(animation_notification_icon)
                    .setContentTitle(getResources().getString(R.string.service_notification_content_title))
                    .setContentText(contentText)
                    .setOngoing(true)
                    .setAutoCancel(false);

            Intent mainIntent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_TAG, 1, notificationBuilder.build());
            }
        }
    }

    /**
     * Short toast on this service's context. The callers are the GATT receiver, which runs on the
     * main thread.
     */
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
