/*
 * Loads one page of a user's works for the paged list base class. With a tag, the page is the
 * member_illust.php list for that tag. Without one, the profile ajax lists every illustration and
 * manga ID, and this task picks the 48 newest IDs for the page and fetches their details. Either
 * way, the user's full tag list is fetched and registered first, on every page.
 */
package jp.mirenix.android.pixivviewer.service.task

import jp.mirenix.android.pixivviewer.pixiv.PixivUserAgent
import jp.mirenix.android.pixivviewer.pixiv.scraper.IIllustListScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.ItemCountScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.MemberTagAllScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.UserIllustItemCountScraper
import jp.mirenix.android.pixivviewer.pixiv.scraper.UserIllustListScraper
import jp.mirenix.android.pixivviewer.service.PixivService

import kotlin.collections.asSequence
import kotlin.collections.toLongArray
import kotlin.sequences.Sequence
import kotlin.sequences.asSequence

import org.json.JSONException
import org.json.JSONObject

class MemberIllustListTask(
    service: PixivService,
    ua: PixivUserAgent,
    page: Int,
    val userId: Long,
    val tag: String?
)
    : BaseAsyncTaskForPagedAPI(service, ua, page )
{
    override fun getListType(): Int {
        return mgr.getUserListType(userId, 0) + 50010
    }

    override fun getScraper(): IIllustListScraper {
        return UserIllustListScraper();
    }

    override fun getCountScraper(): ItemCountScraper {
        return UserIllustItemCountScraper()
    }

    /**
     * Pages hold 48 works.
     */
    override fun countPerPage(): Int {
        return 48
    }

    @Throws(JSONException::class)
    override fun getPageContent(page: Int): String? {
        // The user's tags fill the tag menu of the list.
        val tags = MemberTagAllScraper().scrape(ua.member_tag_all(userId, "num"))
        tags.forEach { it.userId = userId }
        mgr.register(tags)
        // The works of one tag come from the member_illust.php list; the profile ajax has no tags.
        if (tag != null) return ua.memberIllust(userId, null, -1, page, tag)
        val json = ua.ajax_user_profile_all(userId) ?: return ""

        // JSONObjectのキーを作品IDとして取り出す。JSONObject以外は空
        fun <T> JSONObject.map(transform: (String) -> T) = keys().asSequence().map(transform)
        // A key that is not a number makes toLong throw NumberFormatException. A value that is not
        // a JSONObject gives no IDs.
        fun Any.keysFn(): Sequence<Long> = if(this is JSONObject) map{ it.toLong() } else LongArray(0).asSequence()

        val allIds = json
            .getJSONObject("body")
            .let{
                val illustIds = (it.get("illusts")).keysFn()
                val mangaIds =  (it.get("manga")) .keysFn()
                (illustIds+mangaIds)
            }
            .sortedDescending() //新しい順
            .drop((page - 1) * 48) // pageが1の時にtake:48 なので
            .take(48)
            .toList()
        // A page past the last work returns an empty string instead of calling the illustrations
        // ajax with no IDs.
        if (allIds.isEmpty()) {
            return ""
        }
        return ua.ajax_user_profile_illusts(userId, allIds.toLongArray())
    }
}
