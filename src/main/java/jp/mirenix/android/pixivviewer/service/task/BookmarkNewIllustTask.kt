/*
 * Loads one page of the new illustration bookmark list through the paged base task, which does the
 * paging and parses each page with the favorite list scraper given here.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.FavoriteIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.IIllustListScraper
import jp.mirenix.android.pixivviewer.service.PixivService

internal class BookmarkNewIllustTask(service: PixivService, ua: PixivUserAgent, page: Int) : BaseAsyncTaskForPagedAPI(service, ua, page) {

    override fun getScraper(): IIllustListScraper = FavoriteIllustListScraper()

    override fun getPageContent(page: Int): String? {
        return ua.bookmarkNewIllust(page)
    }

    /**
     * The R-18 variant uses the same scraper and page format but list type 900.
     */
    override fun getListType(): Int = 100

}
