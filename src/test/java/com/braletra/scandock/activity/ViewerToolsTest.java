/*
 * Robolectric tests of the viewer's tools: re-crop with a paper size, PDF save and send, JPG share
 * and save, and page reordering. Unlike ViewerTest, openViewer builds the viewer from the database
 * itself: it reads the home groups into the static listGroupContent, sets the viewer state flag,
 * and asks for group 0 with auto process turned off. Child screens are opened with the lifecycle
 * Android uses: pause the viewer, set up the child, stop the viewer. backTo reverses that, so the
 * viewer's restart and resume handling runs as it would on a device. The static helpers are
 * package visible; waitUntil polls while the app's own threads work.
 */
package com.braletra.scandock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.braletra.scandock.R;
import com.braletra.scandock.TestPages;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.drawing.DrawForCrop;
import com.braletra.scandock.host.GalleryProvider;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ViewerToolsTest {

    static void idle() {
        // Runs the main looper's tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the app's background threads work, until done holds. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds of 50 ms, so a condition gets about 30 s before the assert fails.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private final Context app = RuntimeEnvironment.getApplication();

    private static List<List<Content>> homeGroups(Context context) {
        // The database is opened only for this query and closed again, so tests read what the app
        // has committed.
        DBAdapter db = new DBAdapter(context);
        db.open();
        List<List<Content>> groups = db.queryAllHomeContent();
        db.close();
        return groups;
    }

    /** Opens the viewer on the newest group as a home tile does, and waits till it shows "1 of N" (or its one page). */
    private ActivityController<ViewDocsActivity> openViewer() throws InterruptedException {
        // Auto process off means opening the viewer makes no Processed files, so each test
        // controls which pages have one.
        SettingsValue.autoProcess = false;
        // The viewer reads its groups from this static list, so it is filled here as home would
        // fill it.
        ViewDocsActivity.listGroupContent = homeGroups(app);
        ScandockPublic.stateViewdoc = true;
        // current-group 0 opens the first group from queryAllHomeContent.
        Intent intent = new Intent(app, ViewDocsActivity.class).putExtra("current-group", 0);
        ActivityController<ViewDocsActivity> viewer = Robolectric.buildActivity(ViewDocsActivity.class, intent).setup();
        TextView count = (TextView) viewer.get().findViewById(R.id.viewdocs_textcount);
        int pages = ViewDocsActivity.listGroupContent.get(0).size();
        if (pages == 1) { // no counter: give onResume's timer (200 ms) time to take the page's view
            JazzyViewPager groups = (JazzyViewPager) viewer.get().findViewById(R.id.jazzy_pager2);
            waitUntil(() -> groups.findViewFromObject(0) != null);
            Thread.sleep(500);
        } else {
            // For two or more pages, "1 of N" means the timer has run and the first page is shown.
            waitUntil(() -> count.getText().toString().equals("1 of " + pages));
        }
        return viewer;
    }

    /** Stores a group whose pages have been processed (auto-process writes the Processed file). */
    private void storeProcessedGroup(String date, int pages) throws Exception {
        // The value storeGroup returns is passed on to markProcessed, so only the group just
        // stored is marked.
        TestPages.markProcessed(app, TestPages.storeGroup(app, "Doc", date, pages));
    }

    /** Taps an item of the viewer's "More Options" menu: the window's menu, filled by the activity. */
    static void tapMenu(Activity activity, String title) {
        // A real MenuBuilder is filled by the activity's own onCreateOptionsMenu, so titles come
        // from the app. Item 0 must carry the submenu holding the other items.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SubMenu more = menu.getItem(0).getSubMenu();
        for (int i = 0; i < more.size(); i++) {
            MenuItem item = more.getItem(i);
            // Titles must match exactly; only the submenu's items are searched.
            if (item.getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static AlertDialog dialogWithItem(String start) throws InterruptedException {
        // All four checks are needed: a dialog can be the newest yet not showing, or have no list.
        // Matching on the first item's start tells successive dialogs apart, for example "Share
        // All" and then "Small".
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString().startsWith(start));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent in place, so the following get can take it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void touch(View root, int action, float x, float y, long down) {
        // Every event of one gesture carries the same down time, and its event time is the clock's
        // current value.
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(ev);
        ev.recycle();
        // the list animates on the clock: let the clock run while its frames post themselves
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one task, then moves the clock 4 ms, up to 1000 times (4 s of clock), so frames
        // that post their next frame keep advancing until the animation stops.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(4));
        }
    }

    private ActivityController<ReEditActivity> openReEdit(ActivityController<ViewDocsActivity> viewer) {
        HomeTest.click(viewer.get().getWindow().getDecorView(), "Crop");
        Intent intent = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(ReEditActivity.class.getName(), intent.getComponent().getClassName());
        // The child is set up between the viewer's pause and stop.
        viewer.pause();
        ActivityController<ReEditActivity> reEdit = Robolectric.buildActivity(ReEditActivity.class, intent).setup();
        viewer.stop();
        idle();
        return reEdit;
    }

    private static void backTo(ActivityController<ViewDocsActivity> viewer, ActivityController<? extends Activity> left) {
        // The child must already have finished itself; backTo only plays out what Android would do
        // afterwards.
        assertTrue(left.get().isFinishing());
        left.pause();
        // The viewer restarts and resumes before the child is stopped and destroyed, in the order
        // Android uses when returning.
        viewer.restart().start().resume();
        left.stop().destroy();
        idle();
    }

    @Test
    public void reCropToA4SavesAnA4PageAndTheCrop() throws Exception {
        // With auto process off these pages have no Processed file until a crop is saved.
        TestPages.storeGroup(app, "Doc", "20261202", 2);
        Content page = homeGroups(app).get(0).get(0);
        ActivityController<ViewDocsActivity> viewer = openViewer();

        // leaving before the screen was first drawn
        HomeTest.click(viewer.get().getWindow().getDecorView(), "Crop");
        Robolectric.buildActivity(ReEditActivity.class, shadowOf(viewer.get()).getNextStartedActivity()).create().start().stop();

        // cancel leaves the page as it was
        ActivityController<ReEditActivity> reEdit = openReEdit(viewer);
        reEdit.get().getSupportActionBar().getCustomView().findViewById(R.id.btn_cancel).performClick();
        backTo(viewer, reEdit);
        // Cancel writes nothing: the page still has no Processed file.
        assertFalse(new File(page.contentProcessPath).exists());

        reEdit = openReEdit(viewer);
        View screen = reEdit.get().getWindow().getDecorView();
        // The crop frame is the second child of the drawing area.
        DrawForCrop frame = (DrawForCrop) ((ViewGroup) reEdit.get().findViewById(R.id.re_edit_draw)).getChildAt(1);
        // The found frame is kept as text, so the toggle back can be compared exactly.
        String found = frame.cropRectangle.toString();
        // AutoCrop's frame lies inside the picture; re-crop toggles to the full picture and back
        ImageView picture = (ImageView) reEdit.get().findViewById(R.id.imageView_crop);
        float shownWidth = picture.getDrawable().getIntrinsicWidth();
        assertTrue(frame.cropRectangle.topRight.x - frame.cropRectangle.topLeft.x < shownWidth - 20);
        HomeTest.click(screen, "Re-crop");
        // After the first toggle the frame spans the whole shown picture, within half a pixel.
        assertEquals(shownWidth, frame.cropRectangle.topRight.x - frame.cropRectangle.topLeft.x, 0.5);
        HomeTest.click(screen, "Re-crop");
        assertEquals(found, frame.cropRectangle.toString());
        // drag the top left corner 6 px right and down
        int[] at = new int[2];
        frame.getLocationOnScreen(at);
        // Screen coordinates are the frame's place on screen plus the corner's place within the
        // frame.
        float x = at[0] + frame.cropRectangle.topLeft.x;
        float y = at[1] + frame.cropRectangle.topLeft.y;
        PointF start = new PointF(frame.cropRectangle.topLeft.x, frame.cropRectangle.topLeft.y);
        long down = SystemClock.uptimeMillis();
        touch(screen, MotionEvent.ACTION_DOWN, x, y, down);
        // Two 3 px moves take the corner 6 px in each direction, which the asserts check to 0.01
        // px.
        touch(screen, MotionEvent.ACTION_MOVE, x + 3, y + 3, down);
        touch(screen, MotionEvent.ACTION_MOVE, x + 6, y + 6, down);
        touch(screen, MotionEvent.ACTION_UP, x + 6, y + 6, down);
        assertEquals(start.x + 6, frame.cropRectangle.topLeft.x, 0.01);
        assertEquals(start.y + 6, frame.cropRectangle.topLeft.y, 0.01);
        String dragged = frame.cropRectangle.toString();

        HomeTest.click(screen, "Paper");
        assertEquals(View.VISIBLE, reEdit.get().findViewById(R.id.layout_papersize).getVisibility());
        HomeTest.click(screen, "A4");
        reEdit.get().findViewById(R.id.processBtn).performClick();
        // reEdit is assigned again above, so the lambda needs a copy that is never reassigned.
        ActivityController<ReEditActivity> left = reEdit;
        waitUntil(() -> left.get().isFinishing());
        backTo(viewer, reEdit);

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size, without decoding the pixels.
        BitmapFactory.decodeFile(page.contentProcessPath, size);
        // An A4 page is 297 by 210 mm, so height over width is about 1.414.
        assertEquals(1.414, (double) size.outHeight / size.outWidth, 0.01);
        // The dragged frame, not the found one, is what gets stored as the page's crop position.
        assertEquals(dragged, homeGroups(app).get(0).get(0).contentCropPosition);
        // the viewer shows the new page
        Bitmap shown = ((BitmapDrawable) ((GroupListView) ((JazzyViewPager) viewer.get().findViewById(R.id.jazzy_pager2))
                .findViewFromObject(0)).getViewfromPosition(0).getDrawable()).getBitmap();
        assertEquals(1.414, (double) shown.getHeight() / shown.getWidth(), 0.01);
    }

    /** Asserts a PDF of the group's three pages, in the group's order (they narrow page by page). */
    private static void assertGroupPdf(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        // PdfReader numbers pages from 1.
        assertEquals(3, reader.getNumberOfPages());
        // The widths narrow page by page because the photos drawn below are 600, 480 and 360 px
        // wide, so the order shows the PDF kept the group's order.
        assertTrue(reader.getPageSize(1).getWidth() > reader.getPageSize(2).getWidth());
        assertTrue(reader.getPageSize(2).getWidth() > reader.getPageSize(3).getWidth());
        reader.close();
    }

    @Test
    public void savePdfWritesOnePagePerPageAndOpensIt() throws Exception {
        TestPages.storeGroup(app, "Doc", "20261203", 3);
        List<Content> pages = homeGroups(app).get(0);
        for (int i = 0; i < 3; i++) {
            // Processed files are written directly, each page narrower by 120 px, so the PDF is
            // made from these images.
            TestPages.writeJpeg(TestPages.drawPhoto(600 - 120 * i, 800), new File(pages.get(i).contentProcessPath));
        }
        ViewDocsActivity viewer = openViewer().get();
        tapMenu(viewer, "Save PDF");
        Intent open = nextStarted(viewer);
        // The PDF is named after the group.
        File pdf = new File(ScandockPublic.pdfPath, "Doc.pdf");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(pdf.getPath(), open.getData().getPath());
        assertGroupPdf(pdf);

        // The file is deleted, so the send below must write the PDF again instead of reusing the
        // saved one.
        pdf.delete();
        tapMenu(viewer, "Send PDF to ...");
        AlertDialog sizes = dialogWithItem("Small");
        // The fourth item offers actual size along with its file size in KB.
        assertTrue(shadowOf(sizes).getItems()[3].toString().matches("Actual Size \\([0-9.]+ KB\\)"));
        // Picking Small still sends the full three-page PDF, as the check below shows.
        shadowOf(sizes).clickOnItem(0);
        Intent chooser = nextStarted(viewer);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(pdf.getPath(), files.get(0).getPath());
        assertGroupPdf(pdf);
    }

    @Test
    public void shareSmallJpgsAttachesSmallerPages() throws Exception {
        storeProcessedGroup("20261204", 2);
        ViewDocsActivity viewer = openViewer().get();
        HomeTest.click(viewer.getWindow().getDecorView(), "Share");
        // The first item shares every page of the group, so two files are expected.
        shadowOf(dialogWithItem("Share All")).clickOnItem(0);
        AlertDialog sizes = dialogWithItem("Small");
        assertTrue(shadowOf(sizes).getItems()[0].toString().matches("Small \\([0-9.]+ KB\\)"));
        shadowOf(sizes).clickOnItem(0);
        Intent chooser = nextStarted(viewer);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        ArrayList<Uri> files = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        for (Uri file : files) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), size);
            // Each shared file is 150 px wide, a quarter of 600.
            assertEquals(600 / 4, size.outWidth);
        }
    }

    @Test
    public void saveJpgToScandockFolderCopiesThePage() throws Exception {
        storeProcessedGroup("20261205", 2);
        ViewDocsActivity viewer = openViewer().get();
        tapMenu(viewer, "Save JPG to Scandock folder");
        // The second item of the "Save All" dialog is chosen, and one page's copy is awaited.
        shadowOf(dialogWithItem("Save All")).clickOnItem(1);
        Content page = homeGroups(app).get(0).get(0);
        File copy = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + "/Scandock/" + page.contentName);
        // The wait ends when the copy has exactly the Processed file's length.
        waitUntil(() -> copy.length() == new File(page.contentProcessPath).length());

        File gallery = new File(Environment.getExternalStorageDirectory(), "gallery");
        gallery.mkdirs();
        // GalleryProvider is pointed at this folder, so gallery saves land where the test can
        // count them.
        GalleryProvider.register(gallery.getPath());
        tapMenu(viewer, "Save JPG to Gallery");
        shadowOf(dialogWithItem("Save All")).clickOnItem(0);
        // Both pages must be written with content before the test reads them.
        waitUntil(() -> gallery.listFiles().length == 2 && gallery.listFiles()[0].length() > 0
                && gallery.listFiles()[1].length() > 0);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(gallery.listFiles()[0].getPath(), size);
        // The gallery copy keeps its full 600 px width.
        assertEquals(600, size.outWidth);
    }

    /** The files a share chooser attaches. */
    private static ArrayList<Uri> shared(Intent chooser) {
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void unprocessedPagesAreSharedAndSavedFromTheirOriginals() throws Exception {
        TestPages.storeGroup(app, "Doc", "20261206", 2); // auto process off: no Processed files
        ViewDocsActivity viewer = openViewer().get();
        HomeTest.click(viewer.getWindow().getDecorView(), "Share");
        // The second item of the share dialog is chosen here.
        shadowOf(dialogWithItem("Share All")).clickOnItem(1);
        shadowOf(dialogWithItem("Small")).clickOnItem(0);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shared(nextStarted(viewer)).get(0).getPath(), size);
        // With no Processed file the original is shared, shrunk to a quarter of 600.
        assertEquals(600 / 4, size.outWidth);
        File gallery = new File(Environment.getExternalStorageDirectory(), "gallery");
        gallery.mkdirs();
        GalleryProvider.register(gallery.getPath());
        tapMenu(viewer, "Save JPG to Gallery");
        shadowOf(dialogWithItem("Save All")).clickOnItem(0);
        waitUntil(() -> gallery.listFiles().length == 2 && gallery.listFiles()[0].length() > 0
                && gallery.listFiles()[1].length() > 0);

        // A one-page group is stored, which openViewer then opens as group 0.
        TestPages.storeGroup(app, "One", "20261207", 1);
        viewer = openViewer().get();
        Content page = homeGroups(app).get(0).get(0);
        HomeTest.click(viewer.getWindow().getDecorView(), "Share");
        shadowOf(dialogWithItem("Small")).clickOnItem(3); // actual size
        // Actual size attaches the original file itself, not a copy.
        assertEquals(page.contentPath, shared(nextStarted(viewer)).get(0).getPath());
        tapMenu(viewer, "Save JPG to Scandock folder");
        File copy = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + "/Scandock/" + page.contentName);
        // The media scanner being told of the copy's path marks the save as finished.
        waitUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(copy.getPath()));
        assertEquals(new File(page.contentPath).length(), copy.length());
    }

    @Test
    public void dropOfPageOneAfterPageTwoSwapsThem() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        TestPages.storeGroup(app, "Other", today, 1);
        TestPages.storeGroup(app, "Doc", "20261201", 2);
        // page 1 is cut from a multi scan's photo, whose name it keeps as its image name
        DBAdapter db = new DBAdapter(app);
        db.open();
        // The page's type is set to 0 and given an image name, the state of a page cut from a
        // multi scan.
        db.updateType(homeGroups(app).get(0).get(0).contentId, 0);
        db.updateImageName(homeGroups(app).get(0).get(0).contentId, "photo.jpg");
        db.close();
        // The order is read before editing, so the swap can be checked name by name.
        List<Content> before = homeGroups(app).get(0);
        ActivityController<ViewDocsActivity> viewer = openViewer();
        tapMenu(viewer.get(), "Edit");
        Intent intent = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(Edit_Viewdocs.class.getName(), intent.getComponent().getClassName());
        viewer.pause();
        // The edit screen is opened with the same pause, setup and stop order as openReEdit uses.
        ActivityController<Edit_Viewdocs> edit = Robolectric.buildActivity(Edit_Viewdocs.class, intent).setup();
        viewer.stop();
        idle();
        View screen = edit.get().getWindow().getDecorView();
        ViewGroup list = (ViewGroup) edit.get().findViewById(R.id.listedit);
        // Two rows, one for each page.
        assertEquals(2, list.getChildCount());
        // press page 1 and drag it below page 2
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        int[] a = new int[2];
        int[] b = new int[2];
        first.getLocationOnScreen(a);
        second.getLocationOnScreen(b);
        long down = SystemClock.uptimeMillis();
        float x = a[0] + first.getWidth() / 2f;
        touch(screen, MotionEvent.ACTION_DOWN, x, a[1] + first.getHeight() / 2f, down);
        // The finger moves 10 px at a time from the middle of row one to the bottom of row two, so
        // the list sees a slow drag past the other row.
        for (int y = a[1] + first.getHeight() / 2; y <= b[1] + second.getHeight(); y += 10) {
            touch(screen, MotionEvent.ACTION_MOVE, x, y, down);
        }
        touch(screen, MotionEvent.ACTION_UP, x, b[1] + second.getHeight(), down);
        // leave with the back key
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        backTo(viewer, edit);

        List<Content> after = homeGroups(app).get(0);
        assertEquals(before.get(1).contentName, after.get(0).contentName);
        assertEquals(before.get(0).contentName, after.get(1).contentName);
        // The multi-scan photo name moves with page 1 to its new place.
        assertEquals("photo.jpg", after.get(1).contentImageName);
        // The page that moved up has its own file name as its image name.
        assertEquals(before.get(1).contentName, after.get(0).contentImageName);
        // The viewer's static list is reordered as well as the database.
        List<Content> shown = ViewDocsActivity.listGroupContent.get(0);
        assertEquals(before.get(1).contentName, shown.get(0).contentName);
        assertEquals(before.get(0).contentName, shown.get(1).contentName);
        TextView title = (TextView) viewer.get().getSupportActionBar().getCustomView().findViewById(R.id.textViewActionBarTitle);
        // Reordering leaves the group's name as it was.
        assertEquals("Doc", title.getText().toString());
    }
}
