/*
 * Checks Common.resizeImage on real image files with native graphics. A larger image is scaled so
 * that its longer side equals the bound, a smaller one keeps its size, and a missing input makes
 * the method return false.
 */
package com.zalmelix.hitec_for_teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The rules of Common and API that the jobs rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonTest extends JobTestBase {

    @Test
    public void resizeKeepsTheLongerSideWithinTheBoundAndNeverEnlarges() throws Exception {
        File dir = app.getCacheDir();
        File tall = new File(dir, "tall.jpg"), small = new File(dir, "small.png"), out = new File(dir, "out.jpg");
        ImageIO.write(new BufferedImage(1000, 3200, BufferedImage.TYPE_INT_RGB), "jpg", tall);
        // Height 3200 is the longer side, so the factor is 1600 / 3200 = 0.5, which gives 500 by
        // 1600.
        assertTrue(Common.resizeImage(tall, out, 1600, 90));
        BufferedImage resized = ImageIO.read(out);
        assertEquals(500, resized.getWidth());
        assertEquals(1600, resized.getHeight());

        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", small);
        assertTrue(Common.resizeImage(small, out, 1600, 90));
        // At 300 by 200 the image is already within 1600, so it is not enlarged.
        assertEquals(300, ImageIO.read(out).getWidth());

        assertFalse(Common.resizeImage(new File(dir, "missing.jpg"), out, 1600, 90));
    }
}
