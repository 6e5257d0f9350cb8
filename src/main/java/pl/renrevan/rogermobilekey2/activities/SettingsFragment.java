/*
 * Builds the app's settings screen and keeps it in step with stored preferences and the
 * MobileKeyService background service. onCreate picks one of two preference XML resources,
 * depending on whether the device reports an accelerometer. It then sets up the text-entry dialogs
 * and wires the login-option and shake-sensitivity lists, which save each choice as a map from
 * language code to label. While the fragment is resumed it listens for shared-preference changes;
 * updatePrefSummary refreshes summaries, enables or disables the dependent lists, and starts or
 * stops MobileKeyService when its checkbox changes. Restoring defaults and a successful QR import
 * both relaunch SettingsActivity without animation, so the screen is rebuilt from the new values.
 */
package pl.renrevan.rogermobilekey2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.services.MobileKeyService;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

/**
 * Acts as its own shared-preference listener, but only between onResume and onPause. Changes saved
 * while the fragment is paused do not update summaries or service state until initSummary runs
 * again on the next onCreate.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Loaded in onCreate and reloaded with whitespace trimmed in onResume.
     */
    String settingsEncryptionPasswordBLENFC = "";
    /**
     * Language code of the default locale, such as "en" or "pl", used as the lookup key into the
     * stored login-option and shake-sensitivity maps. It is assigned only when the login-option
     * preference exists on the screen.
     */
    String currentLanguage = "";
    ListPreference loginOptionListPreference;
    ListPreference shakeSensitivityListPreference;
    CheckBoxPreference mkServiceListPreference;
    /**
     * Held in a field so the overridden button listeners can dismiss the dialog they belong to.
     */
    AlertDialog defSettingsDialog;
    /**
     * Decides which preference XML is inflated and which login option is the default below API 29.
     */
    boolean deviceHasAccelerometer = false;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment reaches STARTED. Any non-OK result, such as the user backing out of the
     * camera, leaves the screen untouched.
     */
    ActivityResultLauncher<Intent> settingsCameraResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // restart activity
                        Intent i = new Intent(getActivity(), SettingsActivity.class);
                        // NO_ANIMATION together with overridePendingTransition(0, 0) around both
                        // finish and start makes the relaunch look like an in-place refresh.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // The current activity is finished before the new instance starts, so only
                        // one settings screen stays on the back stack.
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, 0);
                        startActivity(i);
                        getActivity().overridePendingTransition(0, 0);

                    }
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Utils.accelerometerChecked is a static flag, so the PackageManager is queried only on
        // the first creation in a process. Every later creation reads the cached boolean
        // preference.
        if (Utils.accelerometerChecked) {
            deviceHasAccelerometer = UtilsApplicationHelper.getBoolPref("deviceHasAccelerometerKey", getActivity());
        } else {
            UtilsApplicationHelper.putBoolPref("deviceHasAccelerometerKey", (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)), getActivity());
            deviceHasAccelerometer = UtilsApplicationHelper.getBoolPref("deviceHasAccelerometerKey", getActivity());
            Utils.accelerometerChecked = true;
        }

        // Both branches add preferences to the screen that super.onCreate has already set up,
        // which is why onCreatePreferences can stay empty.
        if (deviceHasAccelerometer) {
            addPreferencesFromResource(R.xml.settings_activity);
        } else if (!deviceHasAccelerometer) {
            addPreferencesFromResource(R.xml.settings_activity_no_gyro_no_acc);
        }

        // Only read here; the value is refreshed again, trimmed, in onResume.
        settingsEncryptionPasswordBLENFC = UtilsApplicationHelper.getPref("refEncryptionPasswordBLENFC", getActivity().getApplicationContext());

        EditTextPreference encryptionPasswordBLENFCPref = findPreference("refEncryptionPasswordBLENFC");
        EditTextPreference sessionsKeyPreference = findPreference("refSessionsKey");
        EditTextPreference encryptionPasswordQRPref = findPreference("refEncryptionPasswordQR");
        EditTextPreference maxDistanceBLEPref = findPreference("refBLERange");
        Preference appSettingsPref = findPreference("refAppsSettings");
        Preference qrRestoreSettings = findPreference("refImportQRSettings");
        Preference restoreDefault = findPreference("refRestoreDefaultSettings");

        // configure input type and length of the edit text dialogs
        if (encryptionPasswordBLENFCPref != null) {
            // Masks the input as a password and caps it at twice Utils.keyValueMaxValue
            // characters. The cursor is moved to the end of the existing text so editing continues
            // from the end.
            encryptionPasswordBLENFCPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Utils.keyValueMaxValue * 2)});
                    editText.setSelection(editText.getText().length());
                }
            });
        }
        if (sessionsKeyPreference != null) {
            sessionsKeyPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Utils.keyValueMaxValue * 2)});
                    editText.setSelection(editText.getText().length());
                }
            });
        }
        if (encryptionPasswordQRPref != null) {
            encryptionPasswordQRPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Utils.keyValueMaxValue * 2)});
                    editText.setSelection(editText.getText().length());
                }
            });
        }
        // TYPE_CLASS_NUMBER without signed or decimal flags gives a digit-only keyboard. With the
        // 3-character filter, values run from 0 to 999.
        if (maxDistanceBLEPref != null) {
            maxDistanceBLEPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                    editText.setSelection(editText.getText().length());
                }
            });
        }

        // login pref
        loginOptionListPreference = findPreference("refLoginOption");

        if (loginOptionListPreference != null) {

            currentLanguage = Locale.getDefault().getLanguage();

            // Fetches the stored label for the current language. For example, a stored map with an
            // "en" entry gives that entry's label when the locale is English, and null when
            // nothing has been saved yet.
            String shownOptionString = Utils.loadLoginOptionMap(getActivity()).get(currentLanguage);

            // The displayed value is chosen as follows. On API 29 and above it is always the
            // after-unlock option. Below API 29 it is the stored label, or, when nothing is
            // stored, the rotate option if the device has an accelerometer and the after-unlock
            // option otherwise.
            if (shownOptionString != null) {
                if (shownOptionString != null && Build.VERSION.SDK_INT >= Utils.sdk29) {
                    shownOptionString = getResources().getString(R.string.refLoginAfterDeviceIsUnlocked);
                }
                loginOptionListPreference.setValue(shownOptionString);
            } else if (Build.VERSION.SDK_INT >= Utils.sdk29) {
                loginOptionListPreference.setValue(getResources().getString(R.string.refLoginAfterDeviceIsUnlocked));
            } else {
                if (deviceHasAccelerometer) {
                    loginOptionListPreference.setValue(getResources().getString(R.string.refLoginWithRotate));
                } else if (!deviceHasAccelerometer) {
                    loginOptionListPreference.setValue(getResources().getString(R.string.refLoginAfterDeviceIsUnlocked));
                }
            }

            // On API 29 and above the list is locked. The stored map is overwritten with the first
            // entry of each language's option list, so the saved choice agrees with the forced
            // display.
            if (Build.VERSION.SDK_INT >= Utils.sdk29) {

                loginOptionListPreference.setEnabled(false);

                HashMap<String, String> loginOptionMap = new HashMap<>();
                loginOptionMap.put("pl", Objects.requireNonNull(Utils.loadLoginOptionsMap(deviceHasAccelerometer).get("pl")).get(0));
                loginOptionMap.put("en", Objects.requireNonNull(Utils.loadLoginOptionsMap(deviceHasAccelerometer).get("en")).get(0));
                Utils.saveLoginOptionMap(loginOptionMap, getActivity());
            }

            // Index-based saving keeps both languages in step. Picking the second entry (index 1)
            // stores index 1 of the "pl" list and index 1 of the "en" list, so the choice still
            // matches after a language switch. On API 29 and above the map is reset to the first
            // entries and false is returned, which rejects the change.
            loginOptionListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    if (Build.VERSION.SDK_INT >= Utils.sdk29) {
                        HashMap<String, String> loginOptionMap = new HashMap<>();

                        loginOptionMap.put("pl", Objects.requireNonNull(Utils.loadLoginOptionsMap(deviceHasAccelerometer).get("pl")).get(0));
                        loginOptionMap.put("en", Objects.requireNonNull(Utils.loadLoginOptionsMap(deviceHasAccelerometer).get("en")).get(0));
                        Utils.saveLoginOptionMap(loginOptionMap, getActivity());
                        return false;
                    } else {
                        int indexOfValue = loginOptionListPreference.findIndexOfValue(String.valueOf(newValue));

                        HashMap<String, String> loginOptionMap = new HashMap<>();
                        loginOptionMap.put("pl", Objects.requireNonNull(Utils.loadLoginOptionsMap(deviceHasAccelerometer).get("pl")).get(indexOfValue));
                        loginOptionMap.put("en", Objects.requireNonNull(Utils.loadLoginOptionsMap(deviceHasAccelerometer).get("en")).get(indexOfValue));
                        Utils.saveLoginOptionMap(loginOptionMap, getActivity());
                        return true;
                    }
                }
            });
        }

        // shake sensitivity pref
        shakeSensitivityListPreference = findPreference("refShakeSensitivity");

        if (shakeSensitivityListPreference != null) {

            // Uses currentLanguage, which is set in the login-option block above, and falls back
            // to the small-sensitivity label when no map has been stored.
            String shownOptionString = Utils.loadShakeSensitivityMap(getActivity()).get(currentLanguage);

            if (shownOptionString != null) {
                shakeSensitivityListPreference.setValue(shownOptionString);
            } else {
                shakeSensitivityListPreference.setValue(getResources().getString(R.string.refSmallShakeSensitivity));
            }

            shakeSensitivityListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Same index scheme as the login list, but reads the static
                    // Utils.shakeSensitivityOptionsMap instead of a list that depends on the
                    // accelerometer.
                    int indexOfValue = shakeSensitivityListPreference.findIndexOfValue(String.valueOf(newValue));

                    HashMap<String, String> shakeSensitivityMap = new HashMap<>();
                    shakeSensitivityMap.put("pl", Objects.requireNonNull(Utils.shakeSensitivityOptionsMap.get("pl")).get(indexOfValue));
                    shakeSensitivityMap.put("en", Objects.requireNonNull(Utils.shakeSensitivityOptionsMap.get("en")).get(indexOfValue));

                    Utils.saveShakeSensitivityMap(shakeSensitivityMap, getActivity());
                    return true;
                }
            });
        }

        // obsługa preferencji pozostałych
        mkServiceListPreference = findPreference("refSettingsMKServiceCheckbox");

        // open application details settings
        if (appSettingsPref != null) {
            // Opens the system "App info" page for this package, built from a package: URI with
            // the app's own package name.
            appSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    getActivity().startActivity(intent);
                    return true;
                }
            });
        }

        // restore default settings
        if (restoreDefault != null) {
            // Only opens a confirmation dialog; the preferences are changed from its OK button.
            restoreDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    defaultSettingsOperationAlertDialog();
                    return true;
                }
            });
        }

        // qr restore settings
        if (qrRestoreSettings != null) {
            qrRestoreSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Without camera permission the permission request window is shown and false
                    // is returned. With permission, a static flag is set before
                    // SettingsCameraActivity is launched through the launcher, whose OK result
                    // relaunches this screen.
                    if (Utils.checkCameraPermissions(getActivity())) {

                        Utils.cameraGoesFromMainActivity = true;

                        Intent i = new Intent(getActivity(), SettingsCameraActivity.class);
                        settingsCameraResultLauncher.launch(i);
                        return true;
                    } else {
                        Utils.showRequestCameraPermissionWindow(getActivity());
                    }
                    return false;
                }
            });
        }

        // wywołanie ustawiania podsumowań
        initSummary(getPreferenceScreen());
    }

    /**
     * The builder's empty button listeners are replaced after show(), because getButton returns
     * the buttons only once the dialog is shown. Setting View click listeners directly stops the
     * dialog from closing by itself, so each button dismisses it explicitly.
     */
    public void defaultSettingsOperationAlertDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.announcement);
        alert.setMessage(R.string.restore_default_confirm_message);
        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing here because we override this button later
            }
        });
        alert.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing here because we override this button later
            }
        });

        defSettingsDialog = alert.create();
        defSettingsDialog.show();
        // Returning true for the back key consumes it, so OK or Cancel are the only ways to close
        // the dialog.
        defSettingsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Prevent dialog close on back press button
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // Override default buttons operation
        Button positiveButton = defSettingsDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Applies the defaults first and then dismisses the dialog. setDefaultPreferences also
        // finishes and relaunches the activity.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDefaultPreferences(getActivity());
                defSettingsDialog.dismiss();
            }
        });
        Button negativeButton = defSettingsDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defSettingsDialog.dismiss();
            }
        });
    }

    // restoring default settings
    public void setDefaultPreferences(Context context){
        // Resets four stored values: the Bluetooth method, the session key to
        // Utils.communicationEncryptionKeyDefault, and both encryption passwords to empty.
        // Preferences not listed here keep their current values.
        UtilsApplicationHelper.putPref("refBluetoothMethod", getResources().getString(R.string.refBluetoothMethodLowSecurityNew), context);
        UtilsApplicationHelper.putPref("refSessionsKey", Utils.communicationEncryptionKeyDefault, context);
        UtilsApplicationHelper.putPref("refEncryptionPasswordBLENFC", "", context);
        UtilsApplicationHelper.putPref("refEncryptionPasswordQR", "", context);

        // restart activity
        Intent i = new Intent(context, SettingsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Finishes and restarts with no transitions, the same way as the camera result handler, so
        // the new values are read into a fresh screen.
        getActivity().finish();
        getActivity().overridePendingTransition(0,0);
        startActivity(i);
        getActivity().overridePendingTransition(0,0);


        // info toast
        Toast toast = Toast.makeText(context, context.getResources().getString(R.string.default_restored_success_message), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Left empty because onCreate adds the preference XML after super.onCreate has prepared the
     * preference manager.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Reloaded on every resume so the value reflects anything changed while the fragment was
        // paused.
        settingsEncryptionPasswordBLENFC = UtilsApplicationHelper.getPref("refEncryptionPasswordBLENFC", getActivity().getApplicationContext()).trim();

        // updatePrefSummary runs for the service checkbox only on creation and on change. This
        // re-applies the rule that shake sensitivity is off while the service is unchecked each
        // time the screen returns to the foreground.
        if (mkServiceListPreference != null && !mkServiceListPreference.isChecked()) {
            if (shakeSensitivityListPreference != null) {
                shakeSensitivityListPreference.setEnabled(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // The flag is cleared whenever the screen leaves the foreground. As a result, the "no
        // default key" dialog appears only if the service is switched off and back on within one
        // resumed stretch: off sets the flag, and on shows the dialog and clears it.
        UtilsApplicationHelper.putBoolPref("showDialogWhenDefaultKeyIsNotChosen", false, getActivity());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not shown on this screen. updatePrefSummary then
        // does nothing, because every instanceof test fails and the later block is guarded by a
        // null check.
        Preference pref = findPreference(key);
        updatePrefSummary(pref);
    }

    /**
     * Walks the whole preference tree depth-first, descending into groups and refreshing each
     * leaf. Because this includes the service checkbox, opening the screen also starts or stops
     * MobileKeyService to match its stored value.
     */
    private void initSummary(Preference pref) {
        if (pref instanceof PreferenceGroup) {
            PreferenceGroup prefGroup = (PreferenceGroup) pref;
            for (int i =0 ; i < prefGroup.getPreferenceCount(); i++) {
                initSummary(prefGroup.getPreference(i));
            }
        } else {
            updatePrefSummary(pref);
        }
    }

    /**
     * List summaries start as the visible entry text, and text summaries start as the stored text.
     * The login and shake lists then get their summaries replaced further down with the stored
     * label for the current language.
     */
    private void updatePrefSummary(Preference pref) {
        if (pref instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) pref;
            pref.setSummary(listPreference.getEntry());
        }
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) pref;
            // Titles containing any of the four substrings show a fixed mask instead of the stored
            // text. The match is case-sensitive and checks the title, not the key.
            if (pref.getTitle().toString().contains("assword") || pref.getTitle().toString().contains("asło") || pref.getTitle().toString().contains("key") || pref.getTitle().toString().contains("lucz")) {
                pref.setSummary("******");
            } else {
                pref.setSummary(editTextPreference.getText());
            }
        }
        if (pref instanceof MultiSelectListPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) pref;
            pref.setSummary(editTextPreference.getText());
        }

        if (pref != null) {
            if (pref.getKey() != null && pref.getKey().equals("refSettingsMKServiceCheckbox")) {

                // Reads the checkbox straight from SharedPreferences with false as the default, so
                // a missing value counts as disabled.
                boolean isServiceEnabled = pref.getSharedPreferences().getBoolean(pref.getKey(), false);

                if (isServiceEnabled) {
                    // The service is started only if it is not already running. From Android O
                    // onward startForegroundService is used, which requires the service to enter
                    // the foreground promptly.
                    if (!Utils.isMyServiceRunning(MobileKeyService.class, getActivity())) {
                        // start MKService
                        Intent mobileKeyServiceIntent = new Intent(getActivity(), MobileKeyService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getActivity().startForegroundService(mobileKeyServiceIntent);
                        } else {
                            getActivity().startService(mobileKeyServiceIntent);
                        }
                    }

                    DBHelper dbHelper = new DBHelper(getActivity().getApplicationContext());

                    ArrayList<Key> keysList = dbHelper.getAllKeys();

                    boolean defaultKeyFound = false;
                    for (int i = 0; i < keysList.size(); ++i) {
                        // With exactly one key, the check succeeds on the first pass (i is 0), and
                        // that key is marked default using the first not-deleted ID. With several
                        // keys, the loop looks for one whose defaultKey is 1. With no keys the
                        // loop never runs and defaultKeyFound stays false.
                        if (keysList.size() == 1) {
                            dbHelper.setKeyDefault(Integer.parseInt(dbHelper.getNotDeletedIDs().get(i)));
                            defaultKeyFound = true;
                            break;
                        }
                        if (keysList.get(i).defaultKey == 1) {
                            defaultKeyFound = true;
                            break;
                        }
                    }

                    if (!defaultKeyFound) {
                        // Shown at most once per off-then-on cycle, because the flag is cleared
                        // before the dialog opens.
                        if (UtilsApplicationHelper.getBoolPref("showDialogWhenDefaultKeyIsNotChosen", getActivity())) {
                            UtilsApplicationHelper.putBoolPref("showDialogWhenDefaultKeyIsNotChosen", false, getActivity());
                            showDialogWhenDefaultKeyIsNotChosen(getActivity(), getResources().getString(R.string.defaultKeyNotChosen));
                        }
                    }

                    // close notification
                    Intent closeNotificationIntent = new Intent(Utils.CLOSE_NOTIFICATION_ACTION);
                    // Sent in both branches of the checkbox handling, so any notification is
                    // closed whether the service is being turned on or off.
                    getActivity().sendBroadcast(closeNotificationIntent);

                    // Below API 29 the login list is re-enabled when the service turns on. Shake
                    // sensitivity is enabled only for login options that are neither rotate nor
                    // after-unlock. On API 29 and above the login list stays disabled from
                    // onCreate.
                    if (loginOptionListPreference != null && Build.VERSION.SDK_INT < Utils.sdk29) {
                        if (!loginOptionListPreference.getValue().equals(getResources().getString(R.string.refLoginWithRotate)) && !loginOptionListPreference.getValue().equals(getResources().getString(R.string.refLoginAfterDeviceIsUnlocked))) {
                            loginOptionListPreference.setEnabled(true);
                            if (shakeSensitivityListPreference != null) {
                                shakeSensitivityListPreference.setEnabled(true);
                            }
                        } else {
                            loginOptionListPreference.setEnabled(true);
                            if (shakeSensitivityListPreference != null) {
                                shakeSensitivityListPreference.setEnabled(false);
                            }
                        }
                    }
                } else {
                    // Turning the service off disables both dependent lists, arms the dialog flag
                    // for the next switch-on, and stops the service only if it is running.
                    if (loginOptionListPreference != null) {
                        loginOptionListPreference.setEnabled(false);
                    }
                    if (shakeSensitivityListPreference != null) {
                        shakeSensitivityListPreference.setEnabled(false);
                    }

                    // close notification
                    Intent closeNotificationIntent = new Intent(Utils.CLOSE_NOTIFICATION_ACTION);
                    getActivity().sendBroadcast(closeNotificationIntent);

                    UtilsApplicationHelper.putBoolPref("showDialogWhenDefaultKeyIsNotChosen", true, getActivity());

                    if (Utils.isMyServiceRunning(MobileKeyService.class, getActivity())) {
                        Intent stopMkService = new Intent(getActivity(), MobileKeyService.class);
                        getActivity().stopService(stopMkService);
                    }
                }
            }

            if (loginOptionListPreference != null && pref.equals(loginOptionListPreference)) {
                // Mirrors the display rule from onCreate: the stored label for the current
                // language, or always the after-unlock option on API 29 and above.
                String shownOptionString = Utils.loadLoginOptionMap(getActivity()).get(currentLanguage);

                if (shownOptionString != null) {
                    if (shownOptionString != null && Build.VERSION.SDK_INT >= Utils.sdk29) {
                        shownOptionString = getResources().getString(R.string.refLoginAfterDeviceIsUnlocked);
                    }
                    pref.setSummary(shownOptionString);

                    // Shake sensitivity is enabled only when the shown label is not rotate and the
                    // list's current value is not after-unlock. For example, a stored rotate label
                    // below API 29 disables it.
                    if (!shownOptionString.equals(getResources().getString(R.string.refLoginWithRotate)) && !loginOptionListPreference.getValue().equals(getResources().getString(R.string.refLoginAfterDeviceIsUnlocked))) {
                        if (shakeSensitivityListPreference != null) {
                            shakeSensitivityListPreference.setEnabled(true);
                        }
                    } else {
                        if (shakeSensitivityListPreference != null) {
                            shakeSensitivityListPreference.setEnabled(false);
                        }
                    }
                } else {
                    // With nothing stored, the summary falls back to rotate, or to after-unlock on
                    // API 29 and above. This fallback does not check the accelerometer, unlike the
                    // default value chosen in onCreate.
                    String defaultLoginOption = getResources().getString(R.string.refLoginWithRotate);
                    if (Build.VERSION.SDK_INT >= Utils.sdk29) {
                        defaultLoginOption = getResources().getString(R.string.refLoginAfterDeviceIsUnlocked);
                    }
                    pref.setSummary(defaultLoginOption);

                    if (!defaultLoginOption.equals(getResources().getString(R.string.refLoginWithRotate)) && !loginOptionListPreference.getValue().equals(getResources().getString(R.string.refLoginAfterDeviceIsUnlocked))) {
                        // The enabled state is set only when the list is already enabled, so this
                        // branch never turns a disabled shake list back on.
                        if (shakeSensitivityListPreference != null && shakeSensitivityListPreference.isEnabled()) {
                            shakeSensitivityListPreference.setEnabled(true);
                        }
                    } else {
                        if (shakeSensitivityListPreference != null) {
                            shakeSensitivityListPreference.setEnabled(false);
                        }
                    }
                }
            }

            if (shakeSensitivityListPreference != null && pref.equals(shakeSensitivityListPreference)) {
                // Shows the stored label for the current language, or the small-sensitivity label
                // when none has been saved.
                String shownOptionString = Utils.loadShakeSensitivityMap(getActivity()).get(currentLanguage);

                if (shownOptionString != null) {
                    pref.setSummary(shownOptionString);
                } else {
                    String defaultShakeSensitivityOption = getResources().getString(R.string.refSmallShakeSensitivity);

                    pref.setSummary(defaultShakeSensitivityOption);
                }
            }
        }
    }

    /**
     * Non-cancelable, so neither back nor an outside tap closes it; only the OK button dismisses
     * it.
     */
    public void showDialogWhenDefaultKeyIsNotChosen(Context context, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.dialogok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
