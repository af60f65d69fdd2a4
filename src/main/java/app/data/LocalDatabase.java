/*
 * Keeps provider categories in one SQLite table. SessionHelper refills the table through
 * replaceCategories after each refresh and empties it on logout. hasCategory reports whether a
 * given id, type and section combination is present. The file and table are created by onCreate on
 * the first database access.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/** The provider's categories, as the last refresh stored them. */
public final class LocalDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "categories";

    public LocalDatabase(Context context) {
        super(context, "local.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no primary key or unique constraint, so the same category may appear twice;
        // hasCategory only asks whether any row matches.
        db.execSQL("CREATE TABLE " + TABLE + " (category_id TEXT, category_name TEXT, category_type TEXT, section TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean hasCategory(String id, String type, String section) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM " + TABLE
                + " WHERE category_id = ? AND category_type = ? AND section = ?", new String[]{id, type, section})) {
            return cursor.moveToFirst();
        }
    }

    /** Replaces every stored category with these rows of id, name, type and section, at once. */
    public void replaceCategories(List<String[]> categories) {
        SQLiteDatabase db = getWritableDatabase();
        // Everything runs in one transaction, so readers never see the table half rebuilt; an
        // empty list simply leaves the table empty.
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            for (String[] category : categories) {
                ContentValues values = new ContentValues();
                // Each array must hold at least four values in this order. A shorter one throws
                // before setTransactionSuccessful, and endTransaction then rolls back, which keeps
                // the old rows.
                values.put("category_id", category[0]);
                values.put("category_name", category[1]);
                values.put("category_type", category[2]);
                values.put("section", category[3]);
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
