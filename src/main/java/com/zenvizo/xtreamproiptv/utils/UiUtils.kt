/*
 * Small device and formatting helpers: TV and tablet checks, HTML to styled text, the account's
 * expiry date and a long-to-int narrowing.
 */
package com.zenvizo.xtreamproiptv.utils

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.text.Html
import android.text.Spanned
import app.data.UserSession
import java.text.DateFormat
import java.util.Date

object UiUtils {
    @JvmStatic
    fun isTvDevice(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun fromHtml(html: String): Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)

    /** The account's expiry date, from the session's exp_date in Unix seconds; null when absent. */
    @JvmStatic
    fun getExpiryDate(context: Context?): String? {
        val seconds = UserSession.instance.expDate?.toLongOrNull() ?: return null
        // Seconds become milliseconds. exp_date 86400 gives the instant one day after the epoch,
        // formatted in the device's locale and time zone; a missing or non-numeric value gives
        // null.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(seconds * 1000))
    }

    @JvmStatic
    fun longToInt(value: Long) = value.toInt()
}
