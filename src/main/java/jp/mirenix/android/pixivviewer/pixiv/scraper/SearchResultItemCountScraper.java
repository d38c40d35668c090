/*
 * Reads the total hit count from a search result page: the first count-badge number after
 * column-title, with commas removed, e.g. 1,234 gives 1234, or -1 when no badge is found.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultItemCountScraper extends ItemCountScraper {

	private static final Pattern ITEM_COUNT_PATTERN
			= Pattern.compile("<span class=\"count-badge\">([\\d,]+)");

	@Override
	public int scrape(String html) {
		ShrinkUtil shrinkUtil = new ShrinkUtil("column-title", "</body>");
		String html2 = shrinkUtil.shrink(html);
		Matcher m = ITEM_COUNT_PATTERN.matcher(html2);
		int count = -1;
		if (m.find()) {
			String value = m.group(1).replaceAll(",", "");
			count = Integer.parseInt(value);
		}
		return count;
	}

}
