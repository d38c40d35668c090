/*
 * Fetches the manga page of one illustration and passes the scraped list to the manager. It then
 * broadcasts MANGA_INFO_UPDATED with the illustration ID, or MANGA_INFO_GET_FAILED if the scraper
 * finds nothing.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.MangaScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class MemberIllustMangaTask(service: PixivService,
                            ua: PixivUserAgent,
                            val illustId: Long)
    : BaseAsyncTask(service, ua) {

    override fun doInBackground(vararg params: Void): Void? {
        val content = ua.memberIllust(-1L, PixivUserAgent.MEMBER_ILLUST_MODE_MANGA, illustId)
        val minfo = MangaScraper(illustId).scrape(content)
        // An empty result counts as failure. Unlike the big-page task, neither broadcast carries a
        // page number.
        if (minfo.isEmpty()) {
            val errorIntent = LocalIntent("jp.mirenix.android.pixivviewer.MANGA_INFO_GET_FAILED")
            errorIntent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            service.sendBroadcast(errorIntent)
        } else {
            mgr.register(minfo)
            val i = LocalIntent("jp.mirenix.android.pixivviewer.MANGA_INFO_UPDATED")
            i.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            service.sendBroadcast(i)
        }
        return null
    }
}
