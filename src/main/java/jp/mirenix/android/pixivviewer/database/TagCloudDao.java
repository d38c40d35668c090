/*
 * Reads and stores tag-cloud entries in TAG_CLOUD, keyed by user id and list type, each with a tag
 * and two counts. Reads return an array in query order. Writes insert one row per entry and skip a
 * row whose insert conflicts with a table constraint.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.mirenix.android.pixivviewer.entity.CloudTag;

public class TagCloudDao extends AbstractPixivInfoDao<CloudTag> {
    private static final String[] COLUMNS = {"TAG", "COUNT_STR", "PRIVATE_COUNT_STR"};

    public TagCloudDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns a zero-length array when nothing matches; otherwise one CloudTag per row, filled
     * until moveToNext reports no further row.
     */
    public CloudTag[] getTagCloudList(long userId, int type) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("TAG_CLOUD", COLUMNS, "USER_ID=" + userId + " AND TYPE=" + type, null, null, null, null);
            if (cursor.getCount() == 0) {
                return new CloudTag[0];
            }
            if (!cursor.moveToFirst()) {
                throw new RuntimeException("Failed to get tag cloud info");
            }
            CloudTag[] tagCloudList = new CloudTag[cursor.getCount()];
            for (int i = 0; ; ++i) {
                CloudTag tagCloud = new CloudTag();

                tagCloud.tag = cursor.getString(0);

                // The COUNT_STR columns are read back with getInt, matching register, which stores
                // the count fields in them.
                tagCloud.count = cursor.getInt(1);
                tagCloud.privateCount = cursor.getInt(2);

                tagCloudList[i] = tagCloud;
                if (!cursor.moveToNext()) {
                    return tagCloudList;
                }
            }
        } finally {
            safeClose(cursor);
            db.close();
        }
    }

    @Override
    protected int register(SQLiteDatabase db, CloudTag tagCloud) {
        ContentValues values = new ContentValues();
        values.put("USER_ID", tagCloud.userId);
        values.put("TYPE", tagCloud.type);
        values.put("TAG", tagCloud.tag);
        values.put("COUNT_STR", tagCloud.count);
        values.put("PRIVATE_COUNT_STR", tagCloud.privateCount);

        // With CONFLICT_IGNORE, an existing conflicting row is kept as it is and its counts are
        // not refreshed.
        db.insertWithOnConflict("TAG_CLOUD", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return 0;
    }
}
