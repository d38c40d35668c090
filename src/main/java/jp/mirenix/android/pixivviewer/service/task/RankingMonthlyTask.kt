/*
 * Fetches one page of the monthly ranking for the optional date and hands it to RankingAsyncTask,
 * reporting the fixed list type 500.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.service.PixivService

class RankingMonthlyTask(service: PixivService,
                         ua: PixivUserAgent,
                         page: Int,
                         val date: String?) : RankingAsyncTask(service, ua, page) {
    override fun getPageContent(page: Int): String? {
        // The date is passed through unchanged, so any null date is left to ua.ranking.
        return ua.ranking(page, PixivUserAgent.RANKING_MODE_MONTHLY, date)
    }

    override fun getListType(): Int {
        return 500
    }
}
