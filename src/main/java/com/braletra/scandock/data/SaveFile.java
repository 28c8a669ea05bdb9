/*
 * Writes a bitmap out as three JPEG files that share originalFile's name, in ScandockPublic's
 * processed, view and thumbnail directories, and copies files byte by byte. SaveFile compresses
 * the full bitmap, then a copy resized to the display width, then a copy of that copy at a third
 * of the width, and recycles the bitmaps it used. ScandockPublic.currentDisplay must be set before
 * SaveFile runs.
 */
package com.braletra.scandock.data;

import android.graphics.Bitmap;

import com.braletra.scandock.imageprocessing.ImageProcessing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SaveFile {

    /**
     * Only the name of originalFile is used; its contents are not read. originalBitmap is recycled
     * at the end even when an IOException was caught, so the caller must not draw it afterwards.
     * compressLevel is the JPEG quality, from 0 to 100.
     */
    public static void SaveFile(Bitmap originalBitmap, File originalFile, int compressLevel){
        try {
            File procFile = new File(ScandockPublic.imageProcessPath + File.separator + originalFile.getName());
            FileOutputStream outProc = new FileOutputStream(procFile);
            try {
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, compressLevel, outProc);
                outProc.flush();
            } finally {
                outProc.close();
            }

            File viewFile = new File(ScandockPublic.imageViewPath + File.separator + originalFile.getName());
            FileOutputStream outView = new FileOutputStream(viewFile);
            Bitmap bmpVieww = ImageProcessing.resizeAspectRatio_fixWidth(originalBitmap,ScandockPublic.currentDisplay.getWidth());
            try {
                bmpVieww.compress(Bitmap.CompressFormat.JPEG, compressLevel, outView);
                outView.flush();
            } finally {
                outView.close();
            }

            File thumbnailFile = new File(ScandockPublic.imageThumbnailPath + File.separator + originalFile.getName());
            FileOutputStream outThumb = new FileOutputStream(thumbnailFile);
            // The thumbnail is resized from the view bitmap rather than the original. On a
            // 1080-pixel-wide display its width is 1080/3 = 360.
            Bitmap bmpThumb = ImageProcessing.resizeAspectRatio_fixWidth(bmpVieww,ScandockPublic.currentDisplay.getWidth()/3);
            try {
                bmpThumb.compress(Bitmap.CompressFormat.JPEG, compressLevel , outThumb);
                outThumb.flush();
            } finally {
                outThumb.close();
            }

            if(!bmpVieww.isRecycled()){
                bmpVieww.recycle();
            }
            if(!bmpThumb.isRecycled()){
                bmpThumb.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(!originalBitmap.isRecycled()){
            originalBitmap.recycle();
        }
    }
    /**
     * Overwrites dst if it exists. A 2500-byte file typically takes reads of 1024, 1024 and 452
     * bytes before read returns -1. out is closed before in, each in its own finally block.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
