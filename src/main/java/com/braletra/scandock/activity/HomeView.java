/*
 * Builds the home screen as a vertical list of tiles, one per group of stored content, each
 * showing the first item's thumbnail, the group name and the item count. The constructor inflates
 * the layout and then, once the information tips preference is set, calls updateHome. updateHome
 * reads all groups from the database into contentsList and adds a tile for each group. Tapping a
 * tile hands contentsList to ViewDocsActivity through its static field and passes the tile's
 * groupIndex as the "current-group" extra, so that index must match the group's position in
 * contentsList.
 */
package com.braletra.scandock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.braletra.scandock.R;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.database.DBAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class HomeView extends LinearLayout {

	private Context mContext = null;
	private Activity mActivity = null;

	private Intent intent = null;
	private LinearLayout linearView = null;

	final String TAG = "HomeActivity";
	private List<List<Content>> contentsList = null;

	public HomeView(Context context) {
		super(context);
		mContext = context;
		// The context must be an Activity, since this view starts activities and sets transitions
		// through it; any other context throws ClassCastException here.
		mActivity = (Activity) mContext;
		init();
	}

	public LayoutInflater inflater = null;
	public View view = null;

	public void init() {

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.view_home, this, true);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		setLayoutParams(params);

		linearView = (LinearLayout) findViewById(R.id.home_group_linear_list);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Defaults to false, so the tile list is only built once this flag has been stored as
		// true; until then InformationActivity opens instead and the list stays empty.
		Boolean info = sharedPrefs.getBoolean("information_tips", false);

		Intent intent;

		// Show the information screen until the tips have been seen
		if (!info) {
			intent = new Intent(mContext, InformationActivity.class);
			mActivity.startActivity(intent);
		} else
			this.updateHome();

	}

	protected ImageGroup.ImageGroupEventListener imageGroupEventListener = new ImageGroup.ImageGroupEventListener() {
		@Override
		public void onClickImageGroup(ImageGroup imgGroup) {

			// Hand the whole list over and open the selected group
			ViewDocsActivity.listGroupContent = contentsList;

			intent = new Intent(mContext, ViewDocsActivity.class);
			intent.putExtra("current-group", imgGroup.groupIndex);

			mActivity.startActivity(intent);
			ScandockPublic.stateViewdoc = true;
			mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.slide_outleft);
		}

		@Override
		public void onLongClickImageGroup(ImageGroup imgGroup) {

		}
	};

	public void updateHome() {
		/**
		 * Show progress bar
		 */
		ProgressDialog pd = ProgressDialog.show(mContext, "", "Loading...");
		pd.show();
		linearView.removeAllViews();
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		// Each inner list is one group, and the loop reads its first Content, so every group is
		// expected to hold at least one item.
		contentsList = dbAdapter.queryAllHomeContent();
		dbAdapter.close();
		Queue<List<Content>> qe = new LinkedList<List<Content>>(contentsList);
		Iterator<List<Content>> it = qe.iterator();

		int i = 0;
		while (it.hasNext()) {
			List<Content> group = it.next();
			File imgFile = new File(group.get(0).contentThumbnailPath);
			// A thumbnail file that cannot be opened or read raises an IOException, and that group
			// then gets no tile.
			try {
				FileInputStream is = new FileInputStream(imgFile);
				Bitmap bm = BitmapFactory.decodeStream(is);
				is.close();

				// Add to layout
				ImageGroup imgGroup = new ImageGroup(mContext, group);
				imgGroup.ibImage.setImageBitmap(bm);
				imgGroup.groupIndex = i;
				// **************************SETTING COUNT*********************
				imgGroup.tvCount.setText(String.format("%d", group.size()));
				// **************************SETTING COUNT*********************

				// **************************SETTING NAME*********************
				imgGroup.tvImageName.setTextColor(Color.rgb(70, 70, 70));
				imgGroup.tvImageName.setText(group.get(0).contentGroupName);
				// **************************SETTING NAME*********************

				imgGroup.setListener(imageGroupEventListener);

				linearView.addView(imgGroup);
			} catch (IOException e) {

			}
			// This counter advances even when a tile was skipped, so groupIndex stays equal to the
			// group's position in contentsList: if group 1's thumbnail is missing, the tiles carry
			// indices 0 and 2.
			i++;
		}

		linearView.invalidate();

		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

}
