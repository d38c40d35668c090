/*
 * Loads one page of the user's own illustration bookmarks, public or private and optionally
 * filtered by tag, through the paged base task. Before handing the page HTML back for the base
 * task to scrape, it scrapes the bookmark tags on that page and registers them with the manager.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.BookmarkTagScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.IIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.ItemCountScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.MyBookmarkIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.MyBookmarkItemCountScraper
import jp.mirenix.android.pixivviewer.service.PixivService

internal class BookmarkTask(service: PixivService, ua: PixivUserAgent, page: Int, val publicBookmark: Boolean, val tag: String?) : jp.mirenix.android.pixivviewer.service.task.BaseAsyncTaskForPagedAPI(service, ua, page) {

    /**
     * There is one list type for each visibility and tag case: public 700, or 710 with a tag, and
     * private 720, or 730 with a tag.
     */
    override fun getListType(): Int = if (publicBookmark) if (tag == null) 700 else 710 else if (tag == null) 720 else 730

    override fun getScraper(): IIllustListScraper = MyBookmarkIllustListScraper()

    override fun getCountScraper(): ItemCountScraper = MyBookmarkItemCountScraper()

    override fun getPageContent(page: Int): String? {
        val html = ua.bookmark(-1L, PixivUserAgent.BOOKMARK_MODE_ILLUST, if (publicBookmark) PixivUserAgent.BOOKMARK_REST_PUBLIC else PixivUserAgent.BOOKMARK_REST_PRIVATE, tag, page)
        // Tags are registered on every page load, before the base task reads illustrations from
        // the same HTML.
        run {
            val tagScraper = BookmarkTagScraper(-1L, 1)
            val tags = tagScraper.scrape(html)
            mgr.register(tags)
        }
        return html
    }
}
