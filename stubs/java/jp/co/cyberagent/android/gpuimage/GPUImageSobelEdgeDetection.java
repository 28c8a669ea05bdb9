// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), which renders through OpenGL ES.
// This plain CPU version works on ARGB int pixels.
package jp.co.cyberagent.android.gpuimage;

/**
 * Sobel edge magnitude of the luminance, written as opaque grey: bright on edges, black on flat
 * areas. Like the shader, it reads edge neighbours clamped to the picture and caps the magnitude
 * at white.
 */
public class GPUImageSobelEdgeDetection extends GPUImageFilter {

    @Override
    public void apply(int[] pixels, int width, int height) {
        float[] lum = new float[width * height];
        for (int i = 0; i < lum.length; i++) {
            lum[i] = luminance(pixels[i]);
        }
        for (int y = 0; y < height; y++) {
            int up = (y > 0 ? y - 1 : y) * width;
            int row = y * width;
            int down = (y < height - 1 ? y + 1 : y) * width;
            for (int x = 0; x < width; x++) {
                int left = x > 0 ? x - 1 : x;
                int right = x < width - 1 ? x + 1 : x;
                float topLeft = lum[up + left], top = lum[up + x], topRight = lum[up + right];
                float bottomLeft = lum[down + left], bottom = lum[down + x], bottomRight = lum[down + right];
                float h = -topLeft - 2 * top - topRight + bottomLeft + 2 * bottom + bottomRight;
                float v = -bottomLeft - 2 * lum[row + left] - topLeft + bottomRight + 2 * lum[row + right] + topRight;
                int g = clamp((float) Math.sqrt(h * h + v * v));
                pixels[row + x] = 0xff000000 | (g << 16) | (g << 8) | g;
            }
        }
    }
}
