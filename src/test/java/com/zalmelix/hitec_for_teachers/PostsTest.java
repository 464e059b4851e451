/*
 * Covers the three feed tabs on Home: Posts, Events and Notices. `tab` selects a pager page and
 * returns its fragment, and `firstTitle` waits for the fragment's list to load and bind its first
 * row. The tests check the order, the cached JSON files, the detail screen with pictures and
 * video, the empty placeholder, and the snackbar shown when the server is stopped.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Test;

/** The Posts, Events and Notices tabs and the detail they open. */
public class PostsTest extends JobTestBase {

    HomePosts tab(Home home, int position) {
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Selects the page first, so the fragment `instantiateItem` returns is the one the pager
        // shows.
        pager.setCurrentItem(position);
        return (HomePosts) pager.getAdapter().instantiateItem(pager, position);
    }

    /** Waits for the tab's rows and returns the title of the first. */
    String firstTitle(HomePosts page) {
        // Waits for loaded data and a bound first holder, because rows bind only after layout.
        waitFor(() -> page.alPosts != null && !page.alPosts.isEmpty() && page.rvPosts.findViewHolderForAdapterPosition(0) != null);
        return ((TextView) page.rvPosts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void postsAreListedNewestFirstAndATapOpensTheDetailWithPicturesAndVideo() {
        Home home = login(USERNAME, PASSWORD);
        HomePosts posts = tab(home, 0);
        assertEquals("New library books", firstTitle(posts));
        assertEquals(2, posts.alPosts.size());
        // The fetched posts are also cached in the app's `posts.json` file.
        assertTrue(Common.readFile(app, "posts.json").contains("Science fair results"));

        RecyclerView.ViewHolder second = posts.rvPosts.findViewHolderForAdapterPosition(1);
        second.itemView.performClick();
        // The fragment's launch is recorded on its host activity, so the intent is read from Home.
        Intent detail = next(home);
        assertEquals(HomePostsDetail.class.getName(), detail.getComponent().getClassName());

        HomePostsDetail screen = start(HomePostsDetail.class, detail);
        assertEquals("Science fair results", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Our students won two prizes at the science fair.", ((TextView) screen.findViewById(R.id.tvDetails)).getText().toString().trim());
        LinearLayout pictures = screen.findViewById(R.id.llPictures);
        // Two pictures produce two child views in the picture strip.
        assertEquals(2, pictures.getChildCount());
        pictures.getChildAt(0).findViewById(R.id.ivPicture).performClick();
        Intent picture = next(screen);
        assertEquals(Picture.class.getName(), picture.getComponent().getClassName());
        assertEquals(server.base() + "files/diagram.png", picture.getStringExtra("Picture"));

        assertTrue(shown(screen.findViewById(R.id.llYoutubeVideo)));
        // The video fragment's view is a TextView in this test setup, and its text is the video
        // id.
        TextView player = (TextView) screen.getFragmentManager().findFragmentById(R.id.ytVideo).getView();
        assertEquals("sciFair42", player.getText().toString());
    }

    @Test
    public void eventsAndNoticesTabsListTheirItems() {
        Home home = login(USERNAME, PASSWORD);
        assertEquals("Parents day", firstTitle(tab(home, 1)));
        assertEquals("Winter timings", firstTitle(tab(home, 2)));
        assertTrue(Common.readFile(app, "events.json").contains("Parents day"));
    }

    @Test
    public void anEmptyListShowsItsPlaceholderAndAFailedFetchTheErrorSnackbar() throws Exception {
        server.data.put("Notices", new JSONArray());
        Home home = login(USERNAME, PASSWORD);
        // An empty Notices array yields a placeholder row titled "No Notices found".
        assertEquals("No Notices found", firstTitle(tab(home, 2)));

        // With the server stopped, opening Events fails, and Home shows the app's standard error
        // message.
        server.stop();
        HomePosts events = tab(home, 1);
        waitFor(() -> snackbar(home).equals(App.ERROR_MSG));
        // The first entry in the Events list has id 0, so no fetched event sits in its place.
        assertEquals(0, events.alPosts.get(0).iPost);
    }
}
