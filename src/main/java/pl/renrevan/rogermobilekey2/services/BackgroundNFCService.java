/*
 * Holds a set of credential extras received when the service is bound or started, or from a
 * "BackgroundNFCAction" broadcast, and hands them to NFCService from a worker thread. onBind and
 * onStartCommand both copy the extras into fields, replace the non-exported receiver and start a
 * CloseBackgroundNfcServiceTickTimer if none exists. The timer thread starts NFCService once with
 * the stored extras. It then counts seconds while Utils.closeBackgroundNFCServiceTimerIsActive is
 * set, and each bind, start or broadcast resets the count to 0. When the count reaches
 * Utils.backgroundNFCServiceTimer, or the flag is cleared, clearData resets the shared Utils
 * flags, rebuilds the MobileKeyService notification and stops the service.
 */
package pl.renrevan.rogermobilekey2.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

public class BackgroundNFCService extends Service {
    /**
     * Set only in onStartCommand, so a service that has only been bound leaves this pointing at an
     * earlier started instance or null.
     */
    public static BackgroundNFCService instance;
    BroadcastReceiver backgroundNFCReceiver;

    /**
     * Volatile because the timer thread sets it to null when it finishes, while the main thread
     * checks it for null before starting a new timer.
     */
    volatile CloseBackgroundNfcServiceTickTimer timer;
    String encryptedData = "";
    String encryptedSessionsKey = "";
    String encryptionPassword = "";
    String typeOfKey = "";
    int secretType = 0;
    String imei = "";
    boolean nfcIsRunning = false;
    /**
     * Seconds elapsed since the last reset; volatile because the timer thread increments it while
     * main-thread paths reset it to 0.
     */
    volatile int closeBackgroundNFCServiceTimer = 0;
    /**
     * Lets unregisterBackgroundNFCReceiver skip unregisterReceiver when nothing was registered.
     */
    boolean backgroundNFCReceiverRegistered = false;

    IBinder binder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The shared flags are set and the countdown is zeroed before the extras are read, so each
        // bind counts as a fresh session.
        Utils.backgroundNFCServiceBinded = true;
        Utils.nfcIsRunning = true;
        closeBackgroundNFCServiceTimer = 0;
        Utils.closeBackgroundNFCServiceTimerIsActive = true;
        Bundle data = intent.getExtras();
        // With no extras the fields keep their previous values, which start as empty strings, 0
        // and false; Bundle.getString returns null for a missing key, so a field can still become
        // null here.
        if (data != null) {
            encryptedData = data.getString("SSCE_DATA");
            encryptedSessionsKey = data.getString("encryptedSessionsKey");
            encryptionPassword = data.getString("encryptionPasswordKey");
            typeOfKey = data.getString("bluetoothMethod");
            secretType = data.getInt("secretType");
            imei = data.getString("imei");
            nfcIsRunning = data.getBoolean("nfcIsRunning");
        }

        // The old receiver is removed before it is replaced, so repeated binds or starts leave at
        // most one receiver registered.
        unregisterBackgroundNFCReceiver();
        backgroundNFCReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Objects.equals(intent.getAction(), "BackgroundNFCAction")) {
                    Bundle data = intent.getExtras();
                    if (data != null) {
                        encryptedData = data.getString("SSCE_DATA");
                        encryptedSessionsKey = data.getString("encryptedSessionsKey");
                        encryptionPassword = data.getString("encryptionPasswordKey");
                        typeOfKey = data.getString("bluetoothMethod");
                        secretType = data.getInt("secretType");
                        imei = data.getString("imei");
                        nfcIsRunning = data.getBoolean("nfcIsRunning");
                    }
                    Utils.nfcIsRunning = true;
                    // Each matching broadcast zeroes the countdown, which keeps the service alive
                    // for another full timeout.
                    closeBackgroundNFCServiceTimer = 0;
                    Utils.closeBackgroundNFCServiceTimerIsActive = true;
                    if (timer == null) {
                        timer = new CloseBackgroundNfcServiceTickTimer(getApplicationContext());
                        timer.startTimer();
                    }
                }
            }
        };
        registerBackgroundNFCReceiver();

        // A timer is created only when none exists; the thread sets timer to null on exit, so a
        // later bind starts a new one, which starts NFCService again.
        if (timer == null) {
            timer = new CloseBackgroundNfcServiceTickTimer(getApplicationContext());
            timer.startTimer();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        notificationCounter++;
        // onStartCommand runs on the main thread, so this runnable runs about 50 ms later, after
        // the method has returned and the flags below are set.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                createAnimatedNotification(getApplicationContext().getResources().getString(R.string.animatedNotificationContentTextNFC));
            }
        }, 50);

        Utils.backgroundNFCServiceBinded = true;
        Utils.nfcIsRunning = true;
        closeBackgroundNFCServiceTimer = 0;
        Utils.closeBackgroundNFCServiceTimerIsActive = true;
        Bundle data = intent.getExtras();
        if (data != null) {
            encryptedData = data.getString("SSCE_DATA");
            encryptedSessionsKey = data.getString("encryptedSessionsKey");
            encryptionPassword = data.getString("encryptionPasswordKey");
            typeOfKey = data.getString("bluetoothMethod");
            secretType = data.getInt("secretType");
            imei = data.getString("imei");
            nfcIsRunning = data.getBoolean("nfcIsRunning");
        }

        unregisterBackgroundNFCReceiver();
        backgroundNFCReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Objects.equals(intent.getAction(), "BackgroundNFCAction")) {
                    Bundle data = intent.getExtras();
                    if (data != null) {
                        encryptedData = data.getString("SSCE_DATA");
                        encryptedSessionsKey = data.getString("encryptedSessionsKey");
                        encryptionPassword = data.getString("encryptionPasswordKey");
                        typeOfKey = data.getString("bluetoothMethod");
                        secretType = data.getInt("secretType");
                        imei = data.getString("imei");
                        nfcIsRunning = data.getBoolean("nfcIsRunning");
                    }
                    Utils.nfcIsRunning = true;
                    closeBackgroundNFCServiceTimer = 0;
                    Utils.closeBackgroundNFCServiceTimerIsActive = true;
                    if (timer == null) {
                        timer = new CloseBackgroundNfcServiceTickTimer(getApplicationContext());
                        timer.startTimer();
                    }
                }
            }
        };
        registerBackgroundNFCReceiver();

        if (timer == null) {
            timer = new CloseBackgroundNfcServiceTickTimer(getApplicationContext());
            timer.startTimer();
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // clearData also calls stopSelf; here the service is already being destroyed, and the call
        // mainly resets the shared Utils flags and the notification.
        clearData();
        unregisterBackgroundNFCReceiver();
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public BackgroundNFCService getServerInstance() {
            return BackgroundNFCService.this;
        }
    }

    /**
     * Matches only the action string that the receivers compare against.
     */
    private static IntentFilter backgroundNFCIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BackgroundNFCAction");

        return intentFilter;
    }

    public void registerBackgroundNFCReceiver() {
        backgroundNFCReceiverRegistered = true;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, backgroundNFCReceiver, backgroundNFCIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterBackgroundNFCReceiver() {
        if (backgroundNFCReceiverRegistered) {
            backgroundNFCReceiverRegistered = false;
            if (backgroundNFCReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the flag is already cleared, so the call is not retried.
                try {
                    unregisterReceiver(backgroundNFCReceiver);
                    backgroundNFCReceiver = null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    int notificationCounter = 0;

    /**
     * Runs from the timer thread and from onDestroy; clearing these Utils flags lets other
     * components, such as BackgroundService when it computes blockGestures, see that the NFC
     * session has ended.
     */
    public void clearData() {
        Utils.closeBackgroundNFCServiceTimerIsActive = false;
        Utils.backgroundLoggingInProgress = false;
        Utils.backgroundNFCServiceBinded = false;
        notificationCounter = 0;
        Utils.nfcIsRunning = false;
        Utils.blockGestures = false;
        boolean serviceEnabled = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, while the app is in the background, the MobileKeyService
            // notification is removed first and rebuilt 50 ms later on the main looper; on older
            // versions it is rebuilt at once on the calling thread.
            if (Utils.isInBackground()) {
                MobileKeyService.getInstance().removeNotification();
            }
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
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
     * On O and later this creates the low-importance channel and calls startForeground with id 1,
     * which puts the service in the foreground. On older versions it only posts a notification
     * tagged "loginNotification" with id 1 that opens MainActivity, without calling
     * startForeground.
     */
    public void createAnimatedNotification(String textContent) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon_animation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(Utils.CHANNEL_ID, Utils.CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(chan);
                Notification notification = new NotificationCompat.Builder(this, Utils.CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification_icon_animation)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(getResources().getString(R.string.service_notification_content_title))
                        .setContentText(textContent)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true)
                        .build();
                startForeground(1, notification);
            }
        } else {
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon_animation)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(getResources().getString(R.string.service_notification_content_title))
                    .setContentText(textContent)
                    .setOngoing(true)
                    .setAutoCancel(false);

            Intent resultIntent = new Intent(this, MainActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify("loginNotification", 1, builder.build());
            }
        }
    }

    private class CloseBackgroundNfcServiceTickTimer {
        Context con;
        BackgroundTimerThread myThread;

        CloseBackgroundNfcServiceTickTimer(Context context) {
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
                // The extras are read when the thread starts, so broadcasts that arrive later
                // update the fields but do not reach NFCService through this timer.
                Intent serviceIntent = new Intent(BackgroundNFCService.this, NFCService.class);
                serviceIntent.putExtra("SSCE_DATA", encryptedData);
                serviceIntent.putExtra("encryptedSessionsKey", encryptedSessionsKey);
                serviceIntent.putExtra("encryptionPasswordKey", encryptionPassword);
                serviceIntent.putExtra("bluetoothMethod", typeOfKey);
                serviceIntent.putExtra("secretType", secretType);
                serviceIntent.putExtra("imei", imei);
                serviceIntent.putExtra("nfcIsRunning", nfcIsRunning);
                // On O and later, NFCService is started with startForegroundService only when this
                // app has at least one active notification; otherwise it is not started at all.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) BackgroundNFCService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                        if (activeNotifications.length > 0) {
                            BackgroundNFCService.this.startForegroundService(serviceIntent);
                        }
                    }
                } else {
                    BackgroundNFCService.this.startService(serviceIntent);
                }

                // Count seconds and shut the service down once the timeout is reached or the timer is deactivated
                while (!isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Example with a limit of 5: with no broadcasts the count runs 1 to 5 and
                    // clearData runs on the fifth tick; a broadcast after tick 3 resets the count
                    // to 0, so shutdown comes five ticks after that broadcast.
                    if (Utils.closeBackgroundNFCServiceTimerIsActive) {
                        closeBackgroundNFCServiceTimer++;
                        if (closeBackgroundNFCServiceTimer >= Utils.backgroundNFCServiceTimer) {
                            clearData();
                            // interrupt sets this thread's own flag, so the while condition ends
                            // the loop after this pass, and the null timer lets the next bind
                            // start a new one.
                            interrupt();
                            timer = null;
                        }
                    } else {
                        // The flag was cleared elsewhere, for example by clearData during
                        // onDestroy, so the service shuts down on the next tick.
                        clearData();
                        interrupt();
                        timer = null;
                    }
                }
            }
        }
    }
}
