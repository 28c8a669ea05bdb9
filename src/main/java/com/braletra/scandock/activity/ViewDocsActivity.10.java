package com.braletra.scandock.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braletra.scandock.R;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.IQData;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.drawing.CheckArea;
import com.braletra.scandock.drawing.Rectangle;
import com.braletra.scandock.imageprocessing.AffineTranform;
import com.braletra.scandock.imageprocessing.BoundDocument;
import com.braletra.scandock.imageprocessing.EdgeDetection;
import com.braletra.scandock.imageprocessing.ImageProcessing;
import com.braletra.scandock.imageprocessing.Line;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class ViewDocsActivity extends MainActivity implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	private DBAdapter dbAdapter;
	private ActionMode mMode;
	private TextView txtName;
	private GroupListView groupListView;
	private LinearLayout mLayout_enhancement;
	private EditText edit_name;
	private int currentGroup; //group position in the list
	/**
	 * This point count is shared by the bound search and the line regression.
	 */
	private int numberPoint; //number of data points for Regression
	private LinearLayout layout_options;
	private LinearLayout layout_options_bw;
	private GPUImageView viewEditColor;
	public static List<List<Content>> listGroupContent;
	private IQData iq;
	
	//Save cache image and check 4-corner document
	private void SaveCacheFile(int currentGroupIndex)
	{
		//Find document edge
		int ratioImage = 4;//scale image to find document edge : original image 800 x 600 then new is 200 x 150
		Bitmap bmpResize = ImageProcessing.resizeInSampleRatio(listGroupContent.get(currentGroup).get(currentGroupIndex).contentPath, ratioImage);	
		// The width and height are read before bmpResize is replaced by the filtered bitmap and
		// recycled. All later coordinates are in this reduced scale.
		int widthImgResize = bmpResize.getWidth();
		int heightImgResize = bmpResize.getHeight();
		float minArea = CheckArea.CalMinArea(widthImgResize, heightImgResize);
		//Edge image
		GPUImage mGPUImage = new GPUImage(getApplicationContext());
        GPUImageFilter mFilter = new GPUImageSobelEdgeDetection();
        mGPUImage.setFilter(mFilter);
        bmpResize = mGPUImage.getBitmapWithFilterApplied(bmpResize);     
        //Get Rectangle document
        ByteBuffer buffer = ByteBuffer.allocate(bmpResize.getByteCount());
		// The pixels must be copied out before the recycle below, because every later edge search
		// reads only this buffer.
		bmpResize.copyPixelsToBuffer(buffer);	
		if (!bmpResize.isRecycled()) {
			bmpResize.recycle();
		}
		EdgeDetection edge = new EdgeDetection();	
		Rectangle OutRec, rectForCheck;
		Bitmap OriginalBmp;
		//Get iq of document;
		dbAdapter.open();
		float iq_width = 0;
		
		if (dbAdapter.queryHasIq(listGroupContent.get(currentGroup).get(currentGroupIndex).contentId)) 
		{
			IQData iq = new IQData(dbAdapter.queryIqData(listGroupContent.get(currentGroup).get(currentGroupIndex).contentId));
			iq_width = iq.iqWidth/ratioImage;
			if (iq.centerY > 0 || iq.centerX > 0) 
			{
				// The start point is taken from the stored iq values scaled down by ratioImage.
				// For example, centerX 400, iqWidth 80 and iqHeight 40 give 100 - 10 - 5 = 85. The
				// integer division and casts truncate.
				int xStart = iq.centerX / ratioImage - (int) (0.5*iq.iqWidth/ratioImage) - (int) (0.5*iq.iqHeight/ratioImage);
				// With iqHeight 40, the start sits 15 reduced pixels below centerY/4.
				int yStart = iq.centerY / ratioImage + (int) (1.5*iq.iqHeight/ratioImage);
				OutRec = edge.searchEdgeSingleDoc(buffer, widthImgResize, heightImgResize, xStart, yStart, minArea);
			}
			else
			{
				// Without a stored centre, the search starts at the same defaults as the no-iq
				// path.
				OutRec = edge.searchEdgeSingleDoc(buffer, widthImgResize, heightImgResize, 5, (int)(0.2*heightImgResize), minArea);
			}
		}
		else
		{
			OutRec = edge.searchEdgeSingleDoc(buffer, widthImgResize, heightImgResize, 5, (int)(0.2*heightImgResize), minArea);
		}
		dbAdapter.close();
		
		//find document
		rectForCheck = new Rectangle();
		if (OutRec != null && OutRec.CheckOutBoundRect(5, widthImgResize, heightImgResize))
		{
			BoundDocument outDoc = edge.searchBoundDoc(OutRec, buffer, numberPoint, widthImgResize, heightImgResize, iq_width);
			// clear() only resets the position and limit. The data stays until the buffer is
			// dropped.
			buffer.clear();		
			//Line Regression
			Line outLineLeft = edge.RegressionwithRefinement(outDoc.getLeft_Bound(), numberPoint);
			Line outLineRight = edge.RegressionwithRefinement(outDoc.getRight_Bound(), numberPoint);
			Line outLineTop = edge.RegressionwithRefinement(outDoc.getTop_Bound(), numberPoint);
			Line outLineBottom = edge.RegressionwithRefinement(outDoc.getBottom_Bound(), numberPoint);
			
			// Each corner is the intersection of its two adjacent fitted bounds.
			rectForCheck.topLeft = edge.Intersection(outLineLeft, outLineTop);
			rectForCheck.topRight = edge.Intersection(outLineRight, outLineTop);
			rectForCheck.bottomLeft = edge.Intersection(outLineLeft, outLineBottom);
			rectForCheck.bottomRight = edge.Intersection(outLineRight, outLineBottom);
			//Unwarp image		
			if (!CheckArea.PointsAsRectangle(rectForCheck) || rectForCheck.CalAreaRect() < minArea) 
			{						
				rectForCheck.topLeft = new PointF(0, 0);
				rectForCheck.topRight = new PointF(widthImgResize, 0);
				rectForCheck.bottomLeft = new PointF(0, heightImgResize);
				rectForCheck.bottomRight = new PointF(widthImgResize, heightImgResize);
				//Get original image
				OriginalBmp = BitmapFactory.decodeFile(listGroupContent.get(currentGroup).get(currentGroupIndex).contentPath);	
			}
			else		
			{				
				PointF[] pp = new PointF[4];
				// Corners found on the reduced image are scaled back to full size by ratioImage,
				// e.g. (50, 30) becomes (200, 120). Only this branch warps, so the fallback
				// branches leave rectForCheck in reduced coordinates.
				pp[0] = new PointF(rectForCheck.topLeft.x*ratioImage, rectForCheck.topLeft.y*ratioImage);
				pp[1] = new PointF(rectForCheck.topRight.x*ratioImage, rectForCheck.topRight.y*ratioImage);
				pp[2] = new PointF(rectForCheck.bottomLeft.x*ratioImage, rectForCheck.bottomLeft.y*ratioImage);
				pp[3] = new PointF(rectForCheck.bottomRight.x*ratioImage, rectForCheck.bottomRight.y*ratioImage);
				AffineTranform aff = new AffineTranform();					
				OriginalBmp = BitmapFactory.decodeFile(listGroupContent.get(currentGroup).get(currentGroupIndex).contentPath);
				ByteBuffer bufferOriginal = ByteBuffer.allocate(OriginalBmp.getByteCount());
				OriginalBmp.copyPixelsToBuffer(bufferOriginal);
				OriginalBmp = aff.AffineImagewithBilinear(bufferOriginal, OriginalBmp.getWidth(), OriginalBmp.getHeight(), pp, SettingsValue.paperSize,OriginalBmp.getConfig());
							
			}	
		}
		else	
		{
			//Don't find any document edge
			buffer.clear();
			//Get original image
			OriginalBmp = BitmapFactory.decodeFile(listGroupContent.get(currentGroup).get(currentGroupIndex).contentPath);
			rectForCheck.topLeft = new PointF(0, 0);
			rectForCheck.topRight = new PointF(widthImgResize, 0);
			rectForCheck.bottomLeft = new PointF(0, heightImgResize);
			rectForCheck.bottomRight = new PointF(widthImgResize, heightImgResize);
		}

		//Save cache image
		File file;
		try {
			   // The cache file is named by contentName, so saving the same content again
			   // overwrites it.
			   file = new File(this.getCacheDir().getPath() + File.separator + listGroupContent.get(currentGroup).get(currentGroupIndex).contentName);
			   FileOutputStream fos = new FileOutputStream(file);
			   OriginalBmp.compress(Bitmap.CompressFormat.JPEG, 99, fos);
			   fos.flush();
			   fos.close();		
		} 
		catch (Exception e) {
			   e.printStackTrace();
		}	
		if (!OriginalBmp.isRecycled() ) {
			   OriginalBmp.recycle();
		}
	}	
	
	
	/**************************************************ACTION MODE*******************************************/
	//Setup action mode for saving the color enhancement
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
		  @Override
		  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			  MenuItem menuSave = menu.add("Save");
			  menuSave.setIcon(R.drawable.ic_accept).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			  return true;
		  }
		  
		  @Override
		  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			  // Returning false means the menu is never refreshed after creation.
			  return false;
		  }
		  
		  @Override
		  public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			  // This matches by title, so it must stay equal to the text added in
			  // onCreateActionMode.
			  if(item.getTitle().equals("Save"))
			  {
				  // A single page is saved directly. Otherwise the user picks all pages or the
				  // current page.
				  if (groupListView.getCount() == 1) 
				  {
					  processEnhancementSingle();
					  // Finishing the mode runs onDestroyActionMode, which hides the enhancement
					  // panels.
					  if (mMode != null)
						  mMode.finish();
				  }				 
				  else
				  {
					  final String [] items= new String[]{"Save All Pages","Save Current Page"};
					  AlertDialog.Builder builder = new AlertDialog.Builder(ViewDocsActivity.this);
					  builder.setTitle("Save color options");
					  builder.setItems(items, new DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(DialogInterface dialog, int item) {
							  // These cases follow the order of items: 0 is all pages, 1 is the
							  // current page.
							  switch (item) {
							  case 0: //save all
								  processEnhancementMulti();
								  
								  if (mMode != null)
									  mMode.finish();
								  break;
							  case 1: //save current page
								  processEnhancementSingle();
								  if (mMode != null)
									  mMode.finish();
								  break;
							  }					
						  }					
					  });
					  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {						 
						  // Cancel leaves the action mode open so the user can keep editing.
						  public void onClick(DialogInterface dialogInterface, int which) {}
					  });	
					  AlertDialog alert = builder.create();
					  alert.show();
				  }					 
			  }
			  return true;
		  }
		  @Override
		  public void onDestroyActionMode(final ActionMode mode) {
			  if(mLayout_enhancement.getVisibility() == LinearLayout.VISIBLE)
				  mLayout_enhancement.setVisibility(LinearLayout.INVISIBLE);			
			  if(layout_options.getVisibility() == LinearLayout.VISIBLE)
				  layout_options.setVisibility(LinearLayout.INVISIBLE);			
			  if(layout_options_bw.getVisibility() == LinearLayout.VISIBLE)
				  layout_options_bw.setVisibility(LinearLayout.INVISIBLE);			
			  // The preview is hidden and its GPU image released before the enhancement state of
			  // the current page is checked again.
			  viewEditColor.setVisibility(LinearLayout.INVISIBLE);			
			  viewEditColor.getGPUImage().deleteImage();	
			  CheckEnhancement(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentId);
				
			  // Zoom is re-enabled only for the page shown now.
			  groupListView.getViewfromPosition(groupListView.pager.getCurrentItem()).setZoomable(true);	
		  }
	}
	
	private final class AnActionModeEdit implements ActionMode.Callback {
		  @Override
		  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			  // No menu items are added. The edit is committed when the mode is destroyed.
			  return true;
		  }
		  @Override
		  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			  return false;
		  }
		  @Override
		  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		        return true;
		  }
		  @Override
		  public void onDestroyActionMode(ActionMode mode) {
			    //update name
				if(edit_name.getText().toString().trim().length()>0 )
				{
					// The pattern also accepts '.', '?' and spaces, although the message lists
					// only letters and digits.
					if(edit_name.getText().toString().matches("[a-zA-Z0-9.? ]*"))
					{
						int currentGroupIndex = groupListView.pager.getCurrentItem();
						dbAdapter.open();
						// The rename applies to the group of the current page, with its id passed
						// as a string.
						dbAdapter.updateNameGroup("" + listGroupContent.get(currentGroup).get(currentGroupIndex).contentGroupId, edit_name.getText().toString());
						dbAdapter.close();	
						txtName.setText(edit_name.getText());
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Please input name only a-z, A-Z and 0-9", Toast.LENGTH_SHORT).show();
					}	
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Please input name.", Toast.LENGTH_SHORT).show();
				}
				if(edit_name != null) 
				{
					InputMethodManager imanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imanager.hideSoftInputFromWindow(edit_name.getWindowToken(), 0);
				}					
		  }
	}
	/*********************************************************************************************************/
}
