// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which renders through OpenGL ES.
// This plain CPU version works on ARGB int pixels.
package jp.co.cyberagent.android.gpuimage;

/**
 * The base filter passes the picture through unchanged. Subclasses change the pixels in place.
 */
public class GPUImageFilter {

    public GPUImageFilter() {
    }

    /** Filters width x height ARGB pixels, row by row, in place. */
    public void apply(int[] pixels, int width, int height) {
    }

    // GPUImage's luminance weights, on 0-255 channels.
    static float luminance(int color) {
        return 0.2125f * ((color >> 16) & 0xff) + 0.7154f * ((color >> 8) & 0xff) + 0.0721f * (color & 0xff);
    }

    static int clamp(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : (int) (v + 0.5f));
    }
}
