/*
 * Turns sensor readings into a rotate gesture. When the rotate login option is selected and
 * gestures are not blocked, a reading in the landscape band records a start time in shared Utils
 * state. A later reading in the portrait band within rotatetimeout milliseconds notifies the
 * registered OnRotateListener and then runs the default key.
 */
package pl.renrevan.rogermobilekey2.listeners;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.utils.Utils;

public class RotateEventListener implements SensorEventListener {

    private OnRotateListener rotateListener;
    Context context;
    DBHelper dbHelper;
    /**
     * Maximum milliseconds from the latest landscape reading to the portrait reading; e.g.
     * landscape at 5000 and portrait at 5800 gives 800, which fires.
     */
    int rotatetimeout=1000;

    public interface OnRotateListener {
        public void onRotate();
    }

    public RotateEventListener(Context context,DBHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    public void setOnRotateListener(OnRotateListener listener) {
        this.rotateListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!Utils.blockGestures && Utils.getSettingsLoginOption().equals(context.getResources().getString(R.string.refLoginWithRotate))) {
            // LANDSCAPE
            if (event.values[0]> -11 && event.values[0]< -7 && event.values[1]>-7 && event.values[1]<3) {

                Log.e("ORIENTATION","LANDSCAPE");

                Utils.deviceIsInLandscape=true;
                // Refreshed on every landscape reading, so the window counts from the last one
                // seen, not the first.
                Utils.startTime = System.currentTimeMillis();
            }
            // PORTRAIT
            if (event.values[0]> -4 && event.values[0]< 4 && event.values[1]>7 && event.values[1]< 11 && Utils.deviceIsInLandscape) {
                Utils.endTime = System.currentTimeMillis();
                long tDelta = Utils.endTime - Utils.startTime;

                // After a timeout the landscape flag stays set, so later portrait readings keep
                // logging until a new landscape reading restarts the clock.
                if (tDelta > rotatetimeout) {
                    Log.e("toolong","too long");
                } else {
                    rotateListener.onRotate();
                    Utils.runDefaultKey(context, dbHelper);
                    // Cleared only after a fired gesture, so another rotate needs a fresh
                    // landscape reading first.
                    Utils.deviceIsInLandscape=false;
                }
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
