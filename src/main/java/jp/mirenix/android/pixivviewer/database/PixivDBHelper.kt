/*
 * Builds and maintains the app's local SQLite schema on top of SQLiteOpenHelper. On first open it
 * runs create to make every table; when the stored version differs it runs onUpgrade. onUpgrade
 * copies the search conditions to a cache file and the filter entries into memory, drops the
 * tables, recreates them and writes both sets back, so the other cached tables start empty. create
 * and drop must name the same tables, with NotificationDao adding and removing its own table in
 * both, and the reads must come before drop and the restores after create.
 */
package jp.mirenix.android.pixivviewer.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.io.IOException
import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.entity.FilterInfo

/**
 * Hands the application context, not the one passed in, to the superclass; dbname defaults to
 * "pixiv_info", so callers normally open one shared file.
 */
class PixivDBHelper(
        context_: Context, dbname: String = "pixiv_info")
    : SQLiteOpenHelper(
        context_.applicationContext, dbname, null, DB_VERSION) {

    companion object {
        /**
         * SQLiteOpenHelper compares this with the version stored in the file: a higher value here
         * makes it call onUpgrade with both numbers, and drop compares those against 2011070401.
         */
        private var DB_VERSION = 2014062801
    }

    /**
     * Application context kept for onUpgrade's cacheDir lookup; the !! throws a
     * NullPointerException if applicationContext is null.
     */
    val context: Context = context_.applicationContext!!

    /**
     * Runs only when the database file has no schema yet, so it is just the full create with no
     * data to keep.
     */
    override fun onCreate(db: SQLiteDatabase) {
        create(db)
    }

    // Backs up search conditions and filters, recreates the tables, then restores them.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        // The temp file holds search conditions only for the length of this call, between the save
        // before drop and the restore after create.
        val tempFile = File(
            context.cacheDir.absolutePath + File.separator + "_searchcondition.txt")
        val parentDir = tempFile.parentFile
        // A failure here is only logged and the upgrade goes on; the save below reports any
        // resulting error through its own IOException handler.
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            AppLog.e("failed to create parentDir" + parentDir)
        }

        // Each DAO call below gets the db being upgraded passed in directly, instead of opening
        // the database again while the upgrade is still in progress.
        val searchConditionDao = PixivSearchConditionDao(this)
        val filterInfoDao = FilterInfoDao(this)

        try {
            // A failed save is logged, not rethrown, so the schema is still rebuilt even though
            // the search conditions may then be lost.
            searchConditionDao.saveSearchConditions(db, tempFile, -1L)
        } catch (e: IOException) {
            AppLog.e("failed to save SearchCondition:", e)
        }

        // Stays null if the read fails, which makes the restore step further down skip filters
        // entirely.
        var filterInfo: Array<FilterInfo>? = null
        try {
            filterInfo = filterInfoDao.getFilterInfoList(db)
        } catch (e: RuntimeException) {
            AppLog.e("failed to get filterinfo", e)
        }

        // drop must come first: create uses plain CREATE TABLE for every table but
        // SEARCH_CONDITION, which would fail on tables that still exist.
        drop(db, oldVersion, newVersion)
        create(db)

        try {
            // Reads the cache file back into the freshly created SEARCH_CONDITION table; an
            // IOException here is logged and the upgrade still finishes.
            searchConditionDao.restoreSearchConditions(db, tempFile)
        } catch (e: IOException) {
            AppLog.e("failed to restore SearchCondition:", e)
        }

        if (filterInfo != null) {
            try {
                // One try wraps the whole loop, so an exception on one entry stops the rest, while
                // entries registered before it stay in the table.
                for (entry in filterInfo) {
                    filterInfoDao.register(db, entry)
                }
            } catch (e: RuntimeException) {
                AppLog.e("failed to restore filterinfo", e)
            }
        }
    }

    /**
     * Reuses one StringBuilder, cleared with setLength(0) before each statement. Only
     * SEARCH_CONDITION says IF NOT EXISTS, because drop can leave that table in place.
     */
    private fun create(db: SQLiteDatabase) {
        val sb = StringBuilder()

        sb.append("CREATE TABLE USER_INFO (")
        // ID has no declared type, so SQLite applies no type affinity and stores each value as
        // given.
        sb.append("ID PRIMARY KEY, ")
        sb.append("NAME TEXT, ")
        sb.append("AVATAR_URL TEXT, ")
        sb.append("LOGIN_USER INTEGER, ")
        sb.append("WORK_COUNT INTEGER, ")
        sb.append("BOOKMARK_COUNT INTEGER, ")
        sb.append("IMAGE_RESPONSE_COUNT INTEGER, ")
        sb.append("FAVORITE_COUNT INTEGER, ")
        sb.append("MYPIXIV_COUNT INTEGER, ")
        sb.append("PROFILE TEXT, ")
        sb.append("COMMENT TEXT, ")
        sb.append("PREMIUM_USER INTEGER, ")
        sb.append("NOVEL_WORK_COUNT INTEGER")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE ILLUST_INFO (")
        sb.append("ID PRIMARY KEY, ")
        sb.append("TITLE TEXT, ")
        sb.append("CAPTION TEXT, ")
        sb.append("PUBDATE TIMESTAMP, ")
        sb.append("USER_RATING_POINT INTEGER, ")
        sb.append("RATING_POINT INTEGER, ")
        sb.append("VIEWS INTEGER, ")
        sb.append("RATING_COUNT INTEGER, ")
        // LONG is not an SQLite type name; a declared type without INT, CHAR, CLOB, TEXT, BLOB,
        // REAL, FLOA or DOUB gets NUMERIC affinity, as do TIMESTAMP and NUMBER elsewhere here.
        sb.append("USER_ID LONG, ")
        sb.append("THUMBNAIL_URL TEXT, ")
        sb.append("MEDIUM_URL TEXT, ")
        sb.append("LARGE_URL TEXT,")
        sb.append("MANGA_PAGE INTEGER, ")
        sb.append("TYPE_FLAG INTEGER, ")
        sb.append("BOOKMARKED INTEGER, ")
        sb.append("TAG_EDITABLE INTEGER,")
        sb.append("COMMENT_COUNT INTEGER, ")
        sb.append("BOOKMARK_COUNT INTEGER, ")
        sb.append("TT TEXT, ")
        sb.append("ENQ_TITLE TEXT, ")
        sb.append("ENQ_ENABLED INTEGER,")
        sb.append("FOREIGN KEY (USER_ID) REFERENCES USER_INFO (ID)")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE LIST_INFO (")
        sb.append("TYPE INTEGER, ")
        sb.append("PAGE INTEGER, ")
        sb.append("ID LONG, ")
        sb.append("SEQ INTEGER, ")
        sb.append("KIND TEXT")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE COMMENT_INFO (")
        sb.append("ID INTEGER NOT NULL, ")
        sb.append("ILLUST_ID LONG NOT NULL, ")
        sb.append("USER_ID LONG NOT NULL, ")
        sb.append("COMMENT_DATE TEXT NOT NULL, ")
        sb.append("COMMENT TEXT NOT NULL, ")
        sb.append("TT TEXT, ")
        sb.append("STAMP_URL TEXT,")
        // When enforced, deleting an ILLUST_INFO or USER_INFO row also deletes the comments that
        // point at it.
        sb.append("FOREIGN KEY (ILLUST_ID) REFERENCES ILLUST_INFO (ID) ON DELETE CASCADE,")
        sb.append("FOREIGN KEY (USER_ID) REFERENCES USER_INFO (ID) ON DELETE CASCADE")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE ENQ_INFO (")
        sb.append("ILLUST_ID LONG, ")
        sb.append("SEQ INTEGER, ")
        sb.append("ANSWER TEXT, ")
        sb.append("ANSWER_COUNT INTEGER,")
        sb.append("PRIMARY KEY (ILLUST_ID, SEQ),")
        sb.append("FOREIGN KEY (ILLUST_ID) REFERENCES ILLUST_INFO (ID) ON DELETE CASCADE")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE IF NOT EXISTS SEARCH_CONDITION (")
        sb.append("ID INTEGER PRIMARY KEY, ")
        sb.append("TYPE NUMBER, ")
        sb.append("WORDS TEXT, ")
        sb.append("SEQ INTEGER, ")
        sb.append("USER_ID INTEGER")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE MAX_PAGE_INFO (")
        sb.append("TYPE INTEGER PRIMARY KEY, ")
        sb.append("MAX_PAGE INTEGER NOT NULL")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE LAST_POSITION_INFO (")
        sb.append("TAG TEXT, ")
        sb.append("TARGET_ID LONG, ")
        sb.append("POSITION INTEGER, ")
        sb.append("PRIMARY KEY (TAG, TARGET_ID)")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE MANGA_INFO (")
        sb.append("ILLUST_ID LONG, ")
        sb.append("PAGE INTEGER, ")
        sb.append("THUMBNAIL_URL TEXT, ")
        sb.append("VIEW_URL TEXT, ")
        sb.append("ORIGINAL_URL TEXT, ")
        // ON CONFLICT REPLACE makes a second insert for the same (ILLUST_ID, PAGE), e.g. page 0 of
        // illust 123, replace the old row instead of failing.
        sb.append(" PRIMARY KEY (ILLUST_ID, PAGE) ON CONFLICT REPLACE, ")
        sb.append(" FOREIGN KEY (ILLUST_ID) REFERENCES ILLUST_INFO (ID) ON DELETE CASCADE")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE TAG_CLOUD (")
        sb.append("USER_ID LONG, ")
        sb.append("TYPE INTEGER, ")
        sb.append("TAG TEXT, ")
        sb.append("COUNT_STR TEXT, ")
        sb.append("PRIVATE_COUNT_STR TEXT, ")
        // Same replace-on-conflict rule: a repeated (USER_ID, TYPE, TAG) triple overwrites the
        // stored counts.
        sb.append(" PRIMARY KEY (USER_ID, TYPE, TAG) ON CONFLICT REPLACE, ")
        sb.append(" FOREIGN KEY (USER_ID) REFERENCES USER_INFO (ID) ON DELETE CASCADE")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE CURRENT_TAG (")
        sb.append("ID INTEGER PRIMARY KEY, ")
        sb.append("TAG TEXT, ")
        sb.append("ORDERING TEXT, ")
        sb.append("SCD TEXT")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE ILLUST_TAG_INFO (")
        sb.append("ILLUST_ID LONG, ")
        sb.append("TAG TEXT, ")
        sb.append("USER_TAG INTEGER, ")
        sb.append("PRIMARY KEY (ILLUST_ID, TAG), ")
        sb.append("FOREIGN KEY (ILLUST_ID) REFERENCES ILLUST_INFO (ID) ON DELETE CASCADE")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE USER_LIST_INFO (")
        sb.append("USER_ID INTEGER, ")
        sb.append("USER_LIST_TYPE INTEGER, ")
        sb.append("LIST_TYPE INTEGER,")
        sb.append("PRIMARY KEY (USER_ID, USER_LIST_TYPE),")
        sb.append("FOREIGN KEY (USER_ID) REFERENCES USER_INFO (ID)")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE BOOKMARK_DETAIL_USER_INFO (")
        // SEQ INTEGER PRIMARY KEY aliases the rowid, so an insert that omits SEQ gets the next
        // rowid automatically.
        sb.append(" SEQ INTEGER PRIMARY KEY,")
        sb.append("ILLUST_ID LONG, ")
        sb.append("DATE TEXT, ")
        sb.append("USER_ID LONG, ")
        sb.append("USER_NAME TEXT, ")
        sb.append("USER_MICRO_AVATOR_URL TEXT, ")
        sb.append("TAGS TEXT, ")
        sb.append("COMMENT TEXT, ")
        sb.append("FOREIGN KEY (ILLUST_ID) REFERENCES ILLUST_INFO (ID) ON DELETE CASCADE")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE FILTER_INFO (")
        sb.append(" SEQ INTEGER PRIMARY KEY, ")
        sb.append("USER_ID LONG, ")
        sb.append("TYPE INTEGER, ")
        sb.append("WORD TEXT)")
        db.execSQL(sb.toString())

        // NotificationDao creates its own table here, and drop calls NotificationDao.dropTable to
        // match.
        NotificationDao.createTable(db)
        sb.setLength(0)
        sb.append("CREATE TABLE HISTORY_INFO (")
        // AUTOINCREMENT keeps _id values from being reused after rows are deleted, unlike a plain
        // INTEGER PRIMARY KEY.
        sb.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT, ")
        sb.append("TYPE INTEGER, ")
        sb.append("DATE TEXT, ")
        sb.append("ILLUST_ID LONG, ")
        sb.append("TITLE TEXT, ")
        sb.append("POINT INTEGER, ")
        sb.append("USER_ID LONG, ")
        sb.append("USER_NAME TEXT, ")
        sb.append("SEQ INTEGER")
        sb.append(")")
        db.execSQL(sb.toString())

        sb.setLength(0)
        sb.append("CREATE TABLE UGOIRA_INFO (")
        sb.append(" ILLUST_ID LONG, ")
        sb.append("TYPE INTEGER, ")
        sb.append("JSON TEXT,")
        sb.append("PRIMARY KEY (ILLUST_ID, TYPE),")
        sb.append("FOREIGN KEY (ILLUST_ID) REFERENCES ILLUST_INFO (ID) ON DELETE CASCADE")
        sb.append(")")
        db.execSQL(sb.toString())
    }

    /**
     * The version numbers matter only for SEARCH_CONDITION. BOOKMARK_TAG is dropped even though
     * create never makes it, so any such table in an existing file is removed.
     */
    private fun drop(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS USER_INFO")
        db.execSQL("DROP TABLE IF EXISTS ILLUST_INFO")
        db.execSQL("DROP TABLE IF EXISTS LIST_INFO")
        db.execSQL("DROP TABLE IF EXISTS COMMENT_INFO")
        db.execSQL("DROP TABLE IF EXISTS ENQ_INFO")

        // Dropped only when the upgrade crosses this number: oldVersion 2011010101 to newVersion
        // 2014062801 drops it, while oldVersion 2012010101 keeps it and its rows.
        if (oldVersion < 2011070401 && newVersion >= 2011070401) {
            db.execSQL("DROP TABLE IF EXISTS SEARCH_CONDITION")
        }

        db.execSQL("DROP TABLE IF EXISTS MAX_PAGE_INFO")
        db.execSQL("DROP TABLE IF EXISTS LAST_POSITION_INFO")

        db.execSQL("DROP TABLE IF EXISTS MANGA_INFO")
        db.execSQL("DROP TABLE IF EXISTS BOOKMARK_TAG")

        db.execSQL("DROP TABLE IF EXISTS TAG_CLOUD")
        db.execSQL("DROP TABLE IF EXISTS CURRENT_TAG")

        db.execSQL("DROP TABLE IF EXISTS ILLUST_TAG_INFO")
        db.execSQL("DROP TABLE IF EXISTS USER_LIST_INFO")

        db.execSQL("DROP TABLE IF EXISTS BOOKMARK_DETAIL_USER_INFO")

        db.execSQL("DROP TABLE IF EXISTS FILTER_INFO")

        NotificationDao.dropTable(db)

        db.execSQL("DROP TABLE IF EXISTS HISTORY_INFO")
        db.execSQL("DROP TABLE IF EXISTS UGOIRA_INFO")
    }
}
