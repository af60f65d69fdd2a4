/*
 * refreshData queries the provider's player API on a background thread. It gathers the live, movie
 * and series categories plus an archive marker and writes them in one call to
 * LocalDatabase.replaceCategories, then posts the result back to the main looper. logout clears
 * UserSession and empties the same table.
 */
package com.zenvizo.xtreamproiptv.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.data.LocalDatabase
import app.data.UserSession
import app.profile.RefreshDataCallback
import org.json.JSONArray
import java.net.URL
import kotlin.concurrent.thread

object SessionHelper {
    /**
     * Fetches the provider's categories off the main thread and stores them in place of the old
     * ones, with the catch-up category "-1" when a live stream has an archive. The callback hears,
     * on the main thread, whether it worked; on failure the stored categories stay.
     */
    @JvmStatic
    fun refreshData(context: Context, scope: String, callback: RefreshDataCallback) {
        val session = UserSession.instance
        val main = Handler(Looper.getMainLooper())
        thread {
            val success = try {
                // Appends /player_api.php to the stored URL and adds username, password and action
                // as encoded query parameters. It reads the whole reply, which must be a JSON
                // array, on this worker thread. A null stored URL leaves no scheme, so URL throws
                // and the refresh fails.
                fun fetch(action: String) = JSONArray(URL(Uri.parse(session.url + "/player_api.php").buildUpon()
                    .appendQueryParameter("username", session.username)
                    .appendQueryParameter("password", session.password)
                    .appendQueryParameter("action", action).build().toString()).readText())

                val categories = ArrayList<Array<String>>()
                for ((action, kind) in listOf("get_live_categories" to "live", "get_vod_categories" to "movie",
                        "get_series_categories" to "series")) {
                    val list = fetch(action)
                    for (i in 0 until list.length()) {
                        val category = list.getJSONObject(i)
                        // The kind fills both type and section, so each row looks like id, name,
                        // live, live. A missing category_id or category_name throws JSONException
                        // and fails the whole refresh.
                        categories.add(arrayOf(category.getString("category_id"), category.getString("category_name"), kind, kind))
                    }
                }
                val streams = fetch("get_live_streams")
                // optInt gives 0 when tv_archive is missing, and any stops at the first stream
                // with 1.
                if ((0 until streams.length()).any { streams.getJSONObject(it).optInt("tv_archive") == 1 }) {
                    categories.add(arrayOf("-1", "tv_archive", "tv_archive", "tv_archive"))
                }
                // This is reached only when every fetch has succeeded, so the table is never
                // partly refreshed.
                LocalDatabase(context).replaceCategories(categories)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            main.post { callback.onRefreshed(success) }
        }
    }

    /** Forgets the session and its categories and closes the app's screens. */
    @JvmStatic
    fun logout(context: Context) {
        UserSession.instance.clear()
        LocalDatabase(context).replaceCategories(emptyList())
        (context as? Activity)?.finishAffinity()
    }
}
