/*
 * Posts a comment on an illustration and reports the outcome by broadcast. The call needs the tt
 * value and the illustration's owner id, and it looks the owner id up in mgr.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

/**
 * コメント送信タスク
 */
class PostCommentTask(
    service: PixivService,
    ua: PixivUserAgent,
    val illustId: Long,
    val tt: String?,
    val comment: String,
) : BaseAsyncTask(service, ua) {
    override fun doInBackground(vararg params: Void): Void? {
        // Without tt, nothing is sent and a failure is broadcast immediately.
        if (tt == null) {
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.COMMENT_POST_FAILED")
            intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            service.sendBroadcast(intent)

            return null
        }

        // When the illustration is not in mgr, no request is made and no broadcast is sent at all.
        val illust = mgr.getIllust(illustId)
        if (illust != null) {
            val intent: LocalIntent
            // The user agent's boolean result alone decides between the success broadcast and the
            // failure broadcast.
            intent = if (ua.memberIllustPostComment(tt, illustId, comment, illust.userId)) {
                LocalIntent("jp.mirenix.android.pixivviewer.COMMENT_POST_SUCCESS")
            } else {
                LocalIntent("jp.mirenix.android.pixivviewer.COMMENT_POST_FAILED")
            }
            intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            service.sendBroadcast(intent)

            return null
        }

        return null
    }
}
