package com.braletra.scandock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braletra.scandock.R;
import com.braletra.scandock.TestPages;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.drawing.DrawForCrop;
import com.braletra.scandock.drawing.DrawRec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Single scan, multi scan and "New scan", with the camera stand-in handing over a drawn photo. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Holds the drawn photos; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void defaultColourModeAndViewerWithoutAutoProcess() {
        // Static settings carry over between tests in the same JVM, so each test starts from these
        // values.
        SettingsValue.colorMode = "True Color";
        SettingsValue.autoProcess = false;
    }

    @After
    public void autoProcessBackOn() {
        SettingsValue.autoProcess = true;
    }

    private static void idle() {
        // Runs the main-thread messages due at the current clock; delayed ones wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera as the home page's Single or Multi button opens it, the camera holding a photo of these pages. */
    private ScanActivity startScan(int modeButton, Rect... pages) throws Exception {
        File photo = TestPages.writeJpeg(TestPages.drawPhoto(600, 800, pages), folder.newFile());
        System.setProperty("scandock.camera.jpeg", photo.getPath());
        // Marks the tips screen as seen, as leaving InformationActivity does, so the home page
        // fills its list at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("information_tips", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((JazzyViewPager) home.findViewById(R.id.jazzy_home)).findViewFromObject(0).findViewById(modeButton).performClick();
        // The click only records the intent; the test builds ScanActivity from it itself.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        return scan;
    }

    /** Lets background threads and the main looper run until done, for at most 30 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 30 s deadline, checked before each sleep.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Lets handler messages posted by the background threads run on the main looper.
            idle();
        }
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null result is
        // kept in the one-element array.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static List<List<Content>> groups(Activity activity) {
        DBAdapter db = new DBAdapter(activity);
        db.open();
        // One inner list per stored group, holding that group's pages.
        List<List<Content>> groups = db.queryAllGroup();
        db.close();
        return groups;
    }

    private static ViewDocsActivity openViewer(Intent viewer) {
        assertEquals(ViewDocsActivity.class.getName(), viewer.getComponent().getClassName());
        ViewDocsActivity docs = Robolectric.buildActivity(ViewDocsActivity.class, viewer).setup().get();
        idle();
        return docs;
    }

    private static String title(ViewDocsActivity docs) {
        // The title lives in the action bar's custom view, not in the plain title.
        return ((TextView) docs.getSupportActionBar().getCustomView().findViewById(R.id.textViewActionBarTitle)).getText().toString();
    }

    @Test
    public void twoSingleShotsMakeOneGroupAndOkOpensTheViewerOnIt() throws Exception {
        ScanActivity scan = startScan(R.id.singleMode, new Rect(90, 120, 510, 700));
        View screen = scan.getWindow().getDecorView();
        Button ok = (Button) scan.findViewById(R.id.buttonOK);
        // OK stays hidden until a shot is taken.
        assertEquals(View.INVISIBLE, ok.getVisibility());
        // the shots and OK come before the save queue's thread has taken the first save
        Object tasks = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "queue"), "tasks");
        // TaskQueue's worker takes each task inside synchronized(tasks), so holding this monitor
        // keeps both saves queued; addTask on this same thread just re-enters the monitor.
        synchronized (tasks) {
            HomeTest.click(screen, "Scan");
            idle();
            HomeTest.click(screen, "Scan");
            idle();
            assertEquals(View.VISIBLE, ok.getVisibility());
            // The button counts the shots taken, here 2.
            assertEquals("2 OK", ok.getText().toString());
            ok.performClick();
        }
        // The saves run once the monitor is released; nextStarted waits for the viewer's intent.
        ViewDocsActivity docs = openViewer(nextStarted(scan));
        List<List<Content>> groups = groups(scan);
        assertEquals(1, groups.size());
        assertEquals(2, groups.get(0).size());
        for (Content page : groups.get(0)) {
            assertTrue(new File(page.contentPath).exists() && new File(page.contentViewPath).exists()
                    && new File(page.contentThumbnailPath).exists());
            // no IQ chart on the photo: magic colour
            assertFalse(page.contentHasImageIq);
            assertEquals(7, page.contentEnhancement);
        }
        // The viewer's static group list holds the new group's two pages first.
        assertEquals(2, ViewDocsActivity.listGroupContent.get(0).size());
        assertEquals(groups.get(0).get(0).contentGroupName, title(docs));
    }

    @Test
    public void zoomBarGridAndTapToFocus() throws Exception {
        ScanActivity scan = startScan(R.id.singleMode, new Rect(90, 120, 510, 700));
        ((SeekBar) scan.findViewById(R.id.mSeekZoom)).setProgress(3);
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(scan).getString("prefZoomScale", ""));
        assertEquals(3, Camera.open().getParameters().getZoom());

        View grid = scan.findViewById(R.id.scan_grid);
        // The Grid button toggles the grid overlay; two clicks bring it back to hidden.
        HomeTest.click(scan.getWindow().getDecorView(), "Grid");
        assertEquals(View.VISIBLE, grid.getVisibility());
        HomeTest.click(scan.getWindow().getDecorView(), "Grid");
        assertEquals(View.INVISIBLE, grid.getVisibility());

        // a tap on a point of the preview, in window coordinates
        View preview = scan.findViewById(R.id.camera_preview);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        // A point 30% across and 40% down the preview.
        float x = at[0] + preview.getWidth() * 0.3f, y = at[1] + preview.getHeight() * 0.4f;
        long t = SystemClock.uptimeMillis();
        scan.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        scan.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the paused clock so the delayed focus callback runs and hides the ring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View ring = scan.findViewById(R.id.scan_image_focus);
        assertEquals(View.INVISIBLE, ring.getVisibility()); // focused
        int[] ringAt = new int[2];
        ring.getLocationInWindow(ringAt);
        // The ring is centred on the tap, within 1 px.
        assertEquals(x, ringAt[0] + ring.getWidth() / 2f, 1);
        assertEquals(y, ringAt[1] + ring.getHeight() / 2f, 1);
        // the camera's area is turned a quarter: its x runs down the preview, its y right to left
        List<Camera.Area> areas = Camera.open().getParameters().getFocusAreas();
        assertEquals(1, areas.size());
        // The area uses camera coordinates from -1000 to 1000; 40% down the preview gives centerX
        // = 0.4 * 2000 - 1000 = -200, and 30% across gives centerY = 1000 - 0.3 * 2000 = 400.
        assertEquals(y - at[1], (areas.get(0).rect.centerX() + 1000) * preview.getHeight() / 2000f, 1);
        assertEquals(x - at[0], (1000 - areas.get(0).rect.centerY()) * preview.getWidth() / 2000f, 1);

        // A second scan built from the same intent reads the zoom back from preferences.
        ScanActivity next = Robolectric.buildActivity(ScanActivity.class, scan.getIntent()).setup().get();
        assertEquals(3, ((SeekBar) next.findViewById(R.id.mSeekZoom)).getProgress());
    }

    private EditMultiDocActivity shootTwoPages() throws Exception {
        // Two pages, 240 x 330 and 240 x 400, side by side on the dark background.
        ScanActivity scan = startScan(R.id.multidocMode, new Rect(40, 140, 280, 470), new Rect(320, 300, 560, 700));
        HomeTest.click(scan.getWindow().getDecorView(), "Scan");
        EditMultiDocActivity multi = Robolectric.buildActivity(EditMultiDocActivity.class, nextStarted(scan)).setup().get();
        // the search runs on a thread, adds the frames through handlers, then closes "Loading..."
        waitFor(() -> frames(multi) > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return multi;
    }

    /** The frames shown on the photo: the outlines and the crop frame when it is not hidden. */
    private static int frames(EditMultiDocActivity multi) {
        FrameLayout layout = (FrameLayout) multi.findViewById(R.id.layout_multi);
        int count = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Every outline counts; the crop frame counts only while it is shown.
            if (child instanceof DrawRec || (child instanceof DrawForCrop && !((DrawForCrop) child).hiddenView)) {
                count++;
            }
        }
        return count;
    }

    private static DrawForCrop cropFrame(EditMultiDocActivity multi) {
        FrameLayout layout = (FrameLayout) multi.findViewById(R.id.layout_multi);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof DrawForCrop) {
                return (DrawForCrop) layout.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void multiShotOfTwoPagesSavesTwoCroppedPagesAndNewScanReturnsToMulti() throws Exception {
        EditMultiDocActivity multi = shootTwoPages();
        // One frame per drawn page.
        assertEquals(2, frames(multi));

        // drag the selected frame's top-left corner 10 px right and down
        DrawForCrop crop = cropFrame(multi);
        float x = crop.cropRectangle.topLeft.x, y = crop.cropRectangle.topLeft.y;
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 5; k++) {
            // Five moves of 2 px each reach the 10 px offset where the UP event ends.
            crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x + 2 * k, y + 2 * k, 0));
        }
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + 10, y + 10, 0));
        idle();
        assertEquals(x + 10, crop.cropRectangle.topLeft.x, 0.01);
        // Its string form is what gets stored as the page's crop position.
        String dragged = crop.cropRectangle.toString();

        multi.findViewById(R.id.processBtn).performClick();
        ViewDocsActivity docs = openViewer(nextStarted(multi));
        List<List<Content>> groups = groups(multi);
        assertEquals(1, groups.size());
        assertEquals(2, groups.get(0).size());
        // The frame selected after the search belongs to the group's second page.
        assertEquals(dragged, groups.get(0).get(1).contentCropPosition);
        for (Content page : groups.get(0)) {
            Bitmap processed = BitmapFactory.decodeFile(page.contentProcessPath);
            // a page of 240 x 330 to 400 px cut out of the 600 x 800 photo
            assertTrue(processed.getWidth() > 200 && processed.getWidth() < 260);
            assertTrue(processed.getHeight() > 300 && processed.getHeight() < 420);
            assertTrue(new File(page.contentViewPath).exists() && new File(page.contentThumbnailPath).exists());
            assertEquals(7, page.contentEnhancement);
        }
        assertEquals(groups.get(0).get(0).contentGroupName, title(docs));

        // Back to scan reopens the camera in the mode the group was shot in.
        docs.backToScanTouch();
        Intent scan = shadowOf(docs).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("Multi", scan.getStringExtra("ModeScan"));
    }

    @Test
    public void removeAddReCropChangeTheFramesAndCancelGoesHome() throws Exception {
        EditMultiDocActivity multi = shootTwoPages();
        View screen = multi.getWindow().getDecorView();
        HomeTest.click(screen, "Remove");
        // Remove drops the selected frame and leaves the other one.
        assertEquals(1, frames(multi));
        HomeTest.click(screen, "Add");
        assertEquals(2, frames(multi));
        // the added frame covers the whole photo
        assertEquals(multi.findViewById(R.id.imageView_Multi).getWidth(), cropFrame(multi).cropRectangle.topRight.x, 0.01);
        HomeTest.click(screen, "Re-crop");
        // The first Re-crop hides every frame; the second shows both again.
        assertEquals(0, frames(multi));
        HomeTest.click(screen, "Re-crop");
        assertEquals(2, frames(multi));

        multi.getActionBar().getCustomView().findViewById(R.id.btn_cancel).performClick();
        Intent home = shadowOf(multi).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Cancel goes home with CLEAR_TOP, so the scan screens above HomeActivity are closed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
