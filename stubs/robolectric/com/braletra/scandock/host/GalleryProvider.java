/*
 * Stands in for the host's gallery, the media content provider under MediaStore.AUTHORITY, which
 * Robolectric does not run. It serves the JPEG files of the folder that the system property
 * scandock.gallery.dir names, as images with _ID 1, 2, ... in file-name order: the rows, the bytes
 * of each picture (also what Images.Thumbnails.getThumbnail decodes and scales down), and inserts
 * (MediaStore.Images.Media.insertImage), which add a new file to the folder. Robolectric's own
 * shadow of Images.Media.getBitmap answers a blank 100x100 bitmap without asking any provider;
 * the shadow ShadowMedia (for Robolectric's shadows list) decodes the picture as Android does.
 */
package com.braletra.scandock.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class GalleryProvider extends ContentProvider {

    public static final String DIR = "scandock.gallery.dir";

    /** Serves the folder's pictures from here on; Robolectric forgets providers after each test. */
    public static void register(String folder) {
        System.setProperty(DIR, folder);
        Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
    }

    private static List<File> pictures() {
        File[] files = new File(System.getProperty(DIR)).listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
        for (int i = 1; i <= pictures().size(); i++) {
            cursor.addRow(new Object[] {i});
        }
        return cursor;
    }

    // getThumbnail's openTypedAssetFile(uri, "image/*", size) gets the whole picture by this type.
    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = pictures().get((int) ContentUris.parseId(uri) - 1);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            File file = File.createTempFile("IMG_", ".jpg", new File(System.getProperty(DIR)));
            return ContentUris.withAppendedId(uri, pictures().indexOf(file) + 1);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            InputStream input = cr.openInputStream(url);
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        }
    }
}
