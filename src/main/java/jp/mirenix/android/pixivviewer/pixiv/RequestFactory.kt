/*
 * Builds Apache HttpClient request objects for pixiv's web pages and endpoints, but never sends
 * them; each public method returns a fresh HttpGet or HttpPost for the caller to execute. Most
 * methods collect parameters through the createNameValuePair overloads. GET requests pass that
 * list to apiUri or ajaxUri, which turn it into an encoded query string. POST requests wrap it in
 * a UTF-8 UrlEncodedFormEntity. Which host is used and whether ".php" is appended depend on the
 * URL helper chosen. No state is kept apart from the constant base addresses, and session tokens
 * such as tt, postKey and token are always supplied by the caller.
 */
package jp.mirenix.android.pixivviewer.pixiv

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import jp.mirenix.android.pixivviewer.AppLog
import org.apache.http.NameValuePair
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

@Suppress("unused")
object RequestFactory {
    /**
     * Every base ends with "/", so the URL helpers append the endpoint name directly with no
     * separator of their own.
     */
    private const val BASE_URL = "https://www.pixiv.net/"
    private const val SSL_BASE_URL = "https://www.pixiv.net/"
    /**
     * SPAPI_BASE_URL and TOUCH_BASE_URL use plain http, while the other bases use https.
     */
    private const val SPAPI_BASE_URL = "http://spapi.pixiv.net/iphone/"
    private const val TOUCH_BASE_URL = "http://touch.pixiv.net/"
    private const val AJAX_BASE_URL = "https://www.pixiv.net/ajax/"
    private const val ACCOUNTS_BASE_URL = "https://accounts.pixiv.net/"

    private fun apiUri(api: String): String {
        return BASE_URL + api + (if (api.endsWith("/")) "" else ".php")
    }

    /**
     * Builds on apiUri, so the ".php" rule applies first and the query is appended after it. An
     * empty list yields the bare endpoint URL.
     */
    private fun apiUri(api: String, queries: List<NameValuePair>): String {
        val sb = StringBuilder(apiUri(api))
        var first = true
        for (nv in queries) {
            // The first pair is prefixed with "?" and every later one with "&", so the pair order
            // in the list is the order in the URL.
            sb.append(if (first) "?" else "&")
            first = false
            // The one-argument URLEncoder.encode uses the platform default charset and turns
            // spaces into "+". A value of "a b" under "word" becomes "word=a+b". A null value
            // makes encode throw, so every pair placed in a query needs a non-null value.
            sb.append(URLEncoder.encode(nv.name))
            sb.append("=")
            sb.append(URLEncoder.encode(nv.value))
        }
        return sb.toString()
    }

    /**
     * Ajax endpoints take no ".php" suffix; the name, including any path segments, is appended
     * unchanged.
     */
    private fun ajaxUri(api: String): String {
        return AJAX_BASE_URL + api
    }

    /**
     * Same query building as apiUri(api, queries): "?" before the first pair, "&" before the rest,
     * names and values URL-encoded.
     */
    private fun ajaxUri(api: String, queries: List<NameValuePair>): String {
        val sb = StringBuilder(ajaxUri(api))
        var first = true
        for (nv in queries) {
            sb.append(if (first) "?" else "&")
            first = false
            sb.append(URLEncoder.encode(nv.name))
            sb.append("=")
            sb.append(URLEncoder.encode(nv.value))
        }
        return sb.toString()
    }

    /**
     * Unlike apiUri, this always appends ".php", even to a name ending in "/".
     */
    private fun sslApiUri(api: String): String {
        return SSL_BASE_URL + api + ".php"
    }

    private fun spApiUri(api: String): String {
        return SPAPI_BASE_URL + api + ".php"
    }

    private fun touchApiUri(api: String): String {
        return TOUCH_BASE_URL + api + ".php"
    }

    private fun accountsApiUrl(api: String): String {
        return ACCOUNTS_BASE_URL + api
    }

    /**
     * Reads only elements 0 and 1 of each inner array. Extra elements are ignored, and an inner
     * array shorter than two throws ArrayIndexOutOfBoundsException. The output keeps the input
     * order.
     */
    private fun makeNameValuePairList(nameValues: Array<Array<String>>): List<NameValuePair> {
        val pairs: MutableList<NameValuePair> = ArrayList(nameValues.size)
        for (nv in nameValues) {
            pairs.add(createNameValuePair(nv[0], nv[1]))
        }
        return pairs
    }

    fun index(): HttpGet {
        return HttpGet(BASE_URL)
    }

    /**
     * The credentials travel in the form body, not the URL. UnsupportedEncodingException is
     * declared because of the UrlEncodedFormEntity constructor that takes a charset name.
     */
    @Throws(UnsupportedEncodingException::class)
    fun login(pixivId: String, password: String): HttpPost {
        val post = HttpPost(apiUri("login"))
        val pairs = makeNameValuePairList(arrayOf(
                arrayOf("mode", "login"),
                arrayOf("pixiv_id", pixivId),
                arrayOf("pass", password),
                arrayOf("skip", "1")
        ))
        post.entity = UrlEncodedFormEntity(pairs, "UTF-8")
        return post
    }

    /**
     * Fetches the accounts login page with no query. The posting overload below targets the same
     * address plus "?lang=ja".
     */
    fun loginSsl(): HttpGet {
        return HttpGet(accountsApiUrl("login"))
    }

    @Throws(UnsupportedEncodingException::class)
    fun loginSsl(pixivId: String, password: String, postKey: String): HttpPost {
        val post = HttpPost(accountsApiUrl("login") + "?lang=ja")
        val pairs = makeNameValuePairList(arrayOf(
            arrayOf("pixiv_id", pixivId),
            arrayOf("password", password),
            arrayOf("captcha", ""),
            arrayOf("g_recaptcha_response", ""),
            arrayOf("post_key", postKey),
            arrayOf("source", "pc"),
            arrayOf("ref", "wwwtop_accounts_index"),
            arrayOf("return_to", "http://www.pixiv.net/")
        ))
        post.entity = UrlEncodedFormEntity(pairs, "UTF-8")
        return post
    }

    fun redirect_pc(): HttpGet {
        return HttpGet(touchApiUri("redirect_pc"))
    }

    fun logout(): HttpGet {
        return HttpGet(apiUri("logout"))
    }

    /**
     * pagedParam always sends p, even for page 0 or a negative page. For example, page 2 gives
     * new_illust.php?p=2. The feed methods below follow the same pattern and differ only in
     * endpoint name.
     */
    fun new_illust(page: Int): HttpGet {
        return HttpGet(apiUri("new_illust", pagedParam(page)))
    }

    fun bookmark_new_illust(page: Int): HttpGet {
        return HttpGet(apiUri("bookmark_new_illust", pagedParam(page)))
    }

    fun mypixiv_new_illust(page: Int): HttpGet {
        return HttpGet(apiUri("mypixiv_new_illust", pagedParam(page)))
    }

    /**
     * The r18 variants here differ from their plain counterparts only in the endpoint name; no
     * extra flag is added.
     */
    fun new_illust_r18(page: Int): HttpGet {
        return HttpGet(apiUri("new_illust_r18", pagedParam(page)))
    }

    fun bookmark_new_illust_r18(page: Int): HttpGet {
        return HttpGet(apiUri("bookmark_new_illust_r18", pagedParam(page)))
    }

    /**
     * The capacity of 2 is only an initial size; the list can hold up to four pairs. Pairs are
     * always in the order mode, date, p, format, so ranking(1, "daily", null, null) gives
     * ranking.php?mode=daily&p=1.
     */
    fun ranking(page: Int, mode: String, date: String?, format: String?): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList(2)
        qs.add(createNameValuePair("mode", mode))
        if (date != null) {
            qs.add(createNameValuePair("date", date))
        }
        qs.add(createNameValuePair("p", page))
        if (format != null) {
            qs.add(createNameValuePair("format", format))
        }
        return HttpGet(apiUri("ranking", qs))
    }

    /**
     * "manage/illusts/" ends with "/", so apiUri adds no ".php" and the query follows the slash
     * directly, as in manage/illusts/?type=x&p=1.
     */
    fun manage_illust(type: String, page: Int, tag: String?): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList(1)
        qs.add(createNameValuePair("type", type))
        qs.add(createNameValuePair("p", page))
        if (tag != null) qs.add(createNameValuePair("tag", tag))
        return HttpGet(apiUri("manage/illusts/", qs))
    }

    /**
     * Chooses one of four query shapes by mode, and each shape ignores the arguments it does not
     * list. Only the null-mode branch sends p and tag, and only the comment_del branch sends tt.
     */
    fun member_illust(id: Long, mode: String?, illust_id: Long, tt: String?, page: Int, tag: String?): HttpGet {
        // With no mode this is a member's list page; id is left out when it is zero or negative,
        // and p is always sent.
        if (mode == null) {
            val qs: MutableList<NameValuePair> = ArrayList(1)
            if (id > 0) qs.add(createNameValuePair("id", id))
            qs.add(createNameValuePair("p", page))
            if (tag != null) qs.add(createNameValuePair("tag", tag))
            return HttpGet(apiUri("member_illust", qs))
        }
        if ("comment_del" == mode) {
            // コメント削除用
            val qs: MutableList<NameValuePair> = ArrayList(3)
            qs.add(createNameValuePair("mode", "comment_del"))
            qs.add(createNameValuePair("tt", tt))
            qs.add(createNameValuePair("illust_id", illust_id))
            qs.add(createNameValuePair("del_id", id))
            return HttpGet(apiUri("member_illust", qs))
        }
        // Here the page number goes out under "page", not "p". id and tag are not sent.
        if ("manga_big" == mode) {
            val qs: MutableList<NameValuePair> = ArrayList()
            qs.add(createNameValuePair("mode", mode))
            qs.add(createNameValuePair("illust_id", illust_id))
            qs.add(createNameValuePair("page", page))
            return HttpGet(apiUri("member_illust", qs))
        }
        // Any other mode, for example "medium" with id 0 and illust 123, gives
        // member_illust.php?mode=medium&illust_id=123; page, tag and tt are dropped.
        val qs: MutableList<NameValuePair> = ArrayList()
        if (id > 0) qs.add(createNameValuePair("id", id))
        qs.add(createNameValuePair("mode", mode))
        qs.add(createNameValuePair("illust_id", illust_id))
        return HttpGet(apiUri("member_illust", qs))
    }

    @Throws(UnsupportedEncodingException::class)
    fun member_illust_post(mode: String, tt: String, illust_id: Long, comment: String?, comment_id: Long, author_user_id: Long): HttpPost {
        // Logs the mode, illust id, comment text and comment id at info level before building the
        // request.
        AppLog.i("***** $mode $illust_id $comment  $comment_id")
        val qs: MutableList<NameValuePair> = ArrayList(4)
        qs.add(createNameValuePair("type", mode))
        qs.add(createNameValuePair("tt", tt))
        qs.add(createNameValuePair("illust_id", illust_id))
        // A non-null comment selects posting. A null comment selects deletion of comment_id, which
        // is sent under the literal name "del_id[]".
        if (comment != null) {
            qs.add(createNameValuePair("comment", comment))
        } else {
            qs.add(createNameValuePair("del_id[]", comment_id))
        }
        qs.add(createNameValuePair("author_user_id", author_user_id))
        // The endpoint follows the same choice: rpc/post_comment.php for posting and
        // rpc_delete_comment.php for deletion. Both get the same form body encoding and headers.
        val post =
            if (comment != null) {
                HttpPost(apiUri("rpc/post_comment"))
            } else {
                HttpPost(apiUri("rpc_delete_comment"))
            }
        post.entity = UrlEncodedFormEntity(qs, "UTF-8")
        // These two headers are added to both the post and the delete request; rpc_post_comment
        // sets the same pair.
        post.addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
        post.addHeader("X-Requested-With", "XMLHttpRequest")
        return post
    }

    /**
     * mode decides the score field: "save" sends it as "score", "save2" sends it as "num", and any
     * other mode omits it. tt is added only when non-null.
     */
    @Throws(UnsupportedEncodingException::class)
    fun rpc_rating(mode: String, i_id: Long, u_id: Long, qr: Int, score: Int, tt: String?): HttpPost {
        val post = HttpPost(sslApiUri("rpc_rating"))
        // The Origin header is set to the http form of the site even though the request URL uses
        // https.
        post.addHeader("Origin", "http://www.pixiv.net")
        val qs: MutableList<NameValuePair> = ArrayList(5)
        qs.add(createNameValuePair("mode", mode))
        qs.add(createNameValuePair("i_id", i_id))
        qs.add(createNameValuePair("u_id", u_id))
        qs.add(createNameValuePair("qr", qr))
        if ("save" == mode) {
            qs.add(createNameValuePair("score", score))
        } else if ("save2" == mode) {
            qs.add(createNameValuePair("num", score))
        }
        if (tt != null) qs.add(createNameValuePair("tt", tt))

        post.entity = UrlEncodedFormEntity(qs, "UTF-8")
        return post
    }

    /**
     * Same body and headers as rpc_rating, but posted to novel/rpc_rating.php.
     */
    @Throws(UnsupportedEncodingException::class)
    fun novel_rpc_rating(mode: String, i_id: Long, u_id: Long, qr: Int, score: Int, tt: String?): HttpPost {
        val post = HttpPost(sslApiUri("novel/rpc_rating"))
        post.addHeader("Origin", "http://www.pixiv.net")
        val qs: MutableList<NameValuePair> = ArrayList(5)
        qs.add(createNameValuePair("mode", mode))
        qs.add(createNameValuePair("i_id", i_id))
        qs.add(createNameValuePair("u_id", u_id))
        qs.add(createNameValuePair("qr", qr))
        if ("save" == mode) {
            qs.add(createNameValuePair("score", score))
        } else if ("save2" == mode) {
            qs.add(createNameValuePair("num", score))
        }
        if (tt != null) qs.add(createNameValuePair("tt", tt))

        post.entity = UrlEncodedFormEntity(qs, "UTF-8")
        return post
    }

    /**
     * This GET overload accepts only "illust" and throws RuntimeException for any other type
     * before building anything. For example, id 42 gives
     * bookmark_add.php?type=illust&illust_id=42.
     */
    fun bookmark_add(type: String, id: Long): HttpGet {
        if ("illust" != type) {
            throw RuntimeException("unsupported type:$type")
        }
        val pairs = makeNameValuePairList(arrayOf(
                arrayOf("type", type),
                arrayOf("illust_id", id.toString())
        ))
        return HttpGet(apiUri("bookmark_add", pairs))
    }

    /**
     * お気に入り登録
     */
    @Throws(UnsupportedEncodingException::class)
    fun bookmark_add(mode: String, tt: String, id: Long, type: String,
                     from_sid: String,
                     restrict: Int,
                     comment: String?, tag: String?, submit: String?): HttpPost {
        // mode, tt, type, from_sid and restrict are sent for every type. Further fields depend on
        // type, and a type other than "illust" or "user" gets only these five.
        val params: MutableList<NameValuePair> = ArrayList<NameValuePair>()
        params.add(createNameValuePair("mode", mode))
        params.add(createNameValuePair("tt", tt))
        params.add(createNameValuePair("type", type))
        params.add(createNameValuePair("from_sid", from_sid))
        params.add(createNameValuePair("restrict", restrict))
        // For illusts the nullable comment and tag are added through the String? overload even
        // when null. submit falls back to "OK" when not given.
        if ("illust" == type) {
            params.add(createNameValuePair("comment", comment))
            params.add(createNameValuePair("tag", tag))
            params.add(createNameValuePair("id", id))
            if (submit != null) {
                params.add(createNameValuePair("submit", submit))
            } else {
                params.add(createNameValuePair("submit", "OK"))
            }
        } else if ("user" == type) {
            params.add(createNameValuePair("user_id", id))
            params.add(createNameValuePair("left_column", "OK"))
        }
        val post = HttpPost(apiUri("bookmark_add"))
        post.entity = UrlEncodedFormEntity(params, "UTF-8")
        return post
    }

    @Throws(UnsupportedEncodingException::class)
    fun bookmark_setting(type: String, id: Long, tt: String, from_sid: String, restrict: Int): HttpPost {
        val params: MutableList<NameValuePair> = ArrayList<NameValuePair>()
        params.add(createNameValuePair("type", type))
        if ("user" == type) {
            params.add(createNameValuePair("user_id", id))
        }
        params.add(createNameValuePair("tt", tt))
        params.add(createNameValuePair("from_sid", from_sid))
        params.add(createNameValuePair("tag", ""))
        params.add(createNameValuePair("restrict", restrict))
        params.add(createNameValuePair("left_column", "OK"))
        val post = HttpPost(apiUri("bookmark_setting"))
        post.entity = UrlEncodedFormEntity(params, "UTF-8")
        return post
    }

    /**
     * Searches with s_mode fixed to "s_tag_full" on search.php. p is sent only when page is above
     * 1, so page 1, 0 or below all request the first page with no p.
     */
    fun tags(tag: String, page: Int, order: String?, scd: String?): HttpGet {
        val params: MutableList<NameValuePair> = ArrayList<NameValuePair>()
        params.add(createNameValuePair("word", tag))
        params.add(createNameValuePair("s_mode", "s_tag_full"))
        if (page > 1) {
            params.add(createNameValuePair("p", page))
        }
        if (order != null) {
            params.add(createNameValuePair("order", order))
        }
        if (scd != null) {
            params.add(createNameValuePair("scd", scd))
        }
        return HttpGet(apiUri("search", params))
    }

    /**
     * Same as tags, plus r18=1, which is placed before p.
     */
    fun tags_r18(tag: String, page: Int, order: String?, scd: String?): HttpGet {
        val params: MutableList<NameValuePair> = ArrayList()
        params.add(createNameValuePair("word", tag))
        params.add(createNameValuePair("s_mode", "s_tag_full"))
        params.add(createNameValuePair("r18", 1))
        if (page > 1) {
            params.add(createNameValuePair("p", page))
        }
        if (order != null) {
            params.add(createNameValuePair("order", order))
        }
        if (scd != null) {
            params.add(createNameValuePair("scd", scd))
        }
        return HttpGet(apiUri("search", params))
    }

    /**
     * Like tags, but the caller chooses s_mode; p is again sent only above page 1.
     */
    fun search(s_mode: String, word: String, page: Int,
               order: String?, scd: String?): HttpGet {
        val params: MutableList<NameValuePair> = ArrayList()
        params.add(createNameValuePair("s_mode", s_mode))
        params.add(createNameValuePair("word", word))
        if (page > 1) {
            params.add(createNameValuePair("p", page))
        }
        if (order != null){
            params.add(createNameValuePair("order", order))
        }
        if (scd != null){
            params.add(createNameValuePair("scd", scd))
        }
        return HttpGet(apiUri("search", params))
    }

    /**
     * Novel tag lookups send the tag under "tag" rather than "word" and send no s_mode.
     */
    fun novel_tags(tag: String, page: Int,
                   order: String?, scd: String?): HttpGet {
        val params: MutableList<NameValuePair> = ArrayList()
        params.add(createNameValuePair("tag", tag))
        if (page > 1) {
            params.add(createNameValuePair("p", page))
        }
        if (order != null) {
            params.add(createNameValuePair("order", order))
        }
        if (scd != null) {
            params.add(createNameValuePair("scd", scd))
        }
        return HttpGet(apiUri("novel/tags", params))
    }

    /**
     * Differs from novel_tags only in endpoint; no r18 flag is added to the query.
     */
    fun novel_tags_r18(tag: String, page: Int,
                       order: String?, scd: String?): HttpGet {
        val params: MutableList<NameValuePair> = ArrayList()
        params.add(createNameValuePair("tag", tag))
        if (page > 1) {
            params.add(createNameValuePair("p", page))
        }
        if (order != null) {
            params.add(createNameValuePair("order", order))
        }
        if (scd != null) {
            params.add(createNameValuePair("scd", scd))
        }
        return HttpGet(apiUri("novel/tags_r18", params))
    }

    /**
     * Same query shape as search, sent to novel/search.php.
     */
    fun novel_search(s_mode: String, word: String, page: Int,
               order: String?, scd: String?): HttpGet {
        val params: MutableList<NameValuePair> = ArrayList()
        params.add(createNameValuePair("s_mode", s_mode))
        params.add(createNameValuePair("word", word))
        if (page > 1) {
            params.add(createNameValuePair("p", page))
        }
        if (order != null){
            params.add(createNameValuePair("order", order))
        }
        if (scd != null){
            params.add(createNameValuePair("scd", scd))
        }
        return HttpGet(apiUri("novel/search", params))
    }

    /**
     * @param id (id)
     * @param type "illust"/"user"      (type)
     * @param rest "show"/"hide"        (rest)
     * @param tag null=all　指定=タグ    (tag)
     */
    fun bookmark(id: Long, type: String?,
                 rest: String?, tag: String?, page: Int): HttpGet {
        // id is omitted when zero or negative, and p is always sent. For example, bookmark(0,
        // "user", null, null, 1) gives bookmark.php?type=user&p=1.
        val qs: MutableList<NameValuePair> = ArrayList()
        if (id > 0) qs.add(createNameValuePair("id", id))
        if (type != null) qs.add(createNameValuePair("type", type))
        if (rest != null) qs.add(createNameValuePair("rest", rest))
        if (tag != null) qs.add(createNameValuePair("tag", tag))
        qs.add(createNameValuePair("p", page))
        return HttpGet(apiUri("bookmark", qs))
    }

    fun member(id: Long): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList()
        qs.add(createNameValuePair("id", id))
        return HttpGet(apiUri("member", qs))
    }

    /**
     * @param mode "post"/null
     * @param id postの時は イラストID
     * @param p ページ
     */
    fun response(mode: String?, id: Long, p: Int): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList()
        if (mode != null) qs.add(createNameValuePair("mode", mode))
        qs.add(createNameValuePair("id", id))
        qs.add(createNameValuePair("p", p))
        return HttpGet(apiUri("response", qs))
    }

    @Throws(UnsupportedEncodingException::class)
    fun rpc_comment_history(i_id: Long, u_id: Long, p: Int, tt: String): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList()
        qs.add(createNameValuePair("i_id", i_id))
        qs.add(createNameValuePair("u_id", u_id))
        qs.add(createNameValuePair("p", p))
        qs.add(createNameValuePair("tt", tt))
        return HttpGet(apiUri("rpc_comment_history", qs))
    }

    @Throws(UnsupportedEncodingException::class)
    fun rpc_delete_comment(i_id: Long, del_id: Long, tt: String): HttpPost {
        val qs: MutableList<NameValuePair> = ArrayList()
        qs.add(createNameValuePair("i_id", i_id))
        qs.add(createNameValuePair("del_id", del_id))
        qs.add(createNameValuePair("tt", tt))
        val post =
            HttpPost(apiUri("rpc_delete_comment"))
        post.entity = UrlEncodedFormEntity(qs, "UTF-8")
        return post
    }

    @Throws(UnsupportedEncodingException::class)
    fun rpc_post_comment(illust_id: Long,
                         tt: String,
                         comment: String,
                         author_user_id: Long): HttpPost {
        val qs: MutableList<NameValuePair> = ArrayList(4)
        qs.add(createNameValuePair("type", "comment"))
        qs.add(createNameValuePair("tt", tt))
        qs.add(createNameValuePair("illust_id", illust_id))
        qs.add(createNameValuePair("comment", comment))
        qs.add(createNameValuePair("author_user_id", author_user_id))

        val post =
            HttpPost(apiUri("rpc/post_comment"))
        post.entity = UrlEncodedFormEntity(qs, "UTF-8")
        post.addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
        post.addHeader("X-Requested-With", "XMLHttpRequest")
        return post
    }

    /**
     * rest is optional and id is omitted when zero or negative; p is always sent.
     */
    fun mypixiv_all(rest: String?, id: Long, page: Int): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList()
        if (rest != null) {
            qs.add(createNameValuePair("rest", rest))
        }
        if (id > 0) qs.add(createNameValuePair("id", id))
        qs.add(createNameValuePair("p", page))
        return HttpGet(apiUri("mypixiv_all", qs))
    }

    fun rpc_recommender(
        type: String,
        sample_users: String,
        num_recommendation: Int,
        nc: Int,
        tt: String
    ): HttpGet {
        // The capacity of 1 is only a starting size; five pairs are added. Note that
        // num_recommendation is sent under the name "num_recommendations".
        val qs: MutableList<NameValuePair> =
            ArrayList(1)
        qs.add(createNameValuePair("type", type))
        qs.add(createNameValuePair("sample_users", sample_users))
        qs.add(createNameValuePair("num_recommendations", num_recommendation))
        qs.add(createNameValuePair("nc", nc))
        qs.add(createNameValuePair("tt", tt))
        return HttpGet(apiUri("rpc/recommender", qs))
    }

    /**
     * アーティスト検索
     */
    fun search_user(s_mode: String?, nick: String?, comment: String?, no_illust: Boolean, nick_match_full: Boolean, p: Int): HttpGet {
        val qs: MutableList<NameValuePair> =
            ArrayList(1)
        // Null and empty strings are both skipped, so passing "" behaves like passing null.
        if (s_mode != null && s_mode.isNotEmpty()) {
            qs.add(createNameValuePair("s_mode", s_mode))
        }
        if (nick != null && nick.isNotEmpty()) {
            qs.add(createNameValuePair("nick", nick))
        }
        if (comment != null && comment.isNotEmpty()) {
            qs.add(createNameValuePair("comment", comment))
        }
        // no_illust adds i=0 and nick_match_full adds nick_mf=1; false flags add nothing. p is
        // sent only above 1, so search_user(null, "abc", null, false, true, 1) gives
        // search_user.php?nick=abc&nick_mf=1.
        if (no_illust) qs.add(createNameValuePair("i", 0))
        if (nick_match_full) qs.add(createNameValuePair("nick_mf", 1))
        if (p > 1) qs.add(createNameValuePair("p", p))
        return HttpGet(apiUri("search_user", qs))
    }

    /** タグ一覧取得 */
    fun member_tag_all(id: Long, order: String?): HttpGet {
        val qs: MutableList<NameValuePair> =
            ArrayList(1)
        // The check here is >= 0, so an id of 0 is sent, whereas most methods here drop ids of
        // zero or below.
        if (id >= 0) {
            qs.add(createNameValuePair("id", id))
        }
        if (order != null) {
            qs.add(createNameValuePair("order", order))
        }
        return HttpGet(apiUri("member_tag_all", qs))
    }

    /**
     * ブックマーク内の詳細
     * @param illust_id = イラストID
     * @param p =     ブックマークインデックス（ページングの為）
     */
    fun bookmark_detail(illust_id: Long, p: Int): HttpGet {
        val qs: MutableList<NameValuePair> =
            ArrayList(1)
        // Both pairs are always sent; p is not dropped for low values.
        qs.add(createNameValuePair("illust_id", illust_id))
        qs.add(createNameValuePair("p", p))
        return HttpGet(apiUri("bookmark_detail", qs))
    }

    /**
     * Sends op and tt as a GET query; rpc_notify sends the same two fields as a form body to
     * rpc/notify.php.
     */
    fun rpc_notify_count(op: String, tt: String): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList(2)
        qs.add(createNameValuePair("op", op))
        qs.add(createNameValuePair("tt", tt))
        return HttpGet(apiUri("rpc/notify_count", qs))
    }

    @Throws(UnsupportedEncodingException::class)
    fun rpc_notify(op: String, tt: String): HttpPost {
        val qs: MutableList<NameValuePair> = ArrayList(1)
        qs.add(createNameValuePair("op", op))
        qs.add(createNameValuePair("tt", tt))
        val post = HttpPost(apiUri("rpc/notify"))
        post.entity = UrlEncodedFormEntity(qs, "UTF-8")
        return post
    }

    fun notify_all(): HttpGet {
        return HttpGet(apiUri("notify_all"))
    }

    // ==================================================================================================

    fun novel_new(page: Int): HttpGet {
        // These novel feeds use pagedParam, so p is always sent, as with the illust feeds.
        return HttpGet(apiUri("novel/new", pagedParam(page)))
    }

    fun novel_bookmark_new(page:Int): HttpGet {
        return HttpGet(apiUri("novel/bookmark_new", pagedParam(page)))
    }

    fun novel_mypixiv_new(page: Int): HttpGet {
        return HttpGet(apiUri("novel/mypixiv_new", pagedParam(page)))
    }

    fun novel_new_r18(page: Int): HttpGet {
        return HttpGet(apiUri("novel/new_r18", pagedParam(page)))
    }

    fun novel_bookmark_new_r18(page: Int): HttpGet {
        return HttpGet(apiUri("novel/bookmark_new_r18", pagedParam(page)))
    }

    fun novel_mypixiv_new_r18(page: Int): HttpGet {
        return HttpGet(apiUri("novel/mypixiv_new_r18", pagedParam(page)))
    }

    /**
     * mode and p are always sent, in that order.
     */
    fun novel_ranking(mode: String, page: Int): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList()
        qs.add(createNameValuePair("mode", mode))
        qs.add(createNameValuePair("p", page))
        return HttpGet(apiUri("novel/ranking", qs))
    }
    /**
     * id is always first, and mode is appended only when non-null.
     */
    fun novel_show(id: Long, mode:String?): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList()
        qs.add(createNameValuePair("id", id))
        if (mode != null) {
            qs.add(createNameValuePair("mode", mode))
        }
        return HttpGet(apiUri("novel/show", qs))
    }

    /**
     * id and p are always sent; tag is appended after them only when non-null.
     */
    fun novel_member(id: Long, tag: String?, p: Int): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList()
        qs.add(createNameValuePair("id", id))
        qs.add(createNameValuePair("p", p))
        if (tag != null) {
            qs.add(createNameValuePair("tag", tag))
        }
        return HttpGet(apiUri("novel/member", qs))
    }

    @Throws(UnsupportedEncodingException::class)
    fun novel_rpc_novel_illust(
        illust_ids: Array<String>, mtime: Long,
        content_id: Long, x_restrict: Int,
        restrict: Int, user_id: Long
    ): HttpPost {
        // Joins the ids with commas, adding a comma only once the builder is non-empty. So
        // ["1","2"] gives "1,2", an empty array gives "", and empty strings at the front add no
        // separator.
        val tmp = StringBuilder()
        for (s in illust_ids){
            if (tmp.isNotEmpty()) {
                tmp.append(',')
            }
            tmp.append(s)
        }
        val qs = ArrayList<NameValuePair>()
        qs.add(createNameValuePair("illust_ids", tmp.toString()))
        qs.add(createNameValuePair("mtime", mtime))
        qs.add(createNameValuePair("content_id", content_id))
        qs.add(createNameValuePair("x_restrict", x_restrict))
        qs.add(createNameValuePair("restrict", restrict))
        qs.add(createNameValuePair("user_id", user_id))
        // verbosity is added with a null value through the String? overload.
        qs.add(createNameValuePair("verbosity", null))

        val post = HttpPost(apiUri("novel/rpc_novel_illust"))
        // Unlike the other form bodies, no charset argument is passed here, so
        // UrlEncodedFormEntity's default applies.
        post.entity = UrlEncodedFormEntity(qs)
        return post
    }

    /**
     * Sends only id; unlike the illust bookmark_add GET, there is no type check.
     */
    fun novel_bookmark_add(id: Long): HttpGet {
        val pairs = makeNameValuePairList(arrayOf(
                arrayOf("id", id.toString())
        ))
        return HttpGet(apiUri("novel/bookmark_add", pairs))
    }

    /**
     * お気に入り登録
     */
    @Throws(UnsupportedEncodingException::class)
    fun novel_bookmark_add(mode: String, tt: String, id: Long, type: String,
                     from_sid: String,
                     restrict: Int,
                     comment: String, tag: String, submit: String?): HttpPost {
        // Unlike bookmark_add, submit is appended for every type, not just "illust", and the user
        // branch adds no left_column. comment and tag are non-null here.
        val params: MutableList<NameValuePair> = ArrayList<NameValuePair>()
        params.add(createNameValuePair("mode", mode))
        params.add(createNameValuePair("tt", tt))
        params.add(createNameValuePair("type", type))
        params.add(createNameValuePair("from_sid", from_sid))
        params.add(createNameValuePair("restrict", restrict))
        if ("illust" == type) {
            params.add(createNameValuePair("comment", comment))
            params.add(createNameValuePair("tag", tag))
            params.add(createNameValuePair("id", id))
        } else if ("user" == type) {
            params.add(createNameValuePair("user_id", id))
        }
        if (submit != null) {
            params.add(createNameValuePair("submit", submit))
        } else {
            params.add(createNameValuePair("submit", "OK"))
        }
        val post = HttpPost(apiUri("novel/bookmark_add"))
        post.entity = UrlEncodedFormEntity(params, "UTF-8")
        return post
    }

    // ==================================================================================================

    /**
     * マイピク管理のページ
     * @param p ページ指定
     */
    fun view_all(p: Int): HttpGet {
        // p is sent only when above 0, a lower threshold than the search methods use. rating_all
        // and comment_all below follow the same rule.
        val qs: MutableList<NameValuePair> = ArrayList()
        if (p > 0) qs.add(createNameValuePair("p", p))
        return HttpGet(apiUri("view_all", qs))
    }

    /**
     * 評価情報まとめ
     */
    fun rating_all(p: Int): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList()
        if (p > 0) qs.add(createNameValuePair("p", p))
        return HttpGet(apiUri("rating_all", qs))
    }

    /**
     * コメント情報まとめ
     */
    fun comment_all(p: Int): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList()
        if (p > 0) qs.add(createNameValuePair("p", p))
        return HttpGet(apiUri("comment_all", qs))
    }

    // ==================================================================================================

    fun ajax_illusts_like(illustId: Long, token: String): HttpPost? {
        // Returns null only if building the request throws; the exception is logged and not
        // rethrown. On success the body is JSON such as {"illust_id":123}.
        var post: HttpPost? = null
        try {
            post = HttpPost("https://www.pixiv.net/ajax/illusts/like")
            val json = JSONObject()
            json.put("illust_id", illustId)
            post.entity = StringEntity(json.toString())
            // Content-Type is set explicitly as a header, and the caller's token goes in
            // x-csrf-token.
            post.addHeader("Content-Type", "application/json; charset=utf8")
            post.addHeader("x-csrf-token", token)
        } catch (e: Exception) {
            AppLog.e("ERROR", e)
        }
        return post
    }

    fun ajax_ugoira_meta(illustId: Long): HttpGet{
        // The id is a Long, so interpolating it straight into the path needs no encoding.
        return HttpGet("https://www.pixiv.net/ajax/illust/$illustId/ugoira_meta")
    }

    fun ajax_user_profile_all(userId: Long): HttpGet {
        return HttpGet("https://www.pixiv.net/ajax/user/$userId/profile/all")
    }

    /**
     * Adds one "ids[]" pair per id, in array order, followed by is_manga_top=0. For userId 5 and
     * ids [10,20] this gives
     * .../ajax/user/5/profile/illusts?ids%5B%5D=10&ids%5B%5D=20&is_manga_top=0. An empty array
     * leaves only is_manga_top.
     */
    fun ajax_user_profile_illusts(userId: Long, illustIds: LongArray): HttpGet {
        val qs: MutableList<NameValuePair> = ArrayList()
        for (illustId in illustIds){
            qs.add(createNameValuePair("ids[]", illustId))
        }
        qs.add(createNameValuePair("is_manga_top", 0))

        return HttpGet(ajaxUri("user/$userId/profile/illusts", qs))
    }

    // ==================================================================================================

    private fun pagedParam(page: Int): List<NameValuePair> {
        // Returns a new single-pair list on each call, so callers never share one list.
        val qs: MutableList<NameValuePair> = ArrayList<NameValuePair>(1)
        qs.add(BasicNameValuePair("p", page.toString()))
        return qs
    }

    /**
     * Kotlin picks the overload from the static argument type: Int and Long values are turned into
     * decimal text with toString.
     */
    private fun createNameValuePair(name: String, value: Int): NameValuePair {
        return BasicNameValuePair(name, value.toString())
    }
    private fun createNameValuePair(name: String, value: Long): NameValuePair {
        return BasicNameValuePair(name, value.toString())
    }
    /**
     * Passes the value through unchanged, including null, which is how nullable comments, tags and
     * verbosity reach the pair lists.
     */
    private fun createNameValuePair(name: String, value: String?): NameValuePair {
        return BasicNameValuePair(name, value)
    }
}
