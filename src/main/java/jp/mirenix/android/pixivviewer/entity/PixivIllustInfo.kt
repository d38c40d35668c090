/*
 * Mutable holder for one illustration's data: ids and most numbers start at -1, commentCount and
 * bookmarkCount at 0, text fields at null and flags at false. isUgoira is computed from the two
 * image URLs, and toString prints every stored field, including the contents of the arrays.
 */
package jp.mirenix.android.pixivviewer.entity

import java.util.Arrays

/**
 * The id property's -1 initializer runs first and the init block then overwrites it, so id ends up
 * as this argument, which itself defaults to -1L.
 */
class PixivIllustInfo(id: Long = -1L) {
    var caption: String? = null
    var id: Long = -1
    var largeUrl: String? = null
    var mediumUrl: String? = null
    var title: String? = null
    var userId: Long = -1
    var pubDate: String? = null
    var thumbnailUrl: String? = null
    var ratingCount: Int = -1
    var ratingPoint: Int = -1
    var userRatingPoint: Int = -1
    var views: Int = -1
    var manga = false
    var mangaPage: Int = -1
    var r18: Boolean = false
    var r18g: Boolean = false
    /**
     * Starts as an empty array rather than null, so callers can iterate it without a null check.
     */
    var tags = emptyArray<IllustTagInfo>()
    var bookmarked: Boolean = false
    var tagEditable: Boolean = false
    var commentCount: Int = 0
    var bookmarkCount: Int = 0
    var tt: String? = null
    var enqTitle: String? = null
    var enqEnabled: Boolean = false
    var enquete: Array<EnqueteInfo>? = null

    /**
     * Elvis binds tighter than ||, so each null URL counts as false: a mediumUrl ending in "zip"
     * with a null largeUrl gives true.
     */
    val isUgoira: Boolean
        get() = mediumUrl?.endsWith("zip") ?: false || largeUrl?.endsWith("zip") ?: false

    init {
        this.id = id
    }


    /**
     * Arrays.toString prints the elements of tags and enquete instead of the array identity, and a
     * null enquete prints as "null"; isUgoira is left out.
     */
    override fun toString(): String {
        return (
                "PixivIllustInfo [" +
                "id=" + id +
                ", title=" + title +
                ", caption=" + caption +
                ", tags=" + Arrays.toString(tags) +
                ", pubDate=" + pubDate +
                ", ratingPoint=" + ratingPoint +
                ", views=" + views +
                ", ratingCount=" + ratingCount +
                ", userId=" + userId +
                ", thumbnailUrl=" + thumbnailUrl +
                ", mediumUrl=" + mediumUrl +
                ", largeUrl=" + largeUrl +
                ", manga=" + manga +
                ", r18=" + r18 +
                ", r18g=" + r18g +
                ", mangaPage=" + mangaPage +
                ", userRatingPoint=" + userRatingPoint +
                ", bookmarked=" + bookmarked +
                ", tagEditable=" + tagEditable +
                ", commentCount=" + commentCount +
                ", bookmarkCount=" + bookmarkCount +
                ", tt=" + tt +
                ", enqTitle=" + enqTitle +
                ", enqEnabled=" + enqEnabled +
                ", enquete=" + Arrays.toString(enquete) +
                "]")
    }
}
