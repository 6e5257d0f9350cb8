package pl.renrevan.rogermobilekey2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import pl.renrevan.rogermobilekey2.activities.KeyNdefActivity;
import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.services.BackgroundNFCService;
import pl.renrevan.rogermobilekey2.services.NFCService;
import pl.renrevan.rogermobilekey2.ssce.RogerStandardAuthNFC;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

@RunWith(RobolectricTestRunner.class)
public class NfcKeyTest {
    /**
     * The reader's commands. Answers are compared with those RogerStandardAuthNFC gives for the
     * same bytes, not with fixed values.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xF0, 0x52, 0x4F, 0x47, 0x45, 0x52, 0x4D, 0x4B, 0x00};
    private static final byte[] GET_CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x10};
    private static final byte[] UPDATE_CHALLENGE = {0x00, (byte) 0xD6, (byte) 0x81, 0x00, 0x08, 1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] READ_AUTHENTICATION = {0x00, (byte) 0xB0, (byte) 0x82, 0x00, 0x10};
    private static final byte[] DONE = {'D', 'O', 'N', 'E'};
    /**
     * Serves both as the key's MOBID and as the password of the session key.
     */
    private static final String IMEI = "356938035643809";
    private final Application app = RuntimeEnvironment.getApplication();

    private void nfc(boolean enabled) {
        // The NFC feature is declared first, so getDefaultAdapter returns an adapter to shadow.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled);
    }

    private void storeNfcKey() {
        // The key record is encrypted with nfcpass, the password also stored in the key row. Its
        // IDENT gives the 4000/8130/77 that the emulators are built with.
        String reks = "REKS=" + new GenerateREKB("nfcpass", Utils.randomIV(Utils.generateVectorIV(16)),
                "IDENT=4000/8130/77/N\nMOBID=IMEI" + IMEI + "\nOPT=00\n").encrypted;
        // The session value session, encrypted with the IMEI; the first test's emulator expects
        // session.
        String sessionKey = new GenerateREKB(IMEI, Utils.randomIV(Utils.generateVectorIV(16)), "session").encrypted;
        // An HCE key, so a tap on it opens KeyNdefActivity.
        new DBHelper(app).insertKeyObject("Lab", "77", "", "", "", "", "", "", "", "", "", "", "HCE", "", 0, "nfcpass",
                IMEI, reks, "", "", sessionKey, "0", "", "", "", "", "", "", "", 0);
    }

    // From the main screen: a tap on the key opens its screen, which starts the card emulation
    private KeyNdefActivity tapKey(MainActivity main) {
        ListView list = main.findViewById(R.id.listView1);
        // Assumes the key is the first and only row.
        shadowOf(list).performItemClick(0);
        Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(KeyNdefActivity.class.getName(), screen.getComponent().getClassName());
        return Robolectric.buildActivity(KeyNdefActivity.class, screen).setup().get();
    }

    private NFCService startedService(KeyNdefActivity screen) {
        // The screen starts NFCService, so its intent is taken from the application's queue.
        Intent started = MobileKeyServiceTest.nextStarted(shadowOf(app)::getNextStartedService, NFCService.class);
        return Robolectric.buildService(NFCService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void answersTheReaderWithTheStandardAuthenticationByDefault() {
        nfc(true);
        storeNfcKey();
        KeyNdefActivity screen = tapKey(MainActivityTest.start());
        NFCService service = startedService(screen);

        RogerStandardAuthNFC emulator = new RogerStandardAuthNFC("4000/8130/77", "session");
        // Both receive the commands in the same order, so any state either keeps between commands
        // stays in step.
        assertArrayEquals(emulator.processApdu(SELECT).getApduBytes(), service.processCommandApdu(SELECT, null));
        assertArrayEquals(emulator.processApdu(GET_CHALLENGE).getApduBytes(), service.processCommandApdu(GET_CHALLENGE, null));
        // The memo is updated on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        TextView memo = screen.findViewById(R.id.tvNfcKeyMemo);
        // a dot for each answered APDU
        assertEquals(app.getString(R.string.logging) + " .  . ", memo.getText().toString());
        // after the challenge file, a file the card lacks is not found
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, service.processCommandApdu(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x01, 0x00}, null));
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, service.processCommandApdu(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x34, 0x12}, null));

        // DONE ends the exchange: a toast, then back to the main screen.
        service.processCommandApdu(DONE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        // the screen closes by going back to the main screen, clearing its task
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void answersWithTheSmartCardEmulatorInHighSecurity() {
        nfc(true);
        // High security makes the service answer with the smart card emulator instead of the
        // standard authentication.
        UtilsApplicationHelper.putPref("refBluetoothMethod", app.getString(R.string.refBluetoothMethodHighSecurity), app);
        storeNfcKey();
        NFCService service = startedService(tapKey(MainActivityTest.start()));

        byte[] select = service.processCommandApdu(SELECT, null);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, Arrays.copyOfRange(select, select.length - 2, select.length));
        byte[] challenge = service.processCommandApdu(GET_CHALLENGE, null);
        // 16 challenge bytes plus 2 status bytes. The challenge changes on each run, so only its
        // length and the trailer are checked.
        assertEquals(18, challenge.length);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, Arrays.copyOfRange(challenge, 16, 18));
        // a SELECT FILE without its length byte, and the key file before any authentication
        assertArrayEquals(new byte[]{0x67, 0x00}, service.processCommandApdu(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00}, null));
        assertArrayEquals(new byte[]{0x6F, 0x00}, service.processCommandApdu(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, 0x10}, null));
    }

    @Test
    public void answersTheReaderAfterNfcIsTurnedOnFromTheKeyScreen() {
        nfc(true);
        storeNfcKey();
        MainActivity main = MainActivityTest.start();
        shadowOf((ListView) main.findViewById(R.id.listView1)).performItemClick(0);
        // NFC is turned off after the tap but before the screen is set up, so the screen asks to
        // turn it on.
        nfc(false);
        org.robolectric.android.controller.ActivityController<KeyNdefActivity> screen =
                Robolectric.buildActivity(KeyNdefActivity.class, shadowOf(main).getNextStartedActivity()).setup();

        // the screen's dialog opens the NFC settings, and the user comes back with NFC on
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen goes to the background as it would while the settings are open, and it must
        // not finish.
        screen.pause().stop();
        assertTrue(!screen.get().isFinishing());
        nfc(true);
        // Returning from the NFC settings with NFC now on must start the card emulation.
        shadowOf(screen.get()).receiveResult(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS), 0, null);
        screen.restart().start().resume();
        NFCService service = startedService(screen.get());
        service.processCommandApdu(SELECT, null);
        shadowOf(Looper.getMainLooper()).idle();
        // One answered command leaves one dot.
        assertEquals(app.getString(R.string.logging) + " . ", ((TextView) screen.get().findViewById(R.id.tvNfcKeyMemo)).getText().toString());
    }

    @Test
    public void asksToTurnNfcOn() {
        nfc(false);
        storeNfcKey();
        MainActivity main = MainActivityTest.start();
        shadowOf((ListView) main.findViewById(R.id.listView1)).performItemClick(0);
        assertEquals(app.getString(R.string.nfc_enable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unlockingThePhoneAnswersTheReaderInTheBackground() throws Exception {
        nfc(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        UtilsApplicationHelper.putPref("refEncryptionPasswordBLENFC", "nfcpass", app);
        MainActivity main = MainActivityTest.start();
        KeyJobsTest.addKeyDialog(main, "Lab", "77", 1);
        shadowOf(KeyJobsTest.longPress(main, 0)).clickOnItem(0);
        MobileKeyServiceTest.unlockWithTheServiceRunning();
        Intent background = MobileKeyServiceTest.nextStarted(shadowOf(app)::getNextStartedService, BackgroundNFCService.class);
        // a second unlock starts it again: the service keeps one receiver of its restart broadcast
        Robolectric.buildService(BackgroundNFCService.class, background).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("BackgroundNFCAction")).size());
        // the service hands the key on from its timer thread
        Intent started = null;
        // Polls up to 100 times 20 ms, about 2 s, because the timer thread starts NFCService off
        // the test thread.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            started = MobileKeyServiceTest.nextStarted(shadowOf(app)::getNextStartedService, NFCService.class);
        }
        NFCService service = Robolectric.buildService(NFCService.class, started).create().startCommand(0, 1).get();

        RogerStandardAuthNFC emulator = new RogerStandardAuthNFC("4000/8130/77", "");
        for (byte[] apdu : new byte[][]{SELECT, UPDATE_CHALLENGE, READ_AUTHENTICATION}) {
            assertArrayEquals(emulator.processApdu(apdu).getApduBytes(), service.processCommandApdu(apdu, null));
        }
    }
}
