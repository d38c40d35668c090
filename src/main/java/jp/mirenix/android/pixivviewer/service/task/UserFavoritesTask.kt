/*
 * Loads one page of a given user's bookmarked users through the user agent, with a list type
 * derived from that user.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class UserFavoritesTask(
    service: PixivService,
    userAgent: PixivUserAgent,
    page: Int,
    val userId: Long
) : BaseAsyncTaskForPagedUserListAPI(service, userAgent, page) {
    override val listType: Int
        // favorites lists are offset by 60000 on top of the per-user list type
        get() = 60000 + mgr.getUserListType(
            userId,
            3
        )

    override fun getPageContent(page: Int): String? {
        // Requests the user's bookmarks in user mode for the requested page, passing null for both
        // unnamed options.
        return ua.bookmark(
            userId,
            PixivUserAgent.BOOKMARK_MODE_USER,
            null,
            null,
            page
        )
    }
}
