/*
 * Stand-in for the player UI's media-type holder, a class of the app's own player UI build that
 * no served ExoPlayer has. FilePlayerActivity hands it the type of the media that plays
 * ("type_video" or "type_audio"); getInstance() gives the one holder.
 */
package com.google.android.exoplayer2.ui;

public final class MediaTypeHolder {
    private static final MediaTypeHolder holder = new MediaTypeHolder();

    private String mediaType;

    private MediaTypeHolder() {
    }

    public static MediaTypeHolder getInstance() {
        return holder;
    }

    public void setMediaType(String type) {
        mediaType = type;
    }
}
