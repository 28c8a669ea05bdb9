/*
 * Robolectric tests that drive HomeActivity through its two-page pager. Each test first commits
 * the "information_tips" flag through start, which then builds the activity and idles the main
 * looper. The test then reads views or the next intent that the shadow recorded. The tests cover
 * the pages and the folders made on start, the first-run tips screen and the flag it stores, a
 * stored group shown as a tile that opens the viewer, and where each home button leads. ImportTest
 * reuses click.
 */
package com.braletra.scandock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.braletra.scandock.R;
import com.braletra.scandock.TestPages;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.ScandockPublic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The flag is committed synchronously before the activity is built, so setup already sees it.
     * False makes home start InformationActivity, which firstRunOpensTips relies on.
     */
    private HomeActivity start(boolean tipsSeen) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("information_tips", tipsSeen).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs whatever setup posted to the main looper, so pages and tiles are filled before the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void startShowsHomeAndLibraryPagesAndMakesFolders() {
        HomeActivity home = start(true);
        JazzyViewPager pager = (JazzyViewPager) home.findViewById(R.id.jazzy_home);
        // Index 0 is the home page and index 1 the library page. The home buttons test relies on
        // this order when it expects item 1 after "Library".
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(pager.findViewFromObject(0) instanceof HomeView);
        assertTrue(pager.findViewFromObject(1) instanceof LibraryView);
        assertTrue(new File(ScandockPublic.imageThumbnailPath).isDirectory());
        assertTrue(new File(ScandockPublic.pdfPath).isDirectory());
    }

    @Test
    public void firstRunOpensTipsAndLeavingThemStoresTheFlag() {
        HomeActivity home = start(false);
        // getNextStartedActivity removes the recorded intent, so each start is read once.
        Intent tips = shadowOf(home).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), tips.getComponent().getClassName());
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, tips).setup().get();
        info.onBackPressed();
        // The default of false means this passes only if pressing back stored true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(info).getBoolean("information_tips", false));
    }

    @Test
    public void storedGroupIsATileThatOpensTheViewer() throws Exception {
        // The group is named "0007", dated with a yyyyMMdd string and has 2 pages. It is stored
        // before start so home lists it during setup.
        TestPages.storeGroup(RuntimeEnvironment.getApplication(), "0007", "20261201", 2);
        HomeActivity home = start(true);
        LinearLayout list = ((HomeView) ((JazzyViewPager) home.findViewById(R.id.jazzy_home)).findViewFromObject(0))
                .findViewById(R.id.home_group_linear_list);
        assertEquals(1, list.getChildCount());
        ImageGroup tile = (ImageGroup) list.getChildAt(0);
        // tvCount shows the group's page count and tvImageName its name.
        assertEquals("2", tile.tvCount.getText().toString());
        assertEquals("0007", tile.tvImageName.getText().toString());
        tile.findViewById(R.id.image_group_img).performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewDocsActivity.class.getName(), viewer.getComponent().getClassName());
        // "current-group" is the group's index in the static ViewDocsActivity.listGroupContent, so
        // the test reads the group's pages straight from that list.
        assertEquals(0, viewer.getIntExtra("current-group", -1));
        assertEquals(2, ViewDocsActivity.listGroupContent.get(0).size());
    }

    /**
     * Clicks the first view under root that findViewsWithText reports for text. If none matches,
     * found.get(0) throws and the test fails.
     */
    static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        HomeActivity home = start(true);
        HomeView view = (HomeView) ((JazzyViewPager) home.findViewById(R.id.jazzy_home)).findViewFromObject(0);
        // expected and modes are parallel: clicking modes[i] must start ScanActivity with
        // "ModeScan" set to expected[i].
        String[] expected = {"Single", "Multi"};
        int[] modes = {R.id.singleMode, R.id.multidocMode};
        for (int i = 0; i < modes.length; i++) {
            view.findViewById(modes[i]).performClick();
            // The intent is taken inside the loop, so each pass reads the start caused by its own
            // click.
            Intent scan = shadowOf(home).getNextStartedActivity();
            assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
            assertEquals(expected[i], scan.getStringExtra("ModeScan"));
        }
        String[][] buttons = {{"Settings", SettingsActivity.class.getName()}, {"Import", ImportActivity.class.getName()}};
        for (String[] button : buttons) {
            click(view, button[0]);
            assertEquals(button[1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Library starts no activity. It turns the pager to item 1.
        click(view, "Library");
        assertEquals(1, ((JazzyViewPager) home.findViewById(R.id.jazzy_home)).getCurrentItem());
    }
}
