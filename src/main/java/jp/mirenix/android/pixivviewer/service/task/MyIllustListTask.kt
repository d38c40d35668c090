/*
 * Pages through the logged-in user's own illustrations, optionally filtered by tag. Each fetched
 * page is also scanned for bookmark tags before the paged base scrapes it as a list.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.BookmarkTagScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.IIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.ItemCountScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.MyIllustItemCountScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.MyIllustListScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class MyIllustListTask(
    service: PixivService,
    ua: PixivUserAgent,
    page: Int,
    val tag: String?,
) : BaseAsyncTaskForPagedAPI(service, ua, page) {
    /**
     * An unfiltered list and a tag-filtered list are stored under separate list ids.
     */
    override fun getListType(): Int = if (tag == null) 600 else 601

    override fun getPageContent(page: Int): String? {
        val text = ua.manageIllust(PixivUserAgent.MANAGE_TYPE_ALL, page, tag)

        // The same page text serves two scrapers: tags are pulled out here as a side effect, and
        // the text is then returned for the list scraper.
        val scraper = BookmarkTagScraper(-1, 0)
        val tags = scraper.scrape(text)
        // A null or empty tag result leaves the stored tags untouched.
        if (!tags.isNullOrEmpty()) {
            mgr.register(tags)
        }

        return text
    }

    override fun getScraper(): IIllustListScraper {
        return MyIllustListScraper()
    }

    override fun getCountScraper(): ItemCountScraper {
        return MyIllustItemCountScraper()
    }
}
