/*
 * Drives a home-screen widget that starts an unlock flow for a stored credential when tapped.
 * onUpdate draws every widget of this provider with its saved title and a click broadcast carrying
 * its widget id and no action; onReceive picks up that broadcast, reads the widget's credential
 * id, database id and type from shared preferences, and hands them to runWidgetBackgroundService.
 * That method checks the credential against the database and the phone's NFC, Bluetooth, location
 * and permission state, then either opens MainActivity through runMainActivityIntent or vibrates
 * and shows a toast. Static flags in Utils carry the outcome to the rest of the app, and onDeleted
 * removes a widget's saved preferences.
 */
package pl.renrevan.rogermobilekey2.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsAndroidHelper;

/**
 * Klasa RMK widget służy do wyświetlenia widgetu na ekranie Androida.
 * Klasa dziedziczy z {@link AppWidgetProvider}.
 */
public class RMKWidget extends AppWidgetProvider {

    Handler handler;
    /**
     * Vibration pattern in milliseconds, alternating wait and on times from a zero delay: three
     * 150 ms pulses with 150 ms gaps, about 900 ms in all; callers pass -1 as the repeat index, so
     * it plays once.
     */
    long[] pattern = { 0, 150, 150,  150,  150,  150,  150 };

    /**
     * Sets the given widget's text from its saved title, then redraws every widget of this
     * provider through onUpdate, which also reattaches their click intents.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        String widgetText = RMKWidgetActivity.loadTitlePref(context, appWidgetId);
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.rmkwidget);
        views.setTextViewText(R.id.widgetTextTextViewID, widgetText);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // onUpdate is an instance method, so a throwaway provider object is built to call it from
        // this static method.
        RMKWidget myWidget = new RMKWidget();
        Intent intent = new Intent(context, RMKWidget.class);
        myWidget.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetManager.getAppWidgetIds(new ComponentName(context, RMKWidget.class)));
    }

    /**
     * The appWidgetIds argument is not used: the ids are fetched again, so every call redraws all
     * widgets of this provider, including the calls from onReceive that pass a single id.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them

        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, RMKWidget.class));

        for (int appWidgetId : ids) {
            // Mode 0 is Context.MODE_PRIVATE; this file holds each widget's entries under keys
            // suffixed with its id, such as the title under appwidget_ followed by the id.
            SharedPreferences sharedPreferences = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0);
            String credentialid = sharedPreferences.getString("appwidget_credentialid" + appWidgetId, null);

            String text = sharedPreferences.getString("appwidget_" + appWidgetId, null);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.rmkwidget);
            // The text comes from the saved title; a widget with no saved title gets a null text.
            views.setTextViewText(R.id.widgetTextTextViewID, text);
            Intent intent = new Intent(context, RMKWidget.class);
            // onReceive reads this id extra back, and leaving the intent without an action is how
            // onReceive tells a tap from the system's widget broadcasts.
            intent.putExtra("appWidgetId",appWidgetId);

            PendingIntent pendingIntent;
            // Using the widget id as the request code gives each widget its own PendingIntent;
            // extras do not count when the system matches existing PendingIntents, so with one
            // shared code every widget would send the first id. From API 31 a mutability flag is
            // required, so the intent is made immutable there.
            if (Build.VERSION.SDK_INT >= 31) {
                pendingIntent = PendingIntent.getBroadcast(
                        context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(
                        context, appWidgetId, intent, 0);
            }


            // A tap on the view with id Widget sends the broadcast built above.
            views.setOnClickPendingIntent(R.id.Widget, pendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Runs when the first widget of this provider is placed and pushes the bare layout, with no
     * text or click intent, to all of them; onUpdate supplies those.
     */
    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, RMKWidget.class);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.rmkwidget);

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        // For each removed widget the title is deleted first; the credential id, database id,
        // title and type entries are removed only when Utils.isEmptyString rejects the stored
        // credential id, so a widget without a credential keeps its other entries.
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            RMKWidgetActivity.deleteTitlePref(context, appWidgetIds[i]);

            SharedPreferences sharedPreferences = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0);
            String credentialid = sharedPreferences.getString("appwidget_credentialid" + appWidgetIds[i], null);
            String credentialType = sharedPreferences.getString("appwidget_credential_type" + appWidgetIds[i], null);
            if (!Utils.isEmptyString(credentialid)) {
                RMKWidgetActivity.deleteCredentialIDPref(context, appWidgetIds[i]);
                RMKWidgetActivity.deleteCredentialDBIDPref(context, appWidgetIds[i]);
                RMKWidgetActivity.deleteTitlePref(context, appWidgetIds[i]);
                RMKWidgetActivity.deleteCredentialTypePref(context, appWidgetIds[i]);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // AppWidgetProvider dispatches the standard widget actions to onUpdate, onDeleted,
        // onEnabled and onDisabled; for the action-less tap broadcast it does nothing, so the tap
        // is handled below.
        super.onReceive(context, intent);

        handler = new Handler();
        // Widget click broadcasts carry no action
        if (intent.getAction() == null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // A missing id falls back to INVALID_APPWIDGET_ID; no entries exist under that
                // suffix, so the strings below are null, findKeyIndex returns -1 for the null
                // credential id and the user gets the credential-not-defined toast.
                int appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

                SharedPreferences sharedPreferences = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0);
                String credentialid = sharedPreferences.getString("appwidget_credentialid" + appWidgetId, null);

                String credentialdbid = sharedPreferences.getString("appwidget_credentialdbid" + appWidgetId, null);
                String credentialType = sharedPreferences.getString("appwidget_credential_type" + appWidgetId, null);
                String text = sharedPreferences.getString("appwidget_" + appWidgetId, null);

                // Open activity
                DBHelper dbHelper = new DBHelper(context);
                // Broadcast receivers run on the main thread, so the database reads and checks
                // below hold it until they finish.
                runWidgetBackgroundService(dbHelper, context, credentialType, credentialid, credentialdbid);

                // The widget keeps its name and its click
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Redraws the widgets right after the tap so the title and click intent are bound
                // again.
                onUpdate(context, appWidgetManager, new int[]{appWidgetId});

                // Update state again after a short delay
                try {
                    // Blocks for 200 ms before a second redraw; an interrupt only cuts the wait
                    // short and is logged.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                appWidgetManager = AppWidgetManager.getInstance(context);
                onUpdate(context, appWidgetManager, new int[]{appWidgetId});
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Linear search for the first key whose fuse4 equals pindexString; returns its index, or -1
     * when none match. Example: fuse4 values "3", "7", "7" searched for "7" give 1. A null
     * pindexString matches nothing, while every key must have a non-null fuse4 for equals to be
     * called on it.
     */
    public int findKeyIndex(ArrayList<Key> messageArrayList, String pindexString) {

        for (int i = 0; i < messageArrayList.size(); i++) {
            if (messageArrayList.get(i).fuse4.equals(pindexString)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Validates the credential and the device state and either launches MainActivity or reports
     * why not; runDefaultKey and runFromSensor are set to true on every path, before any check.
     */
    public void runWidgetBackgroundService(DBHelper dbHelper, Context context, String credentialType, String credentialid, String credentialdbid) {
        boolean service = true;
        Utils.runDefaultKey = true;
        Utils.runFromSensor = true;

        // pindexDBs and messageArrayList are read with the same index, so the not-deleted ids must
        // come back in the same order and number as the keys; a shorter id list makes get(index)
        // throw.
        ArrayList<String> pindexDBs = dbHelper.getNotDeletedIDs();
        ArrayList<String> pindexDBsDeleted = dbHelper.getAllDeletedIDs();
        ArrayList<Key> messageArrayList = dbHelper.getAllKeys();
        ArrayList<Key> messageArrayListDeleted = dbHelper.getAllDeletedKeys();

        /// jeżeli wybrano kartę która została usunięta, usługa nie zostanie uruchomiona
        for (int i = 0; i < pindexDBsDeleted.size(); i++) {

            // The index does not depend on i, so the loop sets service to false when the
            // credential is found among the deleted keys at a position below the number of deleted
            // ids and its database id is "-1". Example: deleted fuse4 values "3", "9", two deleted
            // ids and credential "9" give 1, which matches at i = 1. credentialdbid must be
            // non-null whenever such a match occurs; an empty deleted list skips the check.
            int indexDeleted = findKeyIndex(messageArrayListDeleted, credentialid);

            if (indexDeleted == i && credentialdbid.equals("-1")) {
                service = false;
                break;
            }
        }

        // A blocked or unknown credential goes to the credential-not-defined toast at the end.
        if (service && findKeyIndex(messageArrayList, credentialid) != -1) {
            if (messageArrayList.size() > 0) {
                int index = findKeyIndex(messageArrayList, credentialid);

                // credential is the database id handed to MainActivity, and index is the key's
                // position in the key list.
                String credential = pindexDBs.get(index);
                String typeOfKeyGlobal = messageArrayList.get(index).typeOfKey;

                // If the type saved with the widget no longer matches the key's type, the method
                // ends with no launch and no message.
                if (typeOfKeyGlobal.equals(credentialType)) {
                    // permission was granted
                    if (Utils.checkPermissions(context)) {

                        // The vibrator may be null; each vibrate call below checks for that.
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                        // Keys whose type is one of these six Bluetooth names go to the BLE branch
                        // at the end; all others are split by HCE, ADL2 and QR below, and a type
                        // matching none of those does nothing.
                        if (!(messageArrayList.get(index).typeOfKey.equals(context.getResources().getString(R.string.BLE))
                                || messageArrayList.get(index).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodHighSecurity))
                                || messageArrayList.get(index).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodLowSecurity))
                                || messageArrayList.get(index).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodHighSecurityNew))
                                || messageArrayList.get(index).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodLowSecurityNew))
                                || messageArrayList.get(index).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodMacNew))
                        )) {
                            // Any type containing the HCE string takes the NFC path.
                            if (messageArrayList.get(index).typeOfKey.contains(context.getResources().getString(R.string.HCE))
                                    || messageArrayList.get(index).typeOfKey.equals(context.getResources().getString(R.string.HCE) + " " + context.getResources().getString(R.string.refBluetoothMethodLowSecurity))
                                    || messageArrayList.get(index).typeOfKey.equals(context.getResources().getString(R.string.HCE) + " " + context.getResources().getString(R.string.refBluetoothMethodLowSecurityNew))) {
                                // nfc

                                // If NFC is turned off Automation will not Run
                                if (!UtilsAndroidHelper.isNfcEnabled(context)) {
                                    // With NFC off, the gesture block is lifted, the phone
                                    // vibrates and a toast explains why nothing runs.
                                    Utils.blockGestures = false;
                                    if (vibrator != null) {
                                        vibrator.vibrate(pattern, -1);
                                    }
                                    // Toasts are posted to the main looper so they show whichever
                                    // thread runs this code.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, context.getResources().getString(R.string.backgroundNFCServiceNFCTurnedOff), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else if (!UtilsAndroidHelper.isBeamEnabled(context)) {
                                    // isBeamEnabled always reports true on API 29 and above, so
                                    // this case only arises on older systems.
                                    Utils.blockGestures = false;
                                    if (vibrator != null) {
                                        vibrator.vibrate(pattern, -1);
                                    }
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, context.getResources().getString(R.string.backgroundNFCServiceBeamTurnedOff), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    // If NFC is turned on & NDD is turned on run Automation
                                    if (UtilsAndroidHelper.isNfcAvailable(context)) {
                                        if (UtilsAndroidHelper.isNfcEnabled(context) && UtilsAndroidHelper.isBeamEnabled(context)) {
                                            // nfc is supported and automation will run using NFC
                                            if (!Utils.nfcIsRunning) {
                                                // nfcIsRunning is set before the launch, so further
                                                // taps skip it until other code clears the flag.
                                                Utils.nfcIsRunning = true;
                                                Utils.blockGestures = false;
                                                Utils.runActivityFromWidget = true;
                                                runMainActivityIntent(context, index, credential, typeOfKeyGlobal);
                                            }
                                        }
                                    } else {
                                        Utils.blockGestures = false;
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, context.getString(R.string.nfcnosupport), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            } else if (messageArrayList.get(index).typeOfKey.equals(context.getResources().getString(R.string.refBluetoothMethodADL2))) {
                                // ADL2 keys pass the same chain as the BLE branch: BLE support,
                                // then Bluetooth on, then the GPS provider on, and only then the
                                // launch; each failure toasts, and all but the unsupported case
                                // also vibrate.
                                if (UtilsAndroidHelper.supportsBle(context)) {
                                    // ble automation will run here if isBleEnabled
                                    if (UtilsAndroidHelper.isBleEnabled()) {
                                        // Only the GPS location provider is checked; other
                                        // providers being on does not count.
                                        if(UtilsAndroidHelper.isLocationEnabled(context)){
                                            Utils.blockGestures = false;
                                            Utils.runActivityFromWidget = true;
                                            runMainActivityIntent(context, index, credential, typeOfKeyGlobal);
                                        } else {
                                            // If location is turned off Automation will not Run
                                            Utils.blockGestures = false;
                                            if (vibrator != null) {
                                                vibrator.vibrate(pattern, -1);
                                            }
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(context, context.getResources().getString(R.string.backgroundBLEServiceLocationTurnedOff), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    } else {
                                        Utils.blockGestures = false;
                                        if (vibrator != null) {
                                            vibrator.vibrate(pattern, -1);
                                        }
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, context.getResources().getString(R.string.backgroundBLEServiceBLETurnedOff), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } else {
                                    Utils.blockGestures = false;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, context.getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else if (messageArrayList.get(index).typeOfKey.equals(context.getResources().getString(R.string.QR))) {
                                // QR keys launch with no hardware checks.
                                Utils.blockGestures = false;
                                Utils.runActivityFromWidget = true;
                                runMainActivityIntent(context, index, credential, typeOfKeyGlobal);
                            }
                        } else {
                            // ble

                            if (UtilsAndroidHelper.supportsBle(context)) {
                                // ble automation will run here if isBleEnabled
                                if (UtilsAndroidHelper.isBleEnabled()) {
                                    // Same checks as the ADL2 path above: Bluetooth must be on and
                                    // the GPS provider enabled before the launch.
                                    if(UtilsAndroidHelper.isLocationEnabled(context)){
                                        Utils.blockGestures = false;
                                        Utils.runActivityFromWidget = true;
                                        runMainActivityIntent(context, index, credential, typeOfKeyGlobal);
                                    } else {
                                        // If location is turned off Automation will not Run
                                        Utils.blockGestures = false;
                                        if (vibrator != null) {
                                            vibrator.vibrate(pattern, -1);
                                        }
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, context.getResources().getString(R.string.backgroundBLEServiceLocationTurnedOff), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } else {
                                    Utils.blockGestures = false;
                                    if (vibrator != null) {
                                        vibrator.vibrate(pattern, -1);
                                    }
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, context.getResources().getString(R.string.backgroundBLEServiceBLETurnedOff), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                // Without BLE support there is no vibration, only a short toast.
                                Utils.blockGestures = false;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, context.getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // permission isn't grant
                        Utils.showRequestPermissionWindow(context);
                    }
                }
            }
        } else {
            // Reached when the credential is marked deleted or is not among the keys.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.credentialNotDefined), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Starts MainActivity with the chosen key's list position, its database id, its type and a
     * fixed marker extra. FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
     * non-activity context such as a receiver, and together with FLAG_ACTIVITY_MULTIPLE_TASK each
     * launch gets a new task.
     */
    public void runMainActivityIntent(Context context, int position, String credentialID, String credentialType) {
        Intent service = new Intent(context, MainActivity.class);
        service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        service.putExtra("runActivityFromWidgetExtra", "runActivityFromWidgetExtra");
        service.putExtra("position", position);
        service.putExtra("credentialID", credentialID);
        service.putExtra("credentialType", credentialType);
        context.startActivity(service);
    }
}
