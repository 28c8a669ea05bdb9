package com.braletra.scandock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;

import com.braletra.scandock.TestPages;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ViewerToolsTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewDocsActivity openViewer(int pages) throws Exception {
        SettingsValue.autoProcess = false;
        Context app = RuntimeEnvironment.getApplication();
        TestPages.storeGroup(app, "Doc", "20261201", pages);
        DBAdapter db = new DBAdapter(app);
        db.open();
        ViewDocsActivity.listGroupContent = db.queryAllHomeContent();
        db.close();
        ScandockPublic.stateViewdoc = true;
        Intent intent = new Intent(app, ViewDocsActivity.class).putExtra("current-group", 0);
        ViewDocsActivity viewer = Robolectric.buildActivity(ViewDocsActivity.class, intent).setup().get();
        idle();
        return viewer;
    }

    static void tapMenu(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        System.out.println("MENU " + menu);
        SubMenu more = menu.getItem(0).getSubMenu();
        for (int i = 0; i < more.size(); i++) {
            MenuItem item = more.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void savePdfWritesOnePagePerPage() throws Exception {
        ViewDocsActivity viewer = openViewer(3);
        tapMenu(viewer, "Save PDF");
        for (int i = 0; i < 100 && shadowOf(viewer).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertNotNull(open);
        File pdf = new File(ScandockPublic.pdfPath, "Doc.pdf");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(pdf.getPath(), open.getData().getPath());
        assertEquals(3, new com.itextpdf.text.pdf.PdfReader(pdf.getPath()).getNumberOfPages());
    }
}
