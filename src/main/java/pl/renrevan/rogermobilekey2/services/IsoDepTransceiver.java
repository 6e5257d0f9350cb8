package pl.renrevan.rogermobilekey2.services;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * Talks to a tag over ISO-DEP: selects the card application and hands each answer to the listener.
 */
public class IsoDepTransceiver implements Runnable {

    public interface OnMessageReceived {
        void onMessage(byte[] message);

        void onError(Exception exception);
    }

    // SELECT by DF name of the AID in res/xml/apduservice.xml
    private static final byte[] SELECT_APDU = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08,
            (byte) 0xF0, 0x52, 0x4F, 0x47, 0x45, 0x52, 0x4D, 0x4B, 0x00};

    private final IsoDep isoDep;
    private final OnMessageReceived onMessageReceived;

    public IsoDepTransceiver(IsoDep isoDep, OnMessageReceived onMessageReceived) {
        this.isoDep = isoDep;
        this.onMessageReceived = onMessageReceived;
    }

    @Override
    public void run() {
        // Try-with-resources closes the tag after the exchange or after a failure. transceive
        // blocks, so run this off the main thread.
        try (IsoDep tag = isoDep) {
            tag.connect();
            // Only the answer to SELECT is delivered, and its last two bytes are the status word.
            onMessageReceived.onMessage(tag.transceive(SELECT_APDU));
        } catch (IOException e) {
            onMessageReceived.onError(e);
        }
    }
}
