/*
 * Emulates a contactless card through Android host card emulation. A key's encrypted payload and
 * session key land in static fields in one of two ways: onCreate copies them from the default key
 * in the database when Utils.nfcIsRunning is already set, and onStartCommand copies them from the
 * starting intent's extras. sendDataThroughNFC then decrypts the session key and builds one
 * responder, either a SimpleSmartCardEmulatorNFC or a RogerStandardAuthNFC, chosen by the key type
 * and the global preference. processCommandApdu passes each reader command to that responder and
 * broadcasts progress; on the DONE command it broadcasts a close request and tears the service
 * down, and onDestroy clears the shared fields.
 */
package pl.renrevan.rogermobilekey2.services;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.model.DisplayToast;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.ssce.RogerStandardAuthNFC;
import pl.renrevan.rogermobilekey2.ssce.SimpleSmartCardEmulatorNFC;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;
import pl.renrevan.rogermobilekey2.utils.UtilsStringHelper;

public class NFCService extends HostApduService {
    /**
     * Extra key under which updateProgressNfcBroadcast sends the number of commands answered so
     * far.
     */
    public static final String COUNTER = "counter";
    /**
     * Extra key, always set to true, in the broadcast sent once the DONE command arrives.
     */
    public static final String CLOSE = "close";

    /**
     * Session inputs shared through static state: onCreate or onStartCommand writes them,
     * sendDataThroughNFC and processCommandApdu read them, and onDestroy resets them to empty
     * strings. Later code calls equals and startsWith on them, so the starting intent must carry
     * every string extra.
     */
    public static String SSCE_DATA = "", encryptedSessionsKey = "", encryptionPassword = "", bluetoothMethod = "", imei = "";
    /**
     * 0 decrypts with a device identifier and 1 with the guidKey preference. onDestroy sets -1.
     */
    public static int secretType;

    /**
     * Set to the running service in onCreate and returned by getInstance.
     */
    public static NFCService instance;

    /**
     * Session key produced by sendDataThroughNFC and handed to whichever responder it builds.
     */
    String decryptedSessionsKey = "";

    /**
     * Responder used when the global preference is one of the high-security methods; it receives
     * the payload still encrypted.
     */
    SimpleSmartCardEmulatorNFC ssce;
    /**
     * Responder built from the decrypted payload for every other case.
     */
    RogerStandardAuthNFC rogerStandardAuthNFC;

    Handler doneResponseHandler;

    /**
     * Commands answered in the current exchange, excluding DONE. DONE and onDeactivated reset it
     * to zero.
     */
    int counter = 0;
    /**
     * Goes up on each onCreate and back to zero in onDestroy, so the foreground promotion runs
     * only on the first creation after a teardown.
     */
    int notificationCounter=0;

    /**
     * Gate for processCommandApdu: while false, every command gets a null reply.
     */
    boolean nfcIsRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("processCommandApdu", "onCreate");

        notificationCounter++;

        instance = this;

        if(notificationCounter==1) {

            if (Utils.isInBackground()) {

                BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon_animation);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        StatusBarNotification[] barNotifications = notificationManager.getActiveNotifications();
                        // Looks for the active notification with id 1. When NFC mode is on, it
                        // cancels the one tagged loginNotification with that id and reuses the
                        // found notification to run this service in the foreground.
                        for (StatusBarNotification barNotification : barNotifications) {
                            if (barNotification.getId() == 1) {
                                if (Utils.nfcIsRunning) {
                                    notificationManager.cancel("loginNotification", 1);
                                    startForeground(1, barNotification.getNotification());
                                }
                            }
                        }
                    }
                }
            }
        }
        Log.e("processCommandApdu", String.valueOf(Utils.nfcIsRunning));
        // With NFC mode already on, the session is restored from the database instead of waiting
        // for intent extras.
        if(Utils.nfcIsRunning){
            DBHelper dbHelper = new DBHelper(this);
            ArrayList<Key> allKeys = dbHelper.getAllKeys();
            if(allKeys.size()>0) {
                // Each key with defaultKey == 1 overwrites the static fields and rebuilds the
                // responder, so with several default keys the last one in list order wins.
                for (int i = 0; i < allKeys.size(); i++) {
                    if (allKeys.get(i).defaultKey == 1) {
                        SSCE_DATA = allKeys.get(i).encryptedData;
                        encryptedSessionsKey = allKeys.get(i).encryptedSessionsKey;
                        encryptionPassword = allKeys.get(i).encryptionPassword;
                        bluetoothMethod = allKeys.get(i).typeOfKey;
                        secretType = allKeys.get(i).secretType;
                        imei = allKeys.get(i).imei;
                        nfcIsRunning = true;

                        sendDataThroughNFC();
                    }
                }
            }
        }

        IntentFilter intf = new IntentFilter();
        intf.addAction(Utils.CLOSE_NFC_NOTIFICATION_ACTION);

        registerCloseNotificationReceiver(intf);

    }

    public static NFCService getInstance() {
        return instance;
    }

    /**
     * Keeps registerReceiver and unregisterReceiver paired: a repeat register is skipped, and
     * unregister runs only after a register.
     */
    boolean notificationReceiverRegistered=false;
    BroadcastReceiver closeNotificationReceiver;

    public void registerCloseNotificationReceiver(IntentFilter intentFilter){
        if(!notificationReceiverRegistered) {
            notificationReceiverRegistered = true;
            registerReceiver(closeNotificationReceiver, intentFilter);
        }
    }

    public void unregisterCloseNotificationReceiver(){
        if(notificationReceiverRegistered) {
            notificationReceiverRegistered = false;
            if (closeNotificationReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver it does not
                // know. Catching it lets onDestroy go on to stopSelf.
                try {
                    unregisterReceiver(closeNotificationReceiver);
                    closeNotificationReceiver=null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Log.e("processCommandApdu", "onStartCommand");

        // A sticky restart delivers a null intent, and then nothing is reloaded or rebuilt.
        if(intent!=null) {
            Bundle extras = intent.getExtras();
            // Without extras the responder is still rebuilt, using whatever the static fields
            // already hold.
            if (extras != null) {
                SSCE_DATA = extras.getString("SSCE_DATA");
                encryptedSessionsKey = extras.getString("encryptedSessionsKey");
                encryptionPassword = extras.getString("encryptionPasswordKey");
                bluetoothMethod = extras.getString("bluetoothMethod");
                secretType = extras.getInt("secretType");
                imei = extras.getString("imei");
                // An absent extra reads as false, which leaves processCommandApdu answering null.
                nfcIsRunning = extras.getBoolean("nfcIsRunning");
            }

            sendDataThroughNFC();
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public void sendDataThroughNFC(){
        // Builds the 16-byte key used for REKS= payloads by narrowing each char to a byte. The
        // helper's result must be at most 16 chars; a shorter one leaves trailing zero bytes. For
        // example 'A' becomes 65, any whitespace becomes 32, and U+0142 keeps only its low byte,
        // 0x42.
        String sessionsKey = UtilsStringHelper.StringRightTrimWithEmptySpace(NFCService.encryptionPassword,16);
        byte[] key = new byte[16];
        for (int i = 0; i < sessionsKey.toCharArray().length; i++) {
            char ch = sessionsKey.toCharArray()[i];
            if (Character.isWhitespace(ch)) {
                key[i] = (byte) 32;
            } else {
                key[i] = (byte)sessionsKey.toCharArray()[i];
            }
        }

        // Chooses the session-key secret. With secretType 0 and an empty imei it uses
        // Build.SERIAL, or ANDROID_ID when that reads "unknown". With 0 and an imei it uses the
        // imei, and with 1 the guidKey preference. Any other value leaves decryptedSessionsKey as
        // the previous call set it.
        if(NFCService.secretType==0){
            if(Utils.isEmptyString(imei)) {
                String id;
                if(!Objects.equals(Build.SERIAL, "unknown")){
                    id=Build.SERIAL;
                } else {
                    id= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                }

                decryptedSessionsKey= Utils.decryptData(id, encryptedSessionsKey);
            } else {
                decryptedSessionsKey= Utils.decryptData(imei, encryptedSessionsKey);
            }
        } else if(NFCService.secretType==1){
            decryptedSessionsKey= Utils.decryptData(UtilsApplicationHelper.getPref("guidKey",getApplicationContext()), encryptedSessionsKey);
        }


        String bluetoothMethodPref = Utils.getBluetoothMethod();

        // For these five key types the global preference picks the responder; any other key type
        // always gets RogerStandardAuthNFC.
        if (bluetoothMethod.equals(getResources().getString(R.string.BLE))
                || bluetoothMethod.equals(getResources().getString(R.string.refBluetoothMethodHighSecurity))
                || bluetoothMethod.equals(getResources().getString(R.string.refBluetoothMethodHighSecurityNew))
                || bluetoothMethod.equals(getApplicationContext().getResources().getString(R.string.NFC))
                || bluetoothMethod.equals(getApplicationContext().getResources().getString(R.string.HCE))) {

            // The high-security path stores SSCE_DATA undecrypted, wrapped by addPseudoTlv, as the
            // content of card file 0x3F00.
            if(bluetoothMethodPref.equals(getResources().getString(R.string.refBluetoothMethodHighSecurity))
                    || bluetoothMethodPref.equals(getResources().getString(R.string.refBluetoothMethodHighSecurityNew))) {

                ssce = new SimpleSmartCardEmulatorNFC(new ArrayList<>(), decryptedSessionsKey);
                ssce.cardFiles.add(new SimpleSmartCardEmulatorNFC.CardFile(0x3F00, SimpleSmartCardEmulatorNFC.addPseudoTlv(NFCService.SSCE_DATA)));
            } else {
                // Payload decryption follows the session-key choice, with two differences. A
                // payload starting with REKS= is always decoded with the 16-byte key, and any
                // secretType other than 0, including 2 or -1, falls to the guidKey preference.
                String data;
                if (secretType == 0) {
                    if (Utils.isEmptyString(imei)) {
                        String id;
                        if(!Objects.equals(Build.SERIAL, "unknown")){
                            id=Build.SERIAL;
                        } else {
                            id=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                        if (SSCE_DATA.startsWith("REKS=")) {
                            data = Utils.substringFromDecryptedData(SSCE_DATA, key);
                        } else {
                            data = Utils.decryptData(id, SSCE_DATA);
                        }
                    } else {
                        if (SSCE_DATA.startsWith("REKS=")) {
                            data = Utils.substringFromDecryptedData(SSCE_DATA, key);
                        } else {
                            data = Utils.decryptData(imei, SSCE_DATA);
                        }
                    }
                } else {
                    if (SSCE_DATA.startsWith("REKS=")) {
                        data = Utils.substringFromDecryptedData(SSCE_DATA, key);
                    } else {
                        data = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), SSCE_DATA);
                    }
                }

                rogerStandardAuthNFC = new RogerStandardAuthNFC(data, decryptedSessionsKey);
            }

        } else {
            // Same payload decryption as the branch above, for key types outside the five listed.
            String data;
            if (secretType == 0) {
                if (Utils.isEmptyString(imei)) {
                    String id;
                    if(!Objects.equals(Build.SERIAL, "unknown")){
                        id=Build.SERIAL;
                    } else {
                        id=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                    if (SSCE_DATA.startsWith("REKS=")) {
                        data = Utils.substringFromDecryptedData(SSCE_DATA, key);
                    } else {
                        data = Utils.decryptData(id, SSCE_DATA);
                    }
                } else {
                    if (SSCE_DATA.startsWith("REKS=")) {
                        data = Utils.substringFromDecryptedData(SSCE_DATA, key);
                    } else {
                        data = Utils.decryptData(imei, SSCE_DATA);
                    }
                }
            } else {
                if (SSCE_DATA.startsWith("REKS=")) {
                    data = Utils.substringFromDecryptedData(SSCE_DATA, key);
                } else {
                    data = Utils.decryptData(UtilsApplicationHelper.getPref("guidKey", getApplicationContext()), SSCE_DATA);
                }
            }

            rogerStandardAuthNFC = new RogerStandardAuthNFC(data, decryptedSessionsKey);
        }


    }

    @Override
    public byte[] processCommandApdu(byte[] bytes, Bundle extras) {
        Log.e("Bytes received", "<<" + apduLength(bytes));

        String bluetoothMethodPref = Utils.getBluetoothMethod();

        // Until a session is loaded, the reader receives a null reply to every command.
        if(nfcIsRunning) {
            // ASCII "DONE"
            byte[] doneMessage = {68,79,78,69};

            if (bluetoothMethod.equals(getResources().getString(R.string.BLE))
                    || bluetoothMethod.equals(getResources().getString(R.string.refBluetoothMethodHighSecurity))
                    || bluetoothMethod.equals(getResources().getString(R.string.refBluetoothMethodHighSecurityNew))
                    || bluetoothMethod.equals(getApplicationContext().getResources().getString(R.string.NFC))
                    || bluetoothMethod.equals(getApplicationContext().getResources().getString(R.string.HCE))) {

                // Any preference except the two low-security values routes commands to ssce. Any
                // exception is answered with the ERR_NO_PRECISE_DIAGNOSTICS status bytes instead
                // of propagating.
                if(!bluetoothMethodPref.equals(getApplicationContext().getResources().getString(R.string.refBluetoothMethodLowSecurity))
                        && !bluetoothMethodPref.equals(getApplicationContext().getResources().getString(R.string.refBluetoothMethodLowSecurityNew))) {

                    try {

                        // The command reaches the responder before the DONE check, so DONE gets a
                        // reply too, computed before the teardown.
                        SimpleSmartCardEmulatorNFC.Result result = ssce.processApdu(bytes);

                        // Matches only an exact four-byte command. The done path clears the
                        // background-close timer flag, zeroes the counter, posts the toast on the
                        // main looper and broadcasts the finish action. It then calls onDestroy,
                        // which wipes the session, while the reply already computed is still
                        // returned.
                        if (Arrays.equals(bytes, doneMessage)) {
                            Utils.closeBackgroundNFCServiceTimerIsActive=false;
                            counter = 0;
                            doneResponseHandler = new Handler(Looper.getMainLooper());
                            doneResponseHandler.post(new DisplayToast(this, getApplicationContext().getResources().getString(R.string.done)));
                            closeNfcBroadcast(Utils.NFC_FINISH_ACTIVITY);
                            onDestroy();
                        } else {
                            // For example, the third non-DONE command of an exchange broadcasts
                            // counter 3.
                            counter++;
                            updateProgressNfcBroadcast(Utils.NFC_BROADCAST_ACTION);
                        }

                        Log.e("Bytes sent", ">>" + apduLength(result.getApduBytes()));

                        return result.getApduBytes();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("processCommandApdu", "2");

                        return SimpleSmartCardEmulatorNFC.Status.ERR_NO_PRECISE_DIAGNOSTICS.getBytes();
                    }
                } else {

                    // With no responder built, the code falls through to the null return below.
                    if (rogerStandardAuthNFC != null) {
                        RogerStandardAuthNFC.Result result = rogerStandardAuthNFC.processApdu(bytes);

                        if (Arrays.equals(bytes, doneMessage)) {
                            Utils.closeBackgroundNFCServiceTimerIsActive=false;
                            counter = 0;
                            doneResponseHandler = new Handler(Looper.getMainLooper());
                            doneResponseHandler.post(new DisplayToast(this, getApplicationContext().getResources().getString(R.string.done)));
                            closeNfcBroadcast(Utils.NFC_FINISH_ACTIVITY);
                            onDestroy();
                        } else {
                            counter++;
                            updateProgressNfcBroadcast(Utils.NFC_BROADCAST_ACTION);
                        }

                        Log.e("Bytes sent", ">>" + apduLength(result.getApduBytes()));
                        return result.getApduBytes();
                    } else {
                        Log.e("Bytes sent", ">>" + Utils.bytesToHex(new byte[0]));
                        Log.e("processCommandApdu", "1");
                    }
                }


            } else {

                // Key types outside the five always use RogerStandardAuthNFC, whatever the
                // preference.
                if (rogerStandardAuthNFC != null) {
                    RogerStandardAuthNFC.Result result = rogerStandardAuthNFC.processApdu(bytes);

                    if (Arrays.equals(bytes, doneMessage)) {
                        Utils.closeBackgroundNFCServiceTimerIsActive=false;
                        counter = 0;
                        doneResponseHandler = new Handler(Looper.getMainLooper());
                        doneResponseHandler.post(new DisplayToast(this, getApplicationContext().getResources().getString(R.string.done)));
                        closeNfcBroadcast(Utils.NFC_FINISH_ACTIVITY);
                        onDestroy();
                    } else {
                        counter++;
                        updateProgressNfcBroadcast(Utils.NFC_BROADCAST_ACTION);
                    }

                    Log.e("Bytes sent", ">>" + apduLength(result.getApduBytes()));
                    return result.getApduBytes();
                } else {
                    Log.e("Bytes sent", ">>" + Utils.bytesToHex(new byte[0]));
                    Log.e("processCommandApdu", "1");
                }
            }

            // A null return sends no reply now; HostApduService expects sendResponseApdu later in
            // that case.
            return null;
        } else {
            Log.e("processCommandApdu", "3");

            return null;
        }
    }

    @Override
    public void onDeactivated(int reason) {
        // Called when the reader link is lost or another AID is selected. Only the counter is
        // reset, so the next exchange's progress starts again from 1 while the keys and responder
        // are kept.
        this.counter = 0;
    }

    @Override
    public void onDestroy() {
        // Clears the static session fields that other code reads; secretType -1 matches no
        // session-key branch.
        this.ssce = null;
        this.secretType = -1;
        this.SSCE_DATA = "";
        this.encryptedSessionsKey = "";
        this.bluetoothMethod = "";
        this.encryptionPassword = "";
        this.imei = "";
        this.nfcIsRunning = false;
        this.rogerStandardAuthNFC=null;
        this.notificationCounter=0;

        unregisterCloseNotificationReceiver();
        // Clearing the global flag stops a later onCreate from reloading the default key from the
        // database.
        Utils.nfcIsRunning = false;

        this.stopSelf();

        super.onDestroy();
    }

    /**
     * Counts null as zero, so a 5-byte command logs "5 bytes" and a null reply logs "0 bytes".
     */
    private static String apduLength(byte[] apdu) {
        return (apdu == null ? 0 : apdu.length) + " bytes";
    }

    /**
     * Broadcasts the given action with CLOSE set to true. processCommandApdu sends it only on
     * DONE.
     */
    private void closeNfcBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(CLOSE, true);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts the current counter value, sent after every non-DONE command.
     */
    private void updateProgressNfcBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(COUNTER, counter);
        sendBroadcast(intent);
    }

}
