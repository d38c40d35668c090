/*
 * Sends one illustration bookmark request in the background and broadcasts success or failure
 * locally. Adding and editing share this request, and the add flag only picks the submit value.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

internal class BookmarkIllustAddTask(service: PixivService, ua: PixivUserAgent, val tt: String, val illustId: Long, val restrict: Int, val comment: String?, val tag: String?, val add: Boolean) : BaseAsyncTask(service, ua) {

    override fun doInBackground(vararg params: Void): Void? {
        val s: String
        // The mode is always the add mode, even when add is false and the edit submit value is
        // sent, and neither broadcast carries extras.
        if (ua.bookmark_add(PixivUserAgent.BOOKMARK_ADD_MODE_ADD,
                tt, illustId, PixivUserAgent.BOOKMARK_ADD_TYPE_ILLUST, "",
                restrict, comment, tag, if (add) PixivUserAgent.BOOKMARK_ADD_SUBMIT_ADD else PixivUserAgent.BOOKMARK_ADD_SUBMIT_EDIT)) {
            s = "jp.mirenix.android.pixivviewer.BOOKMARK_SUCCESS"
        } else {
            s = "jp.mirenix.android.pixivviewer.BOOKMARK_FAILED"
        }

        val intent = LocalIntent(s)
        service.sendBroadcast(intent)
        return null
    }
}
