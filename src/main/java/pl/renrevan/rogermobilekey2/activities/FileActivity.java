/*
 * Browses a directory tree, listing subdirectories and ".rmk" files, and unlocks a tapped file
 * with a PIN typed into a dialog. On OK the file is read again line by line. Its Channel, Memo and
 * Profile values are collected, and the REKC line is decrypted with the PIN bytes as key. If the
 * plaintext begins with "REKS=", the values go back to the caller through setResult(10, ...).
 * Touches and onResume refresh the shared Utils.sessionDate. A timeout seen on resume opens
 * MainActivity instead. A second path, DialogPIN → predecryptdata → decryptdata, stores a key in
 * DBHelper when the decrypted text begins with "RC=".
 */
package pl.renrevan.rogermobilekey2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.adapters.FileArrayAdapter;
import pl.renrevan.rogermobilekey2.encryption.AES_CBC;
import pl.renrevan.rogermobilekey2.helpers.DBHelper;
import pl.renrevan.rogermobilekey2.helpers.FileChooser;
import pl.renrevan.rogermobilekey2.model.Item;
import pl.renrevan.rogermobilekey2.utils.Utils;
import pl.renrevan.rogermobilekey2.utils.UtilsRogerSign;
import pl.renrevan.rogermobilekey2.utils.UtilsStringHelper;

public class FileActivity extends AppCompatActivity {

    /**
     * Directory whose contents are listed; fill() rebuilds the list from it, and the PIN dialog
     * opens the tapped file as currentDir + "/" + name, so it must stay equal to the directory on
     * screen.
     */
    private File currentDir;
    /**
     * Rebuilt on every fill(); the item click handler looks rows up by position in it, so it
     * always reflects the latest listing.
     */
    private FileArrayAdapter adapter;
    private ListView listView;

    String curFileName ;
    String curFilePath;
    String curFileFullName ;
    /**
     * Request code passed with the FileChooser start in getfile().
     */
    private static final int REQUEST_PATH = 9;
    /**
     * Working values for parseKeyFile, which blanks each of them before reading a file; the key*
     * fields are later passed to DBHelper.insertKey in that order.
     */
    String zawpliku ="";
    String line="";
    String signature ="";
    String signaturecalc ="";

    String keyName ="";
    String keyNumber ="";
    String keyMemo ="";
    String keyOwner ="";
    String keyCreation ="";
    String keyTimeFrom ="";
    String keyTimeTo ="";
    String keyDevIdent ="";
    String keyRekVer ="";
    String keyData ="";

    /**
     * Passed as they stand to insertKey together with the key fields above.
     */
    String keytwistin = "";
    String keycommchannel ="";
    String keycomment ="";
    int keydefault = 0;
    String  encryptionPassword = "";
    String imei = "";
    String encryptedData = "";
    String macAddress = "";
    String keyfuse1 ="";
    String keyfuse2 ="";
    String keyfuse3 ="";
    String keyfuse4 ="";
    String keyfuse5 ="";
    String keyfuse6 ="";
    String keyfuse7 ="";
    String keyfuse8 ="";
    String keyfuse9 ="";
    String keyfuse10 ="";



    /**
     * Kept in a field so onPause and the button listeners can dismiss it; null until the first
     * file is tapped.
     */
    AlertDialog userPinDialog = null;

    /**
     * Created in predecryptdata just before the key is inserted.
     */
    DBHelper mydb ;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_files);
        listView = findViewById(R.id.listViewFilesID);

        // Android 10 and later start in the app-specific external files directory; older versions
        // start at the /sdcard/ root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            currentDir = new File(getExternalFilesDir(null).getPath());
        } else {
            currentDir = new File("/sdcard/");
        }

        fill(currentDir);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = adapter.getItem(position);
                // Directory and parent rows are told apart from files by the image tag fill() gave
                // them. On API 26+ a move happens only if the target path contains the parent of
                // the app files directory. For example, with files at .../Android/data/pkg/files
                // the limit is .../pkg: a ".." row pointing to .../Android/data is ignored, so
                // browsing stays at or below .../pkg.
                if (item.getImage().equalsIgnoreCase("directory_icon") || item.getImage().equalsIgnoreCase("directory_up")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String dir =  getExternalFilesDir(null).getParent();
                        if (item.getPath().contains(dir)) {
                            currentDir = new File(item.getPath());
                            fill(currentDir);
                        }
                    } else {
                        currentDir = new File(item.getPath());
                        fill(currentDir);
                    }
                } else {
                    // Every other row is an .rmk file; tapping it opens the PIN dialog.
                    try {
                        onFileClick(item);
                    } catch (InvalidAlgorithmParameterException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the session timeout check fails, MainActivity is started with CLEAR_TOP and
        // NEW_TASK, so activities above an existing MainActivity are cleared. Otherwise returning
        // to the screen counts as activity and restarts the timeout.
        if (Utils.sessionTimeoutExceeded(new Date())) {
            //Session timeout is exceeded, go to Login activity.
            Intent intent = new Intent(FileActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            //Session timeout is not exceeded
            Utils.sessionDate = new Date();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        //User pin dialog needs to be dismissed onPause()
        if (userPinDialog != null && userPinDialog.isShowing()) {
            userPinDialog.dismiss();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN refreshes the session, so a drag counts once. The PIN dialog has its
        // own window, so touches inside it do not pass through here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Utils.sessionDate = new Date();
            //Update Date each time the MotionEvent is changed to ACTION_DOWN (i.e. Each time user touches the screen)
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Builds the rows for one directory: subdirectories with their child count, then .rmk files
     * with their size, each group sorted on its own, plus an optional ".." row on top.
     */
    private void fill(File f)
    {

        // listFiles returns null for a non-directory or on an I/O error. The loop then throws, the
        // catch below swallows it, and the list ends up empty apart from a possible ".." row.
        File[] dirs = f.listFiles();

        List<Item>dir = new ArrayList<Item>();
        List<Item>fls = new ArrayList<Item>();
        try{
            for(File ff: dirs)
            {

                // java.sql.Date is only a Date here, formatted in the device's default date-time
                // style.
                java.sql.Date lastModDate = new java.sql.Date(ff.lastModified());
                DateFormat formatter = DateFormat.getDateTimeInstance();
                String date_modify = formatter.format(lastModDate);
                if(ff.isDirectory()){


                    File[] fbuf = ff.listFiles();
                    // An unreadable subdirectory counts as 0 children. The label is "0 item" for
                    // zero and "<n> items" otherwise, e.g. "3 items".
                    int buf = 0;
                    if(fbuf != null){
                        buf = fbuf.length;
                    }
                    else buf = 0;
                    String num_item = String.valueOf(buf);
                    if(buf == 0) num_item = num_item + " item";
                    else num_item = num_item + " items";

                    dir.add(new Item(ff.getName(),num_item,date_modify,ff.getAbsolutePath(),"directory_icon"));
                }
                else
                {

                    // Every non-directory name is logged, but only names ending exactly in ".rmk"
                    // (case-sensitive) become rows.
                    Log.w(Utils.TAG ,"file name:"+ff.getName());
                    if(ff.getName().endsWith(".rmk"))
                        fls.add(new Item(ff.getName(),ff.length() + " Byte", date_modify, ff.getAbsolutePath(),"file_icon"));
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        // Both lists use Item's own ordering. Files are appended after directories, so folders
        // always come first.
        Collections.sort(dir);
        Collections.sort(fls);
        dir.addAll(fls);

        // On API 26+ the ".." row is left out when the app directory's parent path contains the
        // current folder's name as a substring. At .../pkg/files ("files") the row is shown; at
        // .../pkg it is not, which makes .../pkg the top. Any folder whose name appears in that
        // path, such as "data", also gets no ".." row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appDirectory =  getExternalFilesDir(null).getParent();
            if(!appDirectory.contains(f.getName()))
            {
                dir.add(0,new Item("..","Parent Directory","",f.getParent(),"directory_up"));
            }
        } else {
            // Before API 26 the only folder without a ".." row is one named "sdcard", compared
            // case-insensitively.
            if(!f.getName().equalsIgnoreCase("sdcard"))
                dir.add(0,new Item("..","Parent Directory","",f.getParent(),"directory_up"));
        }


        adapter = new FileArrayAdapter(FileActivity.this,R.layout.file_view,dir);
        this.listView.setAdapter(adapter);
    }

    /**
     * Only hands the item to the PIN dialog; it throws nothing itself.
     */
    private void onFileClick(Item item) throws InvalidAlgorithmParameterException {
        enterUserPinDialog(item);
    }

    /**
     * First reads the file just to find a title, then builds and shows the dialog. Its OK button
     * performs the real read and decryption.
     */
    private void enterUserPinDialog(Item item) {
        String filetitle = "";

        try {
            // The path is rebuilt from currentDir and the row name rather than item.getPath(). If
            // reading fails, the title stays empty and the dialog still opens.
            FileInputStream fileInputStream = new FileInputStream(currentDir + "/" + item.getName());
            InputStreamReader isrObject = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(isrObject); // czytaj linia po lini
            String buffer = null;
            StringBuilder lines = new StringBuilder();
            while ((buffer = bufferedReader.readLine()) != null) {  // wczytaj wszystkie linie
                lines.append(buffer).append('\n');
            }
            bufferedReader.close();
            String[] newtext = lines.toString().split("\n");

            for (int i = 0; i < newtext.length; i++) {
                if (newtext[i].startsWith("Memo")) {
                    // Drops the first five characters, i.e. "Memo" and the one character after it.
                    // Setting i past the end stops the loop at the first Memo line.
                    filetitle = newtext[i].substring(5);
                    i = newtext.length+1;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(filetitle);
        final TextView textViewPleaseEnterUserPin = new TextView(this);
        final TextView textViewEnterSessionKey = new TextView(this);
        final EditText editTextUserPin = new EditText(this);
        final EditText editTextSessionKey = new EditText(this);
        Utils.styleTextView(textViewPleaseEnterUserPin, getResources().getString(R.string.enterUserPinDialogTitle));
        Utils.styleTextView(textViewEnterSessionKey, getResources().getString(R.string.refSessionKey));

        // Posted so the caret goes to the end only after the field has been laid out.
        editTextUserPin.post(new Runnable() {
            @Override
            public void run() {
                editTextUserPin.setSelection(editTextUserPin.getText().length());
            }
        });
        editTextUserPin.requestFocus();
        editTextUserPin.setInputType(InputType.TYPE_CLASS_NUMBER);
        //Showing PasswordEdit as hidden in order to secure the PIN entry.
        editTextUserPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        //Defines a InputFilter for the User Pin in order to limits the maximum length of the String
        int maxLengthUserPin = Utils.keyValueMaxValue * 2;
        // Both fields are limited to twice Utils.keyValueMaxValue characters.
        editTextUserPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthUserPin)});

        //Defining Edit field for session key
        editTextSessionKey.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editTextSessionKey.setTransformationMethod(PasswordTransformationMethod.getInstance());
        int maxLengthSessionKey = Utils.keyValueMaxValue * 2;
        editTextSessionKey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthSessionKey)});
        editTextSessionKey.setSelection(editTextSessionKey.getText().length());

        LinearLayout userPinLayout = new LinearLayout(this);
        userPinLayout.setOrientation(LinearLayout.VERTICAL);
        userPinLayout.setPadding(20, 20, 20, 20);
        textViewPleaseEnterUserPin.setLayoutParams(Utils.getLayoutParams());
        editTextUserPin.setLayoutParams(Utils.getLayoutParams());
        textViewEnterSessionKey.setLayoutParams(Utils.getLayoutParams());
        editTextSessionKey.setLayoutParams(Utils.getLayoutParams());

        //Adding the diferents GUI Constituents to to the dialog Layout
        userPinLayout.addView(textViewPleaseEnterUserPin);
        userPinLayout.addView(editTextUserPin);
        userPinLayout.addView(textViewEnterSessionKey);
        userPinLayout.addView(editTextSessionKey);

        dialogBuilder.setView(userPinLayout);
        dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Overriding again the onClick function to avoid its automatic dismiss after click.
            }
        });
        dialogBuilder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //No action. Dialog is automatically dismissed.
            }
        });

        userPinDialog = dialogBuilder.create();
        // Only the buttons close the dialog; tapping outside it does nothing.
        userPinDialog.setCanceledOnTouchOutside(false);
        userPinDialog.show();

        Window window = userPinDialog.getWindow();
        if (window != null) {
            // Clearing these flags lets the dialog's EditTexts take the soft keyboard, and
            // ALWAYS_VISIBLE opens the keyboard as soon as the dialog shows.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // getButton works only after show(), so the order create, show, getButton is required.
        // Replacing the listener means a wrong PIN does not auto-dismiss; the code below decides
        // when to close.
        userPinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dataFromFile = "";
                try {
                    StringBuilder text = new StringBuilder("");
                    String rawUserPin = editTextUserPin.getText().toString();
                    String sessionKey = editTextSessionKey.getText().toString(); //SessionKey Field
                    // The PIN becomes a 16-byte key. Whitespace becomes 0x20 and any other char is
                    // cast to byte, keeping its low 8 bits. For "1234" padded with spaces to 16
                    // characters, the key is 0x31 0x32 0x33 0x34 followed by twelve 0x20 bytes.
                    // Positions the loop does not reach stay 0.
                    byte[] userPin = new byte[16];
                    String filledOutUserPin = UtilsStringHelper.StringRightTrimWithEmptySpace(rawUserPin, 16);

                    //Checking if passed character are blank and converting in corresponding byte
                    for (int i = 0; i < filledOutUserPin.toCharArray().length; i++) {
                        if (Character.isWhitespace(filledOutUserPin.toCharArray()[i])) {
                            userPin[i] = (byte) 0x20;
                        } else {
                            userPin[i] = (byte) filledOutUserPin.toCharArray()[i];
                        }
                    }

                    FileInputStream fileInputStream = new FileInputStream(currentDir + "/" + item.getName());
                    InputStreamReader isrObject = new InputStreamReader(fileInputStream);
                    BufferedReader bufferedReader = new BufferedReader(isrObject); // czytaj linia po lini
                    String buffer = null;
                    Intent output = new Intent();
                    String  channelType = "";
                    String  fileName = "";
                    String profileAddress = "";

                    // Each line is kept in text for the signature check. Channel drops 12 leading
                    // characters, Memo 5 and Profile 8. The extras are written when an REKC line
                    // is met, using the values read so far, so Channel, Memo and Profile lines
                    // after REKC are not passed on.
                    buffer = bufferedReader.readLine();  // wczytaj pierwsza linie

                    while (buffer != null) {
                        text.append(buffer).append('\n');

                        if (buffer.startsWith("Channel")) {
                            channelType = buffer.substring(12);
                        }

                        if (buffer.startsWith("Memo")) {
                            fileName = buffer.substring(5);
                        }

                        if (buffer.startsWith("Profile")) {
                            profileAddress = buffer.substring(8);
                        }

                        if (buffer.startsWith("REKC")) {
                            dataFromFile = Utils.decryptCBCData(buffer, userPin, StandardCharsets.UTF_8);
                            output.putExtra("encryptedData", dataFromFile);
                            output.putExtra("channelType", channelType);
                            output.putExtra("fileName", fileName);
                            output.putExtra("sessionKey", sessionKey);
                            output.putExtra("preferredAddress", profileAddress);
                        }

                        if (buffer.startsWith("Signature")) {
                            buffer.substring(10);
                        }
                        buffer = bufferedReader.readLine();
                    }

                    // Closing the reader also closes the FileInputStream beneath it.
                    isrObject.close();

                    // Removes the trailing line feed added after the last line.
                    String message = text.toString().substring(0 , (text.toString().length()-1));

                    // "[REK-End]" is 9 characters, so the end index indexOf + 9 + 1 keeps the
                    // marker and the line feed after it. If the marker is missing, indexOf gives
                    // -1 and only the first nine characters are used.
                    String signedsource = message.replaceAll    ("[\r]",String.valueOf('\n'));


                    //Signed part runs up to and including the line break after [REK-End]
                    byte[] signedSource = signedsource.substring(0,(signedsource.indexOf("[REK-End]") + 9 +1)).getBytes(StandardCharsets.UTF_8);

                    // Whether the dialog accepts or rejects depends only on the decrypted prefix
                    // checked next.
                    Utils.convertBytesToSignature (signedSource);


                    // A decryption starting with "REKS=" is taken as proof of the right PIN. The
                    // caller gets result code 10 with the collected extras. Otherwise, including a
                    // file with no REKC line where dataFromFile stays "", the dialog closes and a
                    // wrong-credentials toast is shown.
                    if (dataFromFile.startsWith("REKS=")) {
                        setResult(10, output);
                        userPinDialog.dismiss();
                        finish();
                    }
                    else {
                        userPinDialog.dismiss();
                        Toast.makeText(FileActivity.this, getResources().getString(R.string.wrong_credentials_message), Toast.LENGTH_LONG).show();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Replaced as well, so Cancel closes the dialog by the same explicit call as OK.
        userPinDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPinDialog.dismiss();
            }
        });
    }


    /**
     * Public and takes a View, so it can serve as a layout onClick handler; opens FileChooser for
     * a result tagged REQUEST_PATH.
     */
    public void getfile(View view) {
        Intent chooseFile = new Intent(FileActivity.this, FileChooser.class);
        startActivityForResult(chooseFile, REQUEST_PATH);
    }


    /**
     * When the file exists, blanks the shared parse fields and reads until the first empty line or
     * end of file, then logs where it stopped. A missing file finishes the activity.
     */
    private void parseKeyFile(String path) throws IOException {

        File sfile = new File(path);
        String [] pinandsign = {"",""};

        if (sfile.exists())
        {
            BufferedReader reader = new BufferedReader(new FileReader(sfile));

            zawpliku = "";
            line = "";
            signature ="";
            signaturecalc ="";
            keyName ="";
            keyNumber ="";
            keyMemo ="";
            keyOwner ="";
            keyCreation ="";
            keyTimeFrom ="";
            keyTimeTo ="";
            keyDevIdent ="";
            keyRekVer ="";
            keyData ="";
            keycommchannel ="";

            line = reader.readLine();

                while ((line != null) && (!line.equals(""))) {

                    line = reader.readLine();
            }

            Log.e("LINE", ""+line);
        }
        else
        {
            finish();
        }
    }

    /**
     * Decrypts keyData and accepts it only when the text is non-empty and begins with "RC=". It
     * then inserts the key fields with "true" in the flag position. It deletes the source file
     * unless Utils.ignorevalidkey is set. Both outcomes finish the activity; a failure first shows
     * a wrong-PIN toast.
     */
    private void predecryptdata(String keyData, String filename) {


        String decrypted = decryptdata(keyData);

        if ((!UtilsStringHelper.isEmptyString(decrypted)) && (decrypted.startsWith("RC="))) {
            Log.w(Utils.TAG, "start adding to DB");

            mydb = new DBHelper(this);
                mydb.insertKey(keyName, keyNumber, keyMemo, keyOwner,
                        keyCreation, keyTimeFrom, keyTimeTo, keyDevIdent, keyRekVer, keyData, "true",
                        keytwistin, keycommchannel, keycomment, keydefault, encryptionPassword,
                        imei, encryptedData, macAddress, keyfuse1, keyfuse2, keyfuse3, keyfuse4, keyfuse5, keyfuse6, keyfuse7,
                        keyfuse8, keyfuse9, keyfuse10);

            File fdelete = new File(filename);
            if (!Utils.ignorevalidkey) {
                fdelete.delete();
            }

            finish();

        } else
        {
            Log.w(Utils.TAG, "blad deszyfrowania");
            Toast.makeText(this, getString(R.string.wrong_pin), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * keyData must hold at least 32 characters. The first 32 go to UtilsRogerSign.ShedowIvKey and
     * the rest is handed as hex to AES_CBC.decryptHex.
     */
    private String decryptdata(String keyData)
    {
        UtilsRogerSign.ShedowIvKey(keyData.substring(0,32));

        Log.w(Utils.TAG ,"file key ShedowIvKey     :"+ keyData.substring(0,32));

        String data = keyData.substring(32);

        AES_CBC aes = null;
        try {
            // If construction throws, aes stays null. decryptHex then throws, the catch below
            // handles it, and the method returns null, which predecryptdata treats as failure.
            aes = new AES_CBC("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        String decrypted = null;

        try {
            Log.w(Utils.TAG ,"decryptor start :"+ data);

            UtilsStringHelper.toASCIIString(data);

            Log.w(Utils.TAG ,"decryptor start :"+ data);

            decrypted = aes.decryptHex(data);
            Log.w(Utils.TAG ,"decryptor : done");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decrypted;
    }

    /**
     * Not cancelable, so the back key does not close it; only OK does, and OK always passes
     * keyData and filename on to predecryptdata.
     */
    private void DialogPIN(String keyData, String filename) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.enter_pin);
        builder.setCancelable(false);
        EditText input = new EditText(this);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.dialogok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.w(Utils.TAG ,"file key pin entered");
                predecryptdata(keyData, filename);
            }
        });
        builder.show();
    }

}
