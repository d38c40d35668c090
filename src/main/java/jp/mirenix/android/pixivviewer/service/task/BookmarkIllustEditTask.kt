/*
 * Fetches the bookmark edit page for one illustration, scrapes its form data and broadcasts it as
 * a parcelable extra, or else broadcasts a failure. Any exception on the way is logged and turned
 * into that same failure broadcast, so a listener hears one of the two outcomes.
 */
package jp.mirenix.android.pixivviewer.service.task

import android.os.Parcelable

import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.BookmarkEditScraper
import jp.mirenix.android.pixivviewer.service.PixivService

internal class BookmarkIllustEditTask(service: PixivService, ua: PixivUserAgent, val illustId: Long) : BaseAsyncTask(service, ua) {

    override fun doInBackground(vararg p0: Void): Void? {
        try {
            val html = ua.bookmark_add(PixivUserAgent.BOOKMARK_ADD_TYPE_ILLUST, illustId)
            recheckLoginUser(html)

            val scraper = BookmarkEditScraper()
            // A null scrape result throws here and ends in the catch block as a failure.
            val info = scraper.scrape(html)!!

            // An empty tt counts as a failed scrape, even though parsing succeeded.
            if (info.tt.length > 0) {
                val intent = LocalIntent("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_CHANGED")
                intent.putExtra("jp.mirenix.android.pixivviewer.bookmark_info", info as Parcelable)
                service.sendBroadcast(intent)
            } else {
                service.sendBroadcast(LocalIntent("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_FAILURE"))
            }
        } catch (e: Exception) {
            AppLog.e("failed to get bookmark edit info", e)
            service.sendBroadcast(LocalIntent("jp.mirenix.android.pixivviewer.BOOKMARK_EDIT_INFO_FAILURE"))
        }

        return null
    }
}
