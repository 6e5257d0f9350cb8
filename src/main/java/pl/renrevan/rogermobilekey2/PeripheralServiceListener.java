/*
 * Callback contract for handing a BluetoothGattService to an implementing object.
 */
package pl.renrevan.rogermobilekey2;

import android.bluetooth.BluetoothGattService;

public interface PeripheralServiceListener {
    void getPeripheralService(BluetoothGattService service);
}
