/*
 * Shows a key's encrypted data as a QR code and closes the screen after a time limit or when the
 * user leaves it. onCreate reads the data, the tapped flag and the name from the intent extras. It
 * draws the QR bitmap into the image view and starts a background thread that counts seconds while
 * closeKeyQRActivityTimerIsActive stays true. Tapping the image cycles its size through three
 * states. The lifecycle methods, the back handling and the timer all write shared static flags in
 * Utils, such as the session date and closeMainActivity, which decide whether MainActivity is
 * restarted or told to close.
 */
package pl.renrevan.rogermobilekey2.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.Date;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.helpers.QRCodeEncoder;
import pl.renrevan.rogermobilekey2.utils.Utils;

@SuppressWarnings("ALL")
public class KeyQRActivity extends AppCompatActivity {

    ImageView ivKeyQR;
    TextView tvKeyName;
    TextView tvKeyMemo;

    String encryptedDataFromMainActivity = "";
    String keyNameFromExtras = "";
    /**
     * Written on the UI thread and read by the timer thread; volatile makes a false written by
     * onPause or closeQRActivity visible to the loop so it stops.
     */
    volatile boolean closeKeyQRActivityTimerIsActive;
    /**
     * True when the screen was opened from a tap on the list; decides whether closing restarts
     * MainActivity or just finishes this screen.
     */
    boolean tappedOnListView = false;
    /**
     * Set by onBackPressed before super, so the onPause that follows can tell a back press from
     * leaving the screen any other way.
     */
    boolean onBackPressed = false;
    /**
     * Seconds counted by the timer thread; only that thread writes it.
     */
    int closeKeyQRActivityTimer = 0;
    /**
     * Size taken from the qrWidth and qrHeight dimensions, stored by loadQRCodeIntoImage so the
     * third tap can restore it.
     */
    int originWidth = 0;
    int originHeight = 0;
    /**
     * Counts taps on the image from 0 to 3, then wraps back to 0.
     */
    int toggleQRCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.centerActionBar(this, getSupportActionBar(), true,  R.string.title_activity_key_qr);

        setContentView(R.layout.activity_key_qr);

        // Must be true before the timer starts, because the thread's loop condition checks it and
        // would exit at once if it were false.
        closeKeyQRActivityTimerIsActive = true;

        // ****************** OBJECTS INITIALIZATION **************************************************
        new CloseKeyQRActivityTickTimer(KeyQRActivity.this).startTimer();

        tvKeyName = findViewById(R.id.tvQrKeyName);
        tvKeyMemo = findViewById(R.id.tvQrKeyMemo);
        ivKeyQR = findViewById(R.id.ivQR);

        ivKeyQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleQR();
            }
        });

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            encryptedDataFromMainActivity = extras.getString("keyEncryptedData");
            tappedOnListView = extras.getBoolean("tapped");
            keyNameFromExtras = extras.getString("keyName");
        }

        loadQRCodeIntoImage(encryptedDataFromMainActivity, ivKeyQR);
        tvKeyName.setText(keyNameFromExtras);

    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.finishWhenKeyExecuted = true;

        // Read again on each resume because onPause clears tappedOnListView after a back press.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            tappedOnListView = extras.getBoolean("tapped");
        }

        // The session timeout is checked only when the screen was not opened from the list and not
        // run as the default key. An expired session restarts MainActivity in a cleared task;
        // otherwise the session clock is refreshed.
        if(!tappedOnListView && !Utils.runDefaultKey) {

            if(Utils.sessionTimeoutExceeded(new Date())) {
                Intent appIntent = new Intent(KeyQRActivity.this, MainActivity.class);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(appIntent);
            } else {
                Utils.sessionDate = new Date();
            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the timer thread at its next check, whatever caused the pause.
        closeKeyQRActivityTimerIsActive = false;

        // After a back press, closeMainActivity tells MainActivity whether to close too: false
        // when opened from the list, true otherwise. Any other pause finishes this screen here, so
        // the QR code is not left open. A pause caused by the sensor only clears runFromSensor and
        // leaves closeMainActivity unchanged.
        if(onBackPressed) {
            onBackPressed = false;
            if(tappedOnListView) {
                tappedOnListView = false;
                Utils.closeMainActivity = false;
            } else {
                Utils.closeMainActivity = true;
            }
        } else {
            if(Utils.runFromSensor) {
                Utils.runFromSensor = false;
            } else {
                Utils.closeMainActivity = false;
            }
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // closeQRActivity runs before the flag is set; the flag only needs to be set before
        // onPause, which comes later.
        closeQRActivity();

        onBackPressed = true;
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each touch-down restarts the session timeout clock.
            Utils.sessionDate = new Date();
        }
        return super.dispatchTouchEvent(ev);
    }

    // ********************************************************************************************
    // ************************************* TOGGLE QR ********************************************
    // ********************************************************************************************

    void toggleQR() {
        RelativeLayout rlID = findViewById(R.id.rlID);
        // Scales from the size of the generated bitmap, not from the view's size.
        Bitmap bitmap = ((BitmapDrawable) ivKeyQR.getDrawable()).getBitmap();
        int newImageHeight;
        int newImageWidth;
        // Each tap advances one step. Step 1 shows the bitmap at half size on the rlColor
        // background, step 2 shows it at full bitmap size, and step 3 restores the dimension size,
        // clears the background and resets the counter. For an 810 px bitmap the sizes are 405,
        // then 810, then qrWidth by qrHeight.
        toggleQRCounter++;
        if(toggleQRCounter == 1) {
            rlID.setBackgroundColor(getResources().getColor(R.color.rlColor));
            newImageWidth = bitmap.getWidth() / 2;
            newImageHeight = bitmap.getHeight() / 2;
            setImageParams(ivKeyQR, newImageWidth, newImageHeight);
        } else if(toggleQRCounter == 2) {
            rlID.setBackgroundColor(getResources().getColor(R.color.rlColor));
            newImageWidth = bitmap.getWidth();
            newImageHeight = bitmap.getHeight();
            setImageParams(ivKeyQR, newImageWidth, newImageHeight);
        }
        if(toggleQRCounter == 3) {
            rlID.setBackgroundResource(0);
            setImageParams(ivKeyQR, originWidth, originHeight);
            toggleQRCounter = 0;
        }
    }

    // ********************************************************************************************
    // ******************************* GENERATE QR BITMAP *****************************************
    // ********************************************************************************************


    void loadQRCodeIntoImage(String encryptedDataFromMainActivity, ImageView imageView) {

        WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = null;
        if (manager != null) {
            display = manager.getDefaultDisplay();
        }
        Point point = new Point();
        if (display != null) {
            display.getSize(point);
        }
        // If the window manager or display is unavailable, the point stays 0,0 and the encoder
        // receives a size of 0.
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        // Three quarters of the shorter screen side, computed left to right in integers: a 1080 x
        // 1920 screen gives 1080 * 3 = 3240, then / 4 = 810 px.
        smallerDimension = smallerDimension * 3/4;

        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                encryptedDataFromMainActivity,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(),
                smallerDimension);
        try {
            int targetHeight = getResources().getDimensionPixelSize(R.dimen.qrHeight);
            // The view is sized from the dimension resources before encoding, so it keeps that
            // size even if encoding fails; the sizes are also stored for toggleQR.
            originHeight = targetHeight;
            int targetWidth = getResources().getDimensionPixelSize(R.dimen.qrWidth);
            originWidth = targetWidth;
            setImageParams(imageView, targetWidth, targetHeight);
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            imageView.setImageBitmap(bitmap);

        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    void setImageParams(ImageView iv, int width, int height) {
        // Replaces the view's layout params with LinearLayout params of the given pixel size.
        iv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    // ********************************************************************************************
    // **************************** CLOSE KEY QR ACTIVITY STUFF ***********************************
    // ********************************************************************************************
    private void closeQRActivity() {

        // Resets three global Utils flags and stops the timer before leaving.
        Utils.runDefaultKey = false;
        Utils.blockGestures = false;
        Utils.nfcIsRunning = false;

        closeKeyQRActivityTimerIsActive = false;

        // When opened from the list, MainActivity is restarted in a cleared task and told to stay
        // open; otherwise only this screen finishes.
        if(tappedOnListView) {
            Intent appIntent = new Intent(KeyQRActivity.this, MainActivity.class);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(appIntent);
            Utils.closeMainActivity = false;
        } else {
            finish();
        }
    }

    /**
     * Holds the thread that closes the screen after the configured time; each startTimer call
     * creates a new thread.
     */
    private class CloseKeyQRActivityTickTimer {

        Context con;
        CloseKeyQRActivityTickTimerThread myThread;

        CloseKeyQRActivityTickTimer(Context context) {
            this.con = context;
        }

        public void startTimer() {
            myThread = new CloseKeyQRActivityTickTimerThread();
            myThread.start();
        }

        // Ticks twice per keyQRActivityTimer unit and closes the activity once the limit is reached
        private class CloseKeyQRActivityTickTimerThread extends Thread {

            @Override
            public void run() {
                super.run();

                // The loop ends when the thread is interrupted or the flag turns false. Each pass
                // sleeps about one second, so the screen closes after about
                // Utils.keyQRActivityTimer * 2 seconds: a value of 15 gives 30 ticks.
                while(!isInterrupted() && closeKeyQRActivityTimerIsActive) {

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Checked again after the sleep, so a pause during the sleep neither counts a
                    // tick nor closes the screen.
                    if(closeKeyQRActivityTimerIsActive) {
                        closeKeyQRActivityTimer++;

                        if (closeKeyQRActivityTimer >= (Utils.keyQRActivityTimer * 2)) {
                            // closeQRActivity clears the flag and interrupt() marks the thread, so
                            // the loop ends after this pass.
                            closeQRActivity();
                            interrupt();
                        }
                    }
                }
            }
        }

    }
}
