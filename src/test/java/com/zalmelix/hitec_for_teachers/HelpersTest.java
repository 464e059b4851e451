/*
 * Checks smaller helpers with fixed inputs and exact results: the connectivity log,
 * SerialTaskExecutor, ShapeUtils, the KeyValue, Post and Homework data classes, and Common's rules
 * for files, the download list and connectivity. The main looper is idled wherever a broadcast
 * must be delivered before the check.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.graphics.RectF;

import com.google.android.gms.tasks.Task;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.zalmelix.hitec_for_teachers.classes.Homework;
import com.zalmelix.hitec_for_teachers.classes.KeyValue;
import com.zalmelix.hitec_for_teachers.classes.Post;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.SerialTaskExecutor;
import unnamed.ShapeUtils;

/** The connectivity log, serial tasks, shape helpers, data classes and Common's rules. */
public class HelpersTest extends JobTestBase {

    @Test
    public void connectivityChangesAreLogged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it is idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Internet Connected", ShadowLog.getLogsForTag("HITEC for Teachers").get(0).msg);
        offline();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Internet Disconnected", ShadowLog.getLogsForTag("HITEC for Teachers").get(1).msg);
    }

    @Test
    public void serialTasksRunOneAfterAnotherInOrder() {
        // The pool has three threads, so any overlap between tasks would show as a running count
        // above 1.
        SerialTaskExecutor serial = new SerialTaskExecutor(Executors.newFixedThreadPool(3));
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        Task<Void> last = null;
        for (int i = 0; i < 4; i++) {
            final int n = i;
            last = serial.execute(() -> {
                events.add("start" + n + ":" + running.incrementAndGet());
                try { Thread.sleep(30); } catch (InterruptedException ignored) { }
                // Task 1 lowers the count before it throws, so later starts still read 1; its
                // failure must not stop tasks 2 and 3.
                if (n == 1) { running.decrementAndGet(); throw new IllegalStateException("task 1 fails"); }
                events.add("end" + n + ":" + running.decrementAndGet());
            });
        }
        final Task<Void> end = last;
        // Waiting for the last task is enough because the tasks run in submission order.
        waitFor(end::isComplete);
        assertEquals(Arrays.asList("start0:1", "end0:0", "start1:1", "start2:1", "end2:0", "start3:1", "end3:0"), events);
    }

    @Test
    public void shapeHelpersConvertMergeAndInterpolateCorners() {
        RectF bounds = new RectF(0, 0, 96, 48);
        ShapeAppearanceModel square = ShapeAppearanceModel.builder().build();
        ShapeAppearanceModel rounded = ShapeAppearanceModel.builder().setAllCornerSizes(12).build();
        // Corners of 12 pixels on a 96 by 48 box become 12 / 48 = 0.25 in relative terms.
        assertEquals(0.25f, ((RelativeCornerSize) ShapeUtils.toRelativeCorners(rounded, bounds).getTopLeftCornerSize()).getRelativePercent(), 0.0001f);
        assertFalse(ShapeUtils.hasRoundedCorners(square, bounds));
        assertTrue(ShapeUtils.hasRoundedCorners(rounded, bounds));

        // 150 lies halfway between 100 and 200, so the corner is halfway from 0 to 12, which is 6.
        ShapeAppearanceModel half = ShapeUtils.lerpShapeInRange(square, rounded, bounds, bounds, 100, 200, 150);
        assertEquals(6f, ((AbsoluteCornerSize) half.getBottomRightCornerSize()).getCornerSize(), 0.0001f);
        // Outside the range the method returns the nearer end model itself, not a new one.
        assertSame(square, ShapeUtils.lerpShapeInRange(square, rounded, bounds, bounds, 100, 200, 50));
        assertSame(rounded, ShapeUtils.lerpShapeInRange(square, rounded, bounds, bounds, 100, 200, 250));

        assertEquals(12.5f, ShapeUtils.lerp(10, 20, 0.25f), 0.0001f);
        // 150 is halfway from 100 to 200 and maps to 5 on the range 0 to 10; 300 lies past the end
        // and clamps to 10.
        assertEquals(5f, ShapeUtils.lerpInRange(0, 10, 100, 200, 150), 0.0001f);
        assertEquals(10f, ShapeUtils.lerpInRange(0, 10, 100, 200, 300), 0.0001f);
        // 0.55 of the way from 0 to 10 is 5.5, which the integer version gives as 5.
        assertEquals(5, ShapeUtils.lerpIntInRange(0, 10, 0, 1, 0.55f));
        assertEquals(96f * 48f, ShapeUtils.getArea(bounds), 0.0001f);
    }

    @Test
    public void keyValuesFilterFindSortAndParcel() {
        List<KeyValue> list = Arrays.asList(new KeyValue("a", "beta"), new KeyValue("b", "Alpha"), new KeyValue("c", "alpha"));
        // Keys are split at commas with the surrounding spaces ignored, and matches come back in
        // the list's own order.
        assertEquals(Arrays.asList(list.get(0), list.get(2)), KeyValue.filter(list, "a , c"));
        // Key lookup ignores case, so B finds the entry keyed b; a null list gives null.
        assertSame(list.get(1), KeyValue.findByKey("B", new ArrayList<>(list)));
        assertNull(KeyValue.findByKey("z", null));

        // Sorting a JSON object orders its entries by value, with the uppercase Alpha placed
        // before the lowercase alpha.
        List<KeyValue> sorted = KeyValue.sort("{\"1\":\"beta\",\"2\":\"alpha\",\"3\":\"Alpha\"}");
        assertEquals(Arrays.asList("Alpha", "alpha", "beta"), Arrays.asList(sorted.get(0).getValue(), sorted.get(1).getValue(), sorted.get(2).getValue()));
        assertTrue(KeyValue.list("not json").isEmpty());
        // The comparator ignores the case of the values, so Alpha and alpha compare as equal.
        assertEquals(0, list.get(1).compare(list.get(1), list.get(2)));

        Parcel parcel = Parcel.obtain();
        list.get(0).writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        KeyValue back = (KeyValue) KeyValue.CREATOR.createFromParcel(parcel);
        assertEquals("a", back.getKey());
        assertEquals("beta", back.getValue());
    }

    @Test
    public void postsSurviveSerialization() throws Exception {
        Post post = new Post(3, "Fair", "News", "16 Dec 2026", "Prizes", "<b>Two</b>", "p1", "", "", "", 1,
                new JSONArray().put("Well done"), new JSONArray().put("x.png"), "https://www.school.example/posts/3");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Java serialization must keep the comment and picture JSON arrays as well as the plain
        // fields.
        new ObjectOutputStream(bytes).writeObject(post);
        Post back = (Post) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Fair", back.getTitle());
        assertEquals("Well done", back.jaComments.getString(0));
        assertEquals("x.png", back.jaPictures.getString(0));
        List<Post> posts = new ArrayList<>(Arrays.asList(new Post(), back, new Post(7, "", "", "", "", "", "", "", "", "", 0, null, null, "")));
        // After sorting, post 7 comes ahead of post 3 and the default post.
        Collections.sort(posts);
        assertEquals(7, posts.get(0).iPost);
    }

    Homework homework(String... slots) {
        // The six slots are pictures 1 to 3 followed by files 1 to 3.
        return new Homework(1, 7, "101", "Science", "SCI-5", "", slots[0], slots[1], slots[2], slots[3], slots[4], slots[5], "A");
    }

    @Test
    public void homeworkSlotsAreCompactedTowardsTheFirst() {
        // Pictures empty, b, empty shift to b, empty, empty, and files empty, empty, f shift to f,
        // empty, empty.
        Homework middle = homework("", "b", "", "", "", "f");
        assertEquals(Arrays.asList("b", "", ""), Arrays.asList(middle.sPicture1, middle.sPicture2, middle.sPicture3));
        assertEquals(Arrays.asList("f", "", ""), Arrays.asList(middle.sFile1, middle.sFile2, middle.sFile3));
        Homework lastTwo = homework("", "b", "c", "e", "", "g");
        assertEquals(Arrays.asList("b", "c", ""), Arrays.asList(lastTwo.sPicture1, lastTwo.sPicture2, lastTwo.sPicture3));
        assertEquals(Arrays.asList("e", "g", ""), Arrays.asList(lastTwo.sFile1, lastTwo.sFile2, lastTwo.sFile3));
    }

    @Test
    public void commonFileAndDownloadRules() throws Exception {
        assertEquals("pdf", Common.getFileExtension("week1.notes.pdf"));
        assertEquals("", Common.getFileExtension("README"));
        // The dot in v1.2 belongs to a directory name, so the file notes has no extension.
        assertEquals("", Common.getFileExtension("/sdcard/v1.2/notes"));
        assertEquals("", Common.getFileExtension(null));

        // A missing file or a null context reports modified time 0, and reading a missing file
        // gives an empty string.
        assertEquals(0, Common.getModifiedTime(app, "missing.json"));
        assertEquals(0, Common.getModifiedTime(null, "classes.json"));
        assertEquals("", Common.readFile(app, "missing.json"));
        assertTrue(Common.writeFile(app, "cache.json", "[1]"));
        assertEquals("[1]", Common.readFile(app, "cache.json"));
        assertTrue(Common.getModifiedTime(app, "cache.json") > 0);

        Common.addToDownloads(app, 5);
        // Each id is appended to the JSON array stored under Downloads.
        Common.addToDownloads(app, 9);
        assertEquals("[5,9]", app.getSharedPreferences(App.APP_INFO, 0).getString("Downloads", ""));
    }

    @Test
    public void aNetworkThatIsStillConnectingCountsAsOffline() {
        assertFalse(Common.isOffline(app));
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network that is still in the CONNECTING state counts as offline.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(Common.isOffline(app));
    }
}
