/*
 * Serializes filter registration, lookup by user id and deletion through one lock held in the
 * companion object, so all FilterManager instances take turns on the same database access. The
 * database helper and the DAO built on it are created lazily on first use, from the context passed
 * in. The constants name five integer filter type codes.
 */
package jp.mirenix.android.pixivviewer.pixiv

import android.content.Context
import jp.mirenix.android.pixivviewer.database.FilterInfoDao
import jp.mirenix.android.pixivviewer.database.PixivDBHelper
import jp.mirenix.android.pixivviewer.entity.FilterInfo

class FilterManager(context: Context) {

    companion object {
        const val FILTER_TYPE_NO_DISPLAY = 0

        const val FILTER_TYPE_NO_DISPLAY_EXACT_MATCH = 1

        const val FILTER_TYPE_NO_DISPLAY_TITLE = 2

        const val FILTER_TYPE_EMPHASIZE = 3

        const val FILTER_TYPE_EMPHASIZE_EXACT_MATCH = 4

        /**
         * Shared by every instance, so calls from separate managers still run one at a time.
         */
        private val lockObj = Any()
    }

    private val dbHelper: PixivDBHelper by lazy {
        PixivDBHelper(context)
    }
    private val filterDao: FilterInfoDao by lazy {
        FilterInfoDao(dbHelper)
    }

    fun register(info: FilterInfo) {
        synchronized(lockObj) {
            filterDao.register(info)
        }
    }

    fun getFilterInfoList(userId: Long): Array<FilterInfo> {
        synchronized(lockObj) {
            return filterDao.getFilterInfoList(userId)
        }
    }

    fun delete(finfo: FilterInfo) {
        synchronized(lockObj) {
            filterDao.delete(finfo)
        }
    }
}
