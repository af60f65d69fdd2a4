/*
 * Stand-in for the player UI's media-type holder, a class of the app's own player UI build that
 * no served ExoPlayer has. FilePlayerActivity calls it by its shrunk name: a() gives the one
 * holder and c(type) keeps the type of the media that plays ("type_video" or "type_audio").
 */
package com.google.android.exoplayer2.ui;

public final class q {
    private q() {
    }

    public static final class a {
        private static final a holder = new a();

        private String mediaType;

        public static a a() {
            return holder;
        }

        public void c(String type) {
            mediaType = type;
        }
    }
}
