/*
 * A base activity for the app's screens. At create time it records the display in ScandockPublic,
 * copies saved preferences into SettingsValue, empties the temp folder and creates the storage
 * folders. It also provides the home and scan button handlers. Subclasses such as ImportActivity
 * call super.onCreate first, so currentDisplay and the folders are ready before the subclass uses
 * them.
 */
package com.braletra.scandock.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.braletra.scandock.R;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.data.SettingsValue;

import java.io.File;

public class MainActivity extends SherlockActivity {
	private SharedPreferences sharedPrefs;

	// ================
	// Override
	// ================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScandockPublic.currentDisplay = getWindowManager().getDefaultDisplay();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// Preferences are copied only after a color mode has been saved; otherwise
			// SettingsValue keeps its defaults.
			if (!sharedPrefs.getString("genaral_colormode", "NULL").equals(
					"NULL")) {
				SettingsValue.colorMode = sharedPrefs.getString(
						"genaral_colormode", "True Color");
				SettingsValue.paperSize = sharedPrefs.getString(
						"fileoption_papersize", "Auto");
				SettingsValue.resolution = sharedPrefs.getString(
						"fileoption_resolution", "Medium");
				SettingsValue.autoProcess = sharedPrefs.getBoolean(
						"fileoption_autoprocess", true);
				// A JPEG quality that is not a number throws here; the empty catch leaves the
				// fields already assigned above in place.
				SettingsValue.jpgQuality = Integer.valueOf(sharedPrefs
						.getString("fileoption_jpeg_quality", "99"));
			}
		} catch (Exception e) {
		}

		try {
			// The temp folder is emptied on every create of any subclass, or created if it does
			// not exist.
			File dir = new File(ScandockPublic.tempPath);
			if (dir.exists()) {
				for (File file : dir.listFiles()) {
					if (file.exists()) {
						file.delete();
					}
				}
			} else {
				dir.mkdirs();
			}

			dir = new File(ScandockPublic.pdfPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// mkdirs on a folder that already exists simply returns false, so this loop can run on
			// every create.
			for (String path : new String[] { ScandockPublic.imageOriginalPath, ScandockPublic.imageViewPath,
					ScandockPublic.imageThumbnailPath, ScandockPublic.imageProcessPath }) {
				new File(path).mkdirs();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// ================
	// Touching
	// ================
	public void homeTouch(View v) {
		// Tells HomeActivity it was reached through the home button; CLEAR_TOP removes the
		// activities stacked above an existing HomeActivity.
		HomeActivity.homeState = 1;
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void scanTouch(View v) {
		String prefModeScan = "";
		// A view other than the two mode buttons leaves the mode as an empty string, which is
		// still saved and sent.
		switch (v.getId()) {
		case R.id.singleMode:
			prefModeScan = "Single";
			break;
		case R.id.multidocMode:
			prefModeScan = "Multi";
			break;
		}
		// The chosen mode is both saved as a preference and passed to ScanActivity as the extra
		// ModeScan.
		sharedPrefs.edit().putString("prefModeScan", prefModeScan).commit();
		Intent intent = new Intent(this, ScanActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("ModeScan", prefModeScan);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.slide_outleft);
	}
}
