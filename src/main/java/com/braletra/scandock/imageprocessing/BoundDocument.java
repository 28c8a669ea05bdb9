/*
 * Holds one fixed-length point array per document side, sized in the constructor; setters fill
 * them in place and getters return those same arrays, so changes show up for every holder.
 */
package com.braletra.scandock.imageprocessing;

import android.graphics.Point;

// Object that contains bound of the document
public class BoundDocument {
    // array of points used to collect points from each side of the document.
    private Point[] left_bound;
    private Point[] right_bound;
    private Point[] top_bound;
    private Point[] bottom_bound;

    /**
     * Each slot starts as a Point at (0,0), so getters never return null entries before any setter
     * runs.
     */
    public BoundDocument(int NUMPOINT){
        // Initiate array objects
        left_bound = new Point[NUMPOINT];
        right_bound = new Point[NUMPOINT];
        top_bound = new Point[NUMPOINT];
        bottom_bound = new Point[NUMPOINT];

        // Initiate each point
        for(int i = 0; i < NUMPOINT; i++){
            left_bound[i] = new Point();
            right_bound[i] = new Point();
            top_bound[i] = new Point();
            bottom_bound[i] = new Point();
        }
    }

    /**
     * Copies references one by one; a longer input throws ArrayIndexOutOfBoundsException, and a
     * shorter one, e.g. 3 points into 5 slots, leaves slots 3 and 4 unchanged.
     */
    public void setLeft_Bound(Point[] pp){
        for(int i = 0; i < pp.length; i++){
            left_bound[i] = pp[i];
        }
    }

    public void setRight_Bound(Point[] pp){
        for(int i = 0; i < pp.length; i++) {
            right_bound[i] = pp[i];
        }
    }

    public void setTop_Bound(Point[] pp){
        for(int i = 0; i < pp.length; i++) {
            top_bound[i] = pp[i];
        }
    }

    public void setBottom_Bound(Point[] pp){
        for(int i = 0; i < pp.length; i++) {
            bottom_bound[i] = pp[i];
        }
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public Point[] getLeft_Bound(){return this.left_bound;}

    public Point[] getRight_Bound(){return this.right_bound;}

    public Point[] getTop_Bound(){return this.top_bound;}

    public Point[] getBottom_Bound(){return this.bottom_bound;}
}
