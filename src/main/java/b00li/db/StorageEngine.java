/*
 * Opens the local SQLite database favorite through SQLiteOpenHelper and creates its favorite_live
 * table, keyed by a 32-character ID, on first open.
 */
package b00li.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StorageEngine extends SQLiteOpenHelper{
    private static final String DATABASE_NAME="favorite";
    /**
     * SQLiteOpenHelper calls onUpgrade when this exceeds the version stored in the database file.
     */
    private static final int DATABASE_VERSION=2;
    //favorite_live is the table that contains the user's favored live programs
    private static final String FAVORITE_TABLE_NAME= "favorite_live";

    // INDEX is an SQL keyword, so the column name is quoted
    private static final String FAVORITE_TABLE_CREATE=
            "CREATE TABLE " + FAVORITE_TABLE_NAME+" ("+
                    "ID        CHAR(32)  PRIMARY KEY NOT NULL, "+
                    "NAME      CHAR(64)  NOT NULL, "+
                    "\"INDEX\"     INT, "+
                    "THUMBNAIL CHAR(200),"+
                    "LIVE_CAT_INDEX INT"+
                    ");";


    /**
     * Nothing is opened until getWritableDatabase or getReadableDatabase is first called.
     */
    public StorageEngine(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database does not yet exist, so existing databases never receive this
        // statement.
        sqLiteDatabase.execSQL(FAVORITE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
