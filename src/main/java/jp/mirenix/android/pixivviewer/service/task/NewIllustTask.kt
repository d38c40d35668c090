/*
 * Fetches pages of newly posted illustrations through the paged-list base, stored under list type
 * 0.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class NewIllustTask(
    service: PixivService,
    ua: PixivUserAgent,
    page: Int,
) : BaseAsyncTaskForPagedAPI(service, ua, page) {
    override fun getPageContent(page: Int): String? {
        return ua.newIllust(page)
    }

    override fun getListType(): Int = 0
}
