/*
 * Parses a bookmark-detail HTML page into one BookmarkDetailUserInfo per bookmarking user, each
 * stamped with the illust id given to the constructor. scrape first reads the count badge text
 * into the public and private count fields, then matches every bookmark-item list entry and reads
 * date, user id, avatar, name, tags and comment from it. getBookmarkCount only reports those
 * fields, so it reflects the last scrape call and returns zeros before any.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.entity.BookmarkDetailUserInfo;
import jp.mirenix.android.pixivviewer.util.StringFinder;

public class BookmarkDetailUserInfoScraper {
    private int publicBookmarkCount;
    private int privateBookmarkCount;

    /**
     * 非公開ブックマークカウントの取得正規表現
     */
    private static final Pattern BOOKMARK_COUNT_PATTERN2 = Pattern.compile("\\( (\\d+) \\+ (\\d+) \\)");
    private static final Pattern BOOKMARK_COUNT_PATTERN = Pattern.compile("<span>(\\d+)");

    private long illustId;

    /**
     * コンストラクタ
     * @param illustId イラストID
     */
    public BookmarkDetailUserInfoScraper(long illustId) {
        this.illustId = illustId;
    }

    /**
     * ブックマークユーザーリストのスクレーピング
     * @param html ブックマークユーザーリストのページ
     */
    public BookmarkDetailUserInfo[] scrape(String html) {
        StringFinder sf = new StringFinder(html);
        sf.find("list-option");
        // The badge text is read from count-detail-badge, and the count-badge element is tried
        // only when that yields null.
        String s = sf.mayFail().find("count-detail-badge").quoted('>', '<');
        if(s == null) {s = sf.mayFail().find("count-badge").quoted('>', '<');}
        parseBookmarkBadge(s);
        sf.find("<ul");

        ArrayList<BookmarkDetailUserInfo> ret = new ArrayList<>(50);

        // Each match is one list entry: everything up to its first "/a>", then an optional tags
        // list, an optional comment span and an optional trailing link, closed by "</li>". Without
        // DOTALL, "." stops at newlines, so an entry spanning lines does not match. The matcher
        // runs over the whole html, not from the finder's position.
        Pattern p = Pattern.compile("<li class=\"bookmark-item.*?/a>(?:<ul class=\"tags.*?/ul>)?(?:<span class=\"comment.*?/span>)?(?:<a.*?</a>)?</li>");
        Matcher m = p.matcher(html);
        while(m.find()) {
            BookmarkDetailUserInfo bi = new BookmarkDetailUserInfo();
            bi.illustId = illustId;
            StringFinder sfu = new StringFinder(m.group());
            sfu.find("<li ").find("class=\"date\"");
            bi.date = sfu.quoted('>', '<');
            // A missing date or user id ends the whole scan, so entries after it are not returned.
            if(bi.date == null) {break;}
            sfu.find("bookmark.php?id=").back();
            Long userId = sfu.quotedLong('=', '"');
            if(userId == null) {break;}
            bi.userId = userId;
            bi.userMicroAvatorUrl = sfu.find("src=").dquoted();
            sfu.find("class=\"user-name");
            bi.userName = sfu.quoted('>', '<');
            //tags
            ArrayList<String> tagArray = new ArrayList<>();
            sfu.mayFail().find("<ul class=\"tags");
            // Each pass reads the link text after one tag-icon span; the loop ends on the first
            // search that leaves the finder failed.
            while(!sfu.isFailed()) {
                sfu.mayFail().find("<li><span class=\"tag-icon\"").find("<a href=\"/bookmark.php?");
                if(sfu.isFailed()) {break;}
                tagArray.add(sfu.quoted('>', '<'));
            }
            bi.tags = tagArray.toArray(new String[tagArray.size()]);
            // Clears the failed state left by the tag loop's last search so the comment lookup
            // starts fresh.
            sfu.resetFailure();
            //comment
            bi.comment = sfu.mayFail().find("<span class=\"comment\"").quoted('>', '<');
            ret.add(bi);
        }
        return ret.toArray(new BookmarkDetailUserInfo[ret.size()]);
    }

    /**
     * ブックマーク数取得
     * @return ブックマークカウント情報
     */
    public int[] getBookmarkCount() {
        // Layout is {total, public, private}; for example, 12 public and 3 private give {15, 12,
        // 3}.
        int ret[] = new int[3];
        ret[0] = publicBookmarkCount + privateBookmarkCount;
        ret[1] = publicBookmarkCount;
        ret[2] = privateBookmarkCount;
        return ret;
    }

    /**
     * ブックマーク数解析
     * @param html ブックマーク数情報が含まれる箇所
     */
    private void parseBookmarkBadge(String html) {
        if(html == null) {
            return;
        }
        // "12+3" sets public 12 and private 3; "12" sets only public, leaving private as it was.
        // "12 + 3" matches only "12" because the plus must follow the digits directly, and any
        // trailing text is allowed by ".*".
        Pattern p = Pattern.compile("^(\\d+)(?:\\+(\\d+))?.*$");
        Matcher m = p.matcher(html);
        if(m.matches()) {
            publicBookmarkCount = Integer.parseInt(m.group(1));
            if(!TextUtils.isEmpty(m.group(2))) {
                privateBookmarkCount = Integer.parseInt(m.group(2));
            }
        }
    }
}
