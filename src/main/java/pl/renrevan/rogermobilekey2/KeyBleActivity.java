/*
 * Runs one Bluetooth LE key exchange with a nearby reader. On resume it checks BLE support, BLE
 * state and location, then scans for SCAN_PERIOD and picks a device: either the one whose address
 * came in the extras, or the one with the matching name and the strongest signal. It then binds
 * BluetoothLeService to connect. GATT broadcasts from the service drive the rest: enable
 * notifications, write "READY", then answer each incoming string through the smart card emulator
 * until the device sends "DONE". A one-second tick thread counts idle seconds and closes the
 * activity at Utils.keyBleActivityTimer. Shared static flags in Utils decide whether MainActivity
 * is shown again when this activity closes.
 */
package pl.renrevan.rogermobilekey2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class KeyBleActivity extends AppCompatActivity {
    private final static String TAG = KeyBleActivity.class.getSimpleName();

    /**
     * Extra key carrying the chosen address when the timed scan binds the service; the
     * address-match path binds without it, because onServiceConnected reads deviceToConnectWith
     * instead.
     */
    public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Holds the same text as the literal that findTheStrongestDevice compares advertised names
     * against.
     */
    public static final String DEVICE_NAME = "RogerDev";
    /**
     * Compared with String.valueOf(getUuid()), which gives lowercase canonical form, so these
     * strings must stay lowercase to match.
     */
    public static final String WRITE_CHAR_UUID = "00000000-0000-0008-0000-0805f9b34fb0";
    public static final String NOTIFY_CHAR_UUID = "00000000-0001-0008-0000-0805f9b34fb0";
    /**
     * Scan length in milliseconds; when it ends, the runnable posted in scanLeDevice stops the
     * scan and decides whether and where to connect.
     */
    private static final long SCAN_PERIOD = 4000;

    private BluetoothAdapter mBluetoothAdapter;
    AlertDialog bleDialog;
    AlertDialog locationDialog;

    DBHelper dbHelper;

    /**
     * Values taken from the launching intent; the encrypted data is loaded into the emulator in
     * onCreate, and a non-empty macAddressFromExtras makes each scan result go through
     * checkDeviceAddress.
     */
    String encryptedDataFromMainActivity = "";
    String keyNameFromExtras = "";
    String keyValueFromExtras = "";
    String imeiFromExtras = "";
    String macAddressFromExtras = "";
    /**
     * Last string received in an ACTION_DATA_AVAILABLE broadcast; it is kept between broadcasts,
     * so a broadcast without extras processes the previous value again.
     */
    String response = "";

    private BluetoothLeService mBluetoothLeService;
    BluetoothGattService gattServiceByUUID;
    BluetoothGattCharacteristic characteristicToWrite;
    BluetoothGattCharacteristic characteristicToNotify;
    private boolean mScanning;
    private boolean mConnected = false;

    /**
     * Set to true whenever bindService is called; onDestroy unbinds only when it is true, and
     * otherwise may send the user back to MainActivity.
     */
    boolean binded = false;

    TextView tvBleKeyMemo;
    TextView tvBleKeyName;
    TextView tvBleKeyNameLabel;

    private Handler scanningDeviceHandler;
    Handler doneResponseHandler;

    /**
     * True when the launch came from the list in MainActivity; closeBleActivity then restarts
     * MainActivity on a cleared task instead of only finishing.
     */
    boolean tappedOnListView = false;
    /**
     * Set once checkDeviceAddress has bound the service, so the end-of-scan runnable skips its own
     * device choice and does not bind a second time.
     */
    boolean connectedWithDeviceFromMainActivity = false;
    /**
     * Set after back is pressed, so the end-of-scan runnable does not call closeBleActivity again
     * after back has already closed through it.
     */
    boolean backPressed = false;
    boolean gattUpdateReceiverRegistered = false;
    /**
     * Volatile because bleStateReceiver writes it on the main thread while BluetoothTask polls it
     * from its background thread.
     */
    volatile boolean bleEnabled = false;
    boolean fileExistsFromExtras;
    /**
     * True while the user is in the system location settings; onPause then keeps the Bluetooth
     * state and skips its finish logic, and onDestroy skips the not-bound handling.
     */
    boolean navigateFromSettings = false;
    boolean bleDenied = false;
    /**
     * Read by the tick thread on each tick; while false, the thread stops itself instead of
     * counting, and a later scan restarts it.
     */
    boolean closeKeyBleActivityTimerIsActive;
    /**
     * RSSI of the device last chosen by findTheStrongestDevice.
     */
    int closest = 0;
    int charaPropWrite;
    int charaPropNotify;
    /**
     * Idle seconds counted by the tick thread; connection, service discovery, data and a return
     * from location settings reset it to 0, which postpones the timeout.
     */
    int closeKeyBleActivityTimer = 0;
    /**
     * Number of ACTION_DATA_AVAILABLE broadcasts handled; it sets how many dots are shown, and the
     * activity closes once it passes 8.
     */
    int loggingCounter = 0;

    TextView textViewDevices;
    Device deviceToConnectWith;
    /**
     * Each matching scan result is appended, repeats of the same device included, so one device
     * can appear many times with different RSSI values.
     */
    ArrayList<Device> myDevices = new ArrayList<>();
    /**
     * Rebuilt from myDevices on every call to findTheStrongestDevice.
     */
    int[] rssis = new int[]{};

    /**
     * Distinct devices seen during the scan; they are checked against macAddressFromExtras.
     */
    ArrayList<BluetoothDevice> devices = new ArrayList<>();

    SimpleSmartCardEmulator ssce;

    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Null while no tick thread runs; the thread sets it back to null when it stops, so
     * scanLeDevice or checkDeviceAddress can start a fresh one.
     */
    CloseKeyBleActivityTickTimer timer;

    /**
     * Set in onCreate and called from onServiceConnected, so that the service's connect and
     * disconnect callbacks are attached only once a service instance exists.
     */
    ConnectAndDisconnectListener listener;

    public void setListener(ConnectAndDisconnectListener listener) {
        this.listener = listener;
    }

    /**
     * Callback invoked once BluetoothLeService is bound and initialized.
     */
    public interface ConnectAndDisconnectListener {
        void notifyAboutConnection();
    }

    /**
     * Sets up the views, the database helper, the scan handler and the adapter, and reads the
     * launch extras. It loads the encrypted key data into a new emulator and requests permissions.
     * Scanning starts in onResume, not here. finish() only schedules closing, so when BLE or the
     * adapter is missing the rest of this method still runs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_bluetooth);

        tvBleKeyMemo = (TextView) findViewById(R.id.tvBleKeyMemo);
        tvBleKeyName = (TextView) findViewById(R.id.tvBleKeyName);
        tvBleKeyNameLabel = (TextView) findViewById(R.id.tvBleKeyNameLabel);

        textViewDevices = (TextView) findViewById(R.id.textViewDevices);
        textViewDevices.setMovementMethod(new ScrollingMovementMethod());

        tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.no_info));

        // The idle timer counts from the start; onPause clears this flag.
        closeKeyBleActivityTimerIsActive = true;

        dbHelper = new DBHelper(this);

        // Created on the main thread, so its delayed runnable, which ends the scan and may touch
        // views, runs on the main thread; onPause removes that runnable.
        scanningDeviceHandler = new Handler();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        initBluetoothAdapter();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            encryptedDataFromMainActivity = extras.getString("keyEncryptedData");
            keyNameFromExtras = extras.getString("keyName");
            keyValueFromExtras = extras.getString("keyValue");
            imeiFromExtras = extras.getString("imei");
            macAddressFromExtras = extras.getString("macAddress");
            tappedOnListView = extras.getBoolean("tapped");
            fileExistsFromExtras = extras.getBoolean("fileExists");

            tvBleKeyName.setText(keyNameFromExtras);
        }


        // The card file is built from the encrypted data wrapped by addPseudoTlv and stored under
        // file id 0x3f00, so the emulator holds the key data before any device message arrives.
        ssce = new SimpleSmartCardEmulator(new ArrayList<SimpleSmartCardEmulator.CardFile>(), "R.M.K-.R.O.G.E.R");

        ssce.cardFiles.add(new SimpleSmartCardEmulator.CardFile((short) 0x3f00, ssce.addPseudoTlv(encryptedDataFromMainActivity)));

        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int bluetoothPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);

        // All three permissions are requested if any one is missing; the answer is only logged,
        // and scanning does not wait for it.
        if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED || fineLocationPermission != PackageManager.PERMISSION_GRANTED || bluetoothPermission != PackageManager.PERMISSION_GRANTED) {
            showRequestPermissionWindow();
        }

        // The service calls these back: on connect, a Connect thread waits a second and reconnects
        // to macAddressFromExtras; on disconnect, a Disconnect thread calls disconnect. Each
        // callback runs off the calling thread.
        setListener(new ConnectAndDisconnectListener() {
            @Override
            public void notifyAboutConnection() {
                mBluetoothLeService.setGattConnectListener(new BluetoothGattConnectListener() {
                    @Override
                    public void notifyWhenConnect() {
                        Connect connect = new Connect();
                        connect.start();
                    }
                });

                mBluetoothLeService.setGattDisconnectListener(new BluetoothGattDisconnectListener() {
                    @Override
                    public void notifyWhenDisconnect() {
                        final Disconnect disconnect = new Disconnect();
                        disconnect.start();
                    }
                });
            }
        });
    }

    /**
     * The request code must match the case in onRequestPermissionsResult.
     */
    protected void showRequestPermissionWindow() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH}, Utils.RECORD_REQUEST_CODE);
    }

    /**
     * Only the first entry of grantResults is inspected; an empty array, as from a cancelled
     * request, is logged as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Utils.RECORD_REQUEST_CODE: {
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("Permission GRANTED", "Permission has been granted by user");
                } else {
                    Log.i("Permission DENIED", "Permission has been denied by user");
                }

            }

        }
    }

    /**
     * Called on return from the settings screen that locationDialog opened. If location is now on
     * and the trip started here, it clears the flag and restarts the idle count; onResume then
     * runs startBleProcess again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onAct", "result");

        if (requestCode == Utils.LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY) {
            if(Utils.isLocationProviderEnabled((LocationManager)getSystemService(Context.LOCATION_SERVICE)) && navigateFromSettings) {
                navigateFromSettings = false;
                closeKeyBleActivityTimer = 0;
            }
        }
    }

    /**
     * Every return to the foreground sets Utils.finishWhenKeyExecuted and calls startBleProcess
     * again, which registers the GATT receiver and may scan anew.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.finishWhenKeyExecuted = true;
        startBleProcess();
    }

    /**
     * Stops the idle timer, drops the pending end-of-scan runnable and unregisters the GATT
     * receiver. Bluetooth state is kept only during a trip to location settings. It then updates
     * Utils.closeMainActivity according to whether back was pressed, and a run started from the
     * sensor finishes here.
     */
    @Override
    protected void onPause() {
        super.onPause();

        tappedOnListView = false;

        closeKeyBleActivityTimerIsActive = false;

        if(navigateFromSettings == false) {
            clearBluetoothData();
        }

        // A null token removes every pending callback, so the end-of-scan runnable cannot bind a
        // service after the activity has left the foreground.
        scanningDeviceHandler.removeCallbacksAndMessages(null);

        if (gattUpdateReceiverRegistered) {
            unregisterGattUpdateReceiver();
        }

        if(Utils.onBackPressedInBle == true) {
            Utils.onBackPressedInBle = false;

            if(tappedOnListView == true) {
                tappedOnListView = false;
                Utils.closeMainActivity = false;
            } else {
                Utils.closeMainActivity = true;
            }
        } else {
            if(navigateFromSettings == false) {
                if(Utils.runFromSensor == true) {
                    Utils.runFromSensor = false;
                    finish();
                } else {
                    Utils.closeMainActivity = false;
                }
            }
        }

        if (bleDialog != null && bleDialog.isShowing()) {
            bleDialog.dismiss();
        }

        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
    }

    /**
     * Unbinds if a bind was ever made. Otherwise, when a default-key run ends without binding, not
     * from a settings trip and not from a BLE denial, it shows a toast and restarts MainActivity
     * on a cleared task.
     */
    @Override
    protected void onDestroy() {

        if(binded) {
            if (mServiceConnection != null) {
                unbindService(mServiceConnection);
            }

        } else {
            if (navigateFromSettings == false) {
                if (Utils.runDefaultKey == true) {
                    if (!bleDenied) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.deviceNotBinded), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        bleDenied = true;
                    }
                }
            }
        }

        mBluetoothLeService = null;

        if (gattUpdateReceiverRegistered) {
            unregisterGattUpdateReceiver();
        }

        super.onDestroy();
    }

    /**
     * Replaces the default back handling with closeBleActivity. The Utils flag lets onPause decide
     * whether MainActivity should close, and backPressed keeps the end-of-scan runnable from
     * closing a second time.
     */
    @Override
    public void onBackPressed() {
        Utils.onBackPressedInBle = true;

        closeBleActivity();

        backPressed = true;
    }

    /**
     * getBluetoothLeScanner returns null while Bluetooth is off, and clearBluetoothData nulls both
     * fields, which is why BluetoothTask calls this again after turning Bluetooth on.
     */
    public void initBluetoothAdapter() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        bluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    /**
     * With enable true, starts a scan and posts a runnable that stops it after SCAN_PERIOD. Unless
     * checkDeviceAddress has already bound the service, that runnable either closes the activity
     * when no named device was found, or binds BluetoothLeService to deviceToConnectWith. The tick
     * timer is started in all cases, so a null scanner leaves only the timeout to close the
     * activity.
     */
    private void scanLeDevice(final boolean enable) {

        closeKeyBleActivityTimerIsActive = true;

        // Only one tick thread runs at a time, because timer stays non-null for as long as its
        // thread loops.
        if(timer == null) {
            timer = new CloseKeyBleActivityTickTimer(this);
            timer.startTimer();
        }

        if (bluetoothLeScanner != null) {
            if (enable) {
                scanningDeviceHandler.postDelayed(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        mScanning = false;
                        if(bluetoothLeScanner != null) {
                            bluetoothLeScanner.stopScan(mLeScanCallback);
                        }
                        // When the address match has already bound the service, the
                        // strongest-signal choice is skipped.
                        if (!connectedWithDeviceFromMainActivity) {
                            if(deviceToConnectWith == null) {
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.deviceDifferentThanRogerDev), Toast.LENGTH_SHORT).show();
                                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.scanningFinished));

                                Utils.blockGestures = false;
                                closeKeyBleActivityTimerIsActive = false;

                                // After a back press closeBleActivity has already run, so only the
                                // toast and memo update happen here.
                                if(backPressed == false) {
                                    closeBleActivity();
                                }
                            } else {
                                if(timer == null) {
                                    timer = new CloseKeyBleActivityTickTimer(KeyBleActivity.this);
                                    timer.startTimer();
                                }

                                if(fileExistsFromExtras) {
                                    Toast.makeText(KeyBleActivity.this, getApplicationContext().getResources().getString(R.string.connectingWith) + " " + deviceToConnectWith.getName() + ", " + deviceToConnectWith.getAddress() + ", " + deviceToConnectWith.getRssi(), Toast.LENGTH_SHORT).show();
                                }
                                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.connectingWithDevice));

                                try {
                                    // Pauses 100 ms on the main thread before binding.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // The address travels as an extra, but onServiceConnected connects
                                // to deviceToConnectWith's address in any case.
                                Intent gattServiceIntent = new Intent(KeyBleActivity.this, BluetoothLeService.class);
                                gattServiceIntent.putExtra(EXTRAS_DEVICE_ADDRESS, deviceToConnectWith.getAddress());
                                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                                binded = true;
                            }
                        }

                        invalidateOptionsMenu();
                    }
                }, SCAN_PERIOD);

                tvBleKeyMemo.setText(getResources().getString(R.string.ble_scanning));
                mScanning = true;
                bluetoothLeScanner.startScan(mLeScanCallback);
            } else {
                mScanning = false;
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }
        }

        invalidateOptionsMenu();
    }

    /**
     * Wraps a thread that ticks once per second and closes the activity when the idle count
     * reaches the limit set in Utils.
     */
    private class CloseKeyBleActivityTickTimer {

        CloseKeyBleActivityTickTimerThread myThread;
        Context con;

        public CloseKeyBleActivityTickTimer(final Context context) {
            this.con = context;
        }

        public void startTimer() {
            myThread = new CloseKeyBleActivityTickTimerThread();
            myThread.start();
        }

        /**
         * After each one-second sleep, an active timer adds one to the count; reaching
         * Utils.keyBleActivityTimer calls closeBleActivity and stops the thread, while an inactive
         * timer stops it without closing. For example, with a limit of 10 and no resets, closing
         * happens on about the tenth tick. closeBleActivity runs here on this background thread.
         */
        private class CloseKeyBleActivityTickTimerThread extends Thread {
            @Override
            public void run() {
                super.run();
                while (!this.isInterrupted()) {
                    try {
                        // An interrupt during sleep clears the interrupted status and is only
                        // printed, so the loop ends through the interrupt() calls below, which are
                        // made between sleeps.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Log.e("counter", String.valueOf(closeKeyBleActivityTimer));

                    if(closeKeyBleActivityTimerIsActive == true) {
                        closeKeyBleActivityTimer = closeKeyBleActivityTimer + 1;

                        if (closeKeyBleActivityTimer >= Utils.keyBleActivityTimer) {
                            closeBleActivity();
                            this.interrupt();
                            // Nulling the shared field lets a later scan start a new tick thread.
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
     * Walks every characteristic of every service, keeping any whose UUID is one of the two write
     * UUIDs. At the first notify characteristic it enables notifications and returns true, so a
     * write characteristic listed after that one is not seen. It returns false for a null list or
     * when no notify characteristic exists.
     */
    private boolean displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)  return false;

        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);

                if(String.valueOf(gattCharacteristic.getUuid()).equals(WRITE_CHAR_UUID) || String.valueOf(gattCharacteristic.getUuid()).equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    characteristicToWrite = gattCharacteristic;
                }

                if(String.valueOf(gattCharacteristic.getUuid()).equals(NOTIFY_CHAR_UUID)) {
                    characteristicToNotify = gattCharacteristic;
                    setNotificationForCharacteristic(characteristicToNotify);
                    return true;
                }
            }

            mGattCharacteristics.add(charas);
        }
        return false;
    }

    /**
     * The flag lets onPause and onDestroy unregister only when this has run; it is called on every
     * onResume.
     */
    public void registerGattUpdateReceiver() {
        gattUpdateReceiverRegistered = true;
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * The IllegalArgumentException thrown for a receiver that is not registered is caught and
     * printed, and the flag is cleared in either case.
     */
    public void unregisterGattUpdateReceiver() {
        if(mGattUpdateReceiver != null) {
            try {
                unregisterReceiver(mGattUpdateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        gattUpdateReceiverRegistered = false;
    }

    /**
     * Each scan result is appended to the on-screen device log when fileExistsFromExtras is set,
     * and fed to findTheStrongestDevice. When an address came in the extras, it is also checked by
     * checkDeviceAddress.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.e("SCAN", "SCAN");

            // Seconds and milliseconds only, for example "07.345".
            DateFormat df = new SimpleDateFormat("ss.SSS");
            String timeNow = df.format(Calendar.getInstance().getTime());

            String textViewText = String.valueOf(textViewDevices.getText());
            String deviceName = result.getDevice().getName();
            String deviceAddress = result.getDevice().getAddress();
            // Keeps the last three characters of the address, for example "AA:BB:CC:DD:EE:F1"
            // gives ":F1".
            String addressSubstring = deviceAddress.substring(deviceAddress.length() - 3, deviceAddress.length());
            String rssiString = String.valueOf(result.getRssi());

            if(fileExistsFromExtras) {
                textViewDevices.setText(textViewText + "* " + timeNow + "; " + result.getDevice().getName() + "; " + addressSubstring + "; " + rssiString + "\n");
            }

            findTheStrongestDevice(deviceName, deviceAddress, Integer.valueOf(rssiString));

            if(!macAddressFromExtras.equals("")) {
                checkDeviceAddress(result);
            }
        }
    };

    /**
     * Follows the service's broadcasts in protocol order: connected, services discovered,
     * notification set, then data exchange until "DONE". Connection, discovery and data each reset
     * the idle count so the timeout measures silence.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // These action strings must match those in makeGattUpdateIntentFilter and the ones the
            // service broadcasts.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                closeKeyBleActivityTimer = 0;
                bluetoothLeScanner.stopScan(mLeScanCallback);

                invalidateOptionsMenu();
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.disconnected));
                invalidateOptionsMenu();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_NOT_DISCOVERED".equals(action)) {
                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.reconnectingWithDevice));
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                closeKeyBleActivityTimer = 0;

                // If the first pass finds no notify characteristic, the service list is read and
                // searched once more.
                if(!displayGattServices(mBluetoothLeService.getSupportedGattServices())) {
                    displayGattServices(mBluetoothLeService.getSupportedGattServices());
                }
            } else if ("com.example.bluetooth.le.NOTIFICATION".equals(action)) {
                // Writes "READY" only once Utils reports notifications are set, so the device's
                // reply can arrive on the notify characteristic.
                if(Utils.isNotificationSet()) {
                    writeCharacteristic();
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                closeKeyBleActivityTimer = 0;
                tvBleKeyMemo.setText(getApplicationContext().getResources().getString(R.string.logging));

                // The dots grow with each broadcast. On the third, three ". " entries give "[. , .
                // , . ]" from Arrays.toString, and removing brackets and commas leaves ".  .  . ",
                // appended after the logging text set just above.
                loggingCounter = loggingCounter + 1;
                String[] loggingArray = new String[loggingCounter];
                String loggingDots = "";

                if(intent.getExtras() != null) {
                    closeKeyBleActivityTimer = 0;
                    response = intent.getExtras().getString("com.example.bluetooth.le.EXTRA_DATA");
                }

                if(response != null) {
                    String textViewText = String.valueOf(tvBleKeyMemo.getText());

                    // The string is rebuilt on each pass, but only the final one, with every slot
                    // filled, is shown.
                    for (int i = 0; i < loggingCounter; i++) {
                        loggingArray[i] = ". ";

                        loggingDots = Arrays.toString(loggingArray);
                        loggingDots = loggingDots.replace("[", "");
                        loggingDots = loggingDots.replace("]", "");
                        loggingDots = loggingDots.replace(",", "");
                    }

                    tvBleKeyMemo.setText(textViewText + " " + loggingDots);

                    // "DONE" ends the exchange: a toast is posted on the main looper and the
                    // activity closes.
                    if(response.equals("DONE")) {
                        doneResponseHandler = new Handler(Looper.getMainLooper());
                        doneResponseHandler.post(new DisplayToast(mBluetoothLeService, getApplicationContext().getResources().getString(R.string.done)));
                        closeBleActivity();
                    } else {
                        // Any other message is turned into bytes with the platform default charset
                        // and given to the emulator, and its encapsulated reply bytes are written
                        // back through the write characteristic.
                        SimpleSmartCardEmulator.Result result = ssce.processEncapsulatedApdu(response.getBytes());
                        byte[] bytesToWriteInCharacteristic = result.getEncapsulatedApduBytes();

                        if (result != null) {
                            characteristicToWrite.setValue(bytesToWriteInCharacteristic);
                            mBluetoothLeService.writeCharacteristic(characteristicToWrite);
                        }
                    }
                }

                // Checked after the reply is written, so at most nine device messages are answered
                // before the activity closes, with or without "DONE".
                if(loggingCounter > 8) {
                    closeBleActivity();
                }
            }
        }
    };

    /**
     * Lists the same six actions that mGattUpdateReceiver tests.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_NOT_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.NOTIFICATION");

        return intentFilter;
    }

    /**
     * Used only for bleStateReceiver while BluetoothTask turns Bluetooth on.
     */
    private static IntentFilter bleStateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return intentFilter;
    }

    /**
     * Acts only when the characteristic advertises PROPERTY_NOTIFY. It waits 200 ms on the calling
     * thread, then returns the service's result; otherwise it returns false.
     */
    public boolean setNotificationForCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean ret = false;
        charaPropNotify = characteristic.getProperties();

        if ((charaPropNotify & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
        {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ret = mBluetoothLeService.setCharacteristicNotification(characteristic, true);
        }

        return ret;
    }

    /**
     * Writes the string "READY" when a write characteristic was found, supports PROPERTY_WRITE and
     * carries one of the two accepted UUIDs. If the service reports that the first write failed,
     * it waits 350 ms and tries exactly once more.
     */
    public void writeCharacteristic() {
        String ch = null;
        if(characteristicToWrite!=null){
            charaPropWrite = characteristicToWrite.getProperties();
            ch = String.valueOf(characteristicToWrite.getUuid());
            if ((charaPropWrite & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 && (ch.equals(WRITE_CHAR_UUID) || ch.equals("0000ffe1-0000-1000-8000-00805f9b34fb")))
            {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                characteristicToWrite.setValue("READY");
                if(!mBluetoothLeService.writeCharacteristic(characteristicToWrite)) {
                    try {
                        Thread.sleep(350);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mBluetoothLeService.writeCharacteristic(characteristicToWrite);
                }
            }
        }
    }

    /**
     * Common exit, used for the idle timeout, a failed scan, "DONE", the ninth data message and
     * back. It clears Bluetooth state and the Utils flags, then either restarts MainActivity on a
     * cleared task when launched from the list, or finishes.
     */
    private void closeBleActivity() {
        clearBluetoothData();

        Utils.runDefaultKey = false;

        Utils.blockGestures = false;
        closeKeyBleActivityTimerIsActive = false;

        if(tappedOnListView == true) {
            Intent backToMainActivity = new Intent(this, MainActivity.class);
            backToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(backToMainActivity);
            Utils.closeMainActivity = false;
        } else {
            finish();
        }
    }

    /**
     * Disconnects and stops the service, then drops the adapter, both characteristics, the scanner
     * and the scan callback. Afterwards scanLeDevice skips scanning until initBluetoothAdapter
     * runs again.
     */
    public void clearBluetoothData() {
        mScanning = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.stopSelf();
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
            // The scan is stopped before the callback is nulled below, because stopScan identifies
            // the scan by that callback object.
            bluetoothLeScanner.stopScan(mLeScanCallback);
            bluetoothLeScanner = null;
        }

        if (mLeScanCallback != null) {
            mLeScanCallback = null;
        }
    }

    /**
     * Appends the result when its name matches, rebuilds rssis from every stored entry, and sets
     * deviceToConnectWith to the last entry whose RSSI equals the value Utils.findClosestToZero
     * returns. Names that are null or differ are not stored but still trigger the reselection.
     */
    void findTheStrongestDevice(String deviceName, String MAC, int resultRssi) {
        if(deviceName!=null) {
            if (deviceName.equals("RogerDev")) {
                Device myDevice = new Device();

                myDevice.setName(deviceName);
                myDevice.setAddress(MAC);
                myDevice.setRssi(resultRssi);

                myDevices.add(myDevice);
            }
        }

        rssis = new int[myDevices.size()];

        for (int i = 0; i < myDevices.size(); i++) {
            rssis[i] = myDevices.get(i).getRssi();
            int valueFromList = rssis[i];
            int closestValue = Utils.findClosestToZero(rssis);

            if (closestValue == valueFromList) {
                closest = closestValue;
                deviceToConnectWith = myDevices.get(i);
            }
        }
    }

    /**
     * Records each distinct device. When a recorded device has the address from the extras, it
     * stops the scan, makes sure the tick timer runs and binds the service. It also marks the
     * address path as taken, so the end-of-scan runnable does not bind again.
     */
    public void checkDeviceAddress(ScanResult result) {
        if(!devices.contains(result.getDevice())) {
            devices.add(result.getDevice());
        }

        for(BluetoothDevice d: devices) {
            if(d.getAddress().equals(macAddressFromExtras)) {
                mScanning = false;

                if(bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }

                if(timer == null) {
                    timer = new CloseKeyBleActivityTickTimer(this);
                    timer.startTimer();
                }

                if(fileExistsFromExtras) {
                    Toast.makeText(this, getApplicationContext().getResources().getString(R.string.connectingWith) + " " + d.getAddress(), Toast.LENGTH_SHORT).show();
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // deviceToConnectWith gives onServiceConnected the address to connect to.
                deviceToConnectWith = new Device(d.getName(), d.getAddress(), result.getRssi());

                tvBleKeyMemo.setText(getResources().getString(R.string.connectingWithDevice));
                Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                binded = true;

                connectedWithDeviceFromMainActivity = true;
            }
        }
    }

    /**
     * Registers the GATT receiver, then scans when launched from the list or when
     * Utils.runDefaultKey is set; otherwise it sends the user to MainActivity on a cleared task.
     * The foreground and background branches take the same steps.
     */
    public void startBleProcess() {
        registerGattUpdateReceiver();

        if(tappedOnListView == true) {
            runBleScanningAndLogging();
        } else if(!Utils.isInBackground()) {
            if (Utils.runDefaultKey == true) {
                runBleScanningAndLogging();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            if (Utils.runDefaultKey == true){
                runBleScanningAndLogging();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Checks in order for BLE support, BLE on and location on, opening the matching dialog for the
     * first check that fails. When all pass, it asks an already bound service to connect to the
     * extras address and starts a scan. Without BLE support it only shows a toast and unblocks
     * gestures.
     */
    public void runBleScanningAndLogging() {
        if(UtilsAndroidHelper.supportsBle(this)) {
            if(UtilsAndroidHelper.isBleEnabled()) {
                if(UtilsAndroidHelper.isLocationEnabled(getApplicationContext())) {
                    if(mBluetoothLeService != null) {
                        final boolean result = mBluetoothLeService.connect(macAddressFromExtras);
                        Log.d(TAG, "Connect request result=" + result);
                    }
                    scanLeDevice(true);
                } else {
                    locationDialog(Utils.LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY);
                }
            } else {
                String message = getApplicationContext().getResources().getString(R.string.ble_enable_when_selecting_key);
                bleDialog(message);
            }
        } else {
            Toast.makeText(this, getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
            Utils.blockGestures = false;
        }
    }

    /**
     * Not cancellable. Allow sets navigateFromSettings, so onPause keeps state, and opens the
     * location settings for a result with requestCode; Deny finishes the activity.
     */
    public void locationDialog(final int requestCode) {
        AlertDialog.Builder alert = new AlertDialog.Builder(KeyBleActivity.this);

        alert.setTitle(R.string.location_disabled);
        alert.setMessage(R.string.location_enable);
        alert.setCancelable(false);

        alert.setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                navigateFromSettings = true;
                KeyBleActivity.this.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
            }
        });

        alert.setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        locationDialog = alert.create();

        locationDialog.show();
    }

    /**
     * Not cancellable. Allow registers bleStateReceiver before starting BluetoothTask, so the
     * STATE_ON broadcast is not missed. Deny sets bleDenied, which makes onDestroy skip its
     * not-bound toast and restart.
     */
    public void bleDialog(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(KeyBleActivity.this);

        alert.setTitle(R.string.ble_disabled);
        alert.setMessage(message);
        alert.setCancelable(false);

        alert.setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                KeyBleActivity.this.registerReceiver(bleStateReceiver, bleStateIntentFilter());
                KeyBleActivity.BluetoothTask bluetoothTask = new KeyBleActivity.BluetoothTask(KeyBleActivity.this);
                bluetoothTask.execute();
            }
        });

        alert.setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                bleDenied = true;
                finish();
            }
        });

        bleDialog = alert.create();

        bleDialog.show();
    }

    /**
     * Only STATE_ON sets bleEnabled; every other state is ignored, so BluetoothTask keeps waiting.
     */
    private final BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_ON:
                        bleEnabled = true;

                        break;
                }
            }
        }
    };

    /**
     * Shows a progress dialog, asks the default adapter to enable, and polls every 100 ms until
     * bleStateReceiver reports STATE_ON. If enable() returns false, the loop ends after one sleep
     * and scanning does not resume. The receiver is unregistered in both cases.
     */
    private class BluetoothTask extends AsyncTask<Void, String, Void> {

        private KeyBleActivity activity;
        private ProgressDialog progressDialog;

        public BluetoothTask(KeyBleActivity activity) {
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
        protected Void doInBackground(Void... params) {
            boolean enabling = BluetoothAdapter.getDefaultAdapter().enable();

            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (enabling && bleEnabled == false);

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

            // Resetting the flag means a later BluetoothTask waits for a fresh STATE_ON.
            if (bleEnabled == true) {
                bleEnabled = false;
                initBluetoothAdapter();

                if(!UtilsAndroidHelper.isLocationEnabled(getApplicationContext())) {
                    locationDialog(Utils.LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY);
                } else {
                    runBleScanningAndLogging();
                }
            }
            unregisterReceiver(bleStateReceiver);
        }
    }

    /**
     * On bind it takes the service from the local binder and initializes it, finishing on failure.
     * It runs the listener to attach the connect and disconnect callbacks, stores the peripheral
     * service it reports in gattServiceByUUID, and connects to deviceToConnectWith.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }

            listener.notifyAboutConnection();

            mBluetoothLeService.setPeripheralListener(new PeripheralServiceListener() {
                @Override
                public void getPeripheralService(BluetoothGattService bluetoothGattService) {
                    gattServiceByUUID = bluetoothGattService;

                    Log.e("listener", "called");
                }
            });

            // Connects to the selected device once the service is bound.
            mBluetoothLeService.connect(deviceToConnectWith.getAddress());
        }

        // Only clears the reference; Android calls this when the service's process goes away, not
        // on unbindService.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "disconnected");

            mBluetoothLeService = null;
        }
    };

    // For Bluetooth Connect after Disconnect

    class Disconnect extends Thread {
        /**
         * Runs the synchronized disconnect off the service's callback thread.
         */
        @Override
        public void run() {
            disconnect();
        }
    }

    /**
     * Synchronized on the activity, so it never overlaps with connect.
     */
    public synchronized void disconnect() {
        mBluetoothLeService.disconnect();
    }

    /**
     * Waits one second before reconnecting, giving the link time to settle after the connect
     * callback.
     */
    class Connect extends Thread {
        @Override
        public void run() {
            try {
                sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            connect();
        }
    }

    /**
     * Reconnects to the address from the extras rather than deviceToConnectWith, and does nothing
     * once the service reference has been cleared.
     */
    public synchronized void connect() {
        if(mBluetoothLeService != null) {
            mBluetoothLeService.connect(macAddressFromExtras);
        }
    }
}
