package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class UserMypixivsTask(
    service: PixivService,
    userAgent: PixivUserAgent,
    page: Int,
    val userId: Long
) : BaseAsyncTaskForPagedUserListAPI(service, userAgent, page) {
    /**
     * Recomputed on every read. For example, a per-user value of 12 gives 70012.
     */
    override val listType: Int
        // mypixiv lists are offset by 70000 on top of the per-user list type
        get() = 70000 + mgr.getUserListType(
            userId,
            4
        )

    override fun getPageContent(page: Int): String? {
        return ua.mypixiv_all(userId, page)
    }
}
