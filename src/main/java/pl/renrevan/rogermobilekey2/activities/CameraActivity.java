/*
 * Runs a back-camera preview on a TextureView, samples frames when a timer flag is set, and
 * decodes them as barcodes on a worker thread. Text containing "REK-Begin" opens a PIN and
 * session-key dialog. Its OK handler decrypts the REKC line and checks the result against
 * MainActivity's key list. It then returns result 12, or offers overwrite/rename dialogs, or shows
 * a snackbar. The worker thread and the per-frame callback share the decoded string, and
 * enterUserPinCounter keeps one frame from opening several dialogs. Session time is checked on
 * resume and refreshed on every touch.
 */
package pl.renrevan.rogermobilekey2.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.helpers.AutoFitTextureView;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.timers.SecondTickTimer;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;
import pl.renrevan.rogermobilekey2.utils.UtilsStringHelper;

/**
 * The texture view's lifecycle drives the camera: its callbacks open the camera, start the preview
 * and feed each new frame to the scanning logic.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {

    // Camera and texture view
    private Camera mCamera;
    /**
     * Passed to Camera.open, so only the rear-facing camera is used.
     */
    private final int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    AutoFitTextureView mTextureView;
    /**
     * Holds whichever existing-key or rename dialog is showing, so onPause can dismiss it;
     * showKeyRenameDialog reassigns this same field.
     */
    AlertDialog keyExistsDialog;

    // Variables
    private Snackbar snackbar;
    /**
     * Counts frames with a usable decode since the last reset. Only the frame that brings it to 1
     * opens the PIN dialog or the invalid-content toast, so repeated frames carrying the same text
     * do not stack dialogs. The dialog buttons reset it, or a delayed post 3000 ms after the
     * toast.
     */
    int enterUserPinCounter = 0;
    private Bitmap bmp;
    /**
     * Written by the scan thread and read on the UI thread in onSurfaceTextureUpdated; volatile
     * makes the write visible there. Null after a failed scan (skipped), empty after a reset
     * (turned into the "none" sentinel).
     */
    volatile String decoded = "";
    DBHelper database;
    /**
     * Maps display rotation to camera display orientation in degrees; with the forced portrait
     * layout, ROTATION_0 gives 90.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Null until the first PIN dialog is built; onPause checks it before dismissing.
     */
    AlertDialog userPinDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.centerActionBar(this, getSupportActionBar(), true, R.string.title_activity_camera);
        // Portrait is forced so the display rotation, and with it the ORIENTATIONS lookup,
        // normally stays at ROTATION_0.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_camera);
        // View
        this.mTextureView = findViewById(R.id.textureView1);
        // The listener is registered before the surface exists, so the camera is opened later in
        // onSurfaceTextureAvailable rather than here.
        this.mTextureView.setSurfaceTextureListener(this);

        // Used by the existing-key and rename dialogs to read and update stored keys.
        database = new DBHelper(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        Date currentTime = new Date();
        // When the session has timed out, MainActivity is restarted with CLEAR_TOP unless this
        // screen was just opened from it; in that case, and when no timeout occurred, the session
        // timestamp is simply refreshed.
        if (Utils.sessionTimeoutExceeded(currentTime)) {
            if (!Utils.cameraGoesFromMainActivity) {
                Intent mainActivity = new Intent(this, MainActivity.class);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivity);
            } else {
                Utils.sessionDate = new Date();
            }
        } else {
            Utils.sessionDate = new Date();
        }
        // A one-shot flag: it is cleared on every resume, so the timeout exemption applies only to
        // the first resume after MainActivity opened this screen.
        Utils.cameraGoesFromMainActivity = false;
        // onPause releases the camera, but the texture may still be available when the activity
        // returns, and then the listener does not fire again, so the open is triggered by hand.
        if (mCamera == null && mTextureView.isAvailable()) {
            onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch-down keeps the session alive. When a snackbar is shown, a touch outside its
        // visible rectangle dismisses it and clears the field so later touches skip the check.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Utils.sessionDate = new Date();
            if (snackbar != null && snackbar.isShown()) {
                Rect currentSnackBar = new Rect();
                snackbar.getView().getGlobalVisibleRect(currentSnackBar);
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (!currentSnackBar.contains(x, y)) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Any failure here, such as the camera being in use, is caught and reported with a
            // toast; the preview then stays blank.
            mCamera = Camera.open(cameraId);
            mCamera.setPreviewTexture(surface);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // One device model matched by Build.MODEL gets a fixed 270 degrees; every other model
            // uses the rotation table.
            if (Build.MODEL.contains("Nexus 5X")) {
                mCamera.setDisplayOrientation(270);
            } else {
                mCamera.setDisplayOrientation(ORIENTATIONS.get(rotation));
            }

            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus keeps the preview sharp for barcode reading without explicit
            // autofocus calls.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            mCamera.setParameters(parameters);

            mCamera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.cameraNotAvailableMessage), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    protected void onPause() {
        // Dialogs are dismissed so their windows are not left attached to a paused activity. The
        // camera is released and nulled so onResume reopens it.
        super.onPause();
        if (userPinDialog != null && userPinDialog.isShowing()) {
            userPinDialog.dismiss();
        }
        if (keyExistsDialog != null && keyExistsDialog.isShowing()) {
            keyExistsDialog.dismiss();
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        // Called for every preview frame, but a frame is sampled only while the timer flag is set;
        // clearing it right after the thread starts limits sampling to one frame per setting of
        // the flag.
        if (SecondTickTimer.getQRready()) {
            bmp = mTextureView.getBitmap();
            int pixelscount = bmp.getWidth();
            int heightscount = bmp.getHeight();
            int[] pixels = new int[heightscount * pixelscount];
            bmp.getPixels(pixels, 0, pixelscount, 0, 0, pixelscount, heightscount);

            // Captured as a final local for the worker; scanQRImage reads the pixels from this
            // bitmap itself.
            final Bitmap frame = bmp;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Decode the scanned QR image
                    decoded = scanQRImage(frame);
                }
            });
            thread.start();

            SecondTickTimer.setQRready(false);
        }

        // This block runs on every frame, not only on sampled ones, so a decoded value keeps being
        // seen until a dialog button or a new scan replaces it.
        if (decoded != null) {
            // An empty value becomes "none", so after a reset nothing is acted on until a new scan
            // produces text.
            if (UtilsStringHelper.isEmptyString(decoded)) {
                decoded = "none";
            }
            if (!decoded.equals("none")) {
                enterUserPinCounter++;
                // Payloads carrying the begin marker go to the PIN dialog; any other barcode shows
                // the invalid-content toast once, and the delayed reset allows the toast to appear
                // again after 3000 ms.
                if (decoded.contains("REK-Begin")) {
                    if (enterUserPinCounter == 1) {
                        enterUserPinDialog(decoded);
                    }
                } else {
                    if (enterUserPinCounter == 1) {
                        Toast.makeText(CameraActivity.this, getString(R.string.qrCodeContentNotValidMessage), Toast.LENGTH_LONG).show();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                enterUserPinCounter = 0;
                            }
                        }, 3000);
                    }
                }
            }
        }
    }

    // Show alert dialog for user pin
    private void enterUserPinDialog(final String decoded) {
        // Finds the first line starting with "Memo" and drops the first five characters for the
        // dialog title; setting i past the end stops the loop. With no such line the title is
        // empty.
        String[] parsed = decoded.split("\n");
        String memo = "";
        for (int i = 0; i < parsed.length; i++) {
            String s = parsed[i];
            if (s.startsWith("Memo")) {
                memo = s.substring(5);
                i = parsed.length + 1;
            }
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(memo);

        final TextView labelPin = new TextView(this);
        final TextView labelKey = new TextView(this);
        final EditText etUserPin = new EditText(this);
        final EditText etSessionKey = new EditText(this);

        Utils.styleTextView(labelPin, getResources().getString(R.string.enterUserPinDialogTitle));
        Utils.styleTextView(labelKey, getResources().getString(R.string.refSessionKey));

        // Posted so the cursor is placed after the view is laid out.
        etUserPin.post(new Runnable() {
            @Override
            public void run() {
                etUserPin.setSelection(etUserPin.getText().length());
            }
        });
        etUserPin.requestFocus();
        etUserPin.setInputType(InputType.TYPE_CLASS_NUMBER);
        etUserPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Both fields are masked and limited to twice Utils.keyValueMaxValue characters.
        etUserPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Utils.keyValueMaxValue * 2)});

        etSessionKey.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etSessionKey.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etSessionKey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Utils.keyValueMaxValue * 2)});
        etSessionKey.setSelection(etSessionKey.getText().length());

        final LinearLayout ll = new LinearLayout(this);
        ll.setVerticalScrollBarEnabled(true);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(20, 20, 20, 20);
        ll.addView(labelPin);
        ll.addView(etUserPin);
        ll.addView(labelKey);
        ll.addView(etSessionKey);

        labelPin.setLayoutParams(Utils.getLayoutParams());
        etUserPin.setLayoutParams(Utils.getLayoutParams());
        labelKey.setLayoutParams(Utils.getLayoutParams());
        etSessionKey.setLayoutParams(Utils.getLayoutParams());

        alert.setView(ll);
        // Empty listeners only create the buttons. The real handlers are attached after show(),
        // because getButton returns the buttons only once the dialog is shown, and a
        // View.OnClickListener set there keeps the dialog from closing by itself.
        alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Create the alert dialog from builder
        userPinDialog = alert.create();
        userPinDialog.setCanceledOnTouchOutside(false);

        // Finally, display the alert dialog
        userPinDialog.show();

        // Get the alert dialog window and change soft input mode
        Window window = userPinDialog.getWindow();
        if (window != null) {
            // Clearing these flags lets the EditTexts in the dialog take focus, and ALWAYS_VISIBLE
            // raises the soft keyboard as the dialog appears.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Get the alert dialog ok button reference
        Button buttonOK = userPinDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Change the alert dialog ok button click listener
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reparses the full payload line by line, matching by prefix and cutting off each
                // prefix plus its separator at a fixed offset. The REKC line copies channelType,
                // memo and preferredAddress into the result Intent as they stand at that moment,
                // so those lines must come before it in the payload.
                String[] parsed = decoded.split("\n");
                String encryptedData = "";
                String memo = "";
                String channelType = "";
                String preferredAddress = "";
                String sessionKey = "";
                String signature = "";

                Intent data = new Intent();

                // Get the secret key
                byte[] secretKey = new byte[16];

                for (int i = 0; i < parsed.length; i++) {
                    String s = parsed[i];

                    if (s.startsWith("Channel")) {
                        channelType = s.substring(12);
                    }
                    if (s.startsWith("Memo")) {
                        memo = s.substring(5);
                    }
                    if (s.startsWith("Profile")) {
                        preferredAddress = s.substring(8);
                    }
                    if (s.startsWith("REKC")) {
                        String userPin = etUserPin.getText().toString();
                        sessionKey = etSessionKey.getText().toString();
                        // The PIN passes through StringRightTrimWithEmptySpace with length 16 and
                        // is copied one char per byte, keeping each char's low 8 bits. Whitespace
                        // becomes 32. Positions the string does not reach stay 0, and the helper's
                        // result must not exceed 16 characters or the index runs past the array.
                        String encryptionPassword = UtilsStringHelper.StringRightTrimWithEmptySpace(userPin, 16);
                        // Convert the String to byte[]
                        for (int m = 0; m < encryptionPassword.toCharArray().length; m++) {
                            if (Character.isWhitespace(encryptionPassword.toCharArray()[m])) {
                                secretKey[m] = 32;
                            } else {
                                secretKey[m] = (byte) encryptionPassword.toCharArray()[m];
                            }
                        }
                        // Decrypts the REKC line with the PIN-derived key; success is judged only
                        // by the "REKS=" prefix checked below.
                        encryptedData = Utils.decryptCBCData(s, secretKey, StandardCharsets.UTF_8);
                        data.putExtra("encryptedData", encryptedData);
                        data.putExtra("channelType", channelType);
                        data.putExtra("fileName", memo);
                        data.putExtra("sessionKey", sessionKey);
                        data.putExtra("preferredAddress", preferredAddress);
                    }
                    if (s.startsWith("Signature")) {
                        signature = s.substring(10);
                    }
                }
                // Compute the signature of the content up to and including the end marker
                byte[] dataWithHeader = decoded.replaceAll("[\r]", String.valueOf('\n')).substring(0, decoded.replaceAll("[\r]", String.valueOf('\n')).indexOf("[REK-End]") + 9 + 1).getBytes(StandardCharsets.UTF_8);
                Utils.convertBytesToSignature(dataWithHeader);

                // A missing "REKS=" prefix, including when no REKC line was present, is treated as
                // a wrong PIN or session key.
                if (!encryptedData.startsWith("REKS=")) {
                    userPinDialog.dismiss();
                    Toast.makeText(CameraActivity.this, getResources().getString(R.string.wrong_credentials_message), Toast.LENGTH_LONG).show();
                } else {
                    userPinDialog.dismiss();

                    // Connection type to check if key exists
                    String imeiToCheck = "";
                    String connectionType = "";

                    // Get the secret key
                    String passwordTemp = UtilsStringHelper.StringRightTrimWithEmptySpace(Utils.getSettingsEncryptionPasswordBLENFC(), 16);
                    byte[] key = new byte[16];
                    for (int k = 0; k < passwordTemp.toCharArray().length; k++) {
                        if (Character.isWhitespace(passwordTemp.toCharArray()[k])) {
                            key[k] = 32;
                        } else {
                            key[k] = (byte) passwordTemp.toCharArray()[k];
                        }
                    }
                    // Get the decrypted data
                    String decryptedData = Utils.substringFromDecryptedData(encryptedData, key);

                    // Map the channel type to the connection type
                    switch (channelType) {
                        case "BLE":
                            connectionType = getResources().getString(R.string.BLE);
                            imeiToCheck = "8140";
                            break;
                        case "NFC":
                            connectionType = getResources().getString(R.string.HCE);
                            imeiToCheck = "8130";
                            break;
                        case "QR":
                            connectionType = getResources().getString(R.string.QR);
                            imeiToCheck = "8120";
                            break;
                        default:
                            break;
                    }

                    // Create new key
                    Key newKey = Utils.createNewKey(getApplicationContext(), memo, Utils.defaultColor, connectionType, preferredAddress, encryptedData, sessionKey, "1");

                    // Check if key exists
                    if (!keyExists(decryptedData, imeiToCheck, memo, newKey)) {
                        setResult(12, data);
                        finish();
                    }
                }
                // Clearing the shared state resumes scanning. This also runs after a wrong PIN, so
                // showing the same code again reopens the dialog.
                CameraActivity.this.decoded = "";
                enterUserPinCounter = 0;
            }
        });

        // Get the alert dialog other button reference
        Button buttonOther = userPinDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Change the alert dialog other button click listener
        buttonOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPinDialog.dismiss();
                // Cancel clears the same state as OK so the next scan is handled afresh.
                CameraActivity.this.decoded = "";
                enterUserPinCounter = 0;
            }
        });
    }

    // Show alert dialog for existing key
    private void keyExistsDialog(String decryptedData, int position, Key newKey) {
        // Position is an index into MainActivity's key list and is used here to pick from the
        // not-deleted IDs, so both lists must share one order.
        String keyID = database.getNotDeletedIDs().get(position);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(decryptedData);

        // Same pattern as the PIN dialog: empty listeners now, real handlers attached after
        // show().
        alert.setPositiveButton(R.string.OVERWRITE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.setNeutralButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert.setNegativeButton(R.string.CHANGE_NAME, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Create the alert dialog from builder
        keyExistsDialog = alert.create();
        keyExistsDialog.setCanceledOnTouchOutside(false);

        // Finally, display the alert dialog
        keyExistsDialog.show();

        // Get the alert dialog window and change soft input mode
        Window window = keyExistsDialog.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Get the alert dialog OVERWRITE button reference
        Button buttonOverwrite = keyExistsDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Change the alert dialog overwrite button click listener
        buttonOverwrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the stored row with the scanned key, refreshes MainActivity's list
                // through its static instance and closes the camera screen.
                database.updateKey(Integer.parseInt(keyID), newKey);
                MainActivity.getInstance().updateKeyList();
                keyExistsDialog.dismiss();
                finish();
            }
        });

        // Get the alert dialog CHANGE NAME button reference
        Button buttonChangeName = keyExistsDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Change the alert dialog change name button click listener
        buttonChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyExistsDialog.dismiss();
                // Show rename dialog
                showKeyRenameDialog(Integer.parseInt(keyID));
            }
        });

        // Get the alert dialog CANCEL button reference
        Button buttonOther = keyExistsDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Change the alert dialog CANCEL button click listener
        buttonOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyExistsDialog.dismiss();
            }
        });
    }

    /**
     * Prefills the current stored name of the matching key; OK saves the new name, refreshes
     * MainActivity's list and closes the camera screen. The dialog is not cancelable, so only its
     * buttons close it.
     */
    private void showKeyRenameDialog(int keyID) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.CHANGE_NAME);
        alert.setCancelable(false);

        final EditText input = new EditText(this);
        input.setText(database.getKeyNameByID(keyID));
        input.post(new Runnable() {
            @Override
            public void run() {
                input.setSelection(input.getText().length());
            }
        });
        input.requestFocus();
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.dialogok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newEditText = input.getText().toString();
                database.updateKeyName(keyID, newEditText);
                MainActivity.getInstance().updateKeyList();
                finish();
            }
        });

        alert.setNegativeButton(getString(R.string.dialogcancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The rename dialog is stored in keyExistsDialog so onPause dismisses it too; it is
        // created and shown in a runnable posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                keyExistsDialog = alert.create();
                keyExistsDialog.setCanceledOnTouchOutside(false);

                keyExistsDialog.show();
            }
        });

        // This runs before the posted show, so it asks for the keyboard on whatever view holds
        // focus in the activity window at that time.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();

        if (view != null) {
            imm.showSoftInput(view, 0);
        }
    }

    // Show snack bar
    public void showSnackbar(String snackBarText, boolean error) {
        snackbar = Snackbar.make(findViewById(android.R.id.content), snackBarText, Snackbar.LENGTH_SHORT);
        // 10000 ms replaces LENGTH_SHORT; the error flag picks the background colour.
        snackbar.setDuration(10000);
        View view = snackbar.getView();

        if (error) {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.commandsColor));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccentlight));
        }
        // The Close action also nulls the field so dispatchTouchEvent stops checking a dismissed
        // snackbar.
        snackbar.setAction(R.string.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                snackbar = null;
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        // Up to 10 lines so long messages are not cut off.
        textView.setMaxLines(10);
        snackbar.show();
    }

    // Scan the QR image
    @SuppressWarnings("deprecation")
    private static String scanQRImage(Bitmap bMap) {
        // Runs on the worker thread. MultiFormatReader tries several barcode formats, not only QR.
        // Any failure, including no code found, is logged and yields null, which the frame
        // callback skips.
        String contents = null;
        int[] intArray = new int[bMap.getWidth() * bMap.getHeight()];
        // Copy pixel data from the Bitmap into the 'intArray' array
        bMap.getPixels(intArray, 0, bMap.getWidth(), 0, 0, bMap.getWidth(), bMap.getHeight());
        LuminanceSource source = new RGBLuminanceSource(bMap.getWidth(), bMap.getHeight(), intArray);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        Reader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(bitmap);
            contents = result.getText();
        } catch (Exception e) {
            Log.e("QrTest", "Error decoding barcode", e);
        }

        return contents;
    }

    // Check if key already exists
    public boolean keyExists(String decryptedData, String imeiToCheck, String keyName, Key newKey) {

        // Get the list of keys
        ArrayList<Key> listOfKeys = MainActivity.getInstance().listOfKeys;

        for (int i = 0; i < listOfKeys.size(); i++) {
            // Get the key properties from listOfKeys
            Key key = listOfKeys.get(i);
            String name = key.name;
            String typeOfKey = key.typeOfKey;
            String imei = listOfKeys.get(i).imei;
            int secretType;

            secretType = listOfKeys.get(i).secretType;

            // Exclude the following keys SMS / CLIP / PIN / ADL2
            if (typeOfKey.contains(getResources().getString(R.string.SMS))
                    || typeOfKey.contains(getResources().getString(R.string.CLIP))
                    || typeOfKey.contains(getResources().getString(R.string.refBluetoothMethodADL2))
                    || typeOfKey.contains(getResources().getString(R.string.PIN))) {
                continue;
            }

            String newEncryptedData = key.encryptedData;
            String encryptionPassword = key.encryptionPassword;

            // Get the encryption password data converted to byte[]
            byte[] encryptionPasswordBytes = new byte[16];

            // Same 16-byte password conversion as in the PIN dialog, here from the stored key's
            // own encryption password.
            String encryptionPasswordTemp = UtilsStringHelper.StringRightTrimWithEmptySpace(encryptionPassword, 16);

            // Convert the String to byte[]
            for (int k = 0; k < encryptionPasswordTemp.toCharArray().length; k++) {
                if (Character.isWhitespace(encryptionPasswordTemp.toCharArray()[k])) {
                    encryptionPasswordBytes[k] = 32;
                } else {
                    encryptionPasswordBytes[k] = (byte) encryptionPasswordTemp.toCharArray()[k];
                }
            }

            // Initialize decrypted data
            String keyDecryptedData = "";

            // Compare the existence based on secret type

            // Device based (IMEI, serial or Android ID)
            if (secretType == 0) {
                // Key with {IMEI} from database
                String deviceId = "";
                if (Utils.isEmptyString(imei)) {
                    if (Objects.equals(Build.SERIAL, "unknown")) {
                        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    } else {
                        deviceId = Build.SERIAL;
                    }

                    if (newEncryptedData.startsWith("REKS=")) {
                        keyDecryptedData = Utils.substringFromDecryptedData(newEncryptedData, encryptionPasswordBytes);
                    } else {
                        keyDecryptedData = Utils.decryptData(deviceId, newEncryptedData);
                    }
                } else {
                    if (newEncryptedData.startsWith("REKS=")) {
                        keyDecryptedData = Utils.substringFromDecryptedData(newEncryptedData, encryptionPasswordBytes);
                    } else {
                        keyDecryptedData = Utils.decryptData(imei, newEncryptedData);
                    }
                }
            }
            // GUID based
            if (secretType == 1) {
                // Get the GUID key
                String guidKey = UtilsApplicationHelper.getPref("guidKey", getApplicationContext());

                // Decrypt using Utils - decryptData
                if (newEncryptedData.startsWith("REKS=")) {
                    keyDecryptedData = Utils.substringFromDecryptedData(newEncryptedData, encryptionPasswordBytes);
                } else {
                    keyDecryptedData = Utils.decryptData(guidKey, newEncryptedData);
                }
            }

            // Get the connection type
            String connectionTypeToName = "";
            // Derives a code from the stored type name for keys without decryptable data; a type
            // not listed leaves it empty.
            if (typeOfKey.equals(getResources().getString(R.string.BLE))
                    || typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodHighSecurity))
                    || typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurity))
                    || typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodHighSecurityNew))
                    || typeOfKey.equals(getResources().getString(R.string.refBluetoothMethodLowSecurityNew))) {
                connectionTypeToName = "8140";
            }
            if (typeOfKey.equals(getResources().getString(R.string.HCE))
                    || typeOfKey.equals(getResources().getString(R.string.HCE) + " " + getResources().getString(R.string.refBluetoothMethodLowSecurity))
                    || typeOfKey.equals(getResources().getString(R.string.HCE) + " " + getResources().getString(R.string.refBluetoothMethodLowSecurityNew))) {
                connectionTypeToName = "8130";
            }
            if (typeOfKey.equals(getResources().getString(R.string.QR))) {
                connectionTypeToName = "8120";
            }

            // Get the decrypted imei for decrypted data / connection type
            String decryptedImeiToCheck = connectionTypeToName;
            // Decrypted text is split on "/", taking field 1 as the code and field 2 as the
            // suffix: "a/P/Q" gives "P" and "P/Q". Non-empty text must hold at least three fields.
            // Empty text uses the type code alone, ending in "/".
            if (!Utils.isEmptyString(keyDecryptedData)) {
                decryptedImeiToCheck = keyDecryptedData.split("/")[1];
            }

            String imeiToCheckAll = decryptedImeiToCheck + "/";
            if (!Utils.isEmptyString(keyDecryptedData)) {
                imeiToCheckAll += keyDecryptedData.split("/")[2];
            }

            // Create imei to check with actual key data
            String newImeiToCheck;
            // The scanned key gets the same treatment, with imeiToCheck from the channel switch as
            // its fallback.
            if (Utils.isEmptyString(decryptedData)) {
                // Use default imei data
                newImeiToCheck = imeiToCheck;
            } else {
                // Use imei data from {decryptedData}
                newImeiToCheck = decryptedData.split("/")[1];
            }
            String newImeiToCheckAll = newImeiToCheck + "/";
            if (!Utils.isEmptyString(decryptedData)) {
                newImeiToCheckAll += decryptedData.split("/")[2];
            }

            Log.e("###############", String.valueOf(i));

            // Show keyExistsDialog or showSnackbar
            if (decryptedImeiToCheck.equals(newImeiToCheck) && name.equals(keyName)) {
                keyExistsDialog(getResources().getString(R.string.keyExistsMessage2), i, newKey);
                return true;
            }
            if (imeiToCheckAll.equals(newImeiToCheckAll)) {
                showSnackbar(getResources().getString(R.string.keyExistsMessage1) + " (" + name + ")", true);
                return true;
            }
        }
        return false;
    }
}
