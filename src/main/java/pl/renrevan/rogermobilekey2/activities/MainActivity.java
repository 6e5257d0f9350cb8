/*
 * The main screen of the app lists the access keys stored in the local database and lets the user
 * add, import, rename, delete, share and mark them as the default. Tapping a key opens a separate
 * key screen chosen by the key's channel (BLE, NFC/HCE or QR). updateKeyList reloads listOfKeys
 * and the DynamicListView from DBHelper, and every list position used later indexes that list. If
 * Bluetooth, NFC, Beam or location is off, a dialog opens the system settings with a request code,
 * and onActivityResult resumes the pending action. Static Utils flags such as closeMainActivity
 * and blockGestures coordinate this screen with the other screens and services. Two AsyncTasks
 * turn Bluetooth on and scan for about two seconds to pick the strongest reader for a key.
 */
package pl.renrevan.rogermobilekey2.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;

import io.github.skyhacker2.sqliteonweb.SQLiteOnWeb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.renrevan.rogermobilekey2.GenerateREKB;
import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.adapters.CommunicationChannelSpinnerAdapter;
import pl.renrevan.rogermobilekey2.adapters.KeysAdapter;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.helpers.DynamicListView;
import pl.renrevan.rogermobilekey2.helpers.QRCodeEncoder;
import pl.renrevan.rogermobilekey2.listeners.ShakeEventListener;
import pl.renrevan.rogermobilekey2.model.Device;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.services.BackgroundService;
import pl.renrevan.rogermobilekey2.services.MobileKeyService;
import pl.renrevan.rogermobilekey2.timers.ScanDeviceTimer;
import pl.renrevan.rogermobilekey2.timers.SecondTickTimer;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsAndroidHelper;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;
import pl.renrevan.rogermobilekey2.widget.RMKWidget;
import pl.renrevan.rogermobilekey2.widget.RMKWidgetActivity;

/**
 * The deprecation suppression covers the older platform calls used throughout the class, such as
 * AsyncTask, ProgressDialog, vibrate(long), getDefaultDisplay and startActivityForResult.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity {

    DBHelper database;
    DynamicListView keyListView;
    Spinner communicationChannelSpinner;
    /**
     * Replaced with a fresh list from the database on every updateKeyList call. Positions passed
     * to showKeyOptionsDialog, deleteKeyDialog, runQRActivity, bleKeyIntent and nfcKeyIntent index
     * this list, so they are only valid until the next reload.
     */
    ArrayList<Key> listOfKeys = new ArrayList<>();
    ArrayList<String> listOfChannels = new ArrayList<>();
    CommunicationChannelSpinnerAdapter communicationChannelSpinnerAdapter;

    AlertDialog dialog;
    AlertDialog bleDialog;
    AlertDialog locationDialog;

    /**
     * Holds the best reader found by AssignDeviceTask. Its onPreExecute resets it to null, the
     * scan callback fills it, and assignDeviceToKey reads it once the scan window ends.
     */
    ScanResult strongestDevice;

    // Readers seen by the continuous scan, by address; ScanDeviceTimer drops those unseen for 15 s
    public Map<String, Device> scannedDevices = new ConcurrentHashMap<>();
    /**
     * The scanner used by startScan. It is kept so the previous scan can be stopped with the same
     * callback before a new one starts.
     */
    BluetoothLeScanner readersScanner;

    /**
     * Copy of the preference that decides whether onResume starts MobileKeyService in the
     * foreground.
     */
    boolean mkServiceChecked;

    String settingsMKServiceCheckbox = "";
    String settingsGestureLoginCheckbox = "";
    String settingsShakeLoginCheckbox = "";
    /**
     * Updated by the spinner listener in addNewKeyDialog. The OK handler reads it to choose how
     * the key is built, and for NFC replaces it with the HCE string before the insert.
     */
    String selectedChannel = "";
    String keyNameToSave = "";
    String keyNumberToSave = "";
    String settingsEncryptionPasswordBLENFC = "";
    String settingsEncryptionPasswordQR = "";
    String settingsLoginOption = "";
    String settingsShakeSensitivity = "";
    /**
     * Database id, as text, of the key being run. It is set from the tapped row or from a widget
     * or sensor caller. bleKeyIntent, nfcKeyIntent and the Bluetooth prompt in runBleActivity
     * parse it with Integer.parseInt, so it must hold a number before those run.
     */
    String iddb = "";

    /**
     * Saved on each tap so that onActivityResult can run the same key again after the user comes
     * back from a settings screen.
     */
    int positionOnListView;

    /**
     * Set when a list item is tapped. It adds the "tapped" extra to key intents and picks the tap
     * branch in BluetoothTask.onPostExecute rather than the reader-assigning branch.
     */
    boolean tappedOnListView = false;
    /**
     * True when the crash-log marker file exists. It turns on the crash handler in onCreate, the
     * detailed toast in assignDeviceToKey, the scan logging, and is passed to KeysAdapter and to
     * KeyBleActivity.
     */
    boolean fileExists = false;
    boolean addNewKeyOptionClicked = false;
    /**
     * Written by bleStateReceiver on the main thread and polled by BluetoothTask.doInBackground on
     * a worker thread. volatile makes the polling loop see the change.
     */
    volatile boolean bleEnabled = false;
    /**
     * Marks a return from a settings screen opened by one of the dialogs. onResume uses it to
     * cancel the pending closeMainActivity so the list is not finished.
     */
    boolean navigateFromSettings = false;

    SecondTickTimer mSecondTickTimer;
    private ShakeEventListener mSensorListener;
    SensorManager mSensorManager;
    Sensor mAccelerometer;
    Sensor gyroscope;

    public static final String TAG = "MainActivity";

    /**
     * The most recently created activity, reached from elsewhere through getInstance. It is null
     * until the first onCreate.
     */
    private static MainActivity instance;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. startScan relies on this to run scanner calls on that thread.
     */
    Handler handler = new Handler();

    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before the menu is first built for the overflow button to appear on devices
        // with a hardware menu key.
        getOverflowMenu();

        // The database browser serves debug builds only
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            SQLiteOnWeb.init(this, 9000).start();
        }

        // Published before anything else can call getInstance, including the permission-rationale
        // checks in onOptionsItemSelected.
        instance = this;

        // Copies the stored preferences into the static Utils settings; the fields set a few lines
        // below are then read back from Utils. onResume repeats the same copy so that changes made
        // in the settings screen take effect.
        Utils.setSettingsLoginOption(UtilsApplicationHelper.getPref("refLoginOption", getApplicationContext()));
        Utils.setSettingsEncryptionPasswordBLENFC(UtilsApplicationHelper.getPref("refEncryptionPasswordBLENFC", getApplicationContext()));
        Utils.setSettingsEncryptionPasswordQR(UtilsApplicationHelper.getPref("refEncryptionPasswordQR", getApplicationContext()));
        Utils.setSettingsShakeSensitivity(UtilsApplicationHelper.getPref("refShakeSensitivity", getApplicationContext()));
        Utils.closeMainActivity = false;

        // With readAgain set to false, the XML defaults are written only the first time and never
        // overwrite values the user has changed.
        PreferenceManager.setDefaultValues(this, R.xml.settings_activity, false);

        mkServiceChecked = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", getApplicationContext());

        settingsEncryptionPasswordBLENFC = Utils.getSettingsEncryptionPasswordBLENFC();
        settingsEncryptionPasswordQR = Utils.getSettingsEncryptionPasswordQR();
        settingsLoginOption = Utils.getSettingsLoginOption();
        settingsShakeSensitivity = Utils.getSettingsShakeSensitivity();

        // Create crashlog on exception
        if (Utils.fileExists(Utils.fileName)) {

            fileExists = true;
            // The previous handler is captured so that, after the log file is written, the crash
            // still reaches it at the end of the new handler and the process ends as usual.
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread thread, Throwable ex) {

                    // Create file
                    final String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date());
                    String fileName = "RMK_" + timeStamp + "_crashlog.txt";
                    File file = new File(Environment.getExternalStorageDirectory().getPath(), fileName);
                    if (!file.exists()) {
                        try {
                            if (file.createNewFile()) {
                                Log.e("f", "File creation successful");
                            } else {
                                Log.e("f", "Error while creating File, file already exists in specified path");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Handle exception and write data to file
                    String stackTrace = "";
                    // The trace text is built in two steps: first every frame of the thrown
                    // exception, then the frames of its causes.
                    Throwable tmp = ex;
                    for (int i = 0; i < ex.getStackTrace().length; i++) {
                        stackTrace += ex.getStackTrace()[i].toString() + "\n";
                    }

                    // The assignment in the condition moves tmp to the next cause before the bound
                    // is checked, so at most five causes are appended. A chain of seven causes
                    // writes causes one to five, each under a "Caused by:" line.
                    for (int i = 0; (tmp = tmp.getCause()) != null && i < 5; i++) {
                        stackTrace += "Caused by:\n";
                        for (int j = 0; j < tmp.getStackTrace().length; j++) {
                            stackTrace += tmp.getStackTrace()[j].toString() + "\n";
                        }
                    }

                    OutputStreamWriter settwriter = null;
                    try {
                        settwriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                        settwriter.write("######################################## System info ########################################################################\r\n");
                        settwriter.write("\r\n");
                        // Class, line and method are taken from frame 0, the frame where the
                        // exception was thrown.
                        settwriter.write("class: " + ex.getStackTrace()[0].getClassName() + "\r\n");
                        settwriter.write("line: " + ex.getStackTrace()[0].getLineNumber() + "\r\n");
                        settwriter.write("method: " + ex.getStackTrace()[0].getMethodName() + "\r\n");
                        settwriter.write("full info: " + ex.getStackTrace()[0].toString() + "\r\n");
                        settwriter.write("stack trace:" + "\r\n" + stackTrace + "\r\n");
                        settwriter.write("######################################## End of file ########################################################################\r\n");

                        settwriter.flush();
                        settwriter.close();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    defaultHandler.uncaughtException(thread, ex);
                }
            });
        }

        // A 150 ms vibration runs each time the screen is created.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(150);
        }

        Utils.blockGestures = false;

        // Check if the app should show license dialog
        Utils.nofirstrun = UtilsApplicationHelper.getBoolPref("firstrun",getApplicationContext());
        // The "firstrun" preference becomes true only when the license dialog's OK button is
        // pressed, so the license is shown on each launch until the user accepts it.
        if (!Utils.nofirstrun) {
            showLicenseDialog();
        }

        //Create sensor manager
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        //Accelerometer
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        //Gyroscope
        gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // On Create Key Number update
        database = new DBHelper(this);
        // This call must come before the listeners below, because updateKeyList is where
        // keyListView is first assigned through findViewById.
        updateKeyList();

        // List View OnItemClickListener
        keyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Turns a tap into a key run. The row id indexes both getNotDeletedIDs and
            // getAllKeyChannels, which assumes both lists are in the same order as the adapter
            // rows. For example, the third row gives id 2, and the code reads element 2 of each
            // list. The list is disabled while the key screen starts so that the drag support does
            // not move the row.
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id)
            {
                // Code to stop DynamicListView from moving
                tappedOnListView = true;
                keyListView.setEnabled(false);

                ArrayList<String> array_list = database.getNotDeletedIDs();
                iddb = array_list.get((int) id);

                positionOnListView = position;

                ArrayList<String> array_list2 = database.getAllKeyChannels();
                final String channel = array_list2.get((int) id);

                Log.w(Utils.TAG, "database. kanal kom. klucza:" + channel);
                // The three checks are separate ifs, not an else chain. A channel string that
                // matches none of them starts nothing.
                if (isNfcKey(channel))
                {
                    runNfcActivity(position, true);
                }
                if (isBleKey(channel))
                {
                    runBleActivity(position, true);
                }
                if (channel.equals(getApplicationContext().getResources().getString(R.string.QR)))
                {
                    // Open Key Activity in expert mode (user tapped with it's finger)
                    Utils.runqrFromSensor = false;

                    runQRActivity(position, true);
                }

                // Update: to make list items dragable again
                keyListView.setEnabled(true);
            }
        });

        // A long press on a key opens its options
        keyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Unlike the tap handler, this one indexes getNotDeletedIDs by position rather
                // than by row id. The text id is parsed to a long for the options dialog.
                showKeyOptionsDialog(Long.parseLong(database.getNotDeletedIDs().get(position)), position);
                return true;
            }
        });


        // Start Task Timer
        mSecondTickTimer = new SecondTickTimer();
        // The one-second timer starts once per created activity.
        mSecondTickTimer.GeneralStart();

        //Nadawanie uprawnienia
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int nfcPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.NFC);
        int bluetoothPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
        int bodySensorsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS);
        int readPhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        // Six permissions are checked here, but showRequestPermissionWindow asks for its own list
        // of eight. That list adds camera and storage and leaves out body sensors.
        if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED || fineLocationPermission != PackageManager.PERMISSION_GRANTED || bluetoothPermission != PackageManager.PERMISSION_GRANTED || nfcPermission != PackageManager.PERMISSION_GRANTED || bodySensorsPermission != PackageManager.PERMISSION_GRANTED || readPhoneStatePermission != PackageManager.PERMISSION_GRANTED)
        {
            showRequestPermissionWindow();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Undoes the disabling done in the tap handler in case that handler left the screen before
        // re-enabling the list.
        keyListView.setEnabled(true);

        // Gestures are blocked while this screen is in front, and the session start time is reset
        // on every resume.
        Utils.blockGestures = true;
        Utils.sessionDate = new Date();

        Utils.setSettingsLoginOption(UtilsApplicationHelper.getPref("refLoginOption", getApplicationContext()));
        Utils.setSettingsEncryptionPasswordBLENFC(UtilsApplicationHelper.getPref("refEncryptionPasswordBLENFC", getApplicationContext()));
        Utils.setSettingsEncryptionPasswordQR(UtilsApplicationHelper.getPref("refEncryptionPasswordQR", getApplicationContext()));
        Utils.setSettingsShakeSensitivity(UtilsApplicationHelper.getPref("refShakeSensitivity", getApplicationContext()));
        // The Bluetooth method preference is refreshed only here, not in onCreate.
        Utils.setBluetoothMethod(UtilsApplicationHelper.getPref("refBluetoothMethod", getApplicationContext()));

        mkServiceChecked = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", getApplicationContext());

        // Refresh data from Preference Main
        settingsEncryptionPasswordBLENFC = Utils.getSettingsEncryptionPasswordBLENFC();
        settingsEncryptionPasswordQR = Utils.getSettingsEncryptionPasswordQR();
        settingsLoginOption = Utils.getSettingsLoginOption();
        settingsShakeSensitivity = Utils.getSettingsShakeSensitivity();

        //Mobile Key Service
        Intent backgroundServiceIntent = new Intent(MainActivity.this, BackgroundService.class);
        // Called on every resume. Starting a service that is already running delivers another
        // start request to it rather than creating a second instance.
        startService(backgroundServiceIntent);

        // The foreground service starts only when the setting is on and the service is not already
        // running. It is not stopped here when the setting is off.
        if(!Utils.isMyServiceRunning(MobileKeyService.class, this) && mkServiceChecked == true){
            Intent serviceIntent = new Intent(this, MobileKeyService.class);
            ContextCompat.startForegroundService(this, serviceIntent);
        }

        // If you navigate back from Location Dialog
        if (navigateFromSettings == true) {
            // Reset Utils.closeMainActivity from onActivityResult (when returning back from Settings)
            navigateFromSettings = false;
            // This reset has to come before the closeMainActivity check below. Otherwise a return
            // from the location, NFC or Beam settings, where runBle/NfcActivity had already set
            // the flag, would close the list.
            Utils.closeMainActivity = false;
        }

        // Set by the run*Activity methods when they open a key screen. Coming back from that
        // screen then closes this one. finish() does not return, so the key list is still reloaded
        // below.
        if (Utils.closeMainActivity == true) {
            Utils.closeMainActivity = false;
            finish();
        }

        // If returning back from Settings Activity to Main Activity
        if (Utils.settingsGoesFromOnPause == true && Utils.settingsGoesFromMainActivity != true && Utils.onBackPressedInSettings != true && Utils.finishWhenKeyExecuted == true){
            Utils.finishWhenKeyExecuted = false;
            Utils.settingsGoesFromOnPause = false;
            Utils.closeMainActivity = false;

            finish();
        }
        updateKeyList();

        // Started by the widget: run its key as a tap on it would
        if (Utils.runActivityFromWidget && getIntent().hasExtra("runActivityFromWidgetExtra"))
        {
            // Both the static flag and the intent extra are needed. Clearing the flag stops later
            // resumes of the same intent from running the widget's key again. The position
            // defaults to 0 when the extra is absent.
            Utils.runActivityFromWidget = false;
            String credentialID = getIntent().getStringExtra("credentialID");
            int position = getIntent().getIntExtra("position", 0);
            String credentialType = getIntent().getStringExtra("credentialType");
            if (isBleKey(credentialType)) {
                runBleActivityFromSensor(credentialID, position, true);
            } else if (isNfcKey(credentialType)) {
                runNfcActivityFromSensor(credentialID, position, true);
            } else if (credentialType.equals(getString(R.string.QR))) {
                runQRActivityFromSensor(credentialID, position, true);
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Clearing this flag on every pause means the settings-return check in onResume only fires
        // when the flag was set again while the screen was away.
        Utils.finishWhenKeyExecuted = false;

        // Each tracked dialog is dismissed so none stays attached to the window while the screen
        // is away. The add-key and rename dialogs are not tracked.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (bleDialog != null && bleDialog.isShowing()) {
            bleDialog.dismiss();
        }
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
    }

    // NFC/Bluetooth settings activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A key imported from a file (10) or from a QR code (12)
        if (resultCode == 10 || resultCode == 12)
        {
            // The result codes match the request codes used for FileActivity (10) and
            // CameraActivity (12). A channel of NFC is stored as an HCE key, QR stays QR, and
            // anything else, including a missing extra, becomes BLE.
            String channel = data.getStringExtra("channelType");
            String typeOfKey = getString(R.string.BLE);
            if (getString(R.string.NFC).equals(channel)) {
                typeOfKey = getString(R.string.HCE);
            } else if (getString(R.string.QR).equals(channel)) {
                typeOfKey = getString(R.string.QR);
            }
            // keepCreatedID must follow the insert directly, because it reads the last inserted
            // row id.
            database.insertKey(Utils.createNewKey(this, data.getStringExtra("fileName"), Utils.defaultColor, typeOfKey,
                    data.getStringExtra("preferredAddress"), data.getStringExtra("encryptedData"), data.getStringExtra("sessionKey"), "1"));
            keepCreatedID();
            updateKeyList();
        }

        //BLE
        if (requestCode == Utils.LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY)
        {
            // The BLE run is retried with the saved list position only if the location provider is
            // now on. If it is still off, nothing more happens.
            navigateFromSettings = true;
            if (Utils.isLocationProviderEnabled((LocationManager) getSystemService(LOCATION_SERVICE)))
            {
                runBleActivity(positionOnListView, true);
            }
        }

        //assign BLE
        if (requestCode == Utils.LOCATION_REQUEST_WHEN_ASSIGNING_BLE_DEVICE)
        {
            navigateFromSettings = true;
            if (Utils.isLocationProviderEnabled((LocationManager) getSystemService(LOCATION_SERVICE)))
            {
                // These were saved to preferences before the location dialog opened, because the
                // dialog's closure is gone by the time the result arrives.
                String id = UtilsApplicationHelper.getPref("id", getApplicationContext());
                String position = UtilsApplicationHelper.getPref("position", getApplicationContext());

                AssignDeviceTask assignDeviceTask = new AssignDeviceTask(this, Integer.parseInt(id), Integer.parseInt(position));
                assignDeviceTask.execute();
            }
        }

        //NFC
        if (requestCode == Utils.NFC_REQUEST_WHEN_SELECTING_NFC_KEY)
        {
            // Both the NFC and the Beam result rerun runNfcActivity, which checks again and may
            // show the other dialog.
            navigateFromSettings = true;
            if (Utils.isNfcProviderEnabled((NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE)))
            {

                runNfcActivity(positionOnListView, true);
            }
        }
        //BEAM
        if (requestCode == Utils.BEAM_REQUEST_WHEN_SELECTING_NFC_KEY)
        {
            navigateFromSettings = true;
            if (Utils.isBeamProviderEnabled((NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE)))
            {
                runNfcActivity(positionOnListView, true);
            }
        }
        else if (requestCode != 4 && resultCode == Activity.RESULT_OK) {
            // The else branches belong to the Beam check, so this runs for any other request code
            // except 4 that returns RESULT_OK. It reopens the add-key dialog only while the
            // add-key menu flag is set.
            if (addNewKeyOptionClicked == true)
            {
                addNewKeyDialog();
            }
        }
        else if (requestCode == 4 && resultCode == Activity.RESULT_CANCELED) {
            // A canceled request 4 returns early and skips the superclass call.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //PERMISSIONS
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case Utils.RECORD_REQUEST_CODE:{
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                }
            }
        }
    }
    /**
     * The result goes to onRequestPermissionsResult under RECORD_REQUEST_CODE.
     */
    private void showRequestPermissionWindow()
    {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NFC
        }, Utils.RECORD_REQUEST_CODE);
    }

    //Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_info) {
            // Showing the device IMEI needs READ_PHONE_STATE. A rationale dialog is shown first
            // when the system reports the user declined before; otherwise the request goes out
            // directly. The ids dialog appears only when the permission is already granted.
            int IMEIPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            if (IMEIPermission != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.getInstance(), Manifest.permission.READ_PHONE_STATE))
                {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setCancelable(false);
                    alertBuilder.setTitle(getApplicationContext().getResources().getString(R.string.readPhoneStatePermissionDialogTitle));
                    alertBuilder.setMessage(getApplicationContext().getResources().getString(R.string.readPhoneStatePermissionDialogMessage));
                    alertBuilder.setPositiveButton(getApplicationContext().getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showRequestPermissionWindow();
                        }
                    });
                    alertBuilder.setNegativeButton(getApplicationContext().getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
                else
                {
                    showRequestPermissionWindow();
                }
            }
            else
            {
                showDeviceIdentsDialog();
            }
        }
        if (id == R.id.action_about) {
            showAboutDialog();
        }
        if (id == R.id.action_license) {
            showLicenseDialog();
        }
        // The request code 10 is also the result code that onActivityResult treats as an imported
        // key.
        if (id == R.id.action_import_file) {
            startActivityForResult(new Intent(this, FileActivity.class), 10);
        }
        if (id == R.id.action_scan_qr) {
            // The static flag tells the camera screen it was opened from here. Its result comes
            // back under code 12.
            Utils.cameraGoesFromMainActivity = true;
            startActivityForResult(new Intent(this, CameraActivity.class), 12);
        }
        if (id == R.id.action_settings) {
            // This flag excludes menu-opened settings from the settings-return close check in
            // onResume.
            Utils.settingsGoesFromMainActivity = true;
            Intent toSettings = new Intent(this, SettingsActivity.class);
            startActivity(toSettings);

        }

        if (id == R.id.action_add_key) {
            // The flag is set before the permission check so that the RESULT_OK branch in
            // onActivityResult can reopen the add-key dialog later.
            addNewKeyOptionClicked = true;
            int IMEIPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            if (IMEIPermission != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.getInstance(), Manifest.permission.READ_PHONE_STATE))
                {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setCancelable(false);
                    alertBuilder.setTitle(getApplicationContext().getResources().getString(R.string.readPhoneStatePermissionDialogTitle));
                    alertBuilder.setMessage(getApplicationContext().getResources().getString(R.string.readPhoneStatePermissionDialogMessage));
                    alertBuilder.setPositiveButton(getApplicationContext().getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showRequestPermissionWindow();
                        }
                    });
                    alertBuilder.setNegativeButton(getApplicationContext().getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
                else
                {
                    showRequestPermissionWindow();
                }
            }
            else
            {
                addNewKeyDialog();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    // This method removes overflow menu from Android devices that have "Menu" key
    private void getOverflowMenu()
    {
        // Clearing the private static ViewConfiguration field makes the action bar show an
        // overflow button even on devices with a hardware menu key. getDeclaredField throws when
        // the field does not exist, and the catch then leaves the menu unchanged.
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    // List View Key Option Dialog
    public void showKeyOptionsDialog(final long id, final int position)
    {
        // position indexes listOfKeys, while id is the database id used for every write. The
        // callers must pass a matching pair.
        final Key key = listOfKeys.get(position);

        String string_Set_As_Default = "";
        String string_Rename = "";
        String string_AssignReaderToKey = "";
        String string_RemoveAssignedReader = "";
        String string_Delete = "";
        String string_Share_QR = "";

        // The item order built here must match the index checks in the click handler below. BLE
        // has default, assign/remove reader, edit and delete. HCE has default, edit and delete.
        // Every other type, including the BLE variants that isBleKey accepts, gets default, share
        // QR, edit and delete.
        String[] items = null;

        // An empty macAddress means no reader is assigned, so item 1 offers to assign one;
        // otherwise it offers removal. Only the label of item 0 depends on defaultKey.
        if (key.typeOfKey.equals(getApplicationContext().getResources().getString(R.string.BLE)))
        {
            // Key is not assigned to a reader (device)
            if (key.macAddress.isEmpty())
            {
                // If key is not a default key
                if (key.defaultKey == 0)
                {
                    string_Set_As_Default = getResources().getString(R.string.set_key_option_default);
                    string_AssignReaderToKey = getResources().getString(R.string.key_option_assign_reader);
                    string_Rename = getResources().getString(R.string.key_option_edit);
                    string_Delete = getResources().getString(R.string.key_option_delete);
                    items = new String[] { string_Set_As_Default, string_AssignReaderToKey,string_Rename, string_Delete };
                }
                // If key is a default key
                else
                {
                    string_Set_As_Default = getResources().getString(R.string.remove_key_option_default);
                    string_AssignReaderToKey = getResources().getString(R.string.key_option_assign_reader);
                    string_Rename = getResources().getString(R.string.key_option_edit);
                    string_Delete = getResources().getString(R.string.key_option_delete);
                    items = new String[] { string_Set_As_Default, string_AssignReaderToKey,string_Rename, string_Delete };
                }
            }
            // Key is assigned to a reader
            else
            {
                // If key is not a default key
                if (key.defaultKey == 0)
                {
                    string_Set_As_Default = getResources().getString(R.string.set_key_option_default);
                    string_RemoveAssignedReader = getResources().getString(R.string.key_option_remove_reader);
                    string_Rename = getResources().getString(R.string.key_option_edit);
                    string_Delete = getResources().getString(R.string.key_option_delete);
                    items = new String[] { string_Set_As_Default, string_RemoveAssignedReader,string_Rename, string_Delete };
                }
                // If key is a default key
                else
                {
                    string_Set_As_Default = getResources().getString(R.string.remove_key_option_default);
                    string_RemoveAssignedReader = getResources().getString(R.string.key_option_remove_reader);
                    string_Rename = getResources().getString(R.string.key_option_edit);
                    string_Delete = getResources().getString(R.string.key_option_delete);
                    items = new String[] { string_Set_As_Default, string_RemoveAssignedReader,string_Rename, string_Delete };
                }
            }
        }
        else if (key.typeOfKey.equals(getApplicationContext().getResources().getString(R.string.HCE)))
        {
            if (key.defaultKey == 0)
            {
                string_Set_As_Default = getResources().getString(R.string.set_key_option_default);
                string_Rename = getResources().getString(R.string.key_option_edit);
                string_Delete = getResources().getString(R.string.key_option_delete);

                items = new String[] { string_Set_As_Default, string_Rename, string_Delete };
            }
            else
            {
                string_Set_As_Default = getResources().getString(R.string.remove_key_option_default);
                string_Rename = getResources().getString(R.string.key_option_edit);
                string_Delete = getResources().getString(R.string.key_option_delete);

                items = new String[] { string_Set_As_Default, string_Rename, string_Delete };
            }
        }
        else
        {
            if (key.defaultKey == 0)
            {
                string_Set_As_Default = getResources().getString(R.string.set_key_option_default);
                string_Share_QR = getResources().getString(R.string.shareQR);
                string_Rename = getResources().getString(R.string.key_option_edit);
                string_Delete = getResources().getString(R.string.key_option_delete);

                items = new String[] { string_Set_As_Default, string_Share_QR, string_Rename, string_Delete };
            }
            else
            {
                string_Set_As_Default = getResources().getString(R.string.remove_key_option_default);
                string_Share_QR = getResources().getString(R.string.shareQR);
                string_Rename = getResources().getString(R.string.key_option_edit);
                string_Delete = getResources().getString(R.string.key_option_delete);

                items = new String[] { string_Set_As_Default, string_Share_QR, string_Rename, string_Delete };
            }
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.select_option);
        alert.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, int item)
            {
                //BLE
                if (key.typeOfKey.equals(getApplicationContext().getResources().getString(R.string.BLE)))
                {
                    // Item 0 toggles the default flag. The in-memory key is changed first, but
                    // updateKeyList then rebuilds the list from the database, so the database
                    // write is what persists.
                    if (item == 0)
                    {
                        // Toggle the key's default flag
                        if (key.getDefaultKey() == 1)
                        {
                            key.setDefaultKey(0); // for dynamic list
                            removeDefaultKey(id); // for database
                            updateKeyList();
                        }
                        else
                        {
                            key.setDefaultKey(1); // for dynamic list
                            setDefaultKey(id); // for database
                            updateKeyList();
                        }
                    }
                    if (item == 1)
                    {
                        // Assign the mac address of the strongest reader to the key
                        if (key.macAddress.equals("")) {

                            // Dismiss Dialog
                            dialog.dismiss();

                            // Assigning a reader needs BLE hardware, Bluetooth on and location on,
                            // checked in that order. Each missing step opens its own dialog, which
                            // resumes the assignment later.
                            boolean ble = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                            if (ble)
                            {
                                // check BLE state
                                if(UtilsAndroidHelper.isBleEnabled()) {
                                    if (!UtilsAndroidHelper.isLocationEnabled(getApplicationContext())) {
                                        // Save id and position to shared preferences to get them later (after choosing option in location dialog)
                                        String strId = String.valueOf(id);
                                        String strPosition = String.valueOf(position);
                                        // Saved because the location result arrives in
                                        // onActivityResult, which reads these values back to start
                                        // AssignDeviceTask.
                                        UtilsApplicationHelper.putPref("id", strId, getApplicationContext());
                                        UtilsApplicationHelper.putPref("position", strPosition, getApplicationContext());

                                        // Ask for permission to turn on location and open Location activity
                                        locationDialog(Utils.LOCATION_REQUEST_WHEN_ASSIGNING_BLE_DEVICE);
                                    }
                                    else
                                    {
                                        // The task scans for about two seconds and then calls
                                        // assignDeviceToKey with this id and position.
                                        AssignDeviceTask assignDeviceTask = new AssignDeviceTask(MainActivity.this, id, position);
                                        assignDeviceTask.execute();
                                    }
                                }

                                // ask for turning on ble
                                else
                                {
                                    String message = getApplicationContext().getResources().getString(R.string.ble_enable_when_assigning_device);
                                    bleDialog((int) id, position, message);
                                }
                            }
                            // If ble not supported
                            else
                            {
                                Toast.makeText(MainActivity.this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Remove mac address from key
                        else {

                            // Removal clears both the in-memory key and the database column, then
                            // reloads.
                            key.setMacAddress("");
                            database.assignMacAddress((int) id, "");

                            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.readerRemoved), Toast.LENGTH_SHORT).show();

                            // Update key list (read keys from database to dynamic list again (refresh keys)
                            updateKeyList();

                        }
                    }
                    // showKeyRenameDialog returns as soon as its dialog is shown, so this reload
                    // runs before the user confirms. The rename dialog's OK handler reloads the
                    // list again afterwards.
                    if (item == 2) {
                        // Rename key and database name
                        showKeyRenameDialog(id);

                        // Update key list (read keys from database to dynamic list again (refresh keys)
                        updateKeyList();
                    }
                    if (item == 3) {
                        // Delete Key
                        deleteKeyDialog(position, id);
                    }

                }

                //HCE
                else if (key.typeOfKey.equals(getApplicationContext().getResources().getString(R.string.HCE)))
                {
                    if (item == 0)
                    {
                        // Toggle the key's default flag
                        if (key.getDefaultKey() == 1)
                        {
                            key.setDefaultKey(0); // for dynamic list
                            removeDefaultKey(id); // for database
                            updateKeyList();
                        }
                        else
                        {
                            key.setDefaultKey(1); // for dynamic list
                            setDefaultKey(id); // for database
                            updateKeyList();
                        }
                    }
                    if (item == 1)
                    {
                        // Rename key and database name
                        showKeyRenameDialog(id);

                        // Update key list (read keys from database to dynamic list again (refresh keys)
                        updateKeyList();
                    }
                    if (item == 2)
                    {
                        // Delete Key
                        deleteKeyDialog(position, id);
                    }
                }

                //QR
                else
                {
                    if (item == 0)
                    {
                        // Toggle the key's default flag
                        if (key.getDefaultKey() == 1)
                        {
                            key.setDefaultKey(0); // for dynamic list
                            removeDefaultKey(id); // for database
                            updateKeyList();
                        }
                        else
                        {
                            key.setDefaultKey(1); // for dynamic list
                            setDefaultKey(id); // for database
                            updateKeyList();
                        }
                    }
                    if (item == 1)
                    {
                        // The QR image is made from the key's stored encrypted data, the same text
                        // that runQRActivity passes to KeyQRActivity.
                        shareBmp(key.encryptedData, MainActivity.this);
                    }
                    if (item == 2) {
                        // Rename key and database name
                        showKeyRenameDialog(id);

                        // Update key list (read keys from database to dynamic list again (refresh keys)
                        updateKeyList();
                    }
                    if (item == 3)
                    {
                        // Delete Key
                        deleteKeyDialog(position, id);
                    }
                }
            }

        });

        // Show the dialog on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The created dialog is kept in the field so that onPause can dismiss it.
                dialog = alert.create();
                dialog.show();
            }
        });
    }

    // Delete single key (delete key dialog)
    public void deleteKeyDialog(final int position, final long id) {

        // The key is read before confirmation only to show its name. The row is marked deleted in
        // the database rather than removed.
        final Key key = listOfKeys.get(position);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(getApplicationContext().getResources().getString(R.string.confirmActionMessageContextMenu) + " " + key.getName() + "?");
        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // Mark the key deleted; the widgets that run it then tell that it is gone
                String createdID = database.getKeyByID((int) id).fuse4;
                // The created id is read before the row is flagged as deleted. Every placed
                // RMKWidget whose saved credential id equals it is then set to "-1".
                database.updateKeyDeleted((int) id, "1");
                SharedPreferences widgets = getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0);
                // The widget preferences file is named after the widget class. Each instance
                // stores its credential under "appwidget_credentialid" followed by its widget id.
                for (int widgetId : AppWidgetManager.getInstance(MainActivity.this).getAppWidgetIds(new ComponentName(MainActivity.this, RMKWidget.class))) {
                    if (createdID.equals(widgets.getString("appwidget_credentialid" + widgetId, null))) {
                        RMKWidgetActivity.saveCredentialDBIDPref(MainActivity.this, widgetId, "-1");
                    }
                }

                // Update key list (read keys from database to dynamic list again (refresh keys)
                updateKeyList();

                // Confirm action
                Toast.makeText(MainActivity.this, getApplicationContext().getResources().getString(R.string.deleteSingleKeyActionConfirmed) + " " + key.getName(), Toast.LENGTH_LONG).show();

            }

        });

        alert.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }

        });

        alert.show();
    }

    /**
     * Does nothing when the key already has a reader, so an existing assignment is never
     * overwritten. With no reader found (strongestDevice null), it only shows a toast. With
     * fileExists set, the toast also shows the reader's name, RSSI and address.
     */
    public void assignDeviceToKey(final long id, int position)
    {
        // Assign the found strongest device to the selected key
        if (strongestDevice != null)
        {
            // Get position from list view
            Key key = listOfKeys.get(position);

            // If selected key has no assigned device (mac address) in database
            // Check to not override key
            if (key.macAddress.equals(""))
            {
                // Set macAddress to Key Object
                key.setMacAddress(strongestDevice.getDevice().getAddress());

                // Save mac address in database
                database.assignMacAddress((int) id, strongestDevice.getDevice().getAddress());

                // Display toast that we assigned address to key
                if (fileExists) {

                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.readerAssigned) + ": " + "\n Nazwa: " + strongestDevice.getDevice().getName() + "\n RSSI: " + strongestDevice.getRssi() + "\n Adres: " + strongestDevice.getDevice().getAddress(), Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.readerAssigned), Toast.LENGTH_LONG).show();
                }

                // Update list view (to update assigned/connected to reader message below key name
                updateKeyList();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.readerNotAssigned), Toast.LENGTH_SHORT).show();
        }
    }

    // Set default key
    private void setDefaultKey(long id)
    {
        // The key's id is narrowed to int for DBHelper.
        database.setKeyDefault((int) id);
    }

    //Remove default key
    private void removeDefaultKey(long id)
    {
        // The id argument is not used: this clears the default flag on every key.
        database.removeAllDefaultKeys();
    }

    /**
     * The dialog is not cancelable, so it closes only through its buttons. The field starts with
     * the current name and the cursor at its end. Any text, including an empty one, is stored as
     * the new name.
     */
    private void showKeyRenameDialog(final long id) {

        // Set up the input
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.enter_new_name);
        alert.setCancelable(false);

        final EditText input = new EditText(this);

        String oldKeyName = database.getKeyNameByID((int) id);

        input.setText(oldKeyName);
        input.setSelection(input.getText().length());
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.dialogok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();

                // Rename key in dynamic list and database
                database.updateKeyName((int) id, value);
                updateKeyList();
            }
        });
        alert.setNegativeButton(getString(R.string.dialogcancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    //ShareBMP
    void shareBmp(String qrEncryptedData, Context context)
    {
        //QR
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();

        display.getSize(point);
        int width = point.x;
        int height = point.y;
        // The QR side is three quarters of the shorter screen side. The multiplication comes first
        // in integer arithmetic, so a 1080 x 1920 display gives 1080 * 3 / 4 = 810 px.
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3/4;

        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                qrEncryptedData,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(),
                smallerDimension);
        try
        {
            // The same qr.png in the external cache is overwritten on each share. If the encoder
            // returns no bitmap, an empty file is still shared.
            File file = new File(context.getExternalCacheDir(),"qr.png");
            FileOutputStream fOut = new FileOutputStream(file);
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            if (bitmap != null)
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            }
            fOut.flush();
            fOut.close();
            file.setReadable(true, false);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The file is exposed through the app's FileProvider, whose authority is the package
            // name followed by ".fileprovider". The read grant lets the chosen app open the image.
            // Any failure is only printed.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/png");
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareQR)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Show IMEI and other devices ids in dialog
    public void showDeviceIdentsDialog()
    {
        // UtilsAndroidHelper.getIMEI supplies the shown value. The menu handler opens this dialog
        // only once READ_PHONE_STATE is granted.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.devices_ids);
        alert.setMessage(getResources().getString(R.string.imei) + ": " + UtilsAndroidHelper.getIMEI(this));
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.dialogok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    // Menu > About
    public void showAboutDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.about);

        // Dynamically load information based on system language
        String file = "about"+ getString(R.string.lang_suffix) +".txt";

        // Check to load proper file based on system language
        // If there is no content for system language activate English language
        try
        {
            // If the device supports system language
            final AssetManager mg = this.getResources().getAssets();
            // Opening and closing the asset only tests whether the localized file exists. A
            // missing one throws IOException and the English file is used instead.
            mg.open(file).close();

            alert.setMessage(LoadData(file));
        }
        catch (IOException ex)
        {
            // If the device does not support system language
            ex.printStackTrace();

            // Dynamically load English text (not using xml strings file)
            alert.setMessage(LoadData("about_en" + ".txt"));
        }

        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.dialogok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    // Menu > License
    public void showLicenseDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.license);

        // Dynamically load information based on system language
        String file = "license"+ getString(R.string.lang_suffix) +".txt";

        // Check to load proper file based on system language
        // If there is no content for system language activate English language
        try
        {
            // If the device supports system language
            final AssetManager mg = this.getResources().getAssets();
            mg.open(file).close();

            alert.setMessage(LoadData(file));
        }
        catch (IOException ex)
        {
            // If the device does not support system language
            ex.printStackTrace();

            // Dynamically load English text (not using xml strings file)
            alert.setMessage(LoadData("license_en" + ".txt"));
        }

        // Not cancelable, so the back key cannot skip it. Only OK records acceptance through the
        // "firstrun" preference.
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.dialogok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Prevent from showing the license disclaimer at second run
                UtilsApplicationHelper.putBoolPref("firstrun", true, getApplicationContext());
            }
        });

        alert.show();
    }

    // Fill the communication channels spinner
    public void populateSpinner() // Spinner is used on addNewKeyDialog
    {
        // The order BLE, NFC, QR decides the default selection, because addNewKeyDialog takes
        // index 0 before any selection event fires.
        String[] arrayOfChannels = {getResources().getString(R.string.BLE), getResources().getString(R.string.NFC), getResources().getString(R.string.QR)};
        listOfChannels = new ArrayList<>(Arrays.asList(arrayOfChannels));

        communicationChannelSpinnerAdapter = new CommunicationChannelSpinnerAdapter(this, R.layout.spinner_item, R.id.spinner_item_name_id, listOfChannels);
        communicationChannelSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        communicationChannelSpinner.setAdapter(communicationChannelSpinnerAdapter);
    }

    // Dialog to add a new key and proper key fields depending on the key selected channel
    private void addNewKeyDialog() {

        // Spinner
        communicationChannelSpinner = new Spinner(this);
        // The new spinner must exist before populateSpinner, which sets its adapter.
        populateSpinner();

        // Ensures the OK handler has a channel even if the spinner listener never fires.
        selectedChannel =  listOfChannels.get(0);

        // Listen for selection on the spinner dropDowns items
        communicationChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                selectedChannel = listOfChannels.get(pos);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // Key fields
        final EditText editTextKeyName = new EditText(this);
        final EditText editTextKeyNumber = new EditText(this);

        // Suggest a key name based on the last id in the database
        // If there are keys in the database
        ArrayList<String> ids  = database.getNotDeletedIDs();
        if (ids.size() > 0)
        {
            // The suggested name is the last not-deleted id plus one: a last id of "7" gives
            // "id[8]", and an empty table gives "id[1]".
            String lastID = ids.get(ids.size() - 1);
            editTextKeyName.setText("id["+String.valueOf(Integer.parseInt(lastID) + 1)+"]");
        }
        // If there are no keys in the database
        else if (ids.size() == 0)
        {
            editTextKeyName.setText("id["+String.valueOf(ids.size() +1)+"]");
        }

        // Text View labels for key fields
        final TextView textViewKeyNameLabel = new TextView(this);
        final TextView textViewKeyNumberLabel = new TextView(this);

        // Set the text views labels
        textViewKeyNameLabel.setText(getApplicationContext().getResources().getString(R.string.newKeyDialogKeyNameLabel));
        textViewKeyNameLabel.setTypeface(null, Typeface.BOLD);

        textViewKeyNumberLabel.setText(getApplicationContext().getResources().getString(R.string.newKeyDialogKeyNumberLabel));
        textViewKeyNumberLabel.setTypeface(null, Typeface.BOLD);


        // Optional
        editTextKeyNumber.setKeyListener(DigitsKeyListener.getInstance("0123456789"));//only digits
        // Limit length of characters in key number field to 8
        editTextKeyNumber.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});

        // Linear Layout
        LinearLayout layout = new LinearLayout(this);
        // The key-number field accepts only digits, at most eight of them. The views are stacked
        // in the order spinner, name label, name field, number label, number field.
        layout.setVerticalScrollBarEnabled(true);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Add views to layout
        layout.addView(communicationChannelSpinner); // channels menu (Spinner)

        layout.addView(textViewKeyNameLabel); // name label
        layout.addView(editTextKeyName); // name field

        layout.addView(textViewKeyNumberLabel); // value label
        layout.addView(editTextKeyNumber); // value field

        layout.setPadding(20, 20, 20, 20);
        alert.setView(layout);
        alert.setTitle(getResources().getString(R.string.addNewKeyDialogTitle));

        // Set date format and remember date:
        SimpleDateFormat df = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss");
        // The timestamp and the device id are taken when the dialog opens, not when OK is pressed.
        // Every key created from this dialog gets these values.
        String timeNow = df.format(Calendar.getInstance().getTime());

        // Get IMEI
        String deviceID = UtilsAndroidHelper.getIMEI(this);

        // Positive button override final
        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            // The placeholder listeners only create the buttons. The real handlers are attached
            // after show() through getButton, which keeps the dialog open when validation fails;
            // getButton returns null before show().
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Override
            }
        });

        // Negative button override final
        alert.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Override
            }
        });




        // Create dialog
        final AlertDialog dialog = alert.create();
        // Consuming the back key means the dialog closes only through Cancel or a successful OK.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // dialog not close.
                    return true;
                }
                return false;
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        // Clearing these flags lets the soft keyboard appear for the EditTexts inside the dialog,
        // and the keyboard is then kept visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // OnClick event for positive
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // IMEI
                String imei = UtilsAndroidHelper.getIMEI(MainActivity.this);

                // Parse the entered key number
                long editTextKeyNumberValue = 0;
                // An empty or non-numeric field throws before numberToCompare is set, leaving both
                // at 0. The empty-field check below then reports the missing data. For "123", the
                // values are 123 and 1099511627775.
                long numberToCompare = 0;
                try
                {
                    editTextKeyNumberValue = Long.parseLong(editTextKeyNumber.getText().toString());
                    numberToCompare = Long.parseLong("1099511627775");
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }

                // Enter key name and value
                if (editTextKeyName.getText().length() != 0 && editTextKeyNumber.getText().length() != 0 )
                {
                    // Restricted to 2^40
                    // 2^40 - 1 = 1099511627775 - max. value of a key
                    if (editTextKeyNumberValue > numberToCompare)
                    {
                        Toast.makeText(MainActivity.this, getApplicationContext().getResources().getString(R.string.newKeyDialogKeyValueTooLarge), Toast.LENGTH_LONG).show();
                    }

                    // Make key
                    else
                    {
                        // Update keyNameToSave and keyNumberToSave from outside the setOnClickListener
                        keyNameToSave = editTextKeyName.getText().toString();
                        // Copied to fields so the text is available outside this listener.
                        keyNumberToSave = editTextKeyNumber.getText().toString();

                        // NFC key
                        if(selectedChannel.equals(getResources().getString(R.string.NFC)))
                        {
                            // The record holds the key number and this device's IMEI. The BLE
                            // branch builds the same format with a different middle number.
                            String data = "IDENT=4000/8130/"+keyNumberToSave+"/N\nMOBID=IMEI"+imei+"\nOPT=00\n";
                            // NFC keys are stored under the HCE type. That is the type the options
                            // dialog and onActivityResult use for NFC keys.
                            selectedChannel = getResources().getString(R.string.HCE);
                            // The BLE/NFC password from the settings encrypts the record. If
                            // encryption fails, the empty result is still inserted.
                            String encrypted = encryptAndSaveDataToDatabase("REKS=", settingsEncryptionPasswordBLENFC, data);

                            database.insertKeyObject(keyNameToSave, keyNumberToSave, "", "", timeNow, Utils.validFrom, Utils.validTo, deviceID, "", "", "", "", selectedChannel, "", 0, settingsEncryptionPasswordBLENFC, imei, encrypted, "", "", "", "", "", "", "", "", "", "", "", 0);

                            // Runs after each insert so the new key carries its own id, which the
                            // widgets and deleteKeyDialog match on.
                            keepCreatedID();

                            // Refresh Listview from the dynamic list
                            updateKeyList();

                            // Dismiss dialog
                            dialog.dismiss();
                        }

                        // BLE key
                        else if(selectedChannel.equals(getResources().getString(R.string.BLE)))
                        {
                            String data = "IDENT=4000/8140/"+keyNumberToSave+"/N\nMOBID=IMEI"+imei+"\nOPT=00\n";

                            String encrypted = encryptAndSaveDataToDatabase("REKS=", settingsEncryptionPasswordBLENFC, data);

                            database.insertKeyObject(keyNameToSave, keyNumberToSave, "", "", timeNow, Utils.validFrom, Utils.validTo, deviceID, "", "", "", "", selectedChannel, "", 0, settingsEncryptionPasswordBLENFC, imei, encrypted, "", "", "", "", "", "", "", "", "", "", "", 0);

                            keepCreatedID();

                            // Refresh Listview from the dynamic list
                            updateKeyList();

                            // Dismiss dialog
                            dialog.dismiss();
                        }

                        // QR key
                        else if(selectedChannel.equals(getResources().getString(R.string.QR)))
                        {
                            // QR keys use a shorter plain text, the separate QR password, and no
                            // prefix.
                            String data = "4000/8120/" + keyNumberToSave;

                            String encrypted = encryptAndSaveQRDataToDatabase(settingsEncryptionPasswordQR , data);

                            database.insertKeyObject(keyNameToSave, keyNumberToSave, "", "", timeNow, Utils.validFrom, Utils.validTo, deviceID, "", "", "", "", selectedChannel, "", 0, settingsEncryptionPasswordQR, imei, encrypted, "", "", "", "", "", "", "", "", "", "", "", 0);

                            keepCreatedID();

                            // Refresh Listview from the dynamic list
                            updateKeyList();

                            // Dismiss dialog
                            dialog.dismiss();
                        }
                    }
                }
                // Fields validation
                else
                {
                    // Reached when either field is empty. The dialog stays open for correction.
                    Toast.makeText(MainActivity.this, getApplicationContext().getResources().getString(R.string.newKeyDialogEnterDataMessage), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // OnClick event for negative
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the NFC sharing settings. onActivityResult receives the code, checks Beam again and
     * reruns the NFC key.
     */
    public void beamDialog(final int requestCode) //REQUEST_CODE is used for startActivityForResult
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.beam_disabled);
        alert.setMessage(R.string.beam_enable);
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                startActivityForResult(new Intent(Settings.ACTION_NFCSHARING_SETTINGS), requestCode);
            }
        });
        alert.setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }

        });
        alert.show();
    }

    /**
     * Opens the NFC settings with the given request code, and onActivityResult reruns the NFC key
     * if NFC is now on.
     */
    public void nfcDialog(final int requestCode)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.nfc_disabled);
        alert.setMessage(R.string.nfc_enable);
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), requestCode);
            }
        });
        alert.setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    public void bleDialog(final int id, final int position, String message)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.ble_disabled);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The receiver is registered before the task starts so a quick STATE_ON broadcast
                // is not missed. BluetoothTask.onPostExecute unregisters it. Pressing Deny
                // registers nothing.
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                registerReceiver(bleStateReceiver, filter);
                BluetoothTask bluetoothTask = new BluetoothTask(MainActivity.this, id, position);
                bluetoothTask.execute();
            }
        });
        alert.setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
        // Kept in the field so onPause can dismiss it.
        bleDialog = alert.create();
        bleDialog.show();
    }

    /**
     * The request code tells onActivityResult whether to rerun a tapped BLE key or resume a reader
     * assignment.
     */
    public void locationDialog(final int requestCode)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.location_disabled);
        alert.setMessage(R.string.location_enable);
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {

                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
            }
        });
        alert.setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
        locationDialog = alert.create();
        locationDialog.show();
    }


    /**
     * Reads an asset into a buffer sized by available(), in a single read, and decodes it with the
     * platform default charset. On IOException it returns what it has, which is empty if the open
     * failed.
     */
    public String LoadData(String inFile) {
        String tContents = "";

        try {
            InputStream stream = getAssets().open(inFile);

            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            tContents = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tContents;

    }

    // Update list of keys from the database and populate the dynamic list view
    // Load key list from the database
    void updateKeyList()
    {
        // A new list and adapter are built on every call. The DynamicListView gets the same list
        // through setList, so its drag reordering works on the rows the adapter shows.
        listOfKeys = database.getAllKeys();

        final KeysAdapter arrayAdapter = new KeysAdapter(this, R.layout.keylist_row, listOfKeys, fileExists);
        // The first call, from onCreate, is where the field gets its view. The listeners in
        // onCreate depend on that.
        keyListView = findViewById(R.id.listView1);

        // Add prepared dynamic list to dynamic list view
        keyListView.setList(listOfKeys);
        keyListView.setAdapter(arrayAdapter);

        keyListView.setClickable(true);
    }

    // BLE CONNECTION TO READER METHOD
    public void runBleActivity(int position, boolean closeMainActivity)
    {
        // Close MainActivity when it is resumed again
        if (closeMainActivity == true) {
            // Setting the flag makes onResume finish this screen when the user returns from the
            // key screen, unless a settings round trip resets it first.
            Utils.closeMainActivity = true;
        }

        // The checks run in this order: BLE support, Bluetooth enabled, location enabled. Only
        // when all pass does the key screen start.
        Utils.blockGestures = true;

        // If the device supports BLE
        if (UtilsAndroidHelper.supportsBle(this) == true) {
            // If BLE is enabled on this device
            if (UtilsAndroidHelper.isBleEnabled() == true) {

                // If location is disabled
                if (UtilsAndroidHelper.isLocationEnabled(getApplicationContext()) == false) {
                    // Display dialog to ask for permission for turning it on
                    locationDialog(Utils.LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY);
                }
                // If location is enabled open the key activity
                else {
                    // OPEN KEY ACTIVITY
                    Intent i = bleKeyIntent(position);
                    // A key started by a tap passes "tapped" so the key screen can tell a tap from
                    // other starts.
                    if (tappedOnListView) {
                        i.putExtra("tapped", true);
                    }

                    startActivity(i);
                }
            }
            // If BLE not enabled show dialog to ask to enable
            else
            {
                String message = getApplicationContext().getResources().getString(R.string.ble_enable_when_selecting_key);
                // iddb is parsed here, so a tap or sensor caller must have set it. The id and
                // position go to BluetoothTask, which reruns this method once Bluetooth is on.
                bleDialog(Integer.parseInt(iddb), position, message);
            }
        }
        // If the device does not support BLE
        else {
            Toast.makeText(MainActivity.this, getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
            // Gestures are unblocked again because no key screen was opened.
            Utils.blockGestures = false;
        }
    }

    public static MainActivity getInstance(){
        return   instance;
    }


    // NFC NDEF RECORD SENDING
    public void runNfcActivity(int position, boolean closeMainActivity)
    {
        // Close MainActivity when it is resumed again
        if (closeMainActivity == true)
        {
            // The checks run in order: NFC enabled, then Beam enabled, then NFC available. A
            // dialog is shown only when the app is not in the background. The last else is reached
            // only when both NFC and Beam report enabled but NFC is not available.
            Utils.closeMainActivity = true;
        }
        Utils.blockGestures = true;

        if (UtilsAndroidHelper.isNfcEnabled(getApplicationContext()) == false)
        {
            if (Utils.isInBackground() != true)
            {
                nfcDialog(Utils.NFC_REQUEST_WHEN_SELECTING_NFC_KEY);
            }
        }
        else if (UtilsAndroidHelper.isBeamEnabled(getApplicationContext()) == false)
        {
            if (Utils.isInBackground() != true)
            {
                beamDialog(Utils.BEAM_REQUEST_WHEN_SELECTING_NFC_KEY);
            }
        }
        else if (UtilsAndroidHelper.isNfcAvailable(this))
        {
            if (UtilsAndroidHelper.isNfcEnabled(getApplicationContext()) == true && UtilsAndroidHelper.isBeamEnabled(getApplicationContext()) == true)
            {
                Intent i = nfcKeyIntent(position);

                if (tappedOnListView)
                {
                    i.putExtra("tapped", true);
                }

                startActivity(i);
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.nfcnosupport), Toast.LENGTH_SHORT).show();
            Utils.blockGestures = false;
        }
    }

    public void runQRActivity(int position, boolean closeMainActivity) {

        // Close MainActivity when it is resumed again
        if (closeMainActivity == true) {
            Utils.closeMainActivity = true;
        }

        Utils.blockGestures = true;

        // No radio checks are needed for QR. The key's encrypted data and name are read from
        // listOfKeys at this position.
        String wholeEncryptedData = listOfKeys.get(position).encryptedData;
        String keyName = listOfKeys.get(position).name;

        Intent i = new Intent(getApplicationContext(), KeyQRActivity.class);
        i.putExtra("keyEncryptedData", wholeEncryptedData);
        i.putExtra("keyName", keyName);

        if (tappedOnListView) {
            i.putExtra("tapped", true);
        }

        startActivity(i);

    }

    //BLEfromsensor
    public void runBleActivityFromSensor(String iddbPar, int position, boolean closeMainActivity)
    {
        // Close MainActivity when it is resumed again
        if (closeMainActivity == true) {
            Utils.closeMainActivity = true;
        }
        Utils.blockGestures = true;

        // These sensor and widget variants skip the radio and location checks that the tap paths
        // do, and go straight to the key screen with the given database id.
        iddb = iddbPar;
        // OPEN KEY ACTIVITY
        Intent i = bleKeyIntent(position);
        if (tappedOnListView) {
            i.putExtra("tapped", true);
        }

        startActivity(i);
    }

    //NFCfromsensor
    public void runNfcActivityFromSensor(String iddbPar, int position, boolean closeMainActivity)
    {
        // Close MainActivity when it is resumed again
        if (closeMainActivity == true)
        {
            Utils.closeMainActivity = true;
        }

        Utils.blockGestures = true;

        iddb = iddbPar;
        // OPEN KEY ACTIVITY
        Intent i = nfcKeyIntent(position);
        if (tappedOnListView)
        {
            i.putExtra("tapped", true);
        }
        startActivity(i);
    }

    //QRfromsensor
    public void runQRActivityFromSensor(String iddbPar, int position, boolean closeMainActivity)
    {
        // The tapped extra then depends on tappedOnListView, as in the tap path.
        iddb = iddbPar;
        runQRActivity(position, closeMainActivity);
    }

    // The key just stored keeps its first id as its identity (the widgets find it by it)
    void keepCreatedID()
    {
        // Must be called right after an insert. It copies the last inserted row id into the row as
        // text through updateKeyID.
        int id = database.getLastInsertedID();
        database.updateKeyID(id, String.valueOf(id));
    }

    // Key types that the newer code stores, by the screen that runs them
    boolean isBleKey(String typeOfKey)
    {
        // Exact, case-sensitive match against seven resource strings. A null type returns false.
        return Arrays.asList(getString(R.string.BLE), getString(R.string.refBluetoothMethodHighSecurity),
                getString(R.string.refBluetoothMethodLowSecurity), getString(R.string.refBluetoothMethodHighSecurityNew),
                getString(R.string.refBluetoothMethodLowSecurityNew), getString(R.string.refBluetoothMethodMacNew),
                getString(R.string.refBluetoothMethodADL2)).contains(typeOfKey);
    }

    /**
     * The two HCE variants are the HCE string, a space and the method string. A key of type "HCE"
     * followed by a space and the low-security method name therefore counts as NFC.
     */
    boolean isNfcKey(String typeOfKey)
    {
        return Arrays.asList(getString(R.string.NFC), getString(R.string.HCE),
                getString(R.string.HCE) + " " + getString(R.string.refBluetoothMethodLowSecurity),
                getString(R.string.HCE) + " " + getString(R.string.refBluetoothMethodLowSecurityNew)).contains(typeOfKey);
    }

    // KeyBleActivity, or ADLActivity for an ADL2 lock, with the key's data
    Intent bleKeyIntent(int position)
    {
        // Only ADL2 keys go to ADLActivity. For those, the decrypted session key is placed in a
        // static Utils field before the intent is built, so it must be set before the activity
        // starts.
        Key key = listOfKeys.get(position);
        boolean adl = key.typeOfKey.equals(getString(R.string.refBluetoothMethodADL2));
        if (adl) {
            // the lock's AES key is the key's session key
            Utils.decryptedUserKeyInBytes = Utils.sessionsKeyInBytes(this, key.secretType, key.imei, key.encryptedSessionsKey);
        }
        Intent i = new Intent(this.getApplicationContext(), adl ? ADLActivity.class : KeyBleActivity.class);
        // The id extra comes from iddb, not from the key object, so the caller must have set iddb
        // for the same key as this position.
        i.putExtra("id", Integer.parseInt(iddb));
        i.putExtra("keyEncryptedData", key.encryptedData);
        i.putExtra("keyEncryptedSessionsKey", key.encryptedSessionsKey);
        i.putExtra("keyName", key.name);
        i.putExtra("keyValue", key.value);
        i.putExtra("imei", key.imei);
        i.putExtra("macAddress", key.macAddress);
        i.putExtra("fileExists", fileExists);
        i.putExtra("secretType", key.secretType);
        i.putExtra("bluetoothMethod", key.typeOfKey);
        return i;
    }

    // KeyNdefActivity with the key's data
    Intent nfcKeyIntent(int position)
    {
        Key key = listOfKeys.get(position);
        // Sets the static flag so KeyNdefActivity knows it was started from here. Unlike the BLE
        // intent, this one carries the encryption password and no MAC address, value or
        // fileExists.
        Utils.nfcGoesFromMainActivity = true;
        Intent i = new Intent(getApplicationContext(), KeyNdefActivity.class);
        i.putExtra("id", Integer.parseInt(iddb));
        i.putExtra("keyEncryptedData", key.encryptedData);
        i.putExtra("keyEncryptedSessionsKey", key.encryptedSessionsKey);
        i.putExtra("keyEncryptionPasswordKey", key.encryptionPassword);
        i.putExtra("keyName", key.name);
        i.putExtra("imei", key.imei);
        i.putExtra("secretType", key.secretType);
        i.putExtra("bluetoothMethod", key.typeOfKey);
        return i;
    }

    //QRfromsensor, from a service's context
    public void runQRActivityFromSensor(String iddbPar, int position, boolean closeMainActivity, ArrayList<Key> keys, Context context)
    {
        // Reads the key from the caller's list rather than listOfKeys, so it works without a
        // loaded screen.
        iddb = iddbPar;
        if (closeMainActivity == true) {
            Utils.closeMainActivity = true;
        }
        Utils.blockGestures = true;

        Key key = keys.get(position);
        Intent i = new Intent(context, KeyQRActivity.class);
        i.putExtra("keyEncryptedData", key.encryptedData);
        i.putExtra("keyName", key.name);
        i.putExtra("tapped", false);
        // Starting an activity from a non-activity context such as a service needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    // Scans for readers all the time: scanMode 0 (low power) in the background, 2 (low latency) in the foreground
    public void startScan(final int scanMode)
    {
        // Scanner work is posted to the main-thread handler. If Bluetooth is off or unavailable,
        // it returns without scanning.
        handler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    return;
                }
                // Stopping the earlier scan first keeps a single scan alive when the mode changes,
                // for example from 2 back to 0.
                if (readersScanner != null) {
                    readersScanner.stopScan(readersScanCallback);
                }
                readersScanner = adapter.getBluetoothLeScanner();
                if (readersScanner != null) {
                    // No filters, so every advertising device is reported. The scan-device timer
                    // is initialized only after a scan actually starts.
                    readersScanner.startScan(null, new ScanSettings.Builder().setScanMode(scanMode).build(), readersScanCallback);
                    ScanDeviceTimer.getInstance().init(MainActivity.this);
                }
            }
        });
    }

    private final ScanCallback readersScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            scannedDevices.put(address, new Device(result.getDevice().getName(), address, result.getRssi()));
            // Each result replaces the earlier entry for that address and resets its counter to 0,
            // which keeps the reader in the map.
            Utils.mapOfScanningCounters.put(address, 0);
        }
    };

    /**
     * A fresh 16-byte IV is used for each record. The method returns recordPrefix followed by the
     * encrypted text, or an empty string when GenerateREKB reports a non-zero status; the caller
     * stores the result.
     */
    public String encryptAndSaveDataToDatabase(String recordPrefix, String keyFromSettings, String plainTextToEncrypt)
    {
        //generate random initialization vector
        byte[] iv = Utils.randomIV(Utils.generateVectorIV(16));


        //encrypt
        GenerateREKB rekb = new GenerateREKB(keyFromSettings, iv, plainTextToEncrypt);

        String wholeEncryptedData = "";

        if (rekb.status == 0)
        {
            wholeEncryptedData = recordPrefix + rekb.encrypted;
        }

        return wholeEncryptedData;
    }

    /**
     * The QR variant passes no IV and adds no prefix. It also returns an empty string on a
     * non-zero status.
     */
    public String encryptAndSaveQRDataToDatabase(String keyFromSettings, String plainTextToEncrypt)
    {
        //encrypt
        GenerateREKB rekb = new GenerateREKB(keyFromSettings, plainTextToEncrypt);

        String wholeEncryptedData = "";

        if (rekb.status == 0)
        {
            wholeEncryptedData = rekb.encrypted;
        }

        return wholeEncryptedData;
    }

    private final BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state)
                {
                    // Only STATE_ON matters; other states leave the flag alone.
                    // BluetoothTask.onPostExecute resets it to false after use.
                    case BluetoothAdapter.STATE_ON:
                        bleEnabled = true;
                        break;
                }
            }
        }
    };

    /**
     * Turns Bluetooth on behind a progress dialog, then resumes the action that needed it. The id
     * and position are carried so a reader assignment can continue.
     */
    private class BluetoothTask extends AsyncTask<Void, String, Void> {
        int id = 0;
        int position;

        private MainActivity activity;
        private ProgressDialog progressDialog;

        public BluetoothTask(MainActivity activity, int id, int position) {
            this.id = id;
            this.position = position;
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.turning_on_ble_message));
            progressDialog.setCancelable(false);
            this.progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // If enable() returns false, the do-while sleeps 100 ms once and ends. Otherwise it
            // polls every 100 ms until the receiver sets bleEnabled.
            boolean enabling = BluetoothAdapter.getDefaultAdapter().enable();
            do
            {
                try
                {
                    Thread.sleep(100);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            while(enabling && bleEnabled != true);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            this.progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {

            this.progressDialog.dismiss();
            // Continues only if Bluetooth came on. A tapped key reruns runBleActivity or asks for
            // location. Otherwise the assignment resumes through AssignDeviceTask or the location
            // dialog, with the id and position saved for onActivityResult.
            if (bleEnabled)
            {
                bleEnabled = false;
                if (!UtilsAndroidHelper.isLocationEnabled(getApplicationContext()))
                {
                    // If user is using by a single tap
                    if (tappedOnListView)
                    {
                        locationDialog(Utils.LOCATION_REQUEST_WHEN_SELECTING_BLE_KEY);
                    }
                    // If the user is using expert mode by the expert menu
                    else
                    {
                        // Save id and position to shared preferences to get them later (after choosing option in location dialog)
                        String strId = String.valueOf(id);
                        String strPosition = String.valueOf(position);
                        UtilsApplicationHelper.putPref("id", strId, getApplicationContext());
                        UtilsApplicationHelper.putPref("position", strPosition, getApplicationContext());

                        // Ask for permission to turn on location and open Location activity
                        locationDialog(Utils.LOCATION_REQUEST_WHEN_ASSIGNING_BLE_DEVICE);
                    }
                }
                else
                {
                    // If user is using by a single tap
                    if (tappedOnListView)
                    {
                        runBleActivity(position, true);
                    }
                    // If user is using device assigning by expert menu
                    else
                    {
                        // Execute assign device task (scan for ble device with this strongest signal)
                        AssignDeviceTask assignDeviceTask = new AssignDeviceTask(MainActivity.this, id, position);
                        assignDeviceTask.execute();
                    }
                }
            }
            // Unregistered on every outcome, matching the registration in bleDialog's Allow
            // handler.
            unregisterReceiver(bleStateReceiver);
        }

    }

    // Assigns the strongest nearby BLE reader to a key
    private class AssignDeviceTask extends AsyncTask<Void, String, Void> {

        /**
         * Last RSSI chosen as strongest in findTheStrongestDevice.
         */
        int closest;

        //scanner
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        ArrayList<ScanResult> myDevices = new ArrayList<>();
        /**
         * Rebuilt with one slot per matching result on every scan callback.
         */
        int rssis[] = new int[0];
        private MainActivity activity;
        private BluetoothAdapter mBluetoothAdapter;
        private boolean mScanning;

        //Handlers
        Handler postExecuteHandler;

        // Scan period in milliseconds
        private static final long SCAN_PERIOD = 2000;

        // Database id and list position of the key
        long id;
        int position;

        private ProgressDialog progressDialog;

        private BluetoothLeScanner bluetoothLeScanner;

        /**
         * id is the database id used for the write, and position indexes listOfKeys in
         * assignDeviceToKey.
         */
        public AssignDeviceTask(MainActivity activity, long id, int position) {
            this.activity = activity;
            this.id = id;
            this.position = position;
            this.progressDialog = new ProgressDialog(activity);
        }

        /**
         * Stops the scan and drops the adapter, scanner and callback references. After this, the
         * task cannot scan again.
         */
        public void clearBluetoothData()
        {
            mScanning = false;
            if(mBluetoothAdapter != null)
            {
                mBluetoothAdapter = null;
            }
            if(bluetoothLeScanner != null)
            {
                bluetoothLeScanner.stopScan(mLeScanCallback);
                bluetoothLeScanner = null;
            }
            if(mLeScanCallback != null)
            {
                mLeScanCallback = null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // doInBackground only starts the scan and returns at once, so the dialog stays up
            // while the delayed runnable waits.
            this.progressDialog.show();

            /**
             * When the scan is over the assignDeviceToKey is called;
             */
            postExecuteHandler = new Handler(Looper.getMainLooper());
            // The scan window is these 2000 ms, counted from when doInBackground returns.
            postExecuteHandler.postDelayed(new Runnable() {
                public void run() {
                    if(bluetoothLeScanner != null)
                    {
                        bluetoothLeScanner.stopScan(mLeScanCallback);
                    }

                    progressDialog.dismiss();
                    // The assignment must run before clearBluetoothData. It reads strongestDevice,
                    // which the scan callback fills.
                    assignDeviceToKey(id, position);
                    clearBluetoothData();
                }
            }, 2000);
        }

        /**
         * Only scan results whose device name equals this exactly are candidates; devices with no
         * name are skipped.
         */
        public static final String DEVICE_NAME = "RogerDev";

        @TargetApi(21)
        @Override
        protected Void doInBackground(Void... params) {
            //STEP1 preparing to scann
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // Started from the worker thread. Scan results then arrive through mLeScanCallback
            // until the delayed runnable stops them.
            mBluetoothAdapter = bluetoothManager.getAdapter();
            bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

            if (mBluetoothAdapter == null)
            {
                Toast.makeText(getApplicationContext(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            }
            else
            {
                //STEP2 scann
                scanLeDevice(true);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Clearing the previous result ensures only a reader seen in this scan can be
            // assigned.
            strongestDevice = null;
            this.progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.assignDeviceProgressDialogConnectingMessage));
            progressDialog.setCancelable(false);
            this.progressDialog.show();
        }



        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            this.progressDialog.setMessage(values[0]);
        }


        /**
         * Activities and scanning on ble devices
         */

        private void scanLeDevice(final boolean enable)
        {
            if (bluetoothLeScanner != null)
            {
                if (enable)
                {
                    // Scanning is stopped by the runnable posted in onPostExecute.
                    mScanning = true;

                    // Scans with default settings and no filters, then shows the scanning message
                    // through publishProgress.
                    bluetoothLeScanner.startScan(mLeScanCallback);
                    publishProgress(getApplicationContext().getResources().getString(R.string.ble_scanning));
                }
                else
                {
                    mScanning = false;
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }
            }

            // Asks the activity to rebuild its options menu after the scan starts or stops.
            invalidateOptionsMenu();
        }

        // Device find callback.  A device was found during the scan.
        private ScanCallback mLeScanCallback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, final ScanResult result)
            {
                super.onScanResult(callbackType, result);
                Log.e("SCAN", "SCAN");
                DateFormat df = new SimpleDateFormat("ss.SSS");
                String timeNow = df.format(Calendar.getInstance().getTime());

                String name = result.getDevice().getName();
                String address = result.getDevice().getAddress();
                // The last three characters of the address, for example ":FF" for an address
                // ending in FF, keep the log line short.
                String addressShort = address.substring(address.length()-3, address.length());
                String rssi = String.valueOf(result.getRssi());

                if (fileExists == true)
                {
                    Log.e("##########", "* " + timeNow + "; " + result.getDevice().getName() + "; " + addressShort + "; " + rssi + "\n");
                }

                // Each callback, including repeats from the same reader, appends to the candidate
                // list and recomputes the strongest entry.
                findTheStrongestDevice(result);
            }
        };

        void findTheStrongestDevice(ScanResult result)
        {

            // The name is checked for null first because unnamed devices report null.
            if (result.getDevice().getName() != null)
            {
                if (result.getDevice().getName().equals(DEVICE_NAME))
                {
                    myDevices.add(result);
                }
            }
            // The array is refilled entry by entry inside the loop. On each pass it is compared
            // with Utils.findClosestToZero over the whole array, and an entry equal to that value
            // becomes strongestDevice.
            rssis = new int[myDevices.size()];

            for (int i = 0; i < myDevices.size(); i++)
            {
                rssis[i] = myDevices.get(i).getRssi();
                int valueFromList = rssis[i];
                int closestValue = Utils.findClosestToZero(rssis);

                if (closestValue == valueFromList)
                {
                    closest = closestValue;
                    // Save the strongest device found so far
                    strongestDevice = myDevices.get(i);
                }
            }
         }

    }

}
