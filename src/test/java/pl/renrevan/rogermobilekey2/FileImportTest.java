package pl.renrevan.rogermobilekey2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import pl.renrevan.rogermobilekey2.activities.FileActivity;
import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.model.Item;
import pl.renrevan.rogermobilekey2.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class FileImportTest {

    /**
     * Builds a .rmk file in two layers: the IDENT record is encrypted with an empty PIN and stored
     * as REKS=, and that line is encrypted again with the given PIN as REKC. Memo is the file name
     * without ".rmk", so "Front door.rmk" gives "Front door".
     */
    private static File keyFile(File folder, String name, String pin) throws IOException {
        String record = "REKS=" + new GenerateREKB("", Utils.randomIV(Utils.generateVectorIV(16)),
                "IDENT=4000/8140/77/N\nMOBID=IMEI1\nOPT=00\n").encrypted;
        String rekc = new GenerateREKB(pin, Utils.randomIV(Utils.generateVectorIV(16)), record).encrypted;
        File file = new File(folder, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("[REK-Begin]\nMemo=" + name.replace(".rmk", "") + "\nChannelType=BLE\nProfile=AA:00:00:00:00:03\nREKC=" + rekc + "\n[REK-End]\nSignature=00\n");
        }
        return file;
    }

    /**
     * The file list is opened from the menu. FileActivity is built from the intent MainActivity
     * started for a result, so it receives that intent's extras.
     */
    private static FileActivity openFromMainScreen(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_file));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FileActivity.class, started).setup().get();
    }

    /**
     * Returns the row names in adapter order, which is the order on screen.
     */
    private static ArrayList<String> rows(FileActivity activity) {
        ListView list = activity.findViewById(R.id.listViewFilesID);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Item) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * The file is always encrypted with "1234"; pin is only what the user types, so "9999" is a
     * wrong PIN.
     */
    private static MainActivity importWithPin(String pin) throws IOException {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        keyFile(folder, "Front door.rmk", "1234");
        MainActivity main = MainActivityTest.start();
        FileActivity files = openFromMainScreen(main);
        shadowOf((ListView) files.findViewById(R.id.listViewFilesID)).performItemClick(rows(files).indexOf("Front door.rmk"));
        QrTest.enterCredentials(files, main, pin);
        return main;
    }

    @Test
    public void listsFoldersFirstThenKeyFilesAndWalksIntoAFolder() throws IOException {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        keyFile(folder, "b.rmk", "1");
        keyFile(folder, "a.rmk", "1");
        new File(folder, "notes.txt").createNewFile();
        File sub = new File(folder, "office");
        sub.mkdir();
        keyFile(sub, "c.rmk", "1");

        FileActivity files = openFromMainScreen(MainActivityTest.start());
        // ".." comes first, then folders, then .rmk files by name. notes.txt is left out, and
        // b.rmk was written before a.rmk, so the order comes from sorting.
        assertEquals(Arrays.asList("..", "office", "a.rmk", "b.rmk"), rows(files));

        ListView list = files.findViewById(R.id.listViewFilesID);
        // Row 1 is "office" and row 0 is "..", so these clicks go into the folder and back up.
        shadowOf(list).performItemClick(1);
        assertEquals(Arrays.asList("..", "c.rmk"), rows(files));
        shadowOf(list).performItemClick(0);
        assertEquals(Arrays.asList("..", "office", "a.rmk", "b.rmk"), rows(files));
    }

    private static ArrayList<String> texts(android.app.Dialog dialog) {
        ArrayList<String> texts = new ArrayList<>();
        for (android.widget.TextView view : KeyJobsTest.find(dialog.getWindow().getDecorView(), android.widget.TextView.class, new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    @Test
    public void asksThePinUnderTheMemoAndForAnEmptyFileToo() throws IOException {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        keyFile(folder, "Front door.rmk", "1234");
        // A zero-byte .rmk still gets a PIN dialog; only a new dialog opening is checked.
        new File(folder, "empty.rmk").createNewFile();
        FileActivity files = openFromMainScreen(MainActivityTest.start());
        ListView list = files.findViewById(R.id.listViewFilesID);

        shadowOf(list).performItemClick(rows(files).indexOf("Front door.rmk"));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Front door"));
        // Keeps the first dialog so the second click has to open a different one.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(list).performItemClick(rows(files).indexOf("empty.rmk"));
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void importsAKeyFileWithTheRightPin() throws IOException {
        MainActivity main = importWithPin("1234");
        assertEquals(Arrays.asList("Front door"), MainActivityTest.listed(main));
        // A freshly started MainActivity lists the key too, so it was stored and not only shown.
        assertTrue(MainActivityTest.listed(MainActivityTest.start()).contains("Front door"));
        // the Profile line is the key's preferred reader
        assertEquals("AA:00:00:00:00:03", new DBHelper(RuntimeEnvironment.getApplication()).getAllKeys().get(0).macAddress);
    }

    @Test
    public void refusesAWrongPin() throws IOException {
        MainActivity main = importWithPin("9999");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wrong_credentials_message), ShadowToast.getTextOfLatestToast());
        // A wrong PIN shows the toast and stores nothing.
        assertEquals(new ArrayList<String>(), MainActivityTest.listed(main));
    }
}
