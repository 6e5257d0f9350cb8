/*
 * Drives the NFC unlock session for one stored key. onCreate reads the key data passed in the
 * launching intent, loads the key's values from the database and checks its validity window. Each
 * onResume refreshes the session timestamp and calls startNfcProcess, which checks that NFC and
 * Beam are on (offering dialogs that open the system settings) and then startNFC hands the key
 * data to NFCService and starts a one-second tick thread. Two receivers handle the service's
 * broadcasts, either updating the memo text or closing the screen. While paused, reader mode is
 * enabled and discovered tags go to an IsoDepTransceiver on its own thread; onStart disables
 * reader mode again.
 */
package pl.renrevan.rogermobilekey2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.services.IsoDepTransceiver;
import pl.renrevan.rogermobilekey2.services.NFCService;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsAndroidHelper;

/**
 * Implements both callbacks so tags found in reader mode are handled here and the transceiver's
 * replies and errors come back here.
 */
public class KeyNdefActivity extends AppCompatActivity implements IsoDepTransceiver.OnMessageReceived,NfcAdapter.ReaderCallback  {

    private NfcAdapter nfcAdapter;
    private int mTimer = 0;
    /**
     * Set in onCreate and returned by getInstance, so it points at the most recently created
     * instance of this screen.
     */
    public static KeyNdefActivity instance;
    private Snackbar snackbar;
    DBHelper database;
    int keyID;
    TextView mtvKeyName,mtvKeyMemo;
    /**
     * Seconds counted by the tick thread while the session is active; broadcasts and settings
     * results reset it to 0, and reaching Utils.keyNfcActivityTimer closes the screen.
     */
    int closeKeyNfcActivityTimer =0;
    /**
     * Written on the UI thread and read by the tick thread once per second; when the thread sees
     * false it stops itself and clears timer.
     */
    boolean closeKeyNfcActivityTimerIsActive;
    String encryptedDataFromMainActivity = "";
    String encryptedSessionsKeyFromMainActivity = "";
    String encryptionPasswordFromMainActivity = "";
    String keyNameFromMainActivity = "";
    String bluetoothMethodFromMainActivity = "";
    int secretTypeFromMainActivity = 0;
    String imeiFromMainActivity ="";
    /**
     * tappedOnListView comes from the extras and picks the path in startNfcProcess and
     * closeNFCActivity; navigateFromSettings keeps onPause from finishing while a settings screen
     * is open; receiversRegistered guards unregistering; onBackPressed tells onPause that the user
     * left by the back button.
     */
    boolean tappedOnListView = false, navigateFromSettings = false, receiversRegistered = false ,onBackPressed = false;
    /**
     * Null means no tick thread is running; the thread sets it back to null when it stops, so the
     * next startNFC can create a new one.
     */
    CloseKeyNfcActivityTickTimer timer;


    /**
     * Closes the screen when the service broadcasts the CLOSE extra as true; the counter is zeroed
     * first.
     */
    private BroadcastReceiver closeNfcActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras are ignored, as in the update receiver below.
            if (intent.getExtras() != null) {
                boolean close = intent.getBooleanExtra(NFCService.CLOSE,false);
                if (close) {
                    closeKeyNfcActivityTimer = 0;
                    closeNFCActivity();
                }
            }
        }
    };

    /**
     * Rewrites the memo line as the logging text followed by one dot per count from the service.
     */
    private BroadcastReceiver updateNfcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                int counter = intent.getIntExtra(NFCService.COUNTER,0);
                int counterPing = intent.getIntExtra(NFCService.COUNTER,0);
                if(counter == counterPing) {
                    String dots = "";
                    // The memo is reset before currentText is read, so currentText is always the
                    // bare logging text and dots from the previous broadcast never pile up.
                    mtvKeyMemo.setText(getApplicationContext().getResources().getString(R.string.logging));
                    // Count 0 gives an empty array, the loop is skipped and the memo becomes the
                    // logging text plus a space.
                    String[] dotsArray = new String[counter];
                    String currentText = String.valueOf(mtvKeyMemo.getText());
                    for (int i = 0; i < counter; i++) {
                        // The first step from the service (count 1) restarts the inactivity
                        // countdown.
                        if(counter == 1)
                            closeKeyNfcActivityTimer = 0;

                        dotsArray[i] = ". ";
                        // Example for count 3: Arrays.toString gives "[. , . , . ]", and removing
                        // brackets and commas leaves three dots separated by double spaces.
                        dots = Arrays.toString(dotsArray).replace("[", "").replace("]", "").replace(",", "");
                    }
                    mtvKeyMemo.setText(currentText + " " + dots);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTimer = 0;
        Utils.centerActionBar(this,getSupportActionBar(), true,R.string.title_activity_key_ndef);
        setContentView(R.layout.activity_key_ndef);
        // Published before anything else can call getInstance.
        instance = this;
        mtvKeyName = findViewById(R.id.tvNfcKeyName);
        mtvKeyMemo = findViewById(R.id.tvNfcKeyMemo);
        Utils.nfcIsRunning = true;
        // Null on devices without NFC hardware; onStart and onPause check for this before using
        // it.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        database = new DBHelper(this);

        // -------------------------------------------------------------------------------------------------
        // get extras from MainActivity
        // -------------------------------------------------------------------------------------------------
        Bundle b = getIntent().getExtras();
        // Without extras the fields keep their defaults: empty strings, keyID 0 and
        // tappedOnListView false.
        if (b != null) {
            bluetoothMethodFromMainActivity = b.getString("bluetoothMethod");
            encryptedDataFromMainActivity = b.getString("keyEncryptedData");
            encryptedSessionsKeyFromMainActivity = b.getString("keyEncryptedSessionsKey");
            encryptionPasswordFromMainActivity = b.getString("keyEncryptionPasswordKey");
            keyNameFromMainActivity = b.getString("keyName");
            tappedOnListView = b.getBoolean("tapped");
            keyID = b.getInt("id");
            secretTypeFromMainActivity = b.getInt("secretType");
            imeiFromMainActivity = b.getString("imei");
        }

        mtvKeyName.setText(keyNameFromMainActivity);

        // Values at indexes 3, 4 and 5 are passed to checktimevalid as the date to check, the
        // start and the end; a list shorter than six entries throws here.
        ArrayList<String> array_list = database.getKeyValues(keyID);
        String[] keyValues = new String[array_list.size()];
        keyValues = array_list.toArray(keyValues);

        // -------------------------------------------------------------------------------------------------
        // check that the key is within its validity period
        // -------------------------------------------------------------------------------------------------
        int checkTimeValid = checktimevalid(keyValues[3],keyValues[4],keyValues[5]);
        // Any result other than 0 shows a toast; finishing is skipped when Utils.ignorevalidkey is
        // set, so the key can still be used outside its window.
        if (checkTimeValid != 0) {
            if (checkTimeValid == 1) {
                Toast.makeText(this, this.getString(R.string.key_before_date), Toast.LENGTH_LONG).show();
                if(!Utils.ignorevalidkey)
                    finish();
            } else {
                Toast.makeText(this, this.getString(R.string.key_after_date), Toast.LENGTH_LONG).show();
                if(!Utils.ignorevalidkey)
                    finish();
            }
        }
    }

    /**
     * Runs when the user returns from a settings screen opened by one of the dialogs; onResume
     * follows and calls startNfcProcess again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utils.NFC_REQUEST_WHEN_SELECTING_NFC_KEY) {
            navigateFromSettings = true;
            // requireNonNull throws if the system returns no NFC service; the Beam branch below
            // does not check.
            NfcManager nfcManager = (NfcManager) Objects.requireNonNull(getApplicationContext().getSystemService(Context.NFC_SERVICE));
            if (Utils.isNfcProviderEnabled(nfcManager)) {
                closeKeyNfcActivityTimer = 0;
                closeKeyNfcActivityTimerIsActive = true;
                // Starts the tick thread only if none exists, so returning from settings never
                // runs two threads.
                if (timer == null) {
                    timer = new CloseKeyNfcActivityTickTimer(this);
                    timer.startTimer();
                }
            }
        }
        if (requestCode == Utils.BEAM_REQUEST_WHEN_SELECTING_NFC_KEY) {
            navigateFromSettings = true;
            NfcManager nfcManager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);
            // The Beam result only restarts the countdown and does not start a timer.
            if (Utils.isBeamProviderEnabled(nfcManager)) {
                closeKeyNfcActivityTimer = 0;
            }
        }
    }

    /**
     * Turns off the reader mode that onPause enabled, so tags are not read while this screen is in
     * front.
     */
    public void onStart() {
        super.onStart();
        if (nfcAdapter != null)
            nfcAdapter.disableReaderMode(this);
    }

    public void onResume() {
        super.onResume();

        // If the session has timed out the app restarts at MainActivity with a cleared task,
        // unless this screen was just opened from MainActivity, in which case the timestamp is
        // refreshed instead.
        if (Utils.sessionTimeoutExceeded(new Date())) {
            if (!Utils.nfcGoesFromMainActivity) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Utils.sessionDate = new Date();
            }
        } else {
            Utils.sessionDate = new Date();
        }
        // The excuse from MainActivity is used up here, so it covers only one resume.
        Utils.nfcGoesFromMainActivity = false;
        startNfcProcess();
    }

    /**
     * Order matters: leaving by back marks MainActivity to close; otherwise the screen finishes
     * unless a settings screen is open, and a pending runFromSensor flag is consumed instead of
     * clearing closeMainActivity.
     */
    public void onPause() {
        super.onPause();
        Utils.nfcIsRunning = false;
        closeKeyNfcActivityTimerIsActive = false;

        if (onBackPressed) {
            onBackPressed = false;
            Utils.closeMainActivity = true;
        } else {
            if (!navigateFromSettings) {
                if(Utils.runFromSensor) {
                    Utils.runFromSensor = false;
                }
                else
                    Utils.closeMainActivity = false;
                finish();
            }
        }

        // While paused, tags of type NFC-A are delivered to onTagDiscovered without the NDEF
        // check.
        if (nfcAdapter != null)
            nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);

        unregisterReceivers();

        // Dialogs are dismissed so they do not outlive the paused window.
        if (nfcDialog != null && nfcDialog.isShowing())
            nfcDialog.dismiss();

        if (beamDialog != null && beamDialog.isShowing())
            beamDialog.dismiss();
    }


    @Override
    public void onBackPressed() {
        // Set before closeNFCActivity so the onPause that follows takes the back-button branch.
        onBackPressed = true;
        closeNFCActivity();
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch-down refreshes the session timestamp, and a touch outside the snackbar's
        // visible rectangle dismisses it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Utils.sessionDate = new Date();
            if (snackbar != null && snackbar.isShown()) {
                View view = snackbar.getView();
                Rect viewRect = new Rect();
                view.getGlobalVisibleRect(viewRect);
                int rawX = (int) ev.getX();
                int rawY = (int) ev.getY();
                if (!viewRect.contains(rawX, rawY)) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Kept as fields so onPause can dismiss whichever is showing.
     */
    AlertDialog nfcDialog, beamDialog;

    public static KeyNdefActivity getInstance() {
        return instance;
    }

    /**
     * Cannot be cancelled: Allow opens the Beam settings for a result with the given request code,
     * Deny finishes the screen.
     */
    public void beamDialog(int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.beam_disabled);
        builder.setMessage(R.string.beam_enable);
        builder.setCancelable(false);

        builder.setPositiveButton(
                getString(R.string.allow),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        navigateFromSettings = true;
                        startActivityForResult(new Intent(Settings.ACTION_NFCSHARING_SETTINGS), requestCode);        //Android Beam setting screen.
                    }
                });

        builder.setNegativeButton(
                getString(R.string.deny),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        beamDialog = builder.create();
        beamDialog.show();
    }

    /**
     * Same pattern as beamDialog, opening the NFC settings screen instead.
     */
    public void nfcDialog(int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.nfc_disabled);
        builder.setMessage(R.string.nfc_enable);
        builder.setCancelable(false);

        builder.setPositiveButton(
                getString(R.string.allow),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        navigateFromSettings = true;
                        startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), requestCode);
                    }
                });

        builder.setNegativeButton(
                getString(R.string.deny),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        nfcDialog = builder.create();
        nfcDialog.show();
    }

    /**
     * Receivers are registered first so the service's broadcasts are caught; then NFC must be
     * enabled, then Beam, then NFC available, and only when all pass does startNFC run.
     */
    public void startNfcProcess() {
        registerReceivers();
        if (tappedOnListView) {
            if (!UtilsAndroidHelper.isNfcEnabled(getApplicationContext())) {
                // Dialogs are shown only while the app is in the foreground; otherwise nothing
                // starts until the next resume.
                if (!Utils.isInBackground())
                    nfcDialog(Utils.NFC_REQUEST_WHEN_SELECTING_NFC_KEY);
            } else {
                if (!UtilsAndroidHelper.isBeamEnabled(getApplicationContext())) {
                    if (!Utils.isInBackground())
                        beamDialog(Utils.BEAM_REQUEST_WHEN_SELECTING_NFC_KEY);
                } else {
                    if (UtilsAndroidHelper.isNfcAvailable(this)) {
                        if (UtilsAndroidHelper.isNfcEnabled(getApplicationContext()) && UtilsAndroidHelper.isBeamEnabled(getApplicationContext()))
                            startNFC();
                    } else {
                        Toast.makeText(this, getString(R.string.nfcnosupport), Toast.LENGTH_SHORT).show();
                        // Clears the gesture block when the device has no NFC support, since no
                        // session will follow.
                        Utils.blockGestures = false;
                    }
                }
            }
        } else {
            // Without a list tap, the session runs only for the default key; otherwise the app
            // returns to MainActivity. The foreground and background branches below run the same
            // steps.
            if (!Utils.isInBackground()) {
                if (Utils.runDefaultKey) {
                    if (!UtilsAndroidHelper.isNfcEnabled(getApplicationContext())) {
                        if (!Utils.isInBackground())
                            nfcDialog(Utils.NFC_REQUEST_WHEN_SELECTING_NFC_KEY);
                    } else {
                        if (!UtilsAndroidHelper.isBeamEnabled(getApplicationContext())) {
                            if (!Utils.isInBackground())
                                beamDialog(Utils.BEAM_REQUEST_WHEN_SELECTING_NFC_KEY);
                        } else {
                            if (UtilsAndroidHelper.isNfcAvailable(this)) {
                                if (UtilsAndroidHelper.isNfcEnabled(getApplicationContext()) && UtilsAndroidHelper.isBeamEnabled(getApplicationContext()))
                                    startNFC();
                            } else {
                                Toast.makeText(this, getString(R.string.nfcnosupport), Toast.LENGTH_SHORT).show();
                                Utils.blockGestures = false;
                            }
                        }
                    }
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } else {
                if (Utils.runDefaultKey) {
                    if (!UtilsAndroidHelper.isNfcEnabled(getApplicationContext())) {
                        if (!Utils.isInBackground())
                            nfcDialog(Utils.NFC_REQUEST_WHEN_SELECTING_NFC_KEY);
                    } else {
                        if (!UtilsAndroidHelper.isBeamEnabled(getApplicationContext())) {
                            if (!Utils.isInBackground())
                                beamDialog(Utils.BEAM_REQUEST_WHEN_SELECTING_NFC_KEY);
                        } else {
                            if (UtilsAndroidHelper.isNfcAvailable(this)) {
                                if (UtilsAndroidHelper.isNfcEnabled(getApplicationContext()) && UtilsAndroidHelper.isBeamEnabled(getApplicationContext()))
                                    startNFC();
                            } else {
                                Toast.makeText(this, getString(R.string.nfcnosupport), Toast.LENGTH_SHORT).show();
                                Utils.blockGestures = false;
                            }
                        }
                    }
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Reader mode calls this off the UI thread; the exchange is run on a new thread and its
     * replies come back through onMessage and onError.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        IsoDepTransceiver transceiver = new IsoDepTransceiver(isoDep, this);
        new Thread(transceiver).start();
    }


    @Override
    public void onMessage(final byte[] message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onError(Exception exception) {
        // Errors go through the same path as replies, as the bytes of the exception's message in
        // the default charset.
        onMessage(exception.getMessage().getBytes());
    }

    /**
     * Returns 0 when the checked date lies strictly between the start and end, 1 when it is before
     * the start, and 2 otherwise. Example: a checked date equal to the start is neither after nor
     * before it and not after the end, so it falls to the last branch and returns 2.
     */
    private int checktimevalid(String date_to_check, String compare_from, String compare_to){
        // The pattern puts the day before the month, and all three strings are parsed with it.
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss");
        Date checkedDate = null;
        Date fromDate = null;
        Date toDate = null;
        try {
            // A string that fails to parse leaves its date null, which makes the method return 2.
            checkedDate = sdformat.parse(date_to_check);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            fromDate = sdformat.parse(compare_from);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            toDate = sdformat.parse(compare_to);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(checkedDate!= null && fromDate != null && toDate != null) {
            if(checkedDate.after(fromDate) && checkedDate.before(toDate) )
                return 0; // Return 0, date is valid
            else if (checkedDate.before(fromDate)) {
                return 1; //Return 1, date is before
            }else if ((checkedDate.after(toDate))) {
                return 2; //Return 2, date is after
            }
            else
                return 2; //Return 2, date is not strictly inside the range
        }
        else {
            return 2; //Return 2, a date could not be parsed
        }
    }

    /**
     * Counts inactive seconds on a background thread and closes the screen when the limit is
     * reached.
     */
    private class CloseKeyNfcActivityTickTimer {
        CloseKeyNfcActivityTickTimerThread myThread;
        Context con;

        CloseKeyNfcActivityTickTimer(Context con) {
            this.con = con;
        }

        public void startTimer() {
            myThread = new CloseKeyNfcActivityTickTimerThread();
            myThread.start();
        }

        private class CloseKeyNfcActivityTickTimerThread extends Thread {

            public void run() {
                super.run();
                // interrupt() sets the flag that ends this loop; an interrupt during sleep is
                // caught, which clears the flag, and the loop goes on to the checks below.
                while (!isInterrupted()) {
                    try {
                        sleep(1000); //1000 ms
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if(closeKeyNfcActivityTimerIsActive) {
                        closeKeyNfcActivityTimer++;
                        // Example: with a limit of N, the screen closes about N seconds after the
                        // last reset of the counter.
                        if(closeKeyNfcActivityTimer >= Utils.keyNfcActivityTimer) {
                            closeNFCActivity();
                            interrupt();
                            timer = null;
                        }
                    }
                    else {
                        interrupt();
                        timer = null;
                    }
                }
            }
        }
    }

    /**
     * Receivers are unregistered first so no broadcast arrives during shutdown; the shared flags
     * are reset and the service is stopped before leaving.
     */
    private void closeNFCActivity() {
        unregisterReceivers();


        Utils.runDefaultKey = false;
        Utils.blockGestures = false;
        Utils.nfcIsRunning = false;
        closeKeyNfcActivityTimerIsActive = false;
        stopService(new Intent(this, NFCService.class));

        // A list tap returns to a fresh MainActivity task; otherwise the screen just finishes.
        if (tappedOnListView) {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            Utils.closeMainActivity = false;
        } else
            finish();
    }

    /**
     * Activates the countdown, starting a tick thread if none is running, then passes the key data
     * and settings to NFCService as extras.
     */
    public void startNFC() {
        closeKeyNfcActivityTimerIsActive = true;
        if (timer == null) {
            timer = new CloseKeyNfcActivityTickTimer(this);
            timer.startTimer();
        }
        Intent serviceIntent = new Intent(this, NFCService.class);
        serviceIntent.putExtra("SSCE_DATA", encryptedDataFromMainActivity);
        serviceIntent.putExtra("encryptedSessionsKey", encryptedSessionsKeyFromMainActivity);
        serviceIntent.putExtra("encryptionPasswordKey", encryptionPasswordFromMainActivity);
        serviceIntent.putExtra("bluetoothMethod", bluetoothMethodFromMainActivity);
        serviceIntent.putExtra("secretType", secretTypeFromMainActivity);
        serviceIntent.putExtra("imei", imeiFromMainActivity);
        serviceIntent.putExtra("nfcIsRunning", true);

        startService(serviceIntent);
    }

    public void registerReceivers() {
        // Both receivers use the same filter, so each gets both actions and acts only on its own
        // extra; not exported, so only broadcasts from this app arrive.
        ContextCompat.registerReceiver(this, closeNfcActivityReceiver, nfcIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, updateNfcReceiver, nfcIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        receiversRegistered = true;
    }

    /**
     * The flag makes repeated calls harmless, and unregistering a receiver the system does not
     * know about throws IllegalArgumentException, which is caught.
     */
    public void unregisterReceivers() {
        if (receiversRegistered) {
            receiversRegistered = false;
            if (closeNfcActivityReceiver != null) {
                try {
                    unregisterReceiver(closeNfcActivityReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            if (updateNfcReceiver != null) {
                try {
                    unregisterReceiver(updateNfcReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static IntentFilter nfcIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Utils.NFC_BROADCAST_ACTION);
        intentFilter.addAction(Utils.NFC_FINISH_ACTIVITY);

        return intentFilter;
    }

    /**
     * The fixed 10000 ms duration replaces LENGTH_SHORT; the colour marks errors, and the field is
     * read by dispatchTouchEvent for outside-tap dismissal.
     */
    public void showSnackbar(String message, boolean isError) {
        snackbar = Snackbar.make(findViewById(android.R.id.content), message,
                Snackbar.LENGTH_SHORT);

        snackbar.setDuration(10000);

        View snackbarView = snackbar.getView();
        if (isError) {
            snackbarView.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.commandsColor));
        } else {
            snackbarView.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.colorAccentlight));
        }

        // The Close action also clears the field, so dispatchTouchEvent stops checking a dismissed
        // snackbar.
        snackbar.setAction(R.string.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                snackbar = null;
            }
        });

        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));

        TextView textView = snackbarView.findViewById(
                R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        // Lets long messages wrap to up to 10 lines instead of being cut off.
        textView.setMaxLines(10);

        snackbar.show();
    }
}
