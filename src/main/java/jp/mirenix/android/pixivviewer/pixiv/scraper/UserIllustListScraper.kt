/*
 * Turns a user's illustration list response into PixivIllustInfo entries. A body starting with "{"
 * takes the JSON path, which reads one entry per key of body.works. Anything else is read as HTML.
 * The HTML is cut into one string per list item, and each string is scanned with StringFinder for
 * the id, thumbnail, tags and title. When the list or the JSON cannot be read, both paths log and
 * return an empty list.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper

import android.text.TextUtils
import java.util.regex.Pattern
import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.entity.IllustTagInfo
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo
import jp.mirenix.android.pixivviewer.pixiv.Util
import jp.mirenix.android.pixivviewer.util.StringFinder
import org.json.JSONException
import org.json.JSONObject

class UserIllustListScraper : IIllustListScraper {
    override fun scrape(content_: String): List<PixivIllustInfo> {
        if (content_.startsWith("{")) {
            return scrapeJson(content_)
        }
        val workList = ArrayList<PixivIllustInfo>()
        // With DOTALL, the trailing .* runs to the end of the content, so group() holds everything
        // from the list start onward.
        val workListStart = Pattern.compile("<ul class=\"_?image[_-]items.*", Pattern.DOTALL or Pattern.MULTILINE)
            .matcher(content_)
        if (!workListStart.find()) {
            AppLog.e("cannot find work list")
            return workList
        }
        // Newlines are stripped first so that the only newlines are those inserted before each
        // matching li tag, making every split piece begin at one item.
        val list = workListStart.group().replace("\n", "")
            .replace("(?=<li(?: id=| class=\"image-item\\s*\"><a href=\"/member_illust))".toRegex(), "\n")
        val splitter = TextUtils.SimpleStringSplitter('\n')
        splitter.setString(list)

        // 各li要素について解析する
        for (s in splitter) {
            AppLog.d(s)
            val illustItem = s
            // Pieces without a leading li, such as the ul tag before the first item, are skipped.
            if (!illustItem.startsWith("<li")) continue
            val illustItemFint = StringFinder(illustItem)
            illustItemFint.find("illust_id=")
            if (illustItemFint.isFailed) continue
            val illustInfo = PixivIllustInfo()
            val illustId = illustItemFint.back().quotedLong('=', '"')

            // サムネイル
            illustInfo.thumbnailUrl = illustItemFint.mayFail().find("data-src=").dquoted()
            if (illustInfo.thumbnailUrl == null) {
                illustInfo.thumbnailUrl = illustItemFint.mayFail().find("src=").dquoted()
            }
            // 画像のタグ一覧取得
            val tag = illustItemFint.mayFail().find("data-tags=").dquoted()
            if (tag != null) {
                // Trailing empty pieces are dropped, e.g. "a b " splits to "a", "b", "" and keeps
                // "a", "b".
                val s = tag.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val itt = Array(s.size) { IllustTagInfo() }
                for (i in itt.indices) itt[i] = IllustTagInfo()
                for (i in itt.indices) {
                    itt[i] = IllustTagInfo()
                    itt[i].tag = s[i]
                }
                illustInfo.tags = itt
            }
            // タイトル
            illustInfo.title = Util.decodeHtmlEntities(
                illustItemFint.find("<h1").quoted('>', '<')
            )
            // An item is left out when the finder is failed at this point, even if its thumbnail
            // and tags were already read.
            if (illustItemFint.isFailed) continue

            // The id is set only on items that are kept.
            illustInfo.id = illustId
            workList.add(illustInfo)
        }
        return workList
    }

    private fun scrapeJson(content_: String): List<PixivIllustInfo> {
        try {
            val obj = JSONObject(content_)
            val workList = ArrayList<PixivIllustInfo>()
            // A missing error field counts as success.
            if (obj.has("error") && obj.getBoolean("error")) {
                AppLog.w("error response")
                return workList
            }
            val body = obj.getJSONObject("body")
            val works = body.getJSONObject("works")
            works.keys()
                .asSequence()
                .map { it.toString() }
                .forEach {
                    val illustData = works.getJSONObject(it)
                    val illustId = it.toLong()
                    val illustInfo = PixivIllustInfo(illustId)
                    illustInfo.title = illustData.getString("title")
                    val pageCount = illustData.getInt("pageCount")
                    // For example, pageCount 3 marks the work as manga, while 1 does not.
                    illustInfo.manga = (pageCount > 1)
                    illustInfo.thumbnailUrl = illustData.getString("url")
                    workList.add(illustInfo)
                }
            return workList
        } catch (e: JSONException) {
            AppLog.w("failed to parse user illust list", e)
            return ArrayList()
        }
    }
}
