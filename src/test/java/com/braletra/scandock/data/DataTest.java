/*
 * Exercises the data layer under Robolectric: saving a bitmap yields processed, view and thumbnail
 * copies of set widths, and a stored group becomes a PDF with one page per image. IQData and
 * Rectangle must also survive a round trip through their text form, both through the database and
 * under a locale that writes decimal commas. Tests that write files call makeFolders first, and
 * each test opens and closes its own DBAdapter.
 */
package com.braletra.scandock.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.braletra.scandock.TestPages;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.drawing.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Creates every folder the tests write into; mkdirs just returns false when a folder already
     * exists, so each test can call this again.
     */
    private static void makeFolders() {
        for (String path : new String[] {ScandockPublic.imageOriginalPath, ScandockPublic.imageProcessPath,
                ScandockPublic.imageViewPath, ScandockPublic.imageThumbnailPath, ScandockPublic.pdfPath}) {
            new File(path).mkdirs();
        }
    }

    @Test
    public void saveFileWritesProcessedViewAndThumbnail() {
        makeFolders();
        // The expected view and thumbnail widths are read from this same display, so set it before
        // saving.
        ScandockPublic.currentDisplay = ShadowDisplay.getDefaultDisplay();
        int displayWidth = ScandockPublic.currentDisplay.getWidth();
        Bitmap page = TestPages.drawPhoto(600, 800, new Rect(90, 120, 510, 700));
        // The copies are looked up under this same file name in the other three folders.
        SaveFile.SaveFile(page, new File(ScandockPublic.imageOriginalPath, "20261201_0_0.jpg"), 99);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, which fills outWidth and outHeight without allocating
        // pixels; each decode overwrites both fields, so one options object serves all three
        // reads.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ScandockPublic.imageProcessPath + "/20261201_0_0.jpg", bounds);
        assertEquals(600, bounds.outWidth);
        assertEquals(800, bounds.outHeight);
        BitmapFactory.decodeFile(ScandockPublic.imageViewPath + "/20261201_0_0.jpg", bounds);
        // The processed copy keeps 600 by 800, the view copy takes the display width, and the
        // thumbnail takes a third of it, e.g. a 480-wide display gives 160.
        assertEquals(displayWidth, bounds.outWidth);
        BitmapFactory.decodeFile(ScandockPublic.imageThumbnailPath + "/20261201_0_0.jpg", bounds);
        assertEquals(displayWidth / 3, bounds.outWidth);
    }

    @Test
    public void writePdfHasAPagePerImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        makeFolders();
        // The returned id is turned back into a string because queryContentsFromGroupId takes its
        // id as text.
        int groupId = TestPages.storeGroup(context, "0000", "20261201", 3);
        DBAdapter db = new DBAdapter(context);
        db.open();
        List<Content> group = db.queryContentsFromGroupId(String.valueOf(groupId));
        db.close();
        ScandockPublic.writePDF(group, "0000");
        // writePDF names the file after the group name it is given, hence 0000.pdf.
        PdfReader pdf = new PdfReader(ScandockPublic.pdfPath + "/0000.pdf");
        assertEquals(3, pdf.getNumberOfPages());
        pdf.close();
    }

    @Test
    public void iqDataStoredAsTextReadsBack() {
        // Only some fields are set; comparing the two toString results below also covers every
        // field left at its default.
        IQData iq = new IQData();
        iq.color1R = 200;
        iq.color12B = 17;
        iq.DPI = 300.5f;
        iq.iqWidth = 120.25f;
        iq.iqHeight = 14f;
        iq.centerX = 412;
        iq.centerY = 96;
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        db.insertImage("20261201_0_0.jpg", "0", "0000", "20261201", "20261201_0_0.jpg", "1");
        int id = db.queryContentId("20261201_0_0.jpg");
        // IQData is stored as its text form and rebuilt by the String constructor.
        db.updateIqData(id, iq.toString());
        IQData read = new IQData(db.queryIqData(id));
        db.close();
        assertEquals(iq.toString(), read.toString());
        // These field checks show that parsing fills real int and float values, not only that the
        // text comes back the same.
        assertEquals(412, read.centerX);
        assertEquals(120.25f, read.iqWidth, 0f);
    }

    @Test
    public void cropAndIqTextReadBackUnderACommaLocale() {
        Locale locale = Locale.getDefault();
        // Locale.GERMANY formats decimals with a comma (300,5), so this checks that the written
        // text still parses.
        Locale.setDefault(Locale.GERMANY);
        try {
            Rectangle crop = new Rectangle();
            // Quarters and halves are exact in binary floating point, which makes the zero-delta
            // comparisons below sound.
            crop.topLeft.set(10.5f, 20f);
            crop.topRight.set(300.25f, 22f);
            crop.bottomLeft.set(12f, 400.75f);
            crop.bottomRight.set(298f, 402f);
            Rectangle cropRead = new Rectangle(crop.toString());
            assertEquals(300.25f, cropRead.topRight.x, 0f);
            assertEquals(400.75f, cropRead.bottomLeft.y, 0f);

            IQData iq = new IQData();
            iq.DPI = 300.5f;
            iq.iqWidth = 120.25f;
            IQData iqRead = new IQData(iq.toString());
            assertEquals(300.5f, iqRead.DPI, 0f);
            assertEquals(120.25f, iqRead.iqWidth, 0f);
        } finally {
            // Restored in finally so that a failed assertion cannot leave the comma locale set for
            // later tests in the same JVM.
            Locale.setDefault(locale);
        }
    }
}
