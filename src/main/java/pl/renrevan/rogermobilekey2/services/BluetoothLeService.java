/*
 * Holds one BluetoothGatt at a time and turns its callbacks into local broadcasts. A connection
 * starts service discovery, and discovery hands the matching service to the registered listener. A
 * successful descriptor write sets Utils.notificationSet, and each characteristic change is sent
 * out through the overridable dataIntent. Clients bind, call initialize, then connect, and after
 * discovery call setCharacteristicNotification and writeCharacteristic. Unbinding closes the
 * connection.
 */
package pl.renrevan.rogermobilekey2.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

import pl.renrevan.rogermobilekey2.listeners.PeripheralServiceListener;
import pl.renrevan.rogermobilekey2.utils.Utils;

/**
 * Bound service that drives the GATT connection to a reader and tells its clients what happens
 * through local broadcasts; a notification's value is handed on as a String.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_NOTIFICATION = "com.example.bluetooth.le.NOTIFICATION";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * The standard Client Characteristic Configuration descriptor; writing the enable value to it
     * makes the remote side send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set only by initialize; connect returns false while it is null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The current connection: replaced by connect, set to null by close, and checked for null by
     * each method that uses it.
     */
    private BluetoothGatt bluetoothGatt;
    private PeripheralServiceListener peripheralServiceListener;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here means a client that binds again must call connect again.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts at once; its result reaches clients as
                // ACTION_GATT_SERVICES_DISCOVERED.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT object is not closed here; connect or close releases it.
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so clients waiting for
            // ACTION_GATT_SERVICES_DISCOVERED get no event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID peripheralService = UUID.fromString(Utils.peripheralServiceUUID);
                for (BluetoothGattService service : gatt.getServices()) {
                    if (peripheralServiceListener != null && service.getUuid().equals(peripheralService)) {
                        peripheralServiceListener.getPeripheralService(service);
                    }
                }
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the status and the descriptor's UUID are checked, not the value that was
            // written.
            if (status == BluetoothGatt.GATT_SUCCESS && CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                Utils.notificationSet = true;
                broadcastUpdate(new Intent(ACTION_NOTIFICATION));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Changes on every characteristic are forwarded alike, so clients receive
            // notifications from any characteristic they enabled.
            broadcastUpdate(dataIntent(characteristic.getValue()));
        }
    };

    // What the clients read from a notification
    protected Intent dataIntent(byte[] value) {
        // new String decodes with the platform default charset; bytes that are not valid text
        // become replacement characters and cannot be recovered from the String.
        return new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, new String(value));
    }

    private void broadcastUpdate(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered with it inside this app's
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean initialize() {
        // On a device without Bluetooth the manager or adapter can be null, and then false is
        // returned.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        // checkBluetoothAddress accepts only upper-case hex, such as "00:11:22:AA:BB:CC"; a
        // lower-case address is rejected.
        if (bluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (bluetoothGatt != null) {
            // Closing the previous client first keeps at most one GATT connection open.
            bluetoothGatt.close();
        }
        // Cleared so the flag reflects only notifications set up on this new connection.
        Utils.notificationSet = false;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false makes a direct attempt, and TRANSPORT_LE forces Low Energy on
        // dual-mode devices.
        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // A non-null result only means the attempt started; ACTION_GATT_CONNECTED confirms the
        // link.
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // The GATT object is kept, so close is still needed to release it.
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect or after close; the list stays empty until discovery has finished.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Sends the value already stored in the characteristic; false when not connected or when
        // the stack refuses the write.
        return bluetoothGatt != null && bluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // The local call only routes incoming notifications to this client; the descriptor write
        // below asks the remote side to send them, and its completion arrives in
        // onDescriptorWrite.
        if (bluetoothGatt == null || !bluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            // A characteristic without this descriptor cannot be set up to notify.
            return false;
        }
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    public void setPeripheralListener(PeripheralServiceListener listener) {
        // Replaces any earlier listener; passing null stops services from being handed on.
        peripheralServiceListener = listener;
    }
}
