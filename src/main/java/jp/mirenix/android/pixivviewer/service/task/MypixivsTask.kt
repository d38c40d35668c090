/*
 * Fetches pages of the "mypixiv" user list, using the paged user-list base. The fixed list type
 * 50002 is supplied as a property.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class MypixivsTask(
    service: PixivService,
    userAgent: PixivUserAgent,
    page: Int,
) : BaseAsyncTaskForPagedUserListAPI(service, userAgent, page) {
    override fun getPageContent(page: Int): String? {
        // Passes -1 as the user id argument along with the page number.
        return ua.mypixiv_all(-1, page)
    }

    override val listType: Int
        get() = 50002
}
