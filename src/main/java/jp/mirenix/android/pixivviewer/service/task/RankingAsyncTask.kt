/*
 * Shared base for ranking lists. It fixes the ranking list scraper, the ranking item-count scraper
 * and a page size of 50. Subclasses supply only the fetch call and the list type.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.IIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.ItemCountScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.RankingIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.RankingItemCountScraper
import jp.mirenix.android.pixivviewer.service.PixivService

abstract class RankingAsyncTask(
    service: PixivService,
    ua: PixivUserAgent,
    page: Int,
) : BaseAsyncTaskForPagedAPI(service, ua, page) {
    override fun getScraper(): IIllustListScraper {
        // The low-resolution thumbnail preference is read each time a scraper is built, so a
        // changed setting applies to the next page fetched.
        return RankingIllustListScraper(prefs.lowResolutionThumbnail)
    }

    override fun getCountScraper(): ItemCountScraper {
        return RankingItemCountScraper()
    }

    /**
     * Sets the page size to 50 items per page for all rankings.
     */
    override fun countPerPage(): Int {
        return 50
    }
}
