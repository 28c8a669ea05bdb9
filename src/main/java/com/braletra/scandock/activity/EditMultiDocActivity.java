/*
 * Lets the user pick several documents out of one photo, crop each of them, and save each as its
 * own image in one new group. When the image view is first about to draw, the photo named by the
 * "PathMultidoc" extra is scaled to the view width. A worker thread then finds up to ten
 * rectangular areas using a Sobel edge filter and edge search. One DrawForCrop overlay edits the
 * current area, while every other area is shown as a green DrawRec outline; taps, the add, remove
 * and re-crop buttons, and a pre-draw sync keep OutListRect in step with the overlay. On process,
 * each area is warped out of the full-resolution photo, saved, recorded in the database and
 * colour-enhanced, and then ViewDocsActivity opens. Views built on worker threads reach the layout
 * through Handlers created with the activity, and the button logic waits for finishProcess.
 */
package com.braletra.scandock.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braletra.scandock.R;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.IQData;
import com.braletra.scandock.data.SaveFile;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.drawing.CheckArea;
import com.braletra.scandock.drawing.DrawForCrop;
import com.braletra.scandock.drawing.DrawRec;
import com.braletra.scandock.drawing.Rectangle;
import com.braletra.scandock.imageprocessing.AffineTranform;
import com.braletra.scandock.imageprocessing.BoundDocument;
import com.braletra.scandock.imageprocessing.EdgeDetection;
import com.braletra.scandock.imageprocessing.IQColorDetection;
import com.braletra.scandock.imageprocessing.ImageProcessing;
import com.braletra.scandock.imageprocessing.Line;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;

/**
 * Three coordinate spaces are in play. Screen space is the frame layout, where DrawForCrop and
 * DrawRec draw. Preview space is relative to the top-left of the displayed image, which is `width`
 * by `height` and is vertically centred in the view; OutListRect lives here. Original space is the
 * decoded file, reached by multiplying preview coordinates by ratioImage.
 */
public class EditMultiDocActivity extends Activity {

    /**
     * State value for currentEnhance meaning there is no pending work in the pre-draw listener.
     */
    private final int NONE = -1;

    /**
     * Enhancement codes stored per content row. TRUE, GRAY, BW, MAGIC and BW_ADAPTIVE are the
     * values matched when each crop is colour-corrected in CropMultiDoc.
     */
    private final int TRUE = 0;
    private final int ORIGINAL = 1;
    private final int GRAY = 2;
    private final int BW = 3;

    /**
     * A currentEnhance state rather than an enhancement code. It makes the first pre-draw pass
     * load and scale the photo, then start Process.
     */
    private final int RESIZE = 4;
    private final int MAGIC = 7;
    private final int BW_ADAPTIVE = 9;

    /**
     * Sets the length of OutListRect and drawRec and caps countObject. The add button is disabled
     * once countObject reaches it.
     */
    private final int numberObjectLimit = 10;
    private ImageView imageview_Multidoc;
    private DrawForCrop drawForCrop;
    /**
     * Parallel to OutListRect by slot. Each entry is the static outline of an area not being
     * edited. The current area's entry is either not added to the layout or removed from it,
     * because drawForCrop draws that area.
     */
    private DrawRec[] drawRec;
    /**
     * Ratio of original bitmap size to preview size, set in AutoSearchObject. CropMultiDoc
     * multiplies preview corners by it to address the full-resolution photo.
     */
    private static float ratioImage;
    /**
     * Corners in preview space, indexed by slot. A null slot is free, and addRecObject fills the
     * first free slot it finds.
     */
    private Rectangle[] OutListRect;
    private FrameLayout frameLayout;
    private GPUImage mGPUImage;
    private GPUImageFilter mFilter;
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView progressTxt;
    private IQData iq;
    /**
     * Counts progress messages received. The dialog text and bar are derived from it and
     * countObject.
     */
    private int countProcessed;
    /**
     * Passed to RegressionwithRefinement, and numberPoint + 1 gives the four corner slots of the
     * warp point array.
     */
    private final int numberPoint = 3;
    private ImageButton processBtn;
    private Button addBtn, removeBtn;
    /**
     * Counts ACTION_MOVE events since the last ACTION_DOWN. After more than five moves,
     * onTouchEvent zooms once per gesture, guarded by zoomTriggered.
     */
    private int countDownAction = 0;
    private boolean zoomTriggered = false;
    /**
     * The first saved crop asks the database for the next group id. Every later crop of the same
     * run reuses groupId.
     */
    private boolean newGroup = true;
    private int groupId = 0;
    /**
     * Receives one message per saved crop; msg.what carries the running save count.
     */
    private Handler messageProgess;
    private Handler messageFinishProcess;
    private Handler messageShowDrawLine;

    private ProgressDialog progressDialog;
    /**
     * Holds NONE or RESIZE and is read by the pre-draw listener.
     */
    private int currentEnhance;

    // ---- If finished process ---- //
    private Boolean finishProcess = false;

    private Handler messageShowDrawForCrop;

    /**
     * Runs before every draw of the image view and returns true so drawing goes ahead. Besides the
     * one-time load, it recomputes the button states and copies the overlay rectangle into
     * OutListRect each frame, which is how the overlay's edits reach the data.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
            switch (currentEnhance) {
                case NONE:
                    break;
                case RESIZE:
                    // Decoding happens here and not in onCreate because getMeasuredWidth is only
                    // meaningful once layout has measured the view.
                    Bitmap Original = BitmapFactory.decodeFile(getIntent().getStringExtra("PathMultidoc"));
                    Bitmap resize = ImageProcessing.resizeAspectRatio_fixWidth(Original, imageview_Multidoc.getMeasuredWidth());
                    Original.recycle();
                    // The scaled bitmap's size becomes the displayed image size used by every
                    // overlay calculation. For example, a 1080-wide view and a 3264x2448 photo
                    // give 1080x810.
                    width = resize.getWidth();
                    height = resize.getHeight();

                    imageview_Multidoc.setImageBitmap(resize);

                    // Called only after width and height are set, because AutoSearchObject divides
                    // by them and builds its search window from them.
                    Process();
                    // Resetting to NONE stops later pre-draw passes from decoding the file again.
                    currentEnhance = NONE;
                    break;
                default:
                    break;
            }

            // Button states are left alone until messageFinishProcess has set finishProcess after
            // the first search.
            if(finishProcess) {
                // ---- If no object ---- //
                if(countObject <= 0) {
                    // With no areas, only adding makes sense, so process and remove are dimmed to
                    // half alpha and made unclickable.
                    processBtn.setClickable(false);
                    processBtn.setAlpha(0.5f);
                    removeBtn.setClickable(false);
                    removeBtn.setAlpha(0.5f);
                    addBtn.setClickable(true);
                    addBtn.setAlpha(1.0f);
                }
                else if(countObject >= numberObjectLimit) {
                    // At the limit, addRecObject would only show a toast, so the add button is
                    // disabled.
                    processBtn.setClickable(true);
                    processBtn.setAlpha(1.0f);
                    removeBtn.setClickable(true);
                    removeBtn.setAlpha(1.0f);
                    addBtn.setClickable(false);
                    addBtn.setAlpha(0.5f);
                }
                else {
                    processBtn.setClickable(true);
                    processBtn.setAlpha(1.0f);
                    removeBtn.setClickable(true);
                    removeBtn.setAlpha(1.0f);
                    addBtn.setClickable(true);
                    addBtn.setAlpha(1.0f);
                }

                // ---- Disable process and add while the crop view is stopped ---- //
                if(drawForCrop != null && countObject > 0) {
                    // StopProcess is a flag on the overlay. While it is set, process and add are
                    // disabled but remove keeps the state chosen above; removeRecObject clears the
                    // flag.
                    if (drawForCrop.StopProcess) {
                        processBtn.setClickable(false);
                        processBtn.setAlpha(0.5f);
                        addBtn.setClickable(false);
                        addBtn.setAlpha(0.5f);
                    } else {
                        processBtn.setClickable(true);
                        processBtn.setAlpha(1.0f);
                        // At the limit, adding stays off.
                        if (countObject < numberObjectLimit) {
                            addBtn.setClickable(true);
                            addBtn.setAlpha(1.0f);
                        }
                    }
                }

                // Runs after the button logic on every frame. An edit made on the overlay is
                // therefore written back to the current slot before the next draw.
                SaveAreaToOutList();
            }
            return true;
        }
    };

    /**
     * The Handlers are created with no Looper argument, so they bind to the thread constructing
     * the activity, which is the main thread. Messages sent from the worker threads in Process and
     * CropMultiDoc are therefore handled where views can be changed.
     */
    public EditMultiDocActivity() {
        currentEnhance = NONE;
        imageview_Multidoc = null;
        drawForCrop = null;
        drawRec = null;
        OutListRect = null;
        frameLayout = null;
        mGPUImage = null;
        mFilter = null;
        dialog = null;
        progressBar = null;
        progressTxt = null;
        iq = null;
        countProcessed = 0;
        processBtn = null;
        addBtn = null;
        removeBtn = null;

        messageProgess = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The handler keeps its own count instead of reading msg.what, and uses msg.what
                // only to detect the last crop.
                countProcessed++;
                if (dialog.isShowing()) {
                    progressTxt.setText(countProcessed + " of " + countObject);
                    // Integer percent; for example, 3 of 4 saved gives 300 / 4 = 75.
                    progressBar.setProgress((countProcessed * 100) / countObject);
                }
                // Only the last crop's message starts the hand-off. updateContents returns the
                // sorted group keys at index 0 and the key-to-groups map at index 1, and the list
                // under the first key is handed to ViewDocsActivity through a static field before
                // starting it.
                if (msg.what == countObject) {
                    Object[] objects = ScandockPublic.updateContents(EditMultiDocActivity.this);
                    List<String> sortKey = (List<String>) objects[0];
                    Map<String, ArrayList<List<Content>>> dictionary = (Map<String, ArrayList<List<Content>>>) objects[1];

                    // ---- Prepare update ---- //
                    ViewDocsActivity.listGroupContent = dictionary.get(sortKey.get(0));
                    Intent i = new Intent(getApplicationContext(), ViewDocsActivity.class);
                    i.putExtra("current-group", 0);
                    startActivity(i);
                    ScandockPublic.stateViewdoc = true;

                    // Closing this screen means Back from the document view does not return to a
                    // crop screen whose preview has been recycled.
                    finish();
                }
            }
        };

        messageFinishProcess = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Set before the dismiss so the pre-draw button logic starts even if dismissing
                // fails; on a failure the activity is closed instead.
                finishProcess = true;

                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    EditMultiDocActivity.this.finish();
                }
            }
        };

        messageShowDrawLine = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The worker thread in Process builds the outline and overlay views but cannot add
                // them to the layout itself, so each view travels here as msg.obj.
                frameLayout.addView((View) msg.obj);
            }
        };

        messageShowDrawForCrop = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                frameLayout.addView((View) msg.obj);
            }
        };
    }

    /**
     * A tap inside an area that is not current moves that area into the overlay and turns the
     * previous current area back into a green outline. A tap outside every area hides the overlay
     * and makes sure all areas have outlines. Taps are ignored while there is no overlay or
     * StopProcess is set.
     */
    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (drawForCrop != null && !drawForCrop.StopProcess) {
                // Hit testing uses screen coordinates, the same space the touch event reports in.
                int index = CalIndexRecFromPoint(new PointF(e.getX(), e.getY()));
                if (index >= 0) {
                    if (index != indexPresentObject) {
                        drawForCrop.hiddenView = false;
                        // ---- Remove previous ---- //
                        frameLayout.removeView(drawRec[index]);
                        drawRec[index].drawComplete = false;
                        // ---- Cause index change, so need to draw previous crop rectangle and set it to drawRec---- //

                        if (indexPresentObject >= 0) {
                            // ---- Draw the previous area ---- //
                            Rectangle rectangle = new Rectangle();
                            // Preview-to-screen mapping: x gains the view's left, and y gains the
                            // view's top plus half the unused height. For example, a top of 100, a
                            // view height of 1200 and an image height of 810 add 100 + 195 = 295
                            // to y.
                            rectangle.topLeft = new PointF(OutListRect[indexPresentObject].topLeft.x + imageview_Multidoc.getLeft(), (OutListRect[indexPresentObject].topLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                            rectangle.topRight = new PointF(OutListRect[indexPresentObject].topRight.x + imageview_Multidoc.getLeft(), (OutListRect[indexPresentObject].topRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                            rectangle.bottomLeft = new PointF(OutListRect[indexPresentObject].bottomLeft.x + imageview_Multidoc.getLeft(), (OutListRect[indexPresentObject].bottomLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                            rectangle.bottomRight = new PointF(OutListRect[indexPresentObject].bottomRight.x + imageview_Multidoc.getLeft(), (OutListRect[indexPresentObject].bottomRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                            // ---- Remove drawForCrop and creat new DrawRect ---- //
                            drawRec[indexPresentObject] = new DrawRec(getApplicationContext(), rectangle);
                            drawRec[indexPresentObject].paint.setARGB(255, 0, 255, 0);
                            drawRec[indexPresentObject].setLayoutParams(frameLayout.getLayoutParams());
                            frameLayout.addView(drawRec[indexPresentObject]);
                            drawRec[indexPresentObject].drawComplete = true;
                        }

                        // ---- Set the selected object to drawForCrop ---- //

                        drawForCrop.cropRectangle.topLeft = new PointF(OutListRect[index].topLeft.x + imageview_Multidoc.getLeft(), (OutListRect[index].topLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                        drawForCrop.cropRectangle.topRight = new PointF(OutListRect[index].topRight.x + imageview_Multidoc.getLeft(), (OutListRect[index].topRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                        drawForCrop.cropRectangle.bottomLeft = new PointF(OutListRect[index].bottomLeft.x + imageview_Multidoc.getLeft(), (OutListRect[index].bottomLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                        drawForCrop.cropRectangle.bottomRight = new PointF(OutListRect[index].bottomRight.x + imageview_Multidoc.getLeft(), (OutListRect[index].bottomRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                        indexPresentObject = index;
                    }

                } else {
                    // With no current area, SaveAreaToOutList writes nothing, so the hidden
                    // overlay cannot overwrite any slot.
                    indexPresentObject = -1;
                    drawForCrop.hiddenView = true;
                    // Only occupied slots whose outline is not yet drawn are recreated, which
                    // keeps duplicate outline views out of the layout.
                    for (int k = 0; k < numberObjectLimit; k++) {// ---- Show all area crop ---- //
                        if (drawRec[k] != null && OutListRect[k] != null) {
                            if (!drawRec[k].drawComplete) {
                                Rectangle rectangle = new Rectangle();
                                rectangle.topLeft = new PointF(OutListRect[k].topLeft.x + imageview_Multidoc.getLeft(), (OutListRect[k].topLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                                rectangle.topRight = new PointF(OutListRect[k].topRight.x + imageview_Multidoc.getLeft(), (OutListRect[k].topRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                                rectangle.bottomLeft = new PointF(OutListRect[k].bottomLeft.x + imageview_Multidoc.getLeft(), (OutListRect[k].bottomLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                                rectangle.bottomRight = new PointF(OutListRect[k].bottomRight.x + imageview_Multidoc.getLeft(), (OutListRect[k].bottomRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                                // ---- Remove drawForCrop and creat new DrawRect ---- //
                                drawRec[k] = new DrawRec(getApplicationContext(), rectangle);
                                drawRec[k].paint.setARGB(255, 0, 255, 0);
                                drawRec[k].setLayoutParams(frameLayout.getLayoutParams());
                                frameLayout.addView(drawRec[k]);
                                drawRec[k].drawComplete = true;
                            }
                        }
                    }
                }
            }
            // SimpleOnGestureListener returns false here by default, so the touch listeners below
            // still pass the event on to onTouchEvent and handleTouch.
            return super.onSingleTapUp(e);
        }
    };
    GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
    /**
     * Slot currently edited by drawForCrop, or -1 when none is.
     */
    private int indexPresentObject;
    /**
     * Size in pixels of the scaled preview bitmap, set once in the pre-draw listener.
     */
    private float width;
    private float height;
    /**
     * Number of occupied slots, not the highest slot index. After removals the occupied slots can
     * have gaps.
     */
    private int countObject;
    private Animation animZoomin, animZoomOut;
    private boolean zoom = false;

    /**
     * Sets up views and the progress dialog only. Loading and searching wait for the first
     * pre-draw pass, triggered by setting currentEnhance to RESIZE.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multidoc);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setCustomView(R.layout.customactionbar);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

        // Cancel returns to HomeActivity with FLAG_ACTIVITY_CLEAR_TOP after resetting
        // HomeActivity.homeState to 0; nothing from this screen is saved.
        ImageButton cancel = (ImageButton) getActionBar().getCustomView().findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                HomeActivity.homeState = 0;
                Intent intent = new Intent(EditMultiDocActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        imageview_Multidoc = (ImageView) findViewById(R.id.imageView_Multi);
        frameLayout = (FrameLayout) findViewById(R.id.layout_multi);
        processBtn = (ImageButton) findViewById(R.id.processBtn);
        addBtn = (Button) findViewById(R.id.buttonAdd);
        removeBtn = (Button) findViewById(R.id.buttonRemove);


        // Non-cancelable progress dialog shown by CropMultiDoc and updated by messageProgess.
        // onDestroy dismisses it if it is still showing.
        dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progresscustom1);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        progressTxt = (TextView) dialog.findViewById(R.id.percentTxt);


        currentEnhance = RESIZE;

        ViewTreeObserver vto = imageview_Multidoc.getViewTreeObserver();
        vto.addOnPreDrawListener(preDrawListener);
        // Placeholder so slot lookups work before the search. AutoSearchObject replaces this array
        // with one of the same length.
        OutListRect = new Rectangle[numberObjectLimit];

    }

    /**
     * Shows a loading dialog and runs the search on a new thread. Every found area except the last
     * becomes a green outline, and the last becomes the editable overlay and the current slot.
     * messageFinishProcess is sent in every case to dismiss the dialog and enable the buttons.
     */
    private void Process() {
        progressDialog = ProgressDialog.show(EditMultiDocActivity.this, "", "Loading...");

        // ---- Search objects off the UI thread; views are added through handlers ---- //
        new Thread(new Runnable() {
            @Override
            public void run() {
                AutoSearchObject();

                if (countObject > 0) {
                    drawRec = new DrawRec[numberObjectLimit];
                    // Stops one short of countObject because the last area goes to the overlay
                    // instead of an outline.
                    for (int i = 0; i < countObject - 1; i++) {
                        Rectangle rect = new Rectangle();
                        rect.topLeft = new PointF(OutListRect[i].topLeft.x + imageview_Multidoc.getLeft(), (OutListRect[i].topLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                        rect.topRight = new PointF(OutListRect[i].topRight.x + imageview_Multidoc.getLeft(), (OutListRect[i].topRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                        rect.bottomLeft = new PointF(OutListRect[i].bottomLeft.x + imageview_Multidoc.getLeft(), (OutListRect[i].bottomLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                        rect.bottomRight = new PointF(OutListRect[i].bottomRight.x + imageview_Multidoc.getLeft(), (OutListRect[i].bottomRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                        drawRec[i] = new DrawRec(getApplicationContext(), rect);
                        drawRec[i].setLayoutParams(frameLayout.getLayoutParams());

                        Message msg = new Message();
                        msg.obj = drawRec[i];

                        messageShowDrawLine.sendMessage(msg);
                        drawRec[i].drawComplete = true;
                    }

                    Rectangle rect = new Rectangle();
                    rect.topLeft = new PointF(OutListRect[countObject - 1].topLeft.x + imageview_Multidoc.getLeft(), (OutListRect[countObject - 1].topLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                    rect.topRight = new PointF(OutListRect[countObject - 1].topRight.x + imageview_Multidoc.getLeft(), (OutListRect[countObject - 1].topRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                    rect.bottomLeft = new PointF(OutListRect[countObject - 1].bottomLeft.x + imageview_Multidoc.getLeft(), (OutListRect[countObject - 1].bottomLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                    rect.bottomRight = new PointF(OutListRect[countObject - 1].bottomRight.x + imageview_Multidoc.getLeft(), (OutListRect[countObject - 1].bottomRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                    // Created but never posted to the layout, since the overlay shows this area; a
                    // later tap elsewhere replaces it with a drawn outline.
                    drawRec[countObject - 1] = new DrawRec(getApplicationContext(), rect);

                    // The overlay gets the area in screen space, the view size and position, and
                    // the preview image size as ints.
                    drawForCrop = new DrawForCrop(getApplicationContext(), rect, imageview_Multidoc.getWidth(), imageview_Multidoc.getHeight(), imageview_Multidoc.getTop(), imageview_Multidoc.getLeft(), (int) width, (int) height, 1);
                    drawForCrop.setLayoutParams(frameLayout.getLayoutParams());

                    Message msg = new Message();
                    msg.obj = drawForCrop;
                    messageShowDrawForCrop.sendMessage(msg);

                    // Touch order: gesture detector first, then the activity's zoom handling in
                    // onTouchEvent, and only when neither returns true does the overlay handle the
                    // drag itself.
                    drawForCrop.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (gestureDetector.onTouchEvent(event)) {
                                return true;
                            } else if (onTouchEvent(event)) {
                                return true;
                            } else {
                                drawForCrop.handleTouch(event);
                            }

                            return true;
                        }
                    });

                    indexPresentObject = countObject - 1;
                } else {
                    // No areas found: an empty outline array is still needed because addRecObject
                    // writes into it.
                    drawRec = new DrawRec[numberObjectLimit];
                    indexPresentObject = -1;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processBtn.setClickable(false);
                            processBtn.setAlpha(0.5f);
                            removeBtn.setClickable(false);
                            removeBtn.setAlpha(0.5f);
                        }
                    });
                }

                // Sent whether or not anything was found, so the loading dialog is always closed
                // once the thread ends normally.
                messageFinishProcess.sendEmptyMessage(0);
            }
        }).start();

    }

    /**
     * Adds one area covering the whole preview image and makes it current. The previously current
     * area is turned into a green outline, and the overlay is created on first use or reset and
     * shown again. At the limit it only shows a toast.
     */
    public void addRecObject(View view) {
        if (countObject < numberObjectLimit) {
            int old_index = indexPresentObject;
            // ---- Reuse the first free slot (If have removed can use ex. [a,b,null,d] )---- //
            if (countObject - 1 >= 0) {
                for (int ii = 0; ii < numberObjectLimit; ii++) {
                    if (OutListRect[ii] == null) {
                        OutListRect[ii] = new Rectangle();
                        drawRec[ii] = new DrawRec(getApplicationContext(), null);
                        indexPresentObject = ii;
                        break;
                    }
                }
            } else {
                drawRec[countObject] = new DrawRec(getApplicationContext(), null);
                indexPresentObject = countObject;
            }

            countObject++;

            // Turns the area that was being edited into a static outline before the overlay moves
            // to the new area.
            if (old_index >= 0) {
                // ---- Draw the previous area ---- //
                Rectangle rect = new Rectangle();
                rect.topLeft = new PointF(OutListRect[old_index].topLeft.x + imageview_Multidoc.getLeft(), (OutListRect[old_index].topLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                rect.topRight = new PointF(OutListRect[old_index].topRight.x + imageview_Multidoc.getLeft(), (OutListRect[old_index].topRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                rect.bottomLeft = new PointF(OutListRect[old_index].bottomLeft.x + imageview_Multidoc.getLeft(), (OutListRect[old_index].bottomLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                rect.bottomRight = new PointF(OutListRect[old_index].bottomRight.x + imageview_Multidoc.getLeft(), (OutListRect[old_index].bottomRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                // ---- Remove drawForCrop and creat new DrawRect ---- //
                drawRec[old_index] = new DrawRec(getApplicationContext(), rect);
                drawRec[old_index].paint.setARGB(255, 0, 255, 0);
                drawRec[old_index].setLayoutParams(frameLayout.getLayoutParams());
                frameLayout.addView(drawRec[old_index]);
                drawRec[old_index].drawComplete = true;
            }

            // ---- Add object ---- //
            if (drawForCrop == null) {
                // ---- New crop area covers the whole image ---- //
                Rectangle rect = new Rectangle();
                rect.topLeft = new PointF(imageview_Multidoc.getLeft(), (imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                rect.topRight = new PointF(imageview_Multidoc.getLeft() + width, (imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                rect.bottomLeft = new PointF(imageview_Multidoc.getLeft(), (imageview_Multidoc.getTop() + height + (imageview_Multidoc.getHeight() - height) / 2));
                rect.bottomRight = new PointF(imageview_Multidoc.getLeft() + width, (imageview_Multidoc.getTop() + height + (imageview_Multidoc.getHeight() - height) / 2));

                drawForCrop = new DrawForCrop(getApplicationContext(), rect, imageview_Multidoc.getWidth(), imageview_Multidoc.getHeight(), imageview_Multidoc.getTop(), imageview_Multidoc.getLeft(), (int) width, (int) height, 1);
                drawForCrop.setLayoutParams(frameLayout.getLayoutParams());
                frameLayout.addView(drawForCrop);

                drawForCrop.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (gestureDetector.onTouchEvent(event)) {
                            return true;
                        } else if (onTouchEvent(event)) {
                            return true;
                        } else {
                            drawForCrop.handleTouch(event);
                        }

                        return true;
                    }
                });
                // Sets the current slot to countObject - 1 after the increment.
                indexPresentObject = countObject - 1;
            } else {
                // An existing overlay is reused: it is unhidden and its corners are reset to the
                // full image. The pre-draw sync then fills the new slot from it.
                drawForCrop.hiddenView = false;
                drawForCrop.cropRectangle.topLeft = new PointF(imageview_Multidoc.getLeft(), (imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                drawForCrop.cropRectangle.topRight = new PointF(imageview_Multidoc.getLeft() + width, (imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                drawForCrop.cropRectangle.bottomLeft = new PointF(imageview_Multidoc.getLeft(), (imageview_Multidoc.getTop() + height + (imageview_Multidoc.getHeight() - height) / 2));
                drawForCrop.cropRectangle.bottomRight = new PointF(imageview_Multidoc.getLeft() + width, (imageview_Multidoc.getTop() + height + (imageview_Multidoc.getHeight() - height) / 2));
            }
        } else {
            Toast.makeText(getApplicationContext(), "Limit object to " + numberObjectLimit + " object", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes only the current area. Its slot becomes null so addRecObject can reuse it, and its
     * outline view, if any, is taken out of the layout. With no current area, only the StopProcess
     * flag is cleared.
     */
    public void removeRecObject(View view) {
        // ---- Reset drawForCrop for repeat ---- //
        if (drawForCrop != null)
            drawForCrop.StopProcess = false;

        if (countObject > 0 && indexPresentObject >= 0) {
            countObject--;
            // The overlay is hidden rather than removed, so later adds and taps reuse the same
            // view.
            drawForCrop.hiddenView = true;
            // ---- Remove current object ---- //
            OutListRect[indexPresentObject] = null;
            frameLayout.removeView(drawRec[indexPresentObject]);
            drawRec[indexPresentObject] = null;
            indexPresentObject = -1;
        }
    }

    /**
     * Acts as a toggle. With no areas it runs the auto search again on the calling thread and
     * rebuilds outlines and the overlay as Process does; otherwise it clears every area and drops
     * the overlay.
     */
    public void reCropMultiDoc(View view) {
        if (countObject == 0) {
            // Unlike Process, this search and the view building run on the thread that handled the
            // click, and the views are added directly.
            AutoSearchObject();
            if (countObject > 0) {
                for (int i = 0; i < countObject - 1; i++) {
                    Rectangle rect = new Rectangle();
                    rect.topLeft = new PointF(OutListRect[i].topLeft.x + imageview_Multidoc.getLeft(), (OutListRect[i].topLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                    rect.topRight = new PointF(OutListRect[i].topRight.x + imageview_Multidoc.getLeft(), (OutListRect[i].topRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                    rect.bottomLeft = new PointF(OutListRect[i].bottomLeft.x + imageview_Multidoc.getLeft(), (OutListRect[i].bottomLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                    rect.bottomRight = new PointF(OutListRect[i].bottomRight.x + imageview_Multidoc.getLeft(), (OutListRect[i].bottomRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                    drawRec[i] = new DrawRec(getApplicationContext(), rect);
                    drawRec[i].setLayoutParams(frameLayout.getLayoutParams());
                    frameLayout.addView(drawRec[i]);
                    drawRec[i].drawComplete = true;
                }

                Rectangle rect = new Rectangle();
                rect.topLeft = new PointF(OutListRect[countObject - 1].topLeft.x + imageview_Multidoc.getLeft(), (OutListRect[countObject - 1].topLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                rect.topRight = new PointF(OutListRect[countObject - 1].topRight.x + imageview_Multidoc.getLeft(), (OutListRect[countObject - 1].topRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                rect.bottomLeft = new PointF(OutListRect[countObject - 1].bottomLeft.x + imageview_Multidoc.getLeft(), (OutListRect[countObject - 1].bottomLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                rect.bottomRight = new PointF(OutListRect[countObject - 1].bottomRight.x + imageview_Multidoc.getLeft(), (OutListRect[countObject - 1].bottomRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                drawRec[countObject - 1] = new DrawRec(getApplicationContext(), rect);

                drawForCrop = new DrawForCrop(getApplicationContext(), rect, imageview_Multidoc.getWidth(), imageview_Multidoc.getHeight(), imageview_Multidoc.getTop(), imageview_Multidoc.getLeft(), (int) width, (int) height, 1);
                drawForCrop.setLayoutParams(frameLayout.getLayoutParams());
                frameLayout.addView(drawForCrop);

                drawForCrop.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (gestureDetector.onTouchEvent(event)) {
                            return true;
                        } else if (onTouchEvent(event)) {
                            return true;
                        } else {
                            drawForCrop.handleTouch(event);
                        }
                        return true;
                    }
                });
                indexPresentObject = countObject - 1;
            } else {
                indexPresentObject = -1;
            }
        } else {
            // Clears each slot whose outline exists along with its OutListRect entry, then removes
            // the overlay view and forgets it.
            countObject = 0;
            for (int i = 0; i < drawRec.length; i++) {
                if (drawRec[i] != null) {
                    frameLayout.removeView(drawRec[i]);
                    drawRec[i] = null;
                    OutListRect[i] = null;
                }
            }
            frameLayout.removeView(drawForCrop);
            indexPresentObject = -1;
            drawForCrop = null;
        }
    }

    /**
     * Does nothing without areas. It frees the preview, clears the overlays, shows the progress
     * dialog, and on a worker thread saves the original photo once. For each occupied slot it
     * warps the area out of the full-resolution photo, caches it, inserts a database row, applies
     * the stored enhancement, and reports progress to messageProgess.
     */
    public void CropMultiDoc(View view) {
        if (countObject > 0) {

            // The preview bitmap is released here, before the full-resolution photo is decoded
            // once per area below.
            Bitmap Original = ((BitmapDrawable) imageview_Multidoc.getDrawable()).getBitmap();
            Original.recycle();
            frameLayout.removeAllViews();
            // ---- Set default when start process ---- //
            progressBar.setProgress((countProcessed * 100) / countObject);
            progressTxt.setText(countProcessed + " of " + countObject);
            dialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // ---- Save Original ---- //
                    Bitmap bmp = BitmapFactory.decodeFile(getIntent().getStringExtra("PathMultidoc"));

                    try {
                        FileOutputStream fos = new FileOutputStream(new File(ScandockPublic.imageOriginalPath + File.separator + getIntent().getStringExtra("Image_name") + ".jpg"));
                        bmp.compress(Bitmap.CompressFormat.JPEG, SettingsValue.jpgQuality, fos);
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bmp.recycle();

                    // ---- Crop every remaining object; removed slots are null ---- //
                    int countSave = 0;
                    // Walks every slot and skips nulls, so removed areas leave gaps. countSave
                    // still ends at countObject, which is the value messageProgess waits for.
                    for (int i = 0; i < numberObjectLimit; i++) {
                        if (OutListRect[i] != null) {
                            // Decoded again for each area because the previous bitmap is replaced
                            // by the warp output and recycled at the end of the iteration.
                            Bitmap OriginalBmp = BitmapFactory.decodeFile(getIntent().getStringExtra("PathMultidoc"));
                            PointF[] pp = new PointF[numberPoint + 1];
                            // Preview corners scaled to original pixels in the order top-left,
                            // top-right, bottom-left, bottom-right. For example, a ratio of 3264 /
                            // 1080 ≈ 3.022 maps x = 100 to about 302.2.
                            pp[0] = new PointF((OutListRect[i].topLeft.x) * ratioImage, (OutListRect[i].topLeft.y) * ratioImage);
                            pp[1] = new PointF((OutListRect[i].topRight.x) * ratioImage, (OutListRect[i].topRight.y) * ratioImage);
                            pp[2] = new PointF((OutListRect[i].bottomLeft.x) * ratioImage, (OutListRect[i].bottomLeft.y) * ratioImage);
                            pp[3] = new PointF((OutListRect[i].bottomRight.x) * ratioImage, (OutListRect[i].bottomRight.y) * ratioImage);

                            AffineTranform aff;
                            aff = new AffineTranform();

                            // The buffer is sized by getByteCount so copyPixelsToBuffer can hold
                            // every pixel of the decoded photo.
                            ByteBuffer bufferOriginal = ByteBuffer.allocate(OriginalBmp.getByteCount());
                            OriginalBmp.copyPixelsToBuffer(bufferOriginal);

                            // ---- Create original (origin resolution) ---- //
                            OriginalBmp = aff.AffineImagewithBilinear(bufferOriginal, OriginalBmp.getWidth(), OriginalBmp.getHeight(), pp, "Auto", OriginalBmp.getConfig());

                            // ---- Save Crop in Cache ---- //
                            File pictureFile = getOutputMediaFile();
                            try {
                                File file = new File(getCacheDir().getPath() + File.separator + pictureFile.getName());
                                FileOutputStream fos = new FileOutputStream(file);

                                OriginalBmp.compress(Bitmap.CompressFormat.JPEG, 99, fos);
                                fos.flush();
                                fos.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // ---- DB insert ---- //

                            DBAdapter myDb = new DBAdapter(EditMultiDocActivity.this);
                            myDb.open();
                            // Only the first saved area asks for the next group id, so all crops
                            // of this run share one group.
                            if (newGroup) {
                                groupId = myDb.queryNextGroupId();
                                newGroup = false;
                            }

                            if (pictureFile == null)
                                return;

                            // ---- Insert image from name, group id, path, date, paperid ---- //
                            myDb.insertImage(pictureFile.getName(),
                                    String.format("%d", groupId),
                                    String.format("%04d", groupId),
                                    new SimpleDateFormat("yyyyMMdd").format(new Date()),
                                    getIntent().getStringExtra("Image_name") + ".jpg", "0");

                            // The row is found again by its unique time-based file name so the
                            // follow-up updates target it.
                            int id = myDb.queryContentId(pictureFile.getName());

                            // ---- Parse IQ data ---- //
                            if (iq != null) {
                                if (iq.verifyAtiz == 1) {
                                    myDb.updateIqData(id, iq.toString());
                                    myDb.updateHasIq(id, 1);
                                    // ---- Set enhancement of default as true color ---- //
                                    if (SettingsValue.getColorMode() == 0) {
                                        myDb.updateEnhancement(id, TRUE);
                                    } else {
                                        myDb.updateEnhancement(id, SettingsValue.getColorMode());
                                    }
                                } else {
                                    myDb.updateHasIq(id, 0);
                                    // ---- Set enhancement of default as Magic color ---- //
                                    if (SettingsValue.getColorMode() == 0) {
                                        myDb.updateEnhancement(id, MAGIC);
                                    } else {
                                        myDb.updateEnhancement(id, SettingsValue.getColorMode());
                                    }
                                }
                            } else {
                                myDb.updateHasIq(id, 0);
                                // ---- Set enhancement of default as Magic color ---- //
                                if (SettingsValue.getColorMode() == 0) {
                                    myDb.updateEnhancement(id, MAGIC);
                                } else {
                                    myDb.updateEnhancement(id, SettingsValue.getColorMode());
                                }
                            }

                            // ---- Color correction ---- //
                            switch (myDb.queryEnhancement(id)) {
                                case TRUE:
                                    // True colour is applied only when the row has IQ data, which
                                    // is rebuilt from the string stored above.
                                    if (myDb.queryHasIq(id)) {
                                        IQData iqFromDB = new IQData(myDb.queryIqData(id));
                                        IQColorDetection iqColor = new IQColorDetection();
                                        OriginalBmp = iqColor.ImageWithTrueColorData(iqFromDB, OriginalBmp, false);
                                    }
                                    break;
                                case GRAY:
                                    mGPUImage = new GPUImage(getApplicationContext());
                                    mFilter = new GPUImageGrayscaleFilter();
                                    mGPUImage.setFilter(mFilter);
                                    OriginalBmp = mGPUImage.getBitmapWithFilterApplied(OriginalBmp);
                                    break;
                                case BW:
                                    break;
                                case MAGIC:
                                    OriginalBmp = ImageProcessing.MagicColor(EditMultiDocActivity.this, OriginalBmp, 4);
                                    break;
                                case BW_ADAPTIVE:
                                    OriginalBmp = ImageProcessing.Adaptive_Threshold(EditMultiDocActivity.this, OriginalBmp);
                                    break;
                            }

                            Rectangle rect = new Rectangle();

                            // ---- Save crop-position for next time ---- //
                            rect.topLeft = new PointF(OutListRect[i].topLeft.x + imageview_Multidoc.getLeft(), (OutListRect[i].topLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                            rect.topRight = new PointF(OutListRect[i].topRight.x + imageview_Multidoc.getLeft(), (OutListRect[i].topRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                            rect.bottomLeft = new PointF(OutListRect[i].bottomLeft.x + imageview_Multidoc.getLeft(), (OutListRect[i].bottomLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));
                            rect.bottomRight = new PointF(OutListRect[i].bottomRight.x + imageview_Multidoc.getLeft(), (OutListRect[i].bottomRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2));

                            myDb.updateCropPosition(id, rect.toString());
                            myDb.close();
                            // The final, colour-corrected image is written to the full path under
                            // imageOriginalPath at quality 99.
                            SaveFile.SaveFile(OriginalBmp, pictureFile, 99);

                            if (OriginalBmp.isRecycled() == false)
                                OriginalBmp.recycle();

                            countSave++;
                            // The save count rides in msg.what; the last message, equal to
                            // countObject, starts the hand-off to ViewDocsActivity.
                            messageProgess.sendEmptyMessage(countSave);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Needs width and height set and the scaled bitmap in the image view. It sets ratioImage and
     * iq, runs Sobel edges on the preview, and picks a search window that starts below any
     * verified IQ marker. Each candidate rectangle is refined by fitting its four sides, and
     * OutListRect is replaced with up to numberObjectLimit areas in slots 0 to countObject - 1.
     */
    private void AutoSearchObject() {
        int valueH, valueW;
        Bitmap bmp = BitmapFactory.decodeFile(getIntent().getStringExtra("PathMultidoc"));

        // ---- Edge detection search ---- //
        int minwidth = (int) width / 8;
        // Uses the larger of the two size ratios. For a 3264x2448 photo on a 1080x810 preview,
        // both are about 3.022, so the width ratio is taken.
        if (bmp.getWidth() / width >= bmp.getHeight() / height) {
            //  Original  <<  Preview
            ratioImage = (float) bmp.getWidth() / width;
        } else {
            //  Original  >>  Preview
            ratioImage = (float) bmp.getHeight() / height;
        }

        Bitmap buf;
        List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
        filters.add(new GPUImageSobelEdgeDetection());

        mGPUImage = new GPUImage(getApplicationContext());
        mFilter = new GPUImageFilterGroup(filters);
        mGPUImage.setFilter(mFilter);
        // Edges are computed on the preview bitmap, so the buffer and every rectangle found are in
        // preview coordinates of size width by height.
        buf = mGPUImage.getBitmapWithFilterApplied(((BitmapDrawable) imageview_Multidoc.getDrawable()).getBitmap());

        ByteBuffer buffer = ByteBuffer.allocate(buf.getByteCount());
        buf.copyPixelsToBuffer(buffer);

        buf.recycle();

        // ---- Look for IQ data in the top third of the original ---- //
        Bitmap crop = ImageProcessing.crop(bmp, 0, 0, bmp.getWidth(), (int) (bmp.getHeight() * 0.33));
        bmp.recycle();
        EdgeDetection edge = new EdgeDetection();
        iq = new IQColorDetection(this, crop).SearchIQ_DATA();
        Rectangle[] rectArray;
        if (iq != null) {
            if (iq.verifyAtiz == 1) {
                // With a verified marker at a non-zero centre, the search runs beneath it. For
                // centre (1600, 300), size 400x200 and ratio 3.2: start x = 500 - 62 + 10 = 448,
                // start y = 93 + 93 = 186, stop x = 500 + 62 - 10 = 552.
                if (iq.centerY > 0 || iq.centerX > 0) {
                    valueW = (int) (iq.centerX / ratioImage) - (int) (0.5 * iq.iqWidth / ratioImage) + 10;
                    valueH = (int) (iq.centerY / ratioImage) + (int) (1.5 * iq.iqHeight / ratioImage);
                    int valueWStop = (int) (iq.centerX / ratioImage) + (int) (0.5 * iq.iqWidth / ratioImage) - 10;
                    rectArray = edge.searchEdgeMultiDoc(buffer, (int) width, (int) height, valueW, valueH, minwidth, valueWStop);
                } else
                    rectArray = edge.searchEdgeMultiDoc(buffer, (int) width, (int) height, 20, ((int) height / 8), minwidth, (int) width - 20);

            } else
                rectArray = edge.searchEdgeMultiDoc(buffer, (int) width, (int) height, 20, ((int) height / 8), minwidth, (int) width - 20);
        } else
            rectArray = edge.searchEdgeMultiDoc(buffer, (int) width, (int) height, 20, ((int) height / 8), minwidth, (int) width - 20);

        // ---- Find boundary line  ---- //
        // ---- Using regression and test outlier ---- //
        BoundDocument outDoc;
        Rectangle bufRect;
        Line outLineLeft, outLineRight, outLineTop, outLineBottom;
        float wObject, hObject;
        List<Rectangle> bufRectList = new ArrayList<Rectangle>();

        for (int i = 0; i < numberObjectLimit; i++) {
            if (rectArray[i] != null) {
                // For each candidate, boundary points of all four sides are collected from the
                // edge buffer, and a refined line is fitted to each side.
                outDoc = edge.searchBoundDoc(rectArray[i], buffer, 3, (int) width, (int) height, 0);
                // ---- Start find 4 points ---- //
                outLineLeft = edge.RegressionwithRefinement(outDoc.getLeft_Bound(), numberPoint);
                outLineRight = edge.RegressionwithRefinement(outDoc.getRight_Bound(), numberPoint);
                outLineTop = edge.RegressionwithRefinement(outDoc.getTop_Bound(), numberPoint);
                outLineBottom = edge.RegressionwithRefinement(outDoc.getBottom_Bound(), numberPoint);

                bufRect = new Rectangle();
                // The corners are where adjacent fitted sides cross.
                bufRect.topLeft = edge.Intersection(outLineLeft, outLineTop);
                bufRect.topRight = edge.Intersection(outLineRight, outLineTop);
                bufRect.bottomLeft = edge.Intersection(outLineLeft, outLineBottom);
                bufRect.bottomRight = edge.Intersection(outLineRight, outLineBottom);

                // ---- Find width and height of object ---- //
                wObject = bufRect.topRight.x - bufRect.topLeft.x;
                hObject = bufRect.bottomRight.y - bufRect.topRight.y;

                // ---- If found not rectangle or y less than 0 ---- //
                // ---- Auto fine-tune edge ---- //
                if (CheckArea.PointsAsRectangle(bufRect) == true && bufRect.topRight.x > bufRect.topLeft.x && bufRect.bottomRight.x > bufRect.bottomLeft.x) {
                    if ((wObject > (width / 10)) && (hObject > (height / 10))) {
                        if (bufRect.topLeft.y < 0)
                            bufRect.topLeft.y = 1;

                        if (bufRect.topRight.y < 0)
                            bufRect.topRight.y = 1;

                        bufRectList.add(bufRect);
                    }
                } else {
                    if (rectArray[i].topLeft.y < 0)
                        rectArray[i].topLeft.y = 1;

                    if (rectArray[i].topRight.y < 0)
                        rectArray[i].topRight.y = 1;
                    bufRectList.add(rectArray[i]);
                }
            }
        }
        // The list holds at most numberObjectLimit entries, so toArray fills this array from slot
        // 0 and leaves the remaining slots null.
        OutListRect = bufRectList.toArray(new Rectangle[numberObjectLimit]);
        countObject = bufRectList.size();
    }

    /**
     * Returns the first occupied slot whose box contains the screen point, or -1. The box runs
     * from topLeft.x to topRight.x and from topLeft.y to bottomRight.y after the preview-to-screen
     * offsets, so a slanted area is tested as an upright box.
     */
    public int CalIndexRecFromPoint(PointF point) {
        int i;
        for (i = 0; i < numberObjectLimit; i++) {
            if (OutListRect[i] != null) {
                if ((point.x >= OutListRect[i].topLeft.x + imageview_Multidoc.getLeft()) &&
                        (point.x <= OutListRect[i].topRight.x + imageview_Multidoc.getLeft()) &&
                        (point.y >= OutListRect[i].topLeft.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2) &&
                        (point.y <= OutListRect[i].bottomRight.y + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Reacts only to touches inside the displayed image while an overlay exists. When not zoomed,
     * more than five moves after a down zoom the frame layout 2x around the finger, once per
     * gesture. When zoomed, lifting the finger scales it back.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ---- Handle touch ----//
        if (event.getX() >= imageview_Multidoc.getLeft() && event.getX() <= imageview_Multidoc.getLeft()+width &&
                event.getY() >= imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2 &&
                event.getY() <= height + imageview_Multidoc.getTop() + (imageview_Multidoc.getHeight() - height) / 2) {
            if (drawForCrop != null) {
            if (zoom) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Pivots are absolute touch coordinates, and setFillAfter keeps the scaled
                        // state after the 200 ms animation ends.
                        animZoomOut = new ScaleAnimation(2, 1, 2, 1, ScaleAnimation.ABSOLUTE, event.getX(), ScaleAnimation.ABSOLUTE, event.getY());
                        animZoomOut.setFillAfter(true);
                        animZoomOut.setDuration(200);
                        frameLayout.startAnimation(animZoomOut);
                        zoom = false;
                        break;
                }
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        zoomTriggered = false;
                        countDownAction = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        countDownAction++;
                        if (countDownAction > 5 && !zoomTriggered) {
                            countDownAction = 0;
                            animZoomin = new ScaleAnimation(1, 2, 1, 2, ScaleAnimation.ABSOLUTE, event.getX(), ScaleAnimation.ABSOLUTE, event.getY());
                            animZoomin.setFillAfter(true);
                            animZoomin.setDuration(200);
                            frameLayout.startAnimation(animZoomin);
                            zoom = true;
                            zoomTriggered = true;
                        }
                        break;
                }
            }
        }
        }
        return super.onTouchEvent(event);
    }


    /**
     * The name comes from the current time to the millisecond, under imageOriginalPath. Only the name
     * is used for the cache copy and the database row, while SaveFile writes to this full path.
     */
    private static File getOutputMediaFile() {
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        File mediaFile;
        // The name is the 17-digit timestamp plus .jpg.
        mediaFile = new File(ScandockPublic.imageOriginalPath + File.separator + "" + timeStamp + ".jpg");

        return mediaFile;
    }

    /**
     * Inverse of the preview-to-screen mapping: it subtracts the view's left from x, and the
     * view's top plus half the unused height from y. It expects drawForCrop to exist whenever
     * indexPresentObject is 0 or more, and allocates the slot's Rectangle if addRecObject left it
     * null.
     */
    private void SaveAreaToOutList() {
        if (indexPresentObject >= 0) {
            if (OutListRect[indexPresentObject] == null) {
                OutListRect[indexPresentObject] = new Rectangle();
            }

            OutListRect[indexPresentObject].topLeft.x = drawForCrop.cropRectangle.topLeft.x - imageview_Multidoc.getLeft();
            OutListRect[indexPresentObject].topLeft.y = drawForCrop.cropRectangle.topLeft.y - imageview_Multidoc.getTop() - (imageview_Multidoc.getHeight() - height) / 2;

            OutListRect[indexPresentObject].topRight.x = drawForCrop.cropRectangle.topRight.x - imageview_Multidoc.getLeft();
            OutListRect[indexPresentObject].topRight.y = drawForCrop.cropRectangle.topRight.y - imageview_Multidoc.getTop() - (imageview_Multidoc.getHeight() - height) / 2;

            OutListRect[indexPresentObject].bottomLeft.x = drawForCrop.cropRectangle.bottomLeft.x - imageview_Multidoc.getLeft();
            OutListRect[indexPresentObject].bottomLeft.y = drawForCrop.cropRectangle.bottomLeft.y - imageview_Multidoc.getTop() - (imageview_Multidoc.getHeight() - height) / 2;

            OutListRect[indexPresentObject].bottomRight.x = drawForCrop.cropRectangle.bottomRight.x - imageview_Multidoc.getLeft();
            OutListRect[indexPresentObject].bottomRight.y = drawForCrop.cropRectangle.bottomRight.y - imageview_Multidoc.getTop() - (imageview_Multidoc.getHeight() - height) / 2;
        }
    }

    /**
     * Dismisses the progress dialog if it is still showing while the activity is destroyed; any
     * exception is printed and destruction continues.
     */
    @Override
    protected void onDestroy() {
        try {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

}
