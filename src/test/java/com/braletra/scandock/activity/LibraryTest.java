package com.braletra.scandock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braletra.scandock.R;
import com.braletra.scandock.TestPages;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.database.DBAdapter;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private HomeActivity home;

    private LibraryView library(String... groups) throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        for (String pages : groups)
            TestPages.storeGroup(RuntimeEnvironment.getApplication(), "Doc" + pages, today, Integer.parseInt(pages));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("information_tips", true).commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.libraryTouch(null);
        shadowOf(Looper.getMainLooper()).idle();
        return (LibraryView) ((JazzyViewPager) home.findViewById(R.id.jazzy_home)).findViewFromObject(1);
    }

    /** The list's rows as they are on screen: section headers' text and group tiles. */
    private static List<View> rows(LibraryView library, List<String> headers) {
        ListView list = (ListView) library.findViewById(R.id.library_listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        List<View> tiles = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = (TextView) row.findViewById(R.id.library_header_name);
            if (header != null)
                headers.add(header.getText().toString());
            else
                collect(row, tiles);
        }
        return tiles;
    }

    private static void collect(View v, List<View> tiles) {
        if (v instanceof ImageGroup) {
            tiles.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), tiles);
        }
    }

    @Test
    public void sections() throws Exception {
        LibraryView library = library("2", "3");
        List<String> headers = new ArrayList<String>();
        List<View> tiles = rows(library, headers);
        System.out.println("HEADERS " + headers + " tiles " + tiles.size());
        ImageGroup tile = (ImageGroup) tiles.get(1);
        System.out.println("tile1 " + tile.tvImageName.getText() + " " + tile.tvCount.getText() + " " + tile.getLayoutParams().width + " " + tile.getWidth());
        tile.ibImage.performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        System.out.println("VIEWER " + viewer + " " + viewer.getExtras() + " " + ViewDocsActivity.listGroupContent.get(viewer.getIntExtra("current-group", -1)).get(0).contentGroupName);
        ViewDocsActivity docs = Robolectric.buildActivity(ViewDocsActivity.class, viewer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        tile.ibImage.performLongClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("RENAME " + rename + " " + shadowOf(rename).getTitle());
        EditText input = (EditText) shadowOf(rename).getView();
        input.setText("Receipts");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        headers.clear();
        tiles = rows(library, headers);
        for (View t : tiles) System.out.println("AFTER " + ((ImageGroup) t).tvImageName.getText());
        DBAdapter db = new DBAdapter(home);
        db.open();
        System.out.println("NAMES " + db.queryContentsFromGroupId("0").get(0).contentGroupName + db.queryContentsFromGroupId("0").get(1).contentGroupName);
        db.close();

        library.findViewById(R.id.library_order).performClick();
        AlertDialog order = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("ORDER " + shadowOf(order).getTitle() + " " + shadowOf(order).getItems().length);
        shadowOf(order).clickOnItem(1);
        System.out.println("MODE " + PreferenceManager.getDefaultSharedPreferences(home).getInt("order_mode", -1));
    }
}
