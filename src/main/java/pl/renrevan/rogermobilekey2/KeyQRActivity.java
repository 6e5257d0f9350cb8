/*
 * Displays a stored key as a QR code together with its name, and closes itself after
 * Utils.keyQRActivityTimer seconds counted on a background thread started in onCreate. The
 * volatile closeKeyQRActivityTimerIsActive flag is shared between the UI thread and that thread.
 * onPause and closeQRActivity clear it, which ends the thread, and nothing restarts the thread on
 * resume. Static Utils flags tell MainActivity whether to close and mark runs that did not come
 * from a list tap.
 */
package pl.renrevan.rogermobilekey2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class KeyQRActivity extends AppCompatActivity {

    TextView tvKeyName, tvKeyMemo;
    ImageView ivKeyQR;
    String encryptedDataFromMainActivity = "", keyNameFromExtras = "";
    /**
     * Volatile because the countdown thread reads it while the UI thread clears it.
     */
    volatile boolean closeKeyQRActivityTimerIsActive;
    boolean tappedOnListView = false;
    int closeKeyQRActivityTimer = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_qr);

        // Set before the thread starts, because its loop exits at once while this is false.
        closeKeyQRActivityTimerIsActive = true;

        CloseKeyQRActivityTickTimer timer = new CloseKeyQRActivityTickTimer(this);
        timer.startTimer();

        tvKeyName = (TextView) findViewById(R.id.tvQrKeyName);
        tvKeyMemo = (TextView) findViewById(R.id.tvQrKeyMemo);
        ivKeyQR = (ImageView) findViewById(R.id.ivQR);



        Bundle extras = getIntent().getExtras();
        if (extras != null) {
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
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tappedOnListView = extras.getBoolean("tapped");
        }


        // When the screen was not opened from the list and no sensor or default-key run is marked,
        // the run is marked as sensor-started and MainActivity is relaunched in a cleared task.
        // That mark keeps later resumes from relaunching it again.
        if(!tappedOnListView)
        {
            if(!Utils.runqrFromSensor && !Utils.runDefaultKey) {
                Utils.runqrFromSensor = true;

                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the countdown for good, since the thread exits and is only created in onCreate.
        // MainActivity is told to close only when a sensor run ends with a back press; every other
        // pause leaves Utils.closeMainActivity false.
        closeKeyQRActivityTimerIsActive = false;
        if (Utils.runFromSensor)
        {
            Utils.runFromSensor = false;

            if(Utils.onBackPressedInQR)
            {
                Utils.onBackPressedInQR = false;
                Utils.closeMainActivity = true;
            }

            else
            {
                Utils.closeMainActivity = false;
            }
        }
        else
        {
            Utils.closeMainActivity = false;
        }
    }

    /**
     * Renders the data as a square QR code whose side is three quarters of the smaller screen
     * dimension, multiplied before dividing in integer arithmetic. A 1080 x 1920 screen gives 1080
     * * 3 / 4 = 810 pixels. On a WriterException the image is left unchanged.
     */
    void loadQRCodeIntoImage(String encryptedData, ImageView ivReturnedQRCode) {


        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3/4;

        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                encryptedData,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(),
                smallerDimension);

        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            ivReturnedQRCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    private class CloseKeyQRActivityTickTimer {
        CloseKeyQRActivityTickTimerThread myThread;
        Context con;

        public CloseKeyQRActivityTickTimer(Context context) {
            con = context;
        }

        public void startTimer() {
            myThread = new CloseKeyQRActivityTickTimerThread();
            myThread.start();

            Log.w("CloseKeyQRActivityTickTimer", "start");
        }

        private class CloseKeyQRActivityTickTimerThread extends Thread {

            @Override
            public void run() {
                super.run();
                // Sleeps a second per round and counts only while the flag holds. At
                // Utils.keyQRActivityTimer it closes the activity and interrupts itself, and
                // closeQRActivity also clears the flag, so the loop ends either way.
                while (!isInterrupted() && closeKeyQRActivityTimerIsActive) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    if (closeKeyQRActivityTimerIsActive) {

                        closeKeyQRActivityTimer++;

                        Log.e("timer", String.valueOf(closeKeyQRActivityTimer));

                        if (closeKeyQRActivityTimer >= Utils.keyQRActivityTimer) {

                            closeQRActivity();

                            interrupt();
                        }
                    }

                }

            }

        }

    }



    @Override
    public void onBackPressed() {

        // Set before closing so onPause can tell MainActivity to close during a sensor run.
        Utils.onBackPressedInQR = true;
        closeQRActivity();

        super.onBackPressed();
    }

    /**
     * Clears the shared run flags and stops the countdown. It then returns to a fresh MainActivity
     * task after a list tap, or otherwise finishes.
     */
    private void closeQRActivity()
    {
        Utils.runDefaultKey = false;
        Utils.blockGestures = false;
        Utils.nfcIsRunning = false;
        closeKeyQRActivityTimerIsActive = false;

            if (tappedOnListView) {
                Intent backToMainActivity = new Intent(this, MainActivity.class);
                backToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(backToMainActivity);
                Utils.closeMainActivity = false;

            } else {
                finish();
            }

    }


}
