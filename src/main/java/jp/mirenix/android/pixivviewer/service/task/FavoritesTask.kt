/*
 * Loads one page of the bookmarked user list, public or private, through the paged user-list base
 * task.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

internal class FavoritesTask(service: PixivService, userAgent: PixivUserAgent, page: Int, val isPublic: Boolean) : jp.mirenix.android.pixivviewer.service.task.BaseAsyncTaskForPagedUserListAPI(service, userAgent, page) {

    override val listType: Int
        get() = if (isPublic) 50000 else 50001

    override fun getPageContent(page: Int): String? {
        return ua.bookmark(0, PixivUserAgent.BOOKMARK_MODE_USER, if (isPublic) PixivUserAgent.BOOKMARK_REST_PUBLIC else PixivUserAgent.BOOKMARK_REST_PRIVATE, null, page)
    }
}
