package com.braletra.scandock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.braletra.scandock.R;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.SettingsValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens settings as a user does: home page, settings button. */
    private SettingsActivity openSettings() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("information_tips", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        HomeView view = (HomeView) ((JazzyViewPager) home.findViewById(R.id.jazzy_home)).findViewFromObject(0);
        HomeTest.click(view, "Settings");
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static void pick(ListPreference pref, String value) {
        if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
            pref.setValue(value);
        }
    }

    @Test
    public void changedColourModeIsCopiedOnBack() {
        SettingsActivity settings = openSettings();
        ListPreference colour = (ListPreference) settings.findPreference("genaral_colormode");
        assertEquals("True Color", colour.getSummary().toString());
        pick(colour, "Grayscale Color");
        assertEquals("Grayscale Color", colour.getSummary().toString());
        ListPreference quality = (ListPreference) settings.findPreference("fileoption_jpeg_quality");
        pick(quality, "70");
        assertEquals("70 percent", quality.getSummary().toString());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals("Grayscale Color", SettingsValue.colorMode);
        assertEquals(2, SettingsValue.getColorMode());
        assertEquals(70, SettingsValue.jpgQuality);
    }
}
