/*
 * Fills a PixivIllustInfo and a PixivUserInfo from the HTML of one illustration page. scrape first
 * looks for an embedded JavaScript object literal. It patches that literal into valid JSON and
 * hands it to parseFromJson. If the marker is absent or the JSON fails, it falls back to a
 * line-by-line scan of the markup, driven by string searches and the regexes in the companion
 * object. Both paths write straight into the shared illustInfo and userInfo, so values set before
 * a failure stay set; isUgoira comes only from the JSON path, and the ugoira fields only from
 * parseUgo in the line scan.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper

import android.text.Html
import android.text.TextUtils
import java.util.Collections
import java.util.regex.Pattern
import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.entity.EnqueteInfo
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo
import jp.mirenix.android.pixivviewer.entity.PixivUserInfo
import jp.mirenix.android.pixivviewer.entity.UgoiraInfo
import jp.mirenix.android.pixivviewer.pixiv.Util
import jp.mirenix.android.pixivviewer.util.StringFinder
import org.json.JSONException
import org.json.JSONObject

/**
 * Mutates the caller's PixivIllustInfo in place; fields the page does not mention keep whatever
 * value they already held.
 */
class MediumPageScraper(val illustInfo: PixivIllustInfo) {


    /**
     * Filled alongside illustInfo; its id is copied into illustInfo.userId on both paths, and both
     * ids are set to -1 when the page reports a deleted work.
     */
    val userInfo = PixivUserInfo()

    /**
     * Assigned only by parseFromJson (illustType 2); the line scan never changes it.
     */
    var isUgoira: Boolean = false
        private set
    /**
     * Both ugoira fields are assigned only by parseUgo and stay null when the page carries no
     * ugoira data.
     */
    var ugoFullscreen: UgoiraInfo? = null
        private set
    var ugoMedium: UgoiraInfo? = null
        private set


    /**
     * Results are read afterwards from illustInfo, userInfo and the ugoira properties; a deleted
     * work is signalled by userId -1 rather than by an exception.
     */
    fun scrape(content: String) {
        // Cleared first because the token branch of the line scan only fires while tt is null, so
        // the first token found on the page wins.
        illustInfo.tt = null
        val s = StringFinder(content)
        // When the marker is missing the finder reports failure and the JSON attempt is skipped
        // entirely.
        s.find("var globalInitData")
        if (!s.isFailed) {
            s.find("return Object.freeze(arg)").find("})({").back()
            // The literal ends at the last closing brace before the next </script>; end + 1 below
            // keeps that brace in the slice.
            var end = content.indexOf("</script>", s.offset)
            if (end >= 0)
                end = content.lastIndexOf("}", end)
            // The two rewrites turn the literal into strict JSON: a trailing comma is dropped, so
            // {"a":1, } becomes {"a":1}, and a bare numeric key before an object or array is
            // quoted, so {123: {...}} becomes {"123":{...}}.
            val jsonString = content.substring(s.offset, end + 1).let {
                // fromHtml turns HTML entities in the script text back into characters before the
                // text is parsed as JSON.
                Html.fromHtml(it).toString()
            }.replace(",\\s*([}\\]])".toRegex(), "$1")   // remove trailing comma
                    .replace("(\\d+):\\s*([{\\]])".toRegex(), "\"$1\":$2")
            // Any JSONException, including one from parseFromJson for a missing required field,
            // falls through to the line scan; fields parseFromJson already wrote are kept.
            try {
                val json = JSONObject(jsonString)
                parseFromJson(json)
                return
            } catch (e: JSONException) {
                AppLog.w("failed to read json:", e)
            }

        }
        // Fallback: the page is split on newlines, and a newline is inserted before every <section
        // so each section opens its own line and can be matched with startsWith.
        val ss = TextUtils.SimpleStringSplitter('\n')
        ss.setString(content.replace("<section", "\n<section"))
        // quality_flag skips the single line after the works_data div; quest_flag marks lines
        // inside a questionnaire block, whose answers collect in enq.
        var quality_flag = 0
        var quest_flag = 0
        var enq: ArrayList<EnqueteInfo>? = null
        // Branches are tested in order and each ends with continue, so a line is handled by the
        // first branch it matches and later checks never see it.
        for (line in ss) {
            // The title is the text between the first '>' and the next '<'.
            if (line.startsWith("<h3>")) {
                var start = line.indexOf('>') + 1
                var end = line.indexOf('<', start)
                illustInfo.title = Util.decodeHtmlEntities(line.substring(start, end))
                continue
            }
            // The URL is the first quoted value after src= following the <img tag, and it is kept
            // only when both quotes are found.
            if (line.contains("class=\"original-image\"")) {
                var i = line.indexOf("<img")
                if (i >= 0) {
                    i = line.indexOf("src=", i)
                    i = line.indexOf('"', i)
                    val e = line.indexOf('"', i + 2)
                    if (i >= 0 && e >= 0)
                        illustInfo.largeUrl = line.substring(i + 1, e)
                }
                continue
            }
            if (line.contains("member_illust.php?mode=big")
                    || line.contains("member_illust.php?mode=manga")
                    || line.contains("img class=\"big\"") || line.contains("<div class=\"works_display\"")) {
                // The medium image is anchored at the big or manga link, or else at the medium img
                // tag, and is taken from the first quoted src after that point.
                var i: Int = line.indexOf("member_illust.php?mode=big")
                if (i < 0) {
                    i = line.indexOf("member_illust.php?mode=manga")
                    if (i < 0) {
                        i = line.indexOf("img class=\"medium\"")
                    }
                }
                if (i >= 0) {
                    var s = line.indexOf("src=", i + 1)
                    s = line.indexOf('"', s + 1)
                    val e = line.indexOf('"', s + 1)
                    illustInfo.mediumUrl = line.substring(s + 1, e)
                }
                i = line.indexOf("img class=\"big\"")
                if (i >= 0) {
                    var s = line.indexOf("src=", i + 1)
                    s = line.indexOf('"', s + 1)
                    val e = line.indexOf('"', s + 1)
                    illustInfo.largeUrl = line.substring(s + 1, e)
                }
                // Fallback for the medium URL, used only when the lookups above found nothing.
                if (line.contains("class=\"works_display\"") && illustInfo.mediumUrl == null) {
                    i = line.indexOf("class=\"works_display\"")
                    if (i >= 0) {
                        i = line.indexOf("src=", i)
                        i = line.indexOf('"', i)
                        val e = line.indexOf('"', i + 2)
                        if (i >= 0 && e >= 0)
                            illustInfo.mediumUrl = line.substring(i + 1, e)
                    }
                }
                // Bookmark state is also read here, because the action section can share a line
                // with the works display.
                if (line.contains("<section class=\"action\"")) {
                    AppLog.i("****@ " + line)
                    illustInfo.bookmarked = line.contains("class=\"edit-bookmark")
                }
                continue
            }
            // Stats, caption, meta, questionnaire and score sections: each check below looks for
            // its own class on the line, so one line may set several fields.
            if (line.startsWith("<section class=\"work-info\">") || line.contains("class=\"caption\"") || line.contains("class=\"meta\"") || line.contains("<section class=\"questionnaire\">") || line.startsWith("<section class=\"score\"")) {
                // Each count is the text right after the tag holding the class, e.g. <span
                // class="view-count">120</span> gives 120.
                var i: Int = line.indexOf("class=\"view-count\"")
                if (i >= 0) {
                    var start = line.indexOf('>', i) + 1
                    val end = line.indexOf("<", start)
                    illustInfo.views = Integer.parseInt(line.substring(start, end))
                }
                i = line.indexOf("class=\"rated-count\"")
                if (i >= 0) {
                    var start = line.indexOf('>', i) + 1
                    val end = line.indexOf('<', start)
                    illustInfo.ratingCount = Integer.parseInt(line.substring(start, end))
                }
                i = line.indexOf("class=\"score-count\"")
                if (i >= 0) {
                    var start = line.indexOf('>', i) + 1
                    val end = line.indexOf('<', start)
                    illustInfo.ratingPoint = Integer.parseInt(line.substring(start, end))
                }

                // Parsed only when at least one character sits between '>' and '<', so an empty
                // count element leaves userRatingPoint unchanged.
                i = line.indexOf("class=\"count\"")
                if (i >= 0) {
                    val e1 = line.indexOf('>', i)
                    val e = line.indexOf('<', e1 + 1)
                    if (e - e1 > 1) {
                        illustInfo.userRatingPoint = Integer.parseInt(line.substring(e1 + 1, e))
                    }
                }

                // Taken only while caption is still empty, so the first expanding caption wins. A
                // space is added after each closing tag, e.g. a</a>b becomes a</a> b, before
                // entities are decoded.
                i = line.indexOf("class=\"caption")
                if (i >= 0 && line.contains("ui-expander-target") && TextUtils.isEmpty(illustInfo.caption)) {
                    var start = line.indexOf('>', i) + 1
                    val end = line.lastIndexOf("</p>")
                    illustInfo.caption = line.substring(start, end).replace("(</[^>]+>)".toRegex(), "$1 ")
                    illustInfo.caption = Util.decodeHtmlEntities(illustInfo.caption)
                }
                i = line.indexOf("class=\"title\"")
                if (i >= 0) {
                    val start = line.indexOf('>', i) + 1
                    val end = line.indexOf("<", i)
                    illustInfo.title = Util.decodeHtmlEntities(line.substring(start, end))
                }
                // Group 9 is the page count from the NP alternative. When the line shows
                // width×height instead, group 9 is null and the work is not manga; a trailing 5P
                // gives manga with mangaPage 5.
                if (line.indexOf("class=\"meta\"") >= 0) {
                    illustInfo.r18 = line.contains("class=\"r-18\"")
                    illustInfo.r18g = line.contains("class=\"r-18g\"")
                    var mm = WORKS_DATA_PATTERN.matcher(line)
                    if (mm.find()) {
                        illustInfo.pubDate = mm.group(1)
                        var g = mm.group(9)
                        if (g != null && g.isNotEmpty()) {
                            illustInfo.manga = true
                            illustInfo.mangaPage = Integer.parseInt(g)
                        } else {
                            illustInfo.manga = false
                        }

                    } else {
                        // Same groups, but for the year-first date layout with arbitrary
                        // single-character separators.
                        mm = WORKS_DATA_PATTERN_JA.matcher(line)
                        if (mm.find()) {
                            illustInfo.pubDate = mm.group(1)
                            val g = mm.group(9)
                            if (g != null && g.isNotEmpty()) {
                                illustInfo.manga = true
                                illustInfo.mangaPage = Integer.parseInt(g)
                            } else {
                                illustInfo.manga = false
                            }
                            AppLog.i("manga?:" + illustInfo.manga + " , mangaPage?:" + illustInfo.mangaPage + " (" + mm.group(8))
                        }
                    }
                }
                if (line.contains("class=\"questionnaire\"")) {
                    // The questionnaire counts as answerable only when the inline script reports
                    // it unanswered.
                    illustInfo.enqEnabled = line.contains("pixiv.context.answered = false")
                }
                // Results table: the heading inside the stats block becomes enqTitle, and every
                // ENQ_PATTERN row adds one answer with its count, replacing any earlier enquete
                // array.
                if (line.contains("class=\"stats\"")) {
                    i = line.indexOf("class=\"stats\"")
                    i = line.indexOf("<h1>", i)
                    var start = line.indexOf(">", i) + 1
                    val end = line.indexOf("<", start)
                    illustInfo.enqTitle = line.substring(start, end)
                    val mm = ENQ_PATTERN.matcher(line)
                    val list = ArrayList<EnqueteInfo>()
                    while (mm.find()) {
                        val ei = EnqueteInfo()
                        ei.answer = mm.group(1)
                        ei.answerCount = Integer.parseInt(mm.group(2))
                        list.add(ei)
                    }
                    illustInfo.enquete = list.toTypedArray()
                }
                // EVALUATED_PATTERN only matches rate-10, so a match always sets 10.
                val mm = EVALUATED_PATTERN.matcher(line)
                if (mm.find()) {
                    illustInfo.userRatingPoint = Integer.parseInt(mm.group(1))
                }
                // The ugoira thumbnail is the first quoted value after src following the thumbnail
                // class.
                if (line.contains("class=\"work ugoira-thumbnail\"")) {
                    i = line.indexOf("class=\"work ugoira-thumbnail\"")
                    i = line.indexOf("src", i)
                    if (i >= 0) {
                        var start = line.indexOf('"', i) + 1
                        val end = line.indexOf('"', start)
                        illustInfo.thumbnailUrl = line.substring(start, end)
                    }
                }

                continue
            }
            // The id is the text between the last two quote characters, with single quotes
            // preferred when any appear on the line; pixiv.context.userId = '123'; yields 123. The
            // same line can carry ugoira data, so it is passed to parseUgo too.
            if (line.contains("pixiv.context.userId = ")) {
                var i: Int
                var e = line.lastIndexOf("'")
                val q: String
                if (e < 0) {
                    e = line.lastIndexOf("\"")
                    q = "\""
                } else {
                    q = "'"
                }
                i = line.lastIndexOf(q, e - 1)
                userInfo.id = java.lang.Long.parseLong(line.substring(i + 1, e))
                illustInfo.userId = userInfo.id
                parseUgo(line)
                continue
            }
            // user info part
            if (line.contains("<a href=\"/member.php?id=") && line.contains("user-name")
                    && !line.contains("class=\"worksImageresponse")) {
                // uid stays 0 when it cannot be parsed, and the line is then accepted. A parsed
                // uid that differs from illustInfo.userId belongs to another user's link and the
                // line is skipped, which relies on the userId line having come earlier.
                var uid = 0
                var i = line.indexOf("id=")
                if (i >= 0) {
                    val e = line.indexOf("\"", i)
                    if (e >= 0) {
                        try {
                            uid = Integer.parseInt(line.substring(i + 3, e))
                        } catch (ex: Exception) {
                            AppLog.w("uid parse error", ex)
                        }

                    }
                }
                if (uid != 0 && uid.toLong() != illustInfo.userId) {
                    continue
                }
                // The avatar URL is the single-quoted value after background-image:.
                i = line.indexOf("background-image:")
                if (i >= 0) {
                    i = line.indexOf("'", i)
                    val e = line.indexOf("'", i + 1)
                    if (i >= 0 && e >= 0)
                        userInfo.avatarUrl = line.substring(i + 1, e)
                }
                i = line.indexOf("class=\"user-name")
                if (i >= 0) {
                    i = line.indexOf(">", i)
                    val e = line.indexOf("<", i + 1)
                    if (i >= 0 && e >= 0)
                        userInfo.name = Util.decodeHtmlEntities(line.substring(i + 1, e))
                }
                continue
            }
            // tag info part
            if (line.startsWith("<section class=\"work-tags\"")) {
                // Group 1 is an optional span holding an asterisk, and its presence marks a user
                // tag; <span ...>*</span><a href="/search.php?s_mode=s_tag_full...">foo gives tag
                // foo with userTag true.
                val list = ArrayList<IllustTagInfo>()
                val mm = TAG_PATTERN.matcher(line)
                while (mm.find()) {
                    val ti = IllustTagInfo()
                    ti.userTag = mm.group(1) != null && mm.group(1).isNotEmpty()
                    ti.tag = Util.decodeHtmlEntities(mm.group(2))
                    list.add(ti)
                }
                illustInfo.tags = list.toTypedArray()
                continue
            }
            // The presence of the edit handler alone marks the tags as editable.
            if (line.contains("onclick=\"startTagEdit()\"")) {
                illustInfo.tagEditable = true
                continue
            }

            // This heading carries the viewer's own rating: 10 if the rated-10 marker is on the
            // line, otherwise it is reset to 0.
            if (line.startsWith("<h4>あなたの評価")) {
                val m = EVALUATED_PATTERN.matcher(line)
                if (m.find())
                    illustInfo.userRatingPoint = Integer.parseInt(m.group(1))
                else
                    illustInfo.userRatingPoint = 0
                continue
            }


            // Any other <h4> may hold three labelled numbers, taken in order as views, ratingCount
            // and ratingPoint.
            if (line.startsWith("<h4>")) {
                val m = POINTS_PATTERN.matcher(line)
                if (m.find()) {
                    illustInfo.views = Integer.parseInt(m.group(1))
                    illustInfo.ratingCount = Integer.parseInt(m.group(2))
                    illustInfo.ratingPoint = Integer.parseInt(m.group(3))
                }
                continue
            }
            // Exact match only; the line after the works_data div is then discarded, whatever it
            // contains.
            if (line == "<div class=\"works_data\">") {
                quality_flag = 1
                continue
            } else if (quality_flag != 0) {
                quality_flag = 0
                continue
            }

            if (line.startsWith("<section class=\"action\"")) {
                AppLog.i("**** " + line)
                illustInfo.bookmarked = line.contains("class=\"edit-bookmark")
                continue
            }
            // The value is the text between the first quote on the line and the next quote of the
            // same kind.
            if (illustInfo.tt == null && line.contains("pixiv.context.token =")) {
                var i: Int
                var e = line.indexOf("'")
                val q: String
                if (e < 0) {
                    e = line.indexOf("\"")
                    q = "\""
                } else {
                    q = "'"
                }
                i = e + 1
                e = line.indexOf(q, i)
                illustInfo.tt = line.substring(i, e)
                continue
            }
            // enq part
            if (quest_flag == 0 && (line.startsWith("<div id=\"quality_rating\"") || line.startsWith("<div id=\"result\""))) {
                quest_flag = 1
                enq = ArrayList()
                illustInfo.enqEnabled = false
                continue
            } else if (quest_flag != 0) {
                if (line.startsWith("<h5>")) {
                    val start = line.indexOf('>') + 1
                    val end = line.lastIndexOf('<')
                    illustInfo.enqTitle = Util.decodeHtmlEntities(line.substring(start, end))
                    continue
                }
                // Unanswered form: each value= attribute on the button row becomes one answer
                // without a count, and the block ends.
                if (line.startsWith("<input type=\"button\"")) {
                    illustInfo.enqEnabled = true
                    var e = 0
                    while (true) {
                        val o = line.indexOf("value=", e)
                        if (o < 0) {
                            break
                        }
                        e = line.indexOf('"', o + 1) + 1
                        val end = line.indexOf('"', e)
                        val ei = EnqueteInfo()
                        ei.answer = line.substring(e, end)
                        enq!!.add(ei)
                        e = end + 1
                    }
                    illustInfo.enquete = enq!!.toTypedArray()
                    quest_flag = 0
                    continue
                }
                // Answered form: each <dt> adds an answer, and the <dd> after it fills that
                // answer's count.
                if (line.startsWith("<dt>")) {
                    val ei = EnqueteInfo()
                    val start = line.indexOf('>') + 1
                    val end = line.lastIndexOf('<')
                    ei.answer = Util.decodeHtmlEntities(line.substring(start, end))
                    enq!!.add(ei)
                    continue
                }
                // Sets the count on the most recently added answer; the character just before the
                // closing tag is excluded from the parsed number.
                if (line.startsWith("<dd>")) {
                    val s = line.indexOf('>')
                    val e = line.lastIndexOf('<')
                    val ei = enq!![enq.size - 1]
                    ei.answerCount = Integer.parseInt(line.substring(s + 1, e - 1))
                    continue
                }
                if (line == "</dl>") {
                    illustInfo.enquete = enq!!.toTypedArray()
                    quest_flag = 0
                    continue
                }
                continue
            }
            // end enq part.


            if (line.startsWith("<span class=\"error\"")) {
                // A matching error span means the work is gone: the title is cleared, both ids
                // become -1 and scanning stops at once.
                val mm = DELETED_PATTERN.matcher(line)
                if (mm.find()) {
                    // illust deleted
                    illustInfo.title = null
                    illustInfo.userId = -1
                    userInfo.id = -1
                    return
                }
                continue
            }
            if (line.contains("pixiv.context.ugokuIllust")) {
                parseUgo(line)
                continue
            }
        }
    }

    /**
     * Each UGO_PATTERN match yields the variable name and its object text up to the first ';'.
     * ugokuIllustData feeds mediumUrl and ugoMedium, and the fullscreen variant feeds largeUrl and
     * ugoFullscreen. A later match of the same name overwrites the earlier one, and an unparsable
     * object is logged and skipped.
     */
    private fun parseUgo(line: String) {
        if (line.contains("pixiv.context.ugokuIllust")) {
            val mm = UGO_PATTERN.matcher(line)
            while (mm.find()) {
                val name = mm.group(1)
                val js = mm.group(2)
                try {
                    val j = JSONObject(js)
                    if (name == "ugokuIllustData") {
                        illustInfo.mediumUrl = j.getString("src")
                        ugoMedium = UgoiraInfo().apply {
                            illustId = illustInfo.id
                            type = UgoiraInfo.Type.Medium
                            json = j
                        }
                    } else {
                        illustInfo.largeUrl = j.getString("src")
                        ugoFullscreen = UgoiraInfo().apply {
                            illustId = illustInfo.id
                            type = UgoiraInfo.Type.Fullscreen
                            json = j
                        }
                    }
                } catch (e: JSONException) {
                    AppLog.e("failed to parse ugo data", e)
                }

            }
        }
    }


    /**
     * Reads preload.illust and preload.user. getString and getJSONObject throw for missing
     * required fields, which scrape catches. Illust entries whose value is null are ignored, and
     * the remaining keys are sorted as strings before the first is chosen, so keys 99 and 100 give
     * 100.
     */
    @Throws(JSONException::class)
    private fun parseFromJson(json: JSONObject) {
        // tt takes the top-level token string; if it is missing, the whole JSON path is abandoned.
        illustInfo.tt = json.getString("token")
        val preload = json.getJSONObject("preload")
        val illustMap = preload.getJSONObject("illust")
        val keys = ArrayList<String>()
        val ik = illustMap.keys()
        while (ik.hasNext()) {
            val k = ik.next()
            if (!illustMap.isNull(k)) {
                keys.add(k)
            }
        }
        Collections.sort<String>(keys)
        val illust = illustMap.getJSONObject(keys[0])
        illustInfo.caption = illust.optString("illustComment", "")
        illustInfo.title = illust.optString("illustTitle", "")
        illustInfo.pubDate = illust.optString("uploadDate", "")
        // xRestrict 1 sets r18, 2 sets r18g, and any other value clears both.
        val xRestrict = illust.optInt("xRestrict", 0)
        illustInfo.r18 = xRestrict == 1
        illustInfo.r18g = xRestrict == 2
        // illustType 2 marks an ugoira; optInt yields 0 when the key is absent, so isUgoira
        // becomes false.
        isUgoira = illust.optInt("illustType") == 2
        var urls = illust.getJSONObject("urls")
        illustInfo.thumbnailUrl = urls.getString("thumb")
        illustInfo.mediumUrl = urls.getString("regular")
        illustInfo.largeUrl = urls.getString("original")
        val tagJson = illust.getJSONObject("tags")
        val tagArray = tagJson.getJSONArray("tags")
        val list = ArrayList<IllustTagInfo>()
        var cc = tagArray.length()
        // Deleted tags are dropped, and a locked tag is recorded as a user tag.
        for (i in 0 until cc) {
            val tj = tagArray.getJSONObject(i)
            if (!tj.optBoolean("deleted", false)) {
                val ti = IllustTagInfo()
                ti.tag = tj.optString("tag", "")
                ti.userTag = tj.optBoolean("locked", false)
                list.add(ti)
            }
        }
        // Tags count as editable only when isLocked is present and false.
        illustInfo.tagEditable = !tagJson.optBoolean("isLocked", true)
        illustInfo.tags = list.toTypedArray()
        // userRatingPoint is reduced to 1 for a liked work and 0 otherwise.
        illustInfo.userRatingPoint = if (illust.optBoolean("likeData", false)) 1 else 0
        // pageCount 3 gives manga with mangaPage 3; a value of 1, or 0 when absent, gives manga
        // false.
        illustInfo.mangaPage = illust.optInt("pageCount")
        illustInfo.manga = illustInfo.mangaPage > 1
        illustInfo.bookmarkCount = illust.optInt("bookmarkCount")
        illustInfo.ratingPoint = illust.optInt("likeCount")
        // Both ratingPoint and ratingCount hold likeCount on this path.
        illustInfo.ratingCount = illustInfo.ratingPoint
        illustInfo.views = illust.optInt("viewCount")
        // Bookmarked whenever bookmarkData is present and not JSON null.
        illustInfo.bookmarked = !illust.isNull("bookmarkData")
        val userMap = preload.getJSONObject("user")
        // Only the first key of the user map is used, and the key itself is parsed as the numeric
        // user id.
        val userKey = userMap.keys().next()
        val user = userMap.getJSONObject(userKey)
        userInfo.id = java.lang.Long.parseLong(userKey)
        userInfo.avatarUrl = user.optString("image")
        userInfo.name = user.optString("name")
        illustInfo.userId = userInfo.id
    }

    companion object {
        private val EVALUATED_PATTERN = Pattern.compile("<div class=\"rating rated rate-(10)\">")
        /**
         * Group 1 is the whole month/day/year hour:minute text, groups 7 and 8 are width and
         * height, and group 9 is the page count before P.
         */
        private val WORKS_DATA_PATTERN = Pattern.compile("<li>((\\d{1,2})/(\\d{1,2})/(\\d{4})\\s+(\\d+):(\\d+))</li><li>(?:(?:(\\d+)×(\\d+))|(?:\\S+\\s+(\\d+)P))")
        /**
         * Year-first variant: the separators after year, month and day may be any non-space
         * character.
         */
        private val WORKS_DATA_PATTERN_JA = Pattern.compile("<li>((\\d{4})\\S\\s*(\\d{1,2})\\S\\s*(\\d{1,2})\\S\\s+(\\d+):(\\d+))</li><li>(?:(?:(\\d+)×(\\d+))|(?:\\S+\\s+(\\d+)P))")
        /**
         * Three numbers, each inside a div after a label ending in a fullwidth colon, separated by
         * fullwidth spaces.
         */
        private val POINTS_PATTERN = Pattern.compile("<h4>[^：]+：<div[^>]+>(\\d+)</div>　[^：]+：<div[^>]+>(\\d+)</div>　[^：]+：<div[^>]+>(\\d+)")
        /**
         * Group 1 is ugokuIllustData or ugokuIllustFullscreenData; group 2 runs from the opening
         * brace to the first semicolon.
         */
        private val UGO_PATTERN = Pattern.compile("pixiv\\.context\\.(ugokuIllust(?:Fullscreen)?Data)\\s*=\\s*(\\{[^;]+);")
        /**
         * Matches the fixed notice inside an error span, which scrape treats as a deleted work.
         */
        private val DELETED_PATTERN = Pattern
                .compile("<span class=\"error\">.*該当作品は削除されたか、存在しない作品IDです。<")
        private val TAG_PATTERN = Pattern.compile("((?:<span[^>]+>\\*</span>)?)<a href=\"/search\\.php\\?s_mode=s_tag_full[^>]+>([^<]+)")
        /**
         * Group 1 is the answer label from the th cell, and group 2 is its count from the answer
         * span.
         */
        private val ENQ_PATTERN = Pattern.compile("<tr><th>([^<]+)</th><td><span\\s+class=\"answer-\\d\">(\\d+)</span>")
    }
}
