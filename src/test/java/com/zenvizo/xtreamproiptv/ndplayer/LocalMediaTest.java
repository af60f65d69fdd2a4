/*
 * Exercises the local-media list and its file player under Robolectric. Setup writes silent WAV
 * files onto external storage under video and audio names, MainActivity lists them, and a row
 * click gives the intent that starts FilePlayerActivity. ExoPlayer plays on its own threads, so
 * await steps the Robolectric clock with short real sleeps between steps. Robolectric's
 * MediaPlayer gets a fixed frame through a create listener, which also records each instance in
 * framePlayers. A player left midway keeps its position between activities, and
 * ContinueWatchingDatabase shows whether a file still has an entry.
 */
package com.zenvizo.xtreamproiptv.ndplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.reverse.streamplay.R;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.iptv.core.common.data.ContinueWatchingDatabase;
import app.iptv.core.common.utils.media.VideoFileStore;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    /**
     * External storage root as Robolectric reports it; the files written here are the ones
     * MainActivity lists.
     */
    private File storage;
    /**
     * One entry per MediaPlayer created while a test runs, so a test can count them and check
     * their state.
     */
    private final List<ShadowMediaPlayer> framePlayers = new ArrayList<>();

    @Before
    public void putFilesOnStorage() throws Exception {
        // Read permission is granted before any activity starts, because the list is built from
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        storage = Environment.getExternalStorageDirectory();
        // The "videos" hold WAV audio too: ExoPlayer sniffs the content, and Robolectric's
        // MediaPlayer, which reads the frame size, gives every file a frame taller than wide.
        wav("a.mp4");
        wav("b.mkv");
        wav("c.wav");
        // 240 by 480 is taller than wide, which the first test sees as a portrait orientation
        // request.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 240);
            ReflectionHelpers.setField(shadow, "videoHeight", 480);
            framePlayers.add(shadow);
        });
    }

    @Test
    public void listsTheFilesAndPlaysTheChosenOne() throws Exception {
        ListView rows = list();
        // All three files are listed, c.wav included, in the order a, b, c.
        assertEquals(3, rows.getCount());
        assertEquals("a.mp4 b.mkv c.wav", rows.getItemAtPosition(0) + " " + rows.getItemAtPosition(1) + " " + rows.getItemAtPosition(2));

        FilePlayerActivity video = choose(0).get();
        // The title is the file name without its extension.
        assertEquals("a", title(video));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        await(() -> player(video).getPlaybackState() == Player.STATE_READY);
        // One click from the starting resize mode gives RESIZE_MODE_FIXED_WIDTH.
        video.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, ((PlayerView) video.findViewById(R.id.playerView)).getResizeMode());
        // The track button opens a dialog whose first entry is "Audio".
        video.findViewById(R.id.btn_player_tracker).performClick();
        assertEquals("Audio", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(0));

        FilePlayerActivity audio = choose(2).get();
        assertEquals("c", title(audio));
        await(() -> player(audio).getPlaybackState() == Player.STATE_READY);

        // Started with no intent, the player finishes at once; with a real pick but an emptied
        // VideoFileStore list it also finishes, so a valid intent alone is not enough.
        assertTrue(Robolectric.buildActivity(FilePlayerActivity.class).setup().get().isFinishing());
        Intent chosen = pick(0);
        VideoFileStore.getInstance().setFileList(new ArrayList<>());
        assertTrue(Robolectric.buildActivity(FilePlayerActivity.class, chosen).setup().get().isFinishing());
    }

    @Test
    public void aFileLeftMidwayAsksToResumeOrStartOver() throws Exception {
        // Paused before the window is shown: drawing it moves Robolectric's clock, which can let the
        // player, still set to play, reach READY and run through the file before a later click.
        ActivityController<FilePlayerActivity> first = Robolectric.buildActivity(FilePlayerActivity.class, pick(0)).create();
        FilePlayerActivity video = first.get();
        video.findViewById(R.id.exo_pause).performClick();
        // These steps stand in for setup(), so the pause click above lands between create and
        // start.
        first.start().postCreate(null).resume().visible().topActivityResumed(true);
        await(() -> player(video).getPlaybackState() == Player.STATE_READY);
        // Playback is paused, so only the forward seek can have moved the position to 10 000 ms or
        // more.
        video.findViewById(R.id.exo_ffwdd).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        long leftAt = player(video).getCurrentPosition();
        assertTrue(leftAt >= 10_000);
        // Leaving the activity is what keeps leftAt for a.mp4, and the following starts read it
        // back.
        first.pause().stop().destroy();

        // The positive answer resumes at leftAt, the negative one starts at 0, and the neutral one
        // closes the player.
        assertEquals(leftAt, startAfter(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, startAfter(DialogInterface.BUTTON_NEGATIVE));
        FilePlayerActivity left = choose(0).get();
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(left.isFinishing());
    }

    @Test
    public void aStartedVideoKeepsNoFramePlayerAndLeavingPausesIt() throws Exception {
        ActivityController<FilePlayerActivity> controller = choose(0);
        FilePlayerActivity video = controller.get();
        // Opening a and moving to the next file leaves two frame players, each in END, the state
        // MediaPlayer enters after release().
        video.findViewById(R.id.exo_nextt).performClick();
        assertEquals(2, framePlayers.size());
        for (ShadowMediaPlayer framePlayer : framePlayers) {
            assertEquals(ShadowMediaPlayer.State.END, framePlayer.getState());
        }
        assertTrue(((PlayerView) video.findViewById(R.id.playerView)).isControllerVisible());
        // Pausing the activity clears play-when-ready.
        controller.pause();
        assertFalse(player(video).getPlayWhenReady());
    }

    @Test
    public void nextAndPreviousWalkTheVideosAndWrap() throws Exception {
        // With d.webm there are four files. From a, prev wraps to d, prev gives b, next gives d
        // and next wraps to a, so "dbda" shows that c.wav is skipped when walking the videos.
        wav("d.webm");
        FilePlayerActivity video = choose(0).get();
        StringBuilder titles = new StringBuilder();
        for (int button : new int[] {R.id.exo_prevv, R.id.exo_prevv, R.id.exo_nextt, R.id.exo_nextt}) {
            video.findViewById(button).performClick();
            titles.append(title(video));
        }
        assertEquals("dbda", titles.toString());
    }

    @Test
    public void aVideoPlayedToItsEndLeavesContinueWatchingAndTheNextStarts() throws Exception {
        ContinueWatchingDatabase continueWatching = new ContinueWatchingDatabase(RuntimeEnvironment.getApplication());
        // An entry is made even though a was left at once, so the next choose(0) asks the resume
        // question, which is answered positive.
        choose(0).pause().stop().destroy(); // leaving a gives it an entry
        FilePlayerActivity video = choose(0).get();
        answer(DialogInterface.BUTTON_POSITIVE);

        // When a plays to its end b starts and a's entry is removed; the 20 s file fits within
        // await's 30 s of clock.
        await(() -> title(video).equals("b"));
        assertFalse(continueWatching.isFileSaved(new File(storage, "a.mp4").getAbsolutePath()));
        // b had no entry: played to its end, it gets none, and a starts again without asking.
        await(() -> title(video).equals("a") && player(video).isPlaying());
        assertFalse(continueWatching.isFileSaved(new File(storage, "b.mkv").getAbsolutePath()));
    }

    /** Twenty seconds of silence as a WAV file, registered with Robolectric's MediaPlayer. */
    private void wav(String name) throws Exception {
        // 8000 samples a second of 2 bytes each for 20 s gives 320 000 data bytes after the
        // 44-byte header; the RIFF size 36 + size counts everything after its first 8 bytes.
        int size = 8000 * 2 * 20;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(size);
        File file = new File(storage, name);
        Files.write(file.toPath(), wav.array());
        // Registering the path gives Robolectric's MediaPlayer a 20 000 ms duration for the file
        // the app opens.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(20_000, 0));
    }

    private ListView list() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is read as the first child of the content view.
        return (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Intent pick(int row) {
        ListView rows = list();
        // The click is made with a null view, and the intent it starts is read from the
        // MainActivity shadow.
        rows.performItemClick(null, row, row);
        return shadowOf((MainActivity) rows.getContext()).getNextStartedActivity();
    }

    private ActivityController<FilePlayerActivity> choose(int row) {
        // setup() runs the whole lifecycle, so playback begins at once unless the resume question
        // is pending.
        return Robolectric.buildActivity(FilePlayerActivity.class, pick(row)).setup();
    }

    /** Chooses a again, answers the resume question and gives the position that playback starts at. */
    private long startAfter(int button) throws Exception {
        FilePlayerActivity video = choose(0).get();
        // While the resume question is open, no player is set on the view yet.
        assertNull(player(video));
        answer(button);
        // answer ran only the dialog's handling, so the new player can be paused here before it
        // plays; the position read later is therefore where playback was set to start.
        video.findViewById(R.id.exo_pause).performClick();
        await(() -> player(video).getPlaybackState() == Player.STATE_READY);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        return player(video).getCurrentPosition();
    }

    /** Runs only the answer, so that a test can pause the new player before it plays. */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).runOneTask();
    }

    private static Player player(FilePlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static String title(FilePlayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.exo_title)).getText().toString();
    }

    /**
     * Runs the main looper on Robolectric's clock, and gives ExoPlayer's own threads real time. The
     * 30 s of clock cover a 20 s file played at its normal speed, which ExoPlayer falls back to
     * once its audio runs ahead of the loading.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 1500 steps of 20 ms give the 30 s of clock, and the 5 ms sleeps add at most 7.5 s of
        // real time.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
