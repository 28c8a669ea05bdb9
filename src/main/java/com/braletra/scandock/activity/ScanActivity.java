/*
 * Runs the camera screen: it opens the camera with a 4:3 picture size chosen by the resolution
 * setting, and shows a preview with tap and drag focus, a grid overlay and a zoom slider. In
 * single mode each shot's JPEG is handed to a background queue. The queue rotates it to portrait,
 * downsizes it, looks for an IQ target in the top third and records a database row. It then writes
 * full, screen-width and thumbnail copies. The OK button waits on that queue behind a progress
 * dialog, then opens the document viewer on the first group. In multi mode one shot goes to a temp
 * file and on to the multi-document editor. shutterCount, countSaved, newGroup and groupId are
 * shared between the UI thread and the queued saves.
 */
package com.braletra.scandock.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braletra.scandock.R;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.IQData;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.imageprocessing.IQColorDetection;
import com.braletra.scandock.imageprocessing.ImageProcessing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the seek bar listener so the zoom slider's progress is used directly as the camera
 * zoom level.
 */
public class ScanActivity extends MainActivity implements SeekBar.OnSeekBarChangeListener  {
	private static final String TAG = "ScanActivity";
	/**
	 * Set in onCreate; holds the zoom level as a string under "prefZoomScale" so the next session
	 * restores it.
	 */
	private static SharedPreferences sharedPrefs;
	/**
	 * shutterCount counts shots queued in single mode and countSaved counts finished-save
	 * messages; their ratio drives the progress dialog.
	 */
	private int shutterCount = 0, countSaved = 0;
	/**
	 * Pixel-count thresholds used both to pick camera picture sizes and to decide when a decoded
	 * Medium shot is downsized.
	 */
	private static int Mega_Pixel_8 = 8000000;
	private static int Mega_Pixel_3 = 3000000;
	/**
	 * Stays true until the first queued save runs; that save fetches the next group id, and every
	 * later shot in this activity reuses groupId.
	 */
	private boolean newGroup = true;
	private int groupId =0;
	private Camera mCamera = null;
	private CameraPreview mPreview = null;
	private ImageView focusView = null;
	private Button buttonOk = null;
	private FrameLayout preview = null;
	private TaskQueue queue = null;
	private Dialog dialog = null;
	private ProgressBar progressBar = null;
	private TextView progressTxt = null;
	private ImageView ivGrid = null, ivScanMode = null;
	private SeekBar mSeekZoom = null;
	private Timer timer = null;
	/**
	 * Read from the "ModeScan" extra; "Multi" sends the picture to the editor and any other value
	 * takes the single path in the picture callback.
	 */
	private String mode_scan = "";
	/**
	 * stateFocus is set when a tap-to-focus completes, so the next capture shoots without
	 * refocusing; stateLongPress lasts from a long press to ACTION_UP so moves drag the focus
	 * area; stateBtnCap makes onTouchEvent ignore touches.
	 */
	private boolean stateFocus = false, stateLongPress = false, stateBtnCap = false;

	// Polls until every queued image has been saved, then opens the document view
	public TimerTask saveTask = new TimerTask() {
		// Runs on the Timer's own thread, once a second after okButtonTouch schedules it; a
		// TimerTask can only be scheduled once, so this field serves a single wait.
		public void run() {
			// The queue counts a save from the shot on, until its task has finished.
			if (queue.getQueueCount() == 0) {
				// Cancelled first so no further run repeats the navigation.
				timer.cancel();
				// Element 0 holds the sort keys and element 1 maps each key to its groups; the
				// list under the first key becomes the viewer's content, opened at group 0.
				Object[] objects = ScandockPublic.updateContents(ScanActivity.this);
				List<String> sortKey = (List<String>) objects[0];
				Map<String, ArrayList<List<Content>>> dictionary = (Map<String, ArrayList<List<Content>>>) objects[1];
				ViewDocsActivity.listGroupContent = dictionary.get(sortKey.get(0));
				Intent i = new Intent(getApplicationContext(),
						ViewDocsActivity.class);
				i.putExtra("current-group", 0);
				startActivity(i);
			    ScandockPublic.stateViewdoc = true;
				// finish precedes the transition override so the slide animation applies to
				// leaving this screen.
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.slide_outleft);
			}
		}
	};
	/**
	 * Receives the JPEG bytes from takePicture; multi mode saves one image on a worker thread,
	 * while single mode queues a full save and keeps shooting.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
		public void onPictureTaken(final byte[] data, Camera camera) {
			if (mode_scan.equals("Multi")) {
				// Shown on the UI thread before the worker starts and dismissed on the UI thread
				// once the file is written.
				final ProgressDialog pd = ProgressDialog.show(ScanActivity.this, "", "Loading...");
				new Thread(new Runnable() {
					public void run() {
						// The temp name is fixed, so each multi shot overwrites the previous one.
						final File fileTempMulti = new File(ScandockPublic.tempPath + File.separator + "tempJpeg.jpg");
						try {
							Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,data.length, null);
							// A landscape decode is turned to portrait, e.g. 3264x2448 becomes
							// 2448x3264.
							if (bmp.getWidth() > bmp.getHeight()) {
								bmp = ImageProcessing.rotate(bmp, 90);
							}
							// Medium resizes above 8,000,000 pixels to width 2448, Large above
							// 11,524,800 to width 2940, and Small above 5,100,000 to width 1944; a
							// 2448x3264 portrait (7,990,272 pixels) passes Medium unchanged.
							if (SettingsValue.resolution.equals("Medium")) {
									if ((bmp.getWidth() * bmp.getHeight()) > Mega_Pixel_8) {
										bmp = ImageProcessing.resizeAspectRatio_fixWidth(bmp, 2448);
									}
							} else if (SettingsValue.resolution.equals("Large")) {
									if ((bmp.getWidth() * bmp.getHeight()) > 11524800) {
										bmp = ImageProcessing.resizeAspectRatio_fixWidth(bmp, 2940);
									}
							} else if (SettingsValue.resolution.equals("Small")) {
							        if ((bmp.getWidth() * bmp.getHeight()) > 5100000) {
								        bmp = ImageProcessing.resizeAspectRatio_fixWidth(bmp, 1944);
							        }
							}
							FileOutputStream fos = new FileOutputStream(fileTempMulti);
							// Quality is fixed at 99 here, while the single path uses
							// SettingsValue.jpgQuality.
							bmp.compress(Bitmap.CompressFormat.JPEG, 99, fos);
							fos.flush();
							fos.close();
							bmp.recycle();
						} catch (IOException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							public void run() {
								if (pd.isShowing()) {
									pd.dismiss();
								}
								Intent intent = new Intent(ScanActivity.this,EditMultiDocActivity.class);
								// If the editor is already in the back stack, the activities above
								// it are cleared instead of stacking a new copy.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("PathMultidoc",fileTempMulti.getPath());
								// The suggested image name is the current time down to seconds.
								intent.putExtra("Image_name",new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
								startActivity(intent);
								overridePendingTransition(R.anim.push_right_in,	R.anim.slide_outleft);

							}
						});

					}
				}).start();
			} else {
				// The OK button is hidden in onCreate and appears with the first single-mode shot.
				if (buttonOk.getVisibility() == View.INVISIBLE) {
					buttonOk.setVisibility(View.VISIBLE);
				}
				// Runs on the queue rather than the UI thread, in order: group id, file name,
				// database row, decode, IQ search, enhancement fields, the three files, then the
				// finish message.
				Runnable r = new Runnable() {
					public void run() {
						DBAdapter dbAdapter = new DBAdapter(ScanActivity.this);
						dbAdapter.open();
						// Checked on the queue thread, so whichever save runs first fetches the
						// group id.
						if (newGroup == true) {
							groupId = dbAdapter.queryNextGroupId();
							newGroup = false;
						}
						// The millisecond-stamped name is reused for the view and thumbnail
						// copies, tying all three files and the database row together.
						File pictureFile = getOutputMediaFile();
						if (pictureFile != null) {
							// The row exists before any file is written; the group id is stored
							// both plainly and zero-padded, e.g. 7 as "7" and "0007", with the
							// date as yyyyMMdd.
							dbAdapter.insertImage(pictureFile.getName(), String.format("%d", groupId),String.format("%04d", groupId),new SimpleDateFormat("yyyyMMdd").format(new Date()), pictureFile.getName(), "1");
							Bitmap bmp =BitmapFactory.decodeByteArray(data, 0,data.length, null);
							int widthRawbmp=bmp.getWidth();
							int heightRawbmp=bmp.getHeight();
							if (widthRawbmp > heightRawbmp) {
								bmp = ImageProcessing.rotate(bmp, 90);
							} 
							// Sizes are re-read after rotation so the thresholds compare portrait
							// dimensions.
							widthRawbmp=bmp.getWidth();
							heightRawbmp=bmp.getHeight();
							// Only Medium and Large are resized on this path; a Small shot keeps
							// its decoded size.
							if (SettingsValue.resolution.equals("Medium")) {
							        if ((widthRawbmp * heightRawbmp) > Mega_Pixel_8) {
								        bmp = ImageProcessing.resizeAspectRatio_fixWidth(bmp, 2448);
							        }
							} else if (SettingsValue.resolution.equals("Large")) {
								if ((widthRawbmp * heightRawbmp) > 11524800) {
									bmp = ImageProcessing.resizeAspectRatio_fixWidth(bmp,2940);
								}
							}
							widthRawbmp=bmp.getWidth();
							heightRawbmp=bmp.getHeight();
							// The IQ target is searched for in the top third of the page
							Bitmap crop=ImageProcessing.crop(bmp, 0, 0, widthRawbmp, (int) (heightRawbmp * 0.33));
							// The crop is a fresh bitmap recycled at the end; for 2448x3264 it is
							// 2448x1077, since 3264 * 0.33 truncates to 1077.
							IQData iq = new IQColorDetection(ScanActivity.this,crop).SearchIQ_DATA();
							// The row id is looked up by the file name inserted above.
							int id = dbAdapter.queryContentId(pictureFile.getName());
							// A verified IQ sets hasIq to 1 and stores the color mode as the
							// enhancement, keeping 0 as 0; otherwise hasIq is 0 and color mode 0
							// becomes 7. Any nonzero mode, e.g. 3, is stored as 3 either way.
							if (iq != null) {
							      if(iq.verifyAtiz==1){
									dbAdapter.updateIqData(id, iq.toString());
									dbAdapter.updateHasIq(id, 1);	
									if (SettingsValue.getColorMode() == 0) {
										dbAdapter.updateEnhancement(id, 0);
									} else {
										dbAdapter.updateEnhancement(id,SettingsValue.getColorMode());
									}	
							      }else{
							    	    dbAdapter.updateHasIq(id, 0);
										if (SettingsValue.getColorMode() == 0) {
											dbAdapter.updateEnhancement(id, 7);
										} else {
											dbAdapter.updateEnhancement(id,SettingsValue.getColorMode());
										}
							      }
							} else {
								    dbAdapter.updateHasIq(id, 0);
									if (SettingsValue.getColorMode() == 0) {
										dbAdapter.updateEnhancement(id, 7);
									} else {
										dbAdapter.updateEnhancement(id,SettingsValue.getColorMode());
									}
							}
							
							// Writes three JPEGs with one name: the full image, a copy scaled to
							// display width, and a thumbnail a third of that width, e.g. 1080 and
							// 360 on a 1080-wide display.
							try {
								FileOutputStream fos = new FileOutputStream(pictureFile);
								bmp.compress(Bitmap.CompressFormat.JPEG,	SettingsValue.jpgQuality, fos);
								fos.flush();
								fos.close();
								File file=new File(ScandockPublic.imageViewPath+File.separator+pictureFile.getName());
								FileOutputStream fos1 = new FileOutputStream(file);
								Bitmap bmpView=ImageProcessing.resizeAspectRatio_fixWidth(bmp,ScandockPublic.currentDisplay.getWidth());
								bmpView.compress(Bitmap.CompressFormat.JPEG,SettingsValue.jpgQuality, fos1);
								fos1.flush();
								fos1.close();
								File file1=new File(ScandockPublic.imageThumbnailPath+File.separator+pictureFile.getName());
								FileOutputStream fos2 = new FileOutputStream(file1);
								// The thumbnail is scaled from the view copy, not the full image.
								Bitmap bmpThumb=ImageProcessing.resizeAspectRatio_fixWidth(bmpView,ScandockPublic.currentDisplay.getWidth()/3);
								bmpThumb.compress(Bitmap.CompressFormat.JPEG,SettingsValue.jpgQuality, fos2);
								fos2.flush();
								fos2.close();	
								if(!bmpThumb.isRecycled()){
									bmpThumb.recycle();
								}
								if(!bmpView.isRecycled()){
									bmpView.recycle();
								}								
							} catch (IOException e) {
								e.printStackTrace();
								// no row for a page whose files could not be written
								dbAdapter.deleteContent(id);
							}
							// Closed only after the delete in the catch, so a failed save can
							// still remove its row.
							dbAdapter.close();
							if(!bmp.isRecycled()){
								bmp.recycle();
							}
							if(!crop.isRecycled()){
								crop.recycle();
							}
							// Sent whether or not the files were written, so countSaved still
							// reaches shutterCount after a write failure.
							messageSaveFinish.sendEmptyMessage(0);
						}
					}
				};
				// The label counts shots taken, not saves, e.g. the third shot shows "3 OK" while
				// earlier saves may still be queued.
				queue.addTask(r);
				shutterCount++;
				buttonOk.setText(shutterCount + " OK");
				// The preview stops after takePicture, so it is restarted here to allow the next
				// shot.
				mCamera.startPreview();
			}
		}
	};
	/**
	 * Empty callbacks passed to takePicture; only the JPEG callback does work.
	 */
	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};
	private Camera.PictureCallback rawCallBack = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	/**
	 * A long press places the animated focus marker and starts drag mode for onTouchEvent; a
	 * confirmed single tap sets focus and metering on the touched area and runs autofocus.
	 */
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			stateLongPress = true;
			float x = e.getX();
			float y = e.getY();
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
					focusView.getLayoutParams());
			// The marker is centered on the touch by subtracting half its width on both axes.
			fl.setMargins((int) x - (focusView.getWidth() / 2),
					(int) y - (focusView.getWidth() / 2), 0, 0);
			focusView.setLayoutParams(fl);
			focusView.setVisibility(View.VISIBLE);
			AnimationDrawable frameAnimation = (AnimationDrawable) focusView.getDrawable();
			frameAnimation.setCallback(focusView);
			frameAnimation.setVisible(true, true);

		}
		
		public boolean onDoubleTap(MotionEvent e) {
				return super.onDoubleTap(e);
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				// The top of the preview's parent offsets the touch y, so only the preview band
				// accepts taps.
				float margin_camera = ((View) mPreview.getParent()).getTop();
				// The confirmed tap carries its down event, so the ACTION_DOWN case is the one
				// that runs.
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					float x = e.getX();
					float y = e.getY();
					// Accepts taps inside the 4:3 preview band, e.g. display width 1080 and top
					// 150 allow y above 150 up to 1590.
					if (x <= ScandockPublic.currentDisplay.getWidth()
							&& y <= (ScandockPublic.currentDisplay.getWidth() * 1.3333334f + margin_camera)
							&& y > (margin_camera)) {
						FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(focusView.getLayoutParams());
						fl.setMargins((int) x - (focusView.getWidth() / 2),(int) y - (focusView.getWidth() / 2), 0, 0);
						float touchMajor = e.getTouchMajor();
						float touchMinor = e.getTouchMinor();
						// The touch box is built from the contact ellipse's axes around the tap
						// point.
						Rect touchRect = new Rect((int) (x - touchMajor / 2),
								(int) (y - touchMinor / 2),
								(int) (x + touchMajor / 2),
								(int) (y + touchMinor / 2));
						// Map the touch area to the rotated -1000..1000 camera coordinate space
						Rect targetFocusRect = new Rect(touchRect.top * 2000 / preview.getHeight() - 1000,1000 - touchRect.right * 2000 / preview.getWidth(),touchRect.bottom * 2000 / preview.getHeight() - 1000,1000 - touchRect.left * 2000 / preview.getWidth());
						// A 1080x1440 preview and touch box left 500, top 700, right 540, bottom
						// 740 give the area (-28, 0, 27, 75): preview y becomes camera x and
						// preview x is flipped into camera y.
						List<Camera.Area> focusList = new ArrayList<Camera.Area>();
						// A single area at weight 1000, the highest weight the camera accepts.
						Camera.Area focusArea = new Camera.Area( targetFocusRect, 1000);
						focusList.add(focusArea);
						parameters.setMeteringAreas(focusList);
						parameters.setFocusAreas(focusList);
						focusView.setLayoutParams(fl);
						focusView.setVisibility(View.VISIBLE);
						AnimationDrawable frameAnimation = (AnimationDrawable) focusView.getDrawable();
						frameAnimation.setCallback(focusView);
						frameAnimation.setVisible(true, true);
						// Parameters are applied before the preview restarts and autofocus runs;
						// the callback sets stateFocus so the next scanTouch shoots at once.
						mCamera.setParameters(parameters);
						mCamera.startPreview();
						mCamera.autoFocus(new Camera.AutoFocusCallback() {
							public void onAutoFocus(boolean success, Camera camera) {
								stateFocus = true;
								focusView.setVisibility(View.INVISIBLE);
							}
						});
					}
					break;

				}
			} catch (RuntimeException e1) {
				// Covers runtime failures such as a camera that never opened or rejected
				// parameters; the tap is then ignored.
				e1.printStackTrace();
			}
			return super.onSingleTapConfirmed(e);
		}


	};
	/**
	 * Created on the UI thread, so queued saves can report here; 2 of 5 saves shows 40 percent,
	 * and the dialog is updated only while showing.
	 */
	private Handler messageSaveFinish = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			countSaved++;
			if (dialog.isShowing()) {
				progressTxt.setText(countSaved + " of " + shutterCount);
				progressBar.setProgress((countSaved * 100 / shutterCount));
			}
		}
	};
	/**
	 * Fed every touch event from onTouchEvent unless capture has blocked touches.
	 */
	GestureDetector gestureDetector = new GestureDetector(
			simpleOnGestureListener);

	/**
	 * Moves the hidden marker to the preview center: with width 1080, top 150 and a 100-pixel
	 * marker, px is 490 and py is (150 + 1440) / 2 - 50 = 745.
	 */
	private Runnable focusRunnable = new Runnable() {
		@Override
		public void run() {
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
					focusView.getLayoutParams());
			int px = (ScandockPublic.currentDisplay.getWidth() / 2)
					- (focusView.getWidth() / 2);
			float sizecamera = ScandockPublic.currentDisplay.getWidth() * 1.3333334f;
			float margin_camera = ((View) mPreview.getParent()).getTop();
			int py = ((int) (margin_camera + sizecamera) / 2)
					- (focusView.getHeight() / 2);
			fl.setMargins(px, py, 0, 0);
			focusView.setLayoutParams(fl);
			focusView.setVisibility(View.INVISIBLE);

		}
	};
	/**
	 * Posted one second after onCreate to hide the scan mode icon.
	 */
	private Runnable hiddenimage = new Runnable() {
		@Override
		public void run() {
			ivScanMode.setVisibility(View.INVISIBLE);

		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		// The queue is started before the camera opens, and the zoom listener is registered before
		// the saved zoom is restored. A nonzero saved value therefore passes through
		// onProgressChanged and reaches the camera.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mode_scan = getIntent().getStringExtra("ModeScan");
		dialog = new Dialog(this);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progresscustom);
		progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
		progressTxt = (TextView) dialog.findViewById(R.id.percentTxt);
		ivGrid = (ImageView) findViewById(R.id.scan_grid);
		ivScanMode = (ImageView) findViewById(R.id.scan_mode_image);
		preview = (FrameLayout) findViewById(R.id.camera_preview);
		buttonOk = (Button) findViewById(R.id.buttonOK);
		focusView = (ImageView) findViewById(R.id.scan_image_focus);
		mSeekZoom = (SeekBar) findViewById(R.id.mSeekZoom);
		mSeekZoom.setOnSeekBarChangeListener(this);
		queue = new TaskQueue();
		queue.start();
		if (mCamera == null) {
			mCamera = getCameraInstance();
		}
		try {
			mPreview = new CameraPreview(this, mCamera);
			preview.addView(mPreview);
			mPreview.setCameraDisplayOrientation(this, 0, mCamera);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the screen stays open and only a toast reports it.
			Toast.makeText(getApplicationContext(),"Can't access camera.Please reboot app", Toast.LENGTH_SHORT).show();
		}
		buttonOk.setVisibility(View.INVISIBLE);
		mSeekZoom.setProgress(Integer.parseInt(sharedPrefs.getString("prefZoomScale", "0")));
		if(mode_scan.equals("Single")){
			ivScanMode.setImageResource(R.drawable.home_singledoc);
		}else{
			ivScanMode.setImageResource(R.drawable.home_multidocs);
		}
		new Handler().postDelayed(hiddenimage, 1000);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While stateBtnCap is set, every touch is refused before the gesture detector sees it.
		if (stateBtnCap) {
			return false;
		}
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		switch (event.getAction()) {
		// Lifting the finger ends drag mode and re-centers the marker half a second later.
		case MotionEvent.ACTION_UP:
			stateLongPress = false;
			new Handler().postDelayed(focusRunnable, 500);
			break;
		case MotionEvent.ACTION_MOVE:
			// During a long press each move repeats the tap's coordinate mapping and sets the
			// focus and metering area, without restarting the preview or running autofocus.
			if (stateLongPress) {
				try {
					Camera.Parameters parameters = mCamera.getParameters();
					float x = event.getX();
					float y = event.getY();
					FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
							focusView.getLayoutParams());
					fl.setMargins((int) x - (focusView.getWidth() / 2),
							(int) y - (focusView.getWidth() / 2), 0, 0);
					float touchMajor = event.getTouchMajor();
					float touchMinor = event.getTouchMinor();

					Rect touchRect = new Rect(
							(int) (x - touchMajor / 2) ,
							(int) (y - touchMinor / 2),
							(int) (x + touchMajor / 2),
							(int) (y + touchMinor / 2));
					Rect targetFocusRect = new Rect(touchRect.top * 2000
							/ preview.getHeight() - 1000, 1000 - touchRect.right
							* 2000 / preview.getWidth(), touchRect.bottom
							* 2000 / preview.getHeight() - 1000, 1000
							- touchRect.left * 2000 / preview.getWidth());
					List<Camera.Area> focusList = new ArrayList<Camera.Area>();
					Camera.Area focusArea = new Camera.Area(targetFocusRect,
							1000);
					focusList.add(focusArea);
					parameters.setMeteringAreas(focusList);
					parameters.setFocusAreas(focusList);
					mCamera.setParameters(parameters);
					focusView.setLayoutParams(fl);
					focusView.setVisibility(View.VISIBLE);
					AnimationDrawable frameAnimation = (AnimationDrawable) focusView
							.getDrawable();
					frameAnimation.setCallback(focusView);
					frameAnimation.setVisible(true, true);
				} catch (Exception e) {
					// A failure drops only this move; later moves try again.
					e.printStackTrace();
					break;
				}
			}
			break;
		}
		// Every event reaching here is consumed, so the activity keeps receiving the rest of the
		// gesture.
		return true;
	}

	@Override
	protected void onDestroy() {
		try {
			// A dialog still showing is dismissed before the activity is torn down; any error is
			// only logged.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void scanTouch(View view) {
		try {
			if (mCamera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				focusView.setVisibility(View.VISIBLE);
				AnimationDrawable frameAnimation = (AnimationDrawable) focusView.getDrawable();
				frameAnimation.setCallback(focusView);
				frameAnimation.setVisible(true, true);
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				mCamera.setParameters(parameters);
				// The preview must be running before autoFocus or takePicture are called.
				mCamera.startPreview();
				if (stateFocus) {
					mCamera.takePicture(shutterCallback, rawCallBack, mPicture);
					focusView.setVisibility(View.INVISIBLE);
					// Cleared only on this immediate shot, so a later capture focuses again.
					stateFocus = false;
				} else {
					mCamera.autoFocus(new Camera.AutoFocusCallback() {
						public void onAutoFocus(boolean success, Camera camera) {
							if (success) {
								camera.takePicture(shutterCallback, rawCallBack,mPicture);
							} else {
								Toast.makeText(ScanActivity.this, "Focus False", Toast.LENGTH_SHORT).show();
							}
							focusView.setVisibility(View.INVISIBLE);
						}

					});
				}
			} else {
				 mCamera.startPreview();
				 mCamera.takePicture(shutterCallback, rawCallBack, mPicture);
			}
         } catch (Exception ee) {
			 ee.printStackTrace();
         }
	}
	
	/**
	 * Toggles the grid; when shown it is sized to the display width by 4:3 and centered, e.g.
	 * 1080x1440.
	 */
	public void gridTouch(View view){
		if (ivGrid.getVisibility() == View.VISIBLE) {
			ivGrid.setVisibility(View.INVISIBLE);
		} else {
			ivGrid.setLayoutParams(new FrameLayout.LayoutParams(ScandockPublic.currentDisplay.getWidth(), (int) (ScandockPublic.currentDisplay.getWidth() * 1.3333334f), Gravity.CENTER));
			ivGrid.setVisibility(View.VISIBLE);
		}
	}

	public void okButtonTouch(View view) {
		// shutterCount is incremented in the same callback that makes this button visible. While
		// saves are pending, saveTask polls every second from now and the dialog starts at the
		// current progress. With none pending it navigates at once, as saveTask does.
		if (queue.getQueueCount() != 0) {
			timer = new Timer();
			timer.schedule(this.saveTask, 0, 1000);
			progressBar.setProgress((countSaved * 100 / shutterCount));
			progressTxt.setText(countSaved + " of " + shutterCount);
			dialog.show();
		} else {
			Object[] objects = ScandockPublic.updateContents(ScanActivity.this);
			List<String> sortKey = (List<String>) objects[0];
			Map<String, ArrayList<List<Content>>> dictionary = (Map<String, ArrayList<List<Content>>>) objects[1];
			ViewDocsActivity.listGroupContent = dictionary.get(sortKey.get(0));
			Intent i = new Intent(getApplicationContext(), ViewDocsActivity.class);
			i.putExtra("current-group", 0);
			startActivity(i);
			ScandockPublic.stateViewdoc = true;
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.slide_outleft);
		}
	}

	public static Camera getCameraInstance() {
		// Opens the default camera and picks a 4:3 picture size. Any failure is swallowed and the
		// camera is returned as far as it got, or null if opening threw.
		Camera c = null;
		try {
			c = Camera.open();
			Camera.Parameters params = c.getParameters();
			List<Camera.Size> sizes = params.getSupportedPictureSizes();
			// The size list is built once and cached in SettingsValue, so later openings reuse it.
			if (SettingsValue.list43Size == null) {
				// Collect the 4:3 picture sizes, largest first
				ArrayList<Camera.Size> list43Size = new ArrayList<Camera.Size>();
				for (Camera.Size cSize : sizes) {
					float aspectRatio = cSize.width / (float) cSize.height;
					// Exact float match, e.g. 3264/2448 and 4128/3096 both give 1.3333334f.
					if (aspectRatio == 1.3333334f) {
						list43Size.add(cSize);
					}
				}
      Collections.sort(list43Size, Collections.reverseOrder(new Comparator<Camera.Size>() {
					  @Override
					  public int compare(Camera.Size lhs, Camera.Size rhs) {
						  return (lhs.width * lhs.height) - (rhs.width * rhs.height);
					  }
				  }));
				ArrayList<Camera.Size> entities = new ArrayList<Camera.Size>();
				// Sizes 4128x3096, 3264x2448, 2592x1944, 2048x1536 and 1600x1200: the largest
				// exceeds 8,000,000, so only the three middle sizes (over 3,000,000 and up to
				// 8,000,000) are kept.
				int maxMegaPixel = (list43Size.get(0).width) * (list43Size.get(0).height);
				if (maxMegaPixel > Mega_Pixel_8) {
					for (Camera.Size cSize : list43Size) {
						int mp = (cSize.width) * (cSize.height);
						if ((mp <= Mega_Pixel_8) && (mp > Mega_Pixel_3)) {
							entities.add(cSize);
						}
					}
				} else {
					for (Camera.Size cSize : list43Size) {
						int mp = (cSize.width) * (cSize.height);
						if (mp > Mega_Pixel_3) {
							entities.add(cSize);
						}
					}
				}
				SettingsValue.list43Size = entities;
			}
			Camera.Size cSize = null;
			 // The list is largest first, so Large takes index 0, Medium 1 and Small 2. With two
			 // sizes Medium and Small take 1, with one every setting uses it, and with none cSize
			 // stays null and the call below throws into the catch.
			 if (SettingsValue.list43Size.size() >= 3) {
				if (SettingsValue.resolution.equals("Small")) {
					cSize = SettingsValue.list43Size.get(2);
				} else if (SettingsValue.resolution.equals("Medium")) {
					cSize = SettingsValue.list43Size.get(1);
				} else {
					cSize = SettingsValue.list43Size.get(0);
				}
			} else if (SettingsValue.list43Size.size() == 2) {
				if (SettingsValue.resolution.equals("Medium") || SettingsValue.resolution.equals("Small")) {
					cSize = SettingsValue.list43Size.get(1);
				} else {
					cSize = SettingsValue.list43Size.get(0);
				}
			} else if (SettingsValue.list43Size.size() == 1) {
				cSize = SettingsValue.list43Size.get(0);
			}
			params.setPictureSize(cSize.width, cSize.height);
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			// Asks the camera to rotate the JPEG by 90 degrees; the picture callback still rotates
			// any decode that comes out landscape.
			params.setRotation(90);
			c.setParameters(params);
		} catch (Exception e) {
		}
		return c;
	}

	private static File getOutputMediaFile() {
		// The name carries the time down to milliseconds, so shots in different milliseconds get
		// distinct files.
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		File mediaFile = new File(ScandockPublic.imageOriginalPath+ File.separator + timeStamp+ ".jpg");
		return mediaFile;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The queue is cancelled and stopped before finish, so leaving the screen ends the session
		// instead of resuming it.
		queue.CancelQueue();
		queue.stop();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back uses the mirror-image animation of the forward transitions.
		overridePendingTransition(R.anim.push_left_in, R.anim.slide_outright);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		try{
			Camera.Parameters params=mCamera.getParameters();
			int maxzoom=params.getMaxZoom();
		// Zoom is applied and saved only when supported and within 0 to maxZoom; setParameters
		// runs either way.
		if(params.isZoomSupported()&&progress>=0&&progress<=maxzoom){
			params.setZoom(progress);
			sharedPrefs.edit().putString("prefZoomScale",""+progress).commit();
		}
		  mCamera.setParameters(params);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Shown each time a drag on the zoom slider begins.
		Toast.makeText(getApplicationContext(), "Make sure to see the full Image IQ.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
