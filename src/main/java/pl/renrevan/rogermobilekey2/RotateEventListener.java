/*
 * Detects a quick turn from landscape back to upright portrait in accelerometer readings, then
 * runs the default key through Utils.runDefaultKey. It acts only while Utils.blockGestures is
 * false and the login option equals the rotate option. The landscape flag and the timestamps are
 * kept in static Utils fields between readings.
 */
package pl.renrevan.rogermobilekey2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

public class RotateEventListener implements SensorEventListener {

    private OnRotateListener rotateListener;
    int rotatetimeout = 1000;                      // in milliseconds, the elapsed time is in seconds
    DBHelper dbHelper;
    Context context;

    public RotateEventListener(Context context, DBHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    public void setOnRotateListener(OnRotateListener listener) {
        rotateListener = listener;
    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        if(!Utils.blockGestures) {
            String listPreferenceValue = Utils.getSettingsLoginOption();
            if (listPreferenceValue.equals(context.getResources().getString(R.string.refLoginWithRotate))) {
                // An x value between -11 and -7 with a y value between -7 and 3 counts as
                // landscape, and every such reading restarts the timer.
                if (sensorEvent.values[0] > -11 && sensorEvent.values[0] < -7  &&  sensorEvent.values[1] > -7 && sensorEvent.values[1] < 3) {
                    Log.e("ORIENTATION", "LANDSCAPE");
                    long start = System.currentTimeMillis();
                    Utils.deviceIsInLandscape = true;
                    Utils.startTime = start;
                }

                if(sensorEvent.values[0] > -4 && sensorEvent.values[0] < 4 && sensorEvent.values[1] > 7 && sensorEvent.values[1] < 11 && Utils.deviceIsInLandscape) {

                    Utils.endTime = System.currentTimeMillis();
                    double difference = (Utils.endTime - Utils.startTime)/1000.0;

                    // Example: if landscape was last seen at 5000 ms and upright at 5600 ms, the
                    // gap is 0.6 s, which is within 1000 ms, so the key runs and the flag clears.
                    // If upright comes at 6500 ms, the turn is too slow and the flag stays set.
                    if(difference * 1000 > rotatetimeout) {
                        Log.e("toolong", "too long");
                    } else {
                        // setOnRotateListener must be called before this point, because the
                        // callback is invoked without a null check.
                        rotateListener.onRotate();
                        Utils.runDefaultKey(context, dbHelper);
                        Utils.deviceIsInLandscape = false;
                    }
                }
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface OnRotateListener {
        void onRotate();
    }
}
