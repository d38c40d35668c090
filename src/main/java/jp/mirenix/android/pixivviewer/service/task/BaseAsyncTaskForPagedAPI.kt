/*
 * Supplies the shared pipeline for paged illustration lists. A subclass gives the list type and
 * the raw page text, and may swap the scrapers, the items per page or the postProcess hook.
 * doInBackground fetches the page, refreshes the login user from that same page and scrapes it. It
 * then optionally rewrites thumbnail URLs, stores the page, and derives the max page from the item
 * count before broadcasting.
 */
package jp.mirenix.android.pixivviewer.service.task

import android.text.TextUtils
import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.BasicIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.IIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.ItemCountScraper
import jp.mirenix.android.pixivviewer.service.PixivService
import org.json.JSONException

/**
 * Fetches one page of illustrations and stores it under listType and page. It then updates the max
 * page, broadcasts ILLUST_LIST_CHANGED and queues thumbnail downloads. Any exception is
 * logged and ILLUST_LIST_GET_FAILED is broadcast.
 */
abstract class BaseAsyncTaskForPagedAPI constructor(
    service: PixivService, ua: PixivUserAgent,
    page: Int
) : BaseAsyncTask(service, ua) {
    val page: Int
    protected open fun getScraper(): IIllustListScraper = BasicIllustListScraper()

    protected open fun getCountScraper(): ItemCountScraper {
        return ItemCountScraper()
    }

    override fun doInBackground(vararg params: Void): Void? {
        try {
            val content = getPageContent(page)
            // Null or empty content is reported as a failure before any scraping, and no
            // thumbnails are queued.
            if (content == null || TextUtils.isEmpty(content)) {
                val intent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_LIST_GET_FAILED")
                service.sendBroadcast(intent)
                return null
            }
            recheckLoginUser(content)
            val list = getScraper().scrape(content)
            if (prefs.lowResolutionThumbnail) {
                for (info in list) {
                    // Entries without a thumbnail URL keep null and are left out of the download
                    // step too.
                    val old: String = info.thumbnailUrl ?: continue
                    val last: Int = old.lastIndexOf("/")
                    // Example: a/b/123_s.png gives the name 123_64x64.jpg and the URL
                    // a/b/mobile/123_64x64.jpg. A name not ending in _s plus an extension keeps
                    // its name but still moves under mobile.
                    val name: String = old.substring(last + 1).replaceFirst(Regex("_s\\.\\w+$"), "_64x64.jpg")
                    val url: String = old.substring(0, last) + "/mobile/" + name
                    info.thumbnailUrl = url
                }
            }
            // postProcess runs after the thumbnail rewrite and before registration, so a subclass
            // sees the final URLs, and its changes are what gets stored.
            postProcess(list)
            mgr.register(getListType(), page, list)
            val countScraper = getCountScraper()
            var count = -1
            if (countScraper != null) {
                count = countScraper.scrape(content)
                AppLog.i("got count:$count")
                // A count of zero or less is treated as unknown. The max page is left alone and no
                // count extra is sent.
                if (count <= 0) {
                    count = -1
                } else {
                    val oldMax = mgr.getMaxPage(getListType())
                    // Ceiling division: with 20 per page, 41 items give 40/20+1 = 3 pages, and 40
                    // items give 39/20+1 = 2.
                    val newMax = (count - 1) / countPerPage() + 1
                    // The max-page broadcast fires only when the computed value differs from the
                    // stored one.
                    if (oldMax != newMax) {
                        mgr.setMaxPage(getListType(), newMax)
                        val intent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_LIST_MAX_PAGE_CHANGED")
                        service.sendBroadcast(intent)
                    }
                }
            }
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_LIST_CHANGED")
            if (count >= 0) {
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_count", count)
            }
            service.sendBroadcast(intent)
            // start downloading thumbnails
            val ids: LongArray = list.filter { it.thumbnailUrl != null }.map { it.id }.toLongArray()
            val thumbUrls: Array<String> = list.filter { it.thumbnailUrl != null }.map { it.thumbnailUrl!! }.toTypedArray()
            service.downloadImages(
                ids,
                thumbUrls,
                PixivService.ImgDownloadTag.Thumbnail
            )
        } catch (e: Exception) {
            AppLog.e("Error(async for page api", e)
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_LIST_GET_FAILED")
            service.sendBroadcast(intent)
        }
        return null
    }

    protected open fun postProcess(result: List<PixivIllustInfo>) {
        // do nothing
    }

    protected open fun countPerPage(): Int {
        return 20
    }

    internal abstract fun getListType(): Int

    @Throws(JSONException::class)
    internal abstract fun getPageContent(page: Int): String?

    init {
        this.page = page
    }
}
