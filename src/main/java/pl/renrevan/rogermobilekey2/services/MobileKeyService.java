/*
 * Runs as a foreground service that watches screen state and accelerometer gestures and starts a
 * login with the stored default key. onStartCommand and onBind do the same setup: open the
 * database, post the ongoing notification, register the screen and close-notification receivers
 * and the sensor listeners, start the one-second tick thread, and build the intents for the
 * background BLE, NFC and ADL services. On unlock, screenStateReceiver may call
 * runKeyBackgroundService. That method finds the key marked as default and hands its data to the
 * matching background service, or to the QR flow in MainActivity. The static flags in Utils
 * coordinate the receivers, the sensor listeners and the background services; they stop a second
 * login from starting and control whether gestures are blocked. onDestroy and onTaskRemoved tear
 * this down again, and onDestroy also releases the receivers and the sensors.
 */
package pl.renrevan.rogermobilekey2.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.listeners.RotateEventListener;
import pl.renrevan.rogermobilekey2.listeners.ShakeEventListener;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsAndroidHelper;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

public class MobileKeyService extends Service
{
    /**
     * Opened afresh on each onBind or onStartCommand, and passed to the sensor listeners and to
     * runKeyBackgroundService, so it must be set before the sensors are registered.
     */
    DBHelper database;
    /**
     * Counts whole seconds since the last setup reset it to zero; only the tick thread increments
     * it.
     */
    int mT = 0;
    /**
     * The tick thread moves this forward only while it is above zero and puts it back to 0 on
     * reaching 7. Starting from 1, it reads 7 after six ticks and drops to 0, so it behaves as a
     * six-second window that stays idle at 0.
     */
    int mTble = 0;
    /**
     * Vibrator pattern for error feedback: a 0 ms delay, then three 150 ms pulses, each followed
     * by a 150 ms pause. It is always played with repeat index -1, so it runs once.
     */
    long[] pattern = {
        0,
        150,
        150,
        150,
        150,
        150,
        150
    };
    /**
     * These guard flags make the register helpers idempotent, since setup can run several times.
     * Setting them back to false lets the receivers be registered again.
     */
    boolean screenStateReceiverRegistered = false;
    boolean notificationReceiverRegistered = false;
    /**
     * Built by the Utils setters during setup and reused for every login, so the NFC intent keeps
     * the extras from the previous run until they are overwritten.
     */
    Intent backgroundNFCServiceIntent;
    Intent backgroundADLServiceIntent;
    Intent backgroundBLEServiceIntent;

    /**
     * Set to this in onBind and onStartCommand so other classes can reach the running service.
     */
    private static MobileKeyService instance = null;
    /**
     * Before onBind or onStartCommand has run, this returns an object created with new instead of
     * one started by the system.
     */
    public static MobileKeyService getInstance() {
        if (instance == null)
        {
            instance = new MobileKeyService();
        }
        return instance;
    }

    /**
     * Registered with the shared filter, so it also receives the screen actions, but it acts only
     * on the close-notification action.
     */
    private BroadcastReceiver closeNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), Utils.CLOSE_NOTIFICATION_ACTION))
        {
            // If the service preference is off, the foreground notification is removed. Otherwise
            // it is built and posted again, so the notification comes back.
            boolean refSettingsMKServiceCheckbox = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", getApplicationContext());
            if (!refSettingsMKServiceCheckbox)
                removeNotification();
            else
                createNotification(getResources(), getApplicationContext());
        }
        }
    };

    /**
     * Also receives the close-notification action from the shared filter. The lock branch and the
     * screen on/off branches both skip it.
     */
    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        // Unlock resets the per-login flags, so a login that was started or left hanging while
        // locked does not block the next one.
        if (Objects.equals(intent.getAction(), Intent.ACTION_USER_PRESENT))
        {
            Log.w(Utils.TAG, "unlocked");

            Utils.backgroundLoggingInProgress = false;
            Utils.nfcIsRunning = false;
            boolean refSettingsMKServiceCheckbox = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", getApplicationContext());

            Utils.deviceIsLocked = false;
            // Gestures stay blocked whenever the service preference is off.
            Utils.blockGestures = !refSettingsMKServiceCheckbox;

            // Logs in automatically only when the app is in the background and the stored login
            // option for the current language matches the "login after device is unlocked" string.
            if (refSettingsMKServiceCheckbox && Utils.isInBackground()) {

                // The option map is keyed by the language code of the default locale, for example
                // "pl", so the lookup follows the device language.
                String key = Locale.getDefault().getLanguage();
                HashMap<String, String> loginOptionMap = Utils.loadLoginOptionMap(getApplicationContext());
                String typeOfLogin = loginOptionMap.get(key);

                if (typeOfLogin != null) {
                    if (typeOfLogin.equals(getApplicationContext().getResources().getString(R.string.refLoginAfterDeviceIsUnlocked))) {
                        runKeyBackgroundService(database, context);
                    }
                }
            }
        }
        else if(!Objects.equals(intent.getAction(), Intent.ACTION_USER_PRESENT))
        {
            // Among the filtered actions only SCREEN_OFF reaches this branch. The device is then
            // marked locked, and a running BLE or NFC background service is stopped when the login
            // option is "after unlock".
            if (!intent.getAction().equals(Utils.CLOSE_NOTIFICATION_ACTION) && !intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                Log.w(Utils.TAG, "locked");
                Utils.deviceIsLocked = true;
                String key = Locale.getDefault().getLanguage();
                HashMap<String, String> loginOptionMap = Utils.loadLoginOptionMap(getApplicationContext());
                String typeOfLogin = loginOptionMap.get(key);

                // Only one of the two services is checked for stopping: NFC is looked at only when
                // BLE is not running.
                if (Utils.isMyServiceRunning(BackgroundBLEService.class, context))
                {
                    if (typeOfLogin != null) {
                        if (typeOfLogin.equals(getApplicationContext().getResources().getString(R.string.refLoginAfterDeviceIsUnlocked))) {
                            stopService(Utils.getBleBackgroundIntentService());
                        }
                    }
                }
                else if (Utils.isMyServiceRunning(BackgroundNFCService.class, context))
                {
                    if (typeOfLogin != null) {
                        if (typeOfLogin.equals(getApplicationContext().getResources().getString(R.string.refLoginAfterDeviceIsUnlocked))) {
                            stopService(Utils.getNfcBackgroundIntentService());
                        }
                    }
                }
            }
        }
        // Screen off releases the sensor listeners and the close-notification receiver. Screen on
        // registers them again, but only if the global flag shows the sensors are not registered
        // already.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        {
            boolean wasScreenOn = false;
            try {
                unregisterSensorManagerAndListeners();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.w(Utils.TAG, "wasScreenOn = " + wasScreenOn);
        }
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
        {
            boolean wasScreenOn = true;
            if (!Utils.sensorManagerRegistered)
            {
                registerSensorManagerAndListeners();
                // the screen off took the close-notification receiver with the sensors
                registerCloseNotificationReceiver(new IntentFilter(Utils.CLOSE_NOTIFICATION_ACTION));
            }
            Log.w(Utils.TAG, "wasScreenOn = " + wasScreenOn);
        }
        }
    };

    /**
     * Clients in the same process use this binder to get the service object directly through
     * getServerInstance.
     */
    IBinder mBinder = new LocalBinder();
    /**
     * At most one tick thread per service object. The null checks in setup stop repeated starts
     * from creating a second thread.
     */
    ServiceTickTimerThread serviceTickTimerThread;

    /**
     * Local binder: it hands back the outer service instance, so it works only for clients in the
     * same process.
     */
    public class LocalBinder extends Binder {
        public MobileKeyService getServerInstance() {
            return MobileKeyService.this;
        }
    }

    /**
     * Repeats the setup of onStartCommand, so binding alone is enough to start monitoring. The
     * guard flags keep the receivers from being registered twice when both paths run.
     */
    @Override
    public IBinder onBind(Intent intent) {


        database = new DBHelper(this);

        createNotification(getResources(), getApplicationContext());

        // One filter serves both receivers. Each receiver checks the action itself, so extra
        // actions are harmless.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Utils.CLOSE_NOTIFICATION_ACTION);

        Log.w("start", "start");
        mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null) {
            mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // The screen receiver is registered before the sensors, so screen-off events from here on
        // can release them.
        registerScreenReceiver(filter);

        // Utils.sensorManagerRegistered is global, so listeners already registered by an earlier
        // setup are not added a second time.
        if (!Utils.sensorManagerRegistered)
        {
            registerSensorManagerAndListeners();
        }

        registerCloseNotificationReceiver(filter);
        mT = 0;
        mTble = 0;
        if (serviceTickTimerThread == null) {
            serviceTickTimerThread = new ServiceTickTimerThread();
            serviceTickTimerThread.start();
        }

        // The background service intents are created only after the receivers. Until these lines
        // run, the intent fields are still null.
        backgroundNFCServiceIntent = Utils.setNfcBackgroundIntentService(this);
        backgroundBLEServiceIntent = Utils.setBleBackgroundIntentService(this);
        backgroundADLServiceIntent = Utils.setADLBackgroundIntentService(this);

        // Publishing the instance last means getInstance returns this object only once setup has
        // finished.
        instance = MobileKeyService.this;

        return mBinder;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * Same setup as onBind, run each time the service is started.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        database = new DBHelper(this);

        createNotification(getResources(), getApplicationContext());

        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Utils.CLOSE_NOTIFICATION_ACTION);

        Log.w("start", "start");
        mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null) {
            mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        registerScreenReceiver(filter);

        if (!Utils.sensorManagerRegistered)
        {
            registerSensorManagerAndListeners();
        }

        registerCloseNotificationReceiver(filter);
        mT = 0;
        mTble = 0;
        if (serviceTickTimerThread == null) {
            serviceTickTimerThread = new ServiceTickTimerThread();
            serviceTickTimerThread.start();
        }

        backgroundNFCServiceIntent = Utils.setNfcBackgroundIntentService(this);
        backgroundBLEServiceIntent = Utils.setBleBackgroundIntentService(this);
        backgroundADLServiceIntent = Utils.setADLBackgroundIntentService(this);

        instance = MobileKeyService.this;

        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again, possibly with a null intent; the intent is not read here.
        return START_STICKY;
    }

    /**
     * Goes through every stored key, acts on each one whose defaultKey is 1, and picks the
     * transport from its typeOfKey string. Each failed precondition unblocks gestures and shows a
     * toast; most of them also vibrate. backgroundLoggingInProgress lets only one BLE, NFC or ADL
     * login start until an unlock clears it.
     */
    public void runKeyBackgroundService(DBHelper database, Context context)
    {
    Utils.runDefaultKey = true;
    Utils.runFromSensor = true;
    // These ids are read by index i in the QR branch, so the list must follow the same order as
    // getAllKeys.
    ArrayList<String> ids = database.getNotDeletedIDs();

    ArrayList<Key> allKeys = database.getAllKeys();

    if (allKeys.size() > 0) {
        for (int i = 0; i < allKeys.size(); i++) {

            // If more than one key is marked default, each one is processed in list order.
            if (allKeys.get(i).defaultKey == 1) {

                if (Utils.checkPermissions(context)) {

                    Vibrator vibe = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);

                    // Any of the six Bluetooth type strings sends the key to BackgroundBLEService.
                    // The checks run in order: BLE supported, BLE on, location on.
                    if (allKeys.get(i).typeOfKey.equals(context.getResources().getString(R.string.BLE))
                            || allKeys.get(i).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodHighSecurity))
                            || allKeys.get(i).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodLowSecurity))
                            || allKeys.get(i).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodHighSecurityNew))
                            || allKeys.get(i).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodLowSecurityNew))
                            || allKeys.get(i).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodMacNew))) {

                        if (UtilsAndroidHelper.supportsBle(this)) {

                            if (UtilsAndroidHelper.isBleEnabled()) {

                                if (UtilsAndroidHelper.isLocationEnabled(this)) {

                                    // Set before the service starts, so a second trigger during
                                    // this login is ignored.
                                    if (!Utils.backgroundLoggingInProgress) {
                                        Utils.backgroundLoggingInProgress = true;
                                        // Key data reaches BackgroundBLEService through its static
                                        // fields, not intent extras, so they must be filled in
                                        // before the service starts.
                                        BackgroundBLEService.encryptedDataFromMainActivity = allKeys.get(i).encryptedData;
                                        BackgroundBLEService.encryptedSessionsKeyFromMainActivity = allKeys.get(i).encryptedSessionsKey;
                                        BackgroundBLEService.imeiFromMainActivity = allKeys.get(i).imei;
                                        BackgroundBLEService.macAddressFromMainActivity = allKeys.get(i).macAddress;
                                        BackgroundBLEService.fileExistsFromMainActivity = Utils.fileExists(Utils.fileName);
                                        BackgroundBLEService.typeOfKey = allKeys.get(i).typeOfKey;
                                        BackgroundBLEService.secretType = allKeys.get(i).secretType;

                                        // On Android O and later the service starts in the
                                        // foreground, but only while at least one notification of
                                        // the app is active. Otherwise nothing starts, and
                                        // backgroundLoggingInProgress stays true until the next
                                        // unlock.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            @SuppressLint("InlinedApi") NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            if (notificationManager != null) {
                                                if (notificationManager.getActiveNotifications().length > 0) {
                                                    startForegroundService(backgroundBLEServiceIntent);
                                                }
                                            }
                                        } else {
                                            startService(backgroundBLEServiceIntent);
                                        }
                                    }
                                } else {
                                    // Gestures are unblocked so the user can retry once location
                                    // is on.
                                    Utils.blockGestures = false;
                                    if (vibe != null) {
                                        vibe.vibrate(pattern, -1);
                                    }

                                    // Posted to the main looper because a Toast needs a thread
                                    // with a Looper, and this method can be reached from receiver
                                    // or sensor callbacks.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(() -> Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.backgroundBLEServiceLocationTurnedOff), Toast.LENGTH_LONG).show());

                                }
                            } else {
                                Utils.blockGestures = false;
                                if (vibe != null) {
                                    vibe.vibrate(pattern, -1);
                                }

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.backgroundBLEServiceBLETurnedOff), Toast.LENGTH_LONG).show());

                            }
                        } else {
                            Utils.blockGestures = false;

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> Toast.makeText(getApplicationContext(), getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show());

                        }
                    } else if (allKeys.get(i).typeOfKey.contains(context.getResources().getString(R.string.HCE))
                            || (allKeys.get(i).typeOfKey.equals(getApplicationContext().getResources().getString(R.string.HCE) + " " + getResources().getString(R.string.refBluetoothMethodLowSecurity)))
                            || (allKeys.get(i).typeOfKey.equals(getApplicationContext().getResources().getString(R.string.HCE) + " " + getResources().getString(R.string.refBluetoothMethodLowSecurityNew)))) {

                        // Any type whose text contains the HCE string lands in this branch,
                        // including the two HCE-plus-Bluetooth forms. The checks run in order: NFC
                        // off, Beam off, NFC unavailable.
                        if (!UtilsAndroidHelper.isNfcEnabled(getApplicationContext())) {
                            Utils.blockGestures = false;

                            if (vibe != null) {
                                vibe.vibrate(pattern, -1);
                            }

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.backgroundNFCServiceNFCTurnedOff), Toast.LENGTH_LONG).show());

                        } else if (!UtilsAndroidHelper.isBeamEnabled(getApplicationContext())) {
                            Utils.blockGestures = false;

                            if (vibe != null) {
                                vibe.vibrate(pattern, -1);
                            }

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.backgroundNFCServiceBeamTurnedOff), Toast.LENGTH_LONG).show());

                        } else if (UtilsAndroidHelper.isNfcAvailable(this)) {

                            if (UtilsAndroidHelper.isNfcEnabled(getApplicationContext()) && UtilsAndroidHelper.isBeamEnabled(getApplicationContext())) {

                                // Two guards apply: backgroundLoggingInProgress blocks any
                                // overlapping login, and nfcIsRunning blocks a second NFC session.
                                // Both are cleared on unlock.
                                if (!Utils.backgroundLoggingInProgress) {
                                    Utils.backgroundLoggingInProgress = true;

                                    if (!Utils.nfcIsRunning) {

                                        Utils.nfcIsRunning = true;
                                        // Unlike the BLE and ADL paths, the NFC key data travels
                                        // as extras on the reused intent, which also carries the
                                        // encryption password.
                                        backgroundNFCServiceIntent.putExtra("SSCE_DATA", allKeys.get(i).encryptedData);
                                        backgroundNFCServiceIntent.putExtra("encryptedSessionsKey", allKeys.get(i).encryptedSessionsKey);
                                        backgroundNFCServiceIntent.putExtra("encryptionPasswordKey", allKeys.get(i).encryptionPassword);
                                        backgroundNFCServiceIntent.putExtra("bluetoothMethod", allKeys.get(i).typeOfKey);
                                        backgroundNFCServiceIntent.putExtra("secretType", allKeys.get(i).secretType);
                                        backgroundNFCServiceIntent.putExtra("imei", allKeys.get(i).imei);
                                        backgroundNFCServiceIntent.putExtra("nfcIsRunning", true);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            @SuppressLint("InlinedApi") NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            if (notificationManager != null) {
                                                if (notificationManager.getActiveNotifications().length > 0) {
                                                    startForegroundService(backgroundNFCServiceIntent);
                                                }
                                            }
                                        } else {
                                            startService(backgroundNFCServiceIntent);
                                        }

                                    }
                                }
                            }
                        } else {
                            Utils.blockGestures = false;

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> Toast.makeText(getApplicationContext(), getString(R.string.nfcnosupport), Toast.LENGTH_SHORT).show());
                        }
                    } else if (allKeys.get(i).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodADL2))) {

                        if (UtilsAndroidHelper.supportsBle(this)) {

                            if (UtilsAndroidHelper.isBleEnabled()) {

                                if (UtilsAndroidHelper.isLocationEnabled(this)) {

                                    // The ADL key type follows the BLE sequence: support, adapter
                                    // and location checks first, then the in-progress guard.
                                    if (!Utils.backgroundLoggingInProgress) {
                                        Utils.backgroundLoggingInProgress = true;
                                        // Handed over through static fields on
                                        // ADLBackgroundService, as in the BLE path.
                                        ADLBackgroundService.encryptedDataFromMainActivity = allKeys.get(i).encryptedData;
                                        ADLBackgroundService.encryptedSessionsKeyFromMainActivity = allKeys.get(i).encryptedSessionsKey;
                                        ADLBackgroundService.imeiFromMainActivity = allKeys.get(i).imei;
                                        ADLBackgroundService.macAddressFromMainActivity = allKeys.get(i).macAddress;
                                        ADLBackgroundService.fileExistsFromMainActivity = Utils.fileExists(Utils.fileName);
                                        ADLBackgroundService.typeOfKey = allKeys.get(i).typeOfKey;
                                        ADLBackgroundService.secretType = allKeys.get(i).secretType;

                                        // Started under the same notification condition as the BLE
                                        // service on O and later.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            @SuppressLint("InlinedApi") NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            if (notificationManager != null) {
                                                if (notificationManager.getActiveNotifications().length > 0) {
                                                    startForegroundService(backgroundADLServiceIntent);
                                                }
                                            }
                                        } else {
                                            startService(backgroundADLServiceIntent);
                                        }
                                    }
                                } else {
                                    Utils.blockGestures = false;
                                    if (vibe != null) {
                                        vibe.vibrate(pattern, -1);
                                    }

                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(() -> Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.backgroundBLEServiceLocationTurnedOff), Toast.LENGTH_LONG).show());

                                }
                            } else {
                                Utils.blockGestures = false;
                                if (vibe != null) {
                                    vibe.vibrate(pattern, -1);
                                }

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.backgroundBLEServiceBLETurnedOff), Toast.LENGTH_LONG).show());

                            }
                        } else {
                            Utils.blockGestures = false;

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> Toast.makeText(getApplicationContext(), getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show());

                        }

                    } else if (allKeys.get(i).typeOfKey.equals(context.getResources().getString(R.string.QR))) {
                        // QR
                        Utils.blockGestures = false;
                        // A single 150 ms pulse confirms the QR path; the error paths use the
                        // three-pulse pattern.
                        if (vibe != null) {
                            vibe.vibrate(150);
                        }
                        // The id at index i is passed on with the full key list. This calls
                        // MainActivity through its static getInstance, so that activity instance
                        // has to exist.
                        String id = ids.get(i);
                        MainActivity.getInstance().runQRActivityFromSensor(id, i, true, allKeys, context);
                    }
                } else {
                    // When permissions are missing the default key is skipped and the permission
                    // request window is shown.
                    Utils.showRequestPermissionWindow(getApplicationContext());
                }
            }
        }
    }
    }

    /**
     * Tears down in order: screen receiver, sensors and close-notification receiver, then the tick
     * thread. After that come the bound background services and finally the notification.
     */
    @Override
    public void onDestroy() {

        Log.w("stop", "stop");

        // Each unregister helper checks its flag first, so this is a no-op when a screen-off has
        // already released them.
        unregisterSensorReceiver();

        unregisterSensorManagerAndListeners();

        // The interrupt ends the tick loop, whether the thread is sleeping or between ticks.
        if (serviceTickTimerThread != null) {
            serviceTickTimerThread.interrupt();
        }

        // Only on Android Q and later: each background service still marked as bound has its flag
        // cleared and its onDestroy called through its static instance. stopForeground(true) also
        // drops this service's foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Utils.backgroundBLEServiceBinded) {
                Utils.backgroundBLEServiceBinded = false;
                BackgroundBLEService.instance.onDestroy();
                stopForeground(true);
            }
            if (Utils.backgroundNFCServiceBinded) {
                Utils.backgroundNFCServiceBinded = false;
                stopForeground(true);
                BackgroundNFCService.instance.onDestroy();
            }
            if (Utils.backgroundADLServiceBinded) {
                Utils.backgroundADLServiceBinded = false;
                stopForeground(true);
                ADLBackgroundService.instance.onDestroy();
            }
        }

        // Unblocked so gesture handling is not left blocked after the service stops.
        Utils.blockGestures = false;

        removeNotification();

    }

    /**
     * Runs when the user removes the app task. It stops the bound background services the same way
     * onDestroy does, but from Android O upward, and leaves the receivers and sensors registered.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Utils.backgroundBLEServiceBinded) {
                Utils.backgroundBLEServiceBinded = false;
                stopForeground(true);
                BackgroundBLEService.instance.onDestroy();
            }
            if (Utils.backgroundNFCServiceBinded) {
                Utils.backgroundNFCServiceBinded = false;
                stopForeground(true);
                BackgroundNFCService.instance.onDestroy();
            }
            if (Utils.backgroundADLServiceBinded) {
                Utils.backgroundADLServiceBinded = false;
                stopForeground(true);
                ADLBackgroundService.instance.onDestroy();
            }
        }

        Utils.blockGestures = false;

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Wakes once a second to advance mT and, while it is above zero, mTble.
     */
    private class ServiceTickTimerThread  extends Thread {
        public void run() {
            super.run();

            while (!this.isInterrupted()){

                    try {
                        // An interrupt during the sleep raises InterruptedException, which clears
                        // the interrupted status. The return is therefore what ends the thread;
                        // the loop check would not see it.
                        Thread .sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                mT++;

                    if (mTble > 0) {
                        mTble++;
                }
                    if (mTble == 7) {
                    mTble = 0;
                }
            }
        }
    }

    /**
     * Created anew on each registration and set to null on unregister. Their null state tells
     * unregister whether there is anything to remove.
     */
    private ShakeEventListener shakeSensorListener;
    private RotateEventListener rotateSensorListener;

    SensorManager mSensorManager;
    Sensor mAccelerometer;

    /**
     * Callers check Utils.sensorManagerRegistered first, because this always builds and registers
     * two new listeners.
     */
    public void registerSensorManagerAndListeners() {

        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        // Both listeners get this service and the database, so database must already be set.
        rotateSensorListener = new RotateEventListener(this, database);

        rotateSensorListener.setOnRotateListener(() -> Log.w("onRotate called", "onRotate"));

        shakeSensorListener = new ShakeEventListener(this, database);

        shakeSensorListener.setOnShakeListener(() -> Log.w("onShake called", "onShake"));

        // The shake and rotate listeners both use the same accelerometer at the normal sampling
        // delay.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mSensorManager.registerListener(shakeSensorListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(rotateSensorListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        // The global flag is shared with the screen receiver and setup, so they skip registering
        // again.
        Utils.sensorManagerRegistered = true;
    }

    /**
     * Removes the sensor listeners only when both exist. It then drops the manager reference, so
     * the next registration fetches it again. It also unregisters the close-notification receiver
     * and sets it to null.
     */
    public void unregisterSensorManagerAndListeners() {

        if (mSensorManager != null) {

            if (shakeSensorListener != null && rotateSensorListener != null)
            {
                mSensorManager.unregisterListener(shakeSensorListener);
                mSensorManager.unregisterListener(rotateSensorListener);
                mSensorManager = null;
                shakeSensorListener = null;
                rotateSensorListener = null;
                Utils.sensorManagerRegistered = false;
            }
        }

        if (notificationReceiverRegistered)
        {
            notificationReceiverRegistered = false;

            if (closeNotificationReceiver != null)
            {
                try {
                    // unregisterReceiver throws IllegalArgumentException if the receiver is not
                    // registered. That exception is caught here.
                    unregisterReceiver(closeNotificationReceiver);
                    closeNotificationReceiver = null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Registers only once until unregisterSensorReceiver clears the flag.
     */
    public void registerScreenReceiver(IntentFilter filter)
    {
        if (!screenStateReceiverRegistered)
        {
            screenStateReceiverRegistered = true;
            registerReceiver(screenStateReceiver, filter);
        }
    }

    /**
     * Guarded by notificationReceiverRegistered, which unregisterSensorManagerAndListeners clears
     * again.
     */
    public void registerCloseNotificationReceiver(IntentFilter filter)
    {
        if (!notificationReceiverRegistered)
        {
            notificationReceiverRegistered = true;
            registerReceiver(closeNotificationReceiver, filter);
        }
    }

    /**
     * Despite the name, this unregisters the screen-state receiver and then sets it to null.
     */
    public void unregisterSensorReceiver() {

        if (screenStateReceiverRegistered)
        {
            screenStateReceiverRegistered = false;

            if (screenStateReceiver != null)
            {
                try {
                    unregisterReceiver(screenStateReceiver);
                    screenStateReceiver = null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Swaps the ongoing notification for one with the animation icon and the given text as
     * content. It reuses id 1 and, before O, the tag "loginNotification", so it replaces the
     * normal notification instead of adding another.
     */
    public void createAnimatedNotification(String typeOfAnimation) {

        Bitmap icon =
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.notification_icon_animation);

        // Creating a channel with an existing id does not create a duplicate, so repeating this on
        // each call is harmless. IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel chan = new NotificationChannel(Utils.CHANNEL_ID,
                        Utils.CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.createNotificationChannel(chan);

                    Notification notification = new NotificationCompat.Builder(this, Utils.CHANNEL_ID)
                            .setSmallIcon(R.drawable.notification_icon_animation)
                            .setLargeIcon(icon)
                            .setContentTitle(getResources().getString(R.string.service_notification_content_title))
                            .setContentText(typeOfAnimation)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setOnlyAlertOnce(true)
                            .build();

                    // Calling startForeground with the same id 1 again updates the foreground
                    // notification in place.
                    startForeground(1, notification);
                }

        } else {
            // Before O there are no channels. The notification is posted directly with a tap
            // action that opens MainActivity.
            Notification.Builder mBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon_animation)
                    .setLargeIcon(icon)
                    .setContentTitle(getResources().getString(R.string.service_notification_content_title))
                    .setContentText(typeOfAnimation)
                    .setOngoing(true)
                    .setAutoCancel(false);

            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across these calls.
            Intent resultIntent = new Intent(this, MainActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            @SuppressLint("WrongConstant") NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                mNotifyMgr.notify("loginNotification", 1, mBuilder.build());
            }
        }
    }

    /**
     * Builds the default ongoing notification. On O and later it uses startForeground with id 1,
     * which keeps the service in the foreground; before O it posts with tag "loginNotification"
     * and id 1. Both are the same slots that the animated variant uses.
     */
    public void createNotification(Resources res, Context context) {

        Bitmap icon =
                BitmapFactory.decodeResource(res,
                        R.mipmap.main_icon_notification);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel chan = new NotificationChannel(Utils.CHANNEL_ID,
                        Utils.CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.createNotificationChannel(chan);

                    Notification notification = new NotificationCompat.Builder(this, Utils.CHANNEL_ID)
                            .setSmallIcon(R.mipmap.main_icon_notification)
                            .setLargeIcon(icon)
                            .setContentTitle(getResources().getString(R.string.service_notification_content_title))
                            .setContentText(getResources().getString(R.string.service_notification_content_text))
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setOnlyAlertOnce(true)
                            .build();

                    // On O and later, onStartCommand and onBind call this, so the service enters
                    // the foreground.
                    startForeground(1, notification);
                }

        } else {
            // Before O this uses the passed context for the builder and the tap intent.
            Notification.Builder mBuilder = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.main_icon_notification)
                    .setLargeIcon(icon)
                    .setContentTitle(context.getResources().getString(R.string.service_notification_content_title))
                    .setContentText(getResources().getString(R.string.service_notification_content_text))
                    .setOngoing(true)
                    .setAutoCancel(false);

            Intent resultIntent = new Intent(context, MainActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            @SuppressLint("WrongConstant") NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                mNotifyMgr.notify("loginNotification", 1, mBuilder.build());
            }
        }
    }

    /**
     * Mirrors how the notification was posted. Between O and R it ends the foreground state and
     * removes the notification. Before O it cancels the same tag and id. From S on this branch
     * does nothing.
     */
    public void removeNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                stopForeground(true);
            }
        } else {
            // The tag and id must match the ones used when the notification was posted, or cancel
            // has no effect.
            @SuppressLint("WrongConstant") NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                mNotifyMgr.cancel("loginNotification", 1);
            }
        }
    }

}
