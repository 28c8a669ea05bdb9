/*
 * Robolectric tests for importing gallery pictures. openImport writes four files into a temporary
 * folder and registers it with GalleryProvider, whose ShadowMedia is installed by the Config. It
 * then opens ImportActivity from home's Import button and waits until the grid shows all four
 * files. The tests tick grid cells and press import_select. The import works off the main thread,
 * so waitFor repeatedly sleeps and idles the main looper until the expected outcome appears. The
 * cases are a mixed selection saved as one group, a selection holding only the file that is no
 * picture, and an empty selection.
 */
package com.braletra.scandock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.braletra.scandock.R;
import com.braletra.scandock.TestPages;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.host.GalleryProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryProvider.ShadowMedia.class)
public class ImportTest {

    /**
     * JUnit gives each test a fresh folder and removes it afterwards, so the galleries of
     * different tests never mix.
     */
    @Rule
    public TemporaryFolder gallery = new TemporaryFolder();

    /**
     * Polls up to 300 times, 50 ms apart, so about 15 seconds. Each round idles the main looper so
     * callbacks posted by worker threads run. The final assert fails the test if the condition
     * never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Three pictures and a file that is no picture in the gallery; home's import button opens the
     * grid once it has loaded them.
     */
    private ImportActivity openImport() throws Exception {
        // a.jpg and c.jpg come from writePhoto. b.jpg is an 800 by 600 landscape drawing. d.jpg
        // holds plain text under a picture's name.
        TestPages.writePhoto(new File(gallery.getRoot(), "a.jpg"));
        TestPages.writeJpeg(TestPages.drawPhoto(800, 600, new Rect(100, 80, 700, 520)), new File(gallery.getRoot(), "b.jpg"));
        TestPages.writePhoto(new File(gallery.getRoot(), "c.jpg"));
        Files.write(new File(gallery.getRoot(), "d.jpg").toPath(), "not a picture".getBytes());
        GalleryProvider.register(gallery.getRoot().getPath());
        // Setting the tips flag keeps home from starting InformationActivity, so the next started
        // activity is the importer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("information_tips", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        HomeTest.click(((JazzyViewPager) home.findViewById(R.id.jazzy_home)).findViewFromObject(0), "Import");
        Intent intent = shadowOf(home).getNextStartedActivity();
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        GridView grid = (GridView) importer.findViewById(R.id.PhoneImageGrid);
        // All four files get a cell, including d.jpg.
        waitFor(() -> grid.getChildCount() == 4);
        // Child 0 of a cell is its ImageView, so a drawable here means b.jpg's thumbnail has
        // loaded.
        assertNotNull(((ImageView) ((ViewGroup) grid.getChildAt(1)).getChildAt(0)).getDrawable());
        return importer;
    }

    @Test
    public void checkedPicturesBecomeOneGroupAndOpenTheViewer() throws Exception {
        ImportActivity importer = openImport();
        GridView grid = (GridView) importer.findViewById(R.id.PhoneImageGrid);
        // Child 1 of each cell is the control that checks it, so all four files are selected,
        // d.jpg included.
        for (int i = 0; i < 4; i++) {
            ((ViewGroup) grid.getChildAt(i)).getChildAt(1).performClick();
        }
        importer.findViewById(R.id.import_select).performClick();
        // peek leaves the intent in place, so the next line can still take it.
        waitFor(() -> shadowOf(importer).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(importer).getNextStartedActivity();
        assertEquals(ViewDocsActivity.class.getName(), viewer.getComponent().getClassName());
        waitFor(importer::isFinishing); // finish follows the start on the same timer thread
        // the picture that is no picture is left out, the others saved
        List<Content> pages = ViewDocsActivity.listGroupContent.get(0);
        // Four were checked and d.jpg was dropped, which leaves 3 pages.
        assertEquals(3, pages.size());
        Set<String> names = new HashSet<String>();
        for (Content page : pages) {
            names.add(page.contentName); // each page keeps files of its own
        }
        // Three distinct names for three pages means no two pages share a name.
        assertEquals(3, names.size());
        for (Content page : pages) {
            assertEquals(7, page.contentEnhancement);
            // the landscape picture is stored turned upright
            Bitmap original = BitmapFactory.decodeFile(page.contentPath);
            // b.jpg was 800 wide and 600 tall. A stored width below the height shows it was
            // turned.
            assertTrue(original.getWidth() < original.getHeight());
            for (String path : new String[] {page.contentPath, page.contentViewPath, page.contentThumbnailPath}) {
                assertTrue(new File(path).isFile());
            }
        }
    }

    @Test
    public void onlyAFileThatIsNoPictureChecked() throws Exception {
        ImportActivity importer = openImport();
        GridView grid = (GridView) importer.findViewById(R.id.PhoneImageGrid);
        ((ViewGroup) grid.getChildAt(3)).getChildAt(1).performClick();
        importer.findViewById(R.id.import_select).performClick();
        waitFor(importer::isFinishing); // the wait ends, with nothing to show
        // Nothing was started, because the only checked file is no picture.
        assertEquals(null, shadowOf(importer).peekNextStartedActivity());
    }

    @Test
    public void noneCheckedAsksForOneAndSavesNothing() throws Exception {
        ImportActivity importer = openImport();
        importer.findViewById(R.id.import_select).performClick();
        // The toast is the only sign of an empty selection. waitFor polls for it like any other
        // outcome.
        waitFor(() -> "Please select at least one image".equals(ShadowToast.getTextOfLatestToast()));
        // The activity stays open so a picture can still be chosen.
        assertFalse(importer.isFinishing());
        // Queries the database directly to prove that no group row was written.
        DBAdapter db = new DBAdapter(importer);
        db.open();
        assertTrue(db.queryAllGroup().isEmpty());
        db.close();
    }
}
