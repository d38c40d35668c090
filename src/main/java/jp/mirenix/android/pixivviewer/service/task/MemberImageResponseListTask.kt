/*
 * Fetches pages of image responses to a user's works and feeds them through the paged-list base
 * with scrapers for image-response pages.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.IIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.ItemCountScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.UserImageResponseItemCountScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.UserImageResponseListScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class MemberImageResponseListTask(
    service: PixivService,
    ua: PixivUserAgent,
    page: Int,
    val userId: Long,
) : BaseAsyncTaskForPagedAPI(service, ua, page) {
    /**
     * The list id is offset from the value mgr stores for this user. For example, if
     * getUserListType(userId, 2) returns 3, the id is 50013.
     */
    override fun getListType(): Int {
            return mgr.getUserListType(userId, 2) + 50010
        }

    /**
     * Every response mode is requested for the given user and page.
     */
    override fun getPageContent(page: Int): String? {
        return ua.response(PixivUserAgent.RESPONSE_MODE_ALL, userId, page)
    }

    override fun getScraper(): IIllustListScraper {
        return UserImageResponseListScraper()
    }

    override fun getCountScraper(): ItemCountScraper {
        return UserImageResponseItemCountScraper()
    }
}
