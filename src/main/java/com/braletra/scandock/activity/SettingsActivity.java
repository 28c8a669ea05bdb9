/*
 * Builds one settings screen from five preference XML resources, each after a category header
 * except the first, and keeps the summary line of several list preferences in step with their
 * choice. The resolution list gets its labels from the camera sizes in SettingsValue.list43Size.
 * The link-style entries start another activity, send intent or dialog. Leaving by back, by the
 * home arrow or by most entry clicks runs onBackPressed, which copies the saved preferences into
 * the static SettingsValue fields that the rest of the app reads.
 */
package com.braletra.scandock.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.braletra.scandock.R;
import com.braletra.scandock.data.SettingsValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Both arguments are the fullscreen flag, so only that flag changes and it is turned on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		/***
		 * General Preference
		 */
		{
			addPreferencesFromResource(R.xml.pref_general);
		}

		/***
		 * File Option Preference
		 */


		{
			// A category with no children acts as a header row. It is added before the XML is
			// inflated so the header sits above that group's preferences on the same screen.
			PreferenceCategory fakeHeader = new PreferenceCategory(this);
			fakeHeader.setTitle(R.string.pref_header_fileoption);
			getPreferenceScreen().addPreference(fakeHeader);
			addPreferencesFromResource(R.xml.pref_fileoption);

			// Action Bar
			getActionBar().setDisplayHomeAsUpEnabled(true);
			// Resolution
			final ListPreference preferenceList = (ListPreference) findPreference("fileoption_resolution");
			ArrayList<CharSequence> array = new ArrayList<CharSequence>();
			int pixels;

			if (SettingsValue.list43Size != null) {
				if (SettingsValue.list43Size.size() == 1) {
					// With only one camera size, only the first stored value can stay after the
					// trim below, so it is selected here.
					preferenceList.setValueIndex(0);
				}
				for (Camera.Size size : SettingsValue.list43Size) {
					// One label per stored value at most: the scan takes Large, Medium and Small
					// as the first, second and third size.
					if (array.size() == preferenceList.getEntryValues().length)
						break;
					// Example: 2592x1944 gives 5,038,848 pixels, which divided by 1024 twice is
					// about 4.8 and rounds to 5, so the label reads "5M(2592x1944)".
					pixels = size.width * size.height;
						array.add((Math.round(pixels / 1024f / 1024f)) + "M(" + size.width + "x" + size.height + ")");
				}
				// The visible labels are replaced here, one per size and in list order. The stored
				// values still come from the XML, as many as there are labels.
				preferenceList.setEntries(array.toArray(new CharSequence[array.size()]));
				// Example: with three values in the XML and two camera sizes, copyOf keeps the
				// first two values and drops the third, so labels and values stay paired by index.
				preferenceList.setEntryValues(Arrays.copyOf(preferenceList.getEntryValues(), array.size()));
			}
			// The summary starts as the stored value, not the visible label, and the listener
			// below also shows the raw new value.
			preferenceList.setSummary(preferenceList.getValue());
			preferenceList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object o) {
					preferenceList.setSummary(o.toString());
					return true;
				}
			});

			// Color Mode
			final ListPreference pref_color = (ListPreference) findPreference("genaral_colormode");

			// The first summary is the visible label of the current choice, but after a change the
			// summary shows the raw stored value from o.toString().
			pref_color.setSummary(pref_color.getEntry());
			pref_color.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object o) {
					pref_color.setSummary(o.toString());
					return true;
				}
			});


		}

		/***
		 * Information Preference
		 */


		{
			PreferenceCategory fakeHeader = new PreferenceCategory(this);
			fakeHeader.setTitle(R.string.pref_header_information);
			getPreferenceScreen().addPreference(fakeHeader);
			addPreferencesFromResource(R.xml.pref_information);


			// findPreference searches the whole screen, so this key is found whichever of the
			// inflated XML files defines it.
			final ListPreference pref_jpgQuality = (ListPreference) findPreference("fileoption_jpeg_quality");
			pref_jpgQuality.setSummary(pref_jpgQuality.getEntry());
			pref_jpgQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object o) {
					// The stored value "99" is shown as "100 percent". Any other value is shown as
					// that number followed by " percent".
					if (o.toString().equals("99")) {
						pref_jpgQuality.setSummary("100 percent");
					} else
						pref_jpgQuality.setSummary(o.toString() + " percent");

					return true;
				}
			});


			final ListPreference pref_PaperSize = (ListPreference) findPreference("fileoption_papersize");

			// As with colour mode, the first summary is the label and later summaries are the raw
			// value.
			pref_PaperSize.setSummary(pref_PaperSize.getEntry());
			pref_PaperSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object o) {
					pref_PaperSize.setSummary(o.toString());
					return true;
				}
			});
		}

		/***
		 * Other Preference
		 */


		{

			PreferenceCategory fakeHeader = new PreferenceCategory(this);
			fakeHeader.setTitle(R.string.pref_header_other);
			getPreferenceScreen().addPreference(fakeHeader);
			addPreferencesFromResource(R.xml.pref_other);		}

		/***
		 * Version Preference
		 */


		{
			PreferenceCategory fakeHeader = new PreferenceCategory(this);
			// Unlike the other headers, this title is a literal string, not a string resource.
			fakeHeader.setTitle("Version");
			getPreferenceScreen().addPreference(fakeHeader);
			addPreferencesFromResource(R.xml.pref_version);


			Preference preferenceHiddenInfo = findPreference("information_tips");
			preferenceHiddenInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// These click handlers leave through onBackPressed(), so the preferences are
					// copied into SettingsValue as on back.
					Intent in = new Intent(getApplicationContext(), InformationActivity.class);
					startActivity(in);
					onBackPressed();
					return true;
				}
			});

			Preference preferenceFeedback = findPreference("send_feedback");
			preferenceFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					String emailAddress = "";
					String emailSubject = "Send Feedback";
					String[] emailAddressList = { emailAddress };
					Intent emailIntent;
					emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddressList);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
					// createChooser lets the user pick which app sends the message.
					startActivity(Intent.createChooser(emailIntent, "Choice App t send email:"));
					onBackPressed();

					return true;
				}
			});

			Preference preferenceRequest = findPreference("request_support");
			preferenceRequest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					String url = "http://support.vendor.example";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					onBackPressed();
					return true;
				}
			});

			Preference preferenceTell = findPreference("tell_friend");
			preferenceTell.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					String emailAddress = "";
					String emailSubject = "Tell a Friend";
					// Html.fromHtml turns this markup into styled text for the body, so a
					// receiving app that keeps spans can show it as a link.
					String emailText = "<a href='https://www.vendor.example'>Scandock</a>";
					String[] emailAddressList = { emailAddress };
					Intent emailIntent;
					emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddressList);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));
					startActivity(Intent.createChooser(emailIntent, "Choice App t send email:"));
					onBackPressed();
					return true;
				}
			});

			Preference preferenceRating = findPreference("rating");
			preferenceRating.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The market: scheme asks an installed app store to open this package's page.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.braletra.scandock"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// Without an app that handles the market URI, startActivity throws
						// ActivityNotFoundException, so a toast is shown and the click still
						// leaves the screen below.
						Toast.makeText(getApplicationContext(), "No app store found", Toast.LENGTH_SHORT).show();
					}
					onBackPressed();
					return true;
				}
			});

			Preference preferenceWhat = findPreference("what_news");
			preferenceWhat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The dialog belongs to this activity and stays until its dismiss button is
					// pressed, so this is the one handler that does not leave the screen.
					final Dialog dialog = new Dialog(SettingsActivity.this);
					dialog.setContentView(R.layout.customwhatnew);
					dialog.setTitle("What'new Scandock");

					final WebView web = (WebView) dialog.findViewById(R.id.whatnews_webView);
					// JavaScript stays off, so the asset page loads as static markup.
					web.getSettings().setJavaScriptEnabled(false);

					// Open Asset
					try {
						StringBuffer buf = new StringBuffer();
						AssetManager assetManager = getAssets();
						// The asset is read line by line and each line gets its newline back, so
						// the page text reaches the WebView unchanged apart from line endings.
						InputStream html = assetManager.open("what_news.html");
						BufferedReader in = new BufferedReader(new InputStreamReader(html));
						String str;
						if (html != null) {
							while ((str = in.readLine()) != null) {
								buf.append(str + "\n");
							}
						}
						// If opening or reading throws an IOException, the trace is printed, the
						// WebView stays empty and the dialog still opens.
						html.close();
						web.loadData(buf.toString(), "text/html", "UTF-8");
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Dismiss Button ---------------------
					Button dismiss = (Button) dialog.findViewById(R.id.dismiss);
					dismiss.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					// Show Dialog
					dialog.show();
					return true;
				}
			});


			//------------------
			// Update Version
			PreferenceScreen pref_version = (PreferenceScreen) findPreference("version");
			try {
				// Shows the versionName from the installed package info. If the package lookup
				// fails, the trace is printed and the summary is left as is.
				pref_version.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}


		}


	}

	/**
	 * Runs on the back key, on the home arrow and after most entry clicks. super.onBackPressed()
	 * goes first, so the screen is already closing when the values are copied.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		try {
			// Get Value Settings
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// "NULL" is returned only when a key was never saved. The string fields then hold that
			// text.
			SettingsValue.colorMode = sharedPrefs.getString("genaral_colormode", "NULL");
			SettingsValue.paperSize = sharedPrefs.getString("fileoption_papersize", "NULL");
			SettingsValue.resolution = sharedPrefs.getString("fileoption_resolution", "NULL");
			SettingsValue.autoProcess = sharedPrefs.getBoolean("fileoption_autoprocess", false);
			// If the stored string is not a number, including the "NULL" default, Integer.valueOf
			// throws NumberFormatException. The catch below logs it, the fields set on the lines
			// above keep their new values, and jpgQuality keeps its old value.
			SettingsValue.jpgQuality = Integer.valueOf(sharedPrefs.getString("fileoption_jpeg_quality", "NULL"));

			// Debug View
			String autoprocess_value = "\n Auto Process: " + sharedPrefs.getBoolean("fileoption_autoprocess", false);
			String tipsHidden = "\n Tips Hidden:" + sharedPrefs.getBoolean("information_tips", false);
			String jpegQuality = "\n jpegQuality: " + sharedPrefs.getString("fileoption_jpeg_quality", "NULL");
			String resolution_value = "\n Resolution: " + sharedPrefs.getString("fileoption_resolution", "NULL");
			String colorModeValue = "\n Color Mode: " + sharedPrefs.getString("genaral_colormode", "NULL");
			String paperSizeValue = "\n Paper Size: " + sharedPrefs.getString("fileoption_papersize", "NULL");
			Log.d("Setting Value", autoprocess_value + tipsHidden + jpegQuality + resolution_value + colorModeValue
					+ paperSizeValue);
		} catch (Exception e) {
			Log.d("Error", e.toString());
		}
		// Replaces the default exit animation for the finishing activity.
		overridePendingTransition(R.anim.push_left_in, R.anim.slide_outright);
	}

	/**
	 * The home arrow turned on in onCreate arrives here as android.R.id.home and leaves the same
	 * way as the back key. Other items go to the default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
