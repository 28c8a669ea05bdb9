/*
 * Draws a four-corner crop outline over an image and, when enabled, lets one finger drag its
 * corners inside the image's on-screen bounds. The constructor computes those bounds from the
 * frame and image sizes through loadView. handleTouch then picks the corner nearest the touch-down
 * and moves it by each move step, writing straight into the shared Rectangle. onDraw reads the
 * same Rectangle on every frame: it colours the outline blue or red depending on whether every
 * corner angle is near a right angle, records the red case in StopProcess, shades everything
 * outside the quadrilateral and overlays a dashed quarter grid. It then invalidates itself, so
 * drawing repeats continuously.
 */
package com.braletra.scandock.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.braletra.scandock.imageprocessing.FastMath;

import java.util.Arrays;

public class DrawForCrop extends View {
	/**
	 * Values held in currentTouch: NONE when no corner is grabbed, otherwise the index of the
	 * dragged corner. handleTouch maps CalClosePoint's results 1 to 4 onto 0 to 3.
	 */
	private final int NONE = -1;
	private final int TOUCH_TOP_LEFT = 0;
	private final int TOUCH_TOP_RIGHT = 1;
	private final int TOUCH_BOT_LEFT = 2;
	private final int TOUCH_BOT_RIGHT = 3;
	/**
	 * paint draws the outline edges, circle the translucent marker around the grabbed corner, plus
	 * the cross at each corner and Rec the shade outside the quadrilateral; onDraw overwrites
	 * their colours on every frame.
	 */
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint plus = new Paint();
	Paint Rec = new Paint();

	/**
	 * Bounds of the displayed image in view coordinates, set by loadView and copied into areaMax;
	 * a dragged corner must stay inside them.
	 */
	float X_MAX;
	float X_MIN;

	float Y_MAX;
	float Y_MIN;

	RectF areaMax;
	public Rectangle cropRectangle;
	/**
	 * When true, onDraw sets every paint's alpha to 0, so the view keeps drawing but nothing
	 * shows.
	 */
	public Boolean hiddenView = false;
	int currentTouch = NONE;
	/**
	 * Set true by onDraw when the quadrilateral fails PointsAsRectangle while visible, and false
	 * when it passes; while hidden and failing it keeps its previous value.
	 */
	public Boolean StopProcess = false;

	/**
	 * Becomes true on the first touch-down and is not reset anywhere in this class.
	 */
	public Boolean StateFirstTouch = false;

	float strokeWidth = 3.0f;
	/**
	 * Half the arm length, in pixels, of the cross drawn on each corner.
	 */
	final int length = 15;
	/**
	 * Position of the dragging pointer at the last handled event, and that pointer's id; each move
	 * step is measured from here.
	 */
	int lastX = 0;
	int lastY = 0;
	int lastPointerId = 0;

	DashPathEffect dashPath;
	Paint dashPaint;

	/**
	 * rec is kept by reference, so corner drags change the caller's Rectangle directly.
	 */
	public DrawForCrop(Context context, Rectangle rec, int wFrame,
					   int hFrame, int topFrame, int leftFrame, int w, int h, int typeTrace) {
		super(context);
		StateFirstTouch = false;
		cropRectangle = rec;
		circle.setColor(Color.GREEN);
		circle.setAlpha(50);
		plus.setColor(Color.GREEN);
		paint.setStrokeWidth(strokeWidth);
		paint.setAntiAlias(true);
		plus.setStrokeWidth(strokeWidth);
		Rec.setColor(Color.BLACK);
		Rec.setAlpha(127);
		Rec.setStyle(Style.FILL);

		dashPath = new DashPathEffect(new float[]{5, 5}, 1);
		dashPaint = new Paint();
		dashPaint.setAntiAlias(true);
		dashPaint.setPathEffect(dashPath);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(3);
		loadView(wFrame, hFrame, topFrame, leftFrame, w, h);
		// Built after loadView because it reads the bounds loadView sets; before that call they
		// are all 0.
		areaMax = new RectF(X_MIN, Y_MIN, X_MAX, Y_MAX);
		// Corners can only be dragged when typeTrace is 0
		if (typeTrace == 0) {
			this.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true consumes the down event, which the view needs in order to
					// receive the following move and up events.
					handleTouch(event);
					return true;
				}
			});
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Sleeping 10 ms on every draw, together with the invalidate at the end, throttles the
		// continuous redraw loop.
		SystemClock.sleep(10);
		// A valid shape draws the outline and grid blue and an invalid one draws them red; the
		// crosses, corner circle and shade keep the same colours either way.
		if (PointsAsRectangle(cropRectangle)) {
			if (hiddenView) {
				paint.setARGB(0, 0, 0, 0);
				plus.setARGB(0, 0, 0, 0);
				circle.setARGB(0, 0, 0, 0);
				dashPaint.setARGB(0, 0, 0, 255);
				Rec.setARGB(0, 0, 0, 0);
			} else {
				paint.setARGB(255, 0, 0, 255);
				plus.setARGB(255, 0, 255, 0);
				circle.setARGB(50, 0, 255, 0);
				dashPaint.setARGB(255, 0, 0, 255);
				Rec.setARGB(100, 0, 0, 0);
			}
			StopProcess = false;
		} else {
			if (hiddenView) {
				paint.setARGB(0, 0, 0, 0);
				plus.setARGB(0, 0, 0, 0);
				circle.setARGB(0, 0, 0, 0);
				dashPaint.setARGB(0, 255, 0, 0);
				Rec.setARGB(0, 0, 0, 0);
			} else {
				paint.setARGB(255, 255, 0, 0);
				plus.setARGB(255, 0, 255, 0);
				circle.setARGB(50, 0, 255, 0);
				dashPaint.setARGB(255, 255, 0, 0);
				Rec.setARGB(100, 0, 0, 0);
				StopProcess = true;
			}
		}
		// The translucent circle of radius 40 marks only the corner being dragged; with NONE no
		// circle is drawn.
		switch (currentTouch) {
			case TOUCH_TOP_LEFT: {
				canvas.drawCircle(cropRectangle.topLeft.x, cropRectangle.topLeft.y, 40, circle);
				break;
			}
			case TOUCH_TOP_RIGHT: {
				canvas.drawCircle(cropRectangle.topRight.x, cropRectangle.topRight.y, 40, circle);
				break;
			}
			case TOUCH_BOT_LEFT: {
				canvas.drawCircle(cropRectangle.bottomLeft.x, cropRectangle.bottomLeft.y, 40, circle);
				break;
			}
			case TOUCH_BOT_RIGHT: {
				canvas.drawCircle(cropRectangle.bottomRight.x, cropRectangle.bottomRight.y, 40, circle);
				break;
			}
			default:
				break;
		}

		// Edges are drawn top, right, bottom, left between the named corners, so a corner dragged
		// across another makes the edges cross.
		canvas.drawLine(cropRectangle.topLeft.x, cropRectangle.topLeft.y,
				cropRectangle.topRight.x, cropRectangle.topRight.y, paint);

		canvas.drawLine(cropRectangle.topRight.x, cropRectangle.topRight.y,
				cropRectangle.bottomRight.x, cropRectangle.bottomRight.y, paint);

		canvas.drawLine(cropRectangle.bottomRight.x, cropRectangle.bottomRight.y,
				cropRectangle.bottomLeft.x, cropRectangle.bottomLeft.y, paint);

		canvas.drawLine(cropRectangle.bottomLeft.x, cropRectangle.bottomLeft.y,
				cropRectangle.topLeft.x, cropRectangle.topLeft.y, paint);

		// Each corner gets a cross whose arms reach length pixels to each side, drawn with plus.
		canvas.drawLine(cropRectangle.topLeft.x - length, cropRectangle.topLeft.y,
				cropRectangle.topLeft.x + length, cropRectangle.topLeft.y, plus);

		canvas.drawLine(cropRectangle.topLeft.x, cropRectangle.topLeft.y - length,
				cropRectangle.topLeft.x, cropRectangle.topLeft.y + length, plus);

		canvas.drawLine(cropRectangle.topRight.x - length, cropRectangle.topRight.y,
				cropRectangle.topRight.x + length, cropRectangle.topRight.y, plus);

		canvas.drawLine(cropRectangle.topRight.x, cropRectangle.topRight.y - length,
				cropRectangle.topRight.x, cropRectangle.topRight.y + length, plus);

		canvas.drawLine(cropRectangle.bottomLeft.x - length,
				cropRectangle.bottomLeft.y, cropRectangle.bottomLeft.x + length,
				cropRectangle.bottomLeft.y, plus);

		canvas.drawLine(cropRectangle.bottomLeft.x, cropRectangle.bottomLeft.y
				- length, cropRectangle.bottomLeft.x, cropRectangle.bottomLeft.y
				+ length, plus);

		canvas.drawLine(cropRectangle.bottomRight.x - length,
				cropRectangle.bottomRight.y, cropRectangle.bottomRight.x + length,
				cropRectangle.bottomRight.y, plus);

		canvas.drawLine(cropRectangle.bottomRight.x, cropRectangle.bottomRight.y
						- length, cropRectangle.bottomRight.x, cropRectangle.bottomRight.y
						+ length,
				plus);

		// topRectangle covers everything above the polyline from the left-edge midpoint through
		// top-left and top-right to the right-edge midpoint, extended to both canvas sides.
		// bottomRectangle mirrors it below, so together they shade the canvas except the
		// quadrilateral. Example: corners (100,100), (300,100), (100,500) and (300,500) split at y
		// 300. The top shape then reaches down to that line outside x 100 to 300, and only down to
		// y 100 inside that range.
		Path topRectangle = new Path();
		topRectangle.setFillType(FillType.EVEN_ODD);

		topRectangle
				.moveTo(
						0,
						FastMath.fastRound(cropRectangle.bottomLeft.y
								+ cropRectangle.topLeft.y) / 2);

		topRectangle.lineTo(
				FastMath.fastRound(cropRectangle.topLeft.x
						+ cropRectangle.bottomLeft.x) / 2,
				FastMath.fastRound(cropRectangle.bottomLeft.y
						+ cropRectangle.topLeft.y) / 2);

		topRectangle.lineTo(FastMath.fastRound(cropRectangle.topLeft.x),
				FastMath.fastRound(cropRectangle.topLeft.y));

		topRectangle.lineTo(FastMath.fastRound(cropRectangle.topRight.x),
				FastMath.fastRound(cropRectangle.topRight.y));

		topRectangle.lineTo(
				FastMath.fastRound(cropRectangle.topRight.x
						+ cropRectangle.bottomRight.x) / 2,
				FastMath.fastRound(cropRectangle.bottomRight.y
						+ cropRectangle.topRight.y) / 2);

		// From here the path runs out to the right canvas edge, up to the top canvas corners and
		// back to its start, closing the shape.
		topRectangle.lineTo(canvas.getWidth(),
				FastMath.fastRound(cropRectangle.bottomRight.y
						+ cropRectangle.topRight.y) / 2);

		topRectangle.lineTo(canvas.getWidth(), 0);

		topRectangle.lineTo(0, 0);

		topRectangle
				.lineTo(
						0,
						FastMath.fastRound(cropRectangle.bottomLeft.y
								+ cropRectangle.topLeft.y) / 2);

		Path bottomRectangle = new Path();
		bottomRectangle.setFillType(FillType.EVEN_ODD);

		bottomRectangle
				.moveTo(
						0,
						FastMath.fastRound(cropRectangle.bottomLeft.y
								+ cropRectangle.topLeft.y) / 2);

		bottomRectangle.lineTo(
				FastMath.fastRound(cropRectangle.topLeft.x
						+ cropRectangle.bottomLeft.x) / 2,
				FastMath.fastRound(cropRectangle.bottomLeft.y
						+ cropRectangle.topLeft.y) / 2);

		bottomRectangle.lineTo(FastMath.fastRound(cropRectangle.bottomLeft.x),
				FastMath.fastRound(cropRectangle.bottomLeft.y));

		bottomRectangle.lineTo(FastMath.fastRound(cropRectangle.bottomRight.x),
				FastMath.fastRound(cropRectangle.bottomRight.y));

		bottomRectangle.lineTo(
				FastMath.fastRound(cropRectangle.topRight.x
						+ cropRectangle.bottomRight.x) / 2,
				FastMath.fastRound(cropRectangle.bottomRight.y
						+ cropRectangle.topRight.y) / 2);

		bottomRectangle.lineTo(canvas.getWidth(),
				FastMath.fastRound(cropRectangle.bottomRight.y
						+ cropRectangle.topRight.y) / 2);

		// The bottom shape closes along the bottom canvas corners instead of the top ones.
		bottomRectangle.lineTo(canvas.getWidth(), canvas.getHeight());

		bottomRectangle.lineTo(0, canvas.getHeight());

		bottomRectangle
				.lineTo(
						0,
						FastMath.fastRound(cropRectangle.bottomLeft.y
								+ cropRectangle.topLeft.y) / 2);

		canvas.drawPath(topRectangle, Rec);
		canvas.drawPath(bottomRectangle, Rec);


		// Dashed grid: three lines join the points at one quarter, one half and three quarters
		// along the top edge to the matching points on the bottom edge, and three more do the same
		// between the left and right edges. Example: topLeft (0,0) and topRight (400,0) give top
		// points at x 200, 100 and 300, in drawing order.
		Path linePath = new Path();
		linePath.setFillType(FillType.EVEN_ODD);

		// Grid lines from the top edge to the bottom edge
		linePath.moveTo
				(
						(cropRectangle.topRight.x + cropRectangle.topLeft.x) / 2,
						(cropRectangle.topLeft.y + cropRectangle.topRight.y) / 2
				);

		linePath.lineTo
				(
						(cropRectangle.bottomRight.x + cropRectangle.bottomLeft.x) / 2,
						(cropRectangle.bottomLeft.y + cropRectangle.bottomRight.y) / 2
				);

		// (other + 3 * near) / 4 is the point one quarter of the way from the near corner toward
		// the other one.
		linePath.moveTo
				(
						(cropRectangle.topRight.x + (3 * cropRectangle.topLeft.x)) / 4,
						((3 * cropRectangle.topLeft.y) + cropRectangle.topRight.y) / 4

				);

		linePath.lineTo
				(
						(cropRectangle.bottomRight.x + (3 * cropRectangle.bottomLeft.x)) / 4,
						((3 * cropRectangle.bottomLeft.y) + cropRectangle.bottomRight.y) / 4
				);

		linePath.moveTo
				(
						((3 * cropRectangle.topRight.x) + cropRectangle.topLeft.x) / 4,
						(cropRectangle.topLeft.y + (3 * cropRectangle.topRight.y)) / 4
				);

		linePath.lineTo
				(
						((3 * cropRectangle.bottomRight.x) + cropRectangle.bottomLeft.x) / 4,
						(cropRectangle.bottomLeft.y + (3 * cropRectangle.bottomRight.y)) / 4
				);



		// Grid lines from the left edge to the right edge
		linePath.moveTo
				(
						(cropRectangle.topLeft.x + cropRectangle.bottomLeft.x) / 2,
						(cropRectangle.bottomLeft.y + cropRectangle.topLeft.y) / 2
				);

		linePath.lineTo
				(
						(cropRectangle.topRight.x + cropRectangle.bottomRight.x) / 2,
						(cropRectangle.bottomRight.y + cropRectangle.topRight.y) / 2
				);

		linePath.moveTo
				(
						(cropRectangle.topLeft.x + (3 * cropRectangle.bottomLeft.x)) / 4,
						((3 * cropRectangle.bottomLeft.y) + cropRectangle.topLeft.y) / 4
				);

		linePath.lineTo
				(
						(cropRectangle.topRight.x + (3 * cropRectangle.bottomRight.x)) / 4,
						((3 * cropRectangle.bottomRight.y) + cropRectangle.topRight.y) / 4

				);

		linePath.moveTo
				(
						((3 * cropRectangle.topLeft.x) + cropRectangle.bottomLeft.x) / 4,
						(cropRectangle.bottomLeft.y + (3 * cropRectangle.topLeft.y)) / 4
				);

		linePath.lineTo
				(
						((3 * cropRectangle.topRight.x) + cropRectangle.bottomRight.x) / 4,
						(cropRectangle.bottomRight.y + (3 * cropRectangle.topRight.y)) / 4
				);

		canvas.drawPath(linePath, dashPaint);

		// Requests another draw immediately, so the view redraws continuously and shows corner
		// moves without the touch code invalidating.
		invalidate();
	}

	// Every corner angle has to lie between 70 and 110 degrees
	public Boolean PointsAsRectangle(Rectangle rec) {
		Boolean normal_rectangle = true;
		// Lengths of the four sides and the two diagonals, each the square root of the summed
		// squared coordinate differences.
		float left = (float) Math.pow((rec.topLeft.x - rec.bottomLeft.x) * (rec.topLeft.x - rec.bottomLeft.x) + (rec.topLeft.y - rec.bottomLeft.y) * (rec.topLeft.y - rec.bottomLeft.y), 0.5);
		float right = (float) Math.pow((rec.topRight.x - rec.bottomRight.x) * (rec.topRight.x - rec.bottomRight.x) + (rec.topRight.y - rec.bottomRight.y) * (rec.topRight.y - rec.bottomRight.y), 0.5);
		float top = (float) Math.pow((rec.topRight.x - rec.topLeft.x) * (rec.topRight.x - rec.topLeft.x) + (rec.topRight.y - rec.topLeft.y) * (rec.topRight.y - rec.topLeft.y), 0.5);
		float bottom = (float) Math.pow((rec.bottomRight.x - rec.bottomLeft.x) * (rec.bottomRight.x - rec.bottomLeft.x) + (rec.bottomRight.y - rec.bottomLeft.y) * (rec.bottomRight.y - rec.bottomLeft.y), 0.5);
		float dtlbr = (float) Math.pow((rec.topLeft.x - rec.bottomRight.x) * (rec.topLeft.x - rec.bottomRight.x) + (rec.topLeft.y - rec.bottomRight.y) * (rec.topLeft.y - rec.bottomRight.y), 0.5);
		float dtrbl = (float) Math.pow((rec.topRight.x - rec.bottomLeft.x) * (rec.topRight.x - rec.bottomLeft.x) + (rec.topRight.y - rec.bottomLeft.y) * (rec.topRight.y - rec.bottomLeft.y), 0.5);

		float tl_angle, tr_angle, bl_angle, br_angle;
		// Law of cosines: the angle at a corner comes from its two sides and the diagonal opposite
		// it, here the top-right to bottom-left diagonal for the top-left corner, and radians
		// become degrees using 3.14. Example: a 100 by 100 square has a diagonal of about 141.42,
		// so the argument is (20000 - 10000 - 10000) / -20000 = 0 and the angle is about 90.
		tl_angle = (float) ((Math.acos((dtrbl * dtrbl - top * top - left * left) / (-2 * top * left))) * 180 / 3.14);
		tr_angle = (float) ((Math.acos((dtlbr * dtlbr - top * top - right * right) / (-2 * top * right))) * 180 / 3.14);
		bl_angle = (float) ((Math.acos((dtlbr * dtlbr - bottom * bottom - left * left) / (-2 * bottom * left))) * 180 / 3.14);
		br_angle = (float) ((Math.acos((dtrbl * dtrbl - bottom * bottom - right * right) / (-2 * bottom * right))) * 180 / 3.14);
		// If two corners coincide, a side length is 0 and the acos argument is not finite. The
		// angle then becomes NaN, which fails both comparisons, so NaN is rejected on its own.
		if (tl_angle < 70 || tl_angle > 110 || Float.isNaN(tl_angle)) {
			normal_rectangle = false;
		}
		if (tr_angle < 70 || tr_angle > 110 || Float.isNaN(tr_angle)) {
			normal_rectangle = false;
		}
		if (bl_angle < 70 || bl_angle > 110 || Float.isNaN(bl_angle)) {
			normal_rectangle = false;
		}
		if (br_angle < 70 || br_angle > 110 || Float.isNaN(br_angle)) {
			normal_rectangle = false;
		}
		return normal_rectangle;
	}

	/**
	 * True when (x, y) lies inside the image bounds; RectF.contains counts the left and top edges
	 * as inside and the right and bottom edges as outside.
	 */
	public Boolean CheckAdge(float x, float y) {
		if (areaMax.contains(x, y)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The image is centred in the frame, so each gap is half the size difference, computed in
	 * integer arithmetic before becoming a float. Example: frame width 1080 at left 0 with image
	 * width 900 gives a gap of 90, so X_MIN is 90 and X_MAX is 990; a difference of 181 would also
	 * give 90.
	 */
	public void loadView(int wFrame, int hFrame, int topFrame, int leftFrame, int wImg, int hImg) {
		float grapX = (wFrame - wImg) / 2;
		float grapY = (hFrame - hImg) / 2;
		X_MAX = wFrame + leftFrame - grapX;
		X_MIN = leftFrame + grapX;

		Y_MAX = hFrame + topFrame - grapY;
		Y_MIN = topFrame + grapY;
	}

	/**
	 * Accumulates every move step as a translation, with its inverse recomputed after each step.
	 */
	private Matrix mTranslateMatrix = new Matrix();
	private Matrix mTranslateMatrixInverse = new Matrix();

	/**
	 * The action is read once per pointer, so every pointer in the event runs the same branch with
	 * its own coordinates; a move counts only for the pointer that went down.
	 */
	public void handleTouch(MotionEvent m) {
		final int pointerCount = m.getPointerCount();

		int x, y, dx, dy;
		for (int i = 0; i < pointerCount; i++) {
			x = (int) m.getX(i);
			y = (int) m.getY(i);

			final int action = m.getActionMasked();
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					StateFirstTouch = true;
					lastX = x;
					lastY = y;
					lastPointerId = m.getPointerId(i);
					// Any touch grabs whichever corner is nearest, however far away it is; only a
					// result of 0 leaves no corner grabbed.
					switch (CalClosePoint(x, y, cropRectangle)) {
						case 1: {
							currentTouch = TOUCH_TOP_LEFT;
							break;
						}
						case 2: {
							currentTouch = TOUCH_TOP_RIGHT;
							break;
						}
						case 3: {
							currentTouch = TOUCH_BOT_LEFT;
							break;
						}
						case 4: {
							currentTouch = TOUCH_BOT_RIGHT;
							break;
						}
						default:
							currentTouch = NONE;
							break;
					}
				}
				break;
				case MotionEvent.ACTION_UP: {
					// Lifting the finger releases the grabbed corner; if none was grabbed,
					// currentTouch is already NONE.
					switch (currentTouch) {
						case TOUCH_TOP_LEFT:
							currentTouch = NONE;
							break;
						case TOUCH_TOP_RIGHT:
							currentTouch = NONE;
							break;
						case TOUCH_BOT_LEFT:
							currentTouch = NONE;
							break;
						case TOUCH_BOT_RIGHT:
							currentTouch = NONE;
							break;
					}
				}
				break;
				case MotionEvent.ACTION_MOVE: {
					// Only the finger that went down drags the corner; another finger's position
					// would make the step jump by the distance between them.
					if (m.getPointerId(i) != lastPointerId) {
						break;
					}
					// The step is the change since the last handled event, not since touch-down,
					// so the corner moves by the same amount as the finger on each event.
					dx = x - lastX;
					dy = y - lastY;

					switch (currentTouch) {
						case TOUCH_TOP_LEFT: {
							float mPosX, mPosY;
							mPosX = cropRectangle.topLeft.x + dx;
							mPosY = cropRectangle.topLeft.y + dy;
							// A step that would leave the image bounds is dropped, but lastX and
							// lastY still advance, so the corner then trails the finger by that
							// step. Example: a corner at x 985 with X_MAX 990 and a step of 10
							// would reach 995, so it stays at 985.
							if (CheckAdge(mPosX, mPosY)) {
								cropRectangle.topLeft.set(mPosX, mPosY);
							}
							break;
						}
						case TOUCH_TOP_RIGHT: {
							float mPosX, mPosY;
							mPosX = cropRectangle.topRight.x + dx;
							mPosY = cropRectangle.topRight.y + dy;
							if (CheckAdge(mPosX, mPosY)) {
								cropRectangle.topRight.set(mPosX, mPosY);
							}
							break;
						}
						case TOUCH_BOT_LEFT: {
							float mPosX, mPosY;
							mPosX = cropRectangle.bottomLeft.x + dx;
							mPosY = cropRectangle.bottomLeft.y + dy;
							if (CheckAdge(mPosX, mPosY)) {
								cropRectangle.bottomLeft.set(mPosX, mPosY);
							}
							break;
						}
						case TOUCH_BOT_RIGHT: {
							float mPosX, mPosY;
							mPosX = cropRectangle.bottomRight.x + dx;
							mPosY = cropRectangle.bottomRight.y + dy;
							if (CheckAdge(mPosX, mPosY)) {
								cropRectangle.bottomRight.set(mPosX, mPosY);
							}
							break;
						}
					}

					mTranslateMatrix.preTranslate(dx, dy);
					mTranslateMatrix.invert(mTranslateMatrixInverse);

					// Updated even when no corner is grabbed or the step was rejected, so the next
					// step starts from the current finger position.
					lastX = x;
					lastY = y;
				}
				default:
					break;
			}
		}
	}

	public float distanceBetweenPoints(PointF mFirst, PointF mSecond) {
		float deltaX = mSecond.x - mFirst.x;
		float deltaY = mSecond.y - mFirst.y;
		return (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
	}

	/**
	 * Returns 1 to 4 for the nearest of top-left, top-right, bottom-left and bottom-right. Sorting
	 * finds the minimum, and on a tie the earlier corner in that order wins; 0 comes back only if
	 * no distance equals the sorted minimum.
	 */
	public int CalClosePoint(int x, int y, Rectangle rec) {
		float tl = distanceBetweenPoints(
				new PointF(rec.topLeft.x, rec.topLeft.y),
				new PointF(x, y));

		float tr = distanceBetweenPoints(
				new PointF(rec.topRight.x, rec.topRight.y),
				new PointF(x, y));

		float bl = distanceBetweenPoints(
				new PointF(rec.bottomLeft.x, rec.bottomLeft.y),
				new PointF(x, y));

		float br = distanceBetweenPoints(
				new PointF(rec.bottomRight.x, rec.bottomRight.y),
				new PointF(x, y));

		float arrayDis[] = {tl, tr, bl, br};

		Arrays.sort(arrayDis);

		if (arrayDis[0] == tl) {
			return 1;
		} else if (arrayDis[0] == tr) {
			return 2;
		} else if (arrayDis[0] == bl) {
			return 3;
		} else if (arrayDis[0] == br) {
			return 4;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the offset from A to B, that is B minus A on each axis.
	 */
	public Point diffPoint(Point A, Point B) {
		Point res = new Point(B.x - A.x, B.y - A.y);
		return res;
	}


}
