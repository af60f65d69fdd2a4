/*
 * Looks up completed downloads in an ExoPlayer DownloadIndex by their request URI.
 */
package com.zenvizo.xtreamproiptv.player

import android.net.Uri
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.StreamKey

/** Finds what was downloaded, so the players can restrict a manifest to the downloaded streams. */
class DownloadTracker(private val downloadIndex: DownloadIndex) {
    /** The stream keys of the finished download of this URI; none when there is none. */
    fun getOfflineStreamKeys(uri: Uri?): List<StreamKey> {
        // Scans the completed downloads in index order and returns the first whose request URI
        // equals uri. use closes the cursor even on that early return.
        downloadIndex.getDownloads(Download.STATE_COMPLETED).use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.download.request.uri == uri) {
                    return cursor.download.request.streamKeys
                }
            }
        }
        return emptyList()
    }
}
