/*
 * Decides on each app start whether to ask the user to rate the app, keeping its counters in the
 * default shared preferences. app_launched bumps a launch count, records the first launch time
 * once, and calls showRateDialog only after at least seven launches and ten days since the first
 * launch. Its editor is committed right after the dialog is shown, and the dialog buttons commit
 * that same editor again when tapped. Once "dontshowagain" is set, app_launched returns at once
 * and nothing more is counted.
 */
package com.braletra.scandock;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.braletra.scandock.R;

public class AppRater {
	private final static String APP_TITLE = "Scandock";// App Name
	private final static String APP_PNAME = "com.braletra.scandock";// Package Name

	private final static int DAYS_UNTIL_PROMPT = 10;// Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 7;// Min number of launches

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no first launch was recorded yet, so the current time becomes the start
		// of the waiting period.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// Ten days come to 10*24*60*60*1000 = 864,000,000 ms, which still fits in an int
			// before it is added to the long timestamp.
			if (System.currentTimeMillis() >= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(mContext, editor);
			}
		}
		// Commits the new count and first-launch time even when no dialog is shown.
		editor.commit();
	}

	public static void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle("Rate " + APP_TITLE);
		dialog.setIcon(R.drawable.ratingicon);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View Viewlayout = inflater.inflate(R.layout.rating_view, null);
		dialog.setView(Viewlayout);

		final CheckBox dontshowagain = (CheckBox) Viewlayout
				.findViewById(R.id.checkBox);

		// Rating sets "dontshowagain" whatever the checkbox says, then opens the store page for
		// APP_PNAME, or says so when no app handles the store link.
		dialog.setNegativeButton("OK,I'll rate it now.",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}
						try {
							mContext.startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + APP_PNAME)));
						} catch (ActivityNotFoundException e) {
							Toast.makeText(mContext, "No app store found", Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				});

		dialog.setNeutralButton("Remind me later.",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dontshowagain.isChecked() && editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.commit();
						}
						// Resetting the count to 0 means at least seven more launches must pass
						// before the dialog can appear again, while the ten-day rule still counts
						// from the original first launch, which is not reset.
						editor.putLong("launch_count", 0).commit();
						dialog.dismiss();
					}
				});
		dialog.show();
	}
}
