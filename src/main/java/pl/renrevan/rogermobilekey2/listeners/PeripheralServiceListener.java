/*
 * Callback contract through which an implementer is handed a Bluetooth GATT service object.
 */
package pl.renrevan.rogermobilekey2.listeners;

import android.bluetooth.BluetoothGattService;

public interface PeripheralServiceListener {
    void getPeripheralService(BluetoothGattService service);
}
