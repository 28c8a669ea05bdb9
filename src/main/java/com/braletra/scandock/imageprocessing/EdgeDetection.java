/*
 * Finds bright regions in an image buffer stored as 4 bytes per pixel, and measures their borders.
 * The searchEdge methods sample pixels until one is bright, then flood-fill from it and turn the
 * filled bounding box into a Rectangle. The flood fill sets the visited pixels to 0 in the
 * caller's buffer, so a buffer is changed by every search that fills. searchBoundDoc refines the
 * four sides of a found Rectangle by running BoundaryLocation scans along several lines.
 * RegressionwithRefinement fits a Line to a set of points, and Intersection crosses two such
 * Lines.
 */
package com.braletra.scandock.imageprocessing;

import android.graphics.Point;
import android.graphics.PointF;

import com.braletra.scandock.drawing.CheckArea;
import com.braletra.scandock.drawing.Rectangle;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Pixels are read as 4 bytes each, and a pixel counts as bright when its tested byte is above 128.
 * countDoc and listAreaDoc are instance state that each searchEdgeMultiDoc call starts afresh.
 */
public class EdgeDetection {
    private static final int bytesPerPixels = 4;
    /**
     * Number of rectangles stored by the latest searchEdgeMultiDoc call; only array indices below
     * this value are filled.
     */
    private int countDoc = 0;
    public int getCountDoc() {return countDoc;}

    /**
     * Integer areas of those rectangles, in the order they were stored; the getter returns this
     * same list, which the next searchEdgeMultiDoc call clears.
     */
    private ArrayList<Integer> listAreaDoc = new ArrayList<Integer>();
    public ArrayList<Integer> getListArea(){return listAreaDoc;}
        //Search intersection and get the point.
    public PointF Intersection(Line Si, Line Sj) {
        PointF cross_point = new PointF();
        // The pair of comparisons is true only when the slopes differ, so parallel lines get
        // (0,0). Example: Si has slope 1 and intercept 0, Sj has slope -1 and intercept 10; x =
        // 10/2 = 5 and y = -5+10 = 5.
        if ((Si.getSlop() > Sj.getSlop()) || (Si.getSlop() < Sj.getSlop())) {
            cross_point.x = (Sj.getIntercept() - Si.getIntercept()) / (Si.getSlop() - Sj.getSlop());
            cross_point.y = Sj.getSlop() * cross_point.x + Sj.getIntercept();
        } else {
            cross_point.set(0, 0);
        }
        // x  = x_Intercept is on vertical line, y = f(x_intercept)
        if ((Si.getSlop() >= 100000) || (Si.getSlop() <= -100000)) {
            // When both lines count as vertical, the result of the general formula above is kept.
            if ((Sj.getSlop() >= 100000) || (Sj.getSlop() <= -100000)) {
                // Parallel line
            } else {
                // Si is vertical, take y from Sj
                cross_point.x = Si.getX_intercept();
                cross_point.y = Sj.getSlop() * cross_point.x + Sj.getIntercept();
            }
        }

        // y  = f(x)
        if ((Sj.getSlop() >= 100000) || (Sj.getSlop() <= -100000)) {
            if ((Si.getSlop() >= 100000) || (Si.getSlop() <= -100000)) {
                // Parallel line
            } else {
                // Sj is vertical, take y from Si
                cross_point.x = Sj.getX_intercept();
                cross_point.y = Si.getSlop() * cross_point.x + Si.getIntercept();
            }
        }

        return cross_point;
    }

    // Least-squares line fit; refits with one point fewer while the error stays above acc_error
    public Line RegressionwithRefinement(Point[] listpoint, int numPoint) {
        // Starting at 100 makes the loop run when numPoint is 2 or more; with fewer points the
        // default Line is returned.
        float percent_error = 100;
        Line l_out = new Line();
        float acc_error = 5;
        // Each pass fits the first countp points, and the next pass drops the last point of the
        // array; the loop stops once the error is at most 5 percent or only two points remain.
        for (int countp = numPoint; (percent_error > acc_error) && (countp >= 2); countp--) {
            float sum_x = 0;
            float sum_y = 0;
            float sum_x2 = 0;
            float sum_xy = 0;
            float tp = countp * 1.0f;
            percent_error = 0;
            for (int i = 0; i < countp; i++) {
                sum_x += (float) listpoint[i].x;
                sum_y += (float) listpoint[i].y;
                sum_xy += (float) (listpoint[i].x * listpoint[i].y);
                sum_x2 += (float) (listpoint[i].x * listpoint[i].x);
            }
            float sum2_x = sum_x * sum_x;
            float slope;
            float intercept;
            float x_intercept;
            // A zero denominator means every x is equal, so the points lie on a vertical line.
            if (tp * sum_x2 - sum2_x != 0) {
                // Example: points (0,0), (1,1), (2,2) give tp=3, sum_x=3, sum_y=3, sum_xy=5,
                // sum_x2=5; the denominator is 15-9=6, the slope is 6/6=1 and the intercept is 0.
                slope = (tp * sum_xy - sum_x * sum_y) / (tp * sum_x2 - sum2_x);
                intercept = (sum_y - slope * sum_x) / tp;
                if (slope != 0) {
                    x_intercept = -intercept / slope;
                } else {
                    // A horizontal line never crosses the x axis, so the x-intercept takes the
                    // same 100000 marker.
                    x_intercept = 100000;
                }
            } else {
                // Vertical line
                slope = 100000;
                x_intercept = sum_x / tp;
                intercept = 100000;
            }
            l_out.setSlop(slope);
            l_out.setIntercept(intercept);
            l_out.setX_intercept(x_intercept);
            // A vertical fit skips the error check and leaves percent_error at 0, so the loop ends
            // after this pass.
            if (slope < 100000) {
                float sum_residue = 0;
                float max_error = 0;
                int max_err_pos = countp - 1;
                float avg_y = 0;
                for (int i = 0; i < countp; i++) {
                    avg_y += (float) listpoint[i].y;
                    float res_sqr = (listpoint[i].y - (listpoint[i].x * slope + intercept))
                            * (listpoint[i].y - (listpoint[i].x * slope + intercept));
                    sum_residue += res_sqr;
                    if (res_sqr > max_error) {
                        max_error = res_sqr;
                        max_err_pos = i;
                    }
                }
                avg_y /= (float) countp;
                // The error is the root-mean-square residual as a percentage of the mean y; an RMS
                // of 2 with a mean y of 50 gives 4, which meets the 5 percent limit.
                percent_error = (float) Math.pow(sum_residue / countp, 0.5) / avg_y * 100.0f;
            }
        }
        return l_out;
    }

    // Find boundary document section by response per area scanning
    public BoundDocument searchBoundDoc(Rectangle area, ByteBuffer buffer,
                            int numPoint, int width,int height, float iq_width){
        // diffValue is the largest jump in pixels allowed between neighbouring boundary points on
        // one side; diffPercent is how close the area width must be to iq_width for the
        // alternative row layout.
        int diffValue = 10;
        int diffPercent = 20;
        int bpp = bytesPerPixels;
        BoundDocument bound_4side = new BoundDocument(numPoint);
        // numPoint scan lines split the side into numPoint+1 equal gaps; for a height of 400 and
        // numPoint 3 the spacing is 100, so the rows fall at top+100, +200 and +300.
        int yStartStop = (int)((area.bottomRight.y - area.topRight.y)/(numPoint+1)) * 1;
        int xStartStop = (int)((area.topRight.x - area.topLeft.x)/(numPoint+1)) * 1;
        int yStartStop_extra = (int)((area.bottomRight.y - area.topRight.y)/3);

        float wDoc = area.topRight.x - area.topLeft.x;
        float hDoc = area.bottomRight.y - area.topRight.y;
        // Percentage difference between the area width and iq_width; a width of 180 against 200
        // gives 10, within the 20 allowed.
        float diffDimension = Math.abs(wDoc - iq_width)*100/iq_width;
        Point []bound_left = new Point[numPoint];
        int xPrevious = 0;
        for(int i =0; i< bound_left.length;i++){
            // When the width is close to iq_width and the area is more than 1.3 times taller than
            // wide, the rows start one third of the way down and are 15 pixels apart (for a height
            // of 400: 133, 148, 163); otherwise they are evenly spaced.
            if((iq_width != 0) && (diffDimension<=diffPercent)){
                if((hDoc/wDoc) > 1.3){
                    // The scan starts 10 pixels left of the area and moves right along one row;
                    // xStop only sets the direction, and the scan goes on until it finds a bright
                    // pixel or reaches the image edge.
                    bound_left[i] = BoundaryLocation(buffer,
                            (int)area.topLeft.x - 10, (int)area.topRight.x,
                            (int)area.topLeft.y + (i*15 + yStartStop_extra), (int)area.topLeft.y + (i*15 + yStartStop_extra),
                            width,height,1,bpp);
                }else {
                    bound_left[i] = BoundaryLocation(buffer,
                            (int) area.topLeft.x - 10, (int) area.topRight.x,
                            (int) area.topLeft.y + (i + 1) * yStartStop, (int) area.topLeft.y + (i + 1) * yStartStop,
                            width, height, 1, bpp);
                }
            }else {
                bound_left[i] = BoundaryLocation(buffer,
                        (int)area.topLeft.x - 10, (int)area.topRight.x,
                        (int)area.topLeft.y  + (i+1)*yStartStop, (int)area.topLeft.y + (i+1)*yStartStop,
                        width,height,1,bpp);
            }
            // Outlier filter: a point more than diffValue from the last accepted x takes that x,
            // and only accepted points move the reference. For x values 50, 53, 90, the 90 becomes
            // 53.
            if(i != 0) {
                if (Math.abs(bound_left[i].x - xPrevious) > diffValue) {
                    bound_left[i].x = xPrevious;
                } else {
                    xPrevious = bound_left[i].x;
                }
            }else {
                xPrevious = bound_left[i].x;
            }
        }

        int yPrevious = 0;
        Point []bound_Top = new Point[numPoint];
        for(int i =0; i< bound_Top.length;i++) {
            // Top side: evenly spaced columns, each scanned downward from 10 pixels above the
            // area.
            bound_Top[i] = BoundaryLocation(buffer,
                    (int) area.topLeft.x + (i + 1) * xStartStop, (int) area.topLeft.x + (i + 1) * xStartStop,
                    (int) area.topRight.y - 10, (int) area.bottomRight.y,
                    width, height, 1, bpp);
            if(i != 0) {
                // Same outlier filter as the left side, applied to y.
                if (Math.abs(bound_Top[i].y - yPrevious) > diffValue) {
                    bound_Top[i].y = yPrevious;

                } else {
                    yPrevious = bound_Top[i].y;
                }
            }else {
                yPrevious = bound_Top[i].y;
            }
        }

        xPrevious = 0;
        Point []bound_right = new Point[numPoint];
        for(int i =0; i< bound_right.length;i++) {
            if((iq_width != 0) && (diffDimension<=diffPercent)){
                if((hDoc/wDoc) > 1.3){
                    // Right side: each row is scanned leftward from 10 pixels right of the area,
                    // using the same row layout as the left side.
                    bound_right[i] = BoundaryLocation(buffer,
                            (int)area.topRight.x + 10, (int)area.topLeft.x,
                            (int)area.topLeft.y + (i*15 + yStartStop_extra), (int)area.topLeft.y + (i*15 + yStartStop_extra),
                            width,height,1,bpp);
                }else {
                    bound_right[i] = BoundaryLocation(buffer,
                            (int) area.topRight.x + 10, (int) area.topLeft.x,
                            (int) area.topLeft.y + (i + 1) * yStartStop, (int) area.topLeft.y + (i + 1) * yStartStop,
                            width, height, 1, bpp);
                }
            }else {
                bound_right[i] = BoundaryLocation(buffer,
                        (int)area.topRight.x +10, (int)area.topLeft.x,
                        (int)area.topLeft.y  + (i+1)*yStartStop, (int)area.topLeft.y + (i+1)*yStartStop,
                        width,height,1,bpp);
            }
            if(i != 0){
                if(Math.abs(bound_right[i].x - xPrevious) > diffValue){
                    bound_right[i].x = xPrevious;
                }else{xPrevious = bound_right[i].x;}
            }else {xPrevious = bound_right[i].x;}
        }

        yPrevious = 0;
        Point []bound_Bottom = new Point[numPoint];
        for(int i =0; i< bound_Bottom.length;i++) {
            // Bottom side: each column is scanned upward from 10 pixels below the area.
            bound_Bottom[i] = BoundaryLocation(buffer,
                    (int)area.topLeft.x + (i+1)*xStartStop, (int)area.topLeft.x + (i+1)*xStartStop,
                    (int)area.bottomRight.y + 10, (int)area.topRight.y,
                    width, height,1,bpp);
            if(i != 0) {
                if (Math.abs(bound_Bottom[i].y - yPrevious) > diffValue) {
                    bound_Bottom[i].y = yPrevious;
                } else {
                    yPrevious = bound_Bottom[i].y;
                }
            }else{
                yPrevious = bound_Bottom[i].y;
            }
        }
        bound_4side.setLeft_Bound(bound_left);
        bound_4side.setRight_Bound(bound_right);
        bound_4side.setTop_Bound(bound_Top);
        bound_4side.setBottom_Bound(bound_Bottom);
        return bound_4side;

    }

    /**
     * Steps one pixel at a time from the start, toward the sign of xStop-xStart and yStop-yStart,
     * and tests byte channel%bpp of each pixel; it returns the position one step past the first
     * bright pixel that follows a dark one.
     */
    public Point BoundaryLocation(ByteBuffer rawData,
                                  int xStart,int xStop, int yStart, int yStop,
                                  int width, int height,int channel,int bpp){
        int xx = xStart, yy = yStart;
        int ill_threstold = 128;
        Boolean reach_pos = false;
        Boolean start_high = false;
        Point point = new Point(xStart,yStart);
        int byteIndex =0;
        short tmp_gray;
        // The channel picks the byte within a pixel; channel 1 with bpp 4 reads the second byte.
        int i = channel%bpp;
        int bytesPerRow = bpp*width;

        int x_inc = 0;
        int y_inc = 0;

        if(xStart < xStop){
            x_inc = 1;
        }else if(xStart > xStop){
            x_inc = -1;
        }else {x_inc = 0;}

        if(yStart < yStop){
            y_inc = 1;
        }else if(yStart > yStop){
            y_inc = -1;
        }else {y_inc = 0;}

        while(!reach_pos) {
            // The modulo wraps coordinates past the image size; a negative coordinate gives a
            // negative index, which the next check turns into a stop.
            byteIndex = (yy % height) * bytesPerRow + (xx % width) * bpp;
            // A negative index ends the scan and returns the current position unchanged.
            if(byteIndex >= 0) {
                tmp_gray = (short) (rawData.get(byteIndex + i) & 0xff);
                // After a bright start pixel, a value below 128 must appear before a bright pixel
                // counts; a scan that begins inside a bright region therefore finds the next
                // dark-to-bright edge. A value of exactly 128 counts as neither.
                if (start_high) {
                    if (tmp_gray < ill_threstold) {
                        start_high = false;
                    }
                }
                if ((tmp_gray > ill_threstold) && (!start_high)) {
                    reach_pos = true;
                    // A bright pixel at the start position is not a hit; it only sets start_high.
                    if ((xx == xStart) && (yy == yStart)) { start_high = true; reach_pos = false;}
                }
                // The step comes after detection, so the returned point is one pixel past the
                // bright pixel in the scan direction.
                xx = xx+x_inc;
                yy = yy + y_inc;
                // Coming within 2 pixels of the right or bottom edge, or going below 0, ends the
                // scan and reports (0,0), even if a bright pixel was just found.
                if(xx >= width-2 || yy >= height-2 || xx<0 || yy<0){
                    reach_pos = true;xx =0; yy=0;
                }
            }else reach_pos = true;
        }

        point.x = xx; point.y= yy;

        return point;
    }


    // Search edge of single document , if not found return null
    public Rectangle searchEdgeSingleDoc(ByteBuffer buffer, int w, int h,
                                             int xStart, int yStart, float minArea) {
        Rectangle rec = new Rectangle();
        int threshold = 128;
        int bytesPerRow = bytesPerPixels * w;
        int x = xStart, y = yStart;
        int byteIndex;
        Boolean detectEdge = false;
        // Rows are sampled every sixth of the height from yStart, and each sampled row is scanned
        // pixel by pixel from xStart.
        int step = (h / 6);

        for (y = yStart; (y < h) && (!detectEdge) ; y = y + step) {
            for (x = xStart; (x < w) && (!detectEdge); x++) {
                int data = 0;
                byteIndex = bytesPerRow * y + x * bytesPerPixels;
                // Only the first byte of each pixel is tested.
                data = (buffer.get(byteIndex) & 0xff);

                if (data > threshold) {
                    // The box is {minX, maxX, minY, maxY}, seeded with the minimums at the image
                    // maximum and the maximums at 0, so the first filled pixel sets all four.
                    int [] area = {w - 1, 0, h - 1, 0};
                    // The fill sets the blob's pixels to 0, so later samples of the same blob read
                    // dark; the caller's image is changed.
                    area = FloodFill_nonrecur(buffer, x, y, w, h, area, bytesPerRow, bytesPerPixels);

                    if (area != null) {
                        rec.topLeft = new PointF(area[0], area[2]);
                        rec.topRight = new PointF(area[1], area[2]);
                        rec.bottomLeft = new PointF(area[0], area[3]);
                        rec.bottomRight = new PointF(area[1], area[3]);
                        // A candidate is accepted only if CheckArea accepts its corners and its
                        // area exceeds minArea; otherwise the scan goes on past it.
                        if (CheckArea.PointsAsRectangle(rec) && (rec.CalAreaRect() > minArea)) {
                            detectEdge = true;
                        }
                    }
                }
            }
        }

        // Null tells the caller that no region passed the checks.
        if(!detectEdge)
        {
            rec = null;
        }
        return rec;
    }

    public Rectangle searchEdgeIQ(ByteBuffer buffer, int w, int h) {
        float threshold = 128;
        int bytesPerRow = bytesPerPixels * w;
        // Only the centre column is scanned, from top to bottom.
        int x = w / 2, y = 0;
        int byteIndex;
        Boolean detectEdge = false;
        Rectangle rec = new Rectangle();
        int count = 0;
        // The count limits the search to four flood fills; the loop ends once the count reaches 4.
        for (y = 0; (y < h) && !detectEdge && (count <= 3); y++) {

            int pixel = 0;
            byteIndex = bytesPerRow * y + x * bytesPerPixels;

            pixel = buffer.get(byteIndex) & 0xff;

            if (pixel > threshold) {
                count++;
                int [] area = {w - 1, 0, h - 1, 0};
                // Because the fill sets the blob to 0, later rows of the same blob in this column
                // usually read dark, so each count is normally a separate region.
                area = FloodFill_nonrecur(buffer, x, y, w, h, area, bytesPerRow, bytesPerPixels);
                if (area != null) {
                    rec.topLeft = new PointF(area[0], area[2]);
                    rec.topRight = new PointF(area[1], area[2]);
                    rec.bottomLeft = new PointF(area[0], area[3]);
                    rec.bottomRight = new PointF(area[1], area[3]);
                    float w_h = CheckArea.CalRatioIQ(rec);
                    // The region is accepted only when the ratio from CheckArea.CalRatioIQ is
                    // strictly between 7 and 12.
                    if ((w_h > 7 )&&(w_h < 12) ) {
                        detectEdge = true;
                    }
                }
            }
        }

        if (!detectEdge) {
            rec = null;
        }
        return rec;
    }

    // Search "Multiple rectangle" edge in target image;
    // Used in group document scanning
    public Rectangle[] searchEdgeMultiDoc(ByteBuffer buffer, int w, int h,
                                          int xStart, int yStart, int minwidth, int bound_buffX) {

        // buffY is a strip along the right and bottom edges that is not scanned; max_doc limits
        // how many rectangles are stored.
        int buffY = 20;
        int max_doc = 10;
        int threshold = 128;
        int bytesPerRow = bytesPerPixels * w;
        int x = xStart, y = yStart;
        int byteIndex;
        int step = h / 8;
        // The minimum area is one sixty-fourth of the image; for 800x600 it is 100*75 = 7500.
        int minArea = (w/8)*(h/8);
        int[] area = {w - 1, 0, h - 1, 0};
        int data = 0;
        Rectangle[] arrayRec = new Rectangle[max_doc];
        // Reset so that both getters describe only this call.
        countDoc = 0;
        listAreaDoc.clear();

        for (y = yStart; y < h - buffY; y = y + step) {
            for (x = xStart; x < w - buffY; x++) {
                byteIndex = (bytesPerRow) * y + x * (bytesPerPixels);
                data = buffer.get(byteIndex) & 0xff;
                int  old_region = countDoc-1;
                boolean old_chk = false;
                // Pixels to the right of bound_buffX never start a search.
                if ((data > threshold) && (x <= bound_buffX)) {
                    // Check newpoint exist in rectangle already
                    while ((old_region >= 0) && data > threshold){
                        if (x >= arrayRec[old_region].topLeft.x && x <= arrayRec[old_region].topRight.x
                                && y >= arrayRec[old_region].topRight.y && y <= arrayRec[old_region].bottomRight.y) {
                            old_chk = true;
                            x = (int) arrayRec[old_region].topRight.x;
                        }
                        old_region--;
                    }
                    // point not in rectangle, search for edge;
                    if(!old_chk){
                        // The fill writes into area and returns that same array, or null, so area
                        // is reseeded after every attempt.
                        area = FloodFill_nonrecur(buffer, x, y, w, h, area, bytesPerRow, bytesPerPixels);
                        if (area != null) {

                            Rectangle rec = new Rectangle();
                            rec.topLeft = new PointF(area[0], area[2]);
                            rec.topRight = new PointF(area[1], area[2]);
                            rec.bottomLeft = new PointF(area[0], area[3]);
                            rec.bottomRight = new PointF(area[1], area[3]);

                            // A rectangle is stored only when CheckArea accepts it, it is wider
                            // than minwidth, fewer than max_doc are stored, and its area exceeds
                            // minArea.
                            if(CheckArea.PointsAsRectangle(rec) && (rec.topRight.x - rec.topLeft.x > minwidth) &&
                                    (countDoc < max_doc) && (rec.CalAreaRect() > minArea))
                            {
                                arrayRec[countDoc] = rec;
                                listAreaDoc.add((int)(rec.CalAreaRect()));
                                countDoc++;
                                // Moves x past the new rectangle; the loop increment adds one more
                                // pixel.
                                x = (int) rec.topRight.x + 1;
                                area = new int[]{w - 1, 0, h - 1, 0};
                            } else {
                                area = new int[]{w - 1, 0, h - 1, 0};
                            }
                        } else {
                            area = new int[]{w - 1, 0, h - 1, 0};
                        }
                    }
                }
            }
            x = xStart;
        }
        // The array always has max_doc slots; the slots from countDoc on are null.
        return arrayRec;
    }
    // Flood Fill according to "Non recursive FloodFill algorithm"
    // Detect block pixel.
    private int[] FloodFill_nonrecur(ByteBuffer rawData, int x_pos, int y_pos, int width, int height,
                                     int[] area, int bytesPerRow, int bpp) {
        // Explicit stack of 2*width*height points, allocated on every call, which replaces
        // recursion.
        Point[] stack_point = new Point[width * height * 2];
        int stack_count = 0;
        int buffer = 2;
        int over_flow = 0;
        boolean outbound = false;
        int data = 0;
        int byteIndex;
        int area_max = height*width;

        // The start must be at least 2 pixels from the left and top and not in the last column or
        // row; otherwise the result is null.
        if ((x_pos+1 < width) && (y_pos+1 < height) && (x_pos-1 > 0) && (y_pos-1 > 0)) {  // check outbound
            do {

                // The first pass handles the start point; each later pass pops the most recently
                // pushed point.
                if (stack_count > 0) { // pop point from stack
                    byteIndex = stack_count - 1;
                    x_pos = stack_point[byteIndex].x;
                    y_pos = stack_point[byteIndex].y;
                    stack_count = stack_count - 1;
                }

                byteIndex = bytesPerRow * y_pos + x_pos * bpp;  // get position
                data = rawData.get(byteIndex) & 0xff;

                // A bright pixel grows the box and has its first byte set to 0, which marks it
                // visited; a point pushed twice reads 0 when it is popped again and is skipped.
                if (data > 128) {  // skip pixel below the threshold
                    if (x_pos > area[1]) area[1] = x_pos;
                    if (x_pos < area[0]) area[0] = x_pos;
                    if (y_pos > area[3]) area[3] = y_pos;
                    if (y_pos < area[2]) area[2] = y_pos;
                    rawData.put(byteIndex, (byte) 0);

                    // Each of the four neighbours whose first byte is bright is pushed.
                    byteIndex = (y_pos - 1) * bytesPerRow + x_pos * bpp;
                    data = rawData.get(byteIndex) & 0xff;
                    if (data > 128) {


                        byteIndex = stack_count;
                        stack_point[byteIndex] = new Point();
                        stack_point[byteIndex].set(x_pos, y_pos - 1);
                        stack_count = stack_count + 1;
                    }

                    byteIndex = (y_pos+1) * bytesPerRow + x_pos*bpp;
                    data = rawData.get(byteIndex) & 0xff;
                    if (data > 128) {

                        byteIndex = stack_count;
                        stack_point[byteIndex] = new Point();
                        stack_point[byteIndex].set(x_pos, y_pos+1);
                        stack_count = stack_count + 1;
                    }

                    byteIndex = bytesPerRow * y_pos +(x_pos-1)*bpp;
                    data = rawData.get(byteIndex) & 0xff;
                    if (data > 128) {

                        byteIndex = stack_count;
                        stack_point[byteIndex] = new Point();
                        stack_point[byteIndex].set(x_pos-1, y_pos);
                        stack_count = stack_count + 1;
                    }

                    byteIndex = bytesPerRow * y_pos + (x_pos+1)*bpp;
                    data = rawData.get(byteIndex) & 0xff;
                    if (data > 128) {

                        byteIndex = stack_count;
                        stack_point[byteIndex] = new Point();
                        stack_point[byteIndex].set(x_pos+1, y_pos);
                        stack_count = stack_count + 1;
                    }
                }
                // over_flow counts processed points. The loop ends when the stack is empty, when
                // width*height-1 points are processed, or when a point lies within 2 pixels of any
                // edge; in the last two cases the box is partial.
                over_flow++;
                if ((x_pos < buffer) || (y_pos < buffer) || (x_pos >= width - buffer) || (y_pos >= height - buffer))
                    outbound = true;
            } while ((stack_count > 0) && (over_flow < area_max-1) && (!outbound));
            // Box values outside the image are clamped; if the start pixel was dark, the box keeps
            // its seed values with minimum above maximum.
            if (area[1] < 0 || area[1] > width - 1) area[1] = width - 1;
            if (area[3] < 0 || area[3] > height - 1) area[3] = height - 1;
            if (area[0] > width - 1 || area[0] < 0) area[0] = 0;
            if (area[2] > height - 1 || area[2] < 0) area[2] = 0;
        }else {
            area = null;
        }

        return area;
    }
}
