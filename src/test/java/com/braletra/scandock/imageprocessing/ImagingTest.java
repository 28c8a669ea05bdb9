/*
 * Exercises the image pipeline on synthetic bitmaps whose expected corners and colours are known
 * from how they are drawn. It covers auto-crop corner finding, the four-point warp to A4, and the
 * colour and threshold enhancements. It also checks that repeated multi-document edge searches on
 * one EdgeDetection, and IQColorDetection calls on one instance, give the same result as a first
 * call.
 */
package com.braletra.scandock.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.braletra.scandock.TestPages;
import com.braletra.scandock.data.IQData;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.drawing.CheckArea;
import com.braletra.scandock.drawing.Rectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ImagingTest {

    /**
     * Allows 4 pixels on each axis: a corner found at (48,57) passes for (45,60), but (50,60)
     * fails.
     */
    private static void assertNear(float x, float y, PointF corner) {
        assertTrue("corner " + corner + " not near (" + x + "," + y + ")",
                Math.abs(corner.x - x) <= 4 && Math.abs(corner.y - y) <= 4);
    }

    /**
     * Plain mean of the three channels, 0 to 255; e.g. rgb(235,230,215) gives 226 and
     * rgb(30,30,30) gives 30.
     */
    private static int luminance(int c) {
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    @Test
    public void autoCropFindsTheCornersOfALightPage() {
        Context context = RuntimeEnvironment.getApplication();
        DBAdapter db = new DBAdapter(context);
        db.open();
        // AutoProcess takes a database and a content id, so a matching row with hasIq set to 0 is
        // stored first.
        db.insertImage("20261201_0_0.jpg", "0", "0000", "20261201", "20261201_0_0.jpg", "1");
        int id = db.queryContentId("20261201_0_0.jpg");
        db.updateHasIq(id, 0);
        db.close();

        Bitmap photo = TestPages.drawPhoto(300, 400, new Rect(45, 60, 255, 350));
        float minArea = CheckArea.CalMinArea(photo.getWidth(), photo.getHeight());
        Rectangle corners = AutoCrop.AutoProcess(context, photo, 7, minArea, db, id, 1f);
        // The corners must land on the rectangle passed to drawPhoto: x from 45 to 255, y from 60
        // to 350.
        assertNear(45, 60, corners.topLeft);
        assertNear(255, 60, corners.topRight);
        assertNear(45, 350, corners.bottomLeft);
        assertNear(255, 350, corners.bottomRight);
    }

    @Test
    public void affineWarpsATiltedPageToA4() {
        Bitmap photo = TestPages.drawPhoto(300, 400);
        // Order is top-left, top-right, bottom-left, bottom-right; the path visits 0, 1, 3, 2 so
        // its outline goes round the quad without crossing itself.
        PointF[] pp = {new PointF(60, 50), new PointF(250, 70), new PointF(40, 330), new PointF(240, 350)};
        Path page = new Path();
        page.moveTo(pp[0].x, pp[0].y);
        page.lineTo(pp[1].x, pp[1].y);
        page.lineTo(pp[3].x, pp[3].y);
        page.lineTo(pp[2].x, pp[2].y);
        page.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 230, 215));
        Canvas canvas = new Canvas(photo);
        canvas.drawPath(page, paint);
        // A dark mark near the page's top-left corner, to see that the warp keeps the page's way up.
        paint.setColor(Color.rgb(30, 30, 30));
        // The mark lies about 0.14 of the way along the top edge and 0.16 of the way down the left
        // edge.
        canvas.drawCircle(86, 95, 10, paint);

        // As ReEditActivity.processTouch calls it.
        ByteBuffer buffer = ByteBuffer.allocate(photo.getByteCount());
        photo.copyPixelsToBuffer(buffer);
        Bitmap warped = new AffineTranform().AffineImagewithBilinear(buffer, photo.getWidth(), photo.getHeight(), pp, "A4", photo.getConfig());

        int w = warped.getWidth(), h = warped.getHeight();
        // A4 is 297 by 210 mm, a height-to-width ratio of about 1.414.
        assertEquals(297f / 210f, (float) h / w, 0.02f);
        // Points 3 pixels in from each corner, plus the centre, must all show page colour (mean
        // about 226), so the whole output is page.
        int[][] inside = {{3, 3}, {w - 4, 3}, {3, h - 4}, {w - 4, h - 4}, {w / 2, h / 2}};
        for (int[] p : inside) {
            assertTrue("page at " + p[0] + "," + p[1], luminance(warped.getPixel(p[0], p[1])) > 200);
        }
        // The mark should land near 15% of the width and height; a flipped or rotated warp would
        // put page colour there instead.
        assertTrue(luminance(warped.getPixel(w * 15 / 100, h * 15 / 100)) < 60);
    }

    @Test
    public void enhancementsWhitenPaperAndDarkenInk() {
        Context context = RuntimeEnvironment.getApplication();
        // The page rectangle fills the whole bitmap, and (20,20) and (150,55) are taken as paper
        // and ink samples.
        Bitmap page = TestPages.drawPhoto(300, 400, new Rect(0, 0, 300, 400));
        Paint red = new Paint();
        red.setColor(Color.rgb(200, 40, 40));
        new Canvas(page).drawRect(100, 355, 200, 385, red);
        int paper = page.getPixel(20, 20), ink = page.getPixel(150, 55);

        Bitmap magic = ImageProcessing.MagicColor(context, page, 1.0f);
        int magicPaper = magic.getPixel(20, 20), magicInk = magic.getPixel(150, 55), magicRed = magic.getPixel(150, 370);
        // MagicColor must not lower paper red or green and must raise its blue, while it darkens
        // ink.
        assertTrue(Color.red(magicPaper) >= Color.red(paper) && Color.green(magicPaper) >= Color.green(paper)
                && Color.blue(magicPaper) > Color.blue(paper));
        assertTrue(luminance(magicInk) < luminance(ink));
        // The red bar must stay clearly red and not be bleached.
        assertTrue(Color.red(magicRed) > 150 && Color.green(magicRed) < 80 && Color.blue(magicRed) < 80);

        // Both thresholds must output only pure black or white, turning paper white and ink black.
        Bitmap[] blackAndWhite = {ImageProcessing.Global_Threshold(context, page), ImageProcessing.Adaptive_Threshold(context, page)};
        for (Bitmap bw : blackAndWhite) {
            int[] pixels = new int[bw.getWidth() * bw.getHeight()];
            bw.getPixels(pixels, 0, bw.getWidth(), 0, 0, bw.getWidth(), bw.getHeight());
            for (int p : pixels) {
                assertTrue(p == Color.BLACK || p == Color.WHITE);
            }
            assertEquals(Color.WHITE, bw.getPixel(20, 20));
            assertEquals(Color.BLACK, bw.getPixel(150, 55));
        }
    }

    @Test
    public void multiDocSearchFindsThePageAgainOnTheSameInstance() {
        // A small bright mark, too narrow for a page, on a row above the page.
        Bitmap edges = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(edges);
        canvas.drawColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        // drawRect excludes the right and bottom edges, so the page's white pixels span 60 to 150
        // and 50 to 130, the corners expected below. The 11-pixel square above it must not count
        // as a document.
        canvas.drawRect(30, 35, 41, 46, white);
        canvas.drawRect(60, 50, 151, 131, white);

        EdgeDetection edge = new EdgeDetection();
        // Two searches on the same instance must both give exactly one document, so nothing from
        // the first run may change the second.
        for (int run = 0; run < 2; run++) {
            ByteBuffer buffer = ByteBuffer.allocate(edges.getByteCount());
            edges.copyPixelsToBuffer(buffer);
            Rectangle[] found = edge.searchEdgeMultiDoc(buffer, 200, 160, 20, 20, 30, 180);
            assertEquals(1, edge.getCountDoc());
            assertEquals(new PointF(60, 50), found[0].topLeft);
            assertEquals(new PointF(150, 130), found[0].bottomRight);
            // The result has a second slot, which stays null when only one document is found.
            assertNull(found[1]);
        }
    }

    @Test
    public void trueColourOfAnImageDoesNotDependOnTheImageBefore() {
        IQData iq = new IQData();
        iq.verifyAtiz = 1;
        iq.color12R = 30;
        // wide is a grey ramp 0 to 255 across x; narrow ramps 100 to 150 over its 51 columns.
        Bitmap wide = Bitmap.createBitmap(256, 4, Bitmap.Config.ARGB_8888);
        Bitmap narrow = Bitmap.createBitmap(51, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 4; y++) {
                wide.setPixel(x, y, Color.rgb(x, x, x));
                if (x < 51) {
                    narrow.setPixel(x, y, Color.rgb(100 + x, 100 + x, 100 + x));
                }
            }
        }
        // One instance processes wide and then narrow; its narrow result must match a fresh
        // instance's, column by column along row 1.
        IQColorDetection reused = new IQColorDetection();
        reused.ImageWithTrueColorData(iq, wide, false);
        Bitmap second = reused.ImageWithTrueColorData(iq, narrow, false);
        Bitmap alone = new IQColorDetection().ImageWithTrueColorData(iq, narrow, false);
        for (int x = 0; x < 51; x++) {
            assertEquals("pixel " + x, alone.getPixel(x, 1), second.getPixel(x, 1));
        }
    }
}
