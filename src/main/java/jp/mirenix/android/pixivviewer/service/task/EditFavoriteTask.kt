/*
 * Updates the bookmark setting for one user with the given restrict value. It then broadcasts the
 * same success or failure actions as the illustration bookmark task, with no extras, so the
 * broadcast alone does not show which task replied.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

internal class EditFavoriteTask(service: PixivService, ua: PixivUserAgent, val tt: String, val userId: Long, val restrict: Int) : BaseAsyncTask(service, ua) {

    override fun doInBackground(vararg p0: Void): Void? {
        val s: String
        if (ua.bookmark_setting(PixivUserAgent.BOOKMARK_SETTING_TYPE_USER, userId, tt, "", restrict)) {
            s = "jp.mirenix.android.pixivviewer.BOOKMARK_SUCCESS"
        } else {
            s = "jp.mirenix.android.pixivviewer.BOOKMARK_FAILED"
        }

        val intent = LocalIntent(s)
        service.sendBroadcast(intent)
        return null
    }
}
