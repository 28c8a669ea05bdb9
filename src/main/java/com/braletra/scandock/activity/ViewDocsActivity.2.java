package com.braletra.scandock.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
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
import com.braletra.scandock.R;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.IQData;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.imageprocessing.GPUImageFilterTools;
import com.braletra.scandock.imageprocessing.IQColorDetection;
import com.braletra.scandock.imageprocessing.ImageProcessing;
import com.itextpdf.text.DocumentException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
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

/**
 * Pages through the documents of each group. It previews and re-applies enhancement modes, and
 * exports the current group as a PDF or as JPEGs in a chosen size. Background threads report back
 * through the Handlers below, which the activity creates on the main thread, so their
 * handleMessage runs there.
 */
public class ViewDocsActivity extends MainActivity implements RadioGroup.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener{
	private ProgressDialog pro,progressRotate;
	
	private ImageButton changeEnhance;
	private GPUImageView viewEditColor;
	/**
	 * Static, so it is shared by every instance. It is indexed by currentGroup and then by page
	 * position.
	 */
	public static List<List<Content>> listGroupContent;
	
	private IQData iq;
	
	private RadioGroup radioGroup_BW,radioGroup_Enhance;

	private SeekBar mAdjustBrightness ,mAdjustContrast, mAdjustThreshold;
	
	private int seekValueBright,seekValueContrast,seekValueThreshold;

	private Dialog dialog;
	private EditText edit_name;
	private TextView progressTxt;
	private int countDoc;
	private int progressValue;

	// enhancement modes, as stored in the database
	private final int NONE=-1;
	private final int TRUE=0;
	private final int ORIGINAL=1;
	private final int GRAY=2;
	private final int BW=3;
	private final int EDIT=4;
	private final int BRIGHTNESS_CONTRAST=5;
	private final int THRESHOLD=6;
	private final int MAGIC=7;
	private final int BW_GLOBAL=8;
	private final int BW_ADAPTIVE=9;
	/**
	 * -1 means there is nothing left for the pre-draw listener to apply. Other values follow the
	 * constants above.
	 */
	private int currentEnhance=-1;
	private int currentEnhanceType=-1;
	private DBAdapter dbAdapter=null;
	private Intent intent=null;
	private TextView txtName=null;
	private LinearLayout mLayout_enhancement=null;
	private TaskQueue queue=null;
	private GPUImageFilter mFilter=null;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster=null;
	private int libraryindex=0;
	private float actualSize=0.0f,largeSize=0.0f,mediumSize=0.0f,smallSize=0.0f;
	private String unitFileActual=" KB",unitFileLarge=" KB",unitFileMedium=" KB",unitFileSmall=" KB";
	private Boolean statusFileExistSome=false;
	private GroupListView groupListView=null;
	private LinearLayout layout_options=null;
	private LinearLayout layout_options_bw=null;

	
	private Handler messageFinishPDF=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The catch also covers pro never having been created.
			try{
					if(pro.isShowing())	pro.dismiss();
	     	}
	     	catch(Exception e){
	     		e.printStackTrace();
	     	}
	     	dbAdapter.open();
			// get(0) means the current group needs at least one page. An empty group throws here,
			// and likewise in the other handlers that look up the group name.
			String newNameGroup=dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId);
			dbAdapter.close();
				Toast.makeText(getApplicationContext(),"PDF Save Complete in sdcard/Scandock/PDF/"+newNameGroup+".pdf", Toast.LENGTH_SHORT).show();
				File file  = new File(ScandockPublic.pdfPath+File.separator+newNameGroup+".pdf");  
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");  
				// NO_HISTORY keeps the PDF viewer out of the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);  
				startActivity(intent); 
      	 }
     };

     /**
      * Runs once the file sizes are computed. The size fields and unit suffixes must be set before
      * this message is sent.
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
			// The name is read once here and used by every size choice as the PDF file name.
			final String newNameGroup=dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId);
			dbAdapter.close();
			String[] items = {"Small ("+String.format("%.1f", smallSize)+unitFileSmall+")",
					"Medium ("+String.format("%.1f", mediumSize)+unitFileMedium+")",
					"Large ("+String.format("%.1f", largeSize)+unitFileLarge+")",
					"Actual Size ("+String.format("%.1f", actualSize)+unitFileActual+")"};
	
			AlertDialog.Builder builder = new AlertDialog.Builder(ViewDocsActivity.this);
		      builder.setTitle("PDF Quality options");
		      builder.setItems(items, new DialogInterface.OnClickListener() {
		    	  
		    	  
		       public void onClick(DialogInterface dialog, int item) {
		    	   switch(item){
		    	   case 0 ://SMALL
		    		   pro=ProgressDialog.show(ViewDocsActivity.this, "", "Loading...");
		    		   new Thread(){
			        		public void run() {
			        			try{
									File fileTemp;
									for(Content con:listGroupContent.get(currentGroup)){
										// Small passes a ratio of 4 and Medium passes 2, both at
										// JPEG quality 80. Large decodes full size at quality 90.
										Bitmap smallbmp = ImageProcessing.resizeInSampleRatio(con.contentProcessPath, 4);
										// Temp files are named by contentName, so two pages with
										// the same name in one group write to the same file.
										fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
										FileOutputStream fos = new FileOutputStream(fileTemp);
										smallbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
										fos.flush();
										fos.close();
									    smallbmp.recycle();
									}
									
									// writePDF gets every file present in tempPath, not only this
									// group's pages, so the directory is expected to hold just the
									// JPEGs written in the loop above.
									File filelist=new File(ScandockPublic.tempPath);
										ScandockPublic.writePDF(filelist.listFiles(), newNameGroup);
										
									// This cleanup runs only when writing succeeded. After an
									// IOException or DocumentException, the temp JPEGs stay in
									// tempPath.
									for(Content con:listGroupContent.get(currentGroup)){
										 fileTemp =new File(ScandockPublic.tempPath+File.separator+con.contentName);
										 fileTemp.delete();
									 }
									
								}catch (IOException e) {
									e.printStackTrace();
								} catch (DocumentException e) {
									e.printStackTrace();
								} 
			        		     // Sent even when writing failed. Choosing a size therefore always
			        		     // ends in the share chooser, never in the viewer.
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
										Bitmap mediumbmp = ImageProcessing.resizeInSampleRatio(con.contentProcessPath, 2);
										fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
										FileOutputStream fos = new FileOutputStream(fileTemp);
										mediumbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
										fos.flush();
										fos.close();
										mediumbmp.recycle();
									}
									
									File filelist=new File(ScandockPublic.tempPath);
										ScandockPublic.writePDF(filelist.listFiles(), newNameGroup);
										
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
										 Bitmap largebmp = BitmapFactory.decodeFile(con.contentProcessPath);
										fileTemp = new File(ScandockPublic.tempPath+File.separator+con.contentName);
										FileOutputStream fos = new FileOutputStream(fileTemp);
										largebmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
										fos.flush();
										fos.close();
										largebmp.recycle();
									}
									
									File filelist=new File(ScandockPublic.tempPath);
										ScandockPublic.writePDF(filelist.listFiles(), newNameGroup);
										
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
									// Actual Size hands the contents to writePDF directly, with no
									// temp re-encoding.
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
		      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {           
		            public void onClick(DialogInterface dialogInterface, int i) {

		            }
		        });
		      
		      AlertDialog alert = builder.create();
		      alert.show();
		}
	};

     
    /**
     * The path rebuilt here must use the same group name that was passed to writePDF. A rename
     * between writing and sharing would point at a different file.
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
		 	File file = new File(ScandockPublic.pdfPath+File.separator+newNameGroup+".pdf");
		      ArrayList<Uri> imageUris = new ArrayList<Uri>();
		      imageUris.add(Uri.fromFile(file));
			       // Html.fromHtml turns this link into styled text for apps that show EXTRA_TEXT.
			       String emailText = "<a href='http://www.docscanner.example'>Made with Scandock</a>";
			       dbAdapter.open();
			  		final String emailSubject=dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId);
			  	dbAdapter.close();
					Intent shareIntent = new Intent();
				    shareIntent.setType("image/jpeg");
				    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				    shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
				    shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));
				    startActivityForResult(Intent.createChooser(shareIntent, "Send PDF to..."),0);
      	 }
     };

     private Handler messageFinishCalJPGSize=new Handler() {
 		@Override
 		public void handleMessage(Message msg) {
 			// Read into a final local before the Message goes back to the pool after dispatch. The
 			// click listener and the worker thread use it later, when msg no longer holds this
 			// value.
 			final int what=msg.what;
 			super.handleMessage(msg);
 			try{
 					if(pro.isShowing())	pro.dismiss();
      		}
      		catch(Exception e){
      			e.printStackTrace();
      		}
      		// The worker fills this list and hands it on through msg.obj. A page whose decode or
      		// write fails is skipped, so the list can be shorter than the group or even empty.
      		final ArrayList<Uri> imageUris = new ArrayList<Uri>();
 			String[] items = {"Small ("+String.format("%.1f", smallSize)+unitFileSmall+")",
 					"Medium ("+String.format("%.1f", mediumSize)+unitFileMedium+")",
 					"Large ("+String.format("%.1f", largeSize)+unitFileLarge+")",
 					"Actual Size ("+String.format("%.1f", actualSize)+unitFileActual+")"};
 	
 			AlertDialog.Builder builder = new AlertDialog.Builder(ViewDocsActivity.this);
 		      builder.setTitle("Image Quality options");
 		      builder.setItems(items, new DialogInterface.OnClickListener() {
 		    	  
 		    	  
 		       public void onClick(DialogInterface dialog, final int item) {
 		    	   pro=ProgressDialog.show(ViewDocsActivity.this, "", "Loading...");
 		    	  new Thread(){
 			        		public void run() {
 		     		    	   switch(item){
 		     		    	   case 0 ://SMALL
 		     		    		   // Case 1 takes the page from the pager's current position. The
 		     		    		   // pager of the current group must exist when the worker runs.
 		     		    		   switch (what) { // 0 shares all pages, 1 shares the current page
 			        					case 0:
 			        						 for(Content con:listGroupContent.get(currentGroup)){
 												 Bitmap smallbmp;
 												try {
 													smallbmp = ImageProcessing.resizeInSampleRatio(con.contentProcessPath, 4);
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
 											 }
 			        						break;
 			        					case 1:
 			        				       Content con=listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());
 			        				       Bitmap smallbmp;
			        						try {
			        							smallbmp = ImageProcessing.resizeInSampleRatio(con.contentProcessPath, 4);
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
 	 												mediumbmp = ImageProcessing.resizeInSampleRatio(con.contentProcessPath, 2);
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
 	 	 											mediumbmp = ImageProcessing.resizeInSampleRatio(con.contentProcessPath, 2);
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
 													largebmp = BitmapFactory.decodeFile(con.contentProcessPath);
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
	 											largebmp = BitmapFactory.decodeFile(con.contentProcessPath);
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
 			        					// Actual Size writes no temp copy and shares the processed
 			        					// files in place.
 			        					for(Content con:listGroupContent.get(currentGroup)){
 			        						File fileTemp = new File(con.contentProcessPath);
 											imageUris.add(Uri.fromFile(fileTemp));
 							        	}
 			        					break;
 			        					case 1:
 			        				       Content con=listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());
                                            File fileTemp = new File(con.contentProcessPath);
										    imageUris.add(Uri.fromFile(fileTemp));
          							break;
 			        				}
 		     		    		   break;
 		     		    	   }
 			        			 // A fresh Message is built here because the outer msg may already
 			        			 // be recycled. It is sent after every choice, including failed
 			        			 // ones, so the share chooser always opens.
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
	
    private JazzyViewPager mJazzy;
    public ViewDocsActivity() {
    	super();
	}
    
    private int ivHeight=0,ivWidth=0;
    private float ivRatio=0.0f;
    private ProgressBar m_regularProgressBar;
    private TextView progressText;
    private int countQ=0,count=0;
    private Boolean statusHasIQ=false;
    private int currentGroup=0;
    private GPUImage mGPUImage=null;
    private int numberPoint=7 ;
    private Bitmap bmpOriginalResize=null;
    private FrameLayout mLinearLayout_reedit;
    private TextView countTextView;
    private FrameLayout countPageFrame;
    private ImageView arrowView;

   private Handler messageForUpadateListView=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				groupListView=((GroupListView)(mJazzy.findViewFromObject(currentGroup)));
				if(groupListView!=null) groupListView.pager.getAdapter().notifyDataSetChanged();
				
				try {
					if(progressRotate.isShowing())
						progressRotate.dismiss();
		    	} catch (Exception e) {
					e.printStackTrace();
				}
				
				// what 1 also reloads the enhancement state of the page now shown. Any other value
				// only refreshes the pages.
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
			// count is the number of queued pages finished before this message, so this message
			// stands for page count. countQ of zero means nothing was queued, so the else branch
			// only hides the progress UI and stops the queue.
			if(countQ!=0){
				
				groupListView=((GroupListView)(mJazzy.findViewFromObject(currentGroup)));
				if(statusFileExistSome==true){
					// When statusFileExistSome is true, the first getCount()-countQ pages already
					// exist and only the rest were queued, so queued page number count sits that
					// many places further on. For example, with 10 pages and 4 queued, the first
					// finished page (count 0) is index 6.
					if(groupListView.pager.getCurrentItem()==count+(groupListView.getCount()-countQ)){
						 mLinearLayout_reedit.setVisibility(View.VISIBLE);
					}
				}else{ /*-- if not some img  show edit control*/
					
					if(groupListView.pager.getCurrentItem()==count){
						 mLinearLayout_reedit.setVisibility(View.VISIBLE);
					}
				}
				
				if(groupListView!=null) groupListView.pager.getAdapter().notifyDataSetChanged();
				 count++;
				 // Integer percentage, rounded down. With countQ 3, the first message gives 33 and
				 // the third gives 100, which stops the queue.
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
    * Shown when no IQ data exists for a page.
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
		// The numbered cases here match the enhancement constants. Each one-shot case sets
		// currentEnhance back to -1 so later pre-draw passes do not apply it again. Returning true
		// lets every draw go ahead.
		@Override
		public boolean onPreDraw() {
			switch(currentEnhance){
			case 0: //TRUE COLOR
				{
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
					currentEnhance=-1;
					break;
				}
			case 1: //ORIGINAL
				{
					viewEditColor.setImage(bmpOriginalResize);
					mFilter = new GPUImageFilter();
					viewEditColor.setFilter(mFilter);
					viewEditColor.requestRender();
					currentEnhance=-1;
					break;
				}
			case 2: //GRAY
				{
					mFilter = new GPUImageGrayscaleFilter();
					viewEditColor.setImage(bmpOriginalResize);
					viewEditColor.setFilter(mFilter);
					viewEditColor.requestRender();
					currentEnhance=-1;
					break;
				}
			case 3: //BW
				{
					mFilter = new GPUImageLuminanceThresholdFilter(0.5f);
					viewEditColor.setImage(bmpOriginalResize);
					viewEditColor.setFilter(mFilter);
					// The adjuster is kept so that the THRESHOLD case can change this filter's
					// level later without replacing it.
					mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
					viewEditColor.requestRender();
					currentEnhance=-1;
					break;
				}
			// EDIT does not reset currentEnhance. Instead it sets it to the page's stored mode, so
			// the next pre-draw pass applies that mode to the freshly loaded image.
			case 4: //EDIT: load the current page and its saved enhancement
				{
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
					File cacheFile=new File(getCacheDir()+File.separator+ss);
					if(!cacheFile.exists()){
						SaveCacheFile(currentGroupIndex);
					}
					Bitmap bitmapOri=BitmapFactory.decodeFile(cacheFile.getPath());
					// Falls back to the original contentPath when the cached copy cannot be
					// decoded.
					if(bitmapOri==null){
						bitmapOri=BitmapFactory.decodeFile(listGroupContent.get(currentGroup).get(currentGroupIndex).contentPath);
					}
					int ivHeight=viewEditColor.getMeasuredHeight();
					int ivWidth=viewEditColor.getMeasuredWidth();
					// If the view is not yet measured, its height is 0 and this float division
					// gives Infinity. imgRatio is then never larger, so the height branch runs.
					float ivRatio=(float)ivWidth/ivHeight;
					float widthImgOri=bitmapOri.getWidth();
					float heightImgOri=bitmapOri.getHeight();
					float imgRatio=widthImgOri/heightImgOri;
					// An image wider than the view fits to the view width. For example, a
					// 2480x3508 page (ratio 0.707) in a 1080x1620 view (ratio 0.667) is sized by
					// 1080.
					if(imgRatio>ivRatio){
						bmpOriginalResize=ImageProcessing.resizeAspectRatio_fixWidth(bitmapOri, ivWidth);
					}else{
						bmpOriginalResize=ImageProcessing.resizeAspectRatio_fixWidth(bitmapOri, ivHeight);
					}
					if(!bitmapOri.isRecycled()){
						bitmapOri.recycle();
					}
					groupListView=((GroupListView)(mJazzy.findViewFromObject(currentGroup)));
					viewEditColor.setImage(bmpOriginalResize);
					viewEditColor.requestRender();
					dbAdapter.open();
					// Only stored modes 0-3 and 7-9 are restored. Modes 8 and 9 share the BW icon
					// with 3 and differ only in the BW radio button. Any other value clears both
					// fields.
					switch(dbAdapter.queryEnhancement(content_id)){
					case 0:
						currentEnhanceType=0;
						currentEnhance=0;
						changeEnhance.setImageResource(R.drawable.reedit_color_true);
						radioGroup_Enhance.check(R.id.option2);
						break;
					case 1:
						currentEnhanceType=1;
						currentEnhance=1;
						changeEnhance.setImageResource(R.drawable.reedit_color_original);
						radioGroup_Enhance.check(R.id.option1);
						break;
					case 2:
						currentEnhanceType=2;
						currentEnhance=2;
						changeEnhance.setImageResource(R.drawable.reedit_color_gray);
						radioGroup_Enhance.check(R.id.option4);
						break;
					case 3:
						currentEnhanceType=3;
						currentEnhance=3;
						changeEnhance.setImageResource(R.drawable.reedit_color_bw);
						radioGroup_Enhance.check(R.id.option5);
						radioGroup_BW.check(R.id.radioButtonTH);
						layout_options_bw.setVisibility(View.VISIBLE);
						layout_options.setVisibility(View.INVISIBLE);
						break;
					case 7:
						currentEnhanceType=7;
						currentEnhance=7;
						changeEnhance.setImageResource(R.drawable.black_enhance_magic);
						radioGroup_Enhance.check(R.id.option3);
						break;
					case 8:
						currentEnhanceType=8;
						currentEnhance=8;
						changeEnhance.setImageResource(R.drawable.reedit_color_bw);
						radioGroup_Enhance.check(R.id.option5);
						radioGroup_BW.check(R.id.radioButtonGLO);
						layout_options_bw.setVisibility(View.VISIBLE);
						layout_options.setVisibility(View.INVISIBLE);
						break;
					case 9:
						currentEnhanceType=9;
						currentEnhance=9;
						changeEnhance.setImageResource(R.drawable.reedit_color_bw);
						radioGroup_Enhance.check(R.id.option5);
						radioGroup_BW.check(R.id.radioButtonDy);
						layout_options_bw.setVisibility(View.VISIBLE);
						layout_options.setVisibility(View.INVISIBLE);
						break;
					default:
						currentEnhance=-1;
						currentEnhanceType=-1;
						break;
					}
					dbAdapter.close();
					break;
				}
			case 5: //BRIGHTNESS & CONTRAST
				{
					// No setImage here, so the group filters whatever image the view already
					// holds.
					List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
					// For a GRAY page the grayscale filter is added after contrast and brightness,
					// so the preview stays gray while they change.
					if(currentEnhanceType==2){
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
						// The brightness seek value is shifted by 20 before use. A seek value of 0
						// is passed as 20.
						mFilterAdjuster.adjust1(seekValueContrast, seekValueBright+20);
					}
					viewEditColor.requestRender();
					currentEnhance=-1;
					break;
				}
			case 6: //THRESHOLD
				{
					// Adjusts whatever filter the last adjuster was built for, normally the BW
					// threshold filter. If no adjuster exists yet, only the image is reset.
					viewEditColor.setImage(bmpOriginalResize);
					if(mFilterAdjuster!=null){
						mFilterAdjuster.adjust(seekValueThreshold);
					}
					viewEditColor.requestRender();
					currentEnhance=-1;
					break;
				}
			case 7: //MAGIC
				{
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
					currentEnhance=-1;
					break;
				}
			case 8: //BW GLOBAL
				{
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
					currentEnhance=-1;
					break;
				}
			case 9: //BW ADAPTIVE
				{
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
					currentEnhance=-1;
					break;
				}
			default:
				break;
			}
			return true;
		}
	};
	
	private boolean readyPDF=true;

	
	 private Handler messageFinishMultiEnhance=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				 if(dialog.isShowing())progressTxt.setText((msg.what+1)+" of "+countDoc);
				// msg.what is the zero-based index of the page just finished. With countDoc 5,
				// index 4 shows "5 of 5", closes the dialog and asks for a refresh with what 1.
				if(msg.what==countDoc-1){
					if(dialog.isShowing())	dialog.dismiss();
					messageForUpadateListView.sendEmptyMessage(1);
				}
       	 }
        };

	private Runnable showKeyboard=new Runnable() {
		@Override
		public void run() {
			// "input_method" is the value of Context.INPUT_METHOD_SERVICE.
			InputMethodManager keyboard=(InputMethodManager)getSystemService("input_method");
			keyboard.showSoftInput(edit_name, 0);
		}
	};
 
}
