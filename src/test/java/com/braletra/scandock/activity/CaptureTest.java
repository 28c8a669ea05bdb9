package com.braletra.scandock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.braletra.scandock.R;
import com.braletra.scandock.TestPages;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.ScandockPublic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ScanActivity startScan(int modeButton) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("information_tips", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        HomeView view = (HomeView) ((JazzyViewPager) home.findViewById(R.id.jazzy_home)).findViewFromObject(0);
        view.findViewById(modeButton).performClick();
        Intent scan = shadowOf(home).getNextStartedActivity();
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void singleShots() throws Exception {
        File photo = TestPages.writeJpeg(TestPages.drawPhoto(600, 800, new Rect(90, 120, 510, 700)), folder.newFile("photo.jpg"));
        System.setProperty("scandock.camera.jpeg", photo.getPath());
        ScanActivity scan = startScan(R.id.singleMode);
        scan.scanTouch(null);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(3000);
        System.out.println("ORIG " + java.util.Arrays.toString(new File(ScandockPublic.imageOriginalPath).list()));
        System.out.println("VIEW " + java.util.Arrays.toString(new File(ScandockPublic.imageViewPath).list()));
    }
}
