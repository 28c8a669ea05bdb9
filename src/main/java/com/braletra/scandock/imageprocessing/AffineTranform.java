/*
 * Warps a four-cornered region of a four-bytes-per-pixel source buffer into an upright bitmap,
 * blending neighbouring source pixels for each output pixel. AffineImagewithBilinear sizes the
 * output from the quad's left and bottom edges, optionally resetting the width to a paper aspect
 * ratio. Affine_matrix then solves, with gauss, an eight-unknown mapping from output coordinates
 * back to the source. Interpolation tasks on a thread pool each map their tile of output pixels
 * through ToRect and write into the rawdata_affine field, which is finally copied into the bitmap.
 * Because that field belongs to the instance, one instance must not run two warps at once.
 */
package com.braletra.scandock.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.braletra.scandock.drawing.Croplocation;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AffineTranform {

	private final int bytesPerPixel = 4;

	/**
	 * Output pixels for the warp in progress. The Interpolation tasks fill it with absolute puts,
	 * each task writing only its own tile, and it is then copied into the returned bitmap.
	 */
	private ByteBuffer rawdata_affine;

	/**
	 * image_point must hold tl, tr, bl and br in that order, and rawdata must hold width*height
	 * pixels of four bytes each, row after row. Afterwards rawdata is cleared with clear(), which
	 * resets its position and limit but does not erase its bytes.
	 */
	public Bitmap AffineImagewithBilinear(ByteBuffer rawdata, int width, int height, PointF[] image_point, String default_paper, Bitmap.Config mConfig) {

		// Crop to rectangle shape
		Croplocation img_locate = new Croplocation();

		img_locate.tl = image_point[0];
		img_locate.tr = image_point[1];
		img_locate.bl = image_point[2];
		img_locate.br = image_point[3];

		int affinewidth, affineheight;

		int bytesPerRowInBuffer_raw = width * bytesPerPixel;

		// Byte offset of the last pixel's first byte. For example, width 4 and height 3 give 2*16
		// + 3*4 = 44 in a 48-byte buffer. The bilinear branch wraps its reads modulo this value.
		int max_pos_in_raw = (height - 1) * bytesPerRowInBuffer_raw + (width - 1) * bytesPerPixel;


		// Output height is the length of the left edge tl→bl and width the length of the bottom
		// edge bl→br, truncated to int. For example, tl (100,100), bl (100,1100) and br (800,1100)
		// give 1000 by 700.
		affineheight = (int) Math.sqrt(Math.pow((img_locate.bl.x - img_locate.tl.x), 2) + Math.pow((img_locate.bl.y - img_locate.tl.y), 2));

		affinewidth = (int) Math.sqrt(Math.pow((img_locate.bl.x - img_locate.br.x), 2) + Math.pow((img_locate.bl.y - img_locate.br.y), 2));

		//set rectangle size to default aspect ratio
		if(default_paper.equals("A4"))
			affinewidth = (int) (affineheight/1.414);
		// Like the A4 check above, a recognised paper name replaces the measured width with height
		// divided by its ratio: a height of 1000 gives 707 for A4, 772 for Letter and 607 for
		// Legal. Any other name keeps the measured width, and a null name throws.
		if(default_paper.equals("Letter"))
			affinewidth = (int) (affineheight/1.294);
		if(default_paper.equals("Legal"))
			affinewidth = (int) (affineheight/1.647);

		// The matrix maps output coordinates, counted from 1, back into the source quad, so each
		// output pixel pulls its colour from the source rather than source pixels being pushed
		// out.
		Transform_Matrix matrix = Affine_matrix(img_locate, affinewidth, affineheight);

		Bitmap rect_img = Bitmap.createBitmap(affinewidth, affineheight, mConfig);

		int rec_width = rect_img.getWidth();

		int rec_height = rect_img.getHeight();

		// ByteBuffer.allocate zero-fills, so a pixel abandoned after an out-of-range read keeps
		// zeros in every byte not yet written.
		rawdata_affine = ByteBuffer.allocate(rec_width * rec_height * bytesPerPixel);

		int bytesPerRowInBuffer_affine = rec_width * bytesPerPixel;



		int xStart, xStop;
		int yStart, yStop;
		xStart = yStart = 0;
		xStop = rec_width;
		yStop = rec_height;

		ExecutorService taskList = Executors.newFixedThreadPool(50);

		int noCores = Runtime.getRuntime().availableProcessors();

		// Work is split by core count: one task for one core, two column halves for two, and eight
		// tiles for any other count, including a reported zero.
		switch (noCores) {
			case 1:
				taskList.execute(
						new Interpolation(xStart, yStart, xStop, yStop, bytesPerRowInBuffer_raw, bytesPerRowInBuffer_affine, max_pos_in_raw, matrix, rawdata));
				break;

			case 2:

				// Running Multi-thread to interpolate each pixels
				taskList.execute(
						new Interpolation(xStart, yStart, xStop / 2, yStop, bytesPerRowInBuffer_raw, bytesPerRowInBuffer_affine, max_pos_in_raw, matrix, rawdata));
				taskList.execute(
						new Interpolation(xStop / 2, yStart, xStop, yStop, bytesPerRowInBuffer_raw, bytesPerRowInBuffer_affine, max_pos_in_raw, matrix, rawdata));
				break;

			// Splits the output into 4 columns by 2 rows. Each task writes only its own tile of
			// rawdata_affine, so no locking is needed.
			default:

				// Running Multi-thread to interpolate each pixels
				taskList.execute(
						new Interpolation(xStart, yStart, xStop / 4, yStop / 2, bytesPerRowInBuffer_raw, bytesPerRowInBuffer_affine, max_pos_in_raw, matrix, rawdata));
				taskList.execute(
						new Interpolation(xStop / 4, yStart, xStop / 2, yStop / 2, bytesPerRowInBuffer_raw, bytesPerRowInBuffer_affine, max_pos_in_raw, matrix, rawdata));
				taskList.execute(
						new Interpolation(xStop / 2, yStart, xStop * 3 / 4, yStop / 2, bytesPerRowInBuffer_raw, bytesPerRowInBuffer_affine, max_pos_in_raw, matrix, rawdata));
				taskList.execute(
						new Interpolation(xStop * 3 / 4, yStart, xStop, yStop / 2, bytesPerRowInBuffer_raw, bytesPerRowInBuffer_affine, max_pos_in_raw, matrix, rawdata));

				taskList.execute(
						new Interpolation(xStart, yStop / 2, xStop / 4, yStop, bytesPerRowInBuffer_raw, bytesPerRowInBuffer_affine, max_pos_in_raw, matrix, rawdata));
				taskList.execute(
						new Interpolation(xStop / 4, yStop / 2, xStop / 2, yStop, bytesPerRowInBuffer_raw, bytesPerRowInBuffer_affine, max_pos_in_raw, matrix, rawdata));
				taskList.execute(
						new Interpolation(xStop / 2, yStop / 2, xStop * 3 / 4, yStop, bytesPerRowInBuffer_raw, bytesPerRowInBuffer_affine, max_pos_in_raw, matrix, rawdata));
				taskList.execute(
						new Interpolation(xStop * 3 / 4, yStop / 2, xStop, yStop, bytesPerRowInBuffer_raw, bytesPerRowInBuffer_affine, max_pos_in_raw, matrix, rawdata));

				break;
		}

		// shutdown stops new submissions so awaitTermination can return once the queued tasks
		// finish. The wait has no practical timeout, and an interruption ends it early, after
		// which the method continues with whatever tiles are done.
		taskList.shutdown();

		try {
			taskList.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}

		// copyPixelsFromBuffer reads from the buffer's current position, so the position is set to
		// the start first.
		rawdata_affine.position(0);
		rect_img.copyPixelsFromBuffer(rawdata_affine);

		//Clear memory
		rawdata.clear();

		return rect_img;
	}

	/**
	 * Applies the projective mapping x' = (a·x + b·y + c)/w and y' = (d·x + e·y + f)/w, where w =
	 * g·x + h·y + k. Given output coordinates, it returns the matching source position, which is
	 * generally fractional.
	 */
	public PointF ToRect(Transform_Matrix A, float x_quad, float y_quad) {

		PointF rect_point = new PointF();

		double w_coordinate = (x_quad * A.g + y_quad * A.h + A.k);



		rect_point.x = (float) ((x_quad * A.a + y_quad * A.b + A.c) / w_coordinate);
		rect_point.y = (float) ((x_quad * A.d + y_quad * A.e + A.f) / w_coordinate);

		return rect_point;

	}


	/**
	 * Builds an 8×8 system, with k fixed at 1, that sends (1,1), (cropwidth,1),
	 * (cropwidth,cropheight) and (1,cropheight) to tl, tr, br and bl. Each pair (u,v)→(x,y) gives
	 * two rows: a·u + b·v + c − x·g·u − x·h·v = x, and the same with d, e and f for y. With g and
	 * h free, the result is a full perspective mapping, not only an affine one.
	 */
	public Transform_Matrix Affine_matrix(Croplocation locate, double cropwidth, double cropheight) {

		PointF[] original_rect = new PointF[4];
		PointF[] selected_rect = new PointF[4];

		original_rect[0] = locate.tl;
		original_rect[1] = locate.tr;
		original_rect[2] = locate.br;
		original_rect[3] = locate.bl;

		// Target corners start at 1 because Interpolation samples output pixel (i, j) at (i+1,
		// j+1), so pixel (0,0) lands exactly on tl.
		selected_rect[0] = new PointF(1f, 1f);
		selected_rect[1] = new PointF((float) cropwidth, 1f);
		selected_rect[2] = new PointF((float) cropwidth, (float) cropheight);
		selected_rect[3] = new PointF(1f, (float) cropheight);

		// Row-major 8×8 coefficients; the unknowns are ordered a, b, c, d, e, f, g, h.
		double a[] =
				{
						selected_rect[0].x, selected_rect[0].y, 1, 0, 0, 0, -original_rect[0].x * selected_rect[0].x, -original_rect[0].x * selected_rect[0].y,
						0, 0, 0, selected_rect[0].x, selected_rect[0].y, 1, -original_rect[0].y * selected_rect[0].x, -original_rect[0].y * selected_rect[0].y,
						selected_rect[1].x, selected_rect[1].y, 1, 0, 0, 0, -original_rect[1].x * selected_rect[1].x, -original_rect[1].x * selected_rect[1].y,
						0, 0, 0, selected_rect[1].x, selected_rect[1].y, 1, -original_rect[1].y * selected_rect[1].x, -original_rect[1].y * selected_rect[1].y,
						selected_rect[2].x, selected_rect[2].y, 1, 0, 0, 0, -original_rect[2].x * selected_rect[2].x, -original_rect[2].x * selected_rect[2].y,
						0, 0, 0, selected_rect[2].x, selected_rect[2].y, 1, -original_rect[2].y * selected_rect[2].x, -original_rect[2].y * selected_rect[2].y,
						selected_rect[3].x, selected_rect[3].y, 1, 0, 0, 0, -original_rect[3].x * selected_rect[3].x, -original_rect[3].x * selected_rect[3].y,
						0, 0, 0, selected_rect[3].x, selected_rect[3].y, 1, -original_rect[3].y * selected_rect[3].x, -original_rect[3].y * selected_rect[3].y,
				};

		double b[] = {locate.tl.x, locate.tl.y, locate.tr.x, locate.tr.y, locate.br.x, locate.br.y, locate.bl.x, locate.bl.y};

		// gauss overwrites both a and b, and outb is b itself, now holding the solution.
		double[] outb = gauss(8, a, b); // Use Gauss elimination to solve eight linear equations

		Transform_Matrix RectToQuad = new Transform_Matrix(outb[0], outb[1], outb[2], outb[3], outb[4], outb[5], outb[6], outb[7], 1);

		return RectToQuad;

	}


	/**
	 * Coefficients of a 3×3 matrix read row by row as (a b c / d e f / g h k), which is the order
	 * the constructor takes them.
	 */
	public class Transform_Matrix {
		public double a;
		public double d;
		public double g;
		public double b;
		public double e;
		public double h;
		public double c;
		public double f;
		public double k;

		public Transform_Matrix(double aa, double bb, double cc,
								double dd, double ee, double ff,
								double gg, double hh, double kk) {

			a = aa;
			b = bb;
			c = cc;
			d = dd;
			e = ee;
			f = ff;
			g = gg;
			h = hh;
			k = kk;
		}
	}

	/**
	 * Whole-number corners of the one-pixel cell around a sampled source position. Each
	 * Interpolation task owns one and reuses it for every pixel, so tasks never share it.
	 */
	public class Neigbourhood_points {

		PointF tl, tr, bl, br;

		public Neigbourhood_points() {

			tl = new PointF();
			tr = new PointF();
			bl = new PointF();
			br = new PointF();
		}
	}

	/**
	 * Solves the n×n row-major system Tranform·x = b by Gaussian elimination with partial
	 * pivoting, working in place on both arrays and returning b as the solution.
	 */
	public double[] gauss(int n, double[] Tranform, double[] b) {

		int i, j, k;

		for (i = 0; i < n - 1; i++) {

			// The pivot is the row at or below i with the largest absolute value in column i,
			// which keeps every multiplier at most 1 in size.
			k = i;
			double z = Math.abs(Tranform[n * i + i]);

			for (j = i + 1; j < n; j++) {

				if (Math.abs(Tranform[n * j + i]) > z) {
					k = j;
					z = Math.abs(Tranform[n * j + i]);
				}
			}

			if (k != i) {

				// Only columns from i onward are swapped, because entries left of the diagonal are
				// never read again.
				for (j = i; j < n; j++) {
					double[] out = swap(Tranform[n * i + j], Tranform[n * k + j], z);
					Tranform[n * i + j] = out[0];
					Tranform[n * k + j] = out[1];
					// z receives the swap's third value here, but it is recomputed before it is
					// read again.
					z = out[2];
				}

				double[] out = swap(b[i], b[k], z);
				b[i] = out[0];
				b[k] = out[1];
				z = out[2];
			}

			for (j = i + 1; j < n; j++) {

				// If the pivot is zero, as with collinear corners, this is 0/0 and NaN spreads
				// into the result.
				z = Tranform[n * j + i] / Tranform[n * i + i];

				for (k = i + 1; k < n; k++) {

					// Column i of row j is left as it is rather than set to zero; it is never read
					// again.
					Tranform[n * j + k] = Tranform[n * j + k] - Tranform[n * i + k] * z;
				}

				b[j] -= b[i] * z;
			}
		}

		// Back substitution runs from the last row up, subtracting the unknowns already solved and
		// then dividing by the diagonal.
		for (int l = n - 1; l >= 0; l--) {

			for (j = l + 1; j < n; j++) {
				b[l] -= b[j] * Tranform[n * l + j];
			}

			b[l] /= Tranform[n * l + l];

		}

		return b;
	}

	/**
	 * Returns the two values exchanged as {y, x}, with x again as a third element, which gauss
	 * stores in z.
	 */
	public double[] swap(double x, double y, double z) {

		double[] out = {y, x, x};

		return out;
	}

	/**
	 * Fills one tile of the output, columns xStart to xStop−1 and rows yStart to yStop−1, using
	 * only absolute get and put. The tiles from one call don't overlap, so no two tasks write the
	 * same bytes.
	 */
	public class Interpolation implements Runnable {

		int xStart;
		int xStop;
		int yStart;
		int yStop;
		int bytesPerRow;
		int bytesPerRow_affine;
		Transform_Matrix matrix;
		ByteBuffer buffer;
		Neigbourhood_points nb;
		int max_pos_in_raw;

		public Interpolation(int xStart, int yStart, int xStop, int yStop, int bytesPerRow, int bytesPerRow_affine, int max_pos_in_raw, Transform_Matrix matrix, ByteBuffer rawdata) {

			this.xStart = xStart;
			this.xStop = xStop;
			this.yStart = yStart;
			this.yStop = yStop;
			this.bytesPerRow = bytesPerRow;
			this.bytesPerRow_affine = bytesPerRow_affine;
			this.max_pos_in_raw = max_pos_in_raw;
			this.matrix = matrix;
			this.buffer = rawdata;
			this.nb = new Neigbourhood_points();

		}

		@Override
		public void run() {

			for (int i = xStart; i < xStop; i++) {

				for (int j = yStart; j < yStop; j++) {

					try {

						int pos_affined = bytesPerRow_affine * j + i * bytesPerPixel;

						// Output pixel (i, j) is sampled at (i+1, j+1) to match the 1-based
						// corners in Affine_matrix.
						PointF point_inrec = ToRect(matrix, i + 1, j + 1);

						// The floor and ceiling of the source position bound a one-pixel cell.
						// When a coordinate is a whole number both are equal, and that equality
						// selects one of the branches below.
						nb.tl.x = FastMath.fastFloor(point_inrec.x);
						nb.tl.y = FastMath.fastFloor(point_inrec.y);

						// Only the top row is clamped. Other negative indices make a read fail,
						// and the catch skips the pixel.
						if (nb.tl.y < 0)
							nb.tl.y = 0;

						nb.tr.x = FastMath.fastCeil(point_inrec.x);
						nb.tr.y = nb.tl.y;

						nb.bl.x = nb.tl.x;
						nb.bl.y = FastMath.fastCeil(point_inrec.y);

						nb.br.x = nb.tr.x;
						nb.br.y = nb.bl.y;

						// Both coordinates fractional gives a bilinear blend. For example, point
						// (10.25, 20.5) gives cell (10,20)-(11,21) with weights tl 0.375, tr
						// 0.125, bl 0.375 and br 0.125, which sum to 1.
						if (nb.tl.x != nb.br.x && nb.tl.y != nb.br.y) {

							// Offsets are taken modulo max_pos_in_raw, so an offset at or past the
							// last pixel wraps toward the start of the buffer. Most negative
							// offsets stay negative and throw.
							int bl_pos = (bytesPerRow * (int) nb.bl.y + (int) nb.bl.x * bytesPerPixel) % max_pos_in_raw;
							int br_pos = (bytesPerRow * (int) nb.br.y + (int) nb.br.x * bytesPerPixel) % max_pos_in_raw;
							int tl_pos = (bytesPerRow * (int) nb.tl.y + (int) nb.tl.x * bytesPerPixel) % max_pos_in_raw;
							int tr_pos = (bytesPerRow * (int) nb.tr.y + (int) nb.tr.x * bytesPerPixel) % max_pos_in_raw;


							float fact_tl = (nb.br.x - point_inrec.x) * (nb.br.y - point_inrec.y);
							float fact_tr = (point_inrec.x - nb.tl.x) * (nb.br.y - point_inrec.y);
							float fact_bl = (nb.br.x - point_inrec.x) * (point_inrec.y - nb.tl.y);
							float fact_br = (point_inrec.x - nb.tl.x) * (point_inrec.y - nb.tl.y);

							// For a cell inside the image the weights sum to 1, so the blend stays
							// within 0..255. The byte cast keeps the low eight bits, so 200 is
							// stored as the bit pattern of 200.
							byte red = (byte) ((((buffer.get(bl_pos) & 0xFF) * fact_bl) + ((buffer.get(br_pos) & 0xFF) * fact_br) + ((buffer.get(tr_pos) & 0xFF) * fact_tr) + ((buffer.get(tl_pos) & 0xFF) * fact_tl)));
							byte green = (byte) ((((buffer.get(bl_pos + 1) & 0xFF) * fact_bl) + ((buffer.get(br_pos + 1) & 0xFF) * fact_br) + ((buffer.get(tr_pos + 1) & 0xFF) * fact_tr) + ((buffer.get(tl_pos + 1) & 0xFF) * fact_tl)));
							byte blue = (byte) ((((buffer.get(bl_pos + 2) & 0xFF) * fact_bl) + ((buffer.get(br_pos + 2) & 0xFF) * fact_br) + ((buffer.get(tr_pos + 2) & 0xFF) * fact_tr) + ((buffer.get(tl_pos + 2) & 0xFF) * fact_tl)));

							rawdata_affine.put(pos_affined, red);
							rawdata_affine.put(pos_affined + 1, green);
							rawdata_affine.put(pos_affined + 2, blue);
							rawdata_affine.put(pos_affined + 3, (byte) 255);

						} else if (nb.tl.x == nb.br.x && nb.tl.y == nb.br.y) {

							int bl_pos = bytesPerRow * (int) nb.bl.y + (int) nb.bl.x * bytesPerPixel;

							rawdata_affine.put(pos_affined, (byte) (buffer.get(bl_pos) & 0xFF));
							rawdata_affine.put(pos_affined + 1, (byte) (buffer.get(bl_pos + 1) & 0xFF));
							rawdata_affine.put(pos_affined + 2, (byte) (buffer.get(bl_pos + 2) & 0xFF));
							rawdata_affine.put(pos_affined + 3, (byte) 255);

						} else if (nb.tl.x == nb.br.x) {

							// Only x is whole, so the pixels above and below are blended by
							// vertical distance. For example, y 20.25 gives 0.75 of row 20 and
							// 0.25 of row 21.
							int bl_pos = bytesPerRow * (int) nb.bl.y + (int) nb.bl.x * bytesPerPixel;
							int tl_pos = bytesPerRow * (int) nb.tl.y + (int) nb.tl.x * bytesPerPixel;

							float fact_bl = (point_inrec.y - nb.tl.y) / (nb.bl.y - nb.tl.y);
							float fact_tl = (nb.bl.y - point_inrec.y) / (nb.bl.y - nb.tl.y);

							rawdata_affine.put(pos_affined, (byte) ((buffer.get(bl_pos) & 0xFF) * fact_bl + (buffer.get(tl_pos) & 0xFF) * fact_tl));
							rawdata_affine.put(pos_affined + 1, (byte) ((buffer.get(bl_pos + 1) & 0xFF) * fact_bl + (buffer.get(tl_pos + 1) & 0xFF) * fact_tl));
							rawdata_affine.put(pos_affined + 2, (byte) ((buffer.get(bl_pos + 2) & 0xFF) * fact_bl + (buffer.get(tl_pos + 2) & 0xFF) * fact_tl));
							rawdata_affine.put(pos_affined + 3, (byte) 255);

						} else {

							// Only y is whole, so the left and right neighbours are blended by
							// horizontal distance in the same way.
							int bl_pos = bytesPerRow * (int) nb.bl.y + (int) nb.bl.x * bytesPerPixel;
							int br_pos = bytesPerRow * (int) nb.br.y + (int) nb.br.x * bytesPerPixel;

							float fact_bl = (nb.br.x - point_inrec.x) / (nb.br.x - nb.bl.x);
							float fact_br = (point_inrec.x - nb.bl.x) / (nb.br.x - nb.bl.x);

							rawdata_affine.put(pos_affined, (byte) ((buffer.get(bl_pos) & 0xFF) * fact_bl + (buffer.get(br_pos) & 0xFF) * fact_br));
							rawdata_affine.put(pos_affined + 1, (byte) ((buffer.get(bl_pos + 1) & 0xFF) * fact_bl + (buffer.get(br_pos + 1) & 0xFF) * fact_br));
							rawdata_affine.put(pos_affined + 2, (byte) ((buffer.get(bl_pos + 2) & 0xFF) * fact_bl + (buffer.get(br_pos + 2) & 0xFF) * fact_br));
							rawdata_affine.put(pos_affined + 3, (byte) 255);

						}

					} catch (IndexOutOfBoundsException e) {

						// An out-of-range read ends only this pixel. Bytes already put stay, the
						// rest keep their zero fill, and the loop moves to the next pixel.
						e.printStackTrace();

					}
				}
			}
		}
	}
}
