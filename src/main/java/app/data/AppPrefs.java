/*
 * Reads and writes settings through one private SharedPreferences file. The static accessors go
 * through instance, so they throw a NullPointerException if called before
 * PlayerApplication.onCreate assigns it.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in the SharedPreferences "app_prefs". PlayerApplication sets instance. */
public final class AppPrefs {
    public static AppPrefs instance;

    private final SharedPreferences prefs;

    public AppPrefs(Context context) {
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /** "xtream code api" or "xtream code m3u", as the sign-in stored it. */
    public String getApiType() {
        // Null until a type has been stored.
        return prefs.getString("api_type", null);
    }

    public boolean isRecordingDisabled() {
        // False until something stores true under recording_disabled.
        return prefs.getBoolean("recording_disabled", false);
    }

    /** The players' resize mode, an index into their five modes. */
    public static int getAspectRatioIndex() {
        return instance.prefs.getInt("aspect_ratio_index", 0);
    }

    public static void setAspectRatioIndex(int index) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so the
        // next getAspectRatioIndex already sees the new value.
        instance.prefs.edit().putInt("aspect_ratio_index", index).apply();
    }

    public static void setLastFileId(String id) {
        instance.prefs.edit().putString("last_file_id", id).apply();
    }

    public static void setLastFileName(String name) {
        instance.prefs.edit().putString("last_file_name", name).apply();
    }
}
