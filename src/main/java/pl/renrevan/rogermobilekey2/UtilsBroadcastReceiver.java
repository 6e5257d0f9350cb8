/*
 * Starts the mobile key service in the foreground for every broadcast it receives, whatever the
 * intent's action or extras, with no preference check.
 */
package pl.renrevan.rogermobilekey2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import pl.renrevan.rogermobilekey2.services.MobileKeyService;

public class UtilsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context, MobileKeyService.class);
        ContextCompat.startForegroundService(context, myIntent);
    }
}
