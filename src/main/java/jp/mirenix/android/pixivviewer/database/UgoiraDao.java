/*
 * Caches one JSON object per illustration id and type in UGOIRA_INFO, stored as text and parsed
 * back into a JSONObject on read. Public methods open the helper's database, delegate to overloads
 * taking the open handle, and close it afterwards. register updates the matching row if one exists
 * and inserts otherwise, so writes through it keep one row per id and type pair holding the latest
 * JSON.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.UgoiraInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UgoiraDao extends AbstractPixivInfoDao<UgoiraInfo> {
    public UgoiraDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public static final String TABLE_NAME = "UGOIRA_INFO";
    public static final String COLUMN_ILLUST_ID = "ILLUST_ID";
    public static final String COLUMN_TYPE = "TYPE";
    public static final String COLUMN_JSON = "JSON";

    public static final String[] COLUMNS = {COLUMN_ILLUST_ID, COLUMN_TYPE, COLUMN_JSON};

    public UgoiraInfo getUgoiraInfo(long illustId, UgoiraInfo.Type type) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            return getUgoiraInfo(db, illustId, type);
        } finally {
            db.close();
        }
    }

    /**
     * Returns null both when no row matches and when the stored text is not valid JSON, so callers
     * see a corrupt entry the same way as a missing one.
     */
    private UgoiraInfo getUgoiraInfo(SQLiteDatabase db, long illustId, UgoiraInfo.Type type) {
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, COLUMNS,
                    COLUMN_ILLUST_ID + "=" + illustId + " AND " + COLUMN_TYPE + "=" + type.intValue(),
                    null, null, null, null);
            if (!cursor.moveToFirst()) {
                return null;
            }

            UgoiraInfo info = new UgoiraInfo();

            // Columns are looked up by name here, so the order of COLUMNS does not affect these
            // reads.
            info.illustId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ILLUST_ID));
            info.type = UgoiraInfo.Type.decode(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TYPE)));

            try {
                info.json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_JSON)));
            } catch (JSONException e) {
                AppLog.e("failed to decode ugoira info json:" + illustId, e);
                return null;
            }

            return info;
        } finally {
            safeClose(cursor);
        }
    }

    public void clear() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            clear(db);
        } finally {
            db.close();
        }
    }

    /**
     * Deletes every row of every type in one statement, without opening a transaction.
     */
    private void clear(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Runs the count and the write in one transaction, so the existence check and the following
     * update or insert see the same state. info.json must be non-null, since its toString result
     * is what gets stored.
     */
    @Override
    protected int register(SQLiteDatabase db, UgoiraInfo info) {
        db.beginTransaction();
        String whereParams =
                COLUMN_ILLUST_ID + "=" + info.illustId + " AND " + COLUMN_TYPE + "=" + info.type.intValue();
        Cursor cursor = null;
        try {
            long count = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " +
                    TABLE_NAME + " WHERE " + whereParams, null);
            ContentValues values = new ContentValues();
            values.put(COLUMN_ILLUST_ID, info.illustId);
            values.put(COLUMN_TYPE, info.type.intValue());
            values.put(COLUMN_JSON, info.json.toString());

            // Storing a second JSON for the same illustration and type replaces the earlier text
            // instead of adding another row.
            if (count > 0) {
                db.update(TABLE_NAME, values, whereParams, null);
            } else {
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            safeClose(cursor);
            db.endTransaction();
        }
        return 0;
    }
}
