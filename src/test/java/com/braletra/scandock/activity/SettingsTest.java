/*
 * Robolectric tests of the settings screen as the home page's settings button opens it. startHome
 * builds the home activity and takes its first pager page. settingsIntent catches the intent that
 * home starts, and open builds a SettingsActivity from it. tap and choose click preference rows
 * and list dialog entries, then run the main looper so the results land before the asserts. The
 * tests check the resolution entries made from stored camera sizes, the summaries each choice
 * shows, the copy into the static SettingsValue fields on leaving, and the screen or intent each
 * item starts.
 */
package com.braletra.scandock.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.braletra.scandock.R;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.SettingsValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private HomeActivity home;

    private HomeView startHome() {
        // Committed before the activity is built, so HomeActivity starts with this preference
        // already true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("information_tips", true).commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the tasks setup posted, so the pager has built its pages before findViewFromObject
        // looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return (HomeView) ((JazzyViewPager) home.findViewById(R.id.jazzy_home)).findViewFromObject(0);
    }

    /** Settings as the home page's settings button starts it. */
    private Intent settingsIntent(HomeView view) {
        HomeTest.click(view, "Settings");
        // getNextStartedActivity removes the intent it returns, so each settings tap must be read
        // once.
        return shadowOf(home).getNextStartedActivity();
    }

    private static SettingsActivity open(Intent intent) {
        // setup drives create, start, postCreate and resume, so the preference screen is filled
        // when this returns.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the settings row that holds the preference with this key. */
    private static void tap(SettingsActivity settings, String key) {
        Preference pref = settings.findPreference(key);
        // The rows come from the root adapter, and a row's index is searched for rather than taken
        // from the preference's order on the screen.
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Compares by identity: the adapter holds the very Preference objects that
            // findPreference returns.
            if (rows.getItem(i) == pref) {
                // A click on the list's row goes through the screen's item listener, as a finger
                // tap would, rather than calling the preference directly.
                settings.getListView().performItemClick(null, i, rows.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown key makes findPreference return null, which matches no row, so a misspelt key
        // fails here instead of passing silently.
        throw new AssertionError("no row " + key);
    }

    /** Taps a list setting, then the label at this place in its dialog. */
    private static void choose(SettingsActivity settings, String key, int label) {
        tap(settings, key);
        // Only the newest shown dialog is taken, which is the list dialog the tap above just
        // opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // label serves as both position and id: for example 2 clicks the third entry.
        dialog.getListView().performItemClick(null, label, label);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowCameraSizesAndBackCopiesTheValues() {
        HomeView view = startHome();
        // The camera is opened once (single scan), which stores its 4:3 sizes.
        view.findViewById(R.id.singleMode).performClick();
        // The scan activity is taken through pause and stop, so that the sizes its camera opening
        // stored stay in place for the settings screen.
        Robolectric.buildActivity(ScanActivity.class, shadowOf(home).getNextStartedActivity()).setup().pause().stop();
        SettingsActivity settings = open(settingsIntent(view));

        ListPreference resolution = (ListPreference) settings.findPreference("fileoption_resolution");
        assertArrayEquals(new CharSequence[] {"8M(3264x2448)", "5M(2592x1944)", "3M(2048x1536)"}, resolution.getEntries());
        // The third resolution entry shows the summary "Small", not its entry text, so summaries
        // are separate words from the size labels.
        choose(settings, "fileoption_resolution", 2);
        assertEquals("Small", resolution.getSummary().toString());
        choose(settings, "genaral_colormode", 2);
        assertEquals("Grayscale Color", settings.findPreference("genaral_colormode").getSummary().toString());
        choose(settings, "fileoption_papersize", 1);
        assertEquals("A4", settings.findPreference("fileoption_papersize").getSummary().toString());
        choose(settings, "fileoption_jpeg_quality", 3);
        assertEquals("70 percent", settings.findPreference("fileoption_jpeg_quality").getSummary().toString());
        tap(settings, "fileoption_autoprocess");
        // The row view is built with getView and its summary text is read, which checks what the
        // screen shows rather than the preference's own summary field.
        View row = settings.findPreference("fileoption_autoprocess").getView(null, settings.getListView());
        assertEquals("Off", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());

        // The action bar's home item both finishes the screen and, as the asserts below show,
        // copies each chosen value into SettingsValue.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        assertEquals("Grayscale Color", SettingsValue.colorMode);
        // getColorMode turns the stored colour-mode text into a number: "Grayscale Color" gives 2.
        assertEquals(2, SettingsValue.getColorMode());
        assertEquals("Small", SettingsValue.resolution);
        assertEquals("A4", SettingsValue.paperSize);
        // The entry "70 percent" reaches SettingsValue as the int 70.
        assertEquals(70, SettingsValue.jpgQuality);
        assertFalse(SettingsValue.autoProcess);
    }

    @Test
    public void aCameraWithFourSizesOffersTheThreeTheScanTakes() {
        // A camera instance is needed only because Camera.Size is an inner class and each size is
        // created through it.
        Camera camera = Camera.open();
        // The sizes are put straight into the static list that a scan would fill, so this test
        // needs no scan.
        SettingsValue.list43Size = new ArrayList<Camera.Size>(Arrays.asList(camera.new Size(3264, 2448),
                camera.new Size(2592, 1944), camera.new Size(2560, 1920), camera.new Size(2048, 1536)));
        camera.release();
        try {
            SettingsActivity settings = open(settingsIntent(startHome()));
            ListPreference resolution = (ListPreference) settings.findPreference("fileoption_resolution");
            // Of the four sizes only the first three in list order are offered, and the last,
            // 2048x1536, is left out.
            assertArrayEquals(new CharSequence[] {"8M(3264x2448)", "5M(2592x1944)", "5M(2560x1920)"}, resolution.getEntries());
            choose(settings, "fileoption_resolution", 2);
            // Position 2 still stores "Small", so values follow position and not the size shown.
            assertEquals("Small", resolution.getValue());
        } finally {
            // Resets the static list in finally, so other tests never see these four sizes, even
            // when an assert above fails.
            SettingsValue.list43Size = null;
        }
    }

    @Test
    public void settingsItemsStartTheirScreens() {
        // One intent is reused, and each item is tapped on a freshly opened activity, so an
        // earlier tap's started screen or dialog cannot affect the next.
        Intent intent = settingsIntent(startHome());

        SettingsActivity settings = open(intent);
        tap(settings, "information_tips");
        assertEquals(InformationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings = open(intent);
        tap(settings, "send_feedback");
        // Feedback is sent through a chooser, so the mail intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Send Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        settings = open(intent);
        tap(settings, "request_support");
        Intent support = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // Support opens a web page through ACTION_VIEW with a fixed address.
        assertEquals("http://support.vendor.example", support.getDataString());

        settings = open(intent);
        tap(settings, "tell_friend");
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tell a Friend", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Scandock", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        settings = open(intent);
        tap(settings, "rating");
        // Rating opens the store's details link for this app's package.
        assertEquals("market://details?id=com.braletra.scandock", shadowOf(settings).getNextStartedActivity().getDataString());

        settings = open(intent);
        tap(settings, "what_news");
        // What's new is a dialog, not an activity, so it is read from the dialog shadow.
        Dialog news = ShadowDialog.getLatestDialog();
        assertTrue(news.isShowing());
        // The WebView was given HTML data (getLastLoadData), not a URL, and that data is checked
        // for its heading.
        String page = shadowOf((WebView) news.findViewById(R.id.whatnews_webView)).getLastLoadData().data;
        assertTrue(page.contains("What's new"));
        news.findViewById(R.id.dismiss).performClick();
        assertFalse(news.isShowing());

        assertEquals("5.5.1", settings.findPreference("version").getSummary().toString());
    }

    @Test
    public void databaseCheckOpensTheDatabase() {
        // Building the check activity alone is enough to create scandock.db in the app's database
        // folder.
        SqlitetestActivity check = Robolectric.buildActivity(SqlitetestActivity.class).setup().get();
        assertTrue(check.getDatabasePath("scandock.db").exists());
    }
}
