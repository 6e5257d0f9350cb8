package pl.renrevan.rogermobilekey2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.UUID;

import pl.renrevan.rogermobilekey2.activities.MainActivity;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.services.BluetoothLeService;
import pl.renrevan.rogermobilekey2.ssce.SimpleSmartCardEmulator;
import pl.renrevan.rogermobilekey2.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class BleKeyTest {
    /**
     * Serves as the secret for the stored session fields and inside the key record's MOBID.
     */
    static final String IMEI = "356938035643809";
    /**
     * The fake reader's characteristics use these ids; CCCD is the standard client configuration
     * descriptor that enables notifications.
     */
    static final UUID WRITE = UUID.fromString("00000000-0000-0008-0000-0805f9b34fb0");
    static final UUID NOTIFY = UUID.fromString("00000000-0001-0008-0000-0805f9b34fb0");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte[] SELECT = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00};
    static final byte[] GET_CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x10};
    static final byte[] READ_BINARY = {0x00, (byte) 0xB0, 0x00, 0x00, 0x10};
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;

    @Before
    public void radios() {
        // Scanning needs these permissions, BLE support, the adapter on and a location provider
        // on; tests undo one of them to reach the prompts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static String sessionKeyFor(String secret, String sessionKey) {
        // A fresh random IV makes each encrypted value differ while decrypting to the same text
        // with the given secret.
        return new GenerateREKB(secret, Utils.randomIV(Utils.generateVectorIV(16)), sessionKey).encrypted;
    }

    // An advertiser in range, as the scan reports it
    void advertise(String name, String address, int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // One advertising data structure: its length byte counts the type byte plus the name, so
        // "RogerDev" gives 9, and 0x09 is the complete local name type.
        record.write(name.length() + 1);
        record.write(0x09);
        record.write(name.getBytes(), 0, name.length());
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0));
    }

    // The reader's GATT server: a write and a notify characteristic
    BluetoothGatt readerAnswersConnection(String address) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Utils.peripheralServiceUUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeCharacteristic = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(notifyCharacteristic);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Takes the first GATT client the app opened to this address; the app must already have
        // called connectGatt, or this throws.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        // Without this the shadow refuses to enable notifications, and Utils.notificationSet stays
        // false.
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Runs the queued connection and discovery callbacks before the test writes or reads
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    void readerSends(BluetoothGatt gatt, byte[] value) {
        notifyCharacteristic.setValue(value);
        // The value is set first because the callback reads it from the characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic);
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends android.app.Service> void bindable(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        // Binding to this component returns the live service's binder instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), service.onBind(new Intent()));
    }

    // A BLE key whose record is encrypted with the given password; returns the record
    String storeBleKey(String password, int defaultKey) {
        // The key record is encrypted with the key's password, and its MOBID carries the same IMEI
        // used as the session field secret.
        String reks = "REKS=" + new GenerateREKB(password, Utils.randomIV(Utils.generateVectorIV(16)),
                "IDENT=4000/8140/31/N\nMOBID=IMEI" + IMEI + "\nOPT=00\n").encrypted;
        new DBHelper(app).insertKeyObject("Front door", "31", "", "", "", "", "", "", "", "", "", "", "BLE", "", defaultKey, password,
                IMEI, reks, "", "", sessionKeyFor(IMEI, "session"), "0", "", "", "", "", "", "", "", 0);
        return reks;
    }

    @Test
    public void opensTheDoorOfTheStrongestRogerReader() {
        String reks = storeBleKey("blepass", 0);
        bindable(BluetoothLeService.class);
        advertise("RogerDev", "AA:00:00:00:00:01", -80);
        advertise("Phone", "AA:00:00:00:00:02", -30);
        // The strongest advertiser is "Phone" at -30, but only the RogerDev at -50 must be chosen,
        // not the one at -80.
        advertise("RogerDev", "AA:00:00:00:00:03", -50);

        MainActivity main = MainActivityTest.start();
        shadowOf((ListView) main.findViewById(R.id.listView1)).performItemClick(0);
        android.app.Activity screen = Robolectric.buildActivity(
                pl.renrevan.rogermobilekey2.activities.KeyBleActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits past one scan period so the scan ends and the app connects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Utils.bleScanPeriod + 500));

        // Connects to address 03, the strongest RogerDev.
        BluetoothGatt gatt = readerAnswersConnection("AA:00:00:00:00:03");
        assertTrue(Utils.notificationSet);
        assertEquals("READY", new String(shadowOf(gatt).getLatestWrittenBytes()));

        SimpleSmartCardEmulator card = new SimpleSmartCardEmulator(new ArrayList<SimpleSmartCardEmulator.CardFile>(), "session");
        // 16128 is 0x3F00, the file id that SELECT names in its last two bytes, so the card
        // answers SELECT with this file holding the key record.
        card.cardFiles.add(new SimpleSmartCardEmulator.CardFile((short) 16128, card.addPseudoTlv(reks)));
        byte[] select = ("APDU=" + new String(Base64.getEncoder().encode(SELECT))).getBytes();
        readerSends(gatt, select);
        // The expected reply comes from an emulator built with "session", the plaintext of the
        // stored session field, so both sides must encrypt alike.
        assertEquals(new String(card.processEncapsulatedApdu(select).getEncapsulatedApduBytes()), new String(shadowOf(gatt).getLatestWrittenBytes()));
        // the key file goes only to a reader that has authenticated
        readerSends(gatt, ("APDU=" + new String(Base64.getEncoder().encode(READ_BINARY))).getBytes());
        // The same status as a reply to an unauthenticated READ BINARY.
        assertEquals("APDU=" + new String(Base64.getEncoder().encode(new byte[]{0x6F, 0x00})), new String(shadowOf(gatt).getLatestWrittenBytes()));
        readerSends(gatt, ("APDU=" + new String(Base64.getEncoder().encode(GET_CHALLENGE))).getBytes());
        // Drops the 5-character "APDU=" prefix before decoding.
        byte[] challenge = Base64.getDecoder().decode(new String(shadowOf(gatt).getLatestWrittenBytes()).substring(5));
        // 18 bytes are the 16 challenge bytes asked for by GET_CHALLENGE's last byte 0x10,
        // followed by the two status bytes; index 16 is the first status byte.
        assertEquals(18, challenge.length);
        assertEquals((byte) 0x90, challenge[16]);

        // DONE ends the exchange with a toast and a return to the main screen.
        readerSends(gatt, "DONE".getBytes());
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void opensTheDoorAfterLocationIsTurnedOnFromTheKeyScreen() {
        storeBleKey("blepass", 0);
        bindable(BluetoothLeService.class);
        advertise("RogerDev", "AA:00:00:00:00:03", -50);
        MainActivity main = MainActivityTest.start();
        shadowOf((ListView) main.findViewById(R.id.listView1)).performItemClick(0);
        LocationManager location = app.getSystemService(LocationManager.class);
        // Location goes off after the item click but before the screen is built, so the screen
        // opens its dialog.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        org.robolectric.android.controller.ActivityController<pl.renrevan.rogermobilekey2.activities.KeyBleActivity> screen =
                Robolectric.buildActivity(pl.renrevan.rogermobilekey2.activities.KeyBleActivity.class, shadowOf(main).getNextStartedActivity()).setup();

        // the screen's dialog opens the location settings, and the user comes back with location on
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen must check location again when it comes back to the foreground, not only on
        // create.
        screen.pause().stop();
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Utils.bleScanPeriod + 500));

        BluetoothGatt gatt = readerAnswersConnection("AA:00:00:00:00:03");
        assertEquals("READY", new String(shadowOf(gatt).getLatestWrittenBytes()));
        screen.pause().stop().destroy();
    }

    @Test
    public void asksToTurnBluetoothOn() {
        // Bluetooth is off before the key is picked, so picking it prompts instead of scanning.
        shadowOf(adapter).setEnabled(false);
        MainActivityTest.storeKeys("Front door");
        MainActivity main = MainActivityTest.start();
        shadowOf((ListView) main.findViewById(R.id.listView1)).performItemClick(0);
        assertEquals(app.getString(R.string.ble_enable_when_selecting_key),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    static byte[] lockCipher(byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
        pl.renrevan.rogermobilekey2.encryption.AES_CBC aes = new pl.renrevan.rogermobilekey2.encryption.AES_CBC(key, iv);
        return encrypt ? aes.encrypt(data) : aes.decrypt(data);
    }

    /**
     * Last 16 bytes, the CBC block that serves as the next IV; data shorter than 16 bytes throws.
     */
    static byte[] lastBlock(byte[] data) {
        return java.util.Arrays.copyOfRange(data, data.length - 16, data.length);
    }

    /**
     * 16 bytes, one AES-128 key; it must equal the plaintext stored in storeAdl2Key.
     */
    static final byte[] LOCK_KEY = "lockkey123456789".getBytes();

    void storeAdl2Key() {
        // "1234" is the PIN expected in LOGIN=*1234#, and the second session field decrypts to
        // LOCK_KEY.
        new DBHelper(app).insertKeyObject("Cabinet", "", "", "", "", "", "", "", "", "", "", "", "ADL2", "", 0, "",
                IMEI, sessionKeyFor(IMEI, "1234"), "", "", sessionKeyFor(IMEI, "lockkey123456789"), "0", "", "", "", "", "", "", "", 0);
    }

    // The lock's side up to the key's LOGIN: CONNECT, its IV, the key's OK, its OK; returns the LOGIN as written
    byte[] lockAsksForLogin(BluetoothGatt gatt) throws Exception {
        assertEquals(new String(Utils.CONNECT_MESSAGE), new String(shadowOf(gatt).getLatestWrittenBytes()));
        // the lock answers with its IV; the key acknowledges it encrypted
        byte[] iv = new byte[16];
        // A fixed seed keeps the lock's IV the same on every run.
        new java.util.Random(3).nextBytes(iv);
        // The IV arrives raw, followed by CR LF.
        readerSends(gatt, Utils.merge(iv, new byte[]{0x0D, 0x0A}));
        byte[] ok = shadowOf(gatt).getLatestWrittenBytes();
        assertTrue(new String(lockCipher(LOCK_KEY, iv, ok, false)).startsWith("OK"));

        // Each message chains from the previous one: the IV is the last ciphertext block the other
        // side wrote.
        byte[] lockOk = lockCipher(LOCK_KEY, lastBlock(ok), "OK\r\n".getBytes(), true);
        readerSends(gatt, lockOk);
        byte[] login = shadowOf(gatt).getLatestWrittenBytes();
        // The lock's OK is used whole as the next IV, so it must encrypt to exactly one 16-byte
        // block.
        assertTrue(new String(lockCipher(LOCK_KEY, lockOk, login, false)).startsWith("LOGIN=*1234#"));
        return login;
    }

    @Test
    public void logsIntoAnAdl2LockWithThePin() throws Exception {
        storeAdl2Key();
        bindable(pl.renrevan.rogermobilekey2.services.ADLBluetoothLeService.class);
        advertise("ADL2B-01", "AA:00:00:00:00:05", -60);
        // A stronger RogerDev is present so the ADL screen must pick the ADL2B advertiser instead.
        advertise("RogerDev", "AA:00:00:00:00:06", -40);

        MainActivity main = MainActivityTest.start();
        shadowOf((ListView) main.findViewById(R.id.listView1)).performItemClick(0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(pl.renrevan.rogermobilekey2.activities.ADLActivity.class.getName(), started.getComponent().getClassName());
        android.app.Activity screen = Robolectric.buildActivity(pl.renrevan.rogermobilekey2.activities.ADLActivity.class, started).setup().get();
        // The ADL screen is given two scan periods before the lock answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Utils.bleScanPeriod * 2L + 500));

        BluetoothGatt gatt = readerAnswersConnection("AA:00:00:00:00:05");
        byte[] login = lockAsksForLogin(gatt);
        // a two-digit code fills the reply past one block, with zero bytes after the status
        readerSends(gatt, lockCipher(LOCK_KEY, lastBlock(login), "LOGIN=41;STATUS=0".getBytes(), true));
        android.widget.TextView memo = screen.findViewById(R.id.tvBleKeyMemo);
        // The memo and the toast show the login message followed by the status message.
        String shown = app.getString(R.string.login_code_41_message) + app.getString(R.string.status_code_0_message);
        assertEquals(shown, memo.getText().toString());
        assertEquals(shown, ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scansForReadersAndForgetsThoseUnseenFor15Seconds() throws Exception {
        advertise("RogerDev", "AA:00:00:00:00:07", -55);
        advertise("MCT8", "AA:00:00:00:00:08", -65);
        MainActivity main = MainActivityTest.start();
        main.startScan(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("AA:00:00:00:00:07", "AA:00:00:00:00:08")), main.scannedDevices.keySet());
        java.util.List<org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        assertEquals(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER, scans.get(scans.size() - 1).scanSettings().getScanMode());

        // one reader was last seen 15 s ago
        Utils.mapOfScanningCounters.put("AA:00:00:00:00:07", 15);
        // The stale entry is removed off the test thread, so this polls for at most 100 × 50 ms,
        // about 5 s.
        for (int i = 0; i < 100 && main.scannedDevices.containsKey("AA:00:00:00:00:07"); i++) {
            Thread.sleep(50);
        }
        assertEquals(java.util.Collections.singleton("AA:00:00:00:00:08"), main.scannedDevices.keySet());
    }

    // An unlock with the service on starts the given background service, which scans from its timer thread and connects
    <T extends android.app.Service> BluetoothGatt connectedAfterUnlock(Class<T> background, String address) throws Exception {
        MobileKeyServiceTest.unlockWithTheServiceRunning();
        Intent login = MobileKeyServiceTest.nextStarted(shadowOf(app)::getNextStartedService, background);
        // a second unlock starts it again: the service keeps one receiver of its restart broadcast
        Robolectric.buildService(background, login).create().startCommand(0, 1).startCommand(0, 2);
        // Two start commands must still leave a single registered receiver.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("BackgroundBLEAction")).size());
        BluetoothDevice reader = adapter.getRemoteDevice(address);
        // The background service scans from its own thread; this waits up to 250 × 20 ms while
        // advancing the main looper one scan period each round.
        for (int i = 0; i < 250 && shadowOf(reader).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Utils.bleScanPeriod + 500));
        }
        return readerAnswersConnection(address);
    }

    @Test
    public void unlockingThePhoneOpensTheDoorInTheBackground() throws Exception {
        storeBleKey("", 1);
        bindable(BluetoothLeService.class);
        advertise("RogerDev", "AA:00:00:00:00:03", -50);
        BluetoothGatt gatt = connectedAfterUnlock(pl.renrevan.rogermobilekey2.services.BackgroundBLEService.class, "AA:00:00:00:00:03");
        assertEquals("READY", new String(shadowOf(gatt).getLatestWrittenBytes()));
        readerSends(gatt, "DONE".getBytes());
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockingThePhoneLogsIntoTheNearestAdl2LockInTheBackground() throws Exception {
        storeAdl2Key();
        shadowOf(KeyJobsTest.longPress(MainActivityTest.start(), 0)).clickOnItem(0);
        bindable(pl.renrevan.rogermobilekey2.services.ADLBluetoothLeService.class);
        advertise("ADL2B-01", "AA:00:00:00:00:05", -70);
        advertise("ADL2B-02", "AA:00:00:00:00:06", -45);
        advertise("RogerDev", "AA:00:00:00:00:07", -30);
        // ADL2B-02 at -45 must win over ADL2B-01 at -70; the RogerDev at -30 is not a lock.
        BluetoothGatt gatt = connectedAfterUnlock(pl.renrevan.rogermobilekey2.services.ADLBackgroundService.class, "AA:00:00:00:00:06");
        byte[] written = lockAsksForLogin(gatt);
        readerSends(gatt, lockCipher(LOCK_KEY, lastBlock(written), "LOGIN=0;STATUS=1".getBytes(), true));
        assertEquals(app.getString(R.string.login_code_0_message) + app.getString(R.string.status_code_1_message), ShadowToast.getTextOfLatestToast());
    }
}
