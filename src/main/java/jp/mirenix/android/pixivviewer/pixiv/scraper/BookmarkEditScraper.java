/*
 * Reads the state of a bookmark edit form: the tt token, comment, tag field, restrict choice, the
 * work's own tags and the user's bookmark tags with their counts. The page is cut to its body and
 * walked by one StringFinder, so the finds must stay in page order. The do/while(false) block lets
 * a missing tt break out and return null.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.BookmarkEditInfo;
import jp.mirenix.android.pixivviewer.pixiv.Util;
import jp.mirenix.android.pixivviewer.util.StringFinder;

import org.json.JSONObject;

public class BookmarkEditScraper {
    private static final Pattern VALUE_PATTERN = Pattern.compile("value=\"([^\"]+)\"");
    private static final Pattern BTAGS_WORK_PATTERN = Pattern.compile(">([^<]+)</a>");
    private static final Pattern BTAGS_USER_PATTERN = Pattern.compile(">([^<]+)<span\\s+class=\"cnt\">(\\d+)");

    /**
     * ブックマーク情報のスクレーピング
     * @param html ブックマーク編集画面のHTML
     */
    public BookmarkEditInfo scrape(String html) {
        html = new ShrinkUtil("<body>", "</body>").shrink(html);
        StringFinder sf = new StringFinder(html);
        BookmarkEditInfo ret = new BookmarkEditInfo();
        ArrayList<String> workTagList = new ArrayList<>();
        ArrayList<String> userTagList = new ArrayList<>();
        ArrayList<Integer> userTagCountList = new ArrayList<>();

        do {
            // Without the hidden tt field there is no form to read, so null is returned.
            ret.tt = sf.find("input type=\"hidden\" name=\"tt\"").dquoted();
            if(ret.tt == null) {break;}

            // A missing comment becomes an empty string; a found one is trimmed.
            ret.comment = sf.find("name=\"comment\"").find("value=").dquoted();
            if(ret.comment != null) {
                ret.comment = ret.comment.trim();
            } else {
                ret.comment = "";
            }

            ret.tag = sf.find("name=\"tag\"").find("value=").dquoted();
            if(ret.tag != null) {
                ret.tag = ret.tag.trim();
            } else {
                ret.tag = "";
            }

            sf.find("name=\"restrict\"");
            // Only the text from the current offset to the next '>' is checked, i.e. the rest of
            // the first restrict input tag; "checked" there gives 0, anything else 1.
            if(html.substring(sf.getOffset(), html.indexOf(">", sf.getOffset() + 1)).contains("checked")) {
                ret.restrict = 0;
            } else {
                ret.restrict = 1;
            }

            //作品タグが消されてたら?

            for(String s: sf.find("ul class=\"list-item").quoted(">", "</ul>").split("</li><li>")) {
                // The list's inner HTML is split per item, the "*" self-tag marker and all
                // remaining tags are stripped, and entities are decoded, so "<a href=...>cat</a>"
                // becomes "cat".
                workTagList.add(Util.decodeHtmlEntities(s.replaceAll("class=\"self-tag\">\\*<", "").replaceAll("<[^>]+>","")));
            }

            //ブックマークタグ
            try {
                String btagString;
                do {
                    // The tag JSON is taken from the pixiv.context.tags assignment, first as a
                    // double-quoted string, then single-quoted. If both fail the string is empty,
                    // new JSONObject("") throws, and the user tag lists stay empty.
                    btagString = sf.find("pixiv.context.tags").mayFail().quoted("\"", "\";</script>");
                    if(btagString != null) {break;}
                    btagString = sf.mayFail().quoted("'", "';</script>");
                    if(btagString != null) {break;}
                    AppLog.w("failed to get bookmark tags");
                    btagString = "";
                } while(false);

                // Unicodeエスケープを文字に戻す
                Pattern p = Pattern.compile("\\\\u(\\p{XDigit}{4})");
                Matcher m = p.matcher(btagString);
                StringBuilder sb = new StringBuilder(btagString);
                while(m.find()) {
                    sb.replace(m.start(), m.end(), new String(Character.toChars(Integer.parseInt(m.group(1), 16))));
                    m = p.matcher(sb.toString());
                }

                JSONObject json = new JSONObject(sb.toString());
                for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                    String tag = iter.next();
                    JSONObject obj = json.getJSONObject(tag);
                    // Only entries with a "total" key become user tags. A string total may carry
                    // thousands separators, so "1,234" is read as 1234.
                    if (obj.has("total")) {
                        Object total = obj.get("total");
                        int totalInt = 0;
                        if(total instanceof String) {
                            totalInt = Integer.parseInt(((String) total).replaceAll(",", ""), 10);
                        } else if(total instanceof Number) {
                            totalInt = (Integer) total;
                        }
                        userTagList.add(tag);
                        userTagCountList.add(totalInt);
                    }
                }
            } catch (Exception e) {
                // 異なる場合は空のままにする。
                AppLog.e(e.getMessage(), e);
            }

            // btags_user and btags_user_cnt are parallel: the count at index i belongs to the tag
            // at index i.
            ret.btags_user = userTagList.toArray(new String[userTagList.size()]);
            ret.btags_user_cnt = new int[userTagCountList.size()];
            for(int i = 0; i < ret.btags_user_cnt.length; i++) {
                ret.btags_user_cnt[i] = userTagCountList.get(i);
            }
            ret.btags_work = workTagList.toArray(new String[workTagList.size()]);

            // tt is read once more from the finder's position; if that yields null, null is
            // returned instead of ret.
            ret.tt = sf.find("input type=\"hidden\" name=\"tt\"").dquoted();
            if(ret.tt == null) {break;}

            return ret;
        } while(false);
        return null;
    }
}
