/*
 * Loads one page of bookmark details for an illustration and scrapes the bookmarking users' info.
 * It registers that info with the manager and broadcasts BOOKMARK_DETAIL_INFO_UPDATED with the
 * illustration id and the scraper's bookmark count. Any exception sends
 * BOOKMARK_DETAIL_INFO_GET_FAILED, which also carries the illustration id.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.BookmarkDetailUserInfoScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class BookmarkDetailTask constructor(service: PixivService, ua: PixivUserAgent, illustId: Long, page: Int) : BaseAsyncTask(service, ua) {
    val illustId: Long
    val page: Int

    override fun doInBackground(vararg params: Void): Void? {
        try {
            val content = ua.bookmark_detail(illustId, page)
            // The scraper is kept in a local so its bookmarkCount can be read after scrape.
            val scraper = BookmarkDetailUserInfoScraper(illustId)
            val infos = scraper.scrape(content)
            AppLog.i("get bookmark detail info: " + infos.size)
            mgr.register(infos)
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.BOOKMARK_DETAIL_INFO_UPDATED")
            intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            intent.putExtra("jp.mirenix.android.pixivviewer.bookmark_count", scraper.bookmarkCount)
            service.sendBroadcast(intent)
        } catch (e: Exception) {
            AppLog.e("error", e)
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.BOOKMARK_DETAIL_INFO_GET_FAILED")
            // The failure broadcast carries the illustration id like the success one, so a
            // receiver can match it to a request.
            intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            service.sendBroadcast(intent)
        }
        return null
    }

    init {
        this.illustId = illustId
        this.page = page
    }
}
