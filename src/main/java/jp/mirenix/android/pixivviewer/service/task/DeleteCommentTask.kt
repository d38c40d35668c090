/*
 * Deletes one comment on an illustration in the background and broadcasts success or failure, with
 * the illustration id attached to both.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

internal class DeleteCommentTask(service: PixivService, ua: PixivUserAgent, val illustId: Long, val tt: String?, val commentId: Long, val isUsersWork: Boolean) : jp.mirenix.android.pixivviewer.service.task.BaseAsyncTask(service, ua) {

    override fun doInBackground(vararg params: Void): Void? {
        val intent: LocalIntent

        // A null tt skips the request and reports failure.
        if (tt != null && ua.memberIllustDeleteComment(illustId, tt, commentId, isUsersWork)) {
            intent = LocalIntent("jp.mirenix.android.pixivviewer.COMMENT_DELETE_SUCCESS")
        } else {
            intent = LocalIntent("jp.mirenix.android.pixivviewer.COMMENT_DELETE_FAILED")
        }
        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
        service.sendBroadcast(intent)

        return null
    }
}
