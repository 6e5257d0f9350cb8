/*
 * Runs a single worker thread that checks every second whether the app is in the background. On
 * each change it switches MainActivity's BLE scan between low-power and low-latency modes. While
 * the app is in the background, the thread recomputes Utils.blockGestures from the lock screen
 * state, a preference and the BLE and NFC close-timer flags. While the app is in the foreground,
 * it sets the flag and stops one running background service per tick. Binding and starting both go
 * through appInBackgroundDetection, which creates the timer only once.
 */
package pl.renrevan.rogermobilekey2.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

public class BackgroundService extends Service {
    /**
     * These flags record the scan mode last requested, so startScan runs only on a mode change and
     * not on every tick.
     */
    boolean foregroundScanning = false;
    boolean backgroundScanning = false;

    IBinder mBinder = new LocalBinder();
    BackgroundTickTimer backgroundTickTimer;


    @Override
    public IBinder onBind(Intent intent) {
        appInBackgroundDetection();
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appInBackgroundDetection();

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // appInBackgroundDetection again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (backgroundTickTimer != null) {
            // The interrupt makes sleep throw, and the catch returns, which ends the thread.
            backgroundTickTimer.myThread.interrupt();
        }
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public BackgroundService getServerInstance() {
            return BackgroundService.this;
        }
    }

    public void appInBackgroundDetection() {
        if (backgroundTickTimer == null) {
            backgroundTickTimer = new BackgroundTickTimer(getApplicationContext());
            backgroundTickTimer.startTimer();
        }
    }

    private class BackgroundTickTimer {
        Context con;
        BackgroundTimerThread myThread;

        BackgroundTickTimer(Context context) {
            con = context;
        }

        public void startTimer() {
            myThread = new BackgroundTimerThread();
            myThread.start();
        }

        private class BackgroundTimerThread extends Thread {
            @Override
            public void run() {
                super.run();
                while (!isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (Utils.isInBackground()) {
                        if (!backgroundScanning) {
                            backgroundScanning = true;
                            foregroundScanning = false;

                            MainActivity.getInstance().startScan(ScanSettings.SCAN_MODE_LOW_POWER);
                        }
                        boolean serviceEnabled = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", getApplicationContext());
                        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                        // Gestures are blocked in the background when the keyguard restricts
                        // input, when the service setting is off, or while either close timer is
                        // active.
                        Utils.blockGestures = (myKM != null && myKM.inKeyguardRestrictedInputMode()) || !serviceEnabled || Utils.closeBackgroundBLEServiceTimerIsActive || Utils.closeBackgroundNFCServiceTimerIsActive;
                    }
                    if (!Utils.isInBackground()) {
                        if (!foregroundScanning) {
                            foregroundScanning = true;
                            backgroundScanning = false;

                            MainActivity.getInstance().startScan(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        }
                        Utils.blockGestures = true;
                        // The else-if chain stops at most one service per tick; if several are
                        // running, the later ticks stop the rest.
                        if (Utils.isMyServiceRunning(BackgroundBLEService.class, getApplicationContext())) {
                            BackgroundService.this.stopService(Utils.getBleBackgroundIntentService());
                        } else if (Utils.isMyServiceRunning(ADLBackgroundService.class, getApplicationContext())) {
                            BackgroundService.this.stopService(Utils.getADLBackgroundIntentService());
                        } else if (Utils.isMyServiceRunning(BackgroundNFCService.class, getApplicationContext())) {
                            BackgroundService.this.stopService(Utils.getNfcBackgroundIntentService());
                        }
                    }
                }
            }
        }
    }
}
