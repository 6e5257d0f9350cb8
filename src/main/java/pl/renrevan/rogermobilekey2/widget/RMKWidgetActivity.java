/*
 * Configuration screen for a home-screen app widget. It loads the stored keys from DBHelper into a
 * spinner and lets the user pick one and give the widget a name. On save it writes the title,
 * credential id and credential type into one shared preferences file under keys suffixed with the
 * widget id, then asks RMKWidget to redraw and returns RESULT_OK with that id. The static load and
 * delete helpers use the same file and key prefixes, so anything reading these values must use
 * identical prefixes.
 */
package pl.renrevan.rogermobilekey2.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.adapters.CommunicationChannelSpinnerAdapter;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.utils.Utils;

public class RMKWidgetActivity extends Activity {

   /**
    * Set in onCreate and handed out by getInstance.
    */
   private static RMKWidgetActivity instance;

   DBHelper database;
   /**
    * All three stay empty when the database has no keys, so the hint is empty and saving with no
    * typed name shows the empty-name toast.
    */
   String selectedCredentialName = "";
   String selectedCredentialID = "";
   String selectedCredentialType = "";

   ArrayList<Key> listOfKeys = new ArrayList<>();
   ArrayList<String> listOfKeyNames = new ArrayList<>();

   Spinner spinner;
   CommunicationChannelSpinnerAdapter keysAdapter;
   TextView spinnerTextView;
   EditText nameEditText;

   /**
    * Stays invalid unless the launching intent carries EXTRA_APPWIDGET_ID, in which case onCreate
    * finishes the activity.
    */
   int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
   /**
    * Counts onItemSelected calls so that the first one can be ignored.
    */
   int check = 0;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Set the view layout resource to use.
      setContentView(R.layout.rmkwidget_configure);

      instance = this;

      database = new DBHelper(this);

      // Bind the action for the save button.

      findViewById(R.id.addButtonID).setOnClickListener(mOnClickListener);

      spinnerTextView = findViewById(R.id.spinnerLabelTextViewID);
      nameEditText = findViewById(R.id.nameEditTextID);

      spinner = findViewById(R.id.keysSpinnerID);
      // populateSpinner replaces listOfKeys, so it must run before the first key is read as the
      // default selection.
      populateSpinner();if (listOfKeys.size()>0) {

         selectedCredentialName = listOfKeys.get(0).name;
         selectedCredentialID = listOfKeys.get(0).fuse4;
         selectedCredentialType = listOfKeys.get(0).typeOfKey;


      }
      // The hint doubles as the default title: the click handler uses it when the text field is
      // empty.
      nameEditText.setHint(selectedCredentialName);
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view,
                                    int position, long id) {
            // The first call comes from the initial layout, not from the user
            check++;
            if (check > 1) {


               database.getNotDeletedIDs();


               // The item id is used directly as an index into listOfKeys, which relies on the
               // adapter's ids matching list positions.
               selectedCredentialID = listOfKeys.get((int) id).fuse4;
               selectedCredentialName = listOfKeys.get((int) id).name;
               selectedCredentialType = listOfKeys.get((int) id).typeOfKey;


               nameEditText.setHint(selectedCredentialName);

               // Copying the name into the text field means the typed title follows each new
               // selection unless the user edits it afterwards.
               commentUpdate();



            }}
         @Override
         public void onNothingSelected(AdapterView<?> parent) {


         }
      });


      Intent intent = getIntent();

      Bundle extras = intent.getExtras();
      if (extras != null) {
         mAppWidgetId = extras.getInt(
                 AppWidgetManager.EXTRA_APPWIDGET_ID,
                 AppWidgetManager.INVALID_APPWIDGET_ID);
      }

      // If they gave us an intent without the widget id, just bail.
      if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
         // Finishing without setResult leaves the default canceled result.
         finish();
      }



   }
   /**
    * If no activity has been created, this returns an instance on which onCreate never ran, so its
    * database and view fields are null.
    */
   public static RMKWidgetActivity getInstance() {
      if (instance == null) {
         instance = new RMKWidgetActivity();
      }
      return instance;
   }
   View.OnClickListener mOnClickListener = new View.OnClickListener() {
      public void onClick(View v) {
         final Context context = RMKWidgetActivity.this;

         String title = "";
         // An empty field falls back to the hint, e.g. text "" with hint "Front door" gives title
         // "Front door"; typed text always wins.
         if (nameEditText.getText().toString().length() == 0) {

            title = nameEditText.getHint().toString();

         }

         else {

            title = nameEditText.getText().toString();
         }
         // A rejected title leaves the activity open and writes nothing.
         if (Utils.isEmptyString(title)) {
            Toast.makeText(RMKWidgetActivity.this, getResources().getString(R.string.widgetNameCannotBeEmptyMessage), Toast.LENGTH_SHORT).show();
         }
         else {
            // When the button is clicked, store the string locally
            saveTitlePref(context, mAppWidgetId, title);
            saveCredentialIDPref(context, mAppWidgetId, selectedCredentialID);
            // The value stored under the DB-id key is selectedCredentialID, the same value stored
            // just above.
            saveCredentialDBIDPref(context, mAppWidgetId, selectedCredentialID);

            saveCredentialTypePref(context, mAppWidgetId, selectedCredentialType);

            // It is the responsibility of the configuration activity to update the app widget

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // apply() updates the in-memory preferences at once, so the redraw, which can read the
            // title back through loadTitlePref, already sees the new values.
            RMKWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);


            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // The widget host expects the same widget id in the result to accept the
            // configuration.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
         }
      }
   };

   static void saveTitlePref(Context context, int appWidgetId, String text) {
      // Mode 0 is MODE_PRIVATE; for widget 42 the key is "appwidget_42", and the other helpers
      // build "appwidget_credentialid42" and similar.
      SharedPreferences.Editor prefs = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0).edit();
      prefs.putString("appwidget_" + appWidgetId, text);
      prefs.apply();
   }



   public static void saveCredentialIDPref(Context context, int appWidgetId, String credentialID) {
      SharedPreferences.Editor prefs = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0).edit();
      prefs.putString("appwidget_credentialid" + appWidgetId, credentialID);
      prefs.apply();
   }

   public static void saveCredentialDBIDPref(Context context, int appWidgetId, String credentialDBID) {
      SharedPreferences.Editor prefs = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0).edit();
      prefs.putString("appwidget_credentialdbid" + appWidgetId, credentialDBID);
      prefs.apply();
   }


   static void saveCredentialTypePref(Context context, int appWidgetId, String credType) {
      SharedPreferences.Editor prefs = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0).edit();
      prefs.putString("appwidget_credential_type" + appWidgetId, credType);
      prefs.apply();
   }



   /**
    * Returns the stored title, or the widgetDefaultText resource when nothing was saved for this
    * widget id.
    */
   static String loadTitlePref(Context context, int appWidgetId) {
      SharedPreferences prefs = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0);
      String titleValue = prefs.getString("appwidget_" + appWidgetId, null);
      if (titleValue != null) {
         return titleValue;
      } else {
         return context.getString(R.string.widgetDefaultText);
      }
   }

   /**
    * Each delete helper removes exactly the key written by the matching save helper, built from
    * the same prefix and widget id.
    */
   static void deleteTitlePref(Context context, int appWidgetId) {
      SharedPreferences.Editor prefs = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0).edit();
      prefs.remove("appwidget_" + appWidgetId);
      prefs.apply();
   }

   static void deleteCredentialIDPref(Context context, int appWidgetId) {
      SharedPreferences.Editor prefs = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0).edit();
      prefs.remove("appwidget_credentialid" + appWidgetId);
      prefs.apply();
   }

   static void deleteCredentialDBIDPref(Context context, int appWidgetId) {
      SharedPreferences.Editor prefs = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0).edit();
      prefs.remove("appwidget_credentialdbid" + appWidgetId);
      prefs.apply();
   }


   static void deleteCredentialTypePref(Context context, int appWidgetId) {
      SharedPreferences.Editor prefs = context.getSharedPreferences("pl.renrevan.rogermobilekey2.widget.RMKWidget", 0).edit();
      prefs.remove("appwidget_credential_type" + appWidgetId);
      prefs.apply();
   }


   /**
    * listOfKeyNames is built in the same order as listOfKeys, so spinner position i names
    * listOfKeys.get(i); an empty database yields an empty spinner.
    */
   public void populateSpinner() {
      listOfKeys = database.getAllKeys();

      String[] values = new String[listOfKeys.size()];
      for (int i = 0; i < listOfKeys.size(); i++) {
         values[i] = listOfKeys.get(i).name;
      }

      listOfKeyNames = new ArrayList<String>(Arrays.asList(values));
      keysAdapter = new CommunicationChannelSpinnerAdapter(this, R.layout.spinner_item, R.id.spinner_item_name_id, listOfKeyNames);
      keysAdapter.setDropDownViewResource(R.layout.spinner_item);
      spinner.setAdapter(keysAdapter);
   }




   /**
    * runOnUiThread runs the action immediately when already on the UI thread, as it is when called
    * from the spinner listener, and otherwise posts it.
    */
   private void commentUpdate() {
      this.runOnUiThread(new Runnable() {
         @Override
         public void run() {nameEditText.setText(selectedCredentialName);


         }
      });
   }
}
