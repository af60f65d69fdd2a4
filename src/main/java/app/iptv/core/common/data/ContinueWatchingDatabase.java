/*
 * Stores one row per local file, keyed by file_id, holding its title, path and last playback
 * position. addFile inserts a row or wholly replaces one, updatePosition changes only the position
 * of an existing row, and deleteFile removes the row. isFileSaved and getPosition share a private
 * query that selects only the position column, which is why getPosition reads column 0.
 */
package app.iptv.core.common.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;

/** Where each local file was left, by file id. */
public final class ContinueWatchingDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "continue_watching";

    public ContinueWatchingDatabase(Context context) {
        super(context, "continue_watching.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // file_id is the primary key, which is what lets CONFLICT_REPLACE in addFile overwrite an
        // existing row instead of adding a second one.
        db.execSQL("CREATE TABLE " + TABLE + " (file_id TEXT PRIMARY KEY, title TEXT, path TEXT, position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isFileSaved(String fileId) {
        try (Cursor cursor = query(fileId)) {
            return cursor.moveToFirst();
        }
    }

    public long getPosition(String fileId) {
        try (Cursor cursor = query(fileId)) {
            // Gives 0 both for a row saved at position 0 and for a missing row, so use isFileSaved
            // to tell them apart.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public void updatePosition(String fileId, long position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        // This is an update, not an insert: for a file never added through addFile, nothing is
        // stored.
        getWritableDatabase().update(TABLE, values, "file_id = ?", new String[]{fileId});
    }

    public void addFile(FileModel file) {
        if (file == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("file_id", file.getId());
        values.put("title", file.getTitle());
        values.put("path", file.getPath());
        values.put("position", file.getPosition());
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFile(String fileId) {
        getWritableDatabase().delete(TABLE, "file_id = ?", new String[]{fileId});
    }

    private Cursor query(String fileId) {
        return getReadableDatabase().rawQuery("SELECT position FROM " + TABLE + " WHERE file_id = ?", new String[]{fileId});
    }
}
