/*
 * Adds a user to the logged-in account's favorites on a background thread. It calls bookmark_add
 * in add mode with the user type and an empty string, then broadcasts BOOKMARK_SUCCESS or
 * BOOKMARK_FAILED depending on the boolean it returns.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class AddFavoriteTask constructor(
    service: PixivService, ua: PixivUserAgent,
    tt: String, userId: Long, restrict: Int
) : BaseAsyncTask(service, ua) {
    val tt: String
    val userId: Long
    val restrict: Int
    override fun doInBackground(vararg params: Void): Void? {
        val action: String
        // The broadcast action depends only on the boolean result, and no exception handling wraps
        // this call.
        action = if (ua.bookmark_add(
                PixivUserAgent.BOOKMARK_ADD_MODE_ADD, tt,
                userId, PixivUserAgent.BOOKMARK_ADD_TYPE_USER, "",
                restrict, null, null, null
            )
        ) "jp.mirenix.android.pixivviewer.BOOKMARK_SUCCESS" else "jp.mirenix.android.pixivviewer.BOOKMARK_FAILED"
        val intent = LocalIntent(action)
        service.sendBroadcast(intent)
        return null
    }

    /**
     * The restrict value is passed through unchanged to bookmark_add.
     */
    init {
        this.tt = tt
        this.userId = userId
        this.restrict = restrict
    }
}
