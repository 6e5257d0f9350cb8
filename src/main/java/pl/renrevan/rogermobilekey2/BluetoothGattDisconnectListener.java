/*
 * One-method callback contract, notifyWhenDisconnect, taking no arguments and returning nothing.
 */
package pl.renrevan.rogermobilekey2;

public interface BluetoothGattDisconnectListener {

    public  void notifyWhenDisconnect();
}
