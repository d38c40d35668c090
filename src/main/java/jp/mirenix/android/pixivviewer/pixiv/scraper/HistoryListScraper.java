/*
 * Parses a browsing-history page line by line into HistoryItem entries. Lines are ignored until
 * the archiveListNaviBody div; after it a dt line sets the current date and each dd line becomes
 * an item with illust id, title, optional point value, user id and user name. The first "</dl>"
 * after the start ends the scan.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.entity.HistoryItem;
import jp.mirenix.android.pixivviewer.pixiv.Util;

/**
 * 閲覧履歴一覧のスクレーパ
 */
public class HistoryListScraper {
    /**
     * Captures year, month and day numbers from a heading shaped like "<dt>Y年M月D日".
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("<dt>(\\d+)年(\\d+)月(\\d+)日");

    /**
     * 閲覧履歴のスクレイピング
     *
     * @param response エンドユーザーの閲覧履歴
     */
    public List<HistoryItem> scrape(String response) {
        List<HistoryItem> ret = new ArrayList<>();
        boolean historyStarted = false;
        TextUtils.StringSplitter sp = new TextUtils.SimpleStringSplitter('\n');
        sp.setString(response);
        // Each dd line fills a new item dated by the most recent dt line.
        HistoryItem item = null;
        String date = null;
        for (String line : sp) {
            if (line.startsWith("<div class=\"archiveListNaviBody\">")) {
                historyStarted = true;
                continue;
            }
            if (!historyStarted) {
                continue;
            }
            if (line.startsWith("<dt")) {
                // The date is cleared on each heading, so items under a heading that does not
                // match get a null date.
                date = null;
                Matcher m = DATE_PATTERN.matcher(line);
                if (m.find()) {
                    Calendar cal = Calendar.getInstance();
                    // Calendar months start at zero, hence the minus one; the date is formatted in
                    // the default locale's date style.
                    cal.set(Integer.parseInt(m.group(1)),
                            Integer.parseInt(m.group(2)) - 1,
                            Integer.parseInt(m.group(3)));
                    DateFormat df = DateFormat.getDateInstance();
                    date = df.format(cal.getTime());
                }
                continue;
            }
            if (line.startsWith("<dd")) {
                item = new HistoryItem();
                item.date = date;
                int idx1 = line.indexOf("illust_id=");
                // A dd line begins with "<dd", so the marker can never sit at index 0 and "> 0"
                // means found.
                if (idx1 > 0) {
                    idx1 = line.indexOf("=", idx1) + 1;
                    int idx2 = line.indexOf('"', idx1);
                    // An empty id such as illust_id="" means the entry is gone, so no item is
                    // added.
                    if (idx1 == idx2) {
                        // 削除された履歴など
                        item = null;
                        continue;
                    }
                    item.illustId = Long.parseLong(line.substring(idx1, idx2));
                }
                // The title is the text from the next '>' to the following '<'.
                idx1 = line.indexOf(">", idx1) + 1;
                int idx2 = line.indexOf("<", idx1 + 1);
                item.title = Util.decodeHtmlEntities(line.substring(idx1, idx2));
                // A "<n>pt - " prefix moves n into point, so "50pt - Title" gives point 50 and
                // title "Title".
                if (item.title.matches("^\\d+pt\\s*-\\s*.*")) {
                    item.point = Integer.parseInt(item.title.substring(0, item.title.indexOf('p')));
                    item.title = item.title.substring(item.title.indexOf("- ") + 2);
                }
                // The user id follows member.php?id=, and the user name is the text after the next
                // '>' up to the next '<'.
                idx1 = line.indexOf("member.php?id=");
                if (idx1 > 0) {
                    idx1 = line.indexOf("=", idx1) + 1;
                    idx2 = line.indexOf('"', idx1);
                    item.userId = Long.parseLong(line.substring(idx1, idx2));
                }
                idx2 = line.indexOf(">", idx1 + 1);
                if (idx2 > 0) {
                    idx2++;
                    item.userName = line.substring(idx2, line.indexOf("<", idx2));
                    item.userName = Util.decodeHtmlEntities(item.userName);
                }
                ret.add(item);
                continue;
            }
            if (line.startsWith("</dl>")) {
                break;
            }
        }
        return ret;
    }
}
