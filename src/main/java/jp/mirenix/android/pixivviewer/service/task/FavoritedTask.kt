/*
 * Loads one page of the user list for the registered-user bookmark mode through the paged
 * user-list base task. The request passes no visibility and no tag.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

internal class FavoritedTask(service: PixivService, userAgent: PixivUserAgent, page: Int) : BaseAsyncTaskForPagedUserListAPI(service, userAgent, page) {

    override fun getPageContent(page: Int): String? {
        return ua.bookmark(0, PixivUserAgent.BOOKMARK_MODE_REG_USER, null, null, page)
    }

    override val listType: Int
        get() {
            return 50003
        }
}
