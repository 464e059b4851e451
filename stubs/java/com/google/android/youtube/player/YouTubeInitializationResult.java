// Stand-in for the YouTube player API's initialisation result (see YouTubePlayer).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
