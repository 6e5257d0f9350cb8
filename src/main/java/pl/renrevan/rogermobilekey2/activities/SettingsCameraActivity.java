/*
 * Scans QR codes from the back camera preview and imports protected settings from them. The camera
 * is opened when the TextureView surface becomes ready or the activity resumes, and it is released
 * on pause. On each preview frame, when SecondTickTimer allows it, the frame is decoded on a
 * separate thread into the shared decoded field, and the UI thread checks that field on later
 * frames. Content containing [RMK-SET] opens a PIN dialog. The PIN decrypts the SETC payload,
 * whose plaintext holds a SETB payload decrypted with a fixed key; its NBCOMKEY and NBCRYPTKEY
 * lines are saved to preferences and loaded into Utils before the activity finishes with
 * RESULT_OK.
 */
package pl.renrevan.rogermobilekey2.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.encryption.AES_CBC;
import pl.renrevan.rogermobilekey2.helpers.AutoFitTextureView;
import pl.renrevan.rogermobilekey2.timers.SecondTickTimer;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;
import pl.renrevan.rogermobilekey2.utils.UtilsStringHelper;

/**
 * The activity is its own SurfaceTextureListener, so camera setup and per-frame scanning are
 * driven by the texture callbacks below.
 */
@SuppressWarnings("deprecation")
public class SettingsCameraActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {

    AutoFitTextureView mTextureView;
    /**
     * Passed to Camera.open, so the rear-facing camera is always the one used.
     */
    private final int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Bitmap bmp;
    /**
     * Written by the scan thread and read on the UI thread, hence volatile. It starts as "",
     * becomes null when a frame held no readable code, and is set to the marker "none" when empty
     * so later checks can skip it.
     */
    volatile String decoded = "";
    private Camera mCamera = null;
    /**
     * Counts frames with non-"none" content since the last reset. The dialog or error toast fires
     * only when it reaches 1, so one scanned code triggers one reaction even though decoded stays
     * set across many frames.
     */
    int importSettingsCounter = 0;
    /**
     * Kept as a field so onPause can dismiss a dialog that is still showing, and so the button
     * handlers can dismiss it themselves.
     */
    AlertDialog importSettingsDialog = null;
    private int mCameraId = 0;
    private boolean isPreviewRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // center action bar title with custom margin between title and icon
        Utils.centerActionBar(SettingsCameraActivity.this, getSupportActionBar(), true, R.string.title_activity_camera);

        // The lock to portrait keeps the display rotation fixed, so the ORIENTATIONS lookup
        // normally uses ROTATION_0.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_camera);

        mTextureView = findViewById(R.id.textureView1);
        // The camera is opened only once the texture's surface exists, through
        // onSurfaceTextureAvailable.
        mTextureView.setSurfaceTextureListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the session has expired, the user is sent back to MainActivity with the task cleared,
        // unless this activity was just opened from MainActivity. In that case, or when the
        // session is still valid, the session timestamp is refreshed instead.
        if (Utils.sessionTimeoutExceeded(new Date())) {

            if (!Utils.cameraGoesFromMainActivity) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Utils.sessionDate = new Date();
            }
        } else {
            Utils.sessionDate = new Date();
        }

        // The flag is cleared after each check, so a later resume without a fresh launch from
        // MainActivity applies the timeout again.
        Utils.cameraGoesFromMainActivity = false;
        // onPause releases the camera, but the texture can stay available, so the availability
        // callback would not fire again; calling it directly reopens the camera.
        if (mCamera == null && mTextureView.isAvailable()) {
            onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Each touch-down counts as activity and pushes back the session timeout checked in
        // onResume.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Utils.sessionDate = new Date();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Maps the display rotation to the preview rotation in degrees for the back camera. For
     * example, portrait ROTATION_0 gives 90, so the landscape sensor image is shown upright.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        try {
            // Any failure from here on, such as the camera being busy or missing, is caught below
            // and only shows a toast, so the preview simply stays blank.
            mCamera = android.hardware.Camera.open(cameraId);
            isPreviewRunning = true;
            mCamera.setPreviewTexture(surface);

            int rotation = this.getWindowManager().getDefaultDisplay().getRotation();

            // NEXUS 5X
            if (Build.MODEL.contains("Nexus 5X"))
                mCamera.setDisplayOrientation(270);
            else
                mCamera.setDisplayOrientation(ORIENTATIONS.get(rotation));

            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous video focus keeps the preview sharp without explicit autofocus calls,
            // which helps the scanner read codes on every frame.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            mCamera.setParameters(parameters);

            mCamera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.cameraNotAvailableMessage), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // dismiss dialog if is still displayed
        if (importSettingsDialog != null && importSettingsDialog.isShowing()) importSettingsDialog.dismiss();

        // release the camera, onResume opens it again
        if (mCamera != null) {
            // The preview is stopped before release, and mCamera is set to null so onResume knows
            // to reopen the camera.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView that the app, not the view, is responsible for
        // releasing the SurfaceTexture.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        // Frames are scanned only while SecondTickTimer's flag is set. The flag is cleared right
        // after a scan thread starts, which limits decoding to one frame per flag setting instead
        // of every preview frame.
        if (SecondTickTimer.getQRready()) {
            bmp = mTextureView.getBitmap();
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            int[] pixels = new int[bmp.getHeight() * bmp.getWidth()];
            bmp.getPixels(pixels, 0, width, 0, 0, width, height);

            final Bitmap frame = bmp;
            // Decoding runs off the UI thread. The result lands in decoded asynchronously and is
            // only acted on in a later callback.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    decoded = scanQRImage(frame);
                }
            });
            thread.start();

            SecondTickTimer.setQRready(false);
        }

        // A null value means the last scan found no code, so nothing happens on this frame.
        if (decoded != null) {

            if (UtilsStringHelper.isEmptyString(decoded)) decoded = "none";

            if (!decoded.equals("none")) {

                importSettingsCounter++;

                // Only content carrying the settings tag opens the PIN dialog. Anything else
                // produces a single "not valid" toast.
                if (decoded.contains("[RMK-SET]")) {

                    // avoid show dialog twice
                    if (importSettingsCounter == 1) {

                        enterPinDialog(decoded);
                    }

                } else {

                    // show toast info only once
                    if (importSettingsCounter == 1) {
                        Toast.makeText(SettingsCameraActivity.this, getString(R.string.qrCodeContentNotValidMessage), Toast.LENGTH_LONG).show();

                        // reset counter
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                importSettingsCounter = 0;
                            }
                        }, 3000 );
                    }
                }
            }
        }
    }

    private void enterPinDialog(String decoded) {

        // The Memo line, if present, supplies the dialog title; without one the title is empty.
        // substring(5) drops the five-character "Memo=" prefix.
        final String[] lines = decoded.split("\n");
        String memo = "";
        for (int i = 0; i < lines.length; i++) {

            String line = lines[i];

            if (line.startsWith("Memo")) {
                memo = line.substring(5); // Memo=
                i = lines.length + 1; // break loop
            }
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(SettingsCameraActivity.this);
        dlg.setTitle(memo);

        final TextView message = new TextView(SettingsCameraActivity.this);
        final EditText editTextPin = new EditText(SettingsCameraActivity.this);

        message.setText("\n" + this.getResources().getString(R.string.enterProtectivePinDialogTitle));
        message.setTypeface(null, Typeface.BOLD);

        editTextPin.post(new Runnable() {
            @Override
            public void run() {
                editTextPin.setSelection(editTextPin.getText().length());
            }
        });
        editTextPin.requestFocus();
        editTextPin.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // The PIN is numeric and masked. Its length is capped at twice Utils.keyValueMaxValue.
        editTextPin.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Utils.keyValueMaxValue * 2) });

        editTextPin.setSelection(editTextPin.getText().length());

        LinearLayout layout = new LinearLayout(SettingsCameraActivity.this);
        layout.setVerticalScrollBarEnabled(true);
        layout.setOrientation(LinearLayout.VERTICAL);

        message.setLayoutParams(Utils.getLayoutParams());
        editTextPin.setLayoutParams(Utils.getLayoutParams());

        layout.addView(message);
        layout.addView(editTextPin);
        dlg.setView(layout);

        // A placeholder listener is needed so the button exists. The real handlers are attached
        // after show(), because getButton has no button before that, and they let the code below
        // decide when the dialog closes.
        dlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing here, onClick will be overridden after dialog has been created
            }
        });

        dlg.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing here, onClick will be overridden after dialog has been created
            }
        });

        importSettingsDialog = dlg.create();
        importSettingsDialog.setCanceledOnTouchOutside(false);
        importSettingsDialog.show();

        Window window = importSettingsDialog.getWindow();
        if (window != null) {
            // Clearing these flags and forcing the soft keyboard visible lets the PIN field take
            // input as soon as the dialog appears.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        importSettingsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String clearTextSETC = "";
                String clearTextSETB = "";
                byte[] pinBytesSETC = new byte[16];
                // The SETB layer is decrypted with this fixed 16-byte key, not with the PIN.
                byte[] pinBytesSETB = "ABCDEFGHIJKLMNOP".getBytes(); // 16 bytes key

                String tempPIN;

                for (int i = 0; i < lines.length; i++) {

                    String line = lines[i];

                    // Builds a 16-byte AES key from the PIN. Each character becomes its byte value
                    // and whitespace becomes 0. For example, "1234" followed by space padding
                    // gives 0x31 0x32 0x33 0x34 and then zeros.
                    if (line.startsWith("SETC")) {

                        String pin = editTextPin.getText().toString();
                        for (int j = 0; j < 16; j++) pinBytesSETC[j] = 0; // reset array

                        tempPIN = UtilsStringHelper.StringRightTrimWithEmptySpace(pin,16);

                        for (int j = 0; j < tempPIN.toCharArray().length; j++) {
                            if (Character.isWhitespace(tempPIN.toCharArray()[j]))
                                pinBytesSETC[j] = 0;
                            else
                                pinBytesSETC[j] = (byte) tempPIN.toCharArray()[j];
                        }

                        // SETC= is followed by Base64 data. Its first 16 bytes are turned into the
                        // IV by Utils.createUnshadowedIVKeyIfDecryption, and the remaining bytes
                        // are the ciphertext.
                        String encodedSETC = line.substring(5); // remove SETC=

                        try {

                            byte[] refIVkey_SETC = new byte[16];
                            byte[] src_SETC = Base64.decode(encodedSETC.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

                            System.arraycopy(src_SETC, 0, refIVkey_SETC, 0, 16);

                            refIVkey_SETC = Utils.createUnshadowedIVKeyIfDecryption(refIVkey_SETC);

                            AES_CBC aes = new AES_CBC(pinBytesSETC, refIVkey_SETC);

                            byte[] subset = new byte[(src_SETC.length - 16)];
                            System.arraycopy(src_SETC, 16, subset, 0, subset.length);

                            byte[] decryptedBytes = aes.decrypt(subset);

                            clearTextSETC = new String(decryptedBytes, StandardCharsets.UTF_8);
                            // checking PIN correctness
                            if (clearTextSETC.startsWith("SETB")) {

                                // decrypt SETB payload with the fixed key
                                byte[] refIVkey_SETB = new byte[16];

                                // The SETB payload uses the same layout as SETC: Base64 with a
                                // 16-byte IV prefix followed by the ciphertext.
                                String encodedSETB = clearTextSETC.substring(5); // remove SETB=
                                byte[] src_SETB = Base64.decode(encodedSETB.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

                                System.arraycopy(src_SETB, 0, refIVkey_SETB, 0, 16);

                                refIVkey_SETB = Utils.createUnshadowedIVKeyIfDecryption(refIVkey_SETB);

                                AES_CBC aesB = new AES_CBC(pinBytesSETB, refIVkey_SETB);

                                byte[] subsetB = new byte[(src_SETB.length - 16)];
                                System.arraycopy(src_SETB, 16, subsetB, 0, subsetB.length);

                                byte[] decryptedBytesB = aesB.decrypt(subsetB);
                                clearTextSETB = new String(decryptedBytesB, StandardCharsets.UTF_8);
                            }

                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (BadPaddingException e) {
                            e.printStackTrace();
                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                        } catch (InvalidAlgorithmParameterException e) {
                            e.printStackTrace();
                        }
                    }

                    if (line.startsWith("Signature")) {
                        String signature = line.substring(10); // Signature=
                    }
                }

                // Every carriage return becomes a newline, so "\r\n" turns into "\n\n" before the
                // signed portion is measured.
                String decodedNormalized = decoded.replaceAll("[" + '\r' + "]", String.valueOf('\n'));
                // The end tag is 13 characters long, so pivot is placed one character past it. For
                // example, a tag at index 100 gives pivot 114, covering the tag and the character
                // that follows it.
                int pivot = decodedNormalized.indexOf("[RMK-SET-END]") + 13 + 1;

                String decodedForSignature = decodedNormalized.substring(0, pivot);

                byte[] bytesToSignCHECK = decodedForSignature.getBytes(StandardCharsets.UTF_8);

                byte[] bytesFromSign = Utils.convertBytesToSignature(bytesToSignCHECK);

                // Success is decided only by whether the SETC plaintext starts with "SETB=". Any
                // other result closes the dialog with the wrong-PIN message.
                if (!clearTextSETC.startsWith("SETB=")) {
                    importSettingsDialog.dismiss();
                    Toast.makeText(SettingsCameraActivity.this, getResources().getString(R.string.wrong_pin_message), Toast.LENGTH_LONG).show();
                } else {

                    String[] linesSet = clearTextSETB.split("\n");
                    for (int i = 0; i < linesSet.length; i++) {

                        String lineSet = linesSet[i];

                        if (lineSet.startsWith("NBCOMKEY=")) {

                            // The value is the text between the first and second '=' in the line.
                            // It goes through the left-trim helper at width 16, is stored as
                            // refSessionsKey, and is then read back from preferences into Utils.
                            String tmpSessionsKey = lineSet.split("=", Integer.MAX_VALUE)[1];
                            tmpSessionsKey = UtilsStringHelper.StringLeftTrimWithEmptySpace(tmpSessionsKey, 16);
                            UtilsApplicationHelper.putPref("refSessionsKey", tmpSessionsKey,SettingsCameraActivity.this);
                            Utils.setSessionsKey(UtilsApplicationHelper.getPref("refSessionsKey",getApplicationContext()));
                        }

                        else if (lineSet.startsWith("NBCRYPTKEY=")) {

                            // The same value, processed by the right-trim helper at width 16, is
                            // stored as both the BLE/NFC and the QR encryption password.
                            String tmpNBCRYPTKEYSessionsKey = lineSet.split("=", Integer.MAX_VALUE)[1];
                            tmpNBCRYPTKEYSessionsKey = UtilsStringHelper.StringRightTrimWithEmptySpace(tmpNBCRYPTKEYSessionsKey,16);
                            UtilsApplicationHelper.putPref("refEncryptionPasswordBLENFC", tmpNBCRYPTKEYSessionsKey,SettingsCameraActivity.this);
                            UtilsApplicationHelper.putPref("refEncryptionPasswordQR", tmpNBCRYPTKEYSessionsKey,SettingsCameraActivity.this);
                            Utils.setSettingsEncryptionPasswordBLENFC(UtilsApplicationHelper.getPref("refEncryptionPasswordBLENFC",getApplicationContext()));
                            Utils.setSettingsEncryptionPasswordQR(UtilsApplicationHelper.getPref("refEncryptionPasswordQR",getApplicationContext()));
                        }
                    }

                    Toast.makeText(SettingsCameraActivity.this, getResources().getString(R.string.settings_imported_message), Toast.LENGTH_LONG).show();
                    importSettingsDialog.dismiss();
                    // RESULT_OK tells the caller that settings were imported before this activity
                    // closes.
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                // reset counter and the scanned text
                SettingsCameraActivity.this.decoded = "";
                importSettingsCounter = 0;
            }
        });

        importSettingsDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling also clears the scan state, so the code still in front of the camera
                // triggers the dialog again on a later frame.
                importSettingsDialog.dismiss();

                // reset counter and the scanned text
                SettingsCameraActivity.this.decoded = "";
                importSettingsCounter = 0;
            }
        });
    }

    // decodes a QR code from the bitmap, null if none found
    private static String scanQRImage(Bitmap bMap) {
        // This runs on the background scan thread. A null return is what the UI check treats as
        // "no code in this frame".
        String contents = null;

        int[] intArray = new int[bMap.getWidth() * bMap.getHeight()];
        //copy pixel data from the Bitmap into the 'intArray' array
        bMap.getPixels(intArray, 0, bMap.getWidth(), 0, 0, bMap.getWidth(), bMap.getHeight());

        // Builds ZXing's luminance input from the frame's ARGB pixels. HybridBinarizer then
        // converts it to black and white for the reader.
        LuminanceSource source = new RGBLuminanceSource(bMap.getWidth(), bMap.getHeight(), intArray);

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        // MultiFormatReader tries the barcode formats it supports, not only QR.
        Reader reader = new MultiFormatReader();

        try {
            // decode throws when no code is found or it cannot be read; that exception is logged
            // and contents stays null.
            final Result result = reader.decode(bitmap);
            contents = result.getText();
        } catch (Exception e) {
            Log.e("QrTest", "Error decoding barcode", e);
        }

        return contents;
    }
}
