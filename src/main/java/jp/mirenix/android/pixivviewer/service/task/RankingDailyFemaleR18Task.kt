/*
 * Fetches pages of the daily female-oriented R-18 ranking for an optional date. Results are stored
 * under list type 1040.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class RankingDailyFemaleR18Task(
    service: PixivService,
    ua: PixivUserAgent,
    page: Int,
    val date: String?,
) : RankingAsyncTask(service, ua, page) {
    override fun getPageContent(page: Int): String? {
        // A null date is passed through unchanged to the ranking request.
        return ua.ranking(page, PixivUserAgent.RANKING_MODE_DAILY_FEMALE_R18, date)
    }

    override fun getListType(): Int = 1040
}
