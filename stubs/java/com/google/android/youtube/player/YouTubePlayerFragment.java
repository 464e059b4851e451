// Stand-in for the YouTube player API's fragment (see YouTubePlayer): initialize reports success
// with a player that keeps the video id, position and full-screen state it is given, shows the
// video id as text and plays nothing.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    TextView videoView;
    final Player player = new Player();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new TextView(inflater.getContext());
        videoView.setText(player.videoId);
        return videoView;
    }

    /**
     * The developer key is ignored and success is reported at once, on the calling thread, with
     * wasRestored false. The real fragment initialises asynchronously through the YouTube app and
     * can report a failure.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, player, false);
    }

    class Player implements YouTubePlayer {
        String videoId = "";
        int millis;
        boolean fullscreen;
        OnFullscreenListener fullscreenListener;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            millis = 0;
            if (videoView != null) videoView.setText(videoId);
        }

        @Override
        public void seekToMillis(int millis) { this.millis = millis; }

        @Override
        public void play() { }

        @Override
        public void pause() { }

        @Override
        public void setFullscreen(boolean fullscreen) {
            boolean changed = this.fullscreen != fullscreen;
            this.fullscreen = fullscreen;
            if (changed && fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
        }

        @Override
        public void setFullscreenControlFlags(int flags) { }

        @Override
        public void addFullscreenControlFlag(int flag) { }

        @Override
        public void setShowFullscreenButton(boolean show) { }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) { fullscreenListener = listener; }

        @Override
        public int getCurrentTimeMillis() { return millis; }
    }
}
