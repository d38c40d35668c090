/*
 * Signs in to the site, fetches its HTML and JSON pages, posts actions to it and downloads files,
 * all through one HttpClient and one shared HttpContext. Almost every call goes through execute,
 * which sets per-request redirect handling, Accept-Language and an optional Referer, and turns any
 * thrown failure into a synthetic 500 response. slurpPage builds on it and returns the body on a
 * 200 or "" on anything else. The shared state is lastAccessedUrl: a 200 from a request made with
 * saveLastAccess true stores its URI, and later requests made with referer true send it as
 * Referer. close releases the client only when it is an AndroidHttpClient.
 */
package jp.mirenix.android.pixivviewer.pixiv

import android.content.Context
import android.net.http.AndroidHttpClient
import android.text.TextUtils
import android.text.format.DateFormat

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.SocketTimeoutException
import java.util.regex.Pattern

import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.IProgressCallback
import jp.mirenix.android.pixivviewer.pixiv.scraper.ScrapeFailureException
import jp.mirenix.android.pixivviewer.preference.PixivPreference
import jp.mirenix.android.pixivviewer.util.StringFinder

import org.apache.http.HttpHost
import org.apache.http.HttpResponse
import org.apache.http.client.CookieStore
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.client.params.CookiePolicy
import org.apache.http.client.params.HttpClientParams
import org.apache.http.client.protocol.ClientContext
import org.apache.http.client.protocol.ClientContextConfigurer
import org.apache.http.conn.params.ConnRoutePNames
import org.apache.http.message.BasicHttpResponse
import org.apache.http.message.BasicStatusLine
import org.apache.http.protocol.BasicHttpContext
import org.apache.http.protocol.HttpContext
import org.json.JSONObject

/**
 * One instance owns the client, the context and the Referer source, so every method called on it
 * sees and changes the same lastAccessedUrl.
 */
class PixivUserAgent {
    /**
     * Base context shared by all requests; only the Context constructor puts a cookie store in it,
     * and execute wraps it in a fresh per-request context.
     */
    private lateinit var httpContext: HttpContext
    private lateinit var client: HttpClient
    /**
     * Null until a 200 is saved or setLastAccessedUrl is called, and while it is null no Referer
     * is added by execute.
     */
    private var lastAccessedUrl: String? = null

    /**
     * Each value names the step at which login stopped; Retry means the null-password check found
     * no signed-in user id on the index page.
     */
    enum class LoginResult {
        Ok, IndexError, Retry, NoLoginForm, LoginError, LoginError2, NoLocation, NotMypage, RedirectError, NoUserId, IOError, UnknownError
    }

    /**
     * Result of login: content carries a page body for Ok and Retry, and msg carries either an
     * HTTP status code as text or an exception message.
     */
    class LoginStatus {
        var result: LoginResult
        var success: Boolean
        var content: String? = null
        var msg: String? = null // error message

        /**
         * Leaves content null and turns the code into msg via the next constructor, e.g. 403
         * becomes msg "403".
         */
        constructor(result: LoginResult, success: Boolean, code: Int) : this(result, success, null, code)

        constructor(result: LoginResult, success: Boolean, content: String?, code: Int) : this(result, success, content, code.toString())

        /**
         * JvmOverloads also gives Java the two- and three-argument forms; Kotlin calls such as
         * LoginStatus(result, false) resolve here with null content and msg.
         */
        @JvmOverloads
        constructor(result: LoginResult, success: Boolean, content: String? = null, msg: String? = null) {
            this.result = result
            this.success = success
            this.content = content
            this.msg = msg
        }

    }


    /**
     * Neither saves the URL as last access nor sends a Referer; a non-200 or an I/O failure yields
     * "" from slurpPage.
     */
    fun getVersionInfo() : String {

        return slurpPage(HttpGet("http://updates.example/pixplorer/version.json"), "version info", false, false);

    }

    /**
     * Builds an AndroidHttpClient named by Util.getUserAgentName, attaches a PixivCookieStore to
     * the shared context and applies the proxy from preferences when readProxyInfo returns one.
     */
    constructor(context: Context) {
        val cl = AndroidHttpClient.newInstance(Util.getUserAgentName(context))
        httpContext = BasicHttpContext()
        val cookieStore = PixivCookieStore(context)
        val cc = ClientContextConfigurer(httpContext)
        cc.setCookieStore(cookieStore)

        // Set on the client params, so the browser-compatible cookie policy applies to every
        // request this client sends.
        HttpClientParams.setCookiePolicy(cl.params, CookiePolicy.BROWSER_COMPATIBILITY)
        val proxy = readProxyInfo(context)
        if (proxy != null) {
            cl.params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy)
        }

        client = cl

    }

    /**
     * Uses the given client as is: no cookie store is put in the context and no proxy is read.
     */
    constructor(client: HttpClient) {
        this.client = client
        this.httpContext = BasicHttpContext()
    }

    /**
     * With a null password it only checks the existing session: Ok if the index page holds a user
     * id, else Retry with the login page body. With a password it clears cookies, loads the index,
     * reads post_key from the login page, posts the credentials and then follows up to two
     * redirects by hand to a 200 page, whose body is returned as Ok. ScrapeFailureException
     * becomes NoUserId, IOException IOError, and any other exception UnknownError.
     */
    fun login(pixivId: String, password: String?, useSsl: Boolean): LoginStatus {

        // clear existing cookies
        if (password != null) {
            val cookieStore = httpContext.getAttribute(ClientContext.COOKIE_STORE) as CookieStore
            cookieStore.clear()
        }

        try {
            var res: HttpResponse
            var content: String?
            var code: Int

            run {
                // Redirects are off so 301/302 can be inspected here; a transport failure comes
                // back from execute as a synthetic 500 and ends as IndexError with msg "500".
                res = execute(RequestFactory.index(), true, false, false)
                code = res.statusLine.statusCode
                if (code != 200 && code != 302 && code != 301) {
                    AppLog.i("index status:" + res.statusLine)
                    consumeEntity(res)
                    // Any code other than 200, 301 or 302, e.g. 404, ends as IndexError with that
                    // code.
                    return LoginStatus(LoginResult.IndexError, false, code)
                } else if (code == 302 || code == 301) {
                    consumeEntity(res)
                    val location = res.getFirstHeader("Location")
                    if (location == null) {
                        AppLog.i("no location header")
                        return LoginStatus(LoginResult.NoLocation, false)
                    }
                    // A redirect to the touch-site host triggers the PC-mode request and then
                    // restarts login from scratch with the same arguments, clearing cookies again
                    // if a password is set.
                    if (location.value.contains("touch.pixiv.net")) {
                        AppLog.i("change to PC mode")
                        consumeEntity(execute(RequestFactory.redirect_pc(), true, true, false))
                        return this.login(pixivId, password, useSsl)
                    }
                }
            }

            // When the index itself redirected elsewhere, the 200 block is skipped and the
            // redirect handling below starts from the index response's Location, so no credentials
            // are posted.
            content = null
            if (code == 200) {
                content = Util.slurp(res)

                if (password == null) {
                    // check whether already logged in

                    val pattern = Pattern.compile("pixiv\\.user\\.id\\s*=\\s*\"(\\d+)\"")
                    // Looks for a user id assignment with a quoted digit string in the index page;
                    // a match is taken as proof the stored cookies are signed in.
                    val matcher = pattern.matcher(content)
                    return if (matcher.find()) {
                        LoginStatus(LoginResult.Ok, true, content)
                    } else {
                        // The login page is fetched with auto-redirect on and returned as the
                        // Retry content, so the caller gets the form page.
                        val ssl = Util.slurp(execute(RequestFactory.loginSsl(), true, true, true))
                        LoginStatus(LoginResult.Retry, false, ssl)
                    }
                }

                // Saved as last access and sent with Referer, so on a 200 this login page URL
                // becomes the Referer of the credential POST.
                val ssl = Util.slurp(execute(RequestFactory.loginSsl(), true, true, true))

                val finder = StringFinder(ssl)

                // Reads the post_key field value from the login page; null or empty ends with
                // NoLoginForm before any credentials are sent.
                val postKey = finder.find("name=\"post_key\"").find("value=").dquoted()
                AppLog.i("fount post_key(ua):" + postKey)

                if (TextUtils.isEmpty(postKey)) {
                    return LoginStatus(LoginResult.NoLoginForm, false)
                }

                val req: HttpPost
                // Only the SSL form carries post_key; password!! cannot fail here, because a null
                // password returned above.
                if (useSsl) {
                    req = RequestFactory.loginSsl(pixivId, password!!, postKey)
                } else {
                    req = RequestFactory.login(pixivId, password!!)
                }
                // No auto-redirect and the body is discarded, because only the status line and
                // Location header are used next.
                res = execute(req, true, true, false)
                consumeEntity(res)
                code = res.statusLine.statusCode
                // A 200 passes this check but is not success: it falls to the else branch below
                // and becomes LoginError2.
                if (code == 302 || code == 301 || code == 200) {
                    // ok
                } else {
                    AppLog.i("login status:" + res.statusLine)
                    return LoginStatus(LoginResult.LoginError, false, code)
                }
            }

            // Only 301 and 302 count as a successful login; at most two redirect hops are followed
            // here.
            if (code == 302 || code == 301) {
                val location = res.getFirstHeader("Location")
                if (location == null) {
                    AppLog.i("no location header")
                    return LoginStatus(LoginResult.NoLocation, false)
                }

                // First hop; the response is kept open in case it is the final 200 page whose body
                // is returned.
                res = execute(HttpGet(location.value), true, false, false)
                code = res.statusLine.statusCode
                // Second hop; its Location is read before consumeEntity closes the body.
                if (code == 302 || code == 301) {
                    val l = res.getFirstHeader("Location")
                    if (l == null) {
                        AppLog.i("no location header")
                        return LoginStatus(LoginResult.NoLocation, false)
                    }

                    consumeEntity(res)
                    res = execute(HttpGet(l.value), true, false, false)
                    code = res.statusLine.statusCode
                }

                // A third redirect or any other code ends here, e.g. a 302 after two hops gives
                // RedirectError with msg "302".
                if (code != 200) {
                    consumeEntity(res)
                    AppLog.i("failed to redirect:" + res.statusLine)
                    return LoginStatus(LoginResult.RedirectError, false, code)
                }

                // The final page body goes back to the caller as the Ok content.
                content = Util.slurp(res)

                return LoginStatus(LoginResult.Ok, true, content)
            } else {
                // Reached only when the credential POST itself returned 200; that entity was
                // already closed, so reading it can throw IllegalStateException, which is logged
                // and ignored.
                AppLog.d("code = $code")
                try {
                    content = Util.slurp(res)
                } catch (e: IllegalStateException) {
                    AppLog.w("already consumed?", e)
                }

                return LoginStatus(LoginResult.LoginError2, false, code)
            }
        } catch (e: ScrapeFailureException) {
            return LoginStatus(LoginResult.NoUserId, false, e.message)
        } catch (e: IOException) {
            return LoginStatus(LoginResult.IOError, false, e.message)
        } catch (e: Exception) {
            AppLog.e("unknown", e)
            return LoginStatus(LoginResult.UnknownError, false, e.message)
        }

    }

    /**
     * Sends the logout request and reports nothing; only an IOException is caught, logged and
     * dropped.
     */
    fun logout() {
        try {
            consumeEntity(execute(RequestFactory.logout(), true, false, false))
        } catch (e: IOException) {
            AppLog.w("failed to logout", e)
        }

    }

    /**
     * This page getter and the similar ones below pass a RequestFactory request to slurpPage with
     * saveLastAccess and referer both true, so a 200 page becomes the Referer of the next call,
     * and any failure yields "" instead of an exception. The tag string only labels the log line.
     */
    fun newIllust(p: Int): String {
        return slurpPage(RequestFactory.new_illust(p), "new_illust:$p")
    }

    fun bookmarkNewIllust(p: Int): String {
        return slurpPage(RequestFactory.bookmark_new_illust(p), "bookmark_new_illust:$p")
    }

    fun mypixivNewIllust(p: Int): String {
        return slurpPage(RequestFactory.mypixiv_new_illust(p), "mypixiv_new_illust:$p")
    }

    fun newIllustR18(p: Int): String {
        return slurpPage(RequestFactory.new_illust_r18(p), "new_illust_r18:$p")
    }

    fun bookmarkNewIllustR18(p: Int): String {
        return slurpPage(RequestFactory.bookmark_new_illust_r18(p), "bookmark_new_illust_r18:$p")
    }

    /**
     * The "json" argument goes to RequestFactory as the format, and d may be null.
     */
    fun ranking(p: Int, mode: String, d: String?): String {
        return slurpPage(RequestFactory.ranking(p, mode, d, "json"), "ranking:$mode:$p")
    }

    /**
     * Takes a non-null mode and passes -1 as page with null for the other optional arguments.
     */
    fun memberIllust(userId: Long, mode: String, illustId: Long): String {
        return slurpPage(RequestFactory.member_illust(userId, mode, illustId, null, -1, null), "member_illust:$userId:$mode:$illustId")
    }

    /**
     * Accepts a null mode, so MEMBER_ILLUST_MODE_LIST can be used only with this overload.
     */
    fun memberIllust(userId: Long, mode: String?, illustId: Long, page: Int, tag: String?): String {
        return slurpPage(RequestFactory.member_illust(userId, mode, illustId, null, page, tag), "member_illust:$userId:$mode:$illustId:$page")
    }

    fun manageIllust(type: String, p: Int, tag: String?): String {
        return slurpPage(RequestFactory.manage_illust(type, p, tag), "manage_illust:$p")
    }

    /**
     * Returns true only for a 302 whose Location starts with the member_illust page path; the
     * Referer is set by hand, and referer=false stops execute from adding lastAccessedUrl as well.
     * Any exception is logged and gives false.
     */
    fun memberIllustPost(mode: String, tt: String, illustId: Long, comment: String, author_user_id: Long): Boolean {
        try {
            val post = RequestFactory.member_illust_post(mode, tt, illustId, comment, -1, author_user_id)
            post.addHeader("Referer", "http://www.pixiv.net/member_illust.php?mode=medium&illust_id=" + illustId)
            val res = execute(post, false, false, false)
            consumeEntity(res)
            val code = res.statusLine.statusCode
            if (code == 302) {
                val location = res.getFirstHeader("Location")
                val url = location.value
                if (url.startsWith("http://www.pixiv.net/member_illust.php")) {
                    return true
                }
            }
        } catch (e: Exception) {
            AppLog.e("failed to post comment", e)
        }

        return false
    }

    /**
     * True only if the JSON body has "message" equal to "ok"; a failed request yields "",
     * JSONObject("") throws, and the catch returns false.
     */
    fun memberIllustPostComment(tt: String, illustId: Long, comment: String, author_user_id: Long): Boolean {
        try {
            val post = RequestFactory.rpc_post_comment(illustId, tt, comment, author_user_id)
            post.addHeader("Referer", "http://www.pixiv.net/member_illust.php?mode=medium&illust_id=" + illustId)
            val res = slurpPage(post, "post_comment", false, false)
            val json = JSONObject(res)
            if (json.has("message") && "ok" == json.getString("message")) {
                return true
            }
        } catch (e: Exception) {
            AppLog.e("failed to post comment", e)
        }

        return false
    }

    /**
     * Same success rule as posting a comment: a JSON body whose "message" is "ok".
     */
    fun memberIllustDeleteComment(illustId: Long, tt: String, commentId: Long, isPost: Boolean): Boolean {
        try {
            val post = RequestFactory.rpc_delete_comment(illustId, commentId, tt)
            post.addHeader("Referer", "http://www.pixiv.net/member_illust.php?mode=medium&illust_id=" + illustId)
            val res = slurpPage(post, "delete_comment", false, false)
            val json = JSONObject(res)
            if (json.has("message") && "ok" == json.getString("message")) {
                return true
            }
        } catch (e: Exception) {
            AppLog.e("failed to delete comment", e)
        }

        return false
    }

    @Deprecated("")
    fun rpc_rating(mode: String, userId: Long, illustId: Long, qr: Int, score: Int, tt: String): Boolean {
        try {
            val post = RequestFactory.rpc_rating(mode, illustId, userId, qr, score, tt)
            post.addHeader("Referer", "http://www.pixiv.net/member_illust.php?mode=medium&illust_id=" + illustId)
            val res = slurpPage(post, "rpc_rating", false, false)
            JSONObject(res)
            return true
        } catch (e: Exception) {
            AppLog.e("failed to rate", e)
        }

        return false
    }

    /**
     * optBoolean gives false for a missing key, so a JSON body without an "error" field counts as
     * success; an empty body fails to parse and gives false.
     */
    fun ajax_illust_like(illustId: Long, tt: String): Boolean {
        try {
            val post = RequestFactory.ajax_illusts_like(illustId, tt)!!
            post.addHeader("Referer", "http://www.pixiv.net/member_illust.php?mode=medium&illust_id=" + illustId)
            val res = slurpPage(post, "ajax_illust_like", false, false)
            val json = JSONObject(res)
            return !json.optBoolean("error")
        } catch (e: Exception) {
            AppLog.e("failed to rate", e)
        }

        return false
    }

    /**
     * Null on any failure, including a non-200 status, since its "" body does not parse as JSON.
     */
    fun ajax_ugoira_meta(illustId: Long): JSONObject? {
        var ret : JSONObject? = null

        try {
            val post = RequestFactory.ajax_ugoira_meta(illustId)
            post.addHeader("Referer", "http://www.pixiv.net/member_illust.php?mode=medium&illust_id=" + illustId)
            val res = slurpPage(post, "ajax_ugoira_meta", false, false)
            ret = JSONObject(res)
        } catch (e: Exception) {
            AppLog.e("failed to get ugoira meta", e)
        }

        return ret
    }

    /**
     * Same pattern as ajax_ugoira_meta, with the member page as Referer: null on any failure or
     * unparseable body.
     */
    fun ajax_user_profile_all(userId: Long): JSONObject? {
        var ret : JSONObject? = null

        try {
            val post = RequestFactory.ajax_user_profile_all(userId)
            post.addHeader("Referer", "https://www.pixiv.net/member.php?id=" + userId)
            val res = slurpPage(post, "ajax_user_profile_all", false, false)
            ret = JSONObject(res)
        } catch (e: Exception) {
            AppLog.e("failed to get user profile", e)
        }

        return ret
    }

    /**
     * Returns the raw body, which is "" on a non-200; null comes back only when an exception is
     * thrown before slurpPage returns.
     */
    fun ajax_user_profile_illusts(userId: Long, illustIds: LongArray): String? {
        var ret : String? = null

        try {
            val post = RequestFactory.ajax_user_profile_illusts(userId, illustIds)
            post.addHeader("Referer", "https://www.pixiv.net/member.php?id=" + userId)
            ret = slurpPage(post, "ajax_user_profile_illusts", false, false)
        } catch (e: Exception) {
            AppLog.e("failed to get user profile", e)
        }

        return ret
    }


    /**
     * Success needs a 200 and a Content-Length that is not "0"; with no Content-Length header h is
     * null, "0" != null holds, and the result is true.
     */
    fun novel_rpc_rating(mode: String, userId: Long, illustId: Long, qr: Int, score: Int, tt: String): Boolean {
        try {
            val post = RequestFactory.novel_rpc_rating(mode, illustId, userId, qr, score, tt)
            post.addHeader("Referer", "http://www.pixiv.net/novel/show.php?id=" + illustId)
            val res = execute(post, false, false, false)
            consumeEntity(res)
            if (res.statusLine.statusCode == 200) {
                val h = res.getLastHeader("Content-Length")
                if ("0" != h?.value) {
                    return true
                }
            }
            AppLog.w("failed to rate:" + res.statusLine)
        } catch (e: Exception) {
            AppLog.e("failed to rate", e)
        }

        return false
    }

    /**
     * removeHeaders drops any Referer the factory set, so the illust page URL is the one placed on
     * the request here.
     */
    fun bookmark_add(type: String, id: Long): String {
        val req = RequestFactory.bookmark_add(type, id)

        req.removeHeaders("Referer")
        req.addHeader("Referer", "http://www.pixiv.net/member_illust.php?mode=medium&illust_id=" + id)

        return slurpPage(req, "bookmark_add:$type:$id")
    }

    /**
     * A 200 or a 302 counts as success; the URL is not saved as last access, but lastAccessedUrl
     * is sent as Referer when set.
     */
    fun bookmark_add(mode: String, tt: String, id: Long, type: String, from_sid: String, restrict: Int, comment: String?, tag: String?, submit: String?): Boolean {
        try {

            val req = RequestFactory.bookmark_add(mode, tt, id, type, from_sid, restrict, comment, tag, submit)
            val res = execute(req, false, true, false)
            consumeEntity(res)
            val code = res.statusLine.statusCode
            if (code == 200 || code == 302) {
                //ok
            } else {
                AppLog.w("failed to bookmark_add:" + res.statusLine)
                return false
            }
        } catch (e: Exception) {
            AppLog.e("failed to bookmark_add", e)
            return false
        }

        return true
    }

    /**
     * Same success rule as bookmark_add: 200 or 302, and false on any other code or exception.
     */
    fun bookmark_setting(type: String, id: Long, tt: String, from_sid: String, restrict: Int): Boolean {
        try {

            val req = RequestFactory.bookmark_setting(type, id, tt, from_sid, restrict)
            val res = execute(req, false, true, false)
            consumeEntity(res)
            val code = res.statusLine.statusCode
            if (code == 200 || code == 302) {
                //ok
            } else {
                AppLog.w("failed to bookmark_setting:" + res.statusLine)
                return false
            }
        } catch (e: Exception) {
            AppLog.e("failed to bookmark_add", e)
            return false
        }

        return true
    }

    /**
     * Same slurpPage pattern as the other page getters, with order and scd passed through as
     * given, null included.
     */
    fun tags(tag: String, p: Int, order: String?, scd: String?): String {
        return slurpPage(RequestFactory.tags(tag, p, order, scd), "tags:$tag:$p")
    }

    fun tags_r18(tag: String, p: Int, order: String?, scd: String?): String {
        return slurpPage(RequestFactory.tags_r18(tag, p, order, scd), "tags_r18:$tag:$p")
    }

    fun search(s_mode: String, word: String, p: Int, order: String?, scd: String?): String {
        return slurpPage(RequestFactory.search(s_mode, word, p, order, scd), "search:$s_mode:$word:$p")
    }


    fun novel_tags(tag: String, p: Int, order: String?, scd: String?): String {
        return slurpPage(RequestFactory.novel_tags(tag, p, order, scd), "novel_tags:$tag:$p")
    }

    fun novel_tags_r18(tag: String, p: Int, order: String?, scd: String?): String {
        return slurpPage(RequestFactory.novel_tags_r18(tag, p, order, scd), "novel_tags_r18:$tag:$p")
    }

    fun novel_search(s_mode: String, word: String, p: Int, order: String?, scd: String?): String {
        return slurpPage(RequestFactory.novel_search(s_mode, word, p, order, scd), "novel_search:$s_mode:$word:$p")
    }

    fun bookmark(id: Long, mode: String?, rest: String?, tag: String?, page: Int): String {
        return slurpPage(RequestFactory.bookmark(id, mode, rest, tag, page), "bookmark: id=$id,mode=$mode,rest=$rest,tag=$tag,page=$page")
    }

    fun member(id: Long): String {
        return slurpPage(RequestFactory.member(id), "member: id=$id")
    }

    fun response(mode: String, id: Long, page: Int): String {
        return slurpPage(RequestFactory.response(mode, id, page), "response:$mode:$id")
    }

    /**
     * slurpPageRpc sends the Referer without saving this URL; an UnsupportedEncodingException from
     * building the request yields "".
     */
    fun rpc_comment_history(i_id: Long, u_id: Long, p: Int, tt: String): String {
        try {
            return slurpPageRpc(RequestFactory.rpc_comment_history(i_id, u_id, p, tt), "rpc_comment_history:$i_id:$u_id:$p")
        } catch (e: UnsupportedEncodingException) {
            AppLog.e("unexpected error", e)
        }

        return ""
    }


    fun mypixiv_all(id: Long, page: Int): String {
        return slurpPage(RequestFactory.mypixiv_all(null, id, page), "mypixiv_all")
    }

    fun search_user(s_mode: String?, nick: String?, comment: String?, no_illust: Boolean, nick_full_match: Boolean, page: Int): String {
        return slurpPage(RequestFactory.search_user(s_mode, nick, comment, no_illust, nick_full_match, page),
                "search_user:$s_mode:$nick:$comment:$no_illust:$nick_full_match:$page")
    }

    /**
     * No catch here: an exception from building the request reaches the caller, while request
     * failures still give "".
     */
    fun rpc_recommender(type: String, sample_users: String, num_recommendation: Int, nc: Int, tt: String): String {
        return slurpPageRpc(RequestFactory.rpc_recommender(type, sample_users, num_recommendation, nc, tt), "rpc_recommender:$type:$sample_users:$num_recommendation:$nc")
    }


    fun member_tag_all(id: Long, order: String): String {
        return slurpPage(RequestFactory.member_tag_all(id, order), "member_tag_all:$id:$order")
    }

    fun bookmark_detail(illustId: Long, page: Int): String {
        return slurpPage(RequestFactory.bookmark_detail(illustId, page), "bookmark_detail:$illustId:$page")
    }

    fun notify_count(op: String, tt: String): String {
        return slurpPage(RequestFactory.rpc_notify_count(op, tt), "notify_count:$op")
    }

    /**
     * The Throws annotation exposes the factory's UnsupportedEncodingException to Java callers as
     * a checked exception.
     */
    @Throws(UnsupportedEncodingException::class)
    fun rpc_notify(op: String, tt: String): String {
        return slurpPageRpc(RequestFactory.rpc_notify(op, tt), "notify:$op")
    }

    fun notify_all(): String {
        return slurpPage(RequestFactory.notify_all(), "notify_all")
    }

    fun novel_new(p: Int): String {
        return slurpPage(RequestFactory.novel_new(p), "novel_new")
    }

    fun novel_bookmark_new(p: Int): String {
        return slurpPage(RequestFactory.novel_bookmark_new(p), "novel_bookmark_new")
    }

    fun novel_mypixiv_new(p: Int): String {
        return slurpPage(RequestFactory.novel_mypixiv_new(p), "novel_mypixiv_new")
    }

    fun novel_new_r18(p: Int): String {
        return slurpPage(RequestFactory.novel_new_r18(p), "novel_new_r18")
    }

    fun novel_bookmark_new_r18(p: Int): String {
        return slurpPage(RequestFactory.novel_bookmark_new_r18(p), "novel_bookmark_new_r18")
    }

    fun novel_mypixiv_new_r18(p: Int): String {
        return slurpPage(RequestFactory.novel_mypixiv_new_r18(p), "novel_mypixiv_new_r18")
    }

    fun novel_show(id: Long, mode: String?): String {
        return slurpPage(RequestFactory.novel_show(id, mode), "novel_show")
    }


    fun novel_ranking(mode: String, p: Int): String {
        return slurpPage(RequestFactory.novel_ranking(mode, p), "novel_ranking:$mode:$p")
    }

    /**
     * Same as rpc_notify: the encoding exception from building the request is declared for Java
     * callers, and request failures give "".
     */
    @Throws(UnsupportedEncodingException::class)
    fun novel_rpc_novel_illust(illust_ids: Array<String>, mtime: Long, content_id: Long, x_restrict: Int, restrict: Int, user_id: Long): String {
        return slurpPageRpc(RequestFactory.novel_rpc_novel_illust(illust_ids, mtime, content_id, x_restrict, restrict, user_id), "novel_rpc_novel_illust:$content_id")
    }

    fun novel_bookmark_add(id: Long): String {
        return slurpPage(RequestFactory.novel_bookmark_add(id), "bookmark_add:$id")
    }

    /**
     * Same flow and success rule as bookmark_add: only a 200 or a 302 returns true.
     */
    fun novel_bookmark_add(mode: String, tt: String, id: Long, type: String, from_sid: String, restrict: Int, comment: String, tag: String, submit: String): Boolean {
        try {

            val req = RequestFactory.novel_bookmark_add(mode, tt, id, type, from_sid, restrict, comment, tag, submit)
            val res = execute(req, false, true, false)
            consumeEntity(res)
            val code = res.statusLine.statusCode
            if (code == 200 || code == 302) {
                //ok
            } else {
                AppLog.w("failed to bookmark_add:" + res.statusLine)
                return false
            }
        } catch (e: Exception) {
            AppLog.e("failed to bookmark_add", e)
            return false
        }

        return true
    }

    fun novel_member(id: Long, tag: String?, p: Int): String {
        return slurpPage(RequestFactory.novel_member(id, tag, p), "nove/member:$id:$tag:$p")
    }

    fun view_all(p: Int): String {
        return slurpPage(RequestFactory.view_all(p), "view_all:$p")
    }

    fun rating_all(p: Int): String {
        return slurpPage(RequestFactory.rating_all(p), "rating_all:$p")
    }

    fun comment_all(p: Int): String {
        return slurpPage(RequestFactory.comment_all(p), "comment_all:$p")
    }

    @JvmOverloads
    fun mirror(url: String, file: File, progress: IProgressCallback?, referrer: String? = null): Boolean {
        try {
            val req = HttpGet(url)

            if (file.exists()) {
                // Only an existing file gets If-Modified-Since, formatted from its lastModified
                // time with Android's DateFormat pattern.
                val `when` = DateFormat.format("EEE, dd MMM yyyy HH:mm:ss zzz", file.lastModified())
                req.addHeader("If-Modified-Since", `when`.toString())
            }

            if (referrer != null) {
                // Setting this before execute makes the given referrer the Referer of the
                // download, since referer is true.
                setLastAccessedUrl(referrer)
            }

            // saveLastAccess is false, so the download URL never becomes a later Referer;
            // auto-redirect is on, so the status checked is the one after redirects.
            val res = execute(req, false, true, true)

            val code = res.statusLine.statusCode
            if (code == 200 || code == 304) {
                //ok
            } else {
                AppLog.w("failed to mirror: " + url + " reason: " + res.statusLine)
                consumeEntity(res)
                return false
            }

            if (code == 200) {
                val parent = file.parentFile
                // The temporary file sits in the target's directory, so writing never touches file
                // itself and the finished copy only needs a rename.
                val tmp = File.createTempFile("pxp", null, parent)

                var input: InputStream? = null
                var out: FileOutputStream? = null
                try {
                    out = FileOutputStream(tmp)

                    val ent = res.entity
                    input = ent.content

                    if (progress != null) {
                        // contentLength is passed as is, and HttpEntity reports -1 when the length
                        // is unknown.
                        progress.setMaxProgress(ent.contentLength)
                    }

                    val buf = ByteArray(4096)
                    var readSize: Int
                    var sum: Long = 0
                    while (true) {
                        readSize = input!!.read(buf)
                        if (readSize == -1)
                            break

                        // sum counts bytes written so far; after three full reads of 4096 bytes it
                        // reports 12288.
                        sum += readSize.toLong()
                        out.write(buf, 0, readSize)

                        if (progress != null)
                            progress.setProgress(sum)
                    }

                    // The stream is closed before renameTo; the second close in finally is
                    // harmless for an already closed stream.
                    out.flush()
                    out.close()

                    if (!tmp.renameTo(file)) {
                        AppLog.e("failed to rename $tmp to $file")
                    }
                } catch (e: IOException) {
                    AppLog.e("failed to mirror", e)

                    if (tmp.exists() && !tmp.delete()) {
                        AppLog.w("failed to delete:$tmp")
                    }

                    throw e
                } finally {
                    if (input != null) {
                        try {
                            input.close()
                        } catch (e: IOException) {
                            AppLog.w("close i", e)
                        }

                    }

                    if (out != null) {
                        try {
                            out.close()
                        } catch (e: IOException) {
                            AppLog.w("close o", e)
                        }

                    }
                }

            } else {
                // 304
                if (progress != null) {
                    // On a 304 no bytes are read, so progress jumps straight to 1 of 1.
                    progress.setMaxProgress(1)
                    progress.setProgress(1)
                }

            }

            // Called after both the 200 and the 304 paths, but not on failure.
            progress?.finishProgress()

            return true
        } catch (e: IOException) {
            AppLog.w("failed to mirror: $url", e)
        }

        return false
    }

    /**
     * The next request made with referer true sends this URL as Referer, until a saved 200
     * replaces it.
     */
    fun setLastAccessedUrl(url: String) {
        lastAccessedUrl = url

    }

    /**
     * Used for RPC calls: the Referer is sent but this URL is not saved as last access.
     */
    private fun slurpPageRpc(req: HttpUriRequest, tag: String): String {
        return slurpPage(req, tag, false, true)
    }

    /**
     * Returns the body only for a 200; any other code closes the entity and returns "", e.g. 404
     * or the synthetic 500 from a transport failure. Read errors (IOException,
     * IllegalStateException) are logged and also give "".
     */
    private fun slurpPage(req: HttpUriRequest, tag: String, saveLastAccess: Boolean = true, referer: Boolean = true): String {
        try {
            val res = execute(req, saveLastAccess, referer, false)
            val code = res.statusLine.statusCode
            if (code == 200) {
                return Util.slurp(res)
            } else {
                consumeEntity(res)
            }
        } catch (e: IOException) {
            AppLog.e("failed to get: $tag", e)
        } catch (e: IllegalStateException) {
            AppLog.e("failed to get: $tag", e)
        }

        return ""
    }

    /**
     * Never passes on an exception from sending the request: every Throwable is logged and
     * replaced by a 500 response with no entity. Callers therefore branch on status codes alone.
     */
    private fun execute(req: HttpUriRequest, saveLastAccess: Boolean, referer: Boolean, autoRedirect: Boolean): HttpResponse {
        var res: HttpResponse?
        AppLog.i("requesting: " + req.method + " " + req.uri.toString())

        // Set on the request's own params, so each call picks redirect handling without changing
        // the client default.
        HttpClientParams.setRedirecting(req.params, autoRedirect)

        // setHeader replaces any Accept-Language the request already had.
        req.setHeader("Accept-Language", "ja, en;q=0.7, en-US;q=0.7")

        // The Referer is appended only when the caller asks for it and a URL has been recorded.
        if (referer && lastAccessedUrl != null) {
            req.addHeader("Referer", lastAccessedUrl)
        }

        res = null
        try {
            // Each request gets its own context over the shared one that holds the cookie store, so
            // a request on another thread can't change the host its cookies are chosen for.
            res = client.execute(req, BasicHttpContext(httpContext))
        } catch (e: IllegalStateException) {
            AppLog.e("failed to execute", e)
        } catch (e: SocketTimeoutException) {
            AppLog.e("timeout!", e)
        } catch (e: Exception) {
            AppLog.e("exception!", e)
        } catch (e: Throwable) {
            AppLog.e("throwable!", e)
        }

        // The synthetic response has no entity; consumeEntity skips it, and slurpPage never reads
        // it because its code is not 200.
        if (res == null) {
            AppLog.i("creating internal server error")
            val statusLine = BasicStatusLine(req.protocolVersion, 500, "internal error")
            res = BasicHttpResponse(statusLine)
        }

        AppLog.i("response: " + res.statusLine)

        val code = res.statusLine.statusCode
        // Only 200s are stored, and the stored value is the request URI, not where a redirect
        // ended, so errors and redirects keep the previous Referer.
        if (saveLastAccess && code == 200) {
            lastAccessedUrl = req.uri.toString()
        }

        return res
    }

    /**
     * A proxy is used only when a host is set and the port is non-negative, e.g. port -1 means no
     * proxy.
     */
    private fun readProxyInfo(context: Context): HttpHost? {
        val pref = PixivPreference(context)
        val host = pref.proxyHost
        val port = pref.proxyPort

        if (host != null && port >= 0) {
            val msg = "using proxy=[" + host + ":" + port + "]"
            AppLog.d(msg)
            return HttpHost(host, port)
        }

        return null
    }

    /**
     * Closes the entity stream so the connection is released when the body is not needed; a null
     * entity or stream is skipped and an IOException on close is only logged.
     */
    private fun consumeEntity(res: HttpResponse) {
        try {
            val ent = res.entity
            if (ent != null) {
                val input = ent.content
                if (input != null) {
                    input.close()
                }
            }
        } catch (e: IOException) {
            AppLog.w("ioexception when consuming", e)
        }

    }

    /**
     * A client passed to the second constructor is closed here only if it is an AndroidHttpClient.
     */
    fun close() {
        if (client is AndroidHttpClient) {
            (client as AndroidHttpClient).close()
        }
    }

    /**
     * String values passed as mode, type, order, rest and op arguments to the methods above; the
     * null ones fit only parameters typed String?.
     */
    companion object {

        val RANKING_MODE_DAILY = "daily"
        val RANKING_MODE_DAILY_MALE = "male"
        val RANKING_MODE_DAILY_FEMALE = "female"
        val RANKING_MODE_WEEKLY = "weekly"
        val RANKING_MODE_MONTHLY = "monthly"
        val RANKING_MODE_ROOKIE = "rookie"
        val RANKING_MODE_DAILY_R18 = "daily_r18"
        val RANKING_MODE_DAILY_MALE_R18 = "male_r18"
        val RANKING_MODE_DAILY_FEMALE_R18 = "female_r18"
        val RANKING_MODE_WEEKLY_R18 = "weekly_r18"
        val RANKING_MODE_R18G = "r18g"


        val MEMBER_ILLUST_MODE_MEDIUM = "medium"
        val MEMBER_ILLUST_MODE_BIG = "big"
        /**
         * Null, so it can be passed only to the memberIllust overload whose mode is String?.
         */
        val MEMBER_ILLUST_MODE_LIST: String? = null
        val MEMBER_ILLUST_MODE_MANGA = "manga"
        val MEMBER_ILLUST_MODE_MANGA_BIG = "manga_big"
        val MEMBER_ILLUST_MODE_COMMENT_SAVE = "comment"
        val MEMBER_ILLUST_MODE_COMMENT_DEL = "comment_del"

        val MANAGE_TYPE_ALL = "all"
        val MANAGE_TYPE_ILLUST = "illust"
        val MANAGE_TYPE_MANGA = "manga"
        val MANAGE_TYPE_UGOIRA = "ugoira"

        val BOOKMARK_MODE_ILLUST: String? = null
        val RATING_MODE_SAVE = "save"
        val RATING_MODE_SAVE2 = "save2"
        val BOOKMARK_ADD_TYPE_ILLUST = "illust"
        val BOOKMARK_ADD_TYPE_USER = "user"
        val BOOKMARK_ADD_MODE_ADD = "add"
        val BOOKMARK_ADD_SUBMIT_ADD = "Add Bookmark"
        val BOOKMARK_ADD_SUBMIT_EDIT = "Edit Bookmark"
        val BOOKMARK_SETTING_TYPE_USER = "user"
        val SEARCH_ORDER_POPULAR_D = "popular_d" // 人気
        val SEARCH_ORDER_DEFAULT: String? = null

        val SEARCH_ORDER_DATE = "date"
        val SEARCH_MODE_TAG = "s_tag"
        val SEARCH_MODE_TITLE_CAPTION = "s_tc" // タイトル＆キャプション
        val BOOKMARK_REST_PUBLIC = "show"
        val BOOKMARK_REST_PRIVATE = "hide"
        val BOOKMARK_MODE_USER = "user"
        val BOOKMARK_MODE_REG_USER = "reg_user"
        val RESPONSE_MODE_ALL = "all"
        val SEARCH_USER_MODE_SEARCH = "s_usr" // 一致
        val SEARCH_USER_MODE_RECOMMEND: String? = null // おすすめユーザー
        val RPC_RECOMMENDER_TYPE_USER = "user"
        val MEMBER_TAG_ALL_ORDER_DEFAULT: String? = null
        val MEMBER_TAG_ALL_ORDER_NUM = "num"
        val MEMBER_TAG_ALL_ORDER_NAME = "name"

        val NOTIFY_COUNT_OP_COUNT_UNREAD = "count_unread"
        val NOTIFY_OP_NOTIFY = "notify"

        val NOVEL_SHOW_MODE_DEFAULT: String? = null
        val NOVEL_SHOW_MODE_COVER = "cover"

        val NOVEL_RANKING_MODE_DAILY = "daily"
        val NOVEL_RANKING_MODE_WEEKLY = "weekly"
        val NOVEL_RANKING_MODE_ROOKIE = "rookie"
        val NOVEL_RANKING_MODE_DAILY_R18 = "daily_r18"
        val NOVEL_RANKING_MODE_WEEKLY_R18 = "weekly_r18"
        val NOVEL_RANKING_MODE_R18G = "r18g"
    }
}
