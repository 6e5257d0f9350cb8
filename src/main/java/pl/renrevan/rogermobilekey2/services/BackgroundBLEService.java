/*
 * Runs one key exchange with a nearby Bluetooth LE device. It scans, connects through
 * BluetoothLeService, and answers each incoming packet with either a SimpleSmartCardEmulator or a
 * RogerLSAuth object built from key material held in the public static fields. onBind,
 * onStartCommand and a "BackgroundBLEAction" broadcast all repeat the same setup: derive the
 * secret, build the protocol object, register the GATT receiver, and start a one-second tick
 * thread that launches the scan. Scan results pick the target either as the strongest matching
 * advertiser or by an exact address match, and GATT broadcasts then drive characteristic lookup,
 * notification setup, the opening write and the reply loop. Activity resets the tick counter, and
 * once the counter reaches its limit or Utils.closeBackgroundBLEServiceTimerIsActive is cleared,
 * the thread calls stopSelf; clearData releases everything and restores the MobileKeyService
 * notification.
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
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.listeners.PeripheralServiceListener;
import pl.renrevan.rogermobilekey2.model.Device;
import pl.renrevan.rogermobilekey2.ssce.RogerLSAuth;
import pl.renrevan.rogermobilekey2.ssce.SimpleSmartCardEmulator;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

public class BackgroundBLEService extends Service {
    /**
     * Last EXTRA_DATA string from an ACTION_DATA_AVAILABLE broadcast. An intent without extras
     * leaves the previous value here, so that previous value is processed again.
     */
    String response = "";
    /**
     * Seconds counted by the tick thread since the last reset. GATT connect, service discovery and
     * each data packet set it back to 0, and reaching Utils.backgroundBLEServiceTimer stops the
     * service. Example: with a limit of 30, thirty idle ticks after the last packet end the
     * session.
     */
    int closeBackgroundBLEServiceTimer = 0;
    private static final String TAG = "BackgroundBLEService";
    /**
     * Tracks whether a scan was started and not yet stopped.
     */
    private boolean mScanning;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * RSSI of the entry last picked by findTheStrongestDevice.
     */
    private int closest;
    /**
     * Created on the main thread, because onBind, onStartCommand and the restart receiver all run
     * there. scanLeDevice posts the scan timeout to it, and clearData removes its pending
     * callbacks.
     */
    Handler scanningDeviceHandler;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * The same instance is passed to startScan and to every stopScan call. stopScan only stops a
     * scan started with that instance, so clearBluetoothData stops the scan before nulling this
     * field.
     */
    private ScanCallback mLeScanCallback;
    BroadcastReceiver backgroundBLEReceiver;
    /**
     * Wraps the tick thread. The thread sets this back to null when it stops the service, and each
     * start site checks for null before creating another thread.
     */
    CloseBackgroundBLEServiceTickTimer timer;
    private BluetoothLeService mBluetoothLeService;
    /**
     * True once checkDeviceAddress has bound the service for an exact address match; the
     * scan-period runnable then skips its own binding.
     */
    private boolean connectedWithDeviceFromMainActivity;
    /**
     * Inputs read at every setup; this class never assigns any of them. For secretType 0, a
     * non-empty IMEI value is used as the secret.
     */
    public static String imeiFromMainActivity = "";
    /**
     * Enables the "connecting with" toasts and the log line written for each advertisement.
     */
    public static boolean fileExistsFromMainActivity;
    /**
     * An empty value selects strongest-device mode. A value containing "#;" selects exact-address
     * mode after its first two characters are stripped. Any other value runs both modes in
     * scanFunctionality.
     */
    public static String macAddressFromMainActivity = "";
    /**
     * Compared with string resources to choose the protocol: MacNew builds nothing, the two
     * LowSecurity variants build RogerLSAuth, and any other value builds SimpleSmartCardEmulator.
     */
    public static String typeOfKey = "";
    /**
     * In emulator mode it is stored, still encrypted, as the card file; in LowSecurity mode it is
     * decrypted into the identifier.
     */
    public static String encryptedDataFromMainActivity = "";
    /**
     * Decrypted with the secret to give the emulator key or the RogerLSAuth session key.
     */
    public static String encryptedSessionsKeyFromMainActivity = "";
    /**
     * Any value other than 0 or 1 leaves the key, identifier and session key as empty strings.
     */
    public static int secretType = 0; //0 - IMEI/serial, 1 - guid
    /**
     * Target peripheral. findTheStrongestDevice or checkDeviceAddress sets it; the scan-period
     * runnable and onServiceConnected read it to bind and connect.
     */
    Device deviceToConnectWith;
    /**
     * Counts ACTION_DATA_AVAILABLE broadcasts. Once the count is above 8, the timer flag is
     * cleared so the next tick stops the service.
     */
    int loggingCounter = 0;
    /**
     * Emulator used for key types that are not LowSecurity; each setup replaces it.
     */
    SimpleSmartCardEmulator ssce;
    /**
     * Makes a second registerGattUpdateReceiver call a no-op until unregisterGattUpdateReceiver
     * clears the flag.
     */
    private boolean gattUpdateReceiverRegistered;
    /**
     * Assigned only in onStartCommand; the GATT receiver helpers pass it to LocalBroadcastManager
     * as the context.
     */
    public static BackgroundBLEService instance;
    /**
     * Found by displayGattServices under one of two fixed UUIDs; every outgoing packet is written
     * to this characteristic.
     */
    BluetoothGattCharacteristic characteristicToWrite;
    /**
     * Incremented by each onStartCommand and reset to 0 by clearData.
     */
    int notificationCounter = 0;
    /**
     * Lets unregisterBackgroundBLEReceiver call unregisterReceiver only after a registration has
     * taken place.
     */
    private boolean backgroundBLEReceiverRegistered;


    /**
     * Returns the object stored by onStartCommand; it stays null if only onBind has run.
     */
    public static BackgroundBLEService getInstance() {
        return instance;
    }



    /**
     * Binder returned from onBind; through getServerInstance, clients reach this service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public BackgroundBLEService getServerInstance() {
            return BackgroundBLEService.this;
        }
    }


    /**
     * Idle watchdog. Its thread first starts the BLE scan, then counts seconds and stops the
     * service when the timeout passes or the timer flag is cleared.
     */
    private class CloseBackgroundBLEServiceTickTimer {

        CloseBackgroundBLEServiceTickTimerThread myThread;
        Context context;

        CloseBackgroundBLEServiceTickTimer(Context context) {
            this.context = context;
        }

        /**
         * Starts a fresh thread on each call, so callers first check that timer is null.
         */
        public void startTimer() {
            myThread = new CloseBackgroundBLEServiceTickTimerThread();
            myThread.start();
        }

        private class CloseBackgroundBLEServiceTickTimerThread extends Thread {
            @Override
            public void run() {
                super.run();
                // Starts the scan on this worker thread. scanLeDevice only posts its timeout
                // runnable to the handler and returns, so the counting loop begins at once.
                runBleScanningAndLogging();
                // The loop ends only through interrupt(), which this thread calls on itself right
                // after stopSelf.
                while (!isInterrupted()) {
                    try {
                        // One tick per second. If the sleep is interrupted, the exception is
                        // logged and the loop goes on to the flag check.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Example: with Utils.backgroundBLEServiceTimer at 20 and no activity, the
                    // counter runs from 1 to 20 and the twentieth tick stops the service. Any GATT
                    // event that resets the counter starts the count again.
                    if (Utils.closeBackgroundBLEServiceTimerIsActive) {
                        closeBackgroundBLEServiceTimer++;
                        if (closeBackgroundBLEServiceTimer >= Utils.backgroundBLEServiceTimer) {
                            stopSelf();
                            this.interrupt();
                            // Clearing the field lets a later setup start a new thread.
                            timer = null;
                        }
                    } else {
                        // The flag is cleared by a done status, a failure, an exception, the
                        // packet limit, a scan that found no device, or clearData. In each case
                        // the service stops on this tick without waiting for the timeout.
                        stopSelf();
                        this.interrupt();
                        timer = null;
                    }
                }
            }
        }
    }

    /**
     * True between bindService and unbindService, so clearBluetoothData unbinds only a bound
     * connection.
     */
    boolean binded = false;
    /**
     * Each matching advertisement is appended, including repeats of the same device;
     * findTheStrongestDevice chooses among these entries.
     */
    ArrayList<Device> myDevices = new ArrayList<>();
    /**
     * Snapshot of the RSSIs in myDevices, rebuilt on each findTheStrongestDevice call.
     */
    int[] rssis = new int[0];


    // Code to manage Service lifecycle.
    final private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Acts only while no BluetoothLeService is held, so a repeated bind does not
            // initialize or connect a second time.
            if (mBluetoothLeService == null) {
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                // If initialization fails, the full teardown in onDestroy runs at once, which
                // stops and unbinds, and the connect below is skipped.
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    onDestroy();
                    return;
                }

                // The listener stores the peripheral's GATT service in gattServiceByUUID.
                mBluetoothLeService.setPeripheralListener(new PeripheralServiceListener() {
                    @Override
                    public void getPeripheralService(BluetoothGattService gattService) {
                        gattServiceByUUID = gattService;
                        Log.e("listener", "called");
                    }
                });

                // Connects to the chosen device once the service is bound.
                mBluetoothLeService.connect(deviceToConnectWith.getAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "disconnected");
            // Dropping the reference lets a later onServiceConnected initialize and connect again.
            mBluetoothLeService = null;
        }
    };
    /**
     * Set on GATT connect and cleared on disconnect.
     */
    private boolean mConnected = false;
    /**
     * Characteristic whose notifications are enabled during service discovery.
     */
    BluetoothGattCharacteristic characteristicToNotify;
    BluetoothGattService gattServiceByUUID;
    IBinder binder = new LocalBinder();
    BroadcastReceiver mGattUpdateReceiver;
    RogerLSAuth rogerLSAuth;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Runs the same setup as onStartCommand, so either entry point alone prepares the service;
        // whichever runs later rebuilds the protocol objects and receivers.
        Utils.backgroundBLEServiceBinded = true;
        closeBackgroundBLEServiceTimer = 0;
        Utils.closeBackgroundBLEServiceTimerIsActive = true;
        connectedWithDeviceFromMainActivity = false;
        // The handler binds to the main looper because onBind runs on the main thread;
        // scanLeDevice posts the scan timeout to it.
        scanningDeviceHandler = new Handler();

        // Must run before the tick thread starts, because the scan reads bluetoothLeScanner.
        initBluetoothAdapter();

        // MacNew keys get no protocol object here; the other types get the emulator or RogerLSAuth
        // below.
        if (!typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodMacNew))) {
            String key = "";
            // Emulator path: only the session key is decrypted, with the secret passed as the
            // first argument of Utils.decryptData.
            if (!typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurity)) && !typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurityNew))) {
                // USING IMEI AS THE DEFAULT KEY, IF SUCH FUNCTIONALITY IS NOT AVAILABLE, USING SERIAL NUMBER OR ANDROID ID
                if (secretType == 0) {
                    if (!Utils.isEmptyString(imeiFromMainActivity)) {
                        key = Utils.decryptData(imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);
                    } else {
                        String deviceId;
                        // Fallback order when no IMEI is given: Build.SERIAL, unless it equals
                        // Build.UNKNOWN, and otherwise the ANDROID_ID from secure settings.
                        if (!Objects.equals(Build.SERIAL, Build.UNKNOWN)) {
                            deviceId = Build.SERIAL;
                        } else {
                            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                        key = Utils.decryptData(deviceId, encryptedSessionsKeyFromMainActivity);
                    }
                } else if (secretType == 1) {
                    // GUID mode uses the stored "guidKey" preference as the secret.
                    key = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedSessionsKeyFromMainActivity);
                }

                // The emulator starts with an empty list of card files and the decrypted key.
                ssce = new SimpleSmartCardEmulator(new ArrayList<>(), key);

                // The only card file holds the data blob still encrypted, wrapped by addPseudoTlv
                // and stored under the fixed id shown.
                ssce.cardFiles.add(new SimpleSmartCardEmulator.CardFile((short) 0x3F00, ssce.addPseudoTlv(encryptedDataFromMainActivity)));
            } else {
                // LowSecurity path: the identifier and the session key are both decrypted with the
                // same secret.
                String identifier,sessionKey;
                if (secretType == 0) {
                    if (!Utils.isEmptyString(imeiFromMainActivity)) {
                        identifier = Utils.decryptData(imeiFromMainActivity, encryptedDataFromMainActivity);
                        sessionKey = Utils.decryptData(imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);
                    } else {
                        String deviceId;
                        if (!Objects.equals(Build.SERIAL, Build.UNKNOWN)) {
                            deviceId = Build.SERIAL;
                        } else {
                            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                        identifier = Utils.decryptData(deviceId, encryptedDataFromMainActivity);
                        sessionKey = Utils.decryptData(deviceId, encryptedSessionsKeyFromMainActivity);
                    }
                } else if (secretType == 1) {
                    identifier = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedDataFromMainActivity);
                    sessionKey = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedSessionsKeyFromMainActivity);
                }  else{ identifier="";sessionKey="";}

                // A new RogerLSAuth is built at each setup and replaces any earlier one.
                rogerLSAuth = new RogerLSAuth(identifier, sessionKey);
            }


        }

        // Handles various events fired by the Service.
// ACTION_GATT_CONNECTED: connected to a GATT server.
// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
// ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read or notification operations.
        unregisterGattUpdateReceiver();
        // The old receiver was unregistered just above, so only this new one is registered after
        // this block.
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                // Connecting stops the scan, so later advertisements cannot change the chosen
                // device, and it resets the idle counter.
                if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                    mConnected = true;
                    closeBackgroundBLEServiceTimer = 0;

                    if (mLeScanCallback != null && bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(mLeScanCallback);
                    }
                } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    mConnected = false;
                    // A disconnect runs the whole teardown directly; onDestroy calls clearData,
                    // which also calls stopSelf.
                    onDestroy();
                } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    closeBackgroundBLEServiceTimer = 0;
                    // Look up the supported services and characteristics
                    if (!displayGattServices(mBluetoothLeService.getSupportedGattServices())) {
                        displayGattServices(mBluetoothLeService.getSupportedGattServices());
                    }
                } else if (BluetoothLeService.ACTION_NOTIFICATION.equals(action)) {
                    // The opening packet is written through writeCharacteristic only when
                    // Utils.notificationSet is true; this class reads that flag but never sets it.
                    if (Utils.notificationSet) {
                        writeCharacteristic();
                    }
                } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                    closeBackgroundBLEServiceTimer = 0;
                    // Counted before any processing, so packets that fail processing also count
                    // toward the limit of 8.
                    loggingCounter++;

                    if (intent.getExtras() != null) {
                        closeBackgroundBLEServiceTimer = 0;
                        response = intent.getExtras().getString(BluetoothLeService.EXTRA_DATA);
                    }
                    // A null response, from extras that lack EXTRA_DATA, skips processing but has
                    // already been counted.
                    if (response != null) {
                        // LowSecurity keys: the bytes of each received string go to
                        // RogerLSAuth.processData, the returned packet is written back, and any
                        // other status ends the exchange.
                        if (typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurity))||typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurityNew))) {
                            try {
                                // getBytes uses the platform default charset, which is UTF-8 on
                                // Android.
                                RogerLSAuth.Result result = rogerLSAuth.processData(response.getBytes());
                                // ERR_SUCCESS means a reply packet is ready. It is written to
                                // characteristicToWrite, which must have been found during service
                                // discovery.
                                if (result.status == RogerLSAuth.Status.ERR_SUCCESS) {
                                    byte[] packetBytes = result.getPacketBytes();
                                    characteristicToWrite.setValue(packetBytes);
                                    mBluetoothLeService.writeCharacteristic(characteristicToWrite);
                                } else {
                                    // The done status and every other status both clear the timer
                                    // flag, so the tick thread stops the service within a second;
                                    // only the toast differs.
                                    if (result.status == RogerLSAuth.Status.ERR_DONE_MESSAGE_RECEIVED){
                                        Toast.makeText(BackgroundBLEService.this, getApplicationContext().getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
                                        Utils.closeBackgroundBLEServiceTimerIsActive = false;
                                    } else{
                                        Toast.makeText(BackgroundBLEService.this, getApplicationContext().getResources().getString(R.string.communicationFailed), Toast.LENGTH_SHORT).show();
                                        Utils.closeBackgroundBLEServiceTimerIsActive = false;
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception from processing or writing shows the
                                // wrong-session-key toast on the main looper and clears the flag,
                                // so the next tick stops the service.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BackgroundBLEService.this, R.string.wrongSessionKeyMessage, Toast.LENGTH_SHORT).show();
                                        Utils.closeBackgroundBLEServiceTimerIsActive = false;
                                    }
                                });
                                e.printStackTrace();
                            }
                        } else {
                            // Emulator keys: the literal reply "DONE" ends the exchange, and every
                            // other string is passed on as an encapsulated APDU.
                            if (response.equals("DONE")) {
                                Utils.closeBackgroundBLEServiceTimerIsActive = false;
                                Toast.makeText(BackgroundBLEService.this, getApplicationContext().getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    Log.e("response", response);
                                    // The emulator's result bytes are written back to the same
                                    // characteristic, giving one request and reply round per
                                    // received packet.
                                    SimpleSmartCardEmulator.Result result = ssce.processEncapsulatedApdu(response.getBytes());
                                    byte[] encapsulatedApduBytes = result.getEncapsulatedApduBytes();
                                    if (result != null) {
                                        characteristicToWrite.setValue(encapsulatedApduBytes);
                                        mBluetoothLeService.writeCharacteristic(characteristicToWrite);
                                    }
                                } catch (Exception e) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(BackgroundBLEService.this, R.string.wrongSessionKeyMessage, Toast.LENGTH_SHORT).show();
                                            Utils.closeBackgroundBLEServiceTimerIsActive = false;
                                        }
                                    });
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Stop the service after too many data packets.
                    if (loggingCounter > 8) {
                        // Example: the ninth data packet makes loggingCounter 9 and clears the
                        // flag, even if the exchange has not finished.
                        Utils.closeBackgroundBLEServiceTimerIsActive = false;
                    }
                }
            }

        };
        // Relies on instance having been set by onStartCommand, because registerGattUpdateReceiver
        // passes getInstance() as its context.
        registerGattUpdateReceiver();

        // Every scan result goes to scanFunctionality, which chooses the target device.
        mLeScanCallback =
                new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, final ScanResult result) {
                        super.onScanResult(callbackType, result);
                        scanFunctionality(result);
                    }
                };

        // Restarts the setup and the timer when "BackgroundBLEAction" is broadcast.
        unregisterBackgroundBLEReceiver();
        // Repeats the setup but keeps the current mGattUpdateReceiver; the
        // registerGattUpdateReceiver call below does nothing while that receiver is still
        // registered.
        backgroundBLEReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action string must match the one in backgroundBLEIntentFilter.
                if (Objects.equals(intent.getAction(), "BackgroundBLEAction")) {
                    closeBackgroundBLEServiceTimer = 0;
                    Utils.closeBackgroundBLEServiceTimerIsActive = true;
                    connectedWithDeviceFromMainActivity = false;
                    scanningDeviceHandler = new Handler();

                    initBluetoothAdapter();


                    if (!typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodMacNew))) {
                        String key = "";
                        if (!typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurity)) && !typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurityNew))) {
                            // USING IMEI AS THE DEFAULT KEY, IF SUCH FUNCTIONALITY IS NOT AVAILABLE, USING SERIAL NUMBER OR ANDROID ID
                            if (secretType == 0) {
                                if (!Utils.isEmptyString(imeiFromMainActivity)) {
                                    key = Utils.decryptData(imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);
                                } else {
                                    String deviceId;
                                    if (!Objects.equals(Build.SERIAL, Build.UNKNOWN)) {
                                        deviceId = Build.SERIAL;
                                    } else {
                                        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                    }
                                    key = Utils.decryptData(deviceId, encryptedSessionsKeyFromMainActivity);
                                }
                            } else if (secretType == 1) {
                                key = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedSessionsKeyFromMainActivity);
                            }

                            ssce = new SimpleSmartCardEmulator(new ArrayList<>(), key);

                            ssce.cardFiles.add(new SimpleSmartCardEmulator.CardFile((short) 0x3F00, ssce.addPseudoTlv(encryptedDataFromMainActivity)));
                        } else {
                            String identifier,sessionKey;
                            if (secretType == 0) {
                                if (!Utils.isEmptyString(imeiFromMainActivity)) {
                                    identifier = Utils.decryptData(imeiFromMainActivity, encryptedDataFromMainActivity);
                                    sessionKey = Utils.decryptData(imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);
                                } else {
                                    String deviceId;
                                    if (!Objects.equals(Build.SERIAL, Build.UNKNOWN)) {
                                        deviceId = Build.SERIAL;
                                    } else {
                                        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                    }
                                    identifier = Utils.decryptData(deviceId, encryptedDataFromMainActivity);
                                    sessionKey = Utils.decryptData(deviceId, encryptedSessionsKeyFromMainActivity);
                                }
                            } else if (secretType == 1) {
                                identifier = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedDataFromMainActivity);
                                sessionKey = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedSessionsKeyFromMainActivity);
                            }  else{ identifier="";sessionKey="";}

                            rogerLSAuth = new RogerLSAuth(identifier, sessionKey);
                        }
                    }
                    registerGattUpdateReceiver();
                    // A new scan callback replaces the field, and later stopScan calls use this
                    // new instance.
                    mLeScanCallback =
                            new ScanCallback() {
                                @Override
                                public void onScanResult(int callbackType, final ScanResult result) {
                                    super.onScanResult(callbackType, result);

                                    scanFunctionality(result);
                                }
                            };

                    // A new tick thread, and so a new scan, starts only when no thread is running;
                    // otherwise the running thread keeps counting from 0.
                    if (timer == null) {
                        timer = new CloseBackgroundBLEServiceTickTimer(getApplicationContext());
                        timer.startTimer();
                    }
                }
            }
        };
        // Registered as not exported, so broadcasts sent from other apps do not reach it.
        registerBackgroundBLEReceiver();


        // Timer that starts scanning and closes the service when idle
        if (timer == null) {
            // Skipped when a thread already exists, so a second bind does not start a second scan.
            timer = new CloseBackgroundBLEServiceTickTimer(this.getApplicationContext());
            timer.startTimer();
        }
        // Clients receive the LocalBinder created with this service.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The only place instance is set; the GATT receiver helpers depend on it.
        instance = this;
        notificationCounter++;
        // Posted 50 ms later on the main looper, so the foreground notification appears after the
        // setup below has already run.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                createAnimatedNotification(getApplicationContext().getResources().getString(R.string.animatedNotificationContentTextBLE));
            }
        }, 50);

        // From here on, the setup matches onBind step for step, and both BackgroundBLEAction
        // receivers repeat it; a change to one copy needs the same change in the others.
        Utils.backgroundBLEServiceBinded = true;
        closeBackgroundBLEServiceTimer = 0;
        Utils.closeBackgroundBLEServiceTimerIsActive = true;
        connectedWithDeviceFromMainActivity = false;
        scanningDeviceHandler = new Handler();

        initBluetoothAdapter();

        // Same key selection as in onBind: MacNew builds nothing, the LowSecurity variants build
        // RogerLSAuth, and other types build the emulator.
        if (!typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodMacNew))) {
            String key = "";
            if (!typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurity)) &&
                    !typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurityNew))) {
                // USING IMEI AS THE DEFAULT KEY, IF SUCH FUNCTIONALITY IS NOT AVAILABLE, USING SERIAL NUMBER OR ANDROID ID
                if (secretType == 0) {
                    if (!Utils.isEmptyString(imeiFromMainActivity)) {
                        key = Utils.decryptData(imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);
                    } else {
                        String deviceId;
                        if (!Objects.equals(Build.SERIAL, Build.UNKNOWN)) {
                            deviceId = Build.SERIAL;
                        } else {
                            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        }

                        key = Utils.decryptData(deviceId, encryptedSessionsKeyFromMainActivity);
                    }
                } else if (secretType == 1) {
                    key = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedSessionsKeyFromMainActivity);
                }

                ssce = new SimpleSmartCardEmulator(new ArrayList<>(), key);
                ssce.cardFiles.add(new SimpleSmartCardEmulator.CardFile((short) 0x3F00, ssce.addPseudoTlv(encryptedDataFromMainActivity)));
            } else {
                String identifier,sessionKey;
                if (secretType == 0) {
                    if (!Utils.isEmptyString(imeiFromMainActivity)) {
                        identifier = Utils.decryptData(imeiFromMainActivity, encryptedDataFromMainActivity);
                        sessionKey = Utils.decryptData(imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);
                    } else {
                        String deviceId;
                        if (!Objects.equals(Build.SERIAL, Build.UNKNOWN)) {
                            deviceId = Build.SERIAL;
                        } else {
                            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                        identifier = Utils.decryptData(deviceId, encryptedDataFromMainActivity);
                        sessionKey = Utils.decryptData(deviceId, encryptedSessionsKeyFromMainActivity);
                    }
                } else if (secretType == 1) {
                    identifier = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedDataFromMainActivity);
                    sessionKey = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedSessionsKeyFromMainActivity);
                }  else{ identifier="";sessionKey="";}

                rogerLSAuth = new RogerLSAuth(identifier, sessionKey);
            }
        }
// Handles various events fired by the Service.
// ACTION_GATT_CONNECTED: connected to a GATT server.
// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
// ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read or notification operations.
        unregisterGattUpdateReceiver();
        // Same GATT handler as the one created in onBind; the one created last is the one
        // registered.
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                    mConnected = true;
                    closeBackgroundBLEServiceTimer = 0;

                    if (mLeScanCallback != null && bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(mLeScanCallback);
                    }
                } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    mConnected = false;
                    // A disconnect tears the service down at once instead of waiting for the idle
                    // timeout.
                    onDestroy();
                } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    closeBackgroundBLEServiceTimer = 0;
                    // Look up the supported services and characteristics
                    if (!displayGattServices(mBluetoothLeService.getSupportedGattServices())) {
                        displayGattServices(mBluetoothLeService.getSupportedGattServices());
                    }
                } else if (BluetoothLeService.ACTION_NOTIFICATION.equals(action)) {
                    if (Utils.notificationSet) {
                        writeCharacteristic();
                    }
                } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                    closeBackgroundBLEServiceTimer = 0;
                    loggingCounter++;

                    if (intent.getExtras() != null) {
                        closeBackgroundBLEServiceTimer = 0;
                        response = intent.getExtras().getString(BluetoothLeService.EXTRA_DATA);
                    }
                    if (response != null) {
                        // The protocol is chosen again for each packet from the current typeOfKey,
                        // so changing that field between setup and data selects the other branch.
                        if (typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurity))||typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurityNew))) {
                            try {
                                RogerLSAuth.Result result = rogerLSAuth.processData(response.getBytes());
                                if (result.status == RogerLSAuth.Status.ERR_SUCCESS) {
                                    byte[] packetBytes = result.getPacketBytes();
                                    characteristicToWrite.setValue(packetBytes);
                                    mBluetoothLeService.writeCharacteristic(characteristicToWrite);
                                } else {
                                    if (result.status == RogerLSAuth.Status.ERR_DONE_MESSAGE_RECEIVED){
                                        Toast.makeText(BackgroundBLEService.this, getApplicationContext().getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
                                        Utils.closeBackgroundBLEServiceTimerIsActive = false;
                                    } else{
                                        Toast.makeText(BackgroundBLEService.this, getApplicationContext().getResources().getString(R.string.communicationFailed), Toast.LENGTH_SHORT).show();
                                        Utils.closeBackgroundBLEServiceTimerIsActive = false;
                                    }
                                }
                            } catch (Exception e) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BackgroundBLEService.this, R.string.wrongSessionKeyMessage, Toast.LENGTH_SHORT).show();
                                        Utils.closeBackgroundBLEServiceTimerIsActive = false;
                                    }
                                });
                                e.printStackTrace();
                            }
                        } else {
                            if (response.equals("DONE")) {
                                Utils.closeBackgroundBLEServiceTimerIsActive = false;
                                Toast.makeText(BackgroundBLEService.this, getApplicationContext().getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    Log.e("response", response);
                                    SimpleSmartCardEmulator.Result result = ssce.processEncapsulatedApdu(response.getBytes());
                                    byte[] encapsulatedApduBytes = result.getEncapsulatedApduBytes();
                                    if (result != null) {
                                        characteristicToWrite.setValue(encapsulatedApduBytes);
                                        mBluetoothLeService.writeCharacteristic(characteristicToWrite);
                                    }
                                } catch (Exception e) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(BackgroundBLEService.this, R.string.wrongSessionKeyMessage, Toast.LENGTH_SHORT).show();
                                            Utils.closeBackgroundBLEServiceTimerIsActive = false;
                                        }
                                    });
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Stop the service after too many data packets.
                    if (loggingCounter > 8) {
                        // Reaching this limit stops the service on the next tick, whatever the
                        // protocol state.
                        Utils.closeBackgroundBLEServiceTimerIsActive = false;
                    }
                }
            }

        };
        registerGattUpdateReceiver();

        mLeScanCallback =
                new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, final ScanResult result) {
                        super.onScanResult(callbackType, result);

                        scanFunctionality(result);
                    }
                };

        // Restarts the setup and the timer when "BackgroundBLEAction" is broadcast.
        unregisterBackgroundBLEReceiver();
        // Same restart receiver as in onBind; the earlier instance was unregistered just above.
        backgroundBLEReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Objects.equals(intent.getAction(), "BackgroundBLEAction")) {
                    closeBackgroundBLEServiceTimer = 0;
                    Utils.closeBackgroundBLEServiceTimerIsActive = true;
                    connectedWithDeviceFromMainActivity = false;
                    scanningDeviceHandler = new Handler();

                    initBluetoothAdapter();


                    if (!typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodMacNew))) {
                        String key = "";
                        if (!typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurity)) && !typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurityNew))) {
                            // USING IMEI AS THE DEFAULT KEY, IF SUCH FUNCTIONALITY IS NOT AVAILABLE, USING SERIAL NUMBER OR ANDROID ID
                            if (secretType == 0) {
                                if (!Utils.isEmptyString(imeiFromMainActivity)) {
                                    key = Utils.decryptData(imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);
                                } else {
                                    String deviceId;
                                    if (!Objects.equals(Build.SERIAL, Build.UNKNOWN)) {
                                        deviceId = Build.SERIAL;
                                    } else {
                                        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                    }

                                    key = Utils.decryptData(deviceId, encryptedSessionsKeyFromMainActivity);
                                }
                            } else if (secretType == 1) {
                                key = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedSessionsKeyFromMainActivity);
                            }

                            ssce = new SimpleSmartCardEmulator(new ArrayList<>(), key);
                            ssce.cardFiles.add(new SimpleSmartCardEmulator.CardFile((short) 0x3F00, ssce.addPseudoTlv(encryptedDataFromMainActivity)));
                        } else {
                            String identifier,sessionKey;
                            if (secretType == 0) {
                                if (!Utils.isEmptyString(imeiFromMainActivity)) {
                                    identifier = Utils.decryptData(imeiFromMainActivity, encryptedDataFromMainActivity);
                                    sessionKey = Utils.decryptData(imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);
                                } else {
                                    String deviceId;
                                    if (!Objects.equals(Build.SERIAL, Build.UNKNOWN)) {
                                        deviceId = Build.SERIAL;
                                    } else {
                                        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                    }
                                    identifier = Utils.decryptData(deviceId, encryptedDataFromMainActivity);
                                    sessionKey = Utils.decryptData(deviceId, encryptedSessionsKeyFromMainActivity);
                                }
                            } else if (secretType == 1) {
                                identifier = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedDataFromMainActivity);
                                sessionKey = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), encryptedSessionsKeyFromMainActivity);
                            }  else{ identifier="";sessionKey="";}

                            rogerLSAuth = new RogerLSAuth(identifier, sessionKey);
                        }
                    }
                    registerGattUpdateReceiver();
                    mLeScanCallback =
                            new ScanCallback() {
                                @Override
                                public void onScanResult(int callbackType, final ScanResult result) {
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


        // Timer that starts scanning and closes the service when idle
        if (timer == null) {
            // Starting the tick thread begins the scan; if onBind already started a thread,
            // nothing new starts here.
            timer = new CloseBackgroundBLEServiceTickTimer(this.getApplicationContext());
            timer.startTimer();
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Called by the system and also directly from the GATT receiver and the initialization-failure
     * path. clearData runs first, so Bluetooth is released before the receivers are removed.
     */
    @Override
    public void onDestroy() {
        clearData();
        unregisterGattUpdateReceiver();
        unregisterBackgroundBLEReceiver();
        super.onDestroy();
    }

    /**
     * Lists exactly the five actions the GATT receiver branches on; a new action has to be added
     * both here and in the receiver.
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
     * Matches the action checked by the restart receiver.
     */
    private static IntentFilter backgroundBLEIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BackgroundBLEAction");
        return intentFilter;
    }

    /**
     * The flag stops the same receiver from being registered twice with LocalBroadcastManager.
     */
    public void registerGattUpdateReceiver() {
        if (!gattUpdateReceiverRegistered) {
            gattUpdateReceiverRegistered = true;
            LocalBroadcastManager.getInstance(getInstance()).registerReceiver(mGattUpdateReceiver, BackgroundBLEService.makeGattUpdateIntentFilter());
        }
    }

    /**
     * The receiver reference is dropped only when unregistering succeeds, while the flag is
     * cleared in every case, so the next register call goes through.
     */
    public void unregisterGattUpdateReceiver() {
        if (mGattUpdateReceiver != null && gattUpdateReceiverRegistered) {
            try {
                LocalBroadcastManager.getInstance(getInstance()).unregisterReceiver(mGattUpdateReceiver);
                mGattUpdateReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        gattUpdateReceiverRegistered = false;
    }

    /**
     * Unlike the GATT variant, this does not check its flag; onBind and onStartCommand unregister
     * first.
     */
    public void registerBackgroundBLEReceiver() {
        backgroundBLEReceiverRegistered = true;
        ContextCompat.registerReceiver(this, backgroundBLEReceiver, BackgroundBLEService.backgroundBLEIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The flag is cleared before unregistering, so a failed unregister is not retried.
     */
    public void unregisterBackgroundBLEReceiver() {
        if (backgroundBLEReceiverRegistered) {
            backgroundBLEReceiverRegistered = false;
            if (backgroundBLEReceiver != null) {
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
     * Returns true as soon as the notify characteristic is found and notification setup has been
     * tried. Returns false for null input or when no characteristic has the notify UUID. The write
     * characteristic is captured only if the loop reaches it before that return.
     */
    private boolean displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return false;
        ArrayList<List<BluetoothGattCharacteristic>> gattCharacteristics = new ArrayList<>();
        ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();

        // Loops through available GATT Services
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> serviceCharacteristics = gattService.getCharacteristics();

            // Loops through available Characteristics
            for (final BluetoothGattCharacteristic gattCharacteristic : serviceCharacteristics) {
                charas.add(gattCharacteristic);
                // Characteristic used for writing
                if (String.valueOf(gattCharacteristic.getUuid()).equals("00000000-0000-0008-0000-0805f9b34fb0") || String.valueOf(gattCharacteristic.getUuid()).equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    characteristicToWrite = gattCharacteristic;
                }

                // Characteristic used for notifications
                if (String.valueOf(gattCharacteristic.getUuid()).equals("00000000-0001-0008-0000-0805f9b34fb0")) {
                    characteristicToNotify = gattCharacteristic;
                    // Enabling is tried at once, and Utils.notificationSet, not the return value,
                    // decides whether to retry.
                    setNotificationForCharacteristic(characteristicToNotify);
                    //setting it second time to avoid notification failure
                    if (!Utils.notificationSet) {
                        // The retry waits 200 ms first, and the result of the second attempt is
                        // not checked.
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
            gattCharacteristics.add(charas);
        }
        return false;
    }

    /**
     * Only for characteristics with the notify property: waits 100 ms and returns
     * BluetoothLeService's result; any other characteristic returns false without waiting.
     * Example: properties 0x10 (PROPERTY_NOTIFY) go ahead, while 0x08 (PROPERTY_WRITE only)
     * returns false.
     */
    public boolean setNotificationForCharacteristic(BluetoothGattCharacteristic ch) {
        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return mBluetoothLeService.setCharacteristicNotification(ch, true);
        }
        return false;
    }

    /**
     * Sends the opening packet once notifications are on. Nothing is sent unless
     * characteristicToWrite exists, has the write property and carries one of the two known UUIDs.
     */
    public void writeCharacteristic() {
        if (characteristicToWrite != null) {
            final int charaProp = characteristicToWrite.getProperties();
            String uuid = String.valueOf(characteristicToWrite.getUuid());

            // Checking if characteristic has property for write
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                if (uuid.equals("00000000-0000-0008-0000-0805f9b34fb0") || uuid.equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    try {
                        // Waits 20 ms before the first write.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurity))||typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurityNew))) {
                        // LowSecurity keys open with the packet from RogerLSAuth.getReady, sent
                        // only when it reports ERR_READY_TO_SEND; other keys send the text READY.
                        RogerLSAuth.Result ready = rogerLSAuth.getReady();
                        if (ready.status == RogerLSAuth.Status.ERR_READY_TO_SEND) {
                            characteristicToWrite.setValue(ready.getPacketBytes());
                            // A rejected write is retried once after 35 ms, and the result of the
                            // second write is ignored.
                            if (!mBluetoothLeService.writeCharacteristic(characteristicToWrite)) {
                                try {
                                    Thread.sleep(35);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mBluetoothLeService.writeCharacteristic(characteristicToWrite);
                            }
                        }
                    } else {
                        characteristicToWrite.setValue("READY");
                        // Same single retry after 35 ms as for the LowSecurity opening packet.
                        if (!mBluetoothLeService.writeCharacteristic(characteristicToWrite)) {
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
    }

    /**
     * Fills mBluetoothAdapter and bluetoothLeScanner, or sets them to null when the manager or
     * adapter is missing. getBluetoothLeScanner also returns null while Bluetooth is off, in which
     * case no scan starts.
     */
    public void initBluetoothAdapter() {
        // Initializes a Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        bluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from the tick thread; always scans with enable set to true.
     */
    public void runBleScanningAndLogging() {
        scanLeDevice(true);
    }

    /**
     * Re-arms the timer flag, makes sure a tick thread exists, then starts a scan that ends after
     * Utils.bleScanPeriod. Without a scanner nothing is scanned or posted, and only the idle limit
     * ends the service.
     */
    private void scanLeDevice(final boolean enable) {
        Utils.closeBackgroundBLEServiceTimerIsActive = true;

        if (timer == null) {
            timer = new CloseBackgroundBLEServiceTickTimer(this);
            timer.startTimer();
        }

        if (bluetoothLeScanner != null) {
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                scanningDeviceHandler.postDelayed(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        mScanning = false;
                        if (bluetoothLeScanner != null) {
                            bluetoothLeScanner.stopScan(mLeScanCallback);
                        }

                        if (!connectedWithDeviceFromMainActivity) {
                            // No matching advertiser within the scan period: a toast is shown and
                            // the flag is cleared, so the next tick stops the service.
                            if (deviceToConnectWith == null) {
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.deviceDifferentThanRogerDev), Toast.LENGTH_SHORT).show();
                                Utils.closeBackgroundBLEServiceTimerIsActive = false;
                            } else {
                                if (timer == null) {
                                    timer = new CloseBackgroundBLEServiceTickTimer(BackgroundBLEService.this);
                                    timer.startTimer();
                                }
                                if (fileExistsFromMainActivity) {
                                    Toast.makeText(BackgroundBLEService.this, getApplicationContext().getResources().getString(R.string.connectingWith) + " " + deviceToConnectWith.getName() + ", " + deviceToConnectWith.getAddress() + ", " + deviceToConnectWith.getRssi(), Toast.LENGTH_SHORT).show();
                                }
                                try {
                                    // Pauses 100 ms before binding, as checkDeviceAddress does.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Binding creates BluetoothLeService if needed; the connect itself
                                // happens in onServiceConnected with deviceToConnectWith's
                                // address.
                                Intent gattServiceIntent = new Intent(BackgroundBLEService.this, BluetoothLeService.class);
                                gattServiceIntent.putExtra("DEVICE_ADDRESS", deviceToConnectWith.getAddress());
                                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                                binded = true;
                            }
                        }
                    }
                }, Utils.bleScanPeriod);

                mScanning = true;
                // Started after the timeout has been posted; the timeout runnable stops the scan
                // with the same mLeScanCallback.
                if (bluetoothLeScanner != null) bluetoothLeScanner.startScan(mLeScanCallback);

            } else {
                // Stop path, which runBleScanningAndLogging never takes.
                mScanning = false;
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }
        }
    }

    /**
     * Adds the advertiser when its name contains methodOfSearch, then rebuilds rssis from every
     * collected device. deviceToConnectWith becomes an entry whose RSSI equals
     * Utils.findClosestToZero of the array.
     */
    void findTheStrongestDevice(String deviceName, String deviceAddress, int deviceRssi, String methodOfSearch) {
        if (deviceName != null && deviceName.contains(methodOfSearch)) {
            Device newDevice = new Device();
            newDevice.setName(deviceName);
            newDevice.setAddress(deviceAddress);
            newDevice.setRssi(deviceRssi);
            myDevices.add(newDevice);
        }

        // Getting rssis and choose the strongest device
        rssis = new int[myDevices.size()];

        for (int j = 0; j < myDevices.size(); j++) {
            rssis[j] = myDevices.get(j).getRssi();

            int valueFromList = rssis[j];
            int closest = Utils.findClosestToZero(rssis);

            // The selection changes only when the current advertisement's name contains
            // methodOfSearch; when several indices match, the last match in the loop is kept.
            if (!Utils.isEmptyString(deviceName) && closest == valueFromList && Objects.requireNonNull(deviceName).contains(methodOfSearch)) {
                this.closest = closest;
                deviceToConnectWith = myDevices.get(j);
            }
        }
    }

    /**
     * Exact-address mode. The target is macAddressFromMainActivity without its first two
     * characters when it contains "#;", for example "#;AA:BB:CC:DD:EE:FF" becomes
     * "AA:BB:CC:DD:EE:FF". The comparison is exact and case-sensitive.
     */
    public void checkDeviceAddress(ScanResult result, String deviceAddress) {
        String formatAddress = macAddressFromMainActivity;

        if (macAddressFromMainActivity.contains("#;")) {
            formatAddress = macAddressFromMainActivity.substring(2);
        }
        if (deviceAddress.equals(formatAddress)) {
            // On a match, the scan is stopped before binding so that no other advertiser replaces
            // the target.
            mScanning = false;
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }
            if (timer == null) {
                timer = new CloseBackgroundBLEServiceTickTimer(this);
                timer.startTimer();
            }
            if (fileExistsFromMainActivity) {
                Toast.makeText(this, getApplicationContext().getResources().getString(R.string.connectingWith) + " " + deviceAddress, Toast.LENGTH_SHORT).show();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The Device is built from the scan result. No DEVICE_ADDRESS extra is sent, so
            // onServiceConnected connects using this object's address.
            deviceToConnectWith = new Device(result.getDevice().getName(), deviceAddress, result.getRssi());
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            binded = true;
            // Tells the scan-period runnable not to bind a second time.
            connectedWithDeviceFromMainActivity = true;
        }
    }

    /**
     * Releases Bluetooth state in order: disconnect and stop the LE service, drop the
     * characteristics, stop the scan while mLeScanCallback is still set, then unbind only if
     * bound, because unbindService throws for a connection that is not bound.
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
     * Handles each advertisement. It takes the name and address, preferring the advertisement's
     * own fields over the system's, filters by RSSI through Utils.rssiGreaterThanBleRange and by
     * name substring, then dispatches by the mode that macAddressFromMainActivity sets.
     */
    public void scanFunctionality(final ScanResult result) {
        // Handle the result of the scan here
        DateFormat logTimeStampFormat = new SimpleDateFormat("ss.SSS");
        String timestamp = logTimeStampFormat.format(Calendar.getInstance().getTime());

        // The raw advertisement bytes, which Utils.getInfoFromAdvertisementData searches for each
        // field type.
        byte[] bleAdvertisementData = result.getScanRecord().getBytes();
        String deviceName;
        String deviceAddress;

        // Advertisement type 9: complete local name
        if (Utils.isEmptyString(Utils.getInfoFromAdvertisementData(bleAdvertisementData, (byte) 9))) {
            deviceName = result.getDevice().getName();
        } else {
            deviceName = Utils.getInfoFromAdvertisementData(bleAdvertisementData, (byte) 9);
        }

        // Advertisement type 27: device address
        if (Utils.isEmptyString(Utils.getInfoFromAdvertisementData(bleAdvertisementData, (byte) 27))) {
            deviceAddress = result.getDevice().getAddress();
        } else deviceAddress = Utils.getInfoFromAdvertisementData(bleAdvertisementData, (byte) 27);

        String substringedAddress = deviceAddress.substring(deviceAddress.length() - 3);
        String rssi = String.valueOf(result.getRssi());


        if (fileExistsFromMainActivity) {
            // Written only when fileExistsFromMainActivity is true, and uses the system's name and
            // address rather than the advertisement's.
            Log.e("##########", "* " + timestamp + "; " + result.getDevice().getName() + "; " + result.getDevice().getAddress() + "; " + rssi + "\n");
        }

        // Empty target address: choose the strongest named advertiser.
        if (Utils.isEmptyString(macAddressFromMainActivity)) {
            if (Utils.rssiGreaterThanBleRange(result.getRssi(), this)) {
                if (!Utils.isEmptyString(deviceName)) {
                    // Names are tested for "RogerDev" before "MCT8", so a name containing both is
                    // handled as RogerDev.
                    if (deviceName.contains("RogerDev")) {
                        findTheStrongestDevice(deviceName, deviceAddress, Integer.valueOf(rssi), "RogerDev");
                    } else if (deviceName.contains("MCT8")) {
                        findTheStrongestDevice(deviceName, deviceAddress, Integer.valueOf(rssi), "MCT8");
                    }
                }
            }
        } else if (macAddressFromMainActivity.contains("#;")) {
            if (Utils.rssiGreaterThanBleRange(result.getRssi(), this)) {
                if (!Utils.isEmptyString(deviceName)) {
                    if (deviceName.contains("RogerDev")) {
                        checkDeviceAddress(result, deviceAddress);
                    } else if (deviceName.contains("MCT8")) {
                        checkDeviceAddress(result, deviceAddress);
                    }
                }
            }
        } else if (Utils.rssiGreaterThanBleRange(result.getRssi(), this)) {
            if (!Utils.isEmptyString(deviceName)) {
                if (deviceName.contains("RogerDev")) {
                    findTheStrongestDevice(deviceName, deviceAddress, Integer.valueOf(rssi), "RogerDev");
                } else if (deviceName.contains("MCT8")) {
                    findTheStrongestDevice(deviceName, deviceAddress, Integer.valueOf(rssi), "MCT8");
                }
            }
            if (!Utils.isEmptyString(macAddressFromMainActivity)) {
                if (!Utils.isEmptyString(deviceName)) {
                    if (deviceName.contains("RogerDev")) {
                        checkDeviceAddress(result, deviceAddress);
                    } else if (deviceName.contains("MCT8")) {
                        checkDeviceAddress(result, deviceAddress);
                    }
                }
            }
        }
    }

    /**
     * Final teardown: clears the shared Utils flags so any tick thread exits, releases Bluetooth,
     * cancels pending handler work, restores the MobileKeyService notification and stops the
     * service.
     */
    public void clearData() {

        Utils.closeBackgroundBLEServiceTimerIsActive = false;
        Utils.backgroundLoggingInProgress = false;
        Utils.backgroundBLEServiceBinded = false;
        notificationCounter = 0;
        clearBluetoothData();


        // Enable gestures of logging button
        Utils.blockGestures = false;

        boolean createNotification = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", getApplicationContext());
        if (scanningDeviceHandler != null) {
            // Removes the pending scan timeout so that it cannot bind after teardown.
            scanningDeviceHandler.removeCallbacksAndMessages(null);

        }

        // On Android 8 and later, the MobileKeyService notification is first removed when the app
        // is in the background, then recreated 50 ms later on the main looper; older versions
        // recreate it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Utils.isInBackground()) {
                MobileKeyService.getInstance().removeNotification();
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MobileKeyService.getInstance().createNotification(getResources(), getApplicationContext());
                }
            }, 50);
        } else {
            MobileKeyService.getInstance().createNotification(getResources(), getApplicationContext());
        }
        // Ends the started service. clearData can run more than once, for example from a GATT
        // disconnect through onDestroy and then again when the system destroys the service.
        stopSelf();
    }

    /**
     * Shows the service's ongoing notification with the given text. On Android 8 and later it
     * creates a low-importance channel named Utils.CHANNEL_ID and calls startForeground with id 1.
     * Below 8 it posts a plain ongoing notification, tagged loginNotification with id 1, that
     * opens MainActivity, and the service is not made foreground.
     */
    public void createAnimatedNotification(String contentText) {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon_animation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so repeated
            // calls reuse it.
            NotificationChannel notificationChannel = new NotificationChannel(Utils.CHANNEL_ID, Utils.CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
                startForeground(
                        1,
                        new NotificationCompat.Builder(this, Utils.CHANNEL_ID)
                                .setSmallIcon(R.drawable.notification_icon_animation)
                                .setLargeIcon(bm)
                                .setContentTitle(getResources().getString(R.string.service_notification_content_title))
                                .setContentText(contentText)
                                .setOngoing(true)
                                .setAutoCancel(false)
                                .setOnlyAlertOnce(true)
                                .build());
            }
        } else {
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon_animation)
                    .setLargeIcon(bm)
                    .setContentTitle(getResources().getString(R.string.service_notification_content_title))
                    .setContentText(contentText)
                    .setOngoing(true)
                    .setAutoCancel(false);

            // FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity and refreshes its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify("loginNotification", 1, builder.build());
            }
        }
    }
}
