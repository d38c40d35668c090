/*
 * Loads one page of a user's illustration bookmarks for the paged list base class, optionally
 * narrowed to one bookmark tag. Each fetched page is also scraped for the user's bookmark tags.
 * Those tags are registered with the manager before the page text is returned unchanged.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.BookmarkTagScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.IIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.ItemCountScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.UserBookmarkListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.UserIllustItemCountScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class MemberBookmarkListTask(service: PixivService,
                             ua: PixivUserAgent,
                             page: Int,
                             val userId: Long,
                             val tag: String?)
    : BaseAsyncTaskForPagedAPI(service, ua, page) {

    override fun getListType(): Int {
        // Passes 1 where MemberIllustListTask passes 0 for the same user, matching the 1 given to
        // BookmarkTagScraper below.
        return mgr.getUserListType(userId, 1) + 50010
    }

    override fun getScraper(): IIllustListScraper {
        return UserBookmarkListScraper()
    }

    override fun getCountScraper(): ItemCountScraper {
        return UserIllustItemCountScraper()
    }

    override fun getPageContent(page: Int): String? {
        val content = ua.bookmark(userId, PixivUserAgent.BOOKMARK_MODE_ILLUST, null, tag, page)
        val tags = BookmarkTagScraper(userId, 1).scrape(content)
        // A null or empty tag list registers nothing, and the page is still returned.
        if (tags != null && tags.size > 0) {
            mgr.register(tags)
        }
        return content
    }
}
