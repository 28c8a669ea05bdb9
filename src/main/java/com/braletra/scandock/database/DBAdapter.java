/*
 * Wraps one SQLite table named content, where each row is a scanned item belonging to a numbered
 * group, and offers insert, query, update and delete methods over it. open() must be called before
 * anything else: it builds the helper, prepares and opens the database file, and keeps the
 * resulting SQLiteDatabase in a field that every other method uses. close() releases it through
 * the helper. Reads turn cursor rows into Content objects and add file paths built from
 * ScandockPublic folders. Group listings first collect the distinct group ids and then run one
 * query per group.
 */
package com.braletra.scandock.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DBAdapter {

    public static final String KEY_IMAGE_ID             = "content_id";
    public static final String KEY_IMAGE_NAME           = "content_name";
    public static final String KEY_IMAGE_GROUP_ID       = "group_id";
    public static final String KEY_IMAGE_GROUP_NAME     = "group_name";
    public static final String KEY_IMAGE_DATE_CREATE    = "date_time";
    public static final String KEY_IMAGE_HAS_IQ         = "has_iq";
    public static final String KEY_IMAGE_COLOR_TYPE     = "enhancement";
    public static final String KEY_IMAGE_TYPE           = "content_type";
    public static final String KEY_IMAGE_CROP_POSITION  = "crop_position";
    public static final String KEY_IMAGE_TABLE          = "content";

    /**
     * Column positions read by index after SELECT * in queryContentsFromGroupId, so they must
     * match the table's column order, with content_id first and iq_data eleventh; reordering the
     * table would shift every field read.
     */
    public static int CONTENT_ID                = 0;
    public static int CONTENT_NAME              = 1;
    public static int CONTENT_GROUP_ID          = 2;
    public static int CONTENT_GROUP_NAME        = 3;
    public static int CONTENT_IMAGE_NAME        = 4;
    public static int CONTENT_DATE_TIME         = 5;
    public static int CONTENT_HAS_IQ            = 6;
    public static int CONTENT_TYPE              = 7;
    public static int CONTENT_ENHANCEMENT       = 8;
    public static int CONTENT_CROP_POSITION     = 9;
    public static int CONTENT_IQ_DATA           = 10;

    private static final String TAG = "Database";

    /**
     * Assigned only in open(), so any query method called before open() dereferences null.
     */
    private SQLiteDatabase database;
    private Context  context;
    private DBHelper dbHelper;

    public DBAdapter(Context context) {
        this.context = context;
    }

    public DBAdapter open() throws SQLException
    {
        // Each call to open() creates a fresh helper, which replaces any earlier one.
        dbHelper = new DBHelper(context);

        try {
            // An IOException from createDataBase is caught and dropped, and opening continues with
            // openDataBase.
            dbHelper.createDataBase();
        } catch (IOException e){

        }
        dbHelper.openDataBase();
        // This handle also serves every execSQL write in the insert, update and delete methods.
        database = dbHelper.getReadableDatabase();
        return this;
    }


    public void close()
    {
        dbHelper.close();
    }

    public void insertImage(String content_name, String group_id, String group_name, String date, String image_name, String content_type) {
        // group_id and content_type are spliced into the SQL text, so they must be numeric
        // strings; for example, "3" and "1" give VALUES (?,3,?,?,?,1). The other four values are
        // bound in order to the four placeholders.
        String sql = "INSERT INTO content (content_name, group_id, group_name, date_time, image_name, content_type) VALUES (?," + group_id + ",?,?,?," + content_type + ")";
        database.execSQL(sql, new Object[]{content_name, group_name, date, image_name});
    }
    public List<List<Content>> queryAllGroup() {
        List<List<Content>> contentsList = new ArrayList<>();
        List<Content> group;
        // The result keeps queryAllGroupId's order, highest group id first, with one inner list
        // per group.
        List<String> groupsIdList = queryAllGroupId();

        for (String groupId : groupsIdList) {
            group = queryContentsFromGroupId(groupId);
            contentsList.add(group);
        }

        return contentsList;
    }

    public List<List<Content>> queryAllHomeContent() {
        List<List<Content>> contentsList = new ArrayList<>();
        List<Content> group;
        List<String> groupsIdList = queryAllGroupId();
        // The list is capped at six groups: the break runs right after the sixth group is added,
        // when count reaches 6.
        int count = 1;
        for (String groupId : groupsIdList) {
            group = queryContentsFromGroupId(groupId);
            contentsList.add(group);
            if (count == 6)
                break;
            count++;
        }

        return contentsList;
    }

    public List<String> queryAllGroupId() {
        List<String> groupsList = new ArrayList<>();
        String sql = "SELECT DISTINCT group_id FROM content " + "ORDER BY group_id DESC";
        Cursor cursor = database.rawQuery(sql, null);
        // An empty table yields an empty list, since moveToFirst is false and the loop is skipped.
        if (cursor.moveToFirst()) {
            do {
                groupsList.add(cursor.getString(0));
            }while (cursor.moveToNext());
        }
        cursor.close();
        return groupsList;
    }

    public List<Content> queryContentsFromGroupId(String groupId) {
        List<Content> contents = new ArrayList<>();
        Content content;
        // groupId is concatenated into the query, so it must be numeric text.
        String sql = "SELECT * FROM content WHERE group_id = " + groupId;
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                content                 = new Content();

                content.contentId       = cursor.getInt(CONTENT_ID);
                content.contentName     = cursor.getString(CONTENT_NAME);
                content.contentGroupId  = cursor.getInt(CONTENT_GROUP_ID);
                content.contentGroupName= cursor.getString(CONTENT_GROUP_NAME);
                content.contentCreateDate = cursor.getString(CONTENT_DATE_TIME);
                // Only a stored 1 maps to true; 0 and any other value map to false.
                content.contentHasImageIq = cursor.getInt(CONTENT_HAS_IQ) == 1 ? true : false;
                content.contentType     = cursor.getInt(CONTENT_TYPE);
                content.contentEnhancement = cursor.getInt(CONTENT_ENHANCEMENT);
                content.contentImageName = cursor.getString(CONTENT_IMAGE_NAME);
                content.contentCropPosition = cursor.getString(CONTENT_CROP_POSITION);

                // All four paths use the content name, not the image name, as the file name, each
                // under a different ScandockPublic folder.
                content.contentPath     = ScandockPublic.imageOriginalPath + "/" + content.contentName;
                content.contentProcessPath      = ScandockPublic.imageProcessPath + "/" + content.contentName;
                content.contentThumbnailPath    = ScandockPublic.imageThumbnailPath + "/" + content.contentName;
                content.contentViewPath         = ScandockPublic.imageViewPath + "/" + content.contentName;

                contents.add(content);
            }while(cursor.moveToNext());
        }
        cursor.close();
        return contents;
    }

    public int queryNextGroupId() {
        // Rows come largest group_id first, so the first row holds the maximum. For example, ids
        // 0, 2 and 5 give 6, and an empty table gives 0.
        String sql = "SELECT group_id FROM content " + "ORDER BY group_id DESC";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            // Get largest group id in database
            int group_id = cursor.getInt(0);
            cursor.close();
            return group_id + 1;
        }
        else {
            // Database is empty
            cursor.close();
            return 0;
        }
    }

    public int queryContentId(String contentName) {
        // The name is bound, but under LIKE the characters % and _ still act as wildcards. Only
        // the first matching row's id is returned, and no match returns 0.
        String sql = "SELECT content_id FROM content " + "WHERE content_name LIKE ?";
        Cursor cursor = database.rawQuery(sql, new String[]{contentName});
        if (cursor.moveToFirst()) {
            int value = cursor.getInt(0);
            cursor.close();
            return value;
        }
        else {
            cursor.close();
            return 0;
        }
    }

    public String queryCropPosition(int id) {
        String sql = "SELECT crop_position FROM content  WHERE content_id = " + id;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            String value = cursor.getString(0);
            cursor.close();
            return value;
        }
        else {
            cursor.close();
            // A missing row returns an empty string rather than null.
            return "";
        }
    }

    public int queryEnhancement(int id) {
        String sql = "SELECT enhancement FROM content  WHERE content_id = " + id;
        // -1 is returned when no row matches. It is also returned if a NullPointerException is
        // raised, for example when open() was never called.
        int value = -1;
        try {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                value = cursor.getInt(0);
            }
            cursor.close();
        }catch (NullPointerException e) {}
        return value;
    }

    public String queryIqData(int id) {
        String sql = "SELECT iq_data FROM content  WHERE content_id = " + id;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            String value = cursor.getString(0);
            cursor.close();
            return value;
        }
        else {
            cursor.close();
            // null comes back both when no row matches and when the row's iq_data is NULL.
            return null;
        }
    }

    /**
     * A Boolean is returned so that a missing row can yield null; callers that unbox it must check
     * for null first.
     */
    public Boolean queryHasIq(int id) {
        String sql = "SELECT has_iq FROM content  WHERE content_id = " + id;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            int value = cursor.getInt(0);
            cursor.close();
            return value == 1;
        }
        else {
            cursor.close();
            return null;
        }
    }

    public String queryNameGroup(int gid)
    {
        // Only the first row of the group is read; updateNameGroup writes the same name to every
        // row of a group.
        String sql = "SELECT group_name FROM content  WHERE group_id =" + gid;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            String value = cursor.getString(0);
            cursor.close();
            return value;
        }
        else {
            cursor.close();
            return null;
        }
    }

    public void updateIqData(int id ,String iq){
        // The iq text is bound as a parameter, while the integer id is placed into the SQL inside
        // quotes.
        String sql = "UPDATE content SET iq_data = ? WHERE content_id ='" + id + "'";
        database.execSQL(sql, new Object[]{iq});
    }

    public void updateHasIq(int id , int has_iq){
        // Both integers are concatenated directly into the statement.
        String sql = "UPDATE content SET has_iq = " +has_iq + " WHERE content_id =" + id;
        database.execSQL(sql);
    }

    public void updateEnhancement(int id , int type){
        String sql = "UPDATE content SET enhancement = '" +type + "' WHERE content_id ='" + id + "'";
        database.execSQL(sql);
    }

    public void updateCropPosition(int id , String position){
        String sql = "UPDATE content SET crop_position = ? WHERE content_id ='" + id + "'";
        database.execSQL(sql, new Object[]{position});
    }

    public void updateNameGroup(String gid , String new_name){
        // Renames every row whose group_id matches, keeping the group's name the same across all
        // its rows.
        String sql = "UPDATE content SET group_name = ? WHERE group_id =" + gid;
        database.execSQL(sql, new Object[]{new_name});
    }

    public void updateCreateDate(int id , String new_date){
        String sql = "UPDATE content SET date_time = ? WHERE content_id ='" + id + "'";
        database.execSQL(sql, new Object[]{new_date});
    }

    public void updateType(int id , int new_type){
        String sql = "UPDATE content SET content_type = '" + new_type + "' WHERE content_id ='" + id + "'";
        database.execSQL(sql);
    }

    public void updateImageName(int id , String new_name)
    {
        String sql = "UPDATE content SET image_name = ? WHERE content_id ='" + id+ "'";
        database.execSQL(sql, new Object[]{new_name});
    }

    public void updateContentName(int id , String new_name)
    {
        String sql = "UPDATE content SET content_name = ? WHERE content_id ='" + id + "'";
        database.execSQL(sql, new Object[]{new_name});
    }

    public void deleteGroup(String gid) {
        // Removes every row of the group. If this was the highest group id, queryNextGroupId will
        // hand that id out again.
        String sql = "DELETE FROM content WHERE group_id =" + gid;
        database.execSQL(sql);
    }

    public void deleteContent(int content_id)
    {
        // Removes a single row by id; this method does nothing to the image files named by its
        // paths.
        String sql = "DELETE FROM content WHERE content_id =" + content_id;
        database.execSQL(sql);
    }
}
