// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which renders through OpenGL ES.
// This plain CPU version works on ARGB int pixels.
package jp.co.cyberagent.android.gpuimage;

/**
 * Adds brightness (-1.0 to 1.0, 0.0 leaves the picture as it is) to each colour channel.
 */
public class GPUImageBrightnessFilter extends GPUImageFilter {
    private float mBrightness;

    public GPUImageBrightnessFilter(float brightness) {
        mBrightness = brightness;
    }

    public void setBrightness(float brightness) {
        mBrightness = brightness;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        float add = mBrightness * 255;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = (c & 0xff000000)
                    | (clamp(((c >> 16) & 0xff) + add) << 16)
                    | (clamp(((c >> 8) & 0xff) + add) << 8)
                    | clamp((c & 0xff) + add);
        }
    }
}
