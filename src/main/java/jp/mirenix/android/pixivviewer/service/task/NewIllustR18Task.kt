/*
 * Fetches pages of new R-18 illustrations through the paged-list base, stored under list type 800.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class NewIllustR18Task(
    service: PixivService,
    ua: PixivUserAgent,
    page: Int,
) : BaseAsyncTaskForPagedAPI(service, ua, page) {
    override fun getPageContent(page: Int): String? {
        return ua.newIllustR18(page)
    }

    override fun getListType(): Int = 800
}
