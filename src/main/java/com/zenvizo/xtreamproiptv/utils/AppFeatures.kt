/*
 * Java callers reach the one shared instance as the static field features.
 */
package com.zenvizo.xtreamproiptv.utils

/** What this build offers: it is the full version. */
class AppFeatures {
    fun isFreeVersion() = false

    companion object {
        @JvmField
        val features = AppFeatures()
    }
}
