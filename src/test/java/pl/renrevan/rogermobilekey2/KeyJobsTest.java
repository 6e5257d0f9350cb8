package pl.renrevan.rogermobilekey2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

@RunWith(RobolectricTestRunner.class)
public class KeyJobsTest {

    @Before
    public void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static <T extends View> ArrayList<T> find(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static AlertDialog addKeyDialog(MainActivity main, String name, String number, int channel) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_key));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View root = dialog.getWindow().getDecorView();
        find(root, Spinner.class, new ArrayList<>()).get(0).setSelection(channel);
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<EditText> fields = find(root, EditText.class, new ArrayList<>());
        fields.get(0).setText(name);
        fields.get(1).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void addsANfcKeyByHandAsHce() {
        UtilsApplicationHelper.putPref("refEncryptionPasswordBLENFC", "blepass", RuntimeEnvironment.getApplication());
        MainActivityTest.storeKeys("Front door", "Garage");
        MainActivity main = MainActivityTest.start();
        addKeyDialog(main, "Lab", "4242", 1);

        assertEquals(Arrays.asList("Front door", "Garage", "Lab"), MainActivityTest.listed(main));
        Key stored = new DBHelper(main).getAllKeys().get(2);
        assertEquals("HCE", stored.typeOfKey);
        assertEquals("4000/8130/4242", pl.renrevan.rogermobilekey2.utils.Utils.substringFromDecryptedData(stored.encryptedData,
                String.format("%-16s", "blepass").getBytes()));
    }

    @Test
    public void refusesAKeyWithoutANumber() {
        MainActivity main = MainActivityTest.start();
        AlertDialog dialog = addKeyDialog(main, "Lab", "", 0);
        assertEquals(main.getString(R.string.newKeyDialogEnterDataMessage), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(new ArrayList<String>(), MainActivityTest.listed(main));
    }

    private static AlertDialog longPress(MainActivity main, int position) {
        android.widget.ListView list = main.findViewById(R.id.listView1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ArrayList<Integer> defaults(MainActivity main) {
        ArrayList<Integer> flags = new ArrayList<>();
        for (Key key : new DBHelper(main).getAllKeys()) flags.add(key.defaultKey);
        return flags;
    }

    @Test
    public void movesTheDefaultFlagToTheChosenKey() {
        MainActivityTest.storeKeys("Front door", "Garage", "Office");
        MainActivity main = MainActivityTest.start();
        shadowOf(longPress(main, 0)).clickOnItem(0);
        assertEquals(Arrays.asList(1, 0, 0), defaults(main));
        shadowOf(longPress(main, 2)).clickOnItem(0);
        assertEquals(Arrays.asList(0, 0, 1), defaults(main));
        shadowOf(longPress(main, 2)).clickOnItem(0);
        assertEquals(Arrays.asList(0, 0, 0), defaults(main));
    }

    @Test
    public void renamesAKey() {
        MainActivityTest.storeKeys("Front door", "Garage");
        MainActivity main = MainActivityTest.start();
        shadowOf(longPress(main, 1)).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        find(rename.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("Back gate");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Front door", "Back gate"), MainActivityTest.listed(main));
    }

    @Test
    public void deletesAKeyAfterConfirmation() {
        MainActivityTest.storeKeys("Front door", "Garage", "Office");
        MainActivity main = MainActivityTest.start();
        shadowOf(longPress(main, 1)).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Front door", "Office"), MainActivityTest.listed(main));
        assertEquals(2, new DBHelper(main).getAllKeys().size());
    }
}
