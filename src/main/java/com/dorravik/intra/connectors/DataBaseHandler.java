/*
 * Keeps the details of circulars saved for offline viewing in one SQLite table whose primary key
 * is the reference number. addCircular writes a row, getAllCirculars reads every row back,
 * getNumOfSavedCirculars and isCircularAvailable count rows, and deleteCircular removes a circular
 * by reference number. Each method opens the database through getWritableDatabase itself;
 * addCircular and deleteCircular close it afterwards, while the read methods close only their
 * cursors. The schema is at version 1, and an upgrade drops the table and creates it again, so
 * every saved row is lost.
 */
package com.dorravik.intra.connectors;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorravik.intra.pojo.CircularDetails;

import java.util.ArrayList;

public class DataBaseHandler extends SQLiteOpenHelper {

    private static final String TAG = "DataBaseHandler";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "bob_circulars";
    private static final String TABLE_OFFLINE_CIRCULARS = "offline_circulars";

    // Circular Table - column names
    private static final String KEY_CIRCULAR_DATE = "circularDate";
    private static final String KEY_CIRCULAR_NUMBER = "circularNumber";
    private static final String KEY_ISSUE_DEPT_CODE = "issuingDeptCode";
    private static final String KEY_ISSUE_DEPT_NAME = "issuingDeptName";
    private static final String KEY_SUBFILE_NUMBER = "subFileNumber";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_SUBJECT = "subject";
    /**
     * Primary key column, so only one row can exist per reference number.
     */
    private static final String KEY_REFERENCE_NUMBER = "referenceNum";
    /**
     * Kept as TEXT, exactly as the string received from the server.
     */
    private static final String KEY_TOTAL_PAGES = "totalPages";

    // Table Create Statements
    private static final String CREATE_TABLE_OFFLINE_CIRCULARS = "CREATE TABLE " + TABLE_OFFLINE_CIRCULARS
            + "(" + KEY_CIRCULAR_DATE + " TEXT,"
            + KEY_CIRCULAR_NUMBER + " TEXT,"
            + KEY_ISSUE_DEPT_CODE + " TEXT,"
            + KEY_ISSUE_DEPT_NAME + " TEXT,"
            + KEY_SUBFILE_NUMBER + " TEXT,"
            + KEY_LOCATION + " TEXT,"
            + KEY_SUBJECT + " TEXT,"
            + KEY_REFERENCE_NUMBER + " TEXT PRIMARY KEY,"
            + KEY_TOTAL_PAGES + " TEXT"
            + ")";

    /**
     * IF EXISTS keeps the drop from failing when the table was never created.
     */
    private static final String DROP_TABLE_OFFLINE_CIRCULARS = "DROP TABLE IF EXISTS " + TABLE_OFFLINE_CIRCULARS;

    public static final int MAX_CIRCULARS = 20;
    public DataBaseHandler(Context context) {
        // A null cursor factory makes SQLite use its default cursors; the version number passed
        // here decides when onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file does not exist yet.
        sqLiteDatabase.execSQL(CREATE_TABLE_OFFLINE_CIRCULARS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Dropping and recreating discards all saved circulars rather than migrating them.
        sqLiteDatabase.execSQL(DROP_TABLE_OFFLINE_CIRCULARS);
        onCreate(sqLiteDatabase);
    }

    public void addCircular(CircularDetails circularDetailBean) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_CIRCULAR_DATE, circularDetailBean.getCircularDate());
        contentValues.put(KEY_CIRCULAR_NUMBER, circularDetailBean.getCircularNumber());
        contentValues.put(KEY_ISSUE_DEPT_CODE, circularDetailBean.getIssuingDeptCode());
        contentValues.put(KEY_ISSUE_DEPT_NAME, circularDetailBean.getIssuingDeptName());
        contentValues.put(KEY_SUBFILE_NUMBER, circularDetailBean.getSubFileNumber());
        contentValues.put(KEY_LOCATION, circularDetailBean.getLocation());
        contentValues.put(KEY_SUBJECT, circularDetailBean.getSubject());
        contentValues.put(KEY_REFERENCE_NUMBER, circularDetailBean.getReferenceNum());
        contentValues.put(KEY_TOTAL_PAGES, circularDetailBean.getTotalPages());

        // A duplicate reference number breaks the primary key; SQLiteDatabase.insert then returns
        // -1 instead of throwing, and since the return value is ignored the caller is not told.
        sqLiteDatabase.insert(TABLE_OFFLINE_CIRCULARS, null, contentValues);
        sqLiteDatabase.close();
    }

    /**
     * Function to fetch all the Circulars available locally
     * @return ArrayList<CircularDetails> : returns arraylist of CircularDetails
     */
    public ArrayList<CircularDetails> getAllCirculars() {
        ArrayList<CircularDetails> circularBeanList = new ArrayList<>();
        // SELECT * returns columns in the order of the CREATE statement, which the index-based
        // reads below depend on.
        String selectQuery = "SELECT * FROM " + TABLE_OFFLINE_CIRCULARS;
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);

        // On an empty table moveToFirst is false and an empty, non-null list is returned.
        if (cursor.moveToFirst()) {
            do {
                CircularDetails cd = new CircularDetails();

                // Column indices 0 to 8 follow the table's column order: date, number, department
                // code, department name, sub-file number, location, subject, reference number,
                // total pages.
                cd.setCircularDate(cursor.getString(0));
                cd.setCircularNumber(cursor.getString(1));
                cd.setIssuingDeptCode(cursor.getString(2));
                cd.setIssuingDeptName(cursor.getString(3));
                cd.setSubFileNumber(cursor.getString(4));
                cd.setLocation(cursor.getString(5));
                cd.setSubject(cursor.getString(6));
                cd.setReferenceNum(cursor.getString(7));
                cd.setTotalPages(cursor.getString(8));

                circularBeanList.add(cd);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return circularBeanList;
    }

    /**
     * This method returns total number of circulars stored in offline db
     * @return int
     */
    public int getNumOfSavedCirculars() {

        // COUNT always returns exactly one row, so moveToFirst only fails if the query itself
        // returns nothing.
        String selecQuery = "SELECT COUNT(1) FROM " + TABLE_OFFLINE_CIRCULARS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selecQuery, null);

        int count = 0;
        if(cursor.moveToFirst()){
            try {
                // The count is read as text and parsed; if parsing fails the method logs it and
                // returns 0.
                count = Integer.parseInt(cursor.getString(0));
            } catch (NumberFormatException nfe){
                Log.e(TAG, "getNumOfSavedCirculars: ", nfe);
            }
        }
        cursor.close();
        return count;
    }

    public boolean isCircularAvailable(CircularDetails circularDetails){
        String selecQuery = "SELECT COUNT(1) FROM " + TABLE_OFFLINE_CIRCULARS + " WHERE "
                + KEY_REFERENCE_NUMBER + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        // The reference number is passed as a bound argument rather than joined into the SQL text.
        Cursor cursor = db.rawQuery(selecQuery, new String[] { String.valueOf(circularDetails.getReferenceNum())});

        int count = 0;
        if(cursor.moveToFirst()){
            try {
                count = Integer.parseInt(cursor.getString(0));
            } catch (NumberFormatException nfe){
                Log.e(TAG, "getNumOfSavedCirculars: ", nfe);
            }
        }
        cursor.close();
        // Any matching row, normally at most one given the primary key, counts as available.
        if (count > 0)
            return true;
        else
            return false;
    }

    /**
     * This method deletes circular from DB.
     * @param circularToBeDeleted Circular to be deleted
     */
    public void deleteCircular(CircularDetails circularToBeDeleted) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Removes rows whose reference number matches; when none match, nothing changes.
        sqLiteDatabase.delete(TABLE_OFFLINE_CIRCULARS, "referenceNum = ? ",
                new String[] { circularToBeDeleted.getReferenceNum()});
        sqLiteDatabase.close();
    }
}
