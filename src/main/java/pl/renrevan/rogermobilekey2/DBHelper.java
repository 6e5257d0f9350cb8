/*
 * Stores key records in a single SQLite table named keys, with an integer id primary key and 29
 * further columns declared as text. Every method asks SQLiteOpenHelper for a readable or writable
 * database on each call, then inserts, updates, deletes or scans rows. Scans run select * and copy
 * one column per row, or all columns into Key objects. The defaultkey column acts as a per-row
 * flag: setKeyDefault and removeKeyDefault visit each id from getAllIds and reset it to 0, and
 * setKeyDefault then marks one row with 1. The schema version is 2, and an upgrade discards all
 * stored rows.
 */
package pl.renrevan.rogermobilekey2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Database file name; a different name would open a separate, empty database.
     */
    public static final String DATABASE_NAME = "MyDBName.db";
    public static final String KEYS_TABLE_NAME = "keys";
    /**
     * No insert method writes this column. As an integer primary key, SQLite assigns it itself,
     * and the update, delete and lookup methods select rows by it.
     */
    public static final String KEYS_COLUMN_ID = "id";
    public static final String KEYS_COLUMN_NAME = "title";
    public static final String KEYS_COLUMN_NUMBER = "number";
    public static final String KEYS_COLUMN_MEMO = "memo";
    public static final String KEYS_COLUMN_OWNER = "owner";
    public static final String KEYS_COLUMN_CREATION_DATE = "creationtime";
    public static final String KEYS_COLUMN_VALID_TIME_FROM = "validtimefrom";
    public static final String KEYS_COLUMN_VALID_TIME_TO = "validtimeto";
    public static final String KEYS_COLUMN_DEVICE_ID = "deviceid";
    public static final String KEYS_COLUMN_REKVER = "rekver";
    public static final String KEYS_COLUMN_DATA = "data";
    public static final String KEYS_COLUMN_PINENABLE = "pinenable";
    public static final String KEYS_COLUMN_TWIST_IN = "twistin";
    public static final String KEYS_COLUMN_COMM_CHANNEL = "commchannel";
    public static final String KEYS_COLUMN_COMMENT = "comment";
    /**
     * Declared text, yet the inserts write an int and setKeyDefault writes 0 or 1. SQLite's text
     * affinity stores these as strings such as "0" and "1". getAllKeys reads them back with
     * getInt, while the list methods return them as strings.
     */
    public static final String KEYS_COLUMN_DEFAULT_KEY = "defaultkey";
    public static final String KEYS_COLUMN_ENCRYPTION_PASSWORD = "encrypass";
    public static final String KEYS_COLUMN_IMEI = "imei";
    public static final String KEYS_COLUMN_ENCRYPTED_DATA = "encrydata";
    public static final String KEYS_COLUMN_MAC_ADDRESS = "macaddress";
    public static final String KEYS_COLUMN_FUSE1 = "fuse1";
    public static final String KEYS_COLUMN_FUSE2 = "fuse2";
    public static final String KEYS_COLUMN_FUSE3 = "fuse3";
    public static final String KEYS_COLUMN_FUSE4 = "fuse4";
    public static final String KEYS_COLUMN_FUSE5 = "fuse5";
    public static final String KEYS_COLUMN_FUSE6 = "fuse6";
    public static final String KEYS_COLUMN_FUSE7 = "fuse7";
    public static final String KEYS_COLUMN_FUSE8 = "fuse8";
    public static final String KEYS_COLUMN_FUSE9 = "fuse9";
    public static final String KEYS_COLUMN_FUSE10 = "fuse10";

    private HashMap hp;

    public DBHelper(Context context)
    {
        // Schema version 2: a missing file triggers onCreate, and a file created with a lower
        // version triggers onUpgrade.
        super(context, DATABASE_NAME , null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match the KEYS_COLUMN_* constants exactly. Every read looks
        // columns up through those constants, and getColumnIndex returns -1 for a name that is
        // absent.
        db.execSQL("create table keys " +
                        "(id integer primary key, title text,number text,memo text,owner text, creationtime text, validtimefrom text, validtimeto text, deviceid text, rekver text, data text, pinenable text, twistin text, commchannel text, comment text, defaultkey text, encrypass text, imei text, encrydata text, macaddress text, fuse1 text, fuse2 text, fuse3 text, fuse4 text, fuse5 text, fuse6 text, fuse7 text, fuse8 text, fuse9 text, fuse10 text )"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table with every stored key and rebuilds it empty, so raising the version
        // number deletes saved keys instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS keys");
        onCreate(db);
    }

    /**
     * Appends each Key as a new row through insertKeyObject, so existing rows are kept and saving
     * the same list twice stores each key twice. A null list or null element throws here and is
     * logged, which ends the loop with earlier rows already inserted. For a list of three whose
     * second element is null, only the first is saved.
     */
    public void saveArrayInDatabase(ArrayList<Key> myKeysList){

        try {
            for (int i = 0; i < myKeysList.size(); i++) {
                // The Key field typeOfKey goes into the commchannel parameter, so it is stored in
                // the commchannel column.
                insertKeyObject(myKeysList.get(i).name,myKeysList.get(i).number,
                        myKeysList.get(i).memo,
                        myKeysList.get(i).owner, myKeysList.get(i).creationDate,
                        myKeysList.get(i).validFrom,
                        myKeysList.get(i).validTo, myKeysList.get(i).deviceID,
                        myKeysList.get(i).rekver,
                        myKeysList.get(i).data,
                        myKeysList.get(i).pinenable, myKeysList.get(i).twistin,
                        myKeysList.get(i).typeOfKey,
                        myKeysList.get(i).comment, myKeysList.get(i).defaultKey,
                        myKeysList.get(i).encryptionPassword,
                        myKeysList.get(i).imei,
                        myKeysList.get(i).encryptedData, myKeysList.get(i).macAddress,
                        myKeysList.get(i).fuse1,
                        myKeysList.get(i).fuse2, myKeysList.get(i).fuse3,
                        myKeysList.get(i).fuse4,
                        myKeysList.get(i).fuse5, myKeysList.get(i).fuse6,
                        myKeysList.get(i).fuse7,
                        myKeysList.get(i).fuse8, myKeysList.get(i).fuse9,
                        myKeysList.get(i).fuse10);
            }

        } catch (Exception e) {
            Log.e("Error saveArrayInDatabase", e.toString());
        }
    }

    /**
     * Differs from insertKey in two ways: it closes the database after inserting, and it prints,
     * rather than throws, any exception raised while building or inserting the row. The caller
     * gets no signal whether a row was written.
     */
    public void insertKeyObject (String name, String number, String memo,
                           String owner, String creationtime, String validtimefrom,
                           String validtimeto, String deviceid, String rekver,
                           String data, String pinenable, String twistin,
                           String commchannel, String comment, int defaultkey,
                           String encryptionPassword, String imei,
                           String encryptedData, String macAddress,
                           String fuse1,String fuse2,String fuse3,String fuse4,
                           String fuse5,String fuse6,String fuse7,String fuse8,
                           String fuse9,String fuse10)
    {
        // Opened outside the try block, so a failure to open the database reaches the caller;
        // saveArrayInDatabase catches and logs it.
        SQLiteDatabase db = this.getWritableDatabase();
        try{
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_NAME, name);
        contentValues.put(KEYS_COLUMN_NUMBER, number);
        contentValues.put(KEYS_COLUMN_MEMO, memo);
        contentValues.put(KEYS_COLUMN_OWNER, owner);
        contentValues.put(KEYS_COLUMN_CREATION_DATE, creationtime);
        contentValues.put(KEYS_COLUMN_VALID_TIME_FROM, validtimefrom);
        contentValues.put(KEYS_COLUMN_VALID_TIME_TO, validtimeto);
        contentValues.put(KEYS_COLUMN_DEVICE_ID, deviceid);
        contentValues.put(KEYS_COLUMN_REKVER, rekver);
        contentValues.put(KEYS_COLUMN_DATA, data);
        contentValues.put(KEYS_COLUMN_PINENABLE, pinenable);
        contentValues.put(KEYS_COLUMN_TWIST_IN, twistin);
        contentValues.put(KEYS_COLUMN_COMM_CHANNEL, commchannel);
        contentValues.put(KEYS_COLUMN_COMMENT, comment);
        contentValues.put(KEYS_COLUMN_DEFAULT_KEY, defaultkey);
        contentValues.put(KEYS_COLUMN_ENCRYPTION_PASSWORD, encryptionPassword);
        contentValues.put(KEYS_COLUMN_IMEI, imei);
        contentValues.put(KEYS_COLUMN_ENCRYPTED_DATA, encryptedData);
        contentValues.put(KEYS_COLUMN_MAC_ADDRESS, macAddress);
        contentValues.put(KEYS_COLUMN_FUSE1, fuse1);
        contentValues.put(KEYS_COLUMN_FUSE2, fuse2);
        contentValues.put(KEYS_COLUMN_FUSE3, fuse3);
        contentValues.put(KEYS_COLUMN_FUSE4, fuse4);
        contentValues.put(KEYS_COLUMN_FUSE5, fuse5);
        contentValues.put(KEYS_COLUMN_FUSE6, fuse6);
        contentValues.put(KEYS_COLUMN_FUSE7, fuse7);
        contentValues.put(KEYS_COLUMN_FUSE8, fuse8);
        contentValues.put(KEYS_COLUMN_FUSE9, fuse9);
        contentValues.put(KEYS_COLUMN_FUSE10, fuse10);
        // insert reports failure by returning -1 rather than throwing, and that result is dropped
        // here.
        db.insert(KEYS_TABLE_NAME, null, contentValues);
        // Later calls still work after this close, because getWritableDatabase opens a new
        // connection once this one is closed.
        db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same column mapping as insertKeyObject, but it leaves the database open and lets exceptions
     * reach the caller. It returns true whatever insert returned, including -1 for a failed
     * insert.
     */
    public boolean insertKey (String name, String number, String memo,
                          String owner, String creationtime, String validtimefrom,
                          String validtimeto, String deviceid, String rekver,
                          String data, String pinenable, String twistin,
                          String commchannel, String comment, int defaultkey,
                              String encryptionPassword, String imei,
                              String encryptedData, String macAddress,
                              String fuse1,String fuse2,String fuse3,String fuse4,
                              String fuse5,String fuse6,String fuse7,String fuse8,
                              String fuse9,String fuse10)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_NAME, name);
        contentValues.put(KEYS_COLUMN_NUMBER, number);
        contentValues.put(KEYS_COLUMN_MEMO, memo);
        contentValues.put(KEYS_COLUMN_OWNER, owner);
        contentValues.put(KEYS_COLUMN_CREATION_DATE, creationtime);
        contentValues.put(KEYS_COLUMN_VALID_TIME_FROM, validtimefrom);
        contentValues.put(KEYS_COLUMN_VALID_TIME_TO, validtimeto);
        contentValues.put(KEYS_COLUMN_DEVICE_ID, deviceid);
        contentValues.put(KEYS_COLUMN_REKVER, rekver);
        contentValues.put(KEYS_COLUMN_DATA, data);
        contentValues.put(KEYS_COLUMN_PINENABLE, pinenable);
        contentValues.put(KEYS_COLUMN_TWIST_IN, twistin);
        contentValues.put(KEYS_COLUMN_COMM_CHANNEL, commchannel);
        contentValues.put(KEYS_COLUMN_COMMENT, comment);
        contentValues.put(KEYS_COLUMN_DEFAULT_KEY, defaultkey);
        contentValues.put(KEYS_COLUMN_ENCRYPTION_PASSWORD, encryptionPassword);
        contentValues.put(KEYS_COLUMN_IMEI, imei);
        contentValues.put(KEYS_COLUMN_ENCRYPTED_DATA, encryptedData);
        contentValues.put(KEYS_COLUMN_MAC_ADDRESS, macAddress);
        contentValues.put(KEYS_COLUMN_FUSE1, fuse1);
        contentValues.put(KEYS_COLUMN_FUSE2, fuse2);
        contentValues.put(KEYS_COLUMN_FUSE3, fuse3);
        contentValues.put(KEYS_COLUMN_FUSE4, fuse4);
        contentValues.put(KEYS_COLUMN_FUSE5, fuse5);
        contentValues.put(KEYS_COLUMN_FUSE6, fuse6);
        contentValues.put(KEYS_COLUMN_FUSE7, fuse7);
        contentValues.put(KEYS_COLUMN_FUSE8, fuse8);
        contentValues.put(KEYS_COLUMN_FUSE9, fuse9);
        contentValues.put(KEYS_COLUMN_FUSE10, fuse10);
        db.insert(KEYS_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Rewrites all 29 non-id columns of the row whose id matches, so any argument passed as null
     * sets that column to NULL. Here defaultkey is a String and is stored as given. A null id
     * throws NullPointerException when unboxed for Integer.toString. An id with no row changes
     * nothing and the method still returns true.
     */
    public boolean updateKey (Integer id, String name, String number, String memo,
                          String owner, String creationtime, String validtimefrom,
                          String validtimeto, String deviceid, String rekver,
                          String data, String pinenable, String twistin,
                          String commchannel, String comment, String defaultkey,
                              String encryptionPassword, String imei,
                              String encryptedData, String macAddress,
                              String fuse1, String fuse2, String fuse3,
                              String fuse4, String fuse5, String fuse6,
                              String fuse7, String fuse8, String fuse9,
                              String fuse10)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_NAME, name);
        contentValues.put(KEYS_COLUMN_NUMBER, number);
        contentValues.put(KEYS_COLUMN_MEMO, memo);
        contentValues.put(KEYS_COLUMN_OWNER, owner);
        contentValues.put(KEYS_COLUMN_CREATION_DATE, creationtime);
        contentValues.put(KEYS_COLUMN_VALID_TIME_FROM, validtimefrom);
        contentValues.put(KEYS_COLUMN_VALID_TIME_TO, validtimeto);
        contentValues.put(KEYS_COLUMN_DEVICE_ID, deviceid);
        contentValues.put(KEYS_COLUMN_REKVER, rekver);
        contentValues.put(KEYS_COLUMN_DATA, data);
        contentValues.put(KEYS_COLUMN_PINENABLE, pinenable);
        contentValues.put(KEYS_COLUMN_TWIST_IN, twistin);
        contentValues.put(KEYS_COLUMN_COMM_CHANNEL, commchannel);
        contentValues.put(KEYS_COLUMN_COMMENT, comment);
        contentValues.put(KEYS_COLUMN_DEFAULT_KEY, defaultkey);
        contentValues.put(KEYS_COLUMN_ENCRYPTION_PASSWORD, encryptionPassword);
        contentValues.put(KEYS_COLUMN_IMEI, imei);
        contentValues.put(KEYS_COLUMN_ENCRYPTED_DATA, encryptedData);
        contentValues.put(KEYS_COLUMN_MAC_ADDRESS, macAddress);
        contentValues.put(KEYS_COLUMN_FUSE1, fuse1);
        contentValues.put(KEYS_COLUMN_FUSE2, fuse2);
        contentValues.put(KEYS_COLUMN_FUSE3, fuse3);
        contentValues.put(KEYS_COLUMN_FUSE4, fuse4);
        contentValues.put(KEYS_COLUMN_FUSE5, fuse5);
        contentValues.put(KEYS_COLUMN_FUSE6, fuse6);
        contentValues.put(KEYS_COLUMN_FUSE7, fuse7);
        contentValues.put(KEYS_COLUMN_FUSE8, fuse8);
        contentValues.put(KEYS_COLUMN_FUSE9, fuse9);
        contentValues.put(KEYS_COLUMN_FUSE10, fuse10);

        // The id is passed as a bound ? argument rather than joined into the SQL text.
        db.update(KEYS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Changes only the title column, and returns true even when no row has that id.
     */
    public boolean updateKeyName (Integer id, String name)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_NAME, name);
        db.update(KEYS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Makes id the only row with defaultkey 1. It first writes 0 to every row, with one update per
     * id from getAllIds, then writes 1 to the given row. With rows 1, 2 and 3 where row 2 is the
     * default, setKeyDefault(3) leaves the flags as 0, 0, 1. An id with no row leaves every flag
     * at 0.
     */
    public boolean setKeyDefault (Integer id)
    {
        ArrayList <String> array_list = this.getAllIds();
        String[] arr = new String[array_list.size()];



        // The array was sized to the list, so toArray fills and returns that same array.
        arr = array_list.toArray(arr);
        for(String x : arr){
            // Each id string parses back to the row's integer id; an integer primary key is never
            // null, so every string parses.
            int iid = Integer.parseInt(x);
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEYS_COLUMN_DEFAULT_KEY, 0);
            db.update(KEYS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(iid)});
        }
            // This runs after the loop, so the 1 written here is not overwritten by the reset.
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEYS_COLUMN_DEFAULT_KEY, 1);
            db.update(KEYS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * The id argument is not read: every row's defaultkey is set to 0, the same reset that
     * setKeyDefault performs, and the method always returns true.
     */
    public boolean removeKeyDefault (Integer id)
    {
        ArrayList <String> array_list = this.getAllIds();
        String[] arr = new String[array_list.size()];



        arr = array_list.toArray(arr);
        for(String x : arr){
            int iid = Integer.parseInt(x);
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEYS_COLUMN_DEFAULT_KEY, 0);
            db.update(KEYS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(iid)});
        }

        return true;
    }

    /**
     * Overwrites only the macaddress column of the matching row. Nothing is returned, so a missing
     * id goes unnoticed.
     */
    public void assignMacAddress(Integer id, String macAddress){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEYS_COLUMN_MAC_ADDRESS, macAddress);
        db.update(KEYS_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(id)});

    }

    /**
     * Returns an empty list when no row has this id. Otherwise it returns 37 strings: first 14
     * named columns, which skip memo, twistin, commchannel, comment and defaultkey, then positions
     * 0 to 22 of the columns array. Index 14 therefore repeats the title, index 27 holds
     * defaultkey and index 36 holds fuse5. memo and fuse6 to fuse10 are never returned.
     */
    public ArrayList<String> getKeyValues (Integer id){
        ArrayList <String> array_list = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = new String[]{
                DBHelper.KEYS_COLUMN_NAME,
                DBHelper.KEYS_COLUMN_NUMBER,
                DBHelper.KEYS_COLUMN_OWNER,
                DBHelper.KEYS_COLUMN_CREATION_DATE,
                DBHelper.KEYS_COLUMN_VALID_TIME_FROM,
                DBHelper.KEYS_COLUMN_VALID_TIME_TO,
                DBHelper.KEYS_COLUMN_DEVICE_ID,
                DBHelper.KEYS_COLUMN_REKVER,
                DBHelper.KEYS_COLUMN_DATA,
                DBHelper.KEYS_COLUMN_PINENABLE,
                DBHelper.KEYS_COLUMN_TWIST_IN,
                DBHelper.KEYS_COLUMN_COMM_CHANNEL,
                DBHelper.KEYS_COLUMN_COMMENT,
                DBHelper.KEYS_COLUMN_DEFAULT_KEY,
                DBHelper.KEYS_COLUMN_ENCRYPTION_PASSWORD,
                DBHelper.KEYS_COLUMN_IMEI,
                DBHelper.KEYS_COLUMN_ENCRYPTED_DATA,
                DBHelper.KEYS_COLUMN_MAC_ADDRESS,
                DBHelper.KEYS_COLUMN_FUSE1,
                DBHelper.KEYS_COLUMN_FUSE2,
                DBHelper.KEYS_COLUMN_FUSE3,
                DBHelper.KEYS_COLUMN_FUSE4,
                DBHelper.KEYS_COLUMN_FUSE5,
                DBHelper.KEYS_COLUMN_FUSE6,
                DBHelper.KEYS_COLUMN_FUSE7,
                DBHelper.KEYS_COLUMN_FUSE8,
                DBHelper.KEYS_COLUMN_FUSE9,
                DBHelper.KEYS_COLUMN_FUSE10
        };
        // The id is joined into the SQL text, so a null id yields id=null, which matches no row.
        String where = "id=" + id;
        // distinct is true, but with id as the primary key the cursor holds at most one row either
        // way.
        Cursor res = db.query(true,DBHelper.KEYS_TABLE_NAME,columns,where,
                null,null,null,	null,null);
        // moveToFirst is false for an empty cursor, which leaves array_list empty.
        if(res != null && res.moveToFirst()){
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_NAME)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_NUMBER)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_OWNER)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_CREATION_DATE)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_VALID_TIME_FROM)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_VALID_TIME_TO)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_DEVICE_ID)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_REKVER)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_DATA)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_PINENABLE)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_ENCRYPTION_PASSWORD)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_IMEI)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_ENCRYPTED_DATA)));
                array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_MAC_ADDRESS)));
                // then the first 23 queried columns in order
                for (int i = 0; i < 23; i++){
                    array_list.add(res.getString(i));
                }
        }
        if(res != null) res.close();

        return  array_list;
    }

    /**
     * Returns "" when no row has this id, or null when that row's title is null.
     */
    public String getKeyNameByID(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        String name = "";
        Cursor res =  db.rawQuery( "select * from keys where id="+id+"", null );
        if(res.moveToFirst()){
            name = res.getString(res.getColumnIndex(KEYS_COLUMN_NAME));
        }
        res.close();

        return name;
    }

    /**
     * queryNumEntries counts every row as a long, which is cast to int here.
     */
    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, KEYS_TABLE_NAME);
        return numRows;
    }

    /**
     * Returns true only when at least one row was deleted; id is the primary key, so at most one
     * row can match. A null id builds id =null, which deletes nothing and returns false.
     */
    public boolean deleteKey (Integer id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(KEYS_TABLE_NAME,
                " id =" + id,
                null) > 0;
    }

    /**
     * Builds one Key per row from a select * with no ORDER BY, so the list follows whatever order
     * SQLite returns. An empty table places the cursor after the last row at once, which gives an
     * empty list.
     */
    public ArrayList<Key> getAllKeys()
    {
        ArrayList<Key> array_list = new ArrayList<Key>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from keys", null );

        res.moveToFirst();

        while(res.isAfterLast() == false){
            // The arguments follow the same order as the insert methods' parameters. defaultkey is
            // read with getInt, which turns stored text such as "1" into the number 1.
            Key myKey = new Key (res.getString(res.getColumnIndex(KEYS_COLUMN_NAME)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_NUMBER)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_MEMO)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_OWNER)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_CREATION_DATE)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_VALID_TIME_FROM)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_VALID_TIME_TO)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_DEVICE_ID)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_REKVER)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_DATA)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_PINENABLE)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_TWIST_IN)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_COMM_CHANNEL)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_COMMENT)),
                    res.getInt(res.getColumnIndex(KEYS_COLUMN_DEFAULT_KEY)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_ENCRYPTION_PASSWORD)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_IMEI)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_ENCRYPTED_DATA)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_MAC_ADDRESS)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_FUSE1)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_FUSE2)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_FUSE3)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_FUSE4)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_FUSE5)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_FUSE6)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_FUSE7)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_FUSE8)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_FUSE9)),
                    res.getString(res.getColumnIndex(KEYS_COLUMN_FUSE10))
                    );
            array_list.add(myKey);
            res.moveToNext();
        }
        res.close();
        return array_list;
    }

    /**
     * Returns every row's defaultkey as a string, such as "1" for the default row and "0" for the
     * rest, in select * order. The result is the same list that getAllDefaultKeys builds.
     */
    public ArrayList<String> getAllDEf()
    {
        ArrayList<String> array_listdf = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from keys", null );

        res.moveToFirst();

        while(res.isAfterLast() == false){
            array_listdf.add(res.getString(res.getColumnIndex(KEYS_COLUMN_DEFAULT_KEY)));
            res.moveToNext();
        }
        return array_listdf;
    }

    /**
     * Lists every row's id as decimal text, which setKeyDefault and removeKeyDefault parse back
     * with Integer.parseInt.
     */
    public ArrayList<String> getAllIds()
    {
        ArrayList<String> array_list = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from keys", null );

        res.moveToFirst();

        while(res.isAfterLast() == false){
            array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_ID)));
            res.moveToNext();
        }
        return array_list;
    }

    /**
     * Returns the commchannel value of each row in select * order, with null where that column is
     * null.
     */
    public ArrayList<String> getAllKeyChannels()
    {
        ArrayList<String> array_list = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from keys", null );

        res.moveToFirst();

        while(res.isAfterLast() == false){
            array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_COMM_CHANNEL)));
            res.moveToNext();
        }
        return array_list;
    }

    /**
     * Builds the same list as getAllDEf: one defaultkey string per row.
     */
    public ArrayList<String> getAllDefaultKeys()
    {
        ArrayList<String> array_list = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from keys", null );

        res.moveToFirst();

        while(res.isAfterLast() == false){
            array_list.add(res.getString(res.getColumnIndex(KEYS_COLUMN_DEFAULT_KEY)));
            res.moveToNext();
        }
        return array_list;
    }

}
