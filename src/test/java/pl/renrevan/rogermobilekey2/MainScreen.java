package pl.renrevan.rogermobilekey2;

import android.content.pm.ApplicationInfo;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.model.Key;

/**
 * The program's start under Robolectric (README): stores the keys named in -Dkeys (comma separated),
 * launches MainActivity and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreen {

    /**
     * Prints the screen instead of asserting. Run with -Dkeys=Garage,Office to store two keys
     * first.
     */
    @Test
    public void show() {
        // With no property the empty string splits into one empty name, which the trim check
        // skips.
        String keys = System.getProperty("keys", "");
        DBHelper database = new DBHelper(RuntimeEnvironment.getApplication());
        for (String name : keys.split(",")) {
            if (!name.trim().isEmpty()) {
                database.insertKeyObject(name.trim(), "", "", "", "", "", "", "", "", "", "", "", "BLE", "", 0, "",
                        "", "", "", "", "", "0", "", "", "", "", "", "", "", 0);
            }
        }
        // a debug build, which serves the database on port 9000 while it runs
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The debuggable flag is set before setup, so this activity starts the server.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder screen = new StringBuilder("=== " + activity.getTitle() + " ===\nKeys:\n");
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Key key = (Key) adapter.getItem(i);
            // Numbered from 1, for example "  1. Garage (BLE)".
            screen.append("  ").append(i + 1).append(". ").append(key.name).append(" (").append(key.typeOfKey).append(")\n");
        }
        if (adapter.getCount() == 0) {
            screen.append("  (no keys)\n");
        }
        // The popup is never shown; it only supplies an empty Menu for onCreateOptionsMenu to
        // fill.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.listView1)).getMenu();
        activity.onCreateOptionsMenu(menu);
        screen.append("Menu:\n");
        for (int i = 0; i < menu.size(); i++) {
            screen.append("  ").append(menu.getItem(i).getTitle()).append("\n");
        }
        System.out.println(screen);
    }
}
