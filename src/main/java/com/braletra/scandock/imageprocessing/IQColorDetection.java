/*
 * Finds a colour-chart target in a photo and measures how its colours differ from a built-in
 * reference table. It can then recolour another image using those measured differences.
 * SearchIQ_DATA first calls findIQLocation, which runs Sobel edge detection and fits a rectangle
 * to the edges. It then calls iqDetection, which samples the chart's patches, compares them with
 * IQDataversion's table and fills an IQData. ImageWithTrueColorData takes such an IQData and
 * pushes a pixel buffer through alternating lookup-table passes and min/max stretches. Each pass
 * runs as four quadrant tasks that share the buffer field and the max_/min_ range fields.
 */
package com.braletra.scandock.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;

import com.braletra.scandock.data.IQData;
import com.braletra.scandock.drawing.CheckArea;
import com.braletra.scandock.drawing.Rectangle;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;

public class IQColorDetection {
    /**
     * Pixel copy of the image being recoloured, shared by every quadrant task; it is set only
     * while ImageWithTrueColorData runs and is nulled again before it returns.
     */
    private ByteBuffer buffer;
    /**
     * Pixel copy of the chart photo that avgIqColor reads; iqDetection fills it, and it stays
     * allocated until clearBuffer is called.
     */
    private ByteBuffer bufferOfIQ;
    /**
     * Every byte offset in this class assumes four bytes per pixel with R, G and B in the first
     * three, so bitmaps must use a four-byte config.
     */
    private final int bytesPerPixel = 4;
    /**
     * Per-channel range of the values written by the last ExposureEnhancement or ShiftRGB pass;
     * tasks widen it under the instance lock and the stretch tables read it after all tasks
     * finish.
     */
    int max_r, max_g, max_b, min_r, min_g, min_b;
    private Context context;
    private Bitmap bitmap;

    /**
     * Holds either a sampled patch (position plus mean R, G, B and their average as gray), a
     * reference colour, or a measured-minus-reference shift, depending on who fills it.
     */
    private class IQColor {
        float x = 0.0f;
        float y = 0.0f;
        float r = 0.0f;
        float g = 0.0f;
        float b = 0.0f;
        float gray = 0.0f;
    }

    /**
     * Leaves context and bitmap null, so only ImageWithTrueColorData and clearBuffer can be used
     * on an instance built this way.
     */
    public IQColorDetection(){
        max_r=max_g=max_b=0;
        min_r=min_g=min_b=255;
    }

    /**
     * The bitmap is recycled by SearchIQ_DATA or iqDetection, so each instance can analyse its
     * photo only once.
     */
    public IQColorDetection(Context context, Bitmap bmp) {
        max_r=max_g=max_b=0;
        min_r=min_g=min_b=255;
        this.context = context;
        bitmap = bmp;
    }

    /**
     * ByteBuffer.clear only resets position and limit; dropping the references is what lets the
     * arrays be collected.
     */
    public void clearBuffer(){
        if (buffer!=null)
        {
            buffer.clear();
            buffer=null;
        }
        if (bufferOfIQ!= null) {
            bufferOfIQ.clear();
            bufferOfIQ=null;
        }
    }

    /**
     * Returns null when no chart rectangle is found. Either way the bitmap ends up recycled, here
     * on failure or inside iqDetection on success.
     */
    public IQData SearchIQ_DATA(){
        Rectangle rectIQ;
        IQData iq_data=null;

        //Find the location of IQ in the bitmap
        rectIQ = findIQLocation();

        if (rectIQ !=null)
        {
            iq_data=iqDetection(rectIQ);
        }
        else{
            bitmap.recycle();
        }
        return iq_data;
    }

    public Rectangle findIQLocation(){
        //GPU Image Edge Detection
        GPUImage gpuImage = new GPUImage(context);
        // Edges are found on a filtered copy; the source bitmap itself is left untouched so
        // iqDetection can read its colours later.
        GPUImageFilter filter = new GPUImageSobelEdgeDetection();
        gpuImage.setFilter(filter);
        Bitmap edbitmap = gpuImage.getBitmapWithFilterApplied(bitmap);

        int width = edbitmap.getWidth();
        int height = edbitmap.getHeight();

        // The copy is taken before recycling edbitmap, since the edge search works only on these
        // bytes.
        ByteBuffer edgebufferOut = ByteBuffer.allocate(edbitmap.getByteCount());
        edbitmap.copyPixelsToBuffer(edgebufferOut);
        edbitmap.recycle();

        EdgeDetection edge = new EdgeDetection();
        Rectangle OutRecIQ = edge.searchEdgeIQ(edgebufferOut, width, height);

        // Accepts only ratios strictly between 7 and 12; for example a ratio of 9.5 passes, while
        // 12 or 6.8 yields null.
        float rr = CheckArea.CalRatioIQ(OutRecIQ);

        Rectangle rectIQ;

        if ((OutRecIQ == null) || !((rr > 7) && (rr < 12)))
        {
            rectIQ = null;
        }
        else {
            // Refinement runs only when CheckOutBoundRect(10, width, height) reports true;
            // otherwise no rectangle is returned even though the coarse one passed the ratio test.
            if ((OutRecIQ.CheckOutBoundRect(10, width, height)) == true) {
                BoundDocument outBoundIQ = edge.searchBoundDoc(OutRecIQ, edgebufferOut, 3, width, height, 0f);

                // Each side's edge points are fitted to a line, and the corners below are the
                // pairwise intersections of those four lines.
                Line outLine_Left = edge.RegressionwithRefinement(outBoundIQ.getLeft_Bound(), 3);
                Line outLine_Right = edge.RegressionwithRefinement(outBoundIQ.getRight_Bound(), 3);
                Line outLine_Top = edge.RegressionwithRefinement(outBoundIQ.getTop_Bound(), 3);
                Line outLine_Bottom = edge.RegressionwithRefinement(outBoundIQ.getBottom_Bound(), 3);

                rectIQ = new Rectangle();
                rectIQ.topLeft = edge.Intersection(outLine_Left, outLine_Top);
                rectIQ.topRight = edge.Intersection(outLine_Right, outLine_Top);
                rectIQ.bottomLeft = edge.Intersection(outLine_Left, outLine_Bottom);
                rectIQ.bottomRight = edge.Intersection(outLine_Right, outLine_Bottom);
                float ratio = CheckArea.CalRatioIQ(rectIQ);
                // A refined rectangle is kept only if its ratio is still inside the window;
                // otherwise the coarse edge rectangle is used instead.
                if ((ratio > 7) && (ratio < 12)) {
                } else {
                    rectIQ = OutRecIQ;
                }
            } else {
                rectIQ = null;
            }
        }
        return rectIQ;
    }

    /**
     * Reduces the possibly tilted rectangle to its axis-aligned bounding box, places ten patches
     * along the horizontal centre line, and averages a square around each. It then compares the
     * patches with the reference table and sets verifyAtiz to 1 only if every plausibility check
     * passes. Expects bitmap not yet recycled and rec with all four corners set.
     */
    public IQData iqDetection(Rectangle rec) {
        IQData iq = new IQData();

        //Read Bitmap again
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // The photo's pixels are copied into bufferOfIQ before the bitmap is recycled; all later
        // sampling reads that copy.
        bufferOfIQ = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(bufferOfIQ);
        bitmap.recycle();

        float a = h / 4;
        float b = w / 4;

        float yiq_top = a, yiq_bottom = (a * 3), xiq_left = b, xiq_right = (3 * b);
        // Each of the four if/else pairs takes the outermost corner of an edge pair, so the box
        // encloses all four corners.
        if (rec.topLeft.y < rec.topRight.y)
            yiq_top = rec.topLeft.y;
        else
            yiq_top = rec.topRight.y;

        if (rec.bottomLeft.y > rec.bottomRight.y)
            yiq_bottom = rec.bottomLeft.y;
        else
            yiq_bottom = rec.bottomRight.y;

        if (rec.topLeft.x < rec.bottomLeft.x)
            xiq_left = rec.topLeft.x;
        else
            xiq_left = rec.bottomLeft.x;

        if (rec.topRight.x > rec.bottomRight.x)
            xiq_right = rec.topRight.x;
        else
            xiq_right = rec.bottomRight.x;

        float iq_std_width_mm = 225.0f;
        float iq_actual_width, iq_actual_height;
        float yiq_center, xiq_center;

        // Patch positions are offsets from this centre; for example, a box from x=100 to x=1000
        // gives xiq_center 550.
        yiq_center = (yiq_top + yiq_bottom) / 2.0f;
        xiq_center = (xiq_left + xiq_right) / 2.0f;
        iq.centerX = (int) xiq_center;
        iq.centerY = (int) yiq_center;

        // The DPI below divides this pixel width by iq_std_width_mm times 0.03937; for example,
        // 900 px gives 900 / 8.858 ≈ 101.6.
        iq_actual_width = xiq_right - xiq_left;
        iq_actual_height = yiq_bottom - yiq_top;

        //DPI
        iq.DPI=(float)((iq_actual_width)/(iq_std_width_mm*0.03937));
        iq.iqWidth=iq_actual_width;
        iq.iqHeight=iq_actual_height;


        // EDPI is set to the horizontal centre in pixels, not to a resolution.
        iq.EDPI = xiq_center;


        ShiftFactor shift_factor=new ShiftFactor();

        /*SearchColor start */
        // red, green, blue, gray0, gray80, gray160, gray220, cyan, magenta, yellow

        IQColor iqcolor_red = new IQColor();
        IQColor iqcolor_green = new IQColor();
        IQColor iqcolor_blue = new IQColor();
        IQColor iqcolor_gray0 = new IQColor();
        IQColor iqcolor_gray80 = new IQColor();
        IQColor iqcolor_gray160 = new IQColor();
        IQColor iqcolor_gray220 = new IQColor();
        IQColor iqcolor_cyan = new IQColor();
        IQColor iqcolor_magenta = new IQColor();
        IQColor iqcolor_yellow = new IQColor();

        // Reference colours come from IQDataversion; the shift objects hold measured minus
        // reference per channel.
        IQColor iqstd_red = new IQColor();
        IQColor iqstd_green = new IQColor();
        IQColor iqstd_blue = new IQColor();
        IQColor iqstd_gray0 = new IQColor();
        IQColor iqstd_gray80 = new IQColor();
        IQColor iqstd_gray160 = new IQColor();
        IQColor iqstd_gray220 = new IQColor();
        IQColor iqstd_cyan = new IQColor();
        IQColor iqstd_magenta = new IQColor();
        IQColor iqstd_yellow = new IQColor();

        IQColor iqshf_red = new IQColor();
        IQColor iqshf_green = new IQColor();
        IQColor iqshf_blue = new IQColor();
        IQColor iqshf_gray0 = new IQColor();
        IQColor iqshf_gray80 = new IQColor();
        IQColor iqshf_gray160 = new IQColor();
        IQColor iqshf_gray220 = new IQColor();

        // calculate actual coordinates of iq-colors
        iqcolor_yellow.x = xiq_center + (88.01f / iq_std_width_mm) * iq_actual_width;
        iqcolor_yellow.y = yiq_center;
        // Like yellow above, each patch sits on the centre row, offset by its distance in the
        // chart's units times iq_actual_width / iq_std_width_mm. Colours lie right of centre and
        // grays left; for example, 900 px wide puts red at centre + 38.01 / 225 × 900 ≈ centre +
        // 152.
        iqcolor_magenta.x = xiq_center + (78.01f / iq_std_width_mm) * iq_actual_width;
        iqcolor_magenta.y = yiq_center;
        iqcolor_cyan.x = xiq_center + (68.01f / iq_std_width_mm) * iq_actual_width;
        iqcolor_cyan.y = yiq_center;
        iqcolor_blue.x = xiq_center + (58.01f / iq_std_width_mm) * iq_actual_width;
        iqcolor_blue.y = yiq_center;
        iqcolor_green.x = xiq_center + (48.01f / iq_std_width_mm) * iq_actual_width;
        iqcolor_green.y = yiq_center;
        iqcolor_red.x = xiq_center + (38.01f / iq_std_width_mm) * iq_actual_width;
        iqcolor_red.y = yiq_center;
        iqcolor_gray220.x = xiq_center - (26.39f / iq_std_width_mm) * iq_actual_width;
        iqcolor_gray220.y = yiq_center;
        iqcolor_gray160.x = xiq_center - (49.39f / iq_std_width_mm) * iq_actual_width;
        iqcolor_gray160.y = yiq_center;
        iqcolor_gray80.x = xiq_center - (72.39f / iq_std_width_mm) * iq_actual_width;
        iqcolor_gray80.y = yiq_center;
        iqcolor_gray0.x = xiq_center - (97.70f / iq_std_width_mm) * iq_actual_width;
        iqcolor_gray0.y = yiq_center;

        // The sampling square's side is a quarter of the box height, forced odd so it centres on
        // the patch pixel; for example, height 90 gives 22, then 23, covering centre ±11.
        int colorbox = (int) (iq_actual_height / 4.0f);
        if (colorbox % 2 == 0)
            colorbox = colorbox + 1;

        // Each call replaces the placeholder object with a new IQColor whose x and y are the
        // truncated patch coordinates.
        iqcolor_blue = avgIqColor((int) iqcolor_blue.x, (int) iqcolor_blue.y, w, h, colorbox, bytesPerPixel);
        iqcolor_green = avgIqColor((int) iqcolor_green.x, (int) iqcolor_green.y, w, h, colorbox, bytesPerPixel);
        iqcolor_red = avgIqColor((int) iqcolor_red.x, (int) iqcolor_red.y, w, h, colorbox, bytesPerPixel);

        iqcolor_cyan = avgIqColor((int) iqcolor_cyan.x, (int) iqcolor_cyan.y, w, h, colorbox, bytesPerPixel);
        iqcolor_magenta = avgIqColor((int) iqcolor_magenta.x, (int) iqcolor_magenta.y, w, h, colorbox, bytesPerPixel);
        iqcolor_yellow = avgIqColor((int) iqcolor_yellow.x, (int) iqcolor_yellow.y, w, h, colorbox, bytesPerPixel);

        iqcolor_gray220 = avgIqColor((int) iqcolor_gray220.x, (int) iqcolor_gray220.y, w, h, colorbox, bytesPerPixel);
        iqcolor_gray160 = avgIqColor((int) iqcolor_gray160.x, (int) iqcolor_gray160.y, w, h, colorbox, bytesPerPixel);
        iqcolor_gray80 = avgIqColor((int) iqcolor_gray80.x, (int) iqcolor_gray80.y, w, h, colorbox, bytesPerPixel);
        iqcolor_gray0 = avgIqColor((int) iqcolor_gray0.x, (int) iqcolor_gray0.y, w, h, colorbox, bytesPerPixel);

        // Output slots 1 to 10 receive the measured patches in gray-to-colour order. Slots 11 and
        // 12 stay zero unless validation passes.
        iq.color1R = (int)iqcolor_gray0.r;
        iq.color1G = (int)iqcolor_gray0.g;
        iq.color1B = (int)iqcolor_gray0.b;
        iq.color2R = (int)iqcolor_gray80.r;
        iq.color2G = (int)iqcolor_gray80.g;
        iq.color2B = (int)iqcolor_gray80.b;
        iq.color3R = (int)iqcolor_gray160.r;
        iq.color3G = (int)iqcolor_gray160.g;
        iq.color3B = (int)iqcolor_gray160.b;
        iq.color4R = (int)iqcolor_gray220.r;
        iq.color4G = (int)iqcolor_gray220.g;
        iq.color4B = (int)iqcolor_gray220.b;
        iq.color5R = (int)iqcolor_red.r;
        iq.color5G = (int)iqcolor_red.g;
        iq.color5B = (int)iqcolor_red.b;
        iq.color6R = (int)iqcolor_green.r;
        iq.color6G = (int)iqcolor_green.g;
        iq.color6B = (int)iqcolor_green.b;
        iq.color7R = (int)iqcolor_blue.r;
        iq.color7G = (int)iqcolor_blue.g;
        iq.color7B = (int)iqcolor_blue.b;
        iq.color8R = (int)iqcolor_cyan.r;
        iq.color8G = (int)iqcolor_cyan.g;
        iq.color8B = (int)iqcolor_cyan.b;
        iq.color9R = (int)iqcolor_magenta.r;
        iq.color9G = (int)iqcolor_magenta.g;
        iq.color9B = (int)iqcolor_magenta.b;
        iq.color10R = (int)iqcolor_yellow.r;
        iq.color10G = (int)iqcolor_yellow.g;
        iq.color10B = (int)iqcolor_yellow.b;
        iq.color11R=0;
        iq.color11G=0;
        iq.color11B=0;
        iq.color12R=0;
        iq.color12G=0;
        iq.color12B=0;

        /*SearchColor Stop */

        /*Get Standard IQColors*/
        int iqver = 1;

        // The second argument is the 1-based column in the reference table. Grays use 1 to 4,
        // red/green/blue 5 to 7, yellow 8, magenta 9 and cyan 10.
        iqstd_gray0.r = IQDataversion(iqver, 1, 0);
        iqstd_gray0.g = IQDataversion(iqver, 1, 1);
        iqstd_gray0.b = IQDataversion(iqver, 1, 2);

        iqstd_gray80.r = IQDataversion(iqver, 2, 0);
        iqstd_gray80.g = IQDataversion(iqver, 2, 1);
        iqstd_gray80.b = IQDataversion(iqver, 2, 2);

        iqstd_gray160.r = IQDataversion(iqver, 3, 0);
        iqstd_gray160.g = IQDataversion(iqver, 3, 1);
        iqstd_gray160.b = IQDataversion(iqver, 3, 2);

        iqstd_gray220.r = IQDataversion(iqver, 4, 0);
        iqstd_gray220.g = IQDataversion(iqver, 4, 1);
        iqstd_gray220.b = IQDataversion(iqver, 4, 2);

        iqstd_red.r = IQDataversion(iqver, 5, 0);
        iqstd_red.g = IQDataversion(iqver, 5, 1);
        iqstd_red.b = IQDataversion(iqver, 5, 2);

        iqstd_green.r = IQDataversion(iqver, 6, 0);
        iqstd_green.g = IQDataversion(iqver, 6, 1);
        iqstd_green.b = IQDataversion(iqver, 6, 2);

        iqstd_blue.r = IQDataversion(iqver, 7, 0);
        iqstd_blue.g = IQDataversion(iqver, 7, 1);
        iqstd_blue.b = IQDataversion(iqver, 7, 2);

        iqstd_magenta.r = IQDataversion(iqver, 9, 0);
        iqstd_magenta.g = IQDataversion(iqver, 9, 1);
        iqstd_magenta.b = IQDataversion(iqver, 9, 2);

        iqstd_yellow.r = IQDataversion(iqver, 8, 0);
        iqstd_yellow.g = IQDataversion(iqver, 8, 1);
        iqstd_yellow.b = IQDataversion(iqver, 8, 2);

        iqstd_cyan.r = IQDataversion(iqver, 10, 0);
        iqstd_cyan.g = IQDataversion(iqver, 10, 1);
        iqstd_cyan.b = IQDataversion(iqver, 10, 2);

        /*Get Standard IQColors*/

        /* Calculate SHIFT Factor */
        iqshf_gray0 = CalculateShiftFactor(iqcolor_gray0, iqstd_gray0);
        // Only the four grays and the three primaries get shifts; cyan, magenta and yellow are
        // sampled and reported but take no part in validation.
        iqshf_gray80 = CalculateShiftFactor(iqcolor_gray80, iqstd_gray80);
        iqshf_gray160 = CalculateShiftFactor(iqcolor_gray160, iqstd_gray160);
        iqshf_gray220 = CalculateShiftFactor(iqcolor_gray220, iqstd_gray220);

        iqshf_red = CalculateShiftFactor(iqcolor_red, iqstd_red);
        iqshf_green = CalculateShiftFactor(iqcolor_green, iqstd_green);
        iqshf_blue = CalculateShiftFactor(iqcolor_blue, iqstd_blue);

        /* Validate Data IQ */
        float avg_r = (iqshf_gray0.gray + iqshf_gray80.gray + iqshf_gray160.gray + iqshf_gray220.gray) / 4.0f;
        // Each channel's average starts from the mean gray shift of the four grays, then adds the
        // mean shift of that channel. For example, gray shifts averaging 10 and red shifts
        // averaging 3 give avg_r 13.
        float avg_g = avg_r;
        float avg_b = avg_r;
        avg_r += (iqshf_gray0.r + iqshf_gray80.r + iqshf_gray160.r + iqshf_gray220.r) / 4.0f;
        avg_g += (iqshf_gray0.g + iqshf_gray80.g + iqshf_gray160.g + iqshf_gray220.g) / 4.0f;
        avg_b += (iqshf_gray0.b + iqshf_gray80.b + iqshf_gray160.b + iqshf_gray220.b) / 4.0f;
        float max_error_shift = 100.0f;
        float max_err_among_color = 26f;//if difference of color components is lower than this => missing recognition
        // Only each primary's own channel is compared: red's R, green's G, blue's B.
        float dif_r = iqcolor_red.r - iqstd_red.r;
        float dif_g = iqcolor_green.g - iqstd_green.g;
        float dif_b = iqcolor_blue.b - iqstd_blue.b;

        // Picks the largest and smallest of the three primary differences so their spread can be
        // tested against max_error_shift.
        float max_difrgb = dif_r;
        if ((dif_g > dif_r) && (dif_g > dif_b))
            max_difrgb = dif_g;
        if ((dif_b > dif_r) && (dif_b > dif_g))
            max_difrgb = dif_b;
        float min_difrgb = dif_r;
        if ((dif_g < dif_r) && (dif_g < dif_b))
            min_difrgb = dif_g;
        if ((dif_b < dif_r) && (dif_b < dif_g))
            min_difrgb = dif_b;

        // Uses >= and <= so that equal averages still set max_avg_rgb and min_avg_rgb.
        float max_avg_rgb = 0;
        float min_avg_rgb = 0;
        if ((avg_r >= avg_g) && (avg_r >= avg_b))
            max_avg_rgb = avg_r;
        if ((avg_g >= avg_r) && (avg_g >= avg_b))
            max_avg_rgb = avg_g;
        if ((avg_b >= avg_g) && (avg_b >= avg_r))
            max_avg_rgb = avg_b;
        if ((avg_r <= avg_g) && (avg_r <= avg_b))
            min_avg_rgb = avg_r;
        if ((avg_g <= avg_r) && (avg_g <= avg_b))
            min_avg_rgb = avg_g;
        if ((avg_b <= avg_g) && (avg_b <= avg_r))
            min_avg_rgb = avg_b;

        /*Check if color is red, blue, or green*/
        Boolean mis_red = false, mis_blue = false, mis_green = false;

        // A patch is flagged when its main channel comes within 26 of either other channel. For
        // example, red sampled as (120, 100, 40) is flagged because 120 − 100 = 20.
        if ((Math.abs(iqcolor_red.r - iqcolor_red.g) < max_err_among_color)
                || (Math.abs(iqcolor_red.r - iqcolor_red.b) < max_err_among_color))
            mis_red = true;

        if ((Math.abs(iqcolor_green.g - iqcolor_green.r) < max_err_among_color)
                || (Math.abs(iqcolor_green.g - iqcolor_green.b) < max_err_among_color))
            mis_green = true;
        if ((Math.abs(iqcolor_blue.b - iqcolor_blue.g) < max_err_among_color)
                || (Math.abs(iqcolor_blue.b - iqcolor_blue.r) < max_err_among_color))
            mis_blue = true;
        /*END*/

        if ((Math.abs(iqcolor_red.r - iqstd_red.r) > max_error_shift)
                || (Math.abs(iqcolor_green.g - iqstd_green.g) > max_error_shift)
                || (Math.abs(iqcolor_blue.b - iqstd_blue.b) > max_error_shift)
                || (max_difrgb - min_difrgb > max_error_shift)
                ||(max_avg_rgb - min_avg_rgb > max_error_shift)
                || (mis_red) || (mis_green) || (mis_blue))
        {
            // Any shift over 100, any spread over 100, or any flagged primary rejects the chart;
            // slots 11 and 12 then stay zero.
            iq.verifyAtiz = 0;
        } else {
            // Save SHIFT Factor to ShiftFactor structure
            shift_factor.avg_r = (int) avg_r;
            // Values are truncated toward zero by the int casts; these same integers go to color11
            // and color12, which ImageWithTrueColorData later reads back.
            shift_factor.avg_g = (int) avg_g;
            shift_factor.avg_b = (int) avg_b;
            shift_factor.r = (int) iqshf_red.r;
            shift_factor.g = (int) iqshf_green.g;
            shift_factor.b = (int) iqshf_blue.b;

            iq.color11R = (int) avg_r;
            iq.color11G = (int) avg_g;
            iq.color11B = (int) avg_b;
            iq.color12R = (int) iqshf_red.r;
            iq.color12G = (int) iqshf_green.g;
            iq.color12B = (int) iqshf_blue.b;

            // SHIFT ATIZ
            if ((shift_factor.avg_b == 0) && (shift_factor.avg_g == 0) && (shift_factor.avg_r == 0) && (shift_factor.g == 0) && (shift_factor.b == 0)
                    && (shift_factor.r == 0)) {
                // A chart that matches the reference exactly after truncation still ends with
                // verifyAtiz 0, so ImageWithTrueColorData returns a blank image for it.
                iq.verifyAtiz = 0;
            } else {
                iq.verifyAtiz = 1;
                iq.iqVer = 1;
            }
        }
        return iq;

    }

    /**
     * Averages R, G and B over an nwidth × nwidth square centred on (xc, yc) in bufferOfIQ. Pixels
     * on or beyond the image's outer one-pixel frame add nothing to the sums, while npoint counts
     * every square position.
     */
    private IQColor avgIqColor(int xc, int yc, int w, int h, int nwidth, int bpp) {
        int xx = 0, yy = 0;
        int bytesPerRow = bpp * w;
        int byteIndex = 0;
        IQColor color = new IQColor();
        float r = 0.0f, g = 0.0f, b = 0.0f, npoint = 0.0f;

        // With odd nwidth, (nwidth − 1) / 2 is the half-width; for example, nwidth 23 spans yc −
        // 11 to yc + 11, giving 529 positions.
        for (yy = yc - (nwidth - 1) / 2; yy <= (yc + (nwidth - 1) / 2); yy++) {
            for (xx = xc - (nwidth - 1) / 2; xx <= (xc + (nwidth - 1) / 2); xx++) {
                // The index is computed before the bounds test but used only inside it, so
                // out-of-image positions never touch the buffer.
                byteIndex = (bytesPerRow * (yy)) + (xx * bpp);
                if ((xx > 0) && (xx < w - 1) && (yy > 0) && (yy < h - 1)) {
                    // Masking with 0xff turns the signed byte back into 0 to 255.
                    r = r + ((float) (bufferOfIQ.get(byteIndex) & 0xff));
                    g = g + ((float) (bufferOfIQ.get(byteIndex + 1) & 0xff));
                    b = b + ((float) (bufferOfIQ.get(byteIndex + 2) & 0xff));
                }

                npoint = npoint + 1;
            }
        }
        color.x = (float) xc;
        color.y = (float) yc;
        color.r = r / npoint;
        color.g = g / npoint;
        color.b = b / npoint;
        color.gray = (color.r + color.g + color.b) / 3.0f;

        return color;
    }

    /**
     * Returns measured minus reference per channel, plus the difference of their channel means as
     * gray. For example, (60, 55, 50) against (48.57, 45.07, 39.97) gives about (11.43, 9.93,
     * 10.03) and gray ≈ 10.46.
     */
    IQColor CalculateShiftFactor(IQColor color, IQColor std_color) {
        IQColor shft_color = new IQColor();
        shft_color.r = (color.r - std_color.r);
        shft_color.g = (color.g - std_color.g);
        shft_color.b = (color.b - std_color.b);
        shft_color.gray = (((color.r + color.g + color.b) / 3.0f) - ((std_color.r + std_color.g + std_color.b) / 3.0f));
        return shft_color;
    }

    // channel: [0] R, [1] G, [2] B
    private float IQDataversion(int version, int color_number, int channel) {
        // Rows are channels and the eleven columns are colours; the table is rebuilt on every
        // call.
        float[][] Standard = new float[3][11];
        if (version == 1) {
            Standard[0][0] = 48.57f;
            Standard[1][0] = 45.07f;
            Standard[2][0] = 39.97f;
            Standard[0][1] = 75.77f;
            Standard[1][1] = 73.33f;
            Standard[2][1] = 67.43f;
            Standard[0][2] = 152.93f;
            Standard[1][2] = 145.10f;
            Standard[2][2] = 129.27f;
            Standard[0][3] = 205.90f;
            Standard[1][3] = 193.37f;
            Standard[2][3] = 171.40f;
            Standard[0][4] = 206.17f;
            Standard[1][4] = 23.97f;
            Standard[2][4] = 43.37f;
            Standard[0][5] = 94.93f;
            Standard[1][5] = 184.40f;
            Standard[2][5] = 66.73f;
            Standard[0][6] = 72.03f;
            Standard[1][6] = 91.70f;
            Standard[2][6] = 158.70f;
            Standard[0][7] = 63.83f;
            Standard[1][7] = 158.73f;
            Standard[2][7] = 186.83f;
            Standard[0][8] = 202.80f;
            Standard[1][8] = 33.20f;
            Standard[2][8] = 99.50f;
            Standard[0][9] = 230.47f;
            Standard[1][9] = 204.40f;
            Standard[2][9] = 0.0f;
            Standard[0][10] = 245.87f;
            Standard[1][10] = 228.30f;
            Standard[2][10] = 203.37f;
        } else {
            Standard[0][0] = 48.57f;
            Standard[1][0] = 45.07f;
            Standard[2][0] = 39.97f;
            Standard[0][1] = 75.77f;
            Standard[1][1] = 73.33f;
            Standard[2][1] = 67.43f;
            Standard[0][2] = 152.93f;
            Standard[1][2] = 145.10f;
            Standard[2][2] = 129.27f;
            Standard[0][3] = 205.90f;
            Standard[1][3] = 193.37f;
            Standard[2][3] = 171.40f;
            Standard[0][4] = 206.17f;
            Standard[1][4] = 23.97f;
            Standard[2][4] = 43.37f;
            Standard[0][5] = 94.93f;
            Standard[1][5] = 184.40f;
            Standard[2][5] = 66.73f;
            Standard[0][6] = 72.03f;
            Standard[1][6] = 91.70f;
            Standard[2][6] = 158.70f;
            Standard[0][7] = 63.83f;
            Standard[1][7] = 158.73f;
            Standard[2][7] = 186.83f;
            Standard[0][8] = 202.80f;
            Standard[1][8] = 33.20f;
            Standard[2][8] = 99.50f;
            Standard[0][9] = 230.47f;
            Standard[1][9] = 204.40f;
            Standard[2][9] = 0.0f;
            Standard[0][10] = 245.87f;
            Standard[1][10] = 228.30f;
            Standard[2][10] = 203.37f;

        }
        // color_number is 1-based, so valid values are 1 to 11 and channel must be 0 to 2;
        // anything else throws ArrayIndexOutOfBoundsException.
        return Standard[channel][color_number - 1];
    }

    /**
     * Recolours bmp using the shifts stored in iq's slots 11 and 12. Four passes run in order:
     * subtract the average shift, stretch to the observed range, subtract the
     * primary-minus-average shift, then stretch again. Each pass splits the image into quadrants
     * run as separate tasks on the shared buffer. A rejected IQData (verifyAtiz ≤ 0) yields a new
     * blank bitmap of the same size and config, and bmp is left alone.
     */
    public Bitmap ImageWithTrueColorData(IQData iq, Bitmap bmp, boolean enableRecycle) {
        ShiftFactor shft = new ShiftFactor();
        Bitmap truebitmap;

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Bitmap.Config conf = bmp.getConfig();

        // The shifts are read back from iq's int slots, so this works on any IQData that
        // iqDetection accepted, not only one from this instance.
        shft.avg_r=iq.color11R;
        shft.avg_g=iq.color11G;
        shft.avg_b=iq.color11B;
        shft.r=iq.color12R;
        shft.g=iq.color12G;
        shft.b=iq.color12B;

        if (iq.verifyAtiz > 0) {
            buffer = ByteBuffer.allocate(bmp.getByteCount());
            bmp.copyPixelsToBuffer(buffer);
            // When recycling is enabled, bmp must not be used by the caller afterwards; its pixels
            // survive only in buffer.
            if (enableRecycle == true) {
                bmp.recycle();
            }
            // The quadrant split w / 2 and h / 2 covers every pixel even for odd sizes; for
            // example, w = 5 gives columns 0–1 and 2–4.
            int bytesPerRow = bytesPerPixel * w;
            int i = 0;
            int r = 0, g = 0, b = 0;

            //Normalization AVGRGB
            int color_table_r[] = new int[256];
            // The first table subtracts the average shift and clamps to 0–255. For example, avg_r
            // 12 maps 5 to 0 and 250 to 238.
            int color_table_g[] = new int[256];
            int color_table_b[] = new int[256];
            for (i = 0; i < 256; i++) {
                r = (i - ((shft.avg_r)));
                g = (i - ((shft.avg_g)));
                b = (i - ((shft.avg_b)));
                if (r > 255) {
                    r = 255;
                } else if (r < 0) {
                    r = 0;
                }
                if (g > 255) {
                    g = 255;
                } else if (g < 0) {
                    g = 0;
                }
                if (b > 255) {
                    b = 255;
                } else if (b < 0) {
                    b = 0;
                }
                color_table_r[i] = r;
                color_table_g[i] = g;
                color_table_b[i] = b;
            }

            // The range starts afresh for each image, so an earlier image's range does not skew
            // the first stretch.
            min_r = min_g = min_b = 255;
            max_r = max_g = max_b = 0;

            // All four tasks must finish before max_ and min_ are read, which is why each pass
            // shuts the pool down and waits.
            ExecutorService taskList = Executors.newFixedThreadPool(50);
            taskList.execute(new ExposureEnhancement(0, 0, w / 2, h / 2, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new ExposureEnhancement(w / 2, 0, w, h / 2, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new ExposureEnhancement(0, h / 2, w / 2, h, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new ExposureEnhancement(w / 2, h / 2, w, h, bytesPerRow, color_table_r, color_table_g, color_table_b));

            taskList.shutdown();
            try {
                taskList.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {

            }
            // Stretches the recorded range onto 0–255: min_r 20 and max_r 220 give a factor of
            // 1.275, so 120 becomes 127. The buffer holds only values inside that range after the
            // pass, so the stretched values stay within 0–255.
            float max_min_r = 255.0f / ((max_r - min_r));
            float max_min_g = 255.0f / ((max_g - min_g));
            float max_min_b = 255.0f / ((max_b - min_b));
            for (i = 0; i < 256; i++) {
                float rn = (i - min_r) * max_min_r;
                float gn = (i - min_g) * max_min_g;
                float bn = (i - min_b) * max_min_b;
                color_table_r[i] = (int) (rn );
                color_table_g[i] = (int) (gn );
                color_table_b[i] = (int) (bn );
            }

            // Each pass uses a new pool because the previous one has been shut down.
            taskList = Executors.newFixedThreadPool(50);
            taskList.execute(new Normalization(0, 0, w / 2, h / 2, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new Normalization(w / 2, 0, w, h / 2, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new Normalization(0, h / 2, w / 2, h, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new Normalization(w / 2, h / 2, w, h, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.shutdown();
            try {
                taskList.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {

            }

            // The range is reset so that it reflects only the ShiftRGB pass below.
            min_r = min_g = min_b = 255;
            max_r = max_g = max_b = 0;

            // This table removes what is left of each primary's shift once the average part is
            // gone. For example, shft.r 30 and avg_r 12 subtract 18, so 10 clamps to 0 and 200
            // becomes 182.
            for (i = 0; i < 256; i++) {
                r = i - (shft.r - shft.avg_r);
                g = i - (shft.g - shft.avg_g);
                b = i - (shft.b - shft.avg_b);

                if (r > 255) {
                    r = 255;
                } else if (r < 0) {
                    r = 0;
                }
                if (g > 255) {
                    g = 255;
                } else if (g < 0) {
                    g = 0;
                }
                if (b > 255) {
                    b = 255;
                } else if (b < 0) {
                    b = 0;
                }
                color_table_r[i] = r;
                color_table_g[i] = g;
                color_table_b[i] = b;
            }
            taskList = Executors.newFixedThreadPool(50);
            taskList.execute(new ShiftRGB(0, 0, w / 2, h / 2, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new ShiftRGB(w / 2, 0, w, h / 2, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new ShiftRGB(0, h / 2, w / 2, h, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new ShiftRGB(w / 2, h / 2, w, h, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.shutdown();
            try {
                taskList.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {

            }

            // Same stretch as before, now over the range ShiftRGB recorded.
            max_min_r = 255.0f / ((max_r - min_r));
            max_min_g = 255.0f / ((max_g - min_g));
            max_min_b = 255.0f / ((max_b - min_b));
            for (i = 0; i < 256; i++) {
                float rn = (i - min_r) * max_min_r;
                float gn = (i - min_g) * max_min_g;
                float bn = (i - min_b) * max_min_b;
                color_table_r[i] = (int) (rn );
                color_table_g[i] = (int) (gn );
                color_table_b[i] = (int) (bn );
            }

            taskList = Executors.newFixedThreadPool(50);
            taskList.execute(new Normalization(0, 0, w / 2, h / 2, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new Normalization(w / 2, 0, w, h / 2, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new Normalization(0, h / 2, w / 2, h, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.execute(new Normalization(w / 2, h / 2, w, h, bytesPerRow, color_table_r, color_table_g, color_table_b));
            taskList.shutdown();

            try {
                taskList.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {

            }

            // Rewinds the buffer, because copyPixelsFromBuffer reads from the buffer's current
            // position.
            buffer.position(0);

            // The result is a new bitmap with bmp's size and config; the buffer is dropped
            // afterwards, so the next call starts a new copy.
            truebitmap = Bitmap.createBitmap(w, h, conf);
            truebitmap.copyPixelsFromBuffer(buffer);
            buffer.clear();
            buffer = null;
        } else {
            truebitmap = Bitmap.createBitmap(w, h, conf);
        }

        return truebitmap;
    }

    /**
     * Maps R, G and B of its region through the tables in place, and widens the shared min and max
     * to cover its outputs. Alpha is left untouched.
     */
    private class ExposureEnhancement implements Runnable {
        private int xStart;
        private int xStop;
        private int yStart;
        private int yStop;
        private int BPR;
        private int[] color_table_r;
        private int[] color_table_g;
        private int[] color_table_b;

        /**
         * Bounds are half-open: x runs from xStart up to but not including xStop, and y likewise.
         */
        public ExposureEnhancement(int xStart, int yStart, int xStop, int yStop, int ByteperRow, int[] color_table_r, int[] color_table_g, int[] color_table_b) {
            this.xStart = xStart;
            this.xStop = xStop;
            this.yStart = yStart;
            this.yStop = yStop;
            BPR = ByteperRow;
            this.color_table_r = color_table_r;
            this.color_table_g = color_table_g;
            this.color_table_b = color_table_b;
        }

        @Override
        public void run() {
            int xx = 0, yy = 0;
            int byteIndex = 0;

            int r = 0, g = 0, b = 0;
            // The task keeps its own range and widens the shared one once, under the instance's
            // lock, so tasks running together lose no update.
            int task_max_r = 0, task_max_g = 0, task_max_b = 0, task_min_r = 255, task_min_g = 255, task_min_b = 255;

            for (yy = yStart; yy < yStop; yy++) {
                for (xx = xStart; xx < xStop; xx++) {

                    // Values 0–255 are stored as signed bytes; the & 0xff on read maps them back,
                    // so 255 written as (byte) −1 reads back as 255.
                    byteIndex = (this.BPR * (yy)) + (xx * bytesPerPixel);
                    r = color_table_r[buffer.get(byteIndex) & 0xff];
                    g = color_table_g[buffer.get(byteIndex + 1) & 0xff];
                    b = color_table_b[buffer.get(byteIndex + 2) & 0xff];

                    if (task_max_r < r) {
                        task_max_r = r;
                    }
                    if (task_max_g < g) {
                        task_max_g = g;
                    }
                    if (task_max_b < b) {
                        task_max_b = b;
                    }

                    if (task_min_r > r) {
                        task_min_r = r;
                    }
                    if (task_min_g > g) {
                        task_min_g = g;
                    }
                    if (task_min_b > b) {
                        task_min_b = b;
                    }

                    buffer.put(byteIndex, (byte) r);
                    buffer.put(byteIndex + 1, (byte) g);
                    buffer.put(byteIndex + 2, (byte) b);
                }
            }
            synchronized (IQColorDetection.this) {
                max_r = Math.max(max_r, task_max_r);
                max_g = Math.max(max_g, task_max_g);
                max_b = Math.max(max_b, task_max_b);
                min_r = Math.min(min_r, task_min_r);
                min_g = Math.min(min_g, task_min_g);
                min_b = Math.min(min_b, task_min_b);
            }
        }

    }

    /**
     * Works like ExposureEnhancement: it maps R, G and B of its quadrant through the tables in
     * place and widens the shared range, with alpha left untouched. It is used for the third pass.
     */
    private class ShiftRGB implements Runnable {
        private int xStart;
        private int xStop;
        private int yStart;
        private int yStop;
        private int BPR;
        private int[] color_table_r;
        private int[] color_table_g;
        private int[] color_table_b;

        public ShiftRGB(int xStart, int yStart, int xStop, int yStop, int ByteperRow, int[] color_table_r, int[] color_table_g, int[] color_table_b) {
            this.xStart = xStart;
            this.xStop = xStop;
            this.yStart = yStart;
            this.yStop = yStop;
            BPR = ByteperRow;
            this.color_table_r = color_table_r;
            this.color_table_g = color_table_g;
            this.color_table_b = color_table_b;
        }

        @Override
        public void run() {
            int xx = 0, yy = 0;
            int byteIndex = 0;

            int r = 0, g = 0, b = 0;
            // The task keeps its own range and widens the shared one once, under the instance's
            // lock, so tasks running together lose no update.
            int task_max_r = 0, task_max_g = 0, task_max_b = 0, task_min_r = 255, task_min_g = 255, task_min_b = 255;
            for (yy = yStart; yy < yStop; yy++) {
                for (xx = xStart; xx < xStop; xx++) {
                    byteIndex = (this.BPR * (yy)) + (xx * bytesPerPixel);
                    r = color_table_r[buffer.get(byteIndex) & 0xff];
                    g = color_table_g[buffer.get(byteIndex + 1) & 0xff];
                    b = color_table_b[buffer.get(byteIndex + 2) & 0xff];
                    if (task_max_r < r) {
                        task_max_r = r;
                    }
                    if (task_max_g < g) {
                        task_max_g = g;
                    }
                    if (task_max_b < b) {
                        task_max_b = b;
                    }
                    if (task_min_r > r) {
                        task_min_r = r;
                    }
                    if (task_min_g > g) {
                        task_min_g = g;
                    }
                    if (task_min_b > b) {
                        task_min_b = b;
                    }
                    buffer.put(byteIndex, (byte) r);
                    buffer.put(byteIndex + 1, (byte) g);
                    buffer.put(byteIndex + 2, (byte) b);
                }
            }
            synchronized (IQColorDetection.this) {
                max_r = Math.max(max_r, task_max_r);
                max_g = Math.max(max_g, task_max_g);
                max_b = Math.max(max_b, task_max_b);
                min_r = Math.min(min_r, task_min_r);
                min_g = Math.min(min_g, task_min_g);
                min_b = Math.min(min_b, task_min_b);
            }
        }

    }

    /**
     * Applies the stretch tables to its quadrant in place without tracking any range; the alpha
     * byte at offset 3 is never written.
     */
    private class Normalization implements Runnable {
        private int xStart;
        private int xStop;
        private int yStart;
        private int yStop;
        private int BPR;
        private int[] color_table_r;
        private int[] color_table_g;
        private int[] color_table_b;

        public Normalization(int xStart, int yStart, int xStop, int yStop, int ByteperRow, int[] color_table_r, int[] color_table_g, int[] color_table_b) {
            this.xStart = xStart;
            this.xStop = xStop;
            this.yStart = yStart;
            this.yStop = yStop;
            BPR = ByteperRow;
            this.color_table_r = color_table_r;
            this.color_table_g = color_table_g;
            this.color_table_b = color_table_b;

        }

        @Override
        public void run() {
            int xx = 0, yy = 0;
            int byteIndex = 0;

            for (yy = yStart; yy < yStop; yy++) {
                for (xx = xStart; xx < xStop; xx++) {
                    byteIndex = (this.BPR * (yy)) + (xx * bytesPerPixel);
                    // Quadrants never overlap, so tasks writing to the shared buffer at the same
                    // time touch different bytes.
                    buffer.put(byteIndex, (byte) color_table_r[buffer.get(byteIndex) & 0xff]);
                    buffer.put(byteIndex + 1, (byte) color_table_g[buffer.get(byteIndex + 1) & 0xff]);
                    buffer.put(byteIndex + 2, (byte) color_table_b[buffer.get(byteIndex + 2) & 0xff]);
                }
            }
        }

    }

    /**
     * Truncated copies of the averaged channel shifts and the three primary shifts, as stored in
     * IQData slots 11 and 12.
     */
    private class ShiftFactor {
        int r, g, b, avg_r, avg_b, avg_g;
    }
}
