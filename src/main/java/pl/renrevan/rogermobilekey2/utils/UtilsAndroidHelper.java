package pl.renrevan.rogermobilekey2.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.telephony.TelephonyManager;

public class UtilsAndroidHelper {

    /**
     * Sprawdza czy NFC jest dostępne na urządzeniu
     *
     * @param context kontekst aplikacji
     * @return <code>TRUE</code> jeśli jest dostępne inaczej <code>FALSE</code>
     */
    public static boolean isNfcAvailable(Context context) {
        // getDefaultAdapter returns null on a device without NFC hardware.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null;
    }

    /**
     * Sprawdza czy NFC jest włączone
     *
     * @param context kontekst aplikacji
     * @return <code>FALSE</code> jeśli NFC jest zablokowane lub niedostępne inaczej <code>TRUE</code>
     */
    public static boolean isNfcEnabled(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * Sprawdza czy NDD jest aktywne
     *
     * @param context kontekst aplikacji
     * @return <code>TRUE</code> jeśli wersja API > 28 lub NDD jest aktywne, <code>FALSE</code> jeśli NDD jest zablokowane lub niedostępne
     */
    public static boolean isBeamEnabled(Context context) {
        // Android Beam is deprecated from API 29, so no NDEF push check is made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null && nfcAdapter.isNdefPushEnabled();
    }

    /**
     * Sprawdza czy BLE jest dostępne na urządzeniu
     *
     * @return <code>TRUE</code> jeśli jest dostępne inaczej <code>FALSE</code>
     */
    public static boolean isBleAvailable() {
        // Any Bluetooth adapter counts here; BLE support is checked separately by supportsBle.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;

    }

    /**
     * Sprawdza czy BLE jest włączone na urządzeniu
     *
     * @return <code>TRUE</code> jeśli jest enabled inaczej <code>FALSE</code>
     */
    public static boolean isBleEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    @SuppressLint("ObsoleteSdkInt")
    private static boolean osSupportsBle() {
        // API 18 is the first level with the BLE APIs.
        return Build.VERSION.SDK_INT >= 18;
    }

    /**
     * Sprawdza czy system i sprzęt obsługują BLE
     *
     * @param context kontekst aplikacji
     * @return <code>TRUE</code> jeśli BLE jest obsługiwane inaczej <code>FALSE</code>
     */
    public static boolean supportsBle(Context context) {
        boolean osSupportsBle = osSupportsBle();
        boolean hardwareSupportsBle = hardwareSupportsBle(context);

        return osSupportsBle && hardwareSupportsBle;
    }

    private static boolean hardwareSupportsBle(Context context) {
        // This is a system feature flag, independent of whether Bluetooth is switched on.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }


    /**
     * Zwraca IMEI urządzenia
     *
     * @param currentActivity
     * @return null w przypadku braku uprawnień lub IMEI w przeciwnym razie
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Activity currentActivity) {
        TelephonyManager telephonyManager;
        // getDeviceId throws SecurityException without the phone-state permission; that case
        // returns null, the same as a missing telephony service.
        telephonyManager = ((TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE));
        try {
            if (telephonyManager != null)
                return telephonyManager.getDeviceId();
            else
                return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Only the GPS provider counts: with GPS off but network location on, this returns false.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
