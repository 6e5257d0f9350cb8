package pl.renrevan.rogermobilekey2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Helper methods for checking NFC, Bluetooth, location and telephony state.
 */
public class UtilsAndroidHelper {

    public static boolean isNfcAvailable(Context ctx) {
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(ctx);
        // Device does not support NFC, then mNfcAdapter will be null
        return (mNfcAdapter != null);
    }

    public static boolean isNfcEnabled(Context ctx) {
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(ctx);
        // Device does not support NFC, then mNfcAdapter will be null
        return (mNfcAdapter != null) && (mNfcAdapter.isEnabled());
    }

    public static boolean isBeamEnabled(Context ctx) {
        // Device must support NFC and NDEF Push
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(ctx);
        // The null check short-circuits, so devices without NFC return false and never call into a
        // null adapter.
        return (mNfcAdapter != null) && (mNfcAdapter.isNdefPushEnabled());
    }

    /**
     * Check whether the device has a Bluetooth adapter.
     *
     * @return true if an adapter exists, false otherwise.
     */
    public static boolean isBleAvailable() {
        // The default adapter is null on devices without Bluetooth hardware.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null);
    }

    /**
     * Check whether the Bluetooth adapter exists and is turned on.
     *
     * @return true if Bluetooth is enabled, false otherwise.
     */
    public static boolean isBleEnabled() {
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        return (mBtAdapter != null) && (mBtAdapter.isEnabled());
    }

    /**
     * Check whether the current android version supports BLE
     *
     * @return true 'isBleSupported'
     */
    public static boolean osSupportsBle() {
        // JELLY_BEAN_MR2 (API 18) is the first release with the Bluetooth Low Energy APIs.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    /**
     * Check whether both the android version and the hardware support BLE
     *
     * @return true 'isBleSupported'
     */
    public static boolean supportsBle(Context context) {
        boolean osSupported = osSupportsBle();
        boolean hardwareSupported = hardwareSupportsBle(context);
        return (osSupported && hardwareSupported);
    }

    /**
     * Check whether the current hardware supports BLE
     *
     * @return true 'isBleSupported'
     */
    public static boolean hardwareSupportsBle(Context context) {
        // This checks only the hardware feature, not the OS version; supportsBle requires both.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // Requires the permission: <uses-permission android:name="android.permission.READ_PHONE_STATE" />

    public static String getIMEI(Activity activity) {
        TelephonyManager telephonyManager = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        try {
            // Without READ_PHONE_STATE this throws SecurityException. Callers must handle null,
            // which can also come from getDeviceId itself.
            @SuppressLint("HardwareIds") String imei = telephonyManager.getDeviceId();
            return imei;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so location from the network provider alone still
        // counts as disabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
