/*
 * Loads a user's page and profile, stores the result and broadcasts it. UserInfoScraper first
 * parses the HTML page. If that yields an avatar, it also parses the JSON profile, and the user is
 * registered only when that JSON arrived.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.UserInfoScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class MemberTask(
    service: PixivService,
    ua: PixivUserAgent,
    val userId: Long,
) : BaseAsyncTask(service, ua) {
    override fun doInBackground(vararg params: Void): Void? {
        val content = ua.member(userId)
        val scraper = UserInfoScraper(userId, true)
        scraper.scrape(content)

        val userInfo = scraper.userInfo
        // A missing avatar URL is treated as a failed page fetch. The user id travels under the
        // illust_id extra key.
        if (userInfo.avatarUrl == null) {
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.USER_INFO_GET_FAILED")
            intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", userId)
            service.sendBroadcast(intent)

            return null
        }

        // ユーザー詳細 の取得と解析
        val jo = ua.ajax_user_profile_all(userId)
        // Without profile JSON, nothing is written to mgr, but USER_INFO_CHANGED is still sent
        // below with whatever the HTML scrape found.
        if (jo != null) {
            scraper.scrapeAll(jo)

            mgr.register(userInfo)
        }

        val intent = LocalIntent("jp.mirenix.android.pixivviewer.USER_INFO_CHANGED")
        intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", userId)
        // Bookmark edit info comes from the scraper, so it reflects the page and, when present,
        // the profile data.
        intent.putExtra("jp.mirenix.android.pixivviewer.bookmark_info", scraper.bookmarkEditInfo)
        service.sendBroadcast(intent)
        return null
    }
}
