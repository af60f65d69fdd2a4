/*
 * Plays one media URI handed over by another app's intent in a full-screen ExoPlayer, with
 * optional DRM and a choice of adaptive or random track selection. onCreate sets up views and
 * handlers, then handleIntent picks the URI according to the intent action and calls playUrl or
 * initializePlayer, which builds the player and a media source matched to the inferred content
 * type. PlayerEventListener drives recovery: READY clears the retry count and applies any pending
 * seek, while live endings and most errors go through scheduleRetry, which rebuilds the player
 * after 3 seconds up to maxRetries times. releasePlayer stores the position, track choices and
 * resume state so that a rebuild or a restored instance can carry on. Media and remote keys are
 * turned into clicks on the controller's own play, pause, rewind and fast-forward buttons.
 */
package com.zenvizo.xtreamproiptv.player

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.data.AppPrefs
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.reverse.streamplay.R
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import com.zenvizo.xtreamproiptv.utils.MessageUtils
import com.zenvizo.xtreamproiptv.utils.UiUtils
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/**
 * Serves as its own click listener for the overlay buttons, as the PlaybackPreparer the PlayerView
 * calls when it needs the player prepared, and as the controller visibility listener that switches
 * the system bars and moves focus.
 */
class ExternalVideoPlayerActivity : AppCompatActivity(), View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {
    /**
     * Upper bound on retryCount in scheduleRetry. Because READY resets the count to 0, the limit
     * applies only to consecutive failures without a successful start in between.
     */
    private val maxRetries = 5
    /**
     * Index into resizeModes. onCreate loads it from AppPrefs, and cycleAspectRatio advances it
     * with wrap-around and stores it back.
     */
    private var aspectRatioIndex: Int = 0
    /**
     * The URI that is actually played. initializePlayer puts it in place of the intent data, so it
     * must be set before initializePlayer runs.
     */
    private var videoUri: Uri? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Holds the user's track choices across player rebuilds and saved instance state. It is copied
     * from the selector before release and in onSaveInstanceState, and applied to each new
     * selector.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * The last track groups that onTracksChanged reacted to. It is set back to null on every
     * build, so a new player reports unsupported audio or video again.
     */
    private var trackGroups: TrackGroupArray? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Runs the delayed rebuilds of scheduleRetry. onDestroy clears its queue.
     */
    private var retryHandler: Handler? = null
    private var retryCount: Int = 0
    private var streamData: StreamDataModel? = null
    private var overlayHandler: Handler? = null
    private var mainHandler: Handler? = null
    /**
     * When true, the next STATE_READY seeks to savedPosition and then clears this flag.
     * releasePlayer sets it, and restoring from saved state or a behind-live-window recovery
     * clears it.
     */
    private var seekPending: Boolean = true
    /**
     * Playback position in milliseconds, stored as an Int. releasePlayer and onPause capture it,
     * and the READY handler applies it while seekPending is set.
     */
    private var savedPosition: Int = 0


    // Main UI controls
    private var titleView: TextView? = null
    /**
     * Controller views looked up by id in onCreate. The rewind and fast-forward clicks reach
     * seekBy through onClick, and dispatchKeyEvent clicks them for media step and rewind keys.
     */
    private var rewButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var ffwdButton: ImageButton? = null
    private var prevButton: ImageButton? = null
    /**
     * Readable from outside but set only here. onCreate hides it, and the ENDED branch for
     * non-live content performs a click on it.
     */
    var nextButton: ImageButton? = null
        private set
    private var trackerButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    // Media source and factory

    private var resizeMode: Int = resizeModes[0]
    private var mediaSource: MediaSource? = null
    private var dataSourceFactory: DataSource.Factory? = null
    /**
     * Checked by scheduleRetry, by the delayed retry callback and by onPlayerError. While it is
     * true, no recovery is started.
     */
    private var stopped = false
    // These should be saved to the instance state.
    private var autoPlay = false
    /**
     * Together with resumePosition this is the point initializePlayer seeks to before prepare.
     * C.INDEX_UNSET means there is nothing to resume.
     */
    private var resumeWindow: Int = 0
    private var resumePosition: Long = 0
    private var playbackEnded = false
    /**
     * The single DRM instance this activity holds. buildDrmSessionManager releases any previous
     * one before it creates a new one.
     */
    private var mediaDrm: FrameworkMediaDrm? = null
    /**
     * Seek distance in milliseconds built up from repeated seekBy presses. It changes by 10000 per
     * press and is applied and reset to 0 when the overlay timer fires.
     */
    private var seekOffset: Int = 0

    // ===========================
    // Player
    // ===========================
    private fun initializePlayer() {
        // Does nothing when a player already exists, so any caller that wants a fresh player must
        // call releasePlayer first, as the retry and error paths do.
        if (player == null) {
            val intent = intent
            // The array starts with the intent data, but that slot is immediately replaced by
            // videoUri. A null videoUri here fails the !! in the cleartext check.
            val uris = arrayOf<Uri?>(intent.data)
            uris[0] = videoUri
            // If the URI is plain HTTP and the app's network configuration forbids cleartext
            // traffic, a message is shown and no player is built.
            if (!Util.checkCleartextTrafficPermitted(*uris.map { MediaItem.fromUri(it!!) }.toTypedArray())) {
                MessageUtils.showMessage(getString(R.string.error_cleartext_not_permitted))
                return
            }
            // If a storage permission request was started, this returns with player still null, and
            // onRequestPermissionsResult builds it once the permission is granted.
            if (Util.maybeRequestReadExternalStoragePermission(this, *uris)) {
                return
            }

            var drmSessionManager: DefaultDrmSessionManager? = null
            // DRM setup runs only when one of the scheme extras is present. If no session manager
            // comes out of it, the activity shows errorStringId and finishes.
            if (intent.hasExtra("drm_scheme") || intent.hasExtra("drm_scheme_uuid")) {
                val drmLicenseUrl = intent.getStringExtra("drm_license_url")
                val keyRequestPropertiesArray = intent.getStringArrayExtra("drm_key_request_properties")
                val multiSession = intent.getBooleanExtra("drm_multi_session", false)
                // The final message depends on how far setup got. Below API 18 it is "not
                // supported". If the scheme string does not map to a UUID, it stays "unsupported
                // scheme". If an UnsupportedDrmException is thrown for any other reason, it
                // becomes "unknown".
                var errorStringId = R.string.error_drm_unsupported_scheme
                if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    errorStringId = R.string.error_drm_not_supported
                } else {
                    try {
                        // When both extras are present, "drm_scheme" takes precedence over
                        // "drm_scheme_uuid".
                        val drmSchemeExtra = if (intent.hasExtra("drm_scheme")) "drm_scheme" else "drm_scheme_uuid"
                        val drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra))
                        if (drmSchemeUuid != null) {
                            // A missing license URL is passed on as an empty string. The message
                            // id is switched to "unknown" only after a manager has been built, and
                            // in that case the check below never shows it.
                            drmSessionManager = buildDrmSessionManager(drmSchemeUuid, drmLicenseUrl ?: "", keyRequestPropertiesArray, multiSession)
                            errorStringId = R.string.error_drm_unknown
                        }
                    } catch (e: UnsupportedDrmException) {
                        if (e.reason != UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            errorStringId = R.string.error_drm_unknown
                        }
                    }
                }
                if (drmSessionManager == null) {
                    MessageUtils.showMessage(getString(errorStringId))
                    finish()
                    return
                }
            }

            val trackSelectionFactory: ExoTrackSelection.Factory
            // If the extra is absent or "default", adaptive selection is used. If it is "random",
            // random selection is used. Any other value ends the activity with an error message.
            val abrAlgorithm = intent.getStringExtra("abr_algorithm")
            if (abrAlgorithm == null || "default" == abrAlgorithm) {
                trackSelectionFactory = AdaptiveTrackSelection.Factory()
            } else if ("random" == abrAlgorithm) {
                trackSelectionFactory = RandomTrackSelection.Factory()
            } else {
                MessageUtils.showMessage(getString(R.string.error_unrecognized_abr_algorithm))
                finish()
                return
            }

            // PREFER mode selects extension renderers, such as an FFmpeg audio decoder, over the
            // platform decoders when both can handle a track.
            val renderersFactory = DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            // Reapplies the track choices saved before the previous release, or the defaults built
            // in onCreate.
            trackSelector?.setParameters(trackSelectorParameters)
            trackGroups = null

            player = SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector!!).build()
            player?.addListener(PlayerEventListener())
            // Playback always starts as soon as the player is ready, whatever value autoPlay was
            // restored with.
            player?.setPlayWhenReady(true)
            player?.addAnalyticsListener(EventLogger(trackSelector))

            findViewById<PlayerView>(R.id.playerView)?.setPlayer(player)
            // When the view needs the player prepared, it calls preparePlayback, which leads back
            // into initializePlayer.
            findViewById<PlayerView>(R.id.playerView)?.setPlaybackPreparer(this)

            val mediaSources: Array<MediaSource?> = arrayOfNulls(1)
            for (i in 0 until 1) {
                // An empty override extension makes Util.inferContentType derive the stream type
                // from the URI itself.
                mediaSources[i] = buildMediaSource(uris[i], "", drmSessionManager)
            }
            mediaSource = mediaSources[0]

            // Example: after resetPlaybackState, resumeWindow is C.INDEX_UNSET, so no seek happens
            // and prepare is told to reset the position. With a restored window, the seek is kept
            // because resetPosition is false.
            val haveResumePosition = resumeWindow != C.INDEX_UNSET
            if (haveResumePosition) {
                player?.seekTo(resumeWindow, resumePosition)
            }

            player?.prepare(mediaSource, !haveResumePosition, false)
        }
    }

    /**
     * This does not pause directly. If the controller is showing, it only hides it. Otherwise it
     * shows the controller and clicks the controller's pause button.
     */
    private fun pausePlayback() {
        try
        {
            if (player != null) {
                if(findViewById<PlayerView>(R.id.playerView) != null && findViewById<PlayerView>(R.id.playerView).isControllerVisible)
                {
                    findViewById<PlayerView>(R.id.playerView)?.hideController()
                }
                else
                {
                    findViewById<PlayerView>(R.id.playerView)?.showController()
                    findViewById<View>(R.id.exo_pause).requestFocus()
                    findViewById<View>(R.id.exo_pause).performClick()
                }
            }
        }catch(e : Exception)
        {
            e?.printStackTrace()
        }
    }

   /**
    * Mirrors pausePlayback for the play button. A visible controller is only hidden, and playback
    * is not started.
    */
   private fun startPlayback() {
        try
        {
            if (player != null ) {
                if(findViewById<PlayerView>(R.id.playerView).isControllerVisible)
                {
                    findViewById<PlayerView>(R.id.playerView)?.hideController()
                }
                else
                {
                    findViewById<PlayerView>(R.id.playerView)?.showController()
                    findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    findViewById<ImageButton>(R.id.exo_play).performClick()
                }
            }
        }catch(e : Exception)
        {
            e?.printStackTrace()
        }
    }

    /**
     * The order of steps matters. The current position goes into savedPosition with seekPending
     * set, so the next READY returns there. seekTo(0) runs before updateResumeState, so the resume
     * point recorded is the start of the window, and the real position travels only through
     * savedPosition. Both save calls read the player and selector, so they must run before these
     * are released and set to null.
     */
    private fun releasePlayer() {
        val player = this.player
        if (player != null) {
            savedPosition = player.currentPosition.toInt()
            seekPending = true
            player.seekTo(0)
            saveTrackSelectorParameters()
            updateResumeState()
            player.release()
            this.player = null
            mediaSource = null
            trackSelector = null
        }
        // Runs even when no player exists, so a DRM instance left by a failed setup is still
        // released.
        releaseDrmSession()
    }

    private fun releaseDrmSession() {
        if (mediaDrm != null) {
            mediaDrm!!.release()
            mediaDrm = null
        }
    }

    // ===========================
    // Retry / Recovery
    // ===========================

    private fun scheduleRetry() {
        // Example: with maxRetries 5, the first five consecutive failures each schedule a rebuild
        // after 3000 ms, shown as "(1/5 )" up to "(5/5 )". The sixth failure shows the status
        // message, releases the player and hides the spinner for good.
        if (retryCount >= maxRetries){
            showStatusMessage(getString(R.string.playback_error_message))
            releasePlayer()
            findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
        }
        else if (!stopped) {
            retryHandler?.postDelayed({
                // Stopped state is checked again because it may have changed during the 3-second
                // delay.
                if (!isStopped()) {
                    setRetryCount(getRetryCount() + 1)
                    MessageUtils.showMessage(getString(R.string.play_back_error) + " (" + getRetryCount() + "/" + maxRetries + " )")
                    releasePlayer()
                    initializePlayer()
                }
            }, 3000)
        }
    }

    // ===========================
    // Controls / UI Overlays
    // ===========================
    private fun seekBy(forward: Boolean) {
        try {
            // Presses made while no player exists are ignored and leave seekOffset unchanged.
            val p = player ?: return
            // Clearing the pending callback on each press restarts the one-second timer, so rapid
            // presses add up. Example: three forward presses within a second show "+30s" and make
            // one seek 30000 ms ahead, one second after the last press.
            overlayHandler!!.let { handler ->
                handler.removeCallbacksAndMessages(null)
                seekOffset += if (forward) 10000 else -10000
                val overlay = findViewById<TextView>(R.id.tv_seek_overlay)
                // A negative offset keeps its minus sign from the division, so two rewinds show
                // "-20s". An offset of 0 shows "0s".
                overlay?.text = if (seekOffset > 0) "+${seekOffset / 1000}s" else "${seekOffset / 1000}s"
                val container = findViewById<LinearLayout>(R.id.ll_seek_overlay)
                container?.visibility = View.VISIBLE
                // Applies the accumulated offset once the user stops pressing seek
                overlayHandler!!.postDelayed({
                    findViewById<LinearLayout>(R.id.ll_seek_overlay)?.visibility = View.GONE
                    // The offset is added to the position at the moment the timer fires, not the
                    // position when the key was first pressed.
                    p.seekTo(p.currentPosition + seekOffset)
                    seekOffset = 0
                }, 1000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setTitleText(title: String) {
        titleView?.text = title
    }

    private fun showUnsupportedFileError() {
        MessageUtils.showMessage("file not supported")
        // After showing the message, the back action leaves this activity.
        onBackPressed()
    }

    private fun showStatusMessage(message: String) {
        // Used when retries run out, so the message stays on screen after the player has been
        // released.
        findViewById<LinearLayout>(R.id.app_video_status)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.app_video_status_text)?.text = message
    }

    private fun showSystemUi() {
        try {
            if (findViewById<PlayerView>(R.id.playerView) != null) {
                findViewById<PlayerView>(R.id.playerView)?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ===========================
    // Aspect Ratio / Playback Controls
    // ===========================
    private fun cycleAspectRatio(): Int {
        // Example: from index 4 (ZOOM), (4 + 1) % 5 gives 0, which is FIT. The index and mode
        // change even without a player view, but the label, the saved preference and the overlay
        // are updated only when the view exists.
        aspectRatioIndex = (aspectRatioIndex + 1) % resizeModes.size
        resizeMode = resizeModes[aspectRatioIndex]
        if (findViewById<PlayerView>(R.id.playerView) != null) {
            val container = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val label = findViewById<TextView>(R.id.app_aspect_ratio_text)
            findViewById<PlayerView>(R.id.playerView)?.setResizeMode(resizeMode)
            // These label ids follow the order of resizeModes. Any index outside 0 to 4 leaves the
            // label unchanged.
            val name = when (aspectRatioIndex) {
                0 -> R.string.exo_fit
                1 -> R.string.exo_fixed_width
                2 -> R.string.exo_fixed_height
                3 -> R.string.exo_fill
                4 -> R.string.exo_zoom
                else -> null
            }
            name?.let { label.text = getString(it) }
            AppPrefs.setAspectRatioIndex(aspectRatioIndex)
            container?.visibility = View.VISIBLE

            // Clearing mainHandler first restarts the 3-second hide timer on every press, so the
            // overlay stays up while the user keeps cycling.
            val handler = mainHandler!!
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ container?.visibility = View.GONE }, 3000)
        }
        return resizeMode;
    }

    /**
     * Like pausePlayback, a visible controller is only hidden. Otherwise the controller is shown
     * and the button that reverses the current playWhenReady is clicked, so a playing stream
     * pauses and a paused one plays.
     */
    private fun togglePlayPause() {
        try
        {
            val player = player
            if (player != null) {
                if(findViewById<PlayerView>(R.id.playerView).isControllerVisible)
                {
                    findViewById<PlayerView>(R.id.playerView)?.hideController()
                }
                else
                {
                    findViewById<PlayerView>(R.id.playerView).showController()
                    if (player.playWhenReady) {
                        findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                        findViewById<ImageButton>(R.id.exo_pause).performClick()
                    } else {
                        findViewById<ImageButton>(R.id.exo_play).requestFocus()
                        findViewById<ImageButton>(R.id.exo_play).performClick()
                    }
                }
            }
        }catch(e : Exception)
        {
            e?.printStackTrace()
        }
    }

    // ===========================
    // State Management
    // ===========================
    private fun updateResumeState() {
        // Records where playback stands. A negative content position, such as an unknown one, is
        // stored as 0.
        player?.let {
            autoPlay = it.playWhenReady
            resumeWindow = it.currentWindowIndex
            resumePosition = it.contentPosition.coerceAtLeast(0)
        }
    }

    private fun saveTrackSelectorParameters() {
        trackSelector?.let { trackSelectorParameters = it.parameters }
    }

    // ===========================
    // MediaSource / DRM Helpers
    // ===========================
    private fun buildDataSourceFactory(): DataSource.Factory = PlayerApplication.getInstance(this).buildDataSourceFactory()

    /**
     * The key request properties are a flat array of name and value pairs. Example: a size of 4
     * gives i = 0 and 2, so the pairs (0,1) and (2,3) are set. With a size of 5, the last unpaired
     * entry is skipped. An unsupported scheme makes FrameworkMediaDrm.newInstance throw, and
     * initializePlayer catches that.
     */
    @Throws(UnsupportedDrmException::class)
    private fun buildDrmSessionManager(uuid: UUID, drmLicenseUrl: String, keyRequestPropertiesArray: Array<String>?, multiSession: Boolean): DefaultDrmSessionManager {
        val httpDataSourceFactory = PlayerApplication.getInstance(this).buildHttpDataSourceFactory()
        val drmCallback = HttpMediaDrmCallback(drmLicenseUrl, httpDataSourceFactory)
        if (keyRequestPropertiesArray != null) {
            for (i in 0 until keyRequestPropertiesArray.size - 1 step 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray.get(i), keyRequestPropertiesArray.get(i + 1))
            }
        }
        releaseDrmSession()
        val mediaDrm = FrameworkMediaDrm.newInstance(uuid)
        this.mediaDrm = mediaDrm
        return DefaultDrmSessionManager(uuid, mediaDrm, drmCallback, null, multiSession)
    }

    /**
     * Chooses the source type from the inferred content type. The DASH, SmoothStreaming and HLS
     * parsers are wrapped so that manifests keep only the stream keys the download tracker reports
     * for this URI. Everything in TYPE_OTHER is played as a progressive file. All branches use the
     * factory built in onCreate.
     */
    private fun buildMediaSource(uri: Uri?, overrideExtension: String?, drm: DefaultDrmSessionManager?): MediaSource {
        @C.ContentType val type = Util.inferContentType(uri, overrideExtension)
        return when (type) {
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory)
                .setManifestParser(FilteringManifestParser(DashManifestParser(), getOfflineStreamKeys(uri)))
                .setDrmSessionManager(drm).createMediaSource(uri)
            C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory)
                .setManifestParser(FilteringManifestParser(SsManifestParser(), getOfflineStreamKeys(uri)))
                .setDrmSessionManager(drm).createMediaSource(uri)
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory)
                .setPlaylistParserFactory(FilteringHlsPlaylistParserFactory(DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri)))
                .setDrmSessionManager(drm).createMediaSource(uri)
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm).createMediaSource(uri)
            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    /**
     * With the window set to C.INDEX_UNSET, initializePlayer skips its seek and lets prepare start
     * from the default position.
     */
    private fun resetPlaybackState() {
        autoPlay = true
        resumeWindow = C.INDEX_UNSET
        resumePosition = C.TIME_UNSET
    }

    /**
     * An empty list leaves the manifests unfiltered, so every track is offered.
     */
    private fun getOfflineStreamKeys(uri: Uri?): List<StreamKey> =
        PlayerApplication.getInstance(this).downloadTracker.getOfflineStreamKeys(uri)

    private fun hideSystemUi() {
        try {
            if (findViewById<PlayerView>(R.id.playerView) != null) {
                findViewById<PlayerView>(R.id.playerView)?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ===========================
    // Intent / External URL Handling
    // ===========================

    private fun handleIntent() {
        // Both an action and a MIME type are required. An intent that has a data URI but no type
        // is rejected with the unsupported-file message.
        val intent = intent
        val action = intent.action
        val type = getIntent().type

        if (type != null && action != null) {
            when (action) {
                Intent.ACTION_VIEW -> {
                    val url = getIntent().dataString
                    if (!url.isNullOrEmpty()) {
                        // The title is the text after the last '/'. A URL ending in /movie.mp4
                        // gives "movie.mp4". Without any slash, indexOfLast returns -1, the index
                        // becomes 0, and the whole string is used.
                        val slashIndex = (url.indexOfLast { it == '/' }) + 1
                        val title = url.substring(slashIndex)
                        setTitleText(title)
                        playUrl(url)
                    } else {
                        showUnsupportedFileError()
                    }
                }

                "timeshift" -> {
                    // For the "timeshift" action, the stream address comes from the "url" extra
                    // rather than the intent data.
                    val url = getIntent()?.extras?.getString("url")
                    if (!url.isNullOrEmpty()) {
                        playUrl(url)
                    } else {
                        showUnsupportedFileError()
                    }
                }

                Intent.ACTION_SEND_MULTIPLE -> {
                }

                Intent.ACTION_SEND -> {
                    val uri = if ("video/*" == type || "audio/*" == type) getIntent().getParcelableExtra<Uri>(Intent.EXTRA_STREAM) else null
                    if (uri != null) {
                        videoUri = uri
                        retryCount = 0
                        initializePlayer()
                    } else {
                        showUnsupportedFileError()
                    }
                }

                else -> {
                    showUnsupportedFileError()
                }
            }
        } else
            showUnsupportedFileError()
    }

    /**
     * Resets the retry budget so each new address gets the full maxRetries attempts.
     */
    fun playUrl(url: String) {
        videoUri = Uri.parse(url)
        retryCount = 0
        initializePlayer()
    }

    /**
     * Used by the delayed retry callback to count attempts and by the READY handler to reset the
     * count.
     */
    fun setRetryCount(count: Int) {
        this.retryCount = count
    }

    public fun getRetryCount(): Int {
        return retryCount
    }

    public fun isStopped(): Boolean {
        return stopped
    }

    // ===========================
    // Overridden Methods
    // ===========================

    public override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Media keys (play, pause, play/pause, stop) drive playback directly
        val keyCode = event!!.keyCode
        // The checks below split between the two actions. The centre and enter branch reacts only
        // to key-up, while fast-forward and rewind react only to key-down.
        val down = event.action == KeyEvent.ACTION_DOWN

        // These checks do not look at the action, so they run for key-down and key-up alike: of a
        // press's two calls, one hides a showing controller and the other shows it and acts. The
        // event is consumed here, so neither the player view nor onKeyUp acts on it again.
        if (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePlayPause()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            pausePlayback()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            startPlayback()
            return true
        }

        try
        {
            if (player != null) {
                // Centre / enter release while the controller is hidden shows the controller and is consumed
                if (!findViewById<PlayerView>(R.id.playerView).isControllerVisible && !down && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Of the two focus requests, only a button that is currently shown can take
                    // focus. When both can, the second request, for play, wins.
                    if (player != null &&  !findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                        findViewById<PlayerView>(R.id.playerView).showController()
                        findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                        findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    }
                    return true
                }

                // Acting only on key-down makes one press one 10-second step. Auto-repeat sends
                // more key-down events, so holding the key keeps adding to seekOffset.
                if (down) {
                    if ((keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD) || (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                        ffwdButton?.performClick()
                        return true
                    } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD) || (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)) {
                        rewButton?.performClick()
                        return true
                    }
                }
            }
        }catch(e : Exception)
        {
            e?.printStackTrace()
        }
        // All other keys go to the default dispatch, so D-pad navigation and the PlayerView's own
        // key handling still work.
        return super.dispatchKeyEvent(event)
    }

    /**
     * This has no effect while a player exists, because initializePlayer returns early.
     */
    override fun preparePlayback() {
        initializePlayer()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, and the request code is not. A grant rebuilds
        // the player from the videoUri that was already set.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            initializePlayer()
        }
    }

    /**
     * The value returned by cycleAspectRatio is not used here.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_aspect_ratio -> cycleAspectRatio()
            R.id.btn_player_tracker -> TrackSelectionHelper.showTrackSelectionDialog(this, trackSelector, player)
            R.id.exo_ffwdd -> seekBy(true)
            R.id.exo_reww -> seekBy(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen window flag is set before the content view is inflated.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)
        // The data source factory must exist before handleIntent, because buildMediaSource passes
        // it to every media source factory.
        dataSourceFactory = buildDataSourceFactory()
        // The shared cookieManager is installed as the process-wide default. The identity check
        // avoids installing it again on later launches.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }
        aspectRatioIndex = AppPrefs.getAspectRatioIndex()
        resizeMode = resizeModes[aspectRatioIndex]
        findViewById<PlayerView>(R.id.playerView)?.setResizeMode(resizeMode)
        findViewById<PlayerView>(R.id.playerView)?.setControllerVisibilityListener(this)
        findViewById<PlayerView>(R.id.playerView)?.requestFocus()
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters")
            autoPlay = savedInstanceState.getBoolean("auto_play")
            resumeWindow = savedInstanceState.getInt("window")
            resumePosition = savedInstanceState.getLong("position")
            // initializePlayer seeks to the restored point, so the first READY must not seek to 0.
            seekPending = false
        } else {
            // On a fresh launch, seekPending stays true and savedPosition is 0, so the first READY
            // seeks to the start.
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetPlaybackState()
        }

        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        prevButton = findViewById(R.id.exo_prevv)
        rewButton = findViewById(R.id.exo_reww)
        ffwdButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView = findViewById(R.id.exo_title)
        trackerButton = findViewById(R.id.btn_player_tracker)
        trackerButton?.setOnClickListener(this)


        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)
        prevButton?.setOnClickListener(this)
        rewButton?.setOnClickListener(this)
        ffwdButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)

        nextButton?.setVisibility(View.GONE)
        prevButton?.setVisibility(View.GONE)
        rewButton?.setVisibility(View.VISIBLE)
        ffwdButton?.setVisibility(View.VISIBLE)
        // The handlers are created on the main thread in onCreate, so their callbacks run on the
        // main thread and can touch views.
        overlayHandler = Handler()
        mainHandler = Handler()
        retryHandler = Handler()

        // This comes last because it may start playback, which relies on the views, listeners and
        // handlers set up above.
        handleIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        savedPosition = 0
        releasePlayer()
        // Clearing the retry queue stops a rebuild that was scheduled before destruction from
        // running afterwards.
        retryHandler?.removeCallbacksAndMessages(null)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // These are the same key codes as in dispatchKeyEvent, which consumes them before they get
        // here. Here they are consumed too, and every other key goes to super.
        if (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePlayPause()
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            pausePlayback()
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            startPlayback()
        } else {
            return super.onKeyUp(keyCode, event)
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        pausePlayback()
        player?.let {
            // pausePlayback only hides a visible controller, so playback is paused here as well.
            it.playWhenReady = false
            // The player is kept during pause. Only its position is recorded, converted to Int.
            savedPosition = UiUtils.longToInt(it.currentPosition)
        }
    }

    override fun onResume() {
        super.onResume()
        if (findViewById<PlayerView>(R.id.playerView) != null) {
            // Shows the controller but does not restart playback, because onPause turned off
            // playWhenReady. The user resumes with play.
            findViewById<PlayerView>(R.id.playerView)?.showController()
        }
    }

    /**
     * The keys written here are the same ones onCreate reads when it restores state.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackSelectorParameters()
        updateResumeState()
        outState.putParcelable("track_selector_parameters", trackSelectorParameters)
        outState.putBoolean("auto_play", autoPlay)
        outState.putInt("window", resumeWindow)
        outState.putLong("position", resumePosition)
    }

    /**
     * When the controller appears, the system bars come back and focus goes to whichever of pause
     * or play is visible, so a D-pad centre press acts on it. When the controller hides, the view
     * returns to immersive fullscreen.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()
            if (pauseButton != null && pauseButton?.visibility == View.VISIBLE) {
                pauseButton?.isFocusable = true
                pauseButton?.requestFocus()
                pauseButton?.requestFocusFromTouch()
            } else {
                playButton?.isFocusable = true
                playButton?.requestFocus()
                playButton?.requestFocusFromTouch()
            }
        } else {
            hideSystemUi()
        }
    }

    // EventListener implementation

    private inner class PlayerEventListener : Player.EventListener {

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            // The identity comparison means the warnings appear once per new track group array,
            // not on every selection change.
            if (trackGroups !== this@ExternalVideoPlayerActivity.trackGroups) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS)
                    {
                        MessageUtils.showMessage(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS)
                    {
                        MessageUtils.showMessage(getString(R.string.error_unsupported_audio))
                    }
                }
                this@ExternalVideoPlayerActivity.trackGroups = trackGroups
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // This callback reports both the playWhenReady flag and the state. Only the state is
            // used to choose a branch.
            if (playbackState == Player.STATE_BUFFERING) {
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            } else if (playbackState == Player.STATE_READY) {
                // Reaching READY counts as a successful start, so the retry limit counts only
                // failures in a row.
                setRetryCount(0)

                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                try {
                    // This applies savedPosition once per rebuild. seekPending starts true with
                    // savedPosition 0, so the first READY after a fresh launch seeks to 0.
                    if (player != null && seekPending) {
                        seekPending = false
                        player?.seekTo(savedPosition.toLong())
                    }
                }catch(e : Exception)
                {
                    e?.printStackTrace()
                }
            } else if (playbackState == Player.STATE_ENDED) {
                // An ending is treated as a failure, and retried, when the stream type is "live"
                // or the player reports the current window as live. Any other content is marked as
                // ended and the next button is clicked.
                if (streamData?.streamType == "live" || player?.isCurrentWindowLive == true) {
                    updateResumeState()
                    scheduleRetry()
                } else {
                    playbackEnded = true
                    updateResumeState()
                    this@ExternalVideoPlayerActivity.nextButton?.performClick()
                }
            }
        }

        override fun onPositionDiscontinuity(reason: Int) {
            // Resume state is recorded only for discontinuities that happen while the player holds
            // an error.
            if (player != null && player?.playerError != null) {
                updateResumeState()
            }
        }

        override fun onPlayerError(e: ExoPlaybackException) {
            if (!isStopped()) {
                if (isBehindLiveWindow(e)) {
                    // The failed player is released first, else initializePlayer keeps it, and
                    // the new one starts at the live default position.
                    releasePlayer()
                    // releasePlayer has just set seekPending with the old position. Clearing it
                    // stops the first READY from jumping back behind the live window.
                    seekPending = false
                    resetPlaybackState()
                    initializePlayer()
                } else if(e.toString().contains("com.google.android.exoplayer2.ext.ffmpeg.FfmpegDecoderException"))
                {
                    MessageUtils.showMessage("Audio track issue found. Please change the audio track to none.")
                    releasePlayer()
                    initializePlayer()
                }else {
                    // All other errors record the resume point and go through the counted, delayed
                    // retry.
                    updateResumeState()
                    scheduleRetry()
                }
            }
        }
    }

    /**
     * Holds state shared by every instance: the resize mode table and one cookie manager.
     */
    companion object Companion {

        /**
         * The order here fixes the meaning of aspectRatioIndex 0 to 4 and the labels chosen in
         * cycleAspectRatio.
         */
        private val resizeModes = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )
        /**
         * The policy set in init makes this manager accept cookies only from the server that set
         * them. onCreate installs it as the default handler.
         */
        private val cookieManager: CookieManager = CookieManager()

        init {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }

        /**
         * Only source errors are examined, and their cause chain is walked to the end. Example: a
         * source error whose cause's cause is a BehindLiveWindowException returns true, while a
         * renderer error returns false straight away.
         */
        private fun isBehindLiveWindow(e: ExoPlaybackException): Boolean {
            if (e.type != ExoPlaybackException.TYPE_SOURCE) {
                return false
            }

            var cause: Throwable? = e.sourceException
            while (cause != null) {
                if (cause is BehindLiveWindowException) {
                    return true
                }
                cause = cause.cause
            }

            return false
        }
    }
}
