/*
 * Lets the user set a four-corner crop over a scaled preview of an image file, then warps the
 * full-resolution image to that shape and saves it. On the first pre-draw, the file is decoded and
 * scaled to fit the ImageView. The crop corners come from the position stored in the database for
 * content_id, or from AutoCrop, and a DrawForCrop overlay shows them. The process button stores
 * the corners and maps them from screen to preview coordinates. A worker thread then scales them
 * by ratioImage to original pixels, warps and saves the image, and tells a Handler to finish the
 * activity on the main thread. statusOrient and ratioImage are static, so every instance shares
 * them.
 */
package com.braletra.scandock.activity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.braletra.scandock.R;
import com.braletra.scandock.data.SaveFile;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.drawing.CheckArea;
import com.braletra.scandock.drawing.DrawForCrop;
import com.braletra.scandock.drawing.Rectangle;
import com.braletra.scandock.imageprocessing.AffineTranform;
import com.braletra.scandock.imageprocessing.AutoCrop;
import com.braletra.scandock.imageprocessing.ImageProcessing;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class ReEditActivity extends MainActivity {

	/**
	 * States for currentstatus. The pre-draw listener does its one-time setup only while the state
	 * is RESIZE, then sets it to NONE.
	 */
	private final int NONE = -1;				
	private final int RESIZE = 0;

	private int currentstatus = NONE;
	/**
	 * Crop corners in preview-bitmap coordinates, with the origin at the top-left of the drawn
	 * bitmap rather than of the screen. AutoCrop fills them, and processTouch overwrites them from
	 * the overlay.
	 */
	private Rectangle rectIntersec = new Rectangle();
	private ImageView imageView = null;  
	/**
	 * Scaled preview made on the first pre-draw; it stays null until then, which is why onStop
	 * checks for null.
	 */
	private Bitmap bmpOriginalResize = null;
	private Rectangle rect = null;
	private FrameLayout frameLayout = null;
	private DrawForCrop drawForCrop = null;
	private DBAdapter dbAdapter = null;
	/**
	 * Pixel size of the preview bitmap, used to work out the centering gap inside the ImageView;
	 * minArea is passed to AutoCrop.
	 */
	private float heightImgRe,widthImgRe,minArea;
	private int numberPoint = 7; 
	private int content_id = 0;
	/**
	 * Scale from preview to original pixels, the larger of the width and height ratios. For
	 * example, a 3000x2000 original shown at 1000x667 gives 3.0 and about 2.9985, so 3.0 is used.
	 */
	private static float ratioImage = 0;
	public String fileName = "";
	/**
	 * True means the preview fills the view's width and is centered vertically; false means it
	 * fills the height and is centered horizontally.
	 */
	private static Boolean statusOrient = true; // vertical = false and horizontal = true; 
	/**
	 * Toggled by each reCropTouch call to switch between full-preview corners and stored or
	 * auto-detected corners.
	 */
	private Boolean StatusReEdit = false;
	private ImageButton processAction = null;
	private ProgressDialog progressDialog = null;
	private LinearLayout layout_paperSize = null;
	private RadioGroup choosePaperSize = null;
	private RadioButton radioPaperButton = null;

	@Override
	protected void onPause(){

		super.onPause();
	}

	/**
	 * Leaving the screen ends the edit. The preview bitmap, once the first pre-draw has made it, is
	 * freed and the activity finishes, so it never resumes with a recycled bitmap.
	 */
	@Override
	protected void onStop(){

		super.onStop();
		if (bmpOriginalResize != null && !bmpOriginalResize.isRecycled())
			bmpOriginalResize.recycle();
		
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
			
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate and setContentView so the window is full-screen from the first
		// layout.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_re_edit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(R.layout.customreedit_actionbar);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,ActionBar.DISPLAY_SHOW_CUSTOM);
		ImageButton cancel = (ImageButton)(getSupportActionBar().getCustomView().findViewById(R.id.btn_cancel));
		cancel.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View v) {				
				cancelTouch(v);					
			}});
		// filename is the source image that is decoded for both preview and output; content_id
		// keys the database row that holds the crop position and enhancement flag.
		fileName = getIntent().getExtras().getString("filename");
		content_id = getIntent().getExtras().getInt("content_id");
		dbAdapter = new DBAdapter(this);  
		layout_paperSize = (LinearLayout)findViewById(R.id.layout_papersize);
		processAction = (ImageButton)findViewById(R.id.processBtn);
		frameLayout = (FrameLayout)findViewById(R.id.re_edit_draw);
		imageView = (ImageView)findViewById(R.id.imageView_crop);
		// Set before the listener is added, so the first pre-draw, when the view has real measured
		// sizes, builds the preview.
		currentstatus = RESIZE;
		initImageView(); 
		choosePaperSize = (RadioGroup) findViewById(R.id.buttongroup2);	
		// Starts with the first paper size; the checked button's text is later handed to the warp.
		choosePaperSize.check(R.id.option1);
	}

	/**
	 * Setup is put off to a pre-draw listener because the ImageView has no measured width or
	 * height yet during onCreate.
	 */
	private void initImageView()
	{  
		ViewTreeObserver vto = imageView.getViewTreeObserver();    
		vto.addOnPreDrawListener(preDrawListener);
	}

	//--------------------------------------------- HorizontalButtons Click --------------------------------------------//
	public void cancelTouch(View v){

		ScandockPublic.stateViewdoc = true;
		onBackPressed();
	}

	/**
	 * Toggles the paper-size panel; INVISIBLE keeps the panel's layout space, unlike GONE.
	 */
	public void selectPaperSizes(View v)
	{
		if (layout_paperSize.getVisibility() == View.VISIBLE)
			layout_paperSize.setVisibility(View.INVISIBLE);
		else
			layout_paperSize.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {

		ScandockPublic.stateViewdoc = true;
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in,R.anim.slide_outright);		
	}


	/**
	 * Runs once per screen: it recycles the preview and removes the overlay, and the worker then
	 * finishes the activity.
	 */
	public void processTouch(View v){  

		if (layout_paperSize.getVisibility() == View.VISIBLE)
			layout_paperSize.setVisibility(View.INVISIBLE);
		
		// Stores the corners as the Rectangle string form that new Rectangle(String) reads back on
		// the next open.
		if (this.dbAdapter != null){  
			this.dbAdapter.open();    
			this.dbAdapter.updateCropPosition(content_id, drawForCrop.cropRectangle.toString());
			this.dbAdapter.close();
		}  

		drawForCrop.setVisibility(View.GONE); 

		// Turns overlay screen coordinates into preview coordinates by subtracting the view's
		// offset and the centering gap. For example, with a view height of 1200, a preview height
		// of 800 and a view top of 0, the gap is 200, so a corner at y=250 maps to y=50.
		if (statusOrient){
			rectIntersec.topLeft = new PointF(drawForCrop.cropRectangle.topLeft.x - imageView.getLeft(),drawForCrop.cropRectangle.topLeft.y - imageView.getTop() - (imageView.getHeight() -heightImgRe)/2);
			rectIntersec.topRight = new PointF(drawForCrop.cropRectangle.topRight.x - imageView.getLeft(),drawForCrop.cropRectangle.topRight.y - imageView.getTop() - (imageView.getHeight() -heightImgRe)/2);
			rectIntersec.bottomLeft = new PointF(drawForCrop.cropRectangle.bottomLeft.x - imageView.getLeft(),drawForCrop.cropRectangle.bottomLeft.y - imageView.getTop() - (imageView.getHeight() -heightImgRe)/2);
			rectIntersec.bottomRight = new PointF(drawForCrop.cropRectangle.bottomRight.x - imageView.getLeft(),drawForCrop.cropRectangle.bottomRight.y - imageView.getTop() - (imageView.getHeight() -heightImgRe)/2);
		}
		else{
			rectIntersec.topLeft = new PointF(drawForCrop.cropRectangle.topLeft.x - imageView.getLeft() - (imageView.getWidth() - widthImgRe)/2 +1 ,drawForCrop.cropRectangle.topLeft.y - imageView.getTop() - (imageView.getHeight() -heightImgRe)/2);
			rectIntersec.topRight = new PointF(drawForCrop.cropRectangle.topRight.x - imageView.getLeft() - (imageView.getWidth() - widthImgRe)/2,drawForCrop.cropRectangle.topRight.y - imageView.getTop() - (imageView.getHeight() -heightImgRe)/2);
			rectIntersec.bottomLeft = new PointF(drawForCrop.cropRectangle.bottomLeft.x - imageView.getLeft() - (imageView.getWidth() - widthImgRe)/2,drawForCrop.cropRectangle.bottomLeft.y - imageView.getTop() - (imageView.getHeight() -heightImgRe)/2);
			rectIntersec.bottomRight = new PointF(drawForCrop.cropRectangle.bottomRight.x - imageView.getLeft() - (imageView.getWidth() - widthImgRe)/2,drawForCrop.cropRectangle.bottomRight.y - imageView.getTop() - (imageView.getHeight() -heightImgRe)/2);
		}


		// Read on the UI thread before the views are removed, for the worker's full-frame check.
		final int wImgView = imageView.getWidth();
		
		if (!bmpOriginalResize.isRecycled())
			bmpOriginalResize.recycle();

		// Takes the overlay off the screen; drawForCrop is still referenced, and the worker still
		// reads its cropRectangle.
		frameLayout.removeAllViews();
		
		// Dismissed in onStop or onDestroy, which run after the handler calls finish.
		progressDialog = ProgressDialog.show(ReEditActivity.this, "","Processing...");		
		new Thread() {
			public void run() {

				try{
					// Exact float equality on the corner spans: if the crop covers the whole
					// preview, no warp is done, and the original is decoded and saved again at
					// quality 99.
					if ((wImgView == drawForCrop.cropRectangle.topRight.x - drawForCrop.cropRectangle.topLeft.x && heightImgRe == drawForCrop.cropRectangle.bottomRight.y - drawForCrop.cropRectangle.topRight.y && statusOrient) || (heightImgRe == drawForCrop.cropRectangle.bottomRight.y - drawForCrop.cropRectangle.topRight.y && widthImgRe == drawForCrop.cropRectangle.topRight.x - drawForCrop.cropRectangle.topLeft.x && !statusOrient)){
						Bitmap Ori = BitmapFactory.decodeFile(fileName); 
						// The content_name extra is the output path for both branches.
						File outFile = new File(getIntent().getStringExtra("content_name"));
						SaveFile.SaveFile(Ori, outFile, 99);
						if (!Ori.isRecycled()){
							Ori.recycle();
						}
					}
					else{

						Bitmap OriginalBmp = BitmapFactory.decodeFile(fileName);			
						Bitmap.Config config = OriginalBmp.getConfig();

						// Scales the corners to original pixels in the order top-left, top-right,
						// bottom-left, bottom-right. For example, with a ratio of 3.0, preview
						// corner (50,20) becomes (150,60).
						PointF pp[] = {new PointF ( rectIntersec.topLeft.x * ratioImage,rectIntersec.topLeft.y *ratioImage),new PointF ( rectIntersec.topRight.x *ratioImage,rectIntersec.topRight.y *ratioImage),new PointF ( rectIntersec.bottomLeft.x *ratioImage,rectIntersec.bottomLeft.y *ratioImage),new PointF (rectIntersec.bottomRight.x *ratioImage,rectIntersec.bottomRight.y *ratioImage)};
						rectIntersec = null;

						// Copies the raw pixels into a heap buffer so the decoded bitmap can be
						// recycled before the warp allocates its output. A 3000x2000 ARGB_8888
						// image needs 24,000,000 bytes here.
						ByteBuffer bufferOriginal = ByteBuffer.allocate(OriginalBmp.getByteCount());
						int wOri = OriginalBmp.getWidth();
						int hOri = OriginalBmp.getHeight();
						OriginalBmp.copyPixelsToBuffer(bufferOriginal);
						OriginalBmp.recycle();

						AffineTranform affine = new AffineTranform();
						
						// The text of the checked paper-size button is passed to the warp together
						// with the original's pixel config.
						int selectedId = choosePaperSize.getCheckedRadioButtonId();
						radioPaperButton = (RadioButton)findViewById(selectedId);
						Bitmap bmp = affine.AffineImagewithBilinear(bufferOriginal, wOri, hOri, pp ,radioPaperButton.getText().toString(),config);
						bufferOriginal.clear();
						File outFile = new File(getIntent().getStringExtra("content_name"));
												
						// Writes a JPEG copy at quality 99 into the cache directory under the
						// output's file name. A failure here is only logged, and the SaveFile call
						// below still runs.
						try{
							File file = new File(getCacheDir().getPath()+File.separator+outFile.getName());
							FileOutputStream fos = new FileOutputStream(file);
							try {
								bmp.compress(Bitmap.CompressFormat.JPEG, 99, fos);
								fos.flush();
							} finally {
								fos.close();
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
						
						SaveFile.SaveFile(bmp, outFile, 99);
						if (!bmp.isRecycled()){
							bmp.recycle();
						}
						// processTouch already recycled the preview on the UI thread, so this
						// check stops a second recycle.
						if (!bmpOriginalResize.isRecycled()){
							bmpOriginalResize.recycle();
						}
					}
					// Marks the row as enhanced after either branch; an exception earlier in the
					// try skips this.
					if (dbAdapter != null){  
						dbAdapter.open();    
						dbAdapter.updateEnhancement(content_id,1);
						dbAdapter.close();
					} 
				}
				catch(Exception e){
					e.printStackTrace();
				}
				// Sent even when processing threw, so the activity always finishes after the
				// worker ends.
				messageHandler.sendEmptyMessage(0);
			}
		}.start();	 
	}		

	// Re-Scan  ////////////////////////////////////////////////////////////////////////
	public void reCropTouch(View v){

		// Odd presses set the corners to the edges of the shown preview. Even presses restore the
		// stored position, or run AutoCrop when none is stored.
		StatusReEdit = !StatusReEdit;
		if (StatusReEdit){
			if (statusOrient){
				// Fit-to-width case: x spans the view's left edge plus widthImgRe, and y is
				// shifted by the vertical gap. For example, view top 100, height 1200 and preview
				// height 800 give a top edge at 300 and a bottom edge at 1100.
				drawForCrop.cropRectangle.topLeft.x = imageView.getLeft();
				drawForCrop.cropRectangle.topLeft.y = imageView.getTop() + (imageView.getHeight() -heightImgRe)/2;
				drawForCrop.cropRectangle.topRight.x = imageView.getLeft() + widthImgRe;
				drawForCrop.cropRectangle.topRight.y = imageView.getTop()+ (imageView.getHeight() -heightImgRe)/2;
				drawForCrop.cropRectangle.bottomLeft.x =  imageView.getLeft();
				drawForCrop.cropRectangle.bottomLeft.y = heightImgRe+ imageView.getTop() + (imageView.getHeight() -heightImgRe)/2;
				drawForCrop.cropRectangle.bottomRight.x =  imageView.getLeft() + widthImgRe;
				drawForCrop.cropRectangle.bottomRight.y =  heightImgRe+ imageView.getTop()+ (imageView.getHeight() -heightImgRe)/2;
			}
			else{
				drawForCrop.cropRectangle.topLeft.x = imageView.getLeft() + (imageView.getWidth() -widthImgRe)/2;
				drawForCrop.cropRectangle.topLeft.y = imageView.getTop();
				drawForCrop.cropRectangle.topRight.x = widthImgRe + imageView.getLeft() + (imageView.getWidth() -widthImgRe)/2;
				drawForCrop.cropRectangle.topRight.y = imageView.getTop();
				drawForCrop.cropRectangle.bottomLeft.x =  imageView.getLeft() + (imageView.getWidth() -widthImgRe)/2;
				drawForCrop.cropRectangle.bottomLeft.y = imageView.getTop() + heightImgRe;
				drawForCrop.cropRectangle.bottomRight.x = widthImgRe + imageView.getLeft() + (imageView.getWidth() -widthImgRe)/2;
				drawForCrop.cropRectangle.bottomRight.y = imageView.getTop() + heightImgRe;
			}
		}
		else{
			dbAdapter.open();
			String resultDB = dbAdapter.queryCropPosition(content_id);
			dbAdapter.close();

			if (resultDB == null){
				// AutoCrop returns preview coordinates; adding the view offset and centering gap
				// turns them back into screen coordinates, the reverse of processTouch.
				rectIntersec = AutoCrop.AutoProcess(this, bmpOriginalResize, numberPoint, minArea, dbAdapter, content_id, ratioImage);
				if (statusOrient){
					drawForCrop.cropRectangle.topLeft = new PointF( rectIntersec.topLeft.x + imageView.getLeft(),rectIntersec.topLeft.y + imageView.getTop() +  (imageView.getHeight() -heightImgRe)/2);
					drawForCrop.cropRectangle.topRight = new PointF( rectIntersec.topRight.x + imageView.getLeft(),rectIntersec.topRight.y + imageView.getTop() +  (imageView.getHeight() -heightImgRe)/2);
					drawForCrop.cropRectangle.bottomLeft = new PointF( rectIntersec.bottomLeft.x + imageView.getLeft(),rectIntersec.bottomLeft.y + imageView.getTop() +  (imageView.getHeight() -heightImgRe)/2);
					drawForCrop.cropRectangle.bottomRight = new PointF( rectIntersec.bottomRight.x + imageView.getLeft(),rectIntersec.bottomRight.y + imageView.getTop() +  (imageView.getHeight() -heightImgRe)/2);
				}
				else{
					drawForCrop.cropRectangle.topLeft = new PointF( rectIntersec.topLeft.x + imageView.getLeft() + (imageView.getWidth() -widthImgRe)/2,rectIntersec.topLeft.y + imageView.getTop());
					drawForCrop.cropRectangle.topRight = new PointF( rectIntersec.topRight.x + imageView.getLeft() + (imageView.getWidth() -widthImgRe)/2,rectIntersec.topRight.y + imageView.getTop());
					drawForCrop.cropRectangle.bottomLeft = new PointF( rectIntersec.bottomLeft.x + imageView.getLeft() + (imageView.getWidth() -widthImgRe)/2,rectIntersec.bottomLeft.y + imageView.getTop());
					drawForCrop.cropRectangle.bottomRight = new PointF( rectIntersec.bottomRight.x + imageView.getLeft()+ (imageView.getWidth() -widthImgRe)/2,rectIntersec.bottomRight.y + imageView.getTop());
				}
			}
			else
				drawForCrop.cropRectangle = new Rectangle(resultDB);
		}
	}

	@Override
	protected void onDestroy() {

		// progressDialog is null if processTouch never ran; the resulting exception is caught and
		// logged.
		try{
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}


	//////////////////////////////////////////////////////////////////////////////// PreDraw //////////////////////////
	private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

		@Override
		public boolean onPreDraw() {

			switch(currentstatus){
			case RESIZE:
				// Decodes the full-resolution file on the UI thread, only for sizing and scaling.
				Bitmap bitmap = BitmapFactory.decodeFile(fileName);			
				int ivHeight = imageView.getMeasuredHeight();
				int ivWidth = imageView.getMeasuredWidth();

				float widthImgOri = (float) bitmap.getWidth();
				float heightImgOri = (float) bitmap.getHeight();
				// If the image is wider than the view in proportion, it fills the width. For
				// example, a 1080x1600 view has a ratio of 0.675, and a 4000x3000 image has 1.333,
				// so statusOrient becomes true.
				final float ivRatio = (float) ivWidth / ivHeight;
				final float imgRatio = widthImgOri / heightImgOri;

				dbAdapter.open();
				String resultDB = dbAdapter.queryCropPosition(content_id);
				dbAdapter.close();

				if (imgRatio > ivRatio){
					statusOrient = true;
					bmpOriginalResize = ImageProcessing.resizeAspectRatio_fixWidth(bitmap, ivWidth);
					bitmap.recycle();
					widthImgRe = (float)bmpOriginalResize.getWidth();
					heightImgRe = (float)bmpOriginalResize.getHeight();
					minArea = CheckArea.CalMinArea((int)widthImgRe, (int)heightImgRe);
					ratioImage = widthImgOri/widthImgRe >= heightImgOri/heightImgRe ? widthImgOri/widthImgRe : heightImgOri/heightImgRe;					

					// A missing stored position may come back as null or as the literal string
					// "null"; both lead to auto-detection.
					if ( resultDB == null || resultDB.equals("null")){
						rectIntersec = AutoCrop.AutoProcess(ReEditActivity.this, bmpOriginalResize,numberPoint,minArea,dbAdapter, content_id, ratioImage);												
						rect = new Rectangle();
						// Shifts the auto-detected corners into screen coordinates by the view's
						// offset and the vertical centering gap.
						rect.topLeft = new PointF( rectIntersec.topLeft.x + imageView.getLeft(),rectIntersec.topLeft.y + imageView.getTop() + (imageView.getHeight() -heightImgRe)/2);
						rect.topRight = new PointF( rectIntersec.topRight.x + imageView.getLeft(),rectIntersec.topRight.y + imageView.getTop()+ (imageView.getHeight() -heightImgRe)/2);
						rect.bottomLeft = new PointF( rectIntersec.bottomLeft.x + imageView.getLeft(),rectIntersec.bottomLeft.y + imageView.getTop()+ (imageView.getHeight() -heightImgRe)/2);
						rect.bottomRight = new PointF( rectIntersec.bottomRight.x + imageView.getLeft(),rectIntersec.bottomRight.y + imageView.getTop()+ (imageView.getHeight() -heightImgRe)/2);
					}
					else
						rect = new Rectangle(resultDB);
				}
				else{
					statusOrient = false;
					bmpOriginalResize = ImageProcessing.resizeAspectRatio(bitmap, ivHeight);
					bitmap.recycle();
					widthImgRe = (float)bmpOriginalResize.getWidth();
					heightImgRe = (float)bmpOriginalResize.getHeight();
					ratioImage = widthImgOri/widthImgRe >= heightImgOri/heightImgRe ? widthImgOri/widthImgRe : heightImgOri/heightImgRe;
					minArea = CheckArea.CalMinArea((int)widthImgRe, (int)heightImgRe);
					if ( resultDB == null || resultDB.equals("null")){
						rectIntersec = AutoCrop.AutoProcess(ReEditActivity.this, bmpOriginalResize,numberPoint,minArea,dbAdapter, content_id, ratioImage);
						rect = new Rectangle();
						// Fit-to-height case: the centering gap is horizontal, so it is added to x
						// instead of y.
						rect.topLeft = new PointF( rectIntersec.topLeft.x + imageView.getLeft() + (imageView.getWidth() -widthImgRe)/2,rectIntersec.topLeft.y + imageView.getTop());
						rect.topRight = new PointF( rectIntersec.topRight.x + imageView.getLeft() + (imageView.getWidth() -widthImgRe)/2,rectIntersec.topRight.y + imageView.getTop());
						rect.bottomLeft = new PointF( rectIntersec.bottomLeft.x + imageView.getLeft() + (imageView.getWidth() -widthImgRe)/2,rectIntersec.bottomLeft.y + imageView.getTop());
						rect.bottomRight = new PointF( rectIntersec.bottomRight.x + imageView.getLeft()+ (imageView.getWidth() -widthImgRe)/2,rectIntersec.bottomRight.y + imageView.getTop());
					}
					else
						rect = new Rectangle(resultDB);
				}

				imageView.setImageBitmap(bmpOriginalResize);
				// The overlay gets its corners in screen coordinates plus the view's geometry and
				// the preview size, so it can keep its handles on the image.
				drawForCrop = new DrawForCrop(getApplicationContext(),rect, imageView.getWidth(),imageView.getHeight(),imageView.getTop(),imageView.getLeft(),(int)widthImgRe,(int)heightImgRe,0);
				drawForCrop.setLayoutParams(frameLayout.getLayoutParams());
				frameLayout.addView(drawForCrop);
				// Both branches have already recycled bitmap; this check stops a second recycle.
				if (!bitmap.isRecycled())
					bitmap.recycle();				
				// From here on, pre-draws skip setup and only refresh the process button.
				currentstatus = NONE;
				break;
			default:
				break;				
			}
			// On every pre-draw, the process button follows the overlay's StopProcess flag: it is
			// disabled and dimmed to 0.8 alpha while the flag is set.
			if (drawForCrop != null){
				if (drawForCrop.StopProcess){
					processAction.setClickable(false);
					processAction.setAlpha(0.8f);
				}
				else{
					processAction.setClickable(true);
					processAction.setAlpha(1.0f);
				}
			}
			// Returning true lets the current frame draw.
			return true;  
		}
	};

	/**
	 * Created as a field on the main thread, so handleMessage runs there, and finish is called off
	 * the worker thread.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ScandockPublic.stateViewdoc = true;
			finish();
			overridePendingTransition(R.anim.push_left_in,R.anim.slide_outright);
			}    
	};
}
