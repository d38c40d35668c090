/*
 * Extracts a user's profile data from a fetched page into a PixivUserInfo, and follow and bookmark
 * settings into a BookmarkEditInfo. scrape first looks for an object literal in the script after
 * "var globalInitData" and passes it to parseFromJson. If that marker is missing or the JSON will
 * not parse, it walks the HTML line by line instead, matching fixed markup fragments with
 * StringFinder and carrying state flags from one line to the next. scrapeAll fills the counts from
 * a JSON response body instead. Every path writes into the same two public objects, so callers
 * read userInfo and bookmarkEditInfo after calling a method.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper

import android.text.Html
import android.text.TextUtils

import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.entity.BookmarkEditInfo
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo
import jp.mirenix.android.pixivviewer.pixiv.Util
import jp.mirenix.android.pixivviewer.util.StringFinder

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * userId becomes the key for the JSON lookup, and isUserPage decides whether HTML scraping
 * continues past the line holding the avatar and name.
 */
class UserInfoScraper(userId: Long, private val isUserPage: Boolean) {
    val userInfo = PixivUserInfo()
    val bookmarkEditInfo = BookmarkEditInfo()

    init {
        userInfo.id = userId
        // Both counts start at 1 and keep that value unless a parse path overwrites them.
        userInfo.bookmarkCount = 1
        userInfo.favoriteCount = 1
    }

    fun scrape(content: String){
        AppLog.d("scraping user info")

        // Prefer the JSON embedded in the page script; fall back to scraping the HTML
        val finder = StringFinder(content)
        finder.find("var globalInitData")
        if (!finder.isFailed) {
            // The chained searches place the finder at the object literal that follows "})({",
            // inside the script.
            finder.find("return Object.freeze(arg)").find("})({").back()
            val s1 = content.indexOf("</script>", finder.offset)
            // s2 is the last "}" before the closing script tag, so the substring runs to the end
            // of that object.
            val s2 = if (s1 >= 0) content.lastIndexOf("}", s1) else s1
            try {
                // The HTML is decoded and then turned into strict JSON. Trailing commas before }
                // or ] are removed, and bare numeric keys are quoted. For example, {12: {"a":1,},}
                // becomes {"12":{"a":1}}.
                parseFromJson(JSONObject(Html.fromHtml(content.substring(finder.offset, s2 + 1)).toString().replace(",\\s*([}\\]])".toRegex(), "$1").replace("(\\d+):\\s*([{\\]])".toRegex(), "\"$1\":$2")))
                // A successful parse skips the HTML fallback entirely. Only a JSONException falls
                // through to it.
                return
            } catch (e: JSONException) {
                AppLog.w("failed to read json:", e)
            }
        }

        val profileBuilder = java.lang.StringBuilder()
        val splitter = TextUtils.SimpleStringSplitter('\n')
        // The lookahead starts a new line before each worksListOthersTitle paragraph, so the
        // startsWith checks below can match them.
        splitter.setString(content.replace("(?=<p class=\"worksListOthersTitle)".toRegex(), "\n"))
        // The first checked restrict radio found wins; later ones are ignored.
        var restrictParsed = false
        var profileTable = false
        // Holds which profile column the current text belongs to: 1, 2, or 0 outside a cell.
        var profileTd = 0
        // Set when a line ends by opening the worksAlso paragraph, so the count is read from the
        // next line.
        var worksAlso = false
        for(lineT in splitter){
            val line = lineT.trim()
            if ((line.contains("<a href=\"/member.php?id=") && line.contains("user-link")) ||
                    line.contains("<div class=\"profile\"><a href=\"/member.php?id=")) {
                val f = StringFinder(line)
                val avatarUrl = f.find("background-image:").squoted()
                val name = f.find("class=\"user-name\"").quoted('>', '<')
                // The avatar and name are stored only if the finder reports no failure after both
                // lookups.
                if(!f.isFailed){
                    userInfo.avatarUrl = avatarUrl
                    userInfo.name = Util.decodeHtmlEntities(name)
                }

                // Outside a user page, scraping stops at the first user link, so the counts and
                // profile keep their defaults.
                if(!isUserPage) return

                // The class text from follow-button up to the closing quote is checked. For
                // example, "follow-button _hidden" sets isEdit to true.
                if(line.contains("follow-button ")){
                    val start = line.indexOf("follow-button ", 0)
                    val end = line.indexOf("\"", start + 1)
                    if (end >= 0) {
                        line.substring(start, end).let { colorBtn ->
                            if (colorBtn.contains("_hidden"))
                                bookmarkEditInfo.isEdit = true
                            else
                                bookmarkEditInfo.isEdit = false
                        }
                    }
                }
                if(line.contains("<input type=\"hidden\" name=\"tt\"")){
                    bookmarkEditInfo.tt = StringFinder(line).find("name=\"tt\"").dquoted()
                }
                if(!restrictParsed) {
                    if (line.contains("<label><input type=\"radio\" name=\"restrict\"")) {
                        // This reuses f, already past the user name, so the radios count only if
                        // they follow the bookmark_setting form action. Without that action,
                        // continue skips every remaining check for this line.
                        f.find("action=\"/bookmark_setting.php")
                        if (f.isFailed) continue
                        if (line.indexOf("value=\"0\" checked>", f.offset) > 0) {
                            bookmarkEditInfo.restrict = 0
                            restrictParsed = true
                        } else if (line.indexOf("value=\"1\" checked>", f.offset) > 0) {
                            bookmarkEditInfo.restrict = 1
                            restrictParsed = true
                        }
                    }
                }
            }
            // Premium member markup repeats the follow-button and tt extraction outside the
            // user-link branch.
            if(line.contains("class=\"_premium-badge")){
                // プレミアム会員
                if(line.contains("follow-button ")){
                    val start = line.indexOf("follow-button ", 0)
                    val end = line.indexOf("\"", start + 1)
                    if (end >= 0) {
                        line.substring(start, end).let { colorBtn ->
                            if (colorBtn.contains("_hidden"))
                                bookmarkEditInfo.isEdit = true
                            else
                                bookmarkEditInfo.isEdit = false
                        }
                    }
                }
                if(line.contains("<input type=\"hidden\" name=\"tt\"")){
                    bookmarkEditInfo.tt = StringFinder(line).find("name=\"tt\"").dquoted()
                }
            }
            // This is the general restrict check, with no form-action requirement, for lines the
            // user-link branch did not settle.
            if(!restrictParsed) {
                if (line.contains("<label><input type=\"radio\" name=\"restrict\"")) {
                    if(line.contains("value=\"0\" checked>")){
                        bookmarkEditInfo.restrict = 0
                        restrictParsed = true
                    }else if(line.contains("value=\"1\" checked>")){
                        bookmarkEditInfo.restrict = 1
                        restrictParsed = true
                    }
                }
            }
            if (line.startsWith("<aside")){
                if (line.contains("a href=\"/bookmark.php?type=user")){
                    val f = StringFinder(line)
                    val cnt = f.find("class=\"unit-count\"").quotedInt('>', '<')
                    if (!f.isFailed && cnt != null)
                        userInfo.favoriteCount = cnt
                }
                // The mypixiv count is read from the same unit-count span as the following count
                // above.
                if (line.contains("<a href=\"/mypixiv_all.php?id=")){
                    val f = StringFinder(line)
                    val cnt = f.find("class=\"unit-count\"").quotedInt('>', '<')
                    if (!f.isFailed && cnt != null)
                        userInfo.mypixivCount = cnt
                }
            }
            if(line.startsWith("<p class=\"worksListOthersTitle\"><a href=\"/member_illust.php?id=")){
                val f = StringFinder(line)
                val cnt = f.rfind("member_illust.php?id=").quotedInt('(', ')')
                // The work count adds with += here, while the other counts below are assigned.
                if(!f.isFailed && cnt != null) userInfo.workCount += cnt
            }
            if(line.startsWith("<p class=\"worksListOthersTitle\"><a href=\"bookmark.php?id=")){
                val f = StringFinder(line)
                val cnt = f.rfind("bookmark.php?id=").quotedInt('(', ')')
                if(!f.isFailed && cnt != null) userInfo.bookmarkCount = cnt
            }
            if(line.startsWith("<p class=\"worksListOthersTitle\"><a href=\"response.php?")){
                val f = StringFinder(line)
                val cnt = f.rfind("response.php?").quotedInt('(', ')')
                if(!f.isFailed && cnt != null) userInfo.imageResponseCount = cnt
            }
            if(line.startsWith("<p class=\"worksListOthersTitle\"><a href=\"/novel/member.php?id=")){
                val f = StringFinder(line)
                val cnt = f.rfind("member.php?id=").quotedInt('(', ')')
                if(!f.isFailed && cnt != null) userInfo.novelWorkCount = cnt
            }
            // The count sits on the line after the one ending with the opening tag. The link
            // target on that line decides which field gets it.
            if (line.endsWith("<p class=\"worksAlso\">")) {
                worksAlso = true
            } else if (worksAlso) {
                val f = StringFinder(line)
                // Reads the integer between the last '(' on the line and the following ')'.
                val cnt = f.rfind('(', false, false).quotedInt('(', ')')
                if(!f.isFailed) {
                    if(line.contains("member_illust.php")) userInfo.workCount = cnt!!
                    else if(line.contains("bookmark.php")) userInfo.bookmarkCount = cnt!!
                    else if(line.contains("response.php")) userInfo.imageResponseCount = cnt!!
                    else if(line.contains("novel/member.php")) userInfo.novelWorkCount = cnt!!
                }
                // Only the single line after the opening tag is read.
                worksAlso = false
            }
            if(!profileTable) {
                if (line.startsWith("<table class=\"ws_table profile\">")){
                    profileTable = true
                    // continue keeps the table's opening tag line out of the profile text.
                    continue
                }
            }
            if(profileTable) {
                if(line.contains("class=\"td1\""))
                    profileTd = 1
                else if(line.contains("class=\"td2\""))
                    profileTd = 2

                // Each non-empty line, with tags removed, is prefixed with its column. For
                // example, a td1 line reading Gender gives "1:Gender", and the next td2 line
                // reading Male gives "2:Male", after which the closing </td> resets the column to
                // 0.
                val lineRemovedTags = line.replace("<[^>]+>".toRegex(), "").trim()
                if(lineRemovedTags.isNotEmpty()){
                    profileBuilder.append(profileTd).append(":")
                    profileBuilder.append(lineRemovedTags).append("\n")
                }
                if(profileTd == 2 && line.contains("</td>")){
                    profileTd = 0
                }

                // The first </div> inside the table ends the profile and stores the text gathered
                // so far.
                if(line.contains("</div>")){
                    userInfo.profile = profileBuilder.toString()
                    profileTable = false
                }
            }
        }
    }

    private fun parseFromJson(json: JSONObject){
        // Any missing key throws a JSONException, which scrape catches before falling back to
        // HTML. Fields assigned before the missing key stay set.
        with(json.getJSONObject("preload").getJSONObject("user").getJSONObject(userInfo.id.toString())) {
            userInfo.avatarUrl = getString("image")
            userInfo.comment = getString("comment")
            userInfo.name = getString("name")
            // The JSON "following" value goes into favoriteCount.
            userInfo.favoriteCount = getInt("following")
            bookmarkEditInfo.isEdit = getBoolean("isFollowed")
        }
    }

    fun scrapeAll(json: JSONObject){
        // An error response leaves every field unchanged.
        if(json.getBoolean("error")) return

        // Counts the entries of an object or an array. Any other value counts as 0.
        val getLen = fun(j: Any?): Int{
            return when(j){
                is JSONObject -> j.length()
                is JSONArray -> j.length()
                else -> 0
            }
        }

        val pixiv = json.getJSONObject("body")
        val illusts = getLen(pixiv["illusts"])
        val manga = getLen(pixiv["manga"])
        val novels = getLen(pixiv["novels"])

        // Only the public illust bookmark count is used.
        with(pixiv.getJSONObject("bookmarkCount").getJSONObject("public")){
            userInfo.bookmarkCount = getInt("illust")
        }
        userInfo.novelWorkCount = novels
        // Illustrations and manga together make up workCount; novels are counted separately.
        userInfo.workCount = illusts + manga
    }
}
