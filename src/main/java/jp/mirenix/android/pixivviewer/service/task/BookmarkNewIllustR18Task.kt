/*
 * Loads one page of the R-18 new illustration bookmark list through the paged base task, which
 * does the paging and parses each page with the favorite list scraper given here.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.FavoriteIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.IIllustListScraper
import jp.mirenix.android.pixivviewer.service.PixivService

internal class BookmarkNewIllustR18Task(service: PixivService, ua: PixivUserAgent, page: Int) : BaseAsyncTaskForPagedAPI(service, ua, page) {

    override fun getScraper(): IIllustListScraper = FavoriteIllustListScraper()

    override fun getPageContent(page: Int): String? {
        return ua.bookmarkNewIllustR18(page)
    }

    /**
     * This list type differs from the 100 used by the non-R-18 task, which shares this scraper.
     */
    override fun getListType(): Int = 900
}
