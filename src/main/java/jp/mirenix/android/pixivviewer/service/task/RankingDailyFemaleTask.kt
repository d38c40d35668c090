/*
 * Fetches pages of the daily female-oriented ranking for an optional date. Results are stored
 * under list type 340.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

/**
 * 女性向けランキングのバックグラウンド取得タスクです。
 */
class RankingDailyFemaleTask(
    service: PixivService,
    ua: PixivUserAgent,
    page: Int,
    val date: String?,
) : RankingAsyncTask(service, ua, page) {
    override fun getPageContent(page: Int): String? {
        // The mode constant is the only difference from the R-18 variant. The date, which may be
        // null, is passed through unchanged.
        return ua.ranking(page, PixivUserAgent.RANKING_MODE_DAILY_FEMALE, date)
    }

    override fun getListType(): Int = 340
}
