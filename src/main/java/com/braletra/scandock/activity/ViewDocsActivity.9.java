package com.braletra.scandock.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.braletra.scandock.R;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.IQData;
import com.braletra.scandock.data.SaveFile;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.drawing.CheckArea;
import com.braletra.scandock.drawing.Rectangle;
import com.braletra.scandock.imageprocessing.AffineTranform;
import com.braletra.scandock.imageprocessing.BoundDocument;
import com.braletra.scandock.imageprocessing.EdgeDetection;
import com.braletra.scandock.imageprocessing.GPUImageFilterTools;
import com.braletra.scandock.imageprocessing.IQColorDetection;
import com.braletra.scandock.imageprocessing.ImageProcessing;
import com.braletra.scandock.imageprocessing.Line;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLuminanceThresholdFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

// Activity that lets the user view and re-enhance scanned documents.
public class ViewDocsActivity extends MainActivity implements
		RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	private JazzyViewPager mJazzy;
	public static List<List<Content>> listGroupContent;

	private Dialog dialog;
	private TextView progressTxt;
	private GPUImage mGPUImage;
	private GPUImageFilter mFilter;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	private int numberPoint;
	private int currentGroup;
	private GroupListView groupListView;
	private int countDoc;

	private LinearLayout layout_options, layout_options_bw;
	
	private ImageButton changeEnhance;
	private int seekValueBright;
	private int seekValueThreshold;
	private int seekValueContrast;
	private IQData iq;
	private GPUImageView viewEditColor;
	private SeekBar mAdjustBrightness;
	private SeekBar mAdjustContrast;
	private SeekBar mAdjustThreshold;

	private int currentEnhanceType;

	private DBAdapter dbAdapter;

	private void processEnhancementMulti() {

		layout_options.setVisibility(View.INVISIBLE);
		layout_options_bw.setVisibility(View.INVISIBLE);

		// Seek bar values are read on the UI thread before the worker thread starts, so every
		// document uses the same settings.
		seekValueContrast = mAdjustContrast.getProgress();
		seekValueBright = mAdjustBrightness.getProgress();
		seekValueThreshold = mAdjustThreshold.getProgress();

		// Frees the preview's image and hides the preview before the batch starts.
		viewEditColor.getGPUImage().deleteImage();
		viewEditColor.setVisibility(View.INVISIBLE);

		dialog = new Dialog(this);
		// Not cancelable, so the user cannot interrupt the batch halfway.
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progressbarcustom2);
		progressTxt = (TextView) dialog.findViewById(R.id.percentTxt);
		dialog.show();

		new Thread() {
			public void run() {

				try {
					
					mGPUImage = new GPUImage(getApplicationContext());
					groupListView = (GroupListView) mJazzy
							.findViewFromObject(currentGroup);
					// The number of documents comes from the pager of the current group.
					// listGroupContent must hold at least that many entries for the group.
					countDoc = groupListView.pager.getAdapter().getCount();
					progressTxt.setText("");
					for (int docIndex = 0; docIndex < countDoc; docIndex++) {

						final Content mContent = listGroupContent.get(
								currentGroup).get(docIndex);
						int content_id = mContent.contentId;
						String fileName = mContent.contentName;

						File cacheFile = new File(getCacheDir() + File.separator + fileName);

						Bitmap OriginalBmp = null;

						// A cached crop is reused if it exists, so detection and warping run only
						// once per file. Each later enhancement starts from the cropped image, not
						// from an earlier enhanced result.
						if (!cacheFile.exists()) {
							
							// Edge detection runs on a copy scaled down by this factor, and the
							// corners are multiplied back by it before the warp. A corner at (100,
							// 150) in the small image becomes (400, 600) in the original.
							int ratioImage = 4;
							
							Bitmap bmpResize = ImageProcessing.resizeInSampleRatio(listGroupContent.get(currentGroup).get(docIndex).contentPath,ratioImage);
							int widthImgResize = bmpResize.getWidth();
							int heightImgResize = bmpResize.getHeight();
							float minArea = CheckArea.CalMinArea(widthImgResize, heightImgResize);

							// Edge detection uses its own GPUImage instance
							GPUImage mGPUImage = new GPUImage(getApplicationContext());
							GPUImageFilter mFilter = new GPUImageSobelEdgeDetection();
							mGPUImage.setFilter(mFilter);
							bmpResize = mGPUImage.getBitmapWithFilterApplied(bmpResize);
							// The Sobel pixels are copied into the buffer before the recycle
							// below. Recycling first would leave nothing to copy.
							ByteBuffer buffer = ByteBuffer.allocate(bmpResize.getByteCount());
							bmpResize.copyPixelsToBuffer(buffer);

							if(!bmpResize.isRecycled()){
								bmpResize.recycle();
							}
							
							Rectangle OutRec;
							EdgeDetection edge = new EdgeDetection();
							
							dbAdapter.open();

							
							float iq_width = 0f;
							if (dbAdapter.queryHasIq(listGroupContent.get(currentGroup).get(docIndex).contentId)) {

								IQData iq = new IQData(dbAdapter.queryIqData(listGroupContent.get(currentGroup).get(docIndex).contentId));

								// The IQ width is divided by the same factor so it matches the
								// scale of the small bitmap the bounds are searched in.
								iq_width = iq.iqWidth / ratioImage;
								
								if(iq.centerY > 0 || iq.centerX > 0){
									// change search area
									int xStart = iq.centerX/ratioImage - (int) (0.5 * iq.iqWidth / ratioImage) - (int) (0.5 * iq.iqHeight / ratioImage);
									int yStart = iq.centerY/ratioImage + (int) (1.5 * iq.iqHeight / ratioImage);
	
									
									OutRec = edge.searchEdgeSingleDoc(buffer,	widthImgResize, heightImgResize, xStart, yStart, minArea);
	
								}
								else{
									// Without a stored IQ centre, the search starts 5 pixels in
									// and at 20% of the height.
									OutRec = edge.searchEdgeSingleDoc(buffer,	widthImgResize, heightImgResize, 5, (int)(0.2 * heightImgResize), minArea);
								}
								
							} else {
								OutRec = edge.searchEdgeSingleDoc(buffer,widthImgResize, heightImgResize, 5, (int)(0.2 * heightImgResize), minArea);

							}
							dbAdapter.close();
							
							Rectangle rectForCheck = new Rectangle();
							
							if (OutRec != null&& OutRec.CheckOutBoundRect(5f, widthImgResize, heightImgResize)) {
								
								BoundDocument outDoc = edge.searchBoundDoc(OutRec, buffer,numberPoint, widthImgResize, heightImgResize, iq_width);
								buffer.clear();

								Line outLineLeft = edge.RegressionwithRefinement(outDoc.getLeft_Bound(), numberPoint);
								Line outLineRight = edge.RegressionwithRefinement(outDoc.getRight_Bound(), numberPoint);
								Line outLineTop = edge.RegressionwithRefinement(outDoc.getTop_Bound(), numberPoint);
								Line outLineBottom = edge.RegressionwithRefinement(outDoc.getBottom_Bound(), numberPoint);
								// Calculate intersection
								rectForCheck.topLeft = edge.Intersection(outLineLeft, outLineTop);
								rectForCheck.topRight = edge.Intersection(outLineRight, outLineTop);
								rectForCheck.bottomLeft = edge.Intersection(outLineLeft, outLineBottom);
								rectForCheck.bottomRight = edge.Intersection(outLineRight, outLineBottom);
								// If the fitted lines do not form a rectangle, or it covers less
								// than minArea, the full frame is used and the original is kept
								// without warping.
								if (  !CheckArea.PointsAsRectangle(rectForCheck) || (rectForCheck.CalAreaRect() < minArea)){
									
									rectForCheck.topLeft = new PointF(0, 0);
									rectForCheck.topRight = new PointF(
											widthImgResize, 0);
									rectForCheck.bottomLeft = new PointF(0,
											heightImgResize);
									rectForCheck.bottomRight = new PointF(
											widthImgResize, heightImgResize);
									OriginalBmp = BitmapFactory.decodeFile(listGroupContent.get(currentGroup).get(docIndex).contentPath);

								} else{
								
									// Change to original size
									PointF[] pp = new PointF[4];
									pp[0] = new PointF(rectForCheck.topLeft.x
											* ratioImage,
											rectForCheck.topLeft.y * ratioImage);
									pp[1] = new PointF(
											rectForCheck.topRight.x * ratioImage,
											rectForCheck.topRight.y * ratioImage);
									pp[2] = new PointF(
											rectForCheck.bottomLeft.x
													* ratioImage,
											rectForCheck.bottomLeft.y
													* ratioImage);
									pp[3] = new PointF(
											rectForCheck.bottomRight.x
													* ratioImage,
											rectForCheck.bottomRight.y
													* ratioImage);
	
									AffineTranform aff = new AffineTranform();
									OriginalBmp = BitmapFactory.decodeFile(listGroupContent.get(currentGroup).get(docIndex).contentPath);
									ByteBuffer bufferOriginal = ByteBuffer.allocate(OriginalBmp.getByteCount());
									OriginalBmp.copyPixelsToBuffer(bufferOriginal);
										
									OriginalBmp = aff.AffineImagewithBilinear(bufferOriginal, OriginalBmp.getWidth(), OriginalBmp.getHeight(), pp, SettingsValue.paperSize, OriginalBmp.getConfig());
								
								}
							} else{
								
								buffer.clear();
								OriginalBmp = BitmapFactory.decodeFile(listGroupContent.get(currentGroup).get(docIndex).contentPath);
								
								rectForCheck.topLeft = new PointF(0, 0);
								rectForCheck.topRight = new PointF(widthImgResize, 0);
								rectForCheck.bottomLeft = new PointF(0,heightImgResize);
								rectForCheck.bottomRight = new PointF(widthImgResize, heightImgResize);
								
							}
	
							
							try {
								File file = new File(getCacheDir().getPath()
										+ File.separator
										+ listGroupContent.get(currentGroup)
												.get(docIndex).contentName);
	
								FileOutputStream fos = new FileOutputStream(file);
								OriginalBmp.compress(Bitmap.CompressFormat.JPEG,
										(int) 99, fos);
								fos.flush();
								fos.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						OriginalBmp = BitmapFactory.decodeFile(cacheFile.getPath());
						
						// The chosen type is written to the database before the image is
						// processed. The codes must match the ones in CheckEnhancement.
						switch (currentEnhanceType) {

						case 1: // Original
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 1);
							dbAdapter.close();
							
							break;

						case 0: // True Color

							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 0);
							dbAdapter.close();
							
							IQColorDetection iqColorDetection = new IQColorDetection();
							OriginalBmp = iqColorDetection
									.ImageWithTrueColorData(iq, OriginalBmp, true);
							
							iqColorDetection.clearBuffer();

							break;

						case 2: // Gray Scale
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 2);
							dbAdapter.close();
							
							mGPUImage.setImage(OriginalBmp);
							mFilter = new GPUImageGrayscaleFilter();
							mGPUImage.setFilter(mFilter);
							OriginalBmp = mGPUImage.getBitmapWithFilterApplied();

							break;

						case 3: // Black n White

							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 3);
							dbAdapter.close();
							
							GPUImageLuminanceThresholdFilter filter = new GPUImageLuminanceThresholdFilter();
							// The threshold seek bar percentage becomes a 0..1 threshold through
							// range().
							filter.setThreshold(range(seekValueThreshold, 0.0f,1.0f));
							mGPUImage.setFilter(filter);
							OriginalBmp = mGPUImage.getBitmapWithFilterApplied(OriginalBmp);

							break;
						
						case 7: // Magic Color
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 7);
							dbAdapter.close();
							
							OriginalBmp = ImageProcessing.MagicColor(ViewDocsActivity.this, OriginalBmp, 4.0f);

							break;
						case 8: // Global Threshold
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 8);
							dbAdapter.close();
							
							OriginalBmp = ImageProcessing.Global_Threshold(ViewDocsActivity.this, OriginalBmp);
							break;
						

						case 9: // Adaptive Threshold
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 9);
							dbAdapter.close();
							
							OriginalBmp = ImageProcessing.Adaptive_Threshold(ViewDocsActivity.this, OriginalBmp);
							break;
						}

						// Types 3, 8 and 9 already give thresholded output, so they skip the
						// contrast and brightness pass. Every other type, Original included, goes
						// through it.
						switch (currentEnhanceType) {
						case 3:
							break;
						case 8:
							break;
						case 9:
							break;
						default:
								List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
								filters.add(new GPUImageContrastFilter(1));
								filters.add(new GPUImageBrightnessFilter(0.0f));

								mFilter = new GPUImageFilterGroup(filters);
								mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
								if (mFilterAdjuster != null)

									mFilterAdjuster.adjust1(
											seekValueContrast,
											seekValueBright + 20);

								mGPUImage.setFilter(mFilter);
								OriginalBmp = mGPUImage
										.getBitmapWithFilterApplied(OriginalBmp);
								break;
						}
						// mGPUImage is shared by every document, so its image is cleared before
						// the next one.
						mGPUImage.deleteImage();

						File outFile = new File(mContent.contentName);
						SaveFile.SaveFile(OriginalBmp, outFile, 99);
	
						OriginalBmp.recycle();
						
						// Sends the index of the finished document as the message what value.
						messageFinishMultiEnhance.sendEmptyMessage(docIndex);

					}

				} catch (final Exception e) {

					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * Maps a 0 to 100 percentage onto start..end. For example, 50 with 0..1 gives 0.5, and 25 with
	 * 0..1 gives 0.25.
	 */
	protected float range(int percentage, float start, float end) {
		return (end - start) * percentage / 100.0f + start;
	}

	
	private Handler messageFinishMultiEnhance;

	/**
	 * Shows the stored enhancement type of a content on the enhancement button
	 * 
	 */
	private void CheckEnhancement(int content_id) {
		if (dbAdapter != null) {

			// The adapter is opened only for this query and closed straight after it, the same
			// pattern used in the batch.
			dbAdapter.open();

			// The codes match the ones stored by processEnhancementMulti. Codes 8 and 9 share the
			// black and white icon, and an unknown code leaves the icon unchanged.
			switch (dbAdapter.queryEnhancement(content_id)) {

			case 0:
				changeEnhance.setImageResource(R.drawable.reedit_color_true);
				break;
			case 1:
				changeEnhance.setImageResource(R.drawable.reedit_color_original);
				break;
			case 2:
				changeEnhance.setImageResource(R.drawable.reedit_color_gray);
				break;
			case 3:
				changeEnhance.setImageResource(R.drawable.reedit_color_bw);
				break;
			case 7:
				changeEnhance.setImageResource(R.drawable.black_enhance_magic);
				break;
			case 8:
				changeEnhance.setImageResource(R.drawable.reedit_color_bw);
				break;
			case 9:
				changeEnhance.setImageResource(R.drawable.reedit_color_bw);
				break;
			}

			dbAdapter.close();
		} else
			Toast.makeText(getApplicationContext(), "No DB", Toast.LENGTH_SHORT)
					.show();
	}

}
