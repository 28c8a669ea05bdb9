/*
 * Checks DBAdapter's group handling on a fresh Robolectric database. It covers the next group id,
 * the fields and four file paths a Content row comes back with, and renaming or deleting one group
 * without touching another. It also checks that the group listing and next-id queries leave no
 * cursor open.
 */
package com.braletra.scandock.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    @Test
    public void groupIsStoredRenamedAndDeleted() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        // With no rows the next group id is 0; after two rows in group "0" it becomes 1.
        assertEquals(0, db.queryNextGroupId());
        db.insertImage("20261201_0_0.jpg", "0", "0000", "20261201", "20261201_0_0.jpg", "1");
        db.insertImage("20261201_0_1.jpg", "0", "0000", "20261201", "20261201_0_1.jpg", "1");
        assertEquals(1, db.queryNextGroupId());
        // A second group, "1", so the rename and delete below can be seen to touch group "0"
        // alone.
        db.insertImage("20261201_1_0.jpg", "1", "0001", "20261201", "20261201_1_0.jpg", "1");

        List<Content> group = db.queryContentsFromGroupId("0");
        assertEquals(2, group.size());
        // The test relies on rows coming back in insert order, so index 1 is the second insert.
        Content second = group.get(1);
        assertEquals("20261201_0_1.jpg", second.contentName);
        // The group id and type are passed in as strings and read back as ints.
        assertEquals(0, second.contentGroupId);
        assertEquals("0000", second.contentGroupName);
        assertEquals("20261201", second.contentCreateDate);
        assertEquals("20261201_0_1.jpg", second.contentImageName);
        assertEquals(1, second.contentType);
        // Each path joins one ScandockPublic folder with the stored image name.
        assertEquals(ScandockPublic.imageOriginalPath + "/20261201_0_1.jpg", second.contentPath);
        assertEquals(ScandockPublic.imageProcessPath + "/20261201_0_1.jpg", second.contentProcessPath);
        assertEquals(ScandockPublic.imageViewPath + "/20261201_0_1.jpg", second.contentViewPath);
        assertEquals(ScandockPublic.imageThumbnailPath + "/20261201_0_1.jpg", second.contentThumbnailPath);

        db.updateNameGroup("0", "Receipts");
        for (Content content : db.queryContentsFromGroupId("0")) {
            assertEquals("Receipts", content.contentGroupName);
        }
        // Group 1 still carries its own name after group "0" is renamed.
        assertEquals("0001", db.queryNameGroup(1));

        db.deleteGroup("0");
        assertTrue(db.queryContentsFromGroupId("0").isEmpty());
        // Deleting group "0" leaves group "1"'s single row in place.
        assertEquals(1, db.queryContentsFromGroupId("1").size());
        db.close();
    }

    @Test
    public void groupQueriesCloseTheirCursors() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        db.insertImage("20261201_0_0.jpg", "0", "0000", "20261201", "20261201_0_0.jpg", "1");
        // Listing the groups, as home and the library do, and asking for the next group id.
        db.queryAllGroup();
        db.queryNextGroupId();
        db.close();
        assertTrue(ShadowCloseGuard.getErrors().isEmpty());
    }
}
