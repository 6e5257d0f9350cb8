package pl.renrevan.rogermobilekey2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import pl.renrevan.rogermobilekey2.activities.CameraActivity;
import pl.renrevan.rogermobilekey2.activities.KeyQRActivity;
import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.helpers.QRCodeEncoder;
import pl.renrevan.rogermobilekey2.timers.SecondTickTimer;
import pl.renrevan.rogermobilekey2.utils.Utils;

/**
 * ShadowCameraFrame supplies the frame that the camera screens read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraFrame.class)
public class QrTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Decodes the ARGB pixels with ZXing, independently of the app's own reader.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    static Bitmap qr(String text) throws Exception {
        // Encodes at a size of 400.
        return new QRCodeEncoder(text, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 400).encodeAsBitmap();
    }

    // A fixed IV keeps each document's frame the same: a reader without hints misses a few random frames
    static byte[] fixedIV() {
        // 16 characters, one AES block, as the IV must be.
        return "RMK-QR-TEST-IV-1".getBytes();
    }

    /**
     * The record is encrypted once more with the PIN, as REKC, so only the right PIN opens it. The
     * memo becomes the key's name.
     */
    static String keyDocument(String memo, String pin) {
        String record = "REKS=" + new GenerateREKB("", fixedIV(),
                "IDENT=4000/8140/55/N\nMOBID=IMEI1\nOPT=00\n").encrypted;
        String rekc = new GenerateREKB(pin, fixedIV(), record).encrypted;
        return "[REK-Begin]\nMemo=" + memo + "\nChannelType=BLE\nREKC=" + rekc + "\n[REK-End]\nSignature=00\n";
    }

    // Shows the camera a frame until the screen reacts with a dialog or a toast
    static void scan(android.view.TextureView.SurfaceTextureListener listener, String text) throws Exception {
        ShadowCameraFrame.frame = qr(text);
        Dialog before = ShadowDialog.getLatestDialog();
        // Marks the scanner ready, so the next frame gets decoded.
        SecondTickTimer.setQRready(true);
        // Up to 500 frames 20 ms apart, about 10 s. The loop stops at a new dialog or at any
        // toast, so an earlier toast must be reset before scanning.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == before && ShadowToast.getTextOfLatestToast() == null; i++) {
            listener.onSurfaceTextureUpdated(null);
            Thread.sleep(20);
        }
    }

    private CameraActivity openCamera(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan_qr));
        // The camera is started for a result, and the flag records that the main screen opened it.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(Utils.cameraGoesFromMainActivity);
        return Robolectric.buildActivity(CameraActivity.class, started).setup().get();
    }

    // Answers the PIN dialog of a key document, and hands the screen's result to the main screen
    static void enterCredentials(android.app.Activity screen, MainActivity main, String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<EditText> fields = KeyJobsTest.find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // The first field takes the PIN and the second takes the session value.
        fields.get(0).setText(pin);
        fields.get(1).setText("session");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A result is passed on only when the screen has set one; a wrong PIN sets none.
        if (shadowOf(screen).getResultIntent() != null) {
            shadowOf(main).receiveResult(new Intent(main, screen.getClass()), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
    }

    // Scans the Car park key from the main screen's menu and answers its dialog with the PIN
    private CameraActivity scanKey(MainActivity main, String pin) throws Exception {
        CameraActivity camera = openCamera(main);
        // The document is always locked with 2468, so the pin argument decides whether it opens.
        scan(camera, keyDocument("Car park", "2468"));
        enterCredentials(camera, main, pin);
        return camera;
    }

    @Test
    public void showsAQrKeyAsItsCodeAndResizesItOnATap() throws Exception {
        new DBHelper(app).insertKeyObject("Car park", "5", "", "", "", "", "", "", "", "", "", "", "QR", "", 0, "",
                "", "QRDATA-4000/8120/5", "", "", "", "0", "", "", "", "", "", "", "", 0);
        MainActivity main = MainActivityTest.start();
        shadowOf((ListView) main.findViewById(R.id.listView1)).performItemClick(0);
        KeyQRActivity screen = Robolectric.buildActivity(KeyQRActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        ImageView code = screen.findViewById(R.id.ivQR);
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        assertEquals("QRDATA-4000/8120/5", decode(bitmap));
        int width = code.getLayoutParams().width;
        code.performClick();
        // The first tap halves the width to half the bitmap's width. Two more taps restore the
        // start width, so widths cycle every three taps.
        assertEquals(bitmap.getWidth() / 2, code.getLayoutParams().width);
        code.performClick();
        code.performClick();
        assertEquals(width, code.getLayoutParams().width);

        // the screen's timeout ends with the screen
        java.util.Set<Thread> timers = MobileKeyServiceTest.threadsOf(KeyQRActivity.class);
        // The timer threads were collected before going back; each must end within 3 s.
        screen.onBackPressed();
        assertTrue(MobileKeyServiceTest.ended(timers));
    }

    @Test
    public void releasesTheCameraWhenTheScreenPauses() throws Exception {
        MainActivity main = MainActivityTest.start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan_qr));
        org.robolectric.android.controller.ActivityController<CameraActivity> screen =
                Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        // the preview's surface is ready
        screen.get().onSurfaceTextureAvailable(null, 640, 480);
        // Read by reflection under its field name; renaming the field breaks this test.
        java.lang.reflect.Field field = CameraActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        android.hardware.Camera camera = (android.hardware.Camera) field.get(screen.get());
        assertTrue(shadowOf(camera).isPreviewing());
        screen.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void importsAScannedKeyWithTheRightPin() throws Exception {
        MainActivity main = MainActivityTest.start();
        CameraActivity camera = scanKey(main, "2468");
        assertEquals(12, shadowOf(camera).getResultCode());
        assertEquals(Arrays.asList("Car park"), MainActivityTest.listed(main));
    }

    @Test
    public void refusesAWrongPinAndAQrCodeThatIsNoKey() throws Exception {
        MainActivity main = MainActivityTest.start();
        CameraActivity camera = scanKey(main, "1111");
        assertEquals(app.getString(R.string.wrong_credentials_message), ShadowToast.getTextOfLatestToast());
        // the next frame asks no PIN again for the code already read
        Dialog pin = ShadowDialog.getLatestDialog();
        // One more frame of the same code must not ask for the PIN again.
        camera.onSurfaceTextureUpdated(null);
        assertSame(pin, ShadowDialog.getLatestDialog());

        // scan stops at any toast, so the wrong-PIN toast must be cleared first.
        ShadowToast.reset();
        scan(openCamera(main), "https://example.org/not-a-key");
        assertEquals(app.getString(R.string.qrCodeContentNotValidMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(new ArrayList<String>(), MainActivityTest.listed(main));
    }

    @Test
    public void offersOverwriteRenameOrCancelForAKeyScannedTwice() throws Exception {
        MainActivity main = MainActivityTest.start();
        scanKey(main, "2468");
        // The second scan of the same key must offer a choice, and the key stays listed once.
        scanKey(main, "2468");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog exists = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.OVERWRITE), exists.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.CHANGE_NAME), exists.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(app.getString(R.string.CANCEL), exists.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(Arrays.asList("Car park"), MainActivityTest.listed(main));
    }

    // Base64 of the shadowed IV and the AES-CBC data, as the settings documents hold their parts
    static String envelope(byte[] key, String text) throws Exception {
        byte[] iv = fixedIV();
        // The cipher gets a copy, so the header is built from the unchanged IV whatever the cipher
        // does with its array.
        byte[] encrypted = new pl.renrevan.rogermobilekey2.encryption.AES_CBC(key, iv.clone()).encrypt(text.getBytes());
        return android.util.Base64.encodeToString(Utils.merge(Utils.createShadowIVKeyIfEncryption(iv), encrypted), android.util.Base64.NO_WRAP);
    }

    @Test
    public void importsTheSettingsFromAScannedDocumentWithTheRightPin() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // The inner part is encrypted with a 16-byte ASCII key.
        String setb = envelope("ABCDEFGHIJKLMNOP".getBytes(), "NBCOMKEY=comkey42\nNBCRYPTKEY=cryptpass\n");
        // The outer key is the PIN padded with zero bytes to 16: the 4 bytes of 9753 followed by
        // 12 zeros.
        String document = "[RMK-SET]\nSETC=" + envelope(java.util.Arrays.copyOf("9753".getBytes(), 16), "SETB=" + setb)
                + "\n[RMK-SET-END]\nSignature=00\n";

        MainActivity main = MainActivityTest.start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        pl.renrevan.rogermobilekey2.activities.SettingsActivity settings = Robolectric.buildActivity(
                pl.renrevan.rogermobilekey2.activities.SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        androidx.preference.PreferenceFragmentCompat fragment = (androidx.preference.PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("refImportQRSettings").performClick();
        pl.renrevan.rogermobilekey2.activities.SettingsCameraActivity camera = Robolectric.buildActivity(
                pl.renrevan.rogermobilekey2.activities.SettingsCameraActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        scan(camera, document);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<EditText> fields = KeyJobsTest.find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText("9753");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(app.getString(R.string.settings_imported_message), ShadowToast.getTextOfLatestToast());
        // NBCOMKEY must land in refSessionsKey, and NBCRYPTKEY in both the BLE/NFC and the QR
        // password.
        assertEquals("comkey42", pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper.getPref("refSessionsKey", app).trim());
        assertEquals("cryptpass", pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper.getPref("refEncryptionPasswordBLENFC", app).trim());
        assertEquals("cryptpass", pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper.getPref("refEncryptionPasswordQR", app).trim());
    }
}
