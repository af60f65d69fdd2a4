/*
 * Holds only streamType, which stays null until set.
 */
package com.zenvizo.xtreamproiptv.models

/** A stream of the provider's; "live" streams are tried again when they end. */
class StreamDataModel {
    var streamType: String? = null
}
