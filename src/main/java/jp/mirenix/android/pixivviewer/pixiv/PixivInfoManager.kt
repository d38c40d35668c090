/*
 * Caches Pixiv data in a local SQLite database named "pixiv_info" and serves it to the rest of the
 * app behind a single lock. Most methods hand off to a per-table DAO, built lazily over one shared
 * PixivDBHelper. The rest query list, page, position, tag and user-list bookkeeping tables
 * directly. Every public method enters synchronized(lockObj), and because lockObj lives in the
 * companion, calls from all instances run one at a time. The direct queries take a database from
 * the helper, close their cursor and then the database before returning, and their writes run
 * inside a transaction that is committed only after every statement has succeeded.
 */
package jp.mirenix.android.pixivviewer.pixiv

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.IOException
import java.io.InputStream

import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.database.BookmarkDetailUserInfoDao
import jp.mirenix.android.pixivviewer.database.HistoryDao
import jp.mirenix.android.pixivviewer.database.NotificationDao
import jp.mirenix.android.pixivviewer.database.PixivCommentInfoDao
import jp.mirenix.android.pixivviewer.database.PixivDBHelper
import jp.mirenix.android.pixivviewer.database.PixivIllustInfoDao
import jp.mirenix.android.pixivviewer.database.PixivMangaInfoDao
import jp.mirenix.android.pixivviewer.database.PixivSearchConditionDao
import jp.mirenix.android.pixivviewer.database.PixivUserInfoDao
import jp.mirenix.android.pixivviewer.database.TagCloudDao
import jp.mirenix.android.pixivviewer.database.UgoiraDao
import jp.mirenix.android.pixivviewer.entity.BookmarkDetailUserInfo
import jp.mirenix.android.pixivviewer.entity.CloudTag
import jp.mirenix.android.pixivviewer.entity.HistoryItem
import jp.mirenix.android.pixivviewer.entity.PixivCommentInfo
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo
import jp.mirenix.android.pixivviewer.entity.PixivMangaInfo
import jp.mirenix.android.pixivviewer.entity.PixivNotification
import jp.mirenix.android.pixivviewer.entity.PixivSearchCondition
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo
import jp.mirenix.android.pixivviewer.entity.UgoiraInfo

class PixivInfoManager(context: Context) {

    /**
     * Every DAO below receives this same helper instance, so all tables are read and written
     * through one database.
     */
    private val dbHelper: PixivDBHelper = PixivDBHelper(context, "pixiv_info")
    /**
     * Each DAO is constructed on first use, so a manager that only touches a few tables never
     * builds the others.
     */
    private val illustInfoDao: PixivIllustInfoDao by lazy { PixivIllustInfoDao(dbHelper) }
    private val userInfoDao: PixivUserInfoDao by lazy { PixivUserInfoDao(dbHelper) }
    private val mangaInfoDao: PixivMangaInfoDao by lazy { PixivMangaInfoDao(dbHelper) }
    private val bookmarkTagDao: TagCloudDao by lazy { TagCloudDao(dbHelper) }
    private val searchConditionDao: PixivSearchConditionDao by lazy { PixivSearchConditionDao(dbHelper) }
    private val commentDao: PixivCommentInfoDao by lazy { PixivCommentInfoDao(dbHelper) }
    private val bookmarkDetailDao: BookmarkDetailUserInfoDao by lazy { BookmarkDetailUserInfoDao(dbHelper) }
    private val notificationDao: NotificationDao by lazy { NotificationDao(dbHelper) }
    private val historyDao: HistoryDao by lazy { HistoryDao(dbHelper) }
    private val ugoDao: UgoiraDao by lazy { UgoiraDao(dbHelper) }

    fun getLoginUserId(): Long {
        synchronized(lockObj) { return userInfoDao.getLoginUserId() }
    }

    fun getSearchConditionList(): Array<PixivSearchCondition> {
        synchronized(lockObj) { return searchConditionDao.getSearchConditionList() }
    }

    fun getNotifications(): Array<PixivNotification> {
        synchronized(lockObj) { return notificationDao.getNotifications() }
    }

    /**
     * Holding the lock while closing means no other method of this class is partway through a
     * query when the helper's handles are released.
     */
    fun close() {
        synchronized(lockObj) {
            dbHelper.close()
        }
    }

    fun registerLoginUser(id: Long, isPremium: Boolean) {
        synchronized(lockObj) { userInfoDao.registerLoginUser(id, isPremium) }
    }

    fun getIllustList(listType: Int): Array<PixivIllustInfo> {
        synchronized(lockObj) { return illustInfoDao.getIllustList(listType) }
    }

    fun getIllustListCount(listType: Int): Int {
        synchronized(lockObj) { return illustInfoDao.getIllustListCount(listType) }
    }

    fun getIllust(illustId: Long): PixivIllustInfo? {
        synchronized(lockObj) { return illustInfoDao.getIllust(illustId) }
    }

    fun getUserInfo(id: Long): PixivUserInfo? {
        synchronized(lockObj) { return userInfoDao.getUserInfo(id) }
    }

    fun getUserList(listType: Int): Array<PixivUserInfo> {
        synchronized(lockObj) { return userInfoDao.getUserList(listType) }
    }

    fun getSearchCondition(id: Int): PixivSearchCondition? {
        synchronized(lockObj) { return searchConditionDao.getSearchCondition(id) }
    }

    fun moveSearchConditionUp(id: Int) {
        synchronized(lockObj) { searchConditionDao.moveSearchConditionUp(id) }
    }

    fun moveSearchConditionDown(id: Int) {
        synchronized(lockObj) { searchConditionDao.moveSearchConditionDown(id) }
    }

    fun getMangaInfoList(illustId: Long): Array<PixivMangaInfo> {
        synchronized(lockObj) { return mangaInfoDao.getMangaInfoList(illustId) }
    }

    fun getMangaInfo(illustId: Long, page: Int): PixivMangaInfo? {
        synchronized(lockObj) { return mangaInfoDao.getMangaInfo(illustId, page) }
    }

    fun getCloudTagList(userId: Long, tagType: Int): Array<CloudTag> {
        synchronized(lockObj) { return bookmarkTagDao.getTagCloudList(userId, tagType) }
    }

    fun getComments(illustId: Long): Array<PixivCommentInfo> {
        synchronized(lockObj) { return commentDao.getComments(illustId) }
    }

    fun getHistories(type: Int): Array<HistoryItem> {
        synchronized(lockObj) { return historyDao.getHistories(type) }
    }

    fun clearHistories() {
        synchronized(lockObj) { historyDao.clearHistories() }
    }

    fun register(listType: Int, page: Int, info: List<PixivIllustInfo>) {
        synchronized(lockObj) { illustInfoDao.register(listType, page, info) }
    }

    fun clearIllustList(listType: Int) {
        synchronized(lockObj) { illustInfoDao.clearIllustList(listType) }
    }

    fun register(illustInfo: PixivIllustInfo) {
        synchronized(lockObj) { illustInfoDao.register(illustInfo) }
    }

    fun registerIllustInfoList(illustInfoList: List<PixivIllustInfo>) {
        synchronized(lockObj) { illustInfoDao.register(illustInfoList) }
    }

    fun register(userInfo: PixivUserInfo) {
        synchronized(lockObj) { userInfoDao.register(userInfo) }
    }

    fun registerUsers(userInfoList: List<PixivUserInfo>) {
        synchronized(lockObj) { userInfoDao.register(userInfoList) }
    }

    fun registerUsers(listType: Int, page: Int, userInfoList: List<PixivUserInfo>) {
        synchronized(lockObj) { userInfoDao.register(listType, page, userInfoList) }
    }

    fun clearUserList(listType: Int) {
        synchronized(lockObj) { userInfoDao.clearUserList(listType) }
    }

    fun register(cond: PixivSearchCondition): Int {
        synchronized(lockObj) { return searchConditionDao.register(cond) }
    }

    fun removeSearchCondition(id: Int) {
        synchronized(lockObj) { searchConditionDao.removeSearchCondition(id) }
    }

    fun fixSearchConditionSequence(id: Int): Boolean {
        synchronized(lockObj) { return searchConditionDao.fixSearchConditionSequence(id) }
    }

    fun rebuildSearchConditions() {
        synchronized(lockObj) { searchConditionDao.rebuildSearchConditions() }
    }

    @Throws(IOException::class)
    fun saveSearchConditions(file: File, userId: Long) {
        synchronized(lockObj) { searchConditionDao.saveSearchConditions(file, userId) }
    }

    @Throws(IOException::class)
    fun restoreSearchConditions(file: File) {
        synchronized(lockObj) { searchConditionDao.restoreSearchConditions(file) }
    }

    @Throws(IOException::class)
    fun restoreSearchConditions(`is`: InputStream) {
        synchronized(lockObj) { searchConditionDao.restoreSearchConditions(`is`) }
    }

    fun register(mangaInfoList: List<PixivMangaInfo>) {
        synchronized(lockObj) { mangaInfoDao.register(mangaInfoList) }
    }

    fun register(mangaInfo: PixivMangaInfo) {
        synchronized(lockObj) { mangaInfoDao.register(mangaInfo) }
    }

    fun register(ugoInfo: UgoiraInfo) {
        synchronized(lockObj) { ugoDao.register(ugoInfo) }
    }

    fun register(tags: Array<CloudTag>) {
        synchronized(lockObj) { bookmarkTagDao.register(tags) }
    }

    fun registerHistories(histories: List<HistoryItem>) {
        synchronized(lockObj) { historyDao.register(histories) }
    }

    fun registerComments(commentInfoList: List<PixivCommentInfo>) {
        synchronized(lockObj) { commentDao.register(commentInfoList) }
    }

    fun removeComments(illustId: Long) {
        synchronized(lockObj) { commentDao.removeComments(illustId) }
    }

    /**
     * Groups LIST_INFO by TYPE and keeps only the group for listType through the HAVING clause, so
     * the single result row holds the highest PAGE stored for that list. For example, pages 1, 2
     * and 3 stored for type 300 give 3. With no rows for the list the cursor is empty and -1 is
     * returned.
     */
    fun getCurrentPage(listType: Int): Int {
        synchronized(lockObj) {
            val db = dbHelper.readableDatabase
            var c: Cursor? = null
            var ret = -1
            try {
                c = db.query("LIST_INFO", arrayOf("MAX(PAGE)"), null, null, "TYPE", "TYPE=$listType", null)
                if (c != null && c.moveToFirst()) {
                    ret = c.getInt(0)
                }
            } finally {
                // Closing happens in finally, cursor first and then the database, so both are
                // released even when the query throws.
                safeClose(c)
                db.close()
            }
            return ret
        }
    }

    /**
     * Reads the MAX_PAGE that setMaxPage stored for the list. An empty result becomes null and
     * then -1, so -1 means no maximum has been recorded for that list yet.
     */
    fun getMaxPage(listType: Int): Int {
        synchronized(lockObj) {
            val db = dbHelper.readableDatabase
            var c: Cursor? = null
            var total: Int?
            try {
                c = db.query("MAX_PAGE_INFO", arrayOf("MAX_PAGE"),
                        "TYPE=$listType",
                        null, null, null, null)
                // getCount is checked before moveToFirst, so the column is read only when a row
                // actually came back.
                total = if (c!!.getCount() == 0) null else {
                    c.moveToFirst()
                    c.getInt(0)
                }
            } finally {
                safeClose(c)
                db.close()
            }
            return total ?: -1
        }
    }

    /**
     * Stores the maximum page for one list. When the insert conflicts with an existing row,
     * CONFLICT_REPLACE drops that row and keeps the new one, so repeated calls leave the latest
     * value.
     */
    fun setMaxPage(listType: Int, maxPage: Int) {
        synchronized(lockObj) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                val values = ContentValues(2)
                values.put("TYPE", listType)
                values.put("MAX_PAGE", maxPage)
                db.insertWithOnConflict("MAX_PAGE_INFO", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }

        }
    }

    /**
     * The subquery finds the SEQ of illustId in the list and adds one, and the outer query counts
     * rows at exactly that SEQ. A gap in the sequence therefore reads as no next item. If illustId
     * is not in the list, the subquery yields NULL, nothing matches, and false is returned. For
     * example, an item at SEQ 4 with a row at SEQ 5 gives true.
     */
    fun canNext(listType: Int, illustId: Long): Boolean {
        synchronized(lockObj) {
            val db = dbHelper.readableDatabase
            var c: Cursor? = null
            var whereClause: String
            var ret = false
            try {
                whereClause = "TYPE=$listType AND SEQ=(SELECT SEQ+1 FROM LIST_INFO WHERE TYPE=$listType AND ID=$illustId)"
                // COUNT(*) always yields one row, so moveToFirst succeeds even when nothing
                // matches; the count, not the presence of a row, carries the answer.
                c = db.query("LIST_INFO", arrayOf("COUNT(*)"), whereClause, null, null, null, null)
                if (c != null && c.moveToFirst()) {
                    ret = c.getInt(0) > 0
                }
            } finally {
                safeClose(c)
                db.close()
            }
            return ret
        }
    }

    /**
     * Mirrors canNext with SEQ-1. The first item in a list has no row one below it, so it gives
     * false.
     */
    fun canPrev(listType: Int, illustId: Long): Boolean {
        synchronized(lockObj) {
            val db = dbHelper.readableDatabase
            var c: Cursor? = null
            var whereClause: String
            var ret = false
            try {
                whereClause = "TYPE=$listType AND SEQ=(SELECT SEQ-1 FROM LIST_INFO WHERE TYPE=$listType AND ID=$illustId)"
                c = db.query("LIST_INFO", arrayOf("COUNT(*)"), whereClause, null, null, null, null)
                if (c != null && c.moveToFirst()) {
                    ret = c.getInt(0) > 0
                }
            } finally {
                safeClose(c)
                db.close()
            }
            return ret
        }
    }

    /**
     * Unlike canNext, this accepts any larger SEQ, ordered ascending and limited to one row, so
     * gaps are skipped. With SEQs 4, 7 and 9 and illustId at 4, it returns the ID stored at 7. It
     * returns -1 when illustId is last or absent.
     */
    fun nextInList(listType: Int, illustId: Long): Long {
        synchronized(lockObj) {
            val db = dbHelper.readableDatabase
            var c: Cursor? = null
            var whereClause: String
            var ret: Long = -1
            try {
                whereClause = "TYPE=$listType AND SEQ>(SELECT SEQ FROM LIST_INFO WHERE TYPE=$listType AND ID=$illustId)"
                c = db.query("LIST_INFO", arrayOf("ID"), whereClause, null, null, null, "SEQ ASC", "1")
                if (c != null && c.moveToFirst()) {
                    ret = c.getLong(0)
                }
            } finally {
                safeClose(c)
                db.close()
            }
            return ret
        }
    }

    /**
     * Descending order with a limit of one picks the nearest smaller SEQ. It returns -1 when
     * illustId is first in the list or not in it.
     */
    fun prevInList(listType: Int, illustId: Long): Long {
        synchronized(lockObj) {
            val db = dbHelper.readableDatabase
            var c: Cursor? = null
            var whereClause: String
            var ret: Long = -1
            try {
                whereClause = "TYPE=$listType AND SEQ<(SELECT SEQ FROM LIST_INFO WHERE TYPE=$listType AND ID=$illustId)"
                c = db.query("LIST_INFO", arrayOf("ID"), whereClause, null, null, null, "SEQ DESC", "1")
                if (c != null && c.moveToFirst()) {
                    ret = c.getLong(0)
                }
            } finally {
                safeClose(c)
                db.close()
            }
            return ret
        }
    }

    /**
     * Returns the stored SEQ of illustId within the list, or -1 when absent. The limit keeps only
     * the first match if the id appears more than once.
     */
    fun getCurrentPosition(listType: Int, illustId: Long): Long {
        synchronized(lockObj) {
            val db = dbHelper.readableDatabase
            var c: Cursor? = null
            var whereClause: String
            var ret: Long = -1
            try {
                whereClause = "TYPE=$listType AND ID=$illustId"
                c = db.query("LIST_INFO", arrayOf("SEQ"), whereClause, null, null, null, null, "1")
                if (c != null && c.moveToFirst()) {
                    ret = c.getLong(0)
                }
            } finally {
                safeClose(c)
                db.close()
            }
            return ret
        }
    }

    /**
     * Performs a hand-made upsert keyed on tag and targetId. The tag is bound as a query argument,
     * while targetId is written into the SQL text. If a row for the pair exists it is updated,
     * otherwise a new row is inserted. The existence check and the write share one transaction
     * under the lock, so they act as a single step.
     */
    fun saveLastPosition(tag: String, targetId: Long, pos: Long) {
        synchronized(lockObj) {
            val db = dbHelper.writableDatabase
            var c: Cursor? = null
            db.beginTransaction()
            try {
                c = db.query("LAST_POSITION_INFO", arrayOf("POSITION"), "TAG=? AND TARGET_ID=$targetId",
                        arrayOf(tag), null, null, null)
                val values = ContentValues(3)
                values.put("TAG", tag)
                values.put("TARGET_ID", targetId)
                values.put("POSITION", pos)
                if (c != null && c.moveToFirst()) {
                    db.update("LAST_POSITION_INFO", values, "TAG=? AND TARGET_ID=$targetId",
                            arrayOf(tag))
                } else {
                    db.insertWithOnConflict("LAST_POSITION_INFO", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                safeClose(c)
                db.close()
            }
        }
    }

    /**
     * Returns the position saved for the tag and target, or -1 when none is stored. The column is
     * read as an Int and then widened to Long.
     */
    fun getLastPosition(tag: String, targetId: Long): Long {
        synchronized(lockObj) {
            val db = dbHelper.readableDatabase
            var c: Cursor? = null
            var ret: Long = -1
            try {
                c = db.query("LAST_POSITION_INFO", arrayOf("POSITION"), "TAG=? AND TARGET_ID=$targetId",
                        arrayOf(tag), null, null, null)
                if (c != null && c.moveToFirst()) {
                    ret = c.getInt(0).toLong()
                }
            } finally {
                safeClose(c)
                db.close()
            }
            return ret
        }
    }

    /**
     * Removes every saved position under the tag, whatever its target id.
     */
    fun clearLastPosition(tag: String) {
        synchronized(lockObj) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                db.delete("LAST_POSITION_INFO", "TAG=?", arrayOf(tag))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }
    }

    /**
     * Returns the TAG column of the row stored for id, or null when no row exists.
     */
    fun getCurrentTag(id: Int): String? {
        synchronized(lockObj) {
            val db = dbHelper.readableDatabase
            var c: Cursor? = null
            var ret: String? = null
            try {
                c = db.query("CURRENT_TAG", arrayOf("TAG"), "ID=$id", null, null, null, null)
                if (c != null && c.moveToFirst()) {
                    ret = c.getString(0)
                }
            } finally {
                safeClose(c)
                db.close()
            }
            return ret
        }
    }

    /**
     * Returns the stored tag, ordering and scd for id, in that order, or null when no row exists.
     */
    fun getCurrentTagSet(id: Int): Array<String>? {
        synchronized(lockObj) {
            val db = dbHelper.readableDatabase
            var c: Cursor? = null
            var ret: Array<String>? = null
            try {
                c = db.query("CURRENT_TAG", arrayOf("TAG", "ORDERING", "SCD"), "ID=$id", null, null, null, null)
                if (c!!.moveToFirst()) {
                    ret = arrayOf(c.getString(0), c.getString(1), c.getString(2))
                }
            } finally {
                safeClose(c)
                db.close()
            }
            return ret
        }
    }

    /**
     * Delete-then-insert replaces the whole row for id, so a null argument is stored as null
     * rather than keeping the earlier value. Both steps share one transaction, so a failure leaves
     * the previous row in place.
     */
    fun setCurrentTag(id: Int, tag: String?, order: String?, scd: String?) {
        synchronized(lockObj) {
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                db.delete("CURRENT_TAG", "ID=$id", null)
                val values = ContentValues()
                values.put("ID", id)
                values.put("TAG", tag)
                values.put("ORDERING", order)
                values.put("SCD", scd)
                db.insertWithOnConflict("CURRENT_TAG", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }
    }

    /**
     * Maps a (userId, userListType) pair to a list type number and allocates one on first request.
     * If the lookup finds the pair, the stored number is returned. Otherwise the new number is one
     * above the largest LIST_TYPE in the table, or 1 when the MAX query yields no row; for
     * example, an existing maximum of 7 gives 8. The new mapping is then inserted and committed.
     * The writable database is needed because of that insert. The found path never marks the
     * transaction successful, but it writes nothing, so ending the transaction loses nothing.
     */
    fun getUserListType(userId: Long, userListType: Int): Int {
        synchronized(lockObj) {
            val db = dbHelper.writableDatabase
            var c: Cursor? = null
            var ret: Int
            db.beginTransaction()
            try {
                c = db.query("USER_LIST_INFO", arrayOf("LIST_TYPE"),
                        "USER_ID=$userId AND USER_LIST_TYPE=$userListType",
                        null, null, null, null)
                // retObj is null only when no row matched, so any stored value, including 0, takes
                // the found branch.
                val retObj = if (c == null || !c.moveToFirst()) null else c.getInt(0)
                if (retObj != null) {
                    ret = retObj
                } else {
                    ret = 1
                    // The first cursor is closed before c is reassigned, because the finally block
                    // closes only the cursor c holds at the end.
                    safeClose(c)
                    // MAX is taken over the whole table, not per user, so every pair receives a
                    // number not used by any other user. Allocating under the lock keeps two
                    // threads from receiving the same number.
                    c = db.query("USER_LIST_INFO", arrayOf("MAX(LIST_TYPE)"), null, null, null, null, null)
                    if (c != null && c.moveToFirst()) {
                        ret = c.getInt(0) + 1
                    }
                    val values = ContentValues()
                    values.put("USER_ID", userId)
                    values.put("USER_LIST_TYPE", userListType)
                    values.put("LIST_TYPE", ret)
                    db.insertWithOnConflict("USER_LIST_INFO", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                    db.setTransactionSuccessful()
                }
            } finally {
                db.endTransaction()
                safeClose(c)
                db.close()
            }
            return ret
        }
    }

    // returns [userId, userListType] registered for the given listType
    fun getUserListType(listType: Int): LongArray? {
        synchronized(lockObj) {
            val db = dbHelper.readableDatabase
            var c: Cursor? = null
            var ret: LongArray? = null
            try {
                c = db.query("USER_LIST_INFO", arrayOf("USER_ID", "USER_LIST_TYPE"),
                        "LIST_TYPE=$listType", null,
                        null, null, null)
                if (c != null && c.moveToFirst()) {
                    // Acts as the reverse of the lookup above. USER_LIST_TYPE is read as an Int
                    // and widened so both values fit in one LongArray. A null result means no pair
                    // has been given this listType.
                    ret = longArrayOf(c.getLong(0), c.getInt(1).toLong())
                }
            } finally {
                safeClose(c)
                db.close()
            }
            return ret
        }
    }

    fun isUserExists(userId: Long): Boolean {
        synchronized(lockObj) {
            return userInfoDao.exists(userId)
        }
    }

    fun register(data: Array<BookmarkDetailUserInfo>) {
        synchronized(lockObj) { bookmarkDetailDao.register(data) }
    }

    fun getBookmarkDetail(illustId: Long): Array<BookmarkDetailUserInfo> {
        synchronized(lockObj) {
            return bookmarkDetailDao.getBookmarkDetailUserInfoList(illustId)
        }
    }

    fun clearBookmarkDetail(illustId: Long) {
        synchronized(lockObj) { bookmarkDetailDao.clearBookmarkDetailUserInfoList(illustId) }
    }

    fun registerNotifications(notifications: List<PixivNotification>) {
        synchronized(lockObj) { notificationDao.register(notifications) }

    }

    fun clearNotifications() {
        synchronized(lockObj) { notificationDao.clearNotifications() }
    }

    fun getUgoInfo(illustId: Long, type: UgoiraInfo.Type): UgoiraInfo {
        synchronized(lockObj) { return ugoDao.getUgoiraInfo(illustId, type) }
    }

    /**
     * Empties all sixteen listed tables in one transaction. If any delete throws, the transaction
     * ends unmarked and every table keeps its rows. The tables themselves remain; only their
     * contents go.
     */
    fun dispose() {
        synchronized(lockObj) {
            AppLog.i("deleting all db data")
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                db.delete("ILLUST_INFO", null, null)
                db.delete("LIST_INFO", null, null)
                db.delete("MAX_PAGE_INFO", null, null)
                db.delete("MANGA_INFO", null, null)
                db.delete("USER_INFO", null, null)
                db.delete("COMMENT_INFO", null, null)
                db.delete("TAG_CLOUD", null, null)
                db.delete("CURRENT_TAG", null, null)
                db.delete("LAST_POSITION_INFO", null, null)
                db.delete("ILLUST_TAG_INFO", null, null)
                db.delete("USER_LIST_INFO", null, null)
                db.delete("BOOKMARK_DETAIL_USER_INFO", null, null)
                db.delete("NOTIFICATIONS", null, null)
                db.delete("ENQ_INFO", null, null)
                db.delete("HISTORY_INFO", null, null)
                db.delete("UGOIRA_INFO", null, null)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }
    }

    fun addRatingPoint(illustId: Long, score: Int) {
        synchronized(lockObj) { illustInfoDao.addRatingPoint(illustId, score) }
    }

    companion object {

        const val LIST_TYPE_NEW_ARRIVAL_OF_ALL = 0
        const val LIST_TYPE_NEW_ARRIVAL_OF_FAVORITES = 100
        const val LIST_TYPE_NEW_ARRIVAL_OF_MYPIXIV = 200
        const val LIST_TYPE_RANKING_DAILY = 300
        const val LIST_TYPE_RANKING_WEEKY = 400
        const val LIST_TYPE_RANKING_MONTHLY = 500
        const val LIST_TYPE_RANKING_DAILY_MALE = 320
        const val LIST_TYPE_RANKING_DAILY_FEMALE = 340
        const val LIST_TYPE_MY_WORKS = 600
        const val LIST_TYPE_MY_WORKS_TAG = 601
        const val LIST_TYPE_MY_BOOKMARKS = 700
        const val LIST_TYPE_MY_BOOKMARKS_TAG = 710
        const val LIST_TYPE_MY_BOOKMARKS_PRIVATE = 720
        const val LIST_TYPE_MY_BOOKMARKS_PRIVATE_TAG = 730
        const val LIST_TYPE_R18_NEW_ARRIVAL_OF_ALL = 800
        const val LIST_TYPE_R18_NEW_ARRIVAL_OF_FAVORITES = 900
        const val LIST_TYPE_R18_RANKING_DAILY = 1000
        const val LIST_TYPE_R18_RANKING_DAILY_MALE = 1020
        const val LIST_TYPE_R18_RANKING_DAILY_FEMALE = 1040
        const val LIST_TYPE_R18_RANKING_WEEKLY = 1100
        const val LIST_TYPE_R18G_RANKING = 1200
        const val LIST_TYPE_ROOKIE_RANKING = 1300
        const val LIST_TYPE_GLOBAL_RANKING = 1400
        const val LIST_TYPE_TEMPORARY = 5000
        const val LIST_TYPE_SEARCH_CONDITION_BASE = 10000
        const val LIST_TYPE_HISTORY_BASE = 4000
        const val LIST_TYPE_BOOKMARK_DETAIL_BASE = 90000
        const val LIST_TYPE_USER_FAVORITE_BASE = 60000
        const val LIST_TYPE_USER_MYPIXIV_BASE = 70000

        /**
         * LIST_TYPE_USER_BASE sits at 50010, just above the fixed user list codes 50000 to 50003
         * defined after it.
         */
        const val LIST_TYPE_USER_BASE = 50010
        const val LIST_TYPE_USER_FAVORITE_PUBLIC = 50000
        const val LIST_TYPE_USER_FAVORITE_PRIVATE = 50001
        const val LIST_TYPE_USER_MYPIXIV = 50002
        const val LIST_TYPE_USER_FAVORITED = 50003
        const val LIST_TYPE_USER_SEARCH_RESULT = 80010
        const val LIST_TYPE_RECOMMENDED_USER = 80000

        const val LAST_POSITION_TAG_LIST = "LIST"
        const val LAST_POSITION_TAG_MANGA = "MANGA"
        const val LAST_POSITION_TAG_MEDIUM = "MEDIUM"
        const val LAST_POSITION_TAG_BOOKMARK_DETAIL_LIST = "BLIST"

        const val TAG_CLOUD_TYPE_WORKS = 0
        const val TAG_CLOUD_TYPE_BOOKMARK = 1

        const val USER_LIST_TYPE_NEW = 0
        const val USER_LIST_TYPE_BOOKMARK = 1
        const val USER_LIST_TYPE_IMAGE_RESPONSE = 2
        const val USER_LIST_TYPE_FAVORITE = 3
        const val USER_LIST_TYPE_MYPIXIV = 4

        const val HISTORY_TYPE_VIEW = 0
        const val HISTORY_TYPE_RATING = 1
        const val HISTORY_TYPE_COMMENT = 2

        /**
         * Because the lock is a single companion object, one monitor serializes every instance of
         * the manager, not just calls on the same object.
         */
        private val lockObj = Any()

        /**
         * Accepts null so finally blocks can call it even when the query threw before any cursor
         * was assigned.
         */
        private fun safeClose(c: Cursor?) {
            if (c != null) {
                c.close()
            }
        }
    }
}
