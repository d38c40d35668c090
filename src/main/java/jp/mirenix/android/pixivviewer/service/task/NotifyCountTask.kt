package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class NotifyCountTask(
    service: PixivService,
    ua: PixivUserAgent,
) : BaseAsyncTask(service, ua) {
    /**
     * Makes no request and sends no broadcast; it finishes at once.
     */
    override fun doInBackground(vararg params: Void): Void? {
        return null
    }
}
