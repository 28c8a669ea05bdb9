/*
 * Robolectric tests for the library page, item 1 of HomeActivity's pager. library stores groups,
 * starts home, keeps it in home and turns to the library. tiles lays the ListView out at a fixed
 * size so its rows exist, then splits those rows into section header texts and ImageGroup tiles.
 * Share and PDF work finishes off the main thread, so the tests poll with waitFor and read dialog
 * titles through latestDialogTitle. The tests cover date sections, opening and renaming a group,
 * the stored sort order, selection and deletion, JPEG sharing and PDF export, and
 * PreviewLibraryActivity, including the case where the database cannot be opened.
 */
package com.braletra.scandock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.braletra.scandock.R;
import com.braletra.scandock.TestPages;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.database.DBAdapter;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Set by library. Tests then use it for started intents, preferences and database access, so
     * library must run first.
     */
    private HomeActivity home;

    /** Stores a group dated today for each page count, starts the app and turns to the library page. */
    private LibraryView library(int... pages) throws Exception {
        // Formats today as yyyyMMdd, the form storeGroup takes, so every group made here falls
        // under the Today header.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Each count n makes a group named "Doc" + n with n pages. markProcessed is given the
        // group id that storeGroup returns.
        for (int n : pages)
            TestPages.markProcessed(RuntimeEnvironment.getApplication(),
                    TestPages.storeGroup(RuntimeEnvironment.getApplication(), "Doc" + n, today, n));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("information_tips", true).commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Turns the pager to the library page; the page is then read as item 1.
        home.libraryTouch(null);
        shadowOf(Looper.getMainLooper()).idle();
        return (LibraryView) ((JazzyViewPager) home.findViewById(R.id.jazzy_home)).findViewFromObject(1);
    }

    /** Lays the list out and returns its rows: header texts into headers, group tiles as the result. */
    private static List<ImageGroup> tiles(LibraryView library, List<String> headers) {
        ListView list = (ListView) library.findViewById(R.id.library_listView);
        // A ListView creates child rows only when it is laid out. A 320 by 4000 exact size leaves
        // room for every row of the small lists used here, so getChildCount covers them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);
        List<ImageGroup> tiles = new ArrayList<ImageGroup>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row with a library_header_name view is a section header. Any other row holds rows
            // of tiles, and each of those children is an ImageGroup.
            if (row.findViewById(R.id.library_header_name) != null)
                headers.add(((TextView) row.findViewById(R.id.library_header_name)).getText().toString());
            else
                for (int r = 0; r < ((ViewGroup) row).getChildCount(); r++) {
                    ViewGroup tilesRow = (ViewGroup) ((ViewGroup) row).getChildAt(r);
                    for (int t = 0; t < tilesRow.getChildCount(); t++)
                        tiles.add((ImageGroup) tilesRow.getChildAt(t));
                }
        }
        return tiles;
    }

    /** Idles the main looper until the app's worker threads have posted what done waits for. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds of 100 ms, so about 30 seconds. Each round idles the main looper so
        // worker results posted to it are handled.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static String latestDialogTitle() {
        // String.valueOf turns a null title into "null", so a dialog without a title only makes
        // the comparison false.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private List<ImageGroup> selectAll(LibraryView library) {
        List<ImageGroup> tiles = tiles(library, new ArrayList<String>());
        // library_moreoption turns on selection mode first. Without it a tile click opens the
        // viewer, as the first test shows.
        library.findViewById(R.id.library_moreoption).performClick();
        for (ImageGroup tile : tiles)
            tile.ibImage.performClick();
        return tiles;
    }

    @Test
    public void todaysGroupIsUnderTodayOpensTheViewerAndIsRenamed() throws Exception {
        LibraryView library = library(2);
        List<String> headers = new ArrayList<String>();
        ImageGroup tile = tiles(library, headers).get(0);
        // A header reads the section name and, in brackets, its number of groups. Here that is one
        // group, under Today.
        assertEquals("[Today (1)]", headers.toString());

        tile.ibImage.performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewDocsActivity.class.getName(), viewer.getComponent().getClassName());
        // "current-group" indexes ViewDocsActivity.listGroupContent, and that entry holds the
        // group's 2 pages.
        assertEquals(2, ViewDocsActivity.listGroupContent.get(viewer.getIntExtra("current-group", -1)).size());

        // A long click opens a rename dialog whose view is an EditText.
        tile.ibImage.performLongClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Receipts");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the refresh posted after the rename run before the list is laid out again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Receipts", tiles(library, new ArrayList<String>()).get(0).tvImageName.getText().toString());
        DBAdapter db = new DBAdapter(home);
        db.open();
        // The only group has id "0". get(1) is its second page, so the new name must reach every
        // page row, not just the first.
        assertEquals("Receipts", db.queryContentsFromGroupId("0").get(1).contentGroupName);
        db.close();

        library.findViewById(R.id.library_order).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 of the order dialog is stored as "order_mode" 1. Because getInt defaults to 0,
        // only a real write passes.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(home).getInt("order_mode", 0));
    }

    @Test
    public void orderOfAnEmptyLibraryIsStored() throws Exception {
        // No counts, so no groups: choosing an order must still be stored when the list is empty.
        library().findViewById(R.id.library_order).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(home).getInt("order_mode", 0));
    }

    @Test
    public void sectionsCountWholeDaysAndMonthsComeNewestFirst() throws Exception {
        // Expected sections: Today holds d0, Yesterday d1, Lastweek d3 and d7 (hence 2), then one
        // month each for 40, 100 and 400 days back.
        int[] daysBack = {400, 100, 40, 7, 3, 1, 0}; // stored oldest first, as groups are made
        List<String> months = new ArrayList<String>();
        for (int back : daysBack) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, -back);
            TestPages.storeGroup(RuntimeEnvironment.getApplication(), "d" + back, new SimpleDateFormat("yyyyMMdd").format(day.getTime()), 1);
            // Month headers only for groups older than 7 days. add(0, …) puts the newest month
            // first, which reverses the storing order.
            if (back > 7) months.add(0, new SimpleDateFormat("MMMM yyyy").format(day.getTime()) + " (1)");
        }
        List<String> headers = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        for (ImageGroup tile : tiles(library(), headers)) names.add(tile.tvImageName.getText().toString());
        assertEquals("[Today (1), Yesterday (1), Lastweek (2), " + String.join(", ", months) + "]", headers.toString());
        assertEquals("[d0, d1, d3, d7, d40, d100, d400]", names.toString());
    }

    @Test
    public void deletingTwoSelectedGroupsRemovesTheirRowsAndFiles() throws Exception {
        // Groups of 2 and 1 pages, with three files per page, give 3 × 3 = 9 files.
        LibraryView library = library(2, 1);
        List<File> files = new ArrayList<File>();
        for (ImageGroup tile : selectAll(library))
            for (Content page : tile.getContents()) {
                files.add(new File(page.contentPath));
                files.add(new File(page.contentViewPath));
                files.add(new File(page.contentThumbnailPath));
            }
        assertEquals(9, files.size());
        assertTrue(files.get(8).exists());
        TextView count = (TextView) library.findViewById(R.id.library_textcount);
        // Both tiles were clicked in selection mode, so the counter shows 2.
        assertEquals("2 Selected", count.getText().toString());

        library.findViewById(R.id.library_delete).performClick();
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DBAdapter db = new DBAdapter(home);
        db.open();
        assertEquals(0, db.queryAllGroupId().size());
        db.close();
        for (File file : files)
            assertFalse(file.exists());
        assertEquals(0, tiles(library, new ArrayList<String>()).size());
        // The counter goes back to 0 once the selected groups are gone.
        assertEquals("0 Selected", count.getText().toString());
    }

    @Test
    public void sharingAndLibraryPdfOfTwoGroupsHoldEveryPage() throws Exception {
        // Groups of 2 and 3 pages, so 5 pages in all.
        LibraryView library = library(2, 3);
        selectAll(library);

        library.findViewById(R.id.library_share).performClick();
        // The quality dialog appears only after background work, hence the polling; item 0 is then
        // chosen.
        waitFor(() -> "Image Quality options".equals(latestDialogTitle()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The started intent wraps the send intent in EXTRA_INTENT. Its EXTRA_STREAM holds one Uri
        // per page, so 5 in all.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> jpegs = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(5, jpegs.size());
        assertTrue(new File(jpegs.get(4).getPath()).length() > 0);

        library.findViewById(R.id.library_pdf).performClick();
        // Item 0 saves the PDF to pdfPath as "Library Selected.pdf", holding all 5 pages.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "PDF Save Complete".equals(latestDialogTitle()));
        File pdf = new File(ScandockPublic.pdfPath, "Library Selected.pdf");
        assertEquals(5, new PdfReader(pdf.getPath()).getNumberOfPages());

        // Sent with a quality choice, of the 2-page group alone: the JPEGs the share left behind stay out.
        library.findViewById(R.id.library_moreoption).performClick();
        // Pressing moreoption again and clicking only tile 1 leaves just the 2-page group
        // selected, as the page count checked below bears out.
        tiles(library, new ArrayList<String>()).get(1).ibImage.performClick();
        library.findViewById(R.id.library_pdf).performClick();
        // Item 1 sends the PDF, which first asks for a PDF quality; item 1 is chosen there as
        // well.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> "PDF Quality options".equals(latestDialogTitle()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The send reuses the same file name, so the PDF on disk is rewritten and now has 2 pages.
        assertEquals(Uri.fromFile(pdf), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        assertEquals(2, new PdfReader(pdf.getPath()).getNumberOfPages());
    }

    @Test
    public void previewsThirdThumbnailOpensTheViewerAtThatPage() throws Exception {
        library();
        // The 4-page group is stored after home started. The preview is built directly with its id
        // passed as a string in "group-id".
        int id = TestPages.storeGroup(RuntimeEnvironment.getApplication(), "Four", "20261201", 4);
        Intent start = new Intent(home, PreviewLibraryActivity.class).putExtra("group-id", String.valueOf(id));
        PreviewLibraryActivity preview = Robolectric.buildActivity(PreviewLibraryActivity.class, start).setup().get();
        LinearLayout rows = (LinearLayout) preview.findViewById(R.id.preview_library_mainlinearview);
        // 4 thumbnails make 2 rows, the first holding 3, so thumbnails sit three to a row.
        assertEquals(2, rows.getChildCount());
        assertEquals(3, ((ViewGroup) rows.getChildAt(0)).getChildCount());

        ((ViewGroup) rows.getChildAt(0)).getChildAt(2).performClick();
        ActivityController<ViewDocsActivity> viewer =
                Robolectric.buildActivity(ViewDocsActivity.class, shadowOf(preview).getNextStartedActivity()).setup();
        final GroupListView group = (GroupListView) ((JazzyViewPager) viewer.get().findViewById(R.id.jazzy_pager2)).findViewFromObject(0);
        waitFor(() -> group.pager.getCurrentItem() == 2);
        assertEquals(4, group.getCount());
        assertEquals("3 of 4", ((TextView) viewer.get().findViewById(R.id.viewdocs_textcount)).getText().toString());
        // The viewer is taken down before the database is broken.
        viewer.pause().stop().destroy();

        // With the database unreadable the preview says so and ends, having nothing to show.
        File db = home.getDatabasePath("scandock.db");
        // Replaces the database file with a directory of the same name so it cannot be opened.
        // Both steps must succeed for the case to hold.
        assertTrue(db.delete() && db.mkdir());
        preview = Robolectric.buildActivity(PreviewLibraryActivity.class, start).setup().get();
        assertTrue(preview.isFinishing());
        assertEquals("No DB", ShadowToast.getTextOfLatestToast());
    }
}
