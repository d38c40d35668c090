/*
 * Caches novel listings and per-list state in a SQLite database. Novel records and list membership
 * go through a DAO that is created lazily. Page counters, saved positions, neighbour navigation
 * inside a list and per-user list ids are queried with SQL directly against the same helper's
 * database. Every public method except the constructor runs inside one static lock, so all
 * instances share a single serialized path to the database. Most direct-query methods open a
 * database from the helper and close it in a finally block, so each call stands on its own.
 */
package jp.mirenix.android.pixivviewer.pixiv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.database.PixivNovelDBHelper;
import jp.mirenix.android.pixivviewer.database.PixivNovelInfoDao;
import jp.mirenix.android.pixivviewer.entity.PixivNovelInfo;

/**
 * 小説情報をキャッシュとして保管（sqlite）
 */
public class PixivNovelInfoManager {
    /**
     * 全員の新着の小説一覧
     */
    public static final int LIST_TYPE_NEW_ARRIVAL_OF_ALL = 0;

    /**
     * フォロユーの新着の小説一覧
     */
    public static final int LIST_TYPE_NEW_ARRIVAL_OF_FAVORITES = 100;

    /**
     * マイピクの新着の小説一覧
     */
    public static final int LIST_TYPE_NEW_ARRIVAL_OF_MYPIXIV = 200;

    /**
     * Ranking list-type ids; like the other LIST_TYPE values, they are stored in the TYPE column
     * that getCurrentPage, getMaxPage and the navigation queries filter on.
     */
    public static final int LIST_TYPE_RANKING_DAILY = 300;
    public static final int LIST_TYPE_RANKING_DAILY_MALE = 320;
    public static final int LIST_TYPE_RANKING_DAILY_FEMALE = 340;
    public static final int LIST_TYPE_RANKING_WEEKLY = 400;
    public static final int LIST_TYPE_RANKING_MONTHLY = 500;
    /**
     * R18 全員の新着の小説一覧
     */
    public static final int LIST_TYPE_R18_NEW_ARRIVAL_OF_ALL = 800;

    /**
     * R18 フォロユーの新着の小説一覧
     */
    public static final int LIST_TYPE_R18_NEW_ARRIVAL_OF_FAVORITES = 900;

    /**
     * R18 マイピクの新着の小説一覧
     */
    public static final int LIST_TYPE_R18_NEW_ARRIVAL_OF_MYPIXIV = 950;

    /**
     * R18デイリーランキング
     */
    public static final int LIST_TYPE_R18_RANKING_DAILY = 1000;
    /**
     * Male and female variants of the R18 daily ranking, each with its own list-type id.
     */
    public static final int LIST_TYPE_R18_RANKING_DAILY_MALE = 1020;
    public static final int LIST_TYPE_R18_RANKING_DAILY_FEMALE = 1040;

    /**
     * R18ウィークリーランキング
     */
    public static final int LIST_TYPE_R18_RANKING_WEEKLY = 1100;

    /**
     * R18Gランキング
     */
    public static final int LIST_TYPE_R18G_RANKING = 1200;

    /**
     * 新人ランキング
     */
    public static final int LIST_TYPE_ROOKIE_RANKING = 1300;

    /**
     * 全世界ランキング
     */
    public static final int LIST_TYPE_GLOBAL_RANKING = 1400;

    /**
     * 自分の作品
     */
    public static final int LIST_TYPE_MY_WORKS = 600;
    /**
     * Tag-filtered variant of LIST_TYPE_MY_WORKS, kept as a separate list-type id.
     */
    public static final int LIST_TYPE_MY_WORKS_TAG = 601;

    /**
     * 自分のブックマーク（公開）
     */
    public static final int LIST_TYPE_MY_BOOKMARKS = 700;
    /**
     * Tag-filtered variant of the public bookmark list.
     */
    public static final int LIST_TYPE_MY_BOOKMARKS_TAG = 710;

    /**
     * 自分のブックマーク（非公開）
     */
    public static final int LIST_TYPE_MY_BOOKMARKS_PRIVATE = 720;
    /**
     * Tag-filtered variant of the private bookmark list.
     */
    public static final int LIST_TYPE_MY_BOOKMARKS_PRIVATE_TAG = 730;

    /**
     * 一時的
     */
    public static final int LIST_TYPE_TEMPORARY = 5000;

    /**
     * 検索条件別のベース
     */
    public static final int LIST_TYPE_SEARCH_CONDITION_BASE = 10000;

    /**
     * Base value for per-user list types, alongside LIST_TYPE_USER_FAVORITE_BASE below.
     */
    public static final int LIST_TYPE_USER_BASE = 50010;

    /**
     * 投稿作品を表示
     */
    public static final int USER_LIST_TYPE_NEW = 0;

    /**
     * ユーザーのブックマークを表示
     */
    public static final int LIST_TYPE_USER_FAVORITE_BASE = 60000;

    /**
     * The lock is static, so it serializes database access across every PixivNovelInfoManager
     * instance, not only within one object.
     */
    private static final Object lockObj = new Object();

    
    /**
     * Created on first use by getNovelInfoDao and shares dbHelper with the direct queries in this
     * class.
     */
    PixivNovelInfoDao novelDao;

    /**
     * Source of every database handle used here; the DAO is built on the same helper.
     */
    PixivNovelDBHelper dbHelper;

    /**
     * Only builds the helper here; no database is opened until a method asks for one.
     */
    public PixivNovelInfoManager(final Context context) {
        dbHelper = new PixivNovelDBHelper(context);
    }

    /**
     * Takes the lock so the helper is not closed while another thread is in the middle of a query.
     */
    public void close() {
        synchronized (lockObj) {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Registers one page of a list through the DAO; the page number is what getCurrentPage later
     * reports as MAX(PAGE).
     */
    public void register(final int listType, final int page, final List<PixivNovelInfo> infoList) {
        synchronized (lockObj) {
            getNovelInfoDao().register(listType, page, infoList);
        }
    }
    /**
     * Single-record registration, delegated to the DAO under the shared lock.
     */
    public void register(final PixivNovelInfo info) {
        synchronized (lockObj) {
            getNovelInfoDao().register(info);
        }
    }

    /**
     * Delegates to the DAO under the shared lock.
     */
    public PixivNovelInfo[] getNovelList(final int listType) {
        synchronized (lockObj) {
            return getNovelInfoDao().getNovelList(listType);
        }
    }

    public PixivNovelInfo getNovelInfo(final long novelId) {
        synchronized (lockObj) {
            return getNovelInfoDao().getNovelInfo(novelId);
        }
    }

    /**
     * Delegates to the DAO under the shared lock.
     */
    public void clearNovelList(final int listType) {
        synchronized (lockObj) {
            getNovelInfoDao().clearNovelList(listType);
        }
    }

    /**
     * Returns the highest PAGE stored in LIST_INFO for the list type, or -1 when the list has no
     * rows. For example, pages 1, 2 and 3 stored for type 300 give 3.
     */
    public int getCurrentPage(final int listType) {
        synchronized (lockObj) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor crs = null;
            try {
                // GROUP BY TYPE with HAVING TYPE=listType returns no row at all when the type is
                // absent, unlike a bare MAX, which would return one NULL row; that is why
                // moveToFirst can fail.
                crs = db.query("LIST_INFO", //
                        new String[] {//
                        "MAX(PAGE)"
                        }, //
                        null, //
                        null, //
                        "TYPE", //
                        "TYPE=" + listType, //
                        null //
                        );

                if (crs.moveToFirst()) {
                    return crs.getInt(0);
                } else {
                    return -1;
                }
            } finally {
                safeClose(crs);
                // The handle is closed after each call; the next method gets a fresh one from the
                // helper.
                db.close();
            }
        }
    }

    /**
     * Reads the stored total page count for a list type, or -1 if setMaxPage was never called for
     * it.
     */
    public int getMaxPage(final int listType) {
        synchronized (lockObj) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor crs = null;
            try {
                crs = db.query(
                        "MAX_PAGE_INFO", //
                        new String[] {//
                        "MAX_PAGE"//
                        }, //
                        "TYPE=" + listType, //
                        null, //
                        null, //
                        null, //
                        null //
                        );

                if (crs.getCount() == 0) {
                    return -1;
                } else {
                    crs.moveToFirst();
                    return crs.getInt(0);
                }
            } finally {
                safeClose(crs);
                db.close();
            }
        }
    }

    /**
     * Stores the total page count for a list type inside a transaction; endTransaction commits
     * only if setTransactionSuccessful was reached.
     */
    public void setMaxPage(final int listType, final int maxPage) {
        synchronized (lockObj) {
            SQLiteDatabase l_db = dbHelper.getWritableDatabase();
            l_db.beginTransaction();
            try {
                final ContentValues insertValues = new ContentValues(2);
                insertValues.put("TYPE", listType);
                insertValues.put("MAX_PAGE", maxPage);
                // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint is deleted and
                // the new row is written, so a repeated call overwrites the value instead of
                // failing.
                l_db.insertWithOnConflict("MAX_PAGE_INFO", null, insertValues, SQLiteDatabase.CONFLICT_REPLACE);
                l_db.setTransactionSuccessful();
            } finally {
                l_db.endTransaction();
                l_db.close();
            }
        }
    }
    
    /**
     * Upserts the saved position for a (tag, targetId) pair. The existence check and the write run
     * in one transaction, so the choice between update and insert is applied atomically.
     */
    public void saveLastPosition(final String tag, final long targetId, final long position) {
        synchronized (lockObj) {
            SQLiteDatabase l_db = dbHelper.getWritableDatabase();
            l_db.beginTransaction();
            Cursor crs = null;
            try {

                // The tag is passed as a bound argument, while targetId is a long concatenated
                // into the clause.
                crs = l_db.query(
                        "LAST_POSITION_INFO",
                        new String[] {//
                        "POSITION"//
                        }, //
                        "TAG=? AND "//
                        + "TARGET_ID=" + targetId, //
                        new String[] {//
                        tag
                        }, //
                        null, //
                        null, //
                        null //
                        );
                final ContentValues insertValues = new ContentValues(3);
                insertValues.put("TAG", tag);
                insertValues.put("TARGET_ID", targetId);
                insertValues.put("POSITION", position);
                // An existing row is updated in place; otherwise a new row is inserted.
                if (crs.moveToFirst()) {
                    l_db.update("LAST_POSITION_INFO", //
                            insertValues, //
                            "TAG=? AND "//
                            + "TARGET_ID=" + targetId, //
                            new String[] {//
                            tag
                            }//
                    );
                } else {
                    l_db.insertWithOnConflict("LAST_POSITION_INFO", null, insertValues, SQLiteDatabase.CONFLICT_REPLACE);
                }

                l_db.setTransactionSuccessful();
            } finally {
                l_db.endTransaction();
                // The cursor is closed after the transaction ends and before the handle is closed.
                safeClose(crs);

                l_db.close();
            }
        }
    }

    /**
     * Looks up the saved position for a (tag, targetId) pair and returns -1 when none is stored.
     * The value is read with getInt and widened to long.
     */
    public long getLastPosition(final String tag, final long targetId) {
        synchronized (lockObj) {
            
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor crs = null;
            try {
                crs = db.query("LAST_POSITION_INFO",
                        new String[] {//
                        "POSITION"//
                        },
                        "TAG=? AND "//
                        + "TARGET_ID=" + targetId, //
                        new String[] {//
                        tag
                        }, //
                        null, null, null);
                if (crs.moveToFirst()) {
                    return crs.getInt(0);
                } else {
                    return -1;
                }
            } finally {
                safeClose(crs);

                db.close();
            }
        }

    }

    /**
     * Removes saved positions for every targetId under the given tag, in a single transaction.
     */
    public void clearLastPosition(final String tag) {
        synchronized (lockObj) {
            SQLiteDatabase l_db = dbHelper.getWritableDatabase();
            l_db.beginTransaction();
            try {
                l_db.delete("LAST_POSITION_INFO", //
                        "TAG=?", //
                        new String[] {//
                        tag
                        }//
                );
                l_db.setTransactionSuccessful();
            } finally {
                l_db.endTransaction();
                l_db.close();
            }
        }
    }

    /**
     * Tolerates null because the callers' finally blocks run even when query throws before the
     * cursor is assigned.
     */
    private void safeClose(final Cursor crs) {
        if (crs != null) {
            crs.close();
        }
    }

    /**
     * Builds the DAO once. Callers already hold lockObj, and Java monitors are reentrant, so
     * taking the lock again here does not block them.
     */
    private PixivNovelInfoDao getNovelInfoDao() {

        synchronized (lockObj) {
            if (novelDao == null) {
                novelDao = new PixivNovelInfoDao(dbHelper);
            }
        }

        return novelDao;
    }
    
    /**
     * True only when the list has a row whose SEQ is exactly one above the SEQ of id; for example,
     * with id at SEQ 4, it needs a row at SEQ 5. If id is not in the list, the subquery yields
     * NULL, the comparison never matches, and the count is 0, so the result is false.
     */
    public boolean canNext(final int listType, final long id){
        synchronized (lockObj) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor crs = null;
            try {
                // COUNT(*) without GROUP BY always produces one row, so the count decides the
                // result. A gap in SEQ makes this false even when nextInList would still find a
                // later entry.
                crs = db.query("LIST_INFO", new String[] { "COUNT(*)" }, //
                        "TYPE=" + listType + " AND "//
                                + "SEQ"
                                + "=(SELECT " + "SEQ"
                                + "+1 FROM " + "LIST_INFO"
                                + " WHERE " + "TYPE" + "=" + listType + " AND " + "ID" + "=" + id + ")", // 
                        null, null,
                        null, null);
                if (crs.moveToFirst()) {
                    return crs.getInt(0) > 0;
                } else {
                    return false;
                }
            } finally {
                safeClose(crs);
                db.close();
            }
        }

    }   
    
    /**
     * Mirror of canNext: it checks for a row at exactly SEQ-1 of id within the same list type.
     */
    public boolean canPrev(final int listType, final long id){
        synchronized (lockObj) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor crs = null;
            try {
                crs = db.query("LIST_INFO", new String[] { "COUNT(*)" }, //
                        "TYPE=" + listType + " AND "//
                                + "SEQ"
                                + "=(SELECT " + "SEQ" 
                                + "-1 FROM " + "LIST_INFO" 
                                + " WHERE " + "TYPE"  + "=" + listType + " AND " + "ID" + "=" + id + ")", // 
                        null, null, null, null);
                if (crs.moveToFirst()) {
                    return crs.getInt(0) > 0;
                } else {
                    return false;
                }
            } finally {
                safeClose(crs);
                db.close();
            }
        }
    }

    /**
     * Returns the ID with the smallest SEQ greater than id's SEQ in the same list. With SEQs 2, 5
     * and 9 and id at 5, it returns the entry at 9. It returns -1 when id is last or not in the
     * list.
     */
    public long nextInList(final int listType, final long id) {
        synchronized (lockObj) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor crs = null;
            try {
                crs = db.query("LIST_INFO", new String[] { "ID" }, //
                        "TYPE=" + listType + " AND "
                                + "SEQ" + ">(SELECT "
                                + "SEQ" + " FROM " + "LIST_INFO"
                                + " WHERE " + "TYPE" + "=" + listType
                                + " AND " + "ID" + "=" + id + ")", //
                        null, null, null, "SEQ" + " ASC", "1");
                if (crs.moveToFirst()) {
                    return crs.getLong(0);
                } else {
                    return -1;
                }
            } finally {
                safeClose(crs);
                db.close();
            }
        }

    }

    /**
     * Returns the ID with the largest SEQ below id's SEQ in the same list, or -1 when id is first
     * or absent. With SEQs 2, 5 and 9 and id at 9, it returns the entry at 5.
     */
    public long prevInList(final int listType, final long id) {
        synchronized (lockObj) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor crs = null;
            try {
                crs = db.query("LIST_INFO", new String[] { "ID" }, //
                        "TYPE=" + listType + " AND "
                                + "SEQ" + "<(SELECT "
                                + "SEQ" + " FROM " + "LIST_INFO"
                                + " WHERE " + "TYPE" + "=" + listType
                                + " AND " + "ID" + "=" + id+ ")",//
                              null, null, null,
                                "SEQ" + " DESC", "1");
                if (crs.moveToFirst()) {
                    return crs.getLong(0);
                } else {
                    return -1;
                }
            } finally {
                safeClose(crs);
                db.close();
            }
        }

    }
  
    
    /**
     * Illustration URL lookup keyed by novel id and the given illust id string, delegated to the
     * DAO.
     */
    public String getNovelIllustUrl(final long novelId, final String originalIllustId) {
        synchronized (lockObj) {
            return getNovelInfoDao().getNovelIllustUrl(novelId, originalIllustId);
        }
    }

    /**
     * Stores the URL the getter above returns, delegated to the DAO.
     */
    public void addNovelIllustUrl(final long novelId, final String originalIllustId, final String url) {
        synchronized (lockObj) {
            getNovelInfoDao().addNovelIllustUrl(novelId, originalIllustId, url);
        }
    }

    /**
     * Delegates to the DAO under the shared lock.
     */
    public void addRatingPoint(final long novelId, final int point) {
        synchronized (lockObj) {
            getNovelInfoDao().addRatingPoint(novelId, point);
        }
    }


    /**
     * ユーザーごと小説リストIDを取得（未登録なら最大値+1で登録）
     */
    public int getUserListType(final long userId, final int userListType) {
        // The lookup and any new insert share one transaction, so two callers cannot be handed the
        // same new id.
        synchronized (lockObj) {
            final SQLiteDatabase l_db = dbHelper.getWritableDatabase();
            l_db.beginTransaction();
            Cursor crs = null;
            try {
                crs = l_db.query("USER_LIST_INFO", new String[] { "LIST_TYPE" }, //
                        "USER_ID=" + userId
                                + " AND " + "USER_LIST_TYPE" + "=" + userListType, //
                        null, //
                        null, //
                        null, //
                        null //
                        );
                // An existing mapping is returned before setTransactionSuccessful; nothing was
                // written, so ending the transaction without success discards nothing.
                if (crs.moveToFirst()) {
                    return crs.getInt(0);
                } else {
                    // The first cursor is closed here because the variable is reassigned below,
                    // and the finally block only closes the last cursor.
                    safeClose(crs);
                }

                // MAX over the whole table means ids are unique across all users, not just within
                // one user; if the current maximum is 7, the new mapping gets 8.
                crs = l_db.query("USER_LIST_INFO", new String[] { "MAX(" + "LIST_TYPE"
                        + ")" }, //
                        null, //
                        null, //
                        null, //
                        null, //
                        null //
                        );
                // Stays 1 only if the aggregate query returns no row.
                int listType = 1;
                if (crs.moveToFirst()) {
                    listType = crs.getInt(0) + 1;
                }
                final ContentValues insertValues = new ContentValues();
                insertValues.put("USER_ID", userId);
                insertValues.put("USER_LIST_TYPE", userListType);
                insertValues.put("LIST_TYPE", listType);
                l_db.insertWithOnConflict("USER_LIST_INFO", null, insertValues, SQLiteDatabase.CONFLICT_REPLACE);

                l_db.setTransactionSuccessful();

                return listType;
            } finally {
                l_db.endTransaction();
                safeClose(crs);

                l_db.close();
            }
        }
    }

    /**
     * 小説リストIDからユーザー情報を取得
     * 
     * @return ユーザーID（long) ユーザーリストタイプ（int)
     */
    public Number[] getUserListType(final int listType) {
        // Reverse lookup of getUserListType(long, int). It returns a Long user id and an Integer
        // user list type in that order, or null when no user mapping owns the list type.
        synchronized (lockObj) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor crs = null;
            try {
                crs = db.query("USER_LIST_INFO", //
                        new String[] { "USER_ID", //
                                "USER_LIST_TYPE" }, //
                        "LIST_TYPE=" + listType, //
                        null, //
                        null, //
                        null, //
                        null //
                        );
                if (crs.moveToFirst()) {
                    return new Number[] { crs.getLong(0), crs.getInt(1) };
                } else {
                    return null;
                }
            } finally {
                safeClose(crs);
                db.close();
            }
        }
    }

    /**
     * 全てのデータを削除
     */
    public void dispose() {
        // All table deletions run in one transaction, so either every table is emptied or none is.
        // The tables remain; only their rows are removed.
        synchronized (lockObj) {
            AppLog.i("deleting all novel db data");
            final SQLiteDatabase l_db = dbHelper.getWritableDatabase();
            l_db.beginTransaction();
            try {
                l_db.delete("NOVEL_INFO", null, null);
                l_db.delete("LIST_INFO", null, null);
                l_db.delete("MAX_PAGE_INFO", null, null);
                l_db.delete("COMMENT_INFO", null, null);
                l_db.delete("TAG_CLOUD", null, null);
                l_db.delete("CURRENT_TAG", null, null);
                l_db.delete("LAST_POSITION_INFO", null, null);
                l_db.delete("NOVEL_TAG_INFO", null, null);
                l_db.delete("NOVEL_SERIES_INFO", null, null);
                l_db.delete("BOOKMARK_DETAIL_USER_INFO", null, null);
                l_db.delete("ENQ_INFO", null, null);
                l_db.delete("NOVEL_ILLUST_INFO", null, null);
                l_db.delete("USER_LIST_INFO", null, null);
                l_db.setTransactionSuccessful();


            } finally {
                l_db.endTransaction();
                l_db.close();
            }
        }
    }
    
}
