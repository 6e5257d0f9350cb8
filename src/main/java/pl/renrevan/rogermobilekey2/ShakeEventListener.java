package pl.renrevan.rogermobilekey2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;

//Listener of shake event
public class ShakeEventListener implements SensorEventListener {
    /** SHAKE CONSTANTS */
    //minimum force needed to count movement
    private static int MIN_FORCE = 5;
    //maximum interval between shake direction changes, in ms
    private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;
    //maximum total duration of the shake, in ms
    private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;
    //minimum number of counted direction changes to be considered as shake
    private static final int MIN_DIRECTION_CHANGE = 3;


    /** SHAKE PARAMETERS */
    //when first direction change has started
    private long mFirstDirectionChangeTime = 0;
    //when last direction change has started
    private long mLastDirectionChangeTime;
    //number of counted direction changes
    private int mDirectionChangeCount = 0;

    /** LAST POSITION PARAMETERS */
    private float lastX = 0, lastY =0 , lastZ = 0;

    Context context;
    DBHelper myDB;

    public interface OnShakeListener {
        public void onShake();
    }

    private OnShakeListener shakeListener;

    public ShakeEventListener(Context context, DBHelper DB) {
        this.context = context;
        myDB = DB;
    }

    public void setOnShakeListener(OnShakeListener listener) {
        shakeListener = listener;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Acts only while gestures are not blocked and the login option is shake. The sensitivity is
     * read again on every event.
     */
    public void onSensorChanged(SensorEvent se) {

        // ignore sensor events while gestures are blocked
        if (!Utils.blockGestures) {

            String listPreferenceValue = Utils.getSettingsLoginOption();

            // set shake sensitivity
            if (Utils.getSettingsShakeSensitivity().equals(context.getResources().getString(R.string.refSmallShakeSensitivity))) {
                // MIN_FORCE is static, so the threshold is shared by all instances. Small
                // sensitivity needs the largest change, and a setting matching none of the three
                // keeps the last threshold.
                MIN_FORCE = 20;

            } else if (Utils.getSettingsShakeSensitivity().equals(context.getResources().getString(R.string.refMediumShakeSensitivity))) {
                MIN_FORCE = 10;

            } else if (Utils.getSettingsShakeSensitivity().equals(context.getResources().getString(R.string.refHardShakeSensitivity))) {
                MIN_FORCE = 5;

            }

            if (listPreferenceValue.equals(context.getResources().getString(R.string.refLoginWithShake))) {

                // get sensor values
                float x = se.values[0];
                float y = se.values[1];
                float z = se.values[2];

                // This is the sum of per-axis changes, not a vector length, so opposite changes
                // cancel. From (0, 0, 9.8) to (12, 0, 9.8) gives 12, which counts at medium (10)
                // but not at small (20).
                float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);
                if (totalMovement > MIN_FORCE) {

                    //get time
                    long now = System.currentTimeMillis();

                    //store first movement time
                    if(mFirstDirectionChangeTime == 0) {
                        // The first strong movement opens the window. Its gap is 0, so it is
                        // counted at once.
                        mFirstDirectionChangeTime = now;
                        mLastDirectionChangeTime = now;
                    }

                    //check if direction changed with respect to the last one (inside the limits)

                    if (now - mLastDirectionChangeTime < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {

                        // store movement data
                        mLastDirectionChangeTime = now;
                        // The reference values move only on counted movements. A gap of 200 ms or
                        // more resets everything to zero.
                        mDirectionChangeCount++;

                        // store last sensor data
                        lastX = x;
                        lastY = y;
                        lastZ = z;

                        //check how many direction changes we have counted
                        if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {

                            //check total duration
                            boolean isNormalShakeTime = (now - mFirstDirectionChangeTime) < MAX_TOTAL_DURATION_OF_SHAKE;

                            // Fires once three movements, each less than 200 ms apart, fall within
                            // 400 ms. If the window runs past 400 ms, counting goes on without
                            // firing until a gap resets it. blockShake, cleared on the main thread
                            // after 2 s, stops repeats.
                            if (isNormalShakeTime && !Utils.blockShake) {

                                // block shaking
                                Utils.blockShake = true;

                                // shakeListener must be set before sensor events arrive.
                                shakeListener.onShake();
                                Utils.runDefaultKey(context, myDB);

                                // reset all the parameters
                                resetShakeParameters();

                                // block checking of the shake for 2 seconds
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.blockShake = false;
                                    }
                                }, 2000L);

                            }
                        }
                    }
                    else {
                        // reset parameter and start shaking iterator once again
                        resetShakeParameters();
                    }
                }
            }
        }
    }

    private void resetShakeParameters() {

        mFirstDirectionChangeTime = 0;
        mDirectionChangeCount = 0;
        mLastDirectionChangeTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }
}
