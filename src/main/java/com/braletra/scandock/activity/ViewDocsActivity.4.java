package com.braletra.scandock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.braletra.scandock.R;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.imageprocessing.ImageProcessing;
import com.itextpdf.text.DocumentException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Screen that pages through scanned documents: the outer pager holds one group per page, and each
 * group's own pager holds its pages. Rotation and PDF export run off the UI thread.
 */
public class ViewDocsActivity extends MainActivity implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	private DBAdapter dbAdapter;
	private String unitFileActual;
	private String unitFileLarge;
	private String unitFileMedium;
	private String unitFileSmall;
	private float actualSize;
    private float largeSize;
	private float mediumSize;
    private float smallSize;
    private TextView progressText;
    
    private FrameLayout mLinearLayout_reedit;
    private LinearLayout mLayout_enhancement,layout_options;
    
    private GPUImageView viewEditColor;
    
	private JazzyViewPager mJazzy;

	private ActionMode mMode;

	private ImageView arrowView;
	private TextView countTextView;
	
	private FrameLayout countPageFrame;
	private int ivHeight,ivWidth;
		
	private Handler messageFinishPDF,messageFinishCalPDFSzie;
	private Handler messageForUpadateListView;
	private int count;
    private TaskQueue queue;
	private GroupListView groupListView;
	
    private Boolean statusFileExistSome;
	private boolean readyPDF;
    private int countQ;
    private ProgressBar m_regularProgressBar;
	private ProgressDialog pro;
	private ProgressDialog progressRotate;
	private int currentGroup;
	/**
	 * Indexed as [group][page]. It is static and shared, so every index into it assumes
	 * currentGroup and the inner pager position are still in range.
	 */
	public static List<List<Content>> listGroupContent;

	
	@Override
	protected void onResume() {
		try {
			if(groupListView != null){
				groupListView.pager.getAdapter().notifyDataSetChanged();
				CheckEnhancement(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentId);
			}
			
			// The group view may not exist yet when onResume runs. This polls every 200 ms until
			// the outer pager has built it, wires the page listener once, and then cancels itself.
			// If the view never appears, the polling never stops.
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if(mJazzy.findViewFromObject(currentGroup) != null){
						groupListView = (GroupListView) mJazzy.findViewFromObject(currentGroup);
						if(groupListView.getCount() > 1){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									countTextView.setText(String.format("%d of %d", 0,groupListView.getCount()));
									arrowView.setVisibility(View.VISIBLE);
								}
							});
						}
						groupListView.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
							@Override
							public void onPageSelected(int position) {
								mLayout_enhancement.setVisibility(View.INVISIBLE);
								layout_options.setVisibility(View.INVISIBLE);
								viewEditColor.setVisibility(View.INVISIBLE);
								if (mMode != null) {
									mMode.finish();
								}
								CheckEnhancement(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentId);
								// Each newly selected page goes back to zoom 1 around the image
								// centre. For example, ivWidth 720 and ivHeight 1280 give a focus
								// of (360, 640).
								groupListView.getViewfromPosition(position).zoomTo(1f, ivWidth / 2,ivHeight / 2);
								File file = new File(listGroupContent.get(currentGroup).get(position).contentProcessPath);
								// With auto-processing on, re-edit stays hidden until that page's
								// processed file exists. With it off, re-edit is always available.
								if (SettingsValue.autoProcess == true) {
									if (file.exists() == false) {
										mLinearLayout_reedit.setVisibility(View.INVISIBLE);
									} else {
										mLinearLayout_reedit.setVisibility(View.VISIBLE);
									}
								} else {
									mLinearLayout_reedit.setVisibility(View.VISIBLE);
								}
								countTextView.setText(String.format("%d of %d",position + 1,groupListView.getCount()));
								
								
								// The page counter shows for 1200 ms. Swipes made while it is
								// visible post no extra hide, so the first hide still ends it on
								// time.
								if(countPageFrame.getVisibility() == View.INVISIBLE){
									countPageFrame.setVisibility(View.VISIBLE);
									Handler hand = new Handler();
									hand.postDelayed(new Runnable() {
										@Override
										public void run() {
											countPageFrame.setVisibility(View.INVISIBLE);
										}
									}, 1200);
								}
								
								// The arrow hints that more pages follow. It is hidden for a
								// single page or on the last page.
								if(groupListView.getCount() > 1 && position != groupListView.getCount()-1)
									arrowView.setVisibility(View.VISIBLE);
								else
									arrowView.setVisibility(View.INVISIBLE);
							}
						});
						timer.cancel();
					}
				}
				};
			timer.schedule(task, 0, 200);
			
	        if (SettingsValue.autoProcess == true) {
	        	if(queue == null){
	        		queue = new TaskQueue(); 
	        	}	        	
	        	queue.start();
	            // Every page with no processed file is queued for processing. countQ is not reset
	            // here, so it keeps adding up across resumes.
	            for (Content aListGroupContent : listGroupContent.get(currentGroup)) {
	                File file = new File(aListGroupContent.contentProcessPath);
	                if (file.exists() == false) {
	                	m_regularProgressBar.setVisibility(View.VISIBLE);
	                     countQ++;
	                    AutoProcessWithAffine(aListGroupContent);
	                } else {
	                    count = listGroupContent.get(currentGroup).size();
	                    mLinearLayout_reedit.setVisibility(View.VISIBLE);
	                }
	            }
	            // If only some pages were queued, count starts again from 0 and
	            // statusFileExistSome records the mixed state. If none or all were queued, both
	            // are left alone.
	            if (countQ != 0) {
	                if (countQ != listGroupContent.get(currentGroup).size()) {
	                    count = 0;
	                    statusFileExistSome = true;
	                }
	            }
	        } else {
	        	m_regularProgressBar.setVisibility(View.INVISIBLE);
	   	        progressText.setVisibility(View.INVISIBLE);
	            mLinearLayout_reedit.setVisibility(View.VISIBLE);
	        }
			
			
		} catch (Exception e) {
			// Any failure while setting up, such as an empty group or a bad index, closes the
			// screen rather than showing a broken one.
			e.printStackTrace();
			this.finish();
		}

		
		
		super.onResume();
	}

	public void backToScanTouch(){
		Intent i = new Intent(getApplicationContext(), ScanActivity.class);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ViewDocsActivity.this);
		// Falls back to "Single" when no scan mode has been saved.
		String passVal = preferences.getString("prefModeScan", "Single");
		i.putExtra("ModeScan", passVal);
		startActivity(i);
		try {
			 // Recycle the bitmaps of the current group and its neighbouring groups before leaving
			 if(mJazzy != null){
  	        	int nextModel = mJazzy.getCurrentItem();
  	        	// Neighbour groups and pages are recycled only when their index lies inside the
  	        	// pager bounds.
  	        	if((nextModel-1) >= 0){
  	        		int nextGroup = ((GroupListView) mJazzy.findViewFromObject(nextModel - 1)).pager.getCurrentItem();
	        		if((nextGroup-1) >= 0){
	        			((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(nextModel - 1))
		        				.getViewfromPosition((nextGroup - 1)).getDrawable()).getBitmap().recycle();
	        		}
	        		if((nextGroup+1) <= ((GroupListView) mJazzy.findViewFromObject(nextModel - 1)).pager.getAdapter().getCount()-1){
	        			((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(nextModel - 1))
		        				.getViewfromPosition((nextGroup + 1)).getDrawable()).getBitmap().recycle();
	        		}
  	        		((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(nextModel - 1))
        						.getViewfromPosition(nextGroup).getDrawable()).getBitmap().recycle();
  	        	}
  	        	if((nextModel+1) <= mJazzy.getAdapter().getCount()-1){
  	        		int nextGroup = ((GroupListView) mJazzy.findViewFromObject(nextModel + 1)).pager.getCurrentItem();
	        		if((nextGroup-1) >= 0){
	        			((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(nextModel + 1))
		        				.getViewfromPosition((nextGroup - 1)).getDrawable()).getBitmap().recycle();
	        		}
	        		if((nextGroup+1) <= ((GroupListView) mJazzy.findViewFromObject(nextModel + 1)).pager.getAdapter().getCount()-1){
	        			((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(nextModel + 1))
		        				.getViewfromPosition((nextGroup + 1)).getDrawable()).getBitmap().recycle();
	        		}
  	        		((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(nextModel + 1))
        						.getViewfromPosition(nextGroup).getDrawable()).getBitmap().recycle();
  	        	}
  	        	int nextGroup = ((GroupListView) mJazzy.findViewFromObject(nextModel)).pager.getCurrentItem();	        	
	        	if((nextGroup-1) >= 0){
	        		((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(nextModel))
	        				.getViewfromPosition((nextGroup - 1)).getDrawable()).getBitmap().recycle();
	        	}
	        	if((nextGroup+1) <= ((GroupListView) mJazzy.findViewFromObject(nextModel)).pager.getAdapter().getCount()-1){
	        		((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(nextModel))
	        				.getViewfromPosition((nextGroup + 1)).getDrawable()).getBitmap().recycle();
	        	}
			    ((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(nextModel))
								.getViewfromPosition(nextGroup).getDrawable()).getBitmap().recycle();			        		
  	        	
		      }
		} catch (Exception e) {
			// A failed recycle, such as a view not built yet or a drawable that is not a bitmap,
			// is only logged so that finish() still runs.
			e.printStackTrace();
		}
		finish();		
	}
	
	public void reEditTouch(View view){
	    groupListView = (GroupListView) mJazzy.findViewFromObject(currentGroup);
		final int currentGroupIndex = groupListView.pager.getCurrentItem();
		Intent i = new Intent(getApplicationContext(),ReEditActivity.class);
		String ss = listGroupContent.get(currentGroup).get(currentGroupIndex).contentImageName;
        // A null, "0" or empty image name means there is no stored original, so the working path
        // contentPath is opened instead.
        if (ss == null || ss.equals("0") || ss.equals("")) {
            ss = listGroupContent.get(currentGroup).get(currentGroupIndex).contentPath;
        } else {
            ss = ScandockPublic.imageOriginalPath + File.separator + listGroupContent.get(currentGroup).get(currentGroupIndex).contentImageName;
        }
        i.putExtra("filename", ss);
        i.putExtra("content_id", listGroupContent.get(currentGroup).get(currentGroupIndex).contentId);
        i.putExtra("content_name", listGroupContent.get(currentGroup).get(currentGroupIndex).contentName);
		startActivity(i);
		overridePendingTransition(R.anim.push_right_in, R.anim.slide_outleft);
	}	

	public void rotateTouch(View v){
		// readyPDF also works as a busy flag. It is cleared here and set back only at the end of
		// the second queued task, so a second rotate or export is refused until then.
		if(readyPDF == true){
			readyPDF = false;
			progressRotate = ProgressDialog.show(this, "", "Loading...");
	    	final TaskQueue queueRotate = new TaskQueue(); 
	    	queueRotate.start();
	        
	    	Runnable rr = new Runnable() {
				@Override
				public void run() {
					Bitmap resultView = null;
		            File ViewFile = new File(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentViewPath);
                    // Rotates the bitmap already shown on screen instead of decoding the view file
                    // again.
                    Bitmap imageView = ((BitmapDrawable) groupListView
                            .getViewfromPosition(groupListView.pager.getCurrentItem()).getDrawable()).getBitmap();
                    resultView = ImageProcessing.rotate(imageView, 90);
                    FileOutputStream fos;
                    try {
                        File path = new File(ScandockPublic.imageViewPath + File.separator + ViewFile.getName());
                        fos = new FileOutputStream(path);
                        resultView.compress(Bitmap.CompressFormat.JPEG, 99, fos);
                        fos.flush();
                        fos.close();
                        path = new File(ScandockPublic.imageThumbnailPath + File.separator + ViewFile.getName());
                        fos = new FileOutputStream(path);
                        // The thumbnail is one third of the display width. For example, a 1080 px
                        // wide display gives a 360 px thumbnail.
                        Bitmap resultViewNew = ImageProcessing.resizeAspectRatio_fixWidth(resultView, (int) (ScandockPublic.currentDisplay.getWidth()/3));
                        resultViewNew.compress(Bitmap.CompressFormat.JPEG, 99, fos);
                        fos.flush();
                        fos.close();
                        
                        if (!resultViewNew.isRecycled()) {
                        	resultViewNew.recycle();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
					
                    if (!resultView.isRecycled()) {
                        resultView.recycle();
                    }
                    
                    // Tells the UI thread to reload the page images from the rewritten files.
                    messageForUpadateListView.sendEmptyMessage(0);

				}
			};
	        queueRotate.addTask(rr);
	        

	        Runnable rrProcess = new Runnable() {
				@Override
				public void run() {
					Bitmap result = null;
		            /**
		             * update File Process
		             */
		            File fileProcess = new File(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentProcessPath);
	                // Processed and cached copies are rotated only if they exist, so every stored
	                // version of the page keeps the same orientation.
	                if (fileProcess.exists()) {
	                    Bitmap imageProcess = BitmapFactory.decodeFile(
                                listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentProcessPath);
	                    result = ImageProcessing.rotate(imageProcess, 90);
	                    FileOutputStream fos;
	                    try {
	                        File path = new File(ScandockPublic.imageProcessPath + File.separator + fileProcess.getName());
	                        fos = new FileOutputStream(path);
	                        result.compress(Bitmap.CompressFormat.JPEG, 99, fos);
	                        fos.flush();
	                        fos.close();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                    result.recycle();
	                }
	                /**
	                 * update Temp File
	                 */
					File fileTemp = new File(getCacheDir()+ File.separator + listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentName);
					if(fileTemp.exists()){
						Bitmap imageProcess = BitmapFactory.decodeFile(fileTemp.getPath());
						result = ImageProcessing.rotate(imageProcess, 90);
						FileOutputStream fos;
						try {
							fos = new FileOutputStream(fileTemp);
							result.compress(Bitmap.CompressFormat.JPEG, 99, fos);
							fos.flush();
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						result.recycle();
					}
					
					// The rotate queue is made for this one action and is stopped after its last
					// task.
					queueRotate.stop();
					
					readyPDF = true;	
					
				}
			};
			queueRotate.addTask(rrProcess);	
		}else{
			Toast.makeText(getApplicationContext(), "Wait for Processing", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void cratePDFTouch(final int mode) throws IOException, DocumentException{
		if(readyPDF == true){
			// With auto-processing on, export waits until the processing queue is empty so that
			// the PDF does not pick up half-processed pages. This assumes onResume has already
			// created queue.
			if (SettingsValue.autoProcess && queue.getQueueCount() != 0) {				
				Toast.makeText(getApplicationContext(), "Wait for Processing", Toast.LENGTH_SHORT).show();
			} else {
				dbAdapter.open();
				// The PDF name comes from the group of the first page, so an empty group throws
				// here.
				final String newNameGroup = dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId);
				dbAdapter.close();
				switch (mode) {
				case 0:
					pro = ProgressDialog.show(this, "", "Loading...");
					final Thread mThread = new Thread() {
						@Override
						public void run() {
							try {
								ScandockPublic.writePDF(listGroupContent.get(currentGroup), newNameGroup);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (DocumentException e) {
								e.printStackTrace();
							}
							// Sent even after a failure, so the handler always runs and can close
							// the progress dialog.
							messageFinishPDF.sendEmptyMessage(0);
						}
					};
					mThread.start();
					break;
				case 1:
					pro = ProgressDialog.show(this, "", "Calculating Size...");
					new Thread() {
						@Override
						public void run() {
							try {
								
								dbAdapter.open();
								ScandockPublic.writePDF(listGroupContent.get(currentGroup), newNameGroup);
								dbAdapter.close();
								
								File fileTemp = new File(ScandockPublic.pdfPath + File.separator + newNameGroup + ".pdf");							
				                // Size is shown in KB and switches to MB above 1024 KB. For
				                // example, 3,145,728 bytes gives 3072 KB, which is shown as 3.0
				                // MB.
				                actualSize = (float) fileTemp.length() / 1024;
				                unitFileActual = " KB";
				                if(actualSize > 1024){
				                	actualSize = actualSize/1024;
				                	unitFileActual = " MB";
				                }
								
								
								// Large, medium and small are estimates at 1/3, 1/6 and 1/9 of the
								// actual size. For example, 900 KB actual gives 300, 150 and 100
								// KB.
								largeSize = (float) fileTemp.length() / 1024 / 3;
								unitFileLarge = " KB";
				                if(largeSize > 1024){
				                	largeSize = largeSize/1024;
				                	unitFileLarge = " MB";
				                }								
								
								mediumSize = (float) fileTemp.length() / 1024 / 6;
								unitFileMedium = " KB";
				                if(mediumSize > 1024){
				                	mediumSize = mediumSize/1024;
				                	unitFileMedium = " MB";
				                }								
				                
								smallSize = (float) fileTemp.length() / 1024 / 9;
								unitFileSmall = " KB";
				                if(smallSize > 1024){
				                	smallSize = smallSize/1024;
				                	unitFileSmall = " MB";
				                }								

							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (DocumentException e) {
								e.printStackTrace();
							}
							// Also fires after a failure. In that case the size fields keep their
							// previous values, which are written on this thread and read by the
							// handler.
							messageFinishCalPDFSzie.sendEmptyMessage(0);
						}
					}.start();
					break;
				default:
					break;
				}
			}
		}else{
			Toast.makeText(getApplicationContext(), "Wait for Processing", Toast.LENGTH_SHORT).show();
		}
	}
	
}
