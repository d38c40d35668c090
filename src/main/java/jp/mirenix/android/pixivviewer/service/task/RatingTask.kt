/*
 * Sends a like for one illustration in the background and reports the outcome as a local
 * RATE_SUCCESS or RATE_FAILED broadcast. A login user id must be known before any request is made.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class RatingTask(service: PixivService,
                 ua: PixivUserAgent,
                 val illustId: Long,
                 val score: Int,
                 val tt: String) : BaseAsyncTask(service, ua) {
    override fun doInBackground(vararg params: Void?): Void? {
        val me = mgr.getLoginUserId()
        // A negative id means no login user is known, so no request is made and failure is
        // broadcast at once.
        if (me < 0) {
            AppLog.e("failed to get login user id!")
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.RATE_FAILED")
            service.sendBroadcast(intent)
            return null
        }
        // One rating point is added locally only after ua.ajax_illust_like returns true; a false
        // result leaves local data untouched.
        if (ua.ajax_illust_like(illustId, tt)) {
            mgr.addRatingPoint(illustId, 1)
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.RATE_SUCCESS")
            service.sendBroadcast(intent)
        } else {
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.RATE_FAILED")
            service.sendBroadcast(intent)
        }
        return null
    }
}
