package jp.mirenix.android.pixivviewer.pixiv.scraper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the total count of a user's image responses from the count badge of
 * response.php?mode=all.
 */
public class UserImageResponseItemCountScraper extends ItemCountScraper {

	private static final Pattern ITEM_COUNT_PATTERN
			= Pattern.compile("<span class=\"count-badge\">([\\d,]+)");

	/**
	 * Returns the badge number inside the body with commas removed, or -1 without a badge.
	 */
	@Override
	public int scrape(String html) {
		String body = new ShrinkUtil("<body>", "</body>").shrink(html);
		Matcher m = ITEM_COUNT_PATTERN.matcher(body);
		if (m.find()) {
			return Integer.parseInt(m.group(1).replaceAll(",", ""));
		}
		return -1;
	}

}
