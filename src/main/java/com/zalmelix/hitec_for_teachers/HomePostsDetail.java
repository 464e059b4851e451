/*
 * Shows one post in full: its title, date, category and HTML details, a column of pictures and,
 * when the post links to a YouTube page, an embedded player. The post comes from the serialized
 * "Post" extra on the launching intent, or from the saved state after the activity is recreated,
 * along with the video position and full-screen flag. onCreate builds the views. The player
 * callback fills objYtPlayer and keeps bFullScreen current, onBackPressed reads both, and
 * onSaveInstanceState writes them back out. Tapping a picture opens the Picture activity for that
 * picture's URL.
 */
package com.zalmelix.hitec_for_teachers;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.zalmelix.hitec_for_teachers.classes.Post;

public class HomePostsDetail extends AppCompatActivity {

    /**
     * Post being shown. It is read in onCreate and saved in every onSaveInstanceState, so a
     * recreated activity shows the same post.
     */
    public Post objPost;
    /**
     * Stays null until the player finishes initializing. The back handler and both state methods
     * test it before using the video state.
     */
    public YouTubePlayer objYtPlayer = null;
    /**
     * True while the video is full screen. The player's full-screen listener keeps it current, and
     * it is also restored from saved state.
     */
    public boolean bFullScreen = false;
    /**
     * Playback position in milliseconds from saved state. It is 0 on a fresh start, so a new video
     * begins at its start.
     */
    public int iVideoPosition = 0;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow calls the base back handler directly, so it leaves the
                // screen even while the video is full screen.
                super.onBackPressed();       //go back to previous activity
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // on back button press function
    @Override
    public void onBackPressed()
    {
        // While the video is full screen, the first back press only leaves full screen and a
        // second press goes back. A flag restored before the player is ready leaves at once.
        if (bFullScreen && objYtPlayer != null)
        {
            // The flag is cleared here as well as in the listener, so the next back press always
            // leaves.
            bFullScreen = false;
            objYtPlayer.setFullscreen(false);
        }
        else
        {
            super.onBackPressed();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_posts_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //----- get data from bundle ----------------------------
        if (savedInstanceState != null)
        {
            // These keys match the ones written in onSaveInstanceState.
            iVideoPosition = savedInstanceState.getInt("VideoPosition", 0);
            bFullScreen = savedInstanceState.getBoolean("FullScreen", false);
            objPost = (Post) savedInstanceState.getSerializable("Post");
        }
        else
        {
            objPost = (Post) getIntent().getSerializableExtra("Post");
        }


        // With no post or no title there is nothing to show, so the activity closes. The return
        // skips the view setup below, which reads objPost's fields.
        if (objPost == null || objPost.sTitle == null)
        {
            finish();
            return;
        }

        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvDateTime = findViewById(R.id.tvDateTime);
        TextView tvCategory = findViewById(R.id.tvCategory);
        TextView tvDetails = findViewById(R.id.tvDetails);
        LinearLayout llPictures = findViewById(R.id.llPictures);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tvTitle.setText(objPost.sTitle);
        tvDateTime.setText(objPost.sDateTime);
        tvCategory.setText(objPost.sCategory);
        // sDetails holds HTML markup, which is rendered as styled text rather than shown as tags.
        tvDetails.setText(Html.fromHtml(objPost.sDetails));

        // Each of the three fixed picture fields adds one inflated row when set. Rows go into
        // llPictures in order: picture 1, 2, 3, then the jaPictures entries.
        if (!objPost.sPicture1.equalsIgnoreCase(""))
        {
            LinearLayout llPicture = (LinearLayout) inflater.inflate(R.layout.home_post_details_picture, null);
            llPictures.addView(llPicture);
            ImageView ivPicture = llPicture.findViewById(R.id.ivPicture);
            // The URL is stored as the content description because pictureClickListener reads it
            // back to know which picture to open.
            ivPicture.setContentDescription(objPost.sPicture1);
            // The signature keys Glide's cache by the URL string. The placeholder and a 0.4 scale
            // thumbnail show first, then the full image cross-fades in.
            GlideApp.with(HomePostsDetail.this)
                    .load(objPost.sPicture1)
                    .signature(new ObjectKey(objPost.sPicture1))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(withCrossFade())
                    .into(ivPicture);
            ivPicture.setOnClickListener(pictureClickListener);
        }
        if (!objPost.sPicture2.equalsIgnoreCase(""))
        {
            LinearLayout llPicture = (LinearLayout) inflater.inflate(R.layout.home_post_details_picture, null);
            llPictures.addView(llPicture);
            ImageView ivPicture = llPicture.findViewById(R.id.ivPicture);
            ivPicture.setContentDescription(objPost.sPicture2);
            GlideApp.with(HomePostsDetail.this)
                    .load(objPost.sPicture2)
                    .signature(new ObjectKey(objPost.sPicture2))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(withCrossFade())
                    .into(ivPicture);
            ivPicture.setOnClickListener(pictureClickListener);
        }
        if (!objPost.sPicture3.equalsIgnoreCase(""))
        {
            LinearLayout llPicture = (LinearLayout) inflater.inflate(R.layout.home_post_details_picture, null);
            llPictures.addView(llPicture);
            ImageView ivPicture = llPicture.findViewById(R.id.ivPicture);
            ivPicture.setContentDescription(objPost.sPicture3);
            GlideApp.with(HomePostsDetail.this)
                    .load(objPost.sPicture3)
                    .signature(new ObjectKey(objPost.sPicture3))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(withCrossFade())
                    .into(ivPicture);
            ivPicture.setOnClickListener(pictureClickListener);
        }

        // If getString fails, or jaPictures is null, the loop stops in the catch. Rows added
        // before the failure stay on screen.
        try {
            for (int i = 0; i < objPost.jaPictures.length(); i++)
            {
                LinearLayout llPicture = (LinearLayout) inflater.inflate(R.layout.home_post_details_picture, null);
                llPictures.addView(llPicture);
                ImageView ivPicture = llPicture.findViewById(R.id.ivPicture);
                ivPicture.setContentDescription(objPost.jaPictures.getString(i));
                GlideApp.with(HomePostsDetail.this)
                        .load(objPost.jaPictures.getString(i))
                        .signature(new ObjectKey(objPost.jaPictures.getString(i)))
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(withCrossFade())
                        .into(ivPicture);
                ivPicture.setOnClickListener(pictureClickListener);
            }
        } catch (Exception ex) { }

        // show video
        if (!objPost.sVideoUrl.contains(".mp4") && objPost.sVideoUrl.contains("youtube"))
        {
            YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.ytVideo);
            // initialize reports its outcome through one of the two callbacks below.
            youTubePlayerFragment.initialize(getString(R.string.google_api_key), new YouTubePlayer.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean bRestored) {
                    findViewById(R.id.llYoutubeVideo).setVisibility(View.VISIBLE);
                    // bRestored is false for a fresh player, so the video id is parsed. It is the
                    // text after the first "v=", cut at the next "&", e.g. "watch?v=abc123&t=10"
                    // gives "abc123".
                    if (!bRestored)
                    {
                        String sVideoId = "";
                        // With no "v=" in the URL, sVideoId keeps its initial value.
                        if (objPost.sVideoUrl.indexOf("v=") >= 0)
                        {
                            sVideoId = objPost.sVideoUrl.substring(objPost.sVideoUrl.indexOf("v=") + 2);
                            if (sVideoId.indexOf("&") >= 0)
                            {
                                sVideoId = sVideoId.substring(0, sVideoId.indexOf("&"));
                            }
                        }
                        youTubePlayer.setFullscreenControlFlags(1);
                        youTubePlayer.addFullscreenControlFlag(2);
                        youTubePlayer.setShowFullscreenButton(true);
                        // A fresh player starts windowed here whatever bFullScreen was restored
                        // as.
                        youTubePlayer.setFullscreen(false);
                        youTubePlayer.loadVideo(sVideoId);
                        // Seeks to the saved position, e.g. 42000 after a recreate at 42 seconds,
                        // or 0 on first open.
                        youTubePlayer.seekToMillis(iVideoPosition);
                        youTubePlayer.play();
                        youTubePlayer.pause();
                    }
                    else
                    {
                        // A restored player still holds its video, so it only seeks back to the
                        // saved position and resumes playing.
                        youTubePlayer.seekToMillis(iVideoPosition);
                        youTubePlayer.play();
                    }
                    // The player is stored only now, so back presses and state saves before this
                    // point treat the video as absent.
                    objYtPlayer = youTubePlayer;
                    youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                        @Override
                        public void onFullscreen(boolean isFullscreen) {
                            // Keeps bFullScreen matching the player when the user toggles full
                            // screen with the player's own button.
                            bFullScreen = isFullscreen;
                        }
                    });
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                    findViewById(R.id.llYoutubeVideo).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Opens the Picture activity for the tapped image. The "Picture" extra is the URL placed in
     * the content description when the row was built.
     */
    public View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(getBaseContext(), Picture.class);
            i.putExtra("Picture", view.getContentDescription().toString());
            startActivity(i);
        }
    };


    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Video values are reread only once a player exists. The Post is reread in every case.
        if (objYtPlayer != null)
        {
            iVideoPosition = savedInstanceState.getInt("VideoPosition", 0);
            bFullScreen = savedInstanceState.getBoolean("FullScreen", false);
        }
        objPost = (Post) savedInstanceState.getSerializable("Post");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (objYtPlayer != null)
        {
            // Saves the current position in milliseconds, e.g. 42000 at 42 seconds, which onCreate
            // reads back into iVideoPosition. Before the player is ready nothing is written, so
            // onCreate falls back to 0 and false.
            outState.putInt("VideoPosition", objYtPlayer.getCurrentTimeMillis());
            outState.putBoolean("FullScreen", bFullScreen);
        }
        outState.putSerializable("Post", objPost);
    }
}
