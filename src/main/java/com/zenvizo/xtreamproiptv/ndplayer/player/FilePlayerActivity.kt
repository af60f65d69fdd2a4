/*
 * Plays a local audio or video file taken from the shared list in AudioFileStore or
 * VideoFileStore, and lets the user step through that list with previous and next buttons that
 * wrap at both ends. Control runs from onCreate to loadIntentExtras, then startFromFileId and
 * playCurrentItem, which sets orientation or backdrop art, may ask whether to resume, and calls
 * preparePlayer to build the ExoPlayer instance, track selector, optional DRM session and media
 * source. preparePlayer does nothing while player is non-null, so releasePlayer must run before
 * another item can start. For video, releasePlayer stores the position in
 * ContinueWatchingDatabase, the first ready state seeks to resumePosition, and the ended state
 * deletes the saved row and clicks next.
 */
package com.zenvizo.xtreamproiptv.ndplayer.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.data.AppPrefs
import app.interfaces.listeners.ItemSelectListener
import app.iptv.core.common.data.ContinueWatchingDatabase
import app.iptv.core.common.utils.DialogUtils
import app.iptv.core.common.utils.media.AudioFileStore
import app.iptv.core.common.utils.media.VideoFileStore

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.MediaTypeHolder
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.reverse.streamplay.R
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.player.PlayerApplication
import com.zenvizo.xtreamproiptv.player.TrackSelectionHelper
import com.zenvizo.xtreamproiptv.utils.MessageUtils

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/**
 * Full-screen player screen that is its own click listener for the custom buttons, the
 * PlaybackPreparer the PlayerView calls to prepare playback, and the controller visibility
 * listener that toggles system bars and button focus.
 */
@Suppress("DEPRECATION")
class FilePlayerActivity : AppCompatActivity(), View.OnClickListener, PlaybackPreparer,
    PlayerControlView.VisibilityListener {

    /**
     * Only the exact value "type_video" turns on orientation probing, pausing in onPause and
     * continue-watching records; any other value takes the backdrop-art path in playCurrentItem.
     */
    private var mediaType = "type_video"
    private var dataSourceFactory: DataSource.Factory? = null
    private var player: SimpleExoPlayer? = null
    private var dbHelper: ContinueWatchingDatabase? = null
    /**
     * The list being played; currentIndex must stay inside it, and the previous and next buttons
     * wrap around its ends.
     */
    private var fileList: List<FileModel>? = null
    private var currentIndex = 0
    private var mediaSource: MediaSource? = null
    private var drmSession: FrameworkMediaDrm? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var trackParameters: DefaultTrackSelector.Parameters? = null
    private var trackGroups: TrackGroupArray? = null
    private var autoPlay = false
    /**
     * windowIndex and contentPosition are the start position preparePlayer seeks to; they are
     * saved across recreation and refreshed by capturePlayerState.
     */
    private var windowIndex = 0
    private var contentPosition: Long = 0
    /**
     * Milliseconds to seek to on the first STATE_READY while autoPlayPending is true; 0 starts
     * from the beginning.
     */
    private var resumePosition: Long = 0
    /**
     * Key for ContinueWatchingDatabase rows and the value written by AppPrefs.setLastFileId.
     */
    private var currentFileId = "0"
    private var currentFile: FileModel? = null
    /**
     * Index into RESIZE_MODES, kept in 0..4 by cycleAspectRatio and persisted through AppPrefs.
     */
    private var aspectMode = 0
    private var resizeMode = RESIZE_MODES[0]

    private var callbackHandler: Handler? = null
    /**
     * One-shot flag: while true, the next STATE_READY seeks to resumePosition and clears it;
     * releasePlayer and the resume dialog set it back to true.
     */
    private var autoPlayPending = true
    /**
     * Set on STATE_ENDED so the releasePlayer run by the automatic next click skips saving a
     * position for a finished video; playCurrentItem clears it.
     */
    private var playbackEnded = false

    private var playerView: PlayerView? = null
    private var progressBar: ProgressBar? = null

    private var nextButton: ImageButton? = null
    private var previousButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var trackButton: ImageButton? = null
    private var titleView: TextView? = null

    private var context : Context? = null
    private var contentUri: Uri? = null

    private var seekHandler: Handler? = null
    /**
     * Seek amount in milliseconds built up by rewind and fast-forward presses, applied and reset
     * by seekHandler after a one-second pause.
     */
    private var seekOffset = 0
    private var seekOverlayText: TextView? = null
    private var seekOverlayLayout: LinearLayout? = null

    companion object {
        /**
         * The order here matches the labels in cycleAspectRatio (0 fit up to 4 zoom); onCreate
         * indexes this array with the value from AppPrefs, so that value must lie in 0..4.
         */
        private val RESIZE_MODES =
            intArrayOf(
                AspectRatioFrameLayout.RESIZE_MODE_FIT,
                AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
                AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
                AspectRatioFrameLayout.RESIZE_MODE_FILL,
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            )
        /**
         * Shared by every instance and installed as the process-wide CookieHandler in onCreate;
         * ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
         * them.
         */
        private val cookieManager = CookieManager().apply {
            setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode when the controller hides; the
     * three flags are OR-ed together, and any exception is only logged.
     */
    private fun hideSystemUi() {
        try {
            playerView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
                .or(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Backs out when the intent has no FileModel under "model". A model with a null type is played
     * as video from VideoFileStore; only "type_audio" picks AudioFileStore. The type is handed to
     * MediaTypeHolder before playback starts.
     */
    private fun loadIntentExtras() {
        val intent: Intent = intent

        val fileModel: FileModel? = intent.getParcelableExtra("model")
        currentFile = fileModel
        fileModel?.let {

            currentFileId = it.id

            mediaType = it.type ?: "type_video"

            MediaTypeHolder.getInstance().setMediaType(mediaType)

            fileList = if (it.type == "type_audio") {
                AudioFileStore.getInstance()?.fileList
            } else {
                VideoFileStore.getInstance()?.fileList
            }

            startFromFileId(currentFileId)

        } ?:  run {
            onBackPressed()
        }
    }

    /**
     * Backs out when the selected store has no list or an empty one; otherwise it starts at the
     * item's index, which is 0 when the id is not in the list.
     */
    private fun startFromFileId(fileId: String) {
        val files = fileList
        if (files.isNullOrEmpty()) {
            onBackPressed()
            return
        }

        currentIndex = indexOfFileId(fileId)
        playCurrentItem()
    }

    /**
     * Loads files[currentIndex] into currentFile, currentFileId and the title, then either locks
     * orientation from the video frame size or shows embedded art. Any exception on this path,
     * including a failed probe or a null file for Uri.fromFile, shows the playback error message
     * and leaves no player prepared.
     */
    private fun playCurrentItem() {
        playbackEnded = false
        val files = fileList
        if (files.isNullOrEmpty()) {
            return
        }

        try {
            val item = files[currentIndex]
            currentFile = item
            currentFileId = item.id
            val title = item.title
            val path = item.path.orEmpty()
            setTitleText(title)
            if (mediaType == "type_video") {
                // A synchronous prepare is used only to read the frame size. If the path is
                // unreadable it throws, and the catch below reports it and skips this item.
                val mediaPlayer = MediaPlayer().apply {
                    setDataSource(path)
                    prepare()
                }
                // A 1080x1920 frame (height above width) locks portrait; square or wider frames
                // use sensor landscape.
                val orientation = if (mediaPlayer.videoHeight > mediaPlayer.videoWidth) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                mediaPlayer.release()
                requestedOrientation = orientation
            } else {
                loadBackdropArt(path)
            }

            // preparePlayer reads contentUri, so it has to be set before either preparePlayer call
            // below.
            contentUri = Uri.fromFile(currentFile?.file)

            // A video with a saved row asks first: choice 1 restarts at 0, choice 2 resumes at the
            // stored position and choice 3 leaves. preparePlayer waits for that answer, so the
            // early return skips the direct call below.
            if (mediaType == "type_video" && dbHelper!!.isFileSaved(currentFileId)) {
                playerView?.hideController()
                DialogUtils.showResumeDialog(
                    this,
                    title,
                    object : ItemSelectListener {
                        override fun onItemSelected(position: Int) {
                            when (position) {
                                1 -> {
                                    autoPlayPending = true
                                    resumePosition = 0
                                    preparePlayer()
                                }

                                2 -> {
                                    if (dbHelper == null) {
                                        dbHelper = ContinueWatchingDatabase(this@FilePlayerActivity)
                                    }
                                    autoPlayPending = true
                                    resumePosition = dbHelper!!.getPosition(currentFileId)
                                    preparePlayer()
                                }

                                3 -> onBackPressed()
                            }
                        }
                    }
                )
                return
            }

            preparePlayer()
        } catch (e: Exception) {
            e.printStackTrace()
            MessageUtils.showMessage(getString(R.string.playback_error_message))
        }
    }

    /**
     * Linear, case-insensitive match on id that returns the first hit; a null list or an id with
     * no match yields 0, so playback starts at the head of the list.
     */
    private fun indexOfFileId(fileId: String): Int {
        val files = fileList ?: return 0
        for (index in files.indices) {
            if (files[index].id.equals(fileId, ignoreCase = true)) {
                return index
            }
        }
        return 0
    }

    /**
     * The last index wraps to 0: with 3 files, index 2 becomes 0 and index 1 becomes 2. fileList
     * must be non-null here.
     */
    private fun moveToNextIndex() {
        currentIndex = if (currentIndex == fileList!!.size - 1) {
            0
        } else {
            currentIndex + 1
        }
    }

    /**
     * Index 0 wraps to the last index: with 3 files, 0 becomes 2 and 2 becomes 1.
     */
    private fun moveToPreviousIndex() {
        currentIndex = when {
            currentIndex == 0 -> fileList!!.size - 1
            currentIndex - 1 == fileList!!.size - 1 -> 0
            else -> currentIndex - 1
        }
    }

    /**
     * MENU key down and up go straight to onKeyDown and onKeyUp, which hide and show the
     * controller; every other key takes the normal dispatch path.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return if (isDown) onKeyDown(keyCode, event) else onKeyUp(keyCode, event)
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Called by the PlayerView through setPlaybackPreparer; it does nothing while a player already
     * exists.
     */
    override fun preparePlayback() {
        preparePlayer()
    }

    private fun setTitleText(title: String?) {
        titleView?.text = title
    }

    /**
     * Previous and next release the current player first, because preparePlayer only builds one
     * when none exists. They also zero resumePosition so the new item starts at 0 unless its
     * resume dialog chooses otherwise.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_player_tracker -> {
                TrackSelectionHelper.showTrackSelectionDialog(
                    this,
                    trackSelector,
                    player
                )
            }

            R.id.exo_reww -> seekBy(forward = false)
            R.id.exo_ffwdd -> seekBy(forward = true)
            R.id.exo_prevv -> {
                releasePlayer()
                moveToPreviousIndex()
                resumePosition = 0
                playCurrentItem()
            }

            R.id.exo_nextt -> {
                releasePlayer()
                moveToNextIndex()
                resumePosition = 0
                playCurrentItem()
            }

            R.id.btn_aspect_ratio -> cycleAspectRatio()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The full-screen flags are set before super.onCreate and setContentView.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_exo_player)
        context = this
        playerView = findViewById(R.id.playerView)
        progressBar = findViewById(R.id.progressBar)
        seekOverlayText = findViewById(R.id.tv_seek_overlay)
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay)

        // dbHelper, dataSourceFactory, the views and both handlers must exist before
        // loadIntentExtras, because that call can go on to playCurrentItem and preparePlayer at
        // once.
        dbHelper = ContinueWatchingDatabase(this)

        dataSourceFactory = buildDataSourceFactory()
        // The shared manager is installed only when it is not already the default, so later
        // launches keep the same instance.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        aspectMode = AppPrefs.getAspectRatioIndex()
        resizeMode = RESIZE_MODES[aspectMode]
        playerView?.setResizeMode(resizeMode)
        playerView?.setControllerVisibilityListener(this)
        playerView?.requestFocus()

        // On recreation the saved track parameters and start position come back; on a fresh start
        // the position is marked unset so preparePlayer does not seek.
        if (savedInstanceState != null) {
            trackParameters = savedInstanceState.getParcelable("track_selector_parameters")
            autoPlay = savedInstanceState.getBoolean("auto_play")
            windowIndex = savedInstanceState.getInt("window")
            contentPosition = savedInstanceState.getLong("position")
        } else {
            trackParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetStartPosition()
        }

        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        previousButton = findViewById(R.id.exo_prevv)
        rewindButton = findViewById(R.id.exo_reww)
        fastForwardButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView = findViewById(R.id.exo_title)

        findViewById<View>(R.id.btn_aspect_ratio)
            .setOnClickListener(this)
        trackButton = findViewById(R.id.btn_player_tracker)
        trackButton?.setOnClickListener(this)
        previousButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        fastForwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)

        seekHandler = Handler()

        callbackHandler = Handler()

        loadIntentExtras()
    }

    /**
     * Only video is paused here; other media types keep the player running while the activity is
     * paused.
     */
    override fun onPause() {
        super.onPause()
        if (mediaType == "type_video") {
            pausePlayback()
        }
    }

    /**
     * Pauses by clicking the controller's exo_pause view rather than calling the player. When the
     * controller is showing it is hidden before the click; otherwise it is shown and the pause
     * view is focused first. Without a player nothing happens.
     */
    private fun pausePlayback() {
        try {
            player?.let {
                val view = playerView
                if (view != null) {
                    if (view.isControllerVisible) {
                        view.hideController()
                        findViewById<View>(R.id.exo_pause).performClick()
                        return
                    }
                }
                playerView?.showController()
                findViewById<View>(R.id.exo_pause).requestFocus()
                findViewById<View>(R.id.exo_pause).performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Focuses whichever of the pause or play buttons is visible, so key navigation starts on the
     * control that is in use.
     */
    override fun onResume() {
        super.onResume()
        if (pauseButton?.visibility == View.VISIBLE) {
            pauseButton?.isFocusable = true
            pauseButton?.requestFocus()
            pauseButton?.requestFocusFromTouch()
        } else {
            playButton?.isFocusable = true
            playButton?.requestFocus()
            playButton?.requestFocusFromTouch()
        }
        playerView?.showController()
    }

    /**
     * Copies the selector's parameters and the player's position into fields first, so the bundle
     * holds current values; onCreate reads the same four keys back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackParameters()
        capturePlayerState()
        outState.putParcelable("track_selector_parameters", trackParameters)
        outState.putBoolean("auto_play", autoPlay)
        outState.putInt("window", windowIndex)
        outState.putLong("position", contentPosition)
    }

    /**
     * releasePlayer also saves the position of an unfinished video before the player is freed.
     */
    override fun onDestroy() {
        super.onDestroy()
        resumePosition = 0
        releasePlayer()
    }

    /**
     * Any key press that reaches this method hides the controller; the matching key release in
     * onKeyUp shows it again.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        playerView?.hideController()
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        playerView?.showController()
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Shows the system bars and moves focus to the visible pause or play button while the
     * controller is visible; hides the bars again when it goes away.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()

            if (pauseButton?.visibility == View.VISIBLE) {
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

    private fun showSystemUi() {
        try {
            playerView?.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds and starts a player only when none exists. In order it records the file in AppPrefs,
     * checks cleartext and storage permission, builds an optional DRM manager from intent extras,
     * picks the track selection factory, builds the player with the saved track parameters,
     * attaches listeners and view, and prepares the media source. A failing check returns early
     * with a message, and DRM or ABR failures also finish the activity.
     */
    private fun preparePlayer() {
        if (player == null) {
            val intent: Intent = intent

            // The intent data is replaced at once by contentUri, so only the current file is
            // played; contentUri must be non-null for the !! below.
            val uris = arrayOf<Uri?>(intent.data)
            uris[0] = contentUri

            AppPrefs.setLastFileId(currentFileId)

            AppPrefs.setLastFileName(currentFile?.name)

            if (!Util.checkCleartextTrafficPermitted(*uris.map { MediaItem.fromUri(it!!) }.toTypedArray())) {
                MessageUtils.showMessage(getString(R.string.error_cleartext_not_permitted))
                return
            }
            // When storage permission has to be requested, preparation stops here and player stays
            // null.
            if (Util.maybeRequestReadExternalStoragePermission(
                    this,
                    *uris
                )
            ) {
                return
            }

            var drmSessionManager: DefaultDrmSessionManager? = null

            // A DRM manager is built only when the intent carries a scheme extra, and drm_scheme
            // wins over drm_scheme_uuid. errorStringId is chosen alongside it but is shown only
            // when no manager results.
            if (intent.hasExtra("drm_scheme")
                || intent.hasExtra("drm_scheme_uuid")
            ) {
                val DRM_LICENSE_URL = intent.getStringExtra("drm_license_url")
                val DRM_KEY_REQUEST_PROPERTIES = intent.getStringArrayExtra("drm_key_request_properties")
                val DRM_MULTI_SESSION = intent.getBooleanExtra("drm_multi_session", false)
                val errorStringId: Int = when {
                    // Below API 18 DRM is not attempted and the not-supported message is used.
                    Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 -> {
                        drmSessionManager = null
                        R.string.error_drm_not_supported
                    }

                    else -> {
                        try {
                            val drmSchemeExtra = if (intent.hasExtra("drm_scheme")) {
                                "drm_scheme"
                            } else {
                                "drm_scheme_uuid"
                            }
                            val drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra))
                            if (drmSchemeUuid == null) {
                                drmSessionManager = null
                                R.string.error_drm_unsupported_scheme
                            } else {
                                drmSessionManager = buildDrmSessionManager(
                                    drmSchemeUuid, DRM_LICENSE_URL ?: "", DRM_KEY_REQUEST_PROPERTIES, DRM_MULTI_SESSION
                                )
                                R.string.error_drm_unknown
                            }
                        } catch (e: UnsupportedDrmException) {
                            drmSessionManager = null
                            // REASON_UNSUPPORTED_SCHEME maps to the unsupported-scheme message;
                            // any other reason gives the generic one.
                            if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
                                R.string.error_drm_unsupported_scheme
                            else
                                R.string.error_drm_unknown
                        }

                    }
                }
                if (drmSessionManager == null) {
                    MessageUtils.showMessage(getString(errorStringId))
                    finish()
                    return
                }
            }

            // EXTENSION_RENDERER_MODE_PREFER tries extension renderers before the platform
            // decoders when both can play a format.
            val renderersFactory =
                DefaultRenderersFactory(
                    this,
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                )
            val abrFactory: com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory
            val abrAlgorithm = intent.getStringExtra("abr_algorithm")
            // A missing or "default" value selects adaptive track selection, "random" selects
            // random tracks, and any other value ends the activity.
            if (abrAlgorithm == null || "default" == abrAlgorithm) {
                abrFactory = com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory()
            } else if ("random" == abrAlgorithm) {
                abrFactory = RandomTrackSelection.Factory()
            } else {
                MessageUtils.showMessage(getString(R.string.error_unrecognized_abr_algorithm))
                finish()
                return
            }

            trackSelector =
                DefaultTrackSelector(
                    abrFactory
                )
            trackSelector!!.setParameters(trackParameters)
            // Cleared so the first onTracksChanged of this player always runs the codec support
            // check.
            trackGroups = null
            player = SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector!!).build()
            player?.addListener(PlayerEventListener())
            // Playback starts as soon as the source is ready.
            player?.setPlayWhenReady(true)
            player?.addAnalyticsListener(com.google.android.exoplayer2.util.EventLogger(trackSelector))
            playerView?.setPlayer(player)
            playerView?.setPlaybackPreparer(this)
            val mediaSources = arrayOfNulls<MediaSource>(uris.size)
            for (i in mediaSources.indices) {
                // An empty extension lets the content type be inferred from the URI alone.
                val extension = ""
                mediaSources[i] = buildMediaSource(uris[i], extension, drmSessionManager)
            }
            mediaSource = mediaSources[0]

            // C.INDEX_UNSET is set only by resetStartPosition on a fresh create. State restored or
            // captured from a player replaces it.
            val haveStartPosition = windowIndex != C.INDEX_UNSET
            // With a saved position the player seeks there and prepare keeps it (resetPosition
            // false); otherwise prepare starts from the default position.
            if (haveStartPosition) {
                player?.seekTo(windowIndex, contentPosition)
            }
            player?.prepare(mediaSource, !haveStartPosition, false)

        }
    }

    /**
     * When a player exists it keeps its position in resumePosition, re-arms autoPlayPending,
     * writes the continue-watching row for an unfinished video, captures track parameters and
     * state, then releases it and clears player, mediaSource and trackSelector so the next
     * preparePlayer starts afresh. Example: leaving a video at 95 000 ms stores 95 000 under
     * currentFileId. The DRM session is released in every case.
     */
    private fun releasePlayer() {
        val localPlayer = player
        if (localPlayer != null) {
            resumePosition = localPlayer.currentPosition
            autoPlayPending = true
            if (!playbackEnded && mediaType == "type_video") {
                if (dbHelper!!.isFileSaved(currentFileId)) {
                    dbHelper?.updatePosition(currentFileId, localPlayer.currentPosition)
                } else {
                    currentFile?.position = player!!.currentPosition
                    dbHelper?.addFile(currentFile)
                }
            }
            // The database write above happens before this seek, so it stores the position the
            // user reached.
            localPlayer.seekTo(0)
            saveTrackParameters()
            capturePlayerState()
            localPlayer.release()
            player = null
            mediaSource = null
            trackSelector = null
        }
        releaseDrmSession()
    }

    /**
     * Frees the framework DRM instance if one is held, leaving at most none.
     */
    private fun releaseDrmSession() {
        if (drmSession != null) {
            drmSession!!.release()
            drmSession = null
        }
    }

    /**
     * Hides the backdrop, then shows it only when the file has an embedded picture that decodes to
     * a bitmap; an empty path leaves the backdrop as it was. setDataSource throws on an unreadable
     * path, and that exception reaches the catch in playCurrentItem.
     */
    private fun loadBackdropArt(path: String?) {
        if (path.isNullOrEmpty()) {
            return
        }

        val backdropLayout = findViewById<RelativeLayout>(R.id.rl_backdrop)
        backdropLayout?.visibility = View.GONE

        val retriever = MediaMetadataRetriever().apply {
            setDataSource(path)
        }
        val art = retriever.embeddedPicture
        retriever.release()
        if (art != null) {
            val bitmap = BitmapFactory.decodeByteArray(art, 0, art.size)
            if (bitmap != null) {
                findViewById<RelativeLayout>(R.id.rl_backdrop)?.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_backdrop)?.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Each press adds or subtracts 10 000 ms and restarts the one-second timer. Example: three
     * forward presses and one rewind give seekOffset 20 000, shown as "+20s", followed by a single
     * seek 20 s ahead. Totals of zero or below show without a plus, such as "0s" or "-10s".
     * Nothing happens without a player.
     */
    private fun seekBy(forward: Boolean) {
        try {
            val localPlayer = player ?: return
            seekHandler!!.removeCallbacksAndMessages(null)
            seekOffset += if (forward) 10_000 else -10_000
            if (seekOffset > 0) {
                seekOverlayText?.text = "+${(seekOffset / 1_000)}s"
            } else {
                seekOverlayText?.text = "${seekOffset / 1_000}s"
            }
            seekOverlayLayout?.visibility = View.VISIBLE
            // Applies the accumulated offset once the key presses have stopped for a second
            seekHandler!!.postDelayed(
                {
                    localPlayer.seekTo(localPlayer.currentPosition + seekOffset)
                    seekOffset = 0
                    seekOverlayLayout?.visibility = View.GONE
                }, 1_000
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Advances to the next resize mode, wrapping index 4 back to 0. The view update, label and
     * saved index happen only when playerView exists; each press cancels the pending hide, so the
     * label stays until three seconds after the last press. The returned mode is not used by
     * onClick.
     */
    private fun cycleAspectRatio(): Int {
        aspectMode = (aspectMode + 1) % RESIZE_MODES.size
        resizeMode = RESIZE_MODES[aspectMode]

        playerView?.let { playerView ->
            val aspectLabel = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val textView = findViewById<TextView>(R.id.app_aspect_ratio_text)
            playerView.setResizeMode(resizeMode)

            when (aspectMode) {
                0 -> textView.text = getString(R.string.exo_fit)
                1 -> textView.text = getString(R.string.exo_fixed_width)
                2 -> textView.text = getString(R.string.exo_fixed_height)
                3 -> textView.text = getString(R.string.exo_fill)
                4 -> textView.text = getString(R.string.exo_zoom)
            }

            AppPrefs.setAspectRatioIndex(aspectMode)


            aspectLabel.visibility = View.VISIBLE
            val hideHandler = callbackHandler!!
            hideHandler.removeCallbacksAndMessages(null)
            hideHandler.postDelayed(
                {
                    aspectLabel.visibility = View.GONE
                }, 3_000
            )
        }

        return resizeMode
    }

    /**
     * Called only on a fresh create, before any state has been captured from a player.
     */
    private fun resetStartPosition() {
        autoPlay = true
        windowIndex = C.INDEX_UNSET
        // Together with windowIndex = C.INDEX_UNSET this marks that no start position is saved.
        contentPosition = C.TIME_UNSET
    }

    /**
     * Copies play-when-ready, window index and content position from the live player, storing a
     * negative position as 0; without a player the fields stay as they are.
     */
    private fun capturePlayerState() {
        val localPlayer = player ?: return
        autoPlay = localPlayer.playWhenReady
        windowIndex = localPlayer.currentWindowIndex
        contentPosition = Math.max(0L, localPlayer.contentPosition)
    }

    /**
     * Keeps the selector's current parameters so a later player or a saved bundle reuses the
     * user's track choices.
     */
    private fun saveTrackParameters() {
        val selector = trackSelector ?: return
        trackParameters = selector.parameters
    }

    /**
     * Data sources come from the shared PlayerApplication factory used by every media source
     * builder here.
     */
    private fun buildDataSourceFactory(): DataSource.Factory {
        return PlayerApplication.getInstance(this).buildDataSourceFactory()
    }

    /**
     * Key request properties are read as name/value pairs: ["a","1","b","2"] sets a=1 and b=2, and
     * an odd trailing name is ignored. Any earlier framework DRM instance is released before a new
     * one is opened. FrameworkMediaDrm.newInstance throws UnsupportedDrmException for a scheme the
     * device lacks, which preparePlayer catches.
     */
    @Throws(UnsupportedDrmException::class)
    private fun buildDrmSessionManager(
        uuid: UUID,
        licenseUrl: String,
        keyRequestProperties: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val httpDataSourceFactory = PlayerApplication.getInstance(context).buildHttpDataSourceFactory()
        val drmCallback = HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory)
        if (keyRequestProperties != null) {
            var i = 0
            while (i < keyRequestProperties.size - 1) {
                drmCallback.setKeyRequestProperty(keyRequestProperties[i], keyRequestProperties[i + 1])
                i += 2
            }
        }
        releaseDrmSession()
        drmSession = FrameworkMediaDrm.newInstance(uuid)

        return DefaultDrmSessionManager(
            uuid, drmSession,
            drmCallback, null, multiSession
        )
    }

    /**
     * Only DASH, SmoothStreaming, HLS and TYPE_OTHER (a progressive file) have a builder. Any other
     * value throws IllegalStateException to the caller.
     */
    private fun buildMediaSource(uri: Uri?, overrideExtension: String, drm: DefaultDrmSessionManager?): MediaSource {
        // preparePlayer passes an empty extension, so the file name alone decides the type; for
        // example a path ending in .m3u8 selects HLS.
        val type = Util.inferContentType(uri, overrideExtension)
        return when (type) {
            // The DASH, SmoothStreaming and HLS parsers are wrapped so that, when the download
            // tracker has stream keys for the URI, the manifest is narrowed to those streams.
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory)
                .setManifestParser(
                    com.google.android.exoplayer2.offline.FilteringManifestParser(
                        com.google.android.exoplayer2.source.dash.manifest.DashManifestParser(),
                        getOfflineStreamKeys(uri)
                    )
                )
                .setDrmSessionManager(drm).createMediaSource(uri)

            C.TYPE_SS -> com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(dataSourceFactory)
                .setManifestParser(
                    com.google.android.exoplayer2.offline.FilteringManifestParser(
                        com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser(),
                        getOfflineStreamKeys(uri)
                    )
                )
                .setDrmSessionManager(drm).createMediaSource(uri)

            C.TYPE_HLS -> com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory)
                .setPlaylistParserFactory(com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory(com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri)))
                .setDrmSessionManager(drm).createMediaSource(uri)

            C.TYPE_OTHER -> com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory)
                .setDrmSessionManager(drm).createMediaSource(uri)

            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    /**
     * STATE_ENDED clicks this button to move to the next item, wrapping to the first after the
     * last.
     */
    fun getNextButton(): ImageButton? {
        return nextButton
    }

    /**
     * Stream keys the download tracker holds for the URI, used to filter the manifests in
     * buildMediaSource.
     */
    private fun getOfflineStreamKeys(uri: Uri?): List<com.google.android.exoplayer2.offline.StreamKey> {
        return PlayerApplication.getInstance(context)
            .getDownloadTracker()
            .getOfflineStreamKeys(uri)
    }

    /* Private classes */
    private inner class PlayerEventListener : Player.EventListener {
        /**
         * The support check runs only when a new TrackGroupArray arrives, compared by identity, so
         * each warning for video or audio tracks the device cannot play is shown once per track
         * change.
         */
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: com.google.android.exoplayer2.trackselection.TrackSelectionArray) {
            if (trackGroups !== this@FilePlayerActivity.trackGroups) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    // Video renderer: tracks present but unsupported
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        MessageUtils.showMessage(getString(R.string.error_unsupported_video))
                    }
                    // Audio renderer: tracks present but unsupported
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        MessageUtils.showMessage(getString(R.string.error_unsupported_audio))
                    }
                }
                this@FilePlayerActivity.trackGroups = trackGroups
            }
        }

        /**
         * Ignored once the activity is finishing or destroyed; otherwise the hook runs and the
         * player is released, which also saves an unfinished video's position.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            if (!this@FilePlayerActivity.isFinishing && !this@FilePlayerActivity.isDestroyed) {
                onPlayerError(true)
                releasePlayer()
            }
        }

        /**
         * On READY the spinner hides and, once per preparation, the player seeks to
         * resumePosition: after choosing resume with 95 000 ms stored, the first READY seeks to 95
         * 000 and later READY states after buffering do not seek again.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                // Buffering
                Player.STATE_BUFFERING -> progressBar?.visibility = View.VISIBLE

                // Ready
                Player.STATE_READY -> {
                    this@FilePlayerActivity.onPlayerReady(0)
                    progressBar?.visibility = View.GONE

                    try {
                        if (player != null && autoPlayPending) {
                            autoPlayPending = false
                            player?.seekTo(resumePosition)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Ended
                Player.STATE_ENDED -> {
                    // A finished video loses its continue-watching row, and playbackEnded stops
                    // releasePlayer from writing it back during the next-button click.
                    if (mediaType == "type_video" && dbHelper!!.isFileSaved(currentFileId)) {
                        dbHelper!!.deleteFile(currentFileId)
                    }
                    playbackEnded = true
                    getNextButton()?.performClick()
                }
            }
        }

        /**
         * Loading changes need no handling here.
         */
        override fun onLoadingChanged(flag: Boolean) {

        }

        /**
         * The position is snapshotted only when the player holds an error.
         */
        override fun onPositionDiscontinuity(reason: Int) {

            if (player != null && player?.playerError != null) {
                capturePlayerState()
            }
        }

        /**
         * Playback parameter, seek, shuffle and timeline events are accepted but need no handling
         * here.
         */
        override fun onPlaybackParametersChanged(playbackParameters: com.google.android.exoplayer2.PlaybackParameters) {

        }

        override fun onSeekProcessed() {

        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

        }

        override fun onTimelineChanged(
            timeline: Timeline,
            manifest: Any?,
            reason: Int
        ) {

        }
    }

    /**
     * Called with 0 from the ready state; its body does nothing.
     */
    fun onPlayerReady(id: Int) {

    }

    /**
     * Called with true from the listener's onPlayerError just before the player is released; its
     * body does nothing.
     */
    fun onPlayerError(isError: Boolean) {

    }
}
