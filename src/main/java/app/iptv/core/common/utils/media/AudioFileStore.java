/*
 * One eagerly created, shared FileStore for audio, kept apart from the video one so that setting
 * one kind's list never replaces the other's.
 */
package app.iptv.core.common.utils.media;

/** The audio files that the local-media list last handed to the player. */
public final class AudioFileStore extends FileStore {
    private static final AudioFileStore instance = new AudioFileStore();

    public static AudioFileStore getInstance() {
        return instance;
    }
}
