/*
 * Emulates a smart card over NFC host card emulation, serving a payload taken from the static
 * SSCE_DATA string. Each start command adds a card file built from SSCE_DATA on a background
 * thread. While Utils.nfcIsRunning is set, processCommandApdu passes each incoming command to the
 * SimpleSmartCardEmulatorNFC instance. Ordinary commands increase a counter that is broadcast as
 * progress. The closing command instead broadcasts a finish request and shows a toast.
 */
package pl.renrevan.rogermobilekey2;

import android.annotation.TargetApi;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

@TargetApi(19)
public class NFCService extends HostApduService {	
	public static final String NFC_BROADCAST_ACTION = "NfcBroadcast";
	public static final String NFC_FINISH_ACTIVITY = "FinishActivity";
    public static final String CLOSE = "close";
    public static final String COUNTER = "counter";
	int counter = 0;
	private SimpleSmartCardEmulatorNFC ssce = new SimpleSmartCardEmulatorNFC(new ArrayList<SimpleSmartCardEmulatorNFC.CardFile>(), "R.M.K-.R.O.G.E.R");
	public static String SSCE_DATA = "";
	Handler doneResponseHandler;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sendDataThroughNFC();
		return START_STICKY;
	}
	
	/**
	 * SSCE_DATA is read when the thread runs, so it must be set before the service is started.
	 */
	public void sendDataThroughNFC() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ssce.cardFiles.add(new SimpleSmartCardEmulatorNFC.CardFile(0x3F00, SimpleSmartCardEmulatorNFC.addPseudoTlv(SSCE_DATA)));
			}
		});
		thread.start();
	}

	@Override
	public byte[] processCommandApdu(byte[] apduBytes, Bundle extras) {
		byte[] returning;
		if (Utils.nfcIsRunning) {
			// The reply is computed before the command is checked, so the closing command still
			// gets the emulator's response.
			SimpleSmartCardEmulatorNFC.Result result = ssce.processApdu(apduBytes);
			// Check if DONE was sent over NFC
			if (Arrays.equals(apduBytes, new byte[] {(byte) 0x44, (byte) 0x4F, (byte) 0x4E, (byte) 0x45})) { // DONE
				counter = 0;
				doneResponseHandler = new Handler(Looper.getMainLooper());
				doneResponseHandler.post(new DisplayToast(this, getApplicationContext().getResources().getString(R.string.done)));
				closeNfcBroadcast(NFC_FINISH_ACTIVITY);
				onDestroy();
			} else {
				counter += 1;
				updateProgressNfcBroadcast(NFC_BROADCAST_ACTION);
			}

			returning = result.getApduBytes();
		} else {
			// While NFC emulation is off, every command gets an empty response.
			returning = new byte[]{};
		}

		return returning;
	}

	@Override
	public void onDeactivated(int reason) {
		// Losing the reader link restarts the progress count from zero.
		counter = 0;
    	Log.e("onDeactivated", String.valueOf(reason));
	}

	private void closeNfcBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.putExtra(CLOSE, true);
		sendBroadcast(intent);
	}

	private void updateProgressNfcBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.putExtra(COUNTER, counter);
		sendBroadcast(intent);
	}

}
