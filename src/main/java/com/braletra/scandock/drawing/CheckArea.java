/*
 * Static geometry checks on a detected quadrilateral and its edge lines. They give a minimum area
 * of 5% of an image, test whether all four corner angles lie between 70 and 110 degrees, compute a
 * width-to-height ratio, and test whether the edges are nearly horizontal and vertical. The
 * methods are independent and share only the two degree limits.
 */
package com.braletra.scandock.drawing;

import com.braletra.scandock.imageprocessing.Line;

public class CheckArea {

    private static final int minDegreeLine = 2;
    private static final int maxDegreeLine = 85;

    public static float CalMinArea(int height,int width) 
    {
    	// For a 1000 by 800 image the area is 800000 and the minimum is 40000. The product is
    	// computed in int before it becomes a float.
    	float area = height*width;
    	float result = area * 0.05F;
    	return result;
    }
    
    public static Boolean PointsAsRectangle (Rectangle rec)
	{
		Boolean normal_rectangle = true;
		// The four side lengths and two diagonals below come from the distance formula between
		// corner pairs.
		float left = (float) Math.pow((((rec.topLeft.x - rec.bottomLeft.x)*(rec.topLeft.x - rec.bottomLeft.x)) +((rec.topLeft.y - rec.bottomLeft.y)*(rec.topLeft.y - rec.bottomLeft.y))),0.5);
		float right = (float) Math.pow((((rec.topRight.x - rec.bottomRight.x)*(rec.topRight.x - rec.bottomRight.x)) +((rec.topRight.y - rec.bottomRight.y)*(rec.topRight.y - rec.bottomRight.y))),0.5);
		float top = (float) Math.pow((((rec.topRight.x - rec.topLeft.x)*(rec.topRight.x - rec.topLeft.x)) +((rec.topRight.y - rec.topLeft.y)*(rec.topRight.y - rec.topLeft.y))),0.5);
		float bottom = (float) Math.pow((((rec.bottomRight.x - rec.bottomLeft.x)*(rec.bottomRight.x - rec.bottomLeft.x)) +((rec.bottomRight.y - rec.bottomLeft.y)*(rec.bottomRight.y - rec.bottomLeft.y))),0.5);
		float dtlbr = (float) Math.pow((((rec.topLeft.x - rec.bottomRight.x)*(rec.topLeft.x - rec.bottomRight.x)) +((rec.topLeft.y - rec.bottomRight.y)*(rec.topLeft.y - rec.bottomRight.y))),0.5);
		float dtrbl = (float) Math.pow((((rec.topRight.x - rec.bottomLeft.x)*(rec.topRight.x - rec.bottomLeft.x)) +((rec.topRight.y - rec.bottomLeft.y)*(rec.topRight.y - rec.bottomLeft.y))),0.5);
		// Each corner angle comes from the law of cosines, using the two sides meeting there and
		// the diagonal opposite it. For a square each cosine is 0, and the 180/3.14 factor gives
		// about 90.05 degrees.
		float tl_angle = (float) (Math.acos(((dtrbl*dtrbl) - (top*top) - (left*left)) / (-2 * top * left)) * 180 / 3.14);
		float tr_angle = (float) (Math.acos(((dtlbr*dtlbr) - (top*top) - (right*right)) / (-2 * top * right)) * 180 / 3.14);
		float bl_angle = (float) (Math.acos(((dtlbr*dtlbr) - (bottom*bottom) - (left*left)) / (-2 * bottom * left)) * 180 / 3.14);
		float br_angle = (float) (Math.acos(((dtrbl*dtrbl) - (bottom*bottom) - (right*right)) / (-2 * bottom * right)) * 180 / 3.14);

		// A single corner outside 70 to 110 degrees is enough to reject the shape.
		if (tl_angle < 70 || tl_angle > 110) normal_rectangle = false;
		if (tr_angle < 70 || tr_angle > 110) normal_rectangle = false;
		if (bl_angle < 70 || bl_angle > 110) normal_rectangle = false;
		if (br_angle < 70 || br_angle > 110) normal_rectangle = false;

		return  normal_rectangle;
	}

	public static float CalRatioIQ (Rectangle rectIQ) {
        float ratio = 0;
		if (rectIQ != null) {
            // Width is taken along the bottom edge and height along the right edge; for example,
            // 200 by 100 gives 2.0. A null rectangle gives 0.
            float w = rectIQ.bottomRight.x - rectIQ.bottomLeft.x;
            float h = rectIQ.bottomRight.y - rectIQ.topRight.y;
            ratio = w/h;
        }
        return ratio;
    }

    public static Boolean checkSlopeLine_ScandockMachine (Line l_left, Line l_top, Line l_right, Line l_bottom) {
        // The absolute arctangent of each slope is truncated to whole degrees from 0 to 90; for
        // example, slope 0.03 gives about 1.7, which becomes 1.
        int degree_left = (int) Math.abs(Math.atan(l_left.getSlop()) * (180 / Math.PI));
        int degree_top = (int) Math.abs(Math.atan(l_top.getSlop()) * (180 / Math.PI));
        int degree_right = (int) Math.abs(Math.atan(l_right.getSlop()) * (180 / Math.PI));
        int degree_bottom = (int) Math.abs(Math.atan(l_bottom.getSlop()) * (180 / Math.PI));

        // The result is true only when both top and bottom are under 2 degrees and both left and
        // right are over 85 degrees.
        if (degree_top < minDegreeLine && degree_bottom < minDegreeLine &&
            degree_left > maxDegreeLine && degree_right > maxDegreeLine)
            return true;
        else
            return false;

    }
}
