/*
 * Returns the first digit run after the second '>' on the first line that starts with the
 * archiveListTitle h3, or -1 when no such line or number exists.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HistoryCountScraper {
    /*
     * 閲覧履歴のカウント情報のスクレイピング
     *
     * @param content エンドユーザーの閲覧履歴
     */
    public int scrape(String content) {
        TextUtils.StringSplitter sp = new TextUtils.SimpleStringSplitter('\n');
        sp.setString(content);
        for(String s: sp) {
            if(s.startsWith("<h3 class=\"archiveListTitle")) {
                int idx1 = s.indexOf('>');
                // Searching after the second '>' skips digits inside the h3 tag and its first
                // inner tag.
                int idx2 = s.indexOf('>', idx1 + 1);
                Pattern p = Pattern.compile("(\\d+)");
                Matcher m = p.matcher(s.substring(idx2 + 1));
                if(m.find()) {
                    return Integer.parseInt(m.group(1));
                }
            }
        }
        return -1;
    }
}
