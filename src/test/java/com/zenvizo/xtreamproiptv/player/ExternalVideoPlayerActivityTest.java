/*
 * Tests ExternalVideoPlayerActivity, the player started by intents: which actions, types and
 * extras it plays or refuses, retries after errors, the aspect ratio kept in app_prefs, the
 * play/pause key, position kept across recreation, and merged seek presses. Media comes from WAV
 * files that wav() writes into the cache directory, and, for the live case, from a local
 * HttpServer. ExoPlayer works on its own threads, so waitFor steps Robolectric's clock with short
 * real sleeps. start resets ShadowToast, so toast checks only see the activity just started.
 */
package com.zenvizo.xtreamproiptv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.reverse.streamplay.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExternalVideoPlayerActivityTest {
    /**
     * The application whose cache directory holds the test files and whose app_prefs hold the
     * aspect ratio.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Uri wav;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The 16-bit PCM tone used by most tests; the A-law tests make their own file.
        wav = wav("tone.wav", 1, 16);
    }

    /** 30 s of 8 kHz mono silence: format 1 is PCM, 6 is A-law. */
    private Uri wav(String name, int format, int bits) throws Exception {
        // rate is bytes per second: 8000 × 16 / 8 = 16 000 for PCM, or 8000 × 8 / 8 = 8000 for
        // A-law, so 30 s gives 480 000 or 240 000 data bytes.
        int rate = 8000 * bits / 8, size = rate * 30;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) format)
                .putShort((short) 1).putInt(8000).putInt(rate).putShort((short) (bits / 8)).putShort((short) bits)
                .put("data".getBytes()).putInt(size);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        // A file: URI, which the tests pass as intent data or as an extra.
        return Uri.fromFile(file);
    }

    private static ExternalVideoPlayerActivity start(Intent intent) {
        // Resetting before the build keeps toasts from earlier activities out of getLatestToast
        // and shownToastCount.
        ShadowToast.reset();
        return Robolectric.buildActivity(ExternalVideoPlayerActivity.class, intent).setup().get();
    }

    private static Player player(ExternalVideoPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Advances the clock 20 ms at a time, at most steps times, until the condition holds; the
     * real pause lets ExoPlayer's own threads keep up with the clock.
     */
    private static void waitFor(BooleanSupplier condition, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(2);
        }
        // If the steps run out the test fails here; 500 steps are 10 s of clock.
        assertTrue(condition.getAsBoolean());
    }

    private static String text(ExternalVideoPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void viewOfAFilePlaysItUnderItsName() throws Exception {
        ActivityController<ExternalVideoPlayerActivity> controller = Robolectric.buildActivity(
                ExternalVideoPlayerActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(wav, "audio/*")).create();
        // Only create() has run, so the listener below is in place before playback can start.
        ExternalVideoPlayerActivity activity = controller.get();
        // Robolectric's AudioTrack takes the whole file at once, so READY may pass between two
        // looks at the state: a listener, added before start, keeps every state.
        List<Integer> states = new ArrayList<>();
        player(activity).addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }
        });
        controller.start().postCreate(null).resume().visible();
        // The title is the file name taken from the data URI.
        assertEquals("tone.wav", text(activity, R.id.exo_title));
        waitFor(() -> states.contains(Player.STATE_READY), 500);
        activity.findViewById(R.id.btn_player_tracker).performClick();
        // Once the player is READY, the track button opens a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void onlyViewSendAndTimeshiftWithAStreamPlay() {
        // Refused: VIEW with only a type, VIEW with data but no type, SEND of text, timeshift
        // without a "url" extra, and EDIT; each shows "file not supported" and finishes.
        Intent[] unsupported = {
                new Intent(Intent.ACTION_VIEW).setType("video/*"),
                new Intent(Intent.ACTION_VIEW).setData(wav),
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, wav),
                new Intent("timeshift").setType("video/*"),
                new Intent(Intent.ACTION_EDIT).setDataAndType(wav, "video/*")};
        for (Intent intent : unsupported) {
            ExternalVideoPlayerActivity activity = start(intent);
            // The intent's string is the assertion message, so a failure names the intent that
            // slipped through.
            assertEquals(intent.toString(), "file not supported", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }

        // SEND_MULTIPLE is neither refused nor played: the activity stays open, with no toast and
        // no player.
        ExternalVideoPlayerActivity multiple = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
                .putExtra(Intent.EXTRA_STREAM, wav));
        assertFalse(multiple.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        assertNull(player(multiple));

        // SEND of audio with EXTRA_STREAM, and timeshift with the URI in "url", both play the same
        // file.
        Intent[] played = {
                new Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, wav),
                new Intent("timeshift").setType("video/*").putExtra("url", wav.toString())};
        for (Intent intent : played) {
            ExternalVideoPlayerActivity activity = start(intent);
            assertFalse(activity.isFinishing());
            assertEquals(wav, player(activity).getCurrentMediaItem().playbackProperties.uri);
        }
    }

    @Test
    public void aFailingStreamIsTriedFiveTimesThreeSecondsApart() throws Exception {
        File junk = new File(app.getCacheDir(), "junk.mp4");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // 4096 zero bytes under an .mp4 name, so every attempt ends in a player error.
            out.write(new byte[4096]);
        }
        ExternalVideoPlayerActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(junk), "video/*"));
        String retrying = app.getString(R.string.play_back_error);
        // For each attempt: wait for the error, see no new toast 2.9 s later, then see the nth
        // toast within 6 steps (120 ms); the retry toast therefore follows the error by about
        // three seconds, as in "<play_back_error> (3/5 )".
        for (int n = 1; n <= 5; n++) {
            // A final copy of n for the lambda.
            int shown = n;
            waitFor(() -> player(activity).getPlayerError() != null, 3000);
            idle(2900);
            assertEquals(n - 1, ShadowToast.shownToastCount());
            waitFor(() -> ShadowToast.shownToastCount() == shown, 6);
            assertEquals(retrying + " (" + n + "/5 )", ShadowToast.getTextOfLatestToast());
        }
        // After the fifth retry the status view shows playback_error_message, and 30 s more bring
        // no sixth toast.
        waitFor(() -> activity.findViewById(R.id.app_video_status).getVisibility() == View.VISIBLE, 3000);
        assertEquals(app.getString(R.string.playback_error_message), text(activity, R.id.app_video_status_text));
        idle(30000);
        assertEquals(5, ShadowToast.shownToastCount());
    }

    @Test
    public void aLiveStreamThatEndsIsTriedAgain() throws Exception {
        // Forty ADTS frames sent with no length: ExoPlayer plays them as a live window that ends.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live.aac", exchange -> {
            // A length of 0 makes HttpServer send a chunked body with no declared length.
            exchange.sendResponseHeaders(200, 0);
            // Arrays.copyOf pads the 7 given bytes with zeros to a 27-byte frame.
            byte[] frame = Arrays.copyOf(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x6C, 0x40, 0x03, 0x7F, (byte) 0xFC}, 27);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 40; i++) {
                    out.write(frame);
                }
            }
        });
        server.start();
        // The server is stopped in finally, so its port is freed even when a wait fails.
        try {
            ExternalVideoPlayerActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(
                    Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/live.aac"), "video/*"));
            // The stream is treated as live, and its end leads to the first retry toast, "(1/5 )",
            // as an error would.
            waitFor(() -> player(activity).getPlaybackState() == Player.STATE_ENDED, 500);
            assertTrue(player(activity).isCurrentWindowLive());
            String retrying = app.getString(R.string.play_back_error) + " (1/5 )";
            waitFor(() -> ShadowToast.showedToast(retrying), 200);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aspectRatioCyclesTheFiveModesAndIsKept() {
        // commit() writes at once, so the activity reads index 3 when it starts.
        app.getSharedPreferences("app_prefs", 0).edit().putInt("aspect_ratio_index", 3).commit();
        ExternalVideoPlayerActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(wav, "audio/*"));
        View button = activity.findViewById(R.id.btn_aspect_ratio);
        // From index 3 the first click gives "Zoom" and the second wraps round to "Fit"; the next
        // activity starts from the kept Fit, and its single click gives "Fixed width".
        button.performClick();
        assertEquals("Zoom", text(activity, R.id.app_aspect_ratio_text));
        button.performClick();
        assertEquals("Fit", text(activity, R.id.app_aspect_ratio_text));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT,
                ((PlayerView) activity.findViewById(R.id.playerView)).getResizeMode());

        ExternalVideoPlayerActivity next = start(new Intent(Intent.ACTION_VIEW).setDataAndType(wav, "audio/*"));
        next.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("Fixed width", text(next, R.id.app_aspect_ratio_text));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
                ((PlayerView) next.findViewById(R.id.playerView)).getResizeMode());
    }

    @Test
    public void thePlayPauseKeyTogglesOnceAndLeavingPauses() {
        ActivityController<ExternalVideoPlayerActivity> controller = Robolectric.buildActivity(
                ExternalVideoPlayerActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(wav, "audio/*")).setup();
        ExternalVideoPlayerActivity activity = controller.get();
        PlayerView view = activity.findViewById(R.id.playerView);
        // With the controller hidden, each down and up pair toggles play-when-ready once: from
        // playing to paused, then back to playing.
        view.hideController();
        for (boolean playing : new boolean[]{false, true}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            assertEquals(playing, player(activity).getPlayWhenReady());
        }
        view.showController();
        // Pausing the activity clears play-when-ready.
        controller.pause();
        assertFalse(player(activity).getPlayWhenReady());
    }

    @Test
    public void aRecreatedPlayerGoesOnWhereItWas() throws Exception {
        ActivityController<ExternalVideoPlayerActivity> controller = Robolectric.buildActivity(ExternalVideoPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(wav("alaw.wav", 6, 8), "audio/*")).setup();
        // The A-law file plays on the player's own clock; after at least 2 s of position the
        // activity is recreated, and once READY again its position is not behind the saved one.
        waitFor(() -> player(controller.get()).getCurrentPosition() >= 2000, 500);
        long position = player(controller.get()).getCurrentPosition();
        controller.recreate();
        waitFor(() -> player(controller.get()).getPlaybackState() == Player.STATE_READY, 500);
        idle(100);
        assertTrue(player(controller.get()).getCurrentPosition() >= position);
    }

    @Test
    public void seekPressesAddUpIntoOneSeekASecondAfterTheLast() throws Exception {
        // Robolectric's AudioTrack counts every byte written as played; with no audio decoder for
        // A-law the player keeps its own clock, which stands still while paused.
        Uri alaw = wav("alaw.wav", 6, 8);
        ExternalVideoPlayerActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(alaw, "audio/*"));
        // Paused first, so the position only changes by seeking.
        activity.findViewById(R.id.exo_pause).performClick();
        waitFor(() -> player(activity).getPlaybackState() == Player.STATE_READY, 500);
        idle(500);
        long start = player(activity).getCurrentPosition();
        // Presses of forward, forward and forward again, then rewind, 600 ms after the first, sum
        // to two net steps, "+20s"; 900 ms after the last press no seek has run, and 200 ms later
        // the position is start + 20000 and the overlay is gone.
        activity.findViewById(R.id.exo_ffwdd).performClick();
        idle(600);
        activity.findViewById(R.id.exo_ffwdd).performClick();
        activity.findViewById(R.id.exo_ffwdd).performClick();
        activity.findViewById(R.id.exo_reww).performClick();
        assertEquals("+20s", text(activity, R.id.tv_seek_overlay));
        idle(900);
        assertEquals(start, player(activity).getCurrentPosition());
        idle(200);
        assertEquals(start + 20000, player(activity).getCurrentPosition());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_seek_overlay).getVisibility());
    }
}
