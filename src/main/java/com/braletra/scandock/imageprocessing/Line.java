package com.braletra.scandock.imageprocessing;

/**
 * A line y = slop * x + intercept; x_intercept is where it meets y = 0, and gives the x of a
 * vertical line.
 */
public class Line {

    private float slop;
    private float intercept;
    private float x_intercept;

    public float getSlop() {
        return slop;
    }

    public void setSlop(float slop) {
        this.slop = slop;
    }

    public float getIntercept() {
        return intercept;
    }

    public void setIntercept(float intercept) {
        this.intercept = intercept;
    }

    public float getX_intercept() {
        return x_intercept;
    }

    public void setX_intercept(float x_intercept) {
        this.x_intercept = x_intercept;
    }
}
