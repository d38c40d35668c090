/*
 * Reloads every notification on a background thread. It clears the stored list, sends an
 * rpc_notify call with the saved tt, then scrapes the notify_all page and registers the result
 * with the manager. Listeners get ALL_NOTIFICATION_INFO_CHANGED on success, or
 * ALL_NOTIFICATION_GET_FAILED when the scraper yields null or any step throws.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.entity.PixivNotification
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.NotificationScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class AllNotificationTask constructor(service: PixivService, ua: PixivUserAgent) :
    BaseAsyncTask(service, ua) {
    override fun doInBackground(vararg params: Void): Void? {
        try {
            // Clearing happens before the fetch, so a failed fetch leaves the store empty instead
            // of keeping the previous list.
            mgr.clearNotifications()
            ua.rpc_notify(PixivUserAgent.NOTIFY_OP_NOTIFY, prefs.tt)

            val content = ua.notify_all()
            val notiList: List<PixivNotification>? =
                NotificationScraper().scrape(content)
            // A null result from the scraper is reported with the same failure action as a thrown
            // exception.
            if (notiList == null) {
                AppLog.w("template or notificaton is null")
                val intent =
                    LocalIntent("jp.mirenix.android.pixivviewer.ALL_NOTIFICATION_GET_FAILED")
                service.sendBroadcast(intent)
            } else {
                mgr.registerNotifications(notiList)
                val intent =
                    LocalIntent("jp.mirenix.android.pixivviewer.ALL_NOTIFICATION_INFO_CHANGED")
                service.sendBroadcast(intent)
            }
        } catch (e: Exception) {
            AppLog.e("error", e)
            val intent =
                LocalIntent("jp.mirenix.android.pixivviewer.ALL_NOTIFICATION_GET_FAILED")
            service.sendBroadcast(intent)
        }
        return null
    }
}
