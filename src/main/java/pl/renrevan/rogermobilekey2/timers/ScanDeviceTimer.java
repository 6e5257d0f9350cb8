/*
 * Ages scan entries once per second on a background thread and drops devices whose counters run
 * past 15. Utils.mapOfScanningCounters maps a device key to a counter, and the activity's
 * scannedDevices maps the same keys to Device objects. Each pass adds one to every counter and,
 * when a counter exceeds 15, removes that key from both maps. A single shared instance holds the
 * activity and the thread: init must run before any counter passes 15, since the thread reads the
 * activity then, and end stops the thread and swaps in an empty counter map.
 */
package pl.renrevan.rogermobilekey2.timers;

import android.util.Log;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.model.Device;
import pl.renrevan.rogermobilekey2.utils.Utils;

public class ScanDeviceTimer {

    private MainActivity activity;
    private ScanDeviceThread scanDeviceThread;

    private static ScanDeviceTimer instance;

    public static ScanDeviceTimer getInstance() {
        if (instance == null) {
            instance = new ScanDeviceTimer();
        }
        return instance;
    }

    public void init(MainActivity activity) {
        this.activity = activity;
        start();
    }

    public void start() {
        // Only one thread runs at a time: a second start is ignored until end clears this
        // reference.
        if (scanDeviceThread == null) {
            scanDeviceThread = new ScanDeviceThread();
            scanDeviceThread.start();
        }
    }

    public void end() {
        if (scanDeviceThread != null) {
            scanDeviceThread.interrupt();
            scanDeviceThread = null;
        }
        Utils.mapOfScanningCounters = new HashMap<>();
    }

    public class ScanDeviceThread extends Thread {
        @Override
        public void run() {
            do {
                try {
                    // An interrupt during the sleep ends the thread at once; one arriving during a
                    // pass is seen by interrupted() at the loop's end, which also clears the flag.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                if (Utils.mapOfScanningCounters.size() > 0) {
                    try {
                        Iterator<Map.Entry<String, Integer>> iterator = Utils.mapOfScanningCounters.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Integer> entry = iterator.next();
                            String mapKey = entry.getKey();
                            Integer mapValue = Utils.mapOfScanningCounters.get(mapKey);
                            Log.e("########", mapKey + ", " + mapValue);
                            if (mapValue != null) {
                                Integer tmpCounter = mapValue + 1;
                                // Replacing the value of a key that is already present does not
                                // change the HashMap's structure, so the outer iterator stays
                                // valid.
                                Utils.mapOfScanningCounters.put(mapKey, tmpCounter);

                                // Example: a counter at 15 becomes 16 here and its device is
                                // dropped; a key that is not in scannedDevices keeps counting and
                                // stays in the counter map.
                                if (tmpCounter > 15) {
                                    Iterator<Map.Entry<String, Device>> scannedDevicesIterator = activity.scannedDevices.entrySet().iterator();
                                    while (scannedDevicesIterator.hasNext()) {
                                        Map.Entry<String, Device> scannedDevicesEntry = scannedDevicesIterator.next();
                                        if (scannedDevicesEntry.getKey().equals(mapKey)) {
                                            activity.scannedDevices.remove(mapKey);
                                            iterator.remove();
                                            // The removal above went through the map, not this
                                            // inner iterator, so the loop must stop before calling
                                            // next() again.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (ConcurrentModificationException e) {
                        // A change made to either map from another thread during the pass ends the
                        // pass here; the next pass a second later starts over.
                        e.printStackTrace();
                    }
                }
            } while (!interrupted());
        }
    }
}
