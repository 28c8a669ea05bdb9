// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which renders through OpenGL ES.
// This plain CPU version works on ARGB int pixels.
package jp.co.cyberagent.android.gpuimage;

/**
 * A pixel whose luminance (0.0 to 1.0) is at or above the threshold turns white, any other black.
 */
public class GPUImageLuminanceThresholdFilter extends GPUImageFilter {
    private float mThreshold;

    public GPUImageLuminanceThresholdFilter() {
        this(0.5f);
    }

    public GPUImageLuminanceThresholdFilter(float threshold) {
        mThreshold = threshold;
    }

    public void setThreshold(float threshold) {
        mThreshold = threshold;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        float level = mThreshold * 255;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] & 0xff000000) | (luminance(pixels[i]) >= level ? 0xffffff : 0);
        }
    }
}
