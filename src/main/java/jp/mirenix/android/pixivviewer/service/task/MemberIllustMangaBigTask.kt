/*
 * Fetches the big image page of one manga page and saves its image URL as that page's originalUrl
 * in the manager. Listeners get MANGA_INFO_UPDATED, or MANGA_INFO_GET_FAILED when no URL is found
 * or when the manager lookup or register throws. Both intents carry the illustration ID and the
 * page number.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.BigPageScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class MemberIllustMangaBigTask(
    service: PixivService,
    ua: PixivUserAgent,
    val illustId: Long,
    val page: Int
) : BaseAsyncTask(service, ua) {

    override fun doInBackground(vararg params: Void): Void? {
        ua.setLastAccessedUrl("http://www.pixiv.net/member_illust.php?mode=manga&illust_id=$illustId")
        // -1L is passed as the user ID, as in the other illustration tasks here.
        val content = ua.memberIllust(-1L, PixivUserAgent.MEMBER_ILLUST_MODE_MANGA_BIG, illustId, page, null)
        val bigImgUrl = BigPageScraper().scrape(content)
        if (bigImgUrl == null) {
            val errorIntent = LocalIntent("jp.mirenix.android.pixivviewer.MANGA_INFO_GET_FAILED")
            errorIntent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            errorIntent.putExtra("jp.mirenix.android.pixivviewer.page", page)
            service.sendBroadcast(errorIntent)
        } else {
            // Any exception from the manager is logged and reported as a failure, and the task
            // returns before the update broadcast.
            try {
                val mi = mgr.getMangaInfo(illustId, page)
                // When no manga info exists for this page, the URL is not stored, but
                // MANGA_INFO_UPDATED is still sent below.
                if (mi != null) {
                    mi.originalUrl = bigImgUrl
                    mgr.register(mi)
                }
            } catch (e: Exception) {
                AppLog.e("failed to get Manga Info", e)
                val errorIntent = LocalIntent("jp.mirenix.android.pixivviewer.MANGA_INFO_GET_FAILED")
                errorIntent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
                errorIntent.putExtra("jp.mirenix.android.pixivviewer.page", page)
                service.sendBroadcast(errorIntent)
                return null
            }
            // MANGA_INFO_UPDATEDをSendする。
            val i = LocalIntent("jp.mirenix.android.pixivviewer.MANGA_INFO_UPDATED")
            i.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            i.putExtra("jp.mirenix.android.pixivviewer.page", page)
            service.sendBroadcast(i)
        }
        return null
    }
}
