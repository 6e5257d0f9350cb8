package pl.renrevan.rogermobilekey2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

/**
 * Robolectric gives each test a fresh application, so keys and preferences stored by one test do
 * not appear in the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Stores BLE keys in the order given; the list tests expect them shown in that same order.
     */
    static void storeKeys(String... names) {
        Context context = RuntimeEnvironment.getApplication();
        DBHelper database = new DBHelper(context);
        for (String name : names) {
            database.insertKeyObject(name, "1", "", "", "", "", "", "", "", "", "", "", "BLE", "", 0, "",
                    "", "REKS=", "", "", "", "0", "", "", "", "", "", "", "", 0);
        }
    }

    /**
     * Reads the names from the adapter rather than the row views, so rows not yet laid out still
     * count.
     */
    static ArrayList<String> listed(MainActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Key) adapter.getItem(i)).name);
        }
        return names;
    }

    /**
     * Sets the firstrun preference before launching; the licence test launches without it and gets
     * the licence dialog.
     */
    static MainActivity start() {
        UtilsApplicationHelper.putBoolPref("firstrun", true, RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsTheStoredKeys() {
        storeKeys("Front door", "Garage", "Office");
        assertEquals(java.util.Arrays.asList("Front door", "Garage", "Office"), listed(start()));
    }

    @Test
    public void dragsARowAndKeepsTheNewOrder() {
        storeKeys("Front door", "Garage", "Office");
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.listView1);
        // Lets the list lay out its rows first; before that getChildAt has no rows to return.
        shadowOf(Looper.getMainLooper()).idle();
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        float x = first.getWidth() / 2f;
        // Down on the middle of the first row, then move and up on the middle of the second: a
        // one-row drag that must swap the first two keys.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, first.getTop() + first.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, second.getTop() + second.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, second.getTop() + second.getHeight() / 2f, 0));
        // A new activity reads the order back from storage, so an order kept only in the old
        // adapter would fail.
        activity.finish();

        assertEquals(java.util.Arrays.asList("Garage", "Front door", "Office"), listed(start()));
    }

    @Test
    public void showsTheLicenceOnTheFirstRunOnly() {
        // Launched without start(), so the firstrun preference is unset and the licence dialog
        // appears.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(licence).getMessage().toString().contains("licence"));
        licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Cleared so that the check below sees only dialogs from the second launch.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void opensADatabaseLeftByANewerVersion() {
        storeKeys("Front door");
        // Stamps the database file with version 12 before the activity opens it; the stored key
        // must still be listed.
        new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().setVersion(12);
        assertEquals(java.util.Arrays.asList("Front door"), listed(start()));
    }

    @Test
    public void servesTheDatabaseOnPort9000InADebugBuildOnly() throws Exception {
        storeKeys("Front door");
        start();
        // The query goes URL-encoded in the sql parameter, against the database file named in db.
        String sql = URLEncoder.encode("select title from keys", "UTF-8");
        URL query = new URL("http://127.0.0.1:9000/?db=MyDBName.db&sql=" + sql);
        try {
            // With the debuggable flag unset nothing listens on port 9000, so the connection must
            // be refused; any answer fails the test.
            query.openConnection().getInputStream().close();
            org.junit.Assert.fail("a release build serves the database");
        } catch (java.net.ConnectException refused) {
            // nothing listens
        }

        // Only the activity started after this flag is set must serve the database.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        start();
        HttpURLConnection connection = (HttpURLConnection) query.openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes the whole body one token; the answer is a JSON array with one
            // object per row, keyed by column.
            String body = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertEquals("[{\"title\":\"Front door\"}]", body);
        }
    }
}
