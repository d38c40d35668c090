/*
 * Signs in on a background thread and reports the outcome to the app by a local broadcast. On
 * success, the manager is disposed and then given the user scraped from the login page and its
 * login state, and the search conditions are rebuilt. Any token the scraper found is saved in
 * preferences, and the novel info manager is disposed. The intent's action tells success from
 * failure. A retryable failure also carries a retry flag and the page's post_key value, and any
 * failure carries its result and message.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.content.LocalIntent
import jp.mirenix.android.pixivviewer.pixiv.PixivNovelInfoManager
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.LoginUserScraper
import jp.mirenix.android.pixivviewer.preference.PixivPreference
import jp.mirenix.android.pixivviewer.service.PixivService
import jp.mirenix.android.pixivviewer.util.StringFinder

class LoginTask(service: PixivService,
                ua: PixivUserAgent,
                val pixivId: String,
                val password: String?): BaseAsyncTask(service, ua) {

    override fun doInBackground(vararg params: Void): Void?{
        val loginResult = ua.login(pixivId, password, true)
        if (loginResult.success) {
            val scraper = LoginUserScraper()
            val pui = scraper.scrape(loginResult.content)
            mgr.dispose()
            mgr.register(pui)
            mgr.registerLoginUser(pui.id, pui.premiumUser)
            mgr.rebuildSearchConditions()
            scraper.token?.let {
                PixivPreference(service).tt = it //login成功時にtokenを探して保存する
            }
            PixivNovelInfoManager(service).dispose()
        }

        val i = LocalIntent(
                if (loginResult.success) {
                    "jp.mirenix.android.pixivviewer.LOGIN_SUCCESSFULLY"
                } else {
                    "jp.mirenix.android.pixivviewer.LOGIN_FAILED"
                }
        )
        if (loginResult.result == PixivUserAgent.LoginResult.Retry) {
            AppLog.i("Login failed but still Retryable!")
            i.putExtra("jp.mirenix.android.pixivviewer.retry", true)
            loginResult.content.let {
                // The post_key is read by finding name="post_key", then the next value=, then the
                // double-quoted text after it. It is sent in the tt extra.
                StringFinder(it).find("name=\"post_key\"").find("value=").dquoted().let {
                    AppLog.i("fount post_key")
                    i.putExtra("jp.mirenix.android.pixivviewer.tt", it)
                }
            }
        }
        if (!loginResult.success) {
            // The result comes first, with the message in parentheses: a Retry result with message
            // m gives "Retry (m)".
            i.putExtra("jp.mirenix.android.pixivviewer.tag", "%s (%s)".format(loginResult.result, loginResult.msg))
        }
        service.sendBroadcast(i)
        return null
    }
}
