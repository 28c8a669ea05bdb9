package com.braletra.scandock.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.braletra.scandock.R;

/**
 * Tips screen. Leaving it stores information_tips = true, which lets HomeView fill its list.
 */
public class InformationActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
	}

	// OK and back both end here.
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("information_tips", true).commit();
		super.finish();
	}

	public void okTouch(View v) {
		finish();
	}
}
