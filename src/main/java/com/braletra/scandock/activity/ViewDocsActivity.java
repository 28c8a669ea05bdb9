/*
 * Shows scanned pages grouped into documents and lets the user re-apply an enhancement mode to one
 * page or a whole group. It also exports the current group as a PDF, as shared JPEGs or as copies
 * in the pictures folder. The outer JazzyViewPager holds one GroupListView per group, and each of
 * those has its own inner pager of pages; currentGroup and the inner pager's current item together
 * pick a Content from the static listGroupContent. Heavy work runs on plain threads or a TaskQueue
 * and ends by sending to one of the Handler fields, which update views, dismiss the dialog held in
 * pro or dialog, and start view or share intents. Previews go through a pre-draw listener on the
 * GPUImageView that acts on currentEnhance, and each page's chosen mode is stored through
 * DBAdapter, opened and closed around every group of queries.
 */
package com.braletra.scandock.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.braletra.scandock.AppRater;
import com.braletra.scandock.R;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.IQData;
import com.braletra.scandock.data.SaveFile;
import com.braletra.scandock.data.ScandockPublic;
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
import com.itextpdf.text.DocumentException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
/**
 * Activity that shows scanned documents and edits their enhancement.
 *
 * Pages through the documents of each group. It previews and re-applies enhancement modes, and
 * exports the current group as a PDF or as JPEGs in a chosen size. Background threads report back
 * through the Handlers below, which the activity creates on the main thread, so their
 * handleMessage runs there.
 *
 * Screen that pages through scanned documents: the outer pager holds one group per page, and each
 * group's own pager holds its pages. Rotation and PDF export run off the UI thread.
 *
 * Shows the pages of one document group and handles deleting pages, estimating share sizes and
 * opening the enhancement panel.
 *
 * Viewer for one group of scanned pages. It handles the menu actions (edit, PDF, new scan, JPG
 * export) and applies the threshold, contrast and brightness sliders to the preview.
 */
public class ViewDocsActivity extends MainActivity  implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener  {

	/**
	 * Pages of every group, indexed as [group][page]. Nothing in this class assigns it, and
	 * deleting a single page removes the entry from the inner list in place, so every holder of
	 * the same list sees the change.
	 */
	public static List<List<Content>> listGroupContent = null;
	/**
	 * Outer pager with one GroupListView per group; findViewFromObject(currentGroup) is how the
	 * methods here reach the visible group's inner pager.
	 */
	private JazzyViewPager mJazzy;
	/**
	 * mEditMode is the rename action mode opened by tapping the title; mMode is the enhancement
	 * action mode, which is finished whenever the page or group changes so its panel never stays
	 * open over another page.
	 */
	private ActionMode mEditMode, mMode;
	/**
	 * Edit controls for the current page. They stay invisible while the page has no processed
	 * file, and selectEnhancement treats their visibility as the sign that the page is ready to be
	 * edited.
	 */
	private FrameLayout mLayout_reedit;
	
	/**
	 * Holds the radio button id of the last accepted enhancement, so a refused true-colour choice
	 * can check that button again.
	 */
	private int previousEnhanceID; // use for keep previous enhancement of each page  

	/**
	 * Slider positions as last read. Previews and saves pass contrast and brightness plus 20 to a
	 * two-value adjust, and the threshold alone to a one-value adjust.
	 */
	private int seekValueBright, seekValueContrast, seekValueThreshold;
	/**
	 * Page counter overlay; each inner page change shows it and a delayed task hides it again
	 * after 1200 ms.
	 */
	private FrameLayout countPageFrame;
	private TextView countTextView;
	/**
	 * Progress dialog shared by the PDF, size and share jobs; each job replaces it, and the finish
	 * handlers dismiss whichever dialog it holds when they run.
	 */
	private ProgressDialog pro;

	/**
	 * Custom progress dialog of the group-wide save; messageFinishMultiEnhance writes "n of
	 * countDoc" into progressTxt and closes it after the last page.
	 */
	private Dialog dialog;

	/**
	 * progressValue is the auto-processing percent shown next to the bar; countDoc is the page
	 * count of the group-wide save.
	 */
	private int progressValue, countDoc;
	private EditText edit_name;
	private TextView progressTxt;
	private ImageView arrowView;
	/**
	 * Dialog of a rotation; it stays null until the first rotation, and messageForUpadateListView
	 * dismisses it inside a catch.
	 */
	private ProgressDialog progressRotate;
	/**
	 * GPU preview that covers the page while the enhancement panel is open; the pre-draw listener
	 * feeds it images and filters.
	 */
	private GPUImageView viewEditColor;
	/**
	 * IQ data of the page last loaded by the EDIT preview case; the true-colour preview and the
	 * true-colour saves read it from here.
	 */
	private IQData iq;

	/**
	 * Its icon mirrors the stored or chosen enhancement of the current page.
	 */
	private ImageButton changeEnhance;
	/**
	 * radioGroup_Enhance picks the main mode; radioGroup_BW picks plain threshold, global or
	 * adaptive once black and white is chosen.
	 */
	private RadioGroup radioGroup_Enhance, radioGroup_BW;
	private SeekBar mAdjustBrightness, mAdjustContrast,mAdjustThreshold;
	private TextView progressText;
	private ProgressBar m_regularProgressBar;

	// enhancement modes, as stored in the database
	private final int NONE=-1;
	private final int TRUE=0;
	private final int ORIGINAL=1;
	private final int GRAY=2;
	private final int BW=3;
	/**
	 * EDIT, BRIGHTNESS_CONTRAST and THRESHOLD only ever go into currentEnhance as preview
	 * commands; currentEnhanceType and the database take only the other values or NONE.
	 */
	private final int EDIT=4;
	private final int BRIGHTNESS_CONTRAST=5;
	private final int THRESHOLD=6;
	private final int MAGIC=7;
	private final int BW_GLOBAL=8;
	private final int BW_ADAPTIVE=9;
	/**
	 * Command for the next pre-draw pass. Most cases set it back to NONE after acting, while EDIT
	 * replaces it with the page's stored mode, so the following pass draws that mode.
	 */
	private int currentEnhance=-1;
	/**
	 * The mode a save writes, and the one that decides whether a slider drag previews the
	 * threshold or brightness and contrast. Unlike currentEnhance it is not reset after a preview.
	 */
	private int currentEnhanceType=-1;
	/**
	 * Adapter of this screen, opened and closed around each group of queries; some worker threads
	 * create their own adapter instead.
	 */
	private DBAdapter dbAdapter=null;
	/**
	 * Home screen intent built by deleteTouch; its threads start it once a group has been emptied
	 * or deleted.
	 */
	private Intent intent=null;
	private TextView txtName=null;
	private LinearLayout mLayout_enhancement=null;
	/**
	 * Auto-processing queue, created on the first page change or resume with auto-processing on;
	 * AutoProcessWithAffine adds one task per page that has no processed file.
	 */
	private TaskQueue queue=null;
	/**
	 * Filter on the preview or on the offscreen GPUImage of a save; worker threads reassign it as
	 * well.
	 */
	private GPUImageFilter mFilter=null;
	/**
	 * Adjuster of the current filter. Sliders change the picture only while one exists, that is
	 * after a BW or brightness-contrast preview or after a save has built one.
	 */
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster=null;
	/**
	 * Passed on unchanged to Edit_Viewdocs; -1 when the intent had no "library-index".
	 */
	private int libraryindex=0;
	/**
	 * Estimated export sizes, already scaled into the unit of the matching unitFile string; the
	 * size handlers show each with one decimal.
	 */
	private float actualSize=0.0f,largeSize=0.0f,mediumSize=0.0f,smallSize=0.0f;
	private String unitFileActual=" KB",unitFileLarge=" KB",unitFileMedium=" KB",unitFileSmall=" KB";
	/**
	 * True when only some pages of the group were queued; messageProgess then offsets its page
	 * check by the pages that were already processed.
	 */
	private Boolean statusFileExistSome=false;
	/**
	 * View of the visible group. It is looked up again from mJazzy in many places, background
	 * threads included, and is null until the outer pager has built that page.
	 */
	private GroupListView groupListView=null;
	/**
	 * Polling timer started in onResume and cancelled in onPause.
	 */
	private Timer timerGroupView=null;
	/**
	 * Slider panel for the colour modes; layout_options_bw holds the black-and-white sub-options,
	 * and the two are never shown together.
	 */
	private LinearLayout layout_options=null;
	private LinearLayout layout_options_bw=null;

	
	/**
	 * Runs after the save-PDF thread. It closes the progress dialog, then opens the PDF under
	 * ScandockPublic.pdfPath named after the group in any activity that handles application/pdf.
	 */
	private Handler messageFinishPDF=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissing fails if the dialog is already gone; the catch keeps the rest of the
			// handler running so the PDF still opens.
			try{
					if(pro.isShowing())	pro.dismiss();
	     	}
	     	catch(Exception e){
	     		e.printStackTrace();
	     	}
	     	dbAdapter.open();
			// The name is read from the database, the same source cratePDFTouch used before
			// writing, so the path built here matches the written file.
			String newNameGroup=dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId);
			dbAdapter.close();
				Toast.makeText(getApplicationContext(),"PDF Save Complete in sdcard/Scandock/PDF/"+newNameGroup+".pdf", Toast.LENGTH_SHORT).show();
				File file  = new File(ScandockPublic.pdfPath+File.separator+newNameGroup+".pdf");  
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");  
				// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);  
				startActivity(intent); 
      	 }
     };

     /**
      * Runs once cratePDFTouch(1) has written the full-size PDF and estimated sizes. It offers
      * four sizes; each choice rebuilds the PDF on a thread and hands it to
      * messageFinishPDF_forshare for sharing.
      */
     private Handler messageFinishCalPDFSzie=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try{
					if(pro.isShowing())	pro.dismiss();
     		}
     		catch(Exception e){
     			e.printStackTrace();
     		}
			dbAdapter.open();
			final String newNameGroup=dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId);
			dbAdapter.close();
			// Labels come from the estimates set in cratePDFTouch. With a 3,072 KB full PDF they
			// read Small (341.3 KB), Medium (512.0 KB), Large (1024.0 KB) and Actual Size (3.0
			// MB), since only values above 1024 KB switch to MB.
			String[] items = {"Small ("+String.format("%.1f", smallSize)+unitFileSmall+")",
					"Medium ("+String.format("%.1f", mediumSize)+unitFileMedium+")",
					"Large ("+String.format("%.1f", largeSize)+unitFileLarge+")",
					"Actual Size ("+String.format("%.1f", actualSize)+unitFileActual+")"};
	
			AlertDialog.Builder builder = new AlertDialog.Builder(ViewDocsActivity.this);
		      builder.setTitle("PDF Quality options");
		      builder.setItems(items, new DialogInterface.OnClickListener() {
		    	  
		    	  
		       public void onClick(DialogInterface dialog, int item) {
		    	   // Item indexes follow the items array: 0 small, 1 medium, 2 large, 3 actual
		    	   // size.
		    	   switch(item){
		    	   case 0 ://SMALL
		    		   pro=ProgressDialog.show(ViewDocsActivity.this, "", "Loading...");
		    		   new Thread(){
			        		public void run() {
			        			try{
									File fileTemp;
									for(Content con:listGroupContent.get(currentGroup)){
										// Small decodes each page through resizeInSampleRatio with
										// ratio 4 (medium uses 2) and writes an 80-quality JPEG
										// named after the page into the temp folder.
										Bitmap smallbmp = ImageProcessing.resizeInSampleRatio(processedOrOriginal(con), 4);
										fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
										FileOutputStream fos = new FileOutputStream(fileTemp);
										smallbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
										fos.flush();
										fos.close();
									    smallbmp.recycle();
									}
									
									// writePDF gets the JPEGs written in the loop above, in the
									// group's order (a folder listing has no set order).
									File[] filelist=new File[listGroupContent.get(currentGroup).size()];
									for(int i=0;i<filelist.length;i++) filelist[i]=new File(ScandockPublic.tempPath+File.separator+listGroupContent.get(currentGroup).get(i).contentName);
										// This overload takes the temp files; the actual-size
										// choice calls the overload that takes the Content list
										// instead.
										ScandockPublic.writePDF(filelist, newNameGroup);
										
									// The temp JPEGs are deleted only after writePDF returns
									// normally; an exception skips this loop and leaves them in
									// the temp folder.
									for(Content con:listGroupContent.get(currentGroup)){
										 fileTemp =new File(ScandockPublic.tempPath+File.separator+con.contentName);
										 fileTemp.delete();
									 }
									
								}catch (IOException e) {
									e.printStackTrace();
								} catch (DocumentException e) {
									e.printStackTrace();
								} 
			        		     // Sent whether writing succeeded or not, so the progress dialog
			        		     // always closes and the share sheet always opens.
			        		     messageFinishPDF_forshare.sendEmptyMessage(0);
			        		}
			        	}.start();
		    		   
		    		   break;
		    	   case 1: //MEDIUM
		    		   pro=ProgressDialog.show(ViewDocsActivity.this, "", "Loading...");
		    		   new Thread(){
			        		public void run() {
			        			try{
									File fileTemp;
									for(Content con:listGroupContent.get(currentGroup)){
										Bitmap mediumbmp = ImageProcessing.resizeInSampleRatio(processedOrOriginal(con), 2);
										fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
										FileOutputStream fos = new FileOutputStream(fileTemp);
										mediumbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
										fos.flush();
										fos.close();
										mediumbmp.recycle();
									}
									
									File[] filelist=new File[listGroupContent.get(currentGroup).size()];
									for(int i=0;i<filelist.length;i++) filelist[i]=new File(ScandockPublic.tempPath+File.separator+listGroupContent.get(currentGroup).get(i).contentName);
										ScandockPublic.writePDF(filelist, newNameGroup);
										
									for(Content con:listGroupContent.get(currentGroup)){
										 fileTemp =new File(ScandockPublic.tempPath+File.separator+con.contentName);
										 fileTemp.delete();
									 }
									
								}catch (IOException e) {
									e.printStackTrace();
								} catch (DocumentException e) {
									e.printStackTrace();
								} 
			        		     messageFinishPDF_forshare.sendEmptyMessage(0);
			        		}
			        	}.start();
		    		   
		    		   break;
		    	   case 2: // LARGE

		    		   pro=ProgressDialog.show(ViewDocsActivity.this, "", "Loading...");
		    		   new Thread(){
			        		public void run() {
			        			try{
									File fileTemp;
									for(Content con:listGroupContent.get(currentGroup)){
										 // Large keeps the full decoded size and only re-encodes
										 // at quality 90.
										 Bitmap largebmp = BitmapFactory.decodeFile(processedOrOriginal(con));
										fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
										FileOutputStream fos = new FileOutputStream(fileTemp);
										largebmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
										fos.flush();
										fos.close();
										largebmp.recycle();
									}
									
									File[] filelist=new File[listGroupContent.get(currentGroup).size()];
									for(int i=0;i<filelist.length;i++) filelist[i]=new File(ScandockPublic.tempPath+File.separator+listGroupContent.get(currentGroup).get(i).contentName);
										ScandockPublic.writePDF(filelist, newNameGroup);
										
									for(Content con:listGroupContent.get(currentGroup)){
										 fileTemp =new File(ScandockPublic.tempPath+File.separator+con.contentName);
										 fileTemp.delete();
									 }
									
								}catch (IOException e) {
									e.printStackTrace();
								} catch (DocumentException e) {
									e.printStackTrace();
								} 
			        		     messageFinishPDF_forshare.sendEmptyMessage(0);
			        		}
			        	}.start();
		    		   
		    		   
		    		   
		    		   break;
		    	   case 3: // ACTUAL
		    		   pro=ProgressDialog.show(ViewDocsActivity.this, "", "Loading...");
			        	new Thread(){
			        		public void run() {
			        			try{
									// Actual size writes the PDF straight from the page files,
									// with no temp JPEGs to clean up.
									ScandockPublic.writePDF(listGroupContent.get(currentGroup),newNameGroup);
								}catch (IOException e) {
									e.printStackTrace();
								} catch (DocumentException e) {
									e.printStackTrace();
								} 
			        		     messageFinishPDF_forshare.sendEmptyMessage(0);
			        		}
			        	}.start();
			        	break;
		    	   }
		      }
		       
		      });
		      // Cancel only closes the dialog; the full-size PDF written for the estimate stays in
		      // the PDF folder.
		      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {           
		            public void onClick(DialogInterface dialogInterface, int i) {

		            }
		        });
		      
		      AlertDialog alert = builder.create();
		      alert.show();
		}
	};

     
    /**
     * Shares the group's PDF through a chooser: ACTION_SEND_MULTIPLE with one file URI, the group
     * name as subject and an HTML link as body text.
     */
    private Handler messageFinishPDF_forshare=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try{
				if(pro.isShowing())	pro.dismiss();
			}
			catch(Exception e){
				e.printStackTrace();
			}
	    	dbAdapter.open();
				 String newNameGroup=dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId);
		 	 dbAdapter.close();
		 	// The path is rebuilt from the name in the database, the same name writePDF was given.
		 	File file = new File(ScandockPublic.pdfPath+File.separator+newNameGroup+".pdf");
		      ArrayList<Uri> imageUris = new ArrayList<Uri>();
		      imageUris.add(Uri.fromFile(file));
			       String emailText = "<a href='http://www.docscanner.example'>Made with Scandock</a>";
			       dbAdapter.open();
			  		final String emailSubject=dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId);
			  	dbAdapter.close();
					Intent shareIntent = new Intent();
				    shareIntent.setType("application/pdf");
				    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				    shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
				    shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));
				    // Request code 0; onActivityResult only calls the superclass, so the chooser's
				    // result is not used.
				    startActivityForResult(Intent.createChooser(shareIntent, "Send PDF to..."),0);
      	 }
     };

     private Handler messageFinishCalJPGSize=new Handler() {
 		@Override
 		public void handleMessage(Message msg) {
 			// msg.what carries the page scope chosen before sizing, 0 for all pages and 1 for the
 			// current page. It is copied into a final local because the worker thread reads it
 			// after handleMessage has returned and the Message has gone back to the pool.
 			final int what=msg.what;
 			super.handleMessage(msg);
 			try{
 					if(pro.isShowing())	pro.dismiss();
      		}
      		catch(Exception e){
      			e.printStackTrace();
      		}
      		// Filled by the worker thread and passed in msg.obj to messageFinishJPG_forshare;
      		// every branch below adds its file URIs here.
      		final ArrayList<Uri> imageUris = new ArrayList<Uri>();
 			String[] items = {"Small ("+String.format("%.1f", smallSize)+unitFileSmall+")",
 					"Medium ("+String.format("%.1f", mediumSize)+unitFileMedium+")",
 					"Large ("+String.format("%.1f", largeSize)+unitFileLarge+")",
 					"Actual Size ("+String.format("%.1f", actualSize)+unitFileActual+")"};
 	
 			AlertDialog.Builder builder = new AlertDialog.Builder(ViewDocsActivity.this);
 		      builder.setTitle("Image Quality options");
 		      builder.setItems(items, new DialogInterface.OnClickListener() {
 		    	  
 		    	  
 		       public void onClick(DialogInterface dialog, final int item) {
 		    	   // The size choice and the page scope pick one of eight branches in the worker.
 		    	   // Every branch writes JPEGs into the temp folder except actual size, which
 		    	   // shares the page files themselves.
 		    	   pro=ProgressDialog.show(ViewDocsActivity.this, "", "Loading...");
 		    	  new Thread(){
 			        		public void run() {
 		     		    	   switch(item){
 		     		    	   case 0 ://SMALL
 		     		    		   switch (what) { // 0 shares all pages, 1 shares the current page
 			        					case 0:
 			        						 for(Content con:listGroupContent.get(currentGroup)){
 												 Bitmap smallbmp;
 												try {
 													smallbmp = ImageProcessing.resizeInSampleRatio(processedOrOriginal(con), 4);
 													File fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
 													 FileOutputStream fos = new FileOutputStream(fileTemp);
 													 smallbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
 													 fos.flush();
 													 fos.close();
 													 smallbmp.recycle();
 													// A page whose write throws is logged and left out
 													// of the list, so the share can carry fewer files
 													// than the group has pages.
 													imageUris.add(Uri.fromFile(fileTemp));
 													} catch (FileNotFoundException e) {
 														e.printStackTrace();
 													} catch (IOException e) {
 														e.printStackTrace();
 													}
 											 }
 			        						break;
 			        					case 1:
 			        				       // Only the page showing in the inner pager is exported.
 			        				       Content con=listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());
 			        				       Bitmap smallbmp;
			        						try {
			        							smallbmp = ImageProcessing.resizeInSampleRatio(processedOrOriginal(con), 4);
			        							File fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
			        							FileOutputStream fos = new FileOutputStream(fileTemp);
			        							smallbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			        							fos.flush();
			        							fos.close();
			        							smallbmp.recycle();
			        							imageUris.add(Uri.fromFile(fileTemp));
			        						} catch (FileNotFoundException e) {
			        							e.printStackTrace();
			        						} catch (IOException e) {
			        							e.printStackTrace();
			        						}
         							break;
 			        				}
 		     		    		   
 		     		    		   break;
 		     		    	   case 1: //MEDIUM
 		     		    		  switch (what) { // 0 shares all pages, 1 shares the current page
			        					case 0:
 	 			        					 for(Content con:listGroupContent.get(currentGroup)){
 	 											 Bitmap mediumbmp;
 	 											try {
 	 												mediumbmp = ImageProcessing.resizeInSampleRatio(processedOrOriginal(con), 2);
 	 												File fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
 	 												 FileOutputStream fos = new FileOutputStream(fileTemp);
 	 												 mediumbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
 	 												 fos.flush();
 	 												 fos.close();
 	 												 mediumbmp.recycle();
 	 												imageUris.add(Uri.fromFile(fileTemp));
 	 												} catch (FileNotFoundException e) {
 	 													e.printStackTrace();
 	 												} catch (IOException e) {
 	 													e.printStackTrace();
 	 												}
 	 											 }
 	 			        						break;
 	 			        					case 1:
 	 			        				       Content con=listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());
 	 			        				       Bitmap mediumbmp;
 	 	 										try {
 	 	 											mediumbmp = ImageProcessing.resizeInSampleRatio(processedOrOriginal(con), 2);
 	 	 											File fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
 	 	 											FileOutputStream fos = new FileOutputStream(fileTemp);
 	 	 											mediumbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
 	 	 											fos.flush();
 	 	 											fos.close();
 	 	 											mediumbmp.recycle();
 	 	 											imageUris.add(Uri.fromFile(fileTemp));
 	 	 										} catch (FileNotFoundException e) {
 	 	 											e.printStackTrace();
 	 	 										} catch (IOException e) {
 	 	 											e.printStackTrace();
 	 	 										}
 	          							break;
 	 			        				}
 		     		    		    
 		     		    		   break;
 		     		    	   case 2: // LARGE
 		     		    		  switch (what) { // 0 shares all pages, 1 shares the current page
			        					case 0:
 			        						 for(Content con:listGroupContent.get(currentGroup)){
 												 Bitmap largebmp;
 												try {
 													// Large decodes the page at full size and re-encodes
 													// it at quality 90.
 													largebmp = BitmapFactory.decodeFile(processedOrOriginal(con));
 													File fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
 													FileOutputStream fos = new FileOutputStream(fileTemp);
 													largebmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
 													fos.flush();
 													fos.close();
 													largebmp.recycle();
 											    	imageUris.add(Uri.fromFile(fileTemp));
 													} catch (FileNotFoundException e) {
 														e.printStackTrace();
 													} catch (IOException e) {
 														e.printStackTrace();
 													}
 											 }
 			        						break;
 			        					case 1:
 			        				       Content con=listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());
			        				       Bitmap largebmp;
	 										try {
	 											largebmp = BitmapFactory.decodeFile(processedOrOriginal(con));
	 											File fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
	 											FileOutputStream fos = new FileOutputStream(fileTemp);
	 											largebmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
	 											fos.flush();
	 											fos.close();
	 											largebmp.recycle();
	 									    	imageUris.add(Uri.fromFile(fileTemp));
	 										} catch (FileNotFoundException e) {
	 											e.printStackTrace();
	 										} catch (IOException e) {
	 											e.printStackTrace();
	 										}
          							break;
 			        				}
 		     		    		   
 		     		    		   
 		     		    		   
 		     		    		   break;
 		     		    	   case 3: // ACTUAL
 		     		    		  switch (what) { // 0 shares all pages, 1 shares the current page
			        					case 0:
 			        					for(Content con:listGroupContent.get(currentGroup)){
 			        						// Actual size shares the processed file when it
 			        						// exists, otherwise the original, without copying
 			        						// either.
 			        						File fileTemp = new File(processedOrOriginal(con));
 											imageUris.add(Uri.fromFile(fileTemp));
 							        	}
 			        					break;
 			        					case 1:
 			        				       Content con=listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());
                                            File fileTemp = new File(processedOrOriginal(con));
										    imageUris.add(Uri.fromFile(fileTemp));
          							break;
 			        				}
 		     		    		   break;
 		     		    	   }
 			        			 // The list goes out even when empty or partial; the share handler
 			        			 // casts msg.obj back to ArrayList<Uri>.
 			        			 Message msg = new Message();
			        			 msg.obj = imageUris; 
			        			 messageFinishJPG_forshare.sendMessage(msg);
 			        		}
 		    	  }.start();
					
		      }
		       
		      });
		      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {           
		            public void onClick(DialogInterface dialogInterface, int i) {
		            }
		        });
		      
		      AlertDialog alert = builder.create();
		      alert.show();
 		}
 	};
 	/**
 	 * Closes the progress dialog and shares the URIs from msg.obj in one chooser, typed
 	 * image/jpeg, with the group name as subject and the same HTML body text as the PDF share.
 	 */
 	private Handler messageFinishJPG_forshare=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try{
				if(pro.isShowing())	pro.dismiss();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		     String emailText = "<a href='http://www.docscanner.example'>Made with Scandock</a>";
		     dbAdapter.open();
		  		final String emailSubject=dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId);
		  	dbAdapter.close();
				Intent shareIntent = new Intent();
			    shareIntent.setType("image/jpeg");
			    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)msg.obj);
			    shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			    shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));
			    startActivityForResult(Intent.createChooser(shareIntent, "Share Image to..."),0);
     	 }
    };
    public ViewDocsActivity() {
    	super();
	}
    
    /**
     * Screen size read in onCreate; half of each is the pivot when a page's zoom is reset to 1.
     */
    private int ivHeight=0,ivWidth=0;
    private float ivRatio=0.0f;
    /**
     * countQ is how many pages this pass queued for auto-processing and count how many of them
     * have finished; messageProgess shows count*100/countQ.
     */
    private int countQ=0,count=0;
    /**
     * Set by the EDIT preview case, true only when the page has IQ data whose verifyAtiz is 1; the
     * true-colour option is accepted only then.
     */
    private Boolean statusHasIQ=false;
    /**
     * Index of the visible group in listGroupContent; taken from the intent and updated on each
     * outer page change.
     */
    private int currentGroup=0;
    /**
     * Offscreen GPUImage of the enhancement saves; each save thread creates a new one here.
     */
    private GPUImage mGPUImage=null;
    /**
     * Point count passed to searchBoundDoc and RegressionwithRefinement for every side of the page
     * outline.
     */
    private int numberPoint=7 ;
    /**
     * Current page fitted to the preview. The EDIT case builds it and the later preview cases
     * start from it.
     */
    private Bitmap bmpOriginalResize=null;

   /**
    * Refreshes the inner pager so rewritten files show and closes the rotate dialog. When what is
    * 1, as after an enhancement save, it also redraws the enhancement icon of the current page.
    */
   private Handler messageForUpadateListView=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				groupListView=((GroupListView)(mJazzy.findViewFromObject(currentGroup)));
				if(groupListView!=null) groupListView.pager.getAdapter().notifyDataSetChanged();
				
				// progressRotate is null until the first rotation; the catch absorbs that as well
				// as a dialog that is already closed.
				try {
					if(progressRotate.isShowing())
						progressRotate.dismiss();
		    	} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(msg.what==1){
					CheckEnhancement(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentId);
				}
       	 	}
        };

    /*updates the processing progress and shows the edit control once the current page is done*/
   private Handler messageProgess=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// countQ of 0 means nothing was queued, so the bar and label are hidden and the queue
			// is stopped at once.
			if(countQ!=0){
				
				groupListView=((GroupListView)(mJazzy.findViewFromObject(currentGroup)));
				if(statusFileExistSome==true){
					// In a partly processed group the check is offset by the pages already done:
					// with 5 pages, 2 of them queued and count at 0, the edit control appears when
					// page index 3 is showing.
					if(groupListView.pager.getCurrentItem()==count+(groupListView.getCount()-countQ)){
						 mLayout_reedit.setVisibility(View.VISIBLE);
					}
				}else{ /*-- if not some img  show edit control*/
					
					// With every page queued, the edit control appears when the current page index
					// equals the number of tasks that finished before this one.
					if(groupListView.pager.getCurrentItem()==count){
						 mLayout_reedit.setVisibility(View.VISIBLE);
					}
				}
				
				if(groupListView!=null) groupListView.pager.getAdapter().notifyDataSetChanged();
				 count++;
				 // Integer division: with countQ 3 the label reads 33, 66 and then 100, and at 100
				 // the bar and label hide and the queue stops.
				 progressValue=(count*100)/countQ;
					progressText.setText(progressValue+" %");
				 if(progressValue>=100){
					 m_regularProgressBar.setVisibility(View.INVISIBLE);
					 progressText.setVisibility(View.INVISIBLE);
					 queue.stop();
				 }
			}else{
				 m_regularProgressBar.setVisibility(View.INVISIBLE);
				 progressText.setVisibility(View.INVISIBLE);
				 queue.stop();
			}
      	 }
     };
     
   /**
    * Posted from onCheckedChanged when true colour is chosen for a page without verified IQ data.
    */
   private Handler messageNotFoundIQ=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Toast.makeText(getApplicationContext(),"Image IQ not Found", Toast.LENGTH_SHORT).show();
       	 }
        };

	/*applies the selected enhancement to the preview before it is drawn*/
	private ViewTreeObserver.OnPreDrawListener preDrawListener=new ViewTreeObserver.OnPreDrawListener() {
		// The cases here are the enhancement constants. Each one-shot case sets
		// currentEnhance back to NONE so later pre-draw passes do not apply it again. Returning true
		// lets every draw go ahead.
		@Override
		public boolean onPreDraw() {
			switch(currentEnhance){
			case TRUE: //TRUE COLOR
				{
					// The dialog stays until the worker has rendered the true-colour bitmap built
					// from the IQ data of the EDIT load; the preview passes false to
					// ImageWithTrueColorData, while the saves pass true.
					final ProgressDialog progressTrueColor=ProgressDialog.show(ViewDocsActivity.this, "", "Loading...");
					new Thread(){
						public void run() {
							IQColorDetection iqColorDetection = new IQColorDetection();
							Bitmap bmpReTrue = iqColorDetection.ImageWithTrueColorData(iq, bmpOriginalResize, false);
							viewEditColor.setImage(bmpReTrue);
							mFilter = new GPUImageFilter();
							viewEditColor.setFilter(mFilter);
							viewEditColor.requestRender();
							try{
								progressTrueColor.dismiss();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}.start();
					currentEnhance=NONE;
					break;
				}
			case ORIGINAL:
				{
					// Shows the fitted page unfiltered by giving the view a plain GPUImageFilter.
					viewEditColor.setImage(bmpOriginalResize);
					mFilter = new GPUImageFilter();
					viewEditColor.setFilter(mFilter);
					viewEditColor.requestRender();
					currentEnhance=NONE;
					break;
				}
			case GRAY:
				{
					// Gray replaces the whole filter, so an earlier brightness or threshold filter
					// is dropped.
					mFilter = new GPUImageGrayscaleFilter();
					viewEditColor.setImage(bmpOriginalResize);
					viewEditColor.setFilter(mFilter);
					viewEditColor.requestRender();
					currentEnhance=NONE;
					break;
				}
			case BW:
				{
					// Black and white starts the luminance threshold at 0.5 and creates an
					// adjuster, so the threshold slider drives this filter from then on. A save
					// uses range(seekValueThreshold, 0, 1), which also gives 0.5 for the slider
					// value 50.
					mFilter = new GPUImageLuminanceThresholdFilter(0.5f);
					viewEditColor.setImage(bmpOriginalResize);
					viewEditColor.setFilter(mFilter);
					mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
					viewEditColor.requestRender();
					currentEnhance=NONE;
					break;
				}
			case EDIT: // load the current page and its saved enhancement
				{
					// Loads the visible page's IQ data, if any, and sets statusHasIQ only when
					// verifyAtiz is 1.
					int currentGroupIndex=groupListView.pager.getCurrentItem();
					dbAdapter.open();
					int content_id=listGroupContent.get(currentGroup).get(currentGroupIndex).contentId;
					if(dbAdapter.queryHasIq(content_id)){
						iq=new IQData(dbAdapter.queryIqData(content_id));
						if(iq.verifyAtiz==1){
							statusHasIQ=true;
						}else{
							statusHasIQ=false;
						}
					}else{
						statusHasIQ=false;
					}
					dbAdapter.close();
					String ss=listGroupContent.get(currentGroup).get(currentGroupIndex).contentName;
					// The cache file holds the page already cropped and unwarped; SaveCacheFile
					// builds it here, on the UI thread, when it is missing.
					File cacheFile=new File(getCacheDir()+File.separator+ss);
					if(!cacheFile.exists()){
						SaveCacheFile(currentGroupIndex);
					}
					Bitmap bitmapOri=BitmapFactory.decodeFile(cacheFile.getPath());
					// If the cache cannot be decoded, the original page is used uncropped.
					if(bitmapOri==null){
						bitmapOri=BitmapFactory.decodeFile(listGroupContent.get(currentGroup).get(currentGroupIndex).contentPath);
					}
					// These locals hide the screen-size fields of the same names. The preview's
					// measured size is what counts here, and in a pre-draw pass the view has been
					// measured.
					int ivHeight=viewEditColor.getMeasuredHeight();
					int ivWidth=viewEditColor.getMeasuredWidth();
					float ivRatio=(float)ivWidth/ivHeight;
					float widthImgOri=bitmapOri.getWidth();
					float heightImgOri=bitmapOri.getHeight();
					float imgRatio=widthImgOri/heightImgOri;
					// An image wider than the view fits to the view width, a taller one to its
					// height. For example, a 2480x3508 page (ratio 0.707) in a 1080x1620 view
					// (ratio 0.667) is sized by 1080.
					if(imgRatio>ivRatio){
						bmpOriginalResize=ImageProcessing.resizeAspectRatio_fixWidth(bitmapOri, ivWidth);
					}else{
						bmpOriginalResize=ImageProcessing.resizeAspectRatio(bitmapOri, ivHeight);
					}
					// Only the fitted copy is kept; the full-size decode is recycled.
					if(!bitmapOri.isRecycled()){
						bitmapOri.recycle();
					}
					groupListView=((GroupListView)(mJazzy.findViewFromObject(currentGroup)));
					viewEditColor.setImage(bmpOriginalResize);
					viewEditColor.requestRender();
					dbAdapter.open();
					// Setting currentEnhance to the stored mode makes the next pre-draw pass draw
					// it. Each check below calls onCheckedChanged when it changes the selection,
					// and that handler sets both fields too and resets the sliders, so for the
					// black-and-white modes the second check on radioGroup_BW decides the final
					// mode.
					switch(dbAdapter.queryEnhancement(content_id)){
					case TRUE:
						currentEnhanceType=TRUE;
						currentEnhance=TRUE;
						changeEnhance.setImageResource(R.drawable.reedit_color_true);
						radioGroup_Enhance.check(R.id.option2);
						break;
					case ORIGINAL:
						currentEnhanceType=ORIGINAL;
						currentEnhance=ORIGINAL;
						changeEnhance.setImageResource(R.drawable.reedit_color_original);
						radioGroup_Enhance.check(R.id.option1);
						break;
					case GRAY:
						currentEnhanceType=GRAY;
						currentEnhance=GRAY;
						changeEnhance.setImageResource(R.drawable.reedit_color_gray);
						radioGroup_Enhance.check(R.id.option4);
						break;
					case BW:
						currentEnhanceType=BW;
						currentEnhance=BW;
						changeEnhance.setImageResource(R.drawable.reedit_color_bw);
						radioGroup_Enhance.check(R.id.option5);
						radioGroup_BW.check(R.id.radioButtonTH);
						layout_options_bw.setVisibility(View.VISIBLE);
						layout_options.setVisibility(View.INVISIBLE);
						break;
					case MAGIC:
						currentEnhanceType=MAGIC;
						currentEnhance=MAGIC;
						changeEnhance.setImageResource(R.drawable.black_enhance_magic);
						radioGroup_Enhance.check(R.id.option3);
						break;
					case BW_GLOBAL:
						currentEnhanceType=BW_GLOBAL;
						currentEnhance=BW_GLOBAL;
						changeEnhance.setImageResource(R.drawable.reedit_color_bw);
						radioGroup_Enhance.check(R.id.option5);
						radioGroup_BW.check(R.id.radioButtonGLO);
						layout_options_bw.setVisibility(View.VISIBLE);
						layout_options.setVisibility(View.INVISIBLE);
						break;
					case BW_ADAPTIVE:
						currentEnhanceType=BW_ADAPTIVE;
						currentEnhance=BW_ADAPTIVE;
						changeEnhance.setImageResource(R.drawable.reedit_color_bw);
						radioGroup_Enhance.check(R.id.option5);
						radioGroup_BW.check(R.id.radioButtonDy);
						layout_options_bw.setVisibility(View.VISIBLE);
						layout_options.setVisibility(View.INVISIBLE);
						break;
					// Any other stored value leaves both fields at NONE, so no further preview
					// runs.
					default:
						currentEnhance=NONE;
						currentEnhanceType=NONE;
						break;
					}
					dbAdapter.close();
					break;
				}
			case BRIGHTNESS_CONTRAST:
				{
					// Rebuilt each time a slider drag starts in a non-threshold mode. For gray
					// pages the grayscale filter stays in the group, so adjusting does not bring
					// the colour back.
					List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
					if(currentEnhanceType==GRAY){
						filters.add(new GPUImageContrastFilter(1.0f));
						filters.add(new GPUImageBrightnessFilter(0.0f));
						filters.add(new GPUImageGrayscaleFilter());
					}else{
						filters.add(new GPUImageContrastFilter(1.0f));
						filters.add(new GPUImageBrightnessFilter(0.0f));
					}
					mFilter = new GPUImageFilterGroup(filters);
					viewEditColor.setFilter(mFilter);
					mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
					if(mFilterAdjuster!=null){
						// Contrast comes first and brightness second with 20 added; the save paths
						// use the same pair, so the file matches the preview.
						mFilterAdjuster.adjust(seekValueContrast, seekValueBright+20);
					}
					viewEditColor.requestRender();
					currentEnhance=NONE;
					break;
				}
			case THRESHOLD:
				{
					// Setting the image again re-renders the filter already on the view, and the
					// adjuster, if any, gets the threshold slider value.
					viewEditColor.setImage(bmpOriginalResize);
					if(mFilterAdjuster!=null){
						mFilterAdjuster.adjust(seekValueThreshold);
					}
					viewEditColor.requestRender();
					currentEnhance=NONE;
					break;
				}
			case MAGIC:
				{
					// Magic colour is previewed at strength 1.0, while both saves apply it at 4.0.
					final ProgressDialog progressMagicColor=ProgressDialog.show(ViewDocsActivity.this, "", "Loading...");
					new Thread(){
						public void run() {
							Bitmap bmpMagic = ImageProcessing.MagicColor(ViewDocsActivity.this, bmpOriginalResize, 1.0f);
							viewEditColor.setImage(bmpMagic);
							mFilter = new GPUImageFilter();
							viewEditColor.setFilter(mFilter);
							viewEditColor.requestRender();
							try{
								progressMagicColor.dismiss();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}.start();
					currentEnhance=NONE;
					break;
				}
			case BW_GLOBAL:
				{
					// Global threshold runs on a worker thread behind a dialog that the worker
					// dismisses after rendering.
					final ProgressDialog progressGlobalTH=ProgressDialog.show(ViewDocsActivity.this, "", "Loading...");
					new Thread(){
						public void run() {
							Bitmap bmpGlobal = ImageProcessing.Global_Threshold(ViewDocsActivity.this, bmpOriginalResize);
							viewEditColor.setImage(bmpGlobal);
							mFilter = new GPUImageFilter();
							viewEditColor.setFilter(mFilter);
							viewEditColor.requestRender();
							try{
								progressGlobalTH.dismiss();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}.start();
					currentEnhance=NONE;
					break;
				}
			case BW_ADAPTIVE:
				{
					// Adaptive threshold runs the same way on a worker thread behind its own
					// dialog.
					final ProgressDialog progressAdaptiveTH=ProgressDialog.show(ViewDocsActivity.this, "", "Loading...");
					new Thread(){
						public void run() {
							Bitmap bmpAdaptive = ImageProcessing.Adaptive_Threshold(ViewDocsActivity.this, bmpOriginalResize);
							viewEditColor.setImage(bmpAdaptive);
							mFilter = new GPUImageFilter();
							viewEditColor.setFilter(mFilter);
							viewEditColor.requestRender();
							try{
								progressAdaptiveTH.dismiss();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}.start();
					currentEnhance=NONE;
					break;
				}
			default:
				break;
			}
			return true;
		}
	};
	
	/**
	 * False while a rotation runs. rotateTouch and cratePDFTouch refuse to start while it is
	 * false, and the rotation's last task sets it back.
	 */
	private boolean readyPDF=true;

	
	 /**
	  * msg.what is the zero-based index of the page just saved. After the page at countDoc - 1 it
	  * closes the dialog and reloads the pager through messageForUpadateListView with what 1.
	  */
	 private Handler messageFinishMultiEnhance=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				 // With countDoc 4 the label goes from "1 of 4" to "4 of 4".
				 if(dialog.isShowing())progressTxt.setText((msg.what+1)+" of "+countDoc);
				if(msg.what==countDoc-1){
					if(dialog.isShowing())	dialog.dismiss();
					messageForUpadateListView.sendEmptyMessage(1);
				}
       	 }
        };

	/**
	 * Posted 100 ms after requestFocus, so the field already has focus when the keyboard is asked
	 * for.
	 */
	private Runnable showKeyboard=new Runnable() {
		@Override
		public void run() {
			InputMethodManager keyboard=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.showSoftInput(edit_name, 0);
		}
	};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_docs);
        // Fullscreen hides the status bar; the action bar shows the custom title view set below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.select_all);
        getSupportActionBar().setCustomView(R.layout.customviewdoc_actionbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        // getExtras() returns null when no extras were passed, and that throws here. Without
        // "library-index" (not opened from the library) the index is -1.
        currentGroup = getIntent().getExtras().getInt("current-group");
        // Handed on to Edit_Viewdocs from the Edit menu item.
        libraryindex = getIntent().getExtras().getInt("library-index", -1);
        dbAdapter = new DBAdapter(this);
        txtName = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.textViewActionBarTitle);
        txtName.setClickable(true);
        // Tapping the title opens a rename action mode whose custom view holds the name field,
        // filled with the group's current name; the rename itself is stored when that mode is
        // destroyed.
        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditMode = startActionMode(new AnActionModeEdit());
                View customNav = LayoutInflater.from(getApplicationContext()).inflate(R.layout.customactionmodeedit,null);
                mEditMode.setCustomView(customNav);
                edit_name = (EditText)mEditMode.getCustomView().findViewById(R.id.editText_Name);
                dbAdapter.open();
                edit_name.setText(dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId));
                dbAdapter.close();
                edit_name.setFocusableInTouchMode(true);
                edit_name.requestFocus();
                edit_name.postDelayed(showKeyboard, 100);
                // Touching the field focuses it again and re-requests the keyboard; returning true
                // consumes the touch.
                edit_name.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        edit_name.setFocusableInTouchMode(true);
                        edit_name.requestFocus();
                        edit_name.postDelayed(showKeyboard, 100);
                        return true;
                    }
                });
                edit_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
                        // Enter or Done only closes the action mode once the name passes both
                        // checks; AnActionModeEdit.onDestroyActionMode then writes it to the
                        // database.
                        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionID == EditorInfo.IME_ACTION_DONE)) {
                            if (edit_name.getText().toString().trim().length()>0){
                                // Letters, digits, dot, question mark and space are allowed:
                                // "Report 2" passes, "Report_2" is refused.
                                if (edit_name.getText().toString().matches("[a-zA-Z0-9.? ]*")) {
                                    edit_name.setFocusable(false);
                                    edit_name.requestFocus();
                                    InputMethodManager imanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imanager.hideSoftInputFromWindow(edit_name.getWindowToken(), 0);
                                    if (mEditMode != null) {
                                        mEditMode.finish();
                                    }
                                }else{
                                    Toast.makeText(getApplicationContext(), "Please input name only a-z, A-Z and 0-9", Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getApplicationContext(), "Please input name.", Toast.LENGTH_SHORT).show();
                            }
                        } // end if.
                        // Returning true consumes the key, so a refused name keeps the field and
                        // the action mode open.
                        return true;
                    } // end onEditorAction.
                });
            }
        });
        countTextView = (TextView) findViewById(R.id.viewdocs_textcount);
        countPageFrame = (FrameLayout) findViewById(R.id.viewdocs_framecount);
        arrowView = (ImageView) findViewById(R.id.viewdocs_arrow);
        mLayout_reedit = (FrameLayout) findViewById(R.id.layout_reedit);
        mLayout_reedit.setVisibility(View.INVISIBLE);
        mLayout_enhancement = (LinearLayout) findViewById(R.id.layout_enhancement);
        layout_options = (LinearLayout) findViewById(R.id.layout_options);
        layout_options_bw = (LinearLayout) findViewById(R.id.layout_option_bw);
        changeEnhance = (ImageButton)findViewById(R.id.imageButton_enhance);
        // Screen size from ScandockPublic.currentDisplay, used as the zoom pivot and for its
        // ratio.
        ivHeight = ScandockPublic.currentDisplay.getHeight();
        ivWidth = ScandockPublic.currentDisplay.getWidth();
        ivRatio = (float) ivWidth / ivHeight;
        m_regularProgressBar = (ProgressBar)findViewById(R.id.progressBarjaa);
        m_regularProgressBar.setVisibility(View.INVISIBLE);
        progressText = (TextView)findViewById(R.id.progressTxt);
        progressText.setText("0 %");
        progressText.setVisibility(View.INVISIBLE);
        mAdjustBrightness = (SeekBar)findViewById(R.id.seekBarBrightness);
        mAdjustContrast = (SeekBar)findViewById(R.id.seekBarContrast);
        mAdjustThreshold = (SeekBar)findViewById(R.id.seekThreshold);
        mAdjustBrightness.setOnSeekBarChangeListener(this);
        mAdjustContrast.setOnSeekBarChangeListener(this);
        mAdjustThreshold.setOnSeekBarChangeListener(this);
        radioGroup_Enhance = (RadioGroup)findViewById(R.id.buttongroup2);
        // option1 is checked before the listener is attached, so start-up does not run
        // onCheckedChanged.
        radioGroup_Enhance.check(R.id.option1);
        radioGroup_Enhance.setOnCheckedChangeListener(this);
        radioGroup_BW = (RadioGroup)findViewById(R.id.radioGroupBW);
        radioGroup_BW.setOnCheckedChangeListener(this);
        viewEditColor = (GPUImageView)findViewById(R.id.gpuimageview);
        viewEditColor.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        viewEditColor.setVisibility(View.INVISIBLE);
        // The pre-draw listener is registered before the pager is built, so the preview reacts
        // from the first frame.
        initImageView();
        setupJazziness(JazzyViewPager.TransitionEffect.Standard);
    } // end onCreate.

    /**
     * Registers the pre-draw listener once; it then runs before every draw of the window for the
     * life of the screen.
     */
    private void initImageView() {
        ViewTreeObserver vto = viewEditColor.getViewTreeObserver();
        vto.addOnPreDrawListener(preDrawListener);
    }
    /**
     * Builds the outer pager on listGroupContent, shows the starting group and attaches the outer
     * page listener, which in turn attaches an inner page listener to each group it lands on.
     */
    private void setupJazziness(JazzyViewPager.TransitionEffect effect) {
        try {
            mJazzy = (JazzyViewPager) findViewById(R.id.jazzy_pager2);
            mJazzy.setTransitionEffect(effect);
            mJazzy.setAdapter(new ViewDocsAdapter(this, listGroupContent, mJazzy));
            mJazzy.setPageMargin(30);
            mJazzy.setCurrentItem(currentGroup);
            txtName.setText(listGroupContent.get(currentGroup).get(0).contentGroupName);
            groupListView = (GroupListView)mJazzy.findViewFromObject(currentGroup);
            CheckEnhancement(listGroupContent.get(currentGroup).get(0).contentId);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        mJazzy.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                mLayout_enhancement.setVisibility(View.INVISIBLE);
                viewEditColor.setVisibility(View.INVISIBLE);
                layout_options.setVisibility(View.INVISIBLE);
                if (mMode != null) {
                    mMode.finish();
                }
                // Resets the zoom of the page being left; groupListView still points at the old
                // group here, because currentGroup changes only on the next line.
                groupListView.getViewfromPosition(groupListView.pager.getCurrentItem()).setScale(1.0f,ivWidth/2,ivHeight/2,false);
                currentGroup = position;
                dbAdapter.open();
                txtName.setText(dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId));
                dbAdapter.close();
                // Leaving a group abandons its unfinished auto-processing: both counters return to
                // zero and queued tasks are cancelled.
                if (countQ!=0){
                    countQ=0;
                    count = 0;
                    progressText.setText("0 %");
                    queue.CancelQueue();
                    queue.stop();

                }
                groupListView = (GroupListView)mJazzy.findViewFromObject(currentGroup);
                if(groupListView != null){
                    CheckEnhancement(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentId);
                    // The arrow shows only when more pages follow the current one.
                    if (groupListView.getCount() > 1 && groupListView.pager.getCurrentItem() != groupListView.getCount()-1) {
                        arrowView.setVisibility(View.VISIBLE);
                    } else {
                        arrowView.setVisibility(View.INVISIBLE);
                    }
                    if (groupListView!=null) {
                        if(SettingsValue.autoProcess){
                            if(queue == null){
                                queue = new TaskQueue();
                            }
                            queue.start();
                            count = 0;
                            statusFileExistSome = false;
                            // queue every page of the group whose processed file is still missing
                            for (Content content:listGroupContent.get(currentGroup)){
                                File file = new File(content.contentProcessPath);
                                if (!file.exists()) {
                                    countQ++;
                                    m_regularProgressBar.setVisibility(View.VISIBLE);
                                    mLayout_reedit.setVisibility(View.INVISIBLE);
                                    AutoProcessWithAffine(content);
                                } else {
                                    // An already processed page sets count to the full page count
                                    // and shows the edit control; the check after the loop resets
                                    // count when some pages were queued.
                                    count = listGroupContent.get(currentGroup).size();
                                    m_regularProgressBar.setVisibility(View.INVISIBLE);
                                    progressText.setVisibility(View.INVISIBLE);
                                    mLayout_reedit.setVisibility(View.VISIBLE);
                                }
                            }
                            // Marks a partly processed group. With 5 pages and 2 files missing,
                            // countQ is 2, count is reset to 0 and the flag is set. With all 5
                            // missing, countQ equals the page count and the flag stays false.
                            // With none missing, countQ stays 0 and count is 5.
                            if (countQ != 0 && countQ != groupListView.getCount()){
                                count = 0;
                                statusFileExistSome = true;
                            }
                        }else{
                            m_regularProgressBar.setVisibility(View.INVISIBLE);
                            progressText.setVisibility(View.INVISIBLE);
                        }
                        // Replaces the inner pager's listener for the newly shown group;
                        // onResume's timer installs one that does the same.
                        groupListView.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                            public void onPageSelected(int position) {
                                mLayout_enhancement.setVisibility(View.INVISIBLE);
                                viewEditColor.setVisibility(View.INVISIBLE);
                                layout_options.setVisibility(View.INVISIBLE);
                                if (mMode != null) {
                                    mMode.finish();
                                }
                                CheckEnhancement(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentId);
                                groupListView.getViewfromPosition(position).setScale(1.0f,ivWidth/2,ivHeight/2,false);
                                File file = new File(listGroupContent.get(currentGroup).get(position).contentProcessPath);
                                // With auto-processing on, the edit control waits for the page's
                                // processed file; with it off the control is always shown.
                                if (SettingsValue.autoProcess) {
                                    if (!file.exists()) {
                                        mLayout_reedit.setVisibility(View.INVISIBLE);
                                    }else{
                                        mLayout_reedit.setVisibility(View.VISIBLE);
                                    }
                                }else{
                                    mLayout_reedit.setVisibility(View.VISIBLE);
                                }
                                countTextView.setText(String.format("%d of %d", position + 1, groupListView.getCount()));
                                if (countPageFrame.getVisibility() == View.INVISIBLE){
                                    countPageFrame.setVisibility(View.VISIBLE);
                                    // The counter hides 1200 ms after it was shown; a page change
                                    // while it is visible leaves that earlier timer running.
                                    Handler handler1 = new Handler();
                                    handler1.postDelayed(new Runnable(){
                                        public void run() {
                                            countPageFrame.setVisibility(View.INVISIBLE);
                                        }
                                    }, 1200);
                                }
                                if (groupListView.getCount() > 1 && position != groupListView.getCount()-1) {
                                    arrowView.setVisibility(View.VISIBLE);
                                } else {
                                    arrowView.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    protected void onStart() {
        // Read first, so the same group is shown again if the adapter is replaced.
        int index = mJazzy.getCurrentItem();
        // Unless ScandockPublic.stateViewdoc is true, the screen clears back to HomeActivity and
        // finishes. The flag is consumed here, so the next start needs it set again.
        if(ScandockPublic.stateViewdoc){
            ScandockPublic.stateViewdoc = false;
            if(mJazzy != null && ScandockPublic.stateUpdateViewdoc){
                ScandockPublic.stateUpdateViewdoc = false;
                // A fresh adapter rebuilds every group view from listGroupContent.
                mJazzy.setAdapter(new ViewDocsAdapter(this, listGroupContent, mJazzy));
                mJazzy.setCurrentItem(index);
            }
            if (dbAdapter != null){
                dbAdapter.open();
                txtName.setText(dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId));
                dbAdapter.close();
            }
        }else{
            HomeActivity.homeState = 0;
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        AppRater.app_launched(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stopping while the bar shows unfinished work sets stateViewdoc, so the next onStart
        // stays on this screen instead of going home.
        if(m_regularProgressBar.getVisibility() == View.VISIBLE && progressValue<100){
            ScandockPublic.stateViewdoc = true;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling timer and cancels queued auto-processing; onResume queues the missing
        // pages again.
        if (timerGroupView != null) {
            timerGroupView.cancel();
        }
        if(SettingsValue.autoProcess && countQ != 0){
            queue.CancelQueue();
            queue.stop();
            countQ = 0;
            count = 0;
        }
    }

	
	@Override
	protected void onResume() {
		try {
			if(groupListView != null){
				groupListView.pager.getAdapter().notifyDataSetChanged();
				CheckEnhancement(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentId);
			}
			
			// The group view may not exist yet when onResume runs. This polls every 200 ms until
			// the outer pager has built it, wires the page listener once, and then cancels itself.
			// onPause cancels it too; the next onResume polls again.
			Timer timer = new Timer();
			timerGroupView = timer;
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread; only the arrow, the current page and the counter
					// are set through runOnUiThread.
					if(mJazzy.findViewFromObject(currentGroup) != null){
						groupListView = (GroupListView) mJazzy.findViewFromObject(currentGroup);
						if(groupListView.getCount() > 1){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									arrowView.setVisibility(View.VISIBLE);
									// The "image-current" extra moves the pager to the requested
									// page once and is then removed, so later resumes keep the
									// user's page; without it the current page stays.
									groupListView.pager.setCurrentItem(getIntent().getIntExtra("image-current", groupListView.pager.getCurrentItem()));
									getIntent().removeExtra("image-current");
									countTextView.setText(String.format("%d of %d", groupListView.pager.getCurrentItem() + 1,groupListView.getCount()));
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
								groupListView.getViewfromPosition(position).setScale(1f, ivWidth / 2,ivHeight / 2, false);
								File file = new File(listGroupContent.get(currentGroup).get(position).contentProcessPath);
								if (SettingsValue.autoProcess == true) {
									if (file.exists() == false) {
										mLayout_reedit.setVisibility(View.INVISIBLE);
									} else {
										mLayout_reedit.setVisibility(View.VISIBLE);
									}
								} else {
									mLayout_reedit.setVisibility(View.VISIBLE);
								}
								countTextView.setText(String.format("%d of %d",position + 1,groupListView.getCount()));
								
								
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
								
								if(groupListView.getCount() > 1 && position != groupListView.getCount()-1)
									arrowView.setVisibility(View.VISIBLE);
								else
									arrowView.setVisibility(View.INVISIBLE);
							}
						});
						// Cancelling from inside the task stops later runs once the group view has
						// been wired.
						timer.cancel();
					}
				}
				};
			timer.schedule(task, 0, 200);
			
	        // Queues every page of the current group that has no processed file, as the outer page
	        // listener does.
	        if (SettingsValue.autoProcess == true) {
	        	if(queue == null){
	        		queue = new TaskQueue(); 
	        	}	        	
	        	queue.start();
	        	count = 0;
	        	statusFileExistSome = false;
	            for (Content aListGroupContent : listGroupContent.get(currentGroup)) {
	                File file = new File(aListGroupContent.contentProcessPath);
	                if (file.exists() == false) {
	                	m_regularProgressBar.setVisibility(View.VISIBLE);
	                     countQ++;
	                    AutoProcessWithAffine(aListGroupContent);
	                } else {
	                    count = listGroupContent.get(currentGroup).size();
	                    mLayout_reedit.setVisibility(View.VISIBLE);
	                }
	            }
	            // If only some pages were queued, count starts again from 0 and
	            // statusFileExistSome records the mixed state. If none or all were queued, both
	            // keep the values set before the loop.
	            if (countQ != 0) {
	                if (countQ != listGroupContent.get(currentGroup).size()) {
	                    count = 0;
	                    statusFileExistSome = true;
	                }
	            }
	        } else {
	        	m_regularProgressBar.setVisibility(View.INVISIBLE);
	   	        progressText.setVisibility(View.INVISIBLE);
	            mLayout_reedit.setVisibility(View.VISIBLE);
	        }
			
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while resuming closes the screen.
			this.finish();
		}

		
		
		super.onResume();
	}

	/**
	 * Starts the scan screen in the mode saved under "prefModeScan" ("Single" by default),
	 * recycles displayed bitmaps and finishes this screen.
	 */
	public void backToScanTouch(){
		Intent i = new Intent(getApplicationContext(), ScanActivity.class);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ViewDocsActivity.this);
		String passVal = preferences.getString("prefModeScan", "Single");
		i.putExtra("ModeScan", passVal);
		startActivity(i);
		try {
			 // Recycle the bitmaps of the current group and its neighbouring groups before leaving
			 if(mJazzy != null){
  	        	int groupIndex = mJazzy.getCurrentItem();
  	        	if((groupIndex-1) >= 0){
  	        		// For the groups either side and the current one, this recycles the bitmaps of
  	        		// the shown page and the pages next to it. The first failure, such as a view
  	        		// that was never built, stops the rest and is only logged.
  	        		int pageIndex = ((GroupListView) mJazzy.findViewFromObject(groupIndex - 1)).pager.getCurrentItem();
	        		if((pageIndex-1) >= 0){
	        			((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(groupIndex - 1))
		        				.getViewfromPosition((pageIndex - 1)).getDrawable()).getBitmap().recycle();
	        		}
	        		if((pageIndex+1) <= ((GroupListView) mJazzy.findViewFromObject(groupIndex - 1)).pager.getAdapter().getCount()-1){
	        			((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(groupIndex - 1))
		        				.getViewfromPosition((pageIndex + 1)).getDrawable()).getBitmap().recycle();
	        		}
  	        		((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(groupIndex - 1))
        						.getViewfromPosition(pageIndex).getDrawable()).getBitmap().recycle();
  	        	}
  	        	if((groupIndex+1) <= mJazzy.getAdapter().getCount()-1){
  	        		int pageIndex = ((GroupListView) mJazzy.findViewFromObject(groupIndex + 1)).pager.getCurrentItem();
	        		if((pageIndex-1) >= 0){
	        			((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(groupIndex + 1))
		        				.getViewfromPosition((pageIndex - 1)).getDrawable()).getBitmap().recycle();
	        		}
	        		if((pageIndex+1) <= ((GroupListView) mJazzy.findViewFromObject(groupIndex + 1)).pager.getAdapter().getCount()-1){
	        			((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(groupIndex + 1))
		        				.getViewfromPosition((pageIndex + 1)).getDrawable()).getBitmap().recycle();
	        		}
  	        		((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(groupIndex + 1))
        						.getViewfromPosition(pageIndex).getDrawable()).getBitmap().recycle();
  	        	}
  	        	int pageIndex = ((GroupListView) mJazzy.findViewFromObject(groupIndex)).pager.getCurrentItem();	        	
	        	if((pageIndex-1) >= 0){
	        		((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(groupIndex))
	        				.getViewfromPosition((pageIndex - 1)).getDrawable()).getBitmap().recycle();
	        	}
	        	if((pageIndex+1) <= ((GroupListView) mJazzy.findViewFromObject(groupIndex)).pager.getAdapter().getCount()-1){
	        		((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(groupIndex))
	        				.getViewfromPosition((pageIndex + 1)).getDrawable()).getBitmap().recycle();
	        	}
			    ((BitmapDrawable) ((GroupListView) mJazzy.findViewFromObject(groupIndex))
								.getViewfromPosition(pageIndex).getDrawable()).getBitmap().recycle();			        		
  	        	
		      }
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();		
	}
	
	/**
	 * Opens ReEditActivity for the current page with the image path, content id and content name
	 * as extras.
	 */
	public void reEditTouch(View view){
	    groupListView = (GroupListView) mJazzy.findViewFromObject(currentGroup);
		final int currentGroupIndex = groupListView.pager.getCurrentItem();
		Intent i = new Intent(getApplicationContext(),ReEditActivity.class);
		String ss = listGroupContent.get(currentGroup).get(currentGroupIndex).contentImageName;
        // The file named by contentImageName under imageOriginalPath is sent when that name is
        // set; null, empty or "0" sends contentPath instead.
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

	/**
	 * Rotates the current page by 90 degrees in two queued tasks. The first rewrites the view
	 * image and thumbnail from the bitmap on screen, and the second rewrites the processed file
	 * and the cache file.
	 */
	public void rotateTouch(View v){
		if(readyPDF == true){
			readyPDF = false;
			// readyPDF is cleared here and set again by the second task, which also blocks PDF
			// export while the files are being rewritten.
			progressRotate = ProgressDialog.show(this, "", "Loading...");
	    	final TaskQueue queueRotate = new TaskQueue(); 
	    	queueRotate.start();
	        
	    	Runnable rr = new Runnable() {
				@Override
				public void run() {
					Bitmap resultView = null;
		            File ViewFile = new File(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentViewPath);
                    // The bitmap on screen is the source, so the saved view image and thumbnail
                    // come from it rather than from a file.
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
                        // The thumbnail is a third of the screen width, for example 360 px on a
                        // 1080 px screen.
                        Bitmap resultViewNew = ImageProcessing.resizeAspectRatio_fixWidth(resultView, ScandockPublic.currentDisplay.getWidth()/3);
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
                    
                    // Refreshes the pager with what 0, which skips the enhancement icon update.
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
	                // A page not processed yet has no processed file; only files that exist are
	                // turned.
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
					
					// The last task stops its own queue and clears the guard for the next rotation
					// or export.
					queueRotate.stop();
					
					readyPDF = true;	
					
				}
			};
			queueRotate.addTask(rrProcess);	
		}else{
			Toast.makeText(getApplicationContext(), "Wait for Processing", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Mode 0 writes the PDF and opens it; mode 1 writes it at full size to measure it and then
	 * offers smaller sizes; other values do nothing. Both refuse to start during a rotation or
	 * while auto-processing tasks are queued.
	 */
	public void cratePDFTouch(final int mode) throws IOException, DocumentException{
		if(readyPDF == true){
			// queue is created only in the auto-process paths, and it is read here only when
			// auto-processing is on.
			if (SettingsValue.autoProcess && queue.getQueueCount() != 0) {				
				Toast.makeText(getApplicationContext(), "Wait for Processing", Toast.LENGTH_SHORT).show();
			} else {
				dbAdapter.open();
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
								
								File fileTemp = new File(ScandockPublic.pdfPath + File.separator + newNameGroup + ".pdf");							
				                // The written full-size PDF sets the actual estimate, and the
				                // others are fixed fractions of it: a third for large, a sixth for
				                // medium, a ninth for small. A 900 KB file gives 900, 300, 150 and
				                // 100 KB.
				                actualSize = (float) fileTemp.length() / 1024;
				                unitFileActual = " KB";
				                // Values over 1024 KB switch to MB: 2048 KB becomes 2.0 MB.
				                if(actualSize > 1024){
				                	actualSize = actualSize/1024;
				                	unitFileActual = " MB";
				                }
								
								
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
							} finally {
								dbAdapter.close();
							}
							// Sent whether or not the write succeeded; after a failure the dialog
							// shows the sizes left from the previous estimate.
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


	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		// Share chooser results arrive here and are only passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// take action delete
	public void deleteTouch(View view) {

		HomeActivity.homeState = 1;
		intent = new Intent(this, HomeActivity.class);

		// A single-page group deletes that page directly; with more pages the user chooses between
		// the whole group and the current page.
		if (groupListView.getCount() == 1) {

			final ProgressDialog progressDialog = ProgressDialog.show(
					ViewDocsActivity.this, "", "Delete...");

			new Thread() {
				public void run() {

					Content content = listGroupContent.get(currentGroup).get(
							groupListView.pager.getCurrentItem());

					File filee = new File(content.contentProcessPath);
					// A page that still has no processed file is not deleted; the user is told to
					// wait instead.
					if (filee.exists()) {

						groupListView = (GroupListView) mJazzy
								.findViewFromObject(currentGroup);
						// File deletion errors are swallowed, so the list entry and the database
						// row are removed even if some files remain.
						try {
							File file = new File(content.contentPath);

							file.delete();

							file = new File(content.contentViewPath);

							file.delete();

							file = new File(content.contentThumbnailPath);

							file.delete();

							file = new File(content.contentProcessPath);
							file.delete();

						} catch (Exception e) {
						}
						// The in-memory list changes before the database row is deleted, and the
						// pager is told only afterwards, on the UI thread.
						listGroupContent.get(currentGroup).remove(content);

						dbAdapter.open();
						dbAdapter.deleteContent(content.contentId);
						dbAdapter.close();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// An empty group returns to the home screen, clearing the
								// activities above it.
								if (listGroupContent.get(currentGroup).size() == 0) {

									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else {

									if (listGroupContent.get(currentGroup)
											.size() == 1) {
										arrowView.setVisibility(View.INVISIBLE);
									}

								}

								groupListView.pager.getAdapter()
										.notifyDataSetChanged();
								if (mLayout_enhancement.getVisibility() == View.VISIBLE) {
									
									mLayout_enhancement.setVisibility(View.INVISIBLE);
									
									layout_options
											.setVisibility(View.INVISIBLE);
									viewEditColor.setVisibility(View.INVISIBLE);

									if (mMode != null) {
										mMode.finish();
									}
								}

							}
						});

					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										"Wait for Processing",
										Toast.LENGTH_SHORT).show();

							}
						});
					}
					progressDialog.dismiss();

				}
			}.start();
		} else {

			final CharSequence[] items = { "All Pages", "Current Page" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Delete Options");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int item) {

					final ProgressDialog progressDialog = ProgressDialog.show(
							ViewDocsActivity.this, "", "Delete...");

					new Thread() {
						public void run() {
							switch (item) {
							case 0:

								// All Pages deletes the four files of every page whatever its
								// processing state, then the group's rows, and returns home; the
								// in-memory list is left as it was.
								for (Content content : listGroupContent
										.get(currentGroup)) {
									try {
										File file = new File(
												content.contentPath);

										file.delete();
										file = new File(
												content.contentViewPath);

										file.delete();
										file = new File(
												content.contentThumbnailPath);

										file.delete();
										file = new File(
												content.contentProcessPath);
										file.delete();
									} catch (Exception e) {
									}

								}

								dbAdapter.open();
								dbAdapter.deleteGroup(String
										.valueOf(listGroupContent.get(
												currentGroup).get(0).contentGroupId));
								dbAdapter.close();

								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);

								break;
							case 1:

								Content content = listGroupContent.get(
										currentGroup).get(
										groupListView.pager.getCurrentItem());

								// Current Page follows the same rules as the single-page path:
								// only a processed page is deleted.
								File filee = new File(content.contentProcessPath);
								if (filee.exists()) {

									groupListView = (GroupListView) mJazzy
											.findViewFromObject(currentGroup);
									try {
										File file = new File(
												content.contentPath);

										file.delete();

										file = new File(content.contentViewPath);

										file.delete();

										file = new File(
												content.contentThumbnailPath);

										file.delete();

										file = new File(
												content.contentProcessPath);
										file.delete();

									} catch (Exception e) {
									}
									listGroupContent.get(currentGroup).remove(
											content);

									dbAdapter.open();
									dbAdapter.deleteContent(content.contentId);
									dbAdapter.close();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {

											if (listGroupContent
													.get(currentGroup).size() == 0) {

												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											} else {

												if (listGroupContent.get(
														currentGroup).size() == 1) {
													arrowView
															.setVisibility(View.INVISIBLE);
												}

											}

											if (groupListView != null) {
												groupListView.pager
														.getAdapter()
														.notifyDataSetChanged();
											}

											if (mLayout_enhancement
													.getVisibility() == View.VISIBLE) {

												mLayout_enhancement
														.setVisibility(View.INVISIBLE);

												layout_options
														.setVisibility(View.INVISIBLE);
												viewEditColor
														.setVisibility(View.INVISIBLE);

												if (mMode != null) {
													mMode.finish();
												}
											}

										}
									});

								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													"Wait for Processing",
													Toast.LENGTH_SHORT).show();

										}
									});
								}

								break;
							default:
								break;
							}
							// The dialog is dismissed from the worker thread inside a catch, so a
							// dialog that is already closed is only logged.
							try {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();

				}
			});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialogInterface, int i) {
							// Do nothing
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		}

	}

	// more option
	public void moreOptionTouch(View view) {
		// A single-page group skips the scope question and sends what 1, the current page, to the
		// size handler.
		if (groupListView.getCount() == 1) {
			if (SettingsValue.autoProcess
					&& m_regularProgressBar.getVisibility() == View.VISIBLE) {
				Toast.makeText(getApplicationContext(), "Wait for Processing",
						Toast.LENGTH_SHORT).show();
			} else {

				pro = ProgressDialog.show(ViewDocsActivity.this, "",
						"Calculating Size...");

				new Thread() {
					public void run() {

						try {

							Content content = listGroupContent.get(currentGroup)
									.get(groupListView.pager.getCurrentItem());

							// Actual size is the length of the processed file when present, else
							// of the original.
							File fileTemp = new File(processedOrOriginal(content));
							actualSize = (float) fileTemp.length() / 1024;
							unitFileActual = " KB";

							if (actualSize > 1024) {
								actualSize = actualSize / 1024;
								unitFileActual = " MB";
							}

							Bitmap largebmp = BitmapFactory
									.decodeFile(processedOrOriginal(content));

							fileTemp = new File(ScandockPublic.tempPath + File.separator
									+ content.contentName);

							FileOutputStream fos = new FileOutputStream(
									fileTemp);
							// The finally closes the stream even if compressing throws; the size
							// is then read from whatever was written.
							try {
								largebmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
								fos.flush();
							} finally {
								fos.close();
							}
							largebmp.recycle();

							largeSize = (float) fileTemp.length() / 1024;
							unitFileLarge = " KB";

							if (largeSize > 1024) {
								largeSize = largeSize / 1024;
								unitFileLarge = " MB";
							}
							fileTemp.delete();

							// Medium and small are measured by writing real 80-quality JPEGs at
							// ratios 2 and 4 and reading their lengths; each temp file is deleted
							// right after measuring.
							Bitmap mediumbmp = ImageProcessing.resizeInSampleRatio(processedOrOriginal(content), 2);

							fileTemp = new File(ScandockPublic.tempPath + File.separator
									+ content.contentName);

							fos = new FileOutputStream(fileTemp);
							mediumbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							fos.flush();
							fos.close();
							mediumbmp.recycle();

							mediumSize = (float) fileTemp.length() / 1024;
							unitFileMedium = " KB";

							if (mediumSize > 1024) {
								mediumSize = mediumSize / 1024;
								unitFileMedium = " MB";
							}
							fileTemp.delete();
							Bitmap smallbmp = ImageProcessing.resizeInSampleRatio(processedOrOriginal(content), 4);

							fileTemp = new File(ScandockPublic.tempPath + File.separator
									+ content.contentName);

							fos = new FileOutputStream(fileTemp);
							smallbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							fos.flush();
							fos.close();
							smallbmp.recycle();

							smallSize = (float) fileTemp.length() / 1024;
							unitFileSmall = " KB";

							if (smallSize > 1024) {
								smallSize = smallSize / 1024;
								unitFileSmall = " MB";
							}

							fileTemp.delete();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						messageFinishCalJPGSize.sendEmptyMessage(1);

					}
				}.start();

			}

		} else {

			if (SettingsValue.autoProcess
					&& m_regularProgressBar.getVisibility() == View.VISIBLE) {
				Toast.makeText(getApplicationContext(), "Wait for Processing",
						Toast.LENGTH_SHORT).show();
			} else {

				final CharSequence[] items = { "Share All Pages",
						"Share Current Page" };

				// With several pages the user picks the scope first; its index (0 all, 1 current)
				// becomes msg.what for messageFinishCalJPGSize.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Share images Options");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int item) {

						pro = ProgressDialog.show(ViewDocsActivity.this, "",
								"Calculating Size...");

						new Thread() {
							public void run() {
								try {

									// Sizes are measured on the current page even when all pages
									// will be shared, so they describe one page.
									Content content = listGroupContent.get(
											currentGroup).get(groupListView.pager.getCurrentItem());

									File fileTemp = new File(
											processedOrOriginal(content));
									actualSize = (float) fileTemp.length() / 1024;
									unitFileActual = " KB";

									if (actualSize > 1024) {
										actualSize = actualSize / 1024;
										unitFileActual = " MB";
									}

									Bitmap largebmp = BitmapFactory
											.decodeFile(processedOrOriginal(content));

									fileTemp = new File(ScandockPublic.tempPath
											+ File.separator
											+ content.contentName);

									FileOutputStream fos = new FileOutputStream(
											fileTemp);
									largebmp.compress(Bitmap.CompressFormat.JPEG, 90,
											fos);
									fos.flush();
									fos.close();
									largebmp.recycle();

									largeSize = (float) fileTemp.length() / 1024;
									unitFileLarge = " KB";

									if (largeSize > 1024) {
										largeSize = largeSize / 1024;
										unitFileLarge = " MB";
									}
									fileTemp.delete();

									Bitmap mediumbmp = ImageProcessing.resizeInSampleRatio(processedOrOriginal(content),2);

									fileTemp = new File(ScandockPublic.tempPath
											+ File.separator
											+ content.contentName);

									fos = new FileOutputStream(fileTemp);
									mediumbmp.compress(Bitmap.CompressFormat.JPEG, 80,
											fos);
									fos.flush();
									fos.close();
									mediumbmp.recycle();

									mediumSize = (float) fileTemp.length() / 1024;
									unitFileMedium = " KB";

									if (mediumSize > 1024) {
										mediumSize = mediumSize / 1024;
										unitFileMedium = " MB";
									}
									fileTemp.delete();

									Bitmap smallbmp = ImageProcessing.resizeInSampleRatio(processedOrOriginal(content), 4);

									fileTemp = new File(ScandockPublic.tempPath
											+ File.separator
											+ content.contentName);

									fos = new FileOutputStream(fileTemp);
									smallbmp.compress(Bitmap.CompressFormat.JPEG, 80,
											fos);
									fos.flush();
									fos.close();
									smallbmp.recycle();

									smallSize = (float) fileTemp.length() / 1024;
									unitFileSmall = " KB";

									if (smallSize > 1024) {
										smallSize = smallSize / 1024;
										unitFileSmall = " MB";
									}

									fileTemp.delete();

								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								messageFinishCalJPGSize.sendEmptyMessage(item);
							}
						}.start();

					}
				});

				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								// Do nothing
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			}

		}

	}

	// touch enhancement
	public void selectEnhancement(View view) {

		// Toggles the enhancement panel. An open panel closes and finishes mMode; a closed one
		// opens only when the edit controls show that the page is ready.
		if (mLayout_enhancement.getVisibility() == View.VISIBLE) {
			mLayout_enhancement.setVisibility(View.INVISIBLE);
			layout_options.setVisibility(View.INVISIBLE);
			viewEditColor.setVisibility(View.INVISIBLE);
			if (mMode != null) {
				mMode.finish();
			}
		} else if (mLayout_reedit.getVisibility() == View.VISIBLE) {

			mLayout_enhancement.setVisibility(View.VISIBLE);
			layout_options.setVisibility(View.VISIBLE);

			mMode = startActionMode(new AnActionModeOfEpicProportions());
			viewEditColor.setVisibility(View.VISIBLE);
			// EDIT makes the next pre-draw pass load this page and its stored mode; the sliders
			// start at 30, 50 and 50.
			currentEnhance = EDIT;
			mAdjustBrightness.setProgress(30);
			mAdjustContrast.setProgress(50);
			mAdjustThreshold.setProgress(50);

			// Zoom is off while the preview covers the page; the action mode turns it back on when
			// it ends.
			groupListView.getViewfromPosition(groupListView.pager.getCurrentItem()).setZoomable(false);
		} else {
			Toast.makeText(getApplicationContext(),
					"Wait for Processing", Toast.LENGTH_SHORT).show();
		}

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected matches these titles as text, so any change here must be made
        // there too.
        SubMenu subMenu1 = menu.addSubMenu("More Options");
        subMenu1.add("Edit");
        subMenu1.add("Send PDF to ...");
        subMenu1.add("Save PDF");
        subMenu1.add("New scan");
        subMenu1.add("Save JPG to Gallery");
        subMenu1.add("Save JPG to Scandock folder");

        MenuItem subMenu1Item = subMenu1.getItem();
        subMenu1Item.setIcon(R.drawable.ic_action_overflow);
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-back animation after the screen finishes.
        overridePendingTransition(R.anim.push_left_in, R.anim.slide_outright);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

        // Each choice sets currentEnhance for the preview and currentEnhanceType for saving, shows
        // the matching option panel and resets the sliders to 30, 50 and 50.
        switch (radioGroup.getId()) {

            case R.id.buttongroup2:
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.option1:
                        changeEnhance.setImageResource(R.drawable.reedit_color_original);
                        currentEnhance = ORIGINAL;
                        currentEnhanceType = ORIGINAL;
                        previousEnhanceID = R.id.option1;
                        layout_options.setVisibility(View.VISIBLE);
                        layout_options_bw.setVisibility(View.INVISIBLE);
                        mAdjustBrightness.setProgress(30);
                        mAdjustContrast.setProgress(50);
                        mAdjustThreshold.setProgress(50);
                        break;
                    case R.id.option2:
                        // True colour needs verified IQ data. Without it the previous button is
                        // checked again, which calls this method once more for that option.
                        if (statusHasIQ) {
                            changeEnhance.setImageResource(R.drawable.reedit_color_true);
                            currentEnhance = TRUE;
                            currentEnhanceType = TRUE;
                            previousEnhanceID = R.id.option2;
                            layout_options.setVisibility(View.VISIBLE);
                            layout_options_bw.setVisibility(View.INVISIBLE);
                            mAdjustBrightness.setProgress(30);
                            mAdjustContrast.setProgress(50);
                            mAdjustThreshold.setProgress(50);
                        } else {
                            messageNotFoundIQ.sendEmptyMessage(0);
                            radioGroup.check(previousEnhanceID);
                            currentEnhance = NONE;
                        }
                        break;
                    case R.id.option3:
                        changeEnhance.setImageResource(R.drawable.black_enhance_magic);
                        currentEnhance = MAGIC;
                        currentEnhanceType = MAGIC;
                        previousEnhanceID = R.id.option3;
                        layout_options.setVisibility(View.VISIBLE);
                        layout_options_bw.setVisibility(View.INVISIBLE);
                        mAdjustBrightness.setProgress(30);
                        mAdjustContrast.setProgress(50);
                        mAdjustThreshold.setProgress(50);
                        break;
                    case R.id.option4:
                        changeEnhance.setImageResource(R.drawable.reedit_color_gray);
                        currentEnhance = GRAY;
                        currentEnhanceType = GRAY;
                        previousEnhanceID = R.id.option4;
                        layout_options.setVisibility(View.VISIBLE);
                        layout_options_bw.setVisibility(View.INVISIBLE);
                        mAdjustBrightness.setProgress(30);
                        mAdjustContrast.setProgress(50);
                        mAdjustThreshold.setProgress(50);
                        break;
                    case R.id.option5:
                        changeEnhance.setImageResource(R.drawable.reedit_color_bw);
                        // Choosing black and white starts in adaptive mode and checks its button
                        // in the sub-group, which calls this method again for radioGroupBW.
                        currentEnhance = BW_ADAPTIVE;
                        currentEnhanceType = BW_ADAPTIVE;
                        previousEnhanceID = R.id.option5;
                        layout_options.setVisibility(View.INVISIBLE);
                        layout_options_bw.setVisibility(View.VISIBLE);
                        radioGroup_BW.check(R.id.radioButtonDy);
                        mAdjustBrightness.setProgress(30);
                        mAdjustContrast.setProgress(50);
                        mAdjustThreshold.setProgress(50);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.radioGroupBW:
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.radioButtonTH:
                        currentEnhance = BW;
                        currentEnhanceType = BW;
                        // Only the plain threshold mode uses the threshold slider; global and
                        // adaptive disable it.
                        mAdjustThreshold.setEnabled(true);
                        mAdjustThreshold.setProgress(50);
                        break;
                    case R.id.radioButtonGLO:
                        currentEnhance = BW_GLOBAL;
                        currentEnhanceType = BW_GLOBAL;
                        mAdjustThreshold.setEnabled(false);
                        mAdjustThreshold.setProgress(50);
                        break;
                    case R.id.radioButtonDy:
                        currentEnhance = BW_ADAPTIVE;
                        currentEnhanceType = BW_ADAPTIVE;
                        mAdjustThreshold.setEnabled(false);
                        mAdjustThreshold.setProgress(50);
                        break;
                }
                break;
        }
    }

    /**
     * Queues one page's automatic processing. It finds the page outline on a reduced Sobel edge
     * image, unwarps the full image to it when it forms a usable rectangle, saves that as the
     * cache file, then applies the stored enhancement and saves the result.
     */
    private void AutoProcessWithAffine(final Content content) {
        final File pictureFile = new File(content.contentPath);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Its own adapter: the screen's is opened and closed on the UI thread meanwhile.
                final DBAdapter dbAdapter = new DBAdapter(ViewDocsActivity.this);
                // Edges are searched at ratio 4, and corners are multiplied by 4 to return to full
                // size: (50, 40) on the small image becomes (200, 160).
                int ratioImage = 4;
                Bitmap bmpResize = ImageProcessing.resizeInSampleRatio(content.contentPath,
                        ratioImage);
                int widthImgResize = bmpResize.getWidth();
                int heightImgResize = bmpResize.getHeight();
                // Smallest outline area accepted, from CheckArea.CalMinArea for the reduced size.
                float minArea = CheckArea.CalMinArea(widthImgResize, heightImgResize);
                GPUImage mGPUImage = new GPUImage(getApplicationContext());
                GPUImageFilter mFilter = new GPUImageSobelEdgeDetection();
                mGPUImage.setFilter(mFilter);
                bmpResize = mGPUImage.getBitmapWithFilterApplied(bmpResize);
                // Copy Bitmap image to ByteBuffer
                ByteBuffer buffer = ByteBuffer.allocate(bmpResize.getByteCount());
                bmpResize.copyPixelsToBuffer(buffer);

                // The edge bitmap is no longer needed once its pixels are in the buffer.
                if (!bmpResize.isRecycled())
                    bmpResize.recycle();
                EdgeDetection edge = new EdgeDetection();
                dbAdapter.open();
                Rectangle OutRec;
                float iq_width = 0;

                if (dbAdapter.queryHasIq(content.contentId)) {
                    IQData iq = new IQData(dbAdapter.queryIqData(content.contentId));
                    iq_width = iq.iqWidth / ratioImage;
                    // Without a known IQ position the search starts at x 5 and 20 percent down: at
                    // a reduced height of 750 that is y 150.
                    if (iq.centerY <= 0 && iq.centerX <= 0) {
                        OutRec = edge.searchEdgeSingleDoc(buffer, widthImgResize, heightImgResize, 5,
                                (int) (0.2 * heightImgResize), minArea);
                    } else {
                        // The search starts left of and below the IQ position. With centerX 800,
                        // centerY 600, width 200, height 100 and ratio 4, xStart is 200 - 25 - 12
                        // = 163 and yStart is 150 + 37 = 187.
                        int xStart = (iq.centerX / ratioImage) - (int) (0.5 * iq.iqWidth / ratioImage) - (int) (0.5 * iq.iqHeight / ratioImage);
                        int yStart = (iq.centerY / ratioImage) + (int) (1.5 * iq.iqHeight / ratioImage);
                        OutRec = edge.searchEdgeSingleDoc(buffer, widthImgResize, heightImgResize, xStart, yStart, minArea);
                    }
                } else {
                    OutRec = edge.searchEdgeSingleDoc(buffer, widthImgResize, heightImgResize, 5,
                            (int) (0.2 * heightImgResize), minArea);
                }
                dbAdapter.close();
                Line outLineLeft, outLineRight, outLineTop, outLineBottom;
                Rectangle rectForCheck = new Rectangle();
                Bitmap OriginalBmp;

                // No outline, or one that fails the bound check with a 5 px margin, keeps the
                // whole original image.
                if (OutRec == null || !OutRec.CheckOutBoundRect(5, widthImgResize, heightImgResize)) {
                    buffer.clear();
                    OriginalBmp = BitmapFactory.decodeFile(content.contentPath);
                    rectForCheck.topLeft = new PointF(0, 0);
                    rectForCheck.topRight = new PointF(widthImgResize, 0);
                    rectForCheck.bottomLeft = new PointF(0, heightImgResize);
                    rectForCheck.bottomRight = new PointF(widthImgResize, heightImgResize);
                } else {
                    BoundDocument outDoc = edge.searchBoundDoc(OutRec, buffer, numberPoint, widthImgResize,
                            heightImgResize, iq_width);
                    buffer.clear();
                    outLineLeft = edge.RegressionwithRefinement(outDoc.getLeft_Bound(), numberPoint);
                    outLineRight = edge.RegressionwithRefinement(outDoc.getRight_Bound(), numberPoint);
                    outLineTop = edge.RegressionwithRefinement(outDoc.getTop_Bound(), numberPoint);
                    outLineBottom = edge.RegressionwithRefinement(outDoc.getBottom_Bound(), numberPoint);
                    rectForCheck.topLeft = edge.Intersection(outLineLeft, outLineTop);
                    rectForCheck.topRight = edge.Intersection(outLineRight, outLineTop);
                    rectForCheck.bottomLeft = edge.Intersection(outLineLeft, outLineBottom);
                    rectForCheck.bottomRight = edge.Intersection(outLineRight, outLineBottom);

                    // Intersections that do not form a rectangle, or enclose less than minArea,
                    // also fall back to the whole image.
                    if (!CheckArea.PointsAsRectangle(rectForCheck)
                            || (rectForCheck.CalAreaRect() < minArea)) {
                        rectForCheck.topLeft = new PointF(0, 0);
                        rectForCheck.topRight = new PointF(widthImgResize, 0);
                        rectForCheck.bottomLeft = new PointF(0, heightImgResize);
                        rectForCheck.bottomRight = new PointF(widthImgResize, heightImgResize);
                        OriginalBmp = BitmapFactory.decodeFile(content.contentPath);
                    } else {
                        PointF[] pp = new PointF[4];
                        dbAdapter.open();
                        if (dbAdapter.queryHasIq(content.contentId)) {
                            // For pages with IQ data, when checkSlopeLine_ScandockMachine rejects
                            // the fitted lines, the corners of the first detected rectangle are
                            // used instead of the line intersections.
                            if (!CheckArea.checkSlopeLine_ScandockMachine(outLineLeft, outLineTop, outLineRight, outLineBottom)) {

                                pp[0] = new PointF(OutRec.topLeft.x * ratioImage, OutRec.topLeft.y * ratioImage);
                                pp[1] = new PointF(OutRec.topRight.x * ratioImage, OutRec.topRight.y * ratioImage);
                                pp[2] = new PointF(OutRec.bottomLeft.x * ratioImage, OutRec.bottomLeft.y * ratioImage);
                                pp[3] = new PointF(OutRec.bottomRight.x * ratioImage, OutRec.bottomRight.y * ratioImage);

                                AffineTranform aff = new AffineTranform();
                                OriginalBmp = BitmapFactory.decodeFile(content.contentPath);
                                ByteBuffer bufferOriginal = ByteBuffer.allocate(OriginalBmp.getByteCount());
                                OriginalBmp.copyPixelsToBuffer(bufferOriginal);
                                OriginalBmp = aff.AffineImagewithBilinear(bufferOriginal,
                                        OriginalBmp.getWidth(), OriginalBmp.getHeight(), pp,
                                        SettingsValue.paperSize, OriginalBmp.getConfig());
                            } else {
                                pp[0] = new PointF(rectForCheck.topLeft.x * ratioImage, rectForCheck.topLeft.y * ratioImage);
                                pp[1] = new PointF(rectForCheck.topRight.x * ratioImage, rectForCheck.topRight.y * ratioImage);
                                pp[2] = new PointF(rectForCheck.bottomLeft.x * ratioImage, rectForCheck.bottomLeft.y * ratioImage);
                                pp[3] = new PointF(rectForCheck.bottomRight.x * ratioImage, rectForCheck.bottomRight.y * ratioImage);

                                // All eight coordinates zero counts as no corners found, so the
                                // original image is kept as it is.
                                if (pp[0].x == 0 && pp[1].x == 0 && pp[2].x == 0 && pp[3].x == 0 &&
                                        pp[0].y == 0 && pp[1].y == 0 && pp[2].y == 0 && pp[3].y == 0) {
                                    rectForCheck.topLeft = new PointF(0, 0);
                                    rectForCheck.topRight = new PointF(widthImgResize, 0);
                                    rectForCheck.bottomLeft = new PointF(0, heightImgResize);
                                    rectForCheck.bottomRight = new PointF(widthImgResize, heightImgResize);
                                    OriginalBmp = BitmapFactory.decodeFile(content.contentPath);
                                } else {
                                    AffineTranform aff = new AffineTranform();
                                    OriginalBmp = BitmapFactory.decodeFile(content.contentPath);
                                    ByteBuffer bufferOriginal = ByteBuffer.allocate(OriginalBmp.getByteCount());
                                    OriginalBmp.copyPixelsToBuffer(bufferOriginal);
                                    OriginalBmp = aff.AffineImagewithBilinear(bufferOriginal,
                                            OriginalBmp.getWidth(), OriginalBmp.getHeight(), pp,
                                            SettingsValue.paperSize, OriginalBmp.getConfig());
                                }
                            }
                        } else {
                            pp[0] = new PointF(rectForCheck.topLeft.x * ratioImage, rectForCheck.topLeft.y * ratioImage);
                            pp[1] = new PointF(rectForCheck.topRight.x * ratioImage, rectForCheck.topRight.y * ratioImage);
                            pp[2] = new PointF(rectForCheck.bottomLeft.x * ratioImage, rectForCheck.bottomLeft.y * ratioImage);
                            pp[3] = new PointF(rectForCheck.bottomRight.x * ratioImage, rectForCheck.bottomRight.y * ratioImage);

                            if (pp[0].x == 0 && pp[1].x == 0 && pp[2].x == 0 && pp[3].x == 0 &&
                                    pp[0].y == 0 && pp[1].y == 0 && pp[2].y == 0 && pp[3].y == 0) {
                                rectForCheck.topLeft = new PointF(0, 0);
                                rectForCheck.topRight = new PointF(widthImgResize, 0);
                                rectForCheck.bottomLeft = new PointF(0, heightImgResize);
                                rectForCheck.bottomRight = new PointF(widthImgResize, heightImgResize);
                                OriginalBmp = BitmapFactory.decodeFile(content.contentPath);
                            } else {
                                AffineTranform aff = new AffineTranform();
                                OriginalBmp = BitmapFactory.decodeFile(content.contentPath);
                                ByteBuffer bufferOriginal = ByteBuffer.allocate(OriginalBmp.getByteCount());
                                OriginalBmp.copyPixelsToBuffer(bufferOriginal);
                                OriginalBmp = aff.AffineImagewithBilinear(bufferOriginal,
                                        OriginalBmp.getWidth(), OriginalBmp.getHeight(), pp,
                                        SettingsValue.paperSize, OriginalBmp.getConfig());
                            }
                        }
                        dbAdapter.close();
                    }
                }
                // The unwarped but not yet enhanced image goes to the cache file, which the EDIT
                // preview and the saves read.
                try {
                    File file = new File(getCacheDir().getPath() + File.separator + pictureFile.getName());
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        OriginalBmp.compress(Bitmap.CompressFormat.JPEG, 99, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dbAdapter.open();
                // Only TRUE, GRAY, MAGIC and BW_ADAPTIVE change the image here; ORIGINAL, BW and
                // BW_GLOBAL keep the unwarped image.
                switch (dbAdapter.queryEnhancement(content.contentId)) {
                    case TRUE:
                        // True colour is applied only when the page has IQ data; otherwise the
                        // unwarped image is kept.
                        if (dbAdapter.queryHasIq(content.contentId)) {
                            IQData iq = new IQData(dbAdapter.queryIqData(content.contentId));
                            IQColorDetection iqColorDetection = new IQColorDetection();
                            OriginalBmp = iqColorDetection.ImageWithTrueColorData(iq, OriginalBmp, false);
                        }
                        break;
                    case GRAY:
                        GPUImage grayGPUImage = new GPUImage(getApplicationContext());
                        GPUImageFilter grayFilter = new GPUImageGrayscaleFilter();
                        grayGPUImage.setFilter(grayFilter);
                        OriginalBmp = grayGPUImage.getBitmapWithFilterApplied(OriginalBmp);
                        break;
                    case MAGIC:
                        OriginalBmp = ImageProcessing.MagicColor(ViewDocsActivity.this, OriginalBmp, 4.0F);
                        break;
                    case BW_ADAPTIVE:
                        OriginalBmp = ImageProcessing.Adaptive_Threshold(ViewDocsActivity.this, OriginalBmp);
                        break;
                    default:
                        break;
                }
                dbAdapter.close();
                // Saved through SaveFile.SaveFile with the page's source file and quality 99;
                // messageProgess then advances the progress count.
                SaveFile.SaveFile(OriginalBmp, pictureFile, 99);
                if (!OriginalBmp.isRecycled())
                    OriginalBmp.recycle();
                messageProgess.sendEmptyMessage(0);
            }
        };
        // The task only runs after the queue has been started by the caller.
        queue.addTask(task);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The home button calls homeTouch; its title matches none of the checks below, so it ends
		// at the superclass.
		case android.R.id.home:
			this.homeTouch(null);
			break;
		default:
			break;
		}
		if (item.getTitle().equals("Edit")) {
			// Editing is allowed only while the auto-process bar is hidden; the current group's
			// page list goes as a Serializable extra.
			if (m_regularProgressBar.getVisibility() == View.INVISIBLE) {
				Intent i = new Intent(getApplicationContext(),
						Edit_Viewdocs.class);
				i.putExtra("listGroupContent", (Serializable)ViewDocsActivity.listGroupContent.get(currentGroup));
				i.putExtra("library-index", libraryindex);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			} else
				Toast.makeText(getApplicationContext(), "Wait for Processing",
						Toast.LENGTH_SHORT).show();
			return true;
		}
		if (item.getTitle().equals("Send PDF to ...")) {

			try {
				cratePDFTouch(1);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			return true;
		}
		if (item.getTitle().equals("Save PDF")) {
			try {
				cratePDFTouch(0);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			return true;
		}
		if (item.getTitle().equals("New scan")) {
			backToScanTouch();
			return true;
		}
		if (item.getTitle().equals("Save JPG to Gallery")) {
			// A single-page group saves its page at once, without asking for a scope.
			if (groupListView.getCount() == 1) {

				final ProgressDialog progressSave = ProgressDialog.show(this,
						"", "Saving...");
				// make a new thread

				Thread thread = new Thread() {

					@Override
					public void run() {
						File dirGallery = new File(
								Environment.getExternalStorageDirectory()
										+ File.separator
										+ Environment.DIRECTORY_PICTURES
										+ File.separator + "Scandock");
						if (!dirGallery.exists())
							dirGallery.mkdirs();

						Content content = listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());

						File fileSrc = new File(processedOrOriginal(content));
						//insert in gallery
						Bitmap insertbmp = BitmapFactory.decodeFile(fileSrc.getPath());
						// insertImage stores a copy of the decoded bitmap through the media store;
						// the folder created above is not passed to it.
						MediaStore.Images.Media.insertImage(getContentResolver(), insertbmp, "Scandock", "");
						runOnUiThread(new Runnable() {

						    @Override
						    public void run() {
						        Toast.makeText(getApplicationContext(), "Save Current to Android Gallery Complete", Toast.LENGTH_SHORT).show();
						    }
						});

						// Dismiss dialog
						try {
							if (progressSave.isShowing()) {
								progressSave.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();

			} else {
				// With several pages, saving waits until no auto-processing tasks are queued.
				if (SettingsValue.autoProcess
						&& queue.getQueueCount() != 0) {
					Toast.makeText(getApplicationContext(),
							"Wait for Processing", Toast.LENGTH_SHORT).show();
				} else {
					// Strings to show in the dialog
					final CharSequence[] items = { "Save All Pages",
							"Save Current Page" };

					// Creating and Building the Dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Save to Android Gallery Options");
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										final int item) {

									switch (item) {
									case 0:

										final ProgressDialog progressSave = ProgressDialog
												.show(ViewDocsActivity.this, "",
														"Saving...");
										// make a new thread

										Thread thread = new Thread() {

											@Override
											public void run() {
												File dirGallery = new File(
														Environment
																.getExternalStorageDirectory()
																+ File.separator
																+ Environment.DIRECTORY_PICTURES
																+ File.separator
																+ "Scandock");
												if (!dirGallery.exists())
													dirGallery.mkdirs();
												for (Content content : listGroupContent
														.get(currentGroup)) {
													File fileSrc = new File(
															processedOrOriginal(content));
													Bitmap insertbmp = BitmapFactory
															.decodeFile(fileSrc
																	.getPath());

													MediaStore.Images.Media
															.insertImage(
																	getContentResolver(),
																	insertbmp,
																	"Scandock",
																	"");
													// Each bitmap is recycled right after inserting, so
													// only one page is decoded at a time.
													insertbmp.recycle();
												}
												runOnUiThread(new Runnable() {

												    @Override
												    public void run() {
												        Toast.makeText(getApplicationContext(), "Save all to Android Gallery Complete", Toast.LENGTH_SHORT).show();
												    }
												});
												// Dismiss dialog
												try {
													if (progressSave
															.isShowing()) {
														progressSave.dismiss();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};
										thread.start();

										break;
									case 1:
										final ProgressDialog progressSave2 = ProgressDialog
												.show(ViewDocsActivity.this, "",
														"Saving...");
										// make a new thread

										Thread thread2 = new Thread() {

											@Override
											public void run() {
												File dirGallery = new File(
														Environment
																.getExternalStorageDirectory()
																+ File.separator
																+ Environment.DIRECTORY_PICTURES
																+ File.separator
																+ "Scandock");
												if (!dirGallery.exists())
													dirGallery.mkdirs();

												Content content = listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());

													File fileSrc = new File(processedOrOriginal(content));
													//insert in gallery
													Bitmap insertbmp = BitmapFactory.decodeFile(fileSrc.getPath());
													MediaStore.Images.Media.insertImage(getContentResolver(), insertbmp, "Scandock", "");
												runOnUiThread(new Runnable() {

												    @Override
												    public void run() {
												        Toast.makeText(getApplicationContext(), "Save Current to Android Gallery Complete", Toast.LENGTH_SHORT).show();
												    }
												});

												// Dismiss dialog
												try {
													if (progressSave2
															.isShowing()) {
														progressSave2.dismiss();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};
										thread2.start();

										break;
									}
								}
							});

					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			return true;
		}
		if (item.getTitle().equals("Save JPG to Scandock folder")) {
			// Copies the page file, processed or original, into the Pictures subfolder and asks
			// the media scanner to index the copy.
			if (groupListView.getCount() == 1) {

				final ProgressDialog progressSave = ProgressDialog.show(this,
						"", "Saving...");
				// make a new thread

				Thread thread = new Thread() {

					@Override
					public void run() {
						File dirGallery = new File(
								Environment.getExternalStorageDirectory()
										+ File.separator
										+ Environment.DIRECTORY_PICTURES
										+ File.separator + "Scandock");
						if (!dirGallery.exists())
							dirGallery.mkdirs();
						Content content = listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());

						File fileSrc = new File(
								processedOrOriginal(content));
						File fileDst = new File(dirGallery
								+ File.separator
								+ fileSrc.getName());
						try {
							SaveFile.copy(fileSrc, fileDst);
							// The media scanner is told of the new file, so galleries list it.
							MediaScannerConnection.scanFile(ViewDocsActivity.this,
									new String[] { fileDst.getPath() }, null, null);
						} catch (IOException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {

						    @Override
						    public void run() {
						        Toast.makeText(getApplicationContext(), "Save current to Scandock folder(" + fileDst.getPath() + ") Complete", Toast.LENGTH_LONG).show();
						    }
						});

						// Dismiss dialog
						try {
							if (progressSave.isShowing()) {
								progressSave.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();

			} else {
				if (SettingsValue.autoProcess
						&& queue.getQueueCount() != 0) {
					Toast.makeText(getApplicationContext(),
							"Wait for Processing", Toast.LENGTH_SHORT).show();
				} else {
					// Strings to show in the dialog
					final CharSequence[] items = { "Save All Pages",
							"Save Current Page" };

					// Creating and Building the Dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this);
					builder.setTitle("Save to Scandock folder Options");
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										final int item) {

									switch (item) {
									case 0:

										final ProgressDialog progressSave = ProgressDialog
												.show(ViewDocsActivity.this, "",
														"Saving...");
										// make a new thread

										Thread thread = new Thread() {

											@Override
											public void run() {
												File dirGallery = new File(
														Environment
																.getExternalStorageDirectory()
																+ File.separator
																+ Environment.DIRECTORY_PICTURES
																+ File.separator
																+ "Scandock");
												// Holds the last copied path, which the final toast
												// shows.
												String pathtoast = null;
												if (!dirGallery.exists())
													dirGallery.mkdirs();
												for (Content content : listGroupContent
														.get(currentGroup)) {
													File fileSrc = new File(
															processedOrOriginal(content));
													File fileDst = new File(
															dirGallery
																	+ File.separator
																	+ fileSrc.getName());
													pathtoast = fileDst
															.getPath();
													try {
														SaveFile.copy(fileSrc,
																fileDst);
														// This runs once per copied page and scans the
														// copied file. The callback only logs.
														MediaScannerConnection
																.scanFile(
																		ViewDocsActivity.this,
																		new String[] { fileDst.getPath() },
																		null,
																		new MediaScannerConnection.OnScanCompletedListener() {
																			public void onScanCompleted(
																					String path,
																					Uri uri) {
																				Log.i("ExternalStorage",
																						"Scanned "
																								+ path
																								+ ":");
																				Log.i("ExternalStorage",
																						"-> uri="
																								+ uri);
																			}
																		});
													} catch (IOException e) {
														e.printStackTrace();
													}
												}
												final String finalPathtoast = pathtoast;
												runOnUiThread(new Runnable() {

												    @Override
												    public void run() {
												        Toast.makeText(getApplicationContext(), "Save all to Scandock folder(" + finalPathtoast + ") Complete", Toast.LENGTH_LONG).show();
												    }
												});

												// Dismiss dialog
												try {
													if (progressSave
															.isShowing()) {
														progressSave.dismiss();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};
										thread.start();

										break;
									case 1:
										final ProgressDialog progressSave2 = ProgressDialog
												.show(ViewDocsActivity.this, "",
														"Saving...");
										// make a new thread

										Thread thread2 = new Thread() {

											@Override
											public void run() {
												File dirGallery = new File(
														Environment
																.getExternalStorageDirectory()
																+ File.separator
																+ Environment.DIRECTORY_PICTURES
																+ File.separator
																+ "Scandock");
												if (!dirGallery.exists())
													dirGallery.mkdirs();
												Content content = listGroupContent
														.get(currentGroup).get(
																groupListView.pager
																		.getCurrentItem());
												File fileSrc = new File(
														processedOrOriginal(content));
												File fileDst = new File(
														dirGallery
																+ File.separator
																+ fileSrc.getName());
												try {
													SaveFile.copy(fileSrc,
															fileDst);
													MediaScannerConnection
															.scanFile(
																	ViewDocsActivity.this,
																	new String[] { fileDst.getPath() },
																	null,
																	new MediaScannerConnection.OnScanCompletedListener() {
																		public void onScanCompleted(
																				String path,
																				Uri uri) {
																			Log.i("ExternalStorage",
																					"Scanned "
																							+ path
																							+ ":");
																			Log.i("ExternalStorage",
																					"-> uri="
																							+ uri);
																		}
																	});
												} catch (IOException e) {
													e.printStackTrace();
												}
												runOnUiThread(new Runnable() {

												    @Override
												    public void run() {
												        Toast.makeText(getApplicationContext(), "Save current to Scandock folder(" + fileDst.getPath() + ") Complete", Toast.LENGTH_LONG).show();
												    }
												});

												// Dismiss dialog
												try {
													if (progressSave2
															.isShowing()) {
														progressSave2.dismiss();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};
										thread2.start();

										break;
									}
								}
							});

					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

		// Stores the moved slider's value, then pushes it to the current adjuster and re-renders,
		// so dragging updates the preview live.
		switch (seekBar.getId()) {
			case R.id.seekThreshold:
				seekValueThreshold = seekBar.getProgress();
				break;
			case R.id.seekBarContrast:
				seekValueContrast = seekBar.getProgress();
				break;
			case R.id.seekBarBrightness:
				seekValueBright = seekBar.getProgress();
				break;
		}
		switch (seekBar.getId()) {
			case R.id.seekThreshold:
				if (mFilterAdjuster != null) {
					mFilterAdjuster.adjust(seekValueThreshold);
				}
				break;
			default:
				// contrast and brightness sliders share one adjustment
				if (mFilterAdjuster != null) {
					mFilterAdjuster.adjust(seekValueContrast, seekValueBright+20);
				}
				break;
		}
		viewEditColor.requestRender();

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Dragging in plain threshold mode previews THRESHOLD; every other mode previews
		// brightness and contrast on top of the current image.
		if(currentEnhanceType==BW){
			currentEnhance = THRESHOLD;
		}else{
			currentEnhance = BRIGHTNESS_CONTRAST;
		}
		// onProgressChanged updates only the moved slider's field. All three values are read here
		// so that the two-value adjust gets current values for the slider that was not touched.
		seekValueContrast = mAdjustContrast.getProgress();
		seekValueBright = mAdjustBrightness.getProgress();
		seekValueThreshold =  mAdjustThreshold.getProgress();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Saves the chosen mode for the current page. It reads the cache file, stores the mode in the
	 * database, applies it, adds slider contrast and brightness for modes other than black and
	 * white, then writes the result and reloads the pager.
	 */
	private void processEnhancementSingle(){
		
		layout_options.setVisibility(View.INVISIBLE);
		layout_options_bw.setVisibility(View.INVISIBLE);  
		
	    // Slider values are read on the UI thread before the worker starts.
	    seekValueContrast = mAdjustContrast.getProgress();
	    seekValueBright = mAdjustBrightness.getProgress();
	    seekValueThreshold = mAdjustThreshold.getProgress();

		// The preview's image is dropped and the preview hidden before saving starts.
		viewEditColor.getGPUImage().deleteImage();
		viewEditColor.setVisibility(View.INVISIBLE);
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, "",
				"Processing...");

		new Thread() {
			@Override
			public void run() {
				// Its own adapter: the screen's is opened and closed on the UI thread meanwhile.
				final DBAdapter dbAdapter = new DBAdapter(ViewDocsActivity.this);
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
					// Without a cache file nothing is written, but the dialog still closes and the
					// pager still reloads.
					if (cacheFile.exists()) {
						
						// Get Bitmap from cache
						Bitmap OriginalBmp = BitmapFactory.decodeFile(cacheFile.getPath());
					
						switch (currentEnhanceType) {
						case TRUE: // TRUE COLOR
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, TRUE);
							dbAdapter.close();
							IQColorDetection iqColorDetection = new IQColorDetection();
							OriginalBmp = iqColorDetection
									.ImageWithTrueColorData(iq, OriginalBmp, true);
							iqColorDetection.clearBuffer();
							break;
						case ORIGINAL:
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, ORIGINAL);
							dbAdapter.close();

							break;
						case GRAY:
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, GRAY);
							dbAdapter.close();
							mGPUImage.setImage(OriginalBmp);
							mFilter = new GPUImageGrayscaleFilter();
							mGPUImage.setFilter(mFilter);
							OriginalBmp = mGPUImage.getBitmapWithFilterApplied();

							break;
						case BW:
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, BW);
							dbAdapter.close();
							
							GPUImageLuminanceThresholdFilter filter = new GPUImageLuminanceThresholdFilter();
							// range maps the slider percent to the threshold: 50 gives 0.5 and 80
							// gives 0.8.
							filter.setThreshold(range(seekValueThreshold, 0.00f, 1.00f));
							mGPUImage.setFilter(filter);
							OriginalBmp = mGPUImage
									.getBitmapWithFilterApplied(OriginalBmp);
							break;
							
						case MAGIC:
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, MAGIC);
							dbAdapter.close();

							OriginalBmp=ImageProcessing.MagicColor(ViewDocsActivity.this, OriginalBmp,4.0f);
							
							break;
						case BW_GLOBAL:
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, BW_GLOBAL);
							dbAdapter.close();

							OriginalBmp=ImageProcessing.Global_Threshold(ViewDocsActivity.this, OriginalBmp);
							
							break;
						case BW_ADAPTIVE:
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, BW_ADAPTIVE);
							dbAdapter.close();
							
							OriginalBmp=ImageProcessing.Adaptive_Threshold(ViewDocsActivity.this, OriginalBmp);
							
							break;
						}
						
						// Black-and-white results skip the brightness and contrast pass.
						switch (currentEnhanceType) {
						case BW:
						case BW_GLOBAL:
						case BW_ADAPTIVE:
							break;
						default:
							// ADJUST BRIGHTNESS & CONTRAST AFTER ENHANCE
							List<GPUImageFilter> filters = new LinkedList<>();
							filters.add(new GPUImageContrastFilter(1.0f));
							filters.add(new GPUImageBrightnessFilter(0.0f));
							mFilter = new GPUImageFilterGroup(
									filters);
							mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(
									mFilter);

							if (mFilterAdjuster != null) {
								mFilterAdjuster.adjust(seekValueContrast,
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
						
						// The output goes through SaveFile.SaveFile at quality 99 with a File made
						// from the page's contentName.
						SaveFile.SaveFile(OriginalBmp, outFile, 99);
						OriginalBmp.recycle();
						
					}

					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// what 1 also redraws the enhancement icon from the newly stored mode.
					messageForUpadateListView.sendEmptyMessage(1); 
					
				} catch (Exception e) {
					e.printStackTrace();
					// A failed save ends the wait as a finished one does.
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					messageForUpadateListView.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * Saves the chosen mode to every page of the group in order. A page with no cache file first
	 * gets one through the same outline search and unwarp that SaveCacheFile uses; each page then
	 * goes through the single-page steps, and messageFinishMultiEnhance reports after each one.
	 */
	private void processEnhancementMulti() {

		layout_options.setVisibility(View.INVISIBLE);
		layout_options_bw.setVisibility(View.INVISIBLE);

		seekValueContrast = mAdjustContrast.getProgress();
		seekValueBright = mAdjustBrightness.getProgress();
		seekValueThreshold = mAdjustThreshold.getProgress();

		viewEditColor.getGPUImage().deleteImage();
		viewEditColor.setVisibility(View.INVISIBLE);

		dialog = new Dialog(this);
		// The dialog cannot be cancelled, so it stays until the last page or a failure closes it.
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progressbarcustom2);
		progressTxt = (TextView) dialog.findViewById(R.id.percentTxt);
		dialog.show();

		new Thread() {
			public void run() {
				// Its own adapter: the screen's is opened and closed on the UI thread meanwhile.
				final DBAdapter dbAdapter = new DBAdapter(ViewDocsActivity.this);

				try {
					
					mGPUImage = new GPUImage(getApplicationContext());
					groupListView = (GroupListView) mJazzy
							.findViewFromObject(currentGroup);
					// countDoc comes from the inner pager's adapter while the loop indexes
					// listGroupContent, so both have to hold the same pages.
					countDoc = groupListView.pager.getAdapter().getCount();
					// The dialog's views belong to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressTxt.setText("");
						}
					});
					for (int docIndex = 0; docIndex < countDoc; docIndex++) {

						final Content mContent = listGroupContent.get(
								currentGroup).get(docIndex);
						int content_id = mContent.contentId;
						String fileName = mContent.contentName;

						File cacheFile = new File(getCacheDir() + File.separator + fileName);

						Bitmap OriginalBmp = null;

						// Builds the missing cache file here on the worker thread, as
						// SaveCacheFile would.
						if (!cacheFile.exists()) {
							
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

								iq_width = iq.iqWidth / ratioImage;
								
								if(iq.centerY > 0 || iq.centerX > 0){
									// change search area
									int xStart = iq.centerX/ratioImage - (int) (0.5 * iq.iqWidth / ratioImage) - (int) (0.5 * iq.iqHeight / ratioImage);
									int yStart = iq.centerY/ratioImage + (int) (1.5 * iq.iqHeight / ratioImage);
	
									
									OutRec = edge.searchEdgeSingleDoc(buffer,	widthImgResize, heightImgResize, xStart, yStart, minArea);
	
								}
								else{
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
								try {
									OriginalBmp.compress(Bitmap.CompressFormat.JPEG,
											99, fos);
									fos.flush();
								} finally {
									fos.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						OriginalBmp = BitmapFactory.decodeFile(cacheFile.getPath());
						
						switch (currentEnhanceType) {

						case ORIGINAL:
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, ORIGINAL);
							dbAdapter.close();
							
							break;

						case TRUE: // True Color

							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, TRUE);
							dbAdapter.close();
							
							IQColorDetection iqColorDetection = new IQColorDetection();
							OriginalBmp = iqColorDetection
									.ImageWithTrueColorData(iq, OriginalBmp, true);
							
							iqColorDetection.clearBuffer();

							break;

						case GRAY:
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, GRAY);
							dbAdapter.close();
							
							mGPUImage.setImage(OriginalBmp);
							mFilter = new GPUImageGrayscaleFilter();
							mGPUImage.setFilter(mFilter);
							OriginalBmp = mGPUImage.getBitmapWithFilterApplied();

							break;

						case BW:

							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, BW);
							dbAdapter.close();
							
							GPUImageLuminanceThresholdFilter filter = new GPUImageLuminanceThresholdFilter();
							// The same threshold mapping as the single save: slider 50 gives 0.5.
							filter.setThreshold(range(seekValueThreshold, 0.0f,1.0f));
							mGPUImage.setFilter(filter);
							OriginalBmp = mGPUImage.getBitmapWithFilterApplied(OriginalBmp);

							break;
						
						case MAGIC:
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, MAGIC);
							dbAdapter.close();
							
							OriginalBmp = ImageProcessing.MagicColor(ViewDocsActivity.this, OriginalBmp, 4.0f);

							break;
						case BW_GLOBAL:
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, BW_GLOBAL);
							dbAdapter.close();
							
							OriginalBmp = ImageProcessing.Global_Threshold(ViewDocsActivity.this, OriginalBmp);
							break;
						

						case BW_ADAPTIVE:
							
							dbAdapter.open();
							dbAdapter.updateEnhancement(content_id, BW_ADAPTIVE);
							dbAdapter.close();
							
							OriginalBmp = ImageProcessing.Adaptive_Threshold(ViewDocsActivity.this, OriginalBmp);
							break;
						}

						// Black-and-white results skip the brightness and contrast pass here as
						// well.
						switch (currentEnhanceType) {
						case BW:
							break;
						case BW_GLOBAL:
							break;
						case BW_ADAPTIVE:
							break;
						default:
								List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
								filters.add(new GPUImageContrastFilter(1));
								filters.add(new GPUImageBrightnessFilter(0.0f));

								mFilter = new GPUImageFilterGroup(filters);
								mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
								if (mFilterAdjuster != null)

									mFilterAdjuster.adjust(
											seekValueContrast,
											seekValueBright + 20);

								mGPUImage.setFilter(mFilter);
								OriginalBmp = mGPUImage
										.getBitmapWithFilterApplied(OriginalBmp);
								break;
						}
						mGPUImage.deleteImage();

						File outFile = new File(mContent.contentName);
						SaveFile.SaveFile(OriginalBmp, outFile, 99);
	
						OriginalBmp.recycle();
						
						// Reports the finished page's index; after the last one the handler closes
						// the dialog.
						messageFinishMultiEnhance.sendEmptyMessage(docIndex);

					}

				} catch (final Exception e) {

					e.printStackTrace();
					// A failed batch ends as a finished one does: dialog closed, pages reloaded.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					messageForUpadateListView.sendEmptyMessage(1);
				}
			}

		}.start();
	}

	/**
	 * Maps a 0 to 100 percentage linearly onto start to end: range(25, 0, 1) is 0.25 and range(50,
	 * 0.2, 0.6) is 0.4.
	 */
	protected float range(int percentage, float start, float end) {
		return (end - start) * percentage / 100.0f + start;
	}

	/**
	 * The page's processed file, or its original while it has none (auto process off), as
	 * ScandockPublic.writePDF reads a page.
	 */
	private static String processedOrOriginal(Content content) {
		return new File(content.contentProcessPath).exists() ? content.contentProcessPath : content.contentPath;
	}

	/**
	 * Shows the stored enhancement type of a content on the enhancement button
	 * 
	 */
	private void CheckEnhancement(int content_id) {
		if (dbAdapter != null) {

			dbAdapter.open();

			// Values without a case, NONE included, leave the icon as it was.
			switch (dbAdapter.queryEnhancement(content_id)) {

			case TRUE:
				changeEnhance.setImageResource(R.drawable.reedit_color_true);
				break;
			case ORIGINAL:
				changeEnhance.setImageResource(R.drawable.reedit_color_original);
				break;
			case GRAY:
				changeEnhance.setImageResource(R.drawable.reedit_color_gray);
				break;
			case BW:
				changeEnhance.setImageResource(R.drawable.reedit_color_bw);
				break;
			case MAGIC:
				changeEnhance.setImageResource(R.drawable.black_enhance_magic);
				break;
			case BW_GLOBAL:
				changeEnhance.setImageResource(R.drawable.reedit_color_bw);
				break;
			case BW_ADAPTIVE:
				changeEnhance.setImageResource(R.drawable.reedit_color_bw);
				break;
			}

			dbAdapter.close();
		} else
			Toast.makeText(getApplicationContext(), "No DB", Toast.LENGTH_SHORT)
					.show();
	}
	
	//Save cache image and check 4-corner document
	private void SaveCacheFile(int currentGroupIndex)
	{
		//Find document edge
		int ratioImage = 4;//scale image to find document edge : original image 800 x 600 then new is 200 x 150
		Bitmap bmpResize = ImageProcessing.resizeInSampleRatio(listGroupContent.get(currentGroup).get(currentGroupIndex).contentPath, ratioImage);	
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
				// The same start point as the auto-process search, shifted left of and below the
				// IQ position.
				int xStart = iq.centerX / ratioImage - (int) (0.5*iq.iqWidth/ratioImage) - (int) (0.5*iq.iqHeight/ratioImage);
				int yStart = iq.centerY / ratioImage + (int) (1.5*iq.iqHeight/ratioImage);
				OutRec = edge.searchEdgeSingleDoc(buffer, widthImgResize, heightImgResize, xStart, yStart, minArea);
			}
			else
			{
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
		// The outline must pass the bound check with a 5 px margin before lines are fitted to its
		// sides.
		if (OutRec != null && OutRec.CheckOutBoundRect(5, widthImgResize, heightImgResize))
		{
			BoundDocument outDoc = edge.searchBoundDoc(OutRec, buffer, numberPoint, widthImgResize, heightImgResize, iq_width);
			buffer.clear();		
			//Line Regression
			Line outLineLeft = edge.RegressionwithRefinement(outDoc.getLeft_Bound(), numberPoint);
			Line outLineRight = edge.RegressionwithRefinement(outDoc.getRight_Bound(), numberPoint);
			Line outLineTop = edge.RegressionwithRefinement(outDoc.getTop_Bound(), numberPoint);
			Line outLineBottom = edge.RegressionwithRefinement(outDoc.getBottom_Bound(), numberPoint);
			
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
		// Runs on the caller's thread; the EDIT preview calls it on the UI thread.
		try {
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
			  // The only item; onActionItemClicked matches it by its title.
			  MenuItem menuSave = menu.add("Save");
			  menuSave.setIcon(R.drawable.ic_accept).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			  return true;
		  }
		  
		  @Override
		  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			  // Returning false reports that the menu was not changed.
			  return false;
		  }
		  
		  @Override
		  public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			  if(item.getTitle().equals("Save"))
			  {
				  // A single-page group saves at once; with more pages the user chooses all pages
				  // or the current page.
				  if (groupListView.getCount() == 1) 
				  {
					  processEnhancementSingle();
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
							  switch (item) {
							  case 0: //save all
								  // Save All runs the batch; the action mode finishes at once
								  // while the batch dialog stays up.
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
			  // However the mode ends, this hides the panel, frees the preview image, redraws the
			  // icon from the database and turns zoom back on.
			  if(mLayout_enhancement.getVisibility() == LinearLayout.VISIBLE)
				  mLayout_enhancement.setVisibility(LinearLayout.INVISIBLE);			
			  if(layout_options.getVisibility() == LinearLayout.VISIBLE)
				  layout_options.setVisibility(LinearLayout.INVISIBLE);			
			  if(layout_options_bw.getVisibility() == LinearLayout.VISIBLE)
				  layout_options_bw.setVisibility(LinearLayout.INVISIBLE);			
			  viewEditColor.setVisibility(LinearLayout.INVISIBLE);			
			  viewEditColor.getGPUImage().deleteImage();	
			  CheckEnhancement(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentId);
				
			  groupListView.getViewfromPosition(groupListView.pager.getCurrentItem()).setZoomable(true);	
		  }
	}
	
	/**
	 * Rename mode; all its work is in onDestroyActionMode, which stores the new group name when it
	 * passes the same checks as the editor action.
	 */
	private final class AnActionModeEdit implements ActionMode.Callback {
		  @Override
		  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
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
					if(edit_name.getText().toString().matches("[a-zA-Z0-9.? ]*"))
					{
						// The name is stored for the group of the current page and shown in the
						// title; an empty or refused name keeps the old one and only shows a
						// message.
						int currentGroupIndex = groupListView.pager.getCurrentItem();
						dbAdapter.open();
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
					// The keyboard is hidden whichever way the rename ended.
					InputMethodManager imanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imanager.hideSoftInputFromWindow(edit_name.getWindowToken(), 0);
				}					
		  }
	}
	/*********************************************************************************************************/
}
