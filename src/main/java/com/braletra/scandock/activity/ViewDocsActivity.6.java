package com.braletra.scandock.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.braletra.scandock.R;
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
import com.braletra.scandock.imageprocessing.IQColorDetection;
import com.braletra.scandock.imageprocessing.ImageProcessing;
import com.braletra.scandock.imageprocessing.Line;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;

public class ViewDocsActivity extends MainActivity
        implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private int previousEnhanceID;
    private int currentEnhance;
    private int currentEnhanceType;
    private DBAdapter dbAdapter;
    private TaskQueue queue;
    private GPUImage mGPUImage;
    private GPUImageFilter mFilter;
    private int numberPoint;
    private Boolean statusHasIQ;
    private LinearLayout layout_options;
    private LinearLayout layout_options_bw;
    private ImageButton changeEnhance;
    private IQData iq;
    private RadioGroup radioGroup_BW;
    private SeekBar mAdjustBrightness;
    private SeekBar mAdjustContrast;
    private SeekBar mAdjustThreshold;
    private Handler messageProgess;
    private Handler messageNotFoundIQ;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu subMenu1 = menu.addSubMenu("More Options");
        subMenu1.add("Edit");
        subMenu1.add("Send PDF to ...");
        subMenu1.add("Save PDF");
        subMenu1.add("New scan");
        subMenu1.add("Save JPG to Gallery");
        subMenu1.add("Save JPG to Scandock folder");

        MenuItem subMenu1Item = subMenu1.getItem();
        subMenu1Item.setIcon(R.drawable.ic_action_overflow);
        // The submenu shows as an always-visible overflow icon in the action bar.
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the custom exit animation replaces the default one.
        overridePendingTransition(R.anim.push_left_in, R.anim.slide_outright);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

        switch (radioGroup.getId()) {

            case R.id.buttongroup2:
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.option1:
                        changeEnhance.setImageResource(R.drawable.reedit_color_original);
                        currentEnhance = 1;
                        currentEnhanceType = 1;
                        previousEnhanceID = R.id.option1;
                        layout_options.setVisibility(View.VISIBLE);
                        layout_options_bw.setVisibility(View.INVISIBLE);
                        // Every enhance choice resets the sliders to the same defaults: brightness
                        // 30, contrast 50, threshold 50.
                        mAdjustBrightness.setProgress(30);
                        mAdjustContrast.setProgress(50);
                        mAdjustThreshold.setProgress(50);
                        break;
                    case R.id.option2:
                        // statusHasIQ is a Boolean, so it must be set before this option can be
                        // chosen or unboxing throws.
                        if (statusHasIQ) {
                            changeEnhance.setImageResource(R.drawable.reedit_color_true);
                            currentEnhance = 0;
                            currentEnhanceType = 0;
                            previousEnhanceID = R.id.option2;
                            layout_options.setVisibility(View.VISIBLE);
                            layout_options_bw.setVisibility(View.INVISIBLE);
                            mAdjustBrightness.setProgress(30);
                            mAdjustContrast.setProgress(50);
                            mAdjustThreshold.setProgress(50);
                        } else {
                            messageNotFoundIQ.sendEmptyMessage(0);
                            // Re-checking the previous button runs this listener again for that
                            // option; currentEnhance is then set to -1 after that call returns.
                            radioGroup.check(previousEnhanceID);
                            currentEnhance = -1;
                        }
                        break;
                    case R.id.option3:
                        changeEnhance.setImageResource(R.drawable.black_enhance_magic);
                        currentEnhance = 7;
                        currentEnhanceType = 7;
                        previousEnhanceID = R.id.option3;
                        layout_options.setVisibility(View.VISIBLE);
                        layout_options_bw.setVisibility(View.INVISIBLE);
                        mAdjustBrightness.setProgress(30);
                        mAdjustContrast.setProgress(50);
                        mAdjustThreshold.setProgress(50);
                        break;
                    case R.id.option4:
                        changeEnhance.setImageResource(R.drawable.reedit_color_gray);
                        currentEnhance = 2;
                        currentEnhanceType = 2;
                        previousEnhanceID = R.id.option4;
                        layout_options.setVisibility(View.VISIBLE);
                        layout_options_bw.setVisibility(View.INVISIBLE);
                        mAdjustBrightness.setProgress(30);
                        mAdjustContrast.setProgress(50);
                        mAdjustThreshold.setProgress(50);
                        break;
                    case R.id.option5:
                        changeEnhance.setImageResource(R.drawable.reedit_color_bw);
                        currentEnhance = 9;
                        currentEnhanceType = 9;
                        previousEnhanceID = R.id.option5;
                        layout_options.setVisibility(View.INVISIBLE);
                        layout_options_bw.setVisibility(View.VISIBLE);
                        // The mode is set to 9 here as well as in the radioGroupBW branch, so it
                        // holds even when Dy is already checked and no change event follows.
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
                        currentEnhance = 3;
                        currentEnhanceType = 3;
                        // Only the plain threshold mode uses the threshold slider; the other two
                        // black-and-white modes disable it.
                        mAdjustThreshold.setEnabled(true);
                        mAdjustThreshold.setProgress(50);
                        break;
                    case R.id.radioButtonGLO:
                        currentEnhance = 8;
                        currentEnhanceType = 8;
                        mAdjustThreshold.setEnabled(false);
                        mAdjustThreshold.setProgress(50);
                        break;
                    case R.id.radioButtonDy:
                        currentEnhance = 9;
                        currentEnhanceType = 9;
                        mAdjustThreshold.setEnabled(false);
                        mAdjustThreshold.setProgress(50);
                        break;
                }
                break;
        }
    }

    /**
     * Detects the document edges on a downsampled Sobel image, warps the full-size photo to
     * SettingsValue.paperSize, applies the stored enhancement and saves over the source file.
     */
    private void AutoProcessWithAffine(final Content content) {
        final File pictureFile = new File(content.contentPath);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                System.currentTimeMillis();
                // Detection runs on an image downsampled by this factor; every corner found is
                // multiplied by it again before warping the full-size bitmap.
                int ratioImage = 4;
                Bitmap bmpResize = ImageProcessing.resizeInSampleRatio(content.contentPath,
                        ratioImage);
                int widthImgResize = bmpResize.getWidth();
                int heightImgResize = bmpResize.getHeight();
                float minArea = CheckArea.CalMinArea(widthImgResize, heightImgResize);
                GPUImage mGPUImage = new GPUImage(getApplicationContext());
                GPUImageFilter mFilter = new GPUImageSobelEdgeDetection();
                mGPUImage.setFilter(mFilter);
                bmpResize = mGPUImage.getBitmapWithFilterApplied(bmpResize);
                // Copy Bitmap image to ByteBuffer
                ByteBuffer buffer = ByteBuffer.allocate(bmpResize.getByteCount());
                // The pixels are copied out first because bmpResize is recycled right after; from
                // here on only the buffer holds the Sobel edge image.
                bmpResize.copyPixelsToBuffer(buffer);

                if (!bmpResize.isRecycled())
                    bmpResize.recycle();
                EdgeDetection edge = new EdgeDetection();
                // The adapter is opened and closed around each group of queries inside the task.
                dbAdapter.open();
                Rectangle OutRec;
                float iq_width = 0;

                if (dbAdapter.queryHasIq(content.contentId)) {
                    IQData iq = new IQData(dbAdapter.queryIqData(content.contentId));
                    iq_width = iq.iqWidth / ratioImage;
                    // Only when both centre values are zero or below is the IQ position ignored;
                    // one positive value is enough to use the IQ-based start.
                    if (iq.centerY <= 0 && iq.centerX <= 0) {
                        // Default start point is x = 5 and y = 20% of the resized height, e.g. 120
                        // for a height of 600.
                        OutRec = edge.searchEdgeSingleDoc(buffer, widthImgResize, heightImgResize, 5,
                                (int) (0.2 * heightImgResize), minArea);
                    } else {
                        // Start the edge search left of and below the IQ mark, in resized units.
                        // With centerX 800, iqWidth 200 and iqHeight 100: 200 - 25 - 12 = 163;
                        // with centerY 600, yStart = 150 + 37 = 187.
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

                // No rectangle, or one that fails the bound check with a margin of 5, means the
                // full original image is kept without any warp.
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

                    // Corners that do not form a rectangle, or enclose less than minArea, fall
                    // back to the unwarped original.
                    if (!CheckArea.PointsAsRectangle(rectForCheck)
                            || (rectForCheck.CalAreaRect() < minArea)) {
                        rectForCheck.topLeft = new PointF(0, 0);
                        rectForCheck.topRight = new PointF(widthImgResize, 0);
                        rectForCheck.bottomLeft = new PointF(0, heightImgResize);
                        rectForCheck.bottomRight = new PointF(widthImgResize, heightImgResize);
                        OriginalBmp = BitmapFactory.decodeFile(content.contentPath);
                    } else {
                        // Corner order is topLeft, topRight, bottomLeft, bottomRight;
                        // AffineImagewithBilinear receives them in this order.
                        PointF[] pp = new PointF[4];
                        dbAdapter.open();
                        if (dbAdapter.queryHasIq(content.contentId)) {
                            if (!CheckArea.checkSlopeLine_ScandockMachine(outLineLeft, outLineTop, outLineRight, outLineBottom)) {

                                // The line fit failed the slope check, so the warp uses the rough
                                // OutRec corners instead of the line intersections, scaled by
                                // ratioImage back to full resolution, e.g. (100, 150) becomes
                                // (400, 600).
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

                                // If every corner is (0, 0) there is nothing to warp, so the
                                // original is kept as decoded.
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
                try {
                    // The cropped image is written to the cache dir under the same file name
                    // before any enhancement; a write failure is only logged and processing goes
                    // on.
                    File file = new File(getCacheDir().getPath() + File.separator + pictureFile.getName());
                    FileOutputStream fos = new FileOutputStream(file);
                    OriginalBmp.compress(Bitmap.CompressFormat.JPEG, 99, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dbAdapter.open();
                // Stored enhancement codes match those set in onCheckedChanged: 0 true colour
                // (needs IQ data), 2 grayscale, 7 magic colour, 9 adaptive threshold; 1 and any
                // other value leave the bitmap as cropped.
                switch (dbAdapter.queryEnhancement(content.contentId)) {
                    case 0:
                        if (dbAdapter.queryHasIq(content.contentId)) {
                            IQData iq = new IQData(dbAdapter.queryIqData(content.contentId));
                            IQColorDetection iqColorDetection = new IQColorDetection();
                            OriginalBmp = iqColorDetection.ImageWithTrueColorData(iq, OriginalBmp, false);
                        }
                        break;
                    case 2:
                        GPUImage grayGPUImage = new GPUImage(getApplicationContext());
                        GPUImageFilter grayFilter = new GPUImageGrayscaleFilter();
                        grayGPUImage.setFilter(grayFilter);
                        OriginalBmp = grayGPUImage.getBitmapWithFilterApplied(OriginalBmp);
                        break;
                    case 7:
                        OriginalBmp = ImageProcessing.MagicColor(ViewDocsActivity.this, OriginalBmp, 4.0F);
                        break;
                    case 9:
                        OriginalBmp = ImageProcessing.Adaptive_Threshold(ViewDocsActivity.this, OriginalBmp);
                        break;
                    default:
                        break;
                }
                dbAdapter.close();
                // The enhanced result overwrites the source file at content.contentPath with
                // quality 99.
                SaveFile.SaveFile(OriginalBmp, pictureFile, 99);
                if (!OriginalBmp.isRecycled())
                    OriginalBmp.recycle();
                // Sent only after the file is saved and the bitmap recycled, so the receiver sees
                // the finished file.
                messageProgess.sendEmptyMessage(0);
            }
        };
        // The whole pipeline runs as a task on queue, not inside this call.
        queue.addTask(task);
    }

}
