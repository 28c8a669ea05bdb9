// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which renders through OpenGL ES.
// This plain CPU version works on ARGB int pixels.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows its GPUImage's picture with the filter applied, scaled to fit inside the view and centred.
 * The filtered picture is made again on the next draw after requestRender.
 */
public class GPUImageView extends View {
    private GPUImage mGPUImage;
    private GPUImage.ScaleType mScaleType = GPUImage.ScaleType.CENTER_INSIDE;
    private volatile boolean mRenderRequested = true;
    private Bitmap mRendered;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGPUImage = new GPUImage(context);
        mGPUImage.mView = this;
    }

    public GPUImage getGPUImage() {
        return mGPUImage;
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public void setFilter(GPUImageFilter filter) {
        mGPUImage.setFilter(filter);
    }

    public void setImage(Bitmap bitmap) {
        mGPUImage.setImage(bitmap);
    }

    // May be called from any thread.
    public void requestRender() {
        mRenderRequested = true;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap image = mGPUImage.getImage();
        if (image == null) {
            mRendered = null;
            return;
        }
        if (mRenderRequested || mRendered == null) {
            mRenderRequested = false;
            mRendered = mGPUImage.getBitmapWithFilterApplied(image);
        }
        // CENTER_INSIDE: the whole picture, as large as fits, centred.
        float scale = Math.min((float) getWidth() / mRendered.getWidth(), (float) getHeight() / mRendered.getHeight());
        float w = mRendered.getWidth() * scale;
        float h = mRendered.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        canvas.drawBitmap(mRendered, null, new RectF(left, top, left + w, top + h), mPaint);
    }
}
