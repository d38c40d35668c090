/*
 * Shared base for the service's background jobs, each an AsyncTask with no params, progress or
 * result that reports back only through service broadcasts. It holds the service and user agent,
 * and builds the info manager and preferences lazily on first use.
 */
package jp.mirenix.android.pixivviewer.service.task

import android.os.AsyncTask
import jp.mirenix.android.pixivviewer.pixiv.PixivInfoManager
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.LoginUserScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.ScrapeFailureException
import jp.mirenix.android.pixivviewer.preference.PixivPreference
import jp.mirenix.android.pixivviewer.service.PixivService

abstract class BaseAsyncTask constructor(val service: PixivService, val ua: PixivUserAgent) : AsyncTask<Void, Void, Void>() {
    protected val mgr: PixivInfoManager by lazy {
        PixivInfoManager(service)
    }

    protected val prefs: PixivPreference by lazy {
        PixivPreference(service)
    }

    /**
     * Reads login user data from a page the subclass already fetched. On ScrapeFailureException
     * the stored user is left unchanged.
     */
    fun recheckLoginUser(content: String?) {
        try {
            val scraper = LoginUserScraper(true)
            val user = scraper.scrape(content)
            mgr.registerLoginUser(user.id, user.premiumUser)
        } catch (ignore: ScrapeFailureException) {
            // force refresh user info. ignore if not found
        }
    }
}
