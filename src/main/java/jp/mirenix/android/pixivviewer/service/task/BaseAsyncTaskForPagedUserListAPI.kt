/*
 * Runs the same fetch, scrape and store cycle as the illustration variant, but for user lists.
 * Subclasses provide the page text and list type, and the scraped users go to registerUsers. The
 * count scraper is null by default, so the max page is updated only when a subclass supplies one.
 */
package jp.mirenix.android.pixivviewer.service.task

import android.os.AsyncTask
import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.BasicUserListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.IUserListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.ItemCountScraper
import jp.mirenix.android.pixivviewer.service.PixivService

abstract class BaseAsyncTaskForPagedUserListAPI constructor(
    service: PixivService, ua: PixivUserAgent,
    page: Int
) : BaseAsyncTask(service, ua) {
    val page: Int

    abstract fun getPageContent(page: Int): String?
    abstract val listType: Int
    open fun getCountScraper(): ItemCountScraper? {
        return null
    }

    protected open val scraper: IUserListScraper
        get() = BasicUserListScraper()

    override fun doInBackground(vararg p0: Void): Void? {
        val content = getPageContent(page)
        if (content.isNullOrEmpty()) {
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.USER_LIST_GET_FAILED")
            service.sendBroadcast(intent)
            return null
        }
        // The login user is refreshed from the same page before the list is scraped.
        recheckLoginUser(content)
        val list = scraper.scrape(content)
        mgr.registerUsers(listType, page, list)
        val countScraper = getCountScraper()
        if (countScraper != null) {
            val count = countScraper.scrape(content)
            AppLog.i("got count:$count")
            // Zero passes this check: (0-1)/20+1 is 0+1 = 1 because integer division truncates
            // toward zero, so an empty list still counts as one page.
            if (count >= 0) {
                val oldMax = mgr.getMaxPage(listType)
                val newMax = (count - 1) / countPerPage() + 1
                if (oldMax != newMax) {
                    mgr.setMaxPage(listType, newMax)
                    val intent = LocalIntent("jp.mirenix.android.pixivviewer.USER_LIST_MAX_PAGE_CHANGED")
                    service.sendBroadcast(intent)
                }
            }
        }
        // USER_LIST_CHANGED carries no count extra, unlike the illustration list broadcast.
        val intent = LocalIntent("jp.mirenix.android.pixivviewer.USER_LIST_CHANGED")
        service.sendBroadcast(intent)
        // start downloading thumbnails
        run {
            val ids = LongArray(list.size)
            for (i in ids.indices) {
                ids[i] = list[i].id
            }
            // The array allows null avatar URLs, and no entries are filtered, so ids and URLs stay
            // paired by index.
            val thumbUrls = arrayOfNulls<String>(list.size)
            for (i in thumbUrls.indices) {
                thumbUrls[i] = list[i].avatarUrl
            }
            service.downloadImages(
                ids,
                thumbUrls,
                PixivService.ImgDownloadTag.Thumbnail
            )
        }
        return null
    }

    private fun countPerPage(): Int {
        return 20
    }

    /**
     * Starts the task through AsyncTask.execute with no arguments and returns the task.
     */
    fun execute(): AsyncTask<Void, Void, Void> {
        return super.execute()
    }

    init {
        this.page = page
    }
}
