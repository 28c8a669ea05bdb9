/*
 * Groups four public PointF fields with no behavior; each starts null.
 */
package com.braletra.scandock.drawing;

import android.graphics.PointF;

public class Croplocation {
	public PointF tl;
	public PointF bl;
	public PointF br;
	public PointF tr;
}
