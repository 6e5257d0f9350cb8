/*
 * Shows one stored key and hands its encrypted data to NFCService for emission, after checking the
 * key's validity window and that NFC and Beam are switched on. onCreate reads the key from the
 * launching intent and the database, then each onResume runs startNfcProcess. That method either
 * prompts for a settings change, starts the service and a one-second countdown thread, or sends
 * the user back to MainActivity. Broadcast receivers registered on resume and dropped on pause or
 * close let the service report progress or ask the screen to close. Static Utils flags carry state
 * between this screen, MainActivity and the services, and onPause reads them to decide whether
 * MainActivity should close too.
 */
package pl.renrevan.rogermobilekey2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class KeyNdefActivity extends AppCompatActivity implements IsoDepTransceiver.OnMessageReceived, NfcAdapter.ReaderCallback {
    private NfcAdapter nfcAdapter;
    /**
     * Seconds counted by SecondTickTimerThread; reset to 0 in onCreate.
     */
    private int mTimer = 0;
    /**
     * Seconds elapsed in the closing countdown, advanced by the timer thread. It is reset to 0
     * when NFC is re-enabled from settings, when a close broadcast arrives and when the service
     * reports its first progress step; the activity closes once it reaches
     * Utils.keyNfcActivityTimer.
     */
    int closeKeyNfcActivityTimer = 0;
    TextView mtvKeyName, mtvKeyMemo;
    String encryptedDataFromMainActivity = "", keyNameFromExtras = "";
    /**
     * closeKeyNfcActivityTimerIsActive gates the countdown thread, which stops itself on its next
     * tick while this is false. tappedOnListView marks a launch from the key list,
     * navigateFromSettings marks a return from a settings screen so onPause does not finish, and
     * receiversRegistered keeps unregisterReceivers from unregistering twice.
     */
    boolean closeKeyNfcActivityTimerIsActive, tappedOnListView = false, navigateFromSettings=false, receiversRegistered = false;
    AlertDialog nfcDialog, beamDialog;
    DBHelper database;
    /**
     * Non-null only while a countdown thread runs; the thread sets it back to null when it stops,
     * so startNFC and onActivityResult can start a fresh one.
     */
    CloseKeyNfcActivityTickTimer timer;
    /**
     * Database id of the shown key; it stays 0 when the intent carries no extras.
     */
    int keyID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTimer = 0;
        setContentView(R.layout.activity_key_ndef);

        mtvKeyName = (TextView) findViewById(R.id.tvNfcKeyName);
        mtvKeyMemo = (TextView) findViewById(R.id.tvNfcKeyMemo);

        Utils.nfcIsRunning = true;

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        database = new DBHelper(this);

        // Without extras the key name and encrypted data keep their empty-string defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            encryptedDataFromMainActivity = extras.getString("keyEncryptedData");
            tappedOnListView = extras.getBoolean("tapped");
            keyNameFromExtras = extras.getString("keyName");
            keyID = extras.getInt("id");
        }

        mtvKeyName.setText(keyNameFromExtras);

        // Entries 3, 4 and 5 of the row are passed to checktimevalid as the date to test and the
        // start and end of the window.
        ArrayList<String> array_list = database.getKeyValues(keyID);
        String[] keyValues = array_list.toArray(new String[array_list.size()]);

        int checkTimeValid = checktimevalid(keyValues[3],keyValues[4],keyValues[5]);
        // A result of 1 means before the window, and any other non-zero result means after it or
        // unparseable. Unless Utils.ignorevalidkey is set, the screen finishes, though the rest of
        // onCreate still runs.
        if(checkTimeValid!=0){
            if(checkTimeValid==1){
                Toast.makeText(this, getString(R.string.key_before_date), Toast.LENGTH_LONG).show();
                if(!Utils.ignorevalidkey) {
                    finish();
                }
            }
            else {
                Toast.makeText(this, getString(R.string.key_after_date), Toast.LENGTH_LONG).show();
                if(!Utils.ignorevalidkey) {
                    finish();
                }
            }
        }

        // Started on every create, including when the key was just rejected above.
        Intent backgroundServiceIntent = new Intent(getApplicationContext(), BackgroundService.class);
        startService(backgroundServiceIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // onActivityResult runs before onResume, so startNfcProcess rechecks the settings right
        // after this.
        if(requestCode == Utils.NFC_REQUEST_WHEN_SELECTING_NFC_KEY)
        {
            // Never cleared again, so later pauses without a back press skip both the sensor-run
            // finish and the closeMainActivity reset.
            navigateFromSettings = true;
            // If NFC is now on, the countdown restarts from 0, and a timer thread is started
            // unless one is already running.
            if (Utils.isNfcProviderEnabled((NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE))) {
                closeKeyNfcActivityTimer = 0;
                closeKeyNfcActivityTimerIsActive = true;
                if (timer == null) {
                    timer = new CloseKeyNfcActivityTickTimer(this);
                    timer.startTimer();
                }
            }
        }

        if(requestCode == Utils.BEAM_REQUEST_WHEN_SELECTING_NFC_KEY)
        {
            navigateFromSettings = true;
            // Returning from Beam settings only restarts the count; it does not start a timer
            // thread.
            if (Utils.isBeamProviderEnabled((NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE))) {
                closeKeyNfcActivityTimer = 0;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reader mode is switched on in onPause and off again here, so tags reach onTagDiscovered
        // only between a pause and the next start.
        if (nfcAdapter != null)
            nfcAdapter.disableReaderMode(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        startNfcProcess();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing stops the countdown thread on its next tick and clears the list-tap mark.
        // Because onResume does not reread the extras, a later resume takes the non-list branch of
        // startNfcProcess.
        Utils.nfcIsRunning = false;
        closeKeyNfcActivityTimerIsActive = false;
        tappedOnListView = false;

        // A back press tells MainActivity to close as well. Otherwise, unless returning from
        // settings, a sensor-started run finishes this screen and a normal run keeps MainActivity
        // open.
        if(Utils.onBackPressedInNfc)
        {
            Utils.onBackPressedInNfc = false;
            Utils.closeMainActivity = true;
        }
        else if(!navigateFromSettings)
        {
            if (Utils.runFromSensor)
            {
                Utils.runFromSensor = false;
                finish();
            }
            else
            {
                Utils.closeMainActivity = false;
            }
        }

        // Listens for NFC-A tags without NDEF probing; each discovered tag goes to
        // onTagDiscovered.
        nfcAdapter.enableReaderMode(this, this,NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);

        // Receivers and any open prompt are dropped here. onResume registers the receivers again,
        // and startNfcProcess shows a prompt again if the setting is still off.
        unregisterReceivers();

        if (nfcDialog != null){
            if(nfcDialog.isShowing()){
                nfcDialog.dismiss();
            }
        }

        if (beamDialog != null){
            if(beamDialog.isShowing()){
                beamDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Set before closing so the following onPause marks MainActivity to close.
        Utils.onBackPressedInNfc = true;
        closeNFCActivity();
        super.onBackPressed();
    }

    /**
     * Non-cancellable prompt. Allow opens the Beam settings screen and reports back to
     * onActivityResult with requestCode, and Deny finishes the activity. The dialog is kept in
     * beamDialog so onPause can dismiss it.
     */
    public void beamDialog(final int requestCode){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.beam_disabled);
        alert.setMessage(R.string.beam_enable);
        alert.setCancelable(false);

        alert.setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                startActivityForResult(new Intent("android.settings.NFCSHARING_SETTINGS"), requestCode);

            }
        });

        alert.setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        beamDialog = alert.create();
        beamDialog.show();
    }

    /**
     * Same flow as beamDialog, but for the NFC settings screen, and kept in nfcDialog.
     */
    public void nfcDialog(final int requestCode){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.nfc_disabled);
        alert.setMessage(R.string.nfc_enable);
        alert.setCancelable(false);

        alert.setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                startActivityForResult(new Intent("android.settings.NFC_SETTINGS"), requestCode);

            }
        });

        alert.setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        nfcDialog = alert.create();
        nfcDialog.show();
    }

    /**
     * Receivers are registered first on each resume. A list tap, or Utils.runDefaultKey in the
     * other branches, leads to the same chain: NFC off shows nfcDialog, Beam off shows beamDialog,
     * and both on with NFC hardware present calls startNFC. Without NFC hardware the chain shows a
     * toast and frees gestures. Dialogs appear only while Utils.isInBackground() is false.
     */
    public void startNfcProcess()
    {
        registerReceivers();
        if(tappedOnListView) {

                if (!UtilsAndroidHelper.isNfcEnabled(getApplicationContext())) {

                    if(!Utils.isInBackground()) {
                        nfcDialog(Utils.NFC_REQUEST_WHEN_SELECTING_NFC_KEY);
                    }

                } else {

                    if (!UtilsAndroidHelper.isBeamEnabled(getApplicationContext())) {

                        if(!Utils.isInBackground()) {
                            beamDialog(Utils.BEAM_REQUEST_WHEN_SELECTING_NFC_KEY);
                        }

                    } else {

                        if (UtilsAndroidHelper.isNfcAvailable(this)) {

                            if (UtilsAndroidHelper.isNfcEnabled(getApplicationContext()) && UtilsAndroidHelper.isBeamEnabled(getApplicationContext())) {
                                startNFC();
                            }

                        } else {

                            Toast.makeText(this, getString(R.string.nfcnosupport), Toast.LENGTH_SHORT).show();
                            Utils.blockGestures = false;

                        }
                    }
                }

        }

        else
        {
            // Foreground and background runs take the same steps; only the dialogs depend on the
            // background state.
            if(!Utils.isInBackground()) {

                if (Utils.runDefaultKey) {

                    if (!UtilsAndroidHelper.isNfcEnabled(getApplicationContext())) {

                        if(!Utils.isInBackground()) {
                            nfcDialog(Utils.NFC_REQUEST_WHEN_SELECTING_NFC_KEY);
                        }

                    } else {

                        if (!UtilsAndroidHelper.isBeamEnabled(getApplicationContext())) {

                            if(!Utils.isInBackground()) {
                                beamDialog(Utils.BEAM_REQUEST_WHEN_SELECTING_NFC_KEY);
                            }

                        } else {

                            if (UtilsAndroidHelper.isNfcAvailable(this)) {

                                if (UtilsAndroidHelper.isNfcEnabled(getApplicationContext()) && UtilsAndroidHelper.isBeamEnabled(getApplicationContext())) {
                                    startNFC();
                                }

                            } else {

                                Toast.makeText(this, getString(R.string.nfcnosupport), Toast.LENGTH_SHORT).show();
                                Utils.blockGestures = false;

                            }
                        }
                    }
                }

                else {

                        // Neither a list tap nor a default-key run, so this screen hands over to
                        // MainActivity in a cleared task.
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                }
            }

            else
            {
                if (Utils.runDefaultKey) {

                    if (!UtilsAndroidHelper.isNfcEnabled(getApplicationContext())) {

                        if(!Utils.isInBackground()) {
                            nfcDialog(Utils.NFC_REQUEST_WHEN_SELECTING_NFC_KEY);
                        }

                    } else {

                        if (!UtilsAndroidHelper.isBeamEnabled(getApplicationContext())) {

                            if(!Utils.isInBackground()) {
                                beamDialog(Utils.BEAM_REQUEST_WHEN_SELECTING_NFC_KEY);
                            }

                        } else {

                            if (UtilsAndroidHelper.isNfcAvailable(this)) {

                                if (UtilsAndroidHelper.isNfcEnabled(getApplicationContext()) && UtilsAndroidHelper.isBeamEnabled(getApplicationContext())) {
                                    startNFC();
                                }

                            } else {

                                Toast.makeText(this, getString(R.string.nfcnosupport), Toast.LENGTH_SHORT).show();
                                Utils.blockGestures = false;

                            }
                        }
                    }
                }

                else {

                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                }
            }
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {

        // Each discovered tag gets its own IsoDepTransceiver thread, which reports back through
        // onMessage or onError.
        IsoDep isoDep = IsoDep.get(tag);

        IsoDepTransceiver transceiver = new IsoDepTransceiver(isoDep, this);
        Thread thread = new Thread(transceiver);
        thread.start();

    }

    @Override
    public void onMessage(final byte[] message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                {}
            }
        });
    }

    @Override
    public void onError(Exception exception) {
        // Errors take the same path as messages, as the bytes of the exception text.
        onMessage(exception.getMessage().getBytes());
    }

    /**
     * Parses all three strings with the pattern year-day-month hour:minute:second. It returns 0
     * when the date lies strictly between start and end, 1 when it is before start and 2 when it
     * is after end. A date equal to start or end also yields 2, since none of the three
     * comparisons holds, and so does any string that fails to parse. For example, a date one day
     * before start gives 1.
     */
    private int checktimevalid(String date_to_check, String compare_from, String compare_to){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss");
        Date today = null,start = null,end = null;

        try {
            today = format.parse(date_to_check);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            start = format.parse(compare_from);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            end = format.parse(compare_to);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if((today!=null)&&(start!=null)&&(end!=null)){
            if(today.after(start) && today.before(end)){
                return 0;
            }
            else if(today.before(start))
                return 1;
            else if(today.after(end))
                return 2;
        }
        return 2;
    }

    /**
     * Countdown helper created by startNFC or onActivityResult; the activity's timer field holds
     * it while its thread runs.
     */
    private class CloseKeyNfcActivityTickTimer {
        CloseKeyNfcActivityTickTimerThread myThread;
        Context con;

        public CloseKeyNfcActivityTickTimer(Context context) {
            con = context;
        }

        public void startTimer() {
            myThread = new CloseKeyNfcActivityTickTimerThread();
            myThread.start();

            Log.w("CloseKeyNfcActivityTickTimer", "start");
        }

        private class CloseKeyNfcActivityTickTimerThread extends Thread {

            @Override
            public void run() {
                super.run();
                // Each second the count advances while closeKeyNfcActivityTimerIsActive holds. If
                // the limit were 3, the close would run on the third tick after a reset. In both
                // stop cases the thread sets its own interrupt flag to leave the loop and clears
                // timer so a new one can be made.
                while (!isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Log.e("timer", String.valueOf(closeKeyNfcActivityTimer));

                    if (closeKeyNfcActivityTimerIsActive) {

                        closeKeyNfcActivityTimer++;

                        if (closeKeyNfcActivityTimer >= Utils.keyNfcActivityTimer) {

                            closeNFCActivity();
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

    // finishes the activity once mTimer reaches Utils.ActivityTimer seconds
    private class SecondTickTimerThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mTimer++;

                if (mTimer >= Utils.ActivityTimer) {

                    finish();

                }

            }

        }

    }

    /**
     * Shared teardown for back presses, countdown expiry and close broadcasts. It drops the
     * receivers, clears the Utils run flags and stops the countdown. It then either returns to a
     * fresh MainActivity task after a list tap or just finishes.
     */
    private void closeNFCActivity()
    {

        unregisterReceivers();


        Utils.runDefaultKey = false;
        Utils.blockGestures = false;
        Utils.nfcIsRunning = false;
        closeKeyNfcActivityTimerIsActive = false;


       if(tappedOnListView)
        {
            Intent backToMainActivity = new Intent(this, MainActivity.class);
            backToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(backToMainActivity);
            Utils.closeMainActivity = false;

        }

        else
        {
            finish();
        }
    }

    /**
     * A timer thread starts only when none is running, so repeated resumes just re-arm the flag.
     * The encrypted key data is placed in NFCService.SSCE_DATA before the service start is
     * requested.
     */
    public void startNFC(){
        closeKeyNfcActivityTimerIsActive = true;

        if (timer == null) {
            timer = new CloseKeyNfcActivityTickTimer(this);
            timer.startTimer();
        }

        Intent serviceIntent = new Intent(this,NFCService.class);
        NFCService.SSCE_DATA = encryptedDataFromMainActivity;
        startService(serviceIntent);

    }


    /**
     * Closes the screen when a broadcast with extras carries close=true; broadcasts without extras
     * are ignored.
     */
    private BroadcastReceiver closeNfcActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null) {

                boolean close = intent.getBooleanExtra("close", false);

                if(close)
                {
                    closeKeyNfcActivityTimer = 0;
                    closeNFCActivity();
                }

            }
        }
    };


    /**
     * Shows progress from the service: a counter extra n becomes the logging text followed by n
     * dots. For n = 2, Arrays.toString gives "[. , . ]", and removing the brackets and commas
     * leaves ".  . ". A counter of 1 also restarts the closing countdown from 0. A missing counter
     * gives 0, which leaves just the logging text with a trailing space.
     */
    private BroadcastReceiver updateNfcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null) {

                int counterFromService = intent.getIntExtra("counter", 0);

                if(counterFromService == intent.getIntExtra("counter", 0))
                {

                    // The memo is reset to the logging text before being read back, so new dots
                    // replace the previous ones instead of adding to them.
                    mtvKeyMemo.setText(getApplicationContext().getResources().getString(R.string.logging));

                    String[] stringArray = new String[counterFromService];

                    String loggingDots = "";

                    String string = String.valueOf(mtvKeyMemo.getText());

                    for(int i = 0; i<counterFromService;i++)
                    {
                        if(counterFromService==1) {
                            closeKeyNfcActivityTimer = 0;
                        }

                        stringArray[i] = ". ";

                        loggingDots = Arrays.toString(stringArray).replace("[","").replace("]","").replace(",","");

                    }

                    mtvKeyMemo.setText(string + ' ' + loggingDots);
                }
            }
        }
    };

    /**
     * Both receivers use the same filter, so each gets both the NfcBroadcast and FinishActivity
     * actions and tells them apart only by their extras.
     */
    public void registerReceivers()
    {
        registerReceiver(closeNfcActivityReceiver, nfcIntentFilter());
        registerReceiver(updateNfcReceiver, nfcIntentFilter());
        receiversRegistered = true;
    }

    /**
     * The flag skips both unregister calls when nothing was registered since the last call. An
     * IllegalArgumentException from a receiver that is not registered is caught and logged.
     */
    public void unregisterReceivers() {


        if(receiversRegistered) {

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

            receiversRegistered = false;
        }
    }

    private static IntentFilter nfcIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NfcBroadcast");
        intentFilter.addAction("FinishActivity");


        return intentFilter;
    }

}
