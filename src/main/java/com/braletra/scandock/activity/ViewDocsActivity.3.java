package com.braletra.scandock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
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
import com.braletra.scandock.AppRater;
import com.braletra.scandock.R;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;

import java.io.File;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class ViewDocsActivity extends MainActivity implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener{

    private DBAdapter dbAdapter;
    private ActionMode mMode;
    private TextView txtName;
    private EditText edit_name;
    private ActionMode mEditMode;
    private TextView countTextView;
    private FrameLayout mLinearLayout_reedit;
    private LinearLayout mLayout_enhancement;
    private FrameLayout countPageFrame;
    private ImageView arrowView;
    private Intent intent;
    private TaskQueue queue;
    private ProgressBar m_regularProgressBar;
    private TextView progressText,progressTxt;
    private int count, countQ, ivHeight, ivWidth,progressValue,libraryindex,currentGroup;
    private float ivRatio;
    private Boolean statusFileExistSome;
    private GroupListView groupListView;
    private LinearLayout layout_options, layout_options_bw;
    private ImageButton changeEnhance;
    private GPUImageView viewEditColor;
    private RadioGroup radioGroup_BW, radioGroup_Enhance;
    private SeekBar mAdjustBrightness, mAdjustContrast, mAdjustThreshold;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private Runnable showKeyboard;

    /**
     * The outer index is the group and the inner index is the page. Code here reads get(0) of the
     * current group, so every group needs at least one Content.
     */
    public static List<List<Content>> listGroupContent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_docs);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.select_all);
        getSupportActionBar().setCustomView(R.layout.customviewdoc_actionbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        // Both extras must be present. getExtras() returns null when no extras were passed, and
        // that throws here.
        currentGroup = getIntent().getExtras().getInt("current-group");
        libraryindex = getIntent().getExtras().getInt("library-index");
        dbAdapter = new DBAdapter(this);
        txtName = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.textViewActionBarTitle);
        txtName.setClickable(true);
        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditMode = startActionMode(new AnActionModeEdit());
                View customNav = LayoutInflater.from(getApplicationContext()).inflate(R.layout.customactionmodeedit,null);
                mEditMode.setCustomView(customNav);
                edit_name = (EditText)mEditMode.getCustomView().findViewById(R.id.editText_Name);
                dbAdapter.open();
                // The database is opened only for the single name query and closed right after.
                edit_name.setText(dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId));
                dbAdapter.close();
                edit_name.setFocusableInTouchMode(true);
                edit_name.requestFocus();
                edit_name.postDelayed(showKeyboard, 100);
                edit_name.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        edit_name.setFocusableInTouchMode(true);
                        edit_name.requestFocus();
                        edit_name.postDelayed(showKeyboard, 100);
                        // Returning true consumes the touch, so the EditText's own touch handling
                        // does not run.
                        return true;
                    }
                });
                edit_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
                        // event is null for IME actions, so either the Enter key or the Done
                        // action is accepted.
                        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionID == EditorInfo.IME_ACTION_DONE)) {
                            // Names made only of whitespace are rejected.
                            if (edit_name.getText().toString().trim().length()>0){
                                // Accepts letters, digits, dot, question mark and space. On a
                                // rejected name the edit mode stays open.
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
                        // The action is reported as handled even when the name is rejected.
                        return true;
                    } // end onEditorAction.
                });
            }
        });
        countTextView = (TextView) findViewById(R.id.viewdocs_textcount);
        countPageFrame = (FrameLayout) findViewById(R.id.viewdocs_framecount);
        arrowView = (ImageView) findViewById(R.id.viewdocs_arrow);
        mLinearLayout_reedit = (FrameLayout) findViewById(R.id.layout_reedit);
        mLinearLayout_reedit.setVisibility(View.INVISIBLE);
        mLayout_enhancement = (LinearLayout) findViewById(R.id.layout_enhancement);
        layout_options = (LinearLayout) findViewById(R.id.layout_options);
        layout_options_bw = (LinearLayout) findViewById(R.id.layout_option_bw);
        changeEnhance = (ImageButton)findViewById(R.id.imageButton_enhance);
        ivHeight = ScandockPublic.currentDisplay.getHeight();
        ivWidth = ScandockPublic.currentDisplay.getWidth();
        // The cast comes before the division to avoid integer division, e.g. 720 / 1280 gives
        // 0.5625 rather than 0.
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
        // The default option is checked before the listener is attached, so it does not trigger
        // onCheckedChanged.
        radioGroup_Enhance.check(R.id.option1);
        radioGroup_Enhance.setOnCheckedChangeListener(this);
        radioGroup_BW = (RadioGroup)findViewById(R.id.radioGroupBW);
        radioGroup_BW.setOnCheckedChangeListener(this);
        viewEditColor = (GPUImageView)findViewById(R.id.gpuimageview);
        viewEditColor.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        viewEditColor.setVisibility(View.INVISIBLE);
        initImageView();
        setupJazziness(JazzyViewPager.TransitionEffect.Standard);
    } // end onCreate.

    private void initImageView() {
        ViewTreeObserver vto = viewEditColor.getViewTreeObserver();
        vto.addOnPreDrawListener(preDrawListener);
    }

    private JazzyViewPager mJazzy;
    private void setupJazziness(JazzyViewPager.TransitionEffect effect) {
        // A NullPointerException during setup is only logged. The page listener below is still
        // attached, but it needs mJazzy to be non-null.
        try {
            mJazzy = (JazzyViewPager) findViewById(R.id.jazzy_pager2);
            mJazzy.setTransitionEffect(effect);
            mJazzy.setAdapter(new ViewDocsAdapter(this, listGroupContent, mJazzy));
            mJazzy.setPageMargin(30);
            mJazzy.setCurrentItem(currentGroup);
            txtName.setText(listGroupContent.get(currentGroup).get(0).contentGroupName);
            // This is null when the current group's page has not been instantiated yet.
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
                // Runs before currentGroup and groupListView are reassigned below, so it resets
                // the zoom of the page last shown in the group being left. The centre is half the
                // display size, e.g. 720x1280 gives (360, 640).
                groupListView.getViewfromPosition(groupListView.pager.getCurrentItem()).zoomTo(1.0f,ivWidth/2,ivHeight/2);
                currentGroup = position;
                dbAdapter.open();
                txtName.setText(dbAdapter.queryNameGroup(listGroupContent.get(currentGroup).get(0).contentGroupId));
                dbAdapter.close();
                // Work queued for the group being left is cancelled. countQ only becomes non-zero
                // after the queue is created, so queue is not null here.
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
                    if (groupListView.getCount() > 1 && position != groupListView.getCount()-1) {
                        arrowView.setVisibility(View.VISIBLE);
                    } else {
                        arrowView.setVisibility(View.INVISIBLE);
                    }
                    if (groupListView!=null) {
                        if(SettingsValue.autoProcess){
                            // The queue is created once and reused across group changes.
                            if(queue == null){
                                queue = new TaskQueue();
                            }
                            queue.start();
                            // queue every page of the group whose processed file is still missing
                            for (Content content:listGroupContent.get(currentGroup)){
                                File file = new File(content.contentProcessPath);
                                if (!file.exists()) {
                                    countQ++;
                                    m_regularProgressBar.setVisibility(View.VISIBLE);
                                    // The panel visibility is set on every pass, so after the loop
                                    // it reflects only the last page in the group.
                                    mLinearLayout_reedit.setVisibility(View.INVISIBLE);
                                    AutoProcessWithAffine(content);
                                } else {
                                    count = listGroupContent.get(currentGroup).size();
                                    m_regularProgressBar.setVisibility(View.INVISIBLE);
                                    progressText.setVisibility(View.INVISIBLE);
                                    mLinearLayout_reedit.setVisibility(View.VISIBLE);
                                }
                            }
                            // Marks a partly processed group. With 5 pages and 2 files missing,
                            // countQ is 2, count is reset to 0 and the flag is set. With all 5
                            // missing, countQ equals the page count and the flag stays as it was.
                            // With none missing, countQ stays 0 and count is 5.
                            if (countQ != 0 && countQ != groupListView.getCount()){
                                count = 0;
                                statusFileExistSome = true;
                            }
                        }else{
                            m_regularProgressBar.setVisibility(View.INVISIBLE);
                            progressText.setVisibility(View.INVISIBLE);
                        }
                        groupListView.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                            public void onPageSelected(int position) {
                                mLayout_enhancement.setVisibility(View.INVISIBLE);
                                viewEditColor.setVisibility(View.INVISIBLE);
                                layout_options.setVisibility(View.INVISIBLE);
                                if (mMode != null) {
                                    mMode.finish();
                                }
                                CheckEnhancement(listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem()).contentId);
                                groupListView.getViewfromPosition(position).zoomTo(1.0f,ivWidth/2,ivHeight/2);
                                File file = new File(listGroupContent.get(currentGroup).get(position).contentProcessPath);
                                // With auto-processing, re-editing is offered only after the
                                // page's processed file exists. Without it, re-editing is always
                                // offered.
                                if (SettingsValue.autoProcess) {
                                    if (!file.exists()) {
                                        mLinearLayout_reedit.setVisibility(View.INVISIBLE);
                                    }else{
                                        mLinearLayout_reedit.setVisibility(View.VISIBLE);
                                    }
                                }else{
                                    mLinearLayout_reedit.setVisibility(View.VISIBLE);
                                }
                                // Positions are 1-based for display, e.g. page index 2 of 7 shows
                                // "3 of 7".
                                countTextView.setText(String.format("%d of %d", position + 1, groupListView.getCount()));
                                // Only a hidden counter schedules a hide. Swipes during the 1200
                                // ms window show the new text but do not extend the timer.
                                if (countPageFrame.getVisibility() == View.INVISIBLE){
                                    countPageFrame.setVisibility(View.VISIBLE);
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

    /**
     * The stateViewdoc flag is cleared on each start. If it is not set again before the next
     * start, the activity returns to home and finishes.
     */
    protected void onStart() {
        int index = mJazzy.getCurrentItem();
        if(ScandockPublic.stateViewdoc){
            ScandockPublic.stateViewdoc = false;
            if(mJazzy != null && ScandockPublic.stateUpdateViewdoc){
                ScandockPublic.stateUpdateViewdoc = false;
                // The adapter is rebuilt only when an update was flagged. The index is restored
                // from the value read before the rebuild.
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
            // CLEAR_TOP removes activities above an existing HomeActivity instead of stacking a
            // new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // This runs on every start, including the path that finishes this activity.
        AppRater.app_launched(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Sets the flag only while processing is visible and below 100, so the next onStart keeps
        // this screen instead of going home.
        if(m_regularProgressBar.getVisibility() == View.VISIBLE && progressValue<100){
            ScandockPublic.stateViewdoc = true;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting countQ here keeps the next outer page change from cancelling the same queue
        // again.
        if(SettingsValue.autoProcess && countQ != 0){
            queue.CancelQueue();
            queue.stop();
            countQ = 0;
            count = 0;
        }
    }

}
