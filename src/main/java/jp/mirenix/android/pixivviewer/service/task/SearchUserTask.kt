/*
 * Fetches one page of user search results, filtered by nickname and comment, through the user
 * agent, and parses it with a new UserSearchResultListScraper under a fixed list type.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.IUserListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.UserSearchResultListScraper
import jp.mirenix.android.pixivviewer.service.PixivService

/**
 * The nick and comment filters are nullable and are passed to the search call unchanged, together
 * with the two boolean options.
 */
class SearchUserTask(
    service: PixivService,
    userAgent: PixivUserAgent,
    page: Int,
    val nick: String?,
    val comment: String?,
    val includeNoIllustUser: Boolean,
    val nickSearchMatchFull: Boolean
) : BaseAsyncTaskForPagedUserListAPI(service, userAgent, page) {
    /**
     * @inheritDoc
     */
    override val scraper: IUserListScraper
        get() = UserSearchResultListScraper()

    /**
     * @inheritDoc
     */
    override fun getPageContent(page: Int): String? {
        // Uses the page argument rather than the constructor's page, and passes the search mode
        // followed by the four filters in that order.
        return ua.search_user(
            PixivUserAgent.SEARCH_USER_MODE_SEARCH,
            nick,
            comment,
            includeNoIllustUser,
            nickSearchMatchFull,
            page
        )
    }

    /**
     * @inheritDoc
     */
    override val listType: Int
        // fixed list type id for user search results
        get() = 80010
}
