/*
 * Opens a two-step track picker for an ExoPlayer: first a list of the track kinds present, then
 * the library's track dialog for the chosen renderer.
 */
package com.zenvizo.xtreamproiptv.player

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder
import com.reverse.streamplay.R

object TrackSelectionHelper {
    /**
     * Only video, audio and text renderers are offered; any other renderer type is filtered out.
     */
    private val trackKinds = mapOf(
        C.TRACK_TYPE_VIDEO to R.string.video,
        C.TRACK_TYPE_AUDIO to R.string.audio,
        C.TRACK_TYPE_TEXT to R.string.text
    )

    /**
     * Lists the kinds of track that the playing media has, then opens the track choice of the
     * chosen kind, "none" included. Does nothing while no tracks are known.
     */
    fun showTrackSelectionDialog(activity: Activity, trackSelector: DefaultTrackSelector?, player: SimpleExoPlayer?) {
        val trackInfo = trackSelector?.currentMappedTrackInfo ?: return
        // Keeps renderer indexes in ascending order, but only known kinds that have tracks. With
        // renderers video, audio, text and metadata and no subtitles loaded, this gives [0, 1], so
        // the titles are video and audio.
        val renderers = (0 until trackInfo.rendererCount).filter {
            trackInfo.getRendererType(it) in trackKinds && trackInfo.getTrackGroups(it).length > 0
        }
        if (renderers.isEmpty()) {
            return
        }
        val titles = renderers.map { activity.getString(trackKinds.getValue(trackInfo.getRendererType(it))) }
        AlertDialog.Builder(activity)
            .setTitle(R.string.tracks)
            .setItems(titles.toTypedArray()) { _, which ->
                TrackSelectionDialogBuilder(activity, titles[which], trackSelector, renderers[which])
                    .setShowDisableOption(true)
                    .build()
                    .show()
            }
            .show()
    }
}
