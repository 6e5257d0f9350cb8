package pl.renrevan.rogermobilekey2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import pl.renrevan.rogermobilekey2.services.BackgroundService;

/**
 * BackgroundService's watch runs until its service ends, which a test leaves running, so it has a test JVM of its own (pom: reuseForks).
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundWatchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 200 times at 50 ms (about 10 s), idling the main looper each time. Returns the
     * mode of the most recent active scan, or -1 while none runs. Stops early once the expected
     * mode appears.
     */
    private int scanModeAfterAWhile(int expected) throws InterruptedException {
        int mode = -1;
        for (int i = 0; i < 200 && mode != expected; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowBluetoothLeScanner.ScanParams> scans =
                    shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
            mode = scans.isEmpty() ? -1 : scans.get(scans.size() - 1).scanSettings().getScanMode();
        }
        return mode;
    }

    @Test
    public void theForegroundWatchSwitchesTheReaderScan() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivityTest.start();
        // The watch reads this process's importance. It is changed on this same object below to
        // simulate going to the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scanModeAfterAWhile(ScanSettings.SCAN_MODE_LOW_LATENCY));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanModeAfterAWhile(ScanSettings.SCAN_MODE_LOW_POWER));

        // MainActivity starts the service at each resume: one watch, which ends with the service
        service.startCommand(0, 2);
        // A second start command must not add a second watch thread.
        Set<Thread> watches = MobileKeyServiceTest.threadsOf(BackgroundService.class);
        assertEquals(1, watches.size());
        service.destroy();
        // Destroying the service has to end the watch thread, or it would outlive the service.
        assertTrue(MobileKeyServiceTest.ended(watches));
    }
}
