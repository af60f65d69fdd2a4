/*
 * One eagerly created, shared FileStore for video; MainActivity fills it whenever the chosen file
 * is not typed as audio.
 */
package app.iptv.core.common.utils.media;

/** The video files that the local-media list last handed to the player. */
public final class VideoFileStore extends FileStore {
    private static final VideoFileStore instance = new VideoFileStore();

    public static VideoFileStore getInstance() {
        return instance;
    }
}
