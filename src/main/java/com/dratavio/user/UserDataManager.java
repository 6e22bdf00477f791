package com.dratavio.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UserDataManager {
    private static final String TAG = "UserDataManager";
    
    private Context mContext = null;
    private SQLiteDatabase mSQLiteDatabase = null;
    private DataBaseManagementHelper mDatabaseHelper = null;

    private static UserDataManager sInstance = null;

    public static final String ID = "_id";
    public static final String USER_NAME = "user_name";
    public static final String USER_PWD = "user_pwd";
    public static final String STU_NAME = "stu_name";
    public static final String STU_ID = "stu_id";
    public static final String STU_CLASS = "stu_class";
    public static final String STU_DEPARTMENT = "stu_department";
    public static final String USER_TYPE = "user_type";
    public static final String CURRENT_TYPE = "current_type";
    
    public static final String VIBRATE = "vibrate";
    public static final String SILENT = "silent";

    private static final String TABLE_NAME = "users";

    private static final String DB_CREATE = "CREATE TABLE "
            + TABLE_NAME + " (" 
            + ID + " integer primary key,"
            + USER_NAME + " varchar," 
            + USER_PWD + " varchar,"
            + STU_NAME + " varchar,"
            + STU_ID + " varchar,"
            + STU_CLASS + " varchar,"
            + STU_DEPARTMENT + " varchar,"
            + USER_TYPE + " varchar,"
            + CURRENT_TYPE + " varchar" 
            + ");";
    
    private static final String DB_NAME = "user_data";
    private static final int DB_VERSION = 3;

    private UserDataManager(Context context) {
        mContext = context;
        mDatabaseHelper = new DataBaseManagementHelper(mContext);
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public static synchronized UserDataManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserDataManager(context.getApplicationContext());
        }
        return sInstance;
    }
    public static synchronized void closeDataBase() throws SQLException {
        if (sInstance == null) {
            return;
        }
        sInstance.mDatabaseHelper.close();
        sInstance.mSQLiteDatabase = null;
        sInstance = null;
    }
    /**
     * Create a new userdata using the details provided. If the userdata is
     * successfully created return the new rowId for that userdata, otherwise return
     * a -1 to indicate failure.
     */
    public long insertUserData(UserData userdata) {
        String userName = userdata.getUserName();
        String userPwd = userdata.getUserPwd();
        ContentValues initialValues = new ContentValues();
        initialValues.put(USER_NAME, userName);
        initialValues.put(USER_PWD, userPwd);
        return mSQLiteDatabase.insert(TABLE_NAME, ID, initialValues);
    }
  public long insertUserDataWithID(UserData userdata) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(ID, userdata.getUserId());
    initialValues.put(USER_NAME, userdata.getUserName());
    initialValues.put(USER_PWD, userdata.getUserPwd());
    initialValues.put(STU_NAME, userdata.getStu_name());
    initialValues.put(STU_ID, userdata.getStu_id());
    initialValues.put(STU_CLASS, userdata.getStu_class());
    initialValues.put(STU_DEPARTMENT, userdata.getStu_department());
    initialValues.put(USER_TYPE, userdata.getUser_type());
    initialValues.put(CURRENT_TYPE, userdata.getCurrent_type());
    return mSQLiteDatabase.insert(TABLE_NAME, null, initialValues);
  }
    
    public boolean updateUserData(UserData userdata) {
        int id = userdata.getUserId();
        ContentValues cv = new ContentValues();
        cv.put(USER_NAME, userdata.getUserName());
        cv.put(USER_PWD, userdata.getUserPwd());
        cv.put(STU_NAME, userdata.getStu_name());
        cv.put(STU_ID, userdata.getStu_id());
        cv.put(STU_CLASS, userdata.getStu_class());
        cv.put(STU_DEPARTMENT, userdata.getStu_department());
        cv.put(USER_TYPE, userdata.getUser_type());
        cv.put(CURRENT_TYPE, userdata.getCurrent_type());
        return mSQLiteDatabase.update(TABLE_NAME, cv, ID + "=" + id, null) > 0;
    }
    /**
     * Return a Cursor positioned at the userdata that matches the given
     * rowId
     * 
     * @param rowId id of user data to retrieve
     * @return Cursor positioned to matching userdata, if found
     */
    public Cursor fetchUserData(int rowId) throws SQLException {

        Cursor mCursor = mSQLiteDatabase.query(false, TABLE_NAME, null, ID + "=" + rowId, null, null, null, null,
                null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    /**
     * Return a Cursor over the list of all userdatas in the database
     * 
     * @return Cursor over all userdatas
     */
    public Cursor fetchAllUserDatas() {

        return mSQLiteDatabase.query(TABLE_NAME, null, null, null, null, null, null);
    }
    /**
     * Delete the userdata with the given rowId
     * 
     * @param rowId id of userdata to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteUserData(int rowId) {

        return mSQLiteDatabase.delete(TABLE_NAME, ID + "=" + rowId, null) > 0;
    }
    /**
     * Delete all userdatas
     * 
     * @return true if deleted, false otherwise
     */
    public boolean deleteAllUserDatas() {

        return mSQLiteDatabase.delete(TABLE_NAME, null, null) > 0;
    }
    /**
     * Returns a String value of the data inside the cursor for the column
     * specified by columnName
     * 
     * @param columnName - data column for which string is to be retrieved
     * @param id - userdata to read the column from
     * @return String value of the column, or null where there is no such row or column
     */
    public String getStringByColumnName(String columnName, int id) {

        String dataString;

        Cursor cursor = fetchUserData(id);

        int columnIndex = cursor.getColumnIndex(columnName);

        dataString = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;

        cursor.close();
        return dataString;
    }

    public boolean updateUserDataById(String columnName, int cid, String newValue) {
        ContentValues cv = new ContentValues();
        cv.put(columnName, newValue);
        return mSQLiteDatabase.update(TABLE_NAME, cv, ID + "=" + cid, null) > 0;
    }

    public int findUserByName(String userName) {
        Log.i(TAG, "findUserByName , userName=" + userName);
        int result = 0;
        Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME, null, USER_NAME + "=?", new String[]{userName}, null, null, null);
        if(mCursor != null) {
            result = mCursor.getCount();
            mCursor.close();
            Log.i(TAG, "findUserByName , result=" + result);
        }
        return result;
    }
    
    public int findUserByID(int ID) {
        Log.i(TAG, "findID , ID=" + ID);
        int result = 0;
        Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME, null, UserDataManager.ID + "=" + ID, null, null, null, null);
        if(mCursor != null) {
            result = mCursor.getCount();
            mCursor.close();
            Log.i(TAG, "findUserByName , result=" + result);
        }
        return result;
    }
    
    public int findUserByNameAndPwd(String userName, String pwd) {
        Log.i(TAG, "findUserByNameAndPwd");
        int result = 0;
        Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME, null, USER_NAME + "=? and " + USER_PWD + "=?", new String[]{userName, pwd}, null, null, null);
        if(mCursor != null) {
            result = mCursor.getCount();
            mCursor.close();
            Log.i(TAG, "findUserByNameAndPwd , result=" + result);
        }
        return result;
    }
    
    public UserData getUserByID(int ID) {
        Log.i(TAG, "findID , ID=" + ID);
        UserData userdata = null;
        Cursor mCursor = mSQLiteDatabase.query(TABLE_NAME, null, UserDataManager.ID + "=" + ID, null, null, null, null);
        if(mCursor != null) {
            // Column indices follow the order of the columns in DB_CREATE
            while(mCursor.moveToNext()){
                userdata = new UserData("", "", ID);
                userdata.setUserName(mCursor.getString(1));
                userdata.setUserPwd(mCursor.getString(2));
                userdata.setStu_name(mCursor.getString(3));
                userdata.setStu_id(mCursor.getString(4));
                userdata.setStu_class(mCursor.getString(5));
                userdata.setStu_department(mCursor.getString(6));
                userdata.setUser_type(mCursor.getString(7));
                userdata.setCurrent_type(mCursor.getString(8));
                break;
            }
            mCursor.close();
        }
        return userdata;
    }
    /**
     * Set the current type of the userdata with id 1
     * 
     * @param newValue - new value for the current type
     * @return true if successfully updated, false otherwise
     */
    public boolean updateCurrentType(String newValue) {
        ContentValues cv = new ContentValues();
        cv.put(CURRENT_TYPE, newValue);
        return mSQLiteDatabase.update(TABLE_NAME, cv, ID + "=" + 1, null) > 0;
    }
    

    private static class DataBaseManagementHelper extends SQLiteOpenHelper {
        DataBaseManagementHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE);
            Log.i(TAG, "DB_CREATE"+DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "DataBaseManagementHelper onUpgrade");
            Log.i(TAG, "old:"+oldVersion);
            Log.i(TAG, "new:"+newVersion);
        }
    }
}
