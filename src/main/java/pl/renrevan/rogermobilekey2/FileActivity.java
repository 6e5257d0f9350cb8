/*
 * Imports a key file picked through FileChooser: the activity opens the chooser on creation, reads
 * the returned file line by line into the key fields, and checks the stored signature against one
 * computed over the unsigned lines. It then asks for a PIN, which keys an AES decryption of the
 * Data value; if the plaintext starts with RC= the parsed fields are stored through DBHelper and
 * the source file may be deleted. Parse results live in instance fields shared by parseKeyFile,
 * the PIN dialog callback and predecryptdata, so the dialog must set pin before decryption runs.
 * Failure paths show a toast or simply finish the activity.
 */
package pl.renrevan.rogermobilekey2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class FileActivity extends Activity {

	/**
	 * Request code checked in onActivityResult so only results started by this activity's chooser
	 * calls are handled.
	 */
	private static final int REQUEST_PATH = 1;
	String curFileName;
	String curFileFullName;
	String curFilePath;

	EditText edittext;

	/**
	 * Text of each line before the Signature= line, each followed by the helper's separator; this
	 * exact text is what UtilsRogerSign.calc signs, so line order and content must be kept as
	 * read.
	 */
	String zawpliku = "";
	String line = "";
	/**
	 * Whole Signature= line including its prefix; still empty after parsing means the file had no
	 * signature line.
	 */
	String signature = "";
	String signaturecalc = "";

	String keyName = "";
	String keyNumber = "";
	String keyMemo = "";
	String keyOwner = "";
	String keyCreation = "";
	String keyTimeFrom = "";
	String keyTimeTo = "";
	String keyDevIdent = "";
	String keyRekVer = "";
	String keyData = "";
	/**
	 * PIN typed in DialogPIN; decryptdata builds the AES object from this field.
	 */
	String pin = "";
	String keytwistin = "";
	String keycommchannel = "";
	String keycomment = "";
	int keydefault = 0;

	String encryptionPassword = "";
	String imei = "";
	String encryptedData = "";

	String macAddress = "";

	String keyfuse1 = "";
	String keyfuse2 = "";
	String keyfuse3 = "";
	String keyfuse4 = "";
	String keyfuse5 = "";
	String keyfuse6 = "";
	String keyfuse7 = "";
	String keyfuse8 = "";
	String keyfuse9 = "";
	String keyfuse10 = "";


	DBHelper mydb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_file);
		edittext = (EditText) findViewById(R.id.editText);

		// The chooser opens at once; any result other than RESULT_OK finishes the activity.
		Intent intent = new Intent(FileActivity.this, FileChooser.class);
		startActivityForResult(intent, REQUEST_PATH);

	}

	/**
	 * Button handler that reopens the chooser; its result goes through the same onActivityResult
	 * path.
	 */
	public void getfile(View view) {
		Intent intent = new Intent(FileActivity.this, FileChooser.class);
		startActivityForResult(intent, REQUEST_PATH);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PATH) {
			if (resultCode == RESULT_OK) {
				curFileName = data.getStringExtra("GetFileName");
				curFilePath = data.getStringExtra("GetPath");
				// Directory and name are joined with a slash, e.g. /sdcard/keys and key.txt give
				// /sdcard/keys/key.txt.
				curFileFullName=curFilePath+"/"+curFileName;
				edittext.setText(curFileName);
				Log.w("###########RMKv2@@@@@@@@@@@@", "choose file name:" + curFileName);
				Log.w("###########RMKv2@@@@@@@@@@@@", "choose file path:" + curFilePath);
				Log.w("###########RMKv2@@@@@@@@@@@@", "choose file full name:" + curFileFullName);

				try {
					// A read error is only printed; the activity stays open in that case.
					parseKeyFile(curFileFullName);
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				finish();
			}
		}
	}

	private void parseKeyFile(String filename) throws IOException {
		File filenamepath = new File(filename);
		String[] ss = new String[2];
		ss[0] = "";
		ss[1] = "";
		// A file that does not exist finishes the activity without a toast.
		if (filenamepath.exists()) {
			BufferedReader br = new BufferedReader(new FileReader(filenamepath));
			// Most parsed fields are cleared here so a second pick does not append to the first;
			// values are built by concatenation, so repeated keys within one file are joined.
			zawpliku = "";
			line = "";
			signature = "";
			signaturecalc = "";

			keyName = "";
			keyNumber = "";
			keyMemo = "";
			keyOwner = "";
			keyCreation = "";
			keyTimeFrom = "";
			keyTimeTo = "";
			keyDevIdent = "";
			keyRekVer = "";
			keyData = "";
			keycommchannel = "";

			// Reads until end of file or the first Signature= line; anything after that line is
			// never read or signed.
			do {
				if ((line = br.readLine()) != null) {
					if (!line.startsWith("Signature=")) {
						zawpliku = zawpliku + line + UtilsStringHelper.hexstringToASCII("0A");

						if (line.startsWith("Name=")) {
							// The prefix length is cut off, e.g. Name=Front door gives Front door.
							keyName = keyName + line.substring(5);
						}
						if (line.startsWith("Number=")) {
							keyNumber = keyNumber + line.substring(7);
						}
						if (line.startsWith("Memo=")) {
							// Each Memo line keeps a trailing newline, so several Memo= lines form
							// a multiline memo.
							keyMemo = keyMemo + line.substring(5) + "\n";
						}
						if (line.startsWith("Owner=")) {
							keyOwner = keyOwner + line.substring(6);
						}
						if (line.startsWith("CreationDate=")) {
							keyCreation = keyCreation + line.substring(13);
						}
						if (line.startsWith("ValidTimeFrom=")) {
							keyTimeFrom = keyTimeFrom + line.substring(14);
						}
						if (line.startsWith("ValidTimeTo=")) {
							keyTimeTo = keyTimeTo + line.substring(12);
						}
						if (line.startsWith("DeviceIdentifier=")) {
							keyDevIdent = keyDevIdent + line.substring(17);
						}
						if (line.startsWith("REKVer=")) {
							keyRekVer = keyRekVer + line.substring(7);
						}
						if (line.startsWith("Data=")) {
							keyData = keyData + line.substring(5);
						}
						if (line.startsWith("ChannelType=")) {
							keycommchannel = keycommchannel + line.substring(12);
						}

						if (line.startsWith("EncryptionPassword=")) {
							encryptionPassword = encryptionPassword + line.substring(19);
						}

						if (line.startsWith("Imei=")) {
							imei = imei + line.substring(5);
						}

						if (line.startsWith("EncryptedData=")) {
							encryptedData = encryptedData + line.substring(14);
						}

						if (line.startsWith("MacAddress=")) {
							macAddress = macAddress + line.substring(11);
						}



					} else {
						signature = line;
					}
				}
			}
			while (line != null && !line.startsWith("Signature="));
			br.close();

			// no signature line found before end of file
			if (signature.isEmpty()) {
				Toast.makeText(FileActivity.this, getString(R.string.wrong_or_corrupted_key), Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			Log.w("###########RMKv2@@@@@@@@@@@@", "file key inside read, length:" + zawpliku.length());
			signaturecalc = UtilsRogerSign.calc(zawpliku);
			Log.w("###########RMKv2@@@@@@@@@@@@", "file key signature     :" + signature.substring(10));
			Log.w("###########RMKv2@@@@@@@@@@@@", "file key signature calc:" + signaturecalc);

			// substring(10) drops the ten characters of Signature= so only the value is compared
			// with the computed one.
			if (signature.substring(10).equals(signaturecalc)) {
				Log.w("###########RMKv2@@@@@@@@@@@@", "file key signature  OK");
				Log.w("###########RMKv2@@@@@@@@@@@@", "file key ShedowIvKey read");

				// Decryption waits for the PIN dialog; parseKeyFile returns before the user
				// answers.
				DialogPIN(keyData, filename);


			} else {
				Toast.makeText(FileActivity.this, getString(R.string.wrong_or_corrupted_key), Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			finish();
		}

	}

	/**
	 * Runs from the dialog's OK callback after pin is set. A decrypted text starting with RC= is
	 * taken as a correct PIN; only then is the key stored with the fields gathered by
	 * parseKeyFile, while a null or other result shows the wrong PIN toast.
	 */
	private void predecryptdata(String keyData, String filename)

	{

		String decrypted = decryptdata(keyData);
		if (!UtilsStringHelper.isEmptyString(decrypted) && decrypted.startsWith("RC=")) {
			Log.w("###########RMKv2@@@@@@@@@@@@", "start adding to DB");
			mydb = new DBHelper(this);
			mydb.insertKey(keyName, keyNumber, keyMemo, keyOwner, keyCreation, keyTimeFrom, keyTimeTo, keyDevIdent, keyRekVer, keyData, "true", keytwistin, keycommchannel, keycomment, keydefault, encryptionPassword, imei, encryptedData, macAddress, keyfuse1, keyfuse2, keyfuse3, keyfuse4, keyfuse5, keyfuse6, keyfuse7, keyfuse8, keyfuse9, keyfuse10);
			File filenamepath = new File(filename);
			// The imported file is deleted unless Utils.ignorevalidkey is set.
			if (!Utils.ignorevalidkey) {
				filenamepath.delete();
			}
			finish();
		} else {
			Log.w("###########RMKv2@@@@@@@@@@@@", "blad deszyfrowania");
			Toast.makeText(FileActivity.this, getString(R.string.wrong_pin), Toast.LENGTH_LONG).show();
			finish();
		}

	}

	/**
	 * Splits Data: the first 32 characters go to UtilsRogerSign.ShedowIvKey and the rest is
	 * decrypted with AES built from pin. keyData needs at least 32 characters or substring throws;
	 * a decryption exception is printed and null is returned, which predecryptdata treats like a
	 * wrong PIN.
	 */
	private String decryptdata(String keyData) {
		String decoded = null;
		AES mAES = null;
		UtilsRogerSign.ShedowIvKey(keyData.substring(0, 32));
		Log.w("###########RMKv2@@@@@@@@@@@@", "file key ShedowIvKey read");
		String data = keyData.substring(32);


		try {
			mAES = new AES(pin);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		try {

			Log.w("###########RMKv2@@@@@@@@@@@@", "decryptor start");
			UtilsStringHelper.toASCIIString(data);
			Log.w("###########RMKv2@@@@@@@@@@@@", "decryptor start");
			decoded = mAES.decrypt1(data);
			Log.w("###########RMKv2@@@@@@@@@@@@", "decryptor finished");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return decoded;

	}

	/**
	 * The dialog cannot be dismissed with back or an outside tap and offers only OK, so leaving it
	 * goes through predecryptdata.
	 */
	private void DialogPIN(final String keyData, final String filename) {
		AlertDialog.Builder alert = new AlertDialog.Builder(FileActivity.this);
		alert.setTitle(R.string.enter_pin);
		alert.setCancelable(false);
		final EditText input = new EditText(FileActivity.this);
		alert.setView(input);
		alert.setPositiveButton(getString(R.string.dialogok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.w("###########RMKv2@@@@@@@@@@@@", "file key pin entered");
				// pin must be assigned before predecryptdata runs, because decryptdata reads this
				// field to build the AES key.
				pin = input.getText().toString();

				predecryptdata(keyData, filename);

			}
		});
		alert.show();
	}


}
