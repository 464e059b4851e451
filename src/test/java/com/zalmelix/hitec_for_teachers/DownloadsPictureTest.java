/*
 * Covers downloads and the image views, using native graphics so that bitmaps hold real pixels.
 * The Picture test waits for the served image to appear, then starts its download and checks the
 * queued request and the id stored under Downloads. The completion test fakes finished downloads
 * and broadcasts their end. The last two tests draw a CircularImageView and pinch a
 * TouchImageView.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Picture's download, a finished download and the picture views. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsPictureTest extends JobTestBase {

    @Test
    public void pictureShowsTheServedImageAndQueuesItsDownload() throws Exception {
        String url = server.base() + "files/diagram.png";
        Picture picture = start(Picture.class, new Intent(app, Picture.class).putExtra("Picture", url));
        TouchImageView view = picture.findViewById(R.id.ivPicture);
        waitFor(() -> {
            Drawable shown = view.getDrawable();
            // While the image fades in, the drawable is a TransitionDrawable, and its layer 1
            // holds the loaded bitmap.
            if (shown instanceof TransitionDrawable) shown = ((TransitionDrawable) shown).getDrawable(1);
            if (!(shown instanceof BitmapDrawable)) return false;
            Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
            // The centre pixel identifies the served picture, so a placeholder or a blank bitmap
            // does not end the wait.
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.rgb(20, 110, 200);
        });

        shadowOf(picture).clickMenuItem(R.id.iDownload);
        assertEquals("Starting download ...", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The enqueued id is recorded as the first entry of the JSON array kept under Downloads in
        // App.APP_INFO.
        long id = new JSONArray(app.getSharedPreferences(App.APP_INFO, 0).getString("Downloads", "[]")).getLong(0);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
        assertEquals(url, request.getUri().toString());
        assertEquals("diagram.png", request.getTitle().toString());
        // The file is saved under the app's folder and named after the URL's last path segment,
        // which also serves as the title.
        assertTrue(request.getDestination().getPath().endsWith("/" + App.APP_DIR + "/diagram.png"));
    }

    /**
     * Enqueues a request built by Common.downloadFile, registers its id the way the app does, and
     * marks the request successful in the shadow, so the completion handler sees a finished
     * download.
     */
    long finishedDownload(String url) {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(Common.downloadFile(app, url));
        Common.addToDownloads(app, id);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(id));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return id;
    }

    @Test
    public void aFinishedPdfIsOpenedAndAFinishedImageOnlyToasted() {
        Home home = login(USERNAME, PASSWORD);
        long pdf = finishedDownload(server.base() + "files/worksheet.pdf");
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, pdf));
        waitFor(() -> "worksheet.pdf downloaded successfully".equals(ShadowToast.getTextOfLatestToast()));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // A finished PDF is handed to a viewer through an ACTION_VIEW intent typed
        // application/pdf.
        assertEquals("application/pdf", opened.getType());

        long image = finishedDownload(server.base() + "files/diagram.png");
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, image));
        waitFor(() -> "diagram.png downloaded successfully".equals(ShadowToast.getTextOfLatestToast()));
        // A finished image starts no activity, and its id stays in the Downloads list.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(home.prefs.getString("Downloads", "").contains(String.valueOf(image)));
    }

    @Test
    public void circularViewClipsItsCorners() {
        CircularImageView view = new CircularImageView(app);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        // The corner pixels fall outside the inscribed circle: (3, 3) is about 66 pixels from the
        // centre (50, 50), beyond the radius of 50.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(3, 3));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(96, 96));
    }

    /**
     * Builds a two-finger event centred on (200, 200), with the fingers placed spread pixels to
     * either side horizontally so that their span is twice spread; down is the gesture's start
     * time and is shared by every event.
     */
    MotionEvent pinch(long down, int action, float spread) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = 200 + (i == 0 ? -spread : spread);
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsThePictureWithinItsBounds() {
        TouchImageView view = new TouchImageView(app);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Fitting 200 by 100 into 400 by 400 gives scale min(400 / 200, 400 / 100) = 2.
        assertEquals(2f, values[0], 0.01f);

        long down = SystemClock.uptimeMillis();
        // The first finger goes down at (150, 200), the spot where pinch puts it at spread 50,
        // before the second finger joins as pointer index 1.
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 200, 0));
        view.onTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
        // The spread grows from 50 to 150, which triples the finger span, so the scale should rise
        // well past the fitted 2; the limit of 10 is 2 times MAX_ZOOM.
        for (int spread = 60; spread <= 150; spread += 10) view.onTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, spread));
        view.getImageMatrix().getValues(values);
        assertTrue("zoomed in: " + values[0], values[0] > 3f && values[0] <= 10f);
        // values[2] is the image's left edge; once the image is wider than 400 pixels it must
        // start at or left of 0 and end at or right of 400.
        assertTrue(values[2] <= 0 && values[2] + 200 * values[0] >= 400);
    }
}
