package com.braletra.scandock.drawing;

import android.graphics.PointF;

import java.util.Locale;

/**
 * Four corner points of a quadrilateral in pixel coordinates, with y growing downward.
 */
public class Rectangle {

	public PointF topLeft;

	public PointF topRight;

	public PointF bottomLeft;

	public PointF bottomRight;

	public PointF size;

	/**
	 * Averages the top and bottom widths and the left and right heights. For example, widths 10
	 * and 12 and heights 20 and 22 give 11 * 21 = 231.
	 */
	public float CalAreaRect() {

		float area = 0;

		float a, b;

		a = 0.5f * ((topRight.x - topLeft.x) + (bottomRight.x - bottomLeft.x));
		b = 0.5f * ((bottomLeft.y - topLeft.y) + (bottomRight.y - topRight.y));

		area = a * b;

		return area;
	}

	public Rectangle() {

		topLeft = new PointF();
		topRight = new PointF();
		bottomLeft = new PointF();
		bottomRight = new PointF();

	}

	/**
	 * Expects at least eight comma-separated floats in the order tl.x, tl.y, tr.x, tr.y, bl.x,
	 * bl.y, br.x, br.y, which is the order toString writes (always with a decimal point).
	 */
	public Rectangle(String serialized) {

		String[] tokens = serialized.split(",");

		topLeft = new PointF(Float.valueOf(tokens[0]),
				Float.valueOf(tokens[1]));

		topRight = new PointF(Float.valueOf(tokens[2]),
				Float.valueOf(tokens[3]));

		bottomLeft = new PointF(Float.valueOf(tokens[4]),
				Float.valueOf(tokens[5]));

		bottomRight = new PointF(Float.valueOf(tokens[6]),
				Float.valueOf(tokens[7]));

	}

	@Override
	public String toString() {

		return String.format(Locale.US, "%f,%f,%f,%f,%f,%f,%f,%f",
				topLeft.x,
				topLeft.y,
				topRight.x,
				topRight.y,
				bottomLeft.x,
				bottomLeft.y,
				bottomRight.x,
				bottomRight.y);
	}

	/**
	 * Returns true only when the corners, grown by neighborhood, lie strictly inside 0..width-1
	 * and 0..height-1. Only topLeft, topRight.x and bottomLeft.y are tested.
	 */
	public Boolean CheckOutBoundRect(float neighborhood, int width, int height) {

		Boolean In = true;
		if ((topLeft.x - neighborhood) > 0 && (topRight.x + neighborhood) < (width - 1) // If x-direction is in Bound
			&& (topLeft.y - neighborhood) > 0 && (bottomLeft.y + neighborhood) < (height - 1) // If y-direction is in Bound
			) {
			In = true;

		} else {

			In = false;

		}

		return In;

	}
}
