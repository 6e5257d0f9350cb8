/*
 * Builds the settings screen from an XML resource and keeps two list preferences, the login option
 * and the shake sensitivity, in sync with per-language maps stored through Utils. On create, each
 * list takes its value from the map entry for the device language, and each change listener saves
 * both language labels at the chosen index. Every leaf preference gets a summary once at creation,
 * and again on each shared-preference change while the fragment is resumed, because the listener
 * is registered in onResume and removed in onPause. The service checkbox enables or disables both
 * lists, checks the key database for a default key and broadcasts "CloseNotificationAction". On
 * pause, the service is started if the box is checked and the service is not running.
 */
package pl.renrevan.rogermobilekey2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

//Showing setting fragment
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    ListPreference loginOptionListPreference;
    ListPreference shakeSensitivityListPreference;
    /**
     * Read on create, then read again and trimmed on each resume.
     */
    String settingsEncryptionPasswordBLENFC = "";
    CheckBoxPreference mkServiceListPreference;
    /**
     * Two-letter language code of the default locale, such as "en", used as the key into both
     * per-language maps.
     */
    String currentLanguage = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_activity);

        settingsEncryptionPasswordBLENFC =
                UtilsApplicationHelper.getPref("refEncryptionPasswordBLENFC", getActivity().getApplicationContext());

        loginOptionListPreference = (ListPreference) findPreference("refLoginOption");

        currentLanguage = Locale.getDefault().getLanguage();
        // The lookup is null when nothing has been saved for this language, and the rotate option
        // is used instead.
        String loginOptionDefaultValue = Utils.loadLoginOptionMap(getActivity()).get(currentLanguage);
        if (loginOptionDefaultValue!=null) {
            loginOptionListPreference.setValue(loginOptionDefaultValue);
        } else {
            loginOptionListPreference.setValue(getResources().getString(R.string.refLoginWithRotate));
        }



        loginOptionListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The same index picks the Polish and the English label, so each list in
                // Utils.loginOptionsMap must follow the order of this preference's values; for
                // example, index 1 stores element 1 of both lists. Returning true lets the
                // ListPreference store the new value.
                int indexOfClickedValue = loginOptionListPreference.findIndexOfValue(String.valueOf(newValue));
                HashMap<String,String> mapToSave = new HashMap<>();
                mapToSave.put("pl",Utils.loginOptionsMap.get("pl").get(indexOfClickedValue));
                mapToSave.put("en",Utils.loginOptionsMap.get("en").get(indexOfClickedValue));
                Utils.saveLoginOptionMap(mapToSave,getActivity());

                return true;
            }
        });

        shakeSensitivityListPreference = (ListPreference) findPreference("refShakeSensitivity");

        String shakeSensitivityDefaultValue = Utils.loadShakeSensitivityMap(getActivity()).get(currentLanguage);
        if (shakeSensitivityDefaultValue!=null) {
            shakeSensitivityListPreference.setValue(shakeSensitivityDefaultValue);
        } else {
            shakeSensitivityListPreference.setValue(getResources().getString(R.string.refSmallShakeSensitivity));
        }

        shakeSensitivityListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Same index mapping as the login option: the chosen position selects the matching
                // entry in each language list of shakeSensitivityOptionsMap.
                int indexOfClickedValue = shakeSensitivityListPreference.findIndexOfValue(String.valueOf(newValue));

                HashMap<String,String> mapToSave = new HashMap<>();
                mapToSave.put("pl",Utils.shakeSensitivityOptionsMap.get("pl").get(indexOfClickedValue));
                mapToSave.put("en",Utils.shakeSensitivityOptionsMap.get("en").get(indexOfClickedValue));
                Utils.saveShakeSensitivityMap(mapToSave,getActivity());

                return true;
            }
        });



        mkServiceListPreference = (CheckBoxPreference) findPreference("refSettingsMKServiceCheckbox");
        // Runs after both list values are set, so the summaries and the enabled states computed in
        // updatePrefSummary reflect them.
        initSummary(getPreferenceScreen());

    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so summaries are refreshed only while the screen
        // is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        settingsEncryptionPasswordBLENFC =
                UtilsApplicationHelper.getPref("refEncryptionPasswordBLENFC", getActivity().getApplicationContext()).trim();


        // Only disables the list here; it is re-enabled in updatePrefSummary when the checkbox or
        // login option allows it.
        if (!mkServiceListPreference.isChecked()) {
            shakeSensitivityListPreference.setEnabled(false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // Starting the service is deferred until the user leaves the screen, and happens only when
        // the checkbox is on and the service is not already running.
        if (!Utils.isMyServiceRunning(MobileKeyService.class, getActivity()) && mkServiceListPreference.isChecked()) {

            Intent serviceIntent = new Intent(getActivity(), MobileKeyService.class);
            getActivity().startService(serviceIntent);

        }


        // Cleared on every pause and set to true only when the checkbox is unchecked, so the
        // missing-default-key dialog can appear only after unchecking and rechecking the box
        // within one visible session.
        UtilsApplicationHelper.putBoolPref("showDialogWhenDefaultKeyIsNotChosen", false, getActivity());

    }





    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference gives null for a key that is not on this screen; the instanceof checks
        // are then false and the later block is skipped by its null guard.
        Preference connectionPref = findPreference(key);
        // Set summary to be the user-description for the selected value
        updatePrefSummary(connectionPref);
    }


    /**
     * Depth-first walk: groups are descended into, and only leaf preferences get summaries.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }

    }

    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            // getEntry returns the human-readable label for the current value rather than the
            // stored value.
            p.setSummary(listPref.getEntry());
        }

        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // A title containing any of these substrings has its text replaced by six asterisks,
            // so secret values are never shown as the summary.
            if (p.getTitle().toString().contains("assword") || p.getTitle().toString().contains("asło") || p.getTitle().toString().contains("key") || p.getTitle().toString().contains("lucz")) {
                p.setSummary("******");
            } else {
                p.setSummary(editTextPref.getText());
            }

        }
        if (p instanceof MultiSelectListPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        }

        if (p != null) {


            // The stored boolean is read directly, defaulting to false when the key has never been
            // written.
            if (p.getKey().equals("refSettingsMKServiceCheckbox")) {
                boolean checked = p.getSharedPreferences().getBoolean(p.getKey(), false);
                if (checked) {

                    DBHelper dbHelperNFCBLE = new DBHelper(getActivity().getApplicationContext());
                    ArrayList<Key> keys = dbHelperNFCBLE.getAllKeys();

                    boolean isDefaultKey = false;

                    // With exactly one key, that key is made default through the id at the same
                    // index (i is 0). Otherwise the loop stops at the first key whose defaultKey
                    // is 1. An empty list leaves isDefaultKey false.
                    for (int i = 0; i < keys.size(); i++) {
                        if (keys.size() == 1) {
                            ArrayList<String> ids = dbHelperNFCBLE.getAllIds();
                            String id = ids.get(i);
                            dbHelperNFCBLE.setKeyDefault(Integer.parseInt(id));
                            isDefaultKey = true;
                            break;
                        }

                        if (keys.get(i).defaultKey == 1) {
                            isDefaultKey = true;
                            break;
                        } else {
                            isDefaultKey = false;
                        }
                    }

                    // The flag is cleared before the dialog is shown, so it appears at most once
                    // until the checkbox is unchecked again.
                    if (!isDefaultKey && UtilsApplicationHelper.getBoolPref("showDialogWhenDefaultKeyIsNotChosen", getActivity())) {
                        UtilsApplicationHelper.putBoolPref("showDialogWhenDefaultKeyIsNotChosen", false, getActivity());
                        showDialogWhenDefaultKeyIsNotChosen(getActivity(), getResources().getString(R.string.defaultKeyNotChosen));
                    }

                    // Sent in both branches, whenever the checkbox preference is refreshed.
                    Intent intent = new Intent("CloseNotificationAction");
                    getActivity().sendBroadcast(intent);


                    // Login by rotation leaves shake sensitivity disabled, and any other option
                    // enables it; the login list is enabled either way.
                    if (loginOptionListPreference.getValue().equals(getResources().getString(R.string.refLoginWithRotate))) {

                        loginOptionListPreference.setEnabled(true);
                        shakeSensitivityListPreference.setEnabled(false);

                    } else {

                        loginOptionListPreference.setEnabled(true);
                        shakeSensitivityListPreference.setEnabled(true);
                    }



                } else {

                    // Turning the service off disables both lists and re-arms the dialog flag
                    // below.
                    loginOptionListPreference.setEnabled(false);
                    shakeSensitivityListPreference.setEnabled(false);

                    Intent intent = new Intent("CloseNotificationAction");
                    getActivity().sendBroadcast(intent);

                    UtilsApplicationHelper.putBoolPref("showDialogWhenDefaultKeyIsNotChosen", true, getActivity());

                }

            }



            // Overrides the entry-based summary set above with the label saved for the current
            // language. It also decides whether the shake list is enabled, based on that label.
            if (p.equals(loginOptionListPreference)) {

                String loginOptionForLanguage = Utils.loadLoginOptionMap(getActivity()).get(currentLanguage);

                if (loginOptionForLanguage!=null) {

                    p.setSummary(loginOptionForLanguage);

                    if (loginOptionForLanguage.equals(getResources().getString(R.string.refLoginWithRotate)) ) {
                        shakeSensitivityListPreference.setEnabled(false);
                    } else { shakeSensitivityListPreference.setEnabled(true); }

                } else {

                    // When nothing is saved, the rotate label is shown and the shake list ends up
                    // disabled.
                    String loginOptionSummaryValue = getResources().getString(R.string.refLoginWithRotate);
                    p.setSummary(loginOptionSummaryValue);

                    if (loginOptionSummaryValue.equals(getResources().getString(R.string.refLoginWithRotate))) {
                        shakeSensitivityListPreference.setEnabled(false);
                    } else {
                        if (shakeSensitivityListPreference.isEnabled()) {
                            shakeSensitivityListPreference.setEnabled(true);
                        }
                    }

                }

            }

            // Same override as the login option: the saved label for the current language, or the
            // small-sensitivity label when none is saved.
            if (p.equals(shakeSensitivityListPreference)) {

                String shakeSensitivityForLanguage = Utils.loadShakeSensitivityMap(getActivity()).get(currentLanguage);
                if (shakeSensitivityForLanguage!=null) {
                    p.setSummary(shakeSensitivityForLanguage);
                } else {
                    String shakeSensitivitySummaryValue = getResources().getString(R.string.refSmallShakeSensitivity);
                    p.setSummary(shakeSensitivitySummaryValue);
                }

            }



        }
    }


    /**
     * Plain informational dialog titled with the app name; its only button just dismisses it.
     */
    public void showDialogWhenDefaultKeyIsNotChosen(Context context, String messageBody) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getResources().getString(R.string.app_name));
        alert.setMessage(messageBody);

        alert.setPositiveButton(getString(R.string.dialogok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });


        AlertDialog dialog = alert.create();
        dialog.show();

    }
}
