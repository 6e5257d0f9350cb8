package pl.renrevan.rogermobilekey2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.renrevan.rogermobilekey2.activities.KeyQRActivity;
import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.widget.RMKWidget;
import pl.renrevan.rogermobilekey2.widget.RMKWidgetActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int widgetId;

    @Before
    public void storeKeysAndPlaceAWidget() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NFC);
        DBHelper database = new DBHelper(app);
        String[][] keys = {{"Front door", "QR-FRONT"}, {"Garage", "QR-GARAGE"}, {"Office", "QR-OFFICE"}};
        for (int i = 0; i < keys.length; i++) {
            // Keys get ids 1 to 3 in insertion order, and later tests refer to them by those ids.
            database.insertKeyObject(keys[i][0], "", "", "", "", "", "", "", "", "", "", "", "QR", "", 0, "",
                    "", keys[i][1], "", "", "", "0", String.valueOf(i + 1), "", "", "", "", "", "", 0);
        }
        // The widget is placed after the keys exist, so its configuration screen lists all three.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RMKWidget.class, R.layout.rmkwidget);
    }

    private RMKWidgetActivity configure(int position, String name) {
        RMKWidgetActivity configure = Robolectric.buildActivity(RMKWidgetActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        Spinner spinner = configure.findViewById(R.id.keysSpinnerID);
        spinner.setSelection(position);
        // Lets the spinner's selection callback run before the add button reads the choice.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) configure.findViewById(R.id.nameEditTextID)).setText(name);
        configure.findViewById(R.id.addButtonID).performClick();
        return configure;
    }

    private MainActivity tapWidget() {
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.Widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Null when the tap started no activity, for example when it only showed a toast.
        return started == null ? null : Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    @Test
    public void listsTheKeysAndRefusesAnEmptyName() {
        // A name of only spaces counts as empty.
        RMKWidgetActivity configure = configure(0, "   ");
        Spinner spinner = configure.findViewById(R.id.keysSpinnerID);
        assertEquals(3, spinner.getAdapter().getCount());
        // The spinner lists names in stored order.
        assertEquals("Office", spinner.getAdapter().getItem(2));
        assertEquals(app.getString(R.string.widgetNameCannotBeEmptyMessage), ShadowToast.getTextOfLatestToast());
    }

    private String label() {
        TextView label = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.widgetTextTextViewID);
        return label.getText().toString();
    }

    @Test
    public void showsTheChosenNameAndOpensTheChosenKeyOnATap() {
        // the home screen shows each update as it is sent
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        configure(1, "My garage");
        assertEquals("My garage", label());

        MainActivity main = tapWidget();
        Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(KeyQRActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("QR-GARAGE", screen.getStringExtra("keyEncryptedData"));

        // after the tap the widget keeps its name and runs the key again
        assertEquals("My garage", label());
        assertEquals("QR-GARAGE", shadowOf(tapWidget()).getNextStartedActivity().getStringExtra("keyEncryptedData"));
    }

    @Test
    public void opensTheFirstListedKeyWhenTheChoiceIsLeftAsItIs() {
        // the list was reordered by a drag: Garage above Front door
        new DBHelper(app).swapRowsByID(1, 2);
        // This is built without configure(), so the spinner keeps position 0. After the swap,
        // position 0 is the Garage key.
        RMKWidgetActivity configure = Robolectric.buildActivity(RMKWidgetActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        ((EditText) configure.findViewById(R.id.nameEditTextID)).setText("Top key");
        configure.findViewById(R.id.addButtonID).performClick();
        assertEquals("QR-GARAGE", shadowOf(tapWidget()).getNextStartedActivity().getStringExtra("keyEncryptedData"));
    }

    @Test
    public void tellsThatAKeyAddedAfterTheWidgetIsNotItsKey() {
        DBHelper database = new DBHelper(app);
        // All three keys are marked deleted before configuring, so the widget has no listed key to
        // bind. The Cellar key added afterwards must not be taken as its key.
        for (int id = 1; id <= 3; id++) database.updateKeyDeleted(id, "1");
        configure(0, "Door");
        database.insertKeyObject("Cellar", "", "", "", "", "", "", "", "", "", "", "", "QR", "", 0, "",
                "", "QR-CELLAR", "", "", "", "0", "4", "", "", "", "", "", "", 0);
        // Cleared so the assertion sees only a toast caused by the tap.
        ShadowToast.reset();
        tapWidget();
        assertEquals(app.getString(R.string.credentialNotDefined), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tellsThatADeletedKeyIsNotDefined() {
        configure(1, "My garage");
        MainActivity main = MainActivityTest.start();
        ListView list = main.findViewById(R.id.listView1);
        // Long-clicks the Garage row. The fourth menu entry followed by the positive button
        // removes the key the widget points at.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowToast.reset();
        tapWidget();
        assertEquals(app.getString(R.string.credentialNotDefined), ShadowToast.getTextOfLatestToast());
    }
}
