/*
 * Runs one Bluetooth LE unlock attempt for a stored key. It decrypts the PIN handed over in the
 * launch extras, scans for a matching reader, binds ADLBluetoothLeService to connect to it, and
 * drives an encrypted request and response exchange until a LOGIN result or an error is shown.
 * Control runs from onResume through startBleProcess and runBleScanningAndLogging into
 * scanLeDevice, whose scan callback either collects the strongest matching advertiser or binds as
 * soon as it sees an exact MAC. The local broadcast receiver then steps through connected,
 * services discovered, notification and data available. Two background threads share volatile
 * fields with the UI thread: an idle timer that closes the screen, and a response timer that
 * resets the IV. Frames are chained through IVtemp, which each encrypted send rewrites, so
 * messages must be handled strictly in order.
 */
package pl.renrevan.rogermobilekey2.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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
import pl.renrevan.rogermobilekey2.encryption.AES_CBC;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.listeners.PeripheralServiceListener;
import pl.renrevan.rogermobilekey2.model.Device;
import pl.renrevan.rogermobilekey2.model.DisplayToast;
import pl.renrevan.rogermobilekey2.services.ADLBluetoothLeService;
import pl.renrevan.rogermobilekey2.services.BluetoothLeService;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsAndroidHelper;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

/**
 * Single-screen key runner; every Bluetooth object it holds is released through
 * clearBluetoothData, and the screen leaves either through closeBleActivity or through finish in
 * onPause.
 */
public class ADLActivity extends AppCompatActivity {
    /**
     * Created in onCreate; no method shown here reads it again.
     */
    DBHelper dbHelper;
    TextView textViewDevices, tvBleKeyNameLabel, tvBleKeyName, tvBleKeyMemo;
    /**
     * Values copied from the launch extras in onCreate; they stay empty strings when no extras are
     * supplied, and decryptedPINValue stays empty when secretType is neither 0 nor 1.
     */
    String keyNameFromMainActivity = "", keyValueFromMainActivity = "", imeiFromMainActivity = "",
            macAddressFromMainActivity = "", encryptedDataFromMainActivity = "",
            encryptedSessionsKeyFromMainActivity = "", typeOfKeyFromMainActivity = "", decryptedPINValue = "";
    /**
     * Selects where the PIN decryption key comes from: 0 uses the device identifier, 1 uses the
     * stored "guidKey" preference.
     */
    int secretTypeFromMainActivity;
    /**
     * Set only in onServiceConnected and cleared on disconnect or in onDestroy, so every use must
     * expect null before binding completes.
     */
    private ADLBluetoothLeService mBluetoothLeService;
    /**
     * Filled by the peripheral listener callback; no method shown here reads it afterwards.
     */
    BluetoothGattService gattServiceByUUID;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * binded becomes true as soon as bindService is called and decides in onDestroy whether to
     * unbind or to show the not-bound message.
     */
    boolean tappedOnListView, fileExistsFromMainActivity, binded = false;
    private boolean mScanning, mConnected = false;
    /**
     * Located by displayGattServices from fixed UUIDs; both are nulled by clearBluetoothData, so
     * writes after cleanup silently do nothing.
     */
    BluetoothGattCharacteristic characteristicToNotify, characteristicToWrite;
    /**
     * Set once checkDeviceAddress has bound to the exact MAC, so the delayed scan runnable does
     * not bind a second time to the strongest device.
     */
    boolean connectedWithDeviceFromMainActivity = false;
    boolean gattUpdateReceiverRegistered = false;
    private static final String TAG = ADLActivity.class.getSimpleName();
    /**
     * Target of the connect call in onServiceConnected; set either by findTheStrongestDevice or by
     * checkDeviceAddress, and must be non-null before the service binds.
     */
    Device deviceToConnectWith;
    /**
     * Runs the delayed end-of-scan runnable; onPause drops all pending callbacks on it, so a scan
     * interrupted by a pause never reaches the bind step.
     */
    private Handler scanningDeviceHandler;
    /**
     * Last raw frame from the peripheral; writeRequestToCharacteristic derives the next IV from
     * it, so it must be updated before a reply is encrypted.
     */
    byte[] response = new byte[0];
    /**
     * Non-null while an idle tick thread is running; the thread sets it back to null when it
     * stops, which lets scanLeDevice or checkDeviceAddress start a new one.
     */
    CloseKeyBleActivityTickTimer timer;
    /**
     * Watches the gap since lastResponseReceivedTime once the connect reply has arrived.
     */
    ConnectionTimer connectionTimer;
    AlertDialog locationDialog, bleDialog;
    /**
     * Written from bleStateReceiver and polled by BluetoothTask on a worker thread, hence
     * volatile.
     */
    volatile boolean bleEnabled = false;
    /**
     * navigateFromSettings keeps onPause from tearing down the session while the location settings
     * screen is open; restartActivityWhenDeviceIsDisconnected suppresses the
     * reconnect-on-disconnect logic once a final answer has been handled.
     */
    boolean navigateFromSettings = false, bleDenied = false, restartActivityWhenDeviceIsDisconnected = false, onBackPressed = false, connectInitialized = false;
    /**
     * Loop condition of the response timer thread; clearing it stops the thread after its current
     * 50 ms pass.
     */
    volatile boolean connectionDelayTimerIsActive = false;
    /**
     * loggingCounter counts DATA_AVAILABLE broadcasts in this activity instance; more than 8
     * closes the screen.
     */
    int closest = 0, charaPropNotify, charaPropWrite, loggingCounter = 0;
    /**
     * Idle seconds counted by the tick thread; each BLE event resets it to 0, and the screen
     * closes when it reaches Utils.keyBleActivityTimer + 4.
     */
    volatile int closeKeyBleActivityTimer = 0;
    /**
     * Timing marks in milliseconds: startTime is taken just before connect, readyTime is the
     * offset from it at each raw write.
     */
    long startTime = 0, readyTime = 0, doneTime = 0;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Gate for the tick thread; when false the thread stops itself on its next tick instead of
     * counting.
     */
    volatile boolean closeKeyBleActivityTimerIsActive;
    //format data
    ArrayList<Device> myDevices = new ArrayList<>();
    /**
     * Rebuilt from myDevices on each matching advertisement; it only feeds
     * Utils.findClosestToZero.
     */
    int[] rssis = new int[0];
    /**
     * IVtemp is the chaining IV for the next AES_CBC operation; initTempIV keeps the IV taken from
     * an 18-byte reply so the timeout path can restore it; lastSentMessage is the last plaintext
     * that did not contain "OK", replayed after such a reset.
     */
    byte[] IVtemp = new byte[16], initTempIV = new byte[16], lastSentMessage = new byte[0];
    /**
     * AES key used for every encrypted frame; copied in onCreate from a static field on Utils.
     */
    byte[] decryptedUserKeyInBytes = new byte[16];
    //connection timer
    private volatile long lastResponseReceivedTime = 0;
    /**
     * ivIsReinitialized tells the next "OK" handler to resend lastSentMessage instead of starting
     * the LOGIN request.
     */
    volatile boolean responseReceiveTimeExceeded = false, ivIsReinitialized = false;

    /**
     * Binds the views, checks for LE support, reads the launch extras and derives the PIN. For
     * secretType 0 the decryption key is the IMEI extra when present, otherwise Build.SERIAL, or
     * ANDROID_ID when the serial reports UNKNOWN; for secretType 1 it is the stored "guidKey"
     * preference. The tick gate is switched on here so the first timer started by a scan counts
     * immediately. finish() on missing LE support does not return, so the rest of onCreate still
     * runs.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_bluetooth);
        tvBleKeyMemo = findViewById(R.id.tvBleKeyMemo);
        tvBleKeyName = findViewById(R.id.tvBleKeyName);
        tvBleKeyNameLabel = findViewById(R.id.tvBleKeyNameLabel);
        textViewDevices = findViewById(R.id.textViewDevices);
        textViewDevices.setMovementMethod(new ScrollingMovementMethod());
        tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.no_info));
        closeKeyBleActivityTimerIsActive = true;
        dbHelper = new DBHelper(this);
        scanningDeviceHandler = new Handler();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        initBluetoothAdapter();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            encryptedDataFromMainActivity = extras.getString("keyEncryptedData");
            encryptedSessionsKeyFromMainActivity = extras.getString("keyEncryptedSessionsKey");
            keyNameFromMainActivity = extras.getString("keyName");
            keyValueFromMainActivity = extras.getString("keyValue");
            imeiFromMainActivity = extras.getString("imei");
            macAddressFromMainActivity = extras.getString("macAddress");
            tappedOnListView = extras.getBoolean("tapped");
            fileExistsFromMainActivity = extras.getBoolean("fileExists");
            typeOfKeyFromMainActivity = extras.getString("bluetoothMethod");
            secretTypeFromMainActivity = extras.getInt("secretType");
            tvBleKeyName.setText(keyNameFromMainActivity);
        }
        // Any other secret type leaves decryptedPINValue empty, so the later LOGIN frame carries
        // an empty PIN.
        if (secretTypeFromMainActivity == 0) {
            if (Utils.isEmptyString(imeiFromMainActivity))
                decryptedPINValue = Utils.decryptData(
                        !Objects.equals(Build.SERIAL, Build.UNKNOWN) ? Build.SERIAL
                                : android.provider.Settings.Secure.getString(getContentResolver(),
                                android.provider.Settings.Secure.ANDROID_ID)
                        , encryptedDataFromMainActivity);
            else
                decryptedPINValue = Utils.decryptData(imeiFromMainActivity, encryptedDataFromMainActivity);
        } else if (secretTypeFromMainActivity == 1) {
            decryptedPINValue = Utils.decryptData(
                    UtilsApplicationHelper.getPref("guidKey", getApplicationContext())
                    , encryptedDataFromMainActivity);
        }
        // Read right after the decryptData calls above, so the key bytes match whichever static
        // value Utils holds at that moment.
        decryptedUserKeyInBytes = Utils.decryptedUserKeyInBytes;
    }

    /**
     * Handles the return from the location settings screen opened by locationDialog. When location
     * is now enabled, it clears navigateFromSettings and resets the idle counter so the tick
     * thread does not close the screen because of the time spent in settings; onResume then
     * restarts the BLE process.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onAct", "result");
        // back from the location settings with location enabled
        if (requestCode == Utils.LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY)
            if (Utils.isLocationProviderEnabled((LocationManager) Objects.requireNonNull(getSystemService(Context.LOCATION_SERVICE)))) {
                if (navigateFromSettings) {
                    navigateFromSettings = false;
                    closeKeyBleActivityTimer = 0;
                }
            }
    }

    /**
     * Each resume restarts the whole flow; finishWhenKeyExecuted is a static flag on Utils that is
     * set before startBleProcess runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.finishWhenKeyExecuted = true;
        startBleProcess();
    }

    /**
     * Tears down on every pause except a trip to location settings. Bluetooth state is cleared and
     * the activity finishes unless navigateFromSettings is set; the gesture receiver is removed
     * either way, and pending scan runnables are dropped. After a back press the static
     * closeMainActivity flag is set to true unless the key was opened by tapping the list, in
     * which case it is false.
     */
    @Override
    protected void onPause() {
        super.onPause();
        closeKeyBleActivityTimerIsActive = false;
        // Skipped while in settings so the scanner and service survive until the user returns.
        if (!navigateFromSettings) clearBluetoothData();
        scanningDeviceHandler.removeCallbacksAndMessages(null);
        if (gattUpdateReceiverRegistered) unregisterGattUpdateReceiver();
        if (onBackPressed) {
            onBackPressed = false;
            if (tappedOnListView) {
                tappedOnListView = false;
                Utils.closeMainActivity = false;
            } else {
                Utils.closeMainActivity = true;
            }
        } else {
            // A non-back pause ends the attempt; runFromSensor is consumed here, and only when it
            // was not set does closeMainActivity become false.
            if (!navigateFromSettings) {
                if (Utils.runFromSensor) {
                    Utils.runFromSensor = false;
                } else {
                    Utils.closeMainActivity = false;
                }
                finish();
            }
        }
        // Dialogs are dismissed so they do not outlive the window that owns them.
        if (bleDialog != null) if (bleDialog.isShowing()) bleDialog.dismiss();
        if (locationDialog != null) if (locationDialog.isShowing()) locationDialog.dismiss();
    }

    /**
     * Unbinds when a bind was issued. Otherwise, unless the user went to settings, a default-key
     * run that did not bind shows the not-bound message and restarts MainActivity with a cleared
     * task. mBluetoothLeService is nulled so late callbacks see no service, and the receiver is
     * removed in case onPause did not already do it.
     */
    @Override
    protected void onDestroy() {
        if (binded) {
            if (mServiceConnection != null)
                unbindService(mServiceConnection);
        } else {
            // Only default-key runs report the failure, and only when the user did not refuse to
            // enable Bluetooth.
            if (!navigateFromSettings)
                if (Utils.runDefaultKey) {
                    if (!bleDenied) {
                        Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.deviceNotBinded), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else bleDenied = true;
                }
        }
        mBluetoothLeService = null;
        if (gattUpdateReceiverRegistered)
            unregisterGattUpdateReceiver();
        super.onDestroy();
    }

    /**
     * closeBleActivity runs first and the flag is set before super, because super.onBackPressed
     * leads to onPause, which reads onBackPressed to decide the closeMainActivity value.
     */
    @Override
    public void onBackPressed() {
        closeBleActivity();
        onBackPressed = true;
        super.onBackPressed();
    }

    /**
     * Obtains the adapter and its LE scanner; with no adapter the scanner stays null and the
     * activity finishes. BluetoothTask calls this again after enabling Bluetooth, because stopScan
     * and clearBluetoothData drop these references.
     */
    public void initBluetoothAdapter() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        bluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Starts the idle timer if none is running and, when enable is true, starts a scan and
     * schedules its end after Utils.bleScanPeriod * 2 ms. At that point the scan stops and, unless
     * checkDeviceAddress already bound, the strongest collected device is bound through
     * ADLBluetoothLeService; with no candidate the screen shows scanning finished and closes.
     * Nothing happens to the scan when the scanner reference is null, for example after a previous
     * stopScan.
     */
    private void scanLeDevice(final boolean enable) {
        closeKeyBleActivityTimerIsActive = true;
        if (timer == null) {
            timer = new CloseKeyBleActivityTickTimer(this);
            timer.startTimer();
        }
        if (bluetoothLeScanner != null){
            if (enable) {
                // Runs on the main looper, so its sleep and bind happen on the UI thread.
                scanningDeviceHandler.postDelayed(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        stopScan();
                        // An exact-MAC match already bound in checkDeviceAddress, so nothing more
                        // is done here.
                        if (!connectedWithDeviceFromMainActivity) {
                            // No advertiser passed the name and RSSI checks during the scan
                            // window.
                            if (deviceToConnectWith == null) {
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.deviceDifferentThanRogerDev), Toast.LENGTH_SHORT).show();
                                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.scanningFinished));
                                Utils.blockGestures = false;
                                closeKeyBleActivityTimerIsActive = false;
                                // After a back press the screen is already closing, so
                                // closeBleActivity is not called twice.
                                if (!onBackPressed) {
                                    closeBleActivity();
                                }
                            } else {
                                if (timer == null) {
                                    timer = new CloseKeyBleActivityTickTimer(ADLActivity.this);
                                    timer.startTimer();
                                }
                                fileExistsFromMainActivity = true;
                                if (fileExistsFromMainActivity)
                                    Toast.makeText(ADLActivity.this, getApplicationContext().getResources().getString(R.string.connectingWith) + " " + deviceToConnectWith.getName() + ", " + deviceToConnectWith.getAddress() + ", " + deviceToConnectWith.getRssi(), Toast.LENGTH_SHORT).show();
                                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.connectingWithDevice));
                                // Restarts the idle count so the connect phase gets the full
                                // timeout.
                                closeKeyBleActivityTimer = 0;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // connection with strongest device
                                Intent gattServiceIntent = new Intent(ADLActivity.this, ADLBluetoothLeService.class);
                                // The address extra is attached here but onServiceConnected
                                // connects using deviceToConnectWith directly.
                                gattServiceIntent.putExtra("DEVICE_ADDRESS", deviceToConnectWith.getAddress());
                                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                                binded = true;
                            }
                        }
                        invalidateOptionsMenu();
                    }
                }, Utils.bleScanPeriod * 2);
                // The scan runs until the delayed runnable above stops it, or until
                // checkDeviceAddress or the CONNECTED broadcast stops it earlier.
                tvBleKeyMemo.setText(getResources().getString(R.string.ble_scanning));
                mScanning = true;
                startScan();
            } else {
                stopScan();
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Bridges the bound service to this activity. On connect it initializes the service, finishing
     * the activity if that fails, registers a listener that stores the discovered GATT service,
     * records startTime, and connects to deviceToConnectWith. Results of the connection arrive
     * later through mGattUpdateReceiver, not through this callback.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((ADLBluetoothLeService.LocalBinder) service).getService();
            // finish() does not return here, so the listener and connect below still run after a
            // failed initialize.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            mBluetoothLeService.setPeripheralListener(new PeripheralServiceListener() {
                @Override
                public void getPeripheralService(BluetoothGattService gattServices) {
                    gattServiceByUUID = gattServices;
                    Log.e("listener", "called");
                }
            });
            startTime = System.currentTimeMillis();
            // deviceToConnectWith must already be set by findTheStrongestDevice or
            // checkDeviceAddress, since both bind only after assigning it.
            mBluetoothLeService.connect(deviceToConnectWith.getAddress());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "disconnected");
            mBluetoothLeService = null;
        }
    };

    /**
     * Walks every characteristic of every discovered service, recording the write characteristic
     * by either of two fixed UUIDs and, on the notify UUID, enabling notifications on it. It
     * returns true as soon as the notify characteristic is handled, so a write characteristic is
     * recorded only if iteration reaches it before that point. With a null list or no notify UUID
     * it returns false, which makes the receiver scan the list once more.
     */
    private boolean displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return false;
        ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristicData = new ArrayList<>();
        ArrayList<BluetoothGattCharacteristic> gattCharacteristicList = new ArrayList<>();
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattService_Characteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattService_Characteristics) {
                gattCharacteristicList.add(gattCharacteristic);
                // Either UUID is accepted as the write target; writeCharacteristic checks the same
                // two strings again.
                if (String.valueOf(gattCharacteristic.getUuid()).equals("00000000-0000-0008-0000-0805f9b34fb0")
                        || String.valueOf(gattCharacteristic.getUuid()).equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    characteristicToWrite = gattCharacteristic;
                }
                if (String.valueOf(gattCharacteristic.getUuid()).equals("00000000-0001-0008-0000-0805f9b34fb0")) {
                    characteristicToNotify = gattCharacteristic;
                    setNotificationForCharacteristic(characteristicToNotify);
                    // Utils.notificationSet is read as the outcome of the first attempt; when it
                    // is still false, a single retry follows after 200 ms.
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
            gattCharacteristicData.add(gattCharacteristicList);
        }
        return false;
    }

    /**
     * Actions come from BluetoothLeService constants and are received through
     * LocalBroadcastManager, so only in-process broadcasts reach mGattUpdateReceiver.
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
     * Used only for the system adapter state broadcast watched while BluetoothTask enables
     * Bluetooth.
     */
    private static IntentFilter bleStateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Drives the session protocol from service broadcasts. The order is connected, services
     * discovered (characteristics located), notification (raw connect message sent), then data
     * available. The first reply after the connect message is plaintext and is answered with an
     * encrypted OK. Later replies are decrypted with IVtemp and answered with the LOGIN request,
     * or end the session on a LOGIN result or an Err code. Each event resets the idle counter so
     * the tick thread only closes a stalled session.
     */
    private BroadcastReceiver
            mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Scanning is stopped once a link exists, since the target is already chosen.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mConnected = true;
                closeKeyBleActivityTimer = 0;
                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.connected));
                stopScan();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnected = false;
                if (!restartActivityWhenDeviceIsDisconnected) {
                    Utils.disconnectionCounter++;
                    if (Utils.disconnectionCounter < 2) {
                        Intent i = getIntent();
                        finish();
                        startActivity(i);
                    } else {
                        closeBleActivity();
                    }
                }
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                closeKeyBleActivityTimer = 0;
                // Service lists can still be incomplete right after discovery, so one immediate
                // second pass is made when no notify characteristic was found.
                if (!displayGattServices(mBluetoothLeService.getSupportedGattServices())) {
                    displayGattServices(mBluetoothLeService.getSupportedGattServices());
                }
            } else if (BluetoothLeService.ACTION_NOTIFICATION.equals(action)) {
                closeKeyBleActivityTimer = 0;
                // The connect message goes out unencrypted through writeCharacteristic;
                // connectInitialized marks that the next reply is its plaintext answer.
                if (Utils.notificationSet) {
                    connectInitialized = true;
                    writeCharacteristic(Utils.CONNECT_MESSAGE);
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                closeKeyBleActivityTimer = 0;
                // Counts every data frame; together with the check at the end, a session that
                // exchanges more than 8 frames without a final answer is closed.
                loggingCounter++;
                String[] loggingColors = new String[loggingCounter];
                // Refreshing this timestamp is what keeps ConnectionTimerThread from firing its
                // 2500 ms timeout.
                lastResponseReceivedTime = System.currentTimeMillis();
                // Any reply clears a timeout state set by the connection timer, so the check below
                // lets every frame through.
                if (responseReceiveTimeExceeded) responseReceiveTimeExceeded = false;
                if (!responseReceiveTimeExceeded) {
                    // Without extras the previous response is reused, which also keeps the IV
                    // derivation in writeRequestToCharacteristic on the old frame.
                    if (intent.getExtras() != null)
                        response = intent.getExtras().getByteArray(BluetoothLeService.EXTRA_DATA);
                    // The dot string built below is only assigned to a local variable and is not
                    // displayed.
                    if (response != null) {
                        String message = String.valueOf(tvBleKeyMemo.getText());
                        for (int i = 0; i < loggingCounter; i++) {
                            loggingColors[i] = ". ";
                            message = Arrays.toString(loggingColors).replace("[", "")
                                    .replace("]", "").replace(",", "");
                        }
                        //region <connect>
                        if (connectInitialized) {
                            // Cleared first so that only this one reply is treated as the
                            // plaintext connect answer.
                            connectInitialized = false;
                            String msgFromB = new String(response, StandardCharsets.UTF_8);
                            // The peripheral rejected the connect message; the flag set here stops
                            // the coming disconnect broadcast from restarting the activity.
                            if (msgFromB.contains("UNKNOWN_COMMAND")) {
                                restartActivityWhenDeviceIsDisconnected = true;
                                new Handler(Looper.getMainLooper()).post(new DisplayToast(mBluetoothLeService,
                                        ADLActivity.this.getApplicationContext().getResources().getString(R.string.error_code_003)));
                                disconnectBluetoothService();
                            } else {
                                // First encrypted frame: writeRequestToCharacteristic takes its IV
                                // from this plaintext reply, for example the first 16 bytes of an
                                // 18-byte reply, which are also saved in initTempIV.
                                writeRequestToCharacteristic(Utils.OK_MESSAGE);
                                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.logging));
                                // start() only launches a new thread when none is alive, so the
                                // timer is reused across frames.
                                if (connectionTimer == null) {
                                    connectionTimer = new ConnectionTimer();
                                    connectionTimer.start();
                                } else {
                                    connectionTimer.start();
                                }
                            }
                        } else {
                            //endregion
                            try {
                                // IVtemp here is the value left by the last encrypted send, so
                                // decryption depends on replies arriving in the order requests
                                // were sent.
                                byte[] decryptedResponse = new AES_CBC(decryptedUserKeyInBytes, IVtemp).decrypt(response);
                                String receivedStr = new String(decryptedResponse, StandardCharsets.UTF_8);
                                Log.e(TAG, "<< RECEIVED: " + receivedStr);
                                // An "OK" answer moves the session forward: either the frame lost
                                // to a timeout is replayed, or the LOGIN request is built.
                                if (receivedStr.contains("OK")) {
                                    if (connectionTimer == null) {
                                        connectionTimer = new ConnectionTimer();
                                        connectionTimer.start();
                                    } else {
                                        connectionTimer = null;
                                        connectionTimer = new ConnectionTimer();
                                        connectionTimer.start();
                                    }
                                    // Set by the timeout path, which restored IVtemp from
                                    // initTempIV; the last non-OK plaintext is resent under that
                                    // IV.
                                    if (ivIsReinitialized) {
                                        ivIsReinitialized = false;
                                        writeRequestToCharacteristic(lastSentMessage);
                                    } else {
                                        // Terminator bytes 0x0D, 0x0A, 0x80 are appended after the
                                        // "LOGIN=*" + PIN + "#" text.
                                        char[] messageEnd = new char[]{0x0D, 0x0A, 0x80};
                                        byte[] messageEndBytes = new byte[messageEnd.length];
                                        for (int i = 0; i < messageEndBytes.length; i++) {
                                            messageEndBytes[i] = (byte) messageEnd[i];
                                        }
                                        // getBytes() without a charset uses the platform default
                                        // encoding for the PIN text.
                                        byte[] messageToServerB = ("LOGIN=*" + decryptedPINValue + "#").getBytes();
                                        byte[] messageResult = Utils.merge(messageToServerB, messageEndBytes);
                                        // The merged frame is passed to a Utils helper with byte 0
                                        // and length 32 before encryption.
                                        byte[] messageToB = Utils.ByteArrayRightTrimWithAnyCharacter(messageResult,
                                                (byte) 0, 32);
                                        writeRequestToCharacteristic(messageToB);
                                    }
                                } else if (receivedStr.contains("LOGIN")) {
                                    // Expected shape is "LOGIN=<code>;\r\nSTATUS=<codes>"; a reply
                                    // without a semicolon leaves split[1] absent, and the
                                    // resulting exception is caught by the generic handler below,
                                    // which only prints it.
                                    String[] split = receivedStr.split(";");
                                    String loginStatus = split[0];
                                    String statusStatus = split[1];
                                    int statusCode;
                                    // The login code is the text after the first '='; for
                                    // "LOGIN=3" this gives 3 and the code 3 message. Codes with no
                                    // matching branch add nothing to tvMessage.
                                    int indexOfEquals = loginStatus.indexOf("=");
                                    StringBuilder tvMessage = new StringBuilder();
                                    if (indexOfEquals != -1) {
                                        statusCode = Integer.parseInt(loginStatus.substring(indexOfEquals + 1));
                                        // Below 40 only codes 0 to 10 have messages; from 40 up,
                                        // codes 40 to 46, 60, 61 and 63 to 71 do.
                                        if (statusCode < 40) {
                                            if (statusCode == 0) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_0_message)));
                                            } else if (statusCode == 1) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_1_message)));
                                            } else if (statusCode == 2) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_2_message)));
                                            } else if (statusCode == 3) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_3_message)));
                                            } else if (statusCode == 4) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_4_message)));
                                            } else if (statusCode == 5) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_5_message)));
                                            } else if (statusCode == 6) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_6_message)));
                                            } else if (statusCode == 7) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_7_message)));
                                            } else if (statusCode == 8) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_8_message)));
                                            } else if (statusCode == 9) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_9_message)));
                                            } else if (statusCode == 10) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_10_message)));
                                            }
                                        } else {
                                            if (statusCode == 40) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_40_message)));
                                            } else if (statusCode == 41) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_41_message)));
                                            } else if (statusCode == 42) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_42_message)));
                                            } else if (statusCode == 43) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_43_message)));
                                            } else if (statusCode == 44) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_44_message)));
                                            } else if (statusCode == 45) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_45_message)));
                                            } else if (statusCode == 46) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_46_message)));
                                            } else if (statusCode == 60) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_60_message)));
                                            } else if (statusCode == 61) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_61_message)));
                                            } else if (statusCode == 63) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_63_message)));
                                            } else if (statusCode == 64) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_64_message)));
                                            } else if (statusCode == 65) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_65_message)));
                                            } else if (statusCode == 66) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_66_message)));
                                            } else if (statusCode == 67) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_67_message)));
                                            } else if (statusCode == 68) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_68_message)));
                                            } else if (statusCode == 69) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_69_message)));
                                            } else if (statusCode == 70) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_70_message)));
                                            } else if (statusCode == 71) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.login_code_71_message)));
                                            }
                                        }
                                    }
                                    // several statuses are separated by commas
                                    if (statusStatus.contains(",")) {
                                        // Removes the "\r\nSTATUS=" prefix and splits the rest;
                                        // "\r\nSTATUS=1,3" gives codes 1 and 3. Each matched code
                                        // is added to the text, with ", " in front unless the text
                                        // so far ends in a newline.
                                        String valueForParsing = statusStatus.replace("\r\nSTATUS=", "").trim();
                                        String[] codes = valueForParsing.split(",");
                                        // Only codes 0 to 4 add text; other values are parsed but
                                        // ignored, and a non-numeric code throws into the generic
                                        // catch.
                                        for (String code : codes) {
                                            statusCode = Integer.parseInt(code);
                                            if (statusCode == 0) {
                                                if (tvMessage.toString().endsWith("\n"))
                                                    tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.status_code_0_message)));
                                                else
                                                    tvBleKeyMemo.setText(tvMessage.append(", ").append(getResources().getString(R.string.status_code_0_message)));
                                            }
                                            if (statusCode == 1) {
                                                if (tvMessage.toString().endsWith("\n"))
                                                    tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.status_code_1_message)));
                                                else
                                                    tvBleKeyMemo.setText(tvMessage.append(", ").append(getResources().getString(R.string.status_code_1_message)));
                                            }
                                            if (statusCode == 2) {
                                                if (tvMessage.toString().endsWith("\n"))
                                                    tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.status_code_2_message)));
                                                else
                                                    tvBleKeyMemo.setText(tvMessage.append(", ").append(getResources().getString(R.string.status_code_2_message)));
                                            }
                                            if (statusCode == 3) {
                                                if (tvMessage.toString().endsWith("\n"))
                                                    tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.status_code_3_message)));
                                                else
                                                    tvBleKeyMemo.setText(tvMessage.append(", ").append(getResources().getString(R.string.status_code_3_message)));
                                            }
                                            if (statusCode == 4) {
                                                if (tvMessage.toString().endsWith("\n"))
                                                    tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.status_code_4_message)));
                                                else
                                                    tvBleKeyMemo.setText(tvMessage.append(", ").append(getResources().getString(R.string.status_code_4_message)));
                                            }
                                        }
                                    } else {
                                        int indexOfEqualsB = statusStatus.indexOf("=");
                                        if (indexOfEqualsB != -1) {
                                            // Single status: "\r\nSTATUS=2" yields 2 after
                                            // trimming and appends the code 2 message directly,
                                            // with no separator.
                                            int statusStatusCode = Integer.parseInt(statusStatus.substring(indexOfEqualsB + 1).trim());
                                            if (statusStatusCode == 0) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.status_code_0_message)));
                                            }
                                            if (statusStatusCode == 1) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.status_code_1_message)));
                                            }
                                            if (statusStatusCode == 2) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.status_code_2_message)));
                                            }
                                            if (statusStatusCode == 3) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.status_code_3_message)));
                                            }
                                            if (statusStatusCode == 4) {
                                                tvBleKeyMemo.setText(tvMessage.append(getResources().getString(R.string.status_code_4_message)));
                                            }
                                        }
                                    }
                                    // A LOGIN answer is final; the flag keeps the disconnect
                                    // broadcast from restarting the activity, and the text is
                                    // shown as a toast before the service disconnects and the
                                    // screen closes.
                                    restartActivityWhenDeviceIsDisconnected = true;
                                    // Posted to the main looper so the toast shows on the UI
                                    // thread.
                                    new Handler(Looper.getMainLooper()).post(new DisplayToast(mBluetoothLeService, tvMessage.toString()));
                                    disconnectBluetoothService();
                                } else if (receivedStr.contains("Err")) {
                                    // Error replies read one character after the first '=':
                                    // "Err=4" gives 4 and its message. Values outside 1 to 9 leave
                                    // the message empty, and the session is disconnected whether
                                    // or not a code was found.
                                    int value;
                                    String toastMessage = "";
                                    // Without '=' no text is shown, but the disconnect below still
                                    // runs.
                                    int indexOfEqualsN = receivedStr.indexOf("=");
                                    if (indexOfEqualsN != -1) {
                                        String errorCode = receivedStr.substring(indexOfEqualsN + 1,
                                                indexOfEqualsN + 2);
                                        value = Integer.parseInt(errorCode);
                                        if (value == 1) {
                                            toastMessage = getResources().getString(R.string.error_code_1_message);
                                        } else if (value == 2) {
                                            toastMessage = getResources().getString(R.string.error_code_2_message);
                                        } else if (value == 3) {
                                            toastMessage = getResources().getString(R.string.error_code_3_message);
                                        } else if (value == 4) {
                                            toastMessage = getResources().getString(R.string.error_code_4_message);
                                        } else if (value == 5) {
                                            toastMessage = getResources().getString(R.string.error_code_5_message);
                                        } else if (value == 6) {
                                            toastMessage = getResources().getString(R.string.error_code_6_message);
                                        } else if (value == 7) {
                                            toastMessage = getResources().getString(R.string.error_code_7_message);
                                        } else if (value == 8) {
                                            toastMessage = getResources().getString(R.string.error_code_8_message);
                                        } else if (value == 9) {
                                            toastMessage = getResources().getString(R.string.error_code_9_message);
                                        }
                                        tvBleKeyMemo.setText(toastMessage);
                                        new Handler(Looper.getMainLooper()).post(new DisplayToast(mBluetoothLeService, toastMessage));
                                    }
                                    disconnectBluetoothService();
                                }
                            } catch (NoSuchPaddingException e) {
                                // Every crypto or parsing failure is only printed; the session
                                // then waits for more frames, the idle timer or the frame limit.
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
                // More than 8 data frames in one session close the screen even without a final
                // answer.
                if (loggingCounter > 8) closeBleActivity();
            }
        }
    };

    /**
     * Must run before any service broadcast is expected; startBleProcess calls it on every resume
     * and onPause undoes it.
     */
    public void registerGattUpdateReceiver() {
        gattUpdateReceiverRegistered = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * The IllegalArgumentException from unregistering a receiver that is not registered is
     * swallowed, so a double unregister is harmless; the flag is cleared in either case.
     */
    public void unregisterGattUpdateReceiver() {
        if (mGattUpdateReceiver != null)
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        gattUpdateReceiverRegistered = false;
    }

    /**
     * Enables notifications through the service only when the characteristic advertises
     * PROPERTY_NOTIFY, after a 100 ms pause; otherwise it returns false without touching the
     * service. displayGattServices ignores the returned value and checks Utils.notificationSet
     * instead.
     */
    public boolean setNotificationForCharacteristic(BluetoothGattCharacteristic characteristic) {
        charaPropNotify = characteristic.getProperties();
        if ((charaPropNotify & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return mBluetoothLeService.setCharacteristicNotification(characteristic, true);
        } else return false;
    }

    /**
     * Writes raw, unencrypted bytes; it is used for the connect message only. The write happens
     * only when the write characteristic exists, supports PROPERTY_WRITE and has one of the two
     * accepted UUIDs; otherwise the call does nothing. A failed write is retried once after 35 ms,
     * and a second failure is not reported.
     */
    public void writeCharacteristic(byte[] data) {
        if (characteristicToWrite != null) {
            charaPropWrite = characteristicToWrite.getProperties();
            String uuid = String.valueOf(characteristicToWrite.getUuid());
            if ((charaPropWrite & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                if (uuid.equals("00000000-0000-0008-0000-0805f9b34fb0") || uuid.equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Milliseconds from the connect call in onServiceConnected to this write.
                    readyTime = System.currentTimeMillis() - startTime;
                    characteristicToWrite.setValue(data);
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

    /**
     * Ends the attempt: releases Bluetooth state, resets the static Utils flags and stops the idle
     * timer. When the key was opened by tapping the list, MainActivity is restarted on a cleared
     * task; otherwise this activity just finishes.
     */
    private void closeBleActivity() {
        clearBluetoothData();
        Utils.runDefaultKey = false;
        Utils.blockGestures = false;
        closeKeyBleActivityTimerIsActive = false;
        if (tappedOnListView) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            Utils.closeMainActivity = false;
        } else {
            finish();
        }
    }

    /**
     * Disconnects and stops the service, stops the scan and drops the adapter, characteristics and
     * scan callback. stopScan must run before mLeScanCallback is nulled because it passes that
     * callback to the scanner. The adapter is not rebuilt afterwards unless initBluetoothAdapter
     * runs again.
     */
    public void clearBluetoothData() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.stopSelf();
        }
        stopScan();
        if (mBluetoothAdapter != null) mBluetoothAdapter = null;
        if (characteristicToNotify != null) characteristicToNotify = null;
        if (characteristicToWrite != null) characteristicToWrite = null;
        if (mLeScanCallback != null) mLeScanCallback = null;
    }

    public void startScan() {
        // The filter has a null device name, so name matching is left to the scan callback.
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setDeviceName(null)
                .build();
        ArrayList<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilter);
        // Low latency with a zero report delay delivers each advertisement to onScanResult as soon
        // as it is seen.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build();
        // bluetoothLeScanner is assumed non-null here; scanLeDevice checks it before calling.
        bluetoothLeScanner.startScan(filters, settings, mLeScanCallback);
    }

    /**
     * Stops the scan and drops the scanner reference, so a later scanLeDevice does nothing until
     * initBluetoothAdapter runs again. stopScan on the scanner is called only while the adapter is
     * on; exceptions, including those from a null adapter after clearBluetoothData, are printed
     * and leave the scanner reference as it was.
     */
    void stopScan() {
        mScanning = false;
        if (bluetoothLeScanner != null) {
            try {
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                bluetoothLeScanner = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Filters each advertisement by RSSI and name and then either adds it as a candidate for
     * findTheStrongestDevice or matches it against the MAC from the launch extras. An extra
     * starting with "#;" asks for an exact-address match only; any other non-empty MAC both
     * collects candidates and checks for an exact match; an empty MAC only collects candidates.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            String rssi, mac, addressSubstring, deviceName;
            // Seconds and milliseconds only, used to stamp lines in the on-screen scan log.
            String time = new SimpleDateFormat("ss.SSS").format(Calendar.getInstance().getTime());
            String scanLog = String.valueOf(textViewDevices.getText());
            // getScanRecord() is assumed non-null for LE scan results here.
            byte[] scanRecord = result.getScanRecord().getBytes();
            // AD type 9: complete local name
            if (Utils.isEmptyString(Utils.getInfoFromAdvertisementData(scanRecord, (byte) 9)))
                deviceName = result.getDevice().getName();
            else deviceName = Utils.getInfoFromAdvertisementData(scanRecord, (byte) 9);
            // AD type 27: LE device address
            if (Utils.isEmptyString(Utils.getInfoFromAdvertisementData(scanRecord, (byte) 27)))
                mac = result.getDevice().getAddress();
            else mac = Utils.getInfoFromAdvertisementData(scanRecord, (byte) 27);
            // Only the last three characters of the address go to the scan log.
            addressSubstring = mac.substring(mac.length() - 3);
            rssi = String.valueOf(result.getRssi());
            // The visible scan log is appended only when the launch extra reported an existing
            // file.
            if (fileExistsFromMainActivity) {
                textViewDevices.setText(scanLog + "* " + time + "; " + result.getDevice().getName() + "; " +
                        addressSubstring + "; " + rssi + "\n");
            }
            Log.e(TAG, "Device: " + deviceName + " : " + result.getDevice().getName() + ", rssi: "
                    + result.getRssi() + ", MAC: " + mac);
            // Name fragment for ADL2-type keys: the resource text followed by "B".
            String typeOfBluetoothKey = getResources().getString(R.string.refBluetoothMethodADL2) + "B";
            // Without a fixed MAC, a key of the ADL2 type accepts names containing that fragment,
            // while other key types accept names containing either of two fixed fragments, each of
            // which is passed on as the part to match.
            if (Utils.isEmptyString(macAddressFromMainActivity)) {
                if (Utils.rssiGreaterThanBleRange(result.getRssi(), ADLActivity.this)) {
                    if (typeOfKeyFromMainActivity.contains(getResources().getString(R.string.refBluetoothMethodADL2))) {
                        if (!Utils.isEmptyString(deviceName) && deviceName.contains(typeOfBluetoothKey)) {
                            findTheStrongestDevice(deviceName, mac, Integer.valueOf(rssi), typeOfBluetoothKey);
                        }
                    } else {
                        if (!Utils.isEmptyString(deviceName)) {
                            if (deviceName.contains("RogerDev")) {
                                findTheStrongestDevice(deviceName, mac, Integer.valueOf(rssi), "RogerDev");
                            } else if (deviceName.contains("MCT8")) {
                                findTheStrongestDevice(deviceName, mac, Integer.valueOf(rssi), "MCT8");
                            }
                        }
                    }
                }
            } else {
                // A "#;" prefix means exact address only; checkDeviceAddress removes the two
                // prefix characters before comparing.
                if (macAddressFromMainActivity.contains("#;")) {
                    if (Utils.rssiGreaterThanBleRange(result.getRssi(), ADLActivity.this)) {
                        if (!Utils.isEmptyString(deviceName) && deviceName.contains(typeOfBluetoothKey)) {
                            checkDeviceAddress(result, mac);
                        }
                    }
                } else if (Utils.rssiGreaterThanBleRange(result.getRssi(), ADLActivity.this)) {
                    // With a plain MAC, candidates are still collected for the strongest-device
                    // fallback used when the scan window ends.
                    if (typeOfKeyFromMainActivity.contains(getResources().getString(R.string.refBluetoothMethodADL2))) {
                        if (!Utils.isEmptyString(deviceName) && deviceName.contains(typeOfBluetoothKey)) {
                            findTheStrongestDevice(deviceName, mac, Integer.valueOf(rssi), typeOfBluetoothKey);
                        }
                    } else {
                        if (!Utils.isEmptyString(deviceName)) {
                            if (deviceName.contains("RogerDev")) {
                                findTheStrongestDevice(deviceName, mac, Integer.valueOf(rssi), "RogerDev");
                            } else if (deviceName.contains("MCT8")) {
                                findTheStrongestDevice(deviceName, mac, Integer.valueOf(rssi), "MCT8");
                            }
                        }
                    }
                    // Always true in this branch, so a plain MAC also triggers the exact match,
                    // which binds immediately and stops the scan.
                    if (!Utils.isEmptyString(macAddressFromMainActivity)) {
                        if (!Utils.isEmptyString(deviceName) && deviceName.contains(typeOfBluetoothKey)) {
                            checkDeviceAddress(result, mac);
                        }
                    }
                }
            }
        }
    };

    /**
     * Adds the advertiser to myDevices when its name contains deviceNamePart; repeated
     * advertisements from one device add repeated entries. The selection loop then picks the entry
     * whose RSSI equals what Utils.findClosestToZero returns for the array filled so far. With
     * entries -70 and -55: at i = 0 the array is [-70, 0] and nothing matches, at i = 1 it is
     * [-70, -55] and the -55 device becomes deviceToConnectWith.
     */
    void findTheStrongestDevice(String name, String mac, int rssi, String deviceNamePart) {
        if (name != null && name.contains(deviceNamePart)) {
            Device device = new Device();
            device.setName(name);
            device.setAddress(mac);
            device.setRssi(rssi);
            myDevices.add(device);
        }
        // Recreated at full size, so entries after index i are still 0 while the loop runs.
        rssis = new int[myDevices.size()];
        for (int i = 0; i < myDevices.size(); i++) {
            rssis[i] = myDevices.get(i).getRssi();
            int valueFromList = rssis[i];
            int closestToZero = Utils.findClosestToZero(rssis);
            // The selection also requires the current advertisement's name to contain the
            // fragment, so a non-matching call does not change the choice.
            if (!Utils.isEmptyString(name) && closestToZero == valueFromList && Objects.requireNonNull(name).contains(deviceNamePart)) {
                closest = closestToZero;
                deviceToConnectWith = myDevices.get(i);
            }
        }
    }

    /**
     * Binds to the service as soon as an advertisement's address equals the expected MAC, after
     * removing a "#;" prefix: "#;AA:BB" compares against "AA:BB". The scan is stopped first so no
     * further results arrive, and connectedWithDeviceFromMainActivity tells the delayed scan
     * runnable not to bind again.
     */
    public void checkDeviceAddress(ScanResult result, String mac) {
        if (mac.equals(macAddressFromMainActivity.contains("#;") ? macAddressFromMainActivity.substring(2) : macAddressFromMainActivity)) {
            stopScan();

            if (timer == null) {
                timer = new CloseKeyBleActivityTickTimer(this);
                timer.startTimer();
            }
            if (fileExistsFromMainActivity)
                Toast.makeText(this, this.getApplicationContext().getResources().getString(R.string.connectingWith) + " " + mac, Toast.LENGTH_SHORT).show();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // This device becomes the connect target read by onServiceConnected.
            deviceToConnectWith = new Device(result.getDevice().getName(), mac, result.getRssi());
            tvBleKeyMemo.setText(getResources().getString(R.string.connectingWithDevice));
            Intent gattServiceIntent = new Intent(this, ADLBluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            binded = true;
            connectedWithDeviceFromMainActivity = true;
        }
    }

    // <region function block
    public void startBleProcess() {
        // Registers the broadcast receiver, then starts scanning when the key was opened by
        // tapping the list, or when the static Utils.runDefaultKey flag is set. Otherwise it
        // returns to MainActivity with a cleared task. The foreground and background branches take
        // the same actions.
        registerGattUpdateReceiver();
        if (tappedOnListView) {
            runBleScanningAndLogging();
        } else {
            if (!Utils.isInBackground()) {
                // foreground
                if (Utils.runDefaultKey) {
                    runBleScanningAndLogging();
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } else {
                // background
                if (Utils.runDefaultKey) {
                    runBleScanningAndLogging();
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Checks, in order, LE support, that Bluetooth is on and that location is on; each failure
     * leads to its own dialog or toast instead of scanning. When the service is already bound it
     * asks it to reconnect to the MAC from the launch extras before the new scan starts.
     */
    public void runBleScanningAndLogging() {
        if (UtilsAndroidHelper.supportsBle(this)) {
            if (UtilsAndroidHelper.isBleEnabled()) {
                if (UtilsAndroidHelper.isLocationEnabled(getApplicationContext())) {
                    // Only non-null on a repeat run while the service is still bound; on the first
                    // run scanLeDevice does the work.
                    if (mBluetoothLeService != null) {
                        boolean result = mBluetoothLeService.connect(macAddressFromMainActivity);
                        Log.d(TAG, "Connect request result=" + result);
                    }
                    scanLeDevice(true);
                } else {
                    locationDialog(Utils.LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY);
                }
            } else {
                bleDialog(getApplicationContext().getResources().getString(R.string.ble_enable_when_selecting_key));
            }
        } else {
            Toast.makeText(this, getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
            Utils.blockGestures = false;
        }
    }

    /**
     * Idle watchdog: a thread that counts seconds in closeKeyBleActivityTimer while the gate is on
     * and closes the screen on the UI thread once the count reaches Utils.keyBleActivityTimer + 4.
     * For example, with a setting of 10 it closes after 14 seconds without a BLE event.
     */
    private class CloseKeyBleActivityTickTimer {
        CloseKeyBleActivityTickTimerThread myThread;
        Context context;

        CloseKeyBleActivityTickTimer(Context context) {
            this.context = context;
        }

        /**
         * Each call starts a fresh thread; callers check that timer is null first so only one
         * watchdog runs.
         */
        public void startTimer() {
            myThread = new CloseKeyBleActivityTickTimerThread();
            myThread.start();
        }

        private class CloseKeyBleActivityTickTimerThread extends Thread {
            @Override
            public void run() {
                super.run();
                // Self-interrupting ends the loop on its next condition check; no other code
                // interrupts this thread.
                while (!this.isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Clearing the gate from onPause or closeBleActivity makes the thread stop
                    // itself and release timer without closing the screen.
                    if (closeKeyBleActivityTimerIsActive) {
                        closeKeyBleActivityTimer++;
                        // The 4 extra seconds are added to the configured value.
                        if (closeKeyBleActivityTimer >= Utils.keyBleActivityTimer + 4) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeBleActivity();
                                }
                            });
                            interrupt();
                            timer = null;
                        }
                    } else {
                        this.interrupt();
                        timer = null;
                    }
                }
            }
        }
    }

    /**
     * Turns Bluetooth on behind a non-cancelable progress dialog, then re-initializes the adapter
     * and resumes the flow. bleStateReceiver must be registered before execute so the STATE_ON
     * broadcast sets bleEnabled; onPostExecute unregisters it.
     */
    @SuppressLint("StaticFieldLeak")
    private class BluetoothTask extends AsyncTask<Void, String, Void> {
        private ADLActivity activity;
        private ProgressDialog progressDialog;

        BluetoothTask(ADLActivity activity) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.turning_on_ble_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If enable() returns false the loop body runs once and the task ends with bleEnabled
            // false, so the flow does not resume.
            boolean enabling = BluetoothAdapter.getDefaultAdapter().enable();
            // Polls every 100 ms until the state receiver reports the adapter on.
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (enabling && !bleEnabled);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage(values[0]);
        }

        /**
         * Runs on the UI thread. bleEnabled is consumed before re-initializing, and location is
         * checked before scanning starts.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            if (bleEnabled) {
                bleEnabled = false;
                // Needed because stopScan and clearBluetoothData may have dropped the adapter and
                // scanner references.
                initBluetoothAdapter();
                if (!UtilsAndroidHelper.isLocationEnabled(getApplicationContext()))
                    locationDialog(Utils.LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY);
                else runBleScanningAndLogging();
            }
            // Pairs with the registerReceiver in the bleDialog positive button.
            unregisterReceiver(bleStateReceiver);
        }
    }

    /**
     * Only the STATE_ON transition matters; other states and broadcasts without an action are
     * ignored.
     */
    private final BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) bleEnabled = true;
                }
            }
        }
    };

    /**
     * Response watchdog: a thread polls every 50 ms and, once a reply has ever arrived, fires when
     * more than 2500 ms pass without another. Firing sends a fixed 16-byte frame raw through the
     * service, restores IVtemp from initTempIV, sets ivIsReinitialized so the next "OK" replays
     * lastSentMessage, and ends the loop.
     */
    public class ConnectionTimer {
        private ConnectionTimerThread connectionTimerThread;

        /**
         * Re-arming sets the shared flag; a new thread starts only when none is alive, so repeated
         * calls on one instance keep a single poller.
         */
        public void start() {
            connectionDelayTimerIsActive = true;
            if (connectionTimerThread == null || !connectionTimerThread.isAlive()) {
                connectionTimerThread = new ConnectionTimerThread();
                connectionTimerThread.start();
            }
        }

        public class ConnectionTimerThread extends Thread {
            @Override
            public void run() {
                do {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // For example, a last reply at t and a check at t + 2600 gives a difference of
                    // 2600, which exceeds 2500 and triggers the reset.
                    long time = System.currentTimeMillis();
                    long timeResponseDifference = time - lastResponseReceivedTime;
                    if (lastResponseReceivedTime != 0) {
                        Log.e(TAG, String.valueOf(timeResponseDifference));
                        if (timeResponseDifference > 2500) {
                            responseReceiveTimeExceeded = true;
                            // Written without passing through AES_CBC or IV chaining.
                            byte[] messageInBytes = Utils.hexStringToByteArray("4A593C829A156B3BD9E6276ADF3A8CB6");
                            if (mBluetoothLeService != null) {
                                if (characteristicToWrite != null) {
                                    characteristicToWrite.setValue(messageInBytes);
                                    mBluetoothLeService.writeCharacteristic(characteristicToWrite);
                                }
                            }
                            // clone() keeps later edits to IVtemp from changing the saved
                            // initTempIV.
                            IVtemp = initTempIV.clone();
                            // Clearing connectionDelayTimerIsActive ends this thread after one
                            // firing; it runs again only if start() is called.
                            ivIsReinitialized = true;
                            connectionDelayTimerIsActive = false;
                        }
                    }
                } while (connectionDelayTimerIsActive);
            }
        }
    }

    /**
     * Encrypts message with AES_CBC and sends it, chaining IVs through IVtemp. The IV comes from
     * the last response: above 32 bytes its final 16 bytes; exactly 18 bytes its first 16, also
     * saved in initTempIV; up to 16 bytes the whole frame. After encryption a ciphertext block is
     * kept as the next IV for decrypting the reply: 48 bytes gives bytes 32 to 47, 32 bytes gives
     * 16 to 31, 16 bytes gives 0 to 15.
     */
    public void writeRequestToCharacteristic(byte[] message) {
        try {
            // An empty response leaves IVtemp unchanged from the last send or reset.
            if (response.length > 0) {
                if (response.length > 32) {
                    IVtemp = Arrays.copyOfRange(response, (response.length - 16), response.length);
                } else if (response.length > 16 && response.length <= 32) {
                    if (response.length == 16 + 2) {
                        initTempIV = Arrays.copyOfRange(response, 0, response.length - 2);
                        IVtemp = Arrays.copyOfRange(response, 0, response.length - 2);
                    } else {
                        IVtemp = Arrays.copyOfRange(response, 16, response.length);
                    }
                } else {
                    IVtemp = Arrays.copyOfRange(response, 0, response.length);
                }
            }
            AES_CBC aesCbc = new AES_CBC(decryptedUserKeyInBytes, IVtemp);
            String messageText = new String(message, StandardCharsets.UTF_8);
            // Frames containing "OK" are not recorded, so the timeout replay resends the last real
            // request rather than an acknowledgement.
            if (!messageText.contains("OK")) lastSentMessage = message;
            byte[] encryptedMessage = aesCbc.encrypt(message);
            if (encryptedMessage.length > 32)
                System.arraycopy(encryptedMessage, 32, IVtemp, 0, 16);
            else if (encryptedMessage.length > 16 && encryptedMessage.length <= 32)
                System.arraycopy(encryptedMessage, 16, IVtemp, 0, 16);
            else
                System.arraycopy(encryptedMessage, 0, IVtemp, 0, 16);
            Log.e(TAG, ">> SENT: " + encryptedMessage.length + " bytes");
            // With no service or write characteristic the IV still advances but nothing is sent.
            if (mBluetoothLeService != null) {
                if (characteristicToWrite != null) {
                    characteristicToWrite.setValue(encryptedMessage);
                    mBluetoothLeService.writeCharacteristic(characteristicToWrite);
                }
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
     * Stops the response watchdog first so it cannot fire during teardown, then disconnects and
     * closes the screen.
     */
    public void disconnectBluetoothService() {
        connectionDelayTimerIsActive = false;
        if (mBluetoothLeService != null) mBluetoothLeService.disconnect();
        closeBleActivity();
    }

    //endregion
    // <region bluetooth dialog
    public void locationDialog(int requestCode) {
        // Non-cancelable: Allow opens the system location settings and Deny finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_disabled);
        builder.setMessage(R.string.location_enable);
        builder.setCancelable(false);
        // add the buttons
        builder.setPositiveButton(getString(R.string.allow),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before leaving so onPause keeps the session and onActivityResult
                        // knows to reset the idle counter.
                        navigateFromSettings = true;
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
                    }
                });
        builder.setNegativeButton(getString(R.string.deny),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        // create and show the alert dialog
        locationDialog = builder.create();
        locationDialog.show();
    }

    /**
     * Non-cancelable: Allow registers the adapter state receiver and runs BluetoothTask to turn
     * Bluetooth on; Deny sets bleDenied and finishes.
     */
    public void bleDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ble_disabled);
        builder.setMessage(message);
        builder.setCancelable(false);
        // add the buttons
        builder.setPositiveButton(getString(R.string.allow),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Registered before the task starts so the STATE_ON broadcast cannot be
                        // missed.
                        registerReceiver(bleStateReceiver, bleStateIntentFilter());
                        new BluetoothTask(ADLActivity.this).execute();
                    }
                });
        builder.setNegativeButton(getString(R.string.deny),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Read in onDestroy, where it suppresses the not-bound message and the
                        // MainActivity restart.
                        bleDenied = true;
                        finish();
                    }
                });
        // create and show the alert dialog
        bleDialog = builder.create();
        bleDialog.show();
    }
//endregion
}
