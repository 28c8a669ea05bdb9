package com.braletra.scandock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.SaveFile;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.database.DBAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Pictures and groups that the tests make: light pages with dark lines on a dark background. */
public final class TestPages {

    private static int stored;

    public static Bitmap drawPhoto(int w, int h, Rect... pages) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(40, 40, 45));
        Paint paint = new Paint();
        for (Rect page : pages) {
            paint.setColor(Color.rgb(235, 230, 215));
            canvas.drawRect(page, paint);
            paint.setColor(Color.rgb(30, 30, 30));
            for (int y = page.top + page.height() / 8; y < page.bottom - page.height() / 8; y += page.height() / 10) {
                canvas.drawRect(page.left + page.width() / 8, y, page.right - page.width() / 8, y + page.height() / 40, paint);
            }
        }
        return bmp;
    }

    public static File writeJpeg(Bitmap bmp, File file) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /** A photo of one page, 600 x 800, the page inset from every side. */
    public static File writePhoto(File file) throws IOException {
        return writeJpeg(drawPhoto(600, 800, new Rect(90, 120, 510, 700)), file);
    }

    /**
     * Stores a group of pages as a scan does: a row each, and the Original, View and Thumbnail
     * files of the same name. Returns the group id.
     */
    public static int storeGroup(Context context, String name, String date, int pages) throws IOException {
        DBAdapter db = new DBAdapter(context);
        db.open();
        int groupId = db.queryNextGroupId();
        for (int i = 0; i < pages; i++) {
            // The folders outlive a test's database, so each stored page gets a name of its own.
            String file = date + "_" + groupId + "_" + i + "_" + (++stored) + ".jpg";
            db.insertImage(file, String.valueOf(groupId), name, date, file, "1");
            int id = db.queryContentId(file);
            db.updateHasIq(id, 0);
            db.updateEnhancement(id, 7);
            Bitmap photo = drawPhoto(600, 800, new Rect(90, 120, 510, 700));
            writeJpeg(photo, new File(ScandockPublic.imageOriginalPath, file));
            writeJpeg(Bitmap.createScaledBitmap(photo, 320, 427, true), new File(ScandockPublic.imageViewPath, file));
            writeJpeg(Bitmap.createScaledBitmap(photo, 106, 141, true), new File(ScandockPublic.imageThumbnailPath, file));
        }
        db.close();
        return groupId;
    }

    /** Writes each page's Processed file, as auto-process does (here a copy of the Original). */
    public static void markProcessed(Context context, int groupId) throws IOException {
        new File(ScandockPublic.imageProcessPath).mkdirs();
        DBAdapter db = new DBAdapter(context);
        db.open();
        for (Content page : db.queryContentsFromGroupId(String.valueOf(groupId))) {
            SaveFile.copy(new File(page.contentPath), new File(page.contentProcessPath));
        }
        db.close();
    }
}
