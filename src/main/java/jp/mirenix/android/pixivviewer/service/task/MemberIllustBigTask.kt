/*
 * Looks up the large image URL of one illustration the manager already knows. It broadcasts
 * ILLUST_INFO_UPDATED, or ILLUST_INFO_GET_FAILED when the big page yields no URL. A cached
 * largeUrl skips the network entirely. An illustration unknown to the manager ends the task with
 * no broadcast.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.BigPageScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class MemberIllustBigTask(service: PixivService,
                          ua: PixivUserAgent,
                          val illustId: Long)
    : BaseAsyncTask(service, ua) {

    override fun doInBackground(vararg params: Void): Void? {
        val ii = mgr.getIllust(illustId) ?: return null
        if (ii.largeUrl != null) {
            mgr.register(ii)
            val i = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED")
            i.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            service.sendBroadcast(i)
            return null
        }
        // This is set before the request, so it is in place when memberIllust runs.
        ua.setLastAccessedUrl("http://www.pixiv.net/member_illust.php?mode=medium&illust_id=${illustId}")
        val content = ua.memberIllust(-1L, PixivUserAgent.MEMBER_ILLUST_MODE_BIG, illustId)
        val bigImgUrl = BigPageScraper().scrape(content)
        if (bigImgUrl == null) {
            val errorIntent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED")
            errorIntent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            service.sendBroadcast(errorIntent)
        } else {
            // The illustration is looked up again after the request rather than reusing ii. If it
            // is gone by then, the URL is dropped and no broadcast is sent.
            val newii = mgr.getIllust(illustId)
            if (newii != null) {
                newii.largeUrl = bigImgUrl
                mgr.register(newii)
                // ILLUST_INFOupdatedをSendする。
                val i = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED")
                i.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
                service.sendBroadcast(i)
            }
        }
        return null
    }
}
