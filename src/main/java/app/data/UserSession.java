/*
 * Each getter returns null when its key has never been written, and clear wipes every key in the
 * file at once, which SessionHelper.logout relies on.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account, kept in the SharedPreferences "user_session" by the sign-in screen.
 * PlayerApplication sets instance.
 */
public final class UserSession {
    public static UserSession instance;

    private final SharedPreferences prefs;

    public UserSession(Context context) {
        prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    public String getName() {
        return prefs.getString("name", null);
    }

    public String getUsername() {
        return prefs.getString("username", null);
    }

    public String getPassword() {
        return prefs.getString("password", null);
    }

    /** The provider's base URL. */
    public String getUrl() {
        return prefs.getString("url", null);
    }

    /** Unix seconds, as the provider gives it. */
    public String getExpDate() {
        // Kept as a string; UiUtils.getExpiryDate parses it and yields null when it is not a
        // number.
        return prefs.getString("exp_date", null);
    }

    public void clear() {
        // apply() empties the in-memory copy at once, so the getters return null straight after,
        // while the disk write happens in the background.
        prefs.edit().clear().apply();
    }
}
