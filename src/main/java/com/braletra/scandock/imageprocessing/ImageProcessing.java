package com.braletra.scandock.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Arrays;

/**
 * Resizing, rotating, cropping and the colour and black-and-white page enhancements. Every method
 * returns a new ARGB_8888 bitmap and leaves its source as it is, so callers may recycle the source.
 */
public class ImageProcessing {

    // Decodes the file at 1/ratio of its width and height.
    public static Bitmap resizeInSampleRatio(String path, int ratio) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = ratio;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    // Scales to the given width, keeping the aspect ratio.
    public static Bitmap resizeAspectRatio_fixWidth(Bitmap bmp, int width) {
        int height = Math.round((float) width * bmp.getHeight() / bmp.getWidth());
        return scale(bmp, width, height);
    }

    // Scales to the given height, keeping the aspect ratio.
    public static Bitmap resizeAspectRatio(Bitmap bmp, int height) {
        int width = Math.round((float) height * bmp.getWidth() / bmp.getHeight());
        return scale(bmp, width, height);
    }

    private static Bitmap scale(Bitmap bmp, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bmp, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    // Turns the picture clockwise by degrees; the result is just large enough to hold it.
    public static Bitmap rotate(Bitmap bmp, int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        RectF bounds = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        Bitmap result = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bmp, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    // The width x height part whose top-left corner is at (x, y).
    public static Bitmap crop(Bitmap bmp, int x, int y, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bmp, new Rect(x, y, x + width, y + height), new Rect(0, 0, width, height), null);
        return result;
    }

    /**
     * Colour document enhancement: whiter paper and deeper ink, colours kept. The paper colour is
     * estimated per block as the 90th percentile of each channel, so text does not darken it; each
     * block then takes the brightest paper of its 3x3 neighbours, and the estimate is interpolated
     * between block centres. Each channel is divided by its paper value and stretched so that
     * paper goes white and ink goes darker. scale sets the block size (16 * scale pixels): 1 for a
     * screen-sized preview, 4 for a full-size page, so both show about the same.
     */
    public static Bitmap MagicColor(Context context, Bitmap bmp, float scale) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        int block = Math.max(4, Math.round(16 * scale));
        int gw = (width + block - 1) / block;
        int gh = (height + block - 1) / block;
        int[][] paper = new int[3][gw * gh];
        int[][] hist = new int[3][256];
        for (int by = 0; by < gh; by++) {
            for (int bx = 0; bx < gw; bx++) {
                for (int[] h : hist) {
                    Arrays.fill(h, 0);
                }
                int x1 = Math.min(bx * block + block, width);
                int y1 = Math.min(by * block + block, height);
                for (int y = by * block; y < y1; y++) {
                    for (int x = bx * block; x < x1; x++) {
                        int c = pixels[y * width + x];
                        hist[0][(c >> 16) & 0xff]++;
                        hist[1][(c >> 8) & 0xff]++;
                        hist[2][c & 0xff]++;
                    }
                }
                int target = (x1 - bx * block) * (y1 - by * block) * 9 / 10;
                for (int ch = 0; ch < 3; ch++) {
                    int v = 0;
                    int sum = hist[ch][0];
                    while (sum < target && v < 255) {
                        v++;
                        sum += hist[ch][v];
                    }
                    paper[ch][by * gw + bx] = v;
                }
            }
        }

        float[][] bg = new float[3][gw * gh];
        for (int ch = 0; ch < 3; ch++) {
            for (int by = 0; by < gh; by++) {
                for (int bx = 0; bx < gw; bx++) {
                    int max = 1;
                    for (int ny = Math.max(by - 1, 0); ny <= Math.min(by + 1, gh - 1); ny++) {
                        for (int nx = Math.max(bx - 1, 0); nx <= Math.min(bx + 1, gw - 1); nx++) {
                            max = Math.max(max, paper[ch][ny * gw + nx]);
                        }
                    }
                    bg[ch][by * gw + bx] = max;
                }
            }
        }

        final float ink = 40, white = 235;
        float gain = 255 / (white - ink);
        for (int y = 0; y < height; y++) {
            float fy = (y + 0.5f) / block - 0.5f;
            int by0 = Math.min(Math.max((int) Math.floor(fy), 0), gh - 1);
            int by1 = Math.min(by0 + 1, gh - 1);
            float ty = Math.min(Math.max(fy - by0, 0), 1);
            for (int x = 0; x < width; x++) {
                float fx = (x + 0.5f) / block - 0.5f;
                int bx0 = Math.min(Math.max((int) Math.floor(fx), 0), gw - 1);
                int bx1 = Math.min(bx0 + 1, gw - 1);
                float tx = Math.min(Math.max(fx - bx0, 0), 1);
                int c = pixels[y * width + x];
                int out = c & 0xff000000;
                for (int ch = 0; ch < 3; ch++) {
                    float[] b = bg[ch];
                    float top = b[by0 * gw + bx0] + (b[by0 * gw + bx1] - b[by0 * gw + bx0]) * tx;
                    float bottom = b[by1 * gw + bx0] + (b[by1 * gw + bx1] - b[by1 * gw + bx0]) * tx;
                    float paperValue = top + (bottom - top) * ty;
                    int shift = 16 - 8 * ch;
                    float v = ((c >> shift) & 0xff) * 255 / paperValue;
                    out |= clamp((v - ink) * gain) << shift;
                }
                pixels[y * width + x] = out;
            }
        }
        return toBitmap(pixels, width, height);
    }

    // Black and white with one threshold for the whole page, chosen by Otsu's method.
    public static Bitmap Global_Threshold(Context context, Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] hist = new int[256];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = luminance(pixels[i]);
            hist[pixels[i]]++;
        }
        // The threshold that gives the largest between-class variance.
        long total = pixels.length;
        double sumAll = 0;
        for (int t = 0; t < 256; t++) {
            sumAll += (double) t * hist[t];
        }
        double sumBack = 0, bestVariance = -1;
        long countBack = 0;
        int threshold = 0;
        for (int t = 0; t < 256; t++) {
            countBack += hist[t];
            if (countBack == 0) continue;
            long countFore = total - countBack;
            if (countFore == 0) break;
            sumBack += (double) t * hist[t];
            double meanBack = sumBack / countBack;
            double meanFore = (sumAll - sumBack) / countFore;
            double variance = (double) countBack * countFore * (meanBack - meanFore) * (meanBack - meanFore);
            if (variance > bestVariance) {
                bestVariance = variance;
                threshold = t;
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] > threshold ? 0xffffffff : 0xff000000;
        }
        return toBitmap(pixels, width, height);
    }

    /**
     * Black and white with a threshold from each pixel's neighbourhood: a pixel goes black when it
     * is more than 15% darker than the mean of the square around it, one eighth of the page width
     * across. The means come from an integral image.
     */
    public static Bitmap Adaptive_Threshold(Context context, Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        // integral[(y+1)*(width+1)+(x+1)] is the sum of luminance above and left of (x, y),
        // inclusive. A large page can overflow int, but the sums wrap, and the four-corner
        // difference of one window is small enough to come out right.
        int stride = width + 1;
        int[] integral = new int[stride * (height + 1)];
        for (int y = 0; y < height; y++) {
            int rowSum = 0;
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = luminance(pixels[y * width + x]);
                rowSum += pixels[y * width + x];
                integral[(y + 1) * stride + x + 1] = integral[y * stride + x + 1] + rowSum;
            }
        }

        int half = Math.max(width / 16, 1);
        for (int y = 0; y < height; y++) {
            int y0 = Math.max(y - half, 0);
            int y1 = Math.min(y + half + 1, height);
            for (int x = 0; x < width; x++) {
                int x0 = Math.max(x - half, 0);
                int x1 = Math.min(x + half + 1, width);
                int sum = integral[y1 * stride + x1] - integral[y0 * stride + x1]
                        - integral[y1 * stride + x0] + integral[y0 * stride + x0];
                long count = (long) (x1 - x0) * (y1 - y0);
                int i = y * width + x;
                pixels[i] = (long) pixels[i] * count * 100 <= (long) sum * 85 ? 0xff000000 : 0xffffffff;
            }
        }
        return toBitmap(pixels, width, height);
    }

    // GPUImage's luminance weights (0.2125, 0.7154, 0.0721) in 256ths.
    private static int luminance(int c) {
        return (((c >> 16) & 0xff) * 54 + ((c >> 8) & 0xff) * 183 + (c & 0xff) * 19) >> 8;
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : (int) (v + 0.5f));
    }

    private static Bitmap toBitmap(int[] pixels, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
