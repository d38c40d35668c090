/*
 * Stores and reads user rows in the USER_INFO table and their membership in per-type lists in
 * LIST_INFO, through the helper's SQLiteDatabase. Public methods open a database, delegate to
 * private overloads that take the open handle, and close it in a finally block. The overloads
 * never close the handle, so they can run inside a caller's transaction. Writing a list goes from
 * register(type, page, list) to a per-user list register and then to the user upsert, all nested
 * in one outer transaction. Counts stored as NULL are read back as -1, and register skips negative
 * counts, so an unknown count never overwrites a known one.
 */
package jp.mirenix.android.pixivviewer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo;

public class PixivUserInfoDao extends AbstractPixivInfoDao<PixivUserInfo> {
    /**
     * Column order fixes the indices getUserList reads: 0 id, 1 name, 2 avatar, 3 login flag, 4
     * comment. ID is qualified because both joined tables have that column.
     */
    private static final String[] USER_INFO_FOR_LIST = {"USER_INFO.ID", "NAME", "AVATAR_URL", "LOGIN_USER", "COMMENT"};

    /**
     * getUserInfo reads indices 0 to 11 in this order, so adding or moving a column means changing
     * those reads too.
     */
    private static final String[] USER_INFO_ALL_COLUMNS = { "ID", "NAME", "AVATAR_URL", "LOGIN_USER",
            "WORK_COUNT", "BOOKMARK_COUNT", "IMAGE_RESPONSE_COUNT", "FAVORITE_COUNT", "MYPIXIV_COUNT",
            "PROFILE", "PREMIUM_USER", "NOVEL_WORK_COUNT"
    };

    public PixivUserInfoDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns a new empty PixivUserInfo rather than null when no row matches, so a missing user
     * does not show up as null to the caller.
     */
    public PixivUserInfo getUserInfo(long userId) {
        PixivUserInfo instance;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor userCursor = null;
        try {
            userCursor = db.query("USER_INFO", USER_INFO_ALL_COLUMNS,
                    "ID=" + userId, null, null, null, null);
            if (!userCursor.moveToFirst()) {
                AppLog.e("failed to get user:" + userId);
                return new PixivUserInfo();
            }

            instance = new PixivUserInfo();

            instance.id = userCursor.getLong( 0);
            instance.name = userCursor.getString(1);
            instance.avatarUrl = userCursor.getString(2);
            instance.loginUser = userCursor.getInt(3) > 0;

            // A NULL count becomes -1, the same value register treats as unknown and leaves out of
            // the write.
            instance.workCount = userCursor.isNull(4) ? -1 : userCursor.getInt(4);
            instance.bookmarkCount = userCursor.isNull(5) ? -1 : userCursor.getInt(5);
            instance.imageResponseCount = userCursor.isNull(6) ? -1 : userCursor.getInt(6);
            instance.favoriteCount = userCursor.isNull(7) ? -1 : userCursor.getInt(7);
            instance.mypixivCount = userCursor.isNull(8) ? -1 : userCursor.getInt(8);

            instance.profile = userCursor.getString(9);
            instance.premiumUser = userCursor.getInt(10) > 0;
            instance.novelWorkCount = userCursor.isNull(11) ? -1 : userCursor.getInt(11);
            return instance;
        } finally {
            safeClose(userCursor);
            db.close();
        }
    }

    /**
     * Users are appended after the current highest SEQ for this type, in list order; with a
     * maximum of 5 and three users, they get SEQ 6, 7 and 8. Each inner write opens a nested
     * transaction, and on Android if any nested one ends without being marked successful, the
     * whole outer transaction is rolled back.
     */
    public void register(int type, int page, List<PixivUserInfo> infoList) {
        AppLog.i("registering " + infoList.size() + " of illust info");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int seq = getMaxSeq(db, type);
            for (PixivUserInfo info : infoList) {
                register(db, type, page, info, ++seq);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns the highest SEQ stored for the type, or 0 when the type has no rows, because the
     * HAVING filter then yields no group and moveToFirst fails.
     */
    private int getMaxSeq(SQLiteDatabase db, int type) {
        Cursor seqCursor = null;
        try {
            seqCursor = db.query("LIST_INFO", new String[]{"MAX(SEQ)"}, null, null, "TYPE", "TYPE=" + type, null);
            if (seqCursor.moveToFirst()) {
                return seqCursor.getInt(0);
            }
        } finally {
            safeClose(seqCursor);
        }
        return 0;
    }

    /**
     * Removes every list entry and max-page row of the type but keeps USER_INFO rows, so cached
     * user details survive a list refresh.
     */
    public void clearUserList(int type) {
        AppLog.i("clear:" + type);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            clearUserList(db, type);
        } finally {
            db.close();
        }
    }

    private void clearUserList(SQLiteDatabase db, int type) {
        db.beginTransaction();
        Cursor cursor = null;
        try {
            db.delete("LIST_INFO", "TYPE=" + type, null);
            db.delete("MAX_PAGE_INFO", "TYPE=" + type, null);
            db.setTransactionSuccessful();
        } finally {
            safeClose(cursor);
            db.endTransaction();
        }
    }

    /**
     * Upserts the user in list mode, then adds a LIST_INFO row only if the user is not already in
     * this type's list. A user seen twice keeps its first SEQ and page, though the caller's
     * counter still advances for the repeat.
     */
    private void register(SQLiteDatabase db, int type, int page, PixivUserInfo info, int seq) {
        db.beginTransaction();
        Cursor cursor = null;
        try {
            register(db, info, true);
            cursor = db.query("LIST_INFO", new String[]{"COUNT(*)"},
                    "TYPE=" + type + " AND ID=" + info.id, null, null,
                    null, null);
            cursor.moveToFirst();
            if (cursor.getLong(0) == 0) {
                ContentValues values = new ContentValues();
                values.put("TYPE", type);
                values.put("PAGE", page);
                values.put("ID", info.id);
                values.put("SEQ", seq);
                // KIND 'm' is what getUserList's join filters on, so rows stored with another kind
                // would not be listed.
                values.put("KIND", "m");
                db.insert("LIST_INFO", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            safeClose(cursor);
        }
    }

    /**
     * Full-detail path: writes the counts and profile but not the list comment.
     */
    @Override
    protected int register(SQLiteDatabase db, PixivUserInfo info) {
        return register(db, info, false);
    }

    /**
     * Builds a partial row from only the known fields, meaning non-null strings and non-negative
     * counts, then updates the existing user or inserts a new one. listOnly chooses between
     * writing the list comment and writing the profile and counts. As a result, a list fetch never
     * clears detail fields and a detail fetch never clears a comment.
     */
    private int register(SQLiteDatabase db, PixivUserInfo info, boolean listOnly) {
        db.beginTransaction();
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues(2);
            values.put("ID", info.id);
            if (info.name != null) {
                values.put("NAME", info.name);
            }
            if (info.avatarUrl != null) {
                values.put("AVATAR_URL", info.avatarUrl);
            }
            if (!listOnly) {
                if (info.workCount >= 0) {
                    values.put("WORK_COUNT", info.workCount);
                }
                if (info.bookmarkCount >= 0) {
                    values.put("BOOKMARK_COUNT", info.bookmarkCount);
                }
                if (info.imageResponseCount >= 0) {
                    values.put("IMAGE_RESPONSE_COUNT", info.imageResponseCount);
                }
                if (info.favoriteCount >= 0) {
                    values.put("FAVORITE_COUNT", info.favoriteCount);
                }
                if (info.mypixivCount >= 0) {
                    values.put("MYPIXIV_COUNT", info.mypixivCount);
                }
                if (info.profile != null) {
                    values.put("PROFILE", info.profile);
                }
                if (info.novelWorkCount >= 0) {
                    values.put("NOVEL_WORK_COUNT", info.novelWorkCount);
                }
            } else {
                if (info.comment != null) {
                    values.put("COMMENT", info.comment);
                }
            }
            cursor = db.query("USER_INFO", new String[]{"COUNT(*)"}, "ID=" + info.id, null, null,
                    null, null);
            cursor.moveToFirst();
            // The update leaves LOGIN_USER and PREMIUM_USER untouched, so a login flag set by
            // registerLoginUser is not reset when the same user later appears in a list.
            if (cursor.getInt(0) > 0) {
                db.update("USER_INFO", values, "ID=" + info.id, null);
            } else {
                values.put("LOGIN_USER", info.loginUser ? 1 : 0);
                values.put("PREMIUM_USER", info.premiumUser ? 1 : 0);
                // The two flags are only written on insert; if the insert hits a constraint
                // conflict it is skipped without raising.
                db.insertWithOnConflict("USER_INFO", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            safeClose(cursor);
            db.endTransaction();
        }
        return 0;
    }

    /**
     * Marks a login user only when no row is marked yet; otherwise it returns before
     * setTransactionSuccessful, so the transaction ends as a rollback with nothing written. An
     * existing row for the id keeps its other columns and only has the two flags updated.
     */
    public void registerLoginUser(long userId, boolean premiumUser) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            long count = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM USER_INFO WHERE LOGIN_USER!=0", null);
            if (count > 0) {
                return;
            }
            count = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM USER_INFO WHERE ID=" + userId, null);
            ContentValues values = new ContentValues();
            values.put("LOGIN_USER", 1);
            values.put("PREMIUM_USER", premiumUser ? 1 : 0);
            if (count > 0) {
                db.update("USER_INFO", values, "ID=" + userId, null);
            } else {
                values.put("ID", userId);
                db.insertWithOnConflict("USER_INFO", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns -1 when no row has LOGIN_USER=1; if several rows did, the first row the query
     * returns wins.
     */
    public long getLoginUserId() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            return getLoginUserId(db);
        } finally {
            db.close();
        }
    }

    /**
     * Takes an open database and does not close it, so callers already holding a handle can reuse
     * it.
     */
    long getLoginUserId(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("USER_INFO", new String[] {"ID"}, "LOGIN_USER=1", null, null, null, null);
            if (!cursor.moveToFirst()) {
                return -1;
            }
            return cursor.getLong(0);
        } finally {
            safeClose(cursor);
        }
    }

    public boolean exists(long userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            return exists(db, userId);
        } finally {
            db.close();
        }
    }

    private boolean exists(SQLiteDatabase db, long userId) {
        Cursor existsCursor = null;
        try {
            existsCursor = db.query("USER_INFO", new String[]{"COUNT(*)"}, "ID=" + userId,
                    null, null, null, null);

            // A COUNT(*) query normally yields one row, so a failed move is only logged and
            // treated as absent.
            if (!existsCursor.moveToFirst()) {
                AppLog.w("failed to moveToFirst for select count(*) user_info where id=" + userId);
                return false;
            }
            return existsCursor.getInt(0) > 0;
        } finally {
            safeClose(existsCursor);
        }
    }

    /**
     * Returns the type's users in SEQ order, and returns a zero-length array when none match. A
     * user appears only if it has both a USER_INFO row and a LIST_INFO entry of kind 'm'.
     */
    public PixivUserInfo[] getUserList(int listType) {
        AppLog.d("getUserList for " + listType);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor userCursor = null;

        try {
            userCursor = db.query("USER_INFO JOIN LIST_INFO ON (USER_INFO.ID = LIST_INFO.ID AND LIST_INFO.KIND='m')", USER_INFO_FOR_LIST,
                    "LIST_INFO.TYPE=" + listType, null, null, null, "SEQ ASC");

            userCursor.moveToFirst();
            PixivUserInfo[] infoList = new PixivUserInfo[userCursor.getCount()];
            if (infoList.length == 0) {
                return infoList;
            }
            // The cursor is already on the first row; each pass reads the current row and stops
            // when moveToNext finds no further row, filling exactly getCount entries.
            for (int i = 0; ; ++i) {
                PixivUserInfo instance = new PixivUserInfo();

                instance.id = userCursor.getLong(0);
                instance.name = userCursor.getString(1);
                instance.avatarUrl = userCursor.getString(2);

                instance.loginUser = userCursor.getInt(3) > 0;

                instance.comment = userCursor.getString(4);

                infoList[i] = instance;
                if (!userCursor.moveToNext()) {
                    break;
                }
            }
            return infoList;
        } finally {
            safeClose(userCursor);
            db.close();
        }
    }
}
