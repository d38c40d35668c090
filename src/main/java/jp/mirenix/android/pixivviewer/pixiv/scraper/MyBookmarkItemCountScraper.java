/*
 * Returns the first count-badge number in the page with its commas removed, so "1,234" gives 1234,
 * or -1 when no badge is present.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyBookmarkItemCountScraper extends ItemCountScraper{
    private static final Pattern COUNT_PATTERN = Pattern.compile("><span class=\"count-badge\">([\\d,]+)");
    public int scrape(String html){
        Matcher m = COUNT_PATTERN.matcher(html);
        if (m.find()) {
            String countStr = m.group(1).replaceAll(",","");
            return Integer.parseInt(countStr);
        }
        return -1;
    }
}
