/*
 * Logs out on a background thread, disposes the manager after the logout call, and then broadcasts
 * LOGOUT_DONE with no extras.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class LogoutTask(service: PixivService, ua: PixivUserAgent)
    : BaseAsyncTask(service, ua) {

    override fun doInBackground(vararg params: Void): Void? {
        ua.logout()
        mgr.dispose()
        val i = LocalIntent("jp.mirenix.android.pixivviewer.LOGOUT_DONE")
        service.sendBroadcast(i)
        return null
    }
}
