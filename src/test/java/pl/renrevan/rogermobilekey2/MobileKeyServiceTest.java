package pl.renrevan.rogermobilekey2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import pl.renrevan.rogermobilekey2.activities.KeyQRActivity;
import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.activities.SettingsActivity;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.services.MobileKeyService;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

@RunWith(RobolectricTestRunner.class)
public class MobileKeyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test starts with camera, location and NFC granted and one QR key, Car park. The
     * default-key tests expect its data, QR-CAR-PARK, to reach KeyQRActivity.
     */
    @Before
    public void defaultQrKey() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NFC);
        new DBHelper(app).insertKeyObject("Car park", "", "", "", "", "", "", "", "", "", "", "", "QR", "", 1, "",
                "", "QR-CAR-PARK", "", "", "", "0", "1", "", "", "", "", "", "", 0);
    }

    // The next intent of the given class that the app started, from services or from activities
    static Intent nextStarted(java.util.function.Supplier<Intent> started, Class<?> type) {
        Intent intent;
        do {
            intent = started.get();
        } while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    // The live threads of the given class's inner classes
    static Set<Thread> threadsOf(Class<?> owner) {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches on the owner$ class-name prefix, so only threads whose class is nested in
            // the owner count; a plain Thread running a Runnable is not found.
            if (thread.getClass().getName().startsWith(owner.getName() + "$")) threads.add(thread);
        }
        return threads;
    }

    static boolean ended(Set<Thread> threads) throws InterruptedException {
        // Waits up to 3 s for each thread in turn, so at most 3 s times the number of threads.
        for (Thread thread : threads) thread.join(3000);
        for (Thread thread : threads) if (thread.isAlive()) return false;
        return true;
    }

    private Intent nextStarted(Class<?> type) {
        return nextStarted(shadowOf(app)::getNextStartedService, type);
    }

    private Intent nextActivity(Class<?> type) {
        return nextStarted(shadowOf(app)::getNextStartedActivity, type);
    }

    private MobileKeyService runningService() {
        // The preference is on before the main activity starts, so the activity starts the
        // service. That started intent is what builds the service here.
        UtilsApplicationHelper.putBoolPref("refSettingsMKServiceCheckbox", true, app);
        MainActivityTest.start();
        return Robolectric.buildService(MobileKeyService.class, nextStarted(MobileKeyService.class)).create().startCommand(0, 1).get();
    }

    static void appInBackground() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // A cached importance for the app's own process makes it look out of the foreground to
        // code that reads the running processes.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    static void loginAfterUnlock() {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> afterUnlock = new HashMap<>();
        // The login option map is keyed by language; only "en" is filled.
        afterUnlock.put("en", app.getString(R.string.refLoginAfterDeviceIsUnlocked));
        Utils.saveLoginOptionMap(afterUnlock, app);
    }

    // The mobile key service on, logging in after an unlock, and the phone unlocked with the app in the background
    static void unlockWithTheServiceRunning() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NFC);
        loginAfterUnlock();
        UtilsApplicationHelper.putBoolPref("refSettingsMKServiceCheckbox", true, app);
        Robolectric.buildService(MobileKeyService.class).create().startCommand(0, 1);
        appInBackground();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Runs the receivers of the unlock broadcast before the caller checks what was started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSettingsCheckboxStartsTheService() {
        MainActivity main = MainActivityTest.start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference bluetoothMethod = fragment.findPreference("refBluetoothMethod");
        // This is the value before anything is changed.
        assertEquals(app.getString(R.string.refBluetoothMethodLowSecurityNew), bluetoothMethod.getValue());

        CheckBoxPreference service = fragment.findPreference("refSettingsMKServiceCheckbox");
        service.performClick();
        assertTrue(UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", app));
        assertEquals(MobileKeyService.class.getName(), nextStarted(MobileKeyService.class).getComponent().getClassName());
    }

    @Test
    public void unlockingThePhoneRunsTheDefaultKey() {
        loginAfterUnlock();
        runningService();
        appInBackground();

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("QR-CAR-PARK", nextActivity(KeyQRActivity.class).getStringExtra("keyEncryptedData"));
    }

    private SensorManager runningServiceWithAnAccelerometer() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Cleared before the service starts, so the service registers its sensor listeners in this
        // test.
        Utils.sensorManagerRegistered = false;
        runningService();
        return sensors;
    }

    @Test
    public void aShakeRunsTheDefaultKey() {
        SensorManager sensors = runningServiceWithAnAccelerometer();
        Utils.setSettingsLoginOption(app.getString(R.string.refLoginWithShake));
        Utils.setSettingsShakeSensitivity(app.getString(R.string.refHardShakeSensitivity));
        // The static blocks are cleared so the events below count.
        Utils.blockGestures = false;
        Utils.blockShake = false;
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Six readings alternating +15 and -15 on all three axes, a reversal on each event. With
        // hard sensitivity this must open the key.
        for (int i = 0; i < 6; i++) {
            float value = i % 2 == 0 ? 15f : -15f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{value, value, value}).build());
        }
        assertEquals("QR-CAR-PARK", nextActivity(KeyQRActivity.class).getStringExtra("keyEncryptedData"));
    }

    private void accelerometerReads(SensorManager sensors, float x, float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, 0}).build());
    }

    @Test
    public void aQuickTurnBackFromLandscapeRunsTheDefaultKeyAndASlowOneDoesNot() throws Exception {
        SensorManager sensors = runningServiceWithAnAccelerometer();
        Utils.setSettingsLoginOption(app.getString(R.string.refLoginWithRotate));
        Utils.blockGestures = false;

        // A reading along -x followed later by one along +y.
        accelerometerReads(sensors, -9f, 0f);
        // The 1.5 s pass on the wall clock and on the looper clock, whichever the service
        // measures; a turn this slow must open nothing.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        accelerometerReads(sensors, 0f, 9f);
        assertNull(nextActivity(KeyQRActivity.class));

        // The same turn with no pause must open the key.
        accelerometerReads(sensors, -9f, 0f);
        accelerometerReads(sensors, 0f, 9f);
        assertEquals("QR-CAR-PARK", nextActivity(KeyQRActivity.class).getStringExtra("keyEncryptedData"));
    }

    @Test
    public void theSensorsRestWhileTheScreenIsOff() {
        SensorManager sensors = runningServiceWithAnAccelerometer();
        // The running service holds two sensor listeners. Screen off must remove all of them, and
        // screen on must restore both.
        assertEquals(2, shadowOf(sensors).getListeners().size());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void keepsOneTickThreadAndEndsItWithTheService() throws Exception {
        Set<Thread> before = threadsOf(MobileKeyService.class);
        // Two start commands on one service must still add only one tick thread.
        ServiceController<MobileKeyService> service = Robolectric.buildService(MobileKeyService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        Set<Thread> ticks = threadsOf(MobileKeyService.class);
        // Threads that existed before are removed, so threads left over from other tests are not
        // counted.
        ticks.removeAll(before);
        assertEquals(1, ticks.size());
        service.destroy();
        assertTrue(ended(ticks));
    }

    @Test
    public void startsAtBootOnlyWhenTheServiceIsOn() {
        // The service preference is unset, so boot must start nothing.
        new UtilsBootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextStarted(MobileKeyService.class));
        UtilsApplicationHelper.putBoolPref("refSettingsMKServiceCheckbox", true, app);
        new UtilsBootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MobileKeyService.class.getName(), nextStarted(MobileKeyService.class).getComponent().getClassName());
    }
}
