/*
 * Robolectric tests of ViewDocsActivity as a home tile opens it. Each test stores a group of pages
 * through TestPages, builds home, taps the first tile and builds the viewer from the intent home
 * starts. Auto process and other steps run on the app's own threads, so waitFor alternates short
 * real sleeps with main-looper time until a condition holds. Helpers imitate a user: swipe and
 * drag send raw touch events, frame forces a layout so pre-draw work runs, and brightestShown
 * samples the drawn preview. The tests share the static ViewDocsActivity.listGroupContent and
 * SettingsValue fields, which is why home() resets the settings first.
 */
package com.braletra.scandock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braletra.scandock.AppRater;
import com.braletra.scandock.R;
import com.braletra.scandock.TestPages;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The viewer (jobs 8-12 and 19), opened from a home tile on pages the test stores as a scan does. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private HomeActivity home;

    /** Home with a stored group; the date keeps each test's file names apart. */
    private HomeActivity home(String date, int pages) throws Exception {
        SettingsValue.autoProcess = true; // the settings' defaults (other tests change them)
        SettingsValue.paperSize = "Auto";
        TestPages.storeGroup(RuntimeEnvironment.getApplication(), "Notes", date, pages);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("information_tips", true).commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets home's posted work run, and its background threads run briefly, before the tile is
        // looked up.
        idle();
        return home;
    }

    /** Taps the group's tile on home and gives the viewer intent it starts. */
    private Intent tapTile() {
        // The tile is the first child of the first home page's group list.
        HomeView view = (HomeView) ((JazzyViewPager) home.findViewById(R.id.jazzy_home)).findViewFromObject(0);
        ((android.view.ViewGroup) view.findViewById(R.id.home_group_linear_list)).getChildAt(0)
                .findViewById(R.id.image_group_img).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** Opens the viewer from the tile and waits until auto process has made every Processed file. */
    private ViewDocsActivity open(String date, int pages) throws Exception {
        home(date, pages);
        // The viewer is built from the very intent the tile started, so it gets the extras home
        // chose.
        ViewDocsActivity viewer = Robolectric.buildActivity(ViewDocsActivity.class, tapTile()).setup().get();
        // Every page of group 0 must have its Processed file on disk before the viewer counts as
        // ready.
        waitFor(() -> {
            for (Content c : group()) {
                if (!new File(c.contentProcessPath).exists()) return false;
            }
            return true;
        });
        // Only INVISIBLE counts as done; a progress bar set to GONE would keep this waiting until
        // the round limit.
        waitFor(() -> viewer.findViewById(R.id.progressBarjaa).getVisibility() == View.INVISIBLE);
        return viewer;
    }

    private static List<Content> group() {
        // The viewer's static group list, in which index 0 is the group this test opened.
        return ViewDocsActivity.listGroupContent.get(0);
    }

    private static void idle() throws InterruptedException {
        // The real sleep gives background threads time to post their results. idleFor then moves
        // the looper clock 50 ms, so delayed messages such as timers fire too.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 600 rounds, each at least 20 ms of real time and 50 ms of looper time: about 12
        // s real and 30 s looper before the assert below fails.
        for (int i = 0; i < 600 && !done.call(); i++) {
            idle();
        }
        // Calls done once more, so a condition that never held fails with a plain assertion.
        assertTrue(done.call());
        // An extra idle runs whatever the step that made done true posted next.
        idle();
    }

    /**
     * The screen draws its next frame (the enhancement preview is set in a pre-draw listener).
     * Robolectric never draws the window, so an invalidate alone brings no frame: ask for one.
     */
    private static void frame(ViewDocsActivity viewer) throws Exception {
        viewer.getWindow().getDecorView().requestLayout();
        idle();
        Thread.sleep(300); // the Magic / threshold previews run on a thread
        idle();
    }

    /** The brightest pixel the enhancement preview (GPUImageView) shows. */
    private static int brightestShown(ViewDocsActivity viewer) {
        View preview = viewer.findViewById(R.id.gpuimageview);
        // The bitmap takes the preview's laid-out size, and createBitmap throws if either side is
        // 0, so the preview must have had a frame first.
        Bitmap shot = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shot));
        int max = 0;
        // Only every second pixel in each direction is read, a quarter of them, which is enough to
        // find the paper's shade.
        for (int y = 0; y < shot.getHeight(); y += 2) {
            for (int x = 0; x < shot.getWidth(); x += 2) {
                int c = shot.getPixel(x, y);
                // Brightness is the sum of the three channels: (200,200,200) sums to 600 and beats
                // pure red at 255. A preview with no pixel brighter than black returns 0.
                if (Color.red(c) + Color.green(c) + Color.blue(c) > Color.red(max) + Color.green(max) + Color.blue(max)) max = c;
            }
        }
        return max;
    }

    private static void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Maps the fraction onto the track between the paddings: width 300 with 20 px on each side
        // puts 0.6 at 20 + 0.6 × 260 = 176.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // The press starts at the track's left end, and the moves carry the thumb to x, where the
        // lift leaves it.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static TextView title(ViewDocsActivity viewer) {
        // The title is a TextView in the action bar's custom view, not the bar's own title.
        return (TextView) viewer.getSupportActionBar().getCustomView().findViewById(R.id.textViewActionBarTitle);
    }

    /** A finger drag through the window, from and to fractions of the view's width and height. */
    private static void swipe(ViewDocsActivity viewer, View on, float fromX, float fromY, float toX, float toY) throws Exception {
        int[] at = new int[2];
        // Window coordinates are used because the events go to the activity's dispatchTouchEvent,
        // which routes them from the window down.
        on.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: a press at i = 0, nine moves, and a lift at i = 10. At i = 5
        // a drag from 0.8 to 0.1 of the height sits at 0.45.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = i / 10f;
            viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action,
                    at[0] + on.getWidth() * (fromX + (toX - fromX) * f), at[1] + on.getHeight() * (fromY + (toY - fromY) * f), 0));
        }
        idle();
    }

    @Test
    public void browseWithAutoProcessWarpsEveryPageAndCountsPages() throws Exception {
        // A second group is stored first, so there is a group beside the opened one; the sideways
        // swipe below must reach it as group 1.
        TestPages.storeGroup(RuntimeEnvironment.getApplication(), "Older", "20250731", 1);
        ViewDocsActivity viewer = open("20250801", 2);
        assertEquals("Notes", title(viewer).getText().toString());
        // the page (420 x 580 on a 600 x 800 photo) is cut out and warped
        Bitmap processed = BitmapFactory.decodeFile(group().get(1).contentProcessPath);
        assertTrue(processed.getWidth() < 500 && processed.getHeight() < 700);
        // The re-edit bar is visible once the page is processed.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.layout_reedit).getVisibility());
        GroupListView pages = (GroupListView) ((JazzyViewPager) viewer.findViewById(R.id.jazzy_pager2)).findViewFromObject(0);
        TextView counter = (TextView) viewer.findViewById(R.id.viewdocs_textcount);
        waitFor(() -> counter.getText().length() > 0); // onResume's timer has wired the page listener
        JazzyViewPager groups = (JazzyViewPager) viewer.findViewById(R.id.jazzy_pager2);
        swipe(viewer, pages, 0.5f, 0.8f, 0.5f, 0.1f); // upward: the next page of the group
        // The pager's index is zero-based, while the counter shows it one-based as "2 of 2".
        assertEquals(1, pages.pager.getCurrentItem());
        assertEquals("2 of 2", counter.getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.viewdocs_framecount).getVisibility());
        // An upward swipe moves only within the group: the group pager stays on 0.
        assertEquals(0, groups.getCurrentItem());
        swipe(viewer, pages, 0.9f, 0.5f, 0.1f, 0.5f); // sideways: the next group
        assertEquals(1, groups.getCurrentItem());
        assertEquals("Older", title(viewer).getText().toString());
    }

    @Test
    public void movingFromAProcessedGroupProcessesEveryPageOfTheNext() throws Exception {
        TestPages.storeGroup(RuntimeEnvironment.getApplication(), "Unprocessed", "20250807", 2);
        home("20250808", 2);
        Intent tile = tapTile();
        // The opened group is marked processed after the tile is tapped but before the viewer is
        // built, so the viewer opens on pages already processed.
        TestPages.markProcessed(home, group().get(0).contentGroupId);
        ViewDocsActivity viewer = Robolectric.buildActivity(ViewDocsActivity.class, tile).setup().get();
        TextView counter = (TextView) viewer.findViewById(R.id.viewdocs_textcount);
        waitFor(() -> counter.getText().length() > 0);
        // A sideways swipe over the group pager's first page moves to the second group.
        swipe(viewer, ((JazzyViewPager) viewer.findViewById(R.id.jazzy_pager2)).findViewFromObject(0), 0.9f, 0.5f, 0.1f, 0.5f);
        assertEquals("Unprocessed", title(viewer).getText().toString());
        // The next group's pages must all get Processed files, and the re-edit bar must show,
        // before the test passes.
        waitFor(() -> {
            for (Content c : ViewDocsActivity.listGroupContent.get(1)) {
                if (!new File(c.contentProcessPath).exists()) return false;
            }
            return viewer.findViewById(R.id.layout_reedit).getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void renameStoresTheNameForEveryPage() throws Exception {
        ViewDocsActivity viewer = open("20250802", 2);
        // Tapping the title opens the name editor.
        title(viewer).performClick();
        idle();
        // The field is looked up from the window's decor view.
        EditText name = (EditText) viewer.getWindow().getDecorView().findViewById(R.id.editText_Name);
        name.setText("Bills 2025");
        // The keyboard's Done action is what applies the name; setText alone changes nothing
        // stored.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Bills 2025", title(viewer).getText().toString());
        DBAdapter db = new DBAdapter(viewer);
        db.open();
        // Rows are read back from the database by group id as text, so the check covers the stored
        // name, not just the title.
        List<Content> rows = db.queryContentsFromGroupId(String.valueOf(group().get(0).contentGroupId));
        db.close();
        assertEquals(2, rows.size());
        for (Content row : rows) assertEquals("Bills 2025", row.contentGroupName);
    }

    @Test
    public void deleteCurrentPageRemovesItsFilesAndRow() throws Exception {
        ViewDocsActivity viewer = open("20250803", 2);
        Content first = group().get(0);
        ArrayList<View> delete = new ArrayList<View>();
        // The Delete button is found by its text inside the re-edit bar.
        viewer.findViewById(R.id.layout_reedit).findViewsWithText(delete, "Delete", View.FIND_VIEWS_WITH_TEXT);
        delete.get(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Current Page"
        // Deleting runs off the main thread; the group list shrinking to one page marks it done.
        waitFor(() -> group().size() == 1);
        // All four files of the deleted page, the original, view, thumbnail and Processed image,
        // must be gone.
        for (String path : new String[] {first.contentPath, first.contentViewPath, first.contentThumbnailPath, first.contentProcessPath}) {
            assertFalse(path, new File(path).exists());
        }
        DBAdapter db = new DBAdapter(viewer);
        db.open();
        // One row is left in the database for the group, matching the one page left in the list.
        assertEquals(1, db.queryContentsFromGroupId(String.valueOf(first.contentGroupId)).size());
        db.close();
    }

    @Test
    public void rotateTurnsTheViewAndProcessedFiles() throws Exception {
        ViewDocsActivity viewer = open("20250804", 1);
        final Content page = group().get(0);
        // Both images are decoded before the tap, so their sides can be compared after the turn.
        final Bitmap view = BitmapFactory.decodeFile(page.contentViewPath);
        final Bitmap processed = BitmapFactory.decodeFile(page.contentProcessPath);
        ArrayList<View> rotate = new ArrayList<View>();
        viewer.findViewById(R.id.layout_reedit).findViewsWithText(rotate, "Rotate", View.FIND_VIEWS_WITH_TEXT);
        rotate.get(0).performClick();
        // the Processed file is turned last
        waitFor(() -> {
            Bitmap now = BitmapFactory.decodeFile(page.contentProcessPath);
            // The file can be missing or part-written while it is being turned, which is why a
            // null decode counts as not yet done.
            return now != null && now.getWidth() == processed.getHeight();
        });
        assertEquals(processed.getWidth(), BitmapFactory.decodeFile(page.contentProcessPath).getHeight());
        Bitmap after = BitmapFactory.decodeFile(page.contentViewPath);
        // Width and height trading places shows a quarter turn, either way.
        assertEquals(view.getWidth(), after.getHeight());
        assertEquals(view.getHeight(), after.getWidth());
    }

    @Test
    public void grayEnhancementPreviewsAndIsSaved() throws Exception {
        ViewDocsActivity viewer = open("20250805", 1);
        // Opens the enhancement screen, and frame then draws it so its preview is set.
        viewer.findViewById(R.id.imageButton_enhance).performClick();
        frame(viewer);
        RadioGroup modes = (RadioGroup) viewer.findViewById(R.id.buttongroup2);
        assertEquals(R.id.option3, modes.getCheckedRadioButtonId()); // stored mode: Magic
        viewer.findViewById(R.id.option2).performClick(); // True colour, but the page has no IQ chart
        frame(viewer);
        // The refused True colour choice shows this toast and the selection stays on Magic.
        assertEquals("Image IQ not Found", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.option3, modes.getCheckedRadioButtonId());
        viewer.findViewById(R.id.option4).performClick();
        frame(viewer);
        int paper = brightestShown(viewer);
        // The paper shows as an even grey (equal channels) below 250, not as white.
        assertTrue(Color.red(paper) == Color.green(paper) && Color.green(paper) == Color.blue(paper) && Color.red(paper) < 250);
        drag((SeekBar) viewer.findViewById(R.id.seekBarBrightness), 0.6f);
        frame(viewer);
        // Dragging brightness to 0.6 makes the brightest shown pixel lighter than the paper was.
        assertTrue(Color.red(brightestShown(viewer)) > Color.red(paper));
        // The bar is moved again before saving; only the greyness of the saved file is checked,
        // not its brightness.
        drag((SeekBar) viewer.findViewById(R.id.seekBarBrightness), 0.3f);
        ArrayList<View> save = new ArrayList<View>();
        viewer.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); // the action mode's icon
        save.get(0).performClick();
        // Saving shows a dialog that closes when the work is done; this expects that dialog to be
        // the newest one.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Content page = group().get(0);
        Bitmap processed = BitmapFactory.decodeFile(page.contentProcessPath);
        int c = processed.getPixel(processed.getWidth() / 2, processed.getHeight() / 2);
        // JPEG can shift channels a little, so a gap under 3 between them still counts as grey.
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.green(c)) < 3 && Math.abs(Color.green(c) - Color.blue(c)) < 3);
        DBAdapter db = new DBAdapter(viewer);
        db.open();
        // The page's stored enhancement code for this choice is 2.
        assertEquals(2, db.queryEnhancement(page.contentId));
        db.close();
    }

    /** The shown "Rate Scandock" dialog, or null. */
    private static AlertDialog rateDialog() {
        // Goes through every shown dialog rather than the newest, so another dialog shown
        // afterwards cannot hide the prompt.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null", which simply fails to match.
            if (d instanceof AlertDialog && "Rate Scandock".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void ratingPromptOnTheSeventhLaunchTenDaysAfterTheFirst() throws Exception {
        home("20250806", 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        ViewDocsActivity viewer = null;
        for (int launch = 1; launch <= 7; launch++) {
            if (launch == 7) { // ten days have passed since the first launch
                // Moves the stored first-launch time back 10 days, 864,000,000 ms. A missing value
                // is read as 0 and becomes negative.
                prefs.edit().putLong("date_firstlaunch", prefs.getLong("date_firstlaunch", 0) - Duration.ofDays(10).toMillis()).commit();
            }
            // Each build goes only through create and start, and each counts as one launch of the
            // viewer.
            viewer = Robolectric.buildActivity(ViewDocsActivity.class, tapTile()).create().start().get();
            idle();
            // For launches one to six, at least one of the two rules (seven launches, ten days) is
            // not yet met, so no prompt may show.
            if (launch < 7) assertNull(rateDialog());
        }
        AlertDialog rate = rateDialog();
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "OK,I'll rate it now."
        idle();
        Intent market = shadowOf(viewer).getNextStartedActivity();
        assertEquals("market://details?id=com.braletra.scandock", market.getDataString());
        // Once the user agrees to rate, the prompt is marked never to show again.
        assertTrue(prefs.getBoolean("dontshowagain", false));

        // On a device with no app for the store link the same tap says so, and the viewer runs on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The dialog is shown directly, since dontshowagain now keeps the viewer from showing it.
        AppRater.showRateDialog(viewer, prefs.edit());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("No app store found", ShadowToast.getTextOfLatestToast());
    }
}
