// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which renders through OpenGL ES.
// This plain CPU version works on ARGB int pixels.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds a picture and a filter, and gives the filtered picture as a new ARGB_8888 bitmap. The
 * source bitmap is never changed or recycled.
 */
public class GPUImage {

    public enum ScaleType { CENTER_INSIDE }

    private GPUImageFilter mFilter;
    private Bitmap mCurrentBitmap;
    // Set when a GPUImageView shows this picture, so changes redraw the view.
    GPUImageView mView;

    public GPUImage(Context context) {
        mFilter = new GPUImageFilter();
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
        requestRender();
    }

    public void setImage(Bitmap bitmap) {
        mCurrentBitmap = bitmap;
        requestRender();
    }

    public void deleteImage() {
        mCurrentBitmap = null;
        requestRender();
    }

    Bitmap getImage() {
        return mCurrentBitmap;
    }

    private void requestRender() {
        if (mView != null) {
            mView.requestRender();
        }
    }

    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(mCurrentBitmap);
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        mFilter.apply(pixels, width, height);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
