package com.braletra.scandock.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.IQData;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.imageprocessing.GPUImageFilterTools;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Activity that shows scanned documents and edits their enhancement.
 */
public class ViewDocsActivity extends MainActivity  implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener  {

	/**
	 * This is static and public, so every instance shares it and it outlives any one activity. It
	 * starts null, so readers must check before use.
	 */
	public static List<List<Content>> listGroupContent = null;

	private DBAdapter dbAdapter;
	private GPUImage mGPUImage;
	private GPUImageFilter mFilter;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	private JazzyViewPager mJazzy;
	private ActionMode mEditMode, mMode;
	private LinearLayout mLayout_enhancement;
	private FrameLayout mLinearLayout_reedit;
	private GroupListView groupListView;
	private int currentEnhance, currentEnhanceType;
	
	private int previousEnhanceID; // use for keep previous enhancement of each page  

	/**
	 * These blank finals have no initializer, so the language requires every constructor to assign
	 * each one exactly once before it completes. After that they cannot change.
	 */
	private final int NONE;
	private final int TRUE;
	private final int ORIGINAL;
	private final int GRAY;
	private final int BW;
	private final int EDIT;
	private final int BRIGHTNESS_CONTRAST;
	private final int THRESHOLD;
	private final int MAGIC;

	/**
	 * Same rule as the enhancement constants above: each constructor must assign each of these
	 * exactly once.
	 */
	private final int BW_GLOBAL;
	private final int BW_ADAPTIVE;

	private int seekValueBright, seekValueContrast, seekValueThreshold;
	private FrameLayout countPageFrame;
	private TextView countTextView;

	private TextView txtName;
	private ProgressDialog pro;
	private boolean readyPDF;

	private Intent intent;

	private Dialog dialog;
	private TaskQueue queue;

	private int progressValue, countDoc;
	private EditText edit_name;
	private TextView progressTxt;



	private int ivHeight, ivWidth;
	private ImageView arrowView;
	private float ivRatio;

	private float smallSize,mediumSize,largeSize,actualSize;
	private String unitFileSmall,unitFileMedium,unitFileLarge,unitFileActual;
	
	private Bitmap bmpOriginalResize;
	/**
	 * This is a boxed Boolean, so it starts as null. Unboxing it in a condition before it is
	 * assigned throws NullPointerException.
	 */
	private Boolean statusFileExistSome;

	private int currentGroup;
		private int numberPoint;
	private ProgressDialog progressRotate;
	private java.lang.Runnable showKeyboard;
	private GPUImageView viewEditColor;
	private LinearLayout layout_options, layout_options_bw;
	/**
	 * Same null-before-assignment rule as statusFileExistSome: unboxing it unassigned throws.
	 */
	private Boolean statusHasIQ;
	private IQData iq;
	private int libraryindex;

	private ImageButton changeEnhance;
	private RadioGroup radioGroup_Enhance, radioGroup_BW;
	private SeekBar mAdjustBrightness, mAdjustContrast,mAdjustThreshold;
	private Handler messageFinishPDF, messageFinishCalPDFSzie,
			messageFinishPDF_forshare,messageFinishCalJPGSize,messageFinishJPG_forshare,messageProgess,messageForUpadateListView,messageNotFoundIQ;
	private ViewTreeObserver.OnPreDrawListener preDrawListener;

	private int count,countQ;
	private TextView progressText;
	private ProgressBar m_regularProgressBar;
	private Handler messageFinishMultiEnhance;

}
