/*
 * Reads a user's work count from the page body after the header. The count-badge number is used
 * first. Without a badge, it searches the text between the last > and the first </span after the
 * first h3, and the last number there wins. -1 means no count was found.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserIllustItemCountScraper extends ItemCountScraper {

	private static final Pattern ITEM_COUNT_PATTERN
			= Pattern.compile("(\\d[\\d,]*)");

	private static final Pattern ITEM_COUNT_PATTERN_WORKS
			= Pattern.compile("class=\"count-badge\">([\\d,]+)");


	@Override
	public int scrape(String html) {
		ShrinkUtil shrinkUtil = new ShrinkUtil("</header>", "</body>");
		String html2 = shrinkUtil.shrink(html);

		Matcher m = ITEM_COUNT_PATTERN_WORKS.matcher(html2);
		int count = -1;
		if (m.find()) {
			String value = m.group(1).replaceAll(",", "");
			count = Integer.parseInt(value);
		} else {
			final int index = html2.indexOf("<h3");
			if (index >= 0) {
				// If no closing span follows the heading, -1 is returned at once.
				final int index2 = html2.indexOf("</span", index + 5);
				if (index2 < 0) {
					return -1;
				}
				final String partial = html2.substring(index, index2);
				final int index3 = partial.lastIndexOf(">");
				if (index3 > 0) {
					final String s = partial.substring(index3 + 1);
					final Matcher cm = ITEM_COUNT_PATTERN.matcher(s);
					// Each match overwrites count, so e.g. "2 of 1,024" yields 1024.
					while (cm.find()) {
						String value = cm.group(1).replaceAll(",", "");
						count = Integer.parseInt(value);
					}
				}
			}
		}

		return count;
	}

}
