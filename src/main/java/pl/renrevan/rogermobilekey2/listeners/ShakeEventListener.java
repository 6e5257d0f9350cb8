/*
 * Detects a shake gesture from three-axis sensor readings and, when the shake login option is
 * selected, notifies the registered OnShakeListener and runs the default key. A reading whose
 * summed axis change exceeds MIN_FORCE counts as a direction change. Three such changes, each
 * under 200 ms apart and spanning under 400 ms in total, make a shake. Utils.blockGestures
 * disables detection, and Utils.blockShake suppresses repeats for two seconds after each shake.
 */
package pl.renrevan.rogermobilekey2.listeners;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.utils.Utils;

public class ShakeEventListener implements SensorEventListener {

    /**
     * Static and not final: every event overwrites it from the shake sensitivity setting, and a
     * setting that matches none of the three keeps the previous value.
     */
    private static int MIN_FORCE = 5;
    private static final int MIN_DIRECTION_CHANGE = 3;
    private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;
    private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400;
    /**
     * Zero means no shake is in progress; resetShakeParameters puts it back there.
     */
    private long mFirstDirectionChangeTime = 0;
    private long mLastDirectionChangeTime;
    private int mDirectionChangeCount = 0;
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    Context context;
    DBHelper dbHelper;

    private OnShakeListener shakeListener;

    public interface OnShakeListener {
        public void onShake();
    }

    public ShakeEventListener(Context context,DBHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.shakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!Utils.blockGestures) {
            String loginOption = Utils.getSettingsLoginOption();
            if (Utils.getSettingsShakeSensitivity().equals(context.getResources().getString(R.string.refSmallShakeSensitivity))) {
                MIN_FORCE = 20;
            } else if (Utils.getSettingsShakeSensitivity().equals(context.getResources().getString(R.string.refMediumShakeSensitivity))) {
                MIN_FORCE = 10;
            } else if (Utils.getSettingsShakeSensitivity().equals(context.getResources().getString(R.string.refHardShakeSensitivity))) {
                MIN_FORCE = 5;
            }

            if (loginOption.equals(context.getResources().getString(R.string.refLoginWithShake))) {

                float x = event.values[0], y = event.values[1], z = event.values[2];

                // Signed difference of axis sums against the last counted reading; e.g. a current
                // sum of 12 against a stored 0 gives 12, which passes the medium threshold of 10.
                double totalMovement = (x + y + z - lastX - lastY - lastZ);

                if (Math.abs(totalMovement) > MIN_FORCE) {
                    long actualTime = System.currentTimeMillis();
                    if (mFirstDirectionChangeTime == 0) {
                        mFirstDirectionChangeTime = actualTime;
                        mLastDirectionChangeTime = actualTime;
                    }

                    // Zero for the first counted reading, since both times were just set to now.
                    long lastChangeWasAgo = actualTime - mLastDirectionChangeTime;

                    if (lastChangeWasAgo < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {

                        mLastDirectionChangeTime = actualTime;
                        mDirectionChangeCount++;

                        lastX = x;
                        lastY = y;
                        lastZ = z;

                        // E.g. counted readings at 0, 150 and 300 ms reach three with gaps under
                        // 200 and a total of 300 under 400, so the shake fires.
                        if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {

                            long totalDuration = actualTime - mFirstDirectionChangeTime;

                            // If the total reaches 400, nothing resets here, so counting continues
                            // but cannot fire until a pause of 200 ms or more resets it.
                            if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE && !Utils.blockShake) {
                                Utils.blockShake = true;
                                shakeListener.onShake();
                                Utils.runDefaultKey(context, dbHelper);
                                resetShakeParameters();
                                // Posted to the main looper so blockShake is cleared two seconds
                                // later whatever thread delivered the event.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.blockShake = false;
                                    }
                                }, 2000);
                            }

                        }

                    } else {
                        // The reading that found the long pause is not counted; the baseline
                        // returns to zero, so the next strong reading starts a new sequence.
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

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
