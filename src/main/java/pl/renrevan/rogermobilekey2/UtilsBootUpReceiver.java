/*
 * Starts the mobile key foreground service once the device has finished booting, but only when the
 * stored boolean preference refSettingsMKServiceCheckbox is true. Broadcasts with any other action
 * are logged and otherwise ignored.
 */
package pl.renrevan.rogermobilekey2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import pl.renrevan.rogermobilekey2.services.MobileKeyService;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

public class UtilsBootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(Utils.TAG, "UtilsBootUpReceiver");
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) { // If your device receives the boot command
            Log.d(Utils.TAG, "UtilsBootUpReceiver");
            boolean mkServiceChecked = UtilsApplicationHelper.getBoolPref("refSettingsMKServiceCheckbox", context);
            if (mkServiceChecked) { // if mk service checked is true (checkbox is enabled)
                Intent myIntent = new Intent(context, MobileKeyService.class);
                // ContextCompat calls startForegroundService on API 26 and later and startService
                // before that. On newer systems the started service must call startForeground soon
                // after it starts.
                ContextCompat.startForegroundService(context, myIntent);
            }
        }
    }
}
