/*
 * Runs one Bluetooth LE key exchange. On resume it checks BLE support, Bluetooth and location,
 * scans for a nearby device and binds BluetoothLeService to connect to it. It then passes each
 * received message through a SimpleSmartCardEmulator and writes the reply back, until the device
 * answers DONE. onCreate reads the key data from the launching intent and decrypts the session
 * secret, choosing the decryption input by secretType. GATT events arrive through
 * mGattUpdateReceiver, normally in the order connected, services discovered, notification, then
 * data. A background tick thread counts seconds that connection, discovery and data events reset,
 * and closes the activity when the count reaches keyBleActivityTimer.
 */
package pl.renrevan.rogermobilekey2.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.listeners.PeripheralServiceListener;
import pl.renrevan.rogermobilekey2.model.Device;
import pl.renrevan.rogermobilekey2.model.DisplayToast;
import pl.renrevan.rogermobilekey2.services.BluetoothLeService;
import pl.renrevan.rogermobilekey2.ssce.SimpleSmartCardEmulator;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsAndroidHelper;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

import static android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
import static pl.renrevan.rogermobilekey2.utils.Utils.LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY;
import static pl.renrevan.rogermobilekey2.utils.Utils.bleScanPeriod;
import static pl.renrevan.rogermobilekey2.utils.Utils.blockGestures;
import static pl.renrevan.rogermobilekey2.utils.Utils.bytesToHex;
import static pl.renrevan.rogermobilekey2.utils.Utils.closeMainActivity;
import static pl.renrevan.rogermobilekey2.utils.Utils.decryptData;
import static pl.renrevan.rogermobilekey2.utils.Utils.disconnectionCounter;
import static pl.renrevan.rogermobilekey2.utils.Utils.finishWhenKeyExecuted;
import static pl.renrevan.rogermobilekey2.utils.Utils.getInfoFromAdvertisementData;
import static pl.renrevan.rogermobilekey2.utils.Utils.isEmptyString;
import static pl.renrevan.rogermobilekey2.utils.Utils.isInBackground;
import static pl.renrevan.rogermobilekey2.utils.Utils.isLocationProviderEnabled;
import static pl.renrevan.rogermobilekey2.utils.Utils.keyBleActivityTimer;
import static pl.renrevan.rogermobilekey2.utils.Utils.notificationSet;
import static pl.renrevan.rogermobilekey2.utils.Utils.rssiGreaterThanBleRange;
import static pl.renrevan.rogermobilekey2.utils.Utils.runDefaultKey;
import static pl.renrevan.rogermobilekey2.utils.Utils.runFromSensor;
import static pl.renrevan.rogermobilekey2.utils.UtilsAndroidHelper.supportsBle;

public class KeyBleActivity extends AppCompatActivity {

    private static final String TAG = KeyBleActivity.class.getSimpleName();

    /**
     * tvBleKeyMemo shows the current stage: scanning, connecting, logging with a growing row of
     * dots, disconnected or scanning finished.
     */
    TextView tvBleKeyMemo, tvBleKeyName, tvBleKeyNameLabel, textViewDevices;

    /**
     * Built in onCreate with the decrypted session secret. It holds one card file, 0x3F00, that
     * wraps the encrypted key data, and it answers every received message other than DONE.
     */
    SimpleSmartCardEmulator ssce;

    /**
     * Created on the main looper only when DONE arrives, to post the timing and done toasts.
     */
    Handler doneResponseHandler;

    DBHelper dbHelper;

    /**
     * Null means no tick thread is running, so scanLeDevice, the end-of-scan runnable and
     * checkDeviceAddress create one only when it is null; the tick thread sets it back to null as
     * it stops.
     */
    CloseKeyBleActivityTickTimer timer;

    /**
     * The write characteristic first carries READY and then every emulator reply; the notify
     * characteristic delivers incoming data. displayGattServices finds both and clearBluetoothData
     * drops them.
     */
    BluetoothGattCharacteristic characteristicToWrite, characteristicToNotify;

    /**
     * Set by the PeripheralServiceListener registered in onServiceConnected.
     */
    BluetoothGattService gattServiceByUUID;

    /**
     * Property bit masks last read from each characteristic, tested against PROPERTY_WRITE and
     * PROPERTY_NOTIFY.
     */
    int charaPropWrite, charaPropNotify;

    /**
     * RSSI of the current strongest candidate, copied by findTheStrongestDevice.
     */
    int closest = 0;

    /**
     * Seconds counted by the tick thread since the last reset. It is volatile because the tick
     * thread increments it while the main thread resets it to 0 on each sign of progress.
     */
    volatile int closeKeyBleActivityTimer = 0;

    /**
     * 0 makes the IMEI or the device id the decryption input, 1 makes the stored guidKey
     * preference the input, and any other value leaves the secret empty.
     */
    int secretTypeFromMainActivity = 0;

    /**
     * Number of data events so far; it sets how many dots are shown and closes the activity once
     * it passes eight.
     */
    int loggingCounter = 0;

    /**
     * startTime is taken when the service connects; readyTime and doneTime are millisecond offsets
     * from it, shown in a toast when fileExistsFromMainActivity is true.
     */
    long startTime =  0L, readyTime = 0L, doneTime = 0L;

    /**
     * Wrapped by the emulator into card file 0x3F00.
     */
    String encryptedDataFromMainActivity = "";

    /**
     * Decrypted in onCreate into the secret the emulator is built with.
     */
    String encryptedSessionsKeyFromMainActivity = "";

    String keyNameFromMainActivity = "";

    String keyValueFromMainActivity = "";

    /**
     * Used as the decryption input when secretType is 0 and this value is not empty.
     */
    String imeiFromMainActivity = "";

    /**
     * Chooses the scan mode: empty picks the strongest matching device, a value containing "#;"
     * accepts only the device with that address, and any other value does both.
     */
    String macAddressFromMainActivity = "";

    /**
     * Last EXTRA_DATA payload; it keeps the previous value when a data event arrives without
     * extras.
     */
    String response = "";

    /**
     * False makes the tick thread stop at its next tick without closing anything; true lets it
     * count.
     */
    volatile boolean closeKeyBleActivityTimerIsActive;

    /**
     * Set once bindService has been called, so onDestroy knows to unbind.
     */
    boolean binded = false;

    /**
     * True when launched by tapping a key in the list; closing then restarts MainActivity as a new
     * task instead of only finishing.
     */
    boolean tappedOnListView = false;

    /**
     * Set when checkDeviceAddress has already bound to the requested address, so the end-of-scan
     * runnable does not bind a second time.
     */
    boolean connectedWithDeviceFromMainActivity = false;

    /**
     * Tracks whether mGattUpdateReceiver is registered, so onPause and onDestroy unregister it
     * only in that case.
     */
    boolean gattUpdateReceiverRegistered = false;

    /**
     * Set by bleStateReceiver when the adapter reports STATE_ON. BluetoothTask polls it from its
     * background thread, hence volatile, and onPostExecute clears it.
     */
    volatile boolean bleEnabled = false;

    /**
     * True while the location settings screen opened from locationDialog is in front; onPause then
     * keeps the Bluetooth state and does not finish.
     */
    boolean navigateFromSettings = false;
    /**
     * When true, toasts show the connection target and the READY and DONE timings.
     */
    boolean fileExistsFromMainActivity = false;

    /**
     * Set when the user refuses to enable Bluetooth; onDestroy then skips the not-bound toast and
     * the return to MainActivity.
     */
    boolean bleDenied = false;

    /**
     * Set on DONE, so the disconnect that follows neither restarts nor closes the activity from
     * the disconnect branch.
     */
    boolean restartActivityWhenDeviceIsDisconnected = false;

    /**
     * Set by onBackPressed, so onPause decides on closeMainActivity instead of finishing the
     * activity itself.
     */
    boolean onBackPressed = false;

    /**
     * Kept, like locationDialog, so onPause can dismiss it if it is still showing.
     */
    AlertDialog bleDialog;

    AlertDialog locationDialog;

    /**
     * Every accepted scan result is appended, repeats of the same device included, and rssis is
     * rebuilt from this list on each append.
     */
    ArrayList<Device> myDevices = new ArrayList<>();

    int[] rssis = new int[] {};

    ArrayList<BluetoothDevice> devices = new ArrayList<>();

    Device deviceToConnectWith;

    /**
     * Set by initBluetoothAdapter together with the scanner; clearBluetoothData drops this
     * reference and stopScan drops the scanner.
     */
    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * Set when a scan starts and cleared by stopScan.
     */
    private boolean mScanning;

    /**
     * Main-thread handler for the end-of-scan runnable; onPause removes all its callbacks, so a
     * pending end of scan never runs after a pause.
     */
    private Handler scanningDeviceHandler;

    /**
     * Null until onServiceConnected and again after onDestroy or a service disconnect.
     * setNotificationForCharacteristic and writeCharacteristic call it directly, so they are
     * reached only from GATT events that follow binding.
     */
    private BluetoothLeService mBluetoothLeService;

    /**
     * Follows the connected and disconnected broadcasts.
     */
    private boolean mConnected = false;

    /**
     * Actions that BluetoothLeService broadcasts through LocalBroadcastManager and that
     * mGattUpdateReceiver handles.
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
     * Adapter state changes, registered only from bleDialog while BluetoothTask turns Bluetooth
     * on.
     */
    private static IntentFilter bleStateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Reacts only to STATE_ON. Other states, and a missing extra that reads as ERROR, leave
     * bleEnabled unchanged.
     */
    private final BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        bleEnabled = true;
                    }
                }
            }
        }
    };

    /**
     * Sets up the views and reads the key data; scanning waits for onResume. finish only schedules
     * closing, so the rest of onCreate still runs when BLE is unsupported.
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

        // Activates the timer that closes this activity when no BLE activity is running
        closeKeyBleActivityTimerIsActive = true;

        dbHelper = new DBHelper(this);

        scanningDeviceHandler = new Handler();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Initializes Bluetooth adapter
        initBluetoothAdapter();

        // Without extras every field keeps its default, and secretType stays 0. getString gives
        // null for a missing key, which replaces an empty default with null.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            encryptedDataFromMainActivity = bundle.getString("keyEncryptedData");
            encryptedSessionsKeyFromMainActivity = bundle.getString("keyEncryptedSessionsKey");
            keyNameFromMainActivity = bundle.getString("keyName");
            keyValueFromMainActivity = bundle.getString("keyValue");
            imeiFromMainActivity = bundle.getString("imei");
            macAddressFromMainActivity = bundle.getString("macAddress");
            tappedOnListView = bundle.getBoolean("tapped");
            fileExistsFromMainActivity = bundle.getBoolean("fileExists");
            secretTypeFromMainActivity = bundle.getInt("secretType");

            tvBleKeyName.setText(keyNameFromMainActivity);
        }

        String keySecret = "";

        // Example: with secretType 0 and an empty IMEI, the decryption input is Build.SERIAL
        // unless it equals "unknown", in which case ANDROID_ID is used instead.
        if (secretTypeFromMainActivity == 0) {
            if (!isEmptyString(imeiFromMainActivity)) {
                keySecret = decryptData(imeiFromMainActivity, encryptedSessionsKeyFromMainActivity);
            } else {
                String deviceId = !Objects.equals(android.os.Build.SERIAL, "unknown") ? android.os.Build.SERIAL : Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                keySecret = decryptData(deviceId, encryptedSessionsKeyFromMainActivity);
            }
        } else if (secretTypeFromMainActivity == 1) {
            String keyGuid = UtilsApplicationHelper.getPref("guidKey", getApplicationContext());
            keySecret = decryptData(keyGuid, encryptedSessionsKeyFromMainActivity);
        }

        // The card file list starts empty and receives its single file on the next line, before
        // any data can arrive in onResume.
        ssce = new SimpleSmartCardEmulator(new ArrayList<SimpleSmartCardEmulator.CardFile>(), keySecret);

        // Put file content into simple smart card emulator's list of files so it's used for BLE logging
        ssce.cardFiles.add(new SimpleSmartCardEmulator.CardFile((short) 0x3F00, ssce.addPseudoTlv(encryptedDataFromMainActivity)));
    }

    /**
     * Runs on return from the location settings screen. If location is now on, the flag is cleared
     * and the tick count reset, so the timer does not close the activity at once; onResume then
     * restarts the BLE process. If location is still off, navigateFromSettings stays true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onAct", "result");

        if (requestCode == LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY) {
            boolean isLocationEnableInSettings = isLocationProviderEnabled((LocationManager) Objects.requireNonNull(getSystemService(LOCATION_SERVICE)));
            if (isLocationEnableInSettings) {
                if (navigateFromSettings) {
                    navigateFromSettings = false;
                    closeKeyBleActivityTimer = 0;
                }
            }
        }
    }

    /**
     * Runs on every return to the foreground, the settings screen included, so the receiver is
     * registered and the checks and scan run again each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        finishWhenKeyExecuted = true;
        startBleProcess();
    }

    /**
     * Stops the tick thread by clearing its active flag. Unless the location settings screen
     * caused the pause, it then tears Bluetooth down and finishes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        closeKeyBleActivityTimerIsActive = false;

        // Disconnects from GATT server and clears BLE adapter, scanner and characteristics
        if (!navigateFromSettings) clearBluetoothData();

        // Removes runnables and messages for scanning device handler
        scanningDeviceHandler.removeCallbacksAndMessages(null);

        // Unregisters gattUpdateReceiver
        if (gattUpdateReceiverRegistered) {
            unregisterGattUpdateReceiver();
        }

        // After a back press, closeMainActivity decides whether MainActivity also closes: it stays
        // open when the key was tapped in the list. Any other pause, except one for settings,
        // finishes the activity, consuming runFromSensor once if it was set.
        if (onBackPressed) {
            onBackPressed = false;
            if (tappedOnListView) {
                tappedOnListView = false;
                closeMainActivity = false;
            } else {
                closeMainActivity = true;
            }
        } else {
            if (!navigateFromSettings) {
                if (runFromSensor) {
                    runFromSensor = false;
                } else {
                    closeMainActivity = false;
                }
                finish();
            }
        }

        // Dismisses dialogs that are still showing so they do not outlive the activity's window.
        if (bleDialog != null && bleDialog.isShowing()){
            bleDialog.dismiss();
        }
        if (locationDialog != null && locationDialog.isShowing()){
            locationDialog.dismiss();
        }
    }

    /**
     * Unbinds if a bind was made. Otherwise, if the default key was running and Bluetooth was not
     * refused, it shows a toast and returns to MainActivity as a new task.
     */
    @Override
    protected void onDestroy() {
        if (binded) {
            if (mServiceConnection != null) {
                unbindService(mServiceConnection);
            }
        } else {
            // If service is not binded and user leaves the app when ble process is running then go to main activity and show info toast
            if (!navigateFromSettings) {
                if (runDefaultKey) {
                    if (!bleDenied) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.deviceNotBinded), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        bleDenied = true;
                    }
                }
            }
        }

        // Dropped here, after unbinding, so later callbacks see no service.
        mBluetoothLeService = null;

        if (gattUpdateReceiverRegistered) unregisterGattUpdateReceiver();

        super.onDestroy();
    }

    /**
     * closeBleActivity runs before the flag is set, and super finishes the activity; the resulting
     * onPause reads the flag.
     */
    @Override
    public void onBackPressed() {
        closeBleActivity();
        onBackPressed = true;
        super.onBackPressed();
    }

    // Code to manage Service lifecycle
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // startTime is recorded here, so readyTime and doneTime measure from binding. The connect
        // uses deviceToConnectWith, which both the scan-end runnable and checkDeviceAddress set
        // before binding.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            mBluetoothLeService.setPeripheralListener(new PeripheralServiceListener() {
                @Override
                public void getPeripheralService(BluetoothGattService bluetoothGattService) {
                    gattServiceByUUID = bluetoothGattService;
                    Log.e("listener", "called");
                }
            });
            startTime = System.currentTimeMillis();
            // Automatically connects to the device upon successful start-up initialization
            mBluetoothLeService.connect(deviceToConnectWith.getAddress());
        }

        // Android calls this only when the service's process is lost, not on unbindService.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "disconnected");
            mBluetoothLeService = null;
        }
    };

    /**
     * Called from onCreate and again after BluetoothTask turns Bluetooth on, because stopScan and
     * clearBluetoothData drop the scanner and adapter references.
     */
    public void initBluetoothAdapter() {
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off, which is why scanLeDevice and
        // stopScan check the scanner for null.
        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * With enable true it starts a scan and schedules the decision for bleScanPeriod ms later;
     * with false it only stops scanning. A null scanner skips both.
     */
    private void scanLeDevice(final boolean enable) {
        // Reactivates the tick timer, which onPause or closeBleActivity may have switched off.
        closeKeyBleActivityTimerIsActive = true;

        if (timer == null) {
            timer = new CloseKeyBleActivityTickTimer(this);
            timer.startTimer();
        }

        if (bluetoothLeScanner != null) {
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                scanningDeviceHandler.postDelayed(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        // At the end of the period: if checkDeviceAddress already bound, nothing
                        // more is done. With no candidate, a toast is shown and the activity
                        // closes unless back was pressed. Otherwise the strongest candidate is
                        // bound.
                        stopScan();
                        if (!connectedWithDeviceFromMainActivity) {
                            if (deviceToConnectWith == null) {
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.deviceDifferentThanRogerDev), Toast.LENGTH_SHORT).show();
                                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.scanningFinished));
                                blockGestures = false;
                                closeKeyBleActivityTimerIsActive = false;
                                if (!onBackPressed) {
                                    closeBleActivity();
                                }
                            } else {
                                // The tick thread may have stopped during the scan, so a new one
                                // is started if needed.
                                if (timer == null) {
                                    timer = new CloseKeyBleActivityTickTimer(KeyBleActivity.this);
                                    timer.startTimer();
                                }
                                if (fileExistsFromMainActivity) {
                                    Toast.makeText(KeyBleActivity.this, getApplicationContext().getResources().getString(R.string.connectingWith) + " " + deviceToConnectWith.getName() + ", " + deviceToConnectWith.getAddress() + ", " + deviceToConnectWith.getRssi(), Toast.LENGTH_SHORT).show();
                                }

                                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.connectingWithDevice));

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Intent gattServiceIntent = new Intent(KeyBleActivity.this, BluetoothLeService.class);
                                // onServiceConnected connects by deviceToConnectWith's address in
                                // both binding paths, whatever this extra holds.
                                gattServiceIntent.putExtra("DEVICE_ADDRESS", deviceToConnectWith.getAddress());
                                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                                binded = true;
                            }
                        }
                        invalidateOptionsMenu();
                    }
                }, bleScanPeriod);

                tvBleKeyMemo.setText(getResources().getString(R.string.ble_scanning));
                mScanning = true;
                // Both startScan and the end-of-scan runnable rely on the scanner checked above
                // being non-null.
                startScan();
            } else {
                stopScan();
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Walks the services in order and returns true as soon as the notify characteristic is found
     * and notification set up. A write characteristic listed after it is not picked up by this
     * call. A null list returns false, and the caller then retries once.
     */
    private boolean displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return false;
        String uuid;
        List<BluetoothGattCharacteristic> gattCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
        List<List<BluetoothGattCharacteristic>> gattCharacteristicData = new ArrayList<List<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristicsArray = gattService.getCharacteristics();

            // Looks for particular characteristic in each service.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicsArray) {
                gattCharacteristics.add(gattCharacteristic);
                uuid = String.valueOf(gattCharacteristic.getUuid());
                // Either of two UUIDs marks the write characteristic; a later match overwrites an
                // earlier one.
                if (uuid.equals("00000000-0000-0008-0000-0805f9b34fb0") || uuid.equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    characteristicToWrite = gattCharacteristic;
                }
                if (uuid.equals("00000000-0001-0008-0000-0805f9b34fb0")) {
                    characteristicToNotify = gattCharacteristic;

                    // Activates listening mode for receiving messages
                    setNotificationForCharacteristic(characteristicToNotify);

                    // If notification could not be set by the first call then try again
                    if (!notificationSet) {
                        // notificationSet is a shared static flag; a second attempt is made after
                        // 200 ms when it is still false.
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
            gattCharacteristicData.add(gattCharacteristics);
        }
        return false;
    }

    /**
     * Called on every onResume through startBleProcess; the flag lets onPause and onDestroy
     * unregister the receiver only while it is registered.
     */
    public void registerGattUpdateReceiver() {
        gattUpdateReceiverRegistered = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * The flag is cleared even when unregistering throws.
     */
    public void unregisterGattUpdateReceiver() {
        if (mGattUpdateReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        gattUpdateReceiverRegistered = false;
    }

    // Sets notification for the characteristic
    public boolean setNotificationForCharacteristic(BluetoothGattCharacteristic ch) {
        boolean set;
        charaPropNotify = ch.getProperties();
        if ((charaPropNotify & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            set = mBluetoothLeService.setCharacteristicNotification(ch, true);
        } else {
            set = false;
        }

        return set;
    }

    /**
     * Opens the exchange by writing the text READY to the write characteristic, but only if it has
     * PROPERTY_WRITE and one of the two accepted UUIDs. readyTime records when, and one retry
     * follows after 35 ms if the service reports that the write was not started.
     */
    public void writeCharacteristic() {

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
                    readyTime = System.currentTimeMillis() - startTime;
                    characteristicToWrite.setValue("READY");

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

    // Handles various events fired by the Service.
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A connection stops the scan and resets the tick count.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mConnected = true;
                closeKeyBleActivityTimer = 0;
                stopScan();

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnected = false;
                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.disconnected));

                // Restarts activity once on an unexpected disconnection, afterwards closes it
                if (!restartActivityWhenDeviceIsDisconnected) {
                    // disconnectionCounter is a static in Utils, so it survives the restart. The
                    // first unexpected disconnect raises it to 1 and relaunches with the same
                    // intent; the second raises it to 2 and closes the activity.
                    disconnectionCounter++;
                    if (disconnectionCounter < 2) {
                        Intent restartIntent = getIntent();
                        finish();
                        startActivity(restartIntent);
                    } else {
                        closeBleActivity();
                    }
                }

            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Looks for the write and notify characteristics, retries once if they were not found
                closeKeyBleActivityTimer = 0;
                // The same list is searched again only when the first pass returned false.
                if (!displayGattServices(mBluetoothLeService.getSupportedGattServices())) {
                    displayGattServices(mBluetoothLeService.getSupportedGattServices());
                }
            } else if (BluetoothLeService.ACTION_NOTIFICATION.equals(action)) {
                // The notification event sends READY only after notification setup succeeded.
                if (notificationSet) {
                    writeCharacteristic();
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Each data event resets the timer, shows the logging text with one more dot, then
                // either finishes on DONE or feeds the payload to the emulator and writes its
                // reply.
                StringBuilder formattedDots = new StringBuilder();
                closeKeyBleActivityTimer = 0;
                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.logging));
                loggingCounter++;
                String[] array = new String[loggingCounter];
                if (!(intent.getExtras() == null)) {
                    closeKeyBleActivityTimer = 0;
                    response = (intent.getExtras().getString(BluetoothLeService.EXTRA_DATA));
                }
                if (response != null) {

                    String currentText = String.valueOf(tvBleKeyMemo.getText());

                    // Example: with loggingCounter 3, Arrays.toString gives "[. , . , . ]", and
                    // removing brackets and commas leaves ".  .  . ", which is appended to the
                    // logging text. Only the last loop pass matters, since each pass rebuilds the
                    // string.
                    for (int i = 0; i < loggingCounter; i++) {
                        array[i] = ". ";
                        formattedDots = new StringBuilder(Arrays.toString(array).replace("[", "").replace("]", "").replace(",", ""));
                    }

                    tvBleKeyMemo.setText(currentText + " " + formattedDots);

                    BluetoothGattCharacteristic characteristic;
                    Log.e("Bytes received", "<<" + bytesToHex(response.getBytes()));

                    // DONE ends the exchange: the coming disconnect is marked as expected, the
                    // timings and done toasts are posted on the main looper, and the activity
                    // closes.
                    if (response.equals("DONE")) {
                        restartActivityWhenDeviceIsDisconnected = true;
                        doneTime = System.currentTimeMillis() - startTime;
                        doneResponseHandler = new Handler(Looper.getMainLooper());
                        if (fileExistsFromMainActivity) {
                            doneResponseHandler.post(new DisplayToast(mBluetoothLeService, "READY: " + String.valueOf(readyTime) + "\nDONE: " + String.valueOf(doneTime)));
                        }
                        doneResponseHandler.post(new DisplayToast(mBluetoothLeService, getApplicationContext().getResources().getString(R.string.done)));
                        closeBleActivity();

                    } else {

                        // The received text's bytes go to the emulator as an APDU. Any exception
                        // while processing shows the wrong-session-key toast and sends no reply.
                        try {
                            // Call simulator directly with received APDU
                            SimpleSmartCardEmulator.Result result = ssce.processEncapsulatedApdu(response.getBytes());

                            byte[] bytes;

                            // Get byte returned from simulator
                            bytes = result.getEncapsulatedApduBytes();
                            Log.e("Bytes sent", ">>" + bytesToHex(bytes));

                            if (result != null) {
                                // The reply goes out on the same write characteristic that carried
                                // READY.
                                characteristic = characteristicToWrite;
                                characteristic.setValue(bytes);
                                mBluetoothLeService.writeCharacteristic(characteristic);
                            }
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(KeyBleActivity.this, R.string.wrongSessionKeyMessage, Toast.LENGTH_SHORT).show();
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                }

                // Closes KeyBleActivity, if logging gets executed more than eight times
                if (loggingCounter > 8) {
                    closeBleActivity();
                }
            }
        }
    };

    /**
     * Reached from the timeout, DONE, a second disconnect, an empty scan and a back press. It
     * tears Bluetooth down, clears the shared runDefaultKey and blockGestures flags and stops the
     * tick timer, then either restarts MainActivity as a new task after a list tap or only
     * finishes.
     */
    private void closeBleActivity() {
        clearBluetoothData();
        runDefaultKey = false;
        blockGestures = false;
        closeKeyBleActivityTimerIsActive = false;
        if (tappedOnListView) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            closeMainActivity = false;
        } else {
            finish();
        }
    }

    /**
     * Disconnects and stops the service, stops the scan, and drops the adapter, both
     * characteristics and the scan callback. A later scan needs initBluetoothAdapter to run again
     * first.
     */
    public void clearBluetoothData() {

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.stopSelf();
        }

        stopScan();

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter = null;
        }

        if (characteristicToNotify != null) {
            characteristicToNotify = null;
        }

        if (characteristicToWrite != null) {
            characteristicToWrite = null;
        }

        if (mLeScanCallback != null) {
            mLeScanCallback = null;
        }
    }

    /**
     * A filter with a null device name places no constraint on the name, so name matching is done
     * in onScanResult. Low latency with report delay 0 delivers each result at once.
     */
    public void startScan() {
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setDeviceName(null)
                .build();

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilter);

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();

        bluetoothLeScanner.startScan(filters, settings, mLeScanCallback);
    }

    /**
     * Always clears mScanning. With a scanner, it stops the scan only while the adapter is ON,
     * then drops the scanner reference, so later calls do nothing until initBluetoothAdapter runs
     * again. Exceptions are printed and swallowed.
     */
    void stopScan() {
        mScanning = false;
        if (bluetoothLeScanner != null) {
            try {
                int state = mBluetoothAdapter.getState();
                if (state == BluetoothAdapter.STATE_ON) {
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }
                bluetoothLeScanner = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Device scan callback.
    private ScanCallback mLeScanCallback = new ScanCallback() {

        @SuppressLint("SetTextI18n")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            SimpleDateFormat timeFormat = new SimpleDateFormat("ss.SSS"); // seconds.milliseconds
            String time = timeFormat.format(Calendar.getInstance().getTime());

            byte[] scanRecord = result.getScanRecord().getBytes();

            String deviceName;
            String macAddress;

            // Name and address are read from advertisement data types 0x09 and 0x1B when present,
            // and otherwise taken from the BluetoothDevice.
            if (isEmptyString(getInfoFromAdvertisementData(scanRecord, (byte) 0x09))) {
                deviceName = result.getDevice().getName();
            } else {
                deviceName = getInfoFromAdvertisementData(scanRecord, (byte) 0x09);
            }

            if (isEmptyString(getInfoFromAdvertisementData(scanRecord, (byte) 0x1B))) {
                macAddress = result.getDevice().getAddress();
            }
            else {
                macAddress = getInfoFromAdvertisementData(scanRecord, (byte) 0x1B);
            }

            String rssi = String.valueOf(result.getRssi());

            // Without a MAC address from main activity the strongest matching device is chosen
            if (isEmptyString(macAddressFromMainActivity)) {
                // Only gets devices between specific RSSI range
                if (rssiGreaterThanBleRange(result.getRssi(), KeyBleActivity.this) && !isEmptyString(deviceName)) {
                    // Results whose name contains neither of the two accepted markers are ignored.
                    if (deviceName.contains("RogerDev")) {
                        findTheStrongestDevice(deviceName, macAddress, Integer.valueOf(rssi), "RogerDev");
                    } else if (deviceName.contains("MCT8")) {
                        findTheStrongestDevice(deviceName, macAddress, Integer.valueOf(rssi), "MCT8");
                    }
                }
            } else {
                // A MAC address prefixed with "#;" connects only with the device of that address
                if (macAddressFromMainActivity.contains("#;")) {
                    // Only results within range and with a non-empty name are compared.
                    if (rssiGreaterThanBleRange(result.getRssi(), KeyBleActivity.this) && !isEmptyString(deviceName)) {
                        // Only gets devices between specific RSSI range
                        if (deviceName.contains("RogerDev")) {
                            checkDeviceAddress(result, macAddress);
                        } else if (deviceName.contains("MCT8")) {
                            checkDeviceAddress(result, macAddress);
                        }
                    }
                } else {
                    // Finds the strongest matching device and also connects directly with a device whose
                    // MAC address matches the one from main activity
                    if (rssiGreaterThanBleRange(result.getRssi(), KeyBleActivity.this)) {
                        if (!isEmptyString(deviceName)) {
                            if (deviceName.contains("RogerDev")) {
                                findTheStrongestDevice(deviceName, macAddress, Integer.valueOf(rssi), "RogerDev");
                            } else if (deviceName.contains("MCT8")) {
                                findTheStrongestDevice(deviceName, macAddress, Integer.valueOf(rssi), "MCT8");
                            }
                        }

                        if (!isEmptyString(macAddressFromMainActivity)) {
                            if (!isEmptyString(deviceName)) {
                                if (deviceName.contains("RogerDev")) {
                                    checkDeviceAddress(result, macAddress);
                                } else if (deviceName.contains("MCT8")) {
                                    checkDeviceAddress(result, macAddress);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Appends the result, rebuilds rssis from all candidates, then sets deviceToConnectWith to a
     * candidate whose RSSI equals the value Utils.findClosestToZero returns for rssis during that
     * pass. The loop does not stop at a match, so if two candidates at -60 both match, the later
     * one is kept.
     */
    void findTheStrongestDevice(String deviceName, String macAddress, int rssi, String deviceNameToCheck) {
        if (deviceName != null) {
            if (deviceName.contains(deviceNameToCheck)) {
                Device device = new Device();
                device.setName(deviceName);
                device.setAddress(macAddress);
                device.setRssi(rssi);
                myDevices.add(device);
            }
        }
        rssis = new int[myDevices.size()];

        for (int i = 0; i < myDevices.size(); i++) {
            rssis[i] = myDevices.get(i).getRssi();
            int valueFromList = rssis[i];
            int closestToZero = Utils.findClosestToZero(rssis);
            if (!isEmptyString(deviceName)) {
                if (closestToZero == valueFromList) {
                    if (Objects.requireNonNull(deviceName).contains(deviceNameToCheck)) {
                        closest = closestToZero;
                        deviceToConnectWith = myDevices.get(i); // strongest rssi
                    }
                }
            }
        }
    }

    /**
     * Compares the scanned address with the requested one. When the request contains "#;", its
     * first two characters are dropped, so "#;X" is compared as "X". A match stops the scan and
     * binds at once, without waiting for the scan period.
     */
    public void checkDeviceAddress(ScanResult result, String macAddress) {

        String subStrMacAddress;

        subStrMacAddress = macAddressFromMainActivity.contains("#;") ? macAddressFromMainActivity.substring(2) : macAddressFromMainActivity; // remove #; from macAddress string

        if (macAddress.equals(subStrMacAddress)) {
            stopScan();
            if (timer == null) {
                timer = new CloseKeyBleActivityTickTimer(KeyBleActivity.this);
                timer.startTimer();
            }
            if (fileExistsFromMainActivity) {
                Toast.makeText(KeyBleActivity.this, getApplicationContext().getResources().getString(R.string.connectingWith) + " " + macAddress, Toast.LENGTH_SHORT).show();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Built from the scan result, using the device's own name and the address that
            // matched.
            deviceToConnectWith = new Device(result.getDevice().getName(), macAddress, result.getRssi());

            tvBleKeyMemo.setText(getResources().getString(R.string.connectingWithDevice));
            Intent gattServiceIntent = new Intent(KeyBleActivity.this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            binded = true;
            // Keeps the end-of-scan runnable from binding a second time.
            connectedWithDeviceFromMainActivity = true;
        }
    }

    // Method that searches for appropriate device, connects and runs logging
    public void startBleProcess() {
        registerGattUpdateReceiver();
        // After a list tap the process always runs. Otherwise it runs only when runDefaultKey is
        // set and returns to MainActivity when it is not; both isInBackground branches act the
        // same.
        if (tappedOnListView) {
            runBleScanningAndLogging();
        } else {
            if (!isInBackground()) {
                if (runDefaultKey) {
                    runBleScanningAndLogging();
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } else {
                if (runDefaultKey) {
                    runBleScanningAndLogging();
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Checks BLE support, then whether Bluetooth is on, then whether location is on. The first
     * failing check shows its toast or dialog, and scanning starts only when all three pass. If
     * the service is already bound, it also asks it to connect to the address from MainActivity.
     */
    public void runBleScanningAndLogging() {
        if (supportsBle(this)) { // checks if Bluetooth Smart is supported by the device
            if (UtilsAndroidHelper.isBleEnabled()) { // checks if Bluetooth Smart is enabled
                if (UtilsAndroidHelper.isLocationEnabled(getApplicationContext())) { // checks if location is enabled
                    if (mBluetoothLeService != null) {
                        final boolean result = mBluetoothLeService.connect(macAddressFromMainActivity);
                        Log.d(TAG, "Connect request result=" + result);
                    }
                    scanLeDevice(true);
                } else {
                    locationDialog(LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY);
                }
            } else {
                bleDialog(getApplicationContext().getResources().getString(R.string.ble_enable_when_selecting_key));
            }
        } else {
            Toast.makeText(this, getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
            blockGestures = false;
        }
    }

    // Enables BLE and waits until it is turned on
    @SuppressLint("StaticFieldLeak")
    private class BluetoothTask extends AsyncTask<Void, String, Void> {

        private KeyBleActivity activity;
        private ProgressDialog progressDialog;

        BluetoothTask(KeyBleActivity activity) {
            this.activity = activity;
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getApplicationContext().getResources().getString(R.string.turning_on_ble_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean enabling = bluetoothAdapter.enable();
            // Loops until BLE is enabled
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
         * On the main thread: consumes bleEnabled, fetches the adapter and scanner again now that
         * Bluetooth is on, then asks for location or starts scanning. The state receiver is
         * unregistered in either case.
         */
        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (bleEnabled) {
                bleEnabled = false;

                initBluetoothAdapter();

                if (!UtilsAndroidHelper.isLocationEnabled(getApplicationContext())) {
                    locationDialog(LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY);
                } else {
                    runBleScanningAndLogging();
                }
            }
            KeyBleActivity.this.unregisterReceiver(bleStateReceiver);
        }
    }

    /**
     * Cannot be cancelled, so one button must be chosen. Allow opens location settings with the
     * given request code and sets navigateFromSettings, so the coming onPause keeps the Bluetooth
     * state; Deny finishes the activity.
     */
    public void locationDialog(final int requestCode) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_disabled);
        builder.setMessage(R.string.location_enable);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.allow),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        navigateFromSettings = true;
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
                    }
                });
        builder.setNegativeButton(getString(R.string.deny),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        locationDialog = builder.create();
        locationDialog.show();
    }

    /**
     * Allow registers bleStateReceiver and starts BluetoothTask to turn Bluetooth on; Deny records
     * the refusal and finishes.
     */
    public void bleDialog(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ble_disabled);
        builder.setMessage(msg);
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                KeyBleActivity.this.registerReceiver(bleStateReceiver, bleStateIntentFilter());
                BluetoothTask btTask = new BluetoothTask(KeyBleActivity.this);
                btTask.execute();
            }
        });

        builder.setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleDenied = true;
                finish();
            }
        });

        bleDialog = builder.create();
        bleDialog.show();
    }

    /**
     * Counts seconds on its own thread for the inactivity close. The outer timer field is set to
     * null when the thread stops, so the next scan or connection starts a fresh thread.
     */
    private class CloseKeyBleActivityTickTimer {
        CloseKeyBleActivityTickTimerThread myThread;

        Context context;

        CloseKeyBleActivityTickTimer(Context context) {
            this.context = context;
        }

        public void startTimer() {
            // Starts the thread
            myThread = new CloseKeyBleActivityTickTimerThread();
            myThread.start();
        }

        private class CloseKeyBleActivityTickTimerThread extends Thread {

            @Override
            public void run() {
                super.run();
                // Each second: while active, the count rises and, on reaching keyBleActivityTimer,
                // closeBleActivity is posted to the UI thread and the thread stops. While
                // inactive, it stops without closing. Example: with keyBleActivityTimer 10 and no
                // resets, the close happens on the tenth tick, about 10 s in.
                while (!isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (closeKeyBleActivityTimerIsActive) {
                        closeKeyBleActivityTimer++;
                        if (closeKeyBleActivityTimer >= keyBleActivityTimer) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeBleActivity();
                                }
                            });
                            // Interrupting its own thread ends the while loop after this pass.
                            interrupt();
                            timer = null;
                        }
                    } else {
                        interrupt();
                        timer = null;
                    }
                }
            }
        }
    }
}
