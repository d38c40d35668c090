package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class AnswerEnqueteTask constructor(
    service: PixivService, ua: PixivUserAgent,
    illustId: Long, num: Int, tt: String
) : BaseAsyncTask(service, ua) {
    val illustId: Long
    val num: Int
    val tt: String
    override fun doInBackground(vararg params: Void): Void? {
        // A negative loginUserId means no login user is known, and that is reported as
        // RATE_FAILED.
        val userId: Long = mgr.getLoginUserId()
        if (userId < 0) {
            AppLog.e("failed to get login user id!")
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.RATE_FAILED")
            service.sendBroadcast(intent)
            return null
        }
        // The answer goes to rpc_rating as mode save2, with the 1-based choice as num.
        val ok = ua.rpc_rating("save2", userId, illustId, 0, num, tt)
        service.sendBroadcast(LocalIntent(if (ok) "jp.mirenix.android.pixivviewer.RATE_SUCCESS" else "jp.mirenix.android.pixivviewer.RATE_FAILED"))
        return null
    }

    init {
        this.illustId = illustId
        this.num = num
        this.tt = tt
    }
}
