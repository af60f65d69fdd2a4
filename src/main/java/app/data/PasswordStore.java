/*
 * Holds the parental-control password as the single row with id 1 of a SQLite table. onCreate
 * seeds that row when the database file is first created, and every read and write targets id 1.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The parental-control password, one row in SQLite. A fresh install holds 0000. */
public final class PasswordStore extends SQLiteOpenHelper {
    private static final String TABLE = "parental_password";

    public PasswordStore(Context context) {
        super(context, "parental_control.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, password TEXT NOT NULL)");
        db.execSQL("INSERT INTO " + TABLE + " (id, password) VALUES (1, '0000')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The stored password, or defaultPassword when none is stored. */
    public String getPassword(String defaultPassword) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT password FROM " + TABLE + " WHERE id = 1", null)) {
            // defaultPassword comes back only when row 1 is absent; the row that onCreate seeds
            // normally exists.
            return cursor.moveToFirst() ? cursor.getString(0) : defaultPassword;
        }
    }

    /** Stores the new password and gives the number of rows changed. */
    public int updatePassword(String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        // This only updates and never inserts. If row 1 is missing, it returns 0 and no password
        // is stored.
        return getWritableDatabase().update(TABLE, values, "id = ?", new String[]{"1"});
    }
}
