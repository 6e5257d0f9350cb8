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

    /**
     * Runs before every test. addsAKeyWhenTheSystemRefusesTheDeviceId withdraws it again through
     * the TelephonyManager shadow.
     */
    @Before
    public void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Depth-first search that includes the root and appends matches to found in layout order. It
     * returns the same list it was given, so callers can index straight into the result.
     */
    static <T extends View> ArrayList<T> find(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * The channel is picked first and the looper idled so the spinner's selection handling runs
     * before the fields are looked up. Field 0 is the name and field 1 the number. The dialog is
     * returned so callers can check that it stayed open.
     */
    static AlertDialog addKeyDialog(MainActivity main, String name, String number, int channel) {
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
        // The stored data decrypts with this password padded with spaces to 16 bytes, so "blepass"
        // plus 9 spaces. Channel 1 gives an HCE key, and the number 4242 ends up in
        // "4000/8130/4242".
        UtilsApplicationHelper.putPref("refEncryptionPasswordBLENFC", "blepass", RuntimeEnvironment.getApplication());
        MainActivityTest.storeKeys("Front door", "Garage");
        MainActivity main = MainActivityTest.start();
        addKeyDialog(main, "Lab", "4242", 1);

        assertEquals(Arrays.asList("Front door", "Garage", "Lab"), MainActivityTest.listed(main));
        // Index 2 is the new key, added after the two stored ones.
        Key stored = new DBHelper(main).getAllKeys().get(2);
        assertEquals("HCE", stored.typeOfKey);
        assertEquals("4000/8130/4242", pl.renrevan.rogermobilekey2.utils.Utils.substringFromDecryptedData(stored.encryptedData,
                String.format("%-16s", "blepass").getBytes()));
    }

    @Test
    public void addsAKeyWhenTheSystemRefusesTheDeviceId() {
        MainActivity main = MainActivityTest.start();
        // Android 10 and later refuse the IMEI to apps
        shadowOf(main.getSystemService(android.telephony.TelephonyManager.class)).setReadPhoneStatePermission(false);
        addKeyDialog(main, "Lab", "4242", 0);
        assertEquals(Arrays.asList("Lab"), MainActivityTest.listed(main));
    }

    @Test
    public void refusesAKeyWithoutANumber() {
        MainActivity main = MainActivityTest.start();
        AlertDialog dialog = addKeyDialog(main, "Lab", "", 0);
        assertEquals(main.getString(R.string.newKeyDialogEnterDataMessage), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(new ArrayList<String>(), MainActivityTest.listed(main));
    }

    /**
     * Calls the long-click listener directly with a null view and id equal to position. Idling
     * lets the options dialog appear.
     */
    static AlertDialog longPress(MainActivity main, int position) {
        android.widget.ListView list = main.findViewById(R.id.listView1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The defaultKey flags in database order.
     */
    private static ArrayList<Integer> defaults(MainActivity main) {
        ArrayList<Integer> flags = new ArrayList<>();
        for (Key key : new DBHelper(main).getAllKeys()) flags.add(key.defaultKey);
        return flags;
    }

    @Test
    public void movesTheDefaultFlagToTheChosenKey() {
        MainActivityTest.storeKeys("Front door", "Garage", "Office");
        MainActivity main = MainActivityTest.start();
        // Option 0 toggles the default flag. Choosing another key moves it there, and choosing the
        // same key again clears it: 1,0,0 then 0,0,1 then 0,0,0.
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
        // Option 2 is rename, option 3 is delete, and option 1 assigns or removes a reader. For a
        // QR key, option 1 shares it.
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

    @Test
    public void showsTheInfoAboutAndLicenceDialogs() {
        MainActivity main = MainActivityTest.start();
        shadowOf((android.telephony.TelephonyManager) main.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        assertEquals("IMEI: 356938035643809", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Bluetooth LE"));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_license));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("licence"));
    }

    @Test
    public void assignsTheStrongestReaderAndRemovesIt() throws Exception {
        // Scan permissions, the BLE feature, an enabled adapter and GPS must all be present, or no
        // reader scan runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        MainActivityTest.storeKeys("Front door", "Garage");
        MainActivity main = MainActivityTest.start();

        // the readers in range answer the scan that the task starts
        android.bluetooth.le.BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Only "RogerDev" devices count. The strongest of them is 03 at -50; "Phone" at -30 is
        // louder but is ignored.
        String[][] advertisers = {{"RogerDev", "AA:00:00:00:00:01", "-80"}, {"Phone", "AA:00:00:00:00:02", "-30"},
                {"RogerDev", "AA:00:00:00:00:03", "-50"}, {"RogerDev", "AA:00:00:00:00:04", "-70"}};
        for (String[] advertiser : advertisers) {
            android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(advertiser[1]);
            shadowOf(device).setName(advertiser[0]);
            shadowOf(scanner).addScanResult(new android.bluetooth.le.ScanResult(device, null, Integer.parseInt(advertiser[2]), 0));
        }
        assignReader(main, 1);
        assertEquals("AA:00:00:00:00:03", new DBHelper(main).getAllKeys().get(1).macAddress);
        assertEquals(main.getString(R.string.readerAssigned), ShadowToast.getTextOfLatestToast());

        // Key 1 now has a reader, so option 1 removes it and leaves an empty address.
        shadowOf(longPress(main, 1)).clickOnItem(1);
        assertEquals("", new DBHelper(main).getAllKeys().get(1).macAddress);
        assertEquals(main.getString(R.string.readerRemoved), ShadowToast.getTextOfLatestToast());

        // no Roger reader answers now: the next key gets none
        for (String[] advertiser : advertisers) {
            shadowOf(adapter.getRemoteDevice(advertiser[1])).setName("Phone");
        }
        assignReader(main, 0);
        assertEquals("", new DBHelper(main).getAllKeys().get(0).macAddress);
        assertEquals(main.getString(R.string.readerNotAssigned), ShadowToast.getTextOfLatestToast());
    }

    // The key options' assign entry, and the scan's two seconds
    private static void assignReader(MainActivity main, int position) throws Exception {
        // The toast is cleared so the loop waits for the new one. It tries up to 250 times at 20
        // ms of real time, and each idle advances the looper 3 s, past the scan's two seconds.
        ShadowToast.reset();
        shadowOf(longPress(main, position)).clickOnItem(1);
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        }
    }

    @Test
    public void sharesAQrKeyAsAPngOfItsCode() throws Exception {
        DBHelper database = new DBHelper(RuntimeEnvironment.getApplication());
        // A QR key whose code is "QRDATA-4000/8120/5". Option 1 on it shares rather than assigning
        // a reader.
        database.insertKeyObject("Car park", "5", "", "", "", "", "", "", "", "", "", "", "QR", "", 0, "",
                "", "QRDATA-4000/8120/5", "", "", "", "0", "", "", "", "", "", "", "", 0);
        MainActivity main = MainActivityTest.start();
        shadowOf(longPress(main, 0)).clickOnItem(1);

        // Sharing starts a chooser, and the actual share intent is inside it as EXTRA_INTENT.
        android.content.Intent chooser = shadowOf(main).getNextStartedActivity();
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        android.net.Uri png = share.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        // other apps read it through the app's file provider, not from a file path
        assertEquals("content", png.getScheme());
        // Decodes the PNG and reads its pixels back as a QR code. The code must match the stored
        // data exactly.
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(main.getContentResolver().openInputStream(png));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        com.google.zxing.BinaryBitmap image = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("QRDATA-4000/8120/5", new com.google.zxing.qrcode.QRCodeReader().decode(image).getText());
    }
}
