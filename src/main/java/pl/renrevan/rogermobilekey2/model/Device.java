/*
 * Mutable holder of a scanned device's name, address and signal strength. The no-argument
 * constructor leaves name and address null and rssi 0. preferred and preferredDeviceFound have no
 * setters, so they keep their default of false.
 */
package pl.renrevan.rogermobilekey2.model;

/**
 * A BLE reader seen in a scan.
 */
public class Device {
    private String name;
    private String address;
    private int rssi;
    private boolean preferred;
    private boolean preferredDeviceFound;

    public Device() {
    }

    public Device(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public boolean isPreferredDeviceFound() {
        return preferredDeviceFound;
    }
}
