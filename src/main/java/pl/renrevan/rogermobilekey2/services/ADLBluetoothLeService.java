package pl.renrevan.rogermobilekey2.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The GATT service of ADL2 locks: as BluetoothLeService, but a notification's value is handed on
 * as the raw bytes (the lock sends AES-CBC data).
 */
public class ADLBluetoothLeService extends BluetoothLeService {

    public class LocalBinder extends Binder {
        public ADLBluetoothLeService getService() {
            return ADLBluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected Intent dataIntent(byte[] value) {
        return new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, value);
    }
}
