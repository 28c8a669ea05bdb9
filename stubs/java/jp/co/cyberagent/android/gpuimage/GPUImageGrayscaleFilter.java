// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which renders through OpenGL ES.
// This plain CPU version works on ARGB int pixels.
package jp.co.cyberagent.android.gpuimage;

/**
 * Sets each channel to the pixel's luminance.
 */
public class GPUImageGrayscaleFilter extends GPUImageFilter {

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            int g = clamp(luminance(pixels[i]));
            pixels[i] = (pixels[i] & 0xff000000) | (g << 16) | (g << 8) | g;
        }
    }
}
