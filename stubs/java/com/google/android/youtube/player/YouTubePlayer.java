// Stand-in for the YouTube player API, which no registry serves: only the members that
// HomePostsDetail calls. YouTubePlayerFragment's player keeps what it is given and plays nothing.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void loadVideo(String videoId);

    void seekToMillis(int millis);

    void play();

    void pause();

    void setFullscreen(boolean fullscreen);

    void setFullscreenControlFlags(int flags);

    void addFullscreenControlFlag(int flag);

    void setShowFullscreenButton(boolean show);

    void setOnFullscreenListener(OnFullscreenListener listener);

    int getCurrentTimeMillis();

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }
}
