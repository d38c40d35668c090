/*
 * Loads one illustration's medium page and turns it into stored records and a status broadcast.
 * The page text goes to MediumPageScraper, which is seeded with the stored illustration, or with a
 * blank one carrying only the id if the lookup throws. The scraped user and any ugoira records are
 * registered with mgr. For ugoira works, a second JSON request replaces both ugoira records and
 * the illustration's image URLs. Every path ends with a FAILED, DELETED or UPDATED broadcast keyed
 * by illustId, except the path where the first request throws.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo
import jp.mirenix.android.pixivviewer.entity.UgoiraInfo
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.MediumPageScraper
import jp.mirenix.android.pixivviewer.service.PixivService

import org.json.JSONException
import org.json.JSONObject

/**
 * 中画面タスク
 */
class MemberIllustMediumTask(
    service: PixivService,
    ua: PixivUserAgent,
    val illustId: Long,
) : BaseAsyncTask(service, ua) {
    /**
     * Runs the steps in a fixed order: fetch, login recheck, scrape, register the user and ugoira
     * records, run the optional ugoira request, then classify the scraped illustration. Every
     * early exit still sends ILLUST_INFO_GET_FAILED, so listeners waiting on this id are always
     * told something.
     */
    override fun doInBackground(vararg params: Void): Void? {
        val content: String? = ua.memberIllust(-1, PixivUserAgent.MEMBER_ILLUST_MODE_MEDIUM, illustId)

        // A null or empty page means the request gave nothing to parse, so the task stops before
        // touching mgr.
        if (content.isNullOrEmpty()) {
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED")
            intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            service.sendBroadcast(intent)

            return null
        }

        // Receives the raw page before any parsing, so it runs even when the scrape below fails.
        recheckLoginUser(content)

        var illust: PixivIllustInfo?
        try {
            // A RuntimeException from the lookup is logged and replaced by a fresh record holding
            // only the id, so scraping can still go ahead.
            illust = mgr.getIllust(illustId)
        } catch (e: RuntimeException) {
            AppLog.w("illust info get failed", e)
            illust = PixivIllustInfo()
            illust.id = illustId
        }

        val scraper: MediumPageScraper
        try {
            // If getIllust returns null without throwing, illust!! throws here, and the catch
            // below turns that into a failure broadcast.
            scraper = MediumPageScraper(illust!!)
            scraper.scrape(content)
        } catch (e: Exception) {
            AppLog.w("error", e)
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED")
            intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            service.sendBroadcast(intent)

            return null
        }

        val userInfo = scraper.userInfo
        // A negative id means the page held no usable user, so nothing is registered.
        if (userInfo.id >= 0) {
            mgr.register(userInfo)
        }

        // The medium and fullscreen ugoira records are optional and are registered independently
        // of each other.
        val ugoira: UgoiraInfo? = scraper.ugoMedium
        if (ugoira != null) {
            mgr.register(ugoira)
        }
        val ugoiraFullscreen: UgoiraInfo? = scraper.ugoFullscreen
        if (ugoiraFullscreen != null) {
            mgr.register(ugoiraFullscreen)
        }

        // For ugoira, the JSON metadata is fetched as well, and the work only goes ahead when the
        // response exists and its "error" flag is false or absent.
        if (scraper.isUgoira) {
            val obj = ua.ajax_ugoira_meta(illustId)
            if (obj != null) {
                if (!obj.optBoolean("error")) {
                    try {
                        val j: JSONObject = obj.getJSONObject("body")

                        // Both records share the same "body" object and differ only in type, so
                        // the medium and fullscreen views read identical frame data.
                        val medium = UgoiraInfo()
                        val fullscreen = UgoiraInfo()
                        fullscreen.illustId = illustId
                        medium.illustId = fullscreen.illustId
                        medium.json = j
                        fullscreen.json = j

                        medium.type = UgoiraInfo.Type.Medium
                        fullscreen.type = UgoiraInfo.Type.Fullscreen

                        mgr.register(medium)
                        mgr.register(fullscreen)

                        // If "src" or "originalSrc" is missing, optString falls back to the URL
                        // already held, so an existing URL is never blanked.
                        illust!!.mediumUrl = j.optString("src", illust.mediumUrl)
                        illust.largeUrl = j.optString("originalSrc", illust.largeUrl)
                    } catch (e: JSONException) {
                        AppLog.w("json parse error", e)
                    }
                }
            }
        }


        val illustInfo = scraper.illustInfo
        // A missing medium URL is checked first and counts as a fetch failure. Only a scrape that
        // found a URL can reach the deleted test below.
        if (illustInfo.mediumUrl == null) {
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_INFO_GET_FAILED")
            intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            service.sendBroadcast(intent)
        } else if (illustInfo.title == null || illustInfo.mediumUrl == "http://source.pixiv.net/source/images/pixiv_logo.gif") {
            val intent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_INFO_DELETED")
            intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            service.sendBroadcast(intent)
        } else {
            mgr.register(illustInfo)

            val intent = LocalIntent("jp.mirenix.android.pixivviewer.ILLUST_INFO_UPDATED")
            intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
            // The scraped tt value is sent with the success broadcast so receivers have it at
            // hand.
            intent.putExtra("jp.mirenix.android.pixivviewer.tt", illustInfo.tt)
            service.sendBroadcast(intent)
        }

        return null
    }
}
