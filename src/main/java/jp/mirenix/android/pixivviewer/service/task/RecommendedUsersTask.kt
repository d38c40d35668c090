/*
 * Builds the recommended-user list for page 1 only. It loads the recommend search page, takes a
 * seed user and the tt value out of its HTML, then asks the user recommender RPC with them. Any
 * other page, or a missing seed or tt, yields an empty JSON object.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.IUserListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.RecommendedUserScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class RecommendedUsersTask(service: PixivService,
                           userAgent: PixivUserAgent,
                           page: Int) : BaseAsyncTaskForPagedUserListAPI(service, userAgent, page) {
    override val scraper: IUserListScraper
        get() = RecommendedUserScraper()

    override fun getPageContent(page: Int): String? {
        // Pages after the first return the empty object without making any request.
        if (page != 1) {
            return "{ }"
        }
        val source = ua.search_user(PixivUserAgent.SEARCH_USER_MODE_RECOMMEND, null, null, false, false, 0)
        val seedStartMark = "pixiv.context.userRecommendSampleUser "
        val seedStartIndex = source.indexOf(seedStartMark)
        // The seed is the text between the first pair of single quotes after the marker; a marker
        // found at index 0 is treated the same as not found.
        val seed = if (seedStartIndex > 0) {
            val from = 1 + source.indexOf("'", seedStartIndex)
            val to = source.indexOf("'", from)
            source.substring(from, to)
        } else {
            null
        }
        val ttStartMark = "name=\"tt\""
        val ttMarkIndex = source.indexOf(ttStartMark)
        val tt = if (ttMarkIndex > 0) {
            // Skips past name="tt" and takes the text inside the next pair of double quotes, e.g.
            // name="tt" value="abc" yields abc.
            val ttStartIndex = 1 + source.indexOf('"', ttMarkIndex + ttStartMark.length)
            val ttEndIndex = source.indexOf('"', ttStartIndex)
            source.substring(ttStartIndex, ttEndIndex)
        } else {
            null
        }
        // Both values are needed for the RPC; if either is missing the empty object stands in for
        // a result.
        return if (seed != null && tt != null) {
            ua.rpc_recommender(PixivUserAgent.RPC_RECOMMENDER_TYPE_USER, seed, 100, 1, tt)
        } else {
            // dummy json
            "{ }"
        }
    }

    override val listType: Int
        get() = 80000
}
