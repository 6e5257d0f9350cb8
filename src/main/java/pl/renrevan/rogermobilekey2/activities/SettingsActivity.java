/*
 * Hosts the settings fragment and keeps the session clock and several Utils flags in step as the
 * user enters and leaves the screen. On resume, an expired session sends the user back to
 * MainActivity unless settings were opened from it or the key service is running. On pause, the
 * stored preferences are copied into Utils, and the flags tell the next screen how settings were
 * left. The options menu opens a confirm dialog that writes default values for four preferences
 * and restarts this activity.
 */
package pl.renrevan.rogermobilekey2.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.services.MobileKeyService;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Kept so onPause can dismiss it if it is still showing.
     */
    AlertDialog defSettingsDialog;
    private Menu overflowMenu;
    /**
     * Set by setDefaultPreferences so the onPause caused by its restart marks the next resume as
     * coming from MainActivity.
     */
    boolean defaultPreferences = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.centerActionBar(this, getSupportActionBar(), true,  R.string.menu_settings);

        // Places the fragment directly in the content view; no layout file is set.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // An expired session redirects to MainActivity only when settings were not opened from it
        // and MobileKeyService is not running. If the service is running, nothing happens and the
        // session clock is not refreshed.
        if(Utils.sessionTimeoutExceeded(new Date())) {
            if(!Utils.settingsGoesFromMainActivity) {
                if(!Utils.isMyServiceRunning(MobileKeyService.class, this)) {
                    Intent appIntent = new Intent(SettingsActivity.this, MainActivity.class);
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(appIntent);
                }
            } else {
                Utils.sessionDate = new Date();
            }
        } else {
            Utils.sessionDate = new Date();
        }

        // The flag covers one resume only, so it is cleared every time.
        Utils.settingsGoesFromMainActivity = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Copies each stored preference into Utils, so changes made in the fragment take effect
        // once this screen is left.
        Utils.setSettingsLoginOption(UtilsApplicationHelper.getPref("refLoginOption", getApplicationContext()));
        Utils.setSettingsShakeSensitivity(UtilsApplicationHelper.getPref("refShakeSensitivity", getApplicationContext()));
        Utils.setBluetoothMethod(UtilsApplicationHelper.getPref("refBluetoothMethod", getApplicationContext()));
        Utils.setSettingsEncryptionPasswordBLENFC(UtilsApplicationHelper.getPref("refEncryptionPasswordBLENFC", getApplicationContext()));
        Utils.setSettingsEncryptionPasswordQR(UtilsApplicationHelper.getPref("refEncryptionPasswordQR", getApplicationContext()));
        Utils.setSessionsKey(UtilsApplicationHelper.getPref("refSessionsKey", getApplicationContext()));

        // A back press clears both flags. Any other pause marks settings as left through onPause.
        // It sets settingsGoesFromMainActivity only when defaults were just restored, so the
        // restarted instance's onResume refreshes the session instead of redirecting.
        if(Utils.onBackPressedInSettings) {
            Utils.onBackPressedInSettings = false;
            Utils.settingsGoesFromOnPause = false;

        } else {
            Utils.settingsGoesFromOnPause = true;

            if(defaultPreferences) {
                defaultPreferences = false;
                Utils.settingsGoesFromMainActivity = true;
            } else {
                Utils.settingsGoesFromMainActivity = false;
            }
            Utils.finishWhenKeyExecuted = true;
        }

        // Closes the dialog and the overflow menu so neither stays open over a paused screen.
        if(defSettingsDialog != null && defSettingsDialog.isShowing()) {
            defSettingsDialog.dismiss();
        }

        if(overflowMenu != null) {
            overflowMenu.close();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so this activity is not finished. The existing MainActivity is
        // brought to the front, and the flag tells onPause that this was a back press.
        Utils.onBackPressedInSettings = true;
        Intent appIntent = new Intent(SettingsActivity.this, MainActivity.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(appIntent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            Utils.sessionDate = new Date();
        }
        return super.dispatchTouchEvent(ev);
    }

    // *********************************** OPTIONS MENU *******************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu so onPause can close it; no menu is inflated here.
        overflowMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.actionMenuRestoreDefaultID) {

            defaultSettingsOperationAlertDialog();

        }

        // Returns true for every item, so no item falls through to the default handling.
        return true;
    }

    public void defaultSettingsOperationAlertDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);

        dialogBuilder.setTitle(R.string.announcement);
        dialogBuilder.setMessage(R.string.restore_default_confirm_message);

        // These empty listeners are replaced after show(), because the dialog's buttons exist only
        // once it is shown; the replacements keep the dialog from dismissing itself.
        dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        dialogBuilder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        defSettingsDialog =  dialogBuilder.create();
        defSettingsDialog.show();

        // Consumes the back key, so the dialog closes only through its buttons.
        defSettingsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // consume the event if the back button is pressed
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        defSettingsDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setDefaultPreferences(getApplicationContext());

                defSettingsDialog.dismiss();

            }
        });

        defSettingsDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                defSettingsDialog.dismiss();

            }
        });

    }

    public void setDefaultPreferences(Context context) {
        // Set first so the onPause caused by finish() below sees it.
        defaultPreferences = true;
        // Only these four keys are reset; the login option and shake sensitivity keep their stored
        // values.
        UtilsApplicationHelper.putPref("refBluetoothMethod", getResources().getString(R.string.refBluetoothMethodLowSecurityNew), context);
        UtilsApplicationHelper.putPref("refSessionsKey", Utils.communicationEncryptionKeyDefault, context);
        UtilsApplicationHelper.putPref("refEncryptionPasswordBLENFC", "", context);
        UtilsApplicationHelper.putPref("refEncryptionPasswordQR", "", context);

        // Restarts this screen in a new cleared task so the fragment loads the new values;
        // overridePendingTransition(0, 0) around both calls turns off the animations.
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);

        Toast.makeText(context, context.getResources().getString(R.string.default_restored_success_message), Toast.LENGTH_SHORT).show();
    }
    // ********************************************************************************************

}
