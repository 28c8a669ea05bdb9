package com.braletra.scandock.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.braletra.scandock.data.IQData;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.drawing.CheckArea;
import com.braletra.scandock.drawing.Rectangle;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;

/**
 * Finds the four document corners in a bitmap and falls back to the whole image whenever no usable
 * document is found.
 */
public class AutoCrop {
    // Auto cropping process
    public static Rectangle AutoProcess(Context mContext, Bitmap srcOriginal, int numberPoint, float minArea, DBAdapter dbAdapter, int contentID, float ratioImg){
        Rectangle rectt = new Rectangle();
        int w = srcOriginal.getWidth();
        int h = srcOriginal.getHeight();

        GPUImage mmGPUImage = new GPUImage(mContext);
        GPUImageFilter mmFilter = new GPUImageSobelEdgeDetection();
        mmGPUImage.setFilter(mmFilter);
        Bitmap src = mmGPUImage.getBitmapWithFilterApplied(srcOriginal);

        // The buffer is sized from the source bitmap, so the Sobel-filtered bitmap must have the
        // same size and pixel format for its pixels to fit.
        ByteBuffer buffer = ByteBuffer.allocate(srcOriginal.getByteCount());
        src.copyPixelsToBuffer(buffer);

        // Clean up
        src.recycle();
        EdgeDetection edge = new EdgeDetection();

        Rectangle OutRec;
        dbAdapter.open();
        // Stays 0 when no IQ record exists. This value is passed on to searchBoundDoc.
        float iq_width = 0;

        // Check whether IQ data exists for this content
        if(dbAdapter.queryHasIq(contentID)) { // exist IQData, and return IQData object
            IQData iq = new IQData(dbAdapter.queryIqData(contentID));
            iq_width = iq.iqWidth/ratioImg; // scaling IQ symbol size to fit the actual image.
            // A stored centre with both coordinates at or below 0 means no IQ was found.
            if(iq.centerY <= 0 && iq.centerX <= 0) { // iq data not found, buffer is set to 0 when no IQ is found
                /*  IF IQ IS NOT FOUND */
                // Start finding a single document at 20% of the image
                // Edge detection
                OutRec = edge.searchEdgeSingleDoc(buffer, w, h, 5, (int) (0.2 * h), minArea);
            }else{
                /*  IF IQ IS FOUND */
                // Start finding a single document from IQ
                int xStart = (int)(iq.centerX/ratioImg) - (int)(0.5 * iq.iqWidth/ratioImg) - (int)(0.5 * iq.iqHeight/ratioImg);
                // Scans from left of the IQ centre by half its width plus half its height, and
                // below it by 1.5 heights. For example, centre (400,300), size 100x60 and ratioImg
                // 2 give a start of (160,195).
                int yStart = (int)(iq.centerY/ratioImg) + (int)(1.5 * iq.iqHeight/ratioImg);

                // Start finding at xStart, yStart
                OutRec = edge.searchEdgeSingleDoc(buffer, w, h, xStart, yStart, minArea);
            }
        }else{

            // Start finding a single document at 20% of the image
            // Edge detection
            OutRec = edge.searchEdgeSingleDoc(buffer, w, h, 5, (int)(0.2 * h), minArea);
        }
        dbAdapter.close();

        // Check if this is the edge rectangle or not
        // returns true if this is edge rectangle
        if(OutRec != null && OutRec.CheckOutBoundRect(5, w, h)){
            // initiate bound document
            BoundDocument OutDoc = edge.searchBoundDoc(OutRec, buffer, numberPoint, w, h, iq_width);

            // This only resets position and limit, and the buffer is not read again below.
            buffer.clear();


            // Regression from the points that found
            // return Line(2 points) passing through (X_intercept,0) and (X_intercept + 10, top_line.line_equ(X_intercept+10))
            Line outLineLeft = edge.RegressionwithRefinement(OutDoc.getLeft_Bound(), numberPoint);
            Line outLineTop = edge.RegressionwithRefinement(OutDoc.getTop_Bound(), numberPoint);
            Line outLineRight = edge.RegressionwithRefinement(OutDoc.getRight_Bound(), numberPoint);
            Line outLineBottom = edge.RegressionwithRefinement(OutDoc.getBottom_Bound(), numberPoint);

            // Each corner is where two adjacent fitted sides intersect.
            rectt.topLeft = edge.Intersection(outLineLeft, outLineTop);
            rectt.topRight = edge.Intersection(outLineRight, outLineTop);
            rectt.bottomLeft = edge.Intersection(outLineLeft, outLineBottom);
            rectt.bottomRight = edge.Intersection(outLineRight, outLineBottom);

            // Check if there're points lie out of boundary
            if(!CheckArea.PointsAsRectangle(rectt)){
                // Corners that do not form a valid rectangle fall back to the full image.
                rectt.topLeft = new PointF(0,0);
                rectt.topRight = new PointF(w,0);
                rectt.bottomLeft = new PointF(0,h);
                rectt.bottomRight = new PointF(w,h);
            }else{
                // A rectangle smaller than minArea also falls back to the full image.
                if(rectt.CalAreaRect() < minArea){
                    rectt.topLeft = new PointF(0,0);
                    rectt.topRight = new PointF(w,0);
                    rectt.bottomLeft = new PointF(0,h);
                    rectt.bottomRight = new PointF(w,h);
                }
            }
        }else{
            rectt.topLeft = new PointF(0,0);
            rectt.topRight = new PointF(w,0);
            rectt.bottomLeft = new PointF(0,h);
            rectt.bottomRight = new PointF(w,h);
        }


        // The result is never null, and all four corners are always set.
        return rectt;
    }
}
