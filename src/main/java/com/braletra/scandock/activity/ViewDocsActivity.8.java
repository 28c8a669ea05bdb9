package com.braletra.scandock.activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.IQData;
import com.braletra.scandock.data.SaveFile;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.imageprocessing.GPUImageFilterTools;
import com.braletra.scandock.imageprocessing.IQColorDetection;
import com.braletra.scandock.imageprocessing.ImageProcessing;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLuminanceThresholdFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class ViewDocsActivity extends MainActivity implements
		RadioGroup.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener{
	
	private GPUImageView viewEditColor;
	private LinearLayout layout_options;
	private LinearLayout layout_options_bw;
	private SeekBar mAdjustContrast;
	private SeekBar mAdjustBrightness;
	private SeekBar mAdjustThreshold;

	private JazzyViewPager mJazzy;
	private GroupListView groupListView;
	private int currentEnhanceType;

	private Handler messageForUpadateListView;
	private IQData iq;
	private int seekValueContrast;
	private int seekValueBright;
	private int seekValueThreshold;
	private GPUImage mGPUImage;
	private GPUImageFilter mFilter;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	private int currentGroup;
	private DBAdapter dbAdapter;

	/**
	 * Runs the chosen enhancement on the current page off the UI thread, stores the enhancement
	 * type for the content, saves the result and then sends message 1 so the list is refreshed.
	 */
	private void processEnhancementSingle(){
		
		layout_options.setVisibility(View.INVISIBLE);
		layout_options_bw.setVisibility(View.INVISIBLE);  
		
	    // Seek bar values are read here on the UI thread, and the worker thread uses only these
	    // copies.
	    seekValueContrast = mAdjustContrast.getProgress();
	    seekValueBright = mAdjustBrightness.getProgress();
	    seekValueThreshold = mAdjustThreshold.getProgress();

		viewEditColor.getGPUImage().deleteImage();
		viewEditColor.setVisibility(View.INVISIBLE);
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, "",
				"Processing...");

		new Thread() {
			@Override
			public void run() {
				try {
					mGPUImage = new GPUImage(getApplicationContext());
					
					groupListView = (GroupListView) mJazzy
							.findViewFromObject(currentGroup);

					int currentGroupIndex = groupListView.pager
							.getCurrentItem();
										
					Content mContent = listGroupContent.get(currentGroup).get(
							currentGroupIndex);
					int content_id = mContent.contentId;

					// get filePath for Update
					String ss = mContent.contentName;
					File cacheFile = new File(getCacheDir() + File.separator
							+ ss);
					// When the cached file is missing, nothing is saved, but the dialog is still
					// dismissed and the refresh message is still sent.
					if (cacheFile.exists()) {
						
						// Get Bitmap from cache
						Bitmap OriginalBmp = BitmapFactory.decodeFile(cacheFile.getPath());
					
						// Each case records the type in the database before processing. A type
						// with no case is not recorded, but the image still gets the contrast and
						// brightness pass below.
						switch (currentEnhanceType) {
						case 0: // TRUE COLOR
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 0);
							dbAdapter.close();
							IQColorDetection iqColorDetection = new IQColorDetection();
							OriginalBmp = iqColorDetection
									.ImageWithTrueColorData(iq, OriginalBmp, true);
							iqColorDetection.clearBuffer();
							break;
						// Only records the type, so the image changes only in the contrast and
						// brightness pass.
						case 1:
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 1);
							dbAdapter.close();

							break;
						case 2: // GRAY
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 2);
							dbAdapter.close();
							mGPUImage.setImage(OriginalBmp);
							mFilter = new GPUImageGrayscaleFilter();
							mGPUImage.setFilter(mFilter);
							OriginalBmp = mGPUImage.getBitmapWithFilterApplied();

							break;
						case 3: // B & W
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 3);
							dbAdapter.close();
							
							GPUImageLuminanceThresholdFilter filter = new GPUImageLuminanceThresholdFilter();
							// The threshold comes from the seek bar value, mapped through range
							// with bounds 0 and 1.
							filter.setThreshold(range(seekValueThreshold, 0.00f, 1.00f));
							mGPUImage.setFilter(filter);
							OriginalBmp = mGPUImage
									.getBitmapWithFilterApplied(OriginalBmp);
							break;
							
						case 7:
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 7);
							dbAdapter.close();

							OriginalBmp=ImageProcessing.MagicColor(ViewDocsActivity.this, OriginalBmp,4.0f);
							
							break;
						case 8:
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 8);
							dbAdapter.close();

							OriginalBmp=ImageProcessing.Global_Threshold(ViewDocsActivity.this, OriginalBmp);
							
							break;
						case 9:
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, 9);
							dbAdapter.close();
							
							OriginalBmp=ImageProcessing.Adaptive_Threshold(ViewDocsActivity.this, OriginalBmp);
							
							break;
						}
						
						// Types 3, 8 and 9 come out of a threshold step, so they skip the contrast
						// and brightness pass. Every other type, including ones with no case
						// above, goes through it.
						switch (currentEnhanceType) {
						case 3:
						case 8:
						case 9:
							break;
						default:
							// ADJUST BRIGHTNESS & CONTRAST AFTER ENHANCE
							List<GPUImageFilter> filters = new LinkedList<>();
							// These are neutral starting values that the adjuster then overwrites
							// from the seek bar values.
							filters.add(new GPUImageContrastFilter(1.0f));
							filters.add(new GPUImageBrightnessFilter(0.0f));
							mFilter = new GPUImageFilterGroup(
									filters);
							mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(
									mFilter);

							if (mFilterAdjuster != null) {
								// Brightness progress is offset by 20 before it is passed to the
								// adjuster.
								mFilterAdjuster.adjust1(seekValueContrast,
										seekValueBright+20);
							}

							mGPUImage.setFilter(mFilter);
							OriginalBmp = mGPUImage
									.getBitmapWithFilterApplied(OriginalBmp);
							
							break;
						}
						
						mGPUImage.deleteImage();
						
						File outFile = new File(
								mContent.contentName);
						
						SaveFile.SaveFile(OriginalBmp, outFile, 99);
						// The bitmap is recycled only after it is written, and it must not be used
						// after this line.
						OriginalBmp.recycle();
						
					}

					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					messageForUpadateListView.sendEmptyMessage(1); 
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	public static List<List<Content>> listGroupContent;
	
}
