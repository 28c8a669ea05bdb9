// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which renders through OpenGL ES.
// This plain CPU version works on ARGB int pixels.
package jp.co.cyberagent.android.gpuimage;

/**
 * Stretches each channel about mid-grey: (c - 0.5) * contrast + 0.5. A contrast of 1.0 leaves the
 * picture as it is.
 */
public class GPUImageContrastFilter extends GPUImageFilter {
    private float mContrast;

    public GPUImageContrastFilter(float contrast) {
        mContrast = contrast;
    }

    public void setContrast(float contrast) {
        mContrast = contrast;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = (c & 0xff000000)
                    | (clamp((((c >> 16) & 0xff) - 127.5f) * mContrast + 127.5f) << 16)
                    | (clamp((((c >> 8) & 0xff) - 127.5f) * mContrast + 127.5f) << 8)
                    | clamp(((c & 0xff) - 127.5f) * mContrast + 127.5f);
        }
    }
}
