/*
 * Draws a green outline through the four corners of a Rectangle with 3-pixel anti-aliased strokes,
 * and handles no touches.
 */
package com.braletra.scandock.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DrawRec extends View {
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Rectangle cropRectangle;
	public Boolean drawComplete = false;

	public DrawRec(Context context, Rectangle rec) {
		super(context);
		cropRectangle = rec;
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(3);
		paint.setAntiAlias(true);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawLine(cropRectangle.topLeft.x, cropRectangle.topLeft.y,
				cropRectangle.topRight.x, cropRectangle.topRight.y, paint);
		canvas.drawLine(cropRectangle.topRight.x, cropRectangle.topRight.y,
				cropRectangle.bottomRight.x, cropRectangle.bottomRight.y, paint);
		canvas.drawLine(cropRectangle.bottomRight.x, cropRectangle.bottomRight.y,
				cropRectangle.bottomLeft.x, cropRectangle.bottomLeft.y, paint);
		canvas.drawLine(cropRectangle.bottomLeft.x, cropRectangle.bottomLeft.y,
				cropRectangle.topLeft.x, cropRectangle.topLeft.y, paint);
	}

}
