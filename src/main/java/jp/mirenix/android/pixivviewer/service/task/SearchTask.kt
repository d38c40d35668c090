/*
 * Runs one page of an illustration search described by a stored search condition, choosing the
 * user agent call by the condition's type. After results arrive, items without tags get an R-18
 * tag when the search is an R-18 one. The condition is loaded once at construction, and item
 * counts come from SearchResultItemCountScraper.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.entity.IllustTagInfo
import jp.mirenix.android.pixivviewer.entity.PixivIllustInfo
import jp.mirenix.android.pixivviewer.entity.PixivSearchCondition
import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.ItemCountScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.SearchResultItemCountScraper
import jp.mirenix.android.pixivviewer.service.PixivService

class SearchTask(service: PixivService,
                 ua: PixivUserAgent,
                 page: Int,
                 val searchConditionId: Int,
                 val order: String? = null,
                 val scd: String? = null
) : BaseAsyncTaskForPagedAPI(service, ua, page) {
    /**
     * Looked up when the task is built; the !! throws if mgr has no condition for this id.
     */
    val cond: PixivSearchCondition = mgr.getSearchCondition(searchConditionId)!!

    override fun getListType(): Int {
        // Offsets the condition id, e.g. condition 7 gives list type 10007.
        return searchConditionId + 10000
    }

    override fun getCountScraper(): ItemCountScraper {
        return SearchResultItemCountScraper()
    }

    override fun getPageContent(page: Int): String? {
        // Type 0 uses tags, 1 tag search, 3 the R-18 tags call; every other type, 2 included,
        // searches titles and captions.
        return when (cond.type) {
            0 -> ua.tags(cond.words, page, order, scd)
            1 -> ua.search(PixivUserAgent.SEARCH_MODE_TAG, cond.words, page, order, scd)
            3 -> ua.tags_r18(cond.words, page, order, scd)
            else -> ua.search(PixivUserAgent.SEARCH_MODE_TITLE_CAPTION, cond.words, page, order, scd)
        }
    }

    override fun postProcess(result: List<PixivIllustInfo>) {
        // A type 3 condition is R-18 without looking at its words.
        var r18 = cond.type == 3
        if (!r18 && cond.words != null) {
            // Words split on runs of whitespace and upper-cased, so "cat r-18" gives [CAT, R-18]
            // and counts as R-18; R-18G also matches.
            val tags = Regex("\\s+").split(cond.words).map { it.toUpperCase() }
            r18 = tags.any { it == "R-18" || it == "R-18G" }
        }
        if (r18) {
            result.forEach {
                // Only items with null tags get a single user tag R-18; items that already have
                // tags are left as they are.
                if (it.tags == null) {
                    it.tags = Array<IllustTagInfo>(1) {
                        IllustTagInfo().apply {
                            tag = "R-18"
                            userTag = true
                        }
                    }
                }
            }
        }

    }
}
