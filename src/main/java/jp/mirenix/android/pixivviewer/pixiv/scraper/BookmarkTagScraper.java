/*
 * Builds CloudTag entries from a tag cloud list, each marked with the userId and tagType given to
 * the constructor. The content is cut to the tagCloud list, split so each list tag starts its own
 * line, and every level-classed item except level0 is matched against BTAG_PATTERN for its name,
 * count and optional private count. Scanning starts at the tagCloud opening tag and stops at the
 * first "</ul>".
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.entity.CloudTag;

public class BookmarkTagScraper {
    long userId;

    int tagType;

    public BookmarkTagScraper(long userId, int tagType) {
        this.userId = userId;
        this.tagType = tagType;
    }

    /**
     * For "<a href=\"x\">cat<span class=\"cnt\">(5 + 2)</span><" this yields tag "cat", count 5
     * and private count 2; without the " + 2" part only the count is captured, and without the
     * span only the name.
     */
    private static final Pattern BTAG_PATTERN = Pattern.compile("<a[^>]+>?>([^<]+)(?:<span class=\"cnt\">\\((\\d+)(?:\\s+\\+\\s+(\\d+)\\s*)?\\)</span>)?<");
    public CloudTag[] scrape(String content) {
        ArrayList<CloudTag> ret = new ArrayList<>();
        String taglist = new ShrinkUtil("<ul class=\"tagCloud\">", "</ul>").shrink(content);

        boolean started = false;
        TextUtils.StringSplitter sp = new TextUtils.SimpleStringSplitter('\n');
        // A newline is put between '>' and each following ul or li tag, so "</li><li" becomes
        // "</li>\n<li" and the splitter yields one item per line.
        sp.setString(taglist.replaceAll("><(/?ul|li)",">\n<$1"));
        for(String s: sp) {
            s = s.trim();
            if(!started && s.equals("<ul class=\"tagCloud\">")) {
                started = true;
                AppLog.i("bookmarktag list start");
            } else if(!started) {
                continue;
            } else if(s.startsWith("<li class=\"level")) {
                // level0 entries are skipped and produce no CloudTag.
                if(s.contains("class=\"level0\"")) {continue;}
                CloudTag tagInfo = null;
                Matcher m = BTAG_PATTERN.matcher(s);
                if(m.find()) {
                    tagInfo = new CloudTag();
                    tagInfo.userId = userId;
                    tagInfo.type = tagType;
                    tagInfo.tag = m.group(1);
                    try {
                        // An absent count leaves the field at its default; a number that fails to
                        // parse, such as one beyond int range, is set to 0.
                        if (m.group(2) != null && m.group(2).length() > 0) {
                            tagInfo.count = Integer.parseInt(m.group(2));
                        }
                    } catch (NumberFormatException e) {
                        AppLog.w("failed to parse:" + m.group(2), e);
                        tagInfo.count = 0;
                    }
                    try {
                        if (m.group(3) != null && m.group(3).length() > 0) {
                            tagInfo.privateCount = Integer.parseInt(m.group(3));
                        }
                    } catch (NumberFormatException e) {
                        AppLog.w("failed to parse:" + m.group(3), e);
                        tagInfo.privateCount = 0;
                    }
                    ret.add(tagInfo);
                }
            } else if(s.equals("</ul>")) {
                AppLog.i("bookmarktag list end");
                break;
            }
        }

        return ret.toArray(new CloudTag[ret.size()]);
    }
}
