/*
 * Stores and reads access keys in a single SQLite table named keys, built on Android's
 * SQLiteOpenHelper. The constructor opens a writable database straight away, so table creation or
 * the SecretType upgrade runs as soon as the helper is built, using a schema version read from app
 * preferences. Writes take two forms: whole-row inserts and updates, taken from a Key object or a
 * long list of arguments, and single-column updates addressed by the integer id. A key is mostly
 * deleted by setting the fuse3 column to "1", which most readers filter on, while deleteKey
 * removes the row outright. A separate path, createDatabase, copies a database file bundled in the
 * app assets when none exists at the computed path.
 */
package pl.renrevan.rogermobilekey2.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.utils.UtilsApplicationHelper;

/**
 * Each query and update gets its handle from getReadableDatabase or getWritableDatabase, which
 * return the helper's cached connection. The methods that call db.close() (swapRowsByID and
 * insertKeyObject) make the next call reopen it. No method here wraps its work in a transaction
 * except transaction(), so multi-step operations such as setKeyDefault commit one statement at a
 * time.
 */
public class DBHelper extends SQLiteOpenHelper {
    public static final String KEYS_COLUMN_REKVER = "rekver";
    public static final String KEYS_COLUMN_VALID_TIME_FROM = "validtimefrom";
    public static final String KEYS_COLUMN_VALID_TIME_TO = "validtimeto";
    public static final String KEYS_COLUMN_CREATION_DATE = "creationtime";
    public static final String KEYS_COLUMN_TWIST_IN = "twistin";
    public static final String KEYS_COLUMN_PINENABLE = "pinenable";
    public static final String KEYS_COLUMN_DEVICE_ID = "deviceid";
    public static final String KEYS_COLUMN_DATA = "data";
    public static final String KEYS_COLUMN_DEFAULT_KEY = "defaultkey";
    public static final String KEYS_COLUMN_ENCRYPTED_DATA = "encrydata";
    /**
     * Several fields live in the generic fuseN columns: fuse1 holds the phone number, fuse2 the
     * encrypted sessions key, fuse3 the deleted flag, fuse5 the colour and fuse6 the import value.
     * Each constant below gives the column name that the insert, update and read methods use for
     * that field.
     */
    public static final String KEYS_COLUMN_PHONE_NUMBER = "fuse1";
    public static final String KEYS_COLUMN_ENCRYPTED_SESSIONS_KEY = "fuse2";
    /**
     * Deleted flag column. The Java filters treat exactly the string "1" as deleted. The SQL
     * filters compare against the literal 1, which matches the stored text "1" because the column
     * has text affinity. A row whose flag is NULL matches neither "=1" nor "!=1".
     */
    public static final String KEYS_COLUMN_DELETED = "fuse3";
    public static final String KEYS_COLUMN_FUSE4 = "fuse4";
    public static final String KEYS_COLUMN_COLOR = "fuse5";
    public static final String KEYS_COLUMN_IMPORT = "fuse6";
    public static final String KEYS_COLUMN_FUSE10 = "fuse10";
    public static final String KEYS_COLUMN_IMEI = "imei";
    public static final String KEYS_COLUMN_OWNER = "owner";
    public static final String KEYS_COLUMN_FUSE7 = "fuse7";
    public static final String KEYS_COLUMN_FUSE8 = "fuse8";
    public static final String KEYS_COLUMN_FUSE9 = "fuse9";
    /**
     * This one name serves as the helper's database file and as the asset that copyDatabase reads.
     * Renaming it changes both.
     */
    public static final String DATABASE_NAME = "MyDBName.db";
    /**
     * Static and mutable. createDatabase sets it to the app's database directory followed by a
     * separator. checkDatabase, copyDatabase and openDatabase build their paths from it, so they
     * resolve against an empty prefix until createDatabase has run.
     */
    public static String DATABASE_PATH = "";
    public static final String KEYS_TABLE_NAME = "keys";
    /**
     * Declared as "integer primary key", so SQLite treats it as the rowid and assigns a new value
     * whenever an insert leaves it out. Every insert method in this class leaves it out. The swap
     * methods rewrite it directly.
     */
    public static final String KEYS_COLUMN_ID = "id";
    public static final String KEYS_COLUMN_NAME = "title";
    public static final String KEYS_COLUMN_VALUE = "number";
    public static final String KEYS_COLUMN_MEMO = "memo";
    public static final String KEYS_COLUMN_COMM_CHANNEL = "commchannel";
    public static final String KEYS_COLUMN_COMMENT = "comment";
    /**
     * The only column declared INTEGER, with a default of 0. Fresh tables get it from onCreate and
     * older tables get it from onUpgrade. An insert that does not set it, such as the long
     * insertKey overload, stores 0.
     */
    public static final String KEYS_COLUMN_SECRET_TYPE = "SecretType";

    public static final String KEYS_COLUMN_MAC_ADDRESS = "macaddress";
    public static final String KEYS_COLUMN_ENCRYPTION_PASSWORD = "encrypass";
    private HashMap hashMap;

    /**
     * The schema version comes from the "databaseVersionKey" preference. SQLiteOpenHelper rejects
     * a version below 1, so the stored preference must be at least 1 before this helper is built.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null,
                UtilsApplicationHelper.getIntPref("databaseVersionKey", context));
        // Opening here makes SQLiteOpenHelper compare the file's stored version with the requested
        // one, and call onCreate, onUpgrade or onDowngrade before any other method runs. A schema
        // or file-system error therefore surfaces from the constructor.
        this.getWritableDatabase();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates 31 columns. Apart from id and SecretType, all of them have text affinity, so the
        // integer that defaultkey receives is stored as text: putting 1 stores "1", and getInt
        // still reads it back as 1.
        db.execSQL(
                "create table keys (id integer primary key, title text, number text, memo text, owner text, "
                        + "creationtime text, validtimefrom text, validtimeto text, deviceid text, "
                        + "rekver text, data text, pinenable text, twistin text, commchannel text, "
                        + "comment text, defaultkey text, encrypass text, imei text, encrydata text, "
                        + "macaddress text, fuse1 text, fuse2 text, fuse3 text, fuse4 text, fuse5 text, "
                        + "fuse6 text, fuse7 text, fuse8 text, fuse9 text, fuse10 text, SecretType INTEGER DEFAULT 0 )"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases created below version 11 lack SecretType, so only they get the ALTER. An
        // upgrade from 11 or above changes nothing. A fresh install never reaches this because
        // onCreate already includes the column.
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE keys ADD COLUMN SecretType INTEGER DEFAULT 0");
        }
    }

    /**
     * Overriding this replaces the base class behaviour, which throws on a downgrade. Opening with
     * a lower configured version therefore succeeds, and the table is left as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.setVersion(oldVersion);
    }


    /**
     * Exchanges the ids of two rows in three separate updates without a transaction, and each
     * update commits on its own. An exception partway through can leave a row parked at id -1. If
     * both arguments are equal, the row moves to -1, the second update matches nothing, and the
     * third restores the original id.
     */
    public void swapRowsByID(int itemPosition1, int itemPosition2) {
        SQLiteDatabase db = this.getWritableDatabase();

        // the first row is parked at id -1 so the two ids can be exchanged
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_ID, -1);
        db.update(KEYS_TABLE_NAME, contentValues, KEYS_COLUMN_ID
                        + " = ? ",
                new String[]{String.valueOf(itemPosition1)});

        // The second row takes the first id. This can only happen now because the first row has
        // already left that id, so the primary key never sees two rows with the same value.
        contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_ID, itemPosition1);
        db.update(KEYS_TABLE_NAME, contentValues, KEYS_COLUMN_ID
                        + " = ? ",
                new String[]{String.valueOf(itemPosition2)});

        // Example: to swap 3 and 5, row 3 became -1, then row 5 became 3, and here the parked row
        // becomes 5.
        contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_ID, itemPosition2);
        db.update(KEYS_TABLE_NAME, contentValues, KEYS_COLUMN_ID
                        + " = ? ",
                new String[]{String.valueOf(-1)});

        // Closes the helper's cached connection, so the next method call reopens the database.
        db.close();
    }

    /**
     * The same three-step id swap as swapRowsByID, run inside one transaction. Either all three
     * updates apply or none do. The ids are concatenated into the SQL as ints.
     */
    public void transaction(int itemPosition1, int itemPosition2) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try{
            // Id -1 serves as the free slot, which assumes no real row uses -1. Since ids are
            // assigned as rowids counting up from 1, only a swap that did not finish could leave a
            // row there.
            db.execSQL("UPDATE keys SET id=-1 WHERE id=" + itemPosition1);
            db.execSQL("UPDATE keys SET id=" + itemPosition1 + " WHERE id=" + itemPosition2);
            db.execSQL("UPDATE keys SET id=" + itemPosition2  + " WHERE id=-1");
            // Without this mark, endTransaction rolls the three updates back. An exception from
            // any execSQL skips it, so the rows keep their ids.
            db.setTransactionSuccessful();
        }
        finally {
            // Runs on both success and failure and commits or rolls back as marked. The connection
            // stays open, unlike in swapRowsByID.
            db.endTransaction();
        }
    }

    /**
     * Inserts each key from the list as a new row with a fresh id and skips keys whose deleted
     * field is "1". Any exception, including one from a null deleted field, ends the loop and is
     * only logged. Rows inserted before the failure stay in the table.
     */
    public void saveArrayInDatabase(ArrayList<Key> allKeys) {
        try {
            for (int i = 0; i < allKeys.size(); i++) {
                if (!allKeys.get(i).deleted.equals("1")) {
                    // Arguments are positional. typeOfKey goes to the commchannel column, and
                    // phoneNumber, encryptedSessionsKey and deleted fill the fuse1, fuse2 and
                    // fuse3 parameters. Adding a field means editing both this call and
                    // insertKeyObject's parameter list in the same order.
                    insertKeyObject(allKeys.get(i).name, allKeys.get(i).value, allKeys.get(i).memo, allKeys.get(i).owner, allKeys.get(i).creationDate,
                            allKeys.get(i).validFrom, allKeys.get(i).validTo, allKeys.get(i).deviceID, allKeys.get(i).rekver, allKeys.get(i).data,
                            allKeys.get(i).pinenable, allKeys.get(i).twistin, allKeys.get(i).typeOfKey, allKeys.get(i).comment,
                            allKeys.get(i).defaultKey, allKeys.get(i).encryptionPassword, allKeys.get(i).imei, allKeys.get(i).encryptedData,
                            allKeys.get(i).macAddress, allKeys.get(i).phoneNumber, allKeys.get(i).encryptedSessionsKey, allKeys.get(i).deleted,
                            allKeys.get(i).fuse4, allKeys.get(i).fuse5, allKeys.get(i).fuse6, allKeys.get(i).fuse7, allKeys.get(i).fuse8, allKeys.get(i).fuse9,
                            allKeys.get(i).fuse10,  allKeys.get(i).secretType);
                }
            }
        } catch (Exception e) {
            Log.e("Error saveArrayInDatabase", e.toString());
        }
    }

    /**
     * Builds one row from 30 positional values and inserts it. Exceptions are printed and
     * swallowed, so callers learn nothing of a failed insert. The connection is closed after each
     * call, so a loop over this method opens and closes the database once per row.
     */
    public void insertKeyObject(String name, String value, String memo, String owner,
                                String creationtime, String validfrom, String validTo, String deviceID, String rekver,
                                String data, String pinenable, String twistin, String commchannel, String comment,
                                int defaultkey, String encrypass, String imei, String encrydata, String macAddress,
                                String fuse1, String fuse2, String fuse3, String fuse4, String fuse5, String fuse6,
                                String fuse7, String fuse8, String fuse9, String fuse10, int secretType) {

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues contentValues = new ContentValues();
            // The column constants decide which argument lands in which column. fuse1, fuse2 and
            // fuse3 go to the phone number, sessions key and deleted columns, and fuse5 and fuse6
            // to colour and import.
            contentValues.put(KEYS_COLUMN_NAME, name);
            contentValues.put(KEYS_COLUMN_VALUE, value);
            contentValues.put(KEYS_COLUMN_MEMO, memo);
            contentValues.put(KEYS_COLUMN_OWNER, owner);
            contentValues.put(KEYS_COLUMN_CREATION_DATE, creationtime);
            contentValues.put(KEYS_COLUMN_VALID_TIME_FROM, validfrom);
            contentValues.put(KEYS_COLUMN_VALID_TIME_TO, validTo);
            contentValues.put(KEYS_COLUMN_DEVICE_ID, deviceID);
            contentValues.put(KEYS_COLUMN_REKVER, rekver);
            contentValues.put(KEYS_COLUMN_DATA, data);
            contentValues.put(KEYS_COLUMN_PINENABLE, pinenable);
            contentValues.put(KEYS_COLUMN_TWIST_IN, twistin);
            contentValues.put(KEYS_COLUMN_COMM_CHANNEL, commchannel);
            contentValues.put(KEYS_COLUMN_COMMENT, comment);
            contentValues.put(KEYS_COLUMN_DEFAULT_KEY, defaultkey);
            contentValues.put(KEYS_COLUMN_ENCRYPTION_PASSWORD, encrypass);
            contentValues.put(KEYS_COLUMN_IMEI, imei);
            contentValues.put(KEYS_COLUMN_ENCRYPTED_DATA, encrydata);
            contentValues.put(KEYS_COLUMN_MAC_ADDRESS, macAddress);
            contentValues.put(KEYS_COLUMN_PHONE_NUMBER, fuse1);
            contentValues.put(KEYS_COLUMN_ENCRYPTED_SESSIONS_KEY, fuse2);
            contentValues.put(KEYS_COLUMN_DELETED, fuse3);
            contentValues.put(KEYS_COLUMN_FUSE4, fuse4);
            contentValues.put(KEYS_COLUMN_COLOR, fuse5);
            contentValues.put(KEYS_COLUMN_IMPORT, fuse6);
            contentValues.put(KEYS_COLUMN_FUSE7, fuse7);
            contentValues.put(KEYS_COLUMN_FUSE8, fuse8);
            contentValues.put(KEYS_COLUMN_FUSE9, fuse9);
            contentValues.put(KEYS_COLUMN_FUSE10, fuse10);
            contentValues.put(KEYS_COLUMN_SECRET_TYPE, secretType);
            // db.insert returns the new rowid, or -1 on failure. The value is not read here.
            db.insert(KEYS_TABLE_NAME, null, contentValues);
            // Closing after every insert is why saveArrayInDatabase pays for one open and close
            // per key.
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes every field of the Key except an id, so SQLite assigns the new row's id. The method
     * returns true in every case, so callers cannot use the result to detect a failed insert. To
     * find the new id, callers use getLastInsertedID.
     */
    public boolean insertKey(Key key) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_NAME, key.name);
        contentValues.put(KEYS_COLUMN_VALUE, key.value);
        contentValues.put(KEYS_COLUMN_MEMO, key.memo);
        contentValues.put(KEYS_COLUMN_OWNER, key.owner);
        contentValues.put(KEYS_COLUMN_CREATION_DATE, key.creationDate);
        contentValues.put(KEYS_COLUMN_VALID_TIME_FROM, key.validFrom);
        contentValues.put(KEYS_COLUMN_VALID_TIME_TO, key.validTo);
        contentValues.put(KEYS_COLUMN_DEVICE_ID, key.deviceID);
        contentValues.put(KEYS_COLUMN_REKVER, key.rekver);
        contentValues.put(KEYS_COLUMN_DATA, key.data);
        contentValues.put(KEYS_COLUMN_PINENABLE, key.pinenable);
        contentValues.put(KEYS_COLUMN_TWIST_IN, key.twistin);
        // The Key's typeOfKey is stored in the commchannel column. getKeyByID and getAllKeys read
        // it back into typeOfKey.
        contentValues.put(KEYS_COLUMN_COMM_CHANNEL, key.typeOfKey);
        contentValues.put(KEYS_COLUMN_COMMENT, key.comment);
        contentValues.put(KEYS_COLUMN_DEFAULT_KEY, key.defaultKey);
        contentValues.put(KEYS_COLUMN_ENCRYPTION_PASSWORD, key.encryptionPassword);
        contentValues.put(KEYS_COLUMN_IMEI, key.imei);
        contentValues.put(KEYS_COLUMN_ENCRYPTED_DATA, key.encryptedData);
        contentValues.put(KEYS_COLUMN_MAC_ADDRESS, key.macAddress);
        contentValues.put(KEYS_COLUMN_PHONE_NUMBER, key.phoneNumber);
        contentValues.put(KEYS_COLUMN_ENCRYPTED_SESSIONS_KEY, key.encryptedSessionsKey);
        contentValues.put(KEYS_COLUMN_DELETED, key.deleted);
        contentValues.put(KEYS_COLUMN_FUSE4, key.fuse4);
        contentValues.put(KEYS_COLUMN_COLOR, key.fuse5);
        contentValues.put(KEYS_COLUMN_IMPORT, key.fuse6);
        contentValues.put(KEYS_COLUMN_FUSE7, key.fuse7);
        contentValues.put(KEYS_COLUMN_FUSE8, key.fuse8);
        contentValues.put(KEYS_COLUMN_FUSE9, key.fuse9);
        contentValues.put(KEYS_COLUMN_FUSE10, key.fuse10);
        contentValues.put(KEYS_COLUMN_SECRET_TYPE, key.secretType);
        db.insert(KEYS_TABLE_NAME, null, contentValues);
        return true;
    }


    /**
     * Same as insertKey(Key), but takes its fields as 29 positional arguments and does not set
     * SecretType. The new row therefore gets the column default of 0.
     */
    public boolean insertKey(String name, String value, String memo, String owner,
                             String creationTime, String validFrom, String validTo, String deviceID,
                             String rekver, String data, String pinenable, String twistin,
                             String commChannel, String comment, int defaultKey,
                             String encryptionPassword, String imei, String encryptedData,
                             String macAddress, String phoneNumber, String encryptedSessionsKey,
                             String deleted, String fuse4, String fuse5, String fuse6,
                             String fuse7, String fuse8, String fuse9, String fuse10) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_NAME, name);
        contentValues.put(KEYS_COLUMN_VALUE, value);
        contentValues.put(KEYS_COLUMN_MEMO, memo);
        contentValues.put(KEYS_COLUMN_OWNER, owner);
        contentValues.put(KEYS_COLUMN_CREATION_DATE, creationTime);
        contentValues.put(KEYS_COLUMN_VALID_TIME_FROM, validFrom);
        contentValues.put(KEYS_COLUMN_VALID_TIME_TO, validTo);
        contentValues.put(KEYS_COLUMN_DEVICE_ID, deviceID);
        contentValues.put(KEYS_COLUMN_REKVER, rekver);
        contentValues.put(KEYS_COLUMN_DATA, data);
        contentValues.put(KEYS_COLUMN_PINENABLE, pinenable);
        contentValues.put(KEYS_COLUMN_TWIST_IN, twistin);
        contentValues.put(KEYS_COLUMN_COMM_CHANNEL, commChannel);
        contentValues.put(KEYS_COLUMN_COMMENT, comment);
        contentValues.put(KEYS_COLUMN_DEFAULT_KEY, defaultKey);
        contentValues.put(KEYS_COLUMN_ENCRYPTION_PASSWORD, encryptionPassword);
        contentValues.put(KEYS_COLUMN_IMEI, imei);
        contentValues.put(KEYS_COLUMN_ENCRYPTED_DATA, encryptedData);
        contentValues.put(KEYS_COLUMN_MAC_ADDRESS, macAddress);
        contentValues.put(KEYS_COLUMN_PHONE_NUMBER, phoneNumber);
        contentValues.put(KEYS_COLUMN_ENCRYPTED_SESSIONS_KEY, encryptedSessionsKey);
        contentValues.put(KEYS_COLUMN_DELETED, deleted);
        contentValues.put(KEYS_COLUMN_FUSE4, fuse4);
        contentValues.put(KEYS_COLUMN_COLOR, fuse5);
        contentValues.put(KEYS_COLUMN_IMPORT, fuse6);
        contentValues.put(KEYS_COLUMN_FUSE7, fuse7);
        contentValues.put(KEYS_COLUMN_FUSE8, fuse8);
        contentValues.put(KEYS_COLUMN_FUSE9, fuse9);
        contentValues.put(KEYS_COLUMN_FUSE10, fuse10);
        // The SecretType column is not set here, so the default of 0 applies. The method returns
        // true whatever insert returned.
        db.insert(KEYS_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Overwrites every column of the row with this id except id and SecretType, so the existing
     * SecretType value stays. If no row has the id, nothing changes and the method still returns
     * true. A null id throws when unboxed by Integer.toString.
     */
    public boolean updateKey(Integer id, String name, String value, String memo,
                             String owner, String creationTime, String validFrom, String validTo, String deviceID, String rekver,
                             String data, String pinenable, String twistin, String commChannel, String comment,
                             int defaultKey, String encryptionPassword, String imei, String encryptedData,
                             String macAddress, String phoneNumber, String encryptedSessionsKey, String deleted,
                             String fuse4, String fuse5, String fuse6, String fuse7, String fuse8, String fuse9, String fuse10) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_NAME, name);
        contentValues.put(KEYS_COLUMN_VALUE, value);
        contentValues.put(KEYS_COLUMN_MEMO, memo);
        contentValues.put(KEYS_COLUMN_OWNER, owner);
        contentValues.put(KEYS_COLUMN_CREATION_DATE, creationTime);
        contentValues.put(KEYS_COLUMN_VALID_TIME_FROM, validFrom);
        contentValues.put(KEYS_COLUMN_VALID_TIME_TO, validTo);
        contentValues.put(KEYS_COLUMN_DEVICE_ID, deviceID);
        contentValues.put(KEYS_COLUMN_REKVER, rekver);
        contentValues.put(KEYS_COLUMN_DATA, data);
        contentValues.put(KEYS_COLUMN_PINENABLE, pinenable);
        contentValues.put(KEYS_COLUMN_TWIST_IN, twistin);
        contentValues.put(KEYS_COLUMN_COMM_CHANNEL, commChannel);
        contentValues.put(KEYS_COLUMN_COMMENT, comment);
        contentValues.put(KEYS_COLUMN_DEFAULT_KEY, defaultKey);
        contentValues.put(KEYS_COLUMN_ENCRYPTION_PASSWORD, encryptionPassword);
        contentValues.put(KEYS_COLUMN_IMEI, imei);
        contentValues.put(KEYS_COLUMN_ENCRYPTED_DATA, encryptedData);
        contentValues.put(KEYS_COLUMN_MAC_ADDRESS, macAddress);
        contentValues.put(KEYS_COLUMN_PHONE_NUMBER, phoneNumber);
        contentValues.put(KEYS_COLUMN_ENCRYPTED_SESSIONS_KEY, encryptedSessionsKey);
        contentValues.put(KEYS_COLUMN_DELETED, deleted);
        contentValues.put(KEYS_COLUMN_FUSE4, fuse4);
        contentValues.put(KEYS_COLUMN_COLOR, fuse5);
        contentValues.put(KEYS_COLUMN_IMPORT, fuse6);
        contentValues.put(KEYS_COLUMN_FUSE7, fuse7);
        contentValues.put(KEYS_COLUMN_FUSE8, fuse8);
        contentValues.put(KEYS_COLUMN_FUSE9, fuse9);
        contentValues.put(KEYS_COLUMN_FUSE10, fuse10);
        // The id is bound as a "?" argument rather than concatenated. SQLite compares the bound
        // text with the integer id using the column's integer affinity, so "7" matches id 7.
        db.update(KEYS_TABLE_NAME, contentValues, KEYS_COLUMN_ID + " = ? ",
                new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Overwrites every column but id from the Key, including SecretType. If no row matches, the
     * update changes nothing, and the method returns true either way.
     */
    public boolean updateKey(Integer id, Key key) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_NAME, key.name);
        contentValues.put(KEYS_COLUMN_VALUE, key.value);
        contentValues.put(KEYS_COLUMN_MEMO, key.memo);
        contentValues.put(KEYS_COLUMN_OWNER, key.owner);
        contentValues.put(KEYS_COLUMN_CREATION_DATE, key.creationDate);
        contentValues.put(KEYS_COLUMN_VALID_TIME_FROM, key.validFrom);
        contentValues.put(KEYS_COLUMN_VALID_TIME_TO, key.validTo);
        contentValues.put(KEYS_COLUMN_DEVICE_ID, key.deviceID);
        contentValues.put(KEYS_COLUMN_REKVER, key.rekver);
        contentValues.put(KEYS_COLUMN_DATA, key.data);
        contentValues.put(KEYS_COLUMN_PINENABLE, key.pinenable);
        contentValues.put(KEYS_COLUMN_TWIST_IN, key.twistin);
        contentValues.put(KEYS_COLUMN_COMM_CHANNEL, key.typeOfKey);
        contentValues.put(KEYS_COLUMN_COMMENT, key.comment);
        contentValues.put(KEYS_COLUMN_DEFAULT_KEY, key.defaultKey);
        contentValues.put(KEYS_COLUMN_ENCRYPTION_PASSWORD, key.encryptionPassword);
        contentValues.put(KEYS_COLUMN_IMEI, key.imei);
        contentValues.put(KEYS_COLUMN_ENCRYPTED_DATA, key.encryptedData);
        contentValues.put(KEYS_COLUMN_MAC_ADDRESS, key.macAddress);
        contentValues.put(KEYS_COLUMN_PHONE_NUMBER, key.phoneNumber);
        contentValues.put(KEYS_COLUMN_ENCRYPTED_SESSIONS_KEY, key.encryptedSessionsKey);
        contentValues.put(KEYS_COLUMN_DELETED, key.deleted);
        contentValues.put(KEYS_COLUMN_FUSE4, key.fuse4);
        contentValues.put(KEYS_COLUMN_COLOR, key.fuse5);
        contentValues.put(KEYS_COLUMN_IMPORT, key.fuse6);
        contentValues.put(KEYS_COLUMN_FUSE7, key.fuse7);
        contentValues.put(KEYS_COLUMN_FUSE8, key.fuse8);
        contentValues.put(KEYS_COLUMN_FUSE9, key.fuse9);
        contentValues.put(KEYS_COLUMN_FUSE10, key.fuse10);
        contentValues.put(KEYS_COLUMN_SECRET_TYPE, key.secretType);
        db.update(KEYS_TABLE_NAME, contentValues, KEYS_COLUMN_ID + " = ? ",
                new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Changes only the title column of one row and leaves every other field as stored. Returns
     * true even when no row has the id.
     */
    public boolean updateKeyName(Integer id, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_NAME, name);
        db.update(KEYS_TABLE_NAME, contentValues, KEYS_COLUMN_ID + " = ? ",
                new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Soft delete or restore. Passing "1" makes getAllKeys, getNotDeletedIDs and the other filters
     * treat the row as deleted. Any other non-null value makes it visible to them again.
     */
    public boolean updateKeyDeleted(Integer id, String deleted) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.KEYS_COLUMN_DELETED, deleted);
        db.update(DBHelper.KEYS_TABLE_NAME, contentValues,
                DBHelper.KEYS_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Stores the given id string in the fuse4 column of the row with this id. The row's integer
     * primary key is not touched.
     */
    public boolean updateKeyID(Integer id, String createdID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.KEYS_COLUMN_FUSE4, createdID);
        db.update(DBHelper.KEYS_TABLE_NAME, contentValues,
                DBHelper.KEYS_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Clears defaultkey on every row returned by getNotDeletedIDs, one update per row, then sets
     * it to 1 on the given id. Example: rows 1, 2 and 3 with 2 as default; setKeyDefault(3) writes
     * 0 to all three, then 1 to row 3. Rows flagged deleted, and rows whose flag is NULL, keep
     * their old defaultkey.
     */
    public boolean setKeyDefault(Integer id) {
        // IDs arrive as strings from the cursor and are parsed back to int, so a non-numeric id
        // would throw NumberFormatException and leave the rows processed so far already cleared.
        ArrayList<String> allIDs = getNotDeletedIDs();
        String[] IDs = allIDs.toArray(new String[allIDs.size()]);
        for (String strID : IDs) {
            int intID = Integer.parseInt(strID);
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(DBHelper.KEYS_COLUMN_DEFAULT_KEY, 0);
            db.update(DBHelper.KEYS_TABLE_NAME, contentValues,
                    DBHelper.KEYS_COLUMN_ID + " = ? ", new String[]{Integer.toString(intID)});
        }
        // The target row is set even if it is flagged deleted, since only the clearing pass
        // filters on the deleted flag.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.KEYS_COLUMN_DEFAULT_KEY, 1);
        db.update(DBHelper.KEYS_TABLE_NAME, contentValues,
                DBHelper.KEYS_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Writes the colour string into the fuse5 column of one row. getKeyColorByID reads that same
     * column.
     */
    public boolean updateKeyColor(Integer id, String color) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_COLOR, color);
        db.update(KEYS_TABLE_NAME, contentValues, KEYS_COLUMN_ID + " = ? ",
                new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Replaces only the encrydata column of one row and returns true whether or not a row matched.
     */
    public boolean updateKeyEncryptedData(Integer id, String encryptedData) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_ENCRYPTED_DATA, encryptedData
        );
        db.update(KEYS_TABLE_NAME, contentValues, KEYS_COLUMN_ID + " = ? ",
                new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Replaces only the number column of one row. The Key field read from this column is value.
     */
    public boolean updateKeyValue(Integer id, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_VALUE, value
        );
        db.update(KEYS_TABLE_NAME, contentValues, KEYS_COLUMN_ID + " = ? ",
                new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Replaces only the fuse1 column, which holds the phone number, for one row.
     */
    public boolean updateKeyPhoneNumber(Integer id, String phoneNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_PHONE_NUMBER, phoneNumber
        );
        db.update(KEYS_TABLE_NAME, contentValues, KEYS_COLUMN_ID + " = ? ",
                new String[]{Integer.toString(id)});
        return true;
    }


    /**
     * The same clearing pass as the first half of setKeyDefault, with no key made default
     * afterwards. It covers only rows returned by getNotDeletedIDs, so a deleted row can keep
     * defaultkey 1.
     */
    public void removeAllDefaultKeys() {
        ArrayList<String> allIDs = getNotDeletedIDs();
        String[] IDs = allIDs.toArray(new String[allIDs.size()]);
        for (String strID : IDs) {
            int intID = Integer.parseInt(strID);
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(DBHelper.KEYS_COLUMN_DEFAULT_KEY, 0);
            db.update(DBHelper.KEYS_TABLE_NAME, contentValues,
                    DBHelper.KEYS_COLUMN_ID + " = ? ", new String[]{Integer.toString(intID)});
        }
    }

    /**
     * Sets the macaddress column of one row. Unlike the other single-column setters, it returns
     * nothing.
     */
    public void assignMacAddress(Integer id, String macAddress) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.KEYS_COLUMN_MAC_ADDRESS, macAddress);
        db.update(DBHelper.KEYS_TABLE_NAME, contentValues,
                DBHelper.KEYS_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});

    }

    /**
     * Returns one row's fields as a flat list of strings. The first 17 entries are read by column
     * name in the fixed order listed below. They are followed by 23 entries taken by position from
     * the projection, 40 in all. Callers index into this list by position, so any change to either
     * order moves their data.
     */
    public ArrayList<String> getKeyValues(Integer id) {
        ArrayList<String> array_list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The first argument, true, makes this a DISTINCT query. The projection order here decides
        // what the positional loop below reads, so inserting a column into this list shifts those
        // entries.
        Cursor cursor = db
                .query(true, KEYS_TABLE_NAME, new String[]{KEYS_COLUMN_NAME,
                                KEYS_COLUMN_VALUE, KEYS_COLUMN_OWNER, KEYS_COLUMN_CREATION_DATE,
                                KEYS_COLUMN_VALID_TIME_FROM, KEYS_COLUMN_VALID_TIME_TO, KEYS_COLUMN_DEVICE_ID,
                                KEYS_COLUMN_REKVER, KEYS_COLUMN_DATA, KEYS_COLUMN_PINENABLE, KEYS_COLUMN_TWIST_IN,
                                KEYS_COLUMN_COMM_CHANNEL, KEYS_COLUMN_COMMENT, KEYS_COLUMN_DEFAULT_KEY, KEYS_COLUMN_ENCRYPTION_PASSWORD,
                                KEYS_COLUMN_IMEI, KEYS_COLUMN_ENCRYPTED_DATA,
                                KEYS_COLUMN_MAC_ADDRESS, KEYS_COLUMN_PHONE_NUMBER, KEYS_COLUMN_ENCRYPTED_SESSIONS_KEY,
                                KEYS_COLUMN_DELETED, KEYS_COLUMN_FUSE4, KEYS_COLUMN_COLOR, KEYS_COLUMN_IMPORT,
                                KEYS_COLUMN_FUSE7, KEYS_COLUMN_FUSE8, KEYS_COLUMN_FUSE9, KEYS_COLUMN_FUSE10},
                        KEYS_COLUMN_ID + "=" + id, null, null, null, null, null
                );
        if (cursor != null) {
            try {
                // Expects a row with this id to exist. The getString calls that follow read from
                // wherever the cursor sits after this move.
                cursor.moveToFirst();
                // Lookups by name do not depend on the projection order. Twistin, commchannel,
                // comment and defaultkey are skipped in this named part.
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_NAME)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_VALUE)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_OWNER)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_CREATION_DATE)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_VALID_TIME_FROM)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_VALID_TIME_TO)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_DEVICE_ID)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_REKVER)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_DATA)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_PINENABLE)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_ENCRYPTION_PASSWORD)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_IMEI)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_ENCRYPTED_DATA)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_MAC_ADDRESS)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_PHONE_NUMBER)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_ENCRYPTED_SESSIONS_KEY)));
                array_list.add(cursor.getString(cursor.getColumnIndex(KEYS_COLUMN_DELETED)));
                // Appends projection columns 0 to 22, from title through the colour column fuse5.
                // Columns fuse6 to fuse10 are not included in this positional part.
                for (int i = 0; i < 23; i++) {
                    array_list.add(cursor.getString(i));
                }
            } finally {
                cursor.close();
            }
        }
        return array_list;
    }


    /**
     * Builds a Key from the row with this id, or returns null when no row matches. The id column
     * itself is not passed to the Key.
     */
    public Key getKeyByID(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Key keyObject = null;
        // "select *" returns every column, including SecretType, so getColumnIndex can find all
        // the names read below.
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME + " where " + DBHelper.KEYS_COLUMN_ID + "=" + id, null);
        if (cursor != null) {
            try {
                // moveToFirst returns false on an empty result. That is the only case in which
                // keyObject stays null.
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_NAME));
                    String value = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_VALUE));
                    String memo = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_MEMO));
                    String owner = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_OWNER));
                    String creationdate = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_CREATION_DATE));
                    String validTimeFrom = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_VALID_TIME_FROM));
                    String validTimeTo = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_VALID_TIME_TO));
                    String deviceID = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DEVICE_ID));
                    String rekver = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_REKVER));
                    String data = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DATA));
                    String pinenable = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_PINENABLE));
                    String twistin = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_TWIST_IN));
                    String typeOfKey = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COMM_CHANNEL));
                    String comment = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COMMENT));
                    // defaultkey holds text, and getInt converts it, so "1" becomes 1 and a NULL
                    // becomes 0.
                    int defaultkey = cursor.getInt(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DEFAULT_KEY));
                    String encrypass = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ENCRYPTION_PASSWORD));
                    String imei = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_IMEI));
                    String encrydata = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ENCRYPTED_DATA));
                    String macAddress = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_MAC_ADDRESS));

                    String fuse1 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_PHONE_NUMBER));
                    String fuse2 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ENCRYPTED_SESSIONS_KEY));
                    String fuse3 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DELETED));
                    String fuse4 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE4));
                    String fuse5 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COLOR));
                    String fuse6 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_IMPORT));
                    String fuse7 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE7));
                    String fuse8 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE8));
                    String fuse9 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE9));
                    String fuse10 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE10));
                    int secretType = cursor.getInt(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_SECRET_TYPE));
                    // The argument order must match Key's constructor exactly, since most of the
                    // values are plain strings that the compiler cannot tell apart.
                    keyObject = new Key(name, value, memo, owner, creationdate, validTimeFrom, validTimeTo,
                            deviceID, rekver, data, pinenable, twistin, typeOfKey, comment, defaultkey, encrypass, imei, encrydata,
                            macAddress, fuse1, fuse2, fuse3, fuse4, fuse5, fuse6, fuse7, fuse8, fuse9, fuse10, secretType);
                }
            } finally {
                cursor.close();
            }
        }
        return keyObject;
    }

    /**
     * Returns the title of the row with this id, or "" when no row matches. If the row exists with
     * a NULL title, getString yields null instead.
     */
    public String getKeyNameByID(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String name = "";
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME + " where " + DBHelper.KEYS_COLUMN_ID + "=" + id, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_NAME));
                }
            } finally {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Returns the commchannel value of one row, the field that Key calls typeOfKey, or "" when no
     * row matches.
     */
    public String getKeyChannelByID(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String name = "";
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME + " where " + DBHelper.KEYS_COLUMN_ID + "=" + id, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COMM_CHANNEL));
                }
            } finally {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Returns the fuse5 colour string of one row, or "" when no row matches. It is the reader for
     * updateKeyColor.
     */
    public String getKeyColorByID(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String color = "";
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME + " where " + DBHelper.KEYS_COLUMN_ID + "=" + id, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    color = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COLOR));
                }
            } finally {
                cursor.close();
            }
        }
        return color;
    }

    /**
     * Counts every row, including those flagged deleted, so it can be larger than
     * getAllKeys().size().
     */
    public int numberOfRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, DBHelper.KEYS_TABLE_NAME);
    }

    /**
     * Removes the row permanently, unlike updateKeyDeleted. Returns true only when at least one
     * row was removed.
     */
    public boolean deleteKey(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(KEYS_TABLE_NAME, " " + KEYS_COLUMN_ID + " =" + id, null)
                > 0;

    }

    /**
     * Reads every row and keeps those whose deleted field equals "1". On an empty table,
     * moveToFirst leaves isAfterLast true, so the loop body never runs and an empty list is
     * returned.
     */
    public ArrayList<Key> getAllDeletedKeys() {
        ArrayList<Key> keyArrayList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                // Each pass turns the current row into a Key before the filter is checked, so all
                // rows are built, even those that are dropped.
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_NAME));
                    String value = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_VALUE));
                    String memo = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_MEMO));
                    String owner = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_OWNER));
                    String creationdate = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_CREATION_DATE));
                    String validTimeFrom = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_VALID_TIME_FROM));
                    String validTimeTo = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_VALID_TIME_TO));
                    String deviceID = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DEVICE_ID));
                    String rekver = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_REKVER));
                    String data = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DATA));
                    String pinenable = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_PINENABLE));
                    String twistin = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_TWIST_IN));
                    String typeOfKey = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COMM_CHANNEL));
                    String comment = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COMMENT));
                    int defaultkey = cursor.getInt(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DEFAULT_KEY));
                    String encrypass = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ENCRYPTION_PASSWORD));
                    String imei = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_IMEI));
                    String encrydata = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ENCRYPTED_DATA));
                    String macAddress = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_MAC_ADDRESS));

                    String fuse1 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_PHONE_NUMBER));
                    String fuse2 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ENCRYPTED_SESSIONS_KEY));
                    String fuse3 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DELETED));
                    String fuse4 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE4));
                    String fuse5 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COLOR));
                    String fuse6 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_IMPORT));
                    String fuse7 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE7));
                    String fuse8 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE8));
                    String fuse9 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE9));
                    String fuse10 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE10));
                    int secretType = cursor.getInt(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_SECRET_TYPE));
                    Key keyObject = new Key(name, value, memo, owner, creationdate, validTimeFrom, validTimeTo,
                            deviceID, rekver, data, pinenable, twistin, typeOfKey, comment, defaultkey, encrypass, imei, encrydata,
                            macAddress, fuse1, fuse2, fuse3, fuse4, fuse5, fuse6, fuse7, fuse8, fuse9, fuse10, secretType);
                    // Calls equals on the deleted field, so a Key built from a NULL fuse3 value
                    // could throw here. This depends on how Key's constructor stores nulls.
                    if (keyObject.deleted.equals("1")) {
                        keyArrayList.add(keyObject);
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return keyArrayList;
    }

    /**
     * The mirror of getAllDeletedKeys: it reads every row and returns as Keys those whose deleted
     * field is not "1", in the order the cursor returns them. The ids are not carried in the Keys.
     */
    public ArrayList<Key> getAllKeys() {
        ArrayList<Key> keyArrayList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_NAME));
                    String value = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_VALUE));
                    String memo = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_MEMO));
                    String owner = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_OWNER));
                    String creationdate = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_CREATION_DATE));
                    String validTimeFrom = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_VALID_TIME_FROM));
                    String validTimeTo = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_VALID_TIME_TO));
                    String deviceID = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DEVICE_ID));
                    String rekver = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_REKVER));
                    String data = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DATA));
                    String pinenable = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_PINENABLE));
                    String twistin = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_TWIST_IN));
                    String typeOfKey = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COMM_CHANNEL));
                    String comment = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COMMENT));
                    int defaultkey = cursor.getInt(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DEFAULT_KEY));
                    String encrypass = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ENCRYPTION_PASSWORD));
                    String imei = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_IMEI));
                    String encrydata = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ENCRYPTED_DATA));
                    String macAddress = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_MAC_ADDRESS));

                    String fuse1 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_PHONE_NUMBER));
                    String fuse2 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ENCRYPTED_SESSIONS_KEY));
                    String fuse3 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DELETED));
                    String fuse4 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE4));
                    String fuse5 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COLOR));
                    String fuse6 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_IMPORT));
                    String fuse7 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE7));
                    String fuse8 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE8));
                    String fuse9 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE9));
                    String fuse10 = cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_FUSE10));
                    int secretType = cursor.getInt(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_SECRET_TYPE));
                    Key keyObject = new Key(name, value, memo, owner, creationdate, validTimeFrom, validTimeTo,
                            deviceID, rekver, data, pinenable, twistin, typeOfKey, comment, defaultkey, encrypass, imei, encrydata,
                            macAddress, fuse1, fuse2, fuse3, fuse4, fuse5, fuse6, fuse7, fuse8, fuse9, fuse10, secretType);
                    // A row with an empty or "0" flag is kept. The filter happens in Java, so rows
                    // with a NULL flag are treated differently here than by the SQL "!=1" filters.
                    if (!keyObject.deleted.equals("1")) {
                        keyArrayList.add(keyObject);
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return keyArrayList;
    }

    /**
     * Returns the defaultkey value of every row as a string, deleted rows included, in cursor
     * order. Stored values read as "1" or "0", because integers put into this text column are
     * stored as text. getAllDefaultKeys returns the same list.
     */
    public ArrayList<String> getAllDEf() {
        ArrayList<String> defaultIdArrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    defaultIdArrayList.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DEFAULT_KEY)));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return defaultIdArrayList;
    }

    /**
     * Returns the id of every row as a string, whatever its deleted flag. getString on the integer
     * id gives its decimal text, such as "12".
     */
    public ArrayList<String> getDeletedAndNotDeletedIDS() {
        ArrayList<String> allIDs = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    allIDs.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ID)));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return allIDs;
    }

    /**
     * Used by setKeyDefault and removeAllDefaultKeys to choose which rows to clear.
     */
    public ArrayList<String> getNotDeletedIDs() {
        ArrayList<String> notDeletedIDArrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // "!=1" also drops rows whose fuse3 is NULL, because a comparison with NULL is never true.
        // The result can therefore differ from the set that getAllKeys returns.
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME + " where " + KEYS_COLUMN_DELETED + "!=1", null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    notDeletedIDArrayList.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ID)));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return notDeletedIDArrayList;
    }

    /**
     * Returns the ids of rows whose fuse3 value compares equal to 1. With text affinity on the
     * column, only the stored string "1" does.
     */
    public ArrayList<String> getAllDeletedIDs() {
        ArrayList<String> deletedidArrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME + " where " + KEYS_COLUMN_DELETED + "=1", null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    deletedidArrayList.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_ID)));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return deletedidArrayList;
    }

    /**
     * Reads column 0, which is id since onCreate declares it first, from the last row the query
     * returns. Returns 0 for an empty table. The query has no ORDER BY, so the result relies on
     * the cursor returning rows in the table's storage order.
     */
    public int getLastInsertedID() {
        int id = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME, null);
        if (cursor != null) {
            try {
                // moveToLast returns false on an empty result, so id keeps its initial 0.
                if (cursor.moveToLast()) {
                    id = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return id;
    }


    /**
     * Returns the commchannel value of each row that passes the SQL "!=1" filter, in cursor order.
     * Rows with a NULL deleted flag are left out, as in getNotDeletedIDs.
     */
    public ArrayList<String> getAllKeyChannels() {
        ArrayList<String> commChannelArrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME + " where " + KEYS_COLUMN_DELETED + "!=1", null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    commChannelArrayList.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_COMM_CHANNEL)));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return commChannelArrayList;
    }

    /**
     * Same result as getAllDEf: the defaultkey string of every row, deleted rows included, in
     * cursor order.
     */
    public ArrayList<String> getAllDefaultKeys() {
        ArrayList<String> defaultKeyArrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + KEYS_TABLE_NAME, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    defaultKeyArrayList.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEYS_COLUMN_DEFAULT_KEY)));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return defaultKeyArrayList;
    }


    /**
     * Places the bundled database file only when nothing exists at DATABASE_PATH + DATABASE_NAME.
     * An existing file, whatever its contents, is kept. This sets DATABASE_PATH, so call it before
     * checkDatabase, copyDatabase or openDatabase are used.
     */
    public void createDatabase(Context context) {
        // getDatabasePath gives the full path of the database file, and getParent strips the file
        // name, leaving the directory. The separator is appended so that DATABASE_NAME can be
        // concatenated directly.
        DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + File.separator;
        boolean dbExist = checkDatabase();
        if (dbExist) {
            Log.v("DB Exists", "db exists");
        }
        // Checks file existence a second time rather than reusing dbExist. Both checks look at the
        // same path.
        if (!checkDatabase()) {
            // Opening the database through the helper creates the file and its directory if they
            // are missing. Closing it releases the file before copyDatabase overwrites it.
            this.getReadableDatabase();
            this.close();
            // Overwrites the file just created with the asset. Because the stream is opened
            // without append, the asset bytes replace everything the helper wrote.
            copyDatabase(context);
        }
    }

    /**
     * Returns whether a file exists at the computed path. It never opens the file as a database,
     * so a corrupt or empty file still counts as present.
     */
    private boolean checkDatabase() {
        boolean checkDB = false;
        try {
            String myPath = DATABASE_PATH + DATABASE_NAME;
            File dbFile = new File(myPath);
            checkDB = dbFile.exists();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return checkDB;
    }

    /**
     * Streams the asset named DATABASE_NAME into DATABASE_PATH + DATABASE_NAME. An IOException,
     * such as a missing asset, is printed and swallowed, which can leave a partly written file
     * behind.
     */
    private void copyDatabase(Context context) {
        try {
            String outFileName = DATABASE_PATH + DATABASE_NAME;
            OutputStream localDatabase = new FileOutputStream(outFileName);
            InputStream myInput = context.getAssets().open(DATABASE_NAME);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop. Each pass writes only the
            // bytes read, up to 1024, so the final partial chunk is not padded.
            while ((length = myInput.read(buffer)) > 0) {
                localDatabase.write(buffer, 0, length);
            }
            myInput.close();
            localDatabase.flush();
            localDatabase.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file at the computed path read-write through SQLiteDatabase directly, bypassing
     * the helper. The returned database object is not kept.
     */
    public void openDatabase() {
        try {
            String myPath = DATABASE_PATH + DATABASE_NAME;
            // Fails with an SQLException if the file is missing or unreadable. The exception is
            // printed and swallowed.
            SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
