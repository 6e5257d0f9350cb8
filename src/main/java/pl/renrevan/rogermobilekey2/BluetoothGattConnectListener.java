/*
 * One-method callback contract, notifyWhenConnect, taking no arguments and returning nothing.
 */
package pl.renrevan.rogermobilekey2;

public interface BluetoothGattConnectListener {
    public void notifyWhenConnect();
}
