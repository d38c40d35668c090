package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.NotifyCountScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class NotifyCountTask(
    service: PixivService,
    ua: PixivUserAgent,
) : BaseAsyncTask(service, ua) {
    /**
     * Asks for the unread counts with the token stored at login and broadcasts them as NOTIFY
     * (popboard, then messages), or NOTIFY_GET_FAILED when there is no answer.
     */
    override fun doInBackground(vararg params: Void): Void? {
        val tt = prefs.tt
        val content = if (tt == null) "" else ua.notify_count("count_unread", tt)
        if (content.isEmpty()) {
            service.sendBroadcast(LocalIntent("jp.mirenix.android.pixivviewer.NOTIFY_GET_FAILED"))
            return null
        }
        val scraper = NotifyCountScraper()
        scraper.scrape(content)
        val intent = LocalIntent("jp.mirenix.android.pixivviewer.NOTIFY")
        intent.putExtra("jp.mirenix.android.pixivviewer.notify_count", intArrayOf(scraper.popboardCount, scraper.messageCount))
        service.sendBroadcast(intent)
        return null
    }
}
