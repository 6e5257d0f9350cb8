/*
 * Shows the settings screen and starts BackgroundService. On pause, it copies the stored
 * preferences into Utils so that running code sees the new values. Static Utils flags record
 * whether the screen was opened from MainActivity and whether it is being left by Back. These
 * flags control the return to MainActivity.
 */
package pl.renrevan.rogermobilekey2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        Intent backgroundServiceIntent = new Intent(getApplicationContext(), BackgroundService.class);
        startService(backgroundServiceIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unless the screen was opened from MainActivity, resuming sends the user back to it and
        // clears the activities above it.
        if (!Utils.settingsGoesFromMainActivity) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.setSettingsLoginOption(UtilsApplicationHelper.getPref("refLoginOption" , getApplicationContext()));
        Utils.setSettingsEncryptionPasswordBLENFC(UtilsApplicationHelper.getPref("refEncryptionPasswordBLENFC" , getApplicationContext()));
        Utils.setSettingsEncryptionPasswordQR(UtilsApplicationHelper.getPref("refEncryptionPasswordQR" , getApplicationContext()));
        Utils.setSettingsShakeSensitivity(UtilsApplicationHelper.getPref("refShakeSensitivity" , getApplicationContext()));
        // Leaving by Back clears the pause flag; any other exit marks the pause and sets
        // Utils.finishWhenKeyExecuted.
        if (Utils.onBackPressedInSettings) {
            Utils.onBackPressedInSettings = false;
            Utils.settingsGoesFromOnPause = false;
        } else {
            Utils.settingsGoesFromOnPause = true;
            Utils.settingsGoesFromMainActivity = false;
            Utils.finishWhenKeyExecuted = true;
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // The flag is set after super returns, and onPause runs later and reads it.
        Utils.onBackPressedInSettings = true;
    }
}
