/*
 * Mutable aggregate of one novel's metadata, text, tags, enquete choices, series and RPC
 * parameters. Most count fields default to -1, while bookmarkCount and commentCount default to 0.
 * Title and text start empty and tags start as an empty array, but enquete, series and rpcParam
 * start null.
 */
package jp.mirenix.android.pixivviewer.entity;

public class PixivNovelInfo {
    public long id = -1;
    public String title = "";
    public IllustTagInfo[] tags = new IllustTagInfo[0];
    public boolean bookmarked;
    public String thumbnailUrl;
    public String caption;
    public String captionForList;
    public String text = "";
    public String coverUrl;
    public int ratingCount = -1;
    public int views = -1;
    public int ratingPoint = -1;
    public int bookmarkCount;
    public boolean r18;
    public boolean r18g;
    public String pubDate;
    public long userId = -1;
    public String userName;
    public boolean enqEnabled;
    public String enqTitle;
    public EnqueteInfo[] enquete;
    public int userRatingPoint = -1;
    public int totalPage = -1;
    public int charCount = -1;
    public int commentCount;
    public NovelSeries series;
    public boolean tagEditable;
    public PixivRpcParameter rpcParam;

    public String tt;
}
